package com.melvalin.anim;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;

/**
 * A modified {@link android.graphics.drawable.AnimationDrawable} that allows
 * running a function once the animation completes
 * 
 */
public class CustomAnimationDrawable extends AnimationDrawable {
	
	private int mCurrentFrame;
	private Runnable mCallback;
	
	
	@Override
	public void run() {
		super.run();
		
		// Counts advances since the last stop. On reaching the last index (e.g. 3 of 4 frames),
		// the callback runs after that frame's duration.
		mCurrentFrame++;
		if(mCurrentFrame == getNumberOfFrames() - 1 && mCallback != null) {
			scheduleSelf(mCallback, SystemClock.uptimeMillis() + 
					getDuration(mCurrentFrame));
		}
	}
	
	@Override
	public void stop() {
		super.stop();
		
		// Reset so the next play counts from zero.
		mCurrentFrame = 0;
	}
	
	/**
	 * Sets a runnable to run once the animation completes
	 * 
	 * @param callback Runnable to run
	 */
	public void setOnFinishCallback(Runnable callback) {
		mCallback = callback;
	}
	
	/**
	 * Return the callback set to run once the animation completes
	 * 
	 * @return Runnable
	 */
	public Runnable getOnFinishCallback() {
		return mCallback;
	}

}
