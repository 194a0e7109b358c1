package com.melvalin.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvalin.BaseApplication;
import com.melvalin.R;
import com.melvalin.util.Logger;

import java.util.Calendar;

public class NotificationPollAlarmScheduler extends BroadcastReceiver
{
	private static final String TAG = NotificationPollAlarmScheduler.class.getSimpleName();

	// This is a dumb-ish validator to ensure that the times are in the form
	// HH:MM:SS without relying on regular expressions.
	public static boolean isValid(String time)
	{
		boolean valid = false;
		if (time != null)
		{
			String[] hourMinuteSecond = time.split(":");
			if (hourMinuteSecond.length == 3)
			{
				// Non-numeric parts such as "ab" throw here and leave the result false.
				try
				{
					String hourString = hourMinuteSecond[0];
					if (hourString.length() == 2)
					{
						String minuteString = hourMinuteSecond[1];
						if (minuteString.length() == 2)
						{
							String secondString = hourMinuteSecond[2];
							if (secondString.length() == 2)
							{
								int hour = Integer.parseInt(hourString);
								int minute = Integer.parseInt(minuteString);
								int second = Integer.parseInt(secondString);
								// Each part must be exactly two characters, so "7:30:00" fails;
								// "-1" parses, which is why negatives are range-checked too.
								valid = !(hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59);
							}
						}
					}
				}
				catch (NumberFormatException e)
				{

				}

			}
		}
		return valid;
	}

	public void onReceive(Context context, Intent intent)
	{
		// we don't care what intent is called into this broadcast receiver,
		// since any intent called into this receiver should cause the new days
		// poll schedule to be set
		schedulePolls(context);

	}

	public void schedulePolls(Context context)
	{
		String[] notificationTimes = context.getResources().getStringArray(R.array.notification_poll_times);
		String packageName = BaseApplication.getContext().getPackageName();
		for (String time : notificationTimes)
		{
			if (isValid(time))
			{
				// isValid already guaranteed three two-digit numeric parts, so these parses cannot
				// throw.
				String[] hourAndMinute = time.split(":");
				int hour = Integer.parseInt(hourAndMinute[0]);
				int minute = Integer.parseInt(hourAndMinute[1]);
				int second = Integer.parseInt(hourAndMinute[2]);
				schedulePoll(context, packageName, hour, minute, second, AlarmManager.INTERVAL_DAY);
			}
			else
			{
				// A bad entry is only logged, and the remaining times are still scheduled.
				Logger.logError(TAG,"Error scheduling notification poll; invalid time: " + time);
			}
		}
	}

	public PendingIntent schedulePoll(Context context, String packageName, int hour, int minute)
	{
		return schedulePoll(context, packageName, hour, minute, 0, AlarmManager.INTERVAL_DAY);
	}

	public PendingIntent schedulePoll(Context context, String packageName, Calendar dateAndTime, long interval)
	{
		int hour = dateAndTime.get(Calendar.HOUR_OF_DAY);
		int minute = dateAndTime.get(Calendar.MINUTE);
		int second = dateAndTime.get(Calendar.SECOND);
		// Only the time of day is used; the calendar's date is ignored.
		return schedulePoll(context, packageName, hour, minute, second, interval);
	}

	public PendingIntent schedulePoll(Context context, String packageName, int hour, int minute, int second, long interval)
	{
		Logger.logDebug(TAG, ">> schedulePoll() - hour=" + hour + ", minute=" + minute + ", second=" + second);
		if (packageName == null)
		{
			// A null package falls back to the application's own package name.
			packageName = BaseApplication.getContext().getPackageName();
		}
		String action = packageName + ".notification.ACTION_ALARM";
		
		Logger.logDebug(TAG, "   action=" + action);
		Intent notificationServiceIntent = new Intent(action, Uri.parse("timer:" + hour + ":" + minute + ":" + second));	// This uri is to give the intent a unique signature/fingerprint. If the uri is the same, the intents should be the same
		// Because the URI differs per time, each time gets its own PendingIntent. Setting an alarm
		// with an equal one replaces the earlier alarm, so rescheduling the same times does not
		// stack duplicates.
		PendingIntent operation = PendingIntent.getBroadcast(context, hour+minute, notificationServiceIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar currentTime = Calendar.getInstance();
		Calendar scheduledTime = Calendar.getInstance();
		scheduledTime.set(Calendar.HOUR_OF_DAY, hour);
		scheduledTime.set(Calendar.MINUTE, minute);
		scheduledTime.set(Calendar.SECOND, second);

		// if the scheduled time already occurred today, call it tomorrow
		if (currentTime.after(scheduledTime))
		{
			// Adding a day rolls over month and year, so 31 December becomes 1 January.
			scheduledTime.add(Calendar.DATE, 1);
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), interval, operation);
		return operation;
	}
}
