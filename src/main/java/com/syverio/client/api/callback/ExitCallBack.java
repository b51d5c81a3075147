package com.syverio.client.api.callback;

/**
 * Exit request result.
 */
public interface ExitCallBack {

    /** The channel has no exit screen of its own; the game handles the exit. */
    void onNoChannelExiter();
}
