/*
 * Stand-in for the live-class backend the SDK (com.gensee.cloudsdk) and its log tracker
 * (com.calvovex.logtracker) talk to: the location lookup, the YunBo webcast service (webcast info,
 * password check, live login, refresh, heartbeat, online count, voip apply), the CVAC share type
 * and the log collector. One HTTPS server on this machine answers from the state kept here
 * (webcasts, signed-in users, heartbeats, log batches). The host names the code names are mapped
 * to it for the run: a ProxySelector sends those hosts' connections to a local proxy that tunnels
 * them to the server, and the server's certificate (made at start, for those names) is added to
 * the trusted ones. A webcast's meeting room is made in the meeting service stand-in (MtSdk) by
 * the webcast's host account in the messaging engine stand-in (AdapterEngine).
 */
package livebackend;

import com.calvovex.adapter.AdapterEngine;
import com.meet.adapter.mtsdk.MtSdk;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * start runs once per process, since a nonzero tlsPort returns early; openWebcast calls it itself.
 * Host names match HOSTS exactly, or, for a "*." entry, by ending with the text after the star. A
 * matching connection goes to a proxy that takes only CONNECT and copies bytes both ways to the
 * HTTPS server. handle records each request, serves /log outside the class lock, and answers other
 * paths under that lock, turning a JSONException into a code-400 body. A token from live_login,
 * sent in the "token" header, finds its User. Apart from a failing /log, every reply is HTTP 200
 * with the status in its JSON.
 */
public final class LiveBackend {
  /** Host names of the backend that the code and this backend's lookup name. */
  private static final String[] HOSTS = {
    "*.cloudlive.example", "logcollect.example", "*.263.net", "test-server.example", "document.livedocs.example"
  };
  private static final String PASSWORD = "livebackend";

  private static final Map<String, Webcast> WEBCASTS = new LinkedHashMap<>();
  private static final Map<String, User> USERS = new HashMap<>();
  private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
  private static final List<String> LOG_BATCHES = Collections.synchronizedList(new ArrayList<>());
  private static int logCollectorFailure;
  private static int tlsPort;

  private LiveBackend() {}

  private static final class Webcast {
    final String id;
    final String title;
    final String meetingId;
    final String chatRoomId;
    /** Pass code of each join type (0 audience, 10 assistant, 11 guest, 12 anchor). */
    final Map<Integer, String> passCodes = new HashMap<>();
    int liveStatus = 2;
    long startTime = System.currentTimeMillis() / 1000;
    boolean onlineNumber = true;
    String shareType = "doc";

    Webcast(String id, String title, String meetingId, String chatRoomId) {
      this.id = id;
      this.title = title;
      this.meetingId = meetingId;
      this.chatRoomId = chatRoomId;
    }
  }

  private static final class User {
    final String token = "tk" + UUID.randomUUID();
    final String userId;
    final String nickName;
    final int role;
    final Webcast webcast;
    int heartbeats;

    User(String userId, String nickName, int role, Webcast webcast) {
      this.userId = userId;
      this.nickName = nickName;
      this.role = role;
      this.webcast = webcast;
    }
  }

  /** Starts the server and maps the backend's host names to it (once per process). */
  public static synchronized void start() throws Exception {
    if (tlsPort != 0) return;
    HeldCertificate.Builder certificate = new HeldCertificate.Builder()
      .commonName("livebackend")
      .addSubjectAlternativeName("localhost");
    for (String host : HOSTS) certificate.addSubjectAlternativeName(host);
    HeldCertificate held = certificate.build();
    HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(held).build();
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(server.sslContext()));
    https.setExecutor(Executors.newCachedThreadPool(daemon("livebackend")));
    https.createContext("/", LiveBackend::handle);
    https.start();
    tlsPort = https.getAddress().getPort();
    trust(held);
    ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread accept = daemon("livebackend-proxy").newThread(() -> acceptTunnels(proxy));
    accept.start();
    ProxySelector previous = ProxySelector.getDefault();
    java.net.Proxy tunnel = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort()));
    ProxySelector.setDefault(new ProxySelector() {
      @Override
      public List<java.net.Proxy> select(URI uri) {
        if (uri.getHost() != null && isBackendHost(uri.getHost())) return List.of(tunnel);
        return previous != null ? previous.select(uri) : List.of(java.net.Proxy.NO_PROXY);
      }

      @Override
      public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        if (previous != null) previous.connectFailed(uri, sa, ioe);
      }
    });
  }

  static boolean isBackendHost(String host) {
    for (String name : HOSTS) {
      if (name.startsWith("*.") ? host.endsWith(name.substring(1)) : host.equals(name)) return true;
    }
    return false;
  }

  /** The default trust store with the server's certificate added, as the process's trust store. */
  private static void trust(HeldCertificate held) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
    if (cacerts.isFile()) {
      try (InputStream in = new FileInputStream(cacerts)) {
        store.load(in, "changeit".toCharArray());
      }
    } else {
      store.load(null, null);
    }
    store.setCertificateEntry("livebackend", held.certificate());
    File file = File.createTempFile("livebackend", ".p12");
    file.deleteOnExit();
    try (OutputStream out = new FileOutputStream(file)) {
      store.store(out, PASSWORD.toCharArray());
    }
    System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
  }

  private static java.util.concurrent.ThreadFactory daemon(String name) {
    return runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    };
  }

  /** The proxy: each CONNECT becomes a tunnel to the HTTPS server. */
  private static void acceptTunnels(ServerSocket proxy) {
    while (true) {
      try {
        Socket client = proxy.accept();
        daemon("livebackend-tunnel").newThread(() -> tunnel(client)).start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private static void tunnel(Socket client) {
    try {
      InputStream in = client.getInputStream();
      StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n")) {
        int b = in.read();
        if (b < 0) {
          client.close();
          return;
        }
        head.append((char) b);
      }
      String[] requestLine = head.substring(0, head.indexOf("\r\n")).split(" ");
      OutputStream out = client.getOutputStream();
      if (!"CONNECT".equals(requestLine[0])) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        client.close();
        return;
      }
      Socket server = new Socket(InetAddress.getLoopbackAddress(), tlsPort);
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
      Thread back = daemon("livebackend-tunnel").newThread(() -> pump(server, client));
      back.start();
      pump(client, server);
    } catch (IOException e) {
      closeQuietly(client);
    }
  }

  private static void pump(Socket from, Socket to) {
    byte[] buffer = new byte[8192];
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      int read;
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0, read);
        out.flush();
      }
    } catch (IOException ignored) {
      // either side closed
    }
    closeQuietly(from);
    closeQuietly(to);
  }

  private static void closeQuietly(Socket socket) {
    try {
      socket.close();
    } catch (IOException ignored) {
      // already closed
    }
  }

  // ---- state, for runs and tests ----

  /**
   * Opens a webcast with its pass codes ({"0": audience, "12": anchor, ...}); its meeting room is
   * made by the webcast's host account. Returns the meeting room id.
   */
  public static synchronized String openWebcast(String webcastId, String title, String passCodesJson) throws Exception {
    start();
    String[] account = AdapterEngine.register("host-" + webcastId, PASSWORD, "host-" + webcastId);
    AdapterEngine.Session session = AdapterEngine.login(account[0], account[1], "cloud_meet",
      (AdapterEngine.Listener) Proxy.newProxyInstance(LiveBackend.class.getClassLoader(),
        new Class<?>[] {AdapterEngine.Listener.class}, (proxy, method, args) -> null));
    String token = MtSdk.authAccessToken("meet", session.user().m_sUid, session.user().m_sAuthsid);
    String roomId = MtSdk.createRoom(token, title).data.optString("roomId");
    Webcast webcast = new Webcast(webcastId, title, roomId, "cr" + webcastId);
    JSONObject passCodes = new JSONObject(passCodesJson);
    for (java.util.Iterator<String> types = passCodes.keys(); types.hasNext(); ) {
      String type = types.next();
      webcast.passCodes.put(Integer.parseInt(type), passCodes.getString(type));
    }
    WEBCASTS.put(webcastId, webcast);
    return roomId;
  }

  /** The webcast's chat room id, as the login gives it. */
  public static synchronized String chatRoomOf(String webcastId) {
    return WEBCASTS.get(webcastId).chatRoomId;
  }

  /** Stops (or resumes) the meeting service of the webcast's account. */
  public static synchronized void setServiceStopped(String webcastId, boolean stopped) {
    MtSdk.setServiceStopped(WEBCASTS.get(webcastId).meetingId, stopped);
  }

  /**
   * With a failure set, the log collector takes no upload: -1 drops each without answering, an HTTP
   * status answers with it; 0 takes uploads again.
   */
  public static synchronized void setLogCollectorFailure(int failure) {
    logCollectorFailure = failure;
  }

  /** Every request so far, as "METHOD path". */
  public static List<String> requests() {
    synchronized (REQUESTS) {
      return new ArrayList<>(REQUESTS);
    }
  }

  /** The bodies the log collector has received. */
  public static List<String> logBatches() {
    synchronized (LOG_BATCHES) {
      return new ArrayList<>(LOG_BATCHES);
    }
  }

  /** The messages of the posted log entries that contain the text. */
  public static List<String> logMessages(String contains) throws JSONException {
    List<String> messages = new ArrayList<>();
    for (String batch : logBatches()) {
      JSONArray entries = new JSONObject(batch).getJSONArray("msg");
      for (int i = 0; i < entries.length(); i++) {
        String message = entries.getJSONObject(i).getString("message");
        if (message.contains(contains)) messages.add(message);
      }
    }
    return messages;
  }

  /** Heartbeats received from the users signed in with that nickname. */
  public static synchronized int heartbeats(String nickName) {
    int count = 0;
    for (User user : USERS.values()) {
      if (user.nickName.equals(nickName)) count += user.heartbeats;
    }
    return count;
  }

  // ---- the HTTP endpoints ----

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = readAll(exchange.getRequestBody());
    REQUESTS.add(exchange.getRequestMethod() + " " + path);
    if (path.equals("/log")) {
      int failure;
      synchronized (LiveBackend.class) {
        failure = logCollectorFailure;
      }
      if (failure != 0) {
        if (failure > 0) exchange.sendResponseHeaders(failure, -1);
        exchange.close();
        return;
      }
      LOG_BATCHES.add(new String(body, StandardCharsets.UTF_8));
      reply(exchange, new JSONObject());
      return;
    }
    JSONObject response;
    try {
      synchronized (LiveBackend.class) {
        response = answer(exchange, path, new String(body, StandardCharsets.UTF_8));
      }
    } catch (JSONException e) {
      response = new JSONObject(Map.of("code", 400, "msg", String.valueOf(e.getMessage())));
    }
    reply(exchange, response);
  }

  private static JSONObject answer(HttpExchange exchange, String path, String body) throws JSONException {
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    User user = USERS.get(exchange.getRequestHeaders().getFirst("token"));
    if (path.equals("/login/location")) {
      JSONArray addresses = new JSONArray()
        .put(address(12, "https://live.cloudlive.example"))
        .put(address(24, "https://cvac.cloudlive.example"))
        .put(address(13, "appserver02.cloudlive.example"))
        .put(address(18, "https://cvapi.cloudlive.example"))
        .put(address(25, "https://intercut.cloudlive.example"));
      return new JSONObject().put("serverAddress", addresses);
    }
    if (path.startsWith("/ccp/monitor/v2/webcast/") && path.split("/").length == 6) {
      Webcast webcast = WEBCASTS.get(path.substring(path.lastIndexOf('/') + 1));
      if (webcast == null) return yunbo(404, "直播不存在", null);
      return yunbo(200, "", webcastInfo(webcast));
    }
    if (path.equals("/ccp/monitor/v2/login/pwd_check")) {
      JSONObject check = new JSONObject(body);
      Webcast webcast = WEBCASTS.get(check.optString("webcastId"));
      if (webcast == null) return yunbo(404, "直播不存在", null);
      int type = check.optInt("type");
      boolean result = check.optString("passCode").equals(webcast.passCodes.getOrDefault(type, ""));
      return yunbo(200, "", new JSONObject().put("result", result).put("role", type)
        .put("guestPassword", webcast.passCodes.getOrDefault(11, "")));
    }
    if (path.equals("/ccp/monitor/v2/live_login")) {
      JSONObject join = new JSONObject(body);
      Webcast webcast = WEBCASTS.get(join.optString("webcastId"));
      if (webcast == null) return yunbo(404, "直播不存在", null);
      int type = join.optInt("type");
      if (!join.optString("passCode").equals(webcast.passCodes.getOrDefault(type, ""))) return yunbo(403, "口令错误", null);
      if (join.optString("sid").isEmpty()) return yunbo(401, "未登录", null);
      User joined = new User("yb" + (USERS.size() + 1), join.optString("nickName"), role(type), webcast);
      USERS.put(joined.token, joined);
      return yunbo(200, "", loginData(joined));
    }
    if (path.equals("/ccp/monitor/v2/webcast/user/refresh")) {
      if (user == null || !user.webcast.id.equals(query.get("webcastId"))) return yunbo(401, "token 失效", null);
      return yunbo(200, "", loginData(user).put("broadcastSettingInfo", settings(user.webcast)));
    }
    if (path.equals("/ccp/user/v1/heartbeat")) {
      if (user == null) return yunbo(401, "token 失效", null);
      user.heartbeats++;
      return yunbo(200, "", null);
    }
    if (path.equals("/ccp-monitor-server/ccp/monitor/v1/webcast/total")) {
      if (user == null) return yunbo(401, "token 失效", null);
      int total = 0;
      for (User other : USERS.values()) {
        if (other.webcast == user.webcast) total++;
      }
      return yunbo(200, "", null).put("data", total);
    }
    if (path.equals("/ccp/monitor/v1/voip/apply")) {
      if (user == null) return yunbo(401, "token 失效", null);
      return yunbo(200, "", null);
    }
    if (path.equals("/cvds/datashare/cloud/info")) {
      for (Webcast webcast : WEBCASTS.values()) {
        if (webcast.meetingId.equals(query.get("roomId"))) {
          return new JSONObject().put("status", 0).put("message", "").put("data", webcast.shareType);
        }
      }
      return new JSONObject().put("status", 404).put("message", "room not found");
    }
    return yunbo(404, "not found: " + path, null);
  }

  /** Join type to role: 12 anchor 6, 10 assistant 8, 11 guest 7, 13 special guest 9, else audience 5. */
  private static int role(int type) {
    switch (type) {
      case 12: return 6;
      case 10: return 8;
      case 11: return 7;
      case 13: return 9;
      default: return 5;
    }
  }

  private static JSONObject address(int type, String addr) throws JSONException {
    return new JSONObject().put("type", type).put("addr", addr);
  }

  private static JSONObject yunbo(int code, String msg, JSONObject data) throws JSONException {
    JSONObject response = new JSONObject().put("code", code).put("msg", msg);
    if (data != null) response.put("data", data);
    return response;
  }

  private static JSONObject webcastInfo(Webcast webcast) throws JSONException {
    return new JSONObject()
      .put("meetingId", webcast.meetingId)
      .put("type", 0)
      .put("title", webcast.title)
      .put("start_time", webcast.startTime)
      .put("currentTime", System.currentTimeMillis() / 1000)
      .put("allowedEntryTime", 0)
      .put("tags", new JSONArray().put(new JSONObject().put("type", 1).put("content", webcast.title)))
      .put("broadcastSettingInfo", settings(webcast))
      .put("watchConfig", new JSONObject());
  }

  private static JSONObject settings(Webcast webcast) throws JSONException {
    return new JSONObject().put("is_online_number", webcast.onlineNumber).put("is_chat", true)
      .put("default_play_type", 0).put("defalut_streaming_source", 0).put("is_many_streaming", false);
  }

  private static JSONObject loginData(User user) throws JSONException {
    Webcast webcast = user.webcast;
    String flv = "https://pull.cloudlive.example/live/" + webcast.id + ".flv";
    JSONObject pull = new JSONObject().put("data", new JSONObject().put("live_time_delay", 1)
      .put("flv", new JSONObject().put("original", flv)));
    return new JSONObject()
      .put("title", webcast.title)
      .put("token", user.token)
      .put("role", user.role)
      .put("userId", user.userId)
      .put("nickName", user.nickName)
      .put("chatRoomId", webcast.chatRoomId)
      .put("meetingId", webcast.meetingId)
      .put("cid", "cid-" + webcast.id)
      .put("webcastCid", "cid-" + webcast.id)
      .put("start_time", webcast.startTime)
      .put("currentTime", System.currentTimeMillis() / 1000)
      .put("pullStreamUrl", pull.toString())
      .put("tags", new JSONArray())
      .put("liveRoomStatus", new JSONObject().put("liveStatus", webcast.liveStatus).put("recordStatus", 0)
        .put("opType", 0).put("used", 0));
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> query = new HashMap<>();
    if (raw == null) return query;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
    return out.toByteArray();
  }

  private static void reply(HttpExchange exchange, JSONObject response) throws IOException {
    byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
