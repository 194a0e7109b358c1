/*
 * Makes the notification library's poll alarm scheduler available in this app's package, with no
 * changes.
 */
package com.melvalin.mydealerapp;

public class NotificationPollAlarmScheduler extends com.melvalin.notification.NotificationPollAlarmScheduler
{

}
