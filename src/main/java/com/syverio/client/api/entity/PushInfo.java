/*
 * Holds one message-type string, which XGWhaleUtils copies into the Whale push entity.
 */
package com.syverio.client.api.entity;

public class PushInfo {

    private String msgType;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }
}
