package com.syverio.client.api.callback;

import com.syverio.client.api.utils.ResponseInfo;

/**
 * Results of the activity web api calls.
 */
public interface ActivityCallBack {

    /**
     * Called once the gift code exchange ends; the outcome is in responseInfo's code.
     */
    void onExchangeGiftCodeFinish(ResponseInfo responseInfo);
}
