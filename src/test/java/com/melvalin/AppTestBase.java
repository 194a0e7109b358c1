package com.melvalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melvalin.dealer.Dealer;
import com.melvalin.notification.NotificationManager;
import com.melvalin.util.DealerServiceUtil;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.DealerServiceStub;

/**
 * Runs the app under Robolectric against the replacement dealer service (stubs/server), started when
 * a test needs it; the app's AsyncTasks run when {@link #settle()} is called.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Shared by all tests in the JVM. It is started on the first setup and started again after a
     * test has stopped it.
     */
    private static HttpServer sDealerService;

    protected Application mContext;
    private PausedExecutorService mExecutor;

    @Before
    public void setUpApp() throws Exception {
        // A test that called stopDealerService() leaves this null, so the next test gets a running
        // service again.
        if (sDealerService == null) {
            sDealerService = DealerServiceStub.start(DealerServiceStub.PORT, Paths.get("stubs", "data"));
        }
        mContext = RuntimeEnvironment.getApplication();
        // the app's singletons live as long as the application, which is new for each test
        NotificationManager.setNotificationManager(null);
        // AsyncTasks queue here and run only in settle(), so a test can act while a task is still
        // pending.
        mExecutor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);

        // the device has Google Play services
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(mContext.getPackageManager()).installPackage(playServices);
    }

    protected static void stopDealerService() {
        sDealerService.stop(0);
        sDealerService = null;
    }

    /** Runs the queued tasks and the main looper until neither has work left. */
    protected void settle() {
        // A task's result is posted to the main looper, and handling it can queue more tasks. Loop
        // until a pass runs no task.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (mExecutor.runAll() > 0);
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Dealer chooseDealer(String id, String code, String name) {
        Dealer dealer = new Dealer(id, code, name);
        // Saved as the app's dealer, so activities started afterwards use it.
        DealerServiceUtil.setAppDealer(mContext, dealer);
        return dealer;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
