/*
 * Credits screen that shows the app version and the bike firmware version in one formatted
 * message, plus a footer whose links can be tapped, both in a font loaded from assets. It extends
 * BaseActivity, so the Bluetooth disconnection receiver, the orientation observer and the
 * DataModel observer all come from there. Every touch goes through a GestureDetector, and a
 * left-to-right swipe closes the page with a slide animation.
 */
package it.zalvanex.bikeplus.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureInterface;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureListener;

import roboguice.inject.InjectView;

public class CreditsPageActivity extends BaseActivity implements BikePlusGestureInterface {
	//MARK: CONSTANTS PROPERTIES
    private static final String TAG = "Credits";

	//MARK: MEMBER PROPETIES
    @InjectView(R.id.credits_text_lbl)
	TextView messageLbl = null;
    @InjectView(R.id.credits_footer_lbl)
   	TextView footerLbl = null;

    @InjectView(R.id.credits_logo_img)
    ImageView bikePlusLogoImg = null;

    @InjectView(R.id.credits_zoho_logo_img)
    ImageView zohoLogoImg = null;

    //gesture detector
    private GestureDetector gestureDetector = null;

	//MARK: ACTION METHODS
	/* Activity */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The @InjectView fields are filled in by RoboGuice when the content view is set, so the
        // labels can only be used after setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_page);

        //analytics screen name
        analyticsScreenName = "CreditsPage";

        //initialize gesture detector
        gestureDetector = new GestureDetector(this,new BikePlusGestureListener(this));

        //get app version
        String version = "xxx";
        
		// Looks up this app's own package. If the lookup fails, the warning is logged and the
		// message shows the "xxx" placeholder instead of a version.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Errore durante il recupero del numero di versione", e);
		}
		
		//app and firmware version in the message
		messageLbl.setText(String.format(getString(R.string.credits_message),version, DataModel.instance().getFirmwareVersion()));
		
		// LinkMovementMethod makes links inside the footer text respond to taps; without it they
		// render but do nothing.
		footerLbl.setMovementMethod(LinkMovementMethod.getInstance());

		//setting typeface
		Typeface face=Typeface.createFromAsset(getAssets(), "fonts/AVANTGARDE_BOOK.OTF");
		this.messageLbl.setTypeface(face);
		this.footerLbl.setTypeface(face);
    }
	
	@Override
	public void finish() {
	   super.finish();
	   // Called right after super.finish() so that any close through finish, including the swipe,
	   // runs the left-to-right slide animation.
	   this.overridePendingTransition(R.anim.slide_enter_from_left_to_right, R.anim.slide_exit_from_left_to_right);    
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Keeps the default key handling, so Back still ends up in finish() and gets the same
    	// slide animation.
    	return super.onKeyDown(keyCode, event);
    }

    /* OnTouchEvent for detecting visual actions */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Gives the touch to the detector first; if it consumed the event, default touch handling
    	// is skipped.
    	if (gestureDetector.onTouchEvent(event))
    	{
    		return true;
        }

    	return super.onTouchEvent(event);
    }

    //MARK: BIKE PLUS GESTURE INTERFACE
    @Override
    public void swipeFromLeftToRight() 
    { 
    	Log.d("SWIPE", "swipeFromLeftToRight");
    	// Goes through the overridden finish(), so the page slides out in the same direction as
    	// the swipe.
    	finish(); 
    }

    /**
     * Right-to-left swipes and taps are deliberately ignored on this page.
     */
    @Override
    public void swipeFromRightToLeft() {}

    @Override
    public void onTapUpInside() {}
}
