package com.syverio.client.api.utils;

/**
 * For async requests this is called on a background thread.
 */
public interface IHttpExecuteCallback {

    /**
     * @param code HTTP status, or -1 when no answer came (connection failed)
     * @param data the answer's body ("" when there is none)
     */
    void callback(int code, String data);
}
