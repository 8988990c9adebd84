package it.zalvanex.bikeplus.activity;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import it.zalvanex.bikeplus.bluetooth.GenericBluetoothBroadcastReceiver;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.BackgroundRecognizer;
import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.enumeratives.AuthenticationProcessStatus;
import it.zalvanex.bikeplus.util.OrientationContentObserver;
import it.zalvanex.bikeplus.util.OrientationUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base for the app's screens. It keeps the screen on and listens for Bluetooth ACL disconnections
 * for its whole lifetime. It observes DataModel only while started and reports resume, pause and
 * stop to BackgroundRecognizer.
 */
public class BaseActivity extends RoboFragmentActivity implements Observer {
    //MARK: CONSTANTS PROPERTIES
    private static final String TAG = "BaseActivity";

    /**
     * Keep-alive period in milliseconds. The first run happens at once, then every 2000 ms.
     */
    private static final int MILLIS_TO_SEND_SAY_APP_IS_ALIVE_TIMER = 2000;

    private static final String LAST_FAULTS_SAVED_SHARED_PREFERENCES = "bikeplus.lastfaultsssaved";
    private static final String LAST_KILOMETERS_SAVED_SHARED_PREFERENCES = "bikeplus.lastkilometerssaved";


	//MARK: MEMBER PROPERTIES
	public String analyticsScreenName = "";

    protected GenericBluetoothBroadcastReceiver bluetoothDisconnectionReceiver = null;

    /**
     * Static, so all screens share one keep-alive timer and any of them can stop it.
     */
    private static Timer sayAppIsAliveTimer = null;

    private OrientationContentObserver orientationContentObserver = null;

	//MARK: ACTION METHODS
	/* Activity */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		//Activities will be not turn off their screens
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        //Build receiver for bluetooth disconnection events
        IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Bound to this activity. It is unregistered in onDestroy or earlier in disconnect(),
        // whichever comes first.
        bluetoothDisconnectionReceiver = new GenericBluetoothBroadcastReceiver(this);
        registerReceiver(bluetoothDisconnectionReceiver, discoveryFilter);

        // Re-applies the orientation rule whenever the system auto-rotate setting changes, until
        // onDestroy. The next line applies it once at creation.
        orientationContentObserver = new OrientationContentObserver(new Handler(), this.getApplicationContext(), this);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, orientationContentObserver);
        OrientationUtils.setLockableLandscapeOrientation(this.getApplicationContext(), this);
	}
	
	@Override 
	public void onDestroy() {
		
		// disconnect() may already have unregistered the receiver, and a second unregister throws.
		// The exception is swallowed so super.onDestroy() always runs.
		try{
			//unregister receiver
			this.unregisterReceiver(bluetoothDisconnectionReceiver);
		}
		catch(Exception e){
			//error - ignore
		}

		getContentResolver().unregisterContentObserver(orientationContentObserver);
		
		//continue normal procedure
		super.onDestroy();
	}
	
    @Override
    public void onStart() {
    	super.onStart();
  	
    	// Observed only between onStart and onStop, so update() reaches this screen only while it
    	// is visible.
    	DataModel.instance().addObserver(this);
    }

	// The activity is no longer visible (it is now "stopped")
    @Override
    public void onStop() {
    	super.onStop();

        BackgroundRecognizer.instance().setEventHappensForBaseActivity(
                BackgroundRecognizer.ActivityEventForBackgroundRecognizer.ON_STOP, this);

    	DataModel.instance().deleteObserver(this);
    }
	
	 /* The activity is about to become visible. */
	@Override
    protected void onResume() {
	    super.onResume();

	    //set the screen back as the target for events from bluetooth connection
	    BikePlusApplication.setActualActivity( this );

        BackgroundRecognizer.instance().setEventHappensForBaseActivity(
                BackgroundRecognizer.ActivityEventForBackgroundRecognizer.ON_RESUME, this);
	}

    @Override
    protected void onPause() {
        super.onPause();

        BackgroundRecognizer.instance().setEventHappensForBaseActivity(
                BackgroundRecognizer.ActivityEventForBackgroundRecognizer.ON_PAUSE, this);
    }

    /* Observer */
    @Override
    public void update(Observable observable, Object data)
    {
    	this.dataReceivedNotification();
    }

	//MARK: UI METHODS
	/* Bike Data Updated */
	public void dataReceivedNotification()
	{
		// Skipped in DEBUG_GUI mode or with no selected bike. The code below reads actualBike.MAC.
		if(!AppModel.DEBUG_GUI && AppModel.actualBike != null){
	        //check km to send to the web service
        	int totalkm = Math.round(DataModel.instance().getTotalkm());
        	// Saves at whole multiples of 50 km, once per value. A total of 149.6 rounds to 150
        	// and is saved unless 150 is already stored; 151 is skipped.
        	if ((totalkm > 0) && ((totalkm % 50)==0) && getLastKmSaved() != totalkm){
        		//saving value for determined bike
        		saveKm(totalkm);
        	}

        	//check status (just one per faults value)
        	String currentFaults = DataModel.instance().getFaultsString();
            Log.d("ws_test_faults", "Faults string: " + currentFaults);
        	// An empty faults string has nothing to report.
        	if (!currentFaults.isEmpty())
        	{
                Log.d("ws_test_faults", "Faults string is not empty");
        		//get map
        		SharedPreferences lastFaultsSaved = this.getSharedPreferences(LAST_FAULTS_SAVED_SHARED_PREFERENCES, 0);

        		//control for saved faults value
        		if (!lastFaultsSaved.getString(AppModel.actualBike.MAC + "_lastfaults", "00000000").equalsIgnoreCase(currentFaults))
                {
                    // The comparison ignores case. With nothing stored for this bike it compares
                    // against "00000000", so a first reading equal to that is never sent.
                    Log.d("ws_test_faults", "Faults string is different than previous!");
                    //save faults and km
        			WebServicesConnector.sharedWebServicesConnector().saveFaultsValue(AppModel.actualBike.MAC, currentFaults, DataModel.instance().getTotalkm()+"");

        			//saving value for determined bike
                    SharedPreferences.Editor editor = lastFaultsSaved.edit();
               		// Keyed by bike MAC, so each bike keeps its own last faults. commit() writes
               		// synchronously, before the next update compares.
               		editor.putString(AppModel.actualBike.MAC + "_lastfaults",currentFaults);
               		editor.commit();
        		}
        	}
		}
	}

    /* Force Last Km check */
    public void forceCheckLastKmValue()
    {
        //informative
        int actualKmValue = Math.round(DataModel.instance().getTotalkm());
        // Index of the 50 km band. For example, 163 km gives j=3 and a last save of 100 gives k=2,
        // so 163 is saved. A reading of 120 gives j=2 and saves nothing.
        int j = (int) Math.floor(actualKmValue / 50.0F);
        int k = (int) Math.floor(this.getLastKmSaved() / 50.0F);
        Log.d("km_test", "actualKmValue: " + actualKmValue + ", j=" + j + ",k=" + k);
        // Also triggers when the total drops into a lower band.
        if ((j != k) && (DataModel.instance().getTotalkm() != this.getLastKmSaved()))
        {
            Log.d("km_test", "saved!");
            saveKm(actualKmValue);
        }
    }

    /* Save Km */
    public void saveKm(int km)
    {
        // Sends and stores only outside demo mode (AppModel.DEBUG_GUI). Otherwise the call does nothing.
        if(!AppModel.DEBUG_GUI){
            //sending value to the web service
            WebServicesConnector.sharedWebServicesConnector().saveKilometerValue(AppModel.actualBike.MAC, km + "");

            //get map
            SharedPreferences lastKilometerssSaved = this.getSharedPreferences(LAST_KILOMETERS_SAVED_SHARED_PREFERENCES, 0);

            //saving value for determined bike
            SharedPreferences.Editor editor = lastKilometerssSaved.edit();
            // Stored as a string, and getLastKmSaved() parses it back. Only integers are ever
            // written here.
            editor.putString(AppModel.actualBike.MAC + "_lastKm",km+"");
            editor.commit();
        }
    }

    /* Last Km Saved */
    public int getLastKmSaved()
    {
        // Needs AppModel.actualBike to be non-null. Defaults to "0" when this bike has no saved
        // value.
        SharedPreferences lastKilometerssSaved = this.getSharedPreferences(LAST_KILOMETERS_SAVED_SHARED_PREFERENCES, 0);
        String lastKm = lastKilometerssSaved.getString(AppModel.actualBike.MAC + "_lastKm", "0");
        return Integer.parseInt(lastKm);
    }

	//MARK: UTILITY METHODS
    /* Method to disconnect bluetooth device */
    public void disconnect()
    {
        //stop receiver
        try{
            //try to unregister
            unregisterReceiver(bluetoothDisconnectionReceiver);
        }
        catch(Exception e){
            //ignore error

        }

        // Stopped first so no further keep-alive is scheduled once communication is turned off
        // below.
        stopSayAppIsAliveTimer();

        //clear the queue and empty communication
        Commander.clearQueue();
        // The queue is cleared before communication is disabled.
        Commander.enableCommunication(false);

        //disconnect the service
        if (AppModel.mService != null)
        {
            AppModel.mService.disconnectDevice();
        }

        // Reset so the next connection starts from an unknown authentication state.
        AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;
        AppModel.connectedBikeHasToRecall = false;

        //destroy apps model whe reinstance will be needed
        AppModel.destroyIstance();
    }

    //Timer
    public void startSayAppIsAliveTimer(){
        //set flag
        AppModel.instance().setMustSendSayAppIsAlive( true );

        // Only one timer exists. A repeat call just sets the flag again, and each tick checks that
        // flag, so sending can be paused without cancelling the timer.
        if(sayAppIsAliveTimer == null){
            //instance timer
            sayAppIsAliveTimer = new Timer();
            // java.util.Timer runs the task on its own background thread, not the UI thread.
            sayAppIsAliveTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    //check if app must send it
                    if(AppModel.instance().mustSendSayAppIsAlive()) {
                        Commander.sayAppAlive();
                    }
                }

            }, 0, MILLIS_TO_SEND_SAY_APP_IS_ALIVE_TIMER);

        }
    }

    /**
     * A cancelled Timer cannot be rescheduled. Clearing the field lets startSayAppIsAliveTimer()
     * create a new one.
     */
    public static void stopSayAppIsAliveTimer(){
        if(sayAppIsAliveTimer != null) {
            sayAppIsAliveTimer.cancel();
            sayAppIsAliveTimer = null;
        }
    }
}
