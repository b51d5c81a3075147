package com.syverio.client.api.entity;

/**
 * Outcome of a payment as handed to the game: code, message, the game's and XG's trade numbers and
 * the channel's own code and message.
 */
public class PayResult {

    /**
     * There are no setters, so a result is fixed once it is built.
     */
    private int code;
    private String msg;
    private String gameTradeNo;
    private String xgTradeNo;
    private String channelCode;
    private String channelMsg;

    /**
     * The short form leaves xgTradeNo and both channel fields null.
     */
    public PayResult(int code, String msg, String gameTradeNo) {
        this.code = code;
        this.msg = msg;
        this.gameTradeNo = gameTradeNo;
    }

    /**
     * The first three fields go through the short constructor, then the XG and channel fields are
     * set.
     */
    public PayResult(int code, String msg, String gameTradeNo, String xgTradeNo, String channelCode,
                     String channelMsg) {
        this(code, msg, gameTradeNo);
        this.xgTradeNo = xgTradeNo;
        this.channelCode = channelCode;
        this.channelMsg = channelMsg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getGameTradeNo() {
        return gameTradeNo;
    }

    public String getXgTradeNo() {
        return xgTradeNo;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getChannelMsg() {
        return channelMsg;
    }
}
