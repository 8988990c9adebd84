/*
 * Robolectric tests, run in landscape with native graphics, for the slider settings page, which
 * picks the bike mode and the e-brake level. Each test puts a frame with a mode into DataModel,
 * opens the page and drives it with window-coordinate touch events. Back starts the exchange with
 * the bike, whose sent commands are read from the RecordingService that Ride.reset installs. The
 * tests then send more frames to stand for the bike's answers and check which commands went out,
 * whether the page finished and what was saved.
 */
package it.zalvanex.bikeplus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.protocol.RecordingService;
import it.zalvanex.bikeplus.customgui.ScalingLinearLayout;
import it.zalvanex.bikeplus.model.AppModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class SliderSettingsPageActivityTest {

    private RecordingService bike;
    private SliderSettingsPageActivity slider;

    @Before
    public void setUp() {
        // Each test starts with empty static state and a fresh recording bike, so the command
        // counts below begin at zero.
        bike = Ride.reset();
    }

    @After
    public void tearDown() {
        Ride.reset();
        // Ride.reset installs a new recorder, so the service is nulled afterwards to leave no bike
        // behind for other test classes.
        AppModel.mService = null;
    }

    /** Opens the page while the bike reports the mode. */
    private void open(int mode) {
        // The frame has to be in DataModel before the page is built, so the page starts out
        // showing the reported mode.
        Ride.frame().mode(mode).soc(60).send();
        slider = Robolectric.buildActivity(SliderSettingsPageActivity.class).setup().get();
        Host.idle();
    }

    private View view(int id) {
        return slider.findViewById(id);
    }

    /** Where a point of the view is in the window. */
    private static float[] at(View view, float dx, float dy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Adds the offset to the view's top-left corner in the window, because Ride.touch on an
        // activity takes window coordinates.
        return new float[]{location[0] + dx, location[1] + dy};
    }

    private void touch(int action, float[] point) {
        Ride.touch(slider, action, point[0], point[1]);
    }

    /** Drags the selectable spot onto the spot of a mode, as a finger does. */
    private void drag(int spotId) {
        // The press lands 18 px into the spot image, and the move and release land 10 px into the
        // target spot, so the spot is picked up and dropped on the target.
        touch(MotionEvent.ACTION_DOWN, at(view(R.id.slidersettingspage_spot_img), 18, 18));
        float[] target = at(view(spotId), 10, 10);
        touch(MotionEvent.ACTION_MOVE, target);
        touch(MotionEvent.ACTION_UP, target);
    }

    private void tap(int id) {
        // Presses 24 px in, inside the round button, and not on a corner, which the brake test
        // shows does not count as a press.
        touch(MotionEvent.ACTION_DOWN, at(view(id), 24, 24));
        touch(MotionEvent.ACTION_UP, at(view(id), 24, 24));
    }

    private String eBrake() {
        return ((TextView) view(R.id.slidersettingspage_ebrake_value_lbl)).getText().toString();
    }

    private int sent(String command) {
        // Counts exact matches among the padded-then-stripped texts, so "SERV_2" does not match a
        // longer command.
        return Collections.frequency(bike.texts(), command);
    }

    /** The values sent with SERV_2 are followed 2 s later by SERV_1, SERV_0: let them go out. */
    private void waitForTheEndOfTheSettingsWindow() throws Exception {
        // Waits, within Ride.until's 10 s, until two SERV_1 and two SERV_0 have gone out, so that
        // no timed send falls into the next test.
        Ride.until(() -> sent("SERV_1") == 2 && sent("SERV_0") == 2);
    }

    @Test
    public void draggingTheSpotToAnotherModeSendsItOnBackAndWaitsForTheBike() throws Exception {
        open(1);
        // In landscape the scaling layout is expected to keep a scale of 1, which is what makes
        // the spot offsets below line up.
        assertEquals(1f, ((ScalingLinearLayout) view(R.id.slidersettingspage_scaling_layout)).getScaleX(), 0f);
        float[] spot = at(view(R.id.slidersettingspage_spot_img), 18, 18);
        float[] bikePlus = at(view(R.id.slidersettingspage_spot_1), 10, 10);
        // The movable spot has to start over the spot of mode 1, allowing 4 px either way.
        assertEquals(bikePlus[0], spot[0], 4);
        assertEquals(bikePlus[1], spot[1], 4);
        Host.screenshot(slider, "SliderSettingsPage");

        drag(R.id.slidersettingspage_spot_3);
        Host.screenshot(slider, "SliderSettingsPageHybrid3");
        slider.onBackPressed();
        // Back sends the mode and keeps a progress dialog up while the page waits for the bike.
        Ride.until(() -> sent("BIKE_3") == 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The first frame that reports mode 3 makes the page send SERV_2 but stay open.
        Ride.frame().mode(3).send();
        Ride.until(() -> sent("SERV_2") == 1);
        assertFalse(slider.isFinishing());

        // Only the next frame that reports mode 3 finishes the page, hides the progress and opens
        // the dashboard.
        Ride.frame().mode(3).send();
        assertTrue(slider.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent dashboard = shadowOf(slider).getNextStartedActivity();
        assertEquals(DashboardPageActivity.class.getName(), dashboard.getComponent().getClassName());
        waitForTheEndOfTheSettingsWindow();
    }

    /** Goes back and lets the bike not answer: the progress gives way to the error after 5 s. */
    private AlertDialog backWithoutAnswer() throws Exception {
        slider.onBackPressed();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Gives the bike's silence up to 8 s to make the progress go away before the error dialog
        // is read.
        assertTrue(Host.idleUntil(8000, () -> !progress.isShowing()));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(slider.getString(R.string.slidersettingspage_change_bike_mode_error_title),
                shadowOf(error).getTitle().toString());
        return error;
    }

    @Test
    public void withoutTheBikesAnswerTheModeChangeTimesOutWithRetryAndCancel() throws Exception {
        open(1);
        drag(R.id.slidersettingspage_spot_2);
        // The positive button is taken to be retry: the page stays open and the next back press
        // sends the mode again.
        backWithoutAnswer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(slider.isFinishing());
        backWithoutAnswer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(slider.isFinishing());
        // One BIKE_2 for each of the two back presses, none from the dialog buttons.
        assertEquals(2, sent("BIKE_2"));
    }

    @Test
    public void eBrakeStepsByOneRepeatsWhileHeldAndIsSavedAndSentWithTheModesValues() throws Exception {
        open(1);
        // The e-brake starts at 70% and each tap moves it by exactly 1: 70 to 71, then two taps
        // down to 69.
        assertEquals("70%", eBrake());
        tap(R.id.slidersettingspage_brake_plus);
        assertEquals("71%", eBrake());
        tap(R.id.slidersettingspage_brake_minus);
        tap(R.id.slidersettingspage_brake_minus);
        assertEquals("69%", eBrake());
        // a touch on the transparent corner of the round button is no press
        touch(MotionEvent.ACTION_DOWN, at(view(R.id.slidersettingspage_brake_plus), 2, 2));
        touch(MotionEvent.ACTION_UP, at(view(R.id.slidersettingspage_brake_plus), 2, 2));
        assertEquals("69%", eBrake());

        float[] plus = at(view(R.id.slidersettingspage_brake_plus), 24, 24);
        // The button is held for 1.1 s before a move keeps the touch going, and the value is
        // expected to climb by itself to at least 75.
        touch(MotionEvent.ACTION_DOWN, plus);
        Thread.sleep(1100);
        touch(MotionEvent.ACTION_MOVE, plus);
        Ride.until(() -> Integer.parseInt(eBrake().replace("%", "")) >= 75);
        touch(MotionEvent.ACTION_UP, plus);
        Thread.sleep(100);
        Host.idle();
        // Once the finger is up the value has to stop: it is read after 100 ms and again 200 ms
        // later, and both reads must match.
        final String held = eBrake();
        Thread.sleep(200);
        Host.idle();
        assertEquals(held, eBrake());

        slider.onBackPressed();
        Ride.until(() -> sent("SERV_2") == 1);
        // The mode did not change, so no BIKE_1 goes out and only the values are sent with SERV_2.
        assertEquals(0, sent("BIKE_1"));
        // A frame with feedback3 set to 22 does not count as the bike's answer, and the page stays
        // open until a frame without it arrives.
        Ride.frame().mode(1).feedback3(22).send();
        assertFalse(slider.isFinishing());
        Ride.frame().mode(1).send();
        assertTrue(slider.isFinishing());
        waitForTheEndOfTheSettingsWindow();

        open(1);
        // A page opened afresh shows the held value, so it was stored and not just displayed.
        assertEquals(held, eBrake());
    }

    @Test
    public void inModeOffTheEBrakeIsDisabledAndOnlyTheModeIsSent() throws Exception {
        open(1);
        drag(R.id.slidersettingspage_spot_0);
        // After the spot is dropped on mode 0 both brake buttons are disabled, and a tap leaves
        // the value at 70%.
        assertFalse(view(R.id.slidersettingspage_brake_plus).isEnabled());
        assertFalse(view(R.id.slidersettingspage_brake_minus).isEnabled());
        tap(R.id.slidersettingspage_brake_plus);
        assertEquals("70%", eBrake());

        slider.onBackPressed();
        Ride.until(() -> sent("BIKE_0") == 1);
        Ride.frame().mode(0).send();
        assertTrue(slider.isFinishing());
        // 300 ms for any late send to show up: in mode 0 no SERV_2 may follow the BIKE_0.
        Thread.sleep(300);
        assertEquals(0, sent("SERV_2"));
    }

    @Test
    public void aBrakeChangeLeftInModeOffIsNotSentAndBackLeaves() throws Exception {
        // The page opens in mode 0, and the spot ends up on mode 0 again after the brake was
        // raised on mode 1, so back finishes the page right away and sends no values.
        open(0);
        drag(R.id.slidersettingspage_spot_1);
        tap(R.id.slidersettingspage_brake_plus);
        assertEquals("71%", eBrake());
        drag(R.id.slidersettingspage_spot_0);
        slider.onBackPressed();
        assertTrue(slider.isFinishing());
        Thread.sleep(300);
        assertEquals(0, sent("SERV_2"));
    }
}
