/*
 * Stands in for the earbuds cloud service that the TicDevice SDK talks to (the API host of the
 * chosen ServerEnvironment), its object storage (a Tencent COS bucket host) and its CDN, none of
 * which can be had here. Three small HTTP servers on 127.0.0.1, reached through HostMap at the
 * host names the SDK's URLs name. They answer from their own state: accounts by auth code and the
 * session tokens issued at login (every API call but the 4G query checks the bearer token), each
 * account's bound devices, settings, registered audio and VIP flag (false: only tests set it),
 * the temporary storage keys handed out with the OSS config (uploads must carry a signature made
 * with one of them), multipart uploads (refused while refuseParts is set), stored objects, and
 * published firmware.
 */
package ticcloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import hostmap.HostMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Unlike a real CDN, which answers HEAD for an object it holds, this stub serves objects only to
 * GET, so a HEAD request or any other method gets 404 even when the key is stored.
 */
public final class TicCloud {
  public static final String CDN_HOST = "cdn.vendor.example";
  public static final String BUCKET = "tic-audio-1250000000";
  public static final String REGION = "ap-shanghai";
  public static final String BUCKET_HOST = BUCKET + ".cos." + REGION + ".myqcloud.com";

  public static final class Account {
    public final String authCode;
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> devices = new CopyOnWriteArrayList<>();
    public final JsonObject settings = new JsonObject();
    public final List<Map<String, Object>> audios = new CopyOnWriteArrayList<>();
    volatile boolean vip;

    Account(String authCode) {
      this.authCode = authCode;
    }
  }

  private static final class Firmware {
    final String version;
    final String url;
    final List<String> notes;

    Firmware(String version, String url, List<String> notes) {
      this.version = version;
      this.url = url;
      this.notes = notes;
    }
  }

  private final Map<String, Account> byCode = new ConcurrentHashMap<>();
  private final Map<String, Account> byToken = new ConcurrentHashMap<>();
  /** Temporary storage keys by secret id: {secret key, session token, expiry in seconds}. */
  private final Map<String, String[]> keys = new ConcurrentHashMap<>();
  private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
  private final Map<String, String> uploadKeys = new ConcurrentHashMap<>();
  /** Stored objects by key, as the CDN serves them. */
  public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
  private final Map<String, Firmware> firmware = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final List<HttpServer> servers = new ArrayList<>();
  private final String apiHost;
  private final String apiPath;
  private int nextDeviceId = 1;
  /** Whether the bucket refuses part uploads, as storage that is failing does. */
  private volatile boolean partsRefused;

  private TicCloud(URI apiBase) {
    apiHost = apiBase.getHost();
    apiPath = apiBase.getPath();
  }

  /** Starts the stand-in for the API at apiBaseUrl (a ServerEnvironment's baseUrl). */
  public static TicCloud start(String apiBaseUrl) throws IOException {
    TicCloud cloud = new TicCloud(URI.create(apiBaseUrl));
    cloud.serve(cloud.apiHost, cloud::api);
    cloud.serve(BUCKET_HOST, cloud::storage);
    cloud.serve(CDN_HOST, cloud::cdn);
    return cloud;
  }

  public void stop() {
    for (HttpServer server : servers) server.stop(0);
  }

  public Account addAccount(String authCode) {
    Account account = new Account(authCode);
    byCode.put(authCode, account);
    return account;
  }

  /** The purchase state; the service answers "not VIP" unless a test sets it. */
  public void setVip(Account account, boolean vip) {
    account.vip = vip;
  }

  public void refuseParts(boolean refused) {
    partsRefused = refused;
  }

  /** Publishes firmware for "case", "pods" or "4g"; the bytes are served from the CDN. */
  public String publish(String component, String version, byte[] bytes, String... notes) {
    String key = "firmware/" + component + "_" + version + ".bin";
    objects.put(key, bytes);
    String url = "https://" + CDN_HOST + "/" + key;
    firmware.put(component, new Firmware(version, url, List.of(notes)));
    return url;
  }

  private void serve(String host, HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try {
        handler.handle(exchange);
      } catch (RuntimeException e) {
        send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      } finally {
        exchange.close();
      }
    });
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "ticcloud " + host);
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
    servers.add(server);
    HostMap.map(host, server.getAddress().getPort());
  }

  // ---- the API host ----

  private void api(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    if (!path.startsWith(apiPath + "/")) {
      json(ex, 404, error(404, "no such path"));
      return;
    }
    path = path.substring(apiPath.length());
    Map<String, String> query = query(ex.getRequestURI().getRawQuery());
    if (method.equals("POST") && path.equals("/sdkv2/auth/login")) {
      login(ex);
      return;
    }
    if (method.equals("GET") && path.equals("/ticpods/ota/query")) {
      moduleVersion(ex, query.get("currentVersion"));
      return;
    }
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    Account account = auth == null || !auth.startsWith("Bearer ") ? null : byToken.get(auth.substring(7));
    if (account == null) {
      json(ex, 401, error(401, "未登录"));
      return;
    }
    switch (method + " " + path) {
      case "GET /v1/device/index":
        json(ex, 200, ok(new Gson().toJsonTree(account.devices)));
        break;
      case "POST /v1/device/bind":
        bind(ex, account, body(ex).getAsJsonObject());
        break;
      case "POST /v1/device/unbind":
        unbind(ex, account, query.get("sn"), "true".equals(query.get("clearHis")));
        break;
      case "GET /v1/user/setting":
        json(ex, 200, ok(account.settings));
        break;
      case "PUT /v1/user/setting":
        for (Map.Entry<String, JsonElement> e : body(ex).getAsJsonObject().entrySet()) {
          account.settings.add(e.getKey(), e.getValue());
        }
        json(ex, 200, ok(null));
        break;
      case "GET /v1/upload/ossConfig":
        json(ex, 200, ok(ossConfig()));
        break;
      case "POST /v1/audio/upload":
        account.audios.add(new Gson().fromJson(body(ex), Map.class));
        json(ex, 200, ok(null));
        break;
      case "GET /sdkv2/auth/vip":
        JsonObject vip = new JsonObject();
        vip.addProperty("vip", account.vip);
        json(ex, 200, ok(vip));
        break;
      case "GET /plugin/version/latest":
        json(ex, 200, ok(podsVersions()));
        break;
      default:
        json(ex, 404, error(404, "no such path"));
    }
  }

  private void login(HttpExchange ex) throws IOException {
    JsonElement code = body(ex).getAsJsonObject().get("authCode");
    Account account = code == null ? null : byCode.get(code.getAsString());
    if (account == null) {
      json(ex, 401, error(401, "授权码无效"));
      return;
    }
    String token = "tk-" + hex(16);
    account.tokens.add(token);
    byToken.put(token, account);
    JsonObject data = new JsonObject();
    data.addProperty("token", token);
    json(ex, 200, ok(data));
  }

  private synchronized void bind(HttpExchange ex, Account account, JsonObject params) throws IOException {
    String sn = params.has("sn") ? params.get("sn").getAsString() : "";
    if (sn.isEmpty()) {
      json(ex, 200, error(400, "sn 不能为空"));
      return;
    }
    for (Account other : byCode.values()) {
      for (Map<String, Object> device : other.devices) {
        if (sn.equals(device.get("sn"))) {
          json(ex, 200, error(1001, "设备已绑定"));
          return;
        }
      }
    }
    Map<String, Object> device = new TreeMap<>();
    device.put("sn", sn);
    device.put("name", params.has("name") ? params.get("name").getAsString() : sn);
    device.put("deviceType", params.has("type") ? params.get("type").getAsString() : "");
    device.put("deviceMac", params.has("deviceMac") ? params.get("deviceMac").getAsString() : null);
    device.put("timeIndex", params.has("timeIndex") ? params.get("timeIndex").getAsInt() : 0);
    device.put("deviceId", nextDeviceId++);
    device.put("bindTime", System.currentTimeMillis());
    account.devices.add(device);
    JsonObject data = new JsonObject();
    data.addProperty("sn", sn);
    data.addProperty("deviceId", (Integer) device.get("deviceId"));
    data.addProperty("bindTime", (Long) device.get("bindTime"));
    json(ex, 200, ok(data));
  }

  private synchronized void unbind(HttpExchange ex, Account account, String sn, boolean clearHistory) throws IOException {
    if (!account.devices.removeIf(device -> device.get("sn").equals(sn))) {
      json(ex, 200, error(1002, "设备未绑定"));
      return;
    }
    if (clearHistory) account.audios.removeIf(audio -> sn.equals(audio.get("sn")));
    json(ex, 200, ok(null));
  }

  private JsonObject ossConfig() {
    long now = Instant.now().getEpochSecond();
    String secretId = "AKID" + hex(8);
    String secretKey = hex(16);
    String sessionToken = hex(24);
    keys.put(secretId, new String[] {secretKey, sessionToken, String.valueOf(now + 1800)});
    JsonObject credentials = new JsonObject();
    credentials.addProperty("tmpSecretId", secretId);
    credentials.addProperty("tmpSecretKey", secretKey);
    credentials.addProperty("sessionToken", sessionToken);
    JsonObject data = new JsonObject();
    data.addProperty("startTime", now);
    data.addProperty("expiredTime", now + 1800);
    data.addProperty("expiration", Instant.ofEpochSecond(now + 1800).toString());
    data.addProperty("bucket", BUCKET);
    data.addProperty("cosRegion", REGION);
    data.add("credentials", credentials);
    return data;
  }

  private JsonObject podsVersions() {
    JsonObject val = new JsonObject();
    for (String component : new String[] {"case", "pods"}) {
      Firmware fw = firmware.get(component);
      if (fw == null) continue;
      JsonObject node = new JsonObject();
      node.addProperty("version", fw.version);
      node.addProperty("url", fw.url);
      node.add("txt", zh(fw.notes));
      val.add(component, node);
    }
    val.add("memTxt", zh(List.of()));
    JsonObject data = new JsonObject();
    data.addProperty("val", val.toString());
    return data;
  }

  private void moduleVersion(HttpExchange ex, String currentVersion) throws IOException {
    Firmware fw = firmware.get("4g");
    JsonObject data = new JsonObject();
    if (fw != null) {
      data.addProperty("currentVersion", currentVersion);
      data.addProperty("targetVersion", fw.version);
      data.addProperty("otaUrl1", fw.url);
      data.addProperty("description", zh(fw.notes).toString());
    }
    json(ex, 200, ok(data));
  }

  private static JsonObject zh(List<String> lines) {
    JsonArray array = new JsonArray();
    lines.forEach(array::add);
    JsonObject txt = new JsonObject();
    txt.add("zh", array);
    return txt;
  }

  // ---- the object storage (COS XML API: multipart upload) ----

  private void storage(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getRawPath();
    String rawQuery = ex.getRequestURI().getRawQuery();
    Map<String, String> query = query(rawQuery);
    String refused = checkSignature(ex, method, path, rawQuery);
    if (refused != null) {
      xml(ex, 403, "<Error><Code>AccessDenied</Code><Message>" + refused + "</Message></Error>");
      return;
    }
    String key = path.substring(1);
    String uploadId = query.get("uploadId");
    if (method.equals("POST") && query.containsKey("uploads")) {
      uploadId = hex(12);
      uploads.put(uploadId, new ConcurrentHashMap<>());
      uploadKeys.put(uploadId, key);
      xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>" + key
        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
    } else if (uploadId == null || !key.equals(uploadKeys.get(uploadId))) {
      xml(ex, 404, "<Error><Code>NoSuchUpload</Code></Error>");
    } else if (method.equals("PUT") && query.containsKey("partNumber") && partsRefused) {
      xml(ex, 500, "<Error><Code>InternalError</Code></Error>");
    } else if (method.equals("PUT") && query.containsKey("partNumber")) {
      byte[] bytes = ex.getRequestBody().readAllBytes();
      // Real COS accepts only part numbers from 1 to 10000 and rejects others as bad requests.
      // This stub stores any integer part number, and a partNumber that is not a number throws
      // here and becomes a 500.
      uploads.get(uploadId).put(Integer.parseInt(query.get("partNumber")), bytes);
      ex.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
      send(ex, 200, "application/xml", new byte[0]);
    } else if (method.equals("POST")) {
      complete(ex, key, uploadId);
    } else {
      xml(ex, 405, "<Error><Code>MethodNotAllowed</Code></Error>");
    }
  }

  private void complete(HttpExchange ex, String key, String uploadId) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber><ETag>\"?([0-9a-f]+)\"?</ETag>").matcher(body);
    Map<Integer, byte[]> parts = uploads.get(uploadId);
    ByteArrayOutputStream object = new ByteArrayOutputStream();
    int last = 0;
    int listed = 0;
    while (part.find()) {
      int number = Integer.parseInt(part.group(1));
      byte[] bytes = parts.get(number);
      // Real COS refuses to complete an upload when any listed part other than the last is under 1
      // MB. This stub joins listed parts of any size, so it never gives that error.
      if (number <= last || bytes == null || !md5(bytes).equals(part.group(2))) {
        xml(ex, 400, "<Error><Code>InvalidPart</Code><Message>part " + number + "</Message></Error>");
        return;
      }
      object.write(bytes);
      last = number;
      listed++;
    }
    if (listed == 0) {
      xml(ex, 400, "<Error><Code>MalformedXML</Code></Error>");
      return;
    }
    objects.put(key, object.toByteArray());
    uploads.remove(uploadId);
    uploadKeys.remove(uploadId);
    xml(ex, 200, "<CompleteMultipartUploadResult><Location>" + BUCKET_HOST + "/" + key
      + "</Location><Key>" + key + "</Key></CompleteMultipartUploadResult>");
  }

  /** Null when the request carries a valid signature made with a key handed out, else why not. */
  private String checkSignature(HttpExchange ex, String method, String path, String rawQuery) {
    String authorization = ex.getRequestHeaders().getFirst("Authorization");
    if (authorization == null) return "no Authorization";
    Map<String, String> auth = query(authorization);
    String[] key = keys.get(String.valueOf(auth.get("q-ak")));
    if (key == null) return "unknown q-ak";
    if (!key[1].equals(ex.getRequestHeaders().getFirst("x-cos-security-token"))) return "bad x-cos-security-token";
    String keyTime = auth.get("q-key-time");
    String[] window = String.valueOf(keyTime).split(";");
    long now = Instant.now().getEpochSecond();
    if (window.length != 2 || now < Long.parseLong(window[0]) || now > Long.parseLong(window[1])
        || now > Long.parseLong(key[2])) {
      return "key expired";
    }
    // The signed query parameters: every one, name lowercased, sorted by name, "name=value" joined
    // by '&'.
    TreeMap<String, String> params = new TreeMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] kv = pair.split("=", 2);
        params.put(kv[0].toLowerCase(), kv.length > 1 ? kv[1] : "");
      }
    }
    StringBuilder paramString = new StringBuilder();
    params.forEach((k, v) -> paramString.append(paramString.length() == 0 ? "" : "&").append(k).append('=').append(v));
    if (!String.join(";", params.keySet()).equals(auth.getOrDefault("q-url-param-list", ""))) return "bad q-url-param-list";
    // Real COS builds the signed HTTP string from every header named in q-header-list and checks
    // q-sign-algorithm. This stub ignores both and signs as if host were the only header, so a
    // request that also signs other headers, such as x-cos-security-token, fails here with
    // "signature does not match" even though COS would accept it.
    String httpString = method.toLowerCase() + "\n" + path + "\n" + paramString + "\nhost=" + BUCKET_HOST + "\n";
    String stringToSign = "sha1\n" + keyTime + "\n" + sha1(httpString) + "\n";
    String signature = hmacSha1(hmacSha1(key[0], keyTime), stringToSign);
    return signature.equals(auth.get("q-signature")) ? null : "signature does not match";
  }

  // ---- the CDN ----

  private void cdn(HttpExchange ex) throws IOException {
    byte[] bytes = ex.getRequestMethod().equals("GET") ? objects.get(ex.getRequestURI().getPath().substring(1)) : null;
    if (bytes == null) {
      send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    send(ex, 200, "application/octet-stream", bytes);
  }

  // ---- plumbing ----

  private static JsonElement body(HttpExchange ex) throws IOException {
    return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> map = new TreeMap<>();
    if (raw == null || raw.isEmpty()) return map;
    for (String pair : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return map;
  }

  private static JsonObject ok(JsonElement data) {
    JsonObject json = new JsonObject();
    json.addProperty("code", 200);
    json.addProperty("msg", "success");
    if (data != null) json.add("data", data);
    return json;
  }

  private static JsonObject error(int code, String msg) {
    JsonObject json = new JsonObject();
    json.addProperty("code", code);
    json.addProperty("msg", msg);
    return json;
  }

  private static void json(HttpExchange ex, int status, JsonObject json) throws IOException {
    send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void xml(HttpExchange ex, int status, String xml) throws IOException {
    send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String hex(int bytes) {
    byte[] b = new byte[bytes];
    random.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  private static String md5(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String sha1(String text) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hmacSha1(String key, String message) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
