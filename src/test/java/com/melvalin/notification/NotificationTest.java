/*
 * Tests for notifications. The end-to-end tests follow the boot broadcast to the daily poll
 * alarms, then to the service that posts a status bar notification, and then to MainActivity,
 * which opens the page of a tapped or offered notification. Other tests cover
 * NotificationManager's read marks, the re-showing of geo notifications after a read period, and
 * the poll time format. They pick a dealer through AppTestBase and read alarms, started services,
 * posted notifications and loaded pages through Robolectric shadows.
 */
package com.melvalin.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewAnimator;

import com.melvalin.AppTestBase;
import com.melvalin.R;
import com.melvalin.activities.MainActivity;
import com.melvalin.dealer.Dealer;
import com.melvalin.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends AppTestBase {

    /** Delivers the broadcast to the receiver the manifest registers for it, as the system does. */
    private void deliver(Intent broadcast) throws Exception {
        // Exactly one matching receiver is required, so an intent that matches none or several
        // fails here. The receiver class is created by reflection through its no-argument
        // constructor.
        List<ResolveInfo> receivers = mContext.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance())
                .onReceive(mContext, broadcast);
    }

    private String pageShown(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.web_view_id);
        // Gives null while the web view is not visible, so a URL assertion also checks that the
        // page is on screen. The last loaded URL alone would stay the same after the view is
        // hidden.
        return webView.getVisibility() == View.VISIBLE ? shadowOf(webView).getLastLoadedUrl() : null;
    }

    @Test
    public void bootSchedulesDailyPollsWhoseAlarmPutsNotificationInStatusBarThatOpensItsPage() throws Exception {
        chooseDealer("101", "SUN", "Sunset Motors");
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Each alarm's trigger time becomes a local "HH:mm" string, and each alarm must repeat
        // once a day. The list is compared in the order the shadow returns the alarms, so "10:00"
        // must come before "16:30".
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        List<String> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(alarm.getTriggerAtMs());
            times.add(String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
        assertEquals(Arrays.asList("10:00", "16:30"), times);

        // The next alarm's PendingIntent is fired by hand. Robolectric only records started
        // services, so the service is built from the recorded start intent and its onHandleIntent
        // is called directly.
        deliver(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        Intent service = shadowOf(mContext).getNextStartedService();
        NotificationService notificationService =
                Robolectric.buildService(NotificationService.class, service).create().get();
        notificationService.onHandleIntent(service);

        android.app.NotificationManager statusBar =
                (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // 7 is the notification id the service is expected to post. Its ticker text carries the
        // notification title.
        android.app.Notification shown = shadowOf(statusBar).getNotification(7);
        assertEquals("Spring sale: 10% off every service & repair", shown.tickerText.toString());

        PreferencesUtil.putInt(mContext, "versionAtLastRun", 1);
        // The activity is started with the notification's saved content intent, as a tap on it
        // would do.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        settle();
        // type=0 asks for the ordinary notification. In the dealer service stub only type 1 reads
        // the geo_ entries.
        assertEquals("http://localhost:18080/notification?id=101&type=0", pageShown(activity));
        // Opening the page is expected to remove the posted notification from the status bar.
        assertTrue(shadowOf(statusBar).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationTappedWhileTheAppRunsOpensItsPage() {
        chooseDealer("101", "SUN", "Sunset Motors");
        PreferencesUtil.putInt(mContext, "versionAtLastRun", 1);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Pausing and stopping puts the app in the background before the notification is posted.
        // The tap then reaches the same activity through newIntent, not a new instance, and
        // restart and resume bring it back to the front.
        app.pause().stop();

        // Posts the notification through the manager directly, without the alarm and service path
        // of the test above.
        NotificationManager.getNotificationManager(mContext).checkForNewNotifications();
        android.app.NotificationManager statusBar =
                (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        app.newIntent(shadowOf(shadowOf(statusBar).getNotification(7).contentIntent).getSavedIntent());
        app.restart().resume();
        settle();
        assertEquals("http://localhost:18080/notification?id=101&type=0", pageShown(app.get()));
        assertTrue(shadowOf(statusBar).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationPageWithoutCategorySurvivesRotationAndRecreation() {
        chooseDealer("101", "SUN", "Sunset Motors");
        PreferencesUtil.putInt(mContext, "versionAtLastRun", 1);
        NotificationManager.getNotificationManager(mContext).checkForNewNotifications();
        android.app.NotificationManager statusBar =
                (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(statusBar).getNotification(7).contentIntent).getSavedIntent();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, tap).setup();
        settle();

        // The "+land" qualifier changes the orientation, and configurationChange applies it to the
        // running activity. The page must still be shown afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        app.configurationChange();
        assertEquals("http://localhost:18080/notification?id=101&type=0", pageShown(app.get()));

        Bundle state = new Bundle();
        // State is saved after pause and stop, as before a destroy. A new activity is then
        // restored from that state with the same tap intent, and the left nav animator is expected
        // to show its child at index 1.
        app.pause().stop().saveInstanceState(state).destroy();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, tap).setup(state).get();
        settle();
        assertEquals(1, ((ViewAnimator) restored.findViewById(R.id.left_nav_view_animator_id)).getDisplayedChild());
    }

    @Test
    public void newNotificationOnStartIsOfferedAndViewedOnce() {
        chooseDealer("101", "SUN", "Sunset Motors");
        PreferencesUtil.putInt(mContext, "versionAtLastRun", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // On a start with a new notification, the activity is expected to offer it in a dialog
        // whose positive button opens its page.
        AlertDialog dialog = latestDialog();
        assertEquals("Spring sale: 10% off every service & repair", messageOf(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("http://localhost:18080/notification?id=101&type=0", pageShown(activity));

        // After the notification has been viewed, a second start is expected to find no
        // NotificationDialogFragment under its tag.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertFalse(activity.getFragmentManager().findFragmentByTag(
                com.melvalin.dialogs.NotificationDialogFragment.TAG) != null);
    }

    /** A provider that gives the notifications a test sets. */
    private static class Provider implements NotificationProvider {
        /**
         * A mutable list that the tests fill. Both methods return this same collection, so
         * ordinary and geo checks see the same notifications.
         */
        Collection<Notification> mNotifications = new ArrayList<>();

        @Override
        public Collection<Notification> getNotifications(Context context, Dealer dealer) {
            return mNotifications;
        }

        @Override
        public Collection<Notification> getGeoNotification(Context context, Dealer dealer) {
            return mNotifications;
        }
    }

    @Test
    public void notificationsAreShownUntilRead() {
        Provider provider = new Provider();
        provider.mNotifications.add(new Notification(3, "Oil change special"));
        NotificationManager manager = new NotificationManager(mContext, provider, null);

        // getNewNotifications only reports, since checkForNewNotifications still returns id 3
        // after it. checkForNewNotifications then marks the id read, so its second call returns an
        // empty array.
        assertEquals(1, manager.getNewNotifications().size());
        assertArrayEquals(new int[] {3}, manager.checkForNewNotifications());
        assertTrue(manager.isRead(3));
        assertEquals(0, manager.getNewNotifications().size());
        assertArrayEquals(new int[0], manager.checkForNewNotifications());
    }

    @Test
    public void oldCommaSeparatedReadMarksAreUpgraded() {
        // The read marks are seeded in an older comma-separated form. Constructing the manager is
        // expected to treat 4 and 9 as read and 5 as unread, and to record format 2 under the
        // format key.
        PreferencesUtil.putString(mContext, NotificationManager.PREFERENCE_KEY_READ_NOTIFICATIONS, "4,9");
        NotificationManager manager = new NotificationManager(mContext, new Provider(), null);

        assertTrue(manager.isRead(4));
        assertTrue(manager.isRead(9));
        assertFalse(manager.isRead(5));
        assertEquals(2, PreferencesUtil.getInt(mContext, NotificationManager.PREFERENCE_KEY_READ_NOTIFICATIONS_FORMAT));
    }

    @Test
    public void geoNotificationIsShownAgainOnlyAfterTheReadPeriod() throws Exception {
        Provider provider = new Provider();
        provider.mNotifications.add(new Notification(8, "You're near us"));
        chooseDealer("101", "SUN", "Sunset Motors");
        NotificationManager manager = new NotificationManager(mContext, provider, null);

        // The first geo check returns id 8 and marks it read, so the second check returns nothing.
        assertArrayEquals(new int[] {8}, manager.checkForGeoNotifications());
        assertArrayEquals(new int[0], manager.checkForGeoNotifications());

        // read a day and a second ago: the period (notification_read_time) is over
        long dayAndSecondAgo = System.currentTimeMillis()
                - (mContext.getResources().getInteger(R.integer.notification_read_time) + 1) * 1000L;
        // The marks are rewritten in the JSON form, with id 8 read one second more than
        // notification_read_time ago. The 1000L factor turns seconds into milliseconds in long
        // arithmetic: with a read time of 86400, the timestamp is 86,401,000 ms before now.
        PreferencesUtil.putString(mContext, NotificationManager.PREFERENCE_KEY_READ_NOTIFICATIONS,
                "[{\"id\":8,\"readTimestamp\":" + dayAndSecondAgo + "}]");
        // The same manager, built before the preference was rewritten, is expected to see the aged
        // mark and show id 8 again.
        assertArrayEquals(new int[] {8}, manager.checkForGeoNotifications());
    }

    @Test
    public void pollTimesMustBeHoursMinutesSeconds() {
        // Only a two-digit HH:MM:SS is valid, with hours 00 to 23 and minutes and seconds 00 to
        // 59. A one-digit hour, a missing seconds field, letters and null are all rejected.
        assertTrue(NotificationPollAlarmScheduler.isValid("00:00:00"));
        assertTrue(NotificationPollAlarmScheduler.isValid("23:59:59"));
        assertFalse(NotificationPollAlarmScheduler.isValid("24:00:00"));
        assertFalse(NotificationPollAlarmScheduler.isValid("12:60:00"));
        assertFalse(NotificationPollAlarmScheduler.isValid("12:00:60"));
        assertFalse(NotificationPollAlarmScheduler.isValid("9:00:00"));
        assertFalse(NotificationPollAlarmScheduler.isValid("12:00"));
        assertFalse(NotificationPollAlarmScheduler.isValid("ab:cd:ef"));
        assertFalse(NotificationPollAlarmScheduler.isValid(null));
    }
}
