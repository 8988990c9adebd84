/*
 * Shows the splash layout for about one second on a background thread, then opens
 * DismissionActivity and finishes the splash. While the splash is alive, an
 * OrientationContentObserver watches the system auto-rotate setting. OrientationUtils sets the
 * starting orientation. The observer is registered in onCreate and unregistered in onDestroy.
 */
package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.util.OrientationContentObserver;
import it.zalvanex.bikeplus.util.OrientationUtils;

public class SplashScreenActivity extends Activity {

    /**
     * Created in onCreate and needed again in onDestroy to unregister it, so it is kept in a
     * field.
     */
    private OrientationContentObserver orientationContentObserver = null;

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_splash_screen);

        // The observer watches the auto-rotate setting, including descendant URIs, until onDestroy.
        orientationContentObserver = new OrientationContentObserver(new Handler(), this.getApplicationContext(), this);
        getContentResolver()
                .registerContentObserver(
                        Settings.System
                                .getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                        orientationContentObserver);
        // Sets the starting orientation; after this, the observer above reacts to changes of the
        // auto-rotate setting.
        OrientationUtils.setLockableLandscapeOrientation(this.getApplicationContext(), this);

        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Ten sleeps of 100 ms make the 1000 ms wait; an interrupt ends it early and
                    // drops straight to the finally block.
                    int waited = 0;
                    while (waited < 1000) {
                        sleep(100);
                        waited += 100;
                    }
                } catch (InterruptedException e) {
                    // do nothing
                } finally {
                    // Runs whether the wait finished or was interrupted, unless the user has left
                    // the splash meanwhile (back finishes it). Finishing means back does not return
                    // to the splash.
                    if (!SplashScreenActivity.this.isFinishing()) {
                        Intent i = new Intent(SplashScreenActivity.this.getApplicationContext(), DismissionActivity.class);
                        // No animation, so the next screen replaces the splash without a
                        // transition.
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                        SplashScreenActivity.this.finish();
                    }
                }
            }
        };

        splashThread.start();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the observer stops receiving setting changes
        // once the splash is gone.
        getContentResolver().unregisterContentObserver(orientationContentObserver);
        super.onDestroy();
    }

}
