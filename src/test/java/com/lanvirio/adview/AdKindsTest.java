/*
 * Drives a BelteZa view through update() against TestAdServer and checks what each ad kind does
 * afterwards: overlay placement and close buttons, interstitial timing, noad answers, download
 * errors, the refresh timer and a load dropped on detach. Most tests follow the same order. They
 * queue the server's answer, attach the view with a recording OnAdDownload listener, call update()
 * and then pump the Robolectric main looper until the expected event appears. The show() helper
 * bundles that order and also checks that the posted request names the view's ad type as its
 * format. Each test opens its own server in try-with-resources, so the proxy properties are
 * cleared again when it ends.
 */
package com.lanvirio.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belteza.BelteZa;
import com.lanvirio.jsbridge.OrmmaDisplayController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Each kind of ad through update(), ContentManager and the answer of the in-JVM ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdKindsTest {

	/**
	 * Robolectric creates, starts and resumes a new activity for every test, since JUnit builds a
	 * new instance of the class for each test method.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	/**
	 * Pixels per dp of the test display; config sizes are in dp, so a width of 300 is expected as
	 * (int) (300 * density) pixels, e.g. 450 at density 1.5.
	 */
	private final float density = activity.getResources().getDisplayMetrics().density;

	/**
	 * The config text is pasted in unquoted, so it must itself be valid JSON.
	 */
	private static String ad(String config) {
		return "{\"status\":\"ok\",\"type\":\"mraid\",\"ad\":\"<p>ad</p>\",\"config\":" + config + "}";
	}

	/** Places the view, answers its update() with an ad of this config, and waits for the end. */
	private List<String> show(TestAdServer server, BelteZa view, String config) throws InterruptedException {
		// Queued before update(), because the server hands out answers in the order they were
		// queued and answers with an empty 200 when none is left.
		server.answer(200, ad(config));
		List<String> events = TestAdServer.attachAndListen(activity, view);
		view.update();
		// The recorded request is "METHOD URI BODY", so this checks the body carries the view's
		// type as format, e.g. "format":"overlay".
		assertTrue(server.take().contains("\"format\":\"" + view.getAdtype() + "\""));
		// The events list is the failure message, so a timeout shows which events did arrive.
		assertTrue(events.toString(), TestAdServer.runUiUntil(() -> events.contains("end")));
		return events;
	}

	/**
	 * Moves the paused main looper's clock forward and runs every task that falls due, so delayed
	 * close-button and auto-close tasks fire without real waiting.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * With an sdk close delay of 2 seconds, the button is still fully transparent after 1 s of
	 * looper time and is visible and opaque after 3 s in all.
	 */
	@Test
	public void overlayIsPlacedByItsConfigAndShowsTheCloseButtonAfterTheDelay() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			BelteZa view = new BelteZa(activity, "1001", Color.WHITE, "overlay");
			show(server, view, "{\"size\":{\"width\":300,\"height\":250,\"scale\":1.0},\"position\":\"bottom\","
					+ "\"alignment\":\"right\",\"close\":{\"type\":\"sdk\",\"delay\":2}}");

			// Position and size are applied to the view's parent, so the rules are read from the
			// parent's RelativeLayout params.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
			assertEquals((int) (300 * density), lp.width);
			assertEquals((int) (250 * density), lp.height);
			assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
			assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

			Button close = view.buttonClose;
			// Robolectric's WebView loads nothing, so the client's onPageFinished is called by
			// hand; the idle steps below measure the close delay from this call.
			shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
			idle(1000);
			assertEquals(0f, close.getAlpha(), 0f);
			idle(2000);
			assertEquals(View.VISIBLE, close.getVisibility());
			assertEquals(1f, close.getAlpha(), 0f);
		}
	}

	/**
	 * autoCloseTime 3 is in seconds: after 200 ms the close button exists, and after 3000 ms more
	 * the view has injected the mraid hide event and cleared the buttonClose field to null.
	 */
	@Test
	public void overlayWithAutoCloseClosesItself() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			BelteZa view = new BelteZa(activity, "1001", Color.WHITE, "overlay");
			show(server, view, "{\"size\":{\"width\":300,\"height\":250,\"scale\":1.0},"
					+ "\"close\":{\"type\":\"auto\",\"autoCloseTime\":3}}");
			idle(200);
			assertNotNull(view.buttonClose);

			idle(3000);
			assertTrue(shadowOf(view).getLastLoadedUrl().contains("mraid.fireEvent(\"hide\""));
			assertNull(view.buttonClose);
		}
	}

	@Test
	public void interstitialShowsFullSizeWithATimedCloseButtonThatClosesIt() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			BelteZa view = new BelteZa(activity, "1001", Color.WHITE, "interstitial");
			// Interstitial timing comes from these setters, not from the config: the button is
			// expected to appear after one second and to turn invisible again later.
			view.setShowCloseButtonTime(1);
			view.setAutoCloseInterstitialTime(2);
			show(server, view, "{\"size\":{\"width\":320,\"height\":480,\"scale\":1.0}}");

			ViewGroup form = (ViewGroup) view.getParent();
			assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
			// The close button is read as the form's child at index 1.
			Button close = (Button) form.getChildAt(1);
			assertEquals(View.INVISIBLE, close.getVisibility());
			assertTrue(TestAdServer.runUiUntil(() -> close.getVisibility() == View.VISIBLE));
			assertTrue(TestAdServer.runUiUntil(() -> close.getVisibility() == View.INVISIBLE));

			// A click on the close button is expected to empty the form and hide it.
			close.performClick();
			assertEquals(0, form.getChildCount());
			assertEquals(View.INVISIBLE, form.getVisibility());
		}
	}

	@Test
	public void noadReachesTheListenerAndRequestsItsPixel() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			BelteZa view = new BelteZa(activity, "9");
			// The first update ends with a shown ad, and the clear leaves only the events of the
			// noad updates that follow.
			List<String> events = show(server, view, "{\"size\":{\"width\":320,\"height\":50,\"scale\":1.0}}");
			events.clear();
			server.answer(200, "MADSNOAD");
			view.update();
			assertTrue(events.toString(), TestAdServer.runUiUntil(() -> events.size() == 2));
			assertEquals("[begin, noad]", events.toString());
			// Discards the POST of the MADSNOAD update, so the next take() returns the request of
			// the JSON noad update.
			server.take();

			events.clear();
			// server.url is a direct address on the same server, so the pixel request is recorded
			// in the same queue, after the POST.
			server.answer(200, "{\"status\":\"noad\",\"type\":\"noad\",\"pixel\":\"" + server.url("/pixel?zone=9") + "\"}");
			view.update();
			assertTrue(server.take().startsWith("POST "));
			assertTrue(events.toString(), TestAdServer.runUiUntil(() -> events.contains("noad")));
			assertTrue(server.take().startsWith("GET /pixel?zone=9"));
			assertEquals("[begin, noad]", events.toString());
		}
	}

	/**
	 * A 500 answer yields an error event whose message contains the status; with no active network
	 * the error comes without a request ever being sent.
	 */
	@Test
	public void httpFailureAndMissingConnectionReachOnAdDownloadError() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			server.answer(500, "down");
			BelteZa view = new BelteZa(activity, "1001");
			List<String> events = TestAdServer.attachAndListen(activity, view);
			view.update();
			assertTrue(TestAdServer.runUiUntil(() -> events.size() == 2));
			assertTrue(events.toString(), events.get(1).startsWith("error ") && events.get(1).contains("500"));

			events.clear();
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The ConnectivityManager shadow now reports no active network.
			shadowOf(cm).setActiveNetworkInfo(null);
			view.update();
			// Checked straight after update(), with no looper pumping, so this error must be
			// delivered synchronously.
			assertEquals("[error No internet connection available]", events.toString());
			// Removes the 500 request; the null after a five-second wait then shows that the
			// offline update sent nothing.
			server.take();
			assertNull(server.take());
		}
	}

	@Test
	public void updateTimeAsksTheServerAgainAlsoAfterAResizeIsClosed() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			server.answer(200, ad("{\"size\":{\"width\":320,\"height\":50,\"scale\":1.0}}"));
			server.answer(200, ad("{\"size\":{\"width\":320,\"height\":50,\"scale\":1.0}}"));
			BelteZa view = new BelteZa(activity, "1001");
			List<String> events = TestAdServer.attachAndListen(activity, view);
			// One second between requests; the second queued answer is for the refresh.
			view.setUpdateTime(1);
			view.update();
			assertNotNull(server.take());
			assertTrue(events.toString(), TestAdServer.runUiUntil(() -> events.contains("end")));
			// The object the view registered under this name, so calls go through the same path
			// the page's script uses.
			OrmmaDisplayController bridge = (OrmmaDisplayController) shadowOf(view)
					.getJavascriptInterface("ORMMADisplayControllerBridge");
			bridge.resize(300, 100);
			// Runs the tasks already due without moving the clock, so the resize finishes before
			// close is called.
			idle(0);
			bridge.close();
			idle(0);
			// A second recorded request shows the refresh still ran after the resize was closed.
			assertNotNull("no second request", server.take());
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * The view is detached while its request is in flight; the answer must then produce no event
	 * past begin and load nothing into the WebView.
	 */
	@Test
	public void answerOfALoadStoppedByDetachingIsDropped() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			server.answer(200, ad("{\"size\":{\"width\":320,\"height\":50,\"scale\":1.0}}"));
			BelteZa view = new BelteZa(activity, "1001");
			List<String> events = TestAdServer.attachAndListen(activity, view);
			view.update();
			assertNotNull(server.take());
			((ViewGroup) view.getParent()).removeView(view);

			// runUiUntil runs its full five seconds here and must return false, meaning no event
			// after begin arrived.
			assertTrue(!TestAdServer.runUiUntil(() -> events.size() > 1));
			assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
		}
	}
}
