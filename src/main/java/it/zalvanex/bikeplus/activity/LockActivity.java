package it.zalvanex.bikeplus.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.customgui.ProgressWheel;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * Lock screen: holding the lock icon for more than 2 s sends the unlock command. Bluetooth
 * feedback updates the remaining time and closes the screen with RESULT_OK once the mode is no
 * longer 9.
 */
public class LockActivity extends BaseActivity
{	
	private static final String TAG = "LockActivity";
	
	//Timeout
	private static final int MILLIS_TIMEOUT_TO_UNLOCK_GESTURE = 2000;
	/**
	 * How long to wait after the unlock command before treating silence as no answer.
	 */
	private static final int MILLIS_TIMEOUT_TO_CHECK_UNLOCK = 2000;
	
	// All views - From XML
	@InjectView(R.id.lockpage_lock_img) ImageView lockImg = null;
	@InjectView(R.id.lockpage_title_lbl) TextView titleLbl = null;
	@InjectView(R.id.lockpage_subtitle_lbl) TextView subtitleLbl = null;
	@InjectView(R.id.lockpage_unlock_animation_progress_wheel) ProgressWheel progressWheel = null;
	@InjectView(R.id.lockpage_backbutton_img) ImageButton backButton = null;
	
	/**
	 * The spinner is shown from the unlock request until either feedback or the timeout closes it;
	 * both paths null it.
	 */
	private ProgressDialog unlockingBikeDialog = null;
	
	/********************************************************************/
	/* 			THIS ACTIVITY LIFECYCLE												*/
	/*************************************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);

		analyticsScreenName =  "LockPage";
		
		//Set font
    	Typeface avantGarde_BoldFont = Typeface.createFromAsset(getAssets(), "fonts/ITCAvantGardeStd-Md.otf");
		titleLbl.setTypeface(avantGarde_BoldFont);
    	subtitleLbl.setTypeface(avantGarde_BoldFont);    
    	
    	//Get time string passed by the caller
    	String timeString = getIntent().getStringExtra("timeString");
    	// The caller's time string fills the lockpage_subtitle format until the first feedback
    	// replaces it.
    	subtitleLbl.setText(String.format(getString(R.string.lockpage_subtitle), timeString));
    	subtitleLbl.setVisibility(View.VISIBLE);
    		
    	//Set long press gesture on unlock image
		lockImg.setOnTouchListener(new View.OnTouchListener()
		{
			//Analyze long press from user
			private Date onTouchStartAtTime = null;
			// The start time is set on the first down and cleared on up or cancel; the timer drives the
			// progress wheel while the finger is held.
			private Timer timer = null;
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				//ACTION DOWN
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Log.d(TAG, "lock clicked");
	
					//Store time when you put finger on the screen
					if(onTouchStartAtTime == null)
						onTouchStartAtTime = new Date();
				
					//Animation progress?
					long timeDiff = new Date().getTime()-onTouchStartAtTime.getTime();
					Log.d("LOCK BTN", "time diff: "+timeDiff);
					// At 5 ms per step, 360 steps fill the wheel in about 1.8 s, just before the 2
					// s threshold.
					int animationStep = 5; //each step is 5ms
					// Reset so that each press starts the wheel from zero.
					progressWheel.resetCount();
					timer = new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run()
						{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run()
								{
									//Show progress wheel animation
									if(onTouchStartAtTime != null)
									{
										// Ticks still queued after release see a null start time
										// and draw nothing.
										progressWheel.setVisibility(View.VISIBLE);
										
										if(progressWheel.getProgress() < 360)			//360 animation step  => max 360
											progressWheel.incrementProgress();
									}
								}
							});
						}
					}, 0, animationStep);
					
				}
				//ACTION UP (or a cancelled gesture, which only clears up)
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{	
					//Take image in order to use its width and height
					BitmapDrawable drawable = (BitmapDrawable)lockImg.getDrawable();
					// The hit area is the bitmap's pixel size, measured from the view's top-left
					// corner.
					Bitmap bitmap = drawable.getBitmap();
					
					//Check if you stay on the lock for MILLIS_TIMEOUT_TO_UNLOCK_GESTURE with your finger
					long timeDiff = new Date().getTime()-onTouchStartAtTime.getTime();
					// Both conditions must hold: held strictly longer than 2000 ms, and released
					// inside the icon. A hold of exactly 2000 ms does nothing, nor does a cancel.
					if(timeDiff > MILLIS_TIMEOUT_TO_UNLOCK_GESTURE && bitmap != null && event.getAction() == MotionEvent.ACTION_UP)
					{
						//check if the finger is still on the lock icon
						if(event.getX()>0 && event.getX() < bitmap.getWidth() && event.getY()>0 && event.getY() < bitmap.getHeight())
						{
							// display message of unlocking process
							unlockingBikeDialog = ProgressDialog.show(LockActivity.this, "", 
									getString(R.string.alertdialog_unlocking_bike_message), true);
						
							//COMMAND UNLOCK
							Commander.unlockBike();
							// UNLOCK_REQUEST marks a pending request; either the feedback handler
							// or the 2 s check moves the status off it.
							AppModel.actualLockProcessStatus = LockStatus.UNLOCK_REQUEST;
							
							//If DEBUG MODE then take care of mode switching
							if(AppModel.DEBUG_GUI)
							{
								//After 1 sec switch the demo bike mode. This is used only in debug mode with no real connection to hardware
								Timer timerSwitchMode = new Timer();
								// Demo only: after 1 s the demo bike is set to mode 0, which the
								// feedback handler treats as unlocked.
								timerSwitchMode.schedule(new TimerTask() {
									
									@Override
									public void run()
									{
										if(DemoModeService.instance().demoThread() != null)
											DemoModeService.instance().demoThread().setBikeMode(0);
									}
								}, 1000);
							}
						
							//Check unlock result after 2 seconds
							Timer unlockCheckTimer = new Timer();
							// If the status is still UNLOCK_REQUEST after 2 s, no feedback
							// arrived: the spinner is closed and an error alert is shown.
							unlockCheckTimer.schedule(new TimerTask() {
								
								@Override
								public void run()
								{
									runOnUiThread(new Runnable() {

										@Override
										public void run()
										{
											//if bluetooth does not receive any information  within some seconds, the app would stop waiting information and show a message
											if(AppModel.actualLockProcessStatus == LockStatus.UNLOCK_REQUEST)//indicates that the bike did not answer unlock feedback 
											{
												//Remove spinner
												if(unlockingBikeDialog != null)
												{
													unlockingBikeDialog.cancel();
													unlockingBikeDialog = null;
												}
													
												//configure variable the bike is still locked
												AppModel.actualLockProcessStatus = LockStatus.BIKE_LOCKED;
												
												//Show error message because the bike did not confirm the unlock
												AlertDialog.Builder builder = new AlertDialog.Builder(LockActivity.this);
												builder.
												setIcon(android.R.drawable.ic_dialog_alert).
												setTitle(R.string.alertdialog_impossible_to_unlock_title).
												setMessage(R.string.alertdialog_impossible_to_unlock_message).
												setNegativeButton(R.string.alertdialog_answer_ok, null).
												show();
											}
										}
									});
								}
							}, MILLIS_TIMEOUT_TO_CHECK_UNLOCK);	
						}
					}//End if more than MILLIS_TIMEOUT_TO_UNLOCK_GESTURE with your finger
					
					//Clear up 
					if(timer != null)
					{
						// Wheel ticks stop on every release or cancel, whether or not the unlock was sent.
						timer.cancel();
						timer = null;
					}
					
					progressWheel.setVisibility(View.GONE);
					// Clearing the start time makes the next down begin a fresh measurement.
					onTouchStartAtTime = null;
				}
				
				// Consuming ACTION_DOWN is what makes the later ACTION_UP reach this listener.
				return true;
			}
		});
	}	
		
	/********************************************************************/
	/* 			BUTTONS EVENT HANDLING										*/
	/*************************************************************************/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	// Back asks for confirmation to disconnect; the key is consumed here, so only "Yes"
	    	// closes the screen.
	    	disconnectButtonClick(backButton);
	    	return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}	
	
	@SuppressLint("HandlerLeak")
	final Handler hRefresh = new Handler() 
	{
		/**
		 * ELABORATE DATA RECEIVED
		 */
		@Override 
		public void handleMessage(Message aMessage) 
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run()
				{
					//Get cmdFdback1 it contains the minutes left
					int minutesAvailable = DataModel.instance().getCommandfeedback1();		//in minutes
			
					//Create the string based on the time (eg. 1h 20m or 50m)
					Log.d("Lock", "LockActivity - minutesAvailable (cmFdbk): "+minutesAvailable);
					double hours=0, minutes;
		
					String timeString;
					
					Log.d("Lock", "mode: "+DataModel.instance().getMode());
					
					//Split into hours and minutes when at least one hour is left
					if(minutesAvailable >= 60)
					{
						// Example: 80 min gives "1h 20m", 60 gives "1h 0m", 59 gives "59m".
						// Integer division already drops the remainder before floor.
						hours = Math.floor(minutesAvailable/60);
						minutes =  minutesAvailable%60;
						timeString = ((int)hours)+"h "+((int)minutes)+"m";
						
					}	
					else
					{
						minutes = minutesAvailable;
						timeString = ((int)minutes)+"m";
					}
					
					Log.d("Lock", "= hours: "+hours+" and minutes: "+minutes);
		       
			    	// updates view content
					subtitleLbl.setText(String.format(getString(R.string.lockpage_subtitle), timeString));
					subtitleLbl.setVisibility(View.VISIBLE);
					
					//Bike no longer in mode 9 (locked) => unlock succeeded
					if(DataModel.instance().getMode()!=9)
					{
				    	// closes dialog
						if(unlockingBikeDialog!=null)
						{
							// Any mode other than 9 counts as a successful unlock: close the
							// spinner, show the unlocked icon and title, and leave service mode.
							unlockingBikeDialog.cancel();
							unlockingBikeDialog = null;
						}
				    	   	
						// change image
						lockImg.setImageResource(R.drawable.lockpage_lock_off);
				       	        
						// set title
						titleLbl.setText(R.string.lockpage_unlocked_title);
				       	        
						// set subtitle
						subtitleLbl.setVisibility(View.GONE);
						
						//Communicate unlocking succeeded
						AppModel.actualLockProcessStatus = LockStatus.BIKE_UNLOCKED;
						
						//Go out of Service mode
						Commander.exitServiceFromLock();
						
						//Set result after 1 second
						Timer timer = new Timer();
						// The unlocked image stays on screen for 1 s before RESULT_OK is returned;
						// this runs on the Timer thread.
						timer.schedule(new TimerTask() {
							
							@Override
							public void run()
							{
								//Return result to the caller
								Intent returnIntent = new Intent();
								setResult(RESULT_OK, returnIntent); //OK => bike is unlocked
								finish();
							}
						}, 1000);	
					}
				}
			});
		}
	};
	
	//////////////////////////////////////// 
	// HANDLES BLUETOOTH EVENTS 
	//////////////////////////////////////// 
	@Override
	public void dataReceivedNotification() 
	{
		// Message 0 carries no data; the handler reads everything from DataModel.
		super.dataReceivedNotification();

		// UI-tread cannot be used by thread. We must notify `hRefresh` to control this activity views
		hRefresh.sendEmptyMessage(0);
	}
	
	// ***************************************
	// DISCONNECT BUTTON CLICK HANDLER
	// ***************************************
	public void disconnectButtonClick(View disconnectBtn)
	{
		// Alert if dismiss disconnection
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setIcon(android.R.drawable.ic_dialog_alert);
    	alert.setTitle(R.string.alertdialog_disconnect_title);
    	alert.setMessage(R.string.alertdialog_disconnect_message);
    	
    	//Alert action handling: confirm intention to disconnect
    	alert.setPositiveButton(R.string.alertdialog_answer_yes, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    			// Disconnecting leaves the lock status unknown for the caller.
    			AppModel.actualLockProcessStatus = LockStatus.LOCK_STATUS_UNKNOWN;
    			
    			try
    			{
    				// unregisterReceiver throws if the receiver is not registered; the exception
    				// is ignored so closing still proceeds.
    				unregisterReceiver(bluetoothDisconnectionReceiver);
    			}
    			catch(Exception ex)
    			{}
    			
    			finish();
    			
    			Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
    		}
    	});
    	
    	// "No" only closes the dialog and keeps the lock screen.
    	alert.setNegativeButton(R.string.alertdialog_answer_no, null);
    	alert.show();
	}

}
