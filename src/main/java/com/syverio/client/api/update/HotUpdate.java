package com.syverio.client.api.update;

import android.content.Context;

import com.syverio.client.api.utils.XGInfo;

/**
 * Version facts of the installed channel package.
 */
public class HotUpdate {

    /** SDK settings key of the channel version. */
    private static final String KEY_CHANNEL_VERSION = "channelVersion";

    /**
     * The channel version from the SDK settings; "" when the settings have none.
     */
    public static String getAESChannelVersion(Context context) {
        // The context is not used. Before XGInfo.init, or when the key is empty, this returns "".
        return XGInfo.getValue(KEY_CHANNEL_VERSION, "");
    }
}
