/*
 * Robolectric tests for the demo ride. They count DataModel updates over fixed sleeps to show that
 * the demo thread stops feeding data while the only screen is stopped and starts again when it
 * resumes. They also check that stopping the demo unregisters its accelerometer listener.
 * DataModel and DemoModeService are shared instances, so teardown stops the thread and removes the
 * counter.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.activity.ConnectPageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRecognizerTest {

    /**
     * An atomic counter, because the demo thread notifies observers off the test thread.
     */
    private final AtomicInteger updates = new AtomicInteger();
    private final Observer counter = new Observer() {
        public void update(Observable observable, Object data) {
            updates.incrementAndGet();
        }
    };

    @After
    public void tearDown() {
        DemoModeService.instance().stopDemoThread();
        DataModel.instance().deleteObserver(counter);
    }

    private int updatesDuring(long millis) throws InterruptedException {
        int before = updates.get();
        Thread.sleep(millis);
        // The number of updates during the sleep, not the total since the start.
        return updates.get() - before;
    }

    @Test
    public void theDemoRidePausesWhileTheAppIsInTheBackground() throws Exception {
        Host.bindAppServices();
        ActivityController<ConnectPageActivity> screen = Robolectric.buildActivity(ConnectPageActivity.class).setup();
        DataModel.instance().addObserver(counter);
        DemoModeService.instance().startDemoThread(RuntimeEnvironment.getApplication());
        assertTrue(updatesDuring(1200) > 0);

        screen.pause().stop();
        // The first 600 ms after the stop is discarded to let updates already in flight pass, and
        // then 1.2 s must bring none.
        updatesDuring(600);
        assertEquals(0, updatesDuring(1200));

        screen.restart().resume();
        assertTrue(updatesDuring(1200) > 0);
    }

    @Test
    public void stoppingTheDemoRideLetsGoOfTheAccelerometer() throws Exception {
        DataModel.instance().addObserver(counter);
        DemoModeService.instance().startDemoThread(RuntimeEnvironment.getApplication());
        assertTrue(updatesDuring(600) > 0);
        // The demo thread is taken before stopping it, since it is the object registered with the
        // sensor manager.
        DemoModeService.DemoDataThread demo = DemoModeService.instance().demoThread();
        DemoModeService.instance().stopDemoThread();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(sensors).hasListener(demo));
    }
}
