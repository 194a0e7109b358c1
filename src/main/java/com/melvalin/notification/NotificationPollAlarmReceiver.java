package com.melvalin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification poll alarm and starts the {@link NotificationService}.
 */
public class NotificationPollAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(context, NotificationService.class));
	}
}
