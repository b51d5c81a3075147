/*
 * Observer of push activity: the start of pushing with the account and device token, the results
 * of adding, deleting, listing and updating tags, and each message received, opened or dismissed.
 */
package com.syverio.client.message.callback;

import com.syverio.client.message.api.MessageConstants;

public interface IMessageMonitor {

    void onStartMsgPush(String accountId, String deviceToken);

    void onAddTag(String[] value);

    void onDelTag(String[] value);

    void onListTag(String[] value);

    void onUpdateTag(String[] value);

    void onReceiveMessage(MessageConstants.MessageType type);

    void onOpenMessage(MessageConstants.MessageType type, MessageConstants.MessageOpenType openType);

    void onDismissMessage(MessageConstants.MessageType type);
}
