package com.syverio.client.api.callback;

/**
 * Generic result callback: a code, the tag of the call it answers and its data.
 */
public interface XGGenericCallBack {

    /**
     * The tag says which call this result answers, so one callback can serve several calls.
     */
    void onXGGenericCallBack(int code, String tag, String data);
}
