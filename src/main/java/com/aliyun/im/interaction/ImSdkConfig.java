package com.aliyun.im.interaction;

/**
 * Engine settings given to init.
 */
public class ImSdkConfig {
    public String appId;
    public String appSign;
    public String deviceId;
    public ImLogLevel logLevel;
}
