/*
 * Handles a broadcast by running a ReachabilityTest against the app server URL on port 80 and
 * storing the result in BikePlusApplication as REACHABLE or UNREACHABLE. The intent's contents are
 * not read, so any delivery triggers a new test, and this receiver updates the stored status only
 * from the test's callbacks.
 */
package it.zalvanex.bikeplus.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.WebServicesConnector;

public class SpecificReachabilityTesterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("ReachabilityTest", "url: " + WebServicesConnector.getAppUrl());
        // Port 80 is passed as a fixed value, whatever the URL holds.
        new ReachabilityTest(context, WebServicesConnector.getAppUrl(), 80, new ReachabilityTest.Callback() {
            @Override
            public void onReachabilityTestPassed() {
                Log.d("ReachabilityTest", "server reachable");
                BikePlusApplication.setWebServerReachable(ReachabilityTest.ReachabilityStatus.REACHABLE);
            }

            @Override
            public void onReachabilityTestFailed() {
                Log.d("ReachabilityTest", "server unreachable");
                BikePlusApplication.setWebServerReachable(ReachabilityTest.ReachabilityStatus.UNREACHABLE);
            }
        }).execute();
    }
}
