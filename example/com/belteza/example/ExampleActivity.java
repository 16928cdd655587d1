package com.belteza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.belteza.BelteZa;
import com.lanvirio.adview.AdViewCore;

/**
 * The host app's part: an activity that adds an inline ad view for a zone, listens to its
 * download and asks for an ad.
 */
public class ExampleActivity extends Activity {

	BelteZa ad;
	volatile boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);

		ad = new BelteZa(this, System.getProperty("example.zone", "1001"));
		ad.setOnAdDownload(new AdViewCore.OnAdDownload() {
			public void begin(AdViewCore sender) {
				System.out.println("begin");
			}

			public void end(AdViewCore sender) {
				System.out.println("end");
				done = true;
			}

			public void noad(AdViewCore sender) {
				System.out.println("noad");
				done = true;
			}

			public void error(AdViewCore sender, String errorMessage) {
				System.out.println("error: " + errorMessage);
				done = true;
			}
		});
		layout.addView(ad);
		ad.update();
	}
}
