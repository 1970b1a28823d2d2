package com.gensee.cloudsdk.http.param;

/**
 * location lookup 的请求体
 */
public class LocationParam {
    private String token;
    private String cmd;
    private String version;
    private String clientIp;
    private String deviceType;
    private String os;
    private String userName;

    public LocationParam(String token, String cmd, String version, String clientIp, String deviceType, String os, String userName) {
        this.token = token;
        this.cmd = cmd;
        this.version = version;
        this.clientIp = clientIp;
        this.deviceType = deviceType;
        this.os = os;
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
