/*
 * Exercises the main screen of a chosen dealer under Robolectric. start() saves Sunset Motors,
 * marks the one-time message as seen, builds the activity with an optional intent and settles, so
 * the menu and background downloads from the replacement dealer service are in place. The helpers
 * find a left-nav item or a bar button by its label, click it and settle, so each step's work
 * finishes before the next check. Checks read which child each ViewAnimator shows, the URL a
 * WebView last loaded, and lines that ShadowLog captured for analytics and app indexing.
 */
package com.melvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import com.melvalin.AppTestBase;
import com.melvalin.R;
import com.melvalin.anim.AnimationUtil;
import com.melvalin.anim.CustomAnimationDrawable;
import com.melvalin.dialogs.CloseAppDialogFragment;
import com.melvalin.dialogs.OneTimeMessageDialogFragment;
import com.melvalin.dialogs.PlayServicesDialogFragment;
import com.melvalin.menu.CustomButton;
import com.melvalin.menu.UserAgent;
import com.melvalin.util.PreferencesUtil;
import com.melvalin.view.PicsView;

import java.lang.ref.Reference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainActivityTest extends AppTestBase {

    /**
     * Kept so tests can send new intents, change the configuration or save state on the same
     * activity that start() built.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /** Starts the app for Sunset Motors after its one-time message has been seen. */
    private MainActivity start(Intent intent) {
        chooseDealer("101", "SUN", "Sunset Motors");
        // A first run stores 1 here, as oneTimeMessageOnFirstRunOnly shows, so storing it first
        // makes the one-time message count as already seen.
        PreferencesUtil.putInt(mContext, "versionAtLastRun", 1);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        settle();
        return mActivity;
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    /**
     * Gives the index of the child a ViewAnimator shows. For example, the left nav shows child 1
     * while its menu is out and child 0 after a category opens a page.
     */
    private int shown(int viewAnimatorId) {
        return ((ViewAnimator) view(viewAnimatorId)).getDisplayedChild();
    }

    /**
     * Finds the first CustomButton whose label equals the text exactly, clicks that position and
     * settles. A missing label fails the test with an AssertionError instead of passing silently.
     */
    private void clickLeftNav(String label) {
        ListView leftNav = view(R.id.left_nav_id);
        for (int i = 0; i < leftNav.getAdapter().getCount(); i++) {
            if (((CustomButton) leftNav.getAdapter().getItem(i)).getLabel().equals(label)) {
                shadowOf(leftNav).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the left nav");
    }

    /**
     * Joins the button texts with commas and no spaces, for example "Menu,Specials,Hours,Sales
     * Line". Every child of the group must be a Button.
     */
    private static String labels(ViewGroup buttons) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            labels.append(i > 0 ? "," : "").append(((Button) buttons.getChildAt(i)).getText());
        }
        return labels.toString();
    }

    /**
     * Clicks the first button in the bar whose text matches exactly, then settles. When none
     * matches, the failure message lists the labels the bar does have.
     */
    private void clickButton(int barId, String label) {
        ViewGroup bar = view(barId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((Button) bar.getChildAt(i)).getText().equals(label)) {
                bar.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + labels(bar));
    }

    /**
     * True when any line logged under the tag has exactly this message; a partial match does not
     * count.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives null when the WebView is hidden, so a page loaded earlier but no longer shown does not
     * count as shown.
     */
    private String pageShown() {
        WebView webView = view(R.id.web_view_id);
        return webView.getVisibility() == View.VISIBLE ? shadowOf(webView).getLastLoadedUrl() : null;
    }

    @Test
    public void startUpShowsBackgroundAndMenuThenSplashGoes() {
        // After startup the background pager holds one picture and the left nav shows a
        // seven-entry menu. A fragment stays in main_root until 3000 ms of main-looper time have
        // passed.
        start(null);
        PicsView background = view(R.id.horizontal_pager);
        assertEquals(1, ((ViewGroup) background.getChildAt(0)).getChildCount());
        assertEquals(1, shown(R.id.left_nav_view_animator_id));
        assertEquals(7, ((ListView) view(R.id.left_nav_id)).getAdapter().getCount());
        assertNotNull(mActivity.getFragmentManager().findFragmentById(R.id.main_root));

        idleFor(3000);
        assertNull(mActivity.getFragmentManager().findFragmentById(R.id.main_root));
    }

    @Test
    public void splashStoppedAndStartedAgainFinishesWhenItsLastFrameEnds() {
        // Tests the splash drawable on its own. The Callback posts each frame runnable on the main
        // looper with the drawable as token, so idleFor() advances the frames and
        // unscheduleDrawable can remove them.
        CustomAnimationDrawable splash = AnimationUtil.getSplashAnimation(mContext);
        final Handler handler = new Handler(Looper.getMainLooper());
        Drawable.Callback view = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                handler.postAtTime(what, who, when);
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                handler.removeCallbacks(what, who);
            }
        };
        splash.setCallback(view);
        // A one-element array lets the lambda change the count; it must end at exactly 1.
        final int[] finished = new int[1];
        splash.setOnFinishCallback(() -> finished[0]++);
        // Starting, stopping and starting again must still give one finish when the last frame
        // ends, not two and not none.
        splash.start();
        splash.stop();
        splash.start();
        // 22 frames of 50 ms and one of 1000 ms
        idleFor(2099);
        // 22 × 50 ms plus 1000 ms is 2100 ms, so at 2099 ms the last frame has not ended and only
        // the next millisecond fires the finish.
        assertEquals(0, finished[0]);
        idleFor(1);
        assertEquals(1, finished[0]);
        // the drawable holds its callback weakly
        Reference.reachabilityFence(view);
    }

    @Test
    public void backgroundArrivingAfterTheMenuIsStillShown() {
        // Holds the first task given to the executor so the test can run it last.
        final Runnable[] background = new Runnable[1];
        // the first task, the background download, finishes after the categories and products
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Every later task runs as soon as it is submitted, so the menu is built before the
            // held task runs.
            if (background[0] == null) {
                background[0] = task;
            } else {
                task.run();
            }
        });
        start(null);
        // Running the held task after start() and settling checks that the open menu is kept and
        // the background still gets its one picture.
        background[0].run();
        settle();
        PicsView pics = view(R.id.horizontal_pager);
        assertEquals(1, ((ViewGroup) pics.getChildAt(0)).getChildCount());
        assertEquals(1, shown(R.id.left_nav_view_animator_id));
    }

    @Test
    public void wrongDealerCodeShowsErrorThatClosesTheApp() {
        chooseDealer("101", "WRONG", "Sunset Motors");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        AlertDialog error = latestDialog();
        assertEquals(mActivity.getString(R.string.error_loading_menu), messageOf(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void hyperlinkAndMenuCategoriesFromLeftAndBottomNavWithAnalytics() {
        // Service opens its page with the desktop user agent and moves the left nav off its menu,
        // and the bottom bar shows the category buttons. The analytics and app-index lines name
        // the category and its page.
        start(null);
        clickLeftNav("Service");
        assertEquals("http://localhost:18080/pages/service.html", pageShown());
        WebView webView = view(R.id.web_view_id);
        assertEquals(UserAgent.DESKTOP.toString(), webView.getSettings().getUserAgentString());
        assertEquals(0, shown(R.id.left_nav_view_animator_id));
        assertEquals("Menu,Specials,Hours,Sales Line", labels(view(R.id.bottom_category_nav_id)));
        assertTrue(logged("FlurryAgent", "event: Category Clicked: Service 13"));
        assertTrue(logged("AppIndexApi", "view started: http://schema.org/ViewAction \"MyDealerApp - Service\" "
                + "android-app://com.melvalin/mydealerapp/menu/Service (http://localhost:18080/pages/service.html)"));

        // Specials loads with the mobile user agent in the same WebView, so the agent is set for
        // each page, not once.
        clickButton(R.id.bottom_category_nav_id, "Specials");
        assertEquals("http://localhost:18080/pages/specials.html", pageShown());
        assertEquals(UserAgent.MOBILE.toString(), webView.getSettings().getUserAgentString());

        // Menu brings back the left-nav menu and the bottom nav's first child.
        clickButton(R.id.bottom_category_nav_id, "Menu");
        assertEquals(1, shown(R.id.left_nav_view_animator_id));
        assertEquals(0, shown(R.id.bottom_nav_view_animator_id));
    }

    @Test
    public void phoneCategoryAsksThenDials() {
        start(null);
        // Call Us shows a prompt holding the number; its positive button starts a dial intent for
        // that number.
        clickLeftNav("Call Us");
        AlertDialog prompt = latestDialog();
        assertTrue(messageOf(prompt).contains("5551230001"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        Intent dial = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551230001", dial.getDataString());
    }

    @Test
    public void productViewWithPicsDescriptionVideo360AndMore() {
        start(null);
        // idleFor(1000) advances the main-looper clock, which settle() alone does not, so delayed
        // work runs before the right nav is read.
        clickLeftNav("New Cars");
        idleFor(1000);
        ListView rightNav = view(R.id.right_nav_id);
        assertEquals(1, shown(R.id.right_nav_view_animator_id));
        assertEquals("Roadster GT", ((CustomButton) rightNav.getAdapter().getItem(0)).getLabel());
        assertEquals(2, rightNav.getAdapter().getCount());

        PicsView pics = view(R.id.horizontal_pager);
        // Tapping the first product switches the bottom nav to the product bar, loads two pictures
        // and opens the description, which btn_close hides.
        shadowOf(rightNav).performItemClick(0);
        settle();
        assertEquals(2, shown(R.id.bottom_nav_view_animator_id));
        assertEquals("Menu,Pics,Video,360,More", labels(view(R.id.bottom_product_nav_id)));
        assertEquals(2, ((ViewGroup) pics.getChildAt(0)).getChildCount());
        assertEquals(1, shown(R.id.product_description_animator_id));
        view(R.id.btn_close).performClick();
        assertEquals(0, shown(R.id.product_description_animator_id));

        // Video and 360 each make their own view visible with the URL the test expects.
        clickButton(R.id.bottom_product_nav_id, "Video");
        VideoView video = view(R.id.video_view_id);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("http://localhost:18080/assets/201/video.mp4", shadowOf(video).getVideoURIString());

        clickButton(R.id.bottom_product_nav_id, "360");
        WebView web360 = view(R.id.web_360_view_id);
        assertEquals(View.VISIBLE, web360.getVisibility());
        assertEquals("http://localhost:18080/spin360?id=201", shadowOf(web360).getLastLoadedUrl());

        // More hides the 360 view and shows the product's page in the shared web view.
        clickButton(R.id.bottom_product_nav_id, "More");
        assertEquals("http://localhost:18080/pages/roadster.html", pageShown());
        assertEquals(View.GONE, web360.getVisibility());

        // Menu on the product bar returns both side navs to their lists.
        clickButton(R.id.bottom_product_nav_id, "Menu");
        assertEquals(1, shown(R.id.left_nav_view_animator_id));
        assertEquals(1, shown(R.id.right_nav_view_animator_id));
    }

    @Test
    public void oneTimeMessageOnFirstRunOnly() {
        // Without start() no last-run version is stored, so the first build shows the one-time
        // message and stores 1. A second build in the same test finds 1 and shows none.
        chooseDealer("101", "SUN", "Sunset Motors");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertNotNull(mActivity.getFragmentManager().findFragmentByTag(OneTimeMessageDialogFragment.TAG));
        assertEquals(1, PreferencesUtil.getInt(mActivity, "versionAtLastRun"));

        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertNull(mActivity.getFragmentManager().findFragmentByTag(OneTimeMessageDialogFragment.TAG));
    }

    @Test
    public void deepLinksToShowroomMenuAndWebPages() {
        // The link's segments use underscores for spaces, so New_Cars/Roadster_GT opens that
        // product as if tapped. Later links go through newIntent() to the same activity.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("mydealerapp://showroom/New_Cars/Roadster_GT")));
        assertEquals("Menu,Pics,Video,360,More", labels(view(R.id.bottom_product_nav_id)));
        assertEquals(2, shown(R.id.bottom_nav_view_animator_id));

        mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mydealerapp://menu/Service")));
        settle();
        assertEquals("http://localhost:18080/pages/service.html", pageShown());

        // A plain http link loads in the main web view unchanged.
        mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18080/pages/hours.html")));
        settle();
        assertEquals("http://localhost:18080/pages/hours.html", pageShown());
    }

    @Test
    public void backKeyGoesBackToMenuThenAsksToCloseTheApp() {
        // The first back press on a page returns to the menu. The second adds the close-app
        // fragment, which needs executePendingTransactions() before it can be found.
        start(null);
        clickLeftNav("Service");
        mActivity.onBackPressed();
        assertEquals(1, shown(R.id.left_nav_view_animator_id));
        assertEquals(0, shown(R.id.bottom_nav_view_animator_id));

        mActivity.onBackPressed();
        mActivity.getFragmentManager().executePendingTransactions();
        assertNotNull(mActivity.getFragmentManager().findFragmentByTag(CloseAppDialogFragment.TAG));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void rotationOnAWebPageKeepsThePageAndBottomNav() {
        start(null);
        clickLeftNav("Service");
        // The +land qualifier with configurationChange() keeps the same activity instance, as
        // assertSame confirms. The page, the bottom bar and the landscape margin must survive the
        // change.
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        settle();

        assertSame(mActivity, mController.get());
        assertEquals("http://localhost:18080/pages/service.html", pageShown());
        assertEquals(1, shown(R.id.bottom_nav_view_animator_id));
        MarginLayoutParams margins = (MarginLayoutParams) view(R.id.bottom_category_nav_id).getLayoutParams();
        assertEquals(mActivity.getResources().getDimensionPixelSize(R.dimen.bottom_category_nav_side_margin_landscape),
                margins.leftMargin);
    }

    @Test
    public void rotationKeepsTheProductView() {
        // A Used Cars product gets a shorter bar, with only Menu, Pics and More.
        start(null);
        clickLeftNav("Used Cars");
        idleFor(1000);
        shadowOf((ListView) view(R.id.right_nav_id)).performItemClick(0);
        settle();
        clickButton(R.id.bottom_product_nav_id, "Pics");

        // the saved state goes through a Parcel, as when the process is recreated
        Bundle state = new Bundle();
        // The activity is destroyed after saving, so only the restored bundle can bring back the
        // product bar, with the left nav at child 0.
        mController.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());

        mActivity = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        settle();
        assertEquals("Menu,Pics,More", labels(view(R.id.bottom_product_nav_id)));
        assertEquals(2, shown(R.id.bottom_nav_view_animator_id));
        assertEquals(0, shown(R.id.left_nav_view_animator_id));
    }

    @Test
    public void missingPlayServicesShowsTheirDialog() {
        // Removing the Play services package that setUpApp() installs makes start() show the Play
        // services dialog fragment.
        shadowOf(mContext.getPackageManager()).removePackage("com.google.android.gms");
        start(null);
        assertNotNull(mActivity.getFragmentManager().findFragmentByTag(PlayServicesDialogFragment.TAG));
    }
}
