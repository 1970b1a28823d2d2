package com.gensee.cloudsdk.http.bean.location;

/**
 * 12 云播，24 CVAC，13 应用服务器，18 CV API，25 插播
 */
public class ServerAddress {
    private int type;
    private String addr;

    public int getType() {
        return type;
    }

    public String getAddr() {
        return addr;
    }
}
