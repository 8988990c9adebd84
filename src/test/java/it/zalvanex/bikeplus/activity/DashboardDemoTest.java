/*
 * Runs demo mode end to end under Robolectric in landscape. Seven taps on the connect page's
 * hidden enabler button switch AppModel.DEBUG_GUI on, and connecting with a GPS fix then starts
 * the dashboard. The test feeds no bike frames itself, yet it expects DataModel to keep changing.
 * Closing the dashboard must end the demo thread, and seven more taps switch the mode off again.
 */
package it.zalvanex.bikeplus.activity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class DashboardDemoTest {

    /**
     * The rule sets its RecordingService as AppModel.mService and resets static state, including
     * DEBUG_GUI and the demo thread, before and after the test, so the tap count below always
     * starts from off.
     */
    @Rule
    public final DashboardRide ride = new DashboardRide();

    /**
     * Clicks the enabler button the given number of times in a row. The test expects six clicks to
     * leave the mode unchanged and the seventh to flip it.
     */
    private static void tap(ConnectPageActivity page, int times) {
        for (int i = 0; i < times; i++) {
            page.findViewById(R.id.startpage_debug_enabler_btn).performClick();
        }
    }

    @Test
    public void sevenTapsToggleDemoModeAndConnectingOpensTheDemoRide() throws Exception {
        Host.bindAppServices();
        ConnectPageActivity page = Robolectric.buildActivity(ConnectPageActivity.class).setup().get();
        Host.idle();
        tap(page, 6);
        assertFalse(AppModel.DEBUG_GUI);
        tap(page, 1);
        assertTrue(AppModel.DEBUG_GUI);
        assertEquals(page.getString(R.string.connectpage_demo_mode_enabled), ShadowToast.getTextOfLatestToast());

        // The fix is set before the connect click, which then starts the dashboard; the intent is
        // read back from the page's shadow.
        Host.gpsFix(45.46, 9.19);
        page.findViewById(R.id.startpage_connect_btn).performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(DashboardPageActivity.class.getName(), started.getComponent().getClassName());

        // Counts DataModel notifications over two real seconds of demo running. The 3 to 5 bounds
        // allow for timing on either side.
        final AtomicInteger frames = new AtomicInteger();
        final DashboardPageActivity dashboard = ride.open(started);
        Observer counter = (model, data) -> frames.incrementAndGet();
        DataModel.instance().addObserver(counter);
        Thread.sleep(2000);
        DataModel.instance().deleteObserver(counter);
        assertTrue("frames in 2 s: " + frames, frames.get() >= 3 && frames.get() <= 5);
        // the demo bike's odometer
        assertTrue(Host.idleUntil(2000, () -> ((TextView) dashboard.findViewById(R.id.homepage_totalkm_lbl)).getText().toString().equals("103 km")));
        assertTrue(DataModel.instance().getSoc() < 100);

        // Swiping out of the dashboard must both finish it and stop the demo thread.
        Ride.swipe(dashboard, 100, 380, 170);
        assertTrue(dashboard.isFinishing());
        assertNull(DemoModeService.instance().demoThread());
        tap(page, 7);
        assertFalse(AppModel.DEBUG_GUI);
        assertEquals(page.getString(R.string.connectpage_demo_mode_disabled), ShadowToast.getTextOfLatestToast());
    }
}
