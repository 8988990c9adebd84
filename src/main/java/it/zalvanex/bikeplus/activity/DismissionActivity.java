package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.util.OrientationContentObserver;
import it.zalvanex.bikeplus.util.OrientationUtils;

public class DismissionActivity extends Activity {

    private OrientationContentObserver orientationContentObserver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dismission);

        // Same orientation handling as BaseActivity, the observer kept until onDestroy.
        orientationContentObserver = new OrientationContentObserver(new Handler(),this.getApplicationContext(), this);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, orientationContentObserver);
        OrientationUtils.setLockableLandscapeOrientation(this.getApplicationContext(),this);

        String message = "This APP will be dismissed starting from May, 1st 2016";

        TextView messageBoard = (TextView)findViewById(R.id.dismission_textview);
        messageBoard.setText(message);
        // The message text is clickable too and does the same as the store button.
        messageBoard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showBitrideStorePage(v);
            }
        });

        //buttons
        Button continueButton = (Button)findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToConnectPage();
            }
        });

        ImageButton storeButton = (ImageButton)findViewById(R.id.bitride_store_view_button);
        storeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showBitrideStorePage(v);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the observer stops calling into this activity
        // once it is gone.
        getContentResolver().unregisterContentObserver(orientationContentObserver);
        super.onDestroy();
    }

    private void goToConnectPage(){
        Intent i = new Intent(getApplicationContext(), ConnectPageActivity.class);
        // Switches to the connect page without a transition animation. Calling finish() afterwards
        // removes this screen from the back stack, so Back does not return to it.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }

    public void showBitrideStorePage(View v) {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=it.zalvanex.bitride"));
            startActivity(intent);
        }
        catch(Exception e){
            Toast.makeText(this, "Please install Google Play Service", Toast.LENGTH_LONG).show();
        }

    }
}
