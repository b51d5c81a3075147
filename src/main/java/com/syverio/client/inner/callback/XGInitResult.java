/*
 * Immutable holder of one init outcome: a result code, a message and a channel code, each set by
 * the constructor and read back through its getter.
 */
package com.syverio.client.inner.callback;

/**
 * An init result kept until the game sets its callback.
 */
public class XGInitResult {

    private final int code;
    private final String msg;
    private final String channelCode;

    public XGInitResult(int code, String msg, String channelCode) {
        this.code = code;
        this.msg = msg;
        this.channelCode = channelCode;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getChannelCode() {
        return channelCode;
    }
}
