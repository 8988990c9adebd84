package it.zalvanex.bikeplus.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

public class OrientationUtils {

    /**
     * Landscape always: it follows the sensor between the two landscape sides only while the
     * system auto-rotate setting is on.
     */
    public static void setLockableLandscapeOrientation(Context context, Activity activity) {
        if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
