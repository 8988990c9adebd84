/*
 * Checks that BikePlusGestureListener turns flings and single taps into calls on its
 * BikePlusGestureInterface: an anonymous interface records each callback's name in calls, the
 * tests call onFling and onSingleTapUp directly with events built by at, then assert the recorded
 * order or a false return.
 */
package it.zalvanex.bikeplus.util.gestures;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BikePlusGestureListenerTest {

    private final List<String> calls = new ArrayList<String>();

    private final BikePlusGestureListener listener = new BikePlusGestureListener(new BikePlusGestureInterface() {
        public void onTapUpInside() { calls.add("tap"); }
        public void swipeFromLeftToRight() { calls.add("leftToRight"); }
        public void swipeFromRightToLeft() { calls.add("rightToLeft"); }
    });

    /**
     * MotionEvent.obtain needs the Android classes Robolectric supplies; only the position varies
     * here, while time and action stay fixed.
     */
    private static MotionEvent at(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
    }

    @Test
    public void swipesEachWayAndTapReachTheInterface() {
        listener.onFling(at(400, 100), at(50, 110), -1500, 0);
        listener.onFling(at(50, 100), at(400, 90), 1500, 0);
        listener.onSingleTapUp(at(200, 100));
        assertEquals("[rightToLeft, leftToRight, tap]", calls.toString());
    }

    @Test
    public void shortOrVerticalFlingsAreNoSwipe() {
        // From (100,100) to (60,100) is only 40 pixels left, and the next fling moves 300 across
        // but 400 down, so both must return false and record nothing.
        assertFalse(listener.onFling(at(100, 100), at(60, 100), -1500, 0));
        assertFalse(listener.onFling(at(100, 0), at(400, 400), 1500, 1500));
        assertEquals(0, calls.size());
    }
}
