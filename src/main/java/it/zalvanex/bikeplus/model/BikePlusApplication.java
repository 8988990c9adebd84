/*
 * Static fields with plain setters and getters, usable from anywhere without an instance. The
 * spice manager is built once when the class loads. Only the start and stop calls check its state
 * before acting.
 */
package it.zalvanex.bikeplus.model;

import android.app.Activity;
import android.app.Application;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import it.zalvanex.bikeplus.util.ReachabilityTest;

/**
 * Holds what the whole app shares: the spice manager of the web service requests, the screen on
 * top and the last known reachability of the web server.
 */
public class BikePlusApplication extends Application {

    /**
     * One manager for the whole process. WebServicesConnector runs every request through it, so it
     * must be started before any request is executed.
     */
    private static SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    private static Activity actualActivity = null;

    /**
     * Stays UNKNOWN until setWebServerReachable stores a result. isWebServerReachable returns this
     * three-way status, not a boolean.
     */
    private static ReachabilityTest.ReachabilityStatus webServerReachable = ReachabilityTest.ReachabilityStatus.UNKNOWN;

    public static SpiceManager getSpiceManager() {
        return spiceManager;
    }

    public static void startSpiceManager(BikePlusApplication application) {
        // The isStarted guard makes repeated start calls from several places harmless.
        if (!spiceManager.isStarted()) {
            spiceManager.start(application);
        }
    }

    public static void stopSpiceManager() {
        if (spiceManager.isStarted()) {
            // Stopping is skipped when the manager is not running.
            spiceManager.shouldStop();
        }
    }

    public static void setActualActivity(Activity activity) {
        actualActivity = activity;
    }

    public static Activity getActualActivity() {
        return actualActivity;
    }

    public static void setWebServerReachable(ReachabilityTest.ReachabilityStatus status) {
        webServerReachable = status;
    }

    public static ReachabilityTest.ReachabilityStatus isWebServerReachable() {
        return webServerReachable;
    }
}
