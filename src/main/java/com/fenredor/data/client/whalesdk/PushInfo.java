/*
 * Holder for one step of a push message. WhaleSDK.onPushMessage sends it whole under "pushInfo".
 * Only msgType, deviceToken, alias and aliasType have setters; the rest have getters only.
 */
package com.fenredor.data.client.whalesdk;

/**
 * A push message step (received, shown, clicked) as the Whale SDK reports it.
 */
public class PushInfo {
    private String msgId;
    private String process;
    private String msgType;
    private String afterOpen;
    /**
     * Stored as a plain String; nothing here checks or formats it.
     */
    private String deviceToken;
    /**
     * alias and aliasType are set separately, so one can be present without the other.
     */
    private String alias;
    private String aliasType;

    public String getMsgId() {
        return msgId;
    }

    public String getProcess() {
        return process;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getAfterOpen() {
        return afterOpen;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAliasType() {
        return aliasType;
    }

    public void setAliasType(String aliasType) {
        this.aliasType = aliasType;
    }
}
