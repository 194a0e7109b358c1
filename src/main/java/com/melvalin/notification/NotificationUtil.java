package com.melvalin.notification;

import android.content.Context;

import com.melvalin.BaseApplication;
import com.melvalin.R;

public class NotificationUtil
{
	/**
	 * The page on the dealer service that shows the dealer's notification of the given type
	 * (0 for a notification, 1 for a geo notification).
	 */
	public static String getNotificationUrl(int dealerId, int type)
	{
		Context context = BaseApplication.getContext();
		return context.getString(R.string.apiRoot) + context.getString(R.string.notificationPath) + "?id=" + dealerId
				+ "&type=" + type;
	}
}
