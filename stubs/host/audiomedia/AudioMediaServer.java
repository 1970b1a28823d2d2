/*
 * Stand-in for the app's audio file server (a CDN), for runs and tests: an HTTP server on
 * 127.0.0.1 serving audio it makes itself.
 *
 *   /audio/N.wav       a PCM WAV tone of N seconds (1..600), 8 kHz mono 8-bit (8000 bytes a second)
 *   /audio/text.wav    not audio: a line of text
 *   /unavailable/...   503, as an overloaded server answers
 * Anything else is 404. Start for a console run: static audiomedia.AudioMediaServer.start [PORT]
 */
package audiomedia;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AudioMediaServer {
  private static final Pattern TONE = Pattern.compile("/audio/(\\d{1,3})\\.wav");
  private final HttpServer server;
  /** Request paths, in order. */
  public final CopyOnWriteArrayList<String> requests = new CopyOnWriteArrayList<>();

  private AudioMediaServer(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path);
      Matcher tone = TONE.matcher(path);
      byte[] body = null;
      int status = 404;
      if (tone.matches() && Integer.parseInt(tone.group(1)) >= 1 && Integer.parseInt(tone.group(1)) <= 600) {
        body = wav(Integer.parseInt(tone.group(1)));
      } else if (path.equals("/audio/text.wav")) {
        body = "this is not audio\n".getBytes(StandardCharsets.UTF_8);
      } else if (path.startsWith("/unavailable/")) {
        status = 503;
      }
      exchange.sendResponseHeaders(body == null ? status : 200, body == null ? -1 : body.length);
      if (body != null) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
  }

  /** Port 0 picks a free port. */
  public static AudioMediaServer start(int port) throws Exception {
    return new AudioMediaServer(port);
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public void stop() {
    server.stop(0);
  }

  @Override
  public String toString() {
    return url("/");
  }

  /** A 440 Hz tone of that many seconds: RIFF header, fmt chunk (PCM), data chunk. */
  public static byte[] wav(int seconds) {
    int rate = 8000;
    int samples = rate * seconds;
    ByteBuffer out = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
    out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
    out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
    out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
    for (int i = 0; i < samples; i++) {
      out.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / rate)));
    }
    return out.array();
  }
}
