/*
 * Runs the registration-time menu, which takes the user from calibration to settings in two
 * stages. At first only the calibration group and right tip are visible, and factory reset and
 * credits are disabled. Choosing calibration either shows an alert when entry 9 of getFaults1 is
 * set, or sends Commander.enterService and opens a skippable WarningActivity. onActivityResult
 * then either skips to showNextStep or runs ProgressDialogActivity and calls showNextStep on its
 * RESULT_OK. showNextStep reveals the settings group, and choosing settings replaces this screen
 * with SliderSettingsPageActivity.
 */
package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.DataModel;

import roboguice.inject.InjectView;

public class OnRegistrationMenuActivity extends BaseActivity {
	/**
	 * onActivityResult dispatches on these two codes: one for the progress step, one for the
	 * warning step.
	 */
	public static final int ON_CALIBRATION_REQUEST_CODE = 3001;
	public static final int ON_WARNING_CALIBRATION_REQUEST_CODE = 13616;
	private static final String TAG = OnRegistrationMenuActivity.class.getSimpleName();
	
	/*
	 * INJECTED UI ELEMENTS
	 */
	@InjectView(R.id.onregistration_menupage_title_lbl) TextView titleLbl = null;
	@InjectView(R.id.onregistration_menupage_calibration_btn_img) ImageView calibrationBtnImg = null;
	@InjectView(R.id.onregistration_menupage_zalvanex_btn_img) ImageView zalvanexBtnImg = null;
	@InjectView(R.id.onregistration_menupage_factoryreset_btn_img) ImageView factoryResetBtnImg = null;
	@InjectView(R.id.onregistration_menupage_credits_btn_img) ImageView creditsBtnImg = null;
	@InjectView(R.id.onregistration_menupage_calibration_btn_lbl) TextView calibrationBtnLbl = null;
	@InjectView(R.id.onregistration_menupage_zalvanex_btn_lbl) TextView zalvanexBtnLbl = null;
	@InjectView(R.id.onregistration_menupage_factoryreset_btn_lbl) TextView factoryResetBtnLbl = null;
	@InjectView(R.id.onregistration_menupage_credits_btn_lbl) TextView creditsBtnLbl = null;
	
	@InjectView(R.id.onregistration_menupage_settings_group) FrameLayout settingsLayout = null;
	@InjectView(R.id.onregistration_menupage_calibration_group) FrameLayout calibrationLayout = null;
	@InjectView(R.id.onregistration_menupage_right_tip_group) FrameLayout rightTipLayout = null;
	@InjectView(R.id.onregistration_menupage_left_tip_group) FrameLayout leftTipLayout = null;
	
	@InjectView(R.id.onregistration_menupage_right_tip_title_lbl) TextView rightTipTitleLbl = null;
	@InjectView(R.id.onregistration_menupage_right_tip_message_lbl) TextView rightTipMessageLbl = null;
	
	@InjectView(R.id.onregistration_menupage_left_tip_title_lbl) TextView leftTipTitleLbl = null;
	@InjectView(R.id.onregistration_menupage_left_tip_message_lbl) TextView leftTipMessageLbl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_on_registration_page);
		
    	analyticsScreenName = "OnRegistrationMenuPage";
        
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/ITCAvantGardeStd-Md.otf");
        zalvanexBtnLbl.setTypeface(face);
        calibrationBtnLbl.setTypeface(face);
        factoryResetBtnLbl.setTypeface(face);
        creditsBtnLbl.setTypeface(face);
        rightTipTitleLbl.setTypeface(face);
        rightTipMessageLbl.setTypeface(face);
        leftTipTitleLbl.setTypeface(face);
        leftTipMessageLbl.setTypeface(face);
        
        zalvanexBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnSettingsButton();
			}
		});
        
        calibrationBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnCalibrationButton();
			}
		});
        
        // FACTORY RESET AND CREDITS ARE NOT AVAILABLE DURING REGISTRATION
        factoryResetBtnImg.setEnabled(false);
        creditsBtnImg.setEnabled(false);
        
        // Stage one offers only calibration; showNextStep reverses these visibilities.
        settingsLayout.setVisibility(View.INVISIBLE);
        leftTipLayout.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ON_CALIBRATION_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// A calibration that completed with RESULT_OK moves the screen to the settings
				// stage.
				showNextStep();
			}
			break;
		case ON_WARNING_CALIBRATION_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				
				// Only this request reads data. The skip flag defaults to false, so a result
				// without the extra runs calibration, while a skip jumps to the settings stage
				// without calibrating.
				if (data.getBooleanExtra(WarningActivity.EXTRA_WARNING_SKIPPED, false)) {
					showNextStep();
				}
				else {
					Intent intent = new Intent(this, ProgressDialogActivity.class);
					Bundle parameters = new Bundle();
					parameters.putString("mode", "Calibration");
					intent.putExtras(parameters);
					// The progress screen is started for a result so that its RESULT_OK can
					// advance the registration through ON_CALIBRATION_REQUEST_CODE.
					startActivityForResult(intent, ON_CALIBRATION_REQUEST_CODE);
				}
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is swallowed, so this screen stays until clickOnSettingsButton finishes it.
		return;
	}

	@Override
	public void dataReceivedNotification() {
		super.dataReceivedNotification();
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlike the main menu, this ignores fault 9; clickOnCalibrationButton checks it
				// and shows an alert instead.
				calibrationBtnImg.setEnabled(DataModel.instance().getBikespeed() == 0.0f && DataModel.instance().getCommandFeedback3() != 111);
				
				zalvanexBtnImg.setEnabled(DataModel.instance().getBikespeed() == 0.0f && DataModel.instance().getCommandFeedback3() != 111);
			}
		});
	}
	
	private void clickOnSettingsButton() {
		Intent intent = new Intent(this, SliderSettingsPageActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
		// Finishing after starting settings removes this menu from the back stack, so leaving
		// settings does not return to it.
		finish();
	}	
    
    private void clickOnCalibrationButton() {
		// When entry 9 of getFaults1 is set, calibration is blocked. The alert's one button has a
		// null listener, so it only dismisses.
		if (DataModel.instance().getFaults1()[9]) {
			new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.onregistration_button_upsidedown_error_title)
		    .setMessage(R.string.onregistration_button_upsidedown_error_message)
		    .setNegativeButton(R.string.alertdialog_answer_ok, null)
		    .show();
		}
		else {
			// The service command is sent as soon as calibration is chosen, before the warning's
			// outcome is known.
			Commander.enterService();
			
			Intent intent = new Intent(this, WarningActivity.class);
			intent.putExtra(WarningActivity.EXTRA_WARNING_TYPE, "Calibration");
			// Asks the warning to offer a skip; onActivityResult reads the matching
			// EXTRA_WARNING_SKIPPED flag.
			intent.putExtra(WarningActivity.EXTRA_WARNING_ALLOW_SKIP, true);
			startActivityForResult(intent, ON_WARNING_CALIBRATION_REQUEST_CODE);
		}
	}
    
    private void showNextStep() {
    	// Posting through runOnUiThread lets this be called from any thread; on the UI thread, as
    	// from onActivityResult, the runnable runs at once.
    	this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				settingsLayout.setVisibility(View.VISIBLE);
				leftTipLayout.setVisibility(View.VISIBLE);

				calibrationLayout.setVisibility(View.INVISIBLE);
				rightTipLayout.setVisibility(View.INVISIBLE);
			}
		});
    }
    
    private void showUnavailableMessage() {
    	// Toast length depends on Build.MANUFACTURER matching one string, ignoring case: long on a
    	// match, short otherwise.
    	Toast.makeText(getApplicationContext(), getString(R.string.onregistration_button_unavailable_message), Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
