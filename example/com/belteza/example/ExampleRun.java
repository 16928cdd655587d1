package com.belteza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Starts ExampleActivity under Robolectric (the host here) and prints what its ad view loaded.
 * Run by `mvn -B test -Pexample`, against the ad server stand-in (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws InterruptedException {
		ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		ShadowLooper uiThread = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100 && !(activity.done && shadowOf(activity.ad).getLastLoadDataWithBaseURL() != null); i++) {
			Thread.sleep(50);
			uiThread.idleFor(Duration.ofMillis(100));
		}
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.ad).getLastLoadDataWithBaseURL();
		if (page == null) {
			System.out.println("the ad view loaded no ad page; the views inside it:");
			for (int i = 0; i < activity.ad.getChildCount(); i++) {
				System.out.println("  " + activity.ad.getChildAt(i));
			}
		} else {
			System.out.println("the ad view loaded from " + page.baseUrl + " a page whose body is: "
					+ page.data.substring(page.data.indexOf("<body>")));
		}
	}
}
