/*
 * Fetches new notifications for a dealer on a background thread and passes only the first one to a
 * callback on the UI thread. doInBackground builds a NotificationManager from the context, service
 * and dealer given to the constructor, and its return value is handed to onPostExecute, which
 * calls back only when a notification was found. There is no error path: a null or empty list
 * means no callback at all.
 */
package com.melvalin.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.melvalin.dealer.Dealer;
import com.melvalin.notification.Notification;
import com.melvalin.notification.NotificationManager;
import com.melvalin.webservice.MelvaLinService;

import java.util.List;

public class CheckForNewNotificationsTask extends AsyncTask<Void, Void, Notification> {
    private static final String TAG = CheckForNewNotificationsTask.class.getSimpleName();

    private Context mContext;
    private MelvaLinService mAmtvService;
    private Dealer mDealer;
    private CheckForNotificationsCallback mCheckForNotificationsCallback = null;

    public interface CheckForNotificationsCallback {
        public void onNotificationReceived(Notification notification);
    }

    public CheckForNewNotificationsTask(Context ctx, MelvaLinService melvaLinService, Dealer dealer, CheckForNotificationsCallback callback) {
        mContext = ctx;
        mCheckForNotificationsCallback = callback;
        mAmtvService = melvaLinService;
        mDealer = dealer;
    }

    @Override
    protected Notification doInBackground(Void... params) {
        Notification result = null;

        if (!isCancelled()) {
            NotificationManager notificationManager = new NotificationManager(mContext, mAmtvService, mDealer);
            List<Notification> newNotifications = notificationManager.getNewNotifications();

            // A null list and an empty list both leave result null. With several new
            // notifications, for example three, only the one at index 0 is returned and the other
            // two are dropped here.
            if (newNotifications != null && newNotifications.size() > 0) {
                result = newNotifications.get(0);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Notification result) {
        // A null result means nothing new, so no callback is made. The callback may itself be
        // null, because the constructor stores whatever it is given.
        if (!isCancelled() && result != null) {
            if (mCheckForNotificationsCallback != null) {
                mCheckForNotificationsCallback.onNotificationReceived(result);
            }
        }
    }

}
