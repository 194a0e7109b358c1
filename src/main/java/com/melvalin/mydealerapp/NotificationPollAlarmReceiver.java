/*
 * Makes the notification library's poll alarm receiver available in this app's package, with no
 * changes.
 */
package com.melvalin.mydealerapp;

public class NotificationPollAlarmReceiver extends com.melvalin.notification.NotificationPollAlarmReceiver
{
}
