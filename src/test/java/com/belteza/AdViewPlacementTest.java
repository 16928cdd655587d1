/*
 * Robolectric tests that a BelteZa made in code, or a MadsInlineAdView inflated from a layout,
 * registers the bridge objects and keeps its zone and attributes, and that update posts a request
 * to a TestAdServer and loads the answer wrapped in a page. The last test clears the
 * AutoDetectParameters singleton so the request is built as in a fresh process with a device-style
 * http.agent.
 */
package com.belteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanvirio.adview.AutoDetectParameters;
import com.lanvirio.adview.TestAdServer;
import com.lanvirio.adview.network.JSONUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdViewPlacementTest {

	/**
	 * The name under which each bridge object must be registered; the shadow returns null for a
	 * name never added.
	 */
	private static final String[] BRIDGES = { "ORMMADisplayControllerBridge", "ORMMAUtilityControllerBridge",
			"ORMMALocationControllerBridge", "ORMMANetworkControllerBridge", "ORMMASensorControllerBridge",
			"ORMMAAssetsControllerBridge" };

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void adViewMadeInCodeRegistersTheBridgesAndKeepsTheZone() {
		BelteZa view = new BelteZa(activity, "1001");

		ShadowWebView web = shadowOf(view);
		for (String bridge : BRIDGES) {
			assertNotNull(bridge, web.getJavascriptInterface(bridge));
		}
		assertEquals("1001", view.getPlacementId());
		assertEquals("inline", view.getAdtype());
		assertTrue(view.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void inlineViewFromALayoutTakesItsAttributes() {
		// getIdentifier returns 0 when no inline_ad layout is packaged, and inflating 0 then
		// fails.
		int layout = activity.getResources().getIdentifier("inline_ad", "layout", activity.getPackageName());
		MadsInlineAdView view = (MadsInlineAdView) activity.getLayoutInflater().inflate(layout, null);

		assertNotNull(shadowOf(view).getJavascriptInterface("ORMMADisplayControllerBridge"));
		assertEquals("2002", view.getPlacementId());
		assertEquals("inline", view.getAdtype());
		assertEquals("IT", view.getCountry());
		assertEquals("Rome", view.getCity());
		assertEquals(Integer.valueOf(400), view.getMaxwidth());
		assertEquals("blue", view.getCustomParameters().get("team"));
		assertEquals("3", view.getCustomParameters().get("level"));
	}

	@Test
	public void updateRequestsAnAdAndLoadsItWrappedInThePage() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			// The answer's config height of 50 at scale 1.0 is what the last assertion checks,
			// times the screen density: 75 px at density 1.5.
			server.answer(200, "{\"status\":\"ok\",\"type\":\"mraid\",\"ad\":\"<div id='ad'>zone 1001</div>\","
					+ "\"config\":{\"size\":{\"width\":320,\"height\":50,\"scale\":1.0}}}");
			BelteZa view = new BelteZa(activity, "1001");
			List<String> events = TestAdServer.attachAndListen(activity, view);
			view.setJSONUtilityInterface(new JSONUtility());

			view.update();

			String request = server.take();
			assertNotNull("the ad server got no request", request);
			assertTrue(request, request.startsWith("POST http://eu2.adserver.example/req/ json="));
			assertTrue(request, request.contains("\"zone\":{") && request.contains("\"id\":\"1001\""));
			assertTrue(request, request.contains("\"format\":\"inline\""));
			// Waits until both the end event and a loaded page are seen, so neither of the checks
			// below runs too early.
			TestAdServer.runUiUntil(() -> events.contains("end") && shadowOf(view).getLastLoadDataWithBaseURL() != null);
			assertEquals("[begin, end]", events.toString());
			ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
			assertTrue(loaded.data, loaded.data.contains("<div id='ad'>zone 1001</div>"));
			assertTrue(loaded.data, loaded.data.contains("mraid"));
			assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density), view.getLayoutParams().height);
		}
	}

	@Test
	public void aNewProcessWithTheDevicesHttpAgentStillRequests() throws Exception {
		Field detected = AutoDetectParameters.class.getDeclaredField("instance");
		detected.setAccessible(true);
		// Setting the static field to null lets the next getInstance build an empty instance.
		detected.set(null, null);
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
		try (TestAdServer server = new TestAdServer()) {
			BelteZa view = new BelteZa(activity, "1001");
			TestAdServer.attachAndListen(activity, view);
			view.update();
			String request = server.take();
			assertNotNull("no request was made", request);
			assertTrue(request, request.contains("Dalvik/2.1.0"));
		} finally {
			// Cleared in finally so later tests in the same JVM don't see this agent.
			System.clearProperty("http.agent");
		}
	}
}
