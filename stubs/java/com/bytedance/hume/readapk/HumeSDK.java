// Stand-in for the Hume channel reader, reached by reflection from HumeSDKReflectUtil. The real
// library reads a channel that the packer wrote into the APK; here the packing step (or a run)
// hands it over with setChannel, and an APK without one gives null, as the real reader does.
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {
    private static final String VERSION = "1.0.0-stand-in";

    private static volatile String channel;

    public static void setChannel(String packedChannel) {
        channel = packedChannel;
    }

    public static String getChannel(Context context) {
        return channel;
    }

    public static String getVersion() {
        return VERSION;
    }
}
