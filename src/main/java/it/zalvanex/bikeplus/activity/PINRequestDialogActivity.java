/*
 * Shows a PIN prompt that returns the typed PIN to its caller, with a side path for requesting a
 * forgotten PIN. forgotProcessStatus holds the mode. In UNKNOWN, confirm validates and returns the
 * PIN and back cancels. forgotButtonClick switches to FORGOT_CLICKED, where confirm sends the
 * request and back restores the PIN layout. The caller supplies macAddress and a previousPinError
 * string, which decides whether the dialog opens with the wrong-PIN message. Each step resizes the
 * root layout, using dp heights converted to pixels, to fit whether the message area is shown.
 */
package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

import ua.org.zasadnyy.zvalidations.Field;
import ua.org.zasadnyy.zvalidations.Form;
import ua.org.zasadnyy.zvalidations.validations.NotEmpty;

public class PINRequestDialogActivity extends BaseActivity {
	/**
	 * Root heights in dp, converted with Utils.getPixelFromDPValue: 250 fits the PIN field and
	 * buttons, and 350 adds room for the message layout.
	 */
	private static final int HEIGHT_FOR_ONLY_PIN_TEXTFIELD = 250;
	private static final int HEIHGT_FOR_ALSO_MESSAGE_LAYOUT_VISIBLE = 350;
	
	/**
	 * UNKNOWN is normal PIN entry; FORGOT_CLICKED changes what the confirm and back buttons do.
	 */
	private enum ForgotPINStatus {UNKNOWN, FORGOT_CLICKED};
	
	@InjectView(R.id.pinrequestdialog_root_layout) FrameLayout rootLayout = null;
	@InjectView(R.id.pinrequestdialog_logo_img) ImageView logoImg = null;
	@InjectView(R.id.pinrequestdialog_title_lbl) TextView titleLbl = null;
	@InjectView(R.id.pinrequestdialog_back_btn) ImageButton backBtn = null;
	@InjectView(R.id.pinrequestdialog_forgot_btn) ImageButton forgotBtn = null;
	@InjectView(R.id.pinrequestdialog_confirm_btn) ImageButton confirmBtn = null;
	@InjectView(R.id.pinrequestdialog_back_btn_lbl) TextView backBtnLbl = null;
	@InjectView(R.id.pinrequestdialog_forgot_btn_lbl) TextView forgotBtnLbl = null;
	@InjectView(R.id.pinrequestdialog_confirm_btn_lbl) TextView confirmBtnLbl = null;
	@InjectView(R.id.pinrequestdialog_pin_lbl) TextView pinLbl = null;
	@InjectView(R.id.pinrequestdialog_pin_textfield) EditText pinTextField = null;
	@InjectView(R.id.pinrequestdialog_pin_textfield_img) ImageView pinTextFieldImg = null;
	@InjectView(R.id.pinrequestdialog_forgot_btn_layout) FrameLayout forgotBtnLayout = null;
	@InjectView(R.id.pinrequestdialog_confim_btn_layout) FrameLayout confirmBtnLayout = null;
	@InjectView(R.id.pinrequestdialog_message_layout) LinearLayout messageLayout = null;
	@InjectView(R.id.pinrequestdialog_warning_img) ImageView messageImg = null;
	@InjectView(R.id.pinrequestdialog_warning_lbl) TextView messageLbl = null;
	@InjectView(R.id.pinrequestdialog_warning_progress) ProgressBar messageProgressBar = null;
	
	private Form form = null;
	/**
	 * Passed to the forgot-PIN web service; onCreate replaces the default with the intent extra,
	 * which is null if the caller omits it.
	 */
	private String macAddress = "";
	private ForgotPINStatus forgotProcessStatus = ForgotPINStatus.UNKNOWN;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_request_dialog);
		
		macAddress = getIntent().getStringExtra("macAddress");
		
		messageLbl.setTextSize(22);
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/AVANTGARDE_BOOK.OTF");
        titleLbl.setTypeface(face);
        backBtnLbl.setTypeface(face);
        forgotBtnLbl.setTypeface(face);
        confirmBtnLbl.setTypeface(face);
        messageLbl.setTypeface(face);
        pinLbl.setTypeface(face);
        
		messageProgressBar.setVisibility(View.GONE);
		
		// The extra is compared to "true" ignoring case, so "TRUE" counts and any other text means
		// no earlier error.
		boolean previousPinError = getIntent().getStringExtra("previousPinError").equalsIgnoreCase("true");
		
		if (previousPinError) {
			// After a wrong PIN the dialog opens at 350 dp with the warning icon and the larger
			// wrong-PIN text; otherwise it opens at 250 dp without the icon.
			rootLayout.getLayoutParams().height = Utils.getPixelFromDPValue(getApplicationContext(), HEIHGT_FOR_ALSO_MESSAGE_LAYOUT_VISIBLE);
			messageImg.setVisibility(View.VISIBLE);
			messageLbl.setTextSize(22);
			messageLbl.setText(R.string.pinrequestdialog_wrong_pin_lbl);
		}
		else {
			messageImg.setVisibility(View.GONE);
			messageLbl.setTextSize(16);
			rootLayout.getLayoutParams().height = Utils.getPixelFromDPValue(getApplicationContext(), HEIGHT_FOR_ONLY_PIN_TEXTFIELD);
		}
		
		form = new Form(this);
	    // The only check is NotEmpty, so any non-empty text passes, with no length or digit rule.
	    form.addField(Field.using(pinTextField).validate(NotEmpty.build(this)));
	}
	
	public void okButtonClick(View view) {
		switch (forgotProcessStatus) {
		case UNKNOWN:
			
			// An empty PIN keeps the dialog open and grows it to show the message layout; a
			// non-empty one returns under "pin" with RESULT_OK.
			if (form.isValid()) {
				Intent data = new Intent();
				data.putExtra("pin", pinTextField.getText().toString());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
			else {
				rootLayout.getLayoutParams().height = Utils.getPixelFromDPValue(getApplicationContext(), HEIHGT_FOR_ALSO_MESSAGE_LAYOUT_VISIBLE);
				messageLayout.setVisibility(View.VISIBLE);
			}
			
			// In FORGOT_CLICKED, confirm means send, so the PIN field is not read.
			break;
			
		case FORGOT_CLICKED:
			sendMailForForgottenPIN();
			break;
		}
	}
	
	public void backButtonClick(View view) {
		switch (forgotProcessStatus) {
		case UNKNOWN:
			Intent data = new Intent();
			// An empty Intent goes back with RESULT_CANCELED, so the caller gets no "pin" extra.
			setResult(Activity.RESULT_CANCELED, data);
			finish();
			break;
			
		case FORGOT_CLICKED:
			// Reverses the layout changes of forgotButtonClick and sendMailForForgottenPIN,
			// including re-showing confirmBtnLayout, which was hidden while sending. The hidden
			// message area is reloaded with the wrong-PIN text.
			confirmBtnLbl.setText(R.string.pinrequestdialog_confirm_btn);
			
			forgotBtnLayout.setVisibility(View.VISIBLE);
			confirmBtnLayout.setVisibility(View.VISIBLE);
			
			rootLayout.getLayoutParams().height = Utils.getPixelFromDPValue(getApplicationContext(), HEIGHT_FOR_ONLY_PIN_TEXTFIELD);
			messageLayout.setVisibility(View.GONE);
			messageLbl.setTextSize(22);
			messageImg.setVisibility(View.VISIBLE);
			messageLbl.setText(R.string.pinrequestdialog_wrong_pin_lbl);
			messageProgressBar.setVisibility(View.GONE);
			
			forgotProcessStatus = ForgotPINStatus.UNKNOWN;
			
			pinLbl.setVisibility(View.VISIBLE);
			pinTextField.setVisibility(View.VISIBLE);
			pinTextFieldImg.setVisibility(View.VISIBLE);
		
			break;
		}
	}
	
	public void forgotButtonClick(View view) {
		// Switching state first makes the next confirm press send the forgot-PIN request instead
		// of returning a PIN.
		forgotProcessStatus = ForgotPINStatus.FORGOT_CLICKED;
		
		rootLayout.getLayoutParams().height = Utils.getPixelFromDPValue(getApplicationContext(), HEIHGT_FOR_ALSO_MESSAGE_LAYOUT_VISIBLE);
		messageLbl.setTextSize(22);
		messageImg.setVisibility(View.GONE);
		messageLbl.setText(R.string.pinrequestdialog_forgot_message);
		messageLayout.setVisibility(View.VISIBLE);
		messageProgressBar.setVisibility(View.GONE);
		
		// INVISIBLE rather than GONE keeps the PIN views' space, so the layout does not shift
		// while the message shows.
		pinLbl.setVisibility(View.INVISIBLE);
		pinTextField.setVisibility(View.INVISIBLE);
		pinTextFieldImg.setVisibility(View.INVISIBLE);
			
		confirmBtnLbl.setText(R.string.pinrequestdialog_send_pin_btn);
		
		// Hiding the forgot button prevents re-entering this mode until back restores it.
		forgotBtnLayout.setVisibility(View.GONE);
	}
	
	private void sendMailForForgottenPIN() {
		// Both buttons stay disabled until a completion path re-enables them, blocking a second
		// send or leaving mid-request. confirmBtnLayout stays hidden afterwards, so back is the
		// way out.
		messageLbl.setText(R.string.pinrequestdialog_pin_sending_message);
		confirmBtnLayout.setVisibility(View.GONE);
		messageProgressBar.setVisibility(View.VISIBLE);
		confirmBtn.setEnabled(false);
		backBtn.setEnabled(false);
		
		// With the debug flag set, no request is made: a one-shot timer fakes a success after 2000
		// ms.
		if (AppModel.DEBUG_GUI) {
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// its single run ends the timer's thread
					timer.cancel();
					// TimerTask runs on the timer's thread, so UI changes are posted with
					// runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							messageProgressBar.setVisibility(View.GONE);
							messageLbl.setTextSize(22);
							messageLbl.setText(getString(R.string.pinrequestdialog_pin_send_confirmation_message));
							confirmBtn.setEnabled(true);
							backBtn.setEnabled(true);
						}
					});
				}
			};
			timer.schedule(task, 2000);
		}
		else {
			// Callbacks post to the UI thread because they may arrive off it. Success and failure
			// differ only in the message text and its size, 22 versus 16.
			WebServicesConnector.sharedWebServicesConnector().forgotPin(macAddress, new WebServicesConnector.Callback() {
				
				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							messageProgressBar.setVisibility(View.GONE);
							messageLbl.setTextSize(22);
							messageLbl.setText(getString(R.string.pinrequestdialog_pin_send_confirmation_message));
							confirmBtn.setEnabled(true);
							backBtn.setEnabled(true);
						}
					});
				}
				
				@Override
				public void onFailure() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							messageProgressBar.setVisibility(View.GONE);
							messageLbl.setTextSize(16);
							messageLbl.setText(getString(R.string.pinrequestdialog_pin_send_error_message));
							confirmBtn.setEnabled(true);
							backBtn.setEnabled(true);
						}
					});
				}
			});
		}
	}
}
