package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.bluetooth.protocol.RecordingService;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.Bikes;
import it.zalvanex.bikeplus.model.DataModel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the bike and the rider for the menu screens: bike data goes in through DataModel as a
 * parsed frame would, commands are read where they leave (AppModel.mService).
 */
final class Ride {

    static final String MAC = "001A7DDA7113";
    static final String PIN = "1234";

    /** Clears the static state the screens share and puts a recording bike in place. */
    static RecordingService reset() {
        AppModel.DEBUG_GUI = false;
        AppModel.TUTORIAL_ACTIVE = false;
        AppModel.actualBike = null;
        DataModel.destroyIstance();
        Commander.clearQueue();
        RecordingService bike = new RecordingService();
        AppModel.mService = bike;
        return bike;
    }

    /** The connected bike, as the connect page leaves it after the PIN check. */
    static Bikes connectBike(Context context) {
        Bikes bike = new Bikes();
        bike.MAC = MAC;
        bike.BikeName = "BikePlus";
        bike.Email = "rider@example.com";
        bike.PIN = PIN;
        bike.saveIntoSharedPreferences(context);
        AppModel.actualBike = bike;
        return bike;
    }

    static Frame frame() {
        return new Frame();
    }

    /** One frame from the bike: what is not set stays zero, no fault. */
    static class Frame {
        private int soc, mode, feedback3;
        private float slope, speed, firmware;
        private final boolean[] faults1 = new boolean[16];

        Frame soc(int value) { soc = value; return this; }
        Frame mode(int value) { mode = value; return this; }
        Frame feedback3(int value) { feedback3 = value; return this; }
        Frame slope(float value) { slope = value; return this; }
        Frame speed(float value) { speed = value; return this; }
        Frame firmware(float value) { firmware = value; return this; }
        Frame fault(int index) { faults1[index] = true; return this; }

        void send() {
            DataModel.instance().setData(soc, slope, speed, 0, firmware, 0, 0, 0, mode, 0,
                    faults1, new boolean[12], 0, feedback3, "");
        }
    }

    /** Opens the screen the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the callee's result back to the caller that asked for it. */
    static void answer(Activity caller, ShadowActivity.IntentForResult asked, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(asked.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    static void until(Callable<Boolean> condition) throws Exception {
        assertTrue(Host.idleUntil(10000, condition));
    }

    /** A quick horizontal drag across the screen, as a finger does it. */
    static void swipe(Activity screen, float fromX, float toX, float y) {
        long start = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, y, 0));
        Host.idle();
    }

    /** One touch event on the screen (window coordinates) or on a view (its own coordinates). */
    static boolean touch(Object target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        if (target instanceof Activity) {
            return ((Activity) target).dispatchTouchEvent(event);
        }
        return ((View) target).dispatchTouchEvent(event);
    }
}
