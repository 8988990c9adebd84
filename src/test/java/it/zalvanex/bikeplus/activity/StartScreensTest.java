/*
 * Robolectric tests for the first screens. They check that the splash hands over to the dismission
 * screen, or opens nothing when left with back. They check that the splash, dismission and
 * progress screens all drop their auto-rotate observer when destroyed, and that the dismission
 * buttons open the connect page or the store listing, with a toast when no app can take the store
 * link.
 */
package it.zalvanex.bikeplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void splashHandsOverToDismissionAfterItsWait() throws Exception {
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, and polling stops once
        // the splash has started something, within 5 s.
        Host.idleUntil(5000, () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(DismissionActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashWaitOpensNothing() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        // Sleeps past the splash's wait and then runs what is queued, so a start that the back
        // press failed to cancel would show up here.
        Thread.sleep(1500);
        Host.idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void screensLetGoOfTheAutoRotateSettingWhenDestroyed() {
        // ProgressDialogActivity is given an empty "mode" extra for its setup.
        Intent progress = new Intent(RuntimeEnvironment.getApplication(), ProgressDialogActivity.class).putExtra("mode", "");
        for (ActivityController<?> screen : Arrays.asList(Robolectric.buildActivity(SplashScreenActivity.class),
                Robolectric.buildActivity(DismissionActivity.class), Robolectric.buildActivity(ProgressDialogActivity.class, progress))) {
            // Each screen goes through create, start and resume, is finished and then destroyed,
            // so the observers are checked after all three have torn down.
            screen.setup().get().finish();
            screen.destroy();
        }
        Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        // No content observer may remain on the auto-rotate setting's URI once all three screens
        // are gone.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(rotation).isEmpty());
    }

    @Test
    public void continueOpensTheConnectPage() {
        // Binds the app services before the connect page is built from the intent the continue
        // button started.
        Host.bindAppServices();
        DismissionActivity dismission = Robolectric.buildActivity(DismissionActivity.class).setup().get();
        dismission.findViewById(R.id.continue_button).performClick();
        Intent next = shadowOf(dismission).getNextStartedActivity();
        assertEquals(ConnectPageActivity.class.getName(), next.getComponent().getClassName());

        ConnectPageActivity page = Robolectric.buildActivity(ConnectPageActivity.class, next).setup().get();
        assertEquals("CONNECT", ((TextView) page.findViewById(R.id.startpage_connect_btn_lbl)).getText().toString());
    }

    @Test
    public void theStoreLinkOpensTheMarketOrTellsThatNothingCan() {
        DismissionActivity dismission = Robolectric.buildActivity(DismissionActivity.class).setup().get();
        dismission.findViewById(R.id.bitride_store_view_button).performClick();
        Intent market = shadowOf(dismission).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=it.zalvanex.bitride", market.getDataString());

        // From here Robolectric throws on startActivity when nothing resolves the intent, which is
        // the case the toast covers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dismission.findViewById(R.id.dismission_textview).performClick();
        assertEquals("Please install Google Play Service", ShadowToast.getTextOfLatestToast());
    }
}
