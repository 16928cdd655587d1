/*
 * Provides an abstract ad-displaying WebView that requests creatives from an ad server, wraps each
 * response in an HTML page with the bundled mraid script inlined, and runs the MRAID/ORMMA display
 * states of default, resized, expanded and hidden. Construction reads settings from code or XML
 * attributes into an AdServerRequest, configures the WebView, exposes six ORMMA controller objects
 * to page JavaScript, and may start a first load. Loads go from StartLoadContent to
 * ContentManager, setResult renders a response or handles an error, and StartTimer with ReloadTask
 * on a per-view java.util.Timer schedules the next refresh. Public methods such as close, hide,
 * expand, resize and raiseError post handler messages so the view changes run on the handler's
 * thread. Those changes share mViewState, previousViewState, the saved pre-change size and
 * background, resizeStack and the static expanded frame and player.
 */
package com.lanvirio.adview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.lanvirio.ImageResources;
import com.lanvirio.InternalBrowser;
import com.lanvirio.adview.core.utils.SetupOrmmaAudioPlayer;
import com.lanvirio.adview.core.utils.SetupOrmmaPlayer;
import com.lanvirio.adview.listeners.OnFullScreenListener;
import com.lanvirio.adview.listeners.OnResizeListener;
import com.lanvirio.adview.listeners.OnVideoOpenFullScreenListener;
import com.lanvirio.adview.log.Log;
import com.lanvirio.adview.network.AdServerRequest;
import com.lanvirio.adview.network.AdServerResponse;
import com.lanvirio.adview.network.ContentManager;
import com.lanvirio.interfaces.AdViewCoreInterface;
import com.lanvirio.jsbridge.OrmmaAssetController;
import com.lanvirio.jsbridge.OrmmaController;
import com.lanvirio.jsbridge.OrmmaDisplayController;
import com.lanvirio.jsbridge.OrmmaLocationController;
import com.lanvirio.jsbridge.OrmmaNetworkController;
import com.lanvirio.jsbridge.OrmmaSensorController;
import com.lanvirio.jsbridge.OrmmaUtilityController;
import com.lanvirio.jsbridge.listeners.AdExpandListener;
import com.lanvirio.jsbridge.listeners.LocListener;
import com.lanvirio.jsbridge.listeners.OnMessageFullScreenListener;
import com.lanvirio.jsbridge.listeners.ShouldOpenUrlListener;
import com.lanvirio.jsbridge.util.OrmmaPlayer;
import com.lanvirio.jsbridge.util.OrmmaUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Many methods cast this to AdView (listener callbacks, close-button timing, overlay and
 * interstitial setup, third-party events), so a subclass that is not AdView fails with
 * ClassCastException on those paths. Construction, layout and expansion code also cast the context
 * to Activity, so the view must be built with an Activity.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi", "UseValueOf"})
public abstract class AdViewCore extends WebView implements AdViewCoreInterface {

    private static final String LOG_TAG = "AdViewCore";
    // visibleMode selects when StartLoadContent requests an ad: VISIBLE_MODE_CASE2 requests only
    // when the view is shown or the update was manual, while VISIBLE_MODE_CASE1,
    // VISIBLE_MODE_CASE3 and any unknown value request every time. A null visibleMode is treated
    // as VISIBLE_MODE_CASE3.
    public static final int     VISIBLE_MODE_CASE1     = 1; // load
    public static final int     VISIBLE_MODE_CASE2     = 2; // view shown
    public static final int     VISIBLE_MODE_CASE3     = 3; // default
    // Ad type names are compared case-insensitively when a response is rendered: overlay moves the
    // view into a window-level overlay, interstitial calls AdView.showInterstitial, and inline,
    // the default, leaves the view where it is.
    public static final String  TYPE_AD_VIEW_OVERLAY   = "overlay";
    public static final String  TYPE_AD_VIEW_INTERSTITIAL = "interstitial";
    public static final String  TYPE_AD_VIEW_INLINE = "inline";
    public static final String  TYPE_AD_VIEW_DEFAULT = TYPE_AD_VIEW_INLINE;

    // Counter for getUnusedViewId; it is pre-incremented before each lookup, so the first probed
    // ID is 2, and it keeps its value between calls so later probes continue upward.
    private int                 fID                    = 1;
    // Display density scale factor (DisplayMetrics.density), not dots per inch; for example 3.0
    // means one dp is three pixels. It converts pixel sizes to dp for the sizeChange event and
    // overlay dp sizes to pixels.
    protected float                 dpi                    = 0f;

    // Drawable resource shown as the background when a request starts and the view has no
    // background, or after a failed request; null means none, which getDefaultImage reports as 0.
    private Integer             defaultImageResource;

    // ARGB colour applied in loadContent and to an expanded view without a requested background; 0
    // is fully transparent, and onAttachedToWindow invalidates the view when it is 0.
    private int    bgColor           = 0;

    private boolean                      isAdMobEnabled         = true;

    // Context the ad code works with; setContext and switchContext replace it without touching the
    // WebView's own context, so getContext and getAdContext can differ. Paths that cast it to
    // Activity need it to be one when they run.
    protected Context           _context;
    // Set by setLocationDetection; onDetachedFromWindow stops updates when both the manager and
    // the listener exist.
    private LocationManager locationManager;
    private LocListener     listener;

    protected String            campaignId;

    // The activity's content view (android.R.id.content); resize containers and, outside activity
    // expansion, the expanded frame are added to and removed from it. Several methods look it up
    // again when it is null.
    private ViewGroup                    masterParent           = null;

    // When true, expand starts AdActivity with this view's ID instead of adding the expanded frame
    // to masterParent, and closeExpanded leaves masterParent alone unless the view is resized.
    private boolean enableExpandInActivity = false;
    // Container built by each resizeMRaid2 call around the ad and its close button;
    // expandInUIThread and closeView remove it again.
    private AdContainer mResizeFrame;
    // Parent the ad had before the first resize from the default state; closeView puts the ad back
    // into it and clears the reference.
    private ViewGroup resizeParentView;
    // Context saved by switchContext for restoreOriginalContext; a second switchContext overwrites
    // it, so only one level can be restored.
    private Context originalContext;
    private int initialHeight;
    // Orientation recorded when setResult applies a server-supplied height.
    private int initialOrientation;
    // Current MRAID state; handler messages check it to accept or reject expand, resize and hide,
    // and closeView reads it to decide which frame to tear down.
    private AdViewCoreInterface.ViewState                  mViewState             = AdViewCoreInterface.ViewState.DEFAULT;
    // Static, so every AdViewCore in the process shares one reference; a new expansion replaces
    // it, and the expanded close button and closeView act on whichever frame was built last.
    private static ViewGroup             mExpandedFrame;
    // Script set by the three-argument loadUrl and injected by onPageFinished before mraid is
    // marked ready; it stays set for later page loads until replaced.
    private String                       mDataToInject          = null;
    // Creative HTML set through setContent; a non-empty value lets setResult keep the current ad
    // on error when isShowPreviousAdOnError is true, and loadUrl with dontLoad reloads it.
    private String                       mContent;
    // Campaign IDs already answered with an immediate re-request; RestartExcampaigns adds an ID
    // the first time and afterwards leaves the retry to the timer, so one campaign cannot trigger
    // back-to-back requests.
    private HashSet<String>              excampaigns            = new HashSet<String>();
    // Replaced by each addCloseButton call; closeView sets it to null when closing from the
    // default state, so the next addCloseButton starts from a fresh button.
    public Button                        buttonClose;
    // The WebView that reload tasks and content loads act on; set to this in loadContent and to
    // the resized AdView in resizeMRaid2.
    private WebView                      view;
    // One-shot flag: update(true) and StartLoadContent set it, StartTimer reads it to choose a
    // short delay instead of the refresh period, and StartLoadContent clears it after reading it.
    private boolean                      IsManualUpdate         = false;
    // Raw server response from the latest setResult call; closeRunnable renders it again after an
    // expanded view is closed.
    private String                       lastResponse;
    // Set only on an expanded child view; closing from the child forwards mraid.close() and the
    // re-render to this parent instead of itself.
    private AdViewCore                   expandParent           = null;
    // Width and height from the latest setLayoutParams call, in layout-param units (pixels or the
    // MATCH_PARENT and WRAP_CONTENT constants).
    private int                          lastX;
    private int                          lastY;
    // Parent the ad was taken out of when it was moved into the expanded frame; closeView adds the
    // ad back to it and clears the reference.
    protected ViewGroup                          parentView             = null;
    // Layout width and height before the first expand or resize from the default state, restored
    // by closeView; a later resize, or an expand from the resized state, keeps these values.
    private int                          mOldHeight;
    private int                          mOldWidth;
    // Saved sizes from earlier stacked resizes, newest first (addFirst and poll). Each close while
    // resized pops one and resizes back to it before the view can return to the default state.
    private LinkedList<MRaid2ResizeConfig> resizeStack          = new LinkedList<MRaid2ResizeConfig>();
    // Background drawable and colour saved on expansion from the default state and restored when
    // the ad returns to its original parent.
    private Drawable                     mOldExpandBackground;
    private int                          mOldExpandBackgroundColor;
    // Display metrics filled by AutoDetectParameters and refreshed by initialize and
    // getWebViewFrameScale; expandInUIThread uses widthPixels as the minimum expanded width.
    private DisplayMetrics               metrics;

    // Base URL passed to loadDataWithBaseURL; when null, setResult falls back to the ad server
    // URL.
    private String                       webViewBaseURL         = null;
    
    // State to return to when an expansion or resize closes; it is recorded when expanding and
    // when resizing from the default state, so stacked resizes keep DEFAULT.
    private AdViewCoreInterface.ViewState                  previousViewState      = AdViewCoreInterface.ViewState.DEFAULT;

    // When true and on API 11 or later, the expanded frame requests full-screen system UI.
    private boolean                      appIsFullScreen        = false;

    // Optional replacement for the default head markup that setupViewport puts before the mraid
    // script.
    private String                       injectionHeaderCode    = null;

    // Arming flag for the delayed close button: useCloseButton sets it, setupCloseButton consumes
    // it on the next page finish and sets it again once the button is shown, and closeView clears
    // it when closing from the default state.
    private boolean                      closeButtonSetup  = false;

    // Ad config whose size gave the view its height; the orientation receiver's heights are
    // derived from it.
    private AdServerResponse.AdConfig config;
    boolean isContentAligned;


    // Delegates to contentManager, which exists only when one of the public constructors built it.
    public void setJSONUtilInterface(JSONUtilityInterface util) {
        contentManager.setJSONUtilityInterface(util);
    }


    // Only changes the page base URL; setAdserverURL also calls this.
    public void setWebViewBaseURL(String urlString) {
        webViewBaseURL = urlString;
    }

    // Saves the current ad context before replacing it; call restoreOriginalContext to undo.
    public void switchContext(Context newContext){
        this.originalContext = this.getAdContext();
        this.setContext(newContext);
    }

    public void restoreOriginalContext(){
        this.setContext(this.originalContext);
    }

    public void setEnableExpandInActivity(boolean enableExpandInActivity) {
        this.enableExpandInActivity = enableExpandInActivity;
    }

    public boolean isExpandInActivity() { return enableExpandInActivity; }

    public boolean isShowMediaPlayerFrame() {
        return isShowMediaPlayerFrame;
    }

    // The request object and content manager are built before initialize because loadContent
    // pushes placement, secret and location values through setters that do nothing while
    // adserverRequest is null.
    public AdViewCore(Context context, String secret, String zone) {
        super(context);
        _context    = context;
        adserverRequest    = getServerRequest(context);
        contentManager = new ContentManager(this);
        initialize(context, secret, zone);
    }


    // bgColor is stored before initialize so the setBackgroundColor call in loadContent uses it.
    public AdViewCore(Context context, String secret, String zone, int bgColor) {
        super(context);
        _context    = context;
        this.bgColor = bgColor;
        adserverRequest    = getServerRequest(context);
        contentManager = new ContentManager(this);
        initialize(context, secret, zone);
    }

    // Neither adserverRequest nor contentManager is created here, so the request setters
    // loadContent calls are skipped, while the XML attributes are still parsed.
    protected AdViewCore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context    = context;
        initialize(context, attrs, null, null, null);
    }

    // Returns before any setup in the layout-editor preview, where there is no real Activity for
    // the casts in initialize. The JSON utility is installed and the request built before
    // initialize parses the attributes and may request an ad.
    public AdViewCore(Context context, AttributeSet attrs, String type) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }

        _context    = context;
        contentManager = new ContentManager(this);
        setJSONUtilInterface(new com.lanvirio.adview.network.JSONUtility());
        adserverRequest    = getServerRequest(context);
        initialize(context, attrs, type, null, null);
    }

    // init blocks until the bundled mraid script has been read, so mraidjs is set before
    // initialize runs; no request object or content manager is created here.
    protected AdViewCore(Context context) {
        super(context);
        _context    = context;
        init();
        initialize(context, null, null);
    }

    // Constructor for a view that starts expanded. The state is set to EXPANDED only after
    // initialize, so loadContent runs as for a default view; expandParent receives the forwarded
    // mraid.close() and the re-render when this view is closed.
    protected AdViewCore(Context context, boolean expanded, AdViewCore expandParent) {
        super(context);
        _context = context;
        init();
        this.expandParent = expandParent;
        initialize(context, null, null);
        mViewState = AdViewCoreInterface.ViewState.EXPANDED;
    }

    // Reads the bundled mraid script from the classpath root on a worker thread while the caller
    // waits on a semaphore that starts with zero permits; the worker releases it after reading the
    // text or finding the resource absent, in which case mraidjs stays null and setupViewport
    // calls init again.
    private void init() {
        final Semaphore sem = new Semaphore(0);

        new Thread(new Runnable() {

            public void run() {
                InputStream in = AdViewCore.class.getResourceAsStream("/OrmmaAdController.min.js");

                try {
                    if (in != null) {
                        mraidjs = IOUtils.toString(in, "UTF-8");
                    } else {
                        Log.e(LOG_TAG, "FATAL: Couldn't read MRaid Javascript file from resource");
                    }
                    sem.release();
                } catch (IOException e) {

                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                }

            }
        }).start();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Log.w(LOG_TAG, "Warning Limited API support for versions lower then GINGERBREAD");
        }
        try {
            // If the wait is interrupted the stack trace is printed and construction continues
            // with whatever mraidjs holds.
            sem.acquire();
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    // Kept as a static method that only logs.
    @Deprecated
    public static void resume() {
        Log.w(LOG_TAG, "BelteZa.resume() is deprecated and can be safely removed.");
    }

    @Deprecated
    public static void sleepSession() {
        Log.w(LOG_TAG, "BelteZa.sleepSession() is deprecated and can be safely removed.");
    }

    // Returns the shared static frame, which may belong to another AdViewCore instance.
    public static ViewGroup getExpandedFrame() { return mExpandedFrame; }

    // Accepts 1000 to 3000 inclusive; any other value, such as 500 or 5000, is ignored and the
    // previous timeout kept.
    public void setAd_Call_Timeout(int timeout) {
        if (timeout >= 1000 && timeout <= 3000)
            adserverRequest.timeout = timeout;
    }

    public int getAd_Call_Timeout() {
        return (adserverRequest.timeout);
    }

    // When true, loadContent starts the view INVISIBLE, onPageFinished makes it VISIBLE, and a
    // failed request without a default image hides it again.
    public void setAutoCollapse(boolean value) {
        isAutoCollapse = value;
    }

    public boolean getAutoCollapse() {
        return isAutoCollapse;
    }

    // When true, a failed request leaves the current creative on screen as long as setContent has
    // stored non-empty content.
    public void SetShowPreviousAdOnError(boolean value) {
        isShowPreviousAdOnError = value;
    }

    public boolean GetShowPreviousAdOnError() {
        return isShowPreviousAdOnError;
    }

    public void setContentAlignment(boolean isContentAligned) { this.isContentAligned = isContentAligned; }

    // Records the requested width and height in lastX and lastY before applying them, so params
    // must not be null.
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        lastX = params.width;
        lastY = params.height;
        super.setLayoutParams(params);
    }

    @Override
    public boolean isInterstitial() {
        return isInterstitial;
    }

    // Fills metrics from the Activity's default display; initialize calls it first, and
    // getWebViewFrameScale and expandInUIThread depend on metrics being set.
    protected void AutoDetectParameters(Context context) {
        _context = context;

        WindowManager wm = (WindowManager) ((Activity) context).getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

    }

    // Receives the parsed external campaign parameters in setResult; when null, external campaigns
    // are retried through RestartExcampaigns instead.
    private MadsOnThirdPartyRequest onThirdPartyRequest;
    // Told when the view is attached to and detached from its window.
    private MadsOnActivityHandler   onActivityHandler;

    public MadsOnThirdPartyRequest getOnThirdPartyRequest() {
        return onThirdPartyRequest;
    }

    public void setOnThirdPartyRequest(MadsOnThirdPartyRequest onThirdPartyRequest) {
        this.onThirdPartyRequest = onThirdPartyRequest;
    }

    public MadsOnActivityHandler getOnActivityHandler() {
        return onActivityHandler;
    }

    public void setOnActivityHandler(MadsOnActivityHandler onActivityHandler) {
        this.onActivityHandler = onActivityHandler;
    }

    // Event handlers
    private MadsOnAdClickListener adClickListener;
    // Receives every ormmaEvent, preceded once per instance by an ormmaenabled event.
    private MadsOnOrmmaListener   ormmaListener;

    public MadsOnAdClickListener getOnAdClickListener() {
        return adClickListener;
    }

    public MadsOnOrmmaListener getOnOrmmaListener() {
        return ormmaListener;
    }

    public void setOnAdClickListener(MadsOnAdClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }

    public void setOnOrmmaListener(MadsOnOrmmaListener ormmaListener) {
        this.ormmaListener = ormmaListener;
    }

    // Application callbacks for request progress; InterceptOnAdDownload forwards to it and adds
    // rescheduling.
    private OnAdDownload          adDownload;

    public OnAdDownload getOnAdDownload() {
        return adDownload;
    }

    public void setOnAdDownload(OnAdDownload adDownload) {
        this.adDownload = adDownload;
    }

    // Returns null when there is no request object.
    public Hashtable<String, String> getCustomParameters() {
        if (adserverRequest != null)
            return adserverRequest.getCustomParameters();
        else
            return null;
    }

    public void setCustomParameters(Hashtable<String, String> customParameters) {
        if (adserverRequest != null)
            adserverRequest.setCustomParameters(customParameters);
    }

    // Returns 0 instead of null when no default image is set.
    public Integer getDefaultImage() {
        return defaultImageResource == null ? 0 : defaultImageResource;
    }

    public String getAdtype() {
        if (adserverRequest != null)
            return adserverRequest.getAdtype();
        return null;
    }

    public void setDefaultImage(Integer defaultImage) {
        defaultImageResource = defaultImage;
    }

    public String GetLastRequest() {
        return lastRequest;
    }

    public String GetLastResponse() {
        return lastResponse;
    }

    // Converts the stored refresh period from milliseconds to whole seconds; for example 45500 ms
    // gives 45, and no period gives 0.
    public Integer getUpdateTime() {
        return ((adReloadPeriod != null) ? new Long(adReloadPeriod / 1000).intValue() : 0);

    }

    // Stores the period in milliseconds (30 gives 30000) and calls update(false), which loads at
    // once only if the view is shown; a null argument changes nothing.
    public void setUpdateTime(Integer updateTime) {
        if (updateTime != null) {
            adReloadPeriod = (long) (updateTime * 1000);
            update(false);
        }
    }

    // Probes upward from the last returned ID until the Activity has no view with it; for example
    // with fID 1 and IDs 2 and 3 taken it returns 4, and the next call starts probing at 5. The
    // context must be an Activity.
    public int getUnusedViewId(Context context) {
        while (((Activity) context).findViewById(++fID) != null) ;
        return fID;
    }

    private void initialize(Context context, String secret, String zone) {
        initialize(context, null, null, secret, zone);
    }

    // Runs AutoDetectParameters and sets dpi first because attribute parsing and loadContent need
    // both, then either parses the XML attributes or loads with only the given secret and
    // placement, and finally registers the configuration receiver.
    @SuppressLint("RtlHardcoded")
    private void initialize(Context context, AttributeSet attrs, String adType, String secret, String placementId) {
        AutoDetectParameters(context);

        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dpi = metrics.density;

        // With XML attributes the secret is taken as empty, and the placement, sizes, targeting
        // and behaviour all come from the library's attribute namespace.
        if (attrs != null) {
            String xmlns = "http://schemas.android.com/apk/lib/com.BelteZa";
            getIntParameter(attrs.getAttributeValue(xmlns,
                    "logLevel"));

            secret = "";
            placementId = attrs.getAttributeValue(xmlns, "placementId");
            doUpdateAfterRetrieve = getBooleanParameter(attrs
                    .getAttributeValue(xmlns, "showAdOnAttach"));
            Boolean isTestModeEnabled = getBooleanParameter(attrs.getAttributeValue(xmlns,
                    "test"));
            Integer minSizeX = getIntParameter(attrs.getAttributeValue(xmlns, "minSizeX"));
            Integer minSizeY = getIntParameter(attrs.getAttributeValue(xmlns, "minSizeY"));
            Integer maxSizeX = getIntParameter(attrs.getAttributeValue(xmlns, "maxSizeX"));
            Integer maxSizeY = getIntParameter(attrs.getAttributeValue(xmlns, "maxSizeY"));

            int width = Utils.str2Int(attrs.getAttributeValue(
                    "http://schemas.android.com/apk/res/android", "layout_width"));
            int height = Utils.str2Int(attrs.getAttributeValue(
                    "http://schemas.android.com/apk/res/android", "layout_height"));

            // The requested maximum width is the larger of layout_width and maxSizeX; for example
            // a layout width of 320 and maxSizeX 468 give 468, while maxSizeX 300 leaves 320.
            // Height works the same way.
            if (maxSizeX != null) {
                width = maxSizeX > width ? maxSizeX : width;
            }
            if (maxSizeY != null) {
                height = maxSizeY > height ? maxSizeY : height;
            }

            Boolean isContentAligned = getBooleanParameter(attrs.getAttributeValue(xmlns, "isContentAligned"));
            if(isContentAligned != null){
                this.isContentAligned = isContentAligned;
            }

            Boolean locationDetection = getBooleanParameter(attrs.getAttributeValue(xmlns,
                    "locationDetection"));
            // Both location settings are replaced by the parsed attribute, which is null when the
            // attribute is absent; setLocationDetection then turns a null into 0.
            locationMinWaitMillis = getIntParameter(attrs.getAttributeValue(xmlns,
                    "locationMinWaitMillis"));
            locationMinMoveMeters = getFloatParameter(attrs.getAttributeValue(xmlns,
                    "locationMinMoveMeters"));
            Boolean internalBrowser = getBooleanParameter(attrs.getAttributeValue(xmlns,
                    "internalBrowser"));

            Log.d(LOG_TAG, "AdMob support enabled. Google Service package manager edition manditory");
            setAdMobEnabled(true);

            // During construction the view is not attached yet, so isShown is false and
            // update(false) only stores the period without loading.
            setUpdateTime(getIntParameter(attrs.getAttributeValue(xmlns, "updateTime")));

            // Detected or manual overrides
            String latitude = attrs.getAttributeValue(xmlns, "latitude");
            String longitude = attrs.getAttributeValue(xmlns, "longitude");
            String country = attrs.getAttributeValue(xmlns, "country");
            String region = attrs.getAttributeValue(xmlns, "region");
            String city = attrs.getAttributeValue(xmlns, "city");
            String area = attrs.getAttributeValue(xmlns, "area");
            String zip = attrs.getAttributeValue(xmlns, "zip");
            String carrier = attrs.getAttributeValue(xmlns, "carrier");
            String income = attrs.getAttributeValue(xmlns, "income");
            String ua = attrs.getAttributeValue(xmlns, "ua"); // user agent
            Integer visibleMode = getIntParameter(attrs.getAttributeValue(xmlns, "visibleMode"));

            // Parses comma-separated key=value pairs with whitespace trimmed; for example "age =
            // 30, lang=en" gives age→30 and lang→en. A pair without exactly one '=', such as
            // "a=b=c" or "flag", is logged and skipped, and a repeated key keeps its last value.
            String customParameters = attrs.getAttributeValue(xmlns, "customParameters");
            Hashtable<String, String> cp = null;
            if (customParameters != null) {
                cp = new Hashtable<String, String>();
                String[] pairs = customParameters.split(",");
                for (int x = 0; x < pairs.length; x++) {
                    String[] keyValue = pairs[x].split("=");
                    if (keyValue.length == 2) {
                        cp.put(keyValue[0].trim(), keyValue[1].trim());
                    } else {
                        Log.e(LOG_TAG, "You have an error in you customParameters around: " + pairs[x]);
                    }

                }
            }

            // Defaults to false when the attribute is missing; when enabled, the current battery
            // percentage is added as the custom parameter battery, for example "87.5".
            Boolean batteryTargetting = attrs.getAttributeBooleanValue(xmlns, "batteryLevelTargeting", false);
            if (batteryTargetting) {
                if(cp == null){
                    cp = new Hashtable<String,String>();
                }
                cp.put("battery", String.valueOf(getBatteryLevel()));
            }

            if (visibleMode != null)
                this.visibleMode = visibleMode;

            if (locationDetection != null) {
                setLocationDetection(locationDetection);
            }

            // The internal browser setting is applied only on API 9 or later; otherwise the field
            // keeps its default.
            if (internalBrowser != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                setInternalBrowser(internalBrowser);
            }

            if (adType != null) {
                setAdtype(adType);
            }

            // manually set user detail override
            if (country != null)
                setCountry(country);
            if (region != null)
                setRegion(region);
            if (city != null)
                setCity(city);
            if (area != null)
                setArea(area);
            if (zip != null)
                setZip(zip);
            if (carrier != null)
                setCarrier(carrier);
            if (income != null)
                setIncome(income);

            // Any exception from loadContent is logged and construction carries on, so the view
            // can exist without its WebView setup.
            try {
                loadContent(context, minSizeX, minSizeY, width, height,
                        null, secret, placementId, latitude, longitude,
                        ua, isTestModeEnabled, cp, country,
                        region, city, area, zip, carrier, income, dpi);
            } catch (Exception e2) {
                Log.e(LOG_TAG, "Error while loading the content", e2);
            }
        } else {
            try {
                loadContent(context, null, null, null, null, null, secret,
                        placementId, null, null, null, null, null, null, null, null, null,
                        null, null, null, null);
            } catch (Exception e2) {
                Log.e(LOG_TAG, "Error while loading the content", e2);
            }
        }

        // Every configuration-change broadcast resizes the view through orientationBroadcast;
        // onDetachedFromWindow unregisters it.
        context.registerReceiver(orientationBroadcast, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));

    }

    // Reads the sticky battery broadcast by registering a null receiver, which returns the last
    // broadcast without subscribing.
    private float getBatteryLevel() {
        Intent batteryIntent = this.getAdContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to 50% when the level is unknown
        if(level == -1 || scale == -1) {
            return 50.0f;
        }
        // Level over scale as a percentage; for example level 45 of scale 50 gives 90.0.
        return ((float)level / (float)scale) * 100.0f;
    }

    // Sets background and master parent, ensures a view ID, pushes request parameters, configures
    // the WebView, creates the six ORMMA controllers and exposes them to JavaScript, installs the
    // clients and close button, then collapses the height to zero and loads at once only when
    // showAdOnAttach was set.
    @SuppressLint({"RtlHardcoded", "SdCardPath"})
    protected void loadContent(Context context, Integer minSizeX,
                               Integer minSizeY, Integer sizeX, Integer sizeY, Integer defaultImage,
                               String secret, String placementId,
                               String latitude, String longitude, String ua,
                               Boolean isTestModeEnabled,
                               Hashtable<String, String> customParameters, String country,
                               String region, String city, String area, String zip,
                               String carrier, String income, Float dpi) throws Exception {
        String logString = "SDK version = 4.5.1; DeviceModel = " + Build.MODEL
                + "; DeviceOsVersion = " + Build.VERSION.RELEASE
                + "; PackageName = " + context.getPackageName();

        setBackgroundColor(bgColor);
        setMasterParent((ViewGroup) ((Activity) getContext()).getWindow().findViewById(android.R.id.content));

        // An ID is assigned only when none is set, because activity expansion passes getId() to
        // AdActivity to find this view.
        if (this.getId() == View.NO_ID) {
            this.setId(getUnusedViewId(context));
        }

        try {
            // debug output app package and app version
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            if (pinfo != null) {
                logString += "; versionName=" + pinfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(LOG_TAG, logString);

        // The device's ANDROID_ID setting is sent as the request's openUDID.
        String openUDID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Auto-collapse keeps the view invisible until onPageFinished shows it.
        if (isAutoCollapse)
            setVisibility(View.INVISIBLE);

        view = this;

        setSecret(secret);
        setPlacementId(placementId);
        setTest(isTestModeEnabled);

        // AUTO DETECTED PARAMETERS
        setLatitude(latitude);
        setLongitude(longitude);
        setMinWidth(minSizeX);
        setMinHeight(minSizeY);
        setMaxWidth(sizeX);
        setMaxHeight(sizeY);

        // USER OVERRIDES IN HTML
        setCountry(country);
        setRegion(region);
        setCity(city);
        setArea(area);
        setZip(zip);
        setCarrier(carrier);
        setIncome(income);

        setOpenUDID(openUDID);
        setSDKVersion("4.5.1");

        // Database and geolocation storage paths are built from this fixed package name rather
        // than the host application's.
        String packageName = "com.lanvirio.adview";

        // Passwords and form data are not stored, JavaScript is on for the mraid script, caching
        // is off so every load goes to the network, and DOM storage and databases are available to
        // creatives.
        WebSettings webSettings = this.getSettings();

        // Configure the webview
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabasePath("/data/data/" + packageName + "/databases");
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath("/data/data/" + packageName + "/databases");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        this.getContext().getSystemService(Context.WINDOW_SERVICE);

        // Each controller is bound to this view and the construction context. Objects added with
        // addJavascriptInterface become visible to page JavaScript from the next page load, so
        // they are registered before any ad page is loaded.
        mAssetController = new OrmmaAssetController(this, context);
        mDisplayController = new OrmmaDisplayController(this, context);
        mUtilityController = new OrmmaUtilityController(this, context);
        mLocationController = new OrmmaLocationController(this, context);
        mNetworkController = new OrmmaNetworkController(this, context);
        mSensorController = new OrmmaSensorController(this, context);


        this.addJavascriptInterface(mDisplayController,"ORMMADisplayControllerBridge");
        this.addJavascriptInterface(mUtilityController,"ORMMAUtilityControllerBridge");
        this.addJavascriptInterface(mLocationController,"ORMMALocationControllerBridge");
        this.addJavascriptInterface(mNetworkController, "ORMMANetworkControllerBridge");
        this.addJavascriptInterface(mSensorController, "ORMMASensorControllerBridge");
        this.addJavascriptInterface(mAssetController, "ORMMAAssetsControllerBridge");

        // The WebViewClient routes navigation and page-finish handling; the chrome client turns
        // JavaScript dialogs into native UI.
        setWebViewClient(new AdWebViewClient(getContext()));
        setWebChromeClient(mWebChromeClient);

        // set custom parameters
        if (customParameters != null) {
            adserverRequest.setCustomParameters(customParameters);
        }

        // Adds the hidden close button inside this WebView, sized to the whole view;
        // setupCloseButton reveals it later.
        addCloseButton(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Height 0 keeps the view collapsed until setResult applies a height from the ad config;
        // this call also records MATCH_PARENT and 0 in lastX and lastY.
        setInitialHeightToZero(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // doUpdateAfterRetrieve comes from the showAdOnAttach attribute; null counts as false.
        if (doUpdateAfterRetrieve != null && doUpdateAfterRetrieve) {
            update();
        }
    }

    private void setInitialHeightToZero(ViewGroup.LayoutParams layoutParams) {
        setLayoutParams(layoutParams);
        forceLayout();
    }

    // Sizes the button to 50 dp square (density 2.0 gives 100 by 100 pixels) and, unless the view
    // is resized, picks the close image for the screen density bucket. Densities without their own
    // case use the medium images with the low-density image as the third selector argument; below
    // API 9 nothing is changed.
    private void setScaledCloseButton(Button buttonClose) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int densityDpi = getResources().getDisplayMetrics().densityDpi;
            float density = getResources().getDisplayMetrics().density;

            buttonClose.setLayoutParams(new RelativeLayout.LayoutParams(
                    (int) (50 * density), (int) (50 * density)));
            // Are we in fact resized ?
            if (mViewState == AdViewCoreInterface.ViewState.RESIZED) {
                Log.w(LOG_TAG, "View state is RESIZED, dropping close button");
                return;
            }

            switch (densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    buttonClose.setBackgroundDrawable(InternalBrowser.GetSelector(getAdContext(),
                            ImageResources.b_close_ldpi,
                            ImageResources.b_close_ldpi,
                            ImageResources.b_close_ldpi));
                    return;
                case DisplayMetrics.DENSITY_MEDIUM:
                    buttonClose.setBackgroundDrawable(InternalBrowser.GetSelector(getAdContext(),
                            ImageResources.b_close_mdpi,
                            ImageResources.b_close_mdpi,
                            ImageResources.b_close_mdpi));
                    return;
                case DisplayMetrics.DENSITY_HIGH:
                    buttonClose.setBackgroundDrawable(InternalBrowser.GetSelector(getAdContext(),
                            ImageResources.b_close_hdpi,
                            ImageResources.b_close_hdpi,
                            ImageResources.b_close_hdpi));
                    return;
                case DisplayMetrics.DENSITY_XHIGH:
                    buttonClose.setBackgroundDrawable(InternalBrowser.GetSelector(getAdContext(),
                            ImageResources.b_close_xhdpi,
                            ImageResources.b_close_xhdpi,
                            ImageResources.b_close_xhdpi));
                    return;
                default:
                    break;
            }
            buttonClose.setBackgroundDrawable(InternalBrowser.GetSelector(getAdContext(),
                    ImageResources.b_close_mdpi,
                    ImageResources.b_close_mdpi,
                    ImageResources.b_close_ldpi));
        }
    }


    // The timer is created only when none exists, and StartTimer at this point schedules a reload
    // only if a refresh period above zero is set. The attach callback receives this view cast to
    // AdView.
    @Override
    protected void onAttachedToWindow() {

        if (reloadTimer == null) {
            reloadTimer = new Timer();
            StartTimer(getContext(), view);
        }
        super.onAttachedToWindow();

        if (onActivityHandler != null)
            onActivityHandler.onAttachedToActivity((AdView) this);

        if (this.getBackgroundColor() == 0) {
            this.invalidate();
        }
    }

    // A cancelled java.util.Timer refuses new tasks, so remove=false replaces it with a fresh one
    // for later scheduling, while remove=true leaves no timer and StartTimer does nothing until
    // update or a new attach creates one.
    private void stopTimer(boolean remove) {
        if (reloadTimer != null) {

            try {
                reloadTimer.cancel();
                reloadTimer = remove ? null : new Timer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Stops location updates, drops the timer, removes children, stops content loading and network
    // listeners, then notifies the activity handler and unregisters the configuration receiver,
    // ignoring the exception thrown when it is not registered.
    @Override
    protected void onDetachedFromWindow() {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }

        stopTimer(true);
        removeAllViews();
        if (contentManager != null)
            contentManager.stopLoadContent(this);

        if (mNetworkController != null) {
            mNetworkController.stopAllNetworkListeners();
        }

        super.onDetachedFromWindow();

        if (onActivityHandler != null)
            onActivityHandler.onDetachedFromActivity((AdView) this);

        if(orientationBroadcast != null){
            try {
                _context.unregisterReceiver(orientationBroadcast);
            } catch (IllegalArgumentException e) {
            }
        }

    }


    @Override
    protected void onSizeChanged(final int w, final int h, int ow, int oh) {
        Log.d(LOG_TAG, "onSizeChanged(" + w + ", " + h + ", " + ow + ", " + oh + ")");
        // Layout changes are posted rather than made inside onSizeChanged; in the expanded state
        // the view is forced to fill its parent and the new pixel size becomes the request size.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewState == AdViewCoreInterface.ViewState.EXPANDED) {
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    setLayoutParams(lp);
                    requestLayout();
                    if (adserverRequest != null) {
                        adserverRequest.sizeX = w;
                        adserverRequest.sizeY = h;
                    }
                }
            }
        });

        // Pixels are divided by density for the mraid sizeChange event; for example 1080 by 450
        // pixels at density 3.0 becomes width 360 and height 150.
        int wDpi = (int) (w / dpi);
        int hDpi = (int) (h / dpi);

        ormmaEvent("sizeChange", "{'width':" + wDpi + ",'height':" + hDpi + "}");

        super.onSizeChanged(w, h, ow, oh);
    }

    // On back: removes any player and its frame, finishes AdActivity when expanded there, hides
    // and blanks an interstitial and consumes the key, and consumes the key while expanded so
    // onKeyUp can close the ad.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (player != null) {
                player.removePlayer();
                isShowMediaPlayerFrame = false;

                if (mediaPlayerFrame != null) {
                    ViewGroup parent = (ViewGroup) mediaPlayerFrame.getParent();
                    if (parent != null) {
                        parent.removeView(mediaPlayerFrame);
                    }
                }
            }

            if (isExpandInActivity() && !isInterstitial() && mViewState.equals(AdViewCoreInterface.ViewState.EXPANDED)) {
                ((Activity) getAdContext()).finish();
            }

            if (isInterstitial()) {
                setVisibility(View.GONE);
                if (getAdExpandListener() != null)
                    getAdExpandListener().onClose();
                loadUrl("about:blank");
                return true;
            }
            if (mViewState == AdViewCoreInterface.ViewState.EXPANDED) {
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }


    // Maps EXPANDED, HIDDEN and RESIZED to their lowercase names and every other state to
    // "default", then fires the mraid state-change event; for example RESIZED injects
    // mraid.fireEvent(ORMMA_EVENT_STATE_CHANGE, "resized");.
    protected void onStateChange(AdViewCoreInterface.ViewState state) {
        String newState;
        switch (state) {
            case EXPANDED:
                newState = "expanded";
                break;
            case HIDDEN:
                newState = "hidden";
                break;
            case RESIZED:
                newState = "resized";
                break;
            default:
                newState = "default";
                break;
        }

        String script = String.format(
                "mraid.fireEvent(ORMMA_EVENT_STATE_CHANGE, \"%s\");", newState);
        injectJavaScript(script);

    }

    // Posted on the given view's handler: closeView(false), which injects no mraid.close(), and
    // the state event run on this instance, then the given view is rendered again with this
    // instance's lastResponse.
    private void closeRunnable(final AdViewCore view) {
        view.handler.post(new Runnable() {
            public void run() {
                closeView(false);

                triggerOnStateChange(mViewState);

                view.setResult(lastResponse, null, null);
            }
        });
    }


    // Back release while expanded closes through the parent when this is an expanded child,
    // otherwise through this view, and notifies the expand listener; the key is consumed in both
    // cases.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && mViewState == AdViewCoreInterface.ViewState.EXPANDED) {
            if (expandParent != null)
                closeRunnable(expandParent);
            else
                closeRunnable(this);

            if (getAdExpandListener() != null)
                getAdExpandListener().onClose();

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // Same state-to-word mapping as onStateChange; the internal transitions in closeView, the
    // handler and resizeMRaid2 use this one.
    private void triggerOnStateChange(AdViewCoreInterface.ViewState state) {
        String newState;
        switch (state) {
            case EXPANDED:
                newState = "expanded";
                break;
            case HIDDEN:
                newState = "hidden";
                break;
            case RESIZED:
                newState = "resized";
                break;
            default:
                newState = "default";
                break;
        }
        String script = String.format(
                "mraid.fireEvent(ORMMA_EVENT_STATE_CHANGE, \"%s\");", newState);
        injectJavaScript(script);

    }

    // Blanks the page and hides the view before checking the network, so a failed manual update
    // leaves nothing stale visible. Recreates the timer when detach removed it, so that StartTimer
    // can schedule the follow-up reload.
    public void update() {
        loadUrl("about:blank");
        setVisibility(View.GONE);

        if (!isInternetAvailable(getAdContext())) {
            Log.w(LOG_TAG, "No internet available skipping update");

            if (getOnAdDownload() != null) {
                getOnAdDownload().error(this,
                        "No internet connection available");
            }
            return;
        }

        if (reloadTimer == null) {
            reloadTimer = new Timer();
        }
        update(true);
    }

    // A manual update loads even when the view is off screen and marks the load as manual; an
    // automatic one loads only while the view is shown.
    private void update(boolean isManual) {
        if (isShown() || isManual) {
            if (isManual)
                IsManualUpdate = true;
            StartLoadContent(getAdContext(), this);
        }
    }

    public void useCloseButton() {
        closeButtonSetup = true;
    }

    // Runs after each page finish but does nothing unless useCloseButton armed it. The flag is
    // cleared first so repeated page-finish callbacks do not queue more reveals; the reveal waits
    // the AdView's close-button delay in seconds (3 gives 3000 ms), fades in over 500 ms on API 17
    // and later, and re-arms the flag.
    private void setupCloseButton() {
        if (!closeButtonSetup) {
            return;
        }

        // reset flag
        closeButtonSetup = false;


        Runnable closeButtonRunnable = new Runnable() {

            @Override
            public void run() {

                // fade the button in if possible
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    buttonClose.setVisibility(View.VISIBLE);
                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(buttonClose, "alpha", 0f, 1f);
                    fadeIn.setDuration(500);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(fadeIn);
                    animatorSet.start();
                }

                // fallback without animation
                else {
                    Log.d(LOG_TAG, "Close button animation target api 11");
                    buttonClose.setVisibility(View.VISIBLE);
                }

                // reset flag to be set up again if refreshed
                closeButtonSetup = true;
            }
        };

        // We check if we have the delay time set
        Integer delay = ((AdView) this).getShowCloseButtonTime();

        // if we have the delay specefied then we animate with that delay
        if (null != delay && delay > 0) {
            handler.postDelayed(closeButtonRunnable, delay * 1000L);
        } else {
            handler.post(closeButtonRunnable);
        }
    }


    // Cancels any pending reload first so only one is queued. Without auto-detected parameters it
    // retries about a second later; without a placement it just schedules the next refresh.
    // Otherwise it applies the visible-mode rule, shows the default image, fires begin, and asks
    // ContentManager for an ad unless the view is expanded.
    private void StartLoadContent(Context context, WebView view) {
        if (reloadTask != null) {
            reloadTask.cancel();
            reloadTask = null;
        }

        if (contentManager.getAutoDetectParameters().equals("")) {
            IsManualUpdate = true;
            StartTimer(context, view);
            return;
        }

        mDisplayController.setDefaultOrientationProperties();

        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        // isShownView is captured before the manual flag is cleared, so a manual update counts as
        // shown for VISIBLE_MODE_CASE2.
        boolean isShownView = view.isShown() || IsManualUpdate;
        IsManualUpdate = false;

        // Because the manual flag is already cleared, this StartTimer waits the normal refresh
        // period rather than the short manual delay.
        if (getPlacementId() == null) {
            StartTimer(context, view);
            return;
        }

        boolean isRequestAd = false;

        if (visibleMode == null) {
            visibleMode = AdViewCore.VISIBLE_MODE_CASE3;
        }

        switch (visibleMode) {
            case AdViewCore.VISIBLE_MODE_CASE2:
                isRequestAd = isShownView;
                break;

            case AdViewCore.VISIBLE_MODE_CASE1:
                isRequestAd = true;
                break;

            case AdViewCore.VISIBLE_MODE_CASE3:
                isRequestAd = true;
                break;

            default:
                isRequestAd = true;
                break;
        }

        // The default image is applied only when the view has no background yet, and the change is
        // posted to the handler thread.
        if (defaultImageResource != null && this.getBackground() == null) {
            try {
                handler.post(new SetBackgroundResourceAction(view, defaultImageResource));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The interceptor adds rescheduling around the application's OnAdDownload; an exception
        // while starting the request is reported through its error method, which calls StartTimer.
        InterceptOnAdDownload interceptOnAdDownload = new InterceptOnAdDownload(context, view);
        interceptOnAdDownload.begin(this);

        if (isRequestAd) {
            // if the add is currently not in expanded state make the ad call.
            try {
                // No request is made while expanded, so the expanded creative is not replaced; for
                // a resized view only the state flag is set back to DEFAULT before the request.
                if (mViewState != AdViewCoreInterface.ViewState.EXPANDED && adserverRequest != null) {
                    if (mViewState == AdViewCoreInterface.ViewState.RESIZED) {
                        mViewState = AdViewCoreInterface.ViewState.DEFAULT;
                    }
                    // lastRequest keeps the request URL for GetLastRequest; RequestCounter only
                    // numbers log lines.
                    lastRequest = adserverRequest.getUrl();
                    RequestCounter++;

                    contentManager.startLoadContent(this, adserverRequest);
                }
            } catch (Exception e) {
                interceptOnAdDownload.error(this, e.getMessage());
            }
        }
    }

    // Posts the change so callers on the timer or bridge threads do not touch the view directly.
    public void setAdVisibility(final int visibility) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(visibility);
            }
        });
    }

    public void setInjectionHeaderCode(String value) {
        injectionHeaderCode = value;
    }

    // The default header removes body margins and padding and centres the content with WebKit box
    // properties.
    public String getInjectionHeaderCode() {
        if (injectionHeaderCode != null)
            return injectionHeaderCode;
        return "<style>body{margin: 0px; padding: 0px; -webkit-box-pack:center;-webkit-box-align:center;}</style>";
    }

    // Builds a full HTML page: head markup, the mraid script inlined, then the creative in the
    // body unless headerOnly is set or body is null. If the script is not loaded yet, init blocks
    // to load it first.
    private String setupViewport(boolean headerOnly, String body){
        if(mraidjs == null || mraidjs == ""){
            init();
        }

        StringBuffer data = new StringBuffer("<html><head>");

        data.append(getInjectionHeaderCode());
        data.append("<script type=\"application/javascript\">");
        data.append(mraidjs);
        data.append("</script>");
        data.append("</head><body>");
        if(!headerOnly && body != null){
            data.append(body);
        }
        data.append("</body></html>");

        return data.toString();
    }

    // Applies an overlay config: alignment, position and pixel size go to AdView (320 by 50 dp at
    // density 2.0 gives 640 by 100 pixels). A close section arms the close button; close type sdk
    // delays it by the rounded delay in seconds and type auto schedules autoCloseTask after
    // getAutoCloseTime seconds. A null config changes nothing.
    public void setAdOverlayConfigResult(AdServerResponse.AdConfig config) {
        if (config == null) {
            return;
        }

        // Handle ad overlay config
        final AdServerResponse.AdSize sizeConfig = config.getSize();
        AdServerResponse.AdCloseType close = config.getClose();
        final String alignment = config.getAlignment();
        final String position = config.getPosition();

        ((AdView) this).setOverlayAlignment(alignment);
        ((AdView) this).setOverlayPosition(position);

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A missing or zero scale counts as 1.
        float scaleMultiplier = (sizeConfig.scale == null || sizeConfig.scale == 0) ? 1.0f : sizeConfig.scale;
        Float[] viewSizes = new Float[2];
        getWebViewFrameScale(sizeConfig, scaleMultiplier, viewSizes);

        ((AdView) this).setOverlayWidth(sizeConfig.getWidth() * dpi);
        ((AdView) this).setOverlayHeight(sizeConfig.getHeight() * dpi);

        Log.d(LOG_TAG, "Overlay calculated width/height = "+sizeConfig.getWidth() * dpi + "/"+ sizeConfig.getHeight() * dpi);

        if (close != null) {
            useCloseButton();

            // Below API 17 an extra close button sized to the overlay is added directly.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
                addCloseButton(this, (int) (sizeConfig.getWidth() * dpi), (int) (sizeConfig.getHeight() * dpi));
            }

            Log.w(LOG_TAG, "Setting up auto close: " + close.getType());
            if (close.getType().equalsIgnoreCase("sdk")) {
                ((AdView) this).setShowCloseButtonTime(Math.round(close.getDelay()));
            } else if (close.getType().equalsIgnoreCase("auto")) {
                // Seconds to milliseconds; for example 15 becomes 15000.
                Long autoCloseTime = close.getAutoCloseTime() * 1000L;
                Log.w(LOG_TAG, "Auto close delay: " + autoCloseTime);
                handler.postDelayed(autoCloseTask, autoCloseTime);
            }
        }

    }

    // Scales the banner so its height matches the screen height; the factor is the larger of the
    // two heights divided by the smaller, so it is at least 1. If the scaled width then exceeds
    // the screen, width is set to the screen and height shrinks in proportion. Example: 320 by 50
    // on a 1080 by 1920 screen gives scale 38.4 and width 12288, too wide, so viewSizes become
    // 1080 by 168.75 and 38.4 is returned. It also refreshes the metrics field.
    private Float getWebViewFrameScale(AdServerResponse.AdSize size, float scaleMultiplier, Float[] viewSizes ) {
        Float scale = 1.0f;
        ((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Float bannerWidth = size.width * scaleMultiplier;
        Float bannerHeight = size.height * scaleMultiplier;
        Float deviceWidth = new Float(metrics.widthPixels);
        Float deviceHeight = new Float(metrics.heightPixels);

        Float scaledBannerHeight = 1.0f;
        // calculate scale
        if (bannerHeight < deviceHeight) {
            scale = deviceHeight / bannerHeight;
        } else {
            scale = bannerHeight / deviceHeight;
        }

        // apply new scale
        scaledBannerHeight = bannerHeight * scale;



        if ((bannerWidth * scale) <= deviceWidth) {
            viewSizes[1] = scaledBannerHeight;
            viewSizes[0] = bannerWidth * scale;
        } else {
            bannerWidth = bannerWidth * scale; // new width

            Float scaleForHeight = deviceWidth / bannerWidth;
            viewSizes[1] = scaledBannerHeight * scaleForHeight;
            viewSizes[0] = deviceWidth;

        }

        return round(scale); // rounded to one decimal place
    }

    // Formats with one decimal using the English locale so the separator is a dot that
    // Float.parseFloat accepts; for example 38.44 gives 38.4.
    private static Float round(float number) {
        return Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", number));
    }


    // Stores the response, then takes one of three routes: an error reschedules and shows the
    // previous ad, the default image, a collapsed view or an empty mraid page; a body flagged as
    // invalid, or carrying an external campaign, is handed off without rendering; anything else is
    // wrapped by setupViewport and loaded on the handler thread. Null or empty data counts as no
    // ad.
    public void setResult(String data, String error, final AdServerResponse.AdConfig config) {
        lastResponse = data;
        if (error != null) {
            Log.e(LOG_TAG, "requestGet result[" + RequestCounter + "][ERROR] "
                    + error);
            if (adDownload != null)
                adDownload.error(this, error);

            StartTimer(getContext(), view);

            // With isShowPreviousAdOnError and stored content the current ad stays and only the
            // retry is scheduled.
            if (mContent != null && !mContent.equals("") && isShowPreviousAdOnError)
                return;

            if (defaultImageResource != null) {
                try {
                    handler.post(new SetBackgroundResourceAction(view, defaultImageResource));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (isAutoCollapse) {
                setAdVisibility(View.INVISIBLE);
            } else { // Fail gracefully
                // Without a default image or auto-collapse, a page with the mraid script and an
                // empty body replaces the creative.
                data = setupViewport(false, null);
                loadWebViewContent(null, data, null);
            }
            return;
        }

        Context context = this.getAdContext();

        try {
            if (data != null && data.length() > 0) {
                // The markers are matched on a lowercase copy, so "Invalid Params" also counts.
                String dataToLowercase = data.toLowerCase(Locale.getDefault());
                if (dataToLowercase.contains("invalid params")||dataToLowercase.contains("error: -1")) {
                    InterstitialClose();
                    StartTimer(getContext(), view);
                    if (adDownload != null)
                        adDownload.error(this, "invalid params");
                } else {
                    // An external campaign block carries type, campaign_id, track_url and
                    // external_params tags, scraped without regard to case.
                    String externalCampaignData = Utils.scrapeIgnoreCase(data,
                            "<external_campaign", "</external_campaign>");
                    String dataOut;

                    if (externalCampaignData != null && externalCampaignData.length() > 0) {
                        String type = Utils.scrapeIgnoreCase(externalCampaignData, "<type>", "</type>");
                        campaignId = Utils.scrapeIgnoreCase(externalCampaignData,
                                "<campaign_id>", "</campaign_id>");
                        String trackUrl = Utils.scrapeIgnoreCase(externalCampaignData, "<track_url>", "</track_url>");
                        String externalParams = Utils.scrapeIgnoreCase(externalCampaignData, "<external_params>", "</external_params>");

                        if (onThirdPartyRequest != null) {
                            Log.d(LOG_TAG, "onThirdPartyRequest != null");
                            try {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("type", type);
                                params.put("campaignId", campaignId);
                                params.put("trackUrl", trackUrl);
                                // Each parameter is expected as <param name="key">value</param>:
                                // splitting on </param> and then on "> leaves the name between the
                                // first pair of quotes. For example <param name="slot">42</param>
                                // adds slot→42, and a parameter with no text gets an empty value.
                                // Any parse failure is caught and the event is then not delivered.
                                String[] args = externalParams.split("</param>");

                                for (int x = 0; x < args.length; x++) {
                                    String[] vals = args[x].split("\">");

                                    String val = (vals.length > 1 ? vals[1] : "");
                                    String arg = vals[0].split("\"")[1];
                                    params.put(arg, val);
                                }
                                onThirdPartyRequest.event((AdView) this, params);

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            StartTimer(context, view);
                        } else {
                            // Without a third-party handler the campaign gets one immediate
                            // re-request per ID, then waits for the timer.
                            RestartExcampaigns(campaignId, context, view);
                        }
                    } else {
                        // Wrap the incoming response in a page with the
                        // mraid javascript injected inline
                        dataOut = setupViewport(false, data);


                        // Rendering runs on the handler thread: the ad type falls back to AdView's
                        // own type, and overlay or interstitial presentation is set up before the
                        // page is loaded.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final String baseURL;
                                String activeAdType = getAdtype();
                                if(activeAdType == null){
                                    activeAdType = ((AdView)AdViewCore.this).getMadsAdType();
                                }
                                // webViewBaseURL takes precedence over the ad server URL as the
                                // page base.
                                if (webViewBaseURL == null)
                                    baseURL = getAdserverURL();
                                else
                                    baseURL = webViewBaseURL;
                                if(activeAdType.equalsIgnoreCase(TYPE_AD_VIEW_OVERLAY)) {
                                    injectOverlayView();
                                }else if(activeAdType.equalsIgnoreCase(TYPE_AD_VIEW_INTERSTITIAL)){
                                    ((AdView)AdViewCore.this).showInterstitial();
                                }

                                // only set the height if the adview is attached to a container and is not interstitial
                                if (config != null && view.getParent() != null
                                        && !activeAdType.equalsIgnoreCase(TYPE_AD_VIEW_INTERSTITIAL)
                                        && config.getSize() != null && config.getSize().getHeight() != null
                                        && config.getSize().getScale() != null) {
                                    // The server height is in dp; for example 50 at density 3.0
                                    // sets 150 pixels. It is applied only when the view has a
                                    // parent, is not interstitial, and the config has size, height
                                    // and scale.
                                    ViewGroup.LayoutParams lp = getLayoutParams();
                                    lp.height = (int) (config.getSize().getHeight().intValue() * getResources().getDisplayMetrics().density);
                                    initialOrientation = getResources().getConfiguration().orientation;
                                    Log.i(LOG_TAG, "Layout received height of: " + lp.height);
                                    setLayoutParams(lp);

                                    // The config is kept so calculatePredefinedScaledWebViewState
                                    // and later orientation changes can derive both orientation
                                    // heights from it.
                                    AdViewCore.this.config = config;

                                    calculatePredefinedScaledWebViewState();
                                }

                                // The page load is posted 100 ms later, after the layout, overlay
                                // and interstitial changes above have been queued.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(LOG_TAG, "postDelayed loadDataWithBaseURL()");
                                        loadDataWithBaseURL(baseURL, dataOut,
                                                "text/html", "UTF-8", null);
                                    }
                                }, 100);

                                // end is reported when the load is scheduled, not when the page
                                // has finished.
                                if (adDownload != null) {
                                    adDownload.end(AdViewCore.this);
                                }

                                // request a layout pass so a reloaded ad shows up on screen
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestLayout();
                                        setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });

                        // Scheduling happens on the calling thread right after posting, before the
                        // page is rendered.
                        StartTimer(context, view);
                    }
                }
            } else {
                // Null or empty data is treated as no ad: the interstitial hook runs and an error
                // is reported.
                InterstitialClose();
                if (adDownload != null) {
                    adDownload.error(this,
                            "empty server response (no ads)");
                }

                StartTimer(context, view);
            }
        } catch (Exception e) {
            // Any exception in the success path is printed and the next reload is still scheduled.
            e.printStackTrace();
            StartTimer(context, view);
        }
    }

    // Does nothing when the timer was removed on detach. A pending task is cancelled so only one
    // reload waits. A manual update retries after 1000 ms while auto-detected parameters are still
    // absent and after 100 ms otherwise; an automatic one waits the refresh period (30000 reloads
    // after 30 seconds), so a null or zero period means no automatic refresh. Scheduling on a
    // cancelled timer throws IllegalStateException, which is caught and printed.
    private void StartTimer(Context context, WebView view) {
        try {
            if (reloadTimer == null)
                return;

            if (reloadTask != null) {
                reloadTask.cancel();
                reloadTask = null;
            }

            ReloadTask newReloadTask = new ReloadTask(context, view);
            if (IsManualUpdate) {
                // check if we need to collect data
                if (contentManager.getAutoDetectParameters().equals("")) {
                    reloadTimer.schedule(newReloadTask, 1000);
                    reloadTask = newReloadTask;
                    return;
                } else {
                    reloadTimer.schedule(newReloadTask, 100);
                    reloadTask = newReloadTask;
                    return;
                }
            } else {
                if (adReloadPeriod != null && adReloadPeriod >= 0
                        && adReloadPeriod > 0) {
                    reloadTimer.schedule(newReloadTask, adReloadPeriod);
                }
            }
            // The new task is remembered even when it was not scheduled, so a later cancel applies
            // to it; cancelling an unscheduled TimerTask only marks it cancelled.
            reloadTask = newReloadTask;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Overridable hook that does nothing here; it runs when a response is flagged invalid, when a
    // response is empty, and when an interstitial is hidden.
    protected void InterstitialClose() {
    }

    // The first time a campaign ID is seen it is recorded and update(false) re-requests at once,
    // but only if the view is shown; a repeated ID waits for the timer. A null ID is tracked like
    // any other.
    private void RestartExcampaigns(String campaignId, Context context,
                                    WebView view) {
        if (excampaigns.contains(campaignId)) {
            StartTimer(context, view);
        } else {
            excampaigns.add(campaignId);
            update(false);
        }
    }


    // Posts the load so it runs on the handler thread, with webViewBaseURL as the page base.
    private void loadWebViewContent(String baseUrl, final String data, final String historyUrl) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "handler post loadWebViewContent()");
                view.loadDataWithBaseURL(webViewBaseURL, data,
                        "text/html", "UTF-8", historyUrl);
            }
        });
    }

    // Wraps the application's OnAdDownload so that end and error also keep the refresh cycle
    // going.
    private class InterceptOnAdDownload implements OnAdDownload {
        private Context context;
        private WebView view;
        String          campaignId = null;

        public InterceptOnAdDownload(Context context, WebView view) {
            this.context = context;
            this.view = view;
        }

        @Override
        public void begin(AdViewCore sender) {
            if (adDownload != null) {
                adDownload.begin(sender);
            }
        }

        /**
         * Clears the previous creative by loading an empty string, forwards end to the
         * application, then schedules the next reload.
         */
        @Override
        public void end(AdViewCore sender) {
            // Clear data from previous

            loadWebViewContent(null, "", null);

            if (adDownload != null) {
                adDownload.end(sender);
            }

            StartTimer(context, view);
        }

        /**
         * With a campaign ID the failure goes to the campaign retry logic instead of the
         * application; otherwise it is reported and a reload scheduled.
         */
        @Override
        public void error(AdViewCore sender, String error) {
            if (campaignId != null) {
                RestartExcampaigns(campaignId, context, view);
            } else {
                if (adDownload != null) {
                    adDownload.error(sender, error);
                }
                StartTimer(context, view);
            }
        }

        /**
         * A missing ad is only reported; no reload is scheduled here.
         */
        @Override
        public void noad(AdViewCore sender) {
            Log.w(LOG_TAG, "Server didn't return ad");
            if (adDownload != null) {
                adDownload.noad(sender);
            }
        }
    }

    // Replaces the creative with a native VideoView: it copies the WebView's layout params, loops
    // by seeking to 0 and restarting on completion, and logs playback errors. Returning true from
    // the error listener marks the error handled, so the default error dialog and completion
    // callback are skipped. With a click URL both a click and a touch-down open it, the touch
    // listener returning false so the click still fires; openUrlInExternalBrowser drops a second
    // request while the first is being resolved. After start, the WebView's HTML is cleared.
    protected class SetupVideoAction implements Runnable {
        private Context context;
        private WebView view;
        private String  url;
        private String  clickUrl;

        public SetupVideoAction(Context context, WebView view, String url,
                                String clickUrl) {
            this.context = context;
            this.view = view;
            this.url = url;
            this.clickUrl = clickUrl;
        }

        @SuppressLint("NewApi")
        public void run() {
            try {
                if (url != null && url.length() > 0) {
                    // Android VideoView
                    // + setup onclick listeners
                    VideoView videoView = new VideoView(context);

                    videoView.setLayoutParams(view.getLayoutParams());

                    videoView.setMediaController(new MediaController(context));
                    Uri video = Uri.parse(url);
                    videoView.setVideoURI(video);
                    videoView
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                public void onCompletion(MediaPlayer mp) {
                                    try {
                                        mp.seekTo(0);
                                        mp.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    videoView
                            .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                public boolean onError(MediaPlayer mp,
                                                       int what, int extra) {
                                    Log.e(LOG_TAG, "Video playback error: what="
                                            + String.valueOf(what) + ";extra="
                                            + String.valueOf(extra));
                                    return true;
                                }
                            });
                    if (clickUrl != null && clickUrl.length() > 0) {
                        videoView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openUrlInExternalBrowser(context, clickUrl);
                            }
                        });
                        videoView.setOnTouchListener(new OnTouchListener() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    openUrlInExternalBrowser(context, clickUrl);
                                }
                                return false;
                            }
                        });

                    }

                    view.addView(videoView);

                    videoView.start();
                    // clear data in WebView
                    view.loadDataWithBaseURL(webViewBaseURL, "", "text/html",
                            "UTF-8", null);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Problem with video playback", e);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int[] loc = new int[2];
        this.getLocationOnScreen(loc);
    }

    // Handles navigation, page completion, request interception and load errors for the ad page.
    private class AdWebViewClient extends WebViewClient {

        private String resourceDataString;

        public AdWebViewClient(Context context) {

        }

        /**
         * Every navigation the page starts is handed to the system as an ACTION_VIEW intent and
         * the WebView does not follow it itself, since true is returned. This path bypasses the
         * internal browser and the should-open listener; a URL no app can handle is only logged.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            try {
                getAdContext().startActivity(i);
            } catch(Exception e){
                Log.e(LOG_TAG, "UNSUPPORTED Uri in creative: "+url+" Can't display ad");
            }

            return true;
        }

        /**
         * Injects pending script and marks mraid ready through this view's onPageFinished, then
         * runs the close-button reveal and, with auto-collapse, makes the view visible.
         */
        public void onPageFinished(WebView view, String url) {

            ((AdViewCore)view).onPageFinished();

            // We have finished creating the webview
            setupCloseButton();
            if (isAutoCollapse)
                setAdVisibility(View.VISIBLE);
        }

        /**
         * Only on API 14 and 15: resources whose extension maps to a non-CSS, non-image MIME type
         * (unknown extensions count as CSS) are fetched again with HttpClient and the controls
         * attribute is stripped from video tags, for example <video src="a.mp4" controls> becomes
         * <video src="a.mp4" >. Other API levels, CSS, images, non-200 replies and I/O or URI
         * errors use the default handling.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url == null) return null;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                try {
                    String mimeType = "text/css"; // Our default return value

                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    if (mimeTypeMap.hasExtension(mimeTypeMap.getFileExtensionFromUrl(url))) {
                        mimeType = mimeTypeMap.getMimeTypeFromExtension(mimeTypeMap.getFileExtensionFromUrl(url));
                    }

                    if (mimeType.equalsIgnoreCase("text/css")||mimeType.startsWith("image/")) {
                        Log.d(LOG_TAG, "Skipping mime type: " + mimeType);
                        return super.shouldInterceptRequest(view,url);
                    }

                    Log.d(LOG_TAG, "Custom processing Mime-Type: " + mimeType);

                    // Rebuilding through the multi-argument URI constructor percent-encodes
                    // characters that are illegal in a URI, such as a space becoming %20.
                    URL fixedUrl = new URL(url);
                    URI uri = new URI(fixedUrl.getProtocol(), fixedUrl.getUserInfo(), fixedUrl.getHost(), fixedUrl.getPort(), fixedUrl.getPath(), fixedUrl.getQuery(), fixedUrl.getRef());
                    url = uri.toURL().toString();
                    // HTTPClient: match incoming response to type
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(new HttpGet(url));
                    StatusLine statusLine = response.getStatusLine();

                    // Pass-through if we didn't see a successful status code
                    if (statusLine.getStatusCode() != HttpURLConnection.HTTP_OK)
                        return super.shouldInterceptRequest(view,url);

                    HttpEntity entity = response.getEntity();

                    resourceDataString = EntityUtils.toString(entity, "UTF-8");

                    if (resourceDataString != null) {
                        // strip the controls attribute from video tags
                        String parsedString = resourceDataString.replaceAll("(<video(.*?[^>]))controls(=.*)?(.*>)", "$1$4");

                        if (resourceDataString.length() == parsedString.length()) {

                            ByteArrayInputStream byteStream = new ByteArrayInputStream(resourceDataString.getBytes());
                            return new WebResourceResponse(mimeType, "UTF-8", byteStream);
                        }
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(parsedString.getBytes());
                        return new WebResourceResponse(mimeType, "UTF-8", byteStream);
                    } else {
                        response.getEntity().getContent().close();
                        return null;
                    }

                } catch (IOException | URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Forwards the WebView's error description to the application's error callback, with the
         * view cast to AdView.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (adDownload != null) {
                adDownload.error((AdView)view, description);
            }
        }
    }

    // alert shows a toast and confirms at once so the script continues; confirm and prompt open
    // dialogs whose buttons complete the JavaScript result; geolocation requests are denied.
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        // js alert
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            result.confirm();
            Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
            return true;
        }

        // js confirm
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            new AlertDialog.Builder(
                    AdViewCore.this.getAdContext())
                    .setTitle("Confirm")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.cancel();
                                }
                            }).create().show();
            return true;
        }

        // js prompt
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, final JsPromptResult result) {
            final EditText userInput = new EditText(AdViewCore.this.getAdContext());
            new AlertDialog.Builder(AdViewCore.this.getAdContext())
                    .setTitle("Prompt").setView(userInput)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.confirm(userInput.getText().toString());
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.cancel();
                                }
                            }).create().show();
            return true;
        }

        // geolocation
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Denies the origin without retaining the decision, so the page is asked again on its
            // next request.
            callback.invoke(origin, false, false);

        }
    };

    // Runs StartLoadContent on the Timer's background thread when a scheduled reload fires.
    private class ReloadTask extends TimerTask {

        private Context context;
        private WebView view;

        public ReloadTask(Context context, WebView view) {
            this.context = context;
            this.view = view;
        }

        public void run() {
            StartLoadContent(context, view);
        }

    }

    // Posted to the handler thread to set the default image as the view's background; a null
    // resource is skipped and exceptions are printed.
    private class SetBackgroundResourceAction implements Runnable {

        private WebView view;
        private Integer backgroundResource;

        public SetBackgroundResourceAction(WebView view, Integer backgroundResource) {
            this.view = view;
            this.backgroundResource = backgroundResource;
        }

        public void run() {
            try {
                if (backgroundResource != null) {
                    view.setBackgroundResource(backgroundResource);
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Resolves and opens a URL off the main thread, because the redirect lookup does network I/O,
    // which Android refuses on the main thread.
    private class OpenUrlThread extends Thread {
        AdViewCore ad;
        Context    context;
        String     url;

        public OpenUrlThread(Context context, AdViewCore ad, String url) {
            this.ad = ad;
            this.context = context;
            this.url = url;
        }

        public void run() {
            ad._openUrlInExternalBrowser(context, url);
        }
    }

    private OpenUrlThread openUrlThread;

    // Allows one resolution thread at a time: a new thread starts when none exists or the last one
    // has terminated, and a request arriving while one is running is dropped. A null URL is
    // ignored.
    private void openUrlInExternalBrowser(Context context, String url) {
        if (url == null)
            return;

        if (openUrlThread == null
                || openUrlThread.getState().equals(Thread.State.TERMINATED)) {
            openUrlThread = new OpenUrlThread(getContext(), this, url);
            openUrlThread.start();
        } else if (openUrlThread.getState().equals(Thread.State.NEW)) {
            openUrlThread.start();
        }
    }

    // Replaces only the ad context; getContext still returns the WebView's construction context.
    @Override
    public void setContext(Context context){
        _context = context;
    }

    // Whether http and https links open in the in-app InternalBrowser; other schemes, or false,
    // use an ACTION_VIEW intent.
    private boolean internalBrowser = true;



    // Follows redirects by hand until the URL stops changing, asks the should-open listener, then
    // shows http and https links in InternalBrowser with the URL as given to this method, or
    // starts ACTION_VIEW with the resolved URL.
    private void _openUrlInExternalBrowser(final Context context, final String url) {
        // Starting from null makes the loop run at least once. HttpURLConnection follows
        // same-protocol redirects itself, so Location is mostly seen across protocols; without it
        // the final connection URL is used. For example an http URL redirecting to an https one
        // yields the https URL, and the next pass, finding no Location, yields it again and ends
        // the loop. An error sets the URL back to the previous one, which also ends it.
        String urlInLoop = null;
        String urlToTrack = url;
        // follow redirects until the url stops changing
        while (!urlToTrack.equals(urlInLoop)) {
            urlInLoop = urlToTrack;
            try {

                URL connectURL = new URL(urlToTrack);
                HttpURLConnection conn = (HttpURLConnection) connectURL
                        .openConnection();
                urlToTrack = conn.getHeaderField("Location");
                if (urlToTrack == null)
                    urlToTrack = conn.getURL().toString();
                conn.disconnect();

            } catch (Exception e) {
                urlToTrack = urlInLoop;
            }
        }


        Uri uri = Uri.parse(urlToTrack);

        // Run a validation if we may open the url
        boolean open = true;
        // A listener returning false cancels opening the link.
        if (getShouldOpenUrlListener() != null) {
            open = getShouldOpenUrlListener().shouldOpenUrlListener();
        }
        if (!open) {
            return;
        }

        if (internalBrowser && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        new InternalBrowser(context, url).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse(urlToTrack));
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Scheduled by auto-close overlay configs; it closes with mraid.close() injected, and
    // closeView from the default state removes it from the handler queue.
    private Runnable autoCloseTask = new Runnable() {
        @Override
        public void run() {
            closeView(true);
        }
    };

    // True when there is an active network that reports itself available.
    private boolean isInternetAvailable(Context context) {
        boolean result = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            result = true;
        }

        return result;
    }

    // Shared by every instance; incremented per ad request and used in log output.
    static int RequestCounter = 0;
    protected AdServerRequest adserverRequest;

    // Returns null for absent or unparsable text.
    private Float getFloatParameter(String stringValue) {
        if (stringValue != null) {
            try {
                return Float.parseFloat(stringValue);
            } catch (Exception e) {
            }
        }
        return null;
    }

    // Long.decode accepts decimal, hex (0x1F or #1F) and octal with a leading 0, so "010" gives 8;
    // the long is then cast to int, and absent or unparsable text gives null.
    private Integer getIntParameter(String stringValue) {
        if (stringValue != null) {
            try {
                return (int) Long.decode(stringValue).longValue();
            } catch (Exception e) {
            }
        }
        return null;
    }

    // Only "true" in any letter case is true; other text is false and absent text is null.
    private static Boolean getBooleanParameter(String stringValue) {
        if (stringValue != null) {
            return Boolean.parseBoolean(stringValue);
        }
        return null;
    }


    // Posts loadUrl("javascript:...") so it can be called from any thread; scripts run in the
    // order they were posted.
    public void injectJavaScript(final String str) {
        try{
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:" + str);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    // Lowercase name of the current state, for example "resized".
    public String getState() {
        return mViewState.toString().toLowerCase(Locale.getDefault());
    }

    public AdViewCoreInterface.ViewState getViewState() {
        return mViewState;
    }

    // Stacked resizes unwind first: while resizeStack has entries and the view is not expanded,
    // one close pops the newest saved size and resizes back to it. Otherwise it optionally injects
    // mraid.close(), moves the ad back to its original parent, empties and removes the resize or
    // expanded frame, returns to the previous state, restores the saved size, tidies the close
    // button when closing from default, and restarts the refresh timer. It returns true in every
    // case.
    private boolean closeView(final boolean inject) {
        Log.d(LOG_TAG, "closeView(boolean inject)");


        ViewGroup.LayoutParams lp = getLayoutParams();

        final ViewState saveState = mViewState;

        if (!resizeStack.isEmpty() && !mViewState.equals(ViewState.EXPANDED)) {
            Log.d(LOG_TAG, "Calling close on stacked resize");
            // Example: from default, resizing to A saves the original size without stacking, and
            // resizing to B pushes A's size; the first close returns to A still RESIZED, and the
            // second close finds the stack empty and restores the original layout and DEFAULT.
            final MRaid2ResizeConfig oldSize = resizeStack.poll();
            resizeMRaid2(oldSize.getWidth(), oldSize.getHeight(), oldSize.getOffsetX(), oldSize.getOffsetY(),
                    oldSize.isAllowOffscreen(), oldSize.getCustomClosePosition(), true);
            OnResizeListener resizeListener = getOnResizeListener();
            if (resizeListener != null)
                resizeListener.onResizeUnResize();
            return true;
        }

        // Only autoCloseTask passes true; the script goes to the parent when this is an expanded
        // child.
        if (inject) {
            if (expandParent != null)
                expandParent.injectJavaScript("mraid.close();");
            else
                injectJavaScript("mraid.close();");
        }

        // The frame to tear down depends on the state at the time of the call: the shared expanded
        // frame when expanded, otherwise the resize frame.
        ViewGroup actionFrame = mViewState.equals(ViewState.EXPANDED) ? mExpandedFrame : mResizeFrame;

        // The resize parent is preferred over the expansion parent, and each reference is cleared
        // after use.
        if (resizeParentView != null) {
            restoreAdToOriginalParent(actionFrame, resizeParentView);
            resizeParentView = null;
        } else if (parentView != null) {
            restoreAdToOriginalParent(actionFrame, parentView);
            parentView = null;
        }

        if (actionFrame != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                actionFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            actionFrame.removeAllViews();
            // closeExpanded checks mViewState for RESIZED, so it must run before the state is
            // reassigned. Expanding out of a resize has already removed the resize frame, so
            // closing that expansion goes to DEFAULT instead of back to RESIZED.
            closeExpanded(actionFrame);
            // on closing back to previous state
            mViewState = mViewState.equals(ViewState.EXPANDED) && previousViewState.equals(ViewState.RESIZED) ? ViewState.DEFAULT : previousViewState;

            OnResizeListener resizeListener = getOnResizeListener();

            triggerOnStateChange(mViewState);

            if (saveState.equals(ViewState.RESIZED) && resizeListener != null) {
                resizeListener.onResizeUnResize();
            }

        } else if (saveState.equals(ViewState.RESIZED)) {
            // A resized view without a frame returns to DEFAULT directly.
            mViewState = ViewState.DEFAULT;
            triggerOnStateChange(mViewState);
        }

        // The saved size is written into the current params in place; forceLayout below marks the
        // view for the next layout pass.
        if (lp != null) {
            lp.height = mOldHeight;
            lp.width  = mOldWidth;
        }

        if (saveState.equals(ViewState.DEFAULT)) {
            Log.d("ADVIEW CORE: ", "HIDING THE AD");
            ormmaEvent("hide", "");
            if(buttonClose != null) {
                buttonClose.setVisibility(View.INVISIBLE);
            }
            buttonClose = null; // if this isn't here old buttons still show
            closeButtonSetup = false; // needs to be true for new buttons to show up.
            handler.removeCallbacks(autoCloseTask);
        }

        forceLayout();

        // Restarts the refresh cycle that expand, resize and playback stopped.
        StartTimer(getContext(), view);
        return true;
    }

    // Removes the ad from the frame and from any other parent it still has, restores the saved
    // background, and adds it back to the original parent with the saved width and height.
    private void restoreAdToOriginalParent(ViewGroup actionFrame, ViewGroup originalParent) {
        actionFrame.removeView(view);
        view.setBackgroundColor(mOldExpandBackgroundColor);
        view.setBackgroundDrawable(mOldExpandBackground);
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        if (originalParent != null) {
            originalParent.addView(view, new LinearLayout.LayoutParams(mOldWidth, mOldHeight));
        }
    }

    // Runs view changes on the thread that constructed this view, so methods such as close, hide,
    // expand, resize and raiseError only post messages. Codes: 1000 resize, 1001 close, 1002 hide,
    // 1003 show, 1004 expand, 1007 video, 1008 audio, 1009 error; other codes are ignored.
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            ViewGroup.LayoutParams lp;
            switch (msg.what) {
                case 1001: // close
                    Log.d(LOG_TAG, "MESSAGE_CLOSE");
                    closeView(false);

                    break;

                case 1002: // hide
                    // Hiding is allowed only in the default state; otherwise an mraid error event
                    // is fired.
                    if (mViewState == AdViewCoreInterface.ViewState.DEFAULT) {
                        ormmaEvent("hide", "");
                        setVisibility(View.GONE);
                    } else {
                        ormmaEvent("error",
                                "Error: hide: Cannot hide an ad that is not in the default state.");
                    }
                    break;
                case 1003: // show
                    ormmaEvent("show", "");

                    setVisibility(View.VISIBLE);
                    break;
                case 1004: // expand
                    // Expansion is allowed from default or resized. The pre-change size and
                    // background are saved only from default, since in the resized state the
                    // current params hold the temporary resize size. A WRAP_CONTENT height is
                    // replaced by the measured height, for example 150 pixels, so closing restores
                    // a concrete value.
                    if (mViewState == AdViewCoreInterface.ViewState.DEFAULT || mViewState == AdViewCoreInterface.ViewState.RESIZED) {
                        // Stops automatic refresh while expanded; closeView restarts it.
                        stopTimer(false);

                        lp = getLayoutParams();
                        if (!mViewState.equals(AdViewCoreInterface.ViewState.RESIZED)) {
                            mOldHeight = lp.height;
                            mOldWidth = lp.width;
                            mOldExpandBackground = getBackground();
                            mOldExpandBackgroundColor = getBackgroundColor();
                            if (mOldHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                                Log.d(LOG_TAG, "Height set to wrap content, this could mean trouble");
                                mOldHeight = getHeight();
                            }
                        }
                        previousViewState = mViewState;
                        mViewState = AdViewCoreInterface.ViewState.EXPANDED;

                        triggerOnStateChange(mViewState);

                        // Dimensions, URL and properties come from the bundle filled by expand().
                        expandInUIThread(
                                (OrmmaController.Dimensions) data
                                        .getParcelable("expand_initial_dimensions"),
                                data.getString("expand_url"),
                                (OrmmaController.Properties) data.getParcelable("expand_properties"));

                        ormmaEvent("expand", "");
                    } else {
                        ormmaEvent("error",
                                "Error: expand: Cannot expand an ad that is not in the default state.");
                    }

                    break;
                // Legacy resize works only from the default state and uses the given width and
                // height directly as pixels, unlike resizeMRaid2, which multiplies dp by density;
                // missing bundle keys keep the current size. The params are changed in place and
                // requestLayout applies them.
                case 1000: // resize

                    //it has to keep the current layout, so it will need to save it...

                    if (mViewState == AdViewCoreInterface.ViewState.DEFAULT) {

                        Log.v("AdView API", "Resize");

                        stopTimer(false);
                        int x = lastX;
                        int y = lastY;

                        mViewState = AdViewCoreInterface.ViewState.RESIZED;

                        lp = getLayoutParams();
                        mOldHeight = lp.height;
                        mOldWidth = lp.width;
                        // The resize event is sent before the new size is applied.
                        ormmaEvent(
                                "resize", "mOldWidth=" + String.valueOf(mOldWidth) + ";OldHeight="
                                        + String.valueOf(mOldHeight) + ";width="
                                        + String.valueOf(lp.width) + ";height="
                                        + String.valueOf(lp.height));

                        lp.height = data.getInt("resize_height", lp.height);
                        lp.width = data.getInt("resize_width", lp.width);


                        requestLayout();

                        lastX = x;
                        lastY = y;

                        triggerOnStateChange(mViewState);

                    } else {
                        Log.e(LOG_TAG,
                                "ERROR: Error: resize: Cannot resize an ad that is not in the default state.");
                        ormmaEvent(
                                "error",
                                "Error: resize: Cannot resize an ad that is not in the default state.");
                    }

                    break;
                // Playback stops automatic refresh and hands the bundle to SetupOrmmaPlayer on the
                // handler queue.
                case 1007: // play video

                    stopTimer(false);

                    ormmaEvent("playvideo", "fulscreen=false");
                    handler.post(new SetupOrmmaPlayer(AdViewCore.this, data));

                    break;

                case 1008: // play audio
                    stopTimer(false);
                    ormmaEvent("playaudio", "");
                    handler.post(new SetupOrmmaAudioPlayer(AdViewCore.this, data));
                    break;

                case 1009: // error
                    // The error reaches both ormmaEvent and the page's
                    // window.ormmaview.fireErrorEvent, with the message and action inserted as
                    // string literals.
                    String strMsg = data.getString("message");
                    String action = data.getString("action");
                    String injection = "window.ormmaview.fireErrorEvent(\"" + strMsg + "\", \"" + action + "\")";

                    ormmaEvent("error", "msg=" + strMsg + ";action=" + action);
                    injectJavaScript(injection);
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    // Packages an error for the handler so it can be raised from any thread.
    public void raiseError(String strMsg, String action) {
        Message msg = handler.obtainMessage(1009);
        Bundle data = new Bundle();
        data.putString("message", strMsg);
        data.putString("action", action);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    // MRAID 2 resize with sizes in dp. The listener's start callback runs at once; the rest is
    // posted: the ad and its close-button container are detached, wrapped in a new AdContainer at
    // customClosePosition and added to masterParent at width×density by height×density pixels (300
    // by 250 at density 2.0 is 600 by 500). closeView passes dontStack true when it pops a saved
    // size, which then fires onResizeUnResize instead of onResizeFinished.
    @Override
    public void resizeMRaid2(final int width, final int height, final int offsetX, final int offsetY,
            final boolean allowOffscreen, final String customClosePosition, final boolean dontStack) {

        final AdView adView = (AdView) this;
        final OnResizeListener resizeListener = getOnResizeListener();
        if (resizeListener != null)
            resizeListener.onResizeStart();

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Remove adView from previous parent

                ViewGroup adParent = (ViewGroup) getParent();
                // Without a parent the resize stops here, and the listener receives no finished
                // callback.
                if (adParent == null) {
                    Log.e(LOG_TAG, "Couldn't get view parent of adview. resize failed");
                    return;
                }
                adParent.removeView(adView);

                if (getMasterParent() == null) {
                    setMasterParent((ViewGroup) ((Activity) getAdContext()).getWindow()
                            .findViewById(android.R.id.content));
                }

                // The close button's parent is the RelativeLayout created by addCloseButton; it is
                // detached so AdContainer can host it.
                RelativeLayout buttonCloseParent = (RelativeLayout)buttonClose.getParent();
                if (buttonCloseParent.getParent() != null) {
                    ((ViewGroup) buttonCloseParent.getParent()).removeView(buttonCloseParent);
                }

                ViewGroup.LayoutParams closeLP = buttonClose.getLayoutParams();
                closeLP.width = (int)(50.0 * getAdContext().getResources().getDisplayMetrics().density);
                closeLP.height= (int)(50.0 * getAdContext().getResources().getDisplayMetrics().density);
                buttonClose.setLayoutParams(closeLP);

                buttonClose.forceLayout();

                mResizeFrame = new AdContainer(getAdContext(), adView, buttonCloseParent, customClosePosition);

                ViewGroup.LayoutParams lp = adView.getLayoutParams();

                // From default the original size and parent are saved for closeView; from a resize
                // the current size is pushed onto resizeStack unless dontStack is set.
                if (mViewState.equals(ViewState.DEFAULT)) {
                    mOldHeight = lp.height;
                    mOldWidth = lp.width;
                    resizeParentView = adParent;
                } else if (!dontStack) {
                    //mraid stackability
                    MRaid2ResizeConfig config = new MRaid2ResizeConfig();
                    // kept in dp, as resizeMRaid2 takes them when the resize closes
                    config.setWidth(Math.round(lp.width / getResources().getDisplayMetrics().density));
                    // For example a 600 by 500 pixel size at density 2.0 is stored as 300 by 250.
                    config.setHeight(Math.round(lp.height / getResources().getDisplayMetrics().density));
                    config.setCustomClosePosition(customClosePosition);
                    config.setAllowOffscreen(allowOffscreen);
                    config.setOffsetX(offsetX);
                    config.setOffsetY(offsetY);

                    resizeStack.addFirst(config);
                }

                float density = getResources().getDisplayMetrics().density;

                lp.width = (int) (width * density);
                lp.height = (int) (height * density);

                getMasterParent().addView(mResizeFrame);
                requestLayout();
                // previousViewState is set only when leaving default, so any number of stacked
                // resizes still closes back to DEFAULT.
                if (mViewState.equals(ViewState.DEFAULT)) {
                    previousViewState = mViewState;
                }
                mViewState = AdViewCoreInterface.ViewState.RESIZED;

                triggerOnStateChange(mViewState);
                buttonClose.setVisibility(View.VISIBLE);
                // view now points at the resized AdView for later reloads and restoring.
                view = adView;
                if (resizeListener != null) {
                    if(dontStack)
                        resizeListener.onResizeUnResize();
                    else
                        resizeListener.onResizeFinished();
                }
            }
        });
    }

    // Looks up the framework's status_bar_height dimension by name; returns 0 when the resource
    // does not exist.
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getAdContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getAdContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // Width and height are taken as pixels by the resize handler.
    public void resize(int width, int height) {
        Message msg = handler.obtainMessage(1000);
        Bundle data = new Bundle();
        data.putInt("resize_width", width);
        data.putInt("resize_height", height);
        msg.setData(data);

        handler.sendMessage(msg);
    }

    // Makes ormmaenabled reach the ORMMA listener once per instance, before its first event.
    private boolean ormmaEnabled = false;

    /**
     * Notify ORMMA side, if event listen exist, than notify to
     * application also
     *
     * @param event
     * @param value
     */
    public void ormmaEvent(String event, String value) {
        // The injected script fires the event only when mraid exists and is past loading,
        // otherwise it logs to the console. The listener receives the value with ';' turned into
        // '&' ("mOldWidth=320;OldHeight=50" becomes "mOldWidth=320&OldHeight=50"), while the page
        // receives the original.
        String script = String
                .format("if (window.hasOwnProperty(\"mraid\") && mraid.state != 'loading') {mraid.fireEvent(\"%s\", \"%s\");} else {console.log(\"mraid isn't ready yet, skipping: %s\");}",
                        event, value, event);
        Log.i(LOG_TAG, "js: " + script);

        injectJavaScript(script);

        if (ormmaListener != null) {
            if (!ormmaEnabled)
                ormmaListener.event((AdView) this, "ormmaenabled", "");
            ormmaEnabled = true;

            // convert the parameters format to the
            // protocol of ormma.
            if (value != null)
                value = value.replace(";", "&");

            ormmaListener.event((AdView) this, event, value);
        }

    }


    @Override
    public void close() {
        // Routed through the handler because JavaScript bridge calls arrive off the main thread;
        // the handler runs closeView without injecting mraid.close().
        Log.d(LOG_TAG, "Sending close message");
        handler.sendEmptyMessage(1001);
    }

    public void hide() {
        handler.sendEmptyMessage(1002);

        // An interstitial also runs the close hook at once, before the hide message is handled.
        if (this.isInterstitial())
            InterstitialClose();
    }

    @Override
    public void showAdView() {
        handler.sendEmptyMessage(1003);
    }

    // Bundles the expansion request for the 1004 handler case; dimensions and properties must be
    // present because expandInUIThread reads them without null checks.
    public void expand(
            OrmmaController.Dimensions dimensions, String URL, OrmmaController.Properties properties) {
        Message msg = handler.obtainMessage(1004);
        Bundle data = new Bundle();
        data.putParcelable("expand_initial_dimensions", dimensions);
        data.putString("expand_url", URL);
        data.putParcelable("expand_properties", properties);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    protected void hideVirtualKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the application window token, so it hides the keyboard for the window this view
        // belongs to.
        imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
    }

    // The expanded frame sits in masterParent unless expansion uses AdActivity, and resize frames
    // always do, so removal happens in those cases; a layout pass is requested either way.
    protected void closeExpanded(View expandedFrame) {
        if (!enableExpandInActivity || mViewState == ViewState.RESIZED) {
            if (getMasterParent() == null) {
                setMasterParent((ViewGroup) ((Activity) getContext()).getWindow().findViewById(android.R.id.content));
            }
            getMasterParent().removeView(expandedFrame);
        }

        requestLayout();
    }

    // Re-applies the scaled close-button images on the handler thread when a close button exists.
    public void useCustomClose(boolean useCustomClose) {
        if (buttonClose != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setScaledCloseButton(buttonClose);
                }
            });
        }
    }

    // Builds the shared expanded frame. A URL loads into a new child AdView whose HTML is fetched
    // on a worker thread; no URL moves this view into the frame, detaching it from its parent or,
    // coming from a resize, discarding the resize stack. Unless custom close is requested a native
    // close button is added on top; the frame then goes into masterParent or AdActivity is started
    // with this view's ID.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("RtlHardcoded")
    private void expandInUIThread(OrmmaController.Dimensions dimensions, String URL,
                                  final OrmmaController.Properties properties) {
        // Expansion is at least as wide as the screen; for example 320 on a 1080-pixel screen
        // becomes 1080. Height is left as requested.
        if (dimensions.width < metrics.widthPixels) {
            dimensions.width = metrics.widthPixels;
        }

        // Coming from a resize, the resize container is emptied and removed first.
        if (mViewState.equals(ViewState.RESIZED)) {
            mResizeFrame.removeAllViews();
            getMasterParent().removeView(mResizeFrame);
        }

        mExpandedFrame = new RelativeLayout(getAdContext());
        RelativeLayout.LayoutParams adLp = null;
        if (!enableExpandInActivity) {
            adLp = new RelativeLayout.LayoutParams(dimensions.width, dimensions.height);
            adLp.leftMargin = dimensions.x;

            // Offsets are relative to the content view, so its top is added; for example a content
            // top of 75 and y of 0 give a top margin of 75.
            int contentViewTop = ((Activity) getContext()).getWindow().findViewById(
                    android.R.id.content).getTop();
            adLp.topMargin = contentViewTop + dimensions.y;
        } else {
            adLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Check if the ad view is currently in full-screen.
        if (appIsFullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mExpandedFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        // The string "undefined" is treated like no URL.
        if (URL != null && !URL.equals("undefined")) {
            AdView expandedView = new AdView(getContext(), true, this);
            setExpandBackgroundColor(properties, expandedView);

            expandedView.setAutoCollapse(false);
            expandedView.setVisibility(VISIBLE);
            mExpandedFrame.addView(expandedView, adLp);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(LOG_TAG, "Loading expand data from URL!");
                        // let's attempt to pull the data from the server and push to the
                        // child view
                        DefaultHttpClient client = new DefaultHttpClient();
                        HttpGet get = new HttpGet(URL);
                        HttpResponse response = client.execute(get);
                        HttpEntity entity = response.getEntity();
                        final String responseValue = EntityUtils.toString(entity, "UTF-8");

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fetched HTML is loaded with no base URL and without the
                                // mraid wrapper that setupViewport adds.
                                expandedView.loadDataWithBaseURL(null, responseValue,
                                        "text/html", "UTF-8", null);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            expandedView.requestFocus();
        } else {
            final RelativeLayout.LayoutParams laypars = adLp;
            post(new Runnable() {
                @Override
                public void run() {

                    // Coming from default, the ad's parent is saved for closeView and emptied;
                    // from a resize the ad has already left its container.
                    if (!mViewState.equals(ViewState.RESIZED)) {
                        parentView = (ViewGroup) getParent();
                        parentView.removeView(AdViewCore.this);
                        // The View.removeAll() call will throw somthing about not being able
                        // to remove an animation'd child
                        parentView.removeAllViewsInLayout();
                    } else {
                        // Clearing the stack stops a later close from popping sizes that belonged
                        // to the discarded resize.
                        resizeStack = new LinkedList<MRaid2ResizeConfig>();
                    }

                    setExpandBackgroundColor(properties, AdViewCore.this);

                    mExpandedFrame.addView(AdViewCore.this, laypars);
                }

            });

        }

        if (!properties.useCustomClose) {
            Button buttonClose;
            buttonClose = new Button(getAdContext());
            setScaledCloseButton(buttonClose);

            buttonClose.setVisibility(VISIBLE);

            // The close button injects mraid.close() and empties the shared expanded frame on the
            // handler thread.
            buttonClose.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            injectJavaScript("mraid.close();");
                            mExpandedFrame.removeAllViews();
                        }
                    });
                }
            });
            LinearLayout ll = new LinearLayout(getAdContext());
            ll.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The button container is right-aligned and brought to the front so it draws above the
            // ad.
            ll.setGravity(Gravity.RIGHT);
            ll.addView(buttonClose);

            mExpandedFrame.addView(ll, adLp);
            mExpandedFrame.bringChildToFront(ll);
        }

        if (!isExpandInActivity()) {
            if (getMasterParent() == null) {
                setMasterParent((ViewGroup) ((Activity) getContext()).getWindow().findViewById(android.R.id.content));
            }
            getMasterParent().addView(mExpandedFrame, lp);
        } else {
            Intent intent = new Intent(getAdContext(), AdActivity.class);
            // An ID of 0 is only logged; AdActivity is started regardless.
            if (getId() == 0)
                Log.e(LOG_TAG,
                        "I can't expand if you don't give the adView an ID with setId(int)");
            Log.d(LOG_TAG, "Expanding adview with id: " + getId());
            intent.putExtra("AdViewID", getId());
            getAdContext().startActivity(intent);
        }
    }

    // useBackground maps opacity 0–1 onto an alpha of 0–255, truncating and clamping, and keeps
    // the RGB of backgroundColor; for example 0.5 gives alpha 127 and 1.2 gives 255. Otherwise the
    // stored bgColor is used.
    private void setExpandBackgroundColor(OrmmaController.Properties properties, View view) {
        if (properties.useBackground) {
            int opacity = new Float(properties.backgroundOpacity * 255).intValue();
            if (opacity < 0)
                opacity = 0;
            if (opacity > 255)
                opacity = 255;

            view.setBackgroundColor(Color.argb(opacity,
                    Color.red(properties.backgroundColor),
                    Color.green(properties.backgroundColor),
                    Color.blue(properties.backgroundColor)));
        } else {
            view.setBackgroundColor(bgColor);
        }
    }

    // Stores the script that onPageFinished injects, then either loads url when it is non-empty
    // or, with dontLoad, reloads mContent with webViewBaseURL when that is non-empty.
    public void loadUrl(final String url, boolean dontLoad, String dataToInject) {
        mDataToInject = dataToInject;
        if (!dontLoad) {
            try {
                if (url != null && url.length() > 0)
                    super.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mContent != null && mContent.length() > 0)
                super.loadDataWithBaseURL(webViewBaseURL, mContent,
                        "text/html", "UTF-8", null);
        }
    }

    // The stored script runs before mraid is set to default and marked ready.
    protected void onPageFinished() {
        if (mDataToInject != null) {
            injectJavaScript(mDataToInject);
        }
        injectJavaScript("mraid.setState('default'); mraid.ready();");

        // inject legacy video support on old API levels
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Below API 11 the page's setupLegacyHTML5VideoSupport function is called as well.
            Log.w(LOG_TAG, "Injecting legacy video support JS into AdView");
            injectJavaScript("setupLegacyHTML5VideoSupport();");
        }
    }

    // Both width setters write the request's maximum width.
    public void setWidth(int width) {
        if (adserverRequest != null)
            adserverRequest.setMaxWidth(width);
    }

    public void setHeight(int height) {
        if (adserverRequest != null)
            adserverRequest.setMaxHeight(height);
    }

    public void setScale(float scale) {
        if (adserverRequest != null)
            adserverRequest.setScale(String.valueOf(scale));
    }

    public void setWidthOptional(Boolean widthOptional) {
        if (adserverRequest != null)
            adserverRequest.setWidthOptional(widthOptional);
    }

    public void setHeightOptional(Boolean heightOptional) {
        if (adserverRequest != null)
            adserverRequest.setHeightoptional(heightOptional);
    }

    // Stores the creative and reloads it right away only while expanded, with no base URL.
    public void setContent(String content) {
        mContent = content;
        if (mViewState.equals(AdViewCoreInterface.ViewState.EXPANDED))
            loadDataWithBaseURL(null, mContent, "text/html", "UTF-8", null);
    }

    public void setSecret(String secret) {
        if (adserverRequest != null) {
            adserverRequest.setSecret(secret);
        }
    }

    public String getSecret() {
        if (adserverRequest != null) {
            return adserverRequest.getSecret();
        }
        return null;
    }

    public void setPlacementId(String placementId) {

        if (adserverRequest != null)
            adserverRequest.setZone(placementId);
    }

    public String getPlacementId(){
        return adserverRequest != null ? adserverRequest.getZone() : null;
    }

    public void setTest(Boolean enabled) {
        if (adserverRequest != null) {
        }
    }

    public Boolean getTest() {
        return adserverRequest != null ? Boolean.valueOf(false) : null;
    }

    public void setMinWidth(Integer minwidth) {
        if (adserverRequest != null)
            adserverRequest.setMinWidth(minwidth);
    }

    public Integer getMinWidth() {
        return adserverRequest != null ? adserverRequest.getMinWidth() : 0;
    }

    public void setMinHeight(Integer minheight) {
        if (adserverRequest != null)
            adserverRequest.setMinHeight(minheight);
    }

    public Integer getMinHeight() {
        return adserverRequest != null ? adserverRequest.getMinHeight() : 0;
    }

    public void setMaxWidth(Integer maxWidth) {
        if (adserverRequest != null)
            adserverRequest.setMaxWidth(maxWidth);
    }

    // Sets both bounds in one call; nothing happens without a request object.
    public void setMinMaxWidth(Integer minWidth, Integer maxWidth) {
        if (adserverRequest != null){
            adserverRequest.setMinWidth(minWidth);
            adserverRequest.setMaxWidth(maxWidth);
        }
    }

    public Integer getMaxwidth() {
        return adserverRequest != null ? adserverRequest.getMaxWidth() : 0;
    }

    public void setMinMaxHeight(Integer minHeight, Integer maxHeight) {
        if (adserverRequest != null){
            adserverRequest.setMinHeight(minHeight);
            adserverRequest.setMaxHeight(maxHeight);
        }
    }

    public void setMaxHeight(Integer maxheight) {
        if (adserverRequest != null)
            adserverRequest.setMaxHeight(maxheight);
    }

    public Integer getMaxheight() {
        return adserverRequest != null ? adserverRequest.getMaxHeight() : 0;
    }

    public int getBackgroundColor() {
        return bgColor;
    }

    /**
     * Sets AdView Background color
     *
     * @param color
     */
    public void setAdViewBackgroundColor(int color){
        // Only stores the colour; it is applied by the next loadContent or by expansion without a
        // requested background.
        bgColor = color;
    }

    // With the request built by getServerRequest the URL setter does nothing, so only the page
    // base URL changes.
    public void setAdserverURL(String adServerURL) {
        if (adserverRequest != null) {
            adserverRequest.setAdServerURL(adServerURL);
            this.setWebViewBaseURL(adServerURL);
        }

    }

    public String getAdserverURL() {
        if (adserverRequest != null)
            return adserverRequest.getAdServerURL();
        return null;
    }

    // Null latitude, longitude, radius, device ID, SDK version and AAID are ignored, while the
    // demographic setters pass null through to the request.
    public void setLatitude(String latitude) {
        if (adserverRequest != null && latitude != null)
            adserverRequest.setLatitude(latitude);
    }

    public void setRad(String rad) {
        if (adserverRequest != null && rad != null)
            adserverRequest.setRad(rad);
    }

    public void setOpenUDID(String openUDID) {
        if (adserverRequest != null && openUDID != null) {
            adserverRequest.setOpenUDID(openUDID);
        }

    }

    public void setSDKVersion(String sdkVersion) {
        if (adserverRequest != null && sdkVersion != null) {
            adserverRequest.setSDKVersion(sdkVersion);
        }
    }

    public void setAAID(String aaid){
        if (adserverRequest != null && aaid != null) {
            adserverRequest.setAAID(aaid);
        }
    }

    public String getLatitude() {
        if (adserverRequest != null) {
            String latitude = adserverRequest.getLatitude();
            if (latitude != null)
                return latitude;
        }
        return null;
    }

    public void setLongitude(String longitude) {
        if (adserverRequest != null && longitude != null)
            adserverRequest.setLongitude(longitude);
    }

    public String getLongitude() {
        return adserverRequest != null ? adserverRequest.getLongitude() : null;
    }

    public void setAdtype(String adtype) {
        if (adserverRequest != null)
            adserverRequest.setAdtype(adtype);
    }

    /**
     * Tell the system to limit the ability to track a user for personalized
     * advertising.
     *
     * @param limitAdTrackingEnabled
     *            value of limit ad tracking: boolean value
     */

    public void setLimitAdTracking(boolean limitAdTrackingEnabled) {
        if (adserverRequest != null) {
            adserverRequest.setLimitAdTracking(limitAdTrackingEnabled);
        }
    }

    /*
         * Setting up demographic data
         */
    public void setCountry(String country) {
        if (adserverRequest != null)
            adserverRequest.setCountry(country);
    }

    public void setGender(String gender) {
        if (adserverRequest != null)
            adserverRequest.setGender(gender);
    }

    public void setAge(Integer age) {
        if (adserverRequest != null)
            adserverRequest.setAge(String.valueOf(age));
    }

    public String getCountry() {
        if (adserverRequest != null)
            return adserverRequest.getCountry();
        return null;
    }

    public void setRegion(String region) {
        if (adserverRequest != null)
            adserverRequest.setRegion(region);
    }

    public String getRegion(){
        return adserverRequest != null ? adserverRequest.getRegion() : null;
    }

    public void setCity(String city) {
        if (adserverRequest != null)
            adserverRequest.setCity(city);
    }

    public String getCity(){
        return adserverRequest != null ? adserverRequest.getCity() : null;
    }

    public void setArea(String area) {
        if (adserverRequest != null)
            adserverRequest.setArea(area);
    }

    public String getArea(){
        return adserverRequest != null ? adserverRequest.getArea() : null;
    }

    public void setZip(String zip) {
        if (adserverRequest != null)
            adserverRequest.setZip(zip);
    }

    public String getZip(){
        return adserverRequest != null ? adserverRequest.getZip() : null;
    }

    public void setCarrier(String carrier) {
        if (adserverRequest != null)
            adserverRequest.setCarrier(carrier);
    }

    public String getCarrier() {
        if (adserverRequest != null)
            return adserverRequest.getCarrier();
        return null;
    }

    public void setIncome(String income) {
        if (adserverRequest != null)
            adserverRequest.setIncome(income);
    }

    public String getIncome() {
        return adserverRequest != null ? adserverRequest.getIncome() : null;
    }

    public String getOpenUDID() {
        return adserverRequest != null ? adserverRequest.getOpenUDID(): null;
    }

    public String getSDKVersion() {
        return adserverRequest != null ? adserverRequest.getSDKVersion() : null;
    }

    // Below API 9 the internal browser is forced off whatever the argument.
    public void setInternalBrowser(boolean value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Log.w(LOG_TAG, "Warning Internal browser isn't supported on this version of Android");
            internalBrowser = false;
        } else {
            internalBrowser = value;
        }
    }

    public boolean getInternalBrowser() {
        return internalBrowser;
    }

    // Defaults: one kilometre and five minutes between location updates; attribute parsing can
    // replace either with null.
    private Float    locationMinMoveMeters = 1000.0f;
    private Integer  locationMinWaitMillis  = 300000;

    public void setLocationMoveDistance(float meters) {
        locationMinMoveMeters = meters;
    }

    public float getLocationMoveDistance() {
        return locationMinMoveMeters;
    }

    public void setLocationMinWait(int millis) {
        locationMinWaitMillis = millis;
    }

    public int getLocationMinWait() {
        return locationMinWaitMillis;
    }

    // Only true does anything; false leaves an existing listener running until detach. A null
    // setting becomes 0, neither location permission means only an error log, a recent accurate
    // last-known fix is used at once, and otherwise a listener is registered: GPS when fine
    // permission is granted and GPS is enabled, else the network provider.
    public void setLocationDetection(boolean detect) {
        if (detect) {
            if (locationMinWaitMillis == null)
                locationMinWaitMillis = 0;

            if (locationMinMoveMeters == null)
                locationMinMoveMeters = 0.0f;

            int isAccessFineLocation = _context
                    .checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");

            // Determine if we can detect either course and/or fine grain location
            if (_context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && isAccessFineLocation != PackageManager.PERMISSION_GRANTED) {
                Log.e(LOG_TAG, "You set location detection to true, but failed to add the required persmissions (coarse or fine)");
                return;
            }

            locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

            // Attempt to grab the last known fix, this saves a lot of time
            final Location loc = bestLastKnownLocation(500.0f, 300000);
            if (loc != null) {
                extractParamRequestByLocationData(loc);

                Log.e(LOG_TAG,"No need to setup location listener, location is exctracted bestLastKnownLocation()");

                return;
            }


            // Register the listener with the Location Manager to receive
            // location updates
            if (isAccessFineLocation == PackageManager.PERMISSION_GRANTED) {
                Log.d(LOG_TAG,"Attempting fine location detection");
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    setupLocationListener(LocationManager.GPS_PROVIDER);
                } else {
                    setupLocationListener(LocationManager.NETWORK_PROVIDER);
                }
            } else {
                setupLocationListener(LocationManager.NETWORK_PROVIDER);
            }

        }
    }

    /**
     * Extract best last known fix using the Location Providers
     * @param minAccuracy
     * @param minTime
     * @return
     */
    private Location bestLastKnownLocation(float minAccuracy, long minTime) {
        // Picks the fix with the smallest accuracy radius over all providers, then rejects it if
        // that radius exceeds minAccuracy or it is older than minTime. Only the most accurate fix
        // is tested, so a 20 m GPS fix from ten minutes ago beats an 800 m network fix from one
        // minute ago and then fails the age test, giving null.
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                if (accuracy < bestAccuracy) {
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
            }
        }

        // Return best reading or null
        if (bestAccuracy > minAccuracy || bestTime < System.currentTimeMillis() - minTime) {
            return null;
        } else {
            return bestResult;
        }
    }

    // Registers at most one listener per view, on the main looper, with the configured minimum
    // time and distance; later calls only log.
    private void setupLocationListener(String provider) {

        if (listener == null) {
            listener = new LocListener(getContext(),
                    locationMinWaitMillis, locationMinMoveMeters, "gps", Looper.getMainLooper()) {

                @Override
                public void fail(String m) {
                    Log.e(LOG_TAG, "Location detection failed, message: " + m);
                }

                @Override
                public void success(Location location) {
                    extractParamRequestByLocationData(location);
                }

            };
            locationManager.requestLocationUpdates(provider, locationMinWaitMillis, locationMinMoveMeters,
                    listener, Looper.getMainLooper());
            listener.start();
        } else {
            Log.d(LOG_TAG, "We already have a listener running for location detection. Skipping registration");
        }
    }

    // Writes the coordinates into this view's request and into the shared AutoDetectParameters
    // singleton, with the bearing in degrees stored as rad; failures are logged.
    protected void extractParamRequestByLocationData(Location location) {
        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double rad = location.getBearing();

            adserverRequest.setLatitude(Double.toString(latitude));
            adserverRequest.setLongitude(Double.toString(longitude));

            AutoDetectParameters autoDetectParameters = AutoDetectParameters.getInstance();
            autoDetectParameters.setLatitude(Double.toString(latitude));
            autoDetectParameters.setLongitude(Double.toString(longitude));
            autoDetectParameters.setRad(Double.toString(rad));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Setting location failed with message: ", e);
        }
    }

    // Device ID settings are held by contentManager.
    public boolean getUseSystemDeviceId() {
        return contentManager.getUseSystemDeviceId();
    }

    public void setUseSystemDeviceId(boolean value) {
        contentManager.setUseSystemDeviceId(value);
    }

    public void setDeviceId(String value) {
        contentManager.setDeviceId(value);
    }

    public String getDeviceId() {
        return contentManager.getDeviceId();

    }

    // Returns the bitmap's pixel size, or WRAP_CONTENT in both directions when the drawable is
    // absent or not a BitmapDrawable.
    public ViewGroup.LayoutParams getLayoutParamsByDrawableSize(String fileName) {
        int sizeDrawableWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int sizeDrawableHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        try {
            BitmapDrawable sizeDrawable = (BitmapDrawable) Utils.GetDrawable(getContext(),fileName);
            if (sizeDrawable != null) {
                sizeDrawableWidth = sizeDrawable.getBitmap().getWidth();
                sizeDrawableHeight = sizeDrawable.getBitmap().getHeight();
            }

        } catch (Exception ex) {
        }

        return new ViewGroup.LayoutParams(sizeDrawableWidth, sizeDrawableHeight);
    }

    // Static, so one player is shared by every AdViewCore; getPlayer releases the previous player
    // before making a new one.
    private static OrmmaPlayer player;

    public OrmmaPlayer getPlayer(final AdViewCore view) {

        if (player != null) {
            player.releasePlayer();
        }
        player = new OrmmaPlayer(view.getAdContext());
        return player;
    }

    // Queues a 1007 message whose bundle carries the URL, player properties, the PLAY_VIDEO action
    // and, when given, the dimensions.
    @Override
    public void playVideo(String url, boolean audioMuted, boolean autoPlay,
                          boolean controls, boolean loop, OrmmaController.Dimensions d, String startStyle,
                          String stopStyle) {
        Log.d(LOG_TAG, "Starting video playback...");
        Message msg = handler.obtainMessage(1007);
        OrmmaController.PlayerProperties properties = new OrmmaController.PlayerProperties();
        properties.setProperties(audioMuted, autoPlay, controls, loop, startStyle, stopStyle);
        Bundle data = new Bundle();
        data.putString("expand_url", url);
        data.putString("action", ACTION.PLAY_VIDEO.toString());
        data.putParcelable("player_properties", properties);
        if (d != null) {
            data.putParcelable("expand_dimensions", d);
        }
        msg.setData(data);
        handler.sendMessage(msg);
    }

    // Queues a 1008 message; audio is never muted through this path.
    @Override
    public void playAudio(String URL, boolean autoPlay, boolean controls, boolean loop,
                          boolean position, String startStyle, String stopStyle) {
        OrmmaController.PlayerProperties properties = new OrmmaController.PlayerProperties();
        properties.setProperties(false, autoPlay, controls, loop, startStyle, stopStyle);
        Bundle data = new Bundle();
        data.putString("action", ACTION.PLAY_AUDIO.toString());
        data.putString("expand_url", URL);
        data.putParcelable("player_properties", properties);

        Message msg = handler.obtainMessage(1008);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    // Trims and converts the query, then opens a geo:0,0?q= URI so a map app searches for it;
    // NEW_TASK lets the intent start from a non-Activity context, and a missing map app is only
    // printed.
    @Override
    public void openMap(String POI, boolean fullscreen) {
        POI = POI.trim();
        POI = OrmmaUtils.convert(POI);
        POI = "geo:0,0?q=" + POI;
        try {
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(POI));
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAdContext().startActivity(mapIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    // Reads the file line by line and joins the lines without separators, so "a\nb" gives "ab";
    // any error returns null.
    protected static String readFile(String path) {
        StringBuilder result = new StringBuilder();
        try (FileInputStream fIn = new FileInputStream(new File(path));
             BufferedReader buffer = new BufferedReader(new InputStreamReader(
                    fIn))) {

            String line;
            while ((line = buffer.readLine()) != null) {
                result.append(line);
            }

            buffer.close();
            fIn.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return result.toString();
    }

    // Moves this view into a full-window transparent layer added with addContentView. position
    // top, center or otherwise bottom and alignment left, center or otherwise right place the ad,
    // and null leaves that axis at the layout's top or left; for example bottom and center put the
    // ad at the bottom middle. A close button sized to the overlay is added inside the ad view.
    @SuppressLint("RtlHardcoded")
    protected void injectOverlayView() {

        Log.d(LOG_TAG, "Injecting overlay view");
        // Check to see if we have enough information to construct the
        // overlay.
        final AdView sender = (AdView) this;
        // Without an overlay config AdView builds one before the sizes are read.
        if (sender.getOverlayConfig() == null) {
            // we don't have a config (or it was set incorrectly). build one
            // now
            sender.initOverlayView();
        }

        final String position = sender.getOverlayPosition();
        final String alignment = sender.getOverlayAlignment();
        final int width = sender.getOverlayWidth().intValue();
        final int height = sender.getOverlayHeight().intValue();

        RelativeLayout overlayAdLayout = new RelativeLayout(sender.getContext());

        Log.d(LOG_TAG, "Overlay dimmentions: " + width + "x" + height);

        // Prepare layout rules
        RelativeLayout.LayoutParams adViewLayout = new RelativeLayout.LayoutParams(width, height);

        if (position != null) { // Vertical position is set, handle it!
            if (position.equalsIgnoreCase("top")) {
                adViewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (position.equalsIgnoreCase("center")) {
                adViewLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                adViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }

        if (alignment != null) { // Check to see if horizontal alignment is
            // set
            if (alignment.equalsIgnoreCase("left")) {
                adViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (alignment.equalsIgnoreCase("center")) {
                adViewLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                adViewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }

        RelativeLayout adViewRelativeLayout = new RelativeLayout(sender.getContext());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Remove it from the static contentview
        ViewGroup adViewParent = (ViewGroup) sender.getParent();
        if (adViewParent != null) {
            adViewParent.removeView(sender);
        }

        sender.setLayoutParams(lp);
        adViewRelativeLayout.addView(sender);

        overlayAdLayout.addView(adViewRelativeLayout, adViewLayout);

        sender.setBackgroundColor(Color.TRANSPARENT);
        overlayAdLayout.setBackgroundColor(Color.TRANSPARENT);

        ViewGroup overlayRelativeLayoutParent = (ViewGroup) overlayAdLayout.getParent();
        if (overlayRelativeLayoutParent != null) {
            overlayRelativeLayoutParent.removeView(overlayAdLayout);
        }

        Activity activity = (Activity) this.getAdContext();

        activity.getWindow().addContentView(overlayAdLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addCloseButton(sender, width, height);

        overlayAdLayout.requestLayout();
        sender.requestLayout();

    }

    // Creates a new close button, replacing buttonClose, inside a RelativeLayout of the given size
    // with end-top gravity, and adds that container to sender. The button starts hidden and a
    // click injects mraid.close() and hides it again, using alpha on API 17 and later and
    // visibility before, which matches how setupCloseButton shows it.
    private void addCloseButton(final ViewGroup sender, final int width, final int height) {
        // Create the close button for the overlay
        buttonClose = new Button(_context);
        Log.d(LOG_TAG, "Injecting overlay close button");
        setScaledCloseButton(buttonClose);

        buttonClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        injectJavaScript("mraid.close();");
                        Log.d(LOG_TAG, "Hide close button");
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            buttonClose.setAlpha(0);
                        } else {
                            buttonClose.setVisibility(INVISIBLE);
                        }
                    }
                });
            }
        });

        RelativeLayout ll = new RelativeLayout(_context);

        ll.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        ll.setGravity(Gravity.END | Gravity.TOP);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            buttonClose.setAlpha(0);
        } else {
            buttonClose.setVisibility(View.INVISIBLE);
        }

        ViewGroup parent = (ViewGroup) buttonClose.getParent();
        if (parent != null)
            parent.removeView(buttonClose);
        ll.addView(buttonClose);
        sender.addView(ll);
    }

    protected AdExpandListener         adExpandListener;

    public void setAdExpandListener(AdExpandListener listener) {
        adExpandListener = listener;
    }

    @Override
    public AdExpandListener getAdExpandListener() {
        return adExpandListener;
    }

    protected OnResizeListener         onResizeListener;

    public void setOnResizeListener(OnResizeListener listener) {
        onResizeListener = listener;
    }

    public OnResizeListener getOnResizeListener() {
        return onResizeListener;
    }

    protected OnFullScreenListener     onFullScreenListener;

    public void setOnFullScreenListener(OnFullScreenListener listener) {
        onFullScreenListener = listener;
    }

    public OnFullScreenListener getOnFullScreenListener() {
        return onFullScreenListener;
    }

    protected OnVideoOpenFullScreenListener onVideoOpenFullScreenListener;

    public void setOnVideoOpenFullScreenListener(OnVideoOpenFullScreenListener listener) {
        onVideoOpenFullScreenListener = listener;
    }

    public OnVideoOpenFullScreenListener getOnVideoOpenFullScreenListener() {
        return onVideoOpenFullScreenListener;
    }

    protected OnMessageFullScreenListener onMessageFullScreenListener;

    public void setOnMessageFullScreenListener(OnMessageFullScreenListener listener) {
        onMessageFullScreenListener = listener;
    }

    public OnMessageFullScreenListener getOnMessageFullScreenListener() {
        return onMessageFullScreenListener;
    }

    // Consulted before opening a resolved link; false cancels it.
    protected ShouldOpenUrlListener shouldOpenUrlListener;

    public void setShouldOpenUrlListener(ShouldOpenUrlListener listener) {
        shouldOpenUrlListener = listener;
    }

    @Override
    public ShouldOpenUrlListener getShouldOpenUrlListener() {
        return shouldOpenUrlListener;
    }


    // Returns the ad context, which setContext may have changed from the construction context.
    @Override
    public Context getAdContext() {
        return _context;
    }

    @Override
    public OrmmaDisplayController getDisplayController() {
        return mDisplayController;
    }

    public boolean isAdMobEnabled() {
        return isAdMobEnabled;
    }

    public void setAdMobEnabled(boolean isAdMobEnabled) {
        this.isAdMobEnabled = isAdMobEnabled;
    }

    public int getVisibility() {
        Log.i(LOG_TAG, "isViewable() == false");
        return View.VISIBLE;
    }

    public int isVisible() {

        Log.i(LOG_TAG, "Get Visibility according to mraid isViewable()");
        if (super.getVisibility() == View.VISIBLE) {
            Rect outRect = new Rect();
            getHitRect(outRect);
            if (getLocalVisibleRect(outRect) == true) {
                Log.i(LOG_TAG, "isViewable() == true");
                return View.VISIBLE;
            }
        }
        Log.i(LOG_TAG, "isViewable() == false");
        return View.VISIBLE;
    }

    // Controllers created in loadContent; all six are exposed to JavaScript as bridge objects.
    protected ContentManager                      contentManager;
    protected OrmmaDisplayController              mDisplayController;
    private OrmmaUtilityController               mUtilityController;
    private OrmmaLocationController              mLocationController;
    private OrmmaNetworkController               mNetworkController;
    private OrmmaSensorController                mSensorController;
    private OrmmaAssetController                 mAssetController;

    // Null before the first attach or update and after detach; StartTimer does nothing while it is
    // null.
    private Timer                                reloadTimer;
    protected Boolean                            doUpdateAfterRetrieve  = false;
    // Bundled mraid script text, filled by init.
    protected String                             mraidjs;
    /**
     * Timer related fields
     */
    protected ReloadTask                         reloadTask;
    // Refresh period in milliseconds; null or 0 disables automatic reloads.
    private Long                                 adReloadPeriod         = null;
    protected boolean                            isShowPreviousAdOnError = true;
    protected boolean                            isAutoCollapse         = true;

    // Null until set from XML; StartLoadContent then treats it as VISIBLE_MODE_CASE3.
    private Integer                              visibleMode;

    // Static frame shared across instances; the back key removes it from its parent.
    private static ViewGroup                             mediaPlayerFrame;
    private boolean                              isShowMediaPlayerFrame = false;

    protected boolean                            isInterstitial         = false;

    protected Button                             dialog;

    private String lastRequest;

    // Its string form is stored under the action key in player bundles.
    public enum ACTION {
        PLAY_AUDIO, PLAY_VIDEO
    }

    public ViewGroup getMasterParent() {
        return masterParent;
    }

    public void setMasterParent(ViewGroup masterParent) {
        this.masterParent = masterParent;
    }

    public void setShowMediaPlayerFrame(boolean b) {
        isShowMediaPlayerFrame = b;
    }

    public Object getMediaPlayerFrame() {
        return mediaPlayerFrame;
    }

    public void setMediaPlayerFrame(RelativeLayout relativeLayout) {

        mediaPlayerFrame = relativeLayout;
    }


    // The returned request reads the enable_staging shared preference on every URL lookup to
    // choose the staging or production server, and ignores attempts to set the URL.
    private static AdServerRequest getServerRequest(final Context context) {
        return new AdServerRequest(context) {
            @Override
            public String getAdServerURL() {
                return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_staging",false) ? "http://staging.eu1.adserver.example/req/" : "http://eu2.adserver.example/req/";
            }

            @Override
            public void setAdServerURL(String adserverURL) {
                // No op
            }
        };
    }


    // Precomputes the height for both orientations from the config height in dp. In portrait both
    // use height×density, for example 50 dp at 3.0 gives 150 pixels; in landscape, the landscape
    // height uses height×density and the portrait height scales the config height by the screen's
    // pixel height over the config width.
    private void calculatePredefinedScaledWebViewState(){
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            heightPort = (int) (config.getSize().getHeight() * getResources().getDisplayMetrics().density);
            heightLand =(int) (config.getSize().getHeight() * getResources().getDisplayMetrics().density);
        } else {
            heightLand = (int) (config.getSize().getHeight() * getResources().getDisplayMetrics().density);
            heightPort = (int)(config.getSize().getHeight() *
               (getResources().getDisplayMetrics().heightPixels/ config.getSize().getWidth()) );
        }
    }
    // Both stay 0 until a config with a height arrives, so a configuration change before then sets
    // the view's height to 0.
    private int heightPort, heightLand;
    // Reacts to every configuration-change broadcast, not just rotation, by applying the
    // precomputed height for the current orientation.
    public BroadcastReceiver orientationBroadcast = new BroadcastReceiver() {
        public void onReceive(Context context, Intent myIntent) {

            ViewGroup.LayoutParams lp = getLayoutParams();

            lp.height = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? heightPort : heightLand;
            setLayoutParams(lp);
            requestLayout();
        }


    };

    // Request lifecycle callbacks: begin when a load starts, end once a creative is scheduled for
    // display, error on failures, and noad for a missing ad.
    public interface OnAdDownload {
        public void begin(AdViewCore sender);

        public void noad(AdViewCore sender);

        public void error(AdViewCore sender, String errorMessage);

        public void end(AdViewCore sender);

    }

    public interface MadsOnAdClickListener {
        public boolean click(AdView view, String url);
    }

    public interface MadsOnOrmmaListener {
        public void event(AdView sender, String name, String args);
    }

    // Receives type, campaignId, trackUrl and each external parameter as string pairs.
    public interface MadsOnThirdPartyRequest {
        public void event(AdView sender, HashMap<String, String> params);
    }

    // Called from onAttachedToWindow and onDetachedFromWindow with this view cast to AdView.
    public interface MadsOnActivityHandler {

        public void onAttachedToActivity(AdView sender);

        public void onDetachedFromActivity(AdView sender);

    }

}
