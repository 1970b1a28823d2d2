/*
 * Wraps one OkHttp client to send asynchronous GET, POST, PUT, DELETE, multipart upload and
 * download requests. Each result goes to an IHttpCallback with an HttpReqInfo holding the URL, the
 * elapsed time and, when relevant, the HTTP code or exception text. Credentials stored through the
 * setters are read by getHeaders whenever a request is built, and the caller's header type picks
 * which ones go out. Requests are enqueued, so callbacks run on OkHttp's dispatcher threads. Most
 * string-bodied calls share okhttpCallback, which times, logs and converts the response; download
 * and the byte GET use their own callbacks.
 */
package com.gensee.cloudsdk.http;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.gensee.cloudsdk.util.GSLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

public class GSHttpClient implements IHttpClient {
    /**
     * Shared by every request, so the timeouts set in the constructor and cancelAllRequest apply
     * to all calls made through this instance.
     */
    private final OkHttpClient mOKHttpClient;

    /**
     * Chosen by resolveFailMsg when the call was cancelled; NET_EXCEPTION is returned in every
     * other case.
     */
    private final static String REQUEST_CANCELLED = "请求已取消";
    private final static String NET_EXCEPTION = "网络异常";
    /**
     * Media type of the string bodies sent by the JSON post, put and delete methods.
     */
    private final static MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private final String TAG = getClass().getSimpleName();

    /**
     * The three credentials below are read only by getHeaders, at the moment a request is built,
     * so changing one affects requests built afterwards, not ones already enqueued.
     */
    private String token;
    private String sessionToken;
    private String sid;

    /**
     * Built once when the class loads, from the device's OS release and model, and sent as
     * User-Agent by every request whose headers come from getHeaders.
     */
    public static final String GENSEE_USER_AGENT = String.format("Mozilla/5.0 (Linux; Android %s; %s) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Mobile Safari/537.36", Build.VERSION.RELEASE, Build.MODEL);

    @Override
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    @Override
    public String getSid() {
        return sid;
    }

    @Override
    public void setSid(String sid) {
        this.sid = sid;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String getToken() {
        return token;
    }


    /**
     * Exposes the shared client so other code can issue calls with the same configuration.
     */
    public OkHttpClient getOKHttpClient() {
        return mOKHttpClient;
    }

    @Override
    public void cancelAllRequest() {
        // Cancels both queued and running calls; OkHttp then reports them through onFailure, where
        // resolveFailMsg returns the cancel message.
        mOKHttpClient.dispatcher().cancelAll();
    }

    /**
     * A null call counts as not cancelled, so it gets the network-error message.
     */
    private String resolveFailMsg(Call call) {
        return call != null && call.isCanceled() ? REQUEST_CANCELLED : NET_EXCEPTION;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the check. The separator
     * appended to the prefix stops a sibling such as /data/dl2 passing for /data/dl, and the
     * length test rejects the directory itself. Example: dir /data/dl with file /data/dl/../x
     * resolves to /data/x and returns false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(prefix) && filePath.length() > prefix.length();
    }

    /**
     * Encodes the string form of value as UTF-8 form data, so spaces become "+" and null becomes
     * "null"; if the encoding is rejected the raw text is returned unencoded. Example: "a b&c"
     * gives "a+b%26c".
     */
    private static String encodeParam(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Connecting gives up after 15 seconds, and each read or write after 20.
     */
    public GSHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);

        mOKHttpClient = builder.build();
    }

    /**
     * 下载
     *
     * @param url      下载地址
     * @param fileDir  下载文件存储在本地地址
     * @param callback 回调
     */
    @Override
    public void download(final String url, int headType, final String fileDir, final IHttpCallback<File> callback) {
        // Every cost reported below is measured from here, so it includes queue wait and, on
        // success, the time spent writing the file.
        final long start = SystemClock.elapsedRealtime();
        get(url, getHeaders(headType, null), null, new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                long costMs = SystemClock.elapsedRealtime() - start;
                GSLog.e(TAG, "download request fail, cost=" + costMs + "ms, url=" + call.request().url() + ", exception=" + e);
                callback.onFail(resolveFailMsg(call), new HttpReqInfo().setRequestUrl(call.request().url().toString())
                        .setExceptionMsg(e.toString()).setCostMs(costMs));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 2xx responses are written to disk; any other status goes to the else
                // branch.
                if (response.isSuccessful()) {
                    String fileName;
                    Headers headers = response.headers();
                    String contentDisposition = headers.get("Content-Disposition");
                    if (contentDisposition != null) {
                        // The name is whatever follows "filename=", or "UnknownFile" without one,
                        // URL-decoded as UTF-8. Example: "attachment;filename=a%20b.pdf" gives "a
                        // b.pdf".
                        int nameStart = contentDisposition.indexOf("filename=");
                        fileName = nameStart >= 0 ? contentDisposition.substring(nameStart + "filename=".length()) : "UnknownFile";
                        // URLDecoder also turns "+" into a space.
                        fileName = URLDecoder.decode(fileName, "UTF8");
                    } else {
                        // Without a Content-Disposition header the name comes only from the
                        // content type: the spreadsheet type gives "sheet.xlsx", anything else
                        // "UnknownFile", so such downloads share one of these two names in
                        // fileDir.
                        String contentType = headers.get("Content-Type");
                        if (contentType != null && contentType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                            fileName = "sheet.xlsx";
                        else
                            fileName = "UnknownFile";
                    }
                    // fileName may contain separators, so the file can land in a subfolder of
                    // fileDir; anything resolving outside fileDir is rejected next.
                    File file = new File(fileDir, fileName);
                    // Decoding above runs before this check, so an encoded "..%2F" is caught too.
                    // The check comes before any mkdirs or createNewFile, so a rejected name never
                    // touches the disk. "." canonicalizes to fileDir itself.
                    if (!isInsideDir(new File(fileDir, "."), file)) {
                        long costMs = SystemClock.elapsedRealtime() - start;
                        GSLog.e(TAG, "download file name invalid, url=" + call.request().url() + ", name=" + fileName);
                        response.close();
                        callback.onFail("Download file name invalid", new HttpReqInfo()
                                .setRequestUrl(call.request().url().toString())
                                .setCostMs(costMs));
                        return;
                    }
                    // Creates fileDir, or a subfolder named in fileName, when missing, since
                    // FileOutputStream cannot create directories.
                    if (!file.getParentFile().exists()) {
                        //如果目标文件所在的文件夹不存在，则创建父文件夹
                        file.getParentFile().mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    byte[] buf = new byte[1024];
                    int len = 0;
                    // Opening the stream truncates any existing file of the same name.
                    FileOutputStream fos = new FileOutputStream(file);
                    InputStream is = null;
                    // With no body, nothing is written and the empty file is reported as a failure
                    // below.
                    try {
                        if (response.body() != null) {
                            is = response.body().byteStream();
                            // Copies the body in 1 KB chunks until read returns -1 at end of
                            // stream.
                            while ((len = is.read(buf, 0, buf.length)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                        }
                    } catch (IOException e) {
                        // The finally block still closes the response and both streams before this
                        // return completes; whatever was written so far stays in the file.
                        long costMs = SystemClock.elapsedRealtime() - start;
                        GSLog.e(TAG, "download read fail, cost=" + costMs + "ms, url=" + call.request().url() + ", exception=" + e);
                        callback.onFail(resolveFailMsg(call), new HttpReqInfo().setRequestUrl(call.request().url().toString())
                                .setExceptionMsg(e.toString()).setCostMs(costMs));
                        return;
                    } finally {
                        //关闭流
                        response.close();
                        fos.close();
                        if (is != null) {
                            is.close();
                        }
                    }
                    // Emptiness is judged from the file on disk, so a 2xx response with no body or
                    // an empty body ends here as a failure.
                    if (file.length() == 0) {
                        callback.onFail("Download file length == 0,please check url!", new HttpReqInfo()
                                .setRequestUrl(call.request().url().toString())
                                .setCostMs(SystemClock.elapsedRealtime() - start));
                    } else {
                        callback.onSuccess(file, new HttpReqInfo().setRequestUrl(call.request().url().toString())
                                .setCostMs(SystemClock.elapsedRealtime() - start));
                    }
                } else {
                    // The response is closed before the callback, so the callback gets only the
                    // status message and code, never the error body.
                    long costMs = SystemClock.elapsedRealtime() - start;
                    GSLog.e(TAG, "download request fail, httpCode=" + response.code() + ", cost=" + costMs + "ms, url="
                            + call.request().url());
                    response.close();
                    callback.onFail(response.message(), new HttpReqInfo().setRequestUrl(call.request().url().toString())
                            .setHttpCode(response.code()).setCostMs(costMs));
                }
            }

        });
    }

    /**
     * get
     *
     * @param url      url
     * @param headType token header 类型
     * @param params   传递的参数
     * @param callback 回调
     * @see #YUNBO_HEAD
     * @see #CVAC_HEAD
     * @see #CVAPI_HEAD
     * @see #HEADER_CUSTOM
     */
    @Override
    public void get(String url, int headType, Map<String, Object> params, IHttpCallback<String> callback) {
        get(url, getHeaders(headType, null), params, callback);
    }

    /**
     * Sends only the User-Agent plus the caller's headers; no stored credential is attached
     * because HEADER_CUSTOM matches no credential branch in getHeaders.
     */
    @Override
    public void get(String url, Map<String, String> headers, Map<String, Object> params, IHttpCallback<String> callback) {
        get(url, getHeaders(HEADER_CUSTOM, headers), params, callback);
    }

    /**
     * Returns the raw body bytes instead of a string, or null when the response has no body; it
     * takes no query parameters and attaches only the caller's headers.
     */
    @Override
    public void get(String url, Map<String, String> headers, IHttpCallback<byte[]> callback) {
        final long start = SystemClock.elapsedRealtime();
        get(url, getHeaders(HEADER_CUSTOM, headers), null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                long costMs = SystemClock.elapsedRealtime() - start;
                GSLog.e(TAG, "GET BYTE request fail, cost=" + costMs + "ms, url=" + call.request().url() + ", exception=" + e);
                callback.onFail(resolveFailMsg(call), new HttpReqInfo().setRequestUrl(call.request().url().toString())
                        .setExceptionMsg(e.toString()).setCostMs(costMs));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                long costMs = SystemClock.elapsedRealtime() - start;
                if (response.isSuccessful()) {
                    // bytes() reads the whole body into memory and closes it, so this path needs
                    // no separate close.
                    byte[] data = response.body() != null ? response.body().bytes() : null;
                    GSLog.i(TAG, "GET BYTE onResponse,url=" + call.request().url());
                    callback.onSuccess(data, new HttpReqInfo().setRequestUrl(call.request().url().toString()).setCostMs(costMs));
                } else {
                    GSLog.e(TAG, "GET BYTE request fail, httpCode=" + response.code() + ", cost=" + costMs + "ms, url="
                            + call.request().url());
                    response.close();
                    callback.onFail(response.message(), new HttpReqInfo().setRequestUrl(call.request().url().toString())
                            .setHttpCode(response.code()).setCostMs(costMs));
                }
            }
        });
    }

    /**
     * Adapts the IHttpCallback through okhttpCallback, whose timer starts as the wrapper is
     * created here.
     */
    private void get(String url, Headers headers, Map<String, Object> params, IHttpCallback<String> callback) {
        get(url, headers, params, okhttpCallback(callback));
    }

    /**
     * Every GET variant ends here: query parameters are appended to the URL and the request is
     * enqueued without blocking.
     */
    private void get(String url, Headers headers, Map<String, Object> params, Callback callback) {

        // Null or empty params leave the URL untouched.
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, Object> param : params.entrySet()) {
                sb.append("&").append(encodeParam(param.getKey())).append("=").append(encodeParam(param.getValue()));
            }

            // Each entry is written as "&key=value", then the leading "&" is dropped. Example:
            // {a=1, b=2} gives "url?a=1&b=2", in map iteration order. Keys and values go in
            // URL-encoded from their string form, so a null value becomes "null". A url that
            // already has a query gets "&" instead of "?".
            url += (url.contains("?") ? "&" : "?") + (sb.indexOf("&") == 0 ? sb.delete(0, 1) : sb);
        }
        GSLog.i(TAG, "GET " + url);
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .build();

        // enqueue returns at once; the callback fires later on a dispatcher thread.
        mOKHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * post  json参数提交
     *
     * @param url      接口地址
     * @param headType token header 类型
     * @param params   传递的参数，json格式
     * @param callback 回调
     * @see #YUNBO_HEAD
     * @see #CVAC_HEAD
     * @see #CVAPI_HEAD
     * @see #HEADER_CUSTOM
     */
    @Override
    public void post(String url, int headType, String params, IHttpCallback<String> callback) {
        // Delegates with no extra headers, so only the User-Agent and the credential chosen by
        // headType are sent.
        post(url, headType, params, null, callback);
    }

    @Override
    public void post(String url, int headType, String mediaType, ByteString byteString, Map<String, String> headers, IHttpCallback<String> callback) {
        // MediaType.parse yields null for a malformed type string, and the bytes are then sent
        // with no Content-Type.
        RequestBody body
                = RequestBody.create(MediaType.parse(mediaType), byteString);

        // Any URL containing "heartbeat" skips this log line; the logged headers are only the
        // caller's map, not the final set built by getHeaders.
        if (url != null && !url.contains("heartbeat")) {
            GSLog.i(TAG, "POST " + url + ",param=" + byteString + ",headers= " + headers);
        }
        Request request = new Request.Builder()
                .post(body)
                .headers(getHeaders(headType, headers))
                .url(url)
                .build();
        mOKHttpClient.newCall(request).enqueue(okhttpCallback(callback));
    }

    @Override
    public void post(String url, int headType, String params, Map<String, String> headers, IHttpCallback<String> callback) {
        // The JSON text is sent as-is under JSON_TYPE; it is neither validated nor re-encoded.
        RequestBody body = RequestBody.create(JSON_TYPE, params);
        if (url != null && !url.contains("heartbeat")) {
            GSLog.i(TAG, "POST " + url + ",param=" + params + ",headers= " + headers);
        }
        Request request = new Request.Builder()
                .post(body)
                .headers(getHeaders(headType, headers))
                .url(url)
                .build();

        mOKHttpClient.newCall(request).enqueue(okhttpCallback(callback));
    }

    @Override
    public void post(String url, int headType, Map<String, Object> params, IHttpCallback<String> callback) {
        // Logged for every URL, heartbeat ones included, unlike the JSON senders.
        GSLog.i(TAG, "POST " + url + ",formParam=" + params);
        FormBody.Builder builder = new FormBody.Builder();
        //遍历paramsMap中所有参数添加到FormBody表单中去
        if (params != null && !params.isEmpty()) {
            // Each value is sent as its toString() text; only headType headers are attached, since
            // this overload takes no custom headers.
            for (Map.Entry entry : params.entrySet()) {
                builder.add((String) entry.getKey(), entry.getValue().toString());
            }
        }
        Request request = new Request.Builder()
                .post(builder.build())//表单被转成请求体
                .headers(getHeaders(headType, null))
                .url(url)
                .build();
        mOKHttpClient.newCall(request).enqueue(okhttpCallback(callback));
    }

    @Override
    public void delete(String url, int headType, String params, Map<String, String> headers, IHttpCallback<String> callback) {
        // Same as the JSON post except for the method: the JSON body goes with a DELETE request.
        RequestBody body = RequestBody.create(JSON_TYPE, params);
        if (url != null && !url.contains("heartbeat")) {
            GSLog.i(TAG, "POST " + url + ",param=" + params + ",headers= " + headers);
        }
        Request request = new Request.Builder()
                .delete(body)
                .headers(getHeaders(headType, headers))
                .url(url)
                .build();

        mOKHttpClient.newCall(request).enqueue(okhttpCallback(callback));
    }

    @Override
    public void put(String url, int headType, String params, Map<String, String> headers, IHttpCallback<String> callback) {
        // Same as the JSON post except for the method: the JSON body goes with a PUT request.
        RequestBody body = RequestBody.create(JSON_TYPE, params);
        if (url != null && !url.contains("heartbeat")) {
            GSLog.i(TAG, "put " + url + ",param=" + params + ",headers= " + headers);
        }
        Request request = new Request.Builder()
                .put(body)
                .headers(getHeaders(headType, headers))
                .url(url)
                .build();

        mOKHttpClient.newCall(request).enqueue(okhttpCallback(callback));
    }

    /**
     * Builds the header set for one request: User-Agent first, then the stored credentials chosen
     * by type, then every caller header. HEADER_CUSTOM and unknown types add no credential. Caller
     * headers are added, not replaced, so a caller "token" next to a stored token sends two token
     * values. Example: CVAC_HEAD with sid "s1" gives User-Agent, token_type=sid and token=s1.
     */
    private Headers getHeaders(int type, Map<String, String> headers) {
        Headers.Builder builder = new Headers.Builder();
        builder.add("User-Agent", GENSEE_USER_AGENT);
        // Each credential branch adds nothing when its value is null or empty, so requests built
        // before the setter is called go out without that credential.
        if (type == YUNBO_HEAD) {
            GSLog.d(TAG, "getHeaders token set = " + !TextUtils.isEmpty(token));
            if (!TextUtils.isEmpty(token)) {
                builder.add("token", token);
            }
        } else if (type == CVAC_HEAD) {
            if (!TextUtils.isEmpty(sid)) {
                builder.add("token_type", "sid");
                builder.add("token", sid);
            }
        } else if (type == CVAPI_HEAD) {
            if (!TextUtils.isEmpty(token)) {
                builder.add("token", token);
                builder.add("fromType", "yb");
            }
        } else if (type == INTERCUT_HEAD) {
            if (!TextUtils.isEmpty(token)) {
                // Headers go out only when token is non-empty, and sid is added only when it is
                // non-empty too.
                builder.add("token", token);
                if (!TextUtils.isEmpty(sid)) {
                    builder.add("sid", sid);
                }
            }
        } else if (type == APPSERVER_HEAD) {
            if (!TextUtils.isEmpty(sessionToken)) {
                builder.add("sessionToken", sessionToken);
            }
        }

        // With no caller headers the built set holds only User-Agent and the credential headers.
        if (headers == null || headers.isEmpty()) return builder.build();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }

        return builder.build();
    }

    /**
     * 文件上传
     *
     * @param url      接口地址
     * @param data     上传的数据
     * @param dataLen  上传数据的长度
     * @param callback 回调
     */
    @Override
    public void post(String url, String params, String fileName, byte[] data, int dataLen, IHttpCallback<String> callback) {

        // Only the first dataLen bytes of data are sent, so data may be longer than the upload;
        // dataLen must not exceed data.length.
        RequestBody requestBody
                = RequestBody.create(MediaType.parse("multipart/form-data"), data, 0, dataLen);
        // Two form parts go out: the bytes under "file" with the given file name, and params as
        // the text part "break_upload_param".
        MultipartBody mMultipartBody
                = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                //上传文件
                .addFormDataPart("file", fileName, requestBody)
                //上传参数
                .addFormDataPart("break_upload_param", params)
                .build();
        // No getHeaders call here, so this upload sends no User-Agent or stored credential.
        Request request = new Request.Builder()
                .url(url).post(mMultipartBody).build();

        GSLog.i(TAG, "post upload " + url + ",param=" + params + ",name= " + fileName);
        mOKHttpClient.newCall(request).enqueue(okhttpCallback(callback));
    }

    /**
     * Wraps an IHttpCallback for OkHttp: a 2xx response has its body read as text and passed to
     * onSuccess; an HTTP error or transport failure calls onFail with the status message or the
     * cancel/network message. With a null callback the response is only closed.
     */
    Callback okhttpCallback(final IHttpCallback<String> callback) {
        return new Callback() {
            // Set when the wrapper is created, just before enqueue, so costs include queue wait.
            final long start = SystemClock.elapsedRealtime();

            // Matches "heartbeat" anywhere in the full URL, query included.
            private boolean isHeartbeat(Call call) {
                return call.request().url().toString().contains("heartbeat");
            }

            @Override
            public void onFailure(final Call call, final IOException e) {
                long costMs = SystemClock.elapsedRealtime() - start;
                if (!isHeartbeat(call)) {
                    GSLog.e(TAG, "request fail, cost=" + costMs + "ms, url=" + call.request().url() + ", exception=" + e);
                }
                if (callback != null) {
                    // A null exception gives an empty exception text.
                    String msg = e != null ? e.toString() : "";
                    callback.onFail(resolveFailMsg(call), new HttpReqInfo().setRequestUrl(call.request().url().toString())
                            .setExceptionMsg(msg).setCostMs(costMs));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                long costMs = SystemClock.elapsedRealtime() - start;
                if (callback != null) {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        // string() buffers the whole body in memory; a missing body is treated as
                        // "".
                        String ret = body == null ? "" : body.string();
                        GSLog.d(TAG, "onResponse " + call.request().url() + " ret = " + ret);
                        // Requests taking 500 ms or more get a warning, except heartbeat ones.
                        if (costMs >= 500 && !isHeartbeat(call)) {
                            GSLog.w(TAG, "slow request: cost=" + costMs + "ms, url=" + call.request().url());
                        }

                        // An exception thrown from the caller's onSuccess is caught and reported
                        // through onFail with its message, so the same callback can receive both
                        // calls for one request.
                        try {
                            callback.onSuccess(ret, new HttpReqInfo().setRequestUrl(call.request().url().toString())
                                    .setCostMs(costMs));
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onFail("onResponse success, [" + e.getMessage() + "]", new HttpReqInfo()
                                    .setRequestUrl(call.request().url().toString()).setCostMs(costMs));
                        }
                    } else {
                        String message = response.message();
                        GSLog.d(TAG, "onResponse " + call.request().url() + " fail = " + message + "code = " + response.code() + ", cost = " + costMs + "ms");
                        // Error responses pass only the status message and code; the body is not
                        // read.
                        callback.onFail(message, new HttpReqInfo().setRequestUrl(call.request().url().toString())
                                .setHttpCode(response.code()).setCostMs(costMs));
                    }
                }
                // Runs on every path, whether or not a callback was given or the body was read.
                response.close();
            }
        };
    }
}
