/*
 * Declares the asynchronous HTTP operations the SDK uses and the header types that decide which
 * stored credential goes with a request. Results come back through IHttpCallback, so each
 * operation returns before its network work finishes.
 */
package com.gensee.cloudsdk.http;

import java.io.File;
import java.util.Map;

import okio.ByteString;

public interface IHttpClient {
    /**
     * token 传输方式：token - token
     */
    int YUNBO_HEAD = 0;
    /**
     * 直播sid控制接口。sid：token_type - sid, token - sid
     */
    int CVAC_HEAD = 1;
    /**
     * 直播cvapi控制接口
     */
    int CVAPI_HEAD = 2;
    /**
     * 自定义header传输
     */
    int HEADER_CUSTOM = 3;
    /**
     * 视\音频，token：xxxx,sid：xxxx
     */
    int INTERCUT_HEAD = 4;

    /**
     * sessionToken 传输方式
     */
    int APPSERVER_HEAD = 5;

    /**
     * Stored credentials are read when a request is built, so they must be set before the calls
     * that need them.
     */
    void setSessionToken(String sessionToken);

    String getSid();

    void setSid(String sid);

    void setToken(String token);

    String getToken();

    /**
     * Cancelled calls still report through the callback's onFail.
     */
    void cancelAllRequest();

    /**
     * Writes the body into fileDir under a name taken from the response headers.
     */
    void download(String url, int headType, final String fileDir, final IHttpCallback<File> callback);

    void get(String url, int headType, Map<String, Object> params, IHttpCallback<String> callback);

    void get(String url, Map<String, String> headers, Map<String, Object> params, IHttpCallback<String> callback);

    void get(String url, Map<String, String> headers, IHttpCallback<byte[]> callback);

    void post(String url, int headType, String params, IHttpCallback<String> callback);

    void post(String url, int headType, String mediaType, ByteString string, Map<String, String> headMap, IHttpCallback<String> callback);

    void post(String url, int headType, Map<String, Object> params, IHttpCallback<String> callback);

    void delete(String url, int headType, String params, Map<String, String> headers, IHttpCallback<String> callback);

    void put(String url, int headType, String params, Map<String, String> headers, IHttpCallback<String> callback);

    void post(String url, int headType, String params, Map<String, String> headers, IHttpCallback<String> callback);

    /**
     * Multipart upload; in GSHttpClient it attaches no stored credential, whatever has been set.
     */
    void post(String url, String params, String fileName, byte[] data, int dataLen, IHttpCallback<String> callback);

}
