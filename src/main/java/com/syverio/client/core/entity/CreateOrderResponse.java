package com.syverio.client.core.entity;

/**
 * The recharge server's answer to a create-order request.
 */
public class CreateOrderResponse {

    /**
     * This code is a String, unlike the int codes handed to the game.
     */
    private String code;
    private String msg;
    private CreateOrderResponseData data;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public CreateOrderResponseData getData() {
        return data;
    }

    public void setData(CreateOrderResponseData data) {
        this.data = data;
    }

    /**
     * The XG trade number of the order, carried in its data.
     */
    public String getTradeNo() {
        // Null when the answer carried no data, so callers need no separate check on data.
        return data == null ? null : data.getTradeNo();
    }
}
