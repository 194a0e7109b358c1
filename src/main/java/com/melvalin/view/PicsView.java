package com.melvalin.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvalin.R;
import com.melvalin.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PicsView extends HorizontalScrollView {

	// LOG_TAG for the class
	private static final String LOG_TAG = PicsView.class.getName();

	// The following private members are used for gesture detection
	private GestureDetector mGestureDetector;
	// The minumum threshold for category scrolling.
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	private List<Drawable> mPics = null;

	// The active feature
	private int mActiveFeature = 0;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PicsView(Context context) {

		super(context);
		reset();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public PicsView(Context context, AttributeSet attrs) {

		super(context, attrs);

		// Reset so we don't restore to stale state
		reset();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public PicsView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		// Reset so we don't restore to stale state
		reset();
	}

	public void setPics(Drawable[] pics, OnClickListener backgroundListener) {

		reset();

		List<Drawable> picsList = new ArrayList<Drawable>();

		picsList.addAll(Arrays.asList(pics));

		ImageView.ScaleType scaleType = null;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			scaleType = ImageView.ScaleType.FIT_CENTER;
		} else {
			scaleType = ImageView.ScaleType.CENTER_CROP;
		}

		setPics(picsList, backgroundListener, scaleType, false);
	}

	@Override
	public void removeAllViews() {

		if (getChildCount() > 0) {

			View child = getChildAt(0);

			if (child instanceof LinearLayout) {

				LinearLayout internalWrapper = (LinearLayout) child;

				int internalWrapperCount = internalWrapper.getChildCount();

				for (int i = 0; i < internalWrapperCount; i++) {
					View internalWrapperChild = internalWrapper.getChildAt(i);

					if (internalWrapperChild instanceof ImageView) {
						Drawable drawable = ((ImageView) internalWrapperChild).getDrawable();

						if (drawable instanceof BitmapDrawable) {
							// Note, it is safe to recycle a bitmap, as long as
							// you know that you're not going to use it again.
							Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
							if (bitmap != null && !bitmap.isRecycled()) {
								bitmap.recycle();
							}
						}
					}
				}
			}
		}

		super.removeAllViews();
	}

	/**
	 * This method loads the pictures dynamically.
	 * 
	 * @param pics
	 *            The pictures to be loaded.
	 * @param backgroundListener
	 * @param scaleType
	 * @param navConstrain
	 */
	public void setPics(List<Drawable> pics, OnClickListener backgroundListener,
			ImageView.ScaleType scaleType, boolean navConstrain) {

		reset();

		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		int width = metrics.widthPixels;

		if (pics != null) {

			// Creates the internal pictures wrapper layout.
			LinearLayout internalWrapper = new LinearLayout(getContext());
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);

			internalWrapper.setLayoutParams(new LayoutParams(width,
					LayoutParams.FILL_PARENT));

			// Remove all views from the scroll view
			removeAllViews();

			// Add the internal wrapper.
			addView(internalWrapper);

			mPics = pics;

			for (int i = 0; i < pics.size(); i++) {
				int sideNavWidth = (int) getResources().getDimension(
						R.dimen.side_nav_width);

				ImageView imageView = new ImageView(getContext());
				LayoutParams params = new LayoutParams(width,
						LayoutParams.FILL_PARENT);
				imageView.setLayoutParams(params);

				if (navConstrain) {
					imageView.setPadding(sideNavWidth, 0, sideNavWidth, 0);
				}

				imageView.setScaleType(scaleType);

				Drawable image = pics.get(i);

				imageView.setImageDrawable(image);
				imageView.setOnClickListener(backgroundListener);
				internalWrapper.addView(imageView);
			}

			// Setup a swipe gesture detecter
			OnTouchListener onTouchListener = new OnTouchListener() {

				/**
				 * This method determines if an event has been handled.
				 */
				@Override
				public boolean onTouch(View view, MotionEvent event) {

					boolean handled = mGestureDetector.onTouchEvent(event);

					if (handled == false) {

						if (event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_CANCEL) {

							int scrollX = getScrollX();
							// Gets the item width from the view.
							int itemWidth = view.getMeasuredWidth();
							mActiveFeature = ((scrollX + (itemWidth / 2)) / itemWidth);
							// Calculates the scroll location.
							int scrollTo = mActiveFeature * itemWidth;
							smoothScrollTo(scrollTo, 0);
							handled = true;
						}
					}

					return handled;
				}
			};

			setOnTouchListener(onTouchListener);

			// Create the gesture detector
			mGestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
		}
	}

	public int getActiveFeature() {
		return mActiveFeature;
	}

	public void setActiveFeature(int activeFeature) {
		this.mActiveFeature = activeFeature;
	}

	/**
	 * Resets the active feature back to the first picture.
	 */
	public void reset() {
		mActiveFeature = 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		restoreView();
	}

	/**
	 * Refreshes the view from the cached position
	 */
	public void restoreView() {
		post(new Runnable() {

			@Override
			public void run() {
				// Gets the item width from the view.
				int itemWidth = getMeasuredWidth();

				// Calculates the scroll location.
				scrollTo(mActiveFeature * itemWidth, 0);
			}
		});
	}

	/**
	 * This class is used to determine if a horizontal scroll was performed.
	 * 
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * This method is overriden from the super class to handle a fling event
		 * such that horizontal flings move to the next or previous picture.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean handled = true;

			try {

				Logger.logDebug(LOG_TAG, "velocityX: " + velocityX + ", velocityY: " + velocityY);

				if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					if (velocityX < 0) {

						// Get the measured width
						int itemWidth = getMeasuredWidth();

						// Increment the active feature.
						mActiveFeature = (mActiveFeature < (mPics.size() - 1)) ? mActiveFeature + 1
								: mPics.size() - 1;

						// Scroll to that feature.
						int scrollTo = mActiveFeature * itemWidth;

						// Perform the scroll.
						smoothScrollTo(scrollTo, 0);

					} else if (velocityX > 0) {

						// Get the measured width
						int itemWidth = getMeasuredWidth();

						// Decrement the active feature.
						mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;

						// Scroll to that feature.
						int scrollTo = mActiveFeature * itemWidth;

						// Perform the scroll.
						smoothScrollTo(scrollTo, 0);
					}
				} else {
					handled = false;
				}

			} catch (Exception e) {
				Log.e("Fling", "There was an error processing the Fling event:" + e);
				handled = false;
			}

			return handled;
		}

	}

}
