package it.zalvanex.bikeplus.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class Utils {

    /**
     * The last known fix of the GPS provider, or of the network provider when GPS has none; null
     * when neither has one.
     */
    public Location getLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    public static int getPixelFromDPValue(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
