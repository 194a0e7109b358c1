package com.melvalin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvalin.activities.DealerSelectActivity;
import com.melvalin.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: starts the replacement dealer service, opens the app at its launcher
 * activity under Robolectric (a new install, so no dealer is chosen yet) and prints which screen
 * shows and what it lists.
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        // With no dealer chosen, the launcher hands over to another activity. This prints which
        // one.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Screen: " + next.getComponent().getShortClassName());

        DealerSelectActivity dealerSelect = Robolectric.buildActivity(DealerSelectActivity.class, next).setup().get();
        // The dealer list loads in an AsyncTask, so the adapter is empty until the queued tasks
        // have run.
        settle();
        ListAdapter dealers = ((ListView) dealerSelect.findViewById(R.id.dealer_list)).getAdapter();
        for (int i = 0; i < dealers.getCount(); i++) {
            System.out.println("  dealer: " + dealers.getItem(i));
        }
    }
}
