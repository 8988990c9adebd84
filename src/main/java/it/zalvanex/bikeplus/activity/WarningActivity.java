/*
 * Shows a warning popup for one of three cases, calibration, factory reset or lock, chosen by the
 * type extra, and gives the user's answer back to the caller as the activity result. Confirm
 * returns RESULT_OK, skip returns RESULT_OK with the skipped flag set, and back returns
 * RESULT_CANCELED. Skip, the on-screen back button and the system back each call
 * Commander.enterNormalMode. While the screen is open, data notifications from the base class
 * refresh the slope reading.
 */
package it.zalvanex.bikeplus.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.DataModel;

import roboguice.inject.InjectView;

public class WarningActivity extends BaseActivity {

	/**
	 * onCreate overwrites this with the intent extra, which is null when the extra is absent; null
	 * matches none of the cases below, so the labels keep their layout text.
	 */
	private String type = "Calibration";

	public static final String EXTRA_WARNING_TYPE = "warningactivity.type";
	public static final String EXTRA_WARNING_SKIPPED = "warningactivity.skipped";
	public static final String EXTRA_WARNING_ALLOW_SKIP = "warningactivity.allowskip";
	public static final String EXTRA_WARNING_TIMESTRING = "warningactivity.timestring";
	
	@InjectView(R.id.warningpopup_alert_title_lbl)
	TextView titleLbl = null;
	@InjectView(R.id.warningpopup_alert_msg)
	TextView messageLbl = null;
	@InjectView(R.id.warningpopup_back_btn_lbl)
	TextView backBtnLbl = null;
	@InjectView(R.id.warningpopup_confirm_btn_lbl)
	TextView confirmBtnLbl = null;
	@InjectView(R.id.warningpopup_slope_title)
	TextView slopeTitleLbl = null;
	@InjectView(R.id.warningpopup_slope_value)
	TextView slopeValueLbl = null;
	@InjectView(R.id.warningpopup_skip_btn_lbl)
	TextView skipBtnLbl = null;
	@InjectView(R.id.warningpopup_skip_layout)
	FrameLayout skipLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_warning_popup);
		analyticsScreenName = "WarningPage";

		type = getIntent().getStringExtra(EXTRA_WARNING_TYPE);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/AVANTGARDE_BOOK.OTF");

		titleLbl.setTypeface(tf);
		messageLbl.setTypeface(tf);
		backBtnLbl.setTypeface(tf);
		confirmBtnLbl.setTypeface(tf);
		slopeTitleLbl.setTypeface(tf);
		slopeValueLbl.setTypeface(tf);
		skipBtnLbl.setTypeface(tf);

		// The skip area is hidden unless the caller passes true for the allow-skip extra;
		// INVISIBLE keeps its space in the layout.
		if (getIntent().getBooleanExtra(EXTRA_WARNING_ALLOW_SKIP, false) == false)
			skipLayout.setVisibility(View.INVISIBLE);
		
		if ("Calibration".equalsIgnoreCase(type)) {
			titleLbl.setText(R.string.calibrationpopup_alert_title);
			messageLbl.setText(R.string.calibrationpopup_alert_message);

			slopeTitleLbl.setVisibility(View.VISIBLE);
			slopeValueLbl.setVisibility(View.VISIBLE);
			// Shows the slope held when the screen opens; later values arrive through
			// dataReceivedNotification.
			slopeValueLbl.setText(String.format(
					getString(R.string.warningpopup_slope_value), DataModel
							.instance().getSlope()));
		} else if ("Factory reset".equalsIgnoreCase(type)) {
			titleLbl.setText(R.string.factory_reset_title);
			messageLbl.setText(R.string.factory_reset_message);

			slopeTitleLbl.setVisibility(View.GONE);
			slopeValueLbl.setVisibility(View.GONE);
		} else if ("Lock".equalsIgnoreCase(type)) {
			titleLbl.setText(R.string.lock_alert_title);

			// The caller supplies the time text that is formatted into the lock message.
			String timeString = getIntent().getStringExtra(EXTRA_WARNING_TIMESTRING);
			messageLbl.setText(String.format(getString(R.string.lock_alert_message), timeString));

			slopeTitleLbl.setVisibility(View.GONE);
			slopeValueLbl.setVisibility(View.GONE);
		} 
	}

	/**
	 * metodo per il click sul pulsante di conferma
	 * 
	 * @param view
	 */
	public void okButtonClick(View view) {
		// Both branches return the same result with no closing animation; the lock case only adds
		// a log entry.
		if ("Lock".equalsIgnoreCase(type)) {

			Log.d("Warning popup", "Lock confirmed!");
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(0, 0);
		} else {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	public void skipButtonClick(View view) {

		Commander.enterNormalMode();

		Intent intent = new Intent();
		// Lets the caller tell a skip from a confirm, since both report RESULT_OK.
		intent.putExtra(EXTRA_WARNING_SKIPPED, true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * metodo per il click sulla back
	 * 
	 * @param view
	 */
	public void backButtonClick(View view) {

		Commander.enterNormalMode();

		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The base call finishes the activity with its default result; enterNormalMode runs
		// afterwards, as with the on-screen back button.
		super.onBackPressed();
		Commander.enterNormalMode();
	}

	@Override
	public void dataReceivedNotification() {
		super.dataReceivedNotification();

		// runOnUiThread makes the label update run on the UI thread, whatever thread delivers the
		// notification.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				float slope = DataModel.instance().getSlope();

				slopeValueLbl.setText(String.format(
						getString(R.string.warningpopup_slope_value), slope));

				// The range is inclusive: a slope of 1.0 or -1.0 shows green, while 1.5 or -1.2
				// shows red.
				if (slope < -1 || slope > 1) {
					slopeValueLbl.setTextColor(Color.RED);
				} else {
					slopeValueLbl.setTextColor(Color.GREEN);
				}

			}
		});
	}

}
