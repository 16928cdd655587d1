/*
 * Covers two paths: log lines reaching a LoggerConsole TextView in a colour per level, and the
 * Android log only while debug is on, and a video ad's click URL being requested on the server and
 * then opened either in InternalBrowser or through an ACTION_VIEW intent. Log's listener and debug
 * flag are set through static methods, so the log test restores both in finally to leave later
 * tests unaffected.
 */
package com.lanvirio.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.VideoView;

import com.belteza.BelteZa;
import com.lanvirio.InternalBrowser;
import com.lanvirio.adview.log.Log;
import com.lanvirio.adview.log.LoggerConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogAndLinksTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * Reads the colour of the first ForegroundColorSpan; the console's text must be a Spanned for
	 * the cast to hold.
	 */
	private static int color(TextView view) {
		Spanned text = (Spanned) view.getText();
		return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}

	@Test
	public void logReachesTheConsoleInItsLevelsColourAndTheAndroidLogOnlyWhileDebugging() {
		TextView console = new TextView(activity);
		Log.setLogListener(new LoggerConsole(console));
		try {
			Log.e("LogTest", "boom");
			assertEquals("boom", console.getText().toString());
			// An error line is expected in red.
			assertEquals(Color.RED, color(console));

			// With debug off, the info line still reaches the console in green, but the Android
			// log for the tag keeps just one entry, the earlier error.
			Log.setDebug(false);
			Log.i("LogTest", "quiet");
			assertEquals("quiet", console.getText().toString());
			assertEquals(Color.GREEN, color(console));
			assertEquals(1, ShadowLog.getLogsForTag("LogTest").size());
		} finally {
			// Restores the static state for the tests that run after this one.
			Log.setDebug(true);
			Log.setLogListener(null);
		}
	}

	@Test
	public void clickUrlOpensTheInternalBrowserWhileItIsOnElseAnIntent() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			BelteZa view = new BelteZa(activity, "1001");
			TestAdServer.attachAndListen(activity, view);
			String click = "http://eu2.adserver.example/click?id=7";
			// Running SetupVideoAction directly adds a VideoView, as the view's last child, that
			// carries the click URL.
			view.new SetupVideoAction(activity, view, "http://eu2.adserver.example/ad.mp4", click).run();
			VideoView video = (VideoView) view.getChildAt(view.getChildCount() - 1);

			video.performClick();
			assertTrue(TestAdServer.runUiUntil(() -> ShadowDialog.getLatestDialog() instanceof InternalBrowser));
			// The request goes through the proxy, so its request line holds the absolute URL, and
			// the empty body leaves the trailing space.
			assertEquals("GET " + click + " ", server.take());
			InternalBrowser browser = (InternalBrowser) ShadowDialog.getLatestDialog();
			assertTrue(browser.isShowing());
			// The browser dialog is showing and its WebView has loaded the click URL.
			assertEquals(click, shadowOf(browser.getWebView()).getLastLoadedUrl());

			// With the internal browser off, the same click instead starts an ACTION_VIEW activity
			// for the URL.
			view.setInternalBrowser(false);
			video.performClick();
			assertTrue(TestAdServer.runUiUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(click, intent.getDataString());
		}
	}
}
