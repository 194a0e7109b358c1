/*
 * assistActivity adds a layout listener to the first child of the content frame, so it must run
 * after setContentView. On each layout pass, the listener shrinks that child to the visible part
 * of the window when the keyboard is up.
 */
package com.melvalin.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Resizes an activity's content to the visible part of its window while the soft keyboard shows.
 */
public class ResizeUtil {

    public static void assistActivity(Activity activity) {
        ViewGroup contentFrame = (ViewGroup) activity.findViewById(android.R.id.content);
        final View content = contentFrame.getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                content.getWindowVisibleDisplayFrame(visibleFrame);
                int visibleHeight = visibleFrame.bottom - visibleFrame.top;
                // With a root of 1920 and a visible height of 1100, the difference of 820 exceeds
                // 480, so the child gets a height of 1100; a visible height of 1800 leaves 120 and
                // restores MATCH_PARENT.
                int fullHeight = content.getRootView().getHeight();

                // the keyboard takes more than a quarter of the window
                int height = fullHeight - visibleHeight > fullHeight / 4
                        ? visibleHeight : ViewGroup.LayoutParams.MATCH_PARENT;
                ViewGroup.LayoutParams params = content.getLayoutParams();
                // requestLayout triggers another global layout, so changing the height only when
                // it differs keeps the listener from looping.
                if (params.height != height) {
                    params.height = height;
                    content.requestLayout();
                }
            }
        });
    }
}
