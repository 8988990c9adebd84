/*
 * Checks the dashboard activity against simulated bike frames, touches and swipes under
 * Robolectric in landscape. The DashboardRide rule opens the dashboard, sends frames through
 * DataModel and records the commands the app sends. It also resets static state and cancels the
 * static timers after each test. Each test first opens the dashboard, then sets ride fields, calls
 * frame() or riding() to deliver them, and checks labels, the drawables shown, dialogs or sent
 * commands.
 */
package it.zalvanex.bikeplus.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.model.AppModel;

import static it.zalvanex.bikeplus.activity.DashboardRide.alert;
import static it.zalvanex.bikeplus.activity.DashboardRide.shown;
import static it.zalvanex.bikeplus.activity.Ride.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class DashboardTest {

    @Rule
    public final DashboardRide ride = new DashboardRide();

    /**
     * Like view() and shownName(), this reads from ride.dashboard, which stays null until
     * ride.open() has run.
     */
    private String text(int id) {
        return ((TextView) ride.dashboard.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return ride.dashboard.findViewById(id);
    }

    /**
     * Gives the resource entry name of the drawable an ImageView was created from, so the
     * assertions can name images such as homepage_level_10 instead of comparing ids.
     */
    private String shownName(int id) {
        return ride.dashboard.getResources().getResourceEntryName(shown(view(id)));
    }

    /**
     * Beyond what it sets, this pins the formatting. 1234.9 km shows as "1234 km", cut rather than
     * rounded, while 12.34 shows as "12.3". A negative motor power keeps its sign in "-120 W".
     */
    @Test
    public void readoutFollowsTheBikesFrames() throws Exception {
        ride.open();
        ride.soc = 42;
        ride.speed = 15;
        ride.totalKm = 1234.9f;
        ride.partialKm = 12.34f;
        ride.mode = 2;
        ride.motorPower = -120;
        ride.frame();
        // the background follows the mode the previous frame brought
        ride.frame();
        assertEquals("15", text(R.id.homepage_velocity_lbl));
        assertEquals("homepage_level_10", shownName(R.id.homepage_level_img));
        assertEquals("1234 km", text(R.id.homepage_totalkm_lbl));
        assertEquals("12.3", text(R.id.homepage_partialkm_lbl));
        assertEquals("42 %", text(R.id.homepage_battery_level_lbl));
        assertEquals("homepage_battery_level_100", shownName(R.id.homepage_battery_img));
        assertEquals("homepage_dashboard_orange", shownName(R.id.homepage_background_image));
        assertEquals("homepage_bike_status_2", shownName(R.id.homepage_dashboard_bike_status));
        assertEquals("MOTOR POWER", text(R.id.homepage_variable_selected_title));
        assertEquals("-120 W", text(R.id.homepage_variable_selected_lbl));
        Host.screenshot(ride.dashboard, "DashboardPageActivity");

        // Lowering soc to 10 swaps the percentage for "EMPTY" and the _100 battery image for _25.
        // Raising speed from 15 to 40 moves the level image from _10 to _20.
        ride.soc = 10;
        ride.speed = 40;
        ride.frame();
        assertEquals("EMPTY", text(R.id.homepage_battery_level_lbl));
        assertEquals("homepage_battery_level_25", shownName(R.id.homepage_battery_img));
        assertEquals("homepage_level_20", shownName(R.id.homepage_level_img));
    }

    @Test
    public void faultLedCyclesTheActiveFaultsAndTellsTheShownOne() throws Exception {
        // a dashboard opened again, as on coming back from the menu, whose CLEAR_TOP then
        // closes the first one
        ride.open();
        ActivityController<DashboardPageActivity> first = ride.controller;
        ride.open();
        first.pause().stop().destroy();
        // The LED is read only after the first dashboard is destroyed, so it belongs to the second
        // one.
        final ImageView led = (ImageView) view(R.id.homepage_temperature_led);
        // a fault of the battery management, whose icon it shares with three faults not active
        ride.faults1[1] = true;
        ride.temperature = 90;
        // riding() keeps sending frames every 100 ms until the condition holds, so these checks
        // can wait for the LED to cycle. The LED must show the powertrain icon for the battery
        // fault and later the red temperature icon.
        assertTrue(ride.riding(5000, () -> led.getVisibility() == View.VISIBLE && shown(led) == R.drawable.homepage_warning_powertrain));
        assertTrue(ride.riding(5000, () -> shown(led) == R.drawable.homepage_warning_temperature_red));
        // Tapping while the temperature icon is shown opens the warning alert for that fault, not
        // for the battery one. The service label stays gone.
        led.performClick();
        AlertDialog dialog = alert(R.string.faults_title_warning);
        assertNotNull(dialog);
        assertEquals("The hub is too hot.", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, view(R.id.homepage_service_text_lbl).getVisibility());

        // With both faults cleared the LED becomes invisible but stays in the layout, unlike the
        // GONE state used for a pending recall.
        ride.faults1[1] = false;
        ride.temperature = 0;
        assertTrue(ride.riding(5000, () -> led.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void aFaultThatClearsAndComesBackIsShownAgain() throws Exception {
        ride.open();
        final ImageView led = (ImageView) view(R.id.homepage_temperature_led);
        // A second pass proves that a fault which cleared once is shown again when it returns.
        for (int time = 0; time < 2; time++) {
            ride.temperature = 90;
            assertTrue(ride.riding(5000, () -> led.getVisibility() == View.VISIBLE));
            ride.temperature = 0;
            assertTrue(ride.riding(5000, () -> led.getVisibility() == View.INVISIBLE));
        }
    }

    @Test
    public void aClosedDashboardStopsItsFaultAndEnergyFlowTimers() throws Exception {
        ride.open();
        // Tapping the info sticker first, so both the fault timer and the energy flow timer fields
        // hold timers to check.
        touch(view(R.id.homepage_menu_btn), MotionEvent.ACTION_DOWN, 36, 36);
        touch(view(R.id.homepage_menu_btn), MotionEvent.ACTION_UP, 36, 36);
        Timer[] timers = new Timer[2];
        String[] names = {"warningIconsTimer", "animationFlowTimer"};
        for (int i = 0; i < 2; i++) {
            Field field = DashboardPageActivity.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            // The fields are read from this instance before it is destroyed.
            timers[i] = (Timer) field.get(ride.dashboard);
        }
        ride.leave();
        ride.controller.destroy();
        // Clearing the controller keeps the rule's after() from stopping or destroying this
        // dashboard a second time.
        ride.controller = null;
        for (Timer timer : timers) {
            try {
                // A cancelled java.util.Timer throws IllegalStateException on schedule, so
                // reaching fail() means the timer was still live.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 0);
                fail("a timer still runs");
            } catch (IllegalStateException cancelled) {
                // the timer was cancelled
            }
        }
    }

    @Test
    public void aPendingRecallShowsTheServiceLabelWhoseTapExplains() {
        // The recall flag must be set before open(), so the dashboard sees it when it is created.
        AppModel.connectedBikeHasToRecall = true;
        ride.open();
        assertEquals(View.GONE, view(R.id.homepage_temperature_led).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.homepage_service_text_lbl).getVisibility());
        view(R.id.homepage_service_text_lbl).performClick();
        Host.idle();
        AlertDialog dialog = alert(R.string.alertdialog_recall_warning_title);
        assertNotNull(dialog);
        assertEquals(ride.dashboard.getString(R.string.alertdialog_recall_warning_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void withoutDataCommunicationIsReenabledThreeTimesThenTheErrorShows() throws Exception {
        ride.open();
        // After one frame no more arrive, and up to 10 s are allowed for the data checks to give
        // up and show the communication error.
        ride.frame();
        assertTrue(Host.idleUntil(10000, () -> alert(R.string.alertdialog_communication_error_title) != null));
        int enabled = 0;
        // Counts the communication-enable commands the app sent before the error appeared.
        for (String command : ride.bike.texts()) {
            enabled += command.equals("_ENABLE_COMMUN") ? 1 : 0;
        }
        // the commander's own retry may have added one more
        assertTrue("enabled " + enabled + " times", enabled == 3 || enabled == 4);
    }

    @Test
    public void theModeStickerSwitchesMotorPowerAndSlopeOnItsOpaquePixelsOnly() {
        ride.open();
        // A slope of 5 goes to the bike in one frame, although the label later reads "9 %".
        ride.slope = 5;
        ride.frame();
        View sticker = view(R.id.homepage_display_btn);
        // At (3, 3) the touch lands on a transparent pixel, so touch() reports it unhandled and
        // the readout keeps MOTOR POWER.
        assertFalse(touch(sticker, MotionEvent.ACTION_DOWN, 3, 3));
        assertEquals("MOTOR POWER", text(R.id.homepage_variable_selected_title));

        // An opaque pixel is handled. While it is pressed, the sticker shows its pressed image and
        // the LED turns gray until release.
        assertTrue(touch(sticker, MotionEvent.ACTION_DOWN, 36, 36));
        assertEquals(R.drawable.homepage_mode_btn_down, shown(sticker));
        assertEquals(R.drawable.homepage_led_gray_img, shown(view(R.id.homepage_display_led)));
        touch(sticker, MotionEvent.ACTION_UP, 36, 36);
        Host.idle();
        assertEquals(R.drawable.homepage_mode_btn_up, shown(sticker));
        assertEquals(R.drawable.homepage_led_yellow_img, shown(view(R.id.homepage_display_led)));
        assertEquals("SLOPE", text(R.id.homepage_variable_selected_title));
        assertEquals("9 %", text(R.id.homepage_variable_selected_lbl));

        // the choice is kept for the next dashboard
        assertEquals(5, ride.dashboard.getSharedPreferences("it.zalvanex.bikeplus.preferences", Context.MODE_PRIVATE)
                .getInt("it.zalvanex.bikeplus.preferences.lastvaluetodisplay", 0));
        // A second tap switches back to MOTOR POWER, so the sticker toggles between the two
        // values.
        touch(sticker, MotionEvent.ACTION_DOWN, 36, 36);
        touch(sticker, MotionEvent.ACTION_UP, 36, 36);
        Host.idle();
        assertEquals("MOTOR POWER", text(R.id.homepage_variable_selected_title));
    }

    @Test
    @Config(qualifiers = "w940dp-h640dp-land")
    public void onAScreenTwiceTheDesignSizeATouchMapsOntoTheStickersOwnPixels() {
        ride.open();
        View sticker = view(R.id.homepage_display_btn);
        // At twice the design size the sticker is 144 px wide. An offset of 30 px therefore maps
        // to bitmap pixel (15, 15), which is opaque.
        assertEquals(144, sticker.getWidth());
        int[] at = new int[2];
        sticker.getLocationInWindow(at);
        // pixel (15, 15) of the round sticker is opaque, (7, 7) is not
        Ride.touch(ride.dashboard, MotionEvent.ACTION_DOWN, at[0] + 30, at[1] + 30);
        Ride.touch(ride.dashboard, MotionEvent.ACTION_UP, at[0] + 30, at[1] + 30);
        Host.idle();
        assertEquals("SLOPE", text(R.id.homepage_variable_selected_title));
    }

    @Test
    public void theInfoStickerShowsTheEnergyFlowOfThePowersSignAndBandThenHidesIt() throws Exception {
        ride.open();
        final View sticker = view(R.id.homepage_menu_btn);
        final ImageView flow = (ImageView) view(R.id.homepage_flow_animation_flow_img);
        ride.motorPower = -80;
        ride.frame();
        // Opening the flow view hides the partial km label and disables the mode sticker until the
        // flow is closed again.
        touch(sticker, MotionEvent.ACTION_DOWN, 36, 36);
        touch(sticker, MotionEvent.ACTION_UP, 36, 36);
        assertEquals(View.VISIBLE, view(R.id.homepage_flow_animation_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.homepage_partialkm_lbl).getVisibility());
        assertFalse(view(R.id.homepage_display_btn).isEnabled());
        // At -80 W the flow runs green at medium speed with the green arrow shown. Frame 02 shows
        // the animation has advanced.
        assertTrue(Host.idleUntil(5000, () -> flow.getDrawable() != null && shownName(flow.getId()).equals("homepage_flow_animation_green_medium_02_img")));
        assertEquals(View.VISIBLE, view(R.id.homepage_flow_animation_green_arrow_img).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.homepage_flow_animation_orange_arrow_img).getVisibility());
        Host.screenshot(ride.dashboard, "DashboardPageActivity-flow");

        // Positive power turns the flow orange: 150 W runs the fast frames and 30 W the slow ones.
        // At 3 W the flow image hides altogether.
        ride.motorPower = 150;
        ride.frame();
        assertTrue(Host.idleUntil(5000, () -> shownName(flow.getId()).startsWith("homepage_flow_animation_orange_fast_")));
        ride.motorPower = 30;
        ride.frame();
        assertTrue(Host.idleUntil(5000, () -> shownName(flow.getId()).startsWith("homepage_flow_animation_orange_slow_")));
        assertEquals(View.VISIBLE, view(R.id.homepage_flow_animation_orange_arrow_img).getVisibility());
        ride.motorPower = 3;
        ride.frame();
        assertTrue(Host.idleUntil(5000, () -> flow.getVisibility() == View.INVISIBLE));

        // A second tap closes the flow view and undoes each change the first one made.
        touch(sticker, MotionEvent.ACTION_DOWN, 36, 36);
        touch(sticker, MotionEvent.ACTION_UP, 36, 36);
        assertEquals(View.GONE, view(R.id.homepage_flow_animation_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.homepage_partialkm_lbl).getVisibility());
        assertTrue(view(R.id.homepage_display_btn).isEnabled());
    }

    @Test
    public void holdingThePartialKmTwoSecondsResetsItAShortPressDoesNot() throws Exception {
        ride.open();
        View partialKm = view(R.id.homepage_partialkm_lbl);
        // Pressing swaps the title to the hold prompt at once.
        touch(partialKm, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("HOLD TO RESET", text(R.id.homepage_partialkm_title_lbl));
        // Released after 300 ms, the title returns to "TRIP". The 2200 ms wait then passes the
        // two-second mark, so a reset still pending from that short press would show up.
        Thread.sleep(300);
        touch(partialKm, MotionEvent.ACTION_UP, 10, 10);
        Host.idle();
        assertEquals("TRIP", text(R.id.homepage_partialkm_title_lbl));
        Thread.sleep(2200);
        assertFalse(ride.bike.texts().contains("RESET_KM"));

        // This time the press is never released, and sent() waits up to 5 s for the reset command.
        touch(partialKm, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(ride.sent("RESET_KM"));
        assertTrue(Host.idleUntil(1000, () -> text(R.id.homepage_partialkm_title_lbl).equals("TRIP")));
    }

    @Test
    public void theMenuOpenedAtOnceLeavesNoDataCheckBehindIt() throws Exception {
        ride.open();
        ride.frame();
        // Opening the menu right after one frame must not leave a data check running behind the
        // stopped dashboard.
        Ride.swipe(ride.dashboard, 380, 100, 170);
        assertEquals(MenuPageActivity.class.getName(), shadowOf(ride.dashboard).getNextStartedActivity().getComponent().getClassName());
        ride.leave();
        // long enough for a data check to fail four times
        Thread.sleep(6500);
        Host.idle();
        assertFalse(ride.bike.texts().contains("_ENABLE_COMMUN"));

        // Back on the dashboard, one fresh frame must not be met by a stale communication error.
        ride.back();
        ride.frame();
        assertNull(alert(R.string.alertdialog_communication_error_title));
    }

    @Test
    public void swipesOpenTheMenuOrLeaveTheDashboard() {
        ride.open();
        // The swipe from 380 to 100 starts the menu and keeps the dashboard open. The reverse
        // swipe finishes it.
        Ride.swipe(ride.dashboard, 380, 100, 170);
        assertEquals(MenuPageActivity.class.getName(), shadowOf(ride.dashboard).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ride.dashboard.isFinishing());
        Ride.swipe(ride.dashboard, 100, 380, 170);
        assertTrue(ride.dashboard.isFinishing());
    }
}
