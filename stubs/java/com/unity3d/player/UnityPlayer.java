// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): the view the game
// activity shows, the current activity the plug-ins use, and UnitySendMessage, which here keeps
// each message (for whoever plays the Unity scripts in a run) and prints it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /** Each message sent to Unity: {gameObject, method, message}, in order. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
        // The engine's view takes the keys and the focus of the game window.
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String msg) {
        sentMessages.add(new String[]{gameObject, method, msg});
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + msg + ")");
    }
}
