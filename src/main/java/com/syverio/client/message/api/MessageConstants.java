package com.syverio.client.message.api;

public class MessageConstants {

    /** Kind of push message an event is about. */
    public enum MessageType {
        /**
         * NOTIFICATION is the only type. MessageOpenType has no constants, so only null fits it.
         */
        NOTIFICATION
    }

    /** What opening a notification does. */
    public enum MessageOpenType {
    }
}
