/*
 * Exposes display-related ad script calls through @JavascriptInterface methods, turning them into
 * calls on the ad view held in mOrmmaView and into JSON-style strings returned to the script.
 * Pixel geometry is divided by the display density captured at construction, so most sizes and
 * positions reach the script in density-independent units. Orientation preferences from the script
 * are kept in two fields and applied to the hosting activity only for interstitial or expanded
 * ads. A reference count governs one configuration-change receiver. The constructor and several
 * methods cast a context to Activity, so an Activity context is required.
 */
package com.lanvirio.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import com.lanvirio.interfaces.AdViewCoreInterface;
import com.lanvirio.jsbridge.util.OrmmaConfigurationBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class OrmmaDisplayController extends OrmmaController {

    private static final String LOG_TAG = "OrmmaDisplayController";

    /**
     * Created lazily by startOrientationListener, registered on the ad context, and set back to
     * null by stopAllOrientationListeners.
     */
    private OrmmaConfigurationBroadcastReceiver mConfigurationBroadCastReceiver;

    private IntentFilter mConfigurationFilter;

    /**
     * Number of unmatched startOrientationListener calls; the receiver is unregistered when stop
     * calls bring it back to zero.
     */
    private int mOrientationListenerCount = 0;

    /**
     * Captured once by setDefaultPosition in density-independent units; while null,
     * getDefaultPosition returns an empty string.
     */
    private Dimensions defaultPosition;
    
    private boolean allowOrientationChange = true;
    
    /**
     * Holds an ActivityInfo orientation constant; SENSOR is reported to the script as "none",
     * meaning no forced orientation.
     */
    private int forceOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    /**
     * Divisor for all reported geometry, e.g. a 720 px wide view at density 2.0 is reported as
     * 360.0.
     */
    private float mDensity;

    /**
     * Reused buffer: filled here once, then refreshed by getScreenSize and onOrientationChanged so
     * rotation is reflected.
     */
    private DisplayMetrics metrics;

    /**
     * The context is cast to Activity here, so constructing with a non-Activity context throws
     * ClassCastException.
     */
    public OrmmaDisplayController(AdViewCoreInterface adView, Context c) {
        super(adView, c);
        metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;

    }

    @JavascriptInterface
    public String getPlacementType() {

    	return mOrmmaView.isInterstitial() ? "interstitial" : "inline";
    }

    @JavascriptInterface
    public void getState() {
    	mOrmmaView.getState();
    }



    /**
     * Clamps the requested size to the screen size parsed back from getMaxSize, e.g. a 500x200
     * request on a 360x640 screen becomes 360x200; if the JSON cannot be read, the error is logged
     * and the unclamped values are still passed on.
     */
    @JavascriptInterface
    public void resize(int width, int height) {
        Log.d("MRAID", "MRaid1 Resizing with [" + width + "x" + height + "]");
    	int maxSizeWidth = width;
		int maxSizeHeight = height;
        try {

        	String maxSize = getMaxSize();

        	Dimensions maxDimensions = (Dimensions) getFromJSON(new JSONObject(maxSize), Dimensions.class);
			maxSizeWidth = maxDimensions.width;
			maxSizeHeight = maxDimensions.height;

			if(width > maxSizeWidth){
				width = maxSizeWidth;
			}
			if(height > maxSizeHeight){
				height = maxSizeHeight;
			}
        } catch (Exception e) {
			Log.e("MRAID", "Error while resizing", e);
        }
        mOrmmaView.resize(width, height);
    }


	/**
	 * Unlike resize, passes the values through without clamping, always with dontStack set to
	 * false.
	 */
	@JavascriptInterface
	public void resizeMRaid2(int width, int height,int offsetX,int offsetY, boolean allowOffscreen, String customClosePosition) {
		Log.d("MRAID", "MRaid2 Resizing with [" + width + "x" + height + "] offsetX:" + offsetX + " offsetY: " + offsetY + " allowOffscreen: " + allowOffscreen
				+ " customClosePosition:" + customClosePosition);
		mOrmmaView.resizeMRaid2(width, height, offsetX, offsetY, allowOffscreen, customClosePosition,
				false);
	}



    @JavascriptInterface
    public void open(String url) {



    	boolean open = true;


    	// A registered listener can veto the open; with no listener the URL is always opened.
    	if (mOrmmaView.getShouldOpenUrlListener() != null) {
			open = mOrmmaView.getShouldOpenUrlListener().shouldOpenUrlListener();
		}

    	if (!open) {
    		 return;
    	}

        try {


            mOrmmaView.ormmaEvent("open", "url=" + url);
            // Browsable category and cleared component and selector leave the choice of handling
            // app to the system.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);

            Log.d("OPEN URI PARSE ", "== " + Uri.parse(url.toString()));
            String uriString = url.toString();
            if (uriString != null) {
                // Before launching, sms and email URIs notify the full-screen listener, if any.
                if (uriString.startsWith("sms") || uriString.startsWith("email")) {
                    if (mOrmmaView.getOnMessageFullScreenListener() != null) {
                    	mOrmmaView.getOnMessageFullScreenListener()
                                .onMessageFullScreenStart();
                    }
                }
            }
			mOrmmaView.getAdContext().startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
            mOrmmaView.injectJavaScript("Ormma.fireError(\"open\"," + JSONObject.quote("Cannot open this URL: " + e.toString()) + ")");
        }
    }

    @JavascriptInterface
    public void expand(String URL, String properties) {
        Log.d("MRAID","Expand: " + URL + " " + properties);
        // The expand listener is notified before the properties are parsed, so it fires even when
        // parsing then fails.
        if(mOrmmaView.getAdExpandListener() != null) {
        	mOrmmaView.getAdExpandListener().onExpand();
        }


        try {

        	Dimensions dimensions = new Dimensions();
            Properties prop = (Properties) getFromJSON(new JSONObject(properties),
                     Properties.class);


        	dimensions.width = prop.width;
        	dimensions.height = prop.height;
        	dimensions.x = 0;
        	dimensions.y = 0;
        	// Negative sizes from the script fall back to the view's current size, e.g. width -1
        	// on a 320 px wide view gives 320.
        	if(dimensions.height < 0){
        		dimensions.height = mOrmmaView.getHeight();
        	}
        	if(dimensions.width < 0){
        		dimensions.width = mOrmmaView.getWidth();
        	}
        	int[] loc = new int[2];

        	mOrmmaView.getLocationInWindow(loc);
        	if(dimensions.x < 0){

        		dimensions.x = loc[0];
        	}
        	if(dimensions.y < 0){

        		// Make the y position relative to the top of the activity's content view.
                 int contentViewTop = ((Activity)mOrmmaView.getAdContext()).findViewById(android.R.id.content).getTop();

        		dimensions.y = loc[1] - contentViewTop;
        	}
            mOrmmaView.expand(dimensions, URL, prop );
        } catch (NumberFormatException e) {
            Log.e("MRAID JS BRIDGE", "Error on expand NumberFormatException", e);
            mOrmmaView.injectJavaScript("Ormma.fireError(\"expand\",\"Wrong number\")");
        } catch (JSONException e) {
            Log.e("MRAID JS BRIDGE", "Error on expand error in JSON format", e);
            mOrmmaView.injectJavaScript("Ormma.fireError(\"expand\",\"Wrong JSON format\")");
        } catch (Exception e) {
            Log.e("MRAID JS BRIDGE", "Error while attempting to expand ad", e);
            mOrmmaView.injectJavaScript("Ormma.fireError(\"expand\",\"Internal error\")");

        }
    }

    @JavascriptInterface
    public void close() {
        Log.w("MRAID", "Bridge message: Closing view");

        // The close listener runs first; an expanded ad in its own activity and an interstitial
        // can each finish the current activity before the view itself is closed.
        if(mOrmmaView.getAdExpandListener() != null) {
        	mOrmmaView.getAdExpandListener().onClose();
        }

        if (mOrmmaView.getViewState().equals(AdViewCoreInterface.ViewState.EXPANDED) && mOrmmaView.isExpandInActivity()) {
            Log.w("MRAID", "Finishing off parent activity");
			((Activity) mOrmmaView.getAdContext()).finish();
			mOrmmaView.restoreOriginalContext();
        }
        if(mOrmmaView.isInterstitial()) {
            Log.w("MRAID", "CLOSE: Finishing off Interstitial parent activity");
			((Activity) mOrmmaView.getAdContext()).finish();
		}
		mOrmmaView.close();
    }

    @JavascriptInterface
    public void hide() {
    	// An interstitial is dismissed by turning custom close off and finishing its activity;
    	// other ads are only hidden.
    	if(mOrmmaView.isInterstitial()) {
			Log.w("MRAID", "HIDE: Finishing off Interstitial parent activity");

			mOrmmaView.useCustomClose(false);
			((Activity) mOrmmaView.getAdContext()).finish();
		} else {
			mOrmmaView.hide();
		}
    }

    @JavascriptInterface
    public void show() {

        mOrmmaView.showAdView();
    }

    @JavascriptInterface
    public boolean isVisible() {
        // Same test as getViewable.
        return mOrmmaView.isVisible() == View.VISIBLE;
    }

    @JavascriptInterface
	public boolean getViewable() {
		return mOrmmaView.isVisible() == View.VISIBLE;
	}

    @JavascriptInterface
    public String dimensions() {
        // Edges are divided by density and appended as floats, e.g. a top of 50 px at density 2.0
        // yields "top" :25.0.
        return "{ \"top\" :"
                + mOrmmaView.getTop()/mDensity
                + ","
                + "\"left\" :"
                + mOrmmaView.getLeft()/mDensity
                + ","
                + "\"bottom\" :"
                + mOrmmaView.getBottom()/mDensity
                + ","
                + "\"right\" :"
                + mOrmmaView.getRight()/mDensity
                + "}";

    }

    /**
     * Compares current display pixels: wider than tall gives 90, taller gives 0, and a square
     * display gives -1; e.g. 1080x1920 returns 0.
     */
    @JavascriptInterface
    public  int getOrientation() {

        DisplayMetrics orMetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(orMetrics);
        int width = orMetrics.widthPixels;
        int height = orMetrics.heightPixels;

        int ret = -1;
        if (width > height) {

            ret = 90;

        } else if (height > width) {

            ret = 0;
        }

        return ret;

    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status_bar_height dimension by name; the result stays 0 when that
        // resource is not found.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height","dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }



    
    @JavascriptInterface
    public void useCustomClose(boolean useCustomClose) {
        mOrmmaView.useCustomClose(useCustomClose);
    }

    @JavascriptInterface
    public String getScreenSize() {
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return "{ \"width\": " + metrics.widthPixels / mDensity + ", " + "\"height\": " + metrics.heightPixels / mDensity + "}";
    }

    @JavascriptInterface
    public String getSize() {
        // The status bar height is subtracted before conversion, e.g. (1920 - 72) / 3.0 reports a
        // height of 616.0.
        return "{ \"width\": " + mOrmmaView.getWidth() / mDensity + ", " + "\"height\": " + (mOrmmaView.getHeight() - getStatusBarHeight()) / mDensity + "}";
    }

    @JavascriptInterface
	public String getMaxSize() {
        // resize parses this string into Dimensions, so its width and height keys must stay
        // readable by getFromJSON.
        return getScreenSize();	
	}
    
    @JavascriptInterface
	public String getDefaultPosition() {
		// Values are the integer units stored by setDefaultPosition.
		if(defaultPosition != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("{ \"x\": ");
			sb.append(defaultPosition.x);
			sb.append(", \"y\": ");
			sb.append(defaultPosition.y);
			sb.append(", ");
			sb.append("\"width\": ");
			sb.append(defaultPosition.width);
			sb.append(", \"height\": ");
			sb.append(defaultPosition.height);
			sb.append("}");
			return sb.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * Only the first call takes effect; later calls leave the stored position unchanged. Arguments
	 * are pixels, note height comes first, and results are truncated, e.g. x 151 px at density 2.0
	 * becomes 75.
	 */
	public void setDefaultPosition(float height, float width) {
		if(defaultPosition == null) {
			int[] screenLocation =  new int[2];
			((View)mOrmmaView).getLocationOnScreen(screenLocation);
			
			defaultPosition = new Dimensions();
			defaultPosition.x = (int)(screenLocation[0]/mDensity);
			defaultPosition.y = (int)(screenLocation[1]/mDensity);
			defaultPosition.width = (int)(width/mDensity);
			defaultPosition.height = (int)(height/mDensity);
		}
	}
	
	@JavascriptInterface
	public String getCurrentPosition() {
        Log.d("CURRENT POSIITON == ",mOrmmaView.getLeft()+"x"+mOrmmaView.getTop());
		int[] screenLocation = new int[2];
		((View)mOrmmaView).getLocationOnScreen(screenLocation);
        Log.d("CURRENT POSIITON ON SCREEN == ", screenLocation[0] + "x" + screenLocation[1]);

		return "{ \"x\": " + screenLocation[0]/mDensity + ", \"y\": " + screenLocation[1]/mDensity + ", \"width\": " + mOrmmaView.getWidth()/mDensity + ", \"height\": " + mOrmmaView.getHeight()/mDensity + " }";
	}


	@JavascriptInterface
	public String getOrientationProperties(){
		return "{" +
				"allowOrientationChange: " + allowOrientationChange + ", " +
				"forceOrientation: \"" + translateOrientationToMRaid2() + "\"" +
			"}";
	}
	
	/**
	 * Any constant other than portrait or landscape is reported as "none".
	 */
	private String translateOrientationToMRaid2(){
		if(forceOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
			return "none";
		} else if(forceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			return "portrait";
		} else if(forceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			return "landscape";
		} else {
			return "none";
		}
	}

	@JavascriptInterface
	public void setOrientationProperties(boolean allowOrientationChange, String forceOrientationString){
		Log.d("MRAID setOrientationProperties ", "allow orientation change : " + allowOrientationChange + ", forceOrientation :" + forceOrientationString);
		this.allowOrientationChange = allowOrientationChange;
		if(forceOrientationString.equalsIgnoreCase("none")){
			this.forceOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else if(forceOrientationString.equalsIgnoreCase("portrait")){
			this.forceOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if(forceOrientationString.equalsIgnoreCase("landscape")){
			this.forceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			this.forceOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
		if (mOrmmaView.isInterstitial() || mOrmmaView.getViewState().equals(AdViewCoreInterface.ViewState.EXPANDED)) {
			executeRotationProperties();
		}
	}

	/**
	 * Resets the stored values only; the activity's requested orientation is not touched here.
	 */
	public void setDefaultOrientationProperties(){
		this.allowOrientationChange = true;
		this.forceOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}
	
	/**
	 * Requests the forced orientation first; when change is not allowed and nothing is forced,
	 * NOSENSOR replaces it so the screen stays in its current orientation.
	 */
	public void executeRotationProperties(){
		Log.d("MRAID", "Allow orientation change? " + isAllowOrientationChange());
		((Activity)mOrmmaView.getAdContext()).setRequestedOrientation(getForceOrientation()); // set the orientation.
		if(isAllowOrientationChange() == false && getForceOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR){ // lock into the properties if not allowed to change.
			((Activity)mOrmmaView.getAdContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}
	
	public int getForceOrientation(){
		return forceOrientation;
	}
	
	public boolean isAllowOrientationChange(){
		return allowOrientationChange;
	}

    @JavascriptInterface
    public void startOrientationListener() {
        Log.d("MRAID", "Starting orientationListener");
        // A new receiver and filter are built when the count is zero or either field was cleared
        // by stopAllOrientationListeners.
        if (mOrientationListenerCount == 0 || mConfigurationBroadCastReceiver == null
                || mConfigurationFilter == null) {
            mConfigurationBroadCastReceiver = new OrmmaConfigurationBroadcastReceiver(this);
            mConfigurationFilter = new IntentFilter();
            mConfigurationFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        }
        // The count rises even if registration below fails, since that failure is only logged.
        mOrientationListenerCount++;
        try {
			mOrmmaView.getAdContext()
					.registerReceiver(mConfigurationBroadCastReceiver, mConfigurationFilter);
        } catch (Exception e) {
            Log.e("MRAID", "startOrientationListener: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void stopOrientationListener() {
        // Extra stop calls at zero do nothing; the receiver is unregistered only when the count
        // reaches zero.
        if (mOrientationListenerCount > 0) {
            mOrientationListenerCount--;
            if (mOrientationListenerCount == 0) {
                stopAllOrientationListeners();
            }
        }
    }

    @JavascriptInterface
    public void stopAllOrientationListeners() {
        try {
            if (mConfigurationBroadCastReceiver != null) {
                if (mOrmmaView.getAdContext() != null) {
					mOrmmaView.getAdContext()
							.unregisterReceiver(mConfigurationBroadCastReceiver);
                }
            }
        } catch (Throwable e) {
            Log.e("MRAID", "Error unregistering reciever", e);
        }
        // The count is left as is, but because both fields are null the next start call builds a
        // fresh receiver.
        mConfigurationBroadCastReceiver = null;
        mConfigurationFilter = null;
    }

    @JavascriptInterface
    public void onOrientationChanged(final int orientation) {
    	
    	// The script is told of the change first; the sizeChange event then carries the refreshed
    	// screen size in density-independent units.
    	mOrmmaView.injectJavaScript("mraid.gotOrientationChange(" + orientation + ")");
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mOrmmaView.ormmaEvent("sizeChange", "width=" + metrics.widthPixels/mDensity + ";height=" + metrics.heightPixels/mDensity + "");
    }

    @JavascriptInterface
    public void playVideo(String url, boolean audioMuted, boolean autoPlay, boolean controls, boolean loop, int[] position, String startStyle, String stopStyle) {

    	if(mOrmmaView.getAdExpandListener() != null) {
        	mOrmmaView.getAdExpandListener().onExpand();
        }
    	
    	
    	
    	
    	Log.d(LOG_TAG, "playVideo: url: " + url + " audioMuted: " + audioMuted + " autoPlay: " + autoPlay +
                " controls: " + controls + " loop: " + loop + " x: " + position[0] + " y: " + position[1] + " width: " + position[2] + " height: " + position[3] +
                " startStyle: " + startStyle + " stopStyle: " + stopStyle);

        Dimensions dimensions = null;

        if(position[0] != -1){

        	 dimensions = new Dimensions();
             dimensions.x = position[0];
             dimensions.y = position[1];
             dimensions.width = position[2];
             dimensions.height = position[3];
        }
        // Load valid Url.
        if (!URLUtil.isValidUrl(url)) {
            Log.d(LOG_TAG, "invalid url: " + url);
        } else {
			mOrmmaView.playVideo(url, audioMuted, autoPlay, controls, loop, dimensions, startStyle, stopStyle);
            Log.e("MRAID", "I GET HERE!!");
        }
    }

    @JavascriptInterface
    public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean position, String startStyle, String stopStyle) {
    	Log.d(LOG_TAG, "playAudio: url: " + url + " autoPlay: " + autoPlay + " controls: "+ controls + " loop: " + loop +
                " position: " + position + " startStyle: " + startStyle + " stopStyle: " + stopStyle);

    	// Load valid Url.
    	if (!URLUtil.isValidUrl(url)) {
    		return;
    	} else {
			mOrmmaView.playAudio(url, autoPlay, controls, loop, position, startStyle, stopStyle);
    	}

    }

    @JavascriptInterface
    public void openMap(String url, boolean fullscreen) {
    	// The openmap event is fired before the request is forwarded; the URL is not validated
    	// here.
    	mOrmmaView.ormmaEvent("openmap", "url=" + url + ";fullscreen=" + String.valueOf(fullscreen));

    	Log.d(LOG_TAG, "openMap: url: " + url);
    	
    	mOrmmaView.openMap(url, fullscreen);
    }

}
