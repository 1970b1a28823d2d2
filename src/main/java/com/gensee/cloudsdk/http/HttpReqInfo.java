/*
 * Holds the outcome of one HTTP request; each setter returns the same instance, so GSHttpClient
 * fills it in one chained expression. Unset fields keep their defaults: cost and code 0, URL null.
 */
package com.gensee.cloudsdk.http;

public class HttpReqInfo {
    private long costMs;
    private String requestUrl;
    /**
     * Stays 0 unless GSHttpClient received a non-2xx response.
     */
    private int httpCode;
    private String exceptionMsg;

    /**
     * code != 200 时调用
     *
     * @return HTTP 错误码
     */
    public int getHttpCode() {
        return httpCode;
    }

    public HttpReqInfo setHttpCode(int httpCode) {
        this.httpCode = httpCode;
        return this;
    }

    /**
     * @return HTTP 请求耗时,单位 ms
     */
    public long getCostMs() {
        return costMs;
    }

    public HttpReqInfo setCostMs(long costMs) {
        this.costMs = costMs;
        return this;
    }

    /**
     * @return HTTP 请求 URL
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    public HttpReqInfo setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    /**
     * 网络异常时调用
     *
     * @return HTTP 请求异常信息
     */
    public String getExceptionMsg() {
        // Unset exception text reads as "", never null.
        return exceptionMsg == null ? "" : exceptionMsg;
    }

    public HttpReqInfo setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
        return this;
    }

}
