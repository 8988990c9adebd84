/*
 * Runs the connect screen and the handshake that authenticates or registers a bike over Bluetooth.
 * The screen binds BluetoothService and publishes its binder in AppModel.mService. It listens for
 * the service's broadcasts and turns the connect button into a connect or disconnect toggle. The
 * handshake is a state machine held in the static AppModel.actualAuthenticationProcessStatus.
 * Results from the PIN and registration dialogs arrive in onActivityResult, and each incoming data
 * packet arrives in dataReceivedNotification; both move the status forward. Every step that waits
 * on the bike or the server schedules a Timer, and when it fires it aborts through
 * stopAuthenticationProcessWithMessage unless the status has moved on. A single progressDialog
 * field and the device fields are shared by all steps.
 */
package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.BluetoothConstants;
import it.zalvanex.bikeplus.bluetooth.BluetoothService;
import it.zalvanex.bikeplus.bluetooth.BluetoothServiceInterface;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.Bikes;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.enumeratives.AppMode;
import it.zalvanex.bikeplus.model.enumeratives.AuthenticationProcessStatus;
import it.zalvanex.bikeplus.model.enumeratives.GeolocationType;
import it.zalvanex.bikeplus.util.ReachabilityTest;
import it.zalvanex.bikeplus.util.Utils;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureInterface;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureListener;

import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * The gesture callbacks at the end of the class are driven by gestureDetector, which onTouchEvent
 * feeds with every touch event the activity receives.
 */
public class ConnectPageActivity extends BaseActivity implements Observer, BikePlusGestureInterface {
    // define the string debug
    private static final String TAG = ConnectPageActivity.class.getSimpleName();
    /**
     * Every handshake step reuses this one dialog: a step creates it only when it is null and
     * otherwise just replaces the message. Any step that ends a phase cancels it and sets it to
     * null, so the next step builds a fresh one.
     */
    private ProgressDialog progressDialog = null;
    protected ServiceReceiver mServiceReceiver;
    protected Intent serviceIntent;
    /**
     * These request codes let onActivityResult tell which launched activity returned, and each
     * case reads different extras.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PINREQUESTDIALOG_REQUEST_CODE = 567;
    private static final int REGISTRATION_REQUEST_CODE = 4765;
    /**
     * These fields carry values across asynchronous steps. deviceAddress is the key for stored
     * bikes and for web calls. devicePin is filled by the PIN dialog, by the registration dialog
     * or from preferences. The two registration strings stay empty unless a registration result
     * arrives.
     */
    private String deviceName = "";
    private String deviceAddress = "";
    private String devicePin = "";
    private String registrationBikeName = "";
    private String registrationEmailAddress = "";
    /**
     * Set by the first back press and cleared 2000 ms later by a helper thread; a second press
     * inside that window exits the app.
     */
    private boolean firstTimeBackPressed = false;
    /**
     * Prevents a second bind when onStart runs again, and lets onDestroy unbind only when a bind
     * was made.
     */
    private boolean ServiceBounded = false;
    private String action = null;
    /**
     * The counter is static, so it survives the activity being recreated. Because the test is <=,
     * taps one to six raise it from 0 to 6, and only the seventh tap toggles demo mode and resets
     * it to 0.
     */
    private static final int TOTAL_TIMES_NUMBER_TO_ENABLE_DEMO_MODE = 5;
    private static int enableDemoModeClickedTimes = 0;
    private GestureDetector gestureDetector = null;

    @InjectView(R.id.startpage_connect_btn) Button connectButton = null;
    @InjectView(R.id.startpage_connect_btn_lbl) TextView connectButtonLabel = null;
    @InjectView(R.id.startpage_debug_enabler_btn) Button debugEnablerButton = null;

    /**
     * Binding is asynchronous, so AppModel.mService stays null until onServiceConnected runs; this
     * is why every caller in the class checks it for null first.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service's binder to implement BluetoothServiceInterface, or a
            // ClassCastException is thrown here.
            AppModel.mService = (BluetoothServiceInterface) service;
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name) {
            AppModel.mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_page);
        // analyticsScreenName is inherited, and the detector routes swipes and taps back to this
        // activity through BikePlusGestureInterface.
        analyticsScreenName = "ConnectPage";
        gestureDetector = new GestureDetector(this, new BikePlusGestureListener(this));
        // set typeface
        Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/ITCAvantGardeStd-Md.otf");
        connectButton.setTypeface(typeFace);
        // Gives the service a static reference to this activity.
        BluetoothService.setMainActivity(this);
        debugEnablerButton.setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("StartPage", "ON START");
        // A new receiver is created on every start, and onStop unregisters it, so registration
        // always pairs with onStart/onStop and broadcasts are missed while the screen is stopped.
        mServiceReceiver = new ServiceReceiver();
        // register the filters with the service (only senders holding the app's permission reach them)
        IntentFilter btONfilter = new IntentFilter("BLUETOOTH_ON");
        registerReceiver(mServiceReceiver, btONfilter, BluetoothService.BROADCAST_PERMISSION, null);

        IntentFilter connectedFilter = new IntentFilter("DEVICE_CONNECTED");
        registerReceiver(mServiceReceiver, connectedFilter, BluetoothService.BROADCAST_PERMISSION, null);

        IntentFilter disconnectedFilter = new IntentFilter("DEVICE_DISCONNECTED");
        registerReceiver(mServiceReceiver, disconnectedFilter, BluetoothService.BROADCAST_PERMISSION, null);

        IntentFilter btOFFfilter = new IntentFilter("BLUETOOTH_OFF");
        registerReceiver(mServiceReceiver, btOFFfilter, BluetoothService.BROADCAST_PERMISSION, null);

        IntentFilter txstartFilter = new IntentFilter("TRANSFER_DATA_START");
        registerReceiver(mServiceReceiver, txstartFilter, BluetoothService.BROADCAST_PERMISSION, null);

        IntentFilter txstopFilter = new IntentFilter("TRANSFER_DATA_STOP");
        registerReceiver(mServiceReceiver, txstopFilter, BluetoothService.BROADCAST_PERMISSION, null);

        IntentFilter devicenameFilter = new IntentFilter("EXTRA_DEVICE_NAME");
        registerReceiver(mServiceReceiver, devicenameFilter, BluetoothService.BROADCAST_PERMISSION, null);

        // The bind request is made once per activity instance; later starts reuse the connection
        // held in conn.
        if (!ServiceBounded) {
            Log.d("StartPage", "ON BIND");
            serviceIntent = new Intent(getApplicationContext(), BluetoothService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. On the first start the
            // connection callback has not run yet, so the status query below is skipped.
            bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
            ServiceBounded = true;
        }

        if (AppModel.mService != null) {
            Log.d("StartPage", "mService NOT NULL");
            AppModel.mService.getServiceStatus();
        }

        // The spice manager is started on every onStart, and onDestroy stops it.
        BikePlusApplication.startSpiceManager((BikePlusApplication) getApplication());
    }

    @Override
    public void onStop() {
        super.onStop();
        // This removes every filter registered in onStart, since all of them share the same
        // receiver instance.
        unregisterReceiver(mServiceReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // service status 21 and 22: device connected or transmitting
        if ((AppModel.mService != null) && (AppModel.mService.getServiceStatus() == BluetoothConstants.STATUS_CONNECTED || AppModel.mService.getServiceStatus() == BluetoothConstants.STATUS_TRANSFER_DATA)) {
            connectButton.setBackgroundResource(R.drawable.connectpage_disconnect_btn);
            connectButtonLabel.setText(R.string.connectpage_button_disconnect_text);
        } else {
            connectButton.setBackgroundResource(R.drawable.connectpage_connect_btn);
            connectButtonLabel.setText(R.string.connectpage_buttonconnect_text);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onStop has already unregistered the receiver by now, so a second unregister usually
        // throws IllegalArgumentException; the empty catch absorbs it.
        if (ServiceBounded) {
            unbindService(conn);
            try {
                unregisterReceiver(mServiceReceiver);
            } catch (Exception e) {
            }
            ServiceBounded = false;
        }
        // onDestroy tears down the static session state: connection, spice manager, model
        // instance, alive timer and queued commands. The service handle is null until bound.
        if (AppModel.mService != null)
            AppModel.mService.disconnectDevice();
        BikePlusApplication.stopSpiceManager();
        AppModel.destroyIstance();
        // This stops the alive timer that dataReceivedNotification starts when the firmware check
        // begins.
        stopSayAppIsAliveTimer();
        Commander.clearQueue();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // If the model already reports Bluetooth as up, the user goes straight to the
                    // dashboard; otherwise the service is asked to connect now that Bluetooth is
                    // on.
                    if (AppModel.instance().getBTState()) {
                        // Start the activity running
                        startActivity(new Intent(this, DashboardPageActivity.class));
                        ConnectPageActivity.this.overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
                    } else {
                        if (AppModel.mService != null)
                            AppModel.mService.connectDevice();
                    }
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    // A RESULT_FIRST_USER result under this request code carries the chosen
                    // device's name and address, which start the handshake.
                    deviceName = data.getStringExtra("name");
                    deviceAddress = data.getStringExtra("address");
                    // the new device is not the connected bike until its PIN is accepted
                    AppModel.actualBike = null;
                    Log.d("Authentication", "[ConnectPageActivity] Connected bt device " + deviceName + "," + deviceAddress);
                    // The status is set before communication is enabled, so the first packet from
                    // the bike lands in the CHECK_REGISTERED_FIRMWARE_SIDE branch of
                    // dataReceivedNotification.
                    AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.CHECK_REGISTERED_FIRMWARE_SIDE;

                    // start message to user
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new ProgressDialog(ConnectPageActivity.this);
                            progressDialog.setMessage(getString(R.string.auth_check_registered_firmware_side_dialog_message));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    });

                    // enable the communication with the bike
                    Commander.enableCommunication(true);
                    // start 3 second timer for detect timeout state of third side communication
                    Timer timer = new Timer();
                    // Every timeout in this class follows the same rule: it acts only if the
                    // status is still the one set when it was scheduled. Any transition within the
                    // delay turns it into a no-op. Each Timer runs its task on its own background
                    // thread, and the task cancels its Timer so that thread ends after the one run.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            // The abort also needs the progress dialog to be showing. If the
                            // dialog was already dismissed, the timer does nothing even when the
                            // status did not change.
                            if (AppModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.CHECK_REGISTERED_FIRMWARE_SIDE) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    stopAuthenticationProcessWithMessage(R.string.auth_no_communication_error);
                                }
                            }
                        }
                    }, AuthenticationProcessStatus.TIMEOUT_CHECKING_REGISTERED_FIRMWARE_SIDE);
                }
                break;
            case PINREQUESTDIALOG_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // authenticate sends this PIN and moves the status to
                    // WAITING_FOR_BIKE_AUTH_RESPONSE.
                    devicePin = data.getStringExtra("pin");
                    authenticate(devicePin);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the PIN dialog ends the attempt by disconnecting from the bike.
                    disconnect();
                }
                break;
            case REGISTRATION_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    registrationBikeName = data.getStringExtra("name");
                    registrationEmailAddress = data.getStringExtra("email");
                    devicePin = data.getStringExtra("pin");
                    // saving code into bike, after saving name and server saving the handshake is completed
                    AppModel.instance().setMustSendSayAppIsAlive(false);
                    Commander.clearQueue(); // first stop the previous commands
                    Commander.registerPin(devicePin);
                    // The status is set after the command is queued. The next packet is then
                    // checked in the SAVING_PIN_INTO_BIKE case, where the bike's echo of the PIN
                    // is compared.
                    AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.SAVING_PIN_INTO_BIKE;

                    // start message to user
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // registerConnectedBike cancelled the dialog and set it to null before
                            // opening the registration form, so this step normally builds a new
                            // one.
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(ConnectPageActivity.this);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                            progressDialog.setMessage(getString(R.string.auth_registration_pin_progress));
                        }
                    });
                    // start 3 second timer for detect timeout state of third side communication
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            if (AppModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.SAVING_PIN_INTO_BIKE) {
                                // no communication with bike
                                stopAuthenticationProcessWithMessage(R.string.auth_error_during_save_pin);
                            }
                        }
                    }, AuthenticationProcessStatus.TIMEOUT_REGISTER_PIN);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the registration form also drops the connection.
                    disconnect();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!firstTimeBackPressed) {
                firstTimeBackPressed = true;
                Toast.makeText(getApplicationContext(), getString(R.string.connectpage_exit_confirmation), Toast.LENGTH_SHORT).show();
                Thread exit = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The window is 2000 ms. A press after the flag has been cleared
                            // starts a new window instead of exiting.
                            Thread.sleep(2000);
                            firstTimeBackPressed = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                exit.start();
            } else {
                // The flag is reset after exitApp, although finish() has already been requested by
                // then.
                exitApp();
                firstTimeBackPressed = false;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void connectButtonClick(View v) {
        // A location fix is required before connecting. A missing fix, one with accuracy 0, or one
        // at exactly latitude 0 and longitude 0 counts as no fix and shows the no-GPS alert
        // instead.
        Location actualLocation = new Utils().getLocation(ConnectPageActivity.this);
        if ((actualLocation == null || actualLocation.getAccuracy() == 0) || (actualLocation.getLongitude() == 0.0 && actualLocation.getLatitude() == 0.0)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The alert is built only while the activity is not finishing, because showing
                    // a dialog on a finishing activity's window can throw.
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ConnectPageActivity.this)
                                .setTitle(R.string.alertdialog_nogps_title)
                                .setMessage(getString(R.string.alertdialog_nogps_message))
                                .setNeutralButton(R.string.alertdialog_answer_ok, null)
                                .show();
                    }
                }
            });
        } else {
            // When already connected, the button acts as disconnect and resets its own look at
            // once, without waiting for the DEVICE_DISCONNECTED broadcast.
            if ((AppModel.mService != null) && (AppModel.mService.getServiceStatus() == BluetoothConstants.STATUS_CONNECTED || AppModel.mService.getServiceStatus() == BluetoothConstants.STATUS_TRANSFER_DATA)) {
                disconnect();
                connectButton.setBackgroundResource(R.drawable.connectpage_connect_btn);
                connectButtonLabel.setText(R.string.connectpage_buttonconnect_text);
            } else {
                // The recall flag is cleared before each new attempt; only a successful
                // checkBikeStatus in bikeAuthenticated sets it again.
                AppModel.connectedBikeHasToRecall = false;
                // In demo mode no Bluetooth work is done; the dashboard opens directly with the
                // fake bike set in enableDemoMode.
                if (AppModel.DEBUG_GUI) {
                    startActivity(new Intent(this, DashboardPageActivity.class));
                    ConnectPageActivity.this.overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
                } else {
                    if (AppModel.instance() != null && !AppModel.instance().getBTState()) {
                        // If the adapter is off, the system prompt to enable it is shown, and the
                        // outcome returns to onActivityResult under REQUEST_ENABLE_BT.
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            Log.d("StartPage", "* BT NOT ENABLED, ENABLING *");
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                        } else {
                            // The model instance is discarded before connecting, so the next
                            // AppModel.instance() call starts from fresh state.
                            AppModel.destroyIstance();
                            if (AppModel.mService != null)
                                AppModel.mService.connectDevice();
                        }
                    } else {
                        // force the service to stop and the device to disconnect
                        try {
                            stopService(serviceIntent);
                        } catch (Exception er) {
                            er.printStackTrace();
                        }
                        try {
                            AppModel.mService.disconnectDevice();
                        } catch (Exception er) {
                            er.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void goMainPage(View view) {
        // The navigation happens only when the model reports Bluetooth up; otherwise the tap does
        // nothing.
        if (AppModel.instance().getBTState()) {
            // start activity running
            startActivity(new Intent(this, DashboardPageActivity.class));
            ConnectPageActivity.this.overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
        }
    }

    public void enableDemoMode(View view) {
        if (enableDemoModeClickedTimes <= TOTAL_TIMES_NUMBER_TO_ENABLE_DEMO_MODE) {
            enableDemoModeClickedTimes++;
        } else {
            // Each toggle flips the static flag, so taps after a reset need another full round of
            // seven to switch back.
            AppModel.DEBUG_GUI = !AppModel.DEBUG_GUI;
            if (AppModel.DEBUG_GUI) {
                // These are fixed demo values written into the shared current bike. Code that
                // reads AppModel.actualBike sees them for as long as demo mode stays on.
                AppModel.actualBike = new Bikes();
                AppModel.actualBike.MAC = "0006666271B5";
                AppModel.actualBike.BikeName = "DEMOBike";
                AppModel.actualBike.Email = "demo@demo-bike.example";
                AppModel.actualBike.PIN = "9876";
                AppModel.actualBike.FWVersion = "test";
                // The toast stays longer when Build.MANUFACTURER matches the given name, ignoring
                // case.
                Toast.makeText(getApplicationContext(), getString(R.string.connectpage_demo_mode_enabled), Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            } else {
                AppModel.actualBike = null;
                Toast.makeText(getApplicationContext(), getString(R.string.connectpage_demo_mode_disabled), Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
            enableDemoModeClickedTimes = 0;
        }
    }

    @Override
    public void dataReceivedNotification() {
        super.dataReceivedNotification();
        switch (AppModel.actualAuthenticationProcessStatus) {
            case CHECK_REGISTERED_FIRMWARE_SIDE:
                // Because this case moves the status on in every branch that takes action, the
                // alive timer is normally started once per handshake.
                startSayAppIsAliveTimer();

                // start OEM
                if (AppModel.ACTIVE_MODE == AppMode.OEM) {
                    // start bike authentication
                    bikeAuthenticated();
                } else {
                    // Two true fault flags mean the bike itself is already registered. The length
                    // check prevents an index error on a short array. The local store then decides
                    // between using the saved PIN and asking the user.
                    if (DataModel.instance().getFaults2().length >= 2 && DataModel.instance().getFaults2()[0] && DataModel.instance().getFaults2()[1]) {
                        Bikes bike = new Bikes();
                        bike.MAC = deviceAddress;
                        if (bike.isAlreadySaveIntoSharedPreferences(getBaseContext())) {
                            automaticAuthentication();
                        } else {
                            manualAuthentication(false);
                        }
                    } else if (DataModel.instance().getBikespeed() > 0.0f) {
                        stopAuthenticationProcessWithMessage(R.string.auth_register_not_moving);
                    } else {
                        // Registration needs the web server, so an unknown or unreachable state
                        // aborts before the registration form opens.
                        if (BikePlusApplication.isWebServerReachable() != ReachabilityTest.ReachabilityStatus.REACHABLE) {
                            switch (BikePlusApplication.isWebServerReachable()) {
                                case UNKNOWN:
                                    stopAuthenticationProcessWithMessage(R.string.auth_register_unknown_server_reachability);
                                    break;
                                case UNREACHABLE:
                                    stopAuthenticationProcessWithMessage(R.string.auth_register_disconnected_network);

                            }
                        } else {
                            // start registration of new bike
                            registerConnectedBike();
                        }
                    }
                }
                break;
            case SAVING_PIN_INTO_BIKE:
                // check when pin is registered into firmware side
                if (DataModel.instance().getCommandFeedback2() == Integer.parseInt(devicePin)) {
                    Log.d("Registration", "Received same registering PIN into CommandFeedback2: (" + DataModel.instance().getCommandFeedback2() + " - " + devicePin + ")");
                    AppModel.instance().setMustSendSayAppIsAlive(false);
                    Commander.clearQueue();
                    Commander.registerBikeName(registrationBikeName);
                    // Until this step's timeout, packets are checked in the SAVING_NAME_INTO_BIKE
                    // case.
                    AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.SAVING_NAME_INTO_BIKE;

                    // start message to user
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(ConnectPageActivity.this);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                            progressDialog.setMessage(getString(R.string.auth_registration_name_progress));
                        }
                    });
                    // start 25 second timer for detect timeout state of third side communication
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            if (AppModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.SAVING_NAME_INTO_BIKE) {
                                // no communication with bike
                                stopAuthenticationProcessWithMessage(R.string.auth_error_during_save_name);
                            }
                        }
                    }, AuthenticationProcessStatus.TIMEOUT_REGISTER_NAME);
                }
                break;
            case SAVING_NAME_INTO_BIKE: {
                // check if name is set on firmware side
                Log.d("RegistrationTest", "cmFdb2: " + DataModel.instance().getCommandFeedback2() + ", faults2[0]: " + DataModel.instance().getFaults2()[0]);

                // A feedback of 1 together with faults2[0] set means the bike accepted its name.
                if (DataModel.instance().getCommandFeedback2() == 1 && DataModel.instance().getFaults2()[0]) {
                    // This status has no case in the switch, so packets arriving during the web
                    // save are ignored until onSuccess moves the status on.
                    AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.SAVING_ON_BIKEPLUS_WEBSERVER;
                    // start update data (activate sayAppIsAlive timer)
                    AppModel.instance().setMustSendSayAppIsAlive(true);

                    // start message to user
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(ConnectPageActivity.this);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                            progressDialog.setMessage(getString(R.string.auth_saving_data_on_webservice));
                        }
                    });
                    // save data on web server
                    Bikes bike = new Bikes();
                    bike.MAC = deviceAddress;
                    bike.BikeName = registrationBikeName;
                    bike.PIN = devicePin;
                    bike.Email = registrationEmailAddress;
                    // The firmware version is scaled by ten, rounded and prefixed with "00". For
                    // example, 6.3 becomes 63 and is stored as "0063".
                    bike.FWVersion = "00" + String.format("%.0f", DataModel.instance().getFirmwareVersion() * 10);
                    // The bike is saved locally before the server call, so later connections find
                    // it in preferences even if the server save fails.
                    bike.saveIntoSharedPreferences(getBaseContext());

                    // In demo mode the server save and every step after it are skipped.
                    if (!AppModel.DEBUG_GUI) {
                        WebServicesConnector.sharedWebServicesConnector().saveBike(bike, new WebServicesConnector.Callback() {
                            @Override
                            public void onSuccess() {
                                WebServicesConnector.sharedWebServicesConnector().sendGPSinfo(ConnectPageActivity.this, deviceAddress, GeolocationType.AFTER_SUCCESSFULL_REGISTRATION.getValue(), null);
                                // The bike is told about the server registration only after the
                                // server succeeds, and the status change below makes the next
                                // packets check for that confirmation.
                                Commander.tellsTheBikeThatIsServerRegistered();
                                AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.SAVING_BIKE_REGISTERED_ON_WEBSERVER_INTO_BIKE;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.cancel();
                                            progressDialog = null;
                                        }
                                    }
                                });
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        if (AppModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.SAVING_BIKE_REGISTERED_ON_WEBSERVER_INTO_BIKE) {
                                            // no communication with bike
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    stopAuthenticationProcessWithMessage(R.string.auth_error_during_save_server_registered);
                                                }
                                            });
                                        }
                                    }
                                }, AuthenticationProcessStatus.TIMEOUT_SERVER_REGISTERED_CONFIRM);
                            }

                            @Override
                            public void onFailure() {
                                // A failed server save aborts the whole handshake with a generic
                                // error, even though the bike already holds the PIN and name.
                                stopAuthenticationProcessWithMessage(R.string.auth_server_registration_generic_error);
                            }
                        });
                    }
                }
            }
            break;
            case SAVING_BIKE_REGISTERED_ON_WEBSERVER_INTO_BIKE:
                // check the command feedback (fw 6.3+: 69, older fw: 0)
                if (((DataModel.instance().getFirmwareVersion() >= 6.3f && DataModel.instance().getCommandFeedback2() == 69) || (DataModel.instance().getFirmwareVersion() < 6.3f && DataModel.instance().getCommandFeedback2() == 0)) && DataModel.instance().getFaults2()[1]) {
                    // handshake was completed
                    AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.AUTHENTICATED;
                    // The registration form's remembered fields are cleared once registration has
                    // fully succeeded.
                    RegistrationDialogActivity.resetSavedFieldsValues(this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                new AlertDialog.Builder(ConnectPageActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setTitle(R.string.auth_registration_success_title)
                                        .setMessage(R.string.auth_registration_success_message)
                                        .setNegativeButton(R.string.alertdialog_answer_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // dismiss dialog and close connected bike panel and open ride page into tutorial mode
                                                bikeAuthenticated(true);
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                }
                break;
            case WAITING_FOR_BIKE_AUTH_RESPONSE:
                // check the command feedback (fw 6.3+: 69, older fw: 0)
                if (((DataModel.instance().getFirmwareVersion() >= 6.3f && DataModel.instance().getCommandFeedback2() == 69) || (DataModel.instance().getFirmwareVersion() < 6.3f && DataModel.instance().getCommandFeedback2() == 0))) {
                    // Only firmware 6.3 or newer receives an acknowledgement. For example, 6.2
                    // skips the ack but still needs feedback 0.
                    if (DataModel.instance().getFirmwareVersion() >= 6.3f) {
                        Commander.sendAck(); // only for fw v6.3+
                    }
                    // The PIN that worked is stored under the MAC. A later connection where the
                    // bike reports both fault flags can then authenticate automatically.
                    Bikes bike = new Bikes();
                    bike.MAC = deviceAddress;
                    bike.BikeName = deviceName;
                    bike.PIN = devicePin;
                    bike.FWVersion = "00" + String.format("%.0f", DataModel.instance().getFirmwareVersion() * 10);
                    bike.saveIntoSharedPreferences(getBaseContext());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                                progressDialog = null;
                            }
                        }
                    });
                    // bike authenticated start model
                    bikeAuthenticated();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each shutdown step has its own try, so finish() runs even if the service is missing or the
     * disconnect throws.
     */
    private void exitApp() {
        try {
            stopService(serviceIntent);
        } catch (Exception er) {
            er.printStackTrace();
        }
        try {
            AppModel.mService.disconnectDevice();
        } catch (Exception er) {
            er.printStackTrace();
        }
        finish();
    }

    /**
     * This can be called from timer threads. The disconnect runs on the calling thread, and the
     * dialogs are handled on the UI thread. Resetting the status makes any pending timeout a
     * no-op, and later packets fall to the default case.
     */
    private void stopAuthenticationProcessWithMessage(final int stringId) {
        disconnect();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                } catch (IllegalArgumentException excp) {
                    Log.w(TAG, excp);
                } finally {
                    progressDialog = null;
                }
                // Show the error dialog and return control to the user
                if (!isFinishing()) {
                    new AlertDialog.Builder(ConnectPageActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.auth_error_title)
                            .setMessage(stringId)
                            .setNegativeButton(R.string.alertdialog_answer_ok, null)
                            .show();
                }
            }
        });
        // The status is reset at once on the calling thread, before the posted UI work runs.
        AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;
    }

    private void registerConnectedBike() {
        // This status has no case in dataReceivedNotification, so packets are ignored while the
        // user fills in the form; the result comes back through REGISTRATION_REQUEST_CODE.
        AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.REGISTRATION;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                Intent intent = new Intent(ConnectPageActivity.this, RegistrationDialogActivity.class);
                startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
                ConnectPageActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    private void manualAuthentication(final boolean previousPinError) {
        // While the PIN dialog is open, packets are ignored. A wrong PIN reopens the dialog with
        // previousPinError true, and the dialog receives it as the string "true".
        AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.MANUAL_AUTHENTICATION;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                // start activity for input
                Intent intent = new Intent(ConnectPageActivity.this, PINRequestDialogActivity.class);
                // send var label pin request state
                intent.putExtra("previousPinError", previousPinError ? "true" : "false");
                // send mac address for web server query
                intent.putExtra("macAddress", deviceAddress);
                // start activity for result
                startActivityForResult(intent, PINREQUESTDIALOG_REQUEST_CODE);
                overridePendingTransition(0, 0);
            }
        });
    }

    private void automaticAuthentication() {
        // The saved PIN is read using deviceAddress as the key and reused exactly as if the user
        // had typed it.
        AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.AUTOMATIC_AUTHENTICATION;
        Bikes bike = new Bikes();
        bike.retrieveFromSharedPreferences(getBaseContext(), deviceAddress);
        devicePin = bike.PIN;
        authenticate(devicePin);
    }

    private void authenticate(String pin) {
        // The PIN is sent before the status changes, and the status then selects the
        // WAITING_FOR_BIKE_AUTH_RESPONSE case for the reply.
        Commander.sendPinForAuthentication(pin);
        AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.WAITING_FOR_BIKE_AUTH_RESPONSE;
        // start message to user
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ConnectPageActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
                progressDialog.setMessage(getString(R.string.auth_authentication_pin_progress));
            }
        });
        // start 3 second timer for detect timeout state of third side communication
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // If no valid reply arrived in time, the PIN is treated as wrong: it is reported
                // to the server, GPS is sent, and the PIN dialog reopens. This repeats until the
                // bike answers or the user cancels.
                if (AppModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.WAITING_FOR_BIKE_AUTH_RESPONSE) {
                    // send statistics that bike is wrong pin
                    WebServicesConnector.sharedWebServicesConnector().wrongPin(deviceAddress);
                    // send GPS infos
                    WebServicesConnector.sharedWebServicesConnector().sendGPSinfo(ConnectPageActivity.this, deviceAddress, GeolocationType.AFTER_WRONG_PIN_NOTIFICATION.getValue(), null);

                    // restart manual authentication status
                    manualAuthentication(true);
                }
            }
        }, AuthenticationProcessStatus.TIMEOUT_CHECKING_PIN);
    }

    private void bikeAuthenticated() {
        // This is the route for an existing bike, with no registration extras.
        bikeAuthenticated(false);
    }

    private void bikeAuthenticated(final boolean showOnRegistration) {
        AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.AUTHENTICATED;

        Bikes bike = new Bikes();

        bike.MAC = deviceAddress;
        bike.PIN = devicePin;
        // On the automatic and manual routes the registration name is empty, so the Bluetooth
        // device name is used instead.
        bike.BikeName = registrationBikeName.isEmpty() ? deviceName : registrationBikeName;
        bike.Email = registrationEmailAddress;
        bike.FWVersion = "00" + String.format("%.0f", DataModel.instance().getFirmwareVersion() * 10);

        // The bike becomes the shared current bike before the server check, so the dashboard sees
        // it even if the check fails.
        AppModel.actualBike = bike;

        if (!AppModel.DEBUG_GUI) {
            // synch cached queue
            WebServicesConnector.sharedWebServicesConnector().synchValues();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ConnectPageActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
                progressDialog.setMessage(getString(R.string.auth_authentication_check_status));
            }
        });
        // The server decides what happens next. A recalled bike is flagged and continues. A stolen
        // bike is disabled and alerted, then disconnected after 1000 ms instead of opening the
        // dashboard. A failed check still continues.
        WebServicesConnector.sharedWebServicesConnector().checkBikeStatus(bike, new WebServicesConnector.CheckBikeStatusCallback() {
            @Override
            public void onSuccess(boolean recall, boolean stolen) {
                if (recall) {
                    AppModel.connectedBikeHasToRecall = true;
                }
                if (stolen) {
                    Commander.disableBike();
                    // send GPS infos
                    WebServicesConnector.sharedWebServicesConnector().sendGPSinfo(ConnectPageActivity.this, deviceAddress, GeolocationType.AFTER_STOLEN_NOTIFICATION.getValue(), null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                                progressDialog = null;
                            }
                            if (!isFinishing()) {
                                new AlertDialog.Builder(ConnectPageActivity.this)
                                        .setTitle(R.string.alertdialog_stolenbike_title)
                                        .setMessage(getString(R.string.alertdialog_stolenbike_message))
                                        .setNeutralButton(R.string.alertdialog_answer_ok, null)
                                        .show();
                            }
                        }
                    });
                    // disconnect() empties the command queue, so the link drops once BIKE_0 has left it
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            disconnect();
                        }
                    }, 1000);
                } else {
                    openNextActivity(showOnRegistration);
                }
            }

            @Override
            public void onFailure() {
                openNextActivity(showOnRegistration);
            }
        });
    }

    /**
     * After registration the current total is saved, rounded; for example, 1234.6 km saves 1235.
     * For a known bike the last stored value is checked instead. Demo mode skips both.
     */
    private void openNextActivity(boolean registration) {
        // update km data
        if (!AppModel.DEBUG_GUI) {
            if (registration) {
                saveKm(Math.round(DataModel.instance().getTotalkm()));
            } else {
                forceCheckLastKmValue();
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
            }
        });

        // The tutorial flag is set before the dashboard starts, so the dashboard can read it when
        // it opens.
        AppModel.TUTORIAL_ACTIVE = registration;

        // start activity running
        startActivity(new Intent(ConnectPageActivity.this, DashboardPageActivity.class));
        ConnectPageActivity.this.overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch the gesture detector handles is consumed here; any other touch goes to the
        // default handling.
        return (this.gestureDetector.onTouchEvent(event)) ? true : super.onTouchEvent(event);
    }

    @Override
    public void swipeFromRightToLeft() {
        // jump to dashboard page if the user is connected to a device
        if (AppModel.mService != null && (AppModel.mService.getServiceStatus() == BluetoothConstants.STATUS_CONNECTED || AppModel.mService.getServiceStatus() == BluetoothConstants.STATUS_TRANSFER_DATA)) {
            startActivity(new Intent(this, DashboardPageActivity.class));
            overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
        }
    }

    @Override
    public void swipeFromLeftToRight() {
        // do nothing
    }

    @Override
    public void onTapUpInside() {
        // do nothing
    }

    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action of the latest broadcast is kept in the outer field and compared against
            // each known action in turn.
            action = intent.getAction();

            if (action.equals("DEVICE_CONNECTED")) {
                Log.d(TAG, "BroadcastReceiver: ACTION_DEVICE_CONNECTED");

                // feedback connessione avvenuta, faccio partire trasmissione
                int result = AppModel.mService.startTransmission();
                if (result == BluetoothConstants.ERROR_CONNECTION)
                    Log.d(TAG, "BroadcastReceiver: ERROR_CONNECTION");
                if (result == BluetoothConstants.ERROR_TRANSMISSION)
                    Log.d(TAG, "BroadcastReceiver: ERROR_TRANSMISSION");
            }

            if (action.equals("DEVICE_DISCONNECTED")) {
                Log.d(TAG, "BroadcastReceiver: ACTION_DEVICE_DISCONNECTED");
                // Only the button look is reset here; the handshake status and any open dialog
                // stay as they are.
                connectButton.setBackgroundResource(R.drawable.connectpage_connect_btn);
                connectButtonLabel.setText(R.string.connectpage_buttonconnect_text);
            }

            if (action.equals("TRANSFER_DATA_START")) {
                Log.d(TAG, "BroadcastReceiver: ACTION_TRANSFER_DATA_START");
            }

            if (action.equals("TRANSFER_DATA_STOP")) {
                Log.d(TAG, "BroadcastReceiver: ACTION_TRANSFER_DATA_STOP");
            }
        }
    }
}
