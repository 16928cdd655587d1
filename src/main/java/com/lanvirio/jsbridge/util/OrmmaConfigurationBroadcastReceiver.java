/*
 * Listens for configuration-change broadcasts and forwards only real orientation changes to the
 * display controller. It compares each new orientation with the last one seen, so configuration
 * changes without rotation are filtered out.
 */
package com.lanvirio.jsbridge.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvirio.jsbridge.OrmmaDisplayController;

public class OrmmaConfigurationBroadcastReceiver extends BroadcastReceiver {

	private final OrmmaDisplayController mOrmmaDisplayController;
	private int mLastOrientation;

	public OrmmaConfigurationBroadcastReceiver(OrmmaDisplayController controller){
		mOrmmaDisplayController = controller;
		// Seeded from the controller, so the first broadcast compares against the orientation at
		// construction time.
		mLastOrientation = mOrmmaDisplayController.getOrientation();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			int orientation = mOrmmaDisplayController.getOrientation();  
			Log.d("MRAID", "Orientation changed to: " +orientation +" previous: "+mLastOrientation);
			if(orientation != mLastOrientation) {
				mLastOrientation = orientation;
				
				mOrmmaDisplayController.onOrientationChanged(mLastOrientation);
			}
		}
	}

}
