/*
 * Checks that targeting values reach the JSON body of the ad request. The values come from setters
 * on BelteZa, with some of them dropped as bad, and from location detection, either from a last
 * known fix or from a fix that arrives after detection was turned on. The request() helper calls
 * update(), takes the recorded request and parses the text after " json=", so it relies on that
 * form field being the last part of the recorded line.
 */
package com.lanvirio.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.belteza.BelteZa;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

/** What the app sets, and what location detection finds, reaches the JSON that the server receives. */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private static JsonObject request(TestAdServer server, BelteZa view) throws Exception {
		view.update();
		String received = server.take();
		// The recorded line is "POST URI json={...}"; adding 6 skips the six characters of "
		// json=" to the opening brace.
		return JsonParser.parseString(received.substring(received.indexOf(" json=") + 6)).getAsJsonObject();
	}

	@Test
	public void settersReachTheRequestAndBadValuesAreDropped() throws Exception {
		try (TestAdServer server = new TestAdServer()) {
			BelteZa view = new BelteZa(activity, "1001");
			TestAdServer.attachAndListen(activity, view);
			// A request before any setter has no custom block and no gender, age or idx in user.
			JsonObject plain = request(server, view);
			assertFalse(plain.has("custom"));
			assertFalse(plain.getAsJsonObject("user").has("gender"));
			assertFalse(plain.getAsJsonObject("user").has("age"));
			assertFalse(plain.getAsJsonObject("user").getAsJsonObject("ids").has("idx"));

			view.setLatitude("45.5");
			// Neither 200 nor -181 may reach the request unchanged; the assertions below accept
			// the field being left out or holding another value.
			view.setLongitude("200");
			view.setRad("-181");
			view.setGender("f");
			view.setAge(30);
			view.setCountry("IT");
			view.setCity("Rome");
			Hashtable<String, String> custom = new Hashtable<>();
			custom.put("team", "blue");
			// A custom tag named city is set, yet the request carries Rome from setCity, so the
			// view's own value replaces a custom tag of the same name; country is added to the
			// tags as well.
			custom.put("city", "custom");
			view.setCustomParameters(custom);
			view.setMinMaxWidth(300, 320);
			view.setDeviceId("device-7");
			view.setOpenUDID("udid-3");
			assertEquals("udid-3", view.getOpenUDID());
			JsonObject json = request(server, view);

			JsonObject location = json.getAsJsonObject("device").getAsJsonObject("location");
			assertEquals("45.5", location.get("lat").getAsString());
			assertFalse(location.toString(), location.has("long") && location.get("long").getAsString().equals("200"));
			assertFalse(location.toString(), location.has("rad") && location.get("rad").getAsString().equals("-181"));
			JsonObject user = json.getAsJsonObject("user");
			assertEquals("f", user.get("gender").getAsString());
			assertEquals("30", user.get("age").getAsString());
			assertEquals("IT", user.getAsJsonObject("ids").get("country").getAsString());
			// The device id set with setDeviceId is sent as user.ids.aaid.
			assertEquals("device-7", user.getAsJsonObject("ids").get("aaid").getAsString());
			JsonObject tags = json.getAsJsonObject("custom").getAsJsonObject("tags");
			assertEquals("blue", tags.get("team").getAsString());
			assertEquals("Rome", tags.get("city").getAsString());
			assertEquals("IT", tags.get("country").getAsString());
			float scale = activity.getResources().getDisplayMetrics().density;
			// setMinMaxWidth takes pixels and the request carries dp, so at density 2.0 a min of
			// 300 becomes 150.
			assertEquals(300 / scale, json.getAsJsonObject("adspace").getAsJsonObject("width").get("min").getAsFloat(), 0.01);
			assertEquals("1001", json.getAsJsonObject("zone").get("id").getAsString());
		}
	}

	@Test
	public void detectedLocationReachesTheNextRequest() throws Exception {
		// Permission is granted and the fix simulated before the view exists, so detection finds a
		// last known fix at once.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.9);
		fix.setLongitude(12.5);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		try (TestAdServer server = new TestAdServer()) {
			BelteZa view = new BelteZa(activity, "1001");
			TestAdServer.attachAndListen(activity, view);

			view.setLocationDetection(true);
			JsonObject location = request(server, view).getAsJsonObject("device").getAsJsonObject("location");

			assertEquals("41.9", location.get("lat").getAsString());
			assertEquals("12.5", location.get("long").getAsString());
			// The detected latitude is also held by the AutoDetectParameters instance.
			assertEquals("41.9", AutoDetectParameters.getInstance().getLatitude());

			// Starts true, so the check below passes only if the callback is invoked with allow
			// false; no call leaves it true and fails.
			boolean[] allowed = { true };
			shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://ad.example",
					(origin, allow, retain) -> allowed[0] = allow);
			assertFalse("the ad page got the device's location", allowed[0]);
		}
	}

	@Test
	public void withoutALastFixTheLocationListenerFillsTheRequest() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BelteZa view = new BelteZa(activity, "1001");
		view.setLocationDetection(true);
		// With no fix yet, turning detection on leaves the latitude null.
		assertEquals(null, view.getLatitude());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(45.46);
		fix.setLongitude(9.19);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Running the main looper delivers the simulated fix, after which the view reports it as
		// strings.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("45.46", view.getLatitude());
		assertEquals("9.19", view.getLongitude());
	}
}
