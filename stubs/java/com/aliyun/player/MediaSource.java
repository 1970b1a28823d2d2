/*
 * Part of the stand-in for the Aliyun player SDK (a closed native player): reads a source the way
 * the stand-in AliPlayer plays it. A source is an HLS playlist (master or media, AES-128 segments
 * allowed), an MPEG-TS file or an ADTS (AAC) file, read from a file or over HTTP; an artc:// address
 * is read over HTTP from the same host and path. Durations come from the playlist, or from the
 * stream's own timestamps and frames; tracks from the transport stream's program table.
 */
package com.aliyun.player;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class MediaSource {
    static final class Failure extends Exception {
        final ErrorCode code;

        Failure(ErrorCode code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Segment {
        final String uri;
        final long startMs;
        final long durationMs;
        final String keyUri;
        final byte[] iv;
        byte[] data;

        Segment(String uri, long startMs, long durationMs, String keyUri, byte[] iv) {
            this.uri = uri;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.keyUri = keyUri;
            this.iv = iv;
        }

        long endMs() {
            return startMs + durationMs;
        }
    }

    final List<Segment> segments = new ArrayList<>();
    long durationMs;
    String connectInfo = "";
    String responseInfo = "";
    private final PlayerConfig config;
    private final Consumer<InfoCode> reporter;
    private final Map<String, byte[]> keys = new HashMap<>();

    private MediaSource(PlayerConfig config, Consumer<InfoCode> reporter) {
        this.config = config;
        this.reporter = reporter;
    }

    /** Reads the source's playlist (or the whole file) and lists its segments. */
    static MediaSource open(String uri, PlayerConfig config, Consumer<InfoCode> reporter) throws Failure {
        MediaSource source = new MediaSource(config, reporter);
        byte[] body = source.fetch(uri, true);
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.startsWith("#EXTM3U")) {
            // Only the first variant of a master playlist is ever played, with no switching
            // between bitrates, unlike the SDK, which handles multi-bitrate HLS.
            String variant = firstVariant(text);
            if (variant != null) {
                uri = resolve(uri, variant);
                text = new String(source.fetch(uri, false), StandardCharsets.UTF_8);
            }
            // The media playlist is read once and never reloaded, so a live playlist plays only
            // the segments listed at open time; the SDK also plays live HLS.
            source.readMediaPlaylist(uri, text);
        } else {
            // Only MPEG-TS and ADTS bodies are accepted, so for example an MP4 file fails here
            // with ERROR_DEMUXER_NO_VALID_STREAM, whereas the SDK plays MP4 files.
            long durationMs = isTs(body) ? tsDurationMs(body) : isAdts(body) ? adtsDurationMs(body) : -1;
            if (durationMs < 0) {
                throw new Failure(ErrorCode.ERROR_DEMUXER_NO_VALID_STREAM, "Source is neither HLS, MPEG-TS nor ADTS.");
            }
            Segment whole = new Segment(uri, 0, durationMs, null, null);
            whole.data = body;
            source.segments.add(whole);
        }
        Segment last = source.segments.get(source.segments.size() - 1);
        source.durationMs = last.endMs();
        return source;
    }

    private static String firstVariant(String playlist) {
        boolean streamInf = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInf = true;
            } else if (streamInf && !line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    private void readMediaPlaylist(String playlistUri, String text) throws Failure {
        long sequence = 0;
        long startMs = 0;
        double pendingSeconds = -1;
        String keyUri = null;
        byte[] keyIv = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sequence = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("#EXT-X-KEY:")) {
                String method = attribute(line, "METHOD");
                if ("NONE".equals(method)) {
                    keyUri = null;
                    keyIv = null;
                } else if ("AES-128".equals(method) && attribute(line, "URI") != null) {
                    keyUri = resolve(playlistUri, attribute(line, "URI"));
                    String iv = attribute(line, "IV");
                    keyIv = iv == null ? null : hex(iv);
                } else {
                    throw new Failure(ErrorCode.ERROR_DECRYPT_FAILED, "Unsupported key method " + method + ".");
                }
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                pendingSeconds = Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
            } else if (!line.isEmpty() && !line.startsWith("#") && pendingSeconds >= 0) {
                long durationMs = Math.round(pendingSeconds * 1000);
                byte[] iv = keyIv;
                if (keyUri != null && iv == null) {
                    iv = ByteBuffer.allocate(16).putLong(8, sequence).array();
                }
                segments.add(new Segment(resolve(playlistUri, line), startMs, durationMs, keyUri, iv));
                startMs += durationMs;
                sequence++;
                pendingSeconds = -1;
            }
        }
        if (segments.isEmpty()) {
            throw new Failure(ErrorCode.ERROR_DEMUXER_NO_VALID_STREAM, "Playlist lists no segments.");
        }
    }

    /** The segment's media: fetched, decrypted and checked to be a stream the player reads. */
    byte[] load(Segment segment) throws Failure {
        byte[] data = segment.data != null ? segment.data : fetch(segment.uri, false);
        if (segment.keyUri != null) {
            byte[] key = keys.get(segment.keyUri);
            if (key == null) {
                key = fetch(segment.keyUri, false);
                if (key.length != 16) {
                    throw new Failure(ErrorCode.ERROR_DECRYPT_FAILED, "Key is " + key.length + " bytes, not 16.");
                }
                keys.put(segment.keyUri, key);
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(segment.iv));
                data = cipher.doFinal(data);
            } catch (Exception error) {
                throw new Failure(ErrorCode.ERROR_DECRYPT_FAILED, "Segment does not decrypt: " + error);
            }
        }
        if (!isTs(data) && !isAdts(data)) {
            throw new Failure(ErrorCode.ERROR_DEMUXER_NO_VALID_STREAM, "Segment is neither MPEG-TS nor ADTS.");
        }
        return data;
    }

    private byte[] fetch(String uri, boolean describe) throws Failure {
        if (uri == null || uri.isEmpty()) {
            throw new Failure(ErrorCode.ERROR_DATASOURCE_NOT_FOUND, "Empty source.");
        }
        if (uri.startsWith("artc://")) {
            uri = "http://" + uri.substring("artc://".length());
        }
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            File file = uri.startsWith("file:") ? new File(URI.create(uri)) : new File(uri);
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException error) {
                throw new Failure(ErrorCode.ERROR_DATASOURCE_NOT_FOUND, "Cannot read " + file + ".");
            }
        }
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(uri);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(config.mNetworkTimeout);
                connection.setReadTimeout(config.mNetworkTimeout);
                int status = connection.getResponseCode();
                if (describe) {
                    connectInfo = url.getHost() + ":" + (url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
                    responseInfo = "HTTP " + status + " " + connection.getContentType();
                }
                if (status == 403 || status == 404) {
                    throw new Failure(status == 403 ? ErrorCode.ERROR_NETWORK_HTTP_403 : ErrorCode.ERROR_NETWORK_HTTP_404,
                        "HTTP " + status + " for " + uri);
                }
                if (status < 200 || status >= 300) {
                    throw new Failure(ErrorCode.ERROR_NETWORK_HTTP_STATUS, "HTTP " + status + " for " + uri);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    in.transferTo(out);
                }
                if (attempt > 0) {
                    reporter.accept(InfoCode.NetworkRetrySuccess);
                }
                return out.toByteArray();
            } catch (IOException error) {
                if (attempt < config.mNetworkRetryCount) {
                    reporter.accept(InfoCode.NetworkRetry);
                    continue;
                }
                boolean connect = error instanceof ConnectException || error instanceof SocketTimeoutException;
                throw new Failure(connect ? ErrorCode.ERROR_NETWORK_CONNECT_TIMEOUT : ErrorCode.ERROR_NETWORK_IO,
                    error + " for " + uri);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    static String resolve(String base, String reference) {
        if (reference.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") || reference.startsWith("file:")) {
            return reference;
        }
        if (base.startsWith("http://") || base.startsWith("https://") || base.startsWith("artc://")) {
            return URI.create(base).resolve(reference).toString();
        }
        if (reference.startsWith("/")) {
            return reference;
        }
        File baseFile = base.startsWith("file:") ? new File(URI.create(base)) : new File(base);
        return new File(baseFile.getParentFile(), reference).getAbsolutePath();
    }

    private static String attribute(String line, String name) {
        for (String part : line.substring(line.indexOf(':') + 1).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int equals = part.indexOf('=');
            if (equals > 0 && part.substring(0, equals).trim().equals(name)) {
                return part.substring(equals + 1).trim().replace("\"", "");
            }
        }
        return null;
    }

    private static byte[] hex(String value) {
        String digits = value.startsWith("0x") || value.startsWith("0X") ? value.substring(2) : value;
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16 && i * 2 + 2 <= digits.length(); i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    static boolean isTs(byte[] data) {
        return data.length >= 188 && data[0] == 0x47 && (data.length < 376 || data[188] == 0x47);
    }

    static boolean isAdts(byte[] data) {
        return data.length >= 7 && (data[0] & 0xff) == 0xff && (data[1] & 0xf6) == 0xf0;
    }

    /** Tracks from the program map table of a transport stream; an ADTS stream is one audio track. */
    static List<TrackInfo> tracks(byte[] data) {
        List<TrackInfo> tracks = new ArrayList<>();
        if (isAdts(data)) {
            tracks.add(new TrackInfo(TrackInfo.Type.TYPE_AUDIO));
            return tracks;
        }
        byte[] pat = section(data, 0);
        if (pat == null) {
            return tracks;
        }
        int pmtPid = -1;
        for (int i = 8; i + 4 <= pat.length - 4; i += 4) {
            if (((pat[i] & 0xff) << 8 | (pat[i + 1] & 0xff)) != 0) {
                pmtPid = (pat[i + 2] & 0x1f) << 8 | (pat[i + 3] & 0xff);
                break;
            }
        }
        byte[] pmt = pmtPid < 0 ? null : section(data, pmtPid);
        if (pmt == null || pmt.length < 16) {
            return tracks;
        }
        int cursor = 12 + ((pmt[10] & 0x0f) << 8 | (pmt[11] & 0xff));
        while (cursor + 5 <= pmt.length - 4) {
            int type = pmt[cursor] & 0xff;
            if (type == 0x01 || type == 0x02 || type == 0x10 || type == 0x1b || type == 0x24 || type == 0x42) {
                tracks.add(new TrackInfo(TrackInfo.Type.TYPE_VIDEO));
            } else if (type == 0x03 || type == 0x04 || type == 0x0f || type == 0x11 || type == 0x81 || type == 0x87) {
                tracks.add(new TrackInfo(TrackInfo.Type.TYPE_AUDIO));
            }
            cursor += 5 + ((pmt[cursor + 3] & 0x0f) << 8 | (pmt[cursor + 4] & 0xff));
        }
        return tracks;
    }

    /** The first table section of the PID that starts in one packet. */
    private static byte[] section(byte[] data, int pid) {
        for (int packet = 0; packet + 188 <= data.length; packet += 188) {
            int packetPid = (data[packet + 1] & 0x1f) << 8 | (data[packet + 2] & 0xff);
            if (packetPid != pid || (data[packet + 1] & 0x40) == 0) {
                continue;
            }
            int cursor = packet + 4;
            if ((data[packet + 3] & 0x20) != 0) {
                cursor += 1 + (data[cursor] & 0xff);
            }
            cursor += 1 + (data[cursor] & 0xff);
            if (cursor + 3 > packet + 188) {
                return null;
            }
            int length = 3 + ((data[cursor + 1] & 0x0f) << 8 | (data[cursor + 2] & 0xff));
            if (cursor + length > packet + 188) {
                return null;
            }
            byte[] section = new byte[length];
            System.arraycopy(data, cursor, section, 0, length);
            return section;
        }
        return null;
    }

    /** Span of the presentation timestamps of the first stream that carries them, plus one frame. */
    static long tsDurationMs(byte[] data) {
        int pid = -1;
        long first = -1;
        long previous = -1;
        long last = -1;
        for (int packet = 0; packet + 188 <= data.length; packet += 188) {
            if (data[packet] != 0x47 || (data[packet + 1] & 0x40) == 0) {
                continue;
            }
            int packetPid = (data[packet + 1] & 0x1f) << 8 | (data[packet + 2] & 0xff);
            int cursor = packet + 4;
            if ((data[packet + 3] & 0x20) != 0) {
                cursor += 1 + (data[cursor] & 0xff);
            }
            if (cursor + 14 > packet + 188 || data[cursor] != 0 || data[cursor + 1] != 0 || data[cursor + 2] != 1
                || (data[cursor + 7] & 0x80) == 0 || (pid >= 0 && packetPid != pid)) {
                continue;
            }
            pid = packetPid;
            int p = cursor + 9;
            long pts = ((long) (data[p] & 0x0e) << 29) | ((data[p + 1] & 0xff) << 22) | ((data[p + 2] & 0xfe) << 14)
                | ((data[p + 3] & 0xff) << 7) | ((data[p + 4] & 0xfe) >> 1);
            if (first < 0) {
                first = pts;
            }
            previous = last;
            last = pts;
        }
        if (first < 0) {
            return 0;
        }
        long frame = previous < 0 ? 0 : last - previous;
        return (last - first + frame) / 90;
    }

    /** Frames of 1024 samples each, at the sampling rate of the first header. */
    static long adtsDurationMs(byte[] data) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int index = (data[2] >> 2) & 0x0f;
        if (index >= rates.length) {
            return -1;
        }
        long frames = 0;
        int offset = 0;
        while (offset + 7 <= data.length && (data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xf6) == 0xf0) {
            int length = ((data[offset + 3] & 0x03) << 11) | ((data[offset + 4] & 0xff) << 3) | ((data[offset + 5] & 0xff) >> 5);
            if (length < 7) {
                break;
            }
            frames++;
            offset += length;
        }
        return frames * 1024 * 1000 / rates[index];
    }
}
