/*
 * Hosts an expanded ad full screen. onCreate takes the frame that AdViewCore holds statically,
 * finds the ad inside it by the id passed in the intent, moves the ad onto this activity and shows
 * the frame. The back key asks the ad's script to close.
 */
package com.lanvirio.adview;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvirio.adview.log.Log;

public class AdActivity extends Activity {

	private AdViewCore adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// getExpandedFrame is static, so the frame has to be stored before this activity starts;
		// without one the activity finishes at once.
		ViewGroup expandedFrame = AdViewCore.getExpandedFrame();
		if (expandedFrame == null) {
			errorMessage("Couldn't attach ad parent to expand activity");
			finish();
			return;
		}

		if (expandedFrame.getChildAt(0) != null) {
			expandedFrame.getChildAt(0).bringToFront();
		}

		// The id comes from the "AdViewID" extra and falls back to 1 when the intent lacks it;
		// findViewById searches the frame and all of its descendants.
		adView = (AdViewCore) expandedFrame.findViewById(getIntent().getIntExtra("AdViewID", 1));
		if (adView == null) {
			errorMessage("Couldn't find ad to expand. Did you forget to set a view ID?");
			finish();
			return;
		}

		adView.switchContext(this);

		setContentView(expandedFrame);
		adView.getDisplayController().executeRotationProperties();
	}

	private void errorMessage(String message) {
		Log.e("MRAID", message);
		Toast.makeText(this, "Failed to expand ad", Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Inject JavaScript to fire an mraid.close() event.
			adView.injectJavaScript("mraid.close();");
		}
		// Returning the default result keeps the normal back handling after the close script has
		// been injected.
		return super.onKeyDown(keyCode, event);
	}
	
}
