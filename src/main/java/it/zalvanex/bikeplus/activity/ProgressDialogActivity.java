/*
 * Runs one long operation on the bike (calibration, saving values or factory reset, chosen by the
 * "mode" intent extra) and shows its progress in a non-dismissable popup. onCreate starts an
 * OperationWorker with this activity as its listener. The worker then reports through
 * onProgressUpdate and onTaskCompleted. When the task ends, the activity shows a success title and
 * finishes itself with RESULT_OK after two seconds. The one exception is a calibration whose fault
 * flag is set: an alert is shown, and dismissing it finishes with RESULT_CANCELED. Before
 * finishing, both paths call Commander.enterNormalMode.
 */
package it.zalvanex.bikeplus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.bluetooth.protocol.OperationWorker;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.SendValuesStructure;
import it.zalvanex.bikeplus.model.WebServicesConnector;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class ProgressDialogActivity extends BaseActivity implements OperationWorker.OperationWorkerListener {
    
    @InjectView(R.id.progresspopup_title_lbl)
    TextView titleLbl = null;
    
    @InjectView(R.id.progresspopup_percetage_lbl)
    TextView percentageLbl = null;
    
    @InjectView(R.id.progresspopup_progress_bar)
    ProgressBar progressBar = null;
    
    /**
     * Replaced in onCreate by the "mode" extra. It is compared case-insensitively against the same
     * three labels in onCreate and onTaskCompleted, so those strings must stay in step.
     */
    private String mode = "Calibration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_dialog);
        this.analyticsScreenName = "ProgressDialog";
        
        Bundle extras = getIntent().getExtras();
        mode = extras.getString("mode");
        
        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/AVANTGARDE_BOOK.OTF");
        titleLbl.setTypeface(customFont);
        percentageLbl.setTypeface(customFont);
        
        // A mode that matches none of the three labels sets no title and starts no worker, so the
        // popup stays open with the back key disabled.
        if ("Calibration".equalsIgnoreCase(mode)) {
            titleLbl.setText(this.getString(R.string.progresspopup_calibration_title));
            OperationWorker worker = new OperationWorker(this);
            worker.execute("Calibration");
        
        } else if ("Save values".equalsIgnoreCase(mode)) {
            titleLbl.setText(this.getString(R.string.progresspopup_savingvalues_title));
            // The "type" and "values" extras are packed into one structure and passed to the
            // worker as its second argument after the mode label.
            SendValuesStructure valuesStruct = new SendValuesStructure(extras.getInt("type"), extras.getIntArray("values"));            
            OperationWorker worker = new OperationWorker(this);
            worker.execute("Save values", valuesStruct);    
        
        } else if ("Factory reset".equalsIgnoreCase(mode)) {
            titleLbl.setText(this.getString(R.string.progresspopup_factory_reset_title));
            // Reset reports no percentage, so the bar spins and the percentage label is hidden.
            progressBar.setIndeterminate(true);
            percentageLbl.setVisibility(View.GONE);
            // The stored settings of the current bike are removed from shared preferences before
            // the reset command is sent, not after it succeeds.
            if (AppModel.actualBike != null) {
                AppModel.actualBike.deleteFromSharedPreferences(this.getBaseContext());
            }
            OperationWorker worker = new OperationWorker(this);
            worker.execute("Factory reset");    
        }
    }

    @Override
    public void onProgressUpdate(int completed) {
        // The percentage label mirrors the value, for example 42 gives "42%".
        progressBar.setProgress(completed);
        percentageLbl.setText(completed + "%");
    }

    @Override
    public void onTaskCompleted() {
        // The bar and label are forced to 100 in case the last progress report was lower.
        progressBar.setProgress(100);
        percentageLbl.setText("100%");
        
        // Cleared only by a failed calibration, whose alert takes over finishing the activity.
        boolean canHideThisActivity = true;
        
        if ("Calibration".equalsIgnoreCase(mode)) {
            // Calibration counts as failed when the flag at index 12 of the faults1 array in the
            // DataModel singleton is true after the worker ends.
            if (DataModel.instance().getFaults1()[12]) {
                canHideThisActivity = false;
                new AlertDialog.Builder(this).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setTitle(R.string.progresspopup_calibration_error_title).
                        setMessage(R.string.progresspopup_calibration_error_message).
                        setNegativeButton(R.string.alertdialog_answer_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity finishes as cancelled so the caller can tell a failed
                        // calibration from a successful one.
                        Commander.enterNormalMode();
                        Intent data = new Intent();
                        setResult(ProgressDialogActivity.RESULT_CANCELED, data);
                        finish();                            
                    }
                }).show();
            
            } else {
                titleLbl.setText(R.string.progresspopup_calibration_success_title);
                if (! AppModel.DEBUG_GUI) {
                    // A successful calibration is reported to the web service under the current
                    // bike's MAC, except when the debug GUI flag is set.
                    WebServicesConnector.sharedWebServicesConnector().saveCalibration(AppModel.actualBike.MAC);            
                }
            }
        
        } else if ("Save values".equalsIgnoreCase(mode)) {
            titleLbl.setText(R.string.progresspopup_savingvalues_success_title);
        
        } else if ("Factory reset".equalsIgnoreCase(mode)) {
            titleLbl.setText(R.string.progresspopup_factory_reset_success_title);
        }        
        
        if (canHideThisActivity) {            
            // The timer delays closing by 2000 ms so the success title stays readable before the
            // activity finishes as RESULT_OK.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    Commander.enterNormalMode();
                    Intent data = new Intent();
                    setResult(ProgressDialogActivity.RESULT_OK, data);
                    finish();                            
                    // The one run is done: cancelling ends the Timer's thread.
                    timer.cancel();
                }
            }, 2000);    
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // deactivate back button
        return true;
    }    
    
    @Override
    public void onBackPressed() {
        // back button disabled
    }
}
