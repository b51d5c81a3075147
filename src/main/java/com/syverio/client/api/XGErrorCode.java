package com.syverio.client.api;

/**
 * Result codes the SDK hands to the game.
 */
public class XGErrorCode {

    /**
     * Zero means success; this class defines no other result code.
     */
    public static final int SUCCESS = 0;
}
