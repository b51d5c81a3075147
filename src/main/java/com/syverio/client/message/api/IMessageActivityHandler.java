/*
 * Contract for the push module's activity-side handler, which MessageHandler binds to an activity
 * through configActivity. It covers turning push on and off, the device token, local
 * notifications, tags, aliases, quiet hours and display settings; the tag and alias calls report
 * success as a boolean.
 */
package com.syverio.client.message.api;

import android.app.Activity;

import java.util.List;

public interface IMessageActivityHandler {

    void configActivity(Activity activity);

    void enable();

    void disable();

    boolean isEnabled();

    boolean isRegistered();

    String getDevicetoken();

    void addLocalNotification(int delaySecond, int title, int content,
            int soundId, int builderId, int smallIcon, int largeIcon, int priority, int badge);

    boolean addTag(String[] tags);

    boolean delTag(String[] tags);

    boolean updateTag(String[] tags);

    List<String> listTag();

    void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute);

    void setDisplayNotificationNumber(int number);

    boolean addAlias(String alias, String aliasType);

    boolean removeAlias(String alias, String aliasType);

    boolean addExclusiveAlias(String alias, String aliasType);

    void setPushCheck(String s);

    void setNotificaitonOnForeground(String s);

    void setResourcePackageName(String packageName);
}
