/*
 * Feeds every touch event into a GestureDetector whose callbacks classify the gesture and call
 * empty hook methods that subclasses override; the listener reports the event consumed whenever
 * the detector does.
 */
package com.telrelor.lockscreen;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns flings into onSwipeRight, onSwipeLeft and onSwipeUp, and a single tap
 * into onClicked. Subclasses override the ones they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report taps and
                // flings for this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClicked();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The larger axis of travel decides the direction: a mostly horizontal fling is
                // left or right, and a mostly vertical one can only be up.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) return false;
                    if (dx > 0) onSwipeRight();
                    else onSwipeLeft();
                    return true;
                }
                // dy grows downward, so -dy is upward travel; a downward fling, or one under 100
                // pixels or 100 pixels per second, is ignored, so dy = -150 passes while dy = 150
                // is dropped.
                if (-dy < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) return false;
                onSwipeUp();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onClicked() {
    }
}
