/*
 * Immutable request body of seven strings, set only through the constructor and exposed by no
 * getter, so its values can be read only by serializing or reflecting over the object. Arguments
 * must come in field order, from token to userName.
 */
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
}
