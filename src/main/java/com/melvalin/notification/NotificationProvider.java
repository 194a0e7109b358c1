/*
 * Contract for fetching a dealer's plain notifications and its geo notifications, each as a
 * collection.
 */
package com.melvalin.notification;

import android.content.Context;

import com.melvalin.dealer.Dealer;

import java.util.Collection;

public interface NotificationProvider
{
	public Collection<Notification> getNotifications(Context context, Dealer dealer);

	public Collection<Notification> getGeoNotification(Context context, Dealer dealer);
}
