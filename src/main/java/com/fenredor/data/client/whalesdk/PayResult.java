/*
 * Mutable holder for one payment outcome. WhaleSDK sends it whole under "payResult" in each pay_*
 * event, next to the matching PayInfo.
 */
package com.fenredor.data.client.whalesdk;

/**
 * The outcome of a payment as the Whale SDK reports it.
 */
public class PayResult {
    /**
     * A primitive, so it reads 0 when the reporter never sets it.
     */
    private int code;
    private String msg;
    private String gameTradeNo;
    /**
     * A separate trade number from gameTradeNo, so both ids of one payment can travel together.
     */
    private String xgTradeNo;
    /**
     * channelCode and channelMsg are kept apart from code and msg, so both can be reported for the
     * same outcome.
     */
    private String channelCode;
    private String channelMsg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getGameTradeNo() {
        return gameTradeNo;
    }

    public void setGameTradeNo(String gameTradeNo) {
        this.gameTradeNo = gameTradeNo;
    }

    public String getXgTradeNo() {
        return xgTradeNo;
    }

    public void setXgTradeNo(String xgTradeNo) {
        this.xgTradeNo = xgTradeNo;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getChannelMsg() {
        return channelMsg;
    }

    public void setChannelMsg(String channelMsg) {
        this.channelMsg = channelMsg;
    }
}
