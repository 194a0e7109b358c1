/*
 * Fetches notifications from a provider for the app's dealer, posts a status bar item for each one
 * not yet seen, and remembers it as read. The read state is a map from notification id to the time
 * it was read. It is stored in preferences as a JSON array and parsed again on every lookup, so
 * every check and every mark reads and rewrites that whole value. Polled notifications are shown
 * once ever. Geo notifications are shown again once their last read time is older than a
 * configurable window. One shared instance comes from getNotificationManager.
 * setNotificationManager can replace it, and the constructor converts the older comma-separated
 * read list on first use.
 */
package com.melvalin.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melvalin.R;
import com.melvalin.activities.MainActivity;
import com.melvalin.analytics.FlurryEvents;
import com.melvalin.dealer.Dealer;
import com.melvalin.util.DealerServiceUtil;
import com.melvalin.util.Logger;
import com.melvalin.util.PreferencesUtil;
import com.melvalin.webservice.MelvaLinService;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager
{
    private static final String TAG = NotificationManager.class.getSimpleName();

    private static NotificationManager sNotificationManager;

    private Context mContext;
    private NotificationProvider mProvider;
    private Dealer mDealer;

    /**
     * The default window for showing a geo notification again, in milliseconds, which is one day.
     */
    private int mLocationNotificationReadTime = 86400000;

    public static final String PREFERENCE_KEY_READ_NOTIFICATIONS = "readNotifications";
    public static final String PREFERENCE_KEY_READ_NOTIFICATIONS_FORMAT = "readNotificationsFormat";


    private static final String KEY_ID = "id";
    private static final String KEY_READ_TIME = "readTimestamp";

    public NotificationManager(Context context, NotificationProvider provider, Dealer dealer)
    {
        mContext = context;
        mProvider = provider;
        mDealer = dealer;

        // The resource value is in seconds, so 3600 becomes 3600000 ms. A zero or negative value
        // keeps the one-day default.
        int locationNotificationReadTime = context.getResources().getInteger(R.integer.notification_read_time);
        if (locationNotificationReadTime > 0)
        {
            mLocationNotificationReadTime = locationNotificationReadTime * 1000;
        }

        // Any stored format other than 2, including no stored value, triggers the conversion. The
        // conversion then stores 2, so it runs at most once.
        if (PreferencesUtil.getInt(mContext, PREFERENCE_KEY_READ_NOTIFICATIONS_FORMAT) != 2)
        {
            upgradeReadNotificationsFormat();
        }
    }

    public static NotificationManager getNotificationManager(Context context)
    {
        if (sNotificationManager == null)
        {
            // The first caller's context is kept for the life of the shared instance, and later
            // contexts passed here are ignored.
            sNotificationManager = new NotificationManager(context, MelvaLinService.getInstance(context),
                    DealerServiceUtil.getAppDealer(context));
        }
        return sNotificationManager;
    }

    public static void setNotificationManager(NotificationManager manager)
    {
        sNotificationManager = manager;
    }

    private void upgradeReadNotificationsFormat()
    {
        /* If the old readNotifications format is present, convert/save it to the
         * new format (they're handled the same way using markRead()).
         */
        String readNotificationsString = PreferencesUtil.getString(mContext, PREFERENCE_KEY_READ_NOTIFICATIONS);
        // The old value is a comma list such as "3,5", which is not a JSON array. The first
        // markRead therefore finds no parsable map and overwrites the value with JSON holding id
        // 3, and the next call adds id 5 to it. A non-numeric entry makes parseInt throw out of
        // the constructor.
        if (readNotificationsString != null)
        {
            String[] readNotificationsStringArray = readNotificationsString.split(",");

            int count = readNotificationsStringArray.length;
            int[] readNotifications = new int[count];
            for (int i = 0; i < count; i++)
            {
                int readNotificationId = Integer.parseInt(readNotificationsStringArray[i]);
                readNotifications[i] = readNotificationId;
                // Every converted id gets the current time as its read time. A geo notification
                // among them therefore counts as recently read for one full window.
                markRead(readNotificationId);
            }
        }

        // Record the current format (2) so the conversion isn't run again.
        PreferencesUtil.putInt(mContext, PREFERENCE_KEY_READ_NOTIFICATIONS_FORMAT, 2);
    }

    public int[] checkForNewNotifications()
    {
        // A null collection from the provider gives an empty array, not null.
        Collection<Notification> notifications = mProvider.getNotifications(mContext, mDealer);
        ArrayList<Integer> newNotifications = new ArrayList<Integer>();
        if (notifications != null)
        {
            for (Notification notification : notifications)
            {
                if (!isRead(notification.getId()))
                {
                    newNotifications.add(notification.getId());
                    // Type 0 marks the tap intent as coming from the regular poll.
                    showStatusBarNotification(mContext, notification, 0);
                    // The id is marked read right away, so a duplicate id later in the same
                    // collection is skipped.
                    markRead(notification.getId());
                }
            }
        }
        return toIntArray(newNotifications);
    }

    public int[] checkForGeoNotifications()
    {
        final Collection<Notification> notifications = mProvider.getGeoNotification(mContext, mDealer);
        ArrayList<Integer> newNotifications = new ArrayList<Integer>();
        if (notifications != null)
        {
            for (Notification notification : notifications)
            {
                // Unlike the regular poll, a read geo notification becomes eligible again. For
                // example, with a 24-hour window, one read 25 hours ago is shown again, and
                // markRead then resets its time.
                if (!isRead(notification.getId(), mLocationNotificationReadTime))
                {
                    newNotifications.add(notification.getId());
                    showStatusBarNotification(mContext, notification, 1);

                    logLocationNotificationSent();
                    markRead(notification.getId());
                }
                else
                {
                    Logger.logDebug(TAG, String.format(
                            "Notification %d has been read in the last %d seconds; not showing.", notification.getId(),
                            mLocationNotificationReadTime / 1000));
                }
            }
        }
        return toIntArray(newNotifications);
    }

    /**
     * Opens an analytics session just around the single event and closes it, so the event is not
     * tied to any session the app already has open.
     */
    private void logLocationNotificationSent()
    {
        String appKey = FlurryEvents.getAppKey(mContext);
        FlurryAgent.onStartSession(mContext, appKey);
        FlurryEvents.logLocationNotificationSent();
        FlurryAgent.onEndSession(mContext);
    }

    /**
     * This only reports unread notifications. Nothing is marked read, and no status bar item is
     * posted.
     */
    public List<Notification> getNewNotifications()
    {
        Collection<Notification> notifications = mProvider.getNotifications(mContext, mDealer);
        List<Notification> newNotifications = new ArrayList<Notification>();
        if (notifications != null)
        {
            for (Notification notification : notifications)
            {
                if (!isRead(notification.getId()))
                {
                    newNotifications.add(notification);
                }
            }
        }
        return newNotifications;
    }

    /**
     * A null list returns null. Both callers in this class always pass a list.
     */
    private int[] toIntArray(ArrayList<Integer> newNotifications)
    {
        int[] notifications;
        if (newNotifications == null)
        {
            notifications = null;
        }
        else
        {
            int count = newNotifications.size();
            notifications = new int[count];
            for (int i = 0; i < count; i++)
            {
                notifications[i] = newNotifications.get(i);
            }
        }
        return notifications;
    }

    /**
     * Stores a read time for the id. For an id already read, this only moves its time forward. On
     * a JSON error the stored value is left as it was.
     */
    public void markRead(int notificationId)
    {
        Logger.logDebug(TAG, ">> markRead() - notification=" + notificationId);
        Map<Integer, Long> readNotifications = getReadNotifications();
        // The map is rebuilt from preferences each time, so the whole set is written back with
        // this one entry added.
        readNotifications.put(notificationId, System.currentTimeMillis());
        try
        {
            JSONArray readNotificationsJson = toJson(readNotifications);
            PreferencesUtil
                    .putString(mContext, PREFERENCE_KEY_READ_NOTIFICATIONS, readNotificationsJson.toString());
        }
        catch (JSONException e)
        {
            Logger.logException(TAG, "Error marking as read", e);
        }
    }

    private JSONArray toJson(Map<Integer, Long> readNotifications) throws JSONException
    {
        if (readNotifications == null)
        {
            throw new IllegalArgumentException("readNotifications is null");
        }

        JSONArray json = new JSONArray();
        Set<Integer> ids = readNotifications.keySet();
        for (Integer id : ids)
        {
            // Each entry is written as an object with "id" and "readTimestamp", the same keys
            // getReadNotifications parses.
            JSONObject readNotification = new JSONObject();
            readNotification.put(KEY_ID, id);
            readNotification.put(KEY_READ_TIME, readNotifications.get(id));
            json.put(readNotification);
        }

        return json;
    }

    public void clearStatusBarNotifications(Context context)
    {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This removes every status bar item the app has posted, not only the ones posted by this
        // class.
        notificationManager.cancelAll();
    }

    public boolean isRead(int notificationId)
    {
        Map<Integer, Long> readNotifications = getReadNotifications();
        return readNotifications.containsKey(notificationId);
    }

    public boolean isRead(int notificationId, long periodInMillis)
    {
        boolean recentlyRead = false;
        if (isRead(notificationId))
        {
            long lastReadTime = getReadNotifications().get(notificationId);
            // The comparison is strict. With a 1000 ms period, an entry read exactly 1000 ms ago
            // is not recent. An id that was never read is never recent.
            recentlyRead = (System.currentTimeMillis() - lastReadTime) < periodInMillis;
        }
        return recentlyRead;
    }

    public Map<Integer, Long> getReadNotifications()
    {
        // Nothing is cached, so every call parses the stored JSON again.
        Map<Integer, Long> readNotifications = new HashMap<Integer, Long>();
        String readNotificationsString = PreferencesUtil.getString(mContext, PREFERENCE_KEY_READ_NOTIFICATIONS);
        if (readNotificationsString != null)
        {
            try
            {
                JSONArray readNotificationsJsonArray = new JSONArray(readNotificationsString);
                int count = readNotificationsJsonArray.length();
                for (int i = 0; i < count; i++)
                {
                    JSONObject readNotification = readNotificationsJsonArray.getJSONObject(i);
                    Integer id = readNotification.getInt(KEY_ID);
                    Long readTime = readNotification.getLong(KEY_READ_TIME);
                    // If an id appears twice in the JSON, the later entry wins. If parsing fails
                    // partway, the entries read before the error are still returned.
                    readNotifications.put(id, readTime);
                }
            }
            catch (JSONException e)
            {
                Logger.logException(TAG, "Error loading read notifications", e);
            }
        }
        return readNotifications;
    }

    public android.app.Notification showStatusBarNotification(Context context, Notification notification, int notificationType)
    {
        Logger.logDebug(TAG, ">> onNewNotification() notification id = " + notification.getId());

        // add status bar item
        final int icon = R.drawable.status_bar_icon;
        CharSequence tickerText = notification.getTitle();
        long when = System.currentTimeMillis();

        final android.app.Notification statusBarNotification = new android.app.Notification.Builder(context)
                .setSmallIcon(icon).setTicker(tickerText).setWhen(when).build();

        // pending intent
        CharSequence notificationTitle = context.getString(R.string.app_name);
        CharSequence notificationText = notification.getTitle();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("notificationId", notification.getId());
        notificationIntent.putExtra("notificationType", notificationType);
        // The notification id serves as the request code, so each notification gets its own
        // pending intent and the tap does not open another notification's extras.
        // FLAG_UPDATE_CURRENT refreshes the extras if that intent already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notification.getId(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        statusBarNotification.setLatestEventInfo(context, notificationTitle, notificationText, contentIntent);

        // DEFAULT_ALL turns on the system default sound, vibration and lights.
        statusBarNotification.defaults |= android.app.Notification.DEFAULT_ALL;

        // The plain assignment replaces any flags the builder set, leaving only auto-cancel, so
        // the item is dismissed when tapped.
        statusBarNotification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the notification id replaces any status bar item that already has the same
        // id, so one notification shown twice leaves a single item.
        notificationManager.notify(notification.getId(), statusBarNotification);
        return statusBarNotification;
    }

    public void setProvider(NotificationProvider provider)
    {
        mProvider = provider;
    }
}
