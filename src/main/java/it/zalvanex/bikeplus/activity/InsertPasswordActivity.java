/*
 * Asks the user for a password or, in "Calibration" and "Factory reset" modes, a four-digit PIN,
 * and reports success to the caller through RESULT_OK. onCreate reads the mode string from the
 * "type" intent extra, switches the bike into service mode through Commander, and reshapes the
 * input field for PIN entry. discard and the back key switch the bike back to normal mode before
 * closing. confirmPass compares the entry with the connected bike's PIN and either finishes or
 * shakes the form, shows a toast and reports the wrong PIN with location data. forgot asks the
 * server to resend the PIN, showing a spinner kept in the shared progressDialog field until a
 * reply arrives.
 */
package it.zalvanex.bikeplus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.enumeratives.GeolocationType;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * The mode string in type is set once in onCreate from the launching intent and read later by
 * confirmPass; an intent without extras makes getExtras() return null, and onCreate then throws.
 */
public class InsertPasswordActivity extends BaseActivity
{	
	// If password : Unlock, please insert the 4 character password
	// If pin : Calibration / Factory reset, please insert the 4 digit pin
	private String type = "";
	
	//Views - From XML
	@InjectView(R.id.inserpassword_password_lbl) TextView passwordLbl = null;
	@InjectView(R.id.insertpassword_back_btn_lbl) TextView backBtnLbl = null;
	@InjectView(R.id.insertpassword_forgot_btn_lbl) TextView forgotBtnLbl = null;
	@InjectView(R.id.insertpassword_signup_btn_lbl) TextView signUpBtnLbl = null;
	@InjectView(R.id.inserpassword_password_textfield) EditText passwordTextField = null;
	@InjectView(R.id.insertpassword_back_btn) ImageButton backButton = null;
	@InjectView(R.id.insertpassword_logo_img) ImageView logoImage = null;
	@InjectView(R.id.insertpassword_forgot_btn) ImageButton forgotButton = null;
	@InjectView(R.id.insertpassword_signup_btn) ImageButton signUpButton = null;
	@InjectView(R.id.insertpassword_forgot_btn_layout) FrameLayout forgotBtnLayout = null;
	/**
	 * containerLayout is the view that confirmPass shakes on a wrong entry.
	 */
	@InjectView(R.id.inserpassword_layout_container) LinearLayout containerLayout = null;

	//Variables declaration and initialization
	private ProgressDialog progressDialog = null;
	
	/********************************************************************/
	/* 			THIS ACTIVITY LIFECYCLE												*/
	/*************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_password);

		analyticsScreenName =  "InsertPasswordPage";
		
		//Get mode type ("Unlock", "Calibration", "Factory reset")
		type = getIntent().getExtras().getString("type");

		//Set font
		Typeface avantGarde_LightFont = Typeface.createFromAsset(getAssets(), "fonts/AVANTGARDE_BOOK.OTF");
		passwordLbl.setTypeface(avantGarde_LightFont, Typeface.NORMAL);
		backBtnLbl.setTypeface(avantGarde_LightFont, Typeface.NORMAL);
		forgotBtnLbl.setTypeface(avantGarde_LightFont, Typeface.NORMAL);
		signUpBtnLbl.setTypeface(avantGarde_LightFont, Typeface.NORMAL);
		
		//Set the right password mask
		passwordTextField.setTransformationMethod(new CustomPasswordTransformationMethod());
		
		//Command the bike to change mode.
		Commander.enterService();
		
		//If calibration or factory reset, we are asking for PIN and not for password
		if("Calibration".equalsIgnoreCase(type) || "Factory reset".equalsIgnoreCase(type))
		{
			passwordLbl.setText(R.string.insertpassword_pin_lbl);
			// The numeric input type plus a LengthFilter of 4 limits the PIN field to at most four
			// digits; fewer can still be typed, and confirmPass then simply fails the comparison.
			passwordTextField.setInputType(InputType.TYPE_CLASS_NUMBER);
					
	        InputFilter[] FilterArray = new InputFilter[1];
	        FilterArray[0] = new InputFilter.LengthFilter(4);
	        passwordTextField.setFilters(FilterArray);
	        
	        // The sign-up label text is swapped for the PIN variant; password mode keeps the label
	        // from the layout.
	        signUpBtnLbl.setText(R.string.insertpassword_singup_pin_btn);
		}
	}
		
	/********************************************************************/
	/* 			BUTTON EVENT HANDLING										*/
	/*************************************************************************/
    
    
	public void discard(View view)
    {
    	// Undoes the Commander.enterService() call sent in onCreate, so the bike does not stay in
    	// service mode once this screen closes without a valid entry.
    	Commander.enterNormalMode();
    	finish();
    }
    
	@Override
	public void onBackPressed()
	{
		// As in discard, normal mode is restored before the default back handling finishes the
		// activity.
		Commander.enterNormalMode();
		super.onBackPressed();
	}
    
	/********************************************************************/
	/* 					FORGET PASSWORD EVENT HANLING										*/
	/*************************************************************************/
	
    public void forgot(View view)
    {
    	//Show notification to confirm
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The flow has two steps: a confirmation dialog comes first, and only its positive button
    	// starts the request, while the negative one just closes the dialog.
    	builder.setTitle(R.string.inserpassword_forgot_title).
    	setMessage(R.string.inserpassword_forgot_message).
    	setPositiveButton(R.string.inserpassword_forgot_send_btn, new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    			// onClick already runs on the UI thread, so this Runnable executes right away; it
    			// builds the spinner and then starts either the simulated or the real request.
    			runOnUiThread(new Runnable() {
    				
    				public void run() {
    					//Show progress dialog wait
    					progressDialog = new ProgressDialog(InsertPasswordActivity.this);   
    					progressDialog.setTitle(R.string.insertpassword_forgot_progress_title);
    					progressDialog.setMessage(getString(R.string.insertpassword_forgot_progress_message));
    					progressDialog.setIndeterminate(true);
    					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    					// The spinner is not cancelable, so the user cannot dismiss the wait; only
    					// the completion handlers below remove it.
    					progressDialog.setCancelable(false);    				
    					progressDialog.show();
    					
    					//Send notification to server
    					if(AppModel.DEBUG_GUI)
    					{
    						//Wait 2 sec
    						Timer timer = new Timer();
    						// In DEBUG_GUI mode no request is made; a one-shot Timer fires after
    						// 2000 ms on a background thread and hops back to the UI thread to
    						// mimic a successful reply.
    						timer.schedule(new TimerTask() {
    							
    							@Override
    							public void run()
    							{
    								runOnUiThread(new Runnable() {
										
										@Override
										public void run()
										{
    		    							//Remove spinner
    		    							if(progressDialog != null)
    		    							{
    		    								// The null check and reset let any completion path
    		    								// dismiss the spinner without acting on a dialog
    		    								// that is already gone, since all three paths share
    		    								// the progressDialog field.
    		    								progressDialog.dismiss();
    		    								progressDialog = null;
    		    							}
    		    							
    		    							//Confirm send
    		    							AlertDialog.Builder confirmSend = new AlertDialog.Builder(InsertPasswordActivity.this);
    		    							confirmSend.setTitle(R.string.insertpassword_forgot_success_title).setMessage(R.string.insertpassword_forgot_success_message).
    		    							setNegativeButton(getString(R.string.alertdialog_answer_ok), null).show();
										}
									});
    							}
    						}, 2000);
    					}
    					else
    					{    						
    						// On the real path the web service is asked to send the PIN for the
    						// current bike's MAC; each callback branch posts its dialog work
    						// through runOnUiThread, because it may not run on the UI thread.
    						WebServicesConnector.sharedWebServicesConnector().forgotPin(
    								AppModel.actualBike.MAC, new WebServicesConnector.Callback() 
    						{
    							@Override
    							public void onSuccess()
    							{
    								runOnUiThread(new Runnable() {
										
										@Override
										public void run()
										{
    		    							//Remove spinner
    		    							if(progressDialog != null)
    		    							{
    		    								progressDialog.dismiss();
    		    								progressDialog = null;
    		    							}
    		    							
    		    							//Confirm send
    		    							AlertDialog.Builder confirmSend = new AlertDialog.Builder(InsertPasswordActivity.this);
    		    							confirmSend.setTitle(R.string.insertpassword_forgot_success_title).setMessage(R.string.insertpassword_forgot_success_message).
    		    							setNegativeButton(getString(R.string.alertdialog_answer_ok), null).show();
										}
									});
    							}
    							
    							@Override
    							public void onFailure()
    							{
    								// The failure branch mirrors the success branch except for the
    								// error title and message.
    								runOnUiThread(new Runnable() {
										
										@Override
										public void run()
										{
    		    							//Remove spinner
    		    							if(progressDialog != null)
    		    							{
    		    								progressDialog.dismiss();
    		    								progressDialog = null;
    		    							}
    		    							
    		    							//Confirm error in send
    		    							AlertDialog.Builder confirmSend = new AlertDialog.Builder(InsertPasswordActivity.this);
    		    							confirmSend.setTitle(R.string.insertpassword_forgot_error_title).setMessage(R.string.insertpassword_forgot_error_message).
    		    							setNegativeButton(getString(R.string.alertdialog_answer_ok), null).show();
										}
									});
    							}
    						});
    					}
    				}
    			});
    		}
    	})
    	.setNegativeButton(R.string.inserpassword_forgot_cancel_btn, null)
    	.show();
    }
	
	/********************************************************************/
	/* 					CONFIMR PASSWORD EVENT HANLING										*/
	/*************************************************************************/
	
	public void confirmPass(View view)
	{
		//Get password insert by user
		String oldPass = passwordTextField.getText().toString();
		// The check below accepts only in Calibration or Factory reset mode, compared
		// case-insensitively: with no bike and DEBUG_GUI any entry passes, with a bike the text
		// must equal its PIN, and with no bike outside debug the text is compared with a fixed
		// literal. In any other mode, such as Unlock, the else branch always runs.
		Log.d("InsertPassword", "checking inserted pin");
		
		//Check if password is correct (in debug mode without a bike any PIN is accepted)
		if(
				("Calibration".equalsIgnoreCase(type) || "Factory reset".equalsIgnoreCase(type)) && 
				((AppModel.actualBike == null && AppModel.DEBUG_GUI) || 
				oldPass.equals((AppModel.actualBike != null) ? AppModel.actualBike.PIN : "AAAA"))
		  )
		{
			// Both branches set RESULT_OK with an empty intent and finish, so the caller can tell
			// calibration from factory reset only by what it requested, not by any data returned
			// here.
			if(type.equals("Calibration"))
			{
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			else if(type.equalsIgnoreCase("Factory reset"))
			{
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();	
			}
		}
		//If passord is incorrect
		else
		{
			//Shake password container
			Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
			// Shaking the whole container gives visual feedback; the field contents stay in place
			// so the user can correct them.
			containerLayout.startAnimation(shakeAnimation);
			
			//Show toast
			int length = Toast.LENGTH_SHORT;
			
			// The manufacturer string is compared case-insensitively, so any "Samsung" spelling
			// gets the long toast duration, while all other devices get the short one.
			if(Build.MANUFACTURER.equalsIgnoreCase("samsung"))
				length = Toast.LENGTH_LONG; //Messa lungo solo per samsung
			
			Toast.makeText(getApplicationContext(), getString(R.string.insertpassword_error_message), length).show();
			
			//Send wrong PIN and geolocation info (with no bike there is no MAC to report)
			if(AppModel.actualBike != null)
			{
				// Both server reports need the bike's MAC, so they are skipped entirely when no
				// bike is connected; the wrong-PIN event is sent first, then GPS info tagged
				// AFTER_WRONG_PIN_NOTIFICATION.
				WebServicesConnector.sharedWebServicesConnector().wrongPin(AppModel.actualBike.MAC);
				WebServicesConnector.sharedWebServicesConnector().sendGPSinfo(this, AppModel.actualBike.MAC, 
						GeolocationType.AFTER_WRONG_PIN_NOTIFICATION.getValue(), null);		
			}
		}
	}
	
	
	/**
	 * The mask hides every character except the last one typed, so the user can check the latest
	 * keystroke; for "1234" the field shows "***4".
	 */
	public class CustomPasswordTransformationMethod extends PasswordTransformationMethod
	{
		@Override
		public CharSequence getTransformation(CharSequence source, View view)
		{
			return new PasswordCharSequence(source);
		}
		
		private class PasswordCharSequence implements CharSequence
		{
			
			private CharSequence mSource;
			
			public PasswordCharSequence(CharSequence source) {
				// The wrapper stores a reference to the given sequence and does not copy its
				// characters.
				mSource = source; // Store char sequence
			}
			
			public char charAt(int index) {
				// The index equal to length-1 passes through the real character and every other
				// index yields '*'; an empty source has length 0, so charAt is never reached for
				// it.
				return (index != (mSource.length()-1)) ? "*".charAt(0): mSource.charAt(index);
			}
			
			public int length() {
				return mSource.length(); // Return default
			}
			
			public CharSequence subSequence(int start, int end) {
				// This call delegates to the source, so the subsequence holds the real characters
				// rather than the masked ones.
				return mSource.subSequence(start, end); // Return default
			}
		}
	}
}
