package com.tencent.tmgp.jx3m;

import android.app.Activity;
import android.os.Bundle;

import com.syverio.client.api.SYVERIO;
import com.unity3d.player.UnityPlayer;

/**
 * The game activity: shows the Unity player and starts the XG SDK with itself.
 */
public class MGameActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Focus goes to the Unity player so key input reaches it.
        mUnityPlayer.requestFocus();
        // The SDK starts last, after the Unity player exists and is the content view.
        SYVERIO.getInstance().onCreate(this);
    }
}
