package it.zalvanex.bikeplus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Timer;
import java.util.concurrent.Callable;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.bluetooth.protocol.RecordingService;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the bike and the rider for the dashboard tests: the bike's frames go into DataModel with
 * the values a parsed frame would carry, what the app sends is read at AppModel.mService. Resets
 * the app's static state around each test.
 */
public class DashboardRide extends ExternalResource {

    public final RecordingService bike = new RecordingService();
    public ActivityController<DashboardPageActivity> controller;
    public DashboardPageActivity dashboard;
    private boolean stopped = false;

    // the values of the next frame
    public int soc = 80;
    public float slope = 0;
    public float speed = 0;
    public float partialKm = 0;
    public int motorPower = 0;
    public int temperature = 0;
    public float totalKm = 0;
    public int mode = 1;
    public int feedback1 = 0;
    public boolean[] faults1 = new boolean[16];
    public boolean[] faults2 = new boolean[12];

    @Override
    protected void before() {
        reset();
        AppModel.mService = bike;
    }

    @Override
    protected void after() {
        if (controller != null) {
            if (!stopped) {
                leave();
            }
            controller.destroy();
        }
        try {
            // the dashboard's timers are static and some outlive it
            for (Field field : DashboardPageActivity.class.getDeclaredFields()) {
                if (field.getType() == Timer.class && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    if (field.get(null) != null) {
                        ((Timer) field.get(null)).cancel();
                    }
                }
            }
            Field check = DashboardPageActivity.class.getDeclaredField("checkIfSomethingDataArrived");
            check.setAccessible(true);
            check.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        reset();
        AppModel.mService = null;
    }

    private static void reset() {
        AppModel.DEBUG_GUI = false;
        AppModel.TUTORIAL_ACTIVE = false;
        AppModel.actualBike = null;
        AppModel.connectedBikeHasToRecall = false;
        AppModel.actualLockProcessStatus = LockStatus.LOCK_STATUS_UNKNOWN;
        DemoModeService.instance().stopDemoThread();
        DataModel.destroyIstance();
        Commander.cancelEnableCommunication();
        Commander.clearQueue();
    }

    /** Starts the dashboard as the connect page does. */
    public DashboardPageActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), DashboardPageActivity.class));
    }

    public DashboardPageActivity open(Intent intent) {
        controller = Robolectric.buildActivity(DashboardPageActivity.class, intent).setup();
        stopped = false;
        Host.idle();
        return dashboard = controller.get();
    }

    /** Another screen covers the dashboard. */
    public void leave() {
        controller.pause().stop();
        stopped = true;
    }

    /** The rider comes back to the dashboard. */
    public void back() {
        controller.restart().resume();
        stopped = false;
    }

    /** The bike sends a frame. */
    public void frame() {
        DataModel.instance().setData(soc, slope, speed, partialKm, 3.2f, motorPower, temperature, totalKm, mode, feedback1,
                faults1, faults2, 0, 0, "");
        Host.idle();
    }

    /** Keeps sending frames, as a connected bike does, until the condition holds or the time runs out. */
    public boolean riding(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.call();
    }

    /** Waits until the app has sent the command to the bike. */
    public boolean sent(final String command) throws Exception {
        return Host.idleUntil(5000, () -> bike.texts().contains(command));
    }



    public static int shown(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The last shown alert with this title, or null. */
    public static AlertDialog alert(int titleId) {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && dialog.getContext().getString(titleId).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }
}
