/*
 * onDown claims every touch so that the detector keeps delivering the gesture, and a single tap
 * calls onTapUpInside. A fling calls one of the two swipe methods only when it is fast enough
 * horizontally, travels far enough and stays close to horizontal.
 */
package it.zalvanex.bikeplus.util.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns taps and horizontal flings into the calls of a BikePlusGestureInterface.
 */
public class BikePlusGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Thresholds in pixels: at least 120 px of horizontal travel, at most 250 px of vertical
     * drift, and at least 200 px/s of horizontal speed.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private BikePlusGestureInterface gestureInterface;

    public BikePlusGestureListener(BikePlusGestureInterface gestureInterface) {
        this.gestureInterface = gestureInterface;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        gestureInterface.onTapUpInside();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A null start event is rejected before use. For example, a fling from x=500 to x=300 with
        // 40 px of drift at -800 px/s passes this check and becomes a right-to-left swipe.
        if (e1 == null || Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
            return false;
        }
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
            gestureInterface.swipeFromRightToLeft();
            return true;
        }
        if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
            gestureInterface.swipeFromLeftToRight();
            return true;
        }
        // A fling that is fast and straight but shorter than 120 px in either direction is not
        // consumed.
        return false;
    }
}
