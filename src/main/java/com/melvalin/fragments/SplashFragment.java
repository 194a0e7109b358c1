/*
 * Builds a full-screen ImageView on a black background and plays the splash animation drawable
 * from AnimationUtil in it. When that drawable reports it has finished, the view fades out with
 * the fade_out animation and the fragment removes itself. Control runs from onCreateView to the
 * finish callback to the fade listener's onAnimationEnd.
 */
package com.melvalin.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.melvalin.R;
import com.melvalin.anim.AnimationUtil;
import com.melvalin.anim.CustomAnimationDrawable;

/**
 * Plays the splash animation over the main screen, then fades out and removes itself.
 */
public class SplashFragment extends Fragment {

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ImageView splashView = new ImageView(getActivity());
        splashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        splashView.setBackgroundResource(R.color.black);

        CustomAnimationDrawable splash = AnimationUtil.getSplashAnimation(getActivity());
        splash.setOnFinishCallback(new Runnable() {
            @Override
            public void run() {
                // The finish callback can run after the fragment has been removed or its activity
                // is gone; isAdded stops getActivity from being used then.
                if (isAdded()) {
                    AnimationUtil.runFadeOutAnimationOn(getActivity(), splashView, R.anim.fade_out,
                            new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // no op
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                    // no op
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Checked again because the fade also takes time.
                                    // commitAllowingStateLoss is used because the removal may come
                                    // after the activity has saved its state, where a plain commit
                                    // throws IllegalStateException.
                                    if (isAdded()) {
                                        getFragmentManager().beginTransaction().remove(SplashFragment.this)
                                                .commitAllowingStateLoss();
                                    }
                                }
                            });
                }
            }
        });
        splashView.setImageDrawable(splash);
        splash.start();
        return splashView;
    }
}
