/*
 * Presents the main menu, whose four image buttons each lead to another screen. Settings and
 * credits open their pages with a right-to-left slide. Calibration and factory reset each run a
 * three-step chain: PIN entry, then a warning, then ProgressDialogActivity with a matching mode
 * string. onActivityResult drives each chain by matching the request code of the step that just
 * ended, and it starts the next step only on RESULT_OK. Data notifications enable or disable three
 * of the buttons from the shared DataModel, and a left-to-right swipe closes the screen with a
 * mirrored slide.
 */
package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureInterface;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureListener;

import roboguice.inject.InjectView;

public class MenuPageActivity extends BaseActivity implements BikePlusGestureInterface { 
	/**
	 * Request codes tie each result back to its step; the four values must stay distinct so
	 * onActivityResult can tell the calibration and factory-reset chains apart.
	 */
	public static final int CALIBRATION_WARNING_REQUEST_CODE = 12;
    public static final int CALIBRATION_INSERT_PIN_REQUEST_CODE = 1231;
    public static final int FACTORY_RESET_WARNING_REQUEST_CODE = 13;
    public static final int FACTORY_RESET_INSERT_PIN_REQUEST_CODE = 896;
    
	/*
	 * INJECTED UI ELEMENTS
	 */
	@InjectView(R.id.menupage_title_lbl) TextView titleLbl = null;
	@InjectView(R.id.menupage_calibration_btn_img) ImageView calibrationBtnImg = null;
	@InjectView(R.id.menupage_zalvanex_btn_img) ImageView zalvanexBtnImg = null;
	@InjectView(R.id.menupage_factoryreset_btn_img) ImageView factoryResetBtnImg = null;
	@InjectView(R.id.menupage_credits_btn_img) ImageView creditsBtnImg = null;
	@InjectView(R.id.menupage_calibration_btn_lbl) TextView calibrationBtnLbl = null;
	@InjectView(R.id.menupage_zalvanex_btn_lbl) TextView zalvanexBtnLbl = null;
	@InjectView(R.id.menupage_factoryreset_btn_lbl) TextView factoryResetBtnLbl = null;
	@InjectView(R.id.menupage_credits_btn_lbl) TextView creditsBtnLbl = null;
	
	/*
	 * UI ELEMENTS
	 */
	private GestureDetector gestureDetector = null;

	
	/*
	 * 	OVERRIDE METHODS
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_page);
		
    	// Sets the screen name field inherited from BaseActivity.
    	analyticsScreenName = "MenuPage";
    	
		// The listener is given this activity as its BikePlusGestureInterface, and onTouchEvent
		// feeds the detector.
		gestureDetector = new GestureDetector(this, new BikePlusGestureListener(this));
        
        // The same Typeface object is shared by the four button labels, so their asset is loaded
        // once; the title loads a separate face.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/ITCAvantGardeStd-Md.otf");
        zalvanexBtnLbl.setTypeface(face);
        calibrationBtnLbl.setTypeface(face);
        factoryResetBtnLbl.setTypeface(face);
        creditsBtnLbl.setTypeface(face);
        titleLbl.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/AVANTGARDE_BOOK.OTF"));
        
        /*
		 * BUTTONS CLICK METHODS
		 */
        zalvanexBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens SliderSettingsPageActivity; see clickOnSettingsButton.
				clickOnSettingsButton();
			}
		});
        
        calibrationBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnCalibrationButton();
			}
		});
        
        // Calibration and factory reset start their PIN chains; once a data notification has
        // arrived, dataReceivedNotification keeps these buttons disabled unless the bike reads as
        // stopped.
        factoryResetBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnFactoryResetButton();
			}
		});
        
        creditsBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnCredistButton();
			}
		});
	}
	
	@Override
	public void finish() {
		// Overriding finish gives the swipe handler and any other caller of finish the same
		// left-to-right exit slide.
		super.finish();
		overridePendingTransition(R.anim.slide_enter_from_left_to_right, R.anim.slide_exit_from_left_to_right);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each case acts only on RESULT_OK, so a cancelled step ends its chain and leaves the menu
		// unchanged. Example: an accepted calibration PIN (1231, OK) opens WarningActivity under
		// code 12, and confirming that (12, OK) opens ProgressDialogActivity in Calibration mode.
		switch (requestCode) {
	        case CALIBRATION_INSERT_PIN_REQUEST_CODE:
	            if (resultCode == Activity.RESULT_OK) {
	                Intent intent = new Intent(this, WarningActivity.class);
	                intent.putExtra(WarningActivity.EXTRA_WARNING_TYPE, "Calibration");
	                startActivityForResult(intent, CALIBRATION_WARNING_REQUEST_CODE);	
	            }
	            break;
	        
	        case CALIBRATION_WARNING_REQUEST_CODE:
	            if (resultCode == Activity.RESULT_OK) {
	            	// The last step is started without a request code, so its outcome never comes
	            	// back to this switch.
	            	Intent intent = new Intent(this, ProgressDialogActivity.class);
	    			Bundle parameters = new Bundle();
	    			parameters.putString("mode", "Calibration");
	    			intent.putExtras(parameters);
	    			startActivity(intent);
	            }
	            break;
	        
	        case FACTORY_RESET_INSERT_PIN_REQUEST_CODE:
	            if (resultCode == Activity.RESULT_OK) {
	                Intent intent = new Intent(this, WarningActivity.class);
	                intent.putExtra(WarningActivity.EXTRA_WARNING_TYPE, "Factory reset");
	                startActivityForResult(intent, FACTORY_RESET_WARNING_REQUEST_CODE);
	            }
	            break;
	        
	        case FACTORY_RESET_WARNING_REQUEST_CODE:
	            if (resultCode == Activity.RESULT_OK) {
	            	Intent intent = new Intent(this, ProgressDialogActivity.class);
	    			Bundle parameters = new Bundle();
	    			parameters.putString("mode", "Factory reset");
	    			intent.putExtras(parameters);
	    			startActivity(intent);
	            }
	            break;
	    }
	}
	
	
	/*
	 * BUTTONS EVENT HANDLER
	 */
    private void clickOnSettingsButton() {
		Intent intent = new Intent(this, SliderSettingsPageActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
	}	
    
    private void clickOnCalibrationButton() {
    	// The first step of the calibration chain passes "Calibration" under "type"; its result
    	// returns under CALIBRATION_INSERT_PIN_REQUEST_CODE.
    	Intent intent = new Intent(MenuPageActivity.this, InsertPasswordActivity.class);
		Bundle b = new Bundle();
		b.putString("type", "Calibration");
		intent.putExtras(b);
		startActivityForResult(intent, CALIBRATION_INSERT_PIN_REQUEST_CODE);
    }
    
    private void clickOnFactoryResetButton() {
        Intent intent = new Intent(MenuPageActivity.this, InsertPasswordActivity.class);
		Bundle b = new Bundle();
		b.putString("type", "Factory reset");
		b.putString("mode", "");
		intent.putExtras(b);
		startActivityForResult(intent, FACTORY_RESET_INSERT_PIN_REQUEST_CODE);
    }
    
    private void clickOnCredistButton() {
		Intent intent = new Intent(this, CreditsPageActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_enter_from_right_to_left,R.anim.slide_exit_from_right_to_left);
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the detector consumes stop here, and all others fall through to the default
		// handling. Activity.onTouchEvent only receives touches that no child view handled.
		return (this.gestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event));
	}
	
	@Override
	public void swipeFromLeftToRight() {
		Log.d("SWIPE", "swipeFromLeftToRight");
		// Routes through the overridden finish, which adds the exit slide.
		finish();
	
	}

	@Override
	public void swipeFromRightToLeft() {
		// Only logged; this direction does not navigate anywhere.
		Log.d("SWIPE", "swipeFromRightToLeft");
	}
	
	@Override public void onTapUpInside() { }

	
	/*
	 * NOTIFICATION METHOD
	 */
	@Override
	public void dataReceivedNotification() {
		// super runs first so BaseActivity's handling comes before the button updates, which are
		// posted to the UI thread because the notification may arrive on another thread.
		super.dataReceivedNotification();
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//ENABLE CALIBRATION BUTTON ONLY IF BIKE IS IN IDLE AND FAULT 9 IS NOT SET
				calibrationBtnImg.setEnabled(DataModel.instance().getBikespeed() == 0.0f && DataModel.instance().getCommandFeedback3() != 111 && !DataModel.instance().getFaults1()[9]);
				
				//ENABLE BUTTON ONLY IF BIKE IS IN IDLE
				zalvanexBtnImg.setEnabled(DataModel.instance().getBikespeed() == 0.0f && DataModel.instance().getCommandFeedback3() != 111);
				// Every button shares the stopped-and-feedback-not-111 condition, and calibration
				// also needs entry 9 of getFaults1 to be false. Example: speed 0.0, feedback 5 and
				// fault 9 set leave only calibration disabled.
				factoryResetBtnImg.setEnabled(DataModel.instance().getBikespeed() == 0.0f && DataModel.instance().getCommandFeedback3() != 111);
			}
		});
	}
}
