/*
 * Lets the rider pick a riding mode by dragging a marker between fixed spots and set an eBrake
 * percentage with plus and minus buttons, then applies the changes to the bike when leaving.
 * onCreate restores the brake level from preferences and the mode from DataModel and keeps both as
 * a baseline. back() compares against that baseline and, if something changed, sends a mode
 * change, a parameter set or both through Commander, then waits for confirmation in
 * dataReceivedNotification under a 5 s timeout. changeSettingsProcessStatus is the state shared by
 * those steps and the timeout task. Service mode is entered on creation and normal mode in
 * finish(), which returns to the dashboard; an optional tutorial overlay driven by gestures and
 * timers can run on top.
 */
package it.zalvanex.bikeplus.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.adapters.TutorialAdapter;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.customgui.ScalingLinearLayout;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.SendValuesStructure;
import it.zalvanex.bikeplus.model.enumeratives.BikePlusMode;
import it.zalvanex.bikeplus.model.enumeratives.SliderSettingsChangeProcess;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureInterface;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * Activity della pagina di selezione della modalita di pedalata
 * Stati di lavoro
 * 
 * 1. Posizione della dot
 * 2. eBrake
 * 
 * All'uscita dalla schermata vado a dargli lo stato ed il livello di eBrake individuato
 * Se qualcosa di questi e' cambiato prima di ritornare alla dashboard, applico il cambiamento sulla bici
 * 
 * Le coordinate vanno sempre diviso per lo scale del layout (e non mplicate)
 * 
 */
public class SliderSettingsPageActivity extends BaseActivity implements BikePlusGestureInterface
{
	// ##################################################  CONSTANTS ##################################################
	private static final int CALL_TO_ACTION_VISUALIZATION_TIMEOUT = 15*1000; // millisecondi
	
	/**
	 * Preference file and key that keep the eBrake level between visits; onCreate reads it
	 * (default 70) and back() writes it on every exit attempt.
	 */
	private static final String PREFERENCES_FILE = "Bikeplus.userpreferences";
	private static final String EBRAKE_PREFERENCES_KEY = "Bikeplus.ebrake.value";
	
	// ################################################## GRAPHIC PROPERTIES ##################################################
	
    @InjectView(R.id.slidersettingspage_mainlayout)
    RelativeLayout mainLayout = null;

    /**
     * The page's views sit inside this scaling layout, so touch and view coordinates are divided
     * by its scale factors before distances are compared or bitmap pixels are read.
     */
    @InjectView(R.id.slidersettingspage_scaling_layout)
    ScalingLinearLayout scalingLayout = null;
    
    @InjectView(R.id.slidersettingspage_background_image)
    ImageView backgroundImage = null;
    
    @InjectView(R.id.slidersettingspage_back_btn)
    ImageView backBtnImg = null;
    
    @InjectView(R.id.slidersettingspage_minus_lbl)
    TextView eBrakeMinusLbl = null;
    
    @InjectView(R.id.slidersettingspage_plus_lbl)
    TextView eBrakePlusLbl = null;
    
    @InjectView(R.id.slidersettingspage_ebrake_title_lbl)
    TextView eBrakeTitleLbl = null;
    
    @InjectView(R.id.slidersettingspage_ebrake_value_lbl)
    TextView eBrakeValueLbl = null;
    
    @InjectView(R.id.slidersettingspage_brake_plus)
    ImageView eBrakePlusBtnImg = null;
    
    @InjectView(R.id.slidersettingspage_brake_minus)
    ImageView eBrakeMinusBtnImg = null;
    
	@InjectView(R.id.slidersettingspage_battery_img)
	ImageView batteryLevelImg = null;
	
	@InjectView(R.id.slidersettingspage_battery_level_lbl)
	TextView batteryLevelLbl = null;
    
    /**
     * The draggable marker; its position and colour show the currently selected bike mode.
     */
    @InjectView(R.id.slidersettingspage_spot_img)
    ImageView selectableSpot = null;
    
    @InjectView(R.id.slidersettingspage_spot_0)
    ImageView spot0 = null;

    @InjectView(R.id.slidersettingspage_spot_1)
    ImageView spot1 = null;

    @InjectView(R.id.slidersettingspage_spot_2)
    ImageView spot2 = null;
    
    @InjectView(R.id.slidersettingspage_spot_3)
    ImageView spot3 = null;
    
    @InjectView(R.id.slidersettingspage_spot_4)
    ImageView spot4 = null;
    
    @InjectView(R.id.slidersettingspage_spot_6)
    ImageView spot6 = null;

    @InjectView(R.id.slidersettingspage_spot_7)
    ImageView spot7 = null;

    @InjectView(R.id.slidersettingspage_spot_8)
    ImageView spot8 = null;
    
    // TUTORIAL
    
    @InjectView(R.id.slidersettingspage_tutorial_layout)
    private RelativeLayout tutorialLayout = null;

    /**
     * These tutorial views are looked up in onCreate only when AppModel.TUTORIAL_ACTIVE is set, so
     * otherwise they stay null; dispatchTouchEvent tests tutorialViewPager for that reason.
     */
    private RelativeLayout tutorialRootLayout = null;
    
    private ViewPager tutorialViewPager = null;

    private ImageView tutorialCallToActionIconImg = null;
    
    private TextView tutorialCallToActionMessageLbl = null;
    
    private FrameLayout tutorialCallToActionLayout = null;
    
    /**
     * Shows the tutorial call to action after CALL_TO_ACTION_VISUALIZATION_TIMEOUT without
     * touches; restartCallToActionTimer replaces it on every touch.
     */
    private static Timer timerForCallToAction = null;
    
    /**
     * Pair of timers that alternate the brake buttons between pressed and released images while
     * the tutorial's second page is shown.
     */
    private static Timer tutorialAnimationTimerUp = null;
    private static Timer tutorialAnimationTimerDown = null;
    
    // ################################################## PROPERTIES ##################################################
    
    private int ebrakeValue = 0;
    /**
     * Baseline values captured in onCreate; back() compares ebrakeValue and bikeMode against them
     * to decide whether anything must be sent.
     */
    private int lastEbrakeValue = 0;
    
    private BikePlusMode bikeMode = BikePlusMode.BIKEPLUS_MODE_OFF;
    private BikePlusMode lastBikeMode = BikePlusMode.BIKEPLUS_MODE_OFF;
    
    /**
     * Repeating 50 ms timer shared by both brake buttons while one is held; it is null when no
     * long press is running, which is how the touch listeners decide whether to start or stop it.
     */
    private Timer longPressBrakeLevelTimer = null;
    
    /**
     * Timeout for the current save step; dataReceivedNotification cancels it when the bike
     * confirms, otherwise a TimeoutErrorTimerTask fires after 5 s.
     */
    private Timer changeSettingsProcessTimeoutTimer = null;
    
    /**
     * Hands the target spot from placeTheSpotAtSpot to the Runnable it posts.
     */
    private ImageView tempSpot = null;
    
    /**
     * Spots the marker snaps to; onCreate tags each with its number, which on release becomes the
     * BikePlusMode through getModeForValue. No spot carries the number 5.
     */
    private ArrayList<ImageView> spots = null;
    
    /**
     * Clamp limits for the marker while dragging, filled lazily by initSliderValues on the first
     * touch down.
     */
    private double minSliderX = 0.0;
    private double maxSliderX = 0.0;
    private double minSliderY = 0.0;
    private double maxSliderY = 0.0;
    
    /**
     * A touch down closer to the marker than this, in unscaled units, starts a drag.
     */
    private double catchTouchDownOfSelectableSpotDistanceThreshold = 0.0;
    
    /**
     * initValuesAlreadyCalculated makes initSliderValues run once; selectableSpotDragged stays
     * true from a caught touch down until the next touch up.
     */
    private boolean initValuesAlreadyCalculated = false;
    private boolean selectableSpotDragged = false;
    
    /**
     * Save state: SAVING_BIKE_MODE while waiting for the reported mode to match,
     * SAVING_BIKE_PARAMETERS while waiting for parameter feedback, UNKNOWN_STATUS when idle, so
     * notifications outside a save only refresh the battery display.
     */
    private SliderSettingsChangeProcess changeSettingsProcessStatus = SliderSettingsChangeProcess.UNKNOWN_STATUS;
    
    /**
     * Non-cancelable progress dialog shared by both save steps; changeParametersForCurrentSettings
     * reuses it when the mode step already opened it.
     */
    private ProgressDialog progressDialog = null;

    private TutorialAdapter tutorialAdapter = null;
    
    private GestureDetector gestureDetector = null;

    /**
     * Selects which tutorial pages are shown and how onTapUpInside reacts: TUTORIAL_TYPE_SLIDER
     * during setup, TUTORIAL_TYPE_SLIDER_SUCCESS after a save.
     */
    private int tutorialType = 0;
    
    // ################################################### ACTIVITY LIFECYCLE  ##################################################
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Sets up the page: fonts, saved brake level, the bike's current mode, spot tags and list,
		// the back and brake button listeners, service mode on the bike and, when
		// AppModel.TUTORIAL_ACTIVE is set, the tutorial overlay.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_slider_settings_page);
		
		analyticsScreenName = "SliderPage";
		
		gestureDetector = new GestureDetector(this, new BikePlusGestureListener(this));
		
		// Customize the font
		Typeface avantgardeFontTypeface = Typeface.createFromAsset(getAssets(), "fonts/AVANTGARDE_BOOK.OTF");
		
		eBrakeMinusLbl.setTypeface(avantgardeFontTypeface);
		eBrakePlusLbl.setTypeface(avantgardeFontTypeface);
		eBrakeTitleLbl.setTypeface(avantgardeFontTypeface);
		eBrakeValueLbl.setTypeface(avantgardeFontTypeface);
		batteryLevelLbl.setTypeface(avantgardeFontTypeface);
		
		// Set the initial eBrake level saved in Preferences
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		
		// A first visit with no saved value starts at 70 %.
		ebrakeValue = preferences.getInt(EBRAKE_PREFERENCES_KEY, 70);
		
		lastEbrakeValue = ebrakeValue;
		
		updateBrakeValue();
		
		// Init the bike mode
		lastBikeMode = BikePlusMode.getModeForValue(DataModel.instance().getMode());
		
		// The mode last reported by the bike is both the baseline for back() and the marker's
		// starting position.
		setBikeMode(lastBikeMode);
		
		// SPOTS
		
		spot0.setTag(0);
		spot1.setTag(1);
		spot2.setTag(2);
		spot3.setTag(3);
		spot4.setTag(4);
		spot6.setTag(6);
		spot7.setTag(7);
		spot8.setTag(8);
		
		spots = new ArrayList<ImageView>();
		spots.add(spot0);
		spots.add(spot1);
		spots.add(spot2);
		spots.add(spot3);
		spots.add(spot4);
		spots.add(spot6);
		spots.add(spot7);
		spots.add(spot8);
		
		// The on-screen back button and the system back key both go through back(), which decides
		// whether a save is needed before leaving.
		backBtnImg.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
                back();
			}
		});
		
		
		// Handles taps and long presses on the plus button. Only touches on opaque pixels of the
		// button image count, and returning true on such a down keeps the following moves and the
		// up coming here. A press held longer than 1000 ms starts, on the next event that is
		// neither down nor up, a timer that adds 1 every 50 ms up to 100; releasing stops it
		// without adding a click. A shorter press adds 1 on release if the finger is still on an
		// opaque pixel.
		eBrakePlusBtnImg.setOnTouchListener(new View.OnTouchListener() 
		{
			// Start time of the current press; 0 means no press is in progress, and it is reset on
			// every up.
			long startTouchDownTime = 0;
			
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean result = false;
				
				// While the button is disabled (mode OFF) every event is ignored and false is
				// returned.
				if(eBrakePlusBtnImg.isEnabled())
				{
		            if (event.getAction() == MotionEvent.ACTION_DOWN) 
		            {
		            	if(isPointIntoATrasparentPixelOfBitmap((int)event.getX(), (int) event.getY(), ((BitmapDrawable)eBrakePlusBtnImg.getDrawable()).getBitmap()) == false)
		            	{
			                if(startTouchDownTime==0)
			                   startTouchDownTime = System.currentTimeMillis();
			                
			                eBrakePlusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_plus_btn_down);
			                
			                result = true;
		            	}
		            }
		            else if(event.getAction()==MotionEvent.ACTION_UP)
		            {
		            	// A long press with a running timer only ends the repetition; the else
		            	// branch turns short presses into single clicks.
		            	if(startTouchDownTime>0 && (System.currentTimeMillis()-startTouchDownTime)>1000 && longPressBrakeLevelTimer!=null)
		            	{
		            		// Fine long pressure - Stop
		            		longPressBrakeLevelTimer.cancel();
		            		longPressBrakeLevelTimer = null;
		            	}
		            	else if(isPointIntoATrasparentPixelOfBitmap((int)event.getX(), (int) event.getY(), ((BitmapDrawable)eBrakePlusBtnImg.getDrawable()).getBitmap())==false)
		            	{
		            		eBrakePlusBtnClick(eBrakePlusBtnImg);
		            	}
		            	
		            	startTouchDownTime = 0;
                    	
		            	eBrakePlusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_plus_btn_up);
		            }
		            else
		            {
		        		// Example: a press at time T followed by a move at T+1200 ms starts the
		        		// timer; each further 50 ms raises the value by one until it reaches 100.
		        		if(startTouchDownTime>0 && (System.currentTimeMillis()-startTouchDownTime)>1000 && longPressBrakeLevelTimer==null)
		        		{
		        			// Fine long pressure - Start
		        			longPressBrakeLevelTimer = new Timer();
		        			longPressBrakeLevelTimer.schedule(new TimerTask() 
		        			{
		        			    @Override
		        			    public void run() 
		        			    {
		        			    	// Runs on the timer thread; updateBrakeValue posts the label
		        			    	// change to the UI thread.
		        			    	if(ebrakeValue<100)
		        			    		ebrakeValue++;
		        			    	
		        			    	updateBrakeValue();
		        			    }
		        			}, 0, 50);
		        		}
		            	
		            }
				}
		        
				return result;
			}
		});	
		
		
		// Mirror of the plus listener: a short tap subtracts 1 and a press held past 1000 ms
		// subtracts 1 every 50 ms, never below 0.
		eBrakeMinusBtnImg.setOnTouchListener(new View.OnTouchListener() 
		{
			long startTouchDownTime = 0;
			
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean result = false;
				
				if(eBrakeMinusBtnImg.isEnabled())
				{
		            if (event.getAction() == MotionEvent.ACTION_DOWN) 
		            {
		            	if(isPointIntoATrasparentPixelOfBitmap((int)event.getX(), (int) event.getY(), ((BitmapDrawable)eBrakeMinusBtnImg.getDrawable()).getBitmap()) == false)
		            	{
			                if(startTouchDownTime==0)
			                   startTouchDownTime = System.currentTimeMillis();
			                
			                eBrakeMinusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_minus_btn_down);
			                
			                result = true;
		            	}
		            }
		            else if(event.getAction()==MotionEvent.ACTION_UP)
		            {
		            	if(startTouchDownTime>0 && (System.currentTimeMillis()-startTouchDownTime)>1000 && longPressBrakeLevelTimer!=null)
		            	{
		            		// Fine long pressure - Stop
		            		longPressBrakeLevelTimer.cancel();
		            		longPressBrakeLevelTimer = null;
		            	}
		            	else if(isPointIntoATrasparentPixelOfBitmap((int)event.getX(), (int) event.getY(), ((BitmapDrawable)eBrakeMinusBtnImg.getDrawable()).getBitmap())==false)
		            	{
		            		eBrakeMinusBtnClick(eBrakeMinusBtnImg);
		            	}
		            	
		            	startTouchDownTime = 0;
		            	
		            	eBrakeMinusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_minus_btn_up);
		            }
		            else
		            {
		        		if(startTouchDownTime>0 && (System.currentTimeMillis()-startTouchDownTime)>1000 && longPressBrakeLevelTimer==null)
		        		{
		        			// Fine long pressure - Start
		        			longPressBrakeLevelTimer = new Timer();
		        			longPressBrakeLevelTimer.schedule(new TimerTask() 
		        			{
		        			    @Override
		        			    public void run() 
		        			    {
		        			    	if(ebrakeValue>0)
		        			    		ebrakeValue--;
		        			    	
		        			    	updateBrakeValue();
		        			    }
		        			}, 0, 50);
		        		}
		            }
				}
		        
				return result;
			}
		});
		
		// Entro in service mode
		Commander.enterService();
		
		// TUTORIAL
		if(AppModel.TUTORIAL_ACTIVE)
		{
			// The tutorial views live inside the included tutorial layout, so they are looked up
			// from it here.
			tutorialRootLayout = (RelativeLayout)tutorialLayout.findViewById(R.id.tutorialactivity_root);
			tutorialViewPager = (ViewPager)tutorialLayout.findViewById(R.id.tutorialactivity_viewpager);
			tutorialCallToActionIconImg = (ImageView)tutorialLayout.findViewById(R.id.tutorial_call_to_action_icon_img);
			tutorialCallToActionLayout = (FrameLayout)tutorialLayout.findViewById(R.id.tutorial_call_to_action_layout);
			tutorialCallToActionMessageLbl = (TextView)tutorialLayout.findViewById(R.id.tutorial_call_to_action_message_lbl);
			
			tutorialCallToActionIconImg.setImageResource(R.drawable.tutorial_call_to_action_swipe);
			tutorialCallToActionMessageLbl.setText(R.string.tutorial_call_to_action_swipe);
			
			// Page 0 asks for a swipe; when page 1 is selected the brake buttons blink and the
			// prompt changes to a tap, which onTapUpInside then handles by hiding the tutorial.
			tutorialType = TutorialAdapter.TUTORIAL_TYPE_SLIDER; // Settings page
			tutorialAdapter = new TutorialAdapter(getSupportFragmentManager(), tutorialType);
			tutorialViewPager.setAdapter(tutorialAdapter);
			
			tutorialLayout.setVisibility(View.VISIBLE);
			
			restartCallToActionTimer();
			
			// Makes sure the brake buttons show the released image and no blink timers run before
			// the first page appears.
			stopInvertionAnimationForEBrakeButtons();
			
			tutorialViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					switch(position)
					{
						case 0:
						{
							stopInvertionAnimationForEBrakeButtons();
							tutorialCallToActionIconImg.setImageResource(R.drawable.tutorial_call_to_action_swipe);
							tutorialCallToActionMessageLbl.setText(R.string.tutorial_call_to_action_swipe);
							break;
						}
						case 1:
						{
							startInvertionAnimationForEBrakeButtons();
							tutorialCallToActionIconImg.setImageResource(R.drawable.tutorial_call_to_action_tap);
							tutorialCallToActionMessageLbl.setText(R.string.tutorial_call_to_action_tap);
							break;
						}
					}
				}
			});
		}
	}
	
	/**
	 * The system back key also closes the tutorial overlay, then runs the same save-or-leave logic
	 * as the back button; super is not called, so the page is left only through finish().
	 */
	@Override
	public void onBackPressed()
	{
		hideTutorial();
		
		back();
	}

	/**
	 * The exit paths end here: the bike returns to normal mode and the dashboard is brought
	 * forward with CLEAR_TOP, using a left-to-right slide.
	 */
	@Override
	public void finish()
	{
		Commander.enterNormalMode();
		
		Intent returnToDashboard = new Intent(getApplicationContext(), DashboardPageActivity.class);
        returnToDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(returnToDashboard);
		
		overridePendingTransition(R.anim.slide_enter_from_left_to_right, R.anim.slide_exit_from_left_to_right);
		
		super.finish();
	}
	
	@Override
	public void onDestroy()
	{
		// A progress dialog still showing is dismissed so it does not outlive the page's window.
		if(progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		// Timers left scheduled would keep running and touch this destroyed page's views.
		if(timerForCallToAction != null)
			timerForCallToAction.cancel();
		stopInvertionAnimationForEBrakeButtons();
		if(longPressBrakeLevelTimer != null)
			longPressBrakeLevelTimer.cancel();
		if(changeSettingsProcessTimeoutTimer != null)
			changeSettingsProcessTimeoutTimer.cancel();
			
		super.onDestroy();
	}
	
	
	// ################################################### DATA RECEIVED NOTIFICATION  ##################################################
	
	@Override
	public void dataReceivedNotification()
	{
		// Handles each data update from the bike. The battery image and label are refreshed
		// through runOnUiThread, then the save process advances: in SAVING_BIKE_MODE it waits
		// until the reported mode equals the requested one, in SAVING_BIKE_PARAMETERS until
		// command feedback 3 is no longer 21, 22 or 23.
		super.dataReceivedNotification();
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// State of charge is bucketed into a drawable name: 0 gives "00", 1 to 25 "25", 26
				// to 50 "50", 51 to 75 "75", anything higher "100"; for example 40 selects
				// homepage_battery_level_50.
				String socImageNumberString = "00";
				if(DataModel.instance().getSoc() == 0)
					socImageNumberString = "00";
				else if(DataModel.instance().getSoc() <= 25)
					socImageNumberString = "25";
				else if(DataModel.instance().getSoc() <= 50)
					socImageNumberString = "50";
				else if(DataModel.instance().getSoc() <= 75)
					socImageNumberString = "75";
				else
					socImageNumberString = "100";
				
				batteryLevelImg.setImageResource(getResources().getIdentifier("homepage_battery_level_"+socImageNumberString, "drawable", getPackageName()));
				
				batteryLevelLbl.setText(DataModel.instance().getSoc()+" %");
			}
		});
		
		switch(changeSettingsProcessStatus)
		{
			case SAVING_BIKE_MODE:
			{
				// Notifications that still report the old mode change nothing, so a mode that
				// never matches is ended only by the 5 s timeout.
				if(DataModel.instance().getMode() == bikeMode.getValue())
				{
					if(changeSettingsProcessTimeoutTimer!=null)
					{
						changeSettingsProcessTimeoutTimer.cancel();
						changeSettingsProcessTimeoutTimer = null;
					}
					
					// OFF has no parameters to send, so the process ends here; any other mode
					// continues with the parameter step.
					if(this.bikeMode == BikePlusMode.BIKEPLUS_MODE_OFF)
					{
						changeSettingsProcessStatus = SliderSettingsChangeProcess.UNKNOWN_STATUS;
						
						if(progressDialog!=null)
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
						
						showTutorialSuccessOrFinish();
					}
					else
						changeParametersForCurrentSettings();
				}
				
				break;
			}
			case SAVING_BIKE_PARAMETERS:
			{
				// Check the comandfeedback3
				if(DataModel.instance().getCommandFeedback3() != 21 && DataModel.instance().getCommandFeedback3() != 22 && DataModel.instance().getCommandFeedback3() != 23)
				{
					// Finished
					if(changeSettingsProcessTimeoutTimer!=null)
					{
						changeSettingsProcessTimeoutTimer.cancel();
						changeSettingsProcessTimeoutTimer = null;
					}
					
					changeSettingsProcessStatus = SliderSettingsChangeProcess.UNKNOWN_STATUS;
							
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					
					// Either shows the tutorial success pages or leaves the page.
					showTutorialSuccessOrFinish();
				}
				
				break;
			}
			default:
				break;
		}
	}
	
	
	// ############################################### OnTOUCH MAIN LISTENER ##########################################
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Drives the marker drag. A down near the marker starts a drag; moves recolour the marker
		// after the nearest spot and keep it on the slider track; the up snaps it to the nearest
		// spot and applies that spot's mode. Events that do not start a drag go to the default
		// Activity handling.
		boolean sliderUseCatched = false;
		
		Log.d("SLIDER", "onTouch");
		
		// Attendo il touch down su selectable spot
		
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			// Spot positions are read on the first touch rather than in onCreate, once the views
			// have been laid out.
			if(initValuesAlreadyCalculated == false)
				initSliderValues();
			
			Log.d("SLIDER", "scale ("+scalingLayout.getScaleX()+","+scalingLayout.getScaleY()+")");
			Log.d("SLIDER", "onTouch - ACTION DOWN");
			Log.d("SLIDER", "tocco ("+event.getX()+","+event.getY()+")");
			Log.d("SLIDER", "posizione selectableSpot: ("+selectableSpot.getX()+","+selectableSpot.getY()+")");
			
			// Both points are in view coordinates; the helper divides them by the layout scale
			// before measuring.
			double distance = getDistanceBetwneenPoints(event.getX(), event.getY(), selectableSpot.getX(), selectableSpot.getY());
			Log.d("SLIDER", "onTouch - distance btwn selectable spot: "+distance);
			Log.d("SLIDER", "onTouch - thresh: "+catchTouchDownOfSelectableSpotDistanceThreshold);
			
			if(distance < catchTouchDownOfSelectableSpotDistanceThreshold)
			{
				// Touch caught - The user wants to drag and drop the selectable spot
				Log.d("SLIDER", "sliderUseCatched = true");
				sliderUseCatched = true;
				selectableSpotDragged = true;
			}
		}
		else if(event.getAction()==MotionEvent.ACTION_MOVE)
		{
			Log.d("SLIDER", "onTouch - ACTION MOVE");
			
			if(selectableSpotDragged)
			{
				Log.d("SLIDER", "onTouch - DRAGGED");
				
				// If the nearest spot is spot8 I align the selectable spot vertically,
				// otherwise I place it horizontally along the slider
				ImageView minSpot = spotAtMinDistanceFromPoint(event.getX(), event.getY());
				
				boolean continueToPlaceInX = true;
				
				if(minSpot!=null)
				{
					// While dragging, the colour already follows the nearest spot's number; the
					// mode itself changes only on release.
					colorTheSpotWithNumber((Integer)minSpot.getTag());
					
					// spot8 lies on a vertical branch: the marker is centred on spot8's column and
					// its Y is clamped between minSliderY and maxSliderY, so the finger moves it
					// up and down that branch.
					if(minSpot == spot8)
					{
						float spot8correctedX = spot8.getX() - ((selectableSpot.getWidth() - spot8.getWidth()) / 2);
						
						selectableSpot.setX(spot8correctedX);
						
						if(minSliderY > event.getY())
							selectableSpot.setY((float)minSliderY);
						else if(maxSliderY < event.getY())
							selectableSpot.setY((float)maxSliderY);
						else
							selectableSpot.setY(event.getY());
						
						continueToPlaceInX = false;
					}
				}
				
				// Elsewhere the marker runs along the horizontal track: X is clamped to
				// minSliderX..maxSliderX and Y is held at maxSliderY, the row of spot1.
				if(continueToPlaceInX)
				{
					if(minSliderX > event.getX())
						selectableSpot.setX((float)minSliderX);
					else if(event.getX() > maxSliderX)
						selectableSpot.setX((float)maxSliderX);
					else
						selectableSpot.setX(event.getX());
					
					selectableSpot.setY((float)maxSliderY);
				}
			}
		}
		else if(event.getAction()==MotionEvent.ACTION_UP)
		{
			if(selectableSpotDragged)
			{
			    // The snap uses the marker's clamped position, not the finger's, so a finger far
			    // off the track still lands on a spot along the track.
			    ImageView minSpot = spotAtMinDistanceFromPoint(selectableSpot.getX(), selectableSpot.getY());
				
				BikePlusMode mode = BikePlusMode.BIKEPLUS_MODE_OFF;
				
				// minSpot is null only when no spot gives a finite distance; the current mode is
				// then kept.
				if(minSpot!=null)
					mode = BikePlusMode.getModeForValue((Integer)minSpot.getTag());
				else
					mode = bikeMode;
			    
			    setBikeMode(mode);
			}
			
		    // Cleared on every up so later moves without a caught down do not drag the marker.
		    selectableSpotDragged = false;
		}
		
		return sliderUseCatched ? true : super.onTouchEvent(event);
	}
	
	/**
	 * Derives the drag threshold and clamp limits from the laid-out spots. The threshold is twice
	 * the spot6 to spot7 distance as measured here. The limits subtract half the size difference
	 * so the larger marker is centred over a spot: with a marker 40 wide and a spot 20 wide, the
	 * marker's X sits 10 left of the spot's X. X runs from spot2 to spot0, Y from spot8 to spot1.
	 */
	private void initSliderValues()
	{
		// Calculate the distance between two spot
	    // from which I derive the threshold to catch the selectable spote drag
		Log.d("SLIDER", "initSliderValues - spot6 ("+spot6.getX()+","+spot6.getY()+") - spot7 ("+spot7.getX()+","+spot7.getY()+")");
	    
		double distanceBetweenTwoPoints = getDistanceBetwneenPoints(spot6.getX() / scalingLayout.getScaleX(), spot6.getY() / scalingLayout.getScaleY(), spot7.getX() / scalingLayout.getScaleX(), spot7.getY() / scalingLayout.getScaleY());
	    catchTouchDownOfSelectableSpotDistanceThreshold = distanceBetweenTwoPoints * 2;
	    
	    Log.d("SLIDER", "initSliderValues - catchTouchDownOfSelectableSpotDistanceThreshold: "+catchTouchDownOfSelectableSpotDistanceThreshold);
		
	    // Calc the min and max X and Y slider positions
	    minSliderX = spot2.getX() - ((selectableSpot.getWidth() - spot2.getWidth()) / 2);
	    maxSliderX = spot0.getX() - ((selectableSpot.getWidth() - spot2.getWidth()) / 2);
	    
	    minSliderY = spot8.getY() - ((selectableSpot.getHeight() - spot1.getHeight()) / 2);
	    maxSliderY = spot1.getY() - ((selectableSpot.getHeight() - spot1.getHeight()) / 2);
	    
	    initValuesAlreadyCalculated = true;
	}
	
	/**
	 * Linear scan for the spot whose top-left corner is closest, in unscaled units, to (x, y); on
	 * a tie the earlier spot in list order is kept.
	 */
	private ImageView spotAtMinDistanceFromPoint(float x, float y)
	{
		double minDistance = Double.POSITIVE_INFINITY; // Valore infinito
		
		ImageView minSpot = null;
		
		for(ImageView spot : spots)
		{
			double distance = getDistanceBetwneenPoints(x, y, spot.getX(), spot.getY());
			
			if(distance < minDistance)
			{
				minDistance = distance;
				minSpot = spot;
			}
		}
		
		return minSpot;
	}
	
	/**
	 * Saves the brake level, then compares with the baseline. A mode change opens a progress
	 * dialog, asks the bike for the new mode and waits for dataReceivedNotification, which sends
	 * parameters next unless the new mode is OFF. A brake change alone sends parameters right
	 * away. With no change the page leaves at once.
	 */
	private void back()
	{
		// Get info about settings changes
		// Save the ebrake settings
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
	    
		editor.putInt(EBRAKE_PREFERENCES_KEY, ebrakeValue);
		// commit() writes synchronously, so the value is stored even if the page finishes right
		// after.
		editor.commit();
		
		boolean somethingChanged = false;
		
		// OFF has no parameters to send, so a brake change alone counts only outside OFF.
		if((lastEbrakeValue!=ebrakeValue && bikeMode!=BikePlusMode.BIKEPLUS_MODE_OFF) || lastBikeMode!=bikeMode)
			somethingChanged = true;
		
		// Compare values ebrake and bikemode
		if(somethingChanged)
		{			
			if(this.lastBikeMode!=bikeMode)
			{
				Log.d("SAVE_SETTINGS", "1");
				// Change mode (the change of parameter will happen only if the new mode != OFF
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.slidersettingspage_change_bike_mode_message));
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				Log.d("SAVE_SETTINGS", "2");
				
				// Start the bike mode change process
				Commander.changeBikeMode(bikeMode.getValue());
				
				// Activare l'observer per verificare che la modalità di pedalata e stata effettivamente applicata
				changeSettingsProcessTimeoutTimer = new Timer();
				// If no notification confirms the mode within 5000 ms, the timeout task reports
				// the error; the status set next is what dataReceivedNotification watches.
				changeSettingsProcessTimeoutTimer.schedule(new TimeoutErrorTimerTask(SliderSettingsChangeProcess.SAVING_BIKE_MODE), 5000);
				changeSettingsProcessStatus = SliderSettingsChangeProcess.SAVING_BIKE_MODE;
			}
			else if(lastEbrakeValue!=ebrakeValue)
			{
				changeParametersForCurrentSettings();
			}
		}
		else
		{
			// Nothing to send, so the bike goes straight back to normal mode.
			Commander.enterNormalMode();
			
			showTutorialSuccessOrFinish();
		}
	}
	
	/**
	 * Second save step, run from back() or from dataReceivedNotification, so the dialog work is
	 * posted to the UI thread. It sends the parameter set for the current mode and brake level and
	 * waits up to 5000 ms for feedback. It is reached only with a mode other than OFF.
	 */
	private void changeParametersForCurrentSettings()
	{
		// Clearing the status first stops further notifications from re-entering the
		// SAVING_BIKE_MODE branch while this step starts.
		changeSettingsProcessStatus = SliderSettingsChangeProcess.UNKNOWN_STATUS;
		
		runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	        	// After a mode change the dialog already exists and only its message changes; for
	        	// a brake-only change a new one is opened.
	        	if(progressDialog==null)
				{
			        progressDialog = new ProgressDialog(SliderSettingsPageActivity.this);
					progressDialog.setMessage(getString(R.string.slidersettingspage_change_params_message));
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
				else
					progressDialog.setMessage(getString(R.string.slidersettingspage_change_params_message));
	        }
	    });
		
		// Send the values to the bike
		SendValuesStructure paramsStruct = getParamsForBikeModeAndBrakeValue(bikeMode, ebrakeValue);
		Commander.sendValuesEffective(paramsStruct.getType(), paramsStruct.getValues());
		
		// Activare l'observer per verificare che i parametri siano stati effettivamente applicati
		changeSettingsProcessTimeoutTimer = new Timer();
		changeSettingsProcessTimeoutTimer.schedule(new TimeoutErrorTimerTask(SliderSettingsChangeProcess.SAVING_BIKE_PARAMETERS), 5000);
		changeSettingsProcessStatus = SliderSettingsChangeProcess.SAVING_BIKE_PARAMETERS;
	}
	
	/**
	 * Single-step changes used by short taps; the plus and minus steps keep the value within 0 to
	 * 100.
	 */
	private void eBrakePlusBtnClick(View view)
	{
		if(ebrakeValue<100)
			ebrakeValue++;
		
		updateBrakeValue();
	}
	
	private void eBrakeMinusBtnClick(View view)
	{
		if(ebrakeValue>0)
			ebrakeValue--;
		
		updateBrakeValue();
	}
	
	/**
	 * Can be called from the long-press timer thread, so the label is set on the UI thread, with
	 * ebrakeValue read when the Runnable runs.
	 */
	private void updateBrakeValue()
	{
		runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	        	eBrakeValueLbl.setText(ebrakeValue+"%");
	        }
	    });
	}
	
	/**
	 * Returns true when (x, y), in view coordinates divided by the layout scale, hits a pixel with
	 * alpha 0 or falls outside the bitmap. The brake buttons use it to ignore touches on
	 * see-through parts of their images. Example: with scale 2, a touch at (60, 40) reads pixel
	 * (30, 20).
	 */
	private boolean isPointIntoATrasparentPixelOfBitmap(int x, int y, Bitmap bitmap)
	{
		boolean result = true;
		
		// calculate the point x, y into the bitmap by the scaling layout scaling factor
		int transfX = (int)(x / scalingLayout.getScaleX());
		int transfY = (int)(y / scalingLayout.getScaleY());
				
		// Points outside the bitmap count as transparent
		if(transfX>0 && transfX<bitmap.getWidth() && transfY>0 && transfY<bitmap.getHeight())
			result = Color.alpha(bitmap.getPixel(transfX, transfY)) <= 0;
		
		return result;
	}
	
	/**
	 * Applies a mode to the screen only: moves and colours the marker, enables the brake buttons
	 * except for OFF, where they show the pressed image and ignore touches, and picks the
	 * background by mode group. Nothing is sent to the bike until back().
	 */
	private void setBikeMode(BikePlusMode mode)
	{
		bikeMode = mode;
		
		placeAndColorTheSpotAtBikePlusMode(mode);
		
		if(mode == BikePlusMode.BIKEPLUS_MODE_OFF)
		{
			eBrakePlusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_plus_btn_down);
			eBrakePlusBtnImg.setEnabled(false);
			
			eBrakeMinusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_minus_btn_down);
			eBrakeMinusBtnImg.setEnabled(false);
		}
		else
		{
			eBrakePlusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_plus_btn_up);
			eBrakePlusBtnImg.setEnabled(true);
			
			eBrakeMinusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_minus_btn_up);
			eBrakeMinusBtnImg.setEnabled(true);
		}
		
		switch (mode) 
		{
			case BIKEPLUS_MODE_OFF:
			{
				backgroundImage.setImageResource(R.drawable.homepage_dashboard_gray);
				break;
			}
			case BIKEPLUS_MODE_BIKEPLUS:
			case BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN:
			{
				backgroundImage.setImageResource(R.drawable.homepage_dashboard_green);
				break;
			}
			case BIKEPLUS_MODE_PEDELEC:
			case BIKEPLUS_MODE_PEDELEC_4:
			{
				backgroundImage.setImageResource(R.drawable.homepage_dashboard_orange);
				break;
			}
			case BIKEPLUS_MODE_HYBRID_3:
			case BIKEPLUS_MODE_HYBRID_6:
			case BIKEPLUS_MODE_HYBRID_7:
			{
				backgroundImage.setImageResource(R.drawable.homepage_dashboard_yellow);
				break;
			}
		}
	}
	
	private void placeAndColorTheSpotAtBikePlusMode(BikePlusMode mode)
	{
		placeAndColorTheSpotAtNumber(mode.getValue());
	}
	
	/**
	 * Mode values double as spot numbers, so the marker is placed on the spot with the mode's
	 * value and coloured to match.
	 */
	private void placeAndColorTheSpotAtNumber(int number)
	{
		placeTheSpotAtNumber(number);
		colorTheSpotWithNumber(number);
	}
	
	/**
	 * Numbers without a spot, such as 5, leave the marker where it is.
	 */
	private void placeTheSpotAtNumber(int number)
	{
		switch(number)
		{
			case 0:
			{
				placeTheSpotAtSpot(spot0);		
				break;
			}
			case 1:
			{
				placeTheSpotAtSpot(spot1);		
				break;
			}
			case 2:
			{
				placeTheSpotAtSpot(spot2);		
				break;
			}
			case 3:
			{
				placeTheSpotAtSpot(spot3);		
				break;
			}
			case 4:
			{
				placeTheSpotAtSpot(spot4);		
				break;
			}
			case 6:
			{
				placeTheSpotAtSpot(spot6);		
				break;
			}
			case 7:
			{
				placeTheSpotAtSpot(spot7);		
				break;
			}
			case 8:
			{
				placeTheSpotAtSpot(spot8);		
				break;
			}
		}
	}
	
	/**
	 * Picks the marker image by spot number: 0 grey, 1 and 8 green, 2 and 4 orange, 3, 6 and 7
	 * yellow; any other number keeps the current image. Each change is posted to the UI thread.
	 */
	private void colorTheSpotWithNumber(int number)
	{
		switch(number)
		{
			case 0:
			{
				runOnUiThread(new Runnable()
			    {
			        @Override
			        public void run()
			        {
						selectableSpot.setImageResource(R.drawable.slidersettingspage_spot_gray);
			        }
			    });
				
				break;
			}
			case 1:
			case 8:
			{
				runOnUiThread(new Runnable()
			    {
			        @Override
			        public void run()
			        {
			        	selectableSpot.setImageResource(R.drawable.slidersettingspage_spot_green);
			        }
			    });
				
				break;
			}
			case 2:
			case 4:
			{
				runOnUiThread(new Runnable()
			    {
			        @Override
			        public void run()
			        {
			        	selectableSpot.setImageResource(R.drawable.slidersettingspage_spot_orange);
			        }
			    });
				
				break;
			}
			case 3:
			case 6:
			case 7:
			{
				runOnUiThread(new Runnable()
			    {
			        @Override
			        public void run()
			        {
			        	selectableSpot.setImageResource(R.drawable.slidersettingspage_spot_yellow);
			        }
			    });
				
				break;
			}
		}	
	}
	
	/**
	 * Centres the marker over a spot. Before layout a spot still reports (0, 0), so the marker
	 * instead copies the spot's layout rules and margins and lets the layout place it; after
	 * layout it is moved directly through X and Y.
	 */
	private void placeTheSpotAtSpot(ImageView spot)
	{
		tempSpot = spot;
		
		runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	        	if(tempSpot.getX() == 0 && tempSpot.getY() == 0) // I spots ancora non hanno le coordinate calcolate (in altre parole sono al posto di default)
	        	{
		        	RelativeLayout.LayoutParams referenceLayoutParams = (RelativeLayout.LayoutParams)tempSpot.getLayoutParams();
		        	
		        	RelativeLayout.LayoutParams oldLayoutParams = (RelativeLayout.LayoutParams)selectableSpot.getLayoutParams();
	        		
		        	// Every rule index is then overwritten from the reference spot, so the marker
		        	// ends up anchored exactly like it.
		        	for(int i=0; i<oldLayoutParams.getRules().length; i++)
		        		oldLayoutParams.getRules()[i] = -1; 
		        	
		        	for(int i=0; i<referenceLayoutParams.getRules().length; i++)
		        		oldLayoutParams.addRule(i, referenceLayoutParams.getRules()[i]);
		        	
		        	oldLayoutParams.leftMargin = referenceLayoutParams.leftMargin;
		        	oldLayoutParams.topMargin = referenceLayoutParams.topMargin;
		        	oldLayoutParams.rightMargin = referenceLayoutParams.rightMargin;
		        	oldLayoutParams.bottomMargin = referenceLayoutParams.bottomMargin;
		        	
		        	// Only positive margins are adjusted, by half the size difference minus a
		        	// scale-based offset. Example: marker width 40, spot width 20, scaleX 1: a
		        	// right margin of 100 becomes (int)(100 - (10 - 2)) = 92.
		        	if(oldLayoutParams.rightMargin > 0)
		        		oldLayoutParams.rightMargin = (int)(oldLayoutParams.rightMargin - ((oldLayoutParams.width - referenceLayoutParams.width) / 2 - scalingLayout.getScaleX() * 2.0f));
		        	if(oldLayoutParams.leftMargin > 0)
		        		oldLayoutParams.leftMargin = (int)(oldLayoutParams.leftMargin - ((oldLayoutParams.width - referenceLayoutParams.width) / 2 - scalingLayout.getScaleX() * 2.0f));
		        	// The bottom margin uses the height difference and adds 3 times scaleX
		        	// instead. Example: heights 40 and 20, scaleX 1, bottom margin 50 gives
		        	// (int)(50 - (10 + 3)) = 37.
		        	if(oldLayoutParams.bottomMargin > 0)
		        		oldLayoutParams.bottomMargin = (int)(oldLayoutParams.bottomMargin - ((oldLayoutParams.height - referenceLayoutParams.height) / 2 + 3.0f * scalingLayout.getScaleX()));
		        	
		        	selectableSpot.setLayoutParams(oldLayoutParams);
	        	}
	        	else // altrimenti mi muovo sul determinato spot con il cambio di coordinate
	        	{
	        		// Same centring as in initSliderValues: the marker's corner is offset by half
	        		// the size difference on each axis.
	        		selectableSpot.setX(tempSpot.getX() - ((selectableSpot.getWidth() - tempSpot.getWidth()) / 2));
	        		selectableSpot.setY(tempSpot.getY() - ((selectableSpot.getHeight() - tempSpot.getHeight()) / 2));
	        	}
	        }
	    });
	}
	
	// map math utilities
	private double getDistanceBetwneenPoints(double x1, double y1, double x2, double y2)
	{
		// Both points are divided by the layout scale first, so the result is in unscaled units.
		// Example: scale 2, points (0, 0) and (60, 80) become (0, 0) and (30, 40), a distance of
		// 50.
		x1 = x1 / scalingLayout.getScaleX();
		y1 = y1 / scalingLayout.getScaleY();
		x2 = x2 / scalingLayout.getScaleX();
		y2 = y2 / scalingLayout.getScaleY();
		
		return Math.sqrt(Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2));
	}
	
	/**
	 * Builds the ten values sent with Commander.sendValuesEffective. Slot 1 always carries the
	 * brake level; the other slots are fixed per mode. Both PEDELEC modes use the
	 * Commander.PEDELEC type, every other listed mode Commander.BIKEPLUS. OFF has no case and
	 * gives null; changeParametersForCurrentSettings, the only caller, is reached only when the
	 * mode is not OFF.
	 */
	private SendValuesStructure getParamsForBikeModeAndBrakeValue(BikePlusMode bikeMode, int brakeValue)
	{
		SendValuesStructure result = null;
	    int[] values = new int[10];	    
	    
	    // Set always the brake value
	    values[1] = brakeValue;
	    
        switch (bikeMode) 
        {
	        case BIKEPLUS_MODE_BIKEPLUS:
	        {
				values[0] = 50;
				values[2] = 65;
				values[3] = 14;
				values[4] = 5;
				values[5] = 6;
				values[6] = 8;
				values[7] = 15;
				values[8] = 11;
				values[9] = 15;
				
				result = new SendValuesStructure(Commander.BIKEPLUS, values);
				
				break;
			}
	        case BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN:
	        {
				values[0] = 50;
				values[2] = 55;
				values[3] = 14;
				values[4] = 5;
				values[5] = 6;
				values[6] = 8;
				values[7] = 15;
				values[8] = 11;
				values[9] = 15;
				
				result = new SendValuesStructure(Commander.BIKEPLUS, values);
				
				break;
			}
	        case BIKEPLUS_MODE_PEDELEC:
	        {
				values[0] = 15;
				values[2] = 70;
				values[3] = 0;
				values[4] = 0;
				values[5] = 0;
				values[6] = 0;
				values[7] = 0;
				values[8] = 0;
				values[9] = 0;
								
				result = new SendValuesStructure(Commander.PEDELEC, values);
				
				break;	
			}
	        case BIKEPLUS_MODE_PEDELEC_4:
	        {
				values[0] = 10;
				values[2] = 60;
				values[3] = 0;
				values[4] = 0;
				values[5] = 0;
				values[6] = 0;
				values[7] = 0;
				values[8] = 0;
				values[9] = 0;
								
				result = new SendValuesStructure(Commander.PEDELEC, values);
				
				break;
			}
	        case BIKEPLUS_MODE_HYBRID_3:
	        {
				values[0] = 57;
				values[2] = 65;
				values[3] = 20;
				values[4] = 5;
				values[5] = 7;
				values[6] = 8;
				values[7] = 15;
				values[8] = 11;
				values[9] = 15;
				
				result = new SendValuesStructure(Commander.BIKEPLUS, values);
				
				break;
			}
	        case BIKEPLUS_MODE_HYBRID_6:
	        {
				values[0] = 55;
				values[2] = 65;
				values[3] = 17;
				values[4] = 5;
				values[5] = 6;
				values[6] = 8;
				values[7] = 15;
				values[8] = 11;
				values[9] = 15;
				
				result = new SendValuesStructure(Commander.BIKEPLUS, values);
				
				break;
			}
	        case BIKEPLUS_MODE_HYBRID_7:
	        {
				values[0] = 50;
				values[2] = 65;
				values[3] = 14;
				values[4] = 5;
				values[5] = 6;
				values[6] = 8;
				values[7] = 15;
				values[8] = 11;
				values[9] = 15;
								
				result = new SendValuesStructure(Commander.BIKEPLUS, values);
				
				break;	
	        }
        }
        
        return result;
	}
	
	/**
	 * Hides the call to action and schedules it again 15 s from now; dispatchTouchEvent calls this
	 * on every touch, so it appears only after 15 s without touching.
	 */
	private void restartCallToActionTimer()
	{
		tutorialCallToActionLayout.clearAnimation();
		tutorialCallToActionLayout.setVisibility(View.GONE);
		
		if(timerForCallToAction != null)
		{
			timerForCallToAction.cancel();
			timerForCallToAction = null;
		}
		
		timerForCallToAction = new Timer();
		timerForCallToAction.schedule(new TutorialCallToActionTimerTask(tutorialCallToActionLayout), CALL_TO_ACTION_VISUALIZATION_TIMEOUT);
	}
	
	private void hideTutorial()
	{
		tutorialLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Last step of a finished save or of leaving without changes. With the tutorial on, it clears
	 * AppModel.TUTORIAL_ACTIVE and shows the success pages instead of leaving, and a tap in
	 * onTapUpInside then leaves. Otherwise it finishes at once.
	 */
	private void showTutorialSuccessOrFinish()
	{
    	if(AppModel.TUTORIAL_ACTIVE)
    	{
			AppModel.TUTORIAL_ACTIVE = false;
					
			runOnUiThread(new Runnable()
		    {
		        @Override
		        public void run()
		        {
					tutorialType = TutorialAdapter.TUTORIAL_TYPE_SLIDER_SUCCESS; // Settings page success
		        	tutorialAdapter = new TutorialAdapter(getSupportFragmentManager(), tutorialType);
					tutorialViewPager.setAdapter(tutorialAdapter);
					tutorialAdapter.notifyDataSetChanged();
					tutorialViewPager.setCurrentItem(0);	
					
					tutorialLayout.setVisibility(View.VISIBLE);
					
					// Removing the page listener keeps success pages from starting the button
					// blink or changing the prompt.
					tutorialViewPager.setOnPageChangeListener(null);
					
					tutorialCallToActionIconImg.setImageResource(R.drawable.tutorial_call_to_action_tap);
					tutorialCallToActionMessageLbl.setText(R.string.tutorial_call_to_action_tap);
		        }
		    });
    	}
    	else
    		finish();
	}
	
	/**
	 * Two 1000 ms timers offset by 500 ms: the pressed image is set at 0, 1000, 2000 ms and the
	 * released one at 500, 1500 ms, so the buttons toggle every 500 ms.
	 */
	private void startInvertionAnimationForEBrakeButtons()
	{
		tutorialAnimationTimerUp = new Timer();
		tutorialAnimationTimerUp.schedule(new TimerTask() 
		{
		    @Override
		    public void run() 
		    {
		    	runOnUiThread(new Runnable()
			    {
			        @Override
			        public void run()
			        {
		            	eBrakeMinusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_minus_btn_up);
		            	eBrakePlusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_plus_btn_up);
			        }
			    });
		    }
		}, 500, 1000);
		
		tutorialAnimationTimerDown = new Timer();
		tutorialAnimationTimerDown.schedule(new TimerTask() 
		{
		    @Override
		    public void run() 
		    {
		    	runOnUiThread(new Runnable()
			    {
			        @Override
			        public void run()
			        {
		            	eBrakeMinusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_minus_btn_down);
		            	eBrakePlusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_plus_btn_down);
			        }
			    });
		    }
		}, 0, 1000);
	}
	
	/**
	 * Restores the released images, then cancels and clears both timers; both are checked for
	 * null, so it also works when no blink is running.
	 */
	private void stopInvertionAnimationForEBrakeButtons()
	{
		runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
		    	eBrakeMinusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_minus_btn_up);
		    	eBrakePlusBtnImg.setImageResource(R.drawable.slidersettingspage_brake_level_plus_btn_up);
	        }
	    });
		if(tutorialAnimationTimerDown != null)
			tutorialAnimationTimerDown.cancel();
		tutorialAnimationTimerDown = null;
		if(tutorialAnimationTimerUp != null)
			tutorialAnimationTimerUp.cancel();
		tutorialAnimationTimerUp = null;
	}
	
	/**
	 * While the tutorial exists, each touch restarts the call-to-action delay and feeds the
	 * gesture detector, which calls onTapUpInside and the swipe methods. The event is always
	 * passed on, so the slider and buttons still receive it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(tutorialViewPager != null)
		{
			restartCallToActionTimer();
			gestureDetector.onTouchEvent(ev);
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Swipes do nothing here; page turns come from the ViewPager itself.
	 */
	@Override
	public void swipeFromLeftToRight(){}

	@Override
	public void swipeFromRightToLeft(){}

	@Override
	public void onTapUpInside()
	{
		// tutorialAdapter is set only when the tutorial was started, so taps do nothing otherwise.
		if(tutorialAdapter!=null)
		{
			stopInvertionAnimationForEBrakeButtons();
			
			// A tap on the second page of the settings tutorial hides it; a tap on the success
			// tutorial also leaves the page.
			if(tutorialType == TutorialAdapter.TUTORIAL_TYPE_SLIDER && tutorialViewPager.getCurrentItem() == 1) // Tutorial slider page and click on the 2nd page of the tutorial
				hideTutorial();
			else if(tutorialType == TutorialAdapter.TUTORIAL_TYPE_SLIDER_SUCCESS) // Tutorial slider success
			{
				hideTutorial();
				finish();
			}
		}
	}
	
	// ######################################## Tutorial Call To Action Timer Task ##################################################
	private class TutorialCallToActionTimerTask extends TimerTask
	{
		/**
		 * Makes the call-to-action layout visible on the UI thread and starts repeating 400 ms
		 * alpha animations on it.
		 */
		private static final int FLASHING_ANIMATION_DURATION = 400;
		
		private View viewToFlash = null; 
		
		public TutorialCallToActionTimerTask(View view)
		{
			super();
			
			viewToFlash = view;
		}
		
		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
					viewToFlash.setVisibility(View.VISIBLE);
					
					AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
				    AlphaAnimation fadeOut = new AlphaAnimation( 1.0f , 0.0f );
				    fadeIn.setDuration(FLASHING_ANIMATION_DURATION);
				    fadeOut.setDuration(FLASHING_ANIMATION_DURATION);
				    fadeOut.setStartOffset(fadeIn.getDuration());
				    fadeIn.setRepeatCount(Animation.INFINITE);
				    fadeOut.setRepeatCount(Animation.INFINITE);
				    viewToFlash.startAnimation(fadeIn);
				    viewToFlash.startAnimation(fadeOut);
                }
            });
		}
	}
    
	// ######################################## Timeout Error Timer Task ##################################################
    private class TimeoutErrorTimerTask extends TimerTask 
    {
    	/**
    	 * Runs 5 s after a save step starts unless a confirmation cancels it. It closes the
    	 * progress dialog, resets the status so late notifications are ignored and, if the page is
    	 * not finishing, shows an error for its step. Retry only closes the alert and leaves the
    	 * page open, so pressing back again restarts the save against the same baseline; Cancel
    	 * leaves through finish().
    	 */
    	private SliderSettingsChangeProcess state = SliderSettingsChangeProcess.UNKNOWN_STATUS; 
    	
    	public TimeoutErrorTimerTask(SliderSettingsChangeProcess state)
    	{
    		super();
			
			this.state = state;
		}
		
		@Override
		public void run() 
		{
			runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
					if(progressDialog!=null)
					{
					    progressDialog.dismiss();
					    progressDialog = null;
					}
					
					changeSettingsProcessStatus = SliderSettingsChangeProcess.UNKNOWN_STATUS;
					
					// Both ids are always set below, since the task is only created with
					// SAVING_BIKE_MODE or SAVING_BIKE_PARAMETERS.
					int titleStringId = 0;
					int messageStringId = 0;
					
					switch(state)
					{
						case SAVING_BIKE_MODE:
						{
							titleStringId = R.string.slidersettingspage_change_bike_mode_error_title;
							messageStringId = R.string.slidersettingspage_change_bike_mode_error_message;
							
							break;
						}
						case SAVING_BIKE_PARAMETERS:
						{
							titleStringId = R.string.slidersettingspage_change_params_error_title;
							messageStringId = R.string.slidersettingspage_change_params_error_message;
							
							break;
						}
					}
					
					// No dialog is shown on a page that is already closing.
					if(isFinishing() == false)
					{
						new AlertDialog.Builder(SliderSettingsPageActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(titleStringId)
						.setMessage(messageStringId)
						.setPositiveButton(R.string.slidersettingspage_error_options_retry, null)
						.setNegativeButton(R.string.slidersettingspage_error_options_cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).show();
					}
                }
            });
		}
    };
}
