/*
 * Builds the ad request body from the collected parameters and turns the server's JSON reply into
 * a MadsJSONResponseAdServer kept in adserverResponse, which the interface getters then read.
 * getJSONParameters nests string and object maps, takes screen and ad-space sizes from
 * calculateScreenOptions, and serializes the result with Gson. parseJSONResponse replaces the
 * stored reply on each call and hands over to checkAndProcessNOAD on its null, marker and
 * parse-error paths as well as after a normal parse; that method substitutes a noad reply when
 * nothing was parsed and, for a noad reply carrying a pixel, requests the pixel on a background
 * thread.
 */
package com.lanvirio.adview.network;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanvirio.adview.JSONUtilityInterface;
import com.lanvirio.adview.log.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class JSONUtility implements JSONUtilityInterface
{
	/**
	 * Used only for the request log; the parse and noad logs use the tag MRAID.
	 */
	private static final String LOG_TAG = "JSONUtility";
	/**
	 * Null until the first parseJSONResponse call, which also leaves it non-null on its null-input
	 * and error paths; the getters dereference it without a check.
	 */
	private MadsJSONResponseAdServer adserverResponse;
	
	// Returns the contents of the ad
	@Override
    public String getAd() {
        return adserverResponse.getAd();
    }

	// Returns the status of the ad, "noad" when no ad is available
    @Override
    public String getStatus() {
        return adserverResponse.getStatus();
    }

    @Override
    public AdServerResponse.AdConfig getConfig() {
        return adserverResponse.getConfig();
    }

    @Override
    public AdServerResponse.Track getTrack() {
        return adserverResponse.getTrack();
    }
	
    @Override
    public boolean isThirdParty() {
    	// Exact, case-sensitive match on the reply's type, unlike the case-insensitive noad status
    	// check.
    	return (adserverResponse.getType().equals("thirdparty"));
    }

    
    @Override
    public String getNetwork() {
    	return adserverResponse.getNetwork();
    }
	
    // Adserver's JSON response definition
    static class MadsJSONResponseAdServer {
        /**
         * Filled by Gson from reply keys of the same names; pixel and network have no setters, and
         * checkAndProcessNOAD also builds an instance by hand with only status set.
         */
        String ad;
        String status;
        String type;
        AdServerResponse.AdConfig config;
        String pixel;
        String network;
        AdServerResponse.Track track;
        
        public AdServerResponse.Track getTrack() {
            return track;
        }
        
        public String getNetwork() {
        	return network;
        }
        
        String getPixel() {
        	return pixel;
        }

        public String getAd() {
            return ad;
        }
        public String getStatus() {
            return status;
        }
        public String getType() {
            return type;
        }

        public AdServerResponse.AdConfig getConfig() {
            return config;
        } 
        public void setAd(String ad) {
            this.ad = ad;
        }
        public void setStatus(String status) {
            this.status = status;
        }
        public void setType(String type) {
            this.type = type;
        }
    }	
	
	// Returns the JSON request for the collected parameters as a "json=" key/value pair
	@Override
    @SuppressLint("UseValueOf")
    public String getJSONParameters(ContentManager.ContentParameters cp, String useragent, String connection) {
        // Each JSON object is its own map nested by reference, so a map filled after being stored
        // still shows up in the output; HashMap gives no fixed key order in the serialized text.
        Map<String, String> channelDict = new HashMap<String, String>();
        channelDict.put("type", "app");
        channelDict.put("id", "12345");

        Map<String, String> zoneDict = new HashMap<String, String>();
        zoneDict.put("id", cp.adserverRequest.getZone());
        zoneDict.put("secret", cp.adserverRequest.getSecret());

        Map<String, Object> responseDict = new HashMap<String, Object>();
        responseDict.put("type", "json");
        responseDict.put("version", 1);
        responseDict.put("template", "mraid");

        Map<String, String> adDict = new HashMap<String, String>();
        adDict.put("type", "live");
        adDict.put("format", cp.adserverRequest.getAdtype());

        SizeOptions sOptions = calculateScreenOptions(cp.adserverRequest);
               
        Map<String, Object> deviceDict = new HashMap<String, Object>();

        Map<String, Object> screenDict = new HashMap<String, Object>();
        screenDict.put("orientation", cp.adserverRequest.getOrientation());
        screenDict.put("width", sOptions.scaledWidth);
        screenDict.put("height", sOptions.scaledHeight);
    	screenDict.put("scale", sOptions.scale);
    	
        Map<String, String> locDict = new HashMap<String, String>();
        locDict.put("lat", cp.adserverRequest.getLatitude());
        locDict.put("long", cp.adserverRequest.getLongitude());
        locDict.put("rad", cp.adserverRequest.getRad());

        deviceDict.put("useragent", useragent);
        deviceDict.put("model", cp.adserverRequest.getDevicemodel());
        // A null connection is sent as a readable placeholder string, so the key is always
        // present.
        if(connection!=null)
        	deviceDict.put("connection", connection);
        else deviceDict.put("connection", "Unknown connection type");
        deviceDict.put("screen", screenDict);
        deviceDict.put("location", locDict);

        Map<String, String> idsDict = new HashMap<String, String>();
        // aaid is put unconditionally, while idx and idx2 are added only when set.
        idsDict.put("aaid", cp.adserverRequest.getAAID());

        if(cp.adserverRequest.getIdx() != null)
            idsDict.put("idx", cp.adserverRequest.getIdx());
        if(cp.adserverRequest.getIdx2() != null)
            idsDict.put("idx2", cp.adserverRequest.getIdx2());

        Map<String, Object> userDict = new HashMap<String, Object>();
        userDict.put("limit_ad_tracking", cp.adserverRequest.getLimitAdTracking());
        if (cp.adserverRequest.getGender() != null)
        	userDict.put("gender",cp.adserverRequest.getGender());
        if (cp.adserverRequest.getAge() != null)
        	userDict.put("age",cp.adserverRequest.getAge());

        userDict.put("ids", idsDict);
        // These go into idsDict after it is already stored under user.ids; since the map is
        // shared, not copied, they still end up in user.ids, and country and city are sent again
        // under the custom tags.
        if (cp.adserverRequest.getCity() != null)
        	idsDict.put("city",cp.adserverRequest.getCity());
        if (cp.adserverRequest.getCountry() != null)
        	idsDict.put("country",cp.adserverRequest.getCountry());
        if (cp.adserverRequest.getIncome() != null)
        	idsDict.put("income",cp.adserverRequest.getIncome());
        if (cp.adserverRequest.getCarrier() != null)
        	idsDict.put("operator",cp.adserverRequest.getCarrier());

        Map<String, Object> widthDict = new HashMap<String, Object>();
        widthDict.put("min", sOptions.scaledMinWidth);
        widthDict.put("max", sOptions.scaledMaxWidth);
        widthDict.put("optional", cp.adserverRequest.getWidthOptional());
        
        Map<String, Object> heightDict = new HashMap<String, Object>();
        heightDict.put("min", sOptions.scaledMinHeight);
        heightDict.put("max", sOptions.scaledMaxHeight);
        heightDict.put("optional", cp.adserverRequest.getHeighthOptional());
        
        Map<String, Object> adSpaceDict = new HashMap<String, Object>();
        adSpaceDict.put("align", cp.adserverRequest.getAlign());
        adSpaceDict.put("close", cp.adserverRequest.getClose());
        adSpaceDict.put("browser", cp.adserverRequest.getBrowser());
        adSpaceDict.put("width", widthDict);
        adSpaceDict.put("height", heightDict);
        
        Map<String, Object> tagsDict = new HashMap<String, Object>();

        // custom parameters
        if(cp.adserverRequest.getCustomParameters() != null){

            Hashtable<String, String> params = cp.adserverRequest.getCustomParameters();
            Enumeration <String> e =  params.keys();
            // loop on custom tags
            while (e.hasMoreElements()){
                 String key = e.nextElement();
                 // val stays empty when re-encoding fails or the value is not a String, so the key
                 // is still sent, with an empty value; for well-formed text the UTF-8 round trip
                 // returns the same string.
                 String val="";
                 try {
                     val =  new String(params.get(key).getBytes("UTF-8"), "UTF-8");
                 } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                 } catch (ClassCastException e1){
                     // Invalid custom parameter, I continue
                 }
                 tagsDict.put(key, val);
            }
        }

        // Added after the custom tags, so these location values overwrite a custom tag with the
        // same key.
        if (cp.adserverRequest.getCountry() != null)
        	tagsDict.put("country", cp.adserverRequest.getCountry());
        if (cp.adserverRequest.getCity() != null)
        	tagsDict.put("city", cp.adserverRequest.getCity());
        if (cp.adserverRequest.getArea() != null)
        	tagsDict.put("area", cp.adserverRequest.getArea());
        if (cp.adserverRequest.getRegion() != null)
        	tagsDict.put("region", cp.adserverRequest.getRegion());
        if (cp.adserverRequest.getZip() != null)
        	tagsDict.put("zip", cp.adserverRequest.getZip());


        // custom is left out of the request entirely when no tag was collected, instead of being
        // sent as an empty object.
        Map<String, Map<String, Object>> customDict = null;
        if (!tagsDict.isEmpty()) {
        	customDict = new HashMap<String, Map<String, Object>>();
            customDict.put("tags", tagsDict);
        }

        Map<String, String> versionsDict = new HashMap<String, String>();
        versionsDict.put("sdk", cp.adserverRequest.getSDKVersion());
        versionsDict.put("platform", "android");

        Map<String, Object> finalDict = new HashMap<String, Object>();
        finalDict.put("channel", channelDict);
        finalDict.put("zone", zoneDict);
        finalDict.put("response", responseDict);
        finalDict.put("ad", adDict);
        finalDict.put("device", deviceDict);
        finalDict.put("user", userDict);
        if (customDict != null) {
        	finalDict.put("custom", customDict);
        }
        finalDict.put("adspace", adSpaceDict);
        finalDict.put("versions", versionsDict);

    	Gson gson = new Gson();
    	// If toJson throws, jsonString stays null and the method returns the text json=null.
    	String jsonString = null;
        try {
            jsonString = gson.toJson(finalDict);
            Log.d(LOG_TAG, "Request=" + jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The JSON text is appended as is, not URL-encoded here.
        return "json="+jsonString;
    }

	/**
	 * Every request getter used here is unboxed or dereferenced, so each must return non-null.
	 */
	private SizeOptions calculateScreenOptions(AdServerRequest sr) {

		SizeOptions options = new SizeOptions();
		
		Float scale = sr.getScale();
		
        // intValue truncates before the division, e.g. a screen width of 1080 or 1080.9 at scale
        // 3.0 both give 360.0.
        options.scaledWidth = sr.getScreenwidth().intValue() / scale;
        options.scaledHeight = sr.getScreenheight().intValue() / scale;
    	options.scale = scale;
        
        options.scaledMinWidth = sr.getMinWidth().intValue()  / scale;
        options.scaledMinHeight = sr.getMinHeight().intValue()  / scale;
        
        // A max that equals the scaled screen size by boxed equals reuses the scaled value (max
        // 360.0 with screen 1080 at scale 3.0 gives 360.0); any other max, e.g. 300 at scale 3.0,
        // is sent truncated but not divided, as 300.0, unlike the min values.
        options.scaledMaxWidth = sr.getMaxWidth().equals ((sr.getScreenwidth().intValue() / scale))?options.scaledWidth:(float) sr.getMaxWidth().intValue();
        options.scaledMaxHeight = sr.getMaxHeight().equals ((sr.getScreenheight().intValue() / scale))?options.scaledHeight:(float) sr.getMaxHeight().intValue();
        
        return options;
	}
	
	/**
	 * Holder for calculateScreenOptions results; scale is passed through unchanged for
	 * device.screen.
	 */
	private class SizeOptions {
        Float scaledWidth;
        Float scaledHeight;
        Float scale;
        
        Float scaledMinWidth;
        Float scaledMinHeight;
        Float scaledMaxWidth;
        Float scaledMaxHeight;
	}

	@Override
	public void parseJSONResponse(String response) {
		// A response of an earlier parse is not kept: a null response takes the same noad path as
		// a failed parse.
		adserverResponse = null;
		// Null input logs and goes straight to the noad path, skipping Gson.
		if (response==null) {
			Log.e ("MRAID", "Response is null");
			checkAndProcessNOAD();
			return;
		}
		Gson gson = new Gson ();
		try {
			// A reply containing the MADSNOAD marker anywhere is turned into a parse error, so it
			// reaches the catch block and then the noad path without being parsed.
			if (response.contains("MADSNOAD")) {
				throw new JsonParseException ("Invalid zone data or new zone, please wait 10 minutes: "+response);
			}
			else
				adserverResponse = gson.fromJson(response, MadsJSONResponseAdServer.class);
            // Runs after a normal parse too: a null Gson result becomes a noad reply, and a parsed
            // reply whose status is noad still gets its pixel requested.
            checkAndProcessNOAD();

		} catch (JsonParseException e) {
			Log.e ("MRAID", "Zone ERROR: ", e);
			// Generates NoAd response
			checkAndProcessNOAD();
		}
	}

	/**
	 * Can be called again: it builds a replacement only when adserverResponse is null, and
	 * compares the status case-insensitively, so NOAD or NoAd also lead to the pixel request.
	 */
	public void checkAndProcessNOAD () {
		if (adserverResponse==null) {
			adserverResponse = new MadsJSONResponseAdServer ();
			adserverResponse.setStatus("noad");
		}
		if (adserverResponse.getStatus ().equalsIgnoreCase("noad")) {
			// Check if a pixel is present
			if (adserverResponse.getPixel()!=null) {
				// Requests the pixel URL, read now: the next parse clears the response
				final String pixel = adserverResponse.getPixel ();
				// The request runs on a new, unjoined thread so the caller is not blocked; its
				// response is never read, and an IOException is only printed.
				new Thread(new Runnable() {

					@Override
					public void run() {
						DefaultHttpClient httpclient = new DefaultHttpClient();

						try {
							httpclient.execute(new HttpGet(pixel));

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Shutting down the connection manager in finally releases the
							// client's connections whether execute returned or threw.
							httpclient.getConnectionManager().shutdown();
						}
					}
				}).start();

			}
			else Log.w ("MRAID", "No pixel to request for this NOAD situation");
		}
	}
}
