/*
 * On each intent it receives, a background service holds a partial wake lock while it runs the
 * regular notification poll on the shared manager. The poll posts status bar items for new
 * notifications and marks them read.
 */
package com.melvalin.notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.melvalin.util.Logger;

public class NotificationService extends IntentService
{
	private static final String TAG = NotificationService.class.getSimpleName();

	public NotificationService()
	{
		super("NotificationService");
	}

	/**
	 * Lets the worker thread name differ from the default.
	 */
	public NotificationService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Logger.logDebug(TAG, ">> onHandleIntent()");

		// Acquire a reference to the system Power Manager
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MelvaLin Notification Service");
		// A partial wake lock keeps the CPU running while the screen is off, so the provider fetch
		// and the notification posting can finish.
		wakeLock.acquire();

		// The application context is passed so that the shared manager, which may be created here,
		// does not keep this service alive.
		NotificationManager notificationManager = NotificationManager.getNotificationManager(getApplicationContext());
		notificationManager.checkForNewNotifications();

		wakeLock.release();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.logDebug(TAG, "service done");
	}
}
