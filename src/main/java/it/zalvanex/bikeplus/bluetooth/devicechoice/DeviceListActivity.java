/*
 * Shows a device picker for the bike's Bluetooth link, driven by a bound BluetoothService.
 * onCreate binds the service and registers ServiceReceiver; once the binder arrives, conn fills
 * the paired list and starts discovery, and each END_SCAN restarts discovery while no connect is
 * under way, so scanning repeats until the screen closes. DEVICE_FOUND broadcasts mark paired rows
 * as in range or add rows to the second list. Tapping a row starts a connect; DEVICE_CONNECTED
 * finishes with a result, and DEVICE_NOT_CONNECTED keeps the list open.
 */
package it.zalvanex.bikeplus.bluetooth.devicechoice;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.BluetoothConstants;
import it.zalvanex.bikeplus.bluetooth.BluetoothService;
import it.zalvanex.bikeplus.bluetooth.BluetoothServiceInterface;
import it.zalvanex.bikeplus.bluetooth.BluetoothSimpleDevice;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;

import java.util.ArrayList;
import java.util.Set;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * mService is null until conn.onServiceConnected runs, so every path that calls it depends on the
 * bind having completed.
 */
public class DeviceListActivity extends RoboActivity
{
	private static final String TAG = "DeviceListActivity";
	
	public static String EXTRA_DEVICE_CONNECTED_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_CONNECTED_NAME = "device_name";
	
	@InjectView(R.id.devicelist_paireddevices_list)
	ListView pairedDevicesList = null;
	
	@InjectView(R.id.devicelist_otherdevices_list)
	ListView othersDevicesList = null;
	
	@InjectView(R.id.devicelist_pairedtitle_label)
	TextView pairedTitleLbl = null;
	
	@InjectView(R.id.devicelist_othertitle_label)
	TextView othersTitleLbl = null;
	
	@InjectView(R.id.devicelist_back_btn)
	ImageButton backButton = null;
	
	@InjectView(R.id.devicelist_back_btn_lbl)
	TextView backButtonLbl = null;
	
	@InjectView(R.id.devicelist_container_lists_layout)
	LinearLayout containerLists = null;

	private BluetoothServiceInterface mService;
	private ServiceReceiver mReceiver;
	/**
	 * Set as soon as bindService is called; onDestroy uses it so that unbind and unregister each
	 * run once.
	 */
	private boolean serviceBinded = false;
	private Intent serviceIntent;
	
	private DevicesAdapter mAlreadyAuthDevicesArrayAdapter;
	private DevicesAdapter mOtherDevicesArrayAdapter;
	
	private ProgressDialog dialog;
	
	/**
	 * Static, so it outlives this instance. Set when the user cancels a connect, or when the
	 * screen is destroyed during one. It silences the next failure toast once and is then reset.
	 */
	private static boolean cancelledConnection = false;
	/**
	 * Static. True from a tap until a connect broadcast ends the attempt; while true, no broadcast
	 * handler restarts discovery.
	 */
	private static boolean tryingConnection = false;

    // Member fields
    private BluetoothSimpleDevice deviceWhichTryToConnectTo = null;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.activity_device_list);

		Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/ITCAvantGardeStd-Md.otf");

        pairedTitleLbl.setTypeface(myFont);
        othersTitleLbl.setTypeface(myFont);
        backButtonLbl.setTypeface(myFont);
        // The second list and its title are forced visible whatever the layout declares.
        othersDevicesList.setVisibility(View.VISIBLE);
        othersTitleLbl.setVisibility(View.VISIBLE);
        
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service status is reset before closing, so the next screen starts from a
				// clean service state.
				mService.resetServiceStatus();
				DeviceListActivity.this.finish();
			}
		});
        
		// Both adapters start empty; the paired list is filled only when the service connects.
		mAlreadyAuthDevicesArrayAdapter = new DevicesAdapter(this, new ArrayList<BluetoothSimpleDevice>());
		mOtherDevicesArrayAdapter = new DevicesAdapter(this, new ArrayList<BluetoothSimpleDevice>());
		// One listener serves both lists and tells them apart by the AdapterView it receives.
		ClickedOnDeviceItemListener clickedOnDeviceItemListener = new ClickedOnDeviceItemListener();
		
		pairedDevicesList.setAdapter(mAlreadyAuthDevicesArrayAdapter);
		pairedDevicesList.setOnItemClickListener(clickedOnDeviceItemListener);
		
		othersDevicesList.setAdapter(mOtherDevicesArrayAdapter);
		othersDevicesList.setOnItemClickListener(clickedOnDeviceItemListener);

		serviceIntent = new Intent(getApplicationContext(), BluetoothService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later
		// through conn.
		bindService(serviceIntent, this.conn, Context.BIND_AUTO_CREATE);
		this.serviceBinded = true;
	
		mReceiver = new ServiceReceiver();
		
		// One receiver is registered for six actions; the single unregisterReceiver in onDestroy
		// removes all of them. Only senders holding the app's permission reach it.
		IntentFilter filter = new IntentFilter("DEVICE_FOUND");
		this.registerReceiver(mReceiver, filter, BluetoothService.BROADCAST_PERMISSION, null);
		
		IntentFilter filter1 = new IntentFilter("BEGIN_SCAN");
		this.registerReceiver(mReceiver, filter1, BluetoothService.BROADCAST_PERMISSION, null);
		
		IntentFilter filter2 = new IntentFilter("END_SCAN");
		this.registerReceiver(mReceiver, filter2, BluetoothService.BROADCAST_PERMISSION, null);
		
		IntentFilter filter3 = new IntentFilter("DEVICE_CONNECTED");
		this.registerReceiver(mReceiver, filter3, BluetoothService.BROADCAST_PERMISSION, null);
		
		IntentFilter filter4 = new IntentFilter("DEVICE_NOT_CONNECTED");
		this.registerReceiver(mReceiver, filter4, BluetoothService.BROADCAST_PERMISSION, null);
		
		IntentFilter filter5 = new IntentFilter("DEVICE_DISCONNECTED");
		this.registerReceiver(mReceiver, filter5, BluetoothService.BROADCAST_PERMISSION, null);

		mOtherDevicesArrayAdapter.clear();

	}
	
	/**
	 * Stops scanning, then finishes with the chosen device's address, colons removed, e.g.
	 * "00:1A:7D:DA:71:13" becomes "001A7DDA7113".
	 */
	public void closeScanActivityWithSuccess(String pMacAddress, String pDeviceName)
	{
        mService.stopDiscovery();

		Intent intent = new Intent();
		intent.putExtra("address", pMacAddress.replace(":",""));
		intent.putExtra("name", pDeviceName);

		// The result code is RESULT_FIRST_USER, not RESULT_OK, so the caller must test for that
		// code.
		setResult(RESULT_FIRST_USER, intent);
		finish();
	}
	
	/**
	 * Stops scanning and resets the service, but leaves the screen open so another device can be
	 * picked. A pending cancel flag is consumed here instead of showing the failure toast.
	 */
	public void closeScanActivityOnFailure()
	{
        mService.stopDiscovery();
        mService.resetServiceStatus();
		
		if (cancelledConnection)
        {
            cancelledConnection = false;
        }
        else
        {
            Toast mToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.devicelist_connectionfailedmessage_dialog), Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            // The toast spans the screen width, offset by 100 pixels on each axis.
            mToast.setGravity(Gravity.FILL_HORIZONTAL, 100, 100);
            mToast.show();
        }
	}
	
	/**
	 * Builds the dialog on the UI thread. With a cancel task, the dialog cannot be dismissed by
	 * back or outside taps; only its Cancel button closes it, after running the task. Without a
	 * task, an indeterminate dialog is shown with an empty title.
	 */
	private void showProgressDialog(final String text, final Runnable taskWhenCanceled) 
	{
        Log.d(TAG, "showProgressDialog with text: " + text);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(taskWhenCanceled != null)
                {
                    dialog = new ProgressDialog(DeviceListActivity.this);
                    dialog.setMessage(text);
                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            taskWhenCanceled.run();
                            dismissDialog();
                        }
                    });
                    dialog.show();
                }
                else
                {
                    dialog = ProgressDialog.show(DeviceListActivity.this, "", text, true);
                }
            }
        });
	}
	
	/**
	 * Does nothing when no dialog exists or it is already hidden. cancel() both closes it and
	 * fires any cancel listener.
	 */
	private void dismissDialog()
	{
        if (dialog != null && dialog.isShowing())
        {
            Log.d(TAG, "dismissDialog");
            dialog.cancel();
        }

	}
	
	/**
	 * Keeps only bonded devices whose name contains "BikePlus" or "RN-", or starts with "Bike+" or
	 * "Bikep". They are added as not in range and sorted by name. When none match, one placeholder
	 * row with an empty address is added; tapping it fails the address check and shows the
	 * invalid-device toast.
	 */
	private void retrievePairedDevices()
	{
		Set<BluetoothDevice> pairedDevices = mService.getPairedDevices();
		
		int countPaired = 0;
		// If there are paired devices
		if (pairedDevices.size() > 0)
		{
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices)
			{
				// Add the name and address to an array adapter to show in a ListView
                if (device.getName() != null && (device.getName().contains("BikePlus") || device.getName().contains("RN-") || device.getName().startsWith("Bike+") || device.getName().startsWith("Bikep")))
				{
					mAlreadyAuthDevicesArrayAdapter.add(new BluetoothSimpleDevice(device.getName(), device.getAddress(), false));
					countPaired++;
				}
			}
			mAlreadyAuthDevicesArrayAdapter.sort();
		}

			if(countPaired == 0)
		{
			mAlreadyAuthDevicesArrayAdapter.add(new BluetoothSimpleDevice(getResources().getString(R.string.devicelist_noauthdevicefound_message), "", false));
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dismissDialog();

		// Make sure we're not doing discovery anymore
		if (this.serviceBinded)
		{
			// While a connect attempt is pending, teardown counts as a cancel, so that attempt's
			// failure shows no toast in the next list; otherwise no failure is silenced.
			if (tryingConnection) cancelledConnection = true;
			// Discovery must stop before unbinding, because mService cannot be used after that.
			mService.stopDiscovery();
			unbindService(this.conn);
			// A single call removes the receiver from all six registrations.
			unregisterReceiver(mReceiver);
			this.serviceBinded = false;
		}


	}
	
	@Override
	public void onResume()
	{
		super.onResume();


	}
	
	@Override
	public void onPause()
	{
		super.onPause();


	}
	
	@Override
	public void onStop()
	{
		super.onStop();


		// Finishing in onStop means the picker never survives going to the background; onDestroy
		// then releases the service.
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Back is passed to the default handler, which closes the screen, and the service status is
	 * reset. Every other key returns false without reaching the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean eventConsumed = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.onKeyDown(keyCode, event);
			mService.resetServiceStatus();
			eventConsumed = true;
		}

		return eventConsumed;
	}

    // The on-click listener for all devices in the ListViews
    private class ClickedOnDeviceItemListener implements AdapterView.OnItemClickListener
    {
        /**
         * arg2 is the row position in whichever list was tapped.
         */
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
        {
            Log.d(TAG, "Stato del servizio bluetooth: " + mService.getServiceStatus());
            Log.d("Clicked on", "AdapterView: '" + av + "', View: v: '" + v + ", arg2: " + arg2 + ", arg3 " + arg3);

            if (av == othersDevicesList)
            {
                deviceWhichTryToConnectTo = mOtherDevicesArrayAdapter.getItem(arg2);
            }
            else
            {
                deviceWhichTryToConnectTo = mAlreadyAuthDevicesArrayAdapter.getItem(arg2);
            }

            // The address must be six pairs of uppercase hex digits joined by ':' or '-'.
            // "00:1A:7D:DA:71:13" passes; lowercase hex and the placeholders' empty address do
            // not.
            if (deviceWhichTryToConnectTo.macAddress.matches("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$"))
            {
                if (!deviceWhichTryToConnectTo.name.equalsIgnoreCase(getString(R.string.devicelist_noauthdevicefound_message)) || !deviceWhichTryToConnectTo.name.equalsIgnoreCase(getString(R.string.devicelist_nodevicefound_message)))
                {
                    // The address keeps its colons here, unlike the result sent to the caller.
                    Commander.MAC_ADDRESS = deviceWhichTryToConnectTo.macAddress;
                    showProgressDialog(getResources().getString(R.string.devicelist_connectionmessage_progressbar),
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Cancelling flags the failure broadcast that follows, so
                                    // closeScanActivityOnFailure shows no toast for it.
                                    cancelledConnection = true;
                                    mService.disconnectDevice();
                                }
                            });
                    // Set before connectDevice so that an END_SCAN arriving meanwhile does not
                    // restart discovery.
                    tryingConnection = true;
                    mService.connectDevice(deviceWhichTryToConnectTo.macAddress, deviceWhichTryToConnectTo.name);
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.devicelist_notvalidbtdevice_error), Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Actions are tested with separate ifs, not else-if. Each intent matches at most one action
     * string, so exactly one branch runs.
     */
    private class ServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action: " + action);
            // Bonded hits only update a row already in the paired list; an unknown bonded address
            // adds nothing. The matched row is marked in range, renamed, and moved to the end,
            // then sort() places in-range rows first, each group in name order.
            if (action.equals("DEVICE_FOUND"))
            {
                String name = intent.getStringExtra("EXTRA_DEVICE_NAME");
                String address = intent.getStringExtra("EXTRA_DEVICE_ADDRESS");
                boolean isBonded = intent.getBooleanExtra("EXTRA_DEVICE_BONDED", false);

                if (isBonded)
                {
                    Log.d(TAG, "Paired device found: " + name + " / " + address);
                    if (name != null && (name.startsWith("BikePlus") || name.startsWith("RN-") || name.startsWith("Bike+") || name.startsWith("Bikep")))
                    {
                        // Devo cercare la posizione del device e segnalare che è visibile
                        for (int i = 0; i < mAlreadyAuthDevicesArrayAdapter.getCount(); i++)
                        {
                            BluetoothSimpleDevice device = mAlreadyAuthDevicesArrayAdapter.getItem(i);
                            if (device.macAddress.equalsIgnoreCase(address))
                            {
                                device.isVisibleInBluetoothRange = true;
                                device.name = name;
                                mAlreadyAuthDevicesArrayAdapter.remove(device);
                                mAlreadyAuthDevicesArrayAdapter.add(device);
                                break;
                            }
                        }
                    }
                    mAlreadyAuthDevicesArrayAdapter.sort();
                    // After sorting, the list scrolls to the top, where the in-range devices are.
                    pairedDevicesList.smoothScrollToPosition(0);
                }
                else
                {
                    // Unbonded hits pass a stricter filter than the paired list: every prefix must
                    // begin the name. An address is added once only, compared ignoring case, and
                    // the row is marked in range.
                    Log.d(TAG, "New device found: " + name + " / " + address);
                    if (name != null && (name.startsWith("BikePlus") || name.startsWith("RN-") || name.startsWith("Bike+") || name.startsWith("Bikep")))
                    {
                        // Cerco se esiste gia
                        boolean found = false;
                        for (int i = 0; i < mOtherDevicesArrayAdapter.getCount(); i++)
                        {
                            BluetoothSimpleDevice device = mOtherDevicesArrayAdapter.getItem(i);
                            if (device.macAddress.equalsIgnoreCase(address))
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            // the 'no device found' placeholder (no address) gives way to the device
                            if (mOtherDevicesArrayAdapter.getCount() == 1 && mOtherDevicesArrayAdapter.getItem(0).macAddress.isEmpty()) mOtherDevicesArrayAdapter.remove(mOtherDevicesArrayAdapter.getItem(0));
                            mOtherDevicesArrayAdapter.add(new BluetoothSimpleDevice(name, address, true));
                        }
                    }
                    mOtherDevicesArrayAdapter.sort();
                    othersDevicesList.smoothScrollToPosition(0);
                }
            }
            if (action.equals("BEGIN_SCAN"))
            {

            }
            // Discovery restarts only when the service is not connecting, transferring or already
            // scanning, and no tap is pending, so an idle screen keeps scanning.
            if (action.equals("END_SCAN"))
            {
                Log.d("service status", "service status: " + mService.getServiceStatus());
                if (mService.getServiceStatus() != BluetoothConstants.STATUS_CONNECTING_ON && mService.getServiceStatus() != BluetoothConstants.STATUS_TRANSFER_DATA && mService.getServiceStatus() != BluetoothConstants.STATUS_SCANNING_ON && !tryingConnection)
                    mService.startDiscovery();
                // With no unbonded device found, a placeholder row with an empty address is shown.
                if (mOtherDevicesArrayAdapter.getCount() == 0) mOtherDevicesArrayAdapter.add(new BluetoothSimpleDevice(getResources().getString(R.string.devicelist_nodevicefound_message), "", false));
                containerLists.invalidate();
            }
            if (action.equals("DEVICE_CONNECTED"))
            {
                dismissDialog();
                tryingConnection = false;
                // Empty strings are sent when no row was tapped, e.g. when another client's
                // connection triggered the broadcast.
                closeScanActivityWithSuccess(deviceWhichTryToConnectTo != null ? deviceWhichTryToConnectTo.macAddress : "", deviceWhichTryToConnectTo != null ? deviceWhichTryToConnectTo.name : "");
            }
            // tryingConnection is cleared only after the discovery check, so a failure of a
            // connect started here does not restart discovery in this branch;
            // closeScanActivityOnFailure has already stopped it.
            if (action.equals("DEVICE_NOT_CONNECTED"))
            {
                Log.d("service status", "service receiver not connected");
                dismissDialog();
                closeScanActivityOnFailure();
                if (mService.getServiceStatus() != BluetoothConstants.STATUS_CONNECTING_ON && mService.getServiceStatus() != BluetoothConstants.STATUS_TRANSFER_DATA && mService.getServiceStatus() != BluetoothConstants.STATUS_SCANNING_ON && !tryingConnection)
                    mService.startDiscovery();
                tryingConnection = false;
            }
            // Same discovery restart rule as END_SCAN, then the pending-connect flag is cleared.
            if (action.equals("DEVICE_DISCONNECTED"))
            {
                Log.d("service status", "service receiver disconnected");
                if (mService.getServiceStatus() != BluetoothConstants.STATUS_CONNECTING_ON && mService.getServiceStatus() != BluetoothConstants.STATUS_TRANSFER_DATA && mService.getServiceStatus() != BluetoothConstants.STATUS_SCANNING_ON && !tryingConnection)
                    mService.startDiscovery();
                tryingConnection = false;
            }
        }
    }

	
	/**
	 * Runs on the main thread after bindService. The paired list is filled before discovery
	 * starts, so bonded DEVICE_FOUND hits find their rows.
	 */
	ServiceConnection conn = new ServiceConnection()
	{
		@Override
		public synchronized void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder returned by BluetoothService is cast straight to the interface, so the
			// service must be bound from the same process.
			mService = ((BluetoothServiceInterface) service);
			retrievePairedDevices();
			mService.startDiscovery();
		}

		@Override
		public synchronized void onServiceDisconnected(ComponentName arg0)
		{
			// Intentionally empty, as this is merely the cleanup code for the
			// serviceConnection
		}
	};
}
