/*
 * Feeds thirdparty answers to BelteZa.update() and checks that they are dispatched by network
 * name. An admob answer yields an AdView child set up from the answer's config plus a GET of the
 * impression URL, and a later mraid answer removes that child again. An unknown network yields an
 * error event that names it. thirdParty() builds such an answer with a fixed publisher id and
 * banner size and the given impression URL.
 */
package com.lanvirio.adview.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belteza.BelteZa;
import com.google.android.gms.ads.AdView;
import com.lanvirio.adview.TestAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Third-party answers of the ad server go to the connector of their network. */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private static String thirdParty(String network, String impression) {
		return "{\"status\":\"ok\",\"type\":\"thirdparty\",\"network\":\"" + network + "\","
				+ "\"config\":{\"publisherid\":\"unit-42\",\"bannersize\":\"MEDIUM_RECTANGLE\"},"
				+ "\"track\":{\"impression\":\"" + impression + "\"}}";
	}

	/**
	 * Scans direct children only, and returns null when none is an AdView, which the second update
	 * is expected to reach.
	 */
	private static AdView networkView(BelteZa view) {
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof AdView) {
				return (AdView) view.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void admobAnswerShowsTheNetworksViewAndFiresTheImpression() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			server.answer(200, thirdParty("admob", server.url("/track/impression?zone=5")));
			// The answer for the second update, which must replace the network's view.
			server.answer(200, "{\"status\":\"ok\",\"type\":\"mraid\",\"ad\":\"<p>ad</p>\"}");
			BelteZa view = new BelteZa(activity, "5");
			List<String> events = TestAdServer.attachAndListen(activity, view);

			view.update();
			assertTrue(server.take().startsWith("POST "));
			assertTrue(events.toString(), TestAdServer.runUiUntil(() -> events.contains("end")));
			AdView shown = networkView(view);
			assertEquals("unit-42", shown.getAdUnitId());
			// MEDIUM_RECTANGLE is 300 by 250 in the Google Mobile Ads library, so the width must
			// be 300.
			assertEquals(300, shown.getAdSize().getWidth());
			assertTrue(view.isShown());
			// The impression GET arrives after the POST, in the order of the server's queue.
			assertTrue(server.take().startsWith("GET /track/impression?zone=5"));

			view.update();
			assertTrue(TestAdServer.runUiUntil(() -> networkView(view) == null));
		}
	}

	@Test
	public void answerOfAnUnknownNetworkIsAnError() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			server.answer(200, thirdParty("othernet", server.url("/track/impression")));
			BelteZa view = new BelteZa(activity, "5");
			List<String> events = TestAdServer.attachAndListen(activity, view);
			view.update();
			// Two events, begin and then an error whose message names othernet.
			assertTrue(TestAdServer.runUiUntil(() -> events.size() == 2));
			assertTrue(events.toString(), events.get(1).startsWith("error ") && events.get(1).contains("othernet"));
		}
	}
}
