/*
 * Runs the app's main screen for one dealer. The screen has a background or picture pager, a left
 * category drawer, a right product drawer and a bottom bar that switches between an empty, a
 * category and a product strip. The body shows one of the main web view, a 360 web view, a video
 * or a product description overlay. On a fresh launch with a stored dealer, StartUpTask feeds the
 * background, categories and products back through the OnStartupListener callbacks, ending in
 * onStartupComplete. Selection by name (deep links, state restore) or by list position goes
 * through selectCategory/executeCategoryAction and selectProduct/showProductView. These share
 * mActiveCategory, mActiveProduct, the mProducts map and flags such as mInMenuMode and
 * mProductViewEnabled. The current child of each ViewAnimator also serves as state, and
 * onSaveInstanceState/onRestoreInstanceState encode it and replay it.
 */
package com.melvalin.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils.TruncateAt;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import com.melvalin.R;
import com.melvalin.adapter.LeftNavAdapter;
import com.melvalin.adapter.RightNavAdapter;
import com.melvalin.analytics.AppIndexService;
import com.melvalin.analytics.FlurryEvents;
import com.melvalin.anim.AnimationUtil;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Dealer;
import com.melvalin.dealer.Product;
import com.melvalin.dialogs.CallPromptDialogFragment;
import com.melvalin.dialogs.CloseAppDialogFragment;
import com.melvalin.dialogs.ErrorDialogFragment;
import com.melvalin.dialogs.NotificationDialogFragment;
import com.melvalin.dialogs.OneTimeMessageDialogFragment;
import com.melvalin.dialogs.PlayServicesDialogFragment;
import com.melvalin.fragments.SplashFragment;
import com.melvalin.menu.ButtonFactory;
import com.melvalin.menu.CategoryAction;
import com.melvalin.menu.CategoryButton;
import com.melvalin.menu.CategoryProductHolder;
import com.melvalin.menu.CustomButton;
import com.melvalin.menu.ProductAction;
import com.melvalin.menu.ProductButton;
import com.melvalin.menu.UserAgent;
import com.melvalin.notification.Notification;
import com.melvalin.notification.NotificationManager;
import com.melvalin.notification.NotificationPollAlarmScheduler;
import com.melvalin.notification.NotificationUtil;
import com.melvalin.tasks.CheckForNewNotificationsTask;
import com.melvalin.tasks.DownloadBackgroundImageTask;
import com.melvalin.tasks.DownloadProductPicsTask;
import com.melvalin.tasks.StartUpTask;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.DealerServiceUtil;
import com.melvalin.util.DeepLinkUtil;
import com.melvalin.util.ImageCacher;
import com.melvalin.util.Logger;
import com.melvalin.util.PreferencesUtil;
import com.melvalin.util.ResizeUtil;
import com.melvalin.view.PicsView;
import com.melvalin.webservice.MelvaLinService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * JavaScript is enabled on the main, 360 and (by default setting) description web views, hence the
 * lint suppression. The class is the startup listener, the notification-choice listener and the
 * name-based category/product lookup target.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity implements StartUpTask.OnStartupListener,
		NotificationDialogFragment.OnNotificationSelectedListener,
		CategoryProductHolder {

	/**
	 * Records which body view was showing when state was saved. It is stored as an ordinal, so
	 * reordering the constants would make an older saved bundle restore a different view. The
	 * _LEFT variant means the left drawer was open over the web view, and BACKGROUND_VIEW_RIGHT
	 * means the right drawer was open.
	 */
	public static enum WebViewVisible {
		VIDEO_VIEW, BACKGROUND_VIEW, BACKGROUND_VIEW_RIGHT, PICS_VIEW, MAIN_WEB_VIEW, MAIN_WEB_VIEW_LEFT, WEB_360_VIEW, PRODUCT_DESCRIPTION
	}

	/**
	 * Says whether the bottom bar last held product buttons or category buttons. This decides
	 * which strip is rebuilt when a touch leaves menu mode or the configuration changes. It is
	 * saved by ordinal as well.
	 */
	public static enum LastView {
		PRODUCT, MENU;
	}

	/**
	 * Options for loadUrl. CLEAR_HISTORY arms mClearWebViewOnPageFinished, so the main web view's
	 * back history is wiped once the page being loaded finishes.
	 */
	public enum WebViewFlags {
		CLEAR_HISTORY
	}

	/**
	 * Bundle keys. Product arrays are stored one per map entry with an index suffix, for example
	 * "products0" and "productsCategory0", with the entry total under "productsCount".
	 */
	private static final String STATE_DEALER = "dealer";
	private static final String STATE_LEFT_CATEGORIES = "leftCategories";
	private static final String STATE_BOTTOM_CATEGORIES = "bottomCategories";
	private static final String STATE_PRODUCTS = "products";
	private static final String STATE_PRODUCTS_CATEGORY = "productsCategory";
	private static final String STATE_PRODUCTS_COUNT = "productsCount";
	private static final String STATE_ACTIVE_PRODUCT = "activeProduct";
	private static final String STATE_LAST_VIEW = "lastView";
	private static final String STATE_ACTIVE_CATEGORY = "activeCategoryId";
	private static final String STATE_MAIN = "mainState";

	/**
	 * Loaded into the 360 view to drop its page. Its progress callback ignores this URL, so
	 * clearing never hides the spinner.
	 */
	private static final String BLANK = "about:blank";

	/**
	 * Body-level views, all looked up once in initializeViews.
	 */
	private View mProgressIndicator;
	private PicsView mPicsView;
	private ViewAnimator mLeftNavView;
	private ListView mLeftNav;
	private ViewAnimator mRightNavView;
	private ListView mRightNav;
	private ViewAnimator mBottomNavView;
	private View mBottomEmptyNav;
	private LinearLayout mBottomCategoryNav;
	private LinearLayout mBottomProductNav;
	private RelativeLayout mRootView;
	private ViewAnimator mProductDescriptionView;
	private RelativeLayout mProductDescriptionWrapper;
	private WebView mProductDescriptionWebView;
	private WebView mWebView;
	private WebView mWeb360View;
	private OnClickListener mBackgroundListener;
	private FrameLayout mVideoFrame;
	private VideoView mVideoView;
	private StartUpTask mStartUpTask;

	/**
	 * Last category button passed to formatBottomNavButton, which is the last one added or
	 * clicked. It is reformatted on rotation.
	 */
	private CategoryButton mLastCategoryNavButton;
	/**
	 * Last product strip passed to formatBottomNavButtons. It is reformatted on rotation when
	 * mLastView is PRODUCT.
	 */
	private ProductButton[] mLastProductNavButtons;

	private Dealer mDealer;
	private LeftNavAdapter mLeftNavAdapter;
	private RightNavAdapter mRightNavAdapter;

	/**
	 * Category whose products the right drawer and selectProduct use. Categories with id 0 never
	 * become active (see executeCategoryAction).
	 */
	private Category mActiveCategory;
	/**
	 * Indexes match the left nav adapter positions, because the adapter's buttons are built from
	 * this array.
	 */
	private Category[] mLeftNavCategories;
	private Category[] mBottomNavCategories;
	private Product mActiveProduct;

	/**
	 * Kept so onDestroy can cancel a pics download still in flight.
	 */
	private DownloadProductPicsTask mDownloadProductPicsTask;
	/**
	 * Each navigation action sets this to false and showProductPics sets it to true. Its value is
	 * handed to DownloadProductPicsTask.
	 */
	private boolean mLoadProductPicsView = false;

	/**
	 * True while a drawer is open: showLeftNav and restoreRightNav set it, and hideLeftNav and
	 * hideRightNav clear it. Back then asks to close the app, and touches on the web views close
	 * the menus.
	 */
	private boolean mInMenuMode = false;
	/**
	 * Set on rotation while the left drawer is hidden. showLeftNav consumes it to scroll to the
	 * selected category once the list is visible.
	 */
	private boolean mResetScroll = false;
	/**
	 * Guards buildLeftNav so the left adapter is created only once, after categories exist.
	 */
	private boolean mLeftNavBuilt;
	/**
	 * True while the product screen and its bottom product strip are in use. When it is false and
	 * a product is known, tapping the background brings the product strip back.
	 */
	private boolean mProductViewEnabled = false;
	/**
	 * One-shot flag read and reset in onPageFinished of the main web view.
	 */
	private boolean mClearWebViewOnPageFinished = false;

	private LastView mLastView;
	/**
	 * Delay in milliseconds between closing the right drawer and reopening it rebuilt, in
	 * showRightNav.
	 */
	private static final int SHOW_RIGHT_DRAWER_TIME = 600;

	/**
	 * Product arrays keyed by category id. onProductsDownloaded replaces the whole map, and
	 * restore refills it entry by entry.
	 */
	private SparseArray<Product[]> mProducts = new SparseArray<Product[]>();

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Provides the dealer background, the 360 and video URLs, and the service for the notification
	 * check.
	 */
	private MelvaLinService mAmtvService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the platform toast animation for window transitions.
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		setContentView(R.layout.home);

		AppIndexService.initialize(this);

		// Set initial last view.
		mLastView = LastView.MENU;
		// Must run before the next line, which reads settings from mWebView, a view found here.
		initializeViews();

		// The web view's default user-agent string is passed to UserAgent.initialize before any
		// page load sets a custom one.
		String ua = mWebView.getSettings().getUserAgentString();
		UserAgent.initialize(ua);

		mAmtvService = MelvaLinService.getInstance(this);

		// Only a fresh launch starts StartUpTask. On recreation the data comes back through
		// onRestoreInstanceState instead.
		if (savedInstanceState == null) {

			mDealer = DealerServiceUtil.getAppDealer(this);

			// With no stored dealer the user is sent to dealer selection and this activity
			// finishes, so nothing below runs.
			if (mDealer == null) { // DealerSelectActivity has not been
									// completed
				Intent dealerSelect = new Intent(this,
						DealerSelectActivity.class);
				startActivity(dealerSelect);
				finish();
			} else {
				// This activity is the task's listener, so results arrive through
				// onBackgroundDownloaded, onCategoriesDownloaded, onProductsDownloaded, then
				// onStartupComplete or onStartupError.
				mStartUpTask = new StartUpTask(this, mDealer, this);
				mStartUpTask.execute();

				// A splash fragment covers main_root and the spinner shows until onStartupComplete
				// or onStartupError dismisses it.
				getFragmentManager().beginTransaction()
						.replace(R.id.main_root, SplashFragment.newInstance())
						.commit();
				showProgressDialog();

				// Check for Google Play Services
				int result = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(MainActivity.this);

				// Any result other than SUCCESS is handed to a dialog fragment carrying that
				// result code.
				if (result != ConnectionResult.SUCCESS) {
					PlayServicesDialogFragment.newInstance(result).show(
							getFragmentManager(),
							PlayServicesDialogFragment.TAG);
				}
			}
		}

	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putParcelable(STATE_DEALER, mDealer);

		outState.putParcelableArray(STATE_LEFT_CATEGORIES, mLeftNavCategories);
		outState.putParcelableArray(STATE_BOTTOM_CATEGORIES,
				mBottomNavCategories);

		// One key pair per map entry. For example, entries for category ids 7 and 9 write
		// products0/productsCategory0=7, products1/productsCategory1=9 and productsCount=2.
		int i = 0;
		for (; i < mProducts.size(); i++) {
			outState.putParcelableArray(STATE_PRODUCTS + i,
					mProducts.valueAt(i));
			outState.putInt(STATE_PRODUCTS_CATEGORY + i, mProducts.keyAt(i));
		}
		outState.putInt(STATE_PRODUCTS_COUNT, i);

		outState.putParcelable(STATE_ACTIVE_PRODUCT, mActiveProduct);
		outState.putParcelable(STATE_ACTIVE_CATEGORY, mActiveCategory);
		// mLastView is set to MENU in onCreate before anything can save state, so ordinal() has a
		// value here.
		outState.putInt(STATE_LAST_VIEW, mLastView.ordinal());

		// Handle state of "body" web content view
		if (mProductDescriptionWebView != null
				&& mProductDescriptionView.getCurrentView() == mProductDescriptionWrapper) {
			outState.putInt(STATE_MAIN,
					WebViewVisible.PRODUCT_DESCRIPTION.ordinal());
		} else if (mWeb360View.getVisibility() == View.VISIBLE) {
			outState.putInt(STATE_MAIN, WebViewVisible.WEB_360_VIEW.ordinal());
		} else if (mWebView.getVisibility() == View.VISIBLE) {
			// The web view with the left drawer open is recorded separately, so restore can reopen
			// the drawer.
			if (mLeftNavView.getCurrentView() == mLeftNav) {
				outState.putInt(STATE_MAIN,
						WebViewVisible.MAIN_WEB_VIEW_LEFT.ordinal());
			} else {
				outState.putInt(STATE_MAIN, WebViewVisible.MAIN_WEB_VIEW.ordinal());
			}
		} else if (mVideoView.getVisibility() == View.VISIBLE) {
			outState.putInt(STATE_MAIN, WebViewVisible.VIDEO_VIEW.ordinal());
		} else if (mProductViewEnabled) {
			outState.putInt(STATE_MAIN, WebViewVisible.PICS_VIEW.ordinal());
		} else if (mRightNavView.getCurrentView() == mRightNav) {
			outState.putInt(STATE_MAIN,
					WebViewVisible.BACKGROUND_VIEW_RIGHT.ordinal());
		} else {
			outState.putInt(STATE_MAIN, WebViewVisible.BACKGROUND_VIEW.ordinal());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore only rebuilds data and navigation; StartUpTask is not rerun.
		mDealer = savedInstanceState.getParcelable(STATE_DEALER);

		// Restore category data
		Parcelable[] leftCat = savedInstanceState
				.getParcelableArray(STATE_LEFT_CATEGORIES);
		// getParcelableArray returns a Parcelable[], which cannot be cast to Category[] as a
		// whole, so elements are copied and cast one at a time.
		if (leftCat != null) {
			mLeftNavCategories = new Category[leftCat.length];
			for (int i = 0; i < leftCat.length; i++) {
				mLeftNavCategories[i] = (Category) leftCat[i];
			}
		}
		Parcelable[] bottomCat = savedInstanceState
				.getParcelableArray(STATE_BOTTOM_CATEGORIES);
		if (bottomCat != null) {
			mBottomNavCategories = new Category[bottomCat.length];
			for (int i = 0; i < bottomCat.length; i++) {
				mBottomNavCategories[i] = (Category) bottomCat[i];
			}
		}

		// Restore product data
		int productCount = savedInstanceState.getInt(STATE_PRODUCTS_COUNT);
		for (int i = 0; i < productCount; i++) {
			Parcelable[] parProducts = savedInstanceState
					.getParcelableArray(STATE_PRODUCTS + i);
			if (parProducts != null) {
				Product[] products = new Product[parProducts.length];
				for (int j = 0; j < parProducts.length; j++) {
					products[j] = (Product) parProducts[j];
				}

				int productCategory = savedInstanceState.getInt(STATE_PRODUCTS_CATEGORY
						+ i);
				// Entries were saved in ascending key order, as SparseArray keeps them, so append
				// adds each at the end.
				mProducts.append(productCategory, products);
			}
		}

		mActiveProduct = savedInstanceState.getParcelable(STATE_ACTIVE_PRODUCT);
		mActiveCategory = savedInstanceState
				.getParcelable(STATE_ACTIVE_CATEGORY);
		mLastView = LastView.values()[savedInstanceState.getInt(STATE_LAST_VIEW)];

		// Restore UI.
		// Handle state of "body" web content view.
		switch (WebViewVisible.values()[savedInstanceState.getInt(STATE_MAIN)]) {
		case PRODUCT_DESCRIPTION:
			// Rebuilds the product strip and pictures, then opens the description overlay.
			showProductView(mActiveProduct, true);
			break;
		case PICS_VIEW:
			// selectProduct rebuilds the right drawer and shows the product with its description,
			// so the description is closed again afterwards to match the saved pics view.
			selectProduct(mActiveProduct.getName());
			hideProductDescription();
			break;
		case MAIN_WEB_VIEW_LEFT:
			loadBackgroundImage();
			// Handle left nav views.
			if (mActiveCategory != null) {
				selectCategory(mActiveCategory.getName());
			}
			showLeftNav();
			hideBottomNav();
			break;
		case MAIN_WEB_VIEW:
			loadBackgroundImage();
			if (mActiveCategory != null) {
				selectCategory(mActiveCategory.getName());
			}
			break;
		case WEB_360_VIEW:
			// The category is selected before the product because selectProduct looks products up
			// under mActiveCategory's id.
			selectCategory(mActiveCategory.getName());
			selectProduct(mActiveProduct.getName());
			showProduct360();
			hideProductDescription();
			break;
		case VIDEO_VIEW:
			selectCategory(mActiveCategory.getName());
			selectProduct(mActiveProduct.getName());
			showProductVideo();
			hideProductDescription();
			break;
		case BACKGROUND_VIEW_RIGHT:
			// Reopening the right drawer needs the left drawer open as well, as
			// executeCategoryAction does for product categories.
			loadBackgroundImage();
			// Handle right nav views.
			showLeftNav();
			showRightNav();
			break;
		case BACKGROUND_VIEW:
		default:
			loadBackgroundImage();
			showLeftNav();
			break;
		}

		// Fallback so some navigation is visible: if neither the left drawer nor a bottom strip is
		// showing, the left drawer is opened.
		if (mLeftNavView.getCurrentView() != mLeftNav
				&& mBottomNavView.getCurrentView() == mBottomEmptyNav) {
			showLeftNav();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses each web view's processing while the activity is not in front; onResume below
		// undoes it.
		mWebView.onPause();
		mWeb360View.onPause();
		if (mProductDescriptionWebView != null) {
			mProductDescriptionWebView.onPause();
		}
		// Video is paused but not restarted in onResume; the user resumes it by tapping the frame.
		if (mVideoView != null && mVideoView.canPause()) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
		mWeb360View.onResume();
		if (mProductDescriptionWebView != null) {
			mProductDescriptionWebView.onResume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppIndexService.getInstance().startClient();

		// Notification polling is scheduled only for builds whose resource flag enables
		// notifications, on every start.
		if (getResources().getBoolean(R.bool.notifications_enabled)) {
			NotificationPollAlarmScheduler scheduler = new NotificationPollAlarmScheduler();
			scheduler.schedulePolls(this);
		}

		// Start Flurry agent session
		try {
			String appKey = FlurryEvents.getAppKey(this);
			FlurryAgent.onStartSession(this, appKey);
		} catch (Exception e) {
			Logger.logException(TAG,
					getString(R.string.flurry_agent_launch_failed), e);
		}
	}

	@Override
	protected void onStop() {
		AppIndexService.getInstance().stopClient();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// End Flurry agent session
		FlurryAgent.onEndSession(this);

		// Cancels with interruption so a pending picture download does not call back into a
		// destroyed activity.
		if (mDownloadProductPicsTask != null) {
			mDownloadProductPicsTask.cancel(true);
		}

		// Remove ref to old startup task; we don't need it anymore.
		mStartUpTask = null;

		// Activity is being destroyed, clear image cache
		if (isFinishing()) {
			ImageCacher.clearImageCache(this);
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With a product active, its pictures are reloaded and the current page is kept. Otherwise
		// the dealer background is fetched directly from the service.
		if (mActiveProduct != null) {
			loadFeatures();
		} else {
			try {
				Drawable background = mAmtvService.getBackground(this, mDealer);
				List<Drawable> drawables = new ArrayList<Drawable>();
				drawables.add(background);
				mPicsView.setPics(drawables, mBackgroundListener,
						ScaleType.CENTER_CROP, false);
				mPicsView.refreshDrawableState();
			} catch (Exception e) {
				// If the direct fetch throws, the root is hidden and the asynchronous download
				// runs; showBackgroundImage makes the root visible again on success.
				mRootView.setVisibility(View.GONE);
				loadBackgroundImage();
			}
		}
		// Side margins of the category strip depend on orientation.
		configureBottomNav();

		// A visible strip gets its buttons restyled, since the text size differs per orientation.
		if (mBottomNavView.getCurrentView() != mBottomEmptyNav) {
			if (mLastView == LastView.PRODUCT) {
				formatBottomNavButtons(mLastProductNavButtons);
			} else if (mLastView == LastView.MENU
					&& mLastCategoryNavButton != null) {
				// The category strip is rebuilt with the active category preselected. An id of -1
				// matches no button, so none is selected.
				showBottomCategoriesNav(mActiveCategory != null ? mActiveCategory.getId() : -1);
				formatBottomNavButton(mLastCategoryNavButton);
			}
		}
		// Scrolling only works while the list is showing, so otherwise it is deferred through
		// mResetScroll.
		if (mLeftNavView.getCurrentView() == mLeftNav) {
			scrollLeftNav();
		} else {
			// Deferring scrollLeftNav to a time the left nav is showing
			mResetScroll = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so checkForNotification, which reads getIntent(), sees this
		// intent's extras.
		setIntent(intent);
		// A new intent leaves product mode and closes the description before any deep link
		// navigates.
		mProductViewEnabled = false;
		hideProductDescription();
		DeepLinkUtil.tryDeepLink(intent, this);
		if (intent.hasExtra("notificationId")) {
			checkForNotification();
		}

		// Loading a new deep link will orphan a previously shown progress
		// dialog--kill it
		dismissProgressDialog();
	}

	@Override
	public void onBackPressed() {
		// Back always closes the description overlay first, then picks one action in this order:
		// menu open, web history, category strip, product strip, default.
		hideProductDescription();

		// With a drawer open, Back asks for confirmation to close the app instead of navigating.
		if (mInMenuMode) {
			CloseAppDialogFragment.newInstance().show(getFragmentManager(),
					CloseAppDialogFragment.TAG);
		} else {
			if (mWebView.isShown() && mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				if (mBottomNavView.getCurrentView() == mBottomCategoryNav) {
					// From the category strip, Back returns to the left menu only. From the
					// product strip it also reopens the product list.
					showMainMenu(false);
				} else if (mBottomNavView.getCurrentView() == mBottomProductNav) {
					showMainMenu(true);
				} else {
					// With no strip showing, the default behavior finishes the activity.
					super.onBackPressed();
				}
			}
		}
	}

	private void initializeViews() {

		mRootView = (RelativeLayout) findViewById(R.id.main_root);
		mProgressIndicator = findViewById(R.id.progress);

		mPicsView = (PicsView) findViewById(R.id.horizontal_pager);

		mLeftNavView = (ViewAnimator) findViewById(R.id.left_nav_view_animator_id);
		mLeftNav = (ListView) findViewById(R.id.left_nav_id);
		// Both drawer lists start hidden; ViewAnimator switching decides when they show.
		mLeftNav.setVisibility(View.GONE);

		mRightNavView = (ViewAnimator) findViewById(R.id.right_nav_view_animator_id);
		mRightNav = (ListView) findViewById(R.id.right_nav_id);
		mRightNav.setVisibility(View.GONE);

		mBottomNavView = (ViewAnimator) findViewById(R.id.bottom_nav_view_animator_id);
		mBottomEmptyNav = findViewById(R.id.bottom_empty_nav_id);
		mBottomCategoryNav = (LinearLayout) findViewById(R.id.bottom_category_nav_id);
		mBottomProductNav = (LinearLayout) findViewById(R.id.bottom_product_nav_id);

		mProductDescriptionView = (ViewAnimator) findViewById(R.id.product_description_animator_id);
		mProductDescriptionWrapper = (RelativeLayout) findViewById(R.id.product_description);

		// Shared by the picture pager and the black placeholder. A tap there while the product
		// screen is off but a product is known brings the product strip back.
		mBackgroundListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mProductViewEnabled && mActiveProduct != null) {
					restoreProductView();
				}
			}
		};

		initializePrimaryWebView();

		mWeb360View = (WebView) findViewById(R.id.web_360_view_id);
		mWeb360View.setVisibility(View.GONE);
		mWeb360View.getSettings().setJavaScriptEnabled(true);
		// The spinner started by showProduct360 is hidden when a real page reaches 100 percent.
		// Loads of about:blank are skipped so clearing the view does not hide it early.
		mWeb360View.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (view != null && view.getUrl() != null
						&& !view.getUrl().equals(BLANK) && progress > 99) {
					dismissProgressDialog();
					view.requestFocus();
				}
			}
		});
		// While a drawer is open, the first touch on the 360 view closes both drawers and restores
		// the bottom strip, with SHOW_360 preselected for a product. It returns false so the web
		// view still receives the touch.
		mWeb360View.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mInMenuMode) {
					hideLeftNav();
					hideRightNav();
					if (mLastView == LastView.PRODUCT) {
						showBottomProductNav(mActiveProduct,
								ProductAction.Type.SHOW_360);
					} else {
						showBottomCategoriesNav(mActiveCategory.getId());
					}
					mInMenuMode = false;
				}
				return false;
			}
		});

		mVideoFrame = (FrameLayout) findViewById(R.id.frame_layout_id);
		mVideoView = (VideoView) findViewById(R.id.video_view_id);

		ResizeUtil.assistActivity(this);
	}

	private void configureBottomNav() {
		int sideMargin;
		// Margin comes from a portrait dimension, or from the landscape dimension for any other
		// orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			sideMargin = (int) getResources().getDimension(
					R.dimen.bottom_category_nav_side_margin_portrait);
		} else {
			sideMargin = (int) getResources().getDimension(
					R.dimen.bottom_category_nav_side_margin_landscape);
		}

		// Only margin-aware layout params can take the change; other param types are left as they
		// are.
		if (mBottomCategoryNav.getLayoutParams() instanceof MarginLayoutParams) {
			MarginLayoutParams marginParams = (MarginLayoutParams) mBottomCategoryNav
					.getLayoutParams();
			marginParams.setMargins(sideMargin, marginParams.topMargin,
					sideMargin, marginParams.bottomMargin);
		}
	}

	private void initializePrimaryWebView() {
		mWebView = (WebView) findViewById(R.id.web_view_id);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.logDebug(TAG, "onPageStarted()");

				// tel: links are not loaded. The load is stopped and the number is handed to the
				// dialer.
				if (url.toLowerCase().startsWith("tel:")) {
					view.stopLoading();
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse(url));
					startActivity(callIntent);
				} else {
					// Every other page load shows the spinner, which onPageFinished hides.
					showProgressDialog();
					Logger.logDebug(TAG, "url: " + url);
					FlurryEvents.logWebViewUrlLoad(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgressDialog();

				// History is cleared after the page finishes, so the page just loaded becomes the
				// only entry and Back cannot return to earlier pages.
				if (mClearWebViewOnPageFinished) {
					Logger.logDebug(TAG, "Clearing webview history");
					view.clearHistory();
					mClearWebViewOnPageFinished = false;
				}

				super.onPageFinished(view, url);
			}
		});

		// Pages are laid out at their wide viewport and zoomed out to fit, with pinch zoom
		// allowed.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);

		// Only zoom via pinch, not clicking zoom controls
		mWebView.getSettings().setDisplayZoomControls(false);
		// Caching is off, so every load fetches fresh content.
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// Same menu-closing touch handling as the 360 view, but a product gets SHOW_MORE
		// preselected.
		mWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mInMenuMode) {
					hideLeftNav();
					hideRightNav();

					if (mLastView == LastView.PRODUCT) {
						showBottomProductNav(mActiveProduct,
								ProductAction.Type.SHOW_MORE);
					} else {
						showBottomCategoriesNav(mActiveCategory.getId());
					}
					mInMenuMode = false;
				}
				return false;
			}
		});

		// Stays hidden until showMenuWebView or showProductWebView reveals it.
		mWebView.setVisibility(View.GONE);
	}

	private void markNotificationRead(int notificationId) {
		// Marks the notification read and clears the app's status-bar notifications.
		NotificationManager manager = NotificationManager
				.getNotificationManager(this);
		manager.markRead(notificationId);
		manager.clearStatusBarNotifications(this);
	}

	private void loadUrl(WebView webView, String url, UserAgent userAgent,
			EnumSet<WebViewFlags> flags) {
		Logger.logDebug(TAG, "url: " + url);
		Logger.logDebug(TAG, "user-agent: " + userAgent);
		// Default value of the user agent string is MOBILE
		String newUserAgentString = UserAgent.MOBILE.toString();
		// A null user agent falls back to MOBILE.
		if (userAgent != null) {
			newUserAgentString = userAgent.toString();
		}

		// Setting user agent string to the value required by the information
		// being loaded
		webView.getSettings().setUserAgentString(newUserAgentString);
		FlurryEvents.logWebViewUrlLoad(url);
		Logger.logDebug(TAG,
				"User agent on load: "
						+ webView.getSettings().getUserAgentString());
		webView.loadUrl(url);

		// The flag is set after loadUrl returns. The finish callback for this load runs later on
		// the main thread, so it still sees the flag.
		if (flags != null) {
			Logger.logDebug(TAG, "web view flags: " + flags.toString());

			// Check if the clear history flag is present
			if (flags.contains(WebViewFlags.CLEAR_HISTORY)) {
				Logger.logDebug(TAG,
						"Setting flag to clear WebView history after page load");
				mClearWebViewOnPageFinished = true;
			}
		}
	}

	private void loadBackgroundImage() {
		DownloadBackgroundImageTask downloadBackgroundImage = new DownloadBackgroundImageTask(
				this,
				new DownloadBackgroundImageTask.OnDownloadBackgroundImageTaskListener() {

					@Override
					public void onBackgroundImageDownloaded(
							BitmapDrawable backgroundImage) {
						showBackgroundImage(backgroundImage);

					}

					@Override
					public void onBackgroundImageDownloadError(
							MelvaLinException exception) {
						dismissProgressDialog();
						showErrorDialog(
								exception,
								getString(R.string.error_loading_background),
								false);
					}
				});

		// Runs on the thread pool executor so it does not queue behind other AsyncTasks on the
		// serial default executor.
		downloadBackgroundImage
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Dealer[] { mDealer });
	}

	private void loadFeatures() {
		// The pager's page index is read before the pictures are replaced and put back afterwards.
		// For example, a user on the third picture stays on the third picture after rotating.
		int activeFeature = mPicsView.getActiveFeature();
		Drawable[] pics = mActiveProduct.getPics(this);
		// With no pictures available the pager is left as it is.
		if (pics != null) {

			mPicsView.setPics(pics, mBackgroundListener);

			// Restore the previously active feature after the new drawables
			// are put in.
			mPicsView.setActiveFeature(activeFeature);
		}
	}

	private void checkForNotification() {
		// Check if notifications are enabled.
		if (getResources().getBoolean(R.bool.notifications_enabled)) {
			// Check for intent extras. If there are intent extras, then the app
			// was launched via a notification.
			Bundle extras = getIntent().getExtras();

			// No extras means a normal launch, which triggers the check for new notifications.
			// Extras without a non-negative notificationId do nothing.
			if (extras != null) {
				int notificationId = extras.getInt("notificationId", -1);
				int notificationType = extras.getInt("notificationType", -1);

				if (notificationId >= 0) {
					// Launched via notification; mark notification as read
					// unless it is of type 1.
					FlurryEvents.logAppLaunchedViaNotification();
					// The dealer id is a string parsed as a decimal int to build the notification
					// URL.
					String notificationUrl = NotificationUtil.getNotificationUrl(
							Integer.parseInt(mDealer.getId()),
							notificationType);

					// Show the corresponding page via webview.
					showMenuWebView(notificationUrl, UserAgent.MOBILE);

					// Type 1 notifications are left unread; every other type is marked read once
					// shown.
					if (notificationType != 1) {
						markNotificationRead(notificationId);
					}
				}
			} else {
				// Launched normally; check for new notifications
				CheckForNewNotificationsTask checkForNewNotificationsTask = new CheckForNewNotificationsTask(
						this, mAmtvService, mDealer,
						new CheckForNewNotificationsTask.CheckForNotificationsCallback() {

							@Override
							public void onNotificationReceived(
									Notification notification) {
								// Each notification found is offered in a dialog. Choosing it
								// comes back through onNotificationSelected.
								NotificationDialogFragment.newInstance(mDealer,
										notification).show(getFragmentManager(),
										NotificationDialogFragment.TAG);
							}
						});

				// Runs on the thread pool, like the other downloads here.
				checkForNewNotificationsTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Called when the user selects a notification to view.
	 */
	@Override
	public void onNotificationSelected(String notificationUrl,
			Notification notification) {
		// The same path a notification launch takes: show the page with the mobile agent, then
		// mark it read.
		showMenuWebView(notificationUrl, UserAgent.MOBILE);
		markNotificationRead(notification.getId());
	}

	/**
	 * Shows a one-time dialog if the app's version code is newer than the one
	 * stored at the last run.
	 * 
	 * @return Whether or not the one-time message was shown
	 */
	private boolean showOneTimeMessage() {
		boolean oneTimeMessageShown = false;

		// Check if the build displays a one-time message
		if (getResources().getBoolean(R.bool.enable_one_time_message)) {
			// Worked example: stored 5 and manifest 6 shows the message and stores 6, and the next
			// run compares 6 with 6 and shows nothing.
			int versionAtLastRun = PreferencesUtil.getInt(this, "versionAtLastRun");
			
			int versionCode = 0;
			// A package lookup failure leaves versionCode at 0.
			try {
				 versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				// versionCode stays 0
			}
			
			// Only show the message if build version code in the manifest is newer than the one
			// before.
			if (versionCode > versionAtLastRun) {
				OneTimeMessageDialogFragment.newInstance().show(this.getFragmentManager(), OneTimeMessageDialogFragment.TAG);
				
				PreferencesUtil.putInt(this, "versionAtLastRun", versionCode);
				oneTimeMessageShown = true;
			}
		}
		return oneTimeMessageShown;
	}

	private void showBackgroundImage(Drawable backgroundImage) {
		// A null drawable is ignored and the current background stays.
		if (backgroundImage != null) {

			// The pager is emptied and given a single center-cropped image. The root is made
			// visible in case the fallback in onConfigurationChanged hid it.
			mPicsView.removeAllViews();

			List<Drawable> background = new ArrayList<Drawable>();
			background.add(backgroundImage);
			mPicsView.setPics(background, mBackgroundListener, ScaleType.CENTER_CROP, false);
			mPicsView.setVisibility(View.VISIBLE);
			mRootView.setVisibility(View.VISIBLE);

			// for fade in animation
			AnimationUtil.runFadeInAnimationOn(this, mPicsView, null);

			mPicsView.refreshDrawableState();
		}
	}

	private void showEmptyBackground() {
		// Black full-size placeholder carrying the background listener, shown while product
		// pictures load or are swapped.
		mPicsView.removeAllViews();
		ImageView background = new ImageView(this);
		background.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		background.setBackgroundColor(Color.BLACK);
		background.setVisibility(View.VISIBLE);
		background.setOnClickListener(mBackgroundListener);
		mPicsView.addView(background);
		mPicsView.setVisibility(View.VISIBLE);

		// for fade in animation
		AnimationUtil.runFadeInAnimationOn(this, mPicsView, null);

		mPicsView.refreshDrawableState();
	}

	@Override
	public void onBackgroundDownloaded(BitmapDrawable backgroundImage) {
		showBackgroundImage(backgroundImage);
	}

	@Override
	public void onCategoriesDownloaded(Category[] leftCategories,
			Category[] bottomCategories) {
		// Stores both menus, applies the strip margins and builds the left drawer now that
		// categories exist.
		mLeftNavCategories = leftCategories;
		mBottomNavCategories = bottomCategories;
		configureBottomNav();
		buildLeftNav();
	}

	@Override
	public void onProductsDownloaded(SparseArray<Product[]> products) {
		// Replaces the whole map. Later lookups by category id read this instance.
		mProducts = products;
	}

	@Override
	public void onStartupComplete() {
		// Startup is done, so the splash-time spinner goes away.
		dismissProgressDialog();

		// Deep linking from links external to the app takes priority over any
		// of the following checks
		if (!DeepLinkUtil.tryDeepLink(getIntent(), this)) {
			showLeftNav();
		}

		// If it is the first run or we just updated to a newer build show the one-time message, 
		// otherwise show the notifications. Don't show both.
		if (showOneTimeMessage() == false) {
			checkForNotification();
		}
	}

	@Override
	public void onStartupError(MelvaLinException e, int messageResId) {
		dismissProgressDialog();
		// Startup failures use closeApp = true, unlike the other error dialogs here.
		showErrorDialog(e, getString(messageResId), true);
	}

	private void hideVideoView() {
		// Stops playback and hides both the video and its frame, so the next video starts fresh.
		mVideoView.stopPlayback();
		mVideoView.setBackgroundResource(0);
		mVideoView.setVisibility(View.GONE);
		mVideoFrame.setVisibility(View.GONE);
	}

	private void showProductView(Product product, boolean showDescription) {

		// Clean up left and right navigation drawers
		hideLeftNav();
		hideRightNav();

		showBottomProductNav(product, ProductAction.Type.SHOW_PICS);

		// Default view
		showProductPics();

		if (showDescription) {
			showProductDescription();
		}

		// Flags are set last, marking the product screen as active.
		mLastView = LastView.PRODUCT;
		mProductViewEnabled = true;
	}

	/**
	 * Unlike showProductView, the product strip is not rebuilt; the existing strip is shown again.
	 */
	private void restoreProductView() {

		// Clean up left and right navigation drawers
		hideLeftNav();
		hideRightNav();

		restoreBottomProductNav();
		mLastView = LastView.PRODUCT;
		mProductViewEnabled = true;
	}

	private void showLeftNav() {
		// Builds lazily and advances only when the list is not current. A scroll deferred from
		// rotation is applied once the list shows.
		buildLeftNav();
		if (mLeftNavView.getCurrentView() != mLeftNav) {
			mLeftNavView.showNext();
			if (mResetScroll) {
				scrollLeftNav();
			}
		}
		// Menu mode is set even when the drawer was already open.
		mInMenuMode = true;
	}

	private void scrollLeftNav() {
		// Scrolls to the first selected button, or to 0 when none is selected or the adapter is
		// missing. For example, a selected third category scrolls to position 2.
		int selectedCategory = 0;
		if (mLeftNavAdapter != null) {
			for (int i = 0; i < mLeftNavAdapter.getCount(); i++) {
				CategoryButton button = mLeftNavAdapter.getButton(i);

				if (button.isSelected()) {
					selectedCategory = i;
					break;
				}
			}
		}
		mLeftNav.smoothScrollToPosition(selectedCategory);
		mResetScroll = false;
	}

	private void buildLeftNav() {
		// Left nav initialized only once and only if categories are loaded
		if (!mLeftNavBuilt && mLeftNavCategories != null) {
			ButtonFactory buttonFactory = new ButtonFactory();
			CategoryButton[] buttons = buttonFactory.getLeftNavButtons(this,
					mLeftNavCategories);

			mLeftNavAdapter = new LeftNavAdapter(this, buttons);
			mLeftNav.setAdapter(mLeftNavAdapter);

			mLeftNav.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView,
						View childView, int position, long id) {
					// Clear web history on clicking a category from the left nav
					mClearWebViewOnPageFinished = true;

					selectCategory(position);
				}
			});
			mLeftNavBuilt = true;
		}
	}

	@Override
	public boolean selectCategory(String categoryTitle) {
		// Builds the left drawer first so the adapter exists for the position-based select. The
		// first category whose name matches case-insensitively is selected, and false is returned
		// when none matches.
		boolean found = false;
		buildLeftNav();

		// Locate corresponding category
		for (int i = 0; i < mLeftNavCategories.length; i++) {
			Category cat = mLeftNavCategories[i];
			if (cat.getName().equalsIgnoreCase(categoryTitle)) {
				selectCategory(i);

				found = true;
				break;
			}
		}
		return found;
	}

	private void selectCategory(int position) {

		// App indexing for web links
		if (mLeftNavCategories[position].getAction().getType() == CategoryAction.Type.HYPERLINK) {
			Category category = mLeftNavCategories[position];
			AppIndexService.getInstance().startCategoryView(
					MainActivity.this,
					category,
					getString(R.string.app_name) + " - " + category.getName());
		}
		// Any page still loading in the main web view is stopped before the new category acts.
		mLoadProductPicsView = false;
		if (mWebView != null) {
			mWebView.stopLoading();
		}

		// The position indexes both the category array and the adapter, because the adapter
		// buttons were built from that array.
		Category categoryClicked = mLeftNavCategories[position];

		// Mark the selected category and clear all others.
		((CategoryButton) mLeftNavAdapter.getItem(position)).setIsSelected(true);
		deselectAllButOne(mLeftNavAdapter, position);
		mLeftNavAdapter.notifyDataSetChanged();

		FlurryEvents.logCategoryClicked(categoryClicked);

		executeCategoryAction(mLeftNavCategories[position]);
	}

	private void showBottomCategoriesNav(int activeCategoryId) {
		mLoadProductPicsView = false;
		// The strip is rebuilt from new buttons on every call. With no bottom categories, nothing
		// below runs and the strip is not shown.
		mLastView = LastView.MENU;

		if (mBottomNavCategories != null) {
			ButtonFactory buttonFactory = new ButtonFactory();

			CategoryButton[] buttons = null;
			try {
				// If the factory fails, an error dialog is shown and the strip is left empty.
				buttons = buttonFactory.getBottomCategoriesNavButtons(this,
						mBottomNavCategories);
			} catch (MelvaLinException e) {
				dismissProgressDialog();
				showErrorDialog(e, null, false);
			}
			mBottomCategoryNav.removeAllViewsInLayout();

			if (buttons != null) {
				for (final CategoryButton button : buttons) {
					// Only the button whose category id equals activeCategoryId starts selected;
					// -1 selects none.
					if (button.getCategory().getId() == activeCategoryId) {
						button.setIsSelected(true);
					}
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mLoadProductPicsView = false;

							if (mWebView != null) {
								mWebView.stopLoading();
							}

							CategoryButton bottomNavButton = (CategoryButton) v;
							formatBottomNavButton(bottomNavButton);

							// The left drawer's selection follows a bottom click. A negative
							// position means the category is not in the left drawer, so the left
							// selection is untouched.
							int leftNavPosition = mLeftNavAdapter
									.getPosition(bottomNavButton);
							if (leftNavPosition >= 0) {
								// Mark the selected category button and clear all others
								((CategoryButton) mLeftNavAdapter
										.getItem(leftNavPosition))
										.setIsSelected(true);
								deselectAllButOne(mLeftNavAdapter,
										leftNavPosition);
								mLeftNavAdapter.notifyDataSetChanged();
							}

							executeCategoryAction(button.getCategory());
						}
					});
					formatBottomNavButton(button);
					mBottomCategoryNav.addView(button);
				}
			}
			// The moves here, in showBottomProductNav and in hideBottomNav treat the three strips
			// as a cycle of empty, category, product. The current child therefore picks whether
			// showNext or showPrevious reaches the target.
			if (mBottomNavView.getCurrentView() == mBottomEmptyNav) {
				mBottomNavView.showNext();
			} else if (mBottomNavView.getCurrentView() == mBottomProductNav) {
				mBottomNavView.showPrevious();
			}
		}
	}

	private void showMenuWebView(String url, UserAgent userAgent) {
		// Clears every other body view, closes both drawers, shows the category strip and then
		// loads the URL into the main web view.
		if (mWebView != null) {
			hideProduct360WebView();
			hidePics();
			hideVideoView();
			hideLeftNav();
			hideRightNav();
			showBottomCategoriesNav(mActiveCategory != null ? mActiveCategory.getId() : -1);

			mWebView.setVisibility(View.VISIBLE);
			mWebView.getSettings().setJavaScriptEnabled(true);

			// Default value of the user agent string is MOBILE
			String newUserAgentString = UserAgent.MOBILE.toString();
			if (userAgent != null) {
				newUserAgentString = userAgent.toString();
			}

			mWebView.getSettings().setUserAgentString(newUserAgentString);
			mWebView.loadUrl(url);
		}
	}

	public WebView getMenuWebView() {
		return mWebView;
	}

	private void showProductWebView(String url, UserAgent userAgent) {
		if (mWebView != null) {
			hideProduct360WebView();
			hidePics();
			hideVideoView();
			mWebView.setVisibility(View.VISIBLE);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Product pages always clear history once loaded, so Back does not step into pages
			// from an earlier product.
			loadUrl(mWebView, url, userAgent,
					EnumSet.of(WebViewFlags.CLEAR_HISTORY));
		}
	}

	private void showProduct360WebView(String url) {
		if (mWeb360View != null) {
			// reset root background to white before loading the 360 view
			mRootView.setBackgroundColor(Color.WHITE);
			// clear the web view
			mWeb360View.loadUrl(BLANK);
			hideWebView();
			hidePics();
			hideVideoView();
			mWeb360View.setVisibility(View.VISIBLE);
			mWeb360View.getSettings().setJavaScriptEnabled(true);
			mWeb360View.loadUrl(url);
		}
	}

	private void formatBottomNavText(Button button) {
		float textSize = 0;
		// The size comes from a portrait or landscape dimension and is applied in raw pixels. Any
		// other orientation leaves the button's size unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			textSize = (int) getResources().getDimension(
					R.dimen.bottom_category_text_size_portrait);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			textSize = (int) getResources().getDimension(
					R.dimen.bottom_category_text_size_landscape);
		}
		if (textSize > 0) {
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	private void formatBottomNavButton(CategoryButton button) {
		Drawable buttonBackground = null;

		// The first slot never gets a selected style. Slots ONE to THREE use the middle style and
		// FOUR uses the last style, each in a selected variant when the button is selected. A
		// position outside these cases leaves the background null.
		switch (button.getBottomNavPosition()) {
		case ZERO:
			buttonBackground = getResources().getDrawable(
					R.drawable.bottom_nav_button_first);
			break;
		case ONE:
		case TWO:
		case THREE:
			if (button.isSelected()) {
				buttonBackground = getResources().getDrawable(
						R.drawable.bottom_nav_button_middle_selected);
			} else {
				buttonBackground = getResources().getDrawable(
						R.drawable.bottom_nav_button_middle);
			}
			break;
		case FOUR:
			if (button.isSelected()) {
				buttonBackground = getResources().getDrawable(
						R.drawable.bottom_nav_button_last_selected);
			} else {
				buttonBackground = getResources().getDrawable(
						R.drawable.bottom_nav_button_last);
			}
			break;
		}

		button.setTextColor(getResources().getColor(R.color.white));
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setBackground(buttonBackground);
		button.setSingleLine();
		button.setEllipsize(TruncateAt.END);
		// A weight of 1 gives every button in the strip an equal share of the width.
		LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		button.setLayoutParams(params);
		formatBottomNavText(button);

		// Remembered so rotation can restyle the category strip.
		mLastCategoryNavButton = button;
	}

	private void formatBottomNavButtons(ProductButton[] buttons) {
		if (buttons != null) {
			int count = buttons.length;
			for (int i = 0; i < count; i++) {
				ProductButton button = buttons[i];
				Drawable buttonBackground;
				// Styling is by index. For example, four buttons give 0 the first style, 1 and 2
				// the middle style and 3 the last style, and a single button gets the first style.
				if (i == 0) {
					buttonBackground = getResources().getDrawable(
							R.drawable.bottom_nav_button_first);
				} else if ((i == count - 1)) {
					if (button.isSelected()) {
						buttonBackground = getResources().getDrawable(
								R.drawable.bottom_nav_button_last_selected);
					} else {
						buttonBackground = getResources().getDrawable(
								R.drawable.bottom_nav_button_last);
					}
				} else {
					if (button.isSelected()) {
						buttonBackground = getResources()
								.getDrawable(
										R.drawable.bottom_nav_button_middle_selected);
					} else {
						buttonBackground = getResources().getDrawable(
								R.drawable.bottom_nav_button_middle);
					}
				}
				button.setTextColor(getResources().getColor(R.color.white));
				formatBottomNavText(button);
				button.setTypeface(Typeface.DEFAULT_BOLD);
				button.setSingleLine();
				button.setEllipsize(TruncateAt.END);
				button.setBackground(buttonBackground);
				LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				button.setLayoutParams(params);

				mLastProductNavButtons = buttons;
			}
		}
	}

	private void showBottomProductNav(Product product, ProductAction.Type mode) {
		ButtonFactory buttonFactory = new ButtonFactory();
		final ProductButton[] buttons = buttonFactory.getBottomNavButtons(
				this, product);
		mLastView = LastView.PRODUCT;

		// The strip view is looked up again before being cleared and refilled with this product's
		// buttons.
		mBottomProductNav = ((LinearLayout) findViewById(R.id.bottom_product_nav_id));
		mBottomProductNav.removeAllViewsInLayout();

		if (buttons != null) {
			for (ProductButton button : buttons) {
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mLoadProductPicsView = false;

						if (mWebView != null) {
							mWebView.stopLoading();
						}
						if (mWeb360View != null) {
							mWeb360View.stopLoading();
						}
						ProductButton button = (ProductButton) v;
						ProductAction action = button.getProductAction();
						// Do not update the selected state if the menu item was clicked
						if (action.getType() != ProductAction.Type.SHOW_MENU) {
							updateSelectedState(buttons, button);
						}
						// Each action closes the description overlay before switching the body.
						hideProductDescription();
						switch (action.getType()) {
						case SHOW_MENU:
							showMainMenu(true);
							break;
						case SHOW_PICS:
							mLoadProductPicsView = true;
							showProductPics();
							break;
						case SHOW_VIDEO:
							showProductVideo();
							break;
						case SHOW_360:
							showProduct360();
							break;
						case SHOW_MORE:
							showProductMore();
							break;
						}
					}

					// Exactly the clicked button becomes selected, then the whole strip is
					// restyled so the highlights move.
					private void updateSelectedState(
							final ProductButton[] buttons, ProductButton button) {
						for (ProductButton tmpButton : buttons) {
							if (tmpButton == button) {
								tmpButton.setIsSelected(true);
							} else {
								tmpButton.setIsSelected(false);
							}
						}
						formatBottomNavButtons(buttons);
					}
				});
				// The button whose action matches the requested mode starts selected, for example
				// SHOW_PICS from showProductView.
				if (button.getProductAction().getType() == mode) {
					button.setIsSelected(true);
				}
				formatBottomNavButtons(buttons);
				mBottomProductNav.addView(button);
			}
		}
		// Moves from the empty or category strip to the product strip using the same cycle as
		// showBottomCategoriesNav.
		if (mBottomNavView.getCurrentView() == mBottomEmptyNav) {
			mBottomNavView.showPrevious();
		} else if (mBottomNavView.getCurrentView() == mBottomCategoryNav) {
			mBottomNavView.showNext();
		}
	}

	private void showProductMore() {
		mLoadProductPicsView = false;
		FlurryEvents.logProductMoreClicked(mActiveProduct);
		// The product's action string is used as the URL, loaded with the product's own user
		// agent.
		showProductWebView(mActiveProduct.getAction().toString(),
				mActiveProduct.getUserAgent());
	}

	private void showProduct360() {
		// The spinner stays up until the 360 view's progress callback sees the page complete.
		showProgressDialog();
		mLoadProductPicsView = false;
		FlurryEvents.logProduct360Clicked(mActiveProduct);
		String url = mAmtvService
				.getProduct360Url(this, mActiveProduct);
		showProduct360WebView(url);
	}

	private void showRightNav() {
		// If the drawer is already open, it is closed first. After 600 ms it is rebuilt for the
		// current category and reopened, otherwise it is built and opened at once.
		if (mRightNavView.getCurrentView() == mRightNav) {
			mRightNavView.showNext();

			// Rebuild and reopen the right nav after a delay once it has
			// been closed
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					buildRightNav();
					restoreRightNav();
				}
			}, SHOW_RIGHT_DRAWER_TIME);
		} else {
			buildRightNav();
			restoreRightNav();
		}
	}

	private void restoreRightNav() {
		// Advances the animator to open the right drawer and enters menu mode, without checking
		// the current child.
		mRightNavView.showNext();
		mInMenuMode = true;
	}

	public void showProgressDialog() {
		if (mProgressIndicator != null) {
			// Brought to the front so the spinner draws above the body views.
			mProgressIndicator.bringToFront();
			mProgressIndicator.setVisibility(View.VISIBLE);
		}
	}

	private void dismissProgressDialog() {
		if (mProgressIndicator != null) {
			mProgressIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the existing product strip again without rebuilding its buttons.
	 */
	private void restoreBottomProductNav() {
		if (mBottomNavView != null) {
			if (mBottomNavView.getCurrentView() == mBottomEmptyNav) {
				mBottomNavView.showPrevious();
			} else if (mBottomNavView.getCurrentView() == mBottomCategoryNav) {
				mBottomNavView.showNext();
			}
		}
	}

	/**
	 * Clear all the selection in the {@link BaseAdapter} except for a
	 * particular position.
	 * 
	 * @param navAdapter
	 *            the adapter whose selection needs to be cleared
	 * @param position
	 *            the position which needs to be selected
	 */
	private void deselectAllButOne(BaseAdapter navAdapter, int position) {
		int count = navAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Items are cast to CustomButton. The caller marks the kept position as selected
			// itself.
			if (i != position) {
				((CustomButton) navAdapter.getItem(i)).setIsSelected(false);
			}
		}
	}

	private void showErrorDialog(MelvaLinException exception, String message, boolean closeApp) {
		// The explicit message wins, then the exception's message, and otherwise the dialog gets
		// an empty string.
		String msg = "";
		if (message != null) {
			msg = message;
		} else if (exception != null) {
			msg = exception.getMessage();
		}
		ErrorDialogFragment.newInstance(msg, closeApp)
		.show(getFragmentManager(), ErrorDialogFragment.TAG);
	}

	private void executeCategoryAction(Category category) {
		mLoadProductPicsView = false;

		// Acts only on a category other than the active one, so tapping the active category again
		// does nothing.
		if ((category != null) && (mActiveCategory != category)) {
			// Category id 0 runs its action but never becomes the active category.
			if (category.getId() != 0) {
				mActiveCategory = category;
			}
			CategoryAction action = category.getAction();
			if (mWebView != null) {
				mWebView.stopLoading();
			}

			if (action != null) {
				switch (action.getType()) {
				// MENU opens the left drawer and hides the strip. PRODUCT opens both drawers.
				// HYPERLINK loads the target page. PHONE asks before calling. A null action does
				// nothing.
				case MENU:
					showLeftNav();
					hideBottomNav();
					break;
				case PRODUCT:
					// Allow right nav to load even when productNav is not
					// visible
					if (mRightNavView != null) {
						showLeftNav();
						showRightNav();
					}
					break;
				case HYPERLINK:
					showMenuWebView(action.getTarget(), action.getUserAgent());
					break;
				case PHONE:
					CallPromptDialogFragment.newInstance(category.getName(),
							action.getTarget()).show(getFragmentManager(),
							CallPromptDialogFragment.TAG);
					break;
				default:
					break;
				}
			}
		}
	}

	private void hideLeftNav() {
		// Acts only when the drawer is open, and leaves menu mode.
		if (mLeftNavView.getCurrentView() == mLeftNav) {
			mLeftNavView.showPrevious();
			mInMenuMode = false;
		}
	}

	private void buildRightNav() {

		final ButtonFactory buttonFactory = new ButtonFactory();
		Product[] currentProducts = null;
		// Uses the active category's products if the map has them. Otherwise it falls back to the
		// first map entry, which has the lowest category id since SparseArray keeps keys sorted.
		if (mActiveCategory != null
				&& mProducts.get(mActiveCategory.getId()) != null) {
			currentProducts = mProducts.get(mActiveCategory.getId());
		} else {
			// If product menu is requested on left nav, choose the default
			// product category
			currentProducts = mProducts.valueAt(0);
		}

		// The active product is passed so the factory can mark it in the new list.
		final ProductButton[] buttons = buttonFactory.getRightNavButtons(this,
				currentProducts, mActiveProduct);

		mRightNavAdapter = new RightNavAdapter(this, buttons);
		mRightNav.setAdapter(mRightNavAdapter);

		mRightNav.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				// A click selects by position, which matches the product array the buttons were
				// built from.
				selectProduct(position);
			}
		});
	}

	@Override
	public boolean loadGenericWebPage(Uri uri) {
		// Check if the uri is the same as one of the left nav items
		for (Category cat : mLeftNavCategories) {
			if (cat.getAction().getType() == CategoryAction.Type.HYPERLINK
					&& cat.getAction().getTarget()
							.equalsIgnoreCase(uri.toString())) {
				selectCategory(cat.getName());
				return true;
			}
		}
		
		// Otherwise the first left category becomes active so the category strip has a selection,
		// and the URL is shown with the mobile agent.
		mActiveCategory = mLeftNavCategories[0];
		showMenuWebView(uri.toString(), UserAgent.MOBILE);
		
		// Return true because we load the page regardless
		return true;
	}

	@Override
	public boolean selectProduct(String productTitle) {
		boolean found = false;
		// The right drawer is rebuilt first so adapter positions match this category's products.
		// The first case-insensitive name match is selected, and false is returned when none
		// matches.
		buildRightNav();

		Product[] currentProducts = mProducts.get(mActiveCategory.getId());

		// Locate corresponding product
		for (int i = 0; i < currentProducts.length; i++) {
			Product prod = currentProducts[i];
			if (prod.getName().equalsIgnoreCase(productTitle)) {
				selectProduct(i);
				found = true;
				break;
			}
		}
		return found;
	}

	private void selectProduct(int position) {
		// We will assume that the category at mActiveCategory is currently
		// loaded into the left nav
		Product product = mProducts.get(mActiveCategory.getId())[position];

		// Report the product view for app indexing.
		String title = getString(R.string.app_name) + " - "
				+ mActiveCategory.getName() + " " + product.getName();
		// The product view is reported to app indexing, titled "<app name> - <category>
		// <product>".
		AppIndexService.getInstance().startProductView(this, mActiveCategory,
				mProducts.get(mActiveCategory.getId())[position], title);
		mLoadProductPicsView = false;
		if (mWebView != null) {
			mWebView.stopLoading();
		}

		// Allow the user to navigate to the previous product view if the
		// product clicked is the same as the product being viewed.
		if (mProductViewEnabled && mActiveProduct == product) {
			hideLeftNav();
			hideRightNav();
			restoreBottomProductNav();
			mProductViewEnabled = true;
		} else {
			// A different product becomes active, gets the only selected row in the right drawer
			// and is shown with its description.
			mActiveProduct = product;

			ProductButton button = (ProductButton) mRightNavAdapter
					.getItem(position);

			// Mark the selected product and clear all others
			button.setIsSelected(true);
			deselectAllButOne(mRightNavAdapter, position);
			mRightNavAdapter.notifyDataSetChanged();

			FlurryEvents.logProductClicked(mActiveProduct);
			showProductView(mActiveProduct, true);
		}
	}

	private void hideRightNav() {
		// Acts only when the drawer is open, and leaves menu mode.
		if (mRightNavView.getCurrentView() == mRightNav) {
			mRightNavView.showPrevious();
			mInMenuMode = false;
		}
	}

	private void showProductVideo() {
		FlurryEvents.logProductVideoClicked(mActiveProduct);
		showProgressDialog();
		hidePics();
		hideWebView();
		hideProduct360WebView();
		// While the product screen is off, a tap on the frame closes the drawers, restores the
		// strip with SHOW_VIDEO selected and resumes playback. Afterwards, taps toggle between
		// pause and play.
		mVideoFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mProductViewEnabled) {
					// Clean up any navigation drawers
					hideLeftNav();
					hideRightNav();

					showBottomProductNav(mActiveProduct,
							ProductAction.Type.SHOW_VIDEO);
					mVideoView.start();
					mProductViewEnabled = true;
				} else if (mVideoView.isPlaying()) {
					mVideoView.pause();
				} else {
					mVideoView.start();
				}
			}
		});
		mVideoView.setClickable(true);
		String url = mAmtvService.getProductVideoUrl(
				this, mActiveProduct);
		// Playback is requested right away, and the spinner stays until the player is prepared or
		// reports an error.
		mVideoView.setVideoURI(Uri.parse(url));
		mVideoView.requestFocus();
		mVideoView.start();
		// Returning false lets VideoView's own error handling run after the spinner is hidden.
		mVideoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				dismissProgressDialog();
				return false;
			}
		});

		mVideoFrame.setVisibility(View.VISIBLE);
		mVideoView.setVisibility(View.VISIBLE);
		showProgressDialog();
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaPlayer) {
				dismissProgressDialog();
			}
		});
	}

	private void hidePics() {
		// The pager is emptied and taken out of the root. ensureViewExists adds it back when
		// pictures are shown again.
		mPicsView.removeAllViews();
		mRootView.removeView(mPicsView);
	}

	private void hideWebView() {
		if (mWebView != null) {
			// Stop web view before changing visibility
			mWebView.stopLoading();
			mWebView.setVisibility(View.INVISIBLE);
		}
	}

	private void hideProduct360WebView() {
		if (mWeb360View != null) {
			// Stop web view before changing visibility
			mWeb360View.stopLoading();
			// Clear the web page
			mWeb360View.loadUrl(BLANK);
			mWeb360View.setVisibility(View.GONE);
		}
	}

	private void showProductPics() {
		mLoadProductPicsView = true;
		// A black root and placeholder are shown while the other body views are cleared.
		mRootView.setBackgroundColor(Color.BLACK);
		FlurryEvents.logProductPicsClicked(mActiveProduct);
		showEmptyBackground();
		hideProduct360WebView();
		hideVideoView();
		hideWebView();

		// Uncached pictures are downloaded first. The success callback calls this method again,
		// which then finds them cached and shows them.
		if (!mActiveProduct.picsCached()) {
			showProgressDialog();
			mDownloadProductPicsTask = new DownloadProductPicsTask(
					this,
					mActiveProduct,
					mLoadProductPicsView,
					new DownloadProductPicsTask.onProductPicsDownloadedListener() {

						@Override
						public void onProductPicsDownloaded() {
							showProductPics();
						}

						@Override
						public void onProductPicsDownloadError(
								MelvaLinException exception) {
							dismissProgressDialog();
							showErrorDialog(
									exception,
									getString(R.string.error_loading_product_pics),
									false);
						}
					});

			mDownloadProductPicsTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			if (mLoadProductPicsView) {
				// Cached pictures go into a re-attached pager from the first page with a fade in.
				// If the pictures are missing, an error dialog is shown instead.
				Drawable[] pics = mActiveProduct.getPics(this);
				if (pics != null) {
					ensureViewExists(mPicsView);

					mPicsView.removeAllViews();

					// Re-add pics
					mPicsView.setPics(pics, mBackgroundListener);
					mPicsView.scrollTo(0, 0);
					dismissProgressDialog();

					// for fade in animation
					AnimationUtil.runFadeInAnimationOn(this, mPicsView, null);
				} else {
					dismissProgressDialog();
					showErrorDialog(null,
							getString(R.string.error_loading_product_pics),
							false);
				}
			}
		}
	}

	private void showProductDescription() {
		// A null or empty description leaves the overlay closed.
		if (mActiveProduct != null && mActiveProduct.getDescription() != null
				&& mActiveProduct.getDescription().length() > 0) {
			if (mProductDescriptionView.getCurrentView() != mProductDescriptionWrapper) {
				mProductDescriptionView.showPrevious();
			}

			// The description web view is set up once, with a transparent background and a client
			// that routes links out of the app.
			if (mProductDescriptionWebView == null) {
				mProductDescriptionWebView = (WebView) findViewById(R.id.product_description_webview);
				mProductDescriptionWebView.setBackgroundColor(0);
				mProductDescriptionWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						Intent i;
						// tel: opens the dialer. mailto: opens a send chooser with the address
						// after the 7-character "mailto:" prefix. Any other URL opens in an
						// external viewer. Returning true keeps the description view from loading
						// the link itself.
						if (url.startsWith("tel:")) {
							i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(i);
						} else if (url.startsWith("mailto:")) {
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_EMAIL,
									new String[] { url.substring(7) });
							startActivity(Intent.createChooser(i, "Send mail..."));
						} else {
							i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(i);
						}

						return true;
					}
				});
			}

			ImageView closeButton = (ImageView) findViewById(R.id.btn_close);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideProductDescription();
				}
			});

			// The description is inserted into this page via String.format, with links styled
			// black.
			String html = "<html><head><style type=\"text/css\">a { color: #000; }</style></head><body>%s</body></html>";
			mProductDescriptionWebView.scrollTo(0, 0);
			mProductDescriptionWebView.loadDataWithBaseURL(null, String.format(
					html, mActiveProduct.getDescription()), "text/html",
					"utf-8", null);
			mProductDescriptionWebView.clearFocus();
		}
	}

	private void hideProductDescription() {
		// Closes the overlay only when it is the current child.
		if (mProductDescriptionView.getCurrentView() == mProductDescriptionWrapper) {
			mProductDescriptionView.showPrevious();
		}
	}

	/**
	 * Adds the view back to the root layout at the bottom of the stack if it
	 * has been removed.
	 */
	private void ensureViewExists(View view) {
		// addView throws if the view already has a parent, so the exception only means it is still
		// attached. Index 0 keeps it beneath the other root children.
		try {
			mRootView.addView(view, 0);
		} catch (Exception ignored) { // thrown if the view is already
										// attached
		}
	}

	private void hideBottomNav() {
		// Moves from either strip to the empty strip using the same cycle as the show methods.
		if (mBottomNavView.getCurrentView() == mBottomProductNav) {
			mBottomNavView.showNext();
		} else if (mBottomNavView.getCurrentView() == mBottomCategoryNav) {
			mBottomNavView.showPrevious();
		}
	}

	private void showMainMenu(boolean includeRightNav) {
		// Playing video is paused before the menus cover it.
		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.pause();
		}
		showLeftNav();
		// Reopens the right drawer without rebuilding it, used when Back leaves a product strip.
		if (includeRightNav) {
			restoreRightNav();
		}
		hideBottomNav();
		// Leaves product mode so a background tap can bring the product strip back later.
		mProductViewEnabled = false;
	}
}
