/*
 * Runs one long bike operation (calibration, saving values or factory reset) off the UI thread.
 * doInBackground sends the commands through Commander, then sleeps in 200 ms steps for that
 * operation's fixed duration while publishing a percentage, and the listener gets each percentage
 * and a final completion call on the UI thread.
 */
package it.zalvanex.bikeplus.bluetooth.protocol;

import android.os.AsyncTask;
import android.util.Log;

import it.zalvanex.bikeplus.model.SendValuesStructure;

public class OperationWorker extends AsyncTask<Object, String, String> {
	private static final String	TAG						= "OPERATION WORKER";

	private static final int		MILLIS_TO_SLEEP	= 200;

	/**
	 * Both callbacks call it without a null check, so a non-null listener is required.
	 */
	private OperationWorkerListener listener = null;

	public OperationWorker(OperationWorkerListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {

		int totalDuration = 0;

		String mode = "";
		if (params[0] instanceof String)
			mode = (String) params[0];

		Log.d(TAG, "mode: " + mode);

		// Modes match case-insensitively; an unknown mode leaves totalDuration at 0, so no
		// progress is published and completion follows at once.
		if ("Calibration".equalsIgnoreCase(mode)) {
			// Waiting for 35 seconds
			totalDuration = Commander.CALIBRATION_SLEEP;

			Commander.enterCalibration();


		} else if ("Save values".equalsIgnoreCase(mode)) {
			totalDuration = Commander.SAVE_VALUES_SLEEP;

			SendValuesStructure values_struct = null;
			// For Save values, params[1] carries the type and values passed to
			// Commander.sendValuesEffective.
			if (params[1] instanceof SendValuesStructure) {
				values_struct = (SendValuesStructure) params[1];
			}
			Log.d(TAG, "type: " + values_struct.getType() + ", values: " + values_struct.getValues());
			Commander.sendValuesEffective(values_struct.getType(), values_struct.getValues());
		} else if ("Factory reset".equalsIgnoreCase(mode)) {
			totalDuration = Commander.FACTORY_RESET_SLEEP;
			Commander.factoryReset();
		}

		// Example: calibration lasts 35 s, so 35 * 1000 / 200 = 175 steps; progress runs 0, 0, 1,
		// … up to 174 * 100 / 175 = 99 and never reaches 100 before onPostExecute.
		int interationNumber = totalDuration * 1000 / MILLIS_TO_SLEEP;
		for (int i = 0; i < interationNumber; i++) {
			int progress = i * 100 / interationNumber;
			publishProgress("" + progress);
			try {
				Thread.sleep(MILLIS_TO_SLEEP);
			} catch (Exception ex) {}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Progress travels as a String because of the AsyncTask type parameters and is parsed back
		// to int here.
		listener.onProgressUpdate(Integer.parseInt(values[0]));
	}

	@Override
	protected void onPostExecute(String result) {
		listener.onTaskCompleted();
	}

	public interface OperationWorkerListener {
		public void onTaskCompleted();

		public void onProgressUpdate(int progress);
	}

}
