/*
 * Calls OrmmaDisplayController, the object the view registers as ORMMADisplayControllerBridge, the
 * way the ad's script would, and checks the view's state, its place in the view tree, the scripts
 * it injects and the listener calls afterwards. place() sets a FrameLayout as the activity's
 * content, adds a TextView and the ad at 320 by 50 pixels, and routes the expand, close and ORMMA
 * listener names into the shared said list. scripts() runs the main looper one task at a time and
 * records each new URL the view loads, because the WebView shadow keeps only the last one. The
 * tests cover expand in place, from a URL and in AdActivity, MRAID 1 and 2 resize, hide and show,
 * open, orientation, sizes, video and audio, maps, the back key and network events.
 */
package com.lanvirio.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belteza.BelteZa;
import com.lanvirio.adview.AdActivity;
import com.lanvirio.adview.AdContainer;
import com.lanvirio.adview.AdViewCore;
import com.lanvirio.adview.TestAdServer;
import com.lanvirio.interfaces.AdViewCoreInterface.ViewState;
import com.lanvirio.jsbridge.listeners.AdExpandListener;
import com.lanvirio.jsbridge.listeners.OnMessageFullScreenListener;
import com.lanvirio.jsbridge.util.OrmmaPlayer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bridge jobs, called as the page's script calls them: through the object the view
 * registers as ORMMADisplayControllerBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets a new activity, content
	 * frame and said list.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final FrameLayout content = new FrameLayout(activity);
	private final float density = activity.getResources().getDisplayMetrics().density;
	/**
	 * Filled by the listeners that place() installs, in call order; tests mostly check membership.
	 */
	private final List<String> said = new ArrayList<>();

	private BelteZa place(boolean expandInActivity) {
		return place(new BelteZa(activity, "1001"), expandInActivity);
	}

	private BelteZa place(BelteZa view, boolean expandInActivity) {
		activity.setContentView(content);
		content.addView(new TextView(activity));
		// Set before any bridge call; with true, expand starts AdActivity instead of expanding
		// inside this activity.
		view.setEnableExpandInActivity(expandInActivity);
		// Fixed pixel params, which the tests expect back after every close.
		content.addView(view, new FrameLayout.LayoutParams(320, 50));
		view.setAdExpandListener(new AdExpandListener() {
			public void onExpand() { said.add("onExpand"); }
			public void onClose() { said.add("onClose"); }
		});
		view.setOnOrmmaListener((sender, name, args) -> said.add(name));
		return view;
	}

	/** The activity's content frame, the ad's master parent. */
	private ViewGroup window() {
		return activity.findViewById(android.R.id.content);
	}

	private static OrmmaDisplayController bridge(AdViewCore view) {
		return (OrmmaDisplayController) shadowOf(view).getJavascriptInterface("ORMMADisplayControllerBridge");
	}

	/** Runs the UI thread's tasks, recording each script the view injects. */
	private static List<String> scripts(AdViewCore view) {
		List<String> scripts = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!looper.isIdle()) {
			looper.runOneTask();
			String url = shadowOf(view).getLastLoadedUrl();
			// Comparing only with the last recorded entry drops a script that stays the last
			// loaded URL across several tasks, but keeps a repeat when another script was loaded
			// in between.
			if (url != null && (scripts.isEmpty() || !url.equals(scripts.get(scripts.size() - 1)))) {
				scripts.add(url);
			}
		}
		return scripts;
	}

	private static boolean has(List<String> scripts, String part) {
		return scripts.stream().anyMatch(s -> s.contains(part));
	}

	@Test
	public void everyBridgeMethodTheScriptCallsIsExposedToTheScript() throws Exception {
		String script = IOUtils.toString(AdViewCore.class.getResourceAsStream("/OrmmaAdController.min.js"),
				StandardCharsets.UTF_8);
		// The group captures the word after display(' , e.g. display('expand' gives expand.
		Matcher call = Pattern.compile("display\\('(\\w+)'").matcher(script);
		int calls = 0;
		while (call.find()) {
			calls++;
			boolean exposed = false;
			for (Method m : OrmmaDisplayController.class.getMethods()) {
				// The |= keeps the flag true once any overload with this name is annotated.
				exposed |= m.getName().equals(call.group(1)) && m.isAnnotationPresent(JavascriptInterface.class);
			}
			assertTrue(call.group(1) + " is not a @JavascriptInterface method", exposed);
		}
		assertTrue(calls >= 16);
	}

	@Test
	public void expandInPlaceAndCloseRestoresTheAd() {
		BelteZa view = place(false);
		// The URL "undefined" expands the current ad instead of loading a page; the ad moves into
		// the shared expanded frame, which is placed in the activity's content frame.
		bridge(view).expand("undefined", "{\"width\":-1,\"height\":-1,\"useCustomClose\":false}");
		List<String> expanding = scripts(view);

		assertEquals(ViewState.EXPANDED, view.getViewState());
		assertSame(AdViewCore.getExpandedFrame(), view.getParent());
		assertSame(window(), AdViewCore.getExpandedFrame().getParent());
		assertTrue(expanding.toString(), has(expanding, "mraid.fireEvent(ORMMA_EVENT_STATE_CHANGE, \"expanded\")"));
		assertTrue(said.toString(), said.contains("onExpand") && said.contains("expand"));

		// Close must return the ad to content at 320 by 50 and detach the expanded frame from the
		// window.
		bridge(view).close();
		List<String> closing = scripts(view);
		assertEquals(ViewState.DEFAULT, view.getViewState());
		assertSame(content, view.getParent());
		assertEquals(320, view.getLayoutParams().width);
		assertEquals(50, view.getLayoutParams().height);
		assertNull(AdViewCore.getExpandedFrame().getParent());
		assertTrue(closing.toString(), has(closing, "mraid.fireEvent(ORMMA_EVENT_STATE_CHANGE, \"default\")"));
		assertTrue(said.contains("onClose"));
	}

	@Test
	public void expandFromAUrlLoadsItsPageInANewView() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			server.answer(200, "<p>expanded page</p>");
			// Answers wait on this latch for up to two seconds; if the page were fetched on the UI
			// thread, scripts() would wait for it and the page would already be loaded at the
			// check below.
			server.hold = new CountDownLatch(1);
			BelteZa view = place(false);
			bridge(view).expand(server.url("/expanded.html"), "{\"width\":300,\"height\":400,\"useCustomClose\":true}");
			scripts(view);

			// The page goes into a new AdViewCore, which is expected to be the expanded frame's
			// only child.
			AdViewCore expanded = (AdViewCore) AdViewCore.getExpandedFrame().getChildAt(0);
			assertNull("the page was fetched on the UI thread", shadowOf(expanded).getLastLoadDataWithBaseURL());
			server.hold.countDown();
			assertTrue(TestAdServer.runUiUntil(() -> shadowOf(expanded).getLastLoadDataWithBaseURL() != null));
			assertEquals("<p>expanded page</p>", shadowOf(expanded).getLastLoadDataWithBaseURL().data);
			assertEquals(1, AdViewCore.getExpandedFrame().getChildCount());
			assertTrue(server.take().startsWith("GET /expanded.html"));
		}
	}

	@Test
	public void expandInActivityFindsTheAdAndTheBackKeyClosesIt() {
		// Expand starts AdActivity; building that activity from the started intent moves the ad
		// into its expanded frame and makes the activity the ad's context.
		BelteZa view = place(true);
		bridge(view).expand("undefined", "{\"width\":-1,\"height\":-1}");
		scripts(view);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());

		AdActivity adActivity = Robolectric.buildActivity(AdActivity.class, started).setup().get();
		assertSame(adActivity, view.getAdContext());
		assertSame(AdViewCore.getExpandedFrame(), view.getParent());

		adActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key only injects mraid.close(); the bridge close the script would make then
		// follows by hand.
		assertTrue(scripts(view).contains("javascript:mraid.close();"));
		bridge(view).close();
		scripts(view);
		// Close finishes AdActivity and returns the ad to the first activity's content.
		assertTrue(adActivity.isFinishing());
		assertSame(activity, view.getAdContext());
		assertSame(content, view.getParent());
		assertEquals(ViewState.DEFAULT, view.getViewState());
	}

	@Test
	public void mraid1ResizeKeepsWithinTheMaxSizeAndCloseReturnsToDefault() {
		BelteZa view = place(false);
		// The width of 300 is kept and the height is capped at (int) (heightPixels / density),
		// e.g. 533 for 800 pixels at density 1.5.
		bridge(view).resize(300, 100000);
		List<String> resizing = scripts(view);
		assertEquals(ViewState.RESIZED, view.getViewState());
		assertEquals(300, view.getLayoutParams().width);
		assertEquals((int) (activity.getResources().getDisplayMetrics().heightPixels / density), view.getLayoutParams().height);
		assertTrue(has(resizing, "\"resized\""));

		bridge(view).close();
		List<String> closing = scripts(view);
		assertEquals(ViewState.DEFAULT, view.getViewState());
		assertEquals(320, view.getLayoutParams().width);
		assertEquals(50, view.getLayoutParams().height);
		assertTrue(has(closing, "ORMMA_EVENT_STATE_CHANGE, \"default\""));

		// After a close, a second resize works again, and 100 by 60 stays unchanged.
		bridge(view).resize(100, 60);
		scripts(view);
		assertEquals(ViewState.RESIZED, view.getViewState());
		assertEquals(100, view.getLayoutParams().width);
		assertEquals(60, view.getLayoutParams().height);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "hdpi")
	public void mraid2ResizesStackAndCloseOneAtATime() {
		BelteZa view = place(false);
		OrmmaDisplayController bridge = bridge(view);
		bridge.resizeMRaid2(300, 250, 0, 0, true, "top-left");
		scripts(view);
		AdContainer first = (AdContainer) view.getParent();
		assertEquals(ViewState.RESIZED, view.getViewState());
		assertEquals((int) (300 * density), view.getLayoutParams().width);
		// The close position top-left becomes the gravity of the RelativeLayout holding the close
		// button.
		assertEquals(Gravity.TOP | Gravity.LEFT, ((RelativeLayout) view.buttonClose.getParent()).getGravity());
		assertEquals(View.VISIBLE, view.buttonClose.getVisibility());

		bridge.resizeMRaid2(200, 100, 0, 0, true, "bottom-right");
		scripts(view);
		assertTrue(view.getParent() instanceof AdContainer && view.getParent() != first);
		assertEquals((int) (100 * density), view.getLayoutParams().height);

		bridge.close();
		scripts(view);
		assertEquals(ViewState.RESIZED, view.getViewState());
		assertEquals((int) (300 * density), view.getLayoutParams().width);
		assertEquals((int) (250 * density), view.getLayoutParams().height);

		bridge.close();
		scripts(view);
		assertEquals(ViewState.DEFAULT, view.getViewState());
		assertSame(content, view.getParent());
		assertEquals(320, view.getLayoutParams().width);
	}

	@Test
	public void hideAndShow() {
		// Hide and show reach the ORMMA listener by name and change whether the view is shown.
		BelteZa view = place(false);
		bridge(view).hide();
		scripts(view);
		assertTrue(said.contains("hide"));
		assertTrue(!view.isShown());
		bridge(view).show();
		scripts(view);
		assertTrue(said.contains("show"));
		assertTrue(view.isShown());
	}

	@Test
	public void openAsksTheListenerAndTellsOfMessages() {
		BelteZa view = place(false);
		// The listener hands out these answers in order, one per open: false, then true, then
		// true.
		List<Boolean> answers = new ArrayList<>(List.of(false, true, true));
		view.setShouldOpenUrlListener(() -> answers.remove(0));
		view.setOnMessageFullScreenListener(new OnMessageFullScreenListener() {
			public void onMessageFullScreenStart() { said.add("message"); }
			public void onMessageFullScreenFinished() { }
		});

		bridge(view).open("http://example.org/page");
		// A false answer starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		bridge(view).open("http://example.org/page");
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://example.org/page", page.getDataString());
		// An http page starts ACTION_VIEW without the full-screen message listener.
		assertTrue(!said.contains("message"));

		// An sms: URL also starts an activity and fires onMessageFullScreenStart.
		bridge(view).open("sms:12345");
		assertEquals("sms:12345", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(said.contains("message"));
	}

	@Test
	public void orientationPropertiesApplyWhileExpanded() {
		// While expanded, forceOrientation sets the activity's requested orientation: portrait
		// gives PORTRAIT, landscape gives LANDSCAPE, and none with allowOrientationChange false
		// gives NOSENSOR; getOrientationProperties returns the last values as a script literal.
		BelteZa view = place(false);
		OrmmaDisplayController bridge = bridge(view);
		bridge.expand("undefined", "{}");
		scripts(view);
		bridge.setOrientationProperties(true, "portrait");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		bridge.setOrientationProperties(false, "landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals("{allowOrientationChange: false, forceOrientation: \"landscape\"}", bridge.getOrientationProperties());
		bridge.setOrientationProperties(false, "none");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "hdpi")
	public void sizesAreInDpAndFollowARotation() throws Exception {
		BelteZa view = place(false);
		view.setRight(320); // a WebView here has no provider to lay it out
		view.setBottom(50);
		OrmmaDisplayController bridge = bridge(view);
		// The position and size reported to the script must give the same width.
		assertEquals(new JSONObject(bridge.getCurrentPosition()).getDouble("width"),
				new JSONObject(bridge.getSize()).getDouble("width"), 0.01);
		// At density 1.5, a right edge of 320 pixels is reported as 213.33 dp.
		assertEquals(320 / density, new JSONObject(bridge.dimensions()).getDouble("right"), 0.01);

		// After startOrientationListener, a configuration-changed broadcast under landscape
		// qualifiers must make the view inject a sizeChange event with the landscape screen size
		// in dp; the expected text uses the same float division, so the digits match.
		bridge.startOrientationListener();
		RuntimeEnvironment.setQualifiers("+land");
		activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		android.util.DisplayMetrics land = activity.getResources().getDisplayMetrics();
		assertTrue(land.widthPixels > land.heightPixels);
		List<String> rotating = scripts(view);
		assertTrue(rotating.toString(), has(rotating, "\"sizeChange\", \"width=" + land.widthPixels / density + ";height="
				+ land.heightPixels / density + "\""));

		RuntimeEnvironment.setQualifiers("+port");
		float portWidth = activity.getResources().getDisplayMetrics().widthPixels / density;
		// getScreenSize reads the current metrics, so after switching back to portrait it reports
		// the portrait width in dp.
		assertEquals(portWidth, new JSONObject(bridge.getScreenSize()).getDouble("width"), 0.01);
	}

	@Test
	public void playVideoShowsAFrameUntilTheVideoCompletes() {
		BelteZa view = place(false);
		view.setOnVideoOpenFullScreenListener(new com.lanvirio.adview.listeners.OnVideoOpenFullScreenListener() {
			public void onVideoOpenFullScreenStart() { said.add("videoStart"); }
			public void onVideoOpenFullScreenFinished() { said.add("videoEnd"); }
		});
		int children = window().getChildCount();
		// With all four dimensions -1, the video frame is added on top of the window's children;
		// the player is the first child of the frame's first child.
		bridge(view).playVideo("http://example.org/v.mp4", false, true, true, false, new int[] { -1, -1, -1, -1 },
				"normal", "normal");
		scripts(view);
		assertEquals(children + 1, window().getChildCount());
		ViewGroup frame = (ViewGroup) window().getChildAt(children);
		OrmmaPlayer player = (OrmmaPlayer) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
		assertTrue(said.toString(), said.containsAll(List.of("playvideo", "videoStart", "onExpand")));

		// Calls the completion listener the player registered, as a finished playback would; the
		// frame must then leave the window and onClose and videoEnd must be reported.
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		assertEquals(children, window().getChildCount());
		assertTrue(said.toString(), said.containsAll(List.of("onClose", "videoEnd")));
	}

	@Test
	public void videoThatFailsToStartTakesItsFrameDown() {
		// getPlayer is overridden to return a player whose playVideo throws; the frame must be
		// removed again and onClose reported, with no exception reaching the test.
		BelteZa view = place(new BelteZa(activity, "1001") {
			@Override
			public OrmmaPlayer getPlayer(AdViewCore core) {
				return new OrmmaPlayer(activity) {
					@Override
					public void playVideo() {
						throw new IllegalStateException("no decoder");
					}
				};
			}
		}, false);
		int children = window().getChildCount();
		bridge(view).playVideo("http://example.org/v.mp4", false, true, true, false, new int[] { -1, -1, -1, -1 },
				"normal", "normal");
		scripts(view);
		assertEquals(children, window().getChildCount());
		assertTrue(said.toString(), said.contains("onClose"));
	}

	@Test
	public void playAudioShowsAFrameUntilTheAudioCompletes() {
		BelteZa view = place(false);
		int children = window().getChildCount();
		// The audio frame is added to the window, and isShowMediaPlayerFrame stays true until the
		// player completes.
		bridge(view).playAudio("http://example.org/a.mp3", true, true, false, false, "normal", "normal");
		scripts(view);
		assertEquals(children + 1, window().getChildCount());
		OrmmaPlayer player = (OrmmaPlayer) ((ViewGroup) view.getMediaPlayerFrame()).getChildAt(0);
		assertTrue(view.isShowMediaPlayerFrame());

		shadowOf(player).getOnCompletionListener().onCompletion(null);
		assertEquals(children, window().getChildCount());
		assertTrue(!view.isShowMediaPlayerFrame());
	}

	@Test
	public void openMapStartsAGeoIntent() {
		BelteZa view = place(false);
		bridge(view).openMap("Colosseum, Rome", false);
		Intent map = shadowOf(activity).getNextStartedActivity();
		// The address is form-encoded into a geo:0,0?q= query: the comma becomes %2C and the space
		// becomes +.
		assertEquals("geo:0,0?q=Colosseum%2C+Rome", map.getDataString());
		assertTrue(said.contains("openmap"));
	}

	@Test
	public void backKeyClosesAnExpandedAdAndAnInterstitial() {
		BelteZa view = place(false);
		bridge(view).expand("undefined", "{}");
		scripts(view);
		// While expanded, both onKeyDown and onKeyUp for BACK return true, and the ad is closed
		// back into content.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		scripts(view);
		assertEquals(ViewState.DEFAULT, view.getViewState());
		assertSame(content, view.getParent());

		said.clear();
		view.showInterstitial();
		// For an interstitial, onKeyDown alone hides the view, loads about:blank and reports
		// onClose.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(!view.isShown());
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
		assertTrue(said.contains("onClose"));
	}

	@Test
	public void networkChangesReachTheAdWhileItListens() {
		BelteZa view = place(false);
		OrmmaNetworkController network = (OrmmaNetworkController) shadowOf(view)
				.getJavascriptInterface("ORMMANetworkControllerBridge");
		// Once listening, a connectivity broadcast must reach the ORMMA listener as networkChange.
		network.startNetworkListener();
		activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		scripts(view);
		assertTrue(said.toString(), said.contains("networkChange"));

		said.clear();
		// After the view is removed from content, a further broadcast must not produce
		// networkChange.
		content.removeView(view);
		activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		scripts(view);
		assertTrue(said.toString(), !said.contains("networkChange"));
	}
}
