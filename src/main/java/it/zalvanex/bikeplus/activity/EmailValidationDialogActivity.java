/*
 * Dialog-style activity that returns its outcome to the caller through setResult and the extras
 * named below. Back gives RESULT_CANCELED with no data. Resend gives RESULT_OK with
 * EXTRA_RESEND_REQUEST set to true. Confirm gives RESULT_OK with the typed code in
 * EXTRA_VALIDATION_CODE. Because two different outcomes both return RESULT_OK, the caller must
 * check which extra is present. The text of the warning label is supplied by the caller in
 * EXTRA_MESSAGE_STRING.
 */
package it.zalvanex.bikeplus.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import it.zalvanex.bikeplus.R;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * Dialog for letting the user enter the e-mail validation code.
 *
 */
public class EmailValidationDialogActivity extends RoboActivity {
	//MARK: CONSTANTS PROPERTIES
	public static final String EXTRA_VALIDATION_CODE = "emailvalidationdialogactivity.extra.validationcode";
	/**
	 * A boolean extra, present only on the resend result, that tells it apart from a confirmed
	 * code.
	 */
	public static final String EXTRA_RESEND_REQUEST = "emailvalidationdialogactivity.extra.resendrequest";
    public static final String EXTRA_MESSAGE_STRING = "emailvalidationdialogactivity.extra.message";

	//MARK: MEMBER PROPERTIES
	@InjectView(R.id.emailvalidationdialog_back_btn) 
	private ImageButton backBtn = null;
	
	@InjectView(R.id.emailvalidationdialog_resend_btn)
	private ImageButton resentBtn = null;
	
	@InjectView(R.id.emailvalidationdialog_confirm_btn)
	private ImageButton confirmBtn = null;
	
	@InjectView(R.id.emailvalidationdialog_title_lbl)
	private TextView titleLbl = null;
	
	@InjectView(R.id.emailvalidationdialog_warning_lbl)
	private TextView messageLbl = null;
	
	@InjectView(R.id.emailvalidationdialog_pin_textfield)
	private EditText validationCodeEditText = null;
	
	//MARK: ACTION METHODS
	/* Activity */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_validation_dialog);

        // Shows the text the caller put in the launching intent; if that extra is absent, the
        // label shows no text.
        messageLbl.setText(getIntent().getStringExtra(EXTRA_MESSAGE_STRING));

        backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel returns no Intent data, so the caller gets null extras for this result.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        
        resentBtn.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				Intent data = new Intent();
 				data.putExtra(EXTRA_RESEND_REQUEST,true);
                setResult(RESULT_OK, data);
                finish();
 			}
 		});
        
        confirmBtn.setOnClickListener(new View.OnClickListener() {
        	 			
        	@Override
        	public void onClick(View v) {
        		if( /*The user never typed the code*/ validationCodeEditText.getText().toString() == null ||
        				validationCodeEditText.getText().toString().isEmpty()){
        			// With an empty field, only a toast is shown: no result is set and the dialog
        			// stays open. The toast stays up longer on devices whose manufacturer string
        			// matches the fixed name, and is short elsewhere.
        			Toast.makeText(getApplicationContext(), getString(R.string.emailvalidationcodepopup_nocode_error), Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        		}
        		else{
        			 //pass code and return
        			Intent data = new Intent();
        			// The code is returned exactly as typed, with no trimming or format check.
        			data.putExtra(EXTRA_VALIDATION_CODE, validationCodeEditText.getText().toString());
        			setResult(RESULT_OK, data);
        			finish();
        		}
        	}
        });
    }
}
