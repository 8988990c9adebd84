/*
 * Reacts to each change notification by passing its stored context and activity to
 * OrientationUtils.setLockableLandscapeOrientation, while the handler given at construction goes
 * to ContentObserver.
 */
package it.zalvanex.bikeplus.util;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public class OrientationContentObserver extends ContentObserver 
{
	private Context context = null;
	
	private Activity activity = null;
	
	public OrientationContentObserver(Handler handler, Context context, Activity activity) 
	{
		super(handler);
		this.context = context;
		this.activity = activity;
	}
	
	@Override
	public void onChange(boolean selfChange) 
	{		
		// selfChange is ignored, so every notification triggers the call.
		OrientationUtils.setLockableLandscapeOrientation(this.context, this.activity);
	}
}
