/*
 * Holds login credentials in mutable public fields: nonce, timestamp, role and token. They are set
 * together and carried in ImLoginReq.userAuth.
 */
package com.aliyun.im.interaction;

/**
 * Login credentials issued by the app's server.
 */
public class ImAuth {
    public String nonce;
    public long timestamp;
    public String role;
    public String token;

    public ImAuth(String nonce, long timestamp, String role, String token) {
        this.nonce = nonce;
        this.timestamp = timestamp;
        this.role = role;
        this.token = token;
    }
}
