/*
 * Robolectric tests of the settings menu. They check which buttons each bike state enables, the
 * credits page, and factory reset from PIN through warning to the progress popup. Each test starts
 * from Ride.reset(), which returns the RecordingService whose texts() lists the commands sent, and
 * builds a fresh MenuPageActivity. tearDown resets again and clears the static AppModel.mService,
 * so no test sees another's service. Ride.frame() builders send bike state, Ride.open builds an
 * activity from a recorded intent and Ride.answer hands that activity's result back to the menu.
 */
package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.protocol.RecordingService;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.Bikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class MenuPageActivityTest {

    private RecordingService bike;
    private MenuPageActivity menu;

    @Before
    public void setUp() throws Exception {
        bike = Ride.reset();
        menu = Robolectric.buildActivity(MenuPageActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Ride.reset();
        AppModel.mService = null;
    }

    /**
     * Reads whether each menu button is enabled, in the fixed order calibration, zalvanex, factory
     * reset, credits.
     */
    private boolean[] enabled() {
        int[] ids = {R.id.menupage_calibration_btn_img, R.id.menupage_zalvanex_btn_img,
                R.id.menupage_factoryreset_btn_img, R.id.menupage_credits_btn_img};
        boolean[] result = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = menu.findViewById(ids[i]).isEnabled();
        }
        return result;
    }

    /**
     * Arrays.toString gives a form such as [false, true, true, true], so a failed assertEquals
     * prints all four flags.
     */
    private static String flags(boolean... values) {
        return java.util.Arrays.toString(values);
    }

    @Test
    public void buttonsAreEnabledOnlyWhileTheBikeStandsStillAndSwipeOrBackCloses() throws Exception {
        // Speed 12.5 disables every button except credits.
        Ride.frame().speed(12.5f).send();
        assertEquals(flags(false, false, false, true), flags(enabled()));
        // Fault 9 alone disables only calibration.
        Ride.frame().fault(9).send();
        assertEquals(flags(false, true, true, true), flags(enabled()));
        // A nonzero feedback3 disables the same three buttons as motion does.
        Ride.frame().feedback3(111).send();
        assertEquals(flags(false, false, false, true), flags(enabled()));
        // A default frame, standing still with no fault, enables all four.
        Ride.frame().send();
        assertEquals(flags(true, true, true, true), flags(enabled()));
        Host.screenshot(menu, "MenuPage");

        // A swipe across the menu closes it; a second menu is built to check the back key as well.
        Ride.swipe(menu, 20, 300, 300);
        assertTrue(menu.isFinishing());

        MenuPageActivity again = Robolectric.buildActivity(MenuPageActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void creditsShowTheVersionsAndTheFooterLinkAndASwipeClosesThem() throws Exception {
        // Firmware 1.3 sent in a frame must appear in the credits text next to the app's
        // versionName.
        Ride.frame().firmware(1.3f).send();
        menu.findViewById(R.id.menupage_credits_btn_img).performClick();
        CreditsPageActivity credits = Ride.open(shadowOf(menu).getNextStartedActivity());

        String message = ((TextView) credits.findViewById(R.id.credits_text_lbl)).getText().toString();
        String version = credits.getPackageManager().getPackageInfo(credits.getPackageName(), 0).versionName;
        assertTrue(message, message.contains(version) && message.contains("1.3"));
        TextView footer = (TextView) credits.findViewById(R.id.credits_footer_lbl);
        assertTrue(footer.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) footer.getText();
        // Exactly one link in the footer, made clickable by LinkMovementMethod.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        Host.screenshot(credits, "CreditsPage");

        Ride.swipe(credits, 20, 300, 300);
        assertTrue(credits.isFinishing());
    }

    @Test
    public void factoryResetAsksThePinAndTheWarningThenDeletesTheBikeAndResetsIt() throws Exception {
        // Stores a bike that the reset must later remove from shared preferences.
        Bikes stored = Ride.connectBike(menu);
        Ride.frame().send();
        menu.findViewById(R.id.menupage_factoryreset_btn_img).performClick();

        ShadowActivity.IntentForResult askedPin = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(MenuPageActivity.FACTORY_RESET_INSERT_PIN_REQUEST_CODE, askedPin.requestCode);
        InsertPasswordActivity pin = Ride.open(askedPin.intent);
        ((EditText) pin.findViewById(R.id.inserpassword_password_textfield)).setText(Ride.PIN);
        pin.findViewById(R.id.insertpassword_signup_btn).performClick();
        // The warning is started only after the PIN result has been handed back.
        Ride.answer(menu, askedPin, pin);

        ShadowActivity.IntentForResult askedWarning = shadowOf(menu).getNextStartedActivityForResult();
        WarningActivity warning = Ride.open(askedWarning.intent);
        assertEquals(menu.getString(R.string.factory_reset_title),
                ((TextView) warning.findViewById(R.id.warningpopup_alert_title_lbl)).getText().toString());
        warning.findViewById(R.id.warningpopup_confirm_btn).performClick();
        Ride.answer(menu, askedWarning, warning);

        final ProgressDialogActivity progress = Ride.open(shadowOf(menu).getNextStartedActivity());
        // By the time the progress popup is open, the stored bike is gone.
        assertFalse(stored.isAlreadySaveIntoSharedPreferences(menu));
        assertTrue(((ProgressBar) progress.findViewById(R.id.progresspopup_progress_bar)).isIndeterminate());
        assertEquals(View.GONE, progress.findViewById(R.id.progresspopup_percetage_lbl).getVisibility());
        // The popup is indeterminate with no percentage; the screenshot waits until BT_NAME has
        // been sent.
        Ride.until(() -> bike.texts().contains("BT_NAME"));
        Host.screenshot(progress, "ProgressDialogFactoryReset");

        final TextView title = (TextView) progress.findViewById(R.id.progresspopup_title_lbl);
        // The reset can take a long time, so the success title is polled for up to 25 s.
        assertTrue(Host.idleUntil(25000, () -> title.getText().toString().equals(
                progress.getString(R.string.progresspopup_factory_reset_success_title))));
        Ride.until(progress::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(progress).getResultCode());
        Ride.until(() -> bike.texts().contains("SERV_0"));
    }
}
