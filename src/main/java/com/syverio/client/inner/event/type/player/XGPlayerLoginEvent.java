package com.syverio.client.inner.event.type.player;

/**
 * Posted when a player has logged in.
 */
public class XGPlayerLoginEvent {

    /**
     * Both values are stored exactly as passed, null included.
     */
    private final String authInfo;
    private final String extra;

    public XGPlayerLoginEvent(String authInfo, String extra) {
        this.authInfo = authInfo;
        this.extra = extra;
    }
}
