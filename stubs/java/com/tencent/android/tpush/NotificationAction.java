// Stand-in for the push service's client library (com.tencent.android.tpush), which is not served:
// what the user did with a shown notification.
package com.tencent.android.tpush;

public enum NotificationAction {
    clicked(0),
    delete(2);

    private final int type;

    NotificationAction(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
