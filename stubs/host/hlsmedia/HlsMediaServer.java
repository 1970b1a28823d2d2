/*
 * Stand-in for the app's media CDN and key API, for runs and tests: an HTTP server on 127.0.0.1
 * serving HLS media it makes itself. MPEG-TS segments carry a program table (H.264 video and/or
 * AAC audio) and timestamped packets; encrypted playlists use AES-128 with keys that the key API
 * serves under /api/ (a playlist names them relative, so they are found through the key base URL).
 *
 *   /plain/index.m3u8     clear, video + audio, 3 segments of 2 s
 *   /plain/movie.ts       one clear TS file of 3 s
 *   /master/index.m3u8    master playlist whose variant is /av/index.m3u8
 *   /av/index.m3u8        AES-128, video + audio, 3 segments of 2 s   (key /api/keys/av.key)
 *   /audio/index.m3u8     AES-128, audio only, 3 segments of 2 s      (key /api/keys/audio.key)
 *   /rotating/index.m3u8  AES-128, 20 segments of 2 s; from 32 s on its key is gone (404)
 *   /badkey/index.m3u8    AES-128 whose key is 8 bytes long
 *   /badmanifest/index.m3u8  not a playlist
 * Anything else is 404. Start for a console run: java stubs/host/hlsmedia/HlsMediaServer.java PORT
 */
package hlsmedia;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HlsMediaServer {
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final HttpServer server;
  /** Request paths, in order. */
  public final CopyOnWriteArrayList<String> requests = new CopyOnWriteArrayList<>();

  private HlsMediaServer(int port) throws Exception {
    SecureRandom random = new SecureRandom();
    byte[] avKey = new byte[16];
    byte[] audioKey = new byte[16];
    random.nextBytes(avKey);
    random.nextBytes(audioKey);
    files.put("/api/keys/av.key", avKey);
    files.put("/api/keys/audio.key", audioKey);
    files.put("/api/keys/short.key", new byte[8]);
    playlist("/plain/", 3, true, true, null, null, -1);
    files.put("/plain/movie.ts", ts(true, true, 0, 3.0));
    files.put("/master/index.m3u8", text("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.42e01e,mp4a.40.2\"\n../av/index.m3u8\n"));
    playlist("/av/", 3, true, true, "keys/av.key", avKey, -1);
    playlist("/audio/", 3, false, true, "keys/audio.key", audioKey, -1);
    playlist("/rotating/", 20, true, true, "keys/av.key", avKey, 16);
    playlist("/badkey/", 3, true, true, "keys/short.key", avKey, -1);
    files.put("/badmanifest/index.m3u8", text("<html>not a playlist</html>\n"));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path);
      byte[] body = files.get(path);
      exchange.getResponseHeaders().add("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream");
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
  }

  public static HlsMediaServer start(int port) throws Exception {
    return new HlsMediaServer(port);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + port() + path;
  }

  public byte[] file(String path) {
    return files.get(path);
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * A media playlist of 2 s segments; with a key, each segment is AES-128 encrypted (IV = media
   * sequence number) and, from segment goneFrom on, names a key the server does not have.
   */
  private void playlist(String dir, int count, boolean video, boolean audio, String keyUri, byte[] key, int goneFrom)
      throws Exception {
    StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
    if (keyUri != null) {
      m3u8.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(keyUri).append("\"\n");
    }
    for (int i = 0; i < count; i++) {
      if (i == goneFrom) {
        m3u8.append("#EXT-X-KEY:METHOD=AES-128,URI=\"keys/gone.key\"\n");
      }
      byte[] segment = ts(video, audio, i * 2L * 90000, 2.0);
      if (key != null) {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
            new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, i).array()));
        segment = cipher.doFinal(segment);
      }
      files.put(dir + "seg" + i + ".ts", segment);
      m3u8.append("#EXTINF:2.000,\nseg").append(i).append(".ts\n");
    }
    files.put(dir + "index.m3u8", text(m3u8.append("#EXT-X-ENDLIST\n").toString()));
  }

  private static byte[] text(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  /** An MPEG-TS stream: PAT, PMT (PID 0x1000), then one PES packet per stream every 100 ms. */
  public static byte[] ts(boolean video, boolean audio, long startPts, double seconds) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] counters = new int[0x2000];
    byte[] pat = section(0x00, 1, new int[] {0x00, 0x01, 0xf0, 0x00});
    packet(out, counters, 0, pat);
    int streams = (video ? 1 : 0) + (audio ? 1 : 0);
    int[] pmtBody = new int[4 + streams * 5];
    pmtBody[0] = 0xe0 | ((video ? 0x100 : 0x101) >> 8);
    pmtBody[1] = (video ? 0x100 : 0x101) & 0xff;
    pmtBody[2] = 0xf0;
    pmtBody[3] = 0x00;
    int cursor = 4;
    if (video) {
      cursor = stream(pmtBody, cursor, 0x1b, 0x100);
    }
    if (audio) {
      stream(pmtBody, cursor, 0x0f, 0x101);
    }
    packet(out, counters, 0x1000, section(0x02, 1, pmtBody));
    for (int frame = 0; frame < Math.round(seconds * 10); frame++) {
      long pts = startPts + frame * 9000L;
      if (video) {
        packet(out, counters, 0x100, pes(0xe0, pts));
      }
      if (audio) {
        packet(out, counters, 0x101, pes(0xc0, pts));
      }
    }
    return out.toByteArray();
  }

  private static int stream(int[] body, int cursor, int type, int pid) {
    body[cursor] = type;
    body[cursor + 1] = 0xe0 | (pid >> 8);
    body[cursor + 2] = pid & 0xff;
    body[cursor + 3] = 0xf0;
    body[cursor + 4] = 0x00;
    return cursor + 5;
  }

  /** A PSI section (table id, id, body) with its CRC-32/MPEG-2, after a zero pointer field. */
  private static byte[] section(int tableId, int id, int[] body) {
    int length = 5 + body.length + 4;
    byte[] section = new byte[1 + 3 + length];
    int i = 0;
    section[i++] = 0;
    section[i++] = (byte) tableId;
    section[i++] = (byte) (0xb0 | (length >> 8));
    section[i++] = (byte) length;
    section[i++] = (byte) (id >> 8);
    section[i++] = (byte) id;
    section[i++] = (byte) 0xc1;
    section[i++] = 0;
    section[i++] = 0;
    for (int value : body) {
      section[i++] = (byte) value;
    }
    int crc = 0xffffffff;
    for (int k = 1; k < i; k++) {
      crc ^= (section[k] & 0xff) << 24;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
      }
    }
    section[i++] = (byte) (crc >>> 24);
    section[i++] = (byte) (crc >>> 16);
    section[i++] = (byte) (crc >>> 8);
    section[i] = (byte) crc;
    return section;
  }

  private static byte[] pes(int streamId, long pts) {
    byte[] pes = new byte[14 + 40];
    pes[2] = 1;
    pes[3] = (byte) streamId;
    int length = pes.length - 6;
    pes[4] = (byte) (length >> 8);
    pes[5] = (byte) length;
    pes[6] = (byte) 0x80;
    pes[7] = (byte) 0x80;
    pes[8] = 5;
    pes[9] = (byte) (0x21 | ((pts >> 29) & 0x0e));
    pes[10] = (byte) (pts >> 22);
    pes[11] = (byte) (((pts >> 14) & 0xfe) | 1);
    pes[12] = (byte) (pts >> 7);
    pes[13] = (byte) (((pts << 1) & 0xfe) | 1);
    return pes;
  }

  /** One 188-byte packet starting a unit: payload, padded in front by adaptation stuffing. */
  private static void packet(ByteArrayOutputStream out, int[] counters, int pid, byte[] payload) {
    byte[] packet = new byte[188];
    packet[0] = 0x47;
    packet[1] = (byte) (0x40 | (pid >> 8));
    packet[2] = (byte) pid;
    int stuffing = 184 - payload.length;
    int counter = counters[pid]++ & 0x0f;
    if (stuffing > 0) {
      packet[3] = (byte) (0x30 | counter);
      packet[4] = (byte) (stuffing - 1);
      if (stuffing > 1) {
        packet[5] = 0;
        for (int i = 6; i < 4 + stuffing; i++) {
          packet[i] = (byte) 0xff;
        }
      }
    } else {
      packet[3] = (byte) (0x10 | counter);
    }
    System.arraycopy(payload, 0, packet, 4 + Math.max(0, stuffing), payload.length);
    out.write(packet, 0, 188);
  }

  public static void main(String[] args) throws Exception {
    HlsMediaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("serving " + server.url("/"));
  }
}
