package com.melvalin.anim;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melvalin.R;

/**
 * A class with static helper functions to do fade animations. Pick a View, run
 * the associated function to loads an animation and execute it on the given
 * View. Optionally add an animationListener function to this method call to
 * kick off a function once the animation completes.
 * 
 */
public class AnimationUtil {
	
	/**
	 * Loads a fade in animation and runs it on the given view
	 * 
	 * @param view The view to fade in
	 * @param animationListener A listener for the animation
	 */
	public static Animation runFadeInAnimationOn(Context context,
			View view, Animation.AnimationListener animationListener) {

		Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		fadeIn.setAnimationListener(animationListener);
		view.startAnimation(fadeIn);
		return fadeIn;
	}
	
	/**
	 * Loads a fade out animation and runs it on the given view
	 * 
	 * @param view The view to fade out
	 * @return The animation
	 */
	public static Animation runFadeOutAnimationOn(Context context, View view) {
		return runFadeOutAnimationOn(context, view, R.anim.fade_out, null);
	}
	
	/**
	 * Loads a fade out animation and runs it on the given view
	 * 
	 * @param view The view to fade out
	 * @param resId The id of the animation resource to load. If this resource
	 * 				is invalid the default fade out animation is used.
	 * @param animationListener The listener to run once the animation completes
	 * @return The animation
	 */
	public static Animation runFadeOutAnimationOn(Context context, View view,
			int resId, Animation.AnimationListener animationListener) {
		
		Animation fadeOut = null;
		try {
			fadeOut = AnimationUtils.loadAnimation(context, resId);
		} catch (Exception e){
			fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		}
		
		if (animationListener != null) {
			fadeOut.setAnimationListener(animationListener);
		}
		view.startAnimation(fadeOut);
		return fadeOut;
	}

	/**
	 * Loads the given animation and runs it on the given view
	 * 
	 * @param view The view to fade out
	 * @param id The id of the animation resource to load
	 * @return The animation
	 */
	public static Animation runFadeOutAnimationOn(Context context,
			View view, int id) {

		Animation fadeOut = AnimationUtils.loadAnimation(context, id);
		view.startAnimation(fadeOut);
		return fadeOut;
	}

	/**
	 * Loads the splash animation
	 * 
	 * @see CustomAnimationDrawable
	 * 
	 * @param context The context
	 * @return a CustomAnimationDrawable
	 */
	public static CustomAnimationDrawable getSplashAnimation(Context context) {
		Resources res = context.getResources();
		CustomAnimationDrawable drawable = new CustomAnimationDrawable();
		drawable.addFrame(res.getDrawable(R.drawable.splash_6), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_7), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_8), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_9), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_10), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_11), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_12), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_13), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_14), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_15), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_16), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_17), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_18), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_19), 1000);
		drawable.addFrame(res.getDrawable(R.drawable.splash_18), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_17), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_16), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_15), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_14), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_13), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_12), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_11), 50);
		drawable.addFrame(res.getDrawable(R.drawable.splash_10), 50);
		
		return drawable;
	}
}
