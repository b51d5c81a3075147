package com.syverio.client.message.unity3d;

/**
 * The application handler receives this listener through setMessageListener.
 */
public interface IMessageReceiveListener {

    /** messageJson holds title, text, custom and extra. */
    void onReceiveCustomMessage(String messageJson);
}
