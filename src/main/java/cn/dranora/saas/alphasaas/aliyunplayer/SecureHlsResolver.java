/*
 * Turns a secure HLS source into something the player or downloader can use. readPlaylist fetches
 * the playlist, follows a master playlist to its first listed variant, and collects segments, init
 * maps and distinct AES-128 key URLs. rewrite then points key URIs at relative keys/N.key files,
 * and segment URIs at remote URLs for playback or at local paths for download. preparePlayback
 * writes the keys and the manifest into a per-session directory with a random name. The session
 * counter, shared by preparePlayback, its background key task and stopPlaybackSession, makes stale
 * work drop its results, and the instance lock guards sessionDir and the files under it.
 */
package cn.dranora.saas.alphasaas.aliyunplayer;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads secure HLS playlists (master or media, AES-128 segments) for playback, download and
 * probing. Keys are fetched by the resolver itself, from the key base URL where one is set and with
 * the signed user agent of the source, so the player only ever reads keys from local files. All
 * network work runs on a shared pool; callbacks and the error listener are called on that pool.
 */
public final class SecureHlsResolver {
    /**
     * Applies to both connecting and reading in every fetch, so a stalled server fails that
     * request with NETWORK_FAILED after 15 s in either phase.
     */
    private static final int TIMEOUT_MS = 15000;
    /** Keys of segments starting within this window are fetched before the playback URL is handed out. */
    private static final double STARTUP_KEY_WINDOW_SECONDS = 30;
    /**
     * The floor of accurateSeekMaxDeltaMs, and its result when the segment length is unknown (0 or
     * less).
     */
    private static final long DEFAULT_ACCURATE_SEEK_DELTA_MS = 70000L;
    /**
     * The cap of accurateSeekMaxDeltaMs: a 200 s median segment would give 400000 ms but yields
     * 310000.
     */
    private static final long MAX_ACCURATE_SEEK_DELTA_MS = 310000L;
    /**
     * Captures the value of a quoted URI attribute, which may be empty; only the first match in a
     * line is used.
     */
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");
    /**
     * A cached pool gives each task an idle thread or a new one, so background key fetches do not
     * wait behind another prepare. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "SecureHlsResolver");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set once by installHlsKeyGenerator and read by newSessionName; both are static synchronized,
     * so they share the class lock.
     */
    private static KeyGenerator sessionKeyGenerator;

    private final File cacheDir;
    @Nullable
    private final ErrorListener errorListener;
    /**
     * Incremented by each preparePlayback and stopPlaybackSession; a task compares it with the id
     * it captured and drops its result when they differ.
     */
    private final AtomicInteger session = new AtomicInteger();
    /**
     * Read while readPlaylist parses key tags, so a change affects only playlists read afterwards.
     */
    private volatile String keyBaseUrl;
    /**
     * Captured when preparePlayback or probeHasVideo is called, so a later change does not alter
     * tasks already queued.
     */
    private volatile Boolean forcedHasVideo;
    /**
     * Written by the playback task and reset by stopPlaybackSession; volatile so the getter on
     * another thread sees the last write.
     */
    private volatile long typicalSegmentMs;
    /**
     * The directory of the current playback session; it is read and replaced only under the
     * instance lock.
     */
    private File sessionDir;

    /**
     * Receives failures of background key fetches that happen after preparePlayback has already
     * answered; it is called on a pool thread.
     */
    public interface ErrorListener {
        void onError(ResolverException error);
    }

    public interface PlaybackCallback {
        /**
         * Carries either a URL or an error, not both; transportHasVideo is the forced value, or
         * null when a probe result will follow.
         */
        void onPrepared(String playbackUrl, Boolean transportHasVideo, ResolverException error);

        /** The probe of the first segment, sent after onPrepared; null when it could not tell. */
        default void onProbeResult(Boolean transportHasVideo) {
        }
    }

    public interface DownloadCallback {
        /**
         * Called once per prepareDownload, with either a plan or an error.
         */
        void onPrepared(DownloadPlan plan, ResolverException error);
    }

    public interface ProbeCallback {
        /**
         * hasVideo is null when the first segment could not tell, and also whenever an error is
         * passed.
         */
        void onResult(Boolean hasVideo, ResolverException error);
    }

    /**
     * stage names the failing step (manifest, manifest.master, manifest.variant, key or segment);
     * code is MANIFEST_INVALID, KEY_INVALID, NETWORK_FAILED, FETCH_FAILED or HTTP_ followed by the
     * status.
     */
    public static final class ResolverException extends Exception {
        public final String stage;
        public final String code;

        ResolverException(String stage, String code, String message) {
            super(message);
            this.stage = stage;
            this.code = code;
        }
    }

    /** A media playlist whose URIs name local paths, and the resources to put at those paths. */
    public static final class DownloadPlan {
        /**
         * The rewritten media playlist; its URIs are relative, so it must be saved at the root
         * that the resources' localPath values start from.
         */
        public final String manifest;
        /**
         * Keys come first, then init maps, then segments in playlist order.
         */
        public final Iterable<Resource> resources;

        DownloadPlan(String manifest, List<Resource> resources) {
            this.manifest = manifest;
            this.resources = resources;
        }
    }

    /** A key (delivered inline, under keys/) or a segment (fetched from remoteUrl). */
    public static final class Resource {
        /**
         * Relative to the manifest, e.g. keys/0.key, segments/init-0.mp4 or segments/3.ts.
         */
        public final String localPath;
        /**
         * For keys this is still the key URL, although the bytes are already in data.
         */
        @Nullable
        public final URL remoteUrl;
        /**
         * Zero for keys and maps.
         */
        public final double durationSeconds;
        /**
         * The 16 key bytes for a key; null for maps and segments, which are fetched from
         * remoteUrl.
         */
        @Nullable
        private final byte[] data;

        Resource(String localPath, @Nullable URL remoteUrl, double durationSeconds, @Nullable byte[] data) {
            this.localPath = localPath;
            this.remoteUrl = remoteUrl;
            this.durationSeconds = durationSeconds;
            this.data = data;
        }

        @Nullable
        public byte[] getData() {
            // Returns the stored array itself, so a caller that changes it changes the resource.
            return data;
        }
    }

    /** A media playlist as read: its text, segments and distinct keys. */
    private static final class Playlist {
        /**
         * The media playlist's own URL, which differs from the source when the source was a master
         * playlist; relative URIs resolve against it.
         */
        final URL url;
        /**
         * Kept verbatim so that rewrite can pass through unchanged every line it does not touch.
         */
        final String text;
        final List<Segment> segments = new ArrayList<>();
        /**
         * Distinct key URLs in order of first use; a Segment's key is an index into this list, and
         * index N is stored as keys/N.key.
         */
        final List<URL> keys = new ArrayList<>();
        /** Initialization segments, one per #EXT-X-MAP tag in order. */
        final List<URL> maps = new ArrayList<>();

        Playlist(URL url, String text) {
            this.url = url;
            this.text = text;
        }
    }

    private static final class Segment {
        /**
         * The resolved absolute URL.
         */
        final URL url;
        /**
         * The duration from the #EXTINF line before it.
         */
        final double seconds;
        /** Index into Playlist.keys, or -1 for a clear segment. */
        final int key;
        /**
         * The key tag's IV when one is given, else the media sequence number as 16 big-endian
         * bytes; sequence 7 gives fifteen zero bytes followed by 07.
         */
        final byte[] iv;

        Segment(URL url, double seconds, int key, byte[] iv) {
            this.url = url;
            this.seconds = seconds;
            this.key = key;
            this.iv = iv;
        }
    }

    public SecureHlsResolver(File cacheDir) {
        this(cacheDir, null);
    }

    /**
     * Creates no files yet; a session directory appears under cacheDir/secure-hls on the first
     * encrypted preparePlayback.
     */
    public SecureHlsResolver(File cacheDir, @Nullable ErrorListener errorListener) {
        this.cacheDir = cacheDir;
        this.errorListener = errorListener;
    }

    /**
     * Sets up, once per process, the AES-128 generator that names playback sessions, so the local
     * key files of a session sit under a path no other app can guess.
     */
    public static synchronized void installHlsKeyGenerator() {
        // Repeat calls keep the first generator.
        if (sessionKeyGenerator != null) {
            return;
        }
        try {
            // 128-bit keys, so each session name has 32 hex digits.
            sessionKeyGenerator = KeyGenerator.getInstance("AES");
            sessionKeyGenerator.init(128);
        } catch (GeneralSecurityException error) {
            // Unchecked, so it reaches the caller of newSessionName as a runtime exception rather
            // than a ResolverException.
            throw new IllegalStateException("AES is not available", error);
        }
    }

    private static synchronized String newSessionName() {
        // Sets the generator up on first use, so callers need not call installHlsKeyGenerator
        // first.
        installHlsKeyGenerator();
        StringBuilder name = new StringBuilder();
        for (byte b : sessionKeyGenerator.generateKey().getEncoded()) {
            // Two lowercase hex digits per byte, e.g. 0x0a becomes 0a.
            name.append(String.format("%02x", b));
        }
        return name.toString();
    }

    public void setKeyBaseUrl(@Nullable String keyBaseUrl) {
        // Surrounding whitespace is trimmed; null, empty or blank clears the base, so key URIs
        // resolve against the playlist again.
        this.keyBaseUrl = keyBaseUrl == null || keyBaseUrl.trim().isEmpty() ? null : keyBaseUrl.trim();
    }

    /** A value known from elsewhere; probes then answer it without reading media. */
    public void setForcedHasVideo(@Nullable Boolean forcedHasVideo) {
        // null turns probing back on for later calls.
        this.forcedHasVideo = forcedHasVideo;
    }

    /** Of the playlist last prepared for playback; 0 when none. */
    public long typicalSegmentDurationMs() {
        // Set after the playlist is read and before onPrepared is called; cleared by
        // stopPlaybackSession.
        return typicalSegmentMs;
    }

    /** The median segment duration of a media playlist, in ms; 0 when it lists no segment. */
    public static long typicalSegmentDurationMs(String m3u8Text) {
        List<Long> durations = new ArrayList<>();
        // Accepts both LF and CRLF line ends.
        for (String line : m3u8Text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    // Text after the comma is the title and is ignored; e.g. #EXTINF:6.006,title
                    // gives 6006 ms.
                    durations.add(Math.round(Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim()) * 1000));
                } catch (NumberFormatException ignored) {
                    // A malformed duration does not count.
                }
            }
        }
        if (durations.isEmpty()) {
            return 0;
        }
        Collections.sort(durations);
        // Takes the upper median for an even count: 4000, 6000, 6000, 10000 gives index 2, so
        // 6000.
        return durations.get(durations.size() / 2);
    }

    /**
     * The seek distance up to which the player seeks accurately: at least the default, and at least
     * two segments so a seek into the next segment but one still lands exactly, capped.
     */
    public static long accurateSeekMaxDeltaMs(long segmentMs) {
        // A result of 0 from an empty playlist or from no prepared playback lands here.
        if (segmentMs <= 0) {
            return DEFAULT_ACCURATE_SEEK_DELTA_MS;
        }
        // E.g. 6000 ms segments give max(70000, 12000) = 70000; 50000 ms give 100000; 200000 ms
        // give min(310000, 400000) = 310000.
        return Math.min(MAX_ACCURATE_SEEK_DELTA_MS, Math.max(DEFAULT_ACCURATE_SEEK_DELTA_MS, segmentMs * 2));
    }

    /**
     * The user agent that carries the source's URL signature (its auth_key) to the key and segment
     * servers; empty when the source is not signed.
     */
    public static String signedUserAgent(URL source) {
        // getQuery returns the raw query, so the value is passed on exactly as it appears in the
        // URL.
        String query = source.getQuery();
        if (query == null) {
            return "";
        }
        for (String pair : query.split("&")) {
            // The first auth_key with a value wins; auth_key= with no value is skipped, and a
            // later pair may still match.
            if (pair.startsWith("auth_key=") && pair.length() > "auth_key=".length()) {
                // Sent on every fetch made for this source, including key and segment requests to
                // other hosts.
                return "AlphaSaasSecureHls/1.0 (auth_key=" + pair.substring("auth_key=".length()) + ")";
            }
        }
        return "";
    }

    /**
     * Hands out the URL the player opens: the media playlist's own URL when it is clear, else a
     * local manifest whose keys are local files (keys of the first segments fetched first, the rest
     * in the background, failures going to the error listener). Then probes the first segment for
     * video unless a value was forced.
     */
    public void preparePlayback(URL source, PlaybackCallback callback) {
        // Taking a new id makes any earlier prepare that has not finished drop its result.
        int id = session.incrementAndGet();
        // Read on the caller's thread, so the task keeps the value current at call time.
        Boolean forced = forcedHasVideo;
        EXECUTOR.execute(() -> {
            Playlist playlist;
            // Holds the keys that writePlaybackSession fetched, so the probe can reuse the first
            // segment's key instead of fetching it again.
            Map<Integer, byte[]> keys = new HashMap<>();
            String playbackUrl;
            try {
                playlist = readPlaylist(source);
                // A newer prepare or a stop arrived while the playlist was loading; no callback is
                // made in that case.
                if (session.get() != id) {
                    return;
                }
                typicalSegmentMs = typicalSegmentDurationMs(playlist.text);
                // With no key tag the player opens the remote playlist directly, and no local
                // session is written.
                if (playlist.keys.isEmpty()) {
                    playbackUrl = playlist.url.toString();
                } else {
                    playbackUrl = writePlaybackSession(id, playlist, source, keys);
                }
            } catch (ResolverException error) {
                if (session.get() == id) {
                    callback.onPrepared(null, null, error);
                }
                return;
            }
            // null means the session changed while the startup keys were being fetched.
            if (playbackUrl == null) {
                return;
            }
            // onPrepared comes before the probe, so playback can start without waiting for a
            // segment download.
            callback.onPrepared(playbackUrl, forced, null);
            if (forced == null) {
                Boolean hasVideo;
                try {
                    // A failed probe is reported as null rather than as an error.
                    hasVideo = probe(playlist, source, keys);
                } catch (ResolverException error) {
                    hasVideo = null;
                }
                // The probe result is dropped when the session has moved on meanwhile.
                if (session.get() == id) {
                    callback.onProbeResult(hasVideo);
                }
            }
        });
    }

    /** Returns the manifest path, or null when the session was stopped meanwhile. */
    @Nullable
    private String writePlaybackSession(int id, Playlist playlist, URL source, Map<Integer, byte[]> keys)
        throws ResolverException {
        // Start time of the current segment. Keys are fetched for every segment that starts at or
        // before 30 s; with 10 s segments that means the segments starting at 0, 10, 20 and 30.
        double startSeconds = 0;
        for (Segment segment : playlist.segments) {
            if (startSeconds > STARTUP_KEY_WINDOW_SECONDS) {
                break;
            }
            // A key shared by several segments is fetched once.
            if (segment.key >= 0 && !keys.containsKey(segment.key)) {
                // A failure propagates out, so preparePlayback reports it through onPrepared.
                keys.put(segment.key, fetchKey(playlist.keys.get(segment.key), source));
            }
            startSeconds += segment.seconds;
        }
        File dir;
        File manifest;
        // The lock keeps a stop or a background key write from touching the directory while it is
        // being replaced.
        synchronized (this) {
            // Checked again under the lock, since fetching the startup keys can take long enough
            // for a stop or a new prepare to arrive.
            if (session.get() != id) {
                return null;
            }
            // The previous session's files are deleted before the new directory is named.
            deleteSessionDir();
            // A new random name per session, so paths from one session are not reused by the next.
            dir = new File(new File(cacheDir, "secure-hls"), newSessionName());
            sessionDir = dir;
            manifest = new File(dir, "index.m3u8");
            try {
                for (Map.Entry<Integer, byte[]> key : keys.entrySet()) {
                    // Keys go to dir/keys/N.key, matching the relative URIs that rewrite puts into
                    // the manifest.
                    writeFile(new File(dir, keyPath(key.getKey())), key.getValue());
                }
                // true keeps segment and map URIs remote; only key URIs become local paths.
                writeFile(manifest, rewrite(playlist, true).getBytes(StandardCharsets.UTF_8));
            } catch (IOException error) {
                throw new ResolverException("manifest", "MANIFEST_INVALID", "Unable to write the playback manifest: " + error.getMessage());
            }
        }
        // The keys of later segments are fetched in index order on another pool thread after the
        // manifest path is returned; the first failure is reported and ends the loop.
        if (keys.size() < playlist.keys.size()) {
            EXECUTOR.execute(() -> {
                // Stops as soon as the session changes.
                for (int index = 0; index < playlist.keys.size() && session.get() == id; index++) {
                    if (keys.containsKey(index)) {
                        continue;
                    }
                    try {
                        byte[] key = fetchKey(playlist.keys.get(index), source);
                        // Under the lock, so a stop cannot delete the directory between the
                        // session check and the write.
                        synchronized (this) {
                            if (session.get() == id) {
                                writeFile(new File(dir, keyPath(index)), key);
                            }
                        }
                    } catch (ResolverException error) {
                        if (session.get() == id && errorListener != null) {
                            errorListener.onError(error);
                        }
                        // The remaining keys are not fetched after an error.
                        return;
                    } catch (IOException error) {
                        if (session.get() == id && errorListener != null) {
                            errorListener.onError(new ResolverException("key", "KEY_INVALID", "Unable to store an HLS key: " + error.getMessage()));
                        }
                        return;
                    }
                }
            });
        }
        // The player gets an absolute file path, not a URL.
        return manifest.getAbsolutePath();
    }

    /** Ends the current playback session: pending work is dropped and its local files deleted. */
    public void stopPlaybackSession() {
        // Bumped before the lock is taken, so tasks that check outside the lock stop early.
        session.incrementAndGet();
        typicalSegmentMs = 0;
        synchronized (this) {
            // Under the lock, so this cannot run between a key write's session check and the write
            // itself.
            deleteSessionDir();
        }
    }

    private void deleteSessionDir() {
        if (sessionDir != null) {
            // Cleared so that a second stop does nothing.
            deleteTree(sessionDir);
            sessionDir = null;
        }
    }

    /** Lists what a download needs: keys inline under keys/, segments to fetch under segments/. */
    public void prepareDownload(URL source, DownloadCallback callback) {
        // Downloads take no session id, and stopPlaybackSession does not cancel them.
        EXECUTOR.execute(() -> {
            try {
                Playlist playlist = readPlaylist(source);
                List<Resource> resources = new ArrayList<>();
                for (int index = 0; index < playlist.keys.size(); index++) {
                    // Every key is fetched up front, so one failure fails the whole plan.
                    resources.add(new Resource(keyPath(index), playlist.keys.get(index), 0, fetchKey(playlist.keys.get(index), source)));
                }
                for (int index = 0; index < playlist.maps.size(); index++) {
                    resources.add(new Resource(mapPath(index, playlist.maps.get(index)), playlist.maps.get(index), 0, null));
                }
                for (int index = 0; index < playlist.segments.size(); index++) {
                    Segment segment = playlist.segments.get(index);
                    resources.add(new Resource(segmentPath(index, segment), segment.url, segment.seconds, null));
                }
                // false makes map and segment URIs local paths that match the resources' localPath
                // values.
                callback.onPrepared(new DownloadPlan(rewrite(playlist, false), resources), null);
            } catch (ResolverException error) {
                callback.onPrepared(null, error);
            }
        });
    }

    /** Whether the stream carries video, read from its first segment; null when that cannot tell. */
    public void probeHasVideo(URL source, ProbeCallback callback) {
        Boolean forced = forcedHasVideo;
        EXECUTOR.execute(() -> {
            // A forced value answers without any network request.
            if (forced != null) {
                callback.onResult(forced, null);
                return;
            }
            try {
                // Uses a fresh key map, so nothing is shared with a playback session.
                callback.onResult(probe(readPlaylist(source), source, new HashMap<>()), null);
            } catch (ResolverException error) {
                callback.onResult(null, error);
            }
        });
    }

    @Nullable
    private Boolean probe(Playlist playlist, URL source, Map<Integer, byte[]> keys) throws ResolverException {
        // readPlaylist guarantees at least one segment.
        Segment first = playlist.segments.get(0);
        // Downloads the whole first segment into memory.
        byte[] data = fetch(first.url, "segment", source);
        if (first.key >= 0) {
            byte[] key = keys.get(first.key);
            if (key == null) {
                key = fetchKey(playlist.keys.get(first.key), source);
                keys.put(first.key, key);
            }
            try {
                // HLS AES-128 is AES-CBC over the whole segment with PKCS#7 padding, which the JCA
                // name PKCS5Padding implements.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(first.iv));
                data = cipher.doFinal(data);
            } catch (GeneralSecurityException error) {
                // Bad padding from a wrong key or IV lands here.
                throw new ResolverException("key", "KEY_INVALID", "The HLS key does not decrypt the first segment.");
            }
        }
        return SecureHlsMediaProbe.detectHasVideo(data);
    }

    /** Reads the playlist; a master playlist leads to its first variant. */
    private Playlist readPlaylist(URL source) throws ResolverException {
        // The text must begin exactly with #EXTM3U; a leading byte-order mark or a blank line
        // fails the check.
        String text = new String(fetch(source, "manifest", source), StandardCharsets.UTF_8);
        URL url = source;
        if (!text.startsWith("#EXTM3U")) {
            throw new ResolverException("manifest", "MANIFEST_INVALID", "The source is not an HLS playlist.");
        }
        // Any STREAM-INF tag marks a master playlist; only the first variant URI after such a tag
        // is used, with no choice by bandwidth.
        if (text.contains("#EXT-X-STREAM-INF")) {
            String variant = null;
            boolean streamInf = false;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    streamInf = true;
                } else if (streamInf && !line.isEmpty() && !line.startsWith("#")) {
                    variant = line;
                    break;
                }
            }
            if (variant == null) {
                throw new ResolverException("manifest.master", "MANIFEST_INVALID", "The master playlist lists no variant.");
            }
            // The variant may be relative to the master; a bad URI fails with stage
            // manifest.master.
            url = resolve(source, variant, "manifest.master");
            // The signed agent still comes from the original source, not from the variant URL.
            text = new String(fetch(url, "manifest.variant", source), StandardCharsets.UTF_8);
            if (!text.startsWith("#EXTM3U")) {
                throw new ResolverException("manifest.variant", "MANIFEST_INVALID", "The variant is not an HLS playlist.");
            }
        }
        Playlist playlist = new Playlist(url, text);
        // Media sequence numbers feed the default IVs; segments count from 0 when the tag is
        // absent.
        long sequence = 0;
        // The index of the key in force; -1 means the following segments are clear.
        int key = -1;
        byte[] explicitIv = null;
        // -1 means no #EXTINF is pending, so a URI line without one is not taken as a segment.
        double pendingSeconds = -1;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            try {
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    sequence = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    String method = attribute(line, "METHOD");
                    // METHOD=NONE turns encryption off for the segments that follow.
                    if ("NONE".equals(method)) {
                        key = -1;
                        continue;
                    }
                    Matcher uri = URI_ATTRIBUTE.matcher(line);
                    // Only AES-128 with a URI is accepted; any other method, or a key tag without
                    // a URI, fails the whole playlist.
                    if (!"AES-128".equals(method) || !uri.find()) {
                        throw new ResolverException("key", "KEY_INVALID", "Unsupported HLS key: " + line);
                    }
                    URL keyUrl = keyUrl(url, uri.group(1), keyBaseUrl);
                    // A URL seen before reuses its index, so keys holds each URL once.
                    key = playlist.keys.indexOf(keyUrl);
                    if (key < 0) {
                        playlist.keys.add(keyUrl);
                        key = playlist.keys.size() - 1;
                    }
                    String iv = attribute(line, "IV");
                    // An IV stays in force until the next key tag; without one, segments use their
                    // sequence numbers.
                    explicitIv = iv == null ? null : hexIv(iv);
                } else if (line.startsWith("#EXT-X-MAP:")) {
                    Matcher uri = URI_ATTRIBUTE.matcher(line);
                    if (uri.find()) {
                        // Maps without a URI are skipped here and also left alone by rewrite,
                        // which keeps both counts in step.
                        playlist.maps.add(resolve(url, uri.group(1), "manifest"));
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    String value = line.substring("#EXTINF:".length());
                    int comma = value.indexOf(',');
                    // Unlike in the median parser, a malformed duration here fails the playlist,
                    // since the catch below turns it into MANIFEST_INVALID.
                    pendingSeconds = Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
                } else if (!line.isEmpty() && !line.startsWith("#") && pendingSeconds >= 0) {
                    // Bytes 8 to 15 hold the sequence number big-endian; bytes 0 to 7 stay zero.
                    byte[] iv = explicitIv != null ? explicitIv : ByteBuffer.allocate(16).putLong(8, sequence).array();
                    playlist.segments.add(new Segment(resolve(url, line, "manifest"), pendingSeconds, key, iv));
                    // Counts on from the playlist's media sequence, so the fourth segment of a
                    // playlist starting at 100 gets IV 103.
                    sequence++;
                    pendingSeconds = -1;
                }
            } catch (NumberFormatException error) {
                throw new ResolverException("manifest", "MANIFEST_INVALID", "Malformed playlist line: " + line);
            }
        }
        if (playlist.segments.isEmpty()) {
            throw new ResolverException("manifest", "MANIFEST_INVALID", "The playlist lists no segment.");
        }
        return playlist;
    }

    /**
     * The playlist with each key URI pointing at its local file and each segment at its absolute
     * URL (playback) or local path (download).
     */
    private static String rewrite(Playlist playlist, boolean remoteSegments) {
        StringBuilder out = new StringBuilder();
        int segment = 0;
        int map = 0;
        // Marks an #EXTINF whose URI has not been written yet, the same rule readPlaylist uses, so
        // the segment counter stays in step with playlist.segments.
        boolean pending = false;
        for (String line : playlist.text.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#EXT-X-KEY:")) {
                Matcher uri = URI_ATTRIBUTE.matcher(trimmed);
                if (uri.find()) {
                    // The tag applies to the segments after it, so it names the next segment's key.
                    int index = playlist.segments.get(Math.min(segment, playlist.segments.size() - 1)).key;
                    // quoteReplacement keeps characters in the path from being read as group
                    // references.
                    line = uri.replaceFirst(Matcher.quoteReplacement("URI=\"" + keyPath(index) + "\""));
                }
            } else if (trimmed.startsWith("#EXT-X-MAP:")) {
                Matcher uri = URI_ATTRIBUTE.matcher(trimmed);
                if (uri.find()) {
                    URL mapUrl = playlist.maps.get(map);
                    line = uri.replaceFirst(Matcher.quoteReplacement("URI=\"" + (remoteSegments ? mapUrl.toString() : mapPath(map, mapUrl)) + "\""));
                    map++;
                }
            } else if (trimmed.startsWith("#EXTINF:")) {
                pending = true;
            } else if (pending && !trimmed.isEmpty() && !trimmed.startsWith("#")) {
                Segment current = playlist.segments.get(segment);
                // Absolute URLs, since the manifest is read from a local file, where relative ones
                // would resolve against the session directory.
                line = remoteSegments ? current.url.toString() : segmentPath(segment, current);
                segment++;
                pending = false;
            }
            // Line ends become LF, whatever the source used.
            out.append(line).append('\n');
        }
        return out.toString();
    }

    private static String keyPath(int index) {
        return "keys/" + index + ".key";
    }

    private static String mapPath(int index, URL url) {
        String path = url.getPath();
        int dot = path.lastIndexOf('.');
        // The extension is taken only from the last path part, so a dot in a folder name does not
        // count: /a.b/init gives mp4.
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "mp4";
        return "segments/init-" + index + "." + extension;
    }

    private static String segmentPath(int index, Segment segment) {
        String path = segment.url.getPath();
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "ts";
        // E.g. segment 3 at /live/seg_3.ts?x=1 gives segments/3.ts, since getPath drops the query.
        return "segments/" + index + "." + extension;
    }

    /** A relative key URI is taken from the key base URL when one is set, else from the playlist. */
    private static URL keyUrl(URL playlist, String uri, @Nullable String keyBase) throws ResolverException {
        // A URI with a scheme is absolute and is used as it is; only relative URIs use the key
        // base.
        if (keyBase != null && !uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            String base = keyBase.endsWith("/") ? keyBase : keyBase + "/";
            try {
                // A leading slash is dropped so the path stays under the base: base path /v1 with
                // /a.key gives /v1/a.key rather than /a.key.
                return new URL(new URL(base), uri.startsWith("/") ? uri.substring(1) : uri);
            } catch (IOException error) {
                throw new ResolverException("key", "KEY_INVALID", "The key base URL is invalid: " + keyBase);
            }
        }
        return resolve(playlist, uri, "key");
    }

    private static URL resolve(URL base, String reference, String stage) throws ResolverException {
        try {
            // Relative references resolve against base, and absolute ones replace it; a malformed
            // URL is an IOException.
            return new URL(base, reference);
        } catch (IOException error) {
            throw new ResolverException(stage, "MANIFEST_INVALID", "Invalid URI in the playlist: " + reference);
        }
    }

    private static byte[] fetchKey(URL url, URL source) throws ResolverException {
        byte[] key = fetch(url, "key", source);
        // AES-128 needs exactly 16 bytes; any other length, an empty body included, is rejected.
        if (key.length != 16) {
            throw new ResolverException("key", "KEY_INVALID", "The HLS key is " + key.length + " bytes, not 16.");
        }
        return key;
    }

    private static byte[] fetch(URL url, String stage, URL source) throws ResolverException {
        URLConnection connection = null;
        try {
            connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The agent depends on the source, not on url, so key and segment requests carry the
            // playlist's signature.
            String agent = signedUserAgent(source);
            if (!agent.isEmpty()) {
                connection.setRequestProperty("User-Agent", agent);
            }
            if (connection instanceof HttpURLConnection) {
                // getResponseCode sends the request.
                int status = ((HttpURLConnection) connection).getResponseCode();
                // Any status outside 200 to 299 is an error whose code is HTTP_ followed by the
                // status, e.g. HTTP_403.
                if (status < 200 || status >= 300) {
                    throw new ResolverException(stage, "HTTP_" + status, "HLS request failed with HTTP " + status + ".");
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[65536];
                int count;
                // Reads to the end of the stream, so the whole body is held in memory.
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                }
            }
            return out.toByteArray();
        } catch (ConnectException | SocketTimeoutException | UnknownHostException error) {
            throw new ResolverException(stage, "NETWORK_FAILED", "HLS request failed: " + error.getMessage());
        } catch (IOException error) {
            throw new ResolverException(stage, "FETCH_FAILED", "HLS request failed: " + error.getMessage());
        } finally {
            // Releases the connection whether the fetch succeeded or not.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    @Nullable
    private static String attribute(String line, String name) {
        // The name must follow the start of the line, a colon or a comma, so IV does not match
        // inside a longer attribute name; a quoted value may contain commas.
        Matcher matcher = Pattern.compile("(?:^|[:,])" + name + "=(\"[^\"]*\"|[^,]*)").matcher(line);
        // Quotes are stripped, so METHOD=AES-128 and METHOD="AES-128" read the same.
        return matcher.find() ? matcher.group(1).replace("\"", "") : null;
    }

    private static byte[] hexIv(String value) {
        // Accepts the value with or without a 0x or 0X prefix; pairs of hex digits fill the bytes
        // starting from the first.
        String digits = value.startsWith("0x") || value.startsWith("0X") ? value.substring(2) : value;
        byte[] iv = new byte[16];
        for (int i = 0; i < 16 && i * 2 + 2 <= digits.length(); i++) {
            // A non-hex digit throws NumberFormatException, which readPlaylist turns into
            // MANIFEST_INVALID.
            iv[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return iv;
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        // Creates missing parent folders, e.g. keys/ on the first key write.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        // Replaces any existing file.
        Files.write(file.toPath(), data);
    }

    private static void deleteTree(File file) {
        // listFiles is null for a plain file, so the recursion stops at files.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // A failed delete is ignored.
        file.delete();
    }
}
