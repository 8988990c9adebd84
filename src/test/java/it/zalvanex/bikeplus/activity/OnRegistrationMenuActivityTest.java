/*
 * Robolectric test of the menu shown after a registration in tutorial mode. It checks the menu's
 * step hints, the calibration refusal and skip, and the settings slider tutorial that leads back
 * to the dashboard. Setup and teardown reset the shared Ride state and clear AppModel.mService.
 * The test follows a single path, checking which hint groups are visible at each step through a
 * V/- string, and it sends bike frames wherever a button depends on the hub's state.
 */
package it.zalvanex.bikeplus.activity;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.protocol.RecordingService;
import it.zalvanex.bikeplus.model.AppModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class OnRegistrationMenuActivityTest {

    private RecordingService bike;

    @Before
    public void setUp() {
        bike = Ride.reset();
    }

    @After
    public void tearDown() {
        Ride.reset();
        AppModel.mService = null;
    }

    /**
     * Builds one character per view, V for VISIBLE and - for anything else, so "VV--" means only
     * the first two groups show.
     */
    private static String shown(android.app.Activity screen, int... ids) {
        StringBuilder result = new StringBuilder();
        for (int id : ids) {
            result.append(screen.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : '-');
        }
        return result.toString();
    }

    /**
     * A tap at (235, 160) on the activity: a down event followed by an up.
     */
    private static void tap(android.app.Activity screen) {
        Ride.touch(screen, MotionEvent.ACTION_DOWN, 235, 160);
        Ride.touch(screen, MotionEvent.ACTION_UP, 235, 160);
    }

    @Test
    public void calibrationOrItsSkipLeadsToTheSettingsTutorialAndBackToTheDashboard() throws Exception {
        // the connect page leaves the tutorial on after a registration
        AppModel.TUTORIAL_ACTIVE = true;
        OnRegistrationMenuActivity menu = Robolectric.buildActivity(OnRegistrationMenuActivity.class).setup().get();
        int[] steps = {R.id.onregistration_menupage_calibration_group, R.id.onregistration_menupage_right_tip_group,
                R.id.onregistration_menupage_settings_group, R.id.onregistration_menupage_left_tip_group};
        assertEquals("VV--", shown(menu, steps));
        // Fault 9 disables factory reset and credits on this menu.
        Ride.frame().fault(9).send();
        assertFalse(menu.findViewById(R.id.onregistration_menupage_factoryreset_btn_img).isEnabled());
        assertFalse(menu.findViewById(R.id.onregistration_menupage_credits_btn_img).isEnabled());
        Host.screenshot(menu, "OnRegistrationMenu");

        // the hub upside down: refused with its dialog
        menu.findViewById(R.id.onregistration_menupage_calibration_btn_img).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.onregistration_button_upsidedown_error_title), shadowOf(refused).getTitle().toString());
        // A refused calibration starts no activity.
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
        refused.dismiss();

        // A default frame clears the fault, so calibration now sends SERV_1 and starts a warning
        // that offers a skip button.
        Ride.frame().send();
        menu.findViewById(R.id.onregistration_menupage_calibration_btn_img).performClick();
        Ride.until(() -> bike.texts().contains("SERV_1"));
        ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
        WarningActivity warning = Ride.open(asked.intent);
        assertEquals(View.VISIBLE, warning.findViewById(R.id.warningpopup_skip_layout).getVisibility());
        warning.findViewById(R.id.warningpopup_skip_btn).performClick();
        Ride.answer(menu, asked, warning);
        // Skipping moves the hints on to the settings and left-tip groups.
        assertEquals("--VV", shown(menu, steps));

        menu.findViewById(R.id.onregistration_menupage_zalvanex_btn_img).performClick();
        // The zalvanex button finishes this menu and starts the slider settings page.
        assertTrue(menu.isFinishing());
        SliderSettingsPageActivity slider = Ride.open(shadowOf(menu).getNextStartedActivity());
        Host.idle();
        ViewPager pages = (ViewPager) slider.findViewById(R.id.tutorialactivity_viewpager);
        assertEquals(View.VISIBLE, slider.findViewById(R.id.slidersettingspage_tutorial_layout).getVisibility());
        // Two tutorial pages; a tap on the second one hides the overlay.
        assertEquals(2, pages.getAdapter().getCount());
        Host.screenshot(slider, "SliderTutorial");
        pages.setCurrentItem(1);
        Host.idle();
        tap(slider);
        assertEquals(View.GONE, slider.findViewById(R.id.slidersettingspage_tutorial_layout).getVisibility());

        // Back brings the overlay back with a single page and clears the static tutorial flag; a
        // tap then finishes the slider and starts the dashboard.
        slider.onBackPressed();
        Host.idle();
        assertEquals(View.VISIBLE, slider.findViewById(R.id.slidersettingspage_tutorial_layout).getVisibility());
        assertEquals(1, pages.getAdapter().getCount());
        assertFalse(AppModel.TUTORIAL_ACTIVE);
        Host.screenshot(slider, "SliderTutorialSuccess");
        tap(slider);
        assertTrue(slider.isFinishing());
        assertEquals(DashboardPageActivity.class.getName(),
                shadowOf(slider).getNextStartedActivity().getComponent().getClassName());
    }
}
