/*
 * Holds the WeChat Pay settings the server returns: app id, key, merchant id, signature, notify
 * URL and IP address. No setter or constructor writes these fields, so each getter returns null
 * until something fills the object by reflection.
 */
package com.braberex.model;

/**
 * The WeChat Pay settings the server hands out.
 */
public class AppInfo {
    private String appId;
    private String appKey;
    private String mchId;
    private String appSign;
    private String notifyUrl;
    private String ipAddress;

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getMchId() {
        return mchId;
    }

    public String getAppSign() {
        return appSign;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
