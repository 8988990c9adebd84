/*
 * Drives calibration from the menu and from the on-registration menu under Robolectric, against a
 * real stub server process. It checks the commands recorded by the RecordingService that
 * Ride.reset returns, and the lines the server prints. setUp prepares everything in order: bike
 * state, app services, spice manager, server, bike connection, then the menu and a first frame.
 * tearDown closes the server, stops spice, resets again and clears the static service. askPin is
 * the shared path from the menu's calibration button through the PIN page. It hands the page's
 * result back to the menu only when the page finished.
 */
package it.zalvanex.bikeplus.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Executors;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.WebServiceStand;
import it.zalvanex.bikeplus.bluetooth.protocol.RecordingService;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.enumeratives.GeolocationType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calibration from the menus: the PIN page, the warning, the progress, and what the server hears. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class CalibrationTest {

    /**
     * Holds every text the app wrote to the bike; sent counts exact matches among them.
     */
    private RecordingService bike;
    private WebServiceStand stand;
    private MenuPageActivity menu;

    @Before
    public void setUp() throws Exception {
        bike = Ride.reset();
        Host.bindAppServices();
        // Started before any test issues requests through WebServicesConnector; tearDown stops it
        // again.
        BikePlusApplication.startSpiceManager((BikePlusApplication) RuntimeEnvironment.getApplication());
        // Blocks until the server prints its listening line, for up to a minute.
        stand = WebServiceStand.start();
        Ride.connectBike(RuntimeEnvironment.getApplication());
        menu = Robolectric.buildActivity(MenuPageActivity.class).setup().get();
        Ride.frame().send();
    }

    @After
    public void tearDown() throws Exception {
        stand.close();
        BikePlusApplication.stopSpiceManager();
        Ride.reset();
        // AppModel.mService is static, so it is cleared to keep this test's bound service out of
        // the next test.
        AppModel.mService = null;
    }

    /**
     * Counts whole-text matches, so sent("SERV_3") does not count "SERV_31". With Ride.until it
     * waits for a command's nth send.
     */
    private int sent(String command) {
        return Collections.frequency(bike.texts(), command);
    }

    private static String title(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks calibration on the menu and answers the PIN page with the PIN typed. */
    private InsertPasswordActivity askPin(String typed) throws Exception {
        menu.findViewById(R.id.menupage_calibration_btn_img).performClick();
        // Robolectric records the start instead of opening the PIN page. The request code checked
        // here is the one the menu's result handling receives.
        ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(MenuPageActivity.CALIBRATION_INSERT_PIN_REQUEST_CODE, asked.requestCode);
        InsertPasswordActivity pin = Ride.open(asked.intent);
        ((EditText) pin.findViewById(R.id.inserpassword_password_textfield)).setText(typed);
        pin.findViewById(R.id.insertpassword_signup_btn).performClick();
        // A wrong PIN leaves the page open, so only a finished page hands its result back. Callers
        // check isFinishing to tell the cases apart.
        if (pin.isFinishing()) {
            Ride.answer(menu, asked, pin);
        }
        return pin;
    }

    @Test
    public void aWrongPinShakesTheFormAndIsReportedWithTheFixAndForgotAsksTheServer() throws Exception {
        // Saving the bike makes the server know its MAC. The forgot-PIN line later carries this
        // bike's email and PIN.
        WebServicesConnector.sharedWebServicesConnector().saveBike(AppModel.actualBike, null);
        assertNotNull(stand.waitForLine("AddBike mac=" + Ride.MAC, 10000));
        // The wrong-PIN report must carry these coordinates, so the location permission and the
        // GPS fix are set before the PIN is typed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.gpsFix(45.07, 7.68);

        InsertPasswordActivity pin = askPin("9999");
        assertFalse(pin.isFinishing());
        // A non-null animation on the container is how the shake is observed.
        assertNotNull(pin.findViewById(R.id.inserpassword_layout_container).getAnimation());
        assertEquals(pin.getString(R.string.insertpassword_error_message), ShadowToast.getTextOfLatestToast());
        assertNotNull(stand.waitForLine("WrongPin mac=" + Ride.MAC, 10000));
        assertNotNull(stand.waitForLine("AddBikeGeolocation mac=" + Ride.MAC + " latitude=45.07 longitude=7.68 type="
                + GeolocationType.AFTER_WRONG_PIN_NOTIFICATION.getValue(), 10000));
        Host.screenshot(pin, "InsertPassword");

        pin.findViewById(R.id.insertpassword_forgot_btn).performClick();
        // The positive button confirms the forgot question. A dialog is then showing while the
        // request goes out, and the test waits until the latest alert's title is the success
        // title.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(stand.waitForLine("ForgotPIN mac=" + Ride.MAC + " email=rider@example.com pin=" + Ride.PIN, 10000));
        Ride.until(() -> pin.getString(R.string.insertpassword_forgot_success_title).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void aPinTypedWithNoBikeConnectedIsRefused() throws Exception {
        // With no current bike, even Ride.PIN, which the calibration test gets past, is refused
        // with the same toast as a wrong PIN.
        AppModel.actualBike = null;
        InsertPasswordActivity pin = askPin(Ride.PIN);
        assertFalse(pin.isFinishing());
        assertEquals(pin.getString(R.string.insertpassword_error_message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The menu's calibration ends without fault and is saved; the on-registration menu's, run
     * alongside it (the workers on a pool of their own), ends with the calibration fault set. So
     * the 35 s are waited once.
     */
    @Test
    public void calibrationFollowsThePinAndTheWarningAndEndsSavedOrWithItsFault() throws Exception {
        // Runs AsyncTasks on real threads from a cached pool, so the two calibrations' workers run
        // at once instead of one after another. This is what lets both 35 s periods overlap.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        askPin(Ride.PIN);
        ShadowActivity.IntentForResult warned = shadowOf(menu).getNextStartedActivityForResult();
        WarningActivity warning = Ride.open(warned.intent);
        TextView slope = (TextView) warning.findViewById(R.id.warningpopup_slope_value);
        // Slope 2.5 turns the value red, and 0.4 turns it green with text made from the page's own
        // format string. So the warning page follows each frame as it arrives.
        Ride.frame().slope(2.5f).send();
        assertEquals(Color.RED, slope.getCurrentTextColor());
        Ride.frame().slope(0.4f).send();
        assertEquals(String.format(warning.getString(R.string.warningpopup_slope_value), 0.4f), slope.getText().toString());
        assertEquals(Color.GREEN, slope.getCurrentTextColor());
        Host.screenshot(warning, "WarningCalibration");
        warning.findViewById(R.id.warningpopup_confirm_btn).performClick();
        // Once the warning's result is back, the menu starts the progress screen with a plain
        // start, not for a result.
        Ride.answer(menu, warned, warning);
        ProgressDialogActivity saved = Ride.open(shadowOf(menu).getNextStartedActivity());
        // One SERV_3 sent means the first calibration has begun on the bike.
        Ride.until(() -> sent("SERV_3") == 1);
        Host.screenshot(saved, "ProgressDialogCalibration");

        // five seconds apart, so the first ends well before the second
        Host.idleUntil(5000, () -> false);
        // Built after the five-second wait, so the first calibration's 35 s end well before the
        // second's.
        OnRegistrationMenuActivity registration = Robolectric.buildActivity(OnRegistrationMenuActivity.class).setup().get();
        registration.findViewById(R.id.onregistration_menupage_calibration_btn_img).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(registration).getNextStartedActivityForResult();
        WarningActivity second = Ride.open(asked.intent);
        second.findViewById(R.id.warningpopup_confirm_btn).performClick();
        Ride.answer(registration, asked, second);
        ShadowActivity.IntentForResult calibrating = shadowOf(registration).getNextStartedActivityForResult();
        ProgressDialogActivity faulty = Ride.open(calibrating.intent);
        // A second SERV_3 means the second calibration now runs alongside the first.
        Ride.until(() -> sent("SERV_3") == 2);

        // 40 s covers the first calibration's 35 s plus a margin. The progress title turning into
        // the success title is the success signal.
        assertTrue(Host.idleUntil(40000, () -> title(saved, R.id.progresspopup_title_lbl)
                .equals(saved.getString(R.string.progresspopup_calibration_success_title))));
        // The server records the calibration with the last slope sent, 0.4.
        assertNotNull(stand.waitForLine("AddCalibrations mac=" + Ride.MAC + " values=[0.4]", 10000));
        Ride.until(saved::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());

        // This fault frame arrives after the first calibration has ended, so only the second,
        // still running, reaches its error dialog.
        Ride.frame().slope(0.4f).fault(12).send();
        Ride.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && faulty.getString(R.string.progresspopup_calibration_error_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertFalse(faulty.isFinishing());
        // The negative button closes the progress screen with RESULT_CANCELED. The on-registration
        // menu then keeps calibration shown and settings hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        Ride.answer(registration, calibrating, faulty);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(faulty).getResultCode());
        assertEquals(android.view.View.VISIBLE, registration.findViewById(R.id.onregistration_menupage_calibration_group).getVisibility());
        assertEquals(android.view.View.INVISIBLE, registration.findViewById(R.id.onregistration_menupage_settings_group).getVisibility());
        // each calibration goes back to service mode after its 35 s
        Ride.until(() -> sent("SERV_1") == 4);
        // Only the fault-free calibration reaches the server; the faulty one adds no
        // AddCalibrations line.
        assertEquals(1, stand.linesStartingWith("AddCalibrations"));
    }
}
