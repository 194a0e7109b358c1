/*
 * Drives the dealer-select screen under Robolectric against the replacement dealer service that
 * AppTestBase starts. Each test opens the screen, either directly or as the launcher hands it on,
 * lets queued tasks finish with settle(), and then taps, filters or stops the service. It then
 * checks the list, the saved dealer and the next activity. A test that calls stopDealerService()
 * leaves the service down only until the next setUpApp() starts a new one.
 */
package com.melvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvalin.AppTestBase;
import com.melvalin.R;
import com.melvalin.dealer.Dealer;
import com.melvalin.util.DealerServiceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DealerSelectActivityTest extends AppTestBase {

    /**
     * Builds MainActivity first: with no dealer saved it finishes and names DealerSelectActivity
     * as the next activity. That intent then starts the screen, and settle() runs the dealer
     * download so the list is filled before this returns.
     */
    private DealerSelectActivity startFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DealerSelectActivity.class.getName(), next.getComponent().getClassName());

        DealerSelectActivity activity = Robolectric.buildActivity(DealerSelectActivity.class, next).setup().get();
        settle();
        return activity;
    }

    /**
     * Joins the dealer names in adapter order with ", ", giving "" for an empty adapter; for
     * example, two items give "Bayview Auto, Sunset Motors". Every item must be a Dealer or the
     * cast fails.
     */
    private static String names(ListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(names.length() > 0 ? ", " : "").append(((Dealer) adapter.getItem(i)).getName());
        }
        return names.toString();
    }

    @Test
    public void launcherWithoutDealerListsDealersSortedAndFiltersByName() {
        DealerSelectActivity activity = startFromLauncher();
        ListView list = activity.findViewById(R.id.dealer_list);
        // The stub's two dealers appear sorted by name.
        assertEquals("Bayview Auto, Sunset Motors", names(list.getAdapter()));

        EditText search = activity.findViewById(R.id.enter_dealer_name);
        // The filter ignores case, so "SUN" keeps Sunset Motors. settle() lets the filtering run
        // before the checks, and the list stays visible.
        search.setText("SUN");
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Sunset Motors", names(list.getAdapter()));

        // A name that matches no dealer leaves the adapter empty, so names() gives "".
        search.setText("Nowhere Cars");
        settle();
        assertEquals("", names(list.getAdapter()));
    }

    @Test
    public void leavingWhileDealersLoadLoadsThemOnReturn() {
        // The activity leaves and returns before settle() runs the queued dealer download, so this
        // checks that the list still fills once the tasks run.
        ActivityController<DealerSelectActivity> controller =
                Robolectric.buildActivity(DealerSelectActivity.class).setup();
        controller.pause().stop().restart().resume();
        settle();
        ListView list = controller.get().findViewById(R.id.dealer_list);
        assertEquals("Bayview Auto, Sunset Motors", names(list.getAdapter()));
    }

    @Test
    public void choosingDealerSavesItWithItsKeyAndOpensMain() {
        DealerSelectActivity activity = startFromLauncher();
        // Position 1 is Sunset Motors in the sorted list. settle() lets the fetch of its key
        // finish before the saved dealer is read back from preferences.
        shadowOf((ListView) activity.findViewById(R.id.dealer_list)).performItemClick(1);
        settle();

        Dealer dealer = DealerServiceUtil.getAppDealer(activity);
        assertEquals("101", dealer.getId());
        assertEquals("SUN", dealer.getCode());
        assertEquals("SUNSET-FLURRY-KEY", dealer.getFlurryApiKey());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondTapBeforeTheKeyArrivesChoosesThatDealerOnce() {
        DealerSelectActivity activity = startFromLauncher();
        ListView list = activity.findViewById(R.id.dealer_list);
        // Both taps land before settle(), so neither key fetch has finished. The dealer of the
        // second tap is the one saved, and one activity is started: the second
        // getNextStartedActivity() gives null.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        settle();

        assertEquals("Sunset Motors", DealerServiceUtil.getAppDealer(activity).getName());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dealerIsChosenWithoutKeyWhenKeyCannotBeFetched() {
        DealerSelectActivity activity = startFromLauncher();
        // Stopping the service after the list has loaded makes only the key fetch fail. The dealer
        // is still saved, with a null key, and MainActivity still opens.
        stopDealerService();
        shadowOf((ListView) activity.findViewById(R.id.dealer_list)).performItemClick(0);
        settle();

        Dealer dealer = DealerServiceUtil.getAppDealer(activity);
        assertEquals("Bayview Auto", dealer.getName());
        assertNull(dealer.getFlurryApiKey());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceDownShowsErrorThatClosesTheApp() {
        // With the service down before the screen opens, the dealer download fails and shows an
        // error dialog whose positive button finishes the activity.
        stopDealerService();
        DealerSelectActivity activity = Robolectric.buildActivity(DealerSelectActivity.class).setup().get();
        settle();

        AlertDialog error = latestDialog();
        assertEquals(activity.getString(R.string.error_loading_dealers), messageOf(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }
}
