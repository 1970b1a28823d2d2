/*
 * Reply holder for a list of ServerAddress entries, each pairing a type code with an address.
 */
package com.gensee.cloudsdk.http.bean.location;

import java.util.List;

/**
 * location lookup 的回复：按类型列出服务器地址
 */
public class CCLocationBean {
    private List<ServerAddress> serverAddress;

    public List<ServerAddress> getServerAddress() {
        return serverAddress;
    }
}
