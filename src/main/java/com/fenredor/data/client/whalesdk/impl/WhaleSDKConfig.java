package com.fenredor.data.client.whalesdk.impl;

/**
 * The XG app id and channel id the game hands to WhaleSDK.init; every event carries them.
 */
public class WhaleSDKConfig {
    /**
     * Both are null until init and written once, under WhaleSDK's init lock.
     */
    private static String xgAppId;
    private static String channelId;

    static void set(String appId, String channel) {
        xgAppId = appId;
        channelId = channel;
    }

    public static String getXGAppId() {
        return xgAppId;
    }

    public static String getChannelId() {
        return channelId;
    }
}
