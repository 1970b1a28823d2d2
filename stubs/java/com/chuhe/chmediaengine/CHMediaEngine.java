/*
 * Stand-in for CHMediaEngine (com.chuhe.chmediaengine), a closed native audio engine. Each player
 * handle opens one source (a file path, a file: URI or an http(s) URL) on a thread of its own,
 * reads it whole and, when it is a PCM WAV stream, renders it on a clock: position, duration
 * (from the WAV header and the data size), speed, pause and seek, in whole seconds. What happened
 * is reported to the delegate: render start, render stop (end of the stream, or closeAudio while
 * rendering, the latter on the caller's thread), and errors: 13 when the source cannot be read,
 * 2 when it is not audio the engine decodes. startDownload copies a WAV source to the output path
 * and reports its progress in seconds of audio. It makes no sound.
 */
package com.chuhe.chmediaengine;

import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CHMediaEngine {
    /** The source could not be opened or read. */
    static final int ERROR_SOURCE = 13;
    /** The source is not audio this engine decodes. */
    static final int ERROR_FORMAT = 2;
    private static final long RENDER_STEP_MS = 20;
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    public interface CHEngineDelegate {
        void videoStartRender(long handle);

        void videoStopRender(long handle);

        void audioStartRender(long handle);

        void audioStopRender(long handle);

        void downloadSuccess(long handle);

        void downloadFail(long handle);

        void downloadProgress(long handle, long total, long current);

        void error(long handle, int code, String message);

        void startDownload(long handle);

        void stopDownload(long handle);

        void log(long handle, String message);
    }

    private static final class Player {
        /** Bumped by each open and close: the thread of an older open stops. */
        int session;
        boolean rendering;
        boolean playing;
        long durationMs;
        long positionMs;
        long clockMs;
        float speed = 1f;
    }

    private final CHEngineDelegate delegate;
    private final Map<Long, Player> players = new ConcurrentHashMap<>();

    public CHMediaEngine(CHEngineDelegate delegate) {
        this.delegate = delegate;
    }

    public long initPlayer() {
        long handle = NEXT_HANDLE.getAndIncrement();
        players.put(handle, new Player());
        return handle;
    }

    public void deInitPlayer(long handle) {
        closeAudio(handle);
        players.remove(handle);
    }

    /** Opens the source and starts rendering it from startSeconds. */
    public void openAudio(long handle, String url, String header, int startSeconds) {
        Player player = players.get(handle);
        if (player == null) {
            return;
        }
        int session;
        synchronized (player) {
            session = ++player.session;
            player.rendering = false;
            player.playing = false;
            player.durationMs = 0;
            player.positionMs = 0;
        }
        Thread thread = new Thread(() -> render(handle, player, session, url, startSeconds), "CHMediaEngine-" + handle);
        thread.setDaemon(true);
        thread.start();
    }

    public void closeAudio(long handle) {
        Player player = players.get(handle);
        if (player == null) {
            return;
        }
        boolean wasRendering;
        synchronized (player) {
            player.session++;
            wasRendering = player.rendering;
            player.rendering = false;
            player.playing = false;
            player.durationMs = 0;
            player.positionMs = 0;
        }
        if (wasRendering) {
            delegate.audioStopRender(handle);
        }
    }

    public void play(long handle) {
        Player player = players.get(handle);
        if (player == null) {
            return;
        }
        synchronized (player) {
            if (player.rendering && !player.playing) {
                player.clockMs = SystemClock.uptimeMillis();
                player.playing = true;
            }
        }
    }

    public void pause(long handle) {
        Player player = players.get(handle);
        if (player == null) {
            return;
        }
        synchronized (player) {
            advance(player);
            player.playing = false;
        }
    }

    public void seek(long handle, long seconds) {
        Player player = players.get(handle);
        if (player == null) {
            return;
        }
        synchronized (player) {
            if (player.rendering) {
                advance(player);
                player.positionMs = Math.max(0, Math.min(seconds * 1000, player.durationMs));
            }
        }
    }

    public void speed(long handle, float speed) {
        Player player = players.get(handle);
        if (player == null || speed <= 0) {
            return;
        }
        synchronized (player) {
            advance(player);
            player.speed = speed;
        }
    }

    /** Seconds of the open source; 0 when none is open. */
    public long getDuration(long handle) {
        Player player = players.get(handle);
        if (player == null) {
            return 0;
        }
        synchronized (player) {
            return player.durationMs / 1000;
        }
    }

    /** Seconds rendered so far. */
    public long getCurrentDuration(long handle) {
        Player player = players.get(handle);
        if (player == null) {
            return 0;
        }
        synchronized (player) {
            advance(player);
            return player.positionMs / 1000;
        }
    }

    /** Copies a WAV source to outPath on a thread of its own, reporting seconds of audio copied. */
    public void startDownload(long handle, String url, String outPath, String header) {
        Thread thread = new Thread(() -> download(handle, url, outPath), "CHMediaEngine-download-" + handle);
        thread.setDaemon(true);
        thread.start();
    }

    private void render(long handle, Player player, int session, String url, int startSeconds) {
        delegate.log(handle, "open " + url);
        Wav wav;
        try {
            byte[] data = readAll(open(url));
            wav = Wav.parse(data, data.length);
        } catch (IOException e) {
            if (current(player, session)) {
                delegate.error(handle, ERROR_SOURCE, "Unable to read " + url + ": " + e.getMessage());
            }
            return;
        }
        if (wav == null) {
            if (current(player, session)) {
                delegate.error(handle, ERROR_FORMAT, "Not a PCM WAV stream: " + url);
            }
            return;
        }
        synchronized (player) {
            if (player.session != session) {
                return;
            }
            player.durationMs = wav.durationMs(wav.dataBytes);
            player.positionMs = Math.max(0, Math.min(startSeconds * 1000L, player.durationMs));
            player.clockMs = SystemClock.uptimeMillis();
            player.rendering = true;
            player.playing = true;
        }
        delegate.audioStartRender(handle);
        while (true) {
            try {
                Thread.sleep(RENDER_STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (player) {
                if (player.session != session) {
                    return;
                }
                advance(player);
                if (player.positionMs < player.durationMs) {
                    continue;
                }
                player.rendering = false;
                player.playing = false;
            }
            delegate.audioStopRender(handle);
            return;
        }
    }

    private void download(long handle, String url, String outPath) {
        delegate.startDownload(handle);
        delegate.log(handle, "download " + url + " -> " + outPath);
        File out = new File(outPath);
        boolean done = false;
        try (InputStream in = open(url); OutputStream output = new FileOutputStream(out)) {
            byte[] head = new byte[0];
            Wav wav = null;
            long copied = 0;
            long reported = -1;
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
                copied += count;
                if (wav == null && head.length < 4096) {
                    ByteArrayOutputStream joined = new ByteArrayOutputStream();
                    joined.write(head);
                    joined.write(buffer, 0, count);
                    head = joined.toByteArray();
                    wav = Wav.parse(head, Long.MAX_VALUE);
                }
                if (wav != null) {
                    long seconds = wav.durationMs(copied - wav.dataOffset) / 1000;
                    if (seconds != reported) {
                        reported = seconds;
                        delegate.downloadProgress(handle, wav.durationMs(wav.dataBytes) / 1000, seconds);
                    }
                }
            }
            done = wav != null;
        } catch (IOException e) {
            delegate.log(handle, "download failed: " + e.getMessage());
        }
        if (done) {
            delegate.downloadSuccess(handle);
        } else {
            out.delete();
            delegate.downloadFail(handle);
        }
        delegate.stopDownload(handle);
    }

    private static boolean current(Player player, int session) {
        synchronized (player) {
            return player.session == session;
        }
    }

    /** Moves the position on by the time passed at the current speed. Called holding the lock. */
    private static void advance(Player player) {
        long now = SystemClock.uptimeMillis();
        if (player.rendering && player.playing) {
            player.positionMs = Math.min(player.durationMs,
                player.positionMs + (long) ((now - player.clockMs) * player.speed));
        }
        player.clockMs = now;
    }

    private static InputStream open(String url) throws IOException {
        Uri uri = Uri.parse(url == null ? "" : url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return new FileInputStream(url == null ? "" : url);
        }
        if ("file".equalsIgnoreCase(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status);
        }
        return connection.getInputStream();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /** The header of a RIFF/WAVE stream of PCM samples. */
    private static final class Wav {
        final long byteRate;
        final long dataOffset;
        final long dataBytes;

        private Wav(long byteRate, long dataOffset, long dataBytes) {
            this.byteRate = byteRate;
            this.dataOffset = dataOffset;
            this.dataBytes = dataBytes;
        }

        long durationMs(long bytes) {
            return Math.max(0, bytes) * 1000 / byteRate;
        }

        /**
         * Reads the header from the first bytes of a stream of total length (Long.MAX_VALUE when
         * not known yet); null when they are not a PCM WAV header, or not all of it.
         */
        static Wav parse(byte[] head, long total) {
            if (head.length < 12 || !tag(head, 0, "RIFF") || !tag(head, 8, "WAVE")) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            long byteRate = 0;
            int offset = 12;
            while (offset + 8 <= head.length) {
                long size = buffer.getInt(offset + 4) & 0xffffffffL;
                if (tag(head, offset, "fmt ") && offset + 20 <= head.length) {
                    int format = buffer.getShort(offset + 8) & 0xffff;
                    if (format != 1) {
                        return null;
                    }
                    byteRate = buffer.getInt(offset + 16) & 0xffffffffL;
                } else if (tag(head, offset, "data")) {
                    long dataOffset = offset + 8;
                    return byteRate <= 0 ? null : new Wav(byteRate, dataOffset, Math.min(size, total - dataOffset));
                }
                offset += 8 + (int) Math.min(size + (size & 1), Integer.MAX_VALUE - 16);
            }
            return null;
        }

        private static boolean tag(byte[] data, int offset, String tag) {
            for (int i = 0; i < 4; i++) {
                if (offset + i >= data.length || data[offset + i] != tag.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }
}
