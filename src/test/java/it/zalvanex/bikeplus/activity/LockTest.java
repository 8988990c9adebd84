/*
 * Robolectric tests of locking and unlocking the bike. They cover holding the dashboard's lock
 * sticker, the minutes request and its echo, and the WarningActivity confirmation. They also cover
 * the LockActivity hold-to-unlock wheel and its back-key dialog. The DashboardRide rule holds the
 * simulated bike state (soc, speed, mode, feedback1) that ride.frame() delivers to the app, and it
 * records the commands the app writes, which ride.sent and ride.bike.texts() check. Activities
 * started for a result are built by hand from the recorded intent, and their results are handed
 * back with receiveResult, so each step is asserted in order. AppModel.actualLockProcessStatus is
 * static state that the tests both set and check.
 */
package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.customgui.ProgressWheel;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

import static it.zalvanex.bikeplus.activity.DashboardRide.alert;
import static it.zalvanex.bikeplus.activity.DashboardRide.shown;
import static it.zalvanex.bikeplus.activity.Ride.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class LockTest {

    @Rule
    public final DashboardRide ride = new DashboardRide();

    /**
     * Reads a TextView's text as a plain String for equality asserts.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Holds the dashboard's lock sticker until the app asks the bike for the lock time, or for at most 1.5 s. */
    private void holdLock() throws Exception {
        holdLock(36, 36);
    }

    /**
     * Presses at (x, y) in the sticker's own pixels, waits, then releases. The wait ends early
     * once the status reaches LOCK_CHECK, and its result is ignored, so a refused hold (moving
     * bike, low charge) still releases after 1.5 s.
     */
    private void holdLock(float x, float y) throws Exception {
        View sticker = ride.dashboard.findViewById(R.id.homepage_lock_btn);
        touch(sticker, MotionEvent.ACTION_DOWN, x, y);
        Host.idleUntil(1500, () -> AppModel.actualLockProcessStatus == LockStatus.LOCK_CHECK);
        touch(sticker, MotionEvent.ACTION_UP, x, y);
        Host.idle();
    }

    /** The lock screen the dashboard opened. */
    private static LockActivity lockScreen(Intent intent) {
        assertEquals(LockActivity.class.getName(), intent.getComponent().getClassName());
        // The started activity is not run automatically, so it is built from the recorded intent
        // and set up through to resumed.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        Host.idle();
        return lock;
    }

    /** Holds the lock image for more than 2 s and releases at x, y. */
    private static void holdToUnlock(LockActivity lock, float x, float y) throws Exception {
        final View image = lock.findViewById(R.id.lockpage_lock_img);
        final ProgressWheel wheel = (ProgressWheel) lock.findViewById(R.id.lockpage_unlock_animation_progress_wheel);
        // The hold is timed from the down event, so the total hold passes 2100 ms however long the
        // wheel took to fill.
        long down = System.currentTimeMillis();
        touch(image, MotionEvent.ACTION_DOWN, 70, 70);
        // The wheel's progress must reach 360 while the image is held.
        assertTrue(Host.idleUntil(5000, () -> wheel.getProgress() == 360));
        assertEquals(View.VISIBLE, wheel.getVisibility());
        // Math.max keeps the sleep non-negative when filling the wheel already took longer than
        // 2100 ms.
        Thread.sleep(Math.max(0, down + 2100 - System.currentTimeMillis()));
        touch(image, MotionEvent.ACTION_UP, x, y);
        Host.idle();
        // Releasing hides the wheel wherever the release point lies.
        assertEquals(View.GONE, wheel.getVisibility());
    }

    @Test
    public void holdingTheLockAsksTheTimeConfirmsItAndOpensTheLockScreen() throws Exception {
        ride.open();
        // A charge of 50 is above the limit the refusal test shows, where 20 is refused and 21 is
        // accepted.
        ride.soc = 50;
        ride.frame();
        holdLock();
        // The request carries the lock time: 0900 at charge 50, against 0030 at charge 21 in the
        // give-up test, so the time depends on the charge.
        assertTrue(ride.sent("SERV_4_0900"));

        // the bike echoes the minutes
        ride.feedback1 = 900;
        ride.frame();
        ShadowActivity.IntentForResult warning = shadowOf(ride.dashboard).getNextStartedActivityForResult();
        assertEquals(WarningActivity.class.getName(), warning.intent.getComponent().getClassName());
        WarningActivity popup = Robolectric.buildActivity(WarningActivity.class, warning.intent).setup().get();
        // 900 echoed minutes show as 15h 0m (900 / 60 = 15, remainder 0).
        assertEquals("The bike can stay locked for 15h 0m. Lock it now?", text(popup, R.id.warningpopup_alert_msg));
        popup.findViewById(R.id.warningpopup_confirm_btn).performClick();
        assertTrue(popup.isFinishing());
        // The popup's result is handed to the dashboard by hand; after that the app has sent
        // SERV_5.
        shadowOf(ride.dashboard).receiveResult(warning.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertTrue(ride.sent("SERV_5"));

        // Once mode 9 arrives, the status is BIKE_LOCKED and a LockActivity is started for a
        // result.
        ride.mode = 9;
        ride.frame();
        assertEquals(LockStatus.BIKE_LOCKED, AppModel.actualLockProcessStatus);
        LockActivity lock = lockScreen(shadowOf(ride.dashboard).getNextStartedActivityForResult().intent);
        assertEquals("Locked for 15h 0m", text(lock, R.id.lockpage_subtitle_lbl));
        Host.screenshot(lock, "LockActivity");
    }

    @Test
    @Config(qualifiers = "w940dp-h640dp-land")
    public void onAScreenTwiceTheDesignSizeTheLockStickerTakesATouchInItsOwnPixels() throws Exception {
        ride.open();
        ride.soc = 50;
        ride.frame();
        View sticker = ride.dashboard.findViewById(R.id.homepage_lock_btn);
        // These qualifiers make the sticker 144 px wide, double the 72-pixel image its hit test
        // works in.
        assertEquals(144, sticker.getWidth());
        // the middle of the sticker, pixel (36, 36) of its 72-pixel image: a tap, no lock
        assertTrue(touch(sticker, MotionEvent.ACTION_DOWN, 72, 72));
        assertTrue(touch(sticker, MotionEvent.ACTION_UP, 72, 72));
        // its right half, pixel (54, 36)
        holdLock(108, 72);
        assertTrue(ride.sent("SERV_4_0900"));
    }

    @Test
    public void aMovingBikeOrALowChargeIsNotLockedAndAnUnconfirmedLockIsGivenUp() throws Exception {
        ride.open();
        // A speed of 5 gets the hold refused with the velocity toast.
        ride.speed = 5;
        ride.frame();
        holdLock();
        assertEquals(ride.dashboard.getString(R.string.homepage_velocity_error_toast_message), ShadowToast.getTextOfLatestToast());
        ride.speed = 0;
        // A charge of 20 is refused with its own toast, while 21 below is accepted, so the limit
        // lies between the two.
        ride.soc = 20;
        ride.frame();
        holdLock();
        assertEquals(ride.dashboard.getString(R.string.homepage_lock_soc_error_toast_message), ShadowToast.getTextOfLatestToast());
        // Neither refused hold sent any SERV_4 request.
        assertFalse(ride.bike.texts().toString().contains("SERV_4"));

        // the bike never echoes the minutes: five more requests, then the app gives up
        ride.soc = 21;
        ride.frame();
        holdLock();
        // Waits up to 6000 ms for the impossible-to-lock dialog; giving up also sends SERV_A.
        assertTrue(ride.riding(6000, () -> alert(R.string.alertdialog_impossible_to_lock_title) != null));
        assertTrue(ride.sent("SERV_A"));
        int requests = 0;
        for (String command : ride.bike.texts()) {
            requests += command.equals("SERV_4_0030") ? 1 : 0;
        }
        // Six requests: the first one plus the five retries, each carrying 0030 for a charge of
        // 21.
        assertEquals(6, requests);
        assertEquals(LockStatus.BIKE_UNLOCKED, AppModel.actualLockProcessStatus);
    }

    /** The lock screen as the dashboard opens it for a locked bike. */
    private LockActivity lockedBike() {
        // Sets the static status directly and feeds the state a locked bike reports, instead of
        // going through the lock flow.
        AppModel.actualLockProcessStatus = LockStatus.BIKE_LOCKED;
        ride.mode = 9;
        ride.feedback1 = 80;
        // The timeString extra supplies the subtitle text, and feedback1 80 is the same time in
        // minutes (1h 20m).
        LockActivity lock = lockScreen(new Intent(RuntimeEnvironment.getApplication(), LockActivity.class).putExtra("timeString", "1h 20m"));
        ride.frame();
        return lock;
    }

    @Test
    public void holdingTheLockImageUnlocksAndTheLockScreenReturnsOk() throws Exception {
        LockActivity lock = lockedBike();
        assertEquals("Locked for 1h 20m", text(lock, R.id.lockpage_subtitle_lbl));

        // Released on the image at (70, 70), the same point as the press.
        holdToUnlock(lock, 70, 70);
        assertTrue(ride.sent("SERV_6"));
        // The status stays UNLOCK_REQUEST until the bike reports otherwise.
        assertEquals(LockStatus.UNLOCK_REQUEST, AppModel.actualLockProcessStatus);

        // Mode 0 completes the unlock: the image is off, the title reads UNLOCKED, the status is
        // BIKE_UNLOCKED and SERV_A is sent.
        ride.mode = 0;
        ride.frame();
        assertEquals(R.drawable.lockpage_lock_off, shown(lock.findViewById(R.id.lockpage_lock_img)));
        assertEquals("UNLOCKED", text(lock, R.id.lockpage_title_lbl));
        assertEquals(LockStatus.BIKE_UNLOCKED, AppModel.actualLockProcessStatus);
        assertTrue(ride.sent("SERV_A"));
        // The screen finishes on its own after the unlock, so it is polled for up to 5 s.
        assertTrue(Host.idleUntil(5000, lock::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void aShortHoldOrAReleaseOffTheLockDoesNotUnlockAndAnUnansweredUnlockIsReported() throws Exception {
        LockActivity lock = lockedBike();
        View image = lock.findViewById(R.id.lockpage_lock_img);
        // A tap, down and up at once, is too short to unlock.
        touch(image, MotionEvent.ACTION_DOWN, 70, 70);
        touch(image, MotionEvent.ACTION_UP, 70, 70);
        // A full hold released at x 150, off the image, does not unlock either.
        holdToUnlock(lock, 150, 70);
        assertFalse(ride.bike.texts().contains("SERV_6"));

        // The bike stays at mode 9 after SERV_6, so the unlock goes unanswered: the dialog appears
        // within 5 s and the status returns to BIKE_LOCKED.
        holdToUnlock(lock, 70, 70);
        assertTrue(ride.sent("SERV_6"));
        assertTrue(Host.idleUntil(5000, () -> alert(R.string.alertdialog_impossible_to_unlock_title) != null));
        assertEquals(LockStatus.BIKE_LOCKED, AppModel.actualLockProcessStatus);
        assertFalse(lock.isFinishing());
    }

    @Test
    public void aCancelledHoldStopsTheWheelAndALaterTapDoesNotUnlock() throws Exception {
        LockActivity lock = lockedBike();
        View image = lock.findViewById(R.id.lockpage_lock_img);
        final ProgressWheel wheel = (ProgressWheel) lock.findViewById(R.id.lockpage_unlock_animation_progress_wheel);
        touch(image, MotionEvent.ACTION_DOWN, 70, 70);
        // Waits only until the wheel starts, so the cancel arrives mid-hold.
        assertTrue(Host.idleUntil(5000, () -> wheel.getProgress() > 0));
        touch(image, MotionEvent.ACTION_CANCEL, 70, 70);
        Host.idle();
        assertEquals(View.GONE, wheel.getVisibility());
        // Sleeping past 2 s shows the cancelled hold left nothing pending, because the tap that
        // follows sends no SERV_6.
        Thread.sleep(2100);
        touch(image, MotionEvent.ACTION_DOWN, 70, 70);
        touch(image, MotionEvent.ACTION_UP, 70, 70);
        Host.idle();
        assertFalse(ride.bike.texts().contains("SERV_6"));
    }

    @Test
    public void backOnTheLockScreenAsksAndOnYesTheDashboardDisconnects() throws Exception {
        // a bike already locked when the dashboard opens
        ride.mode = 9;
        ride.feedback1 = 45;
        // The state is set before open, so the first frame reports a locked bike and the dashboard
        // starts the lock screen at once.
        ride.open();
        ride.frame();
        Intent started = shadowOf(ride.dashboard).getNextStartedActivityForResult().intent;
        ride.leave();
        LockActivity lock = lockScreen(started);
        assertEquals("Locked for 45m", text(lock, R.id.lockpage_subtitle_lbl));

        // the back key as the window hands it over, pressed and released
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back press only raises the disconnect dialog.
        assertFalse(lock.isFinishing());
        // Its negative button keeps the lock screen open.
        alert(R.string.alertdialog_disconnect_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(lock.isFinishing());
        // Calls onKeyDown directly, a second route to the same dialog.
        lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert(R.string.alertdialog_disconnect_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());

        // Handing the cancelled result back makes the dashboard finish, send _DISABLE_COMMUN and
        // disconnect the bike exactly once.
        shadowOf(ride.dashboard).receiveResult(started, shadowOf(lock).getResultCode(), null);
        assertTrue(ride.dashboard.isFinishing());
        assertTrue(ride.sent("_DISABLE_COMMUN"));
        assertEquals(1, ride.bike.disconnections);
    }
}
