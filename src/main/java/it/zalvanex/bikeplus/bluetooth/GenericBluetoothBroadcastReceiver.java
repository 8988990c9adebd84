/*
 * Tears down the app's link to the current bike when Android reports that bike's Bluetooth ACL
 * link as dropped, and sends the user back to the connect page. Disconnects of any other device
 * are ignored. The order is: stop the keep-alive timer and the command queue, close the service
 * connection, drop the shared AppModel state, then tell the user.
 */
package it.zalvanex.bikeplus.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.activity.BaseActivity;
import it.zalvanex.bikeplus.activity.ConnectPageActivity;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.enumeratives.AuthenticationProcessStatus;

public class GenericBluetoothBroadcastReceiver extends BroadcastReceiver {

    private Activity activity = null;

    public GenericBluetoothBroadcastReceiver(Activity pActivity) {
        activity = pActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // The extra's address carries colons, which are stripped to match the stored form, e.g.
        // "00:11:22:33:44:55" becomes "001122334455".
        String disconnectedMAC = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress().replace(":", "");
        // Only a disconnect of the bike in AppModel.actualBike counts.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && AppModel.actualBike != null && AppModel.actualBike.MAC.equals(disconnectedMAC)) {
            Log.d("GenericBluetoothBroadcastReceiver", "DEVICE_DISCONNECTED: " + ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());

            // Timer and command queue stop before the service disconnects, so no further command
            // is sent on the dropped link.
            BaseActivity.stopSayAppIsAliveTimer();
            AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;

            Commander.clearQueue();
            Commander.enableCommunication(false);
            AppModel.instance().setBTState(false);
            AppModel.mService.disconnectDevice();
            AppModel.mService.resetServiceStatus();
            AppModel.connectedBikeHasToRecall = false;

            AppModel.destroyIstance();

            // Samsung devices get the long toast duration, all others the short one.
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.generic_device_disconnected_toast_message), Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            // The screen is not restarted when the current activity's simple class name already
            // equals "ConnectPageActivity", ignoring case.
            if (!BikePlusApplication.getActualActivity().getClass().getSimpleName().equalsIgnoreCase("ConnectPageActivity")) {
                Intent i = new Intent(activity.getApplicationContext(), ConnectPageActivity.class);
                // CLEAR_TOP returns to an existing ConnectPageActivity in the task, closing the
                // screens above it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
            }
        }
    }
}
