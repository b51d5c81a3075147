package com.syverio.client.api.callback;

/**
 * Result of the account behaviour request.
 */
public interface AccountBehaviorCallback {

    /**
     * Called with the request's data when the request succeeds.
     */
    void getAccountBehaviorSuccess(String data);

    /**
     * Called with an error code and a message when the request fails.
     */
    void getAccountBehaviorFail(int code, String msg);
}
