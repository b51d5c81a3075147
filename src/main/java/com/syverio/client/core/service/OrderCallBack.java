package com.syverio.client.core.service;

import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.core.entity.CreateOrderResponse;

/**
 * Told when the XG order has been created and its sign checked.
 */
public interface OrderCallBack {

    /**
     * createOrderResponse.getTradeNo() gives this order's XG trade number.
     */
    void onOrderCreated(PayInfo payInfo, CreateOrderResponse createOrderResponse);
}
