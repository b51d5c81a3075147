// Stand-in for the push service's client library (com.tencent.android.tpush), which is not served:
// what happened to a shown notification (see NotificationAction).
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private final long msgId;
    private final String title;
    private final String customContent;
    private final int actionType;

    public XGPushClickedResult(long msgId, String title, String customContent, int actionType) {
        this.msgId = msgId;
        this.title = title;
        this.customContent = customContent;
        this.actionType = actionType;
    }

    public int getActionType() {
        return actionType;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [msgId=" + msgId + ", title=" + title + ", customContent=" + customContent
                + ", actionType=" + actionType + "]";
    }
}
