/*
 * Application-side push contract: it takes the Application and a listener for received custom
 * messages.
 */
package com.syverio.client.message.api;

import android.app.Application;

import com.syverio.client.message.unity3d.IMessageReceiveListener;

public interface IMessageApplicationHandler {

    void configApplication(Application app);

    void setMessageListener(IMessageReceiveListener iMessageListener);
}
