/*
 * Extends the core ad view with an interstitial mode and with settings held for it and for an
 * overlay. showInterstitial detaches the view from its parent and wraps it, together with a close
 * button, in a full-size relative layout. It then attaches that layout back to the old parent, and
 * timer threads post to the shared handler to show or hide the button. The user agent and SDK
 * version sent with ad requests come from process-wide AutoDetectParameters, or are detected once
 * and stored there.
 */
package com.lanvirio.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanvirio.adview.log.Log;

@SuppressLint("NewApi")
public class AdView extends AdViewCore {

	/**
	 * Delay before the close button appears: null or negative keeps it hidden, 0 shows it at once.
	 */
	private Integer showCloseButtonTime;
	/**
	 * Seconds after which CloseVisibilityTimer hides the close button; null or negative is treated
	 * as 0, which starts no timer.
	 */
	private Integer autoCloseInterstitialTime;
	/**
	 * Null is read as true by openInterstitialForm, so the status bar stays visible unless this is
	 * set to false.
	 */
	private Boolean isShowPhoneStatusBar;
	/**
	 * Optional caller-supplied button; when it is null, each interstitial creates its own button
	 * and this field stays null.
	 */
	private Button closeButton;
	private String adType;
	
	private OverlayConfig overlayConfig = null;

	public AdView(Context context, String secret, String zone) {
		super(context, secret, zone);
	}

	public AdView(Context context, String secret, String zone, int bgColor) {
		super(context, secret, zone, bgColor);
	}

	public AdView(Context context, AttributeSet attrs, String adType) {
		super(context, attrs, adType);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdView(Context context) {
		super(context);
	}
	
	protected AdView(Context context, boolean expanded, AdViewCore expandParent) {
		super(context, expanded, expandParent);
	}
	
	public void setJSONUtilityInterface(JSONUtilityInterface util) {
		setJSONUtilInterface(util);
	}
	
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	protected void onDetachedFromWindow() {
		mDisplayController.stopOrientationListener();
		super.onDetachedFromWindow();
	}
	
	public void showInterstitial( ) {
		// Marks the view so that InterstitialClose hides it later.
		isInterstitial = true;
		openInterstitialForm(getContext(), showCloseButtonTime, autoCloseInterstitialTime, isShowPhoneStatusBar, this, closeButton);
	}

	/**
	 * The parameters shadow the fields of the same names, so the defaults applied below change
	 * only locals and the stored settings stay as they were set.
	 */
	private void openInterstitialForm(Context context, Integer showCloseButtonTime, Integer autoCloseInterstitialTime, Boolean isShowPhoneStatusBar,final AdView adServerView, Button closeButton) {
		
		if(getAdExpandListener() != null) {
			getAdExpandListener().onExpand();
		}
		
		// For example, a stored -5 becomes 0 here, so no auto-close timer starts further down.
		if (autoCloseInterstitialTime == null || autoCloseInterstitialTime < 0) {
			autoCloseInterstitialTime = 0;
		}
		
		if (isShowPhoneStatusBar == null) {
			isShowPhoneStatusBar = true;
		}
		
		// Stored in the inherited parentView field, which the close listener reads when the button
		// is clicked.
		parentView = (ViewGroup)adServerView.getParent();

		if(parentView != null) {
			parentView.removeView(adServerView);
		}
		
		// Full-size wrapper that replaces the ad in its old parent; the button is added after the
		// ad, so it is drawn over it.
		final ViewGroup mainLayout = new RelativeLayout(context);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
		adServerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mainLayout.addView(adServerView);
			
		if (closeButton == null) {
			closeButton = new Button(context);
			// A created button sits at the bottom centre of the wrapper, while a supplied button
			// keeps its own layout params.
			RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			closeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			closeButton.setLayoutParams(closeLayoutParams);
		}
		
		// Closing empties and hides the wrapper, which stays attached to the parent. On API 11 and
		// above the parent's system UI flags are set to LAYOUT_STABLE alone, which drops
		// FULLSCREEN.
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(getAdExpandListener() != null) {
					getAdExpandListener().onClose();
				}
				mainLayout.removeAllViews();
				mainLayout.setVisibility(View.INVISIBLE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				parentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
		});
		
		// Hidden first, so a null showCloseButtonTime leaves it hidden.
		closeButton.setVisibility(View.INVISIBLE);
		mainLayout.addView(closeButton);

		// A negative value stays hidden and exactly 0 shows the button at once. A positive value,
		// such as 5, starts TimedShowCloseButton with the shared handler to show it later.
		if (showCloseButtonTime != null) {
			if (showCloseButtonTime < 0) {
				closeButton.setVisibility(View.INVISIBLE);
			} else if (showCloseButtonTime <= 0) {
				closeButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.INVISIBLE);
				TimedShowCloseButton showButtonThread = new TimedShowCloseButton(handler, closeButton, showCloseButtonTime);
				showButtonThread.start();
			}
		}

		// For example, 10 makes CloseVisibilityTimer sleep 10000 ms and then hide the button.
		if (autoCloseInterstitialTime > 0) {
			CloseVisibilityTimer closeVisibilityTimer = new CloseVisibilityTimer(handler, autoCloseInterstitialTime, closeButton);
            closeVisibilityTimer.start();
		}
		
		// System UI flags are only set on API 11 and above, and the status bar is hidden only when
		// it is not to be shown.
		if (parentView != null) {
			parentView.addView(mainLayout);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isShowPhoneStatusBar)
			parentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else {
			Log.e("MRAID", "Patent view was NULL unable to attach view");
		}
	};

	/**
	 * Writing the request directly means AutoDetectParameters skips user agent detection for this
	 * view while the value is non-null.
	 */
	public void setUA(String theUA) {
		adserverRequest.setUseragent(theUA);
	}

	public String getUA() {
		return adserverRequest.getUseragent();
	}

	public Integer getShowCloseButtonTime() {
		return showCloseButtonTime;
	}

	public void setShowCloseButtonTime(Integer showCloseButtonTime) {
		this.showCloseButtonTime = showCloseButtonTime;
	}

	public Integer getAutoCloseInterstitialTime() {
		return autoCloseInterstitialTime;
	}

	public void setAutoCloseInterstitialTime(Integer autoCloseInterstitialTime) {
		this.autoCloseInterstitialTime = autoCloseInterstitialTime;
	}

	public Boolean getIsShowPhoneStatusBar() {
		return isShowPhoneStatusBar;
	}

	public void setIsShowPhoneStatusBar(Boolean isShowPhoneStatusBar) {
		this.isShowPhoneStatusBar = isShowPhoneStatusBar;
	}

	public Button getCloseButton() {
		return closeButton;
	}

	public void setCloseButton(Button closeButton) {
		this.closeButton = closeButton;
	}

	/**
	 * Kept locally and also passed on to the core through setAdtype.
	 */
	public void setMadsAdType(String adType) {
		this.adType = adType;
		setAdtype(adType);
	}

	public String getMadsAdType() {
		return adType;
	}

	
	@Override
	protected void InterstitialClose() {
		// Only views opened through showInterstitial are hidden. The hide is posted to the
		// handler, so it runs on that handler's thread whichever thread calls this.
		if(isInterstitial) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AdView.this.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	

	@Override
	protected void AutoDetectParameters(Context ctx) {
		// Base detection runs first; the checks below then fill in only what the request still
		// lacks.
		super.AutoDetectParameters(ctx);
		if(this.adserverRequest != null){
			AutoDetectParameters detected = AutoDetectParameters.getInstance();
			
			//block needed to detect the SDK version; getSDKVersion() answers a default text, never
			//null, so the version is detected while the process-wide one is missing
			if(this.adserverRequest.getSDKVersion() == null || detected.getVersion() == null){
				// The shared AdVersion value is set once here and then reused by later views
				// through the else branch.
				if(detected.getVersion() == null){
					try {
						
						String version_name = "4.5.1";
						
						if (version_name != null && version_name.length() > 0) {
							this.adserverRequest.setSDKVersion(version_name);
							detected.setVersion(version_name);
						}
					} catch (Exception e) {
						Log.e("MRAID", "sdkversion " + e.getMessage());
					}					
				}
				else
					this.adserverRequest.setSDKVersion(detected.getVersion());	
			}
			
			//block needed to detect the USER AGENT
			if(this.adserverRequest.getUseragent()== null){
				// The user agent comes from the web view settings only when no earlier view has
				// stored one. An empty result is not stored, so detection repeats next time.
				if(detected.getUa() == null){
					String ua = this.getSettings().getUserAgentString();
					
					if (ua != null && ua.length() > 0) {
						this.adserverRequest.setUseragent(ua);
						detected.setUa(ua);
					}

				}
				else
					this.adserverRequest.setUseragent(detected.getUa());
			}
			
		}
				
	}
	
	/**
	 * Replaces any existing config with a fresh one holding the defaults.
	 */
	public void initOverlayView () {
		overlayConfig = new OverlayConfig();
	}
	
	public OverlayConfig getOverlayConfig () {
		return overlayConfig;
	}
	
	public void setOverlayAlignment (String alignment) {
		// Each setter creates the config on first use, so settings work without initOverlayView.
		if (overlayConfig == null) {
			overlayConfig = new OverlayConfig();
		}
		
		overlayConfig.setAlignment(alignment);
	}
	
	public String getOverlayAlignment () {
		// Getters never create a config: without one, alignment and position give null, and width
		// and height give 0.
		if (overlayConfig != null) {
			return overlayConfig.getAlignment();
		}
		return null;
	}
	
	public void setOverlayPosition (String position) {
		if (overlayConfig == null) {
			overlayConfig = new OverlayConfig();
		}
		
		overlayConfig.setPosition(position);
	}
	
	public String getOverlayPosition () {
		if (overlayConfig != null) {
			return overlayConfig.getPosition();
		}
		return null;
	}
	
	public void setOverlayWidth (Float width) {
		if (overlayConfig == null) {
			overlayConfig = new OverlayConfig();
		}
		
		overlayConfig.setWidth(width);
	}
	
	public Float getOverlayWidth () {
		if (overlayConfig != null) {
			return overlayConfig.getWidth();
		}
		return 0f;
	}
	
	public void setOverlayHeight (Float height) {
		if (overlayConfig == null) {
			overlayConfig = new OverlayConfig();
		}
		
		overlayConfig.setHeight(height);
	}
	
	public Float getOverlayHeight () {
		if (overlayConfig != null) {
			return overlayConfig.getHeight();
		}
		return 0f;
	}
	
	/**
	 * Non-static inner class, so each instance belongs to an AdView; its package-private fields
	 * default to center, top, 0 and 0.
	 */
	public class OverlayConfig {
		String alignment = "center";
		String position = "top";
		Float width = 0f;
		Float height = 0f;
		
		public String getAlignment() {
			return alignment;
		}
		public void setAlignment(String alignment) {
			this.alignment = alignment;
		}
		
		public String getPosition() {
			return position;
		}
		public void setPosition(String position) {
			this.position = position;
		}
		
		public Float getWidth() {
			return width;
		}
		public void setWidth(Float width) {
			this.width = width;
		}
		
		public Float getHeight() {
			return height;
		}
		public void setHeight(Float height) {
			this.height = height;
		}
	}
}
