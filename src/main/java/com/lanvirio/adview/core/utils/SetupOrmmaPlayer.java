/*
 * Shows a full-screen video overlay with a black background on the activity's content view. It
 * plays the URL and properties from the Bundle through the player that the ad view supplies. The
 * full-screen listener is told before setup, and the expand listener just before playback.
 * removePlayerFrame undoes both on completion, on error or when playback fails to start. The frame
 * is held in a static field shared by all instances, while the guard flag belongs to each
 * instance, and exceptions are logged, not thrown.
 */
package com.lanvirio.adview.core.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvirio.adview.AdViewCore;
import com.lanvirio.adview.log.Log;
import com.lanvirio.jsbridge.OrmmaController;
import com.lanvirio.jsbridge.util.OrmmaPlayer;

public class SetupOrmmaPlayer implements Runnable {
	private AdViewCore view;
	private Bundle data;
	/**
	 * Because this field is static, a later instance sees a frame that an earlier instance left
	 * attached. The field is set to null when that frame is removed.
	 */
	private static ViewGroup mediaPlayerFrame;
	/**
	 * Each instance has its own flag, so a fresh runnable always starts with false, even while
	 * another instance's overlay is showing.
	 */
	private boolean isShowMediaPlayerFrame = false;
	
	public SetupOrmmaPlayer(AdViewCore view,Bundle data){
		this.view = view;
		this.data = data;
	}
	
	@Override
	public void run() {
		try {
			if (!isShowMediaPlayerFrame) {
				// A frame from an earlier run is detached before the static field is overwritten.
				if (mediaPlayerFrame != null) {
					view.getMasterParent().removeView(mediaPlayerFrame);
				}
				
				if(view.getOnVideoOpenFullScreenListener()!= null){
					view.getOnVideoOpenFullScreenListener().onVideoOpenFullScreenStart();
				}

				OrmmaController.PlayerProperties properties = data.getParcelable("player_properties");
				String contentUrl = data.getString("expand_url");
				final OrmmaPlayer videoPlayer = view.getPlayer(view);
				videoPlayer.setPlayData(properties, contentUrl);

				// This is the activity's content root, so the overlay covers the whole content
				// area rather than just the ad. The ad context must be an Activity; otherwise the
				// cast throws and the error is logged.
				final ViewGroup mainWindow =(ViewGroup) ((Activity) view.getAdContext()).getWindow().
						findViewById(Window.ID_ANDROID_CONTENT);

				mediaPlayerFrame = new RelativeLayout(view.getAdContext());
				RelativeLayout.LayoutParams mediaFrameParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.MATCH_PARENT);
				mediaPlayerFrame.setBackgroundColor(Color.BLACK);


				// Runs on completion or error, or when playback fails to start. It clears the guard,
				// releases the player, detaches and forgets the frame, then sends onClose and
				// onVideoOpenFullScreenFinished.
				Runnable removePlayerFrame = new Runnable() {
					@Override
					public void run() {
						isShowMediaPlayerFrame = false;
						if(mediaPlayerFrame!=null){
							videoPlayer.releasePlayer();
							mainWindow.removeView(mediaPlayerFrame);
							mediaPlayerFrame = null;
						}

						if (view.getAdExpandListener() != null) {
							view.getAdExpandListener().onClose();
						}
						
						if(view.getOnVideoOpenFullScreenListener() != null){
							view.getOnVideoOpenFullScreenListener().onVideoOpenFullScreenFinished();
						}
					}
				};

				videoPlayer.setOnCompletionRunnable(removePlayerFrame);
				videoPlayer.setOnErrorRunnable(removePlayerFrame);

				//set videoplayer layout
				videoPlayer.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.MATCH_PARENT));

				//add videoplayer to frame
				LinearLayout videoFrame = new LinearLayout(view.getAdContext());
				videoFrame.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.MATCH_PARENT));
				videoFrame.setGravity(Gravity.CENTER);
				videoFrame.addView(videoPlayer);
				mediaPlayerFrame.addView(videoFrame);
				mainWindow.addView(mediaPlayerFrame, mediaFrameParams);

				//consume touches so they don't reach the views below
				mediaPlayerFrame.setOnTouchListener(new OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility") 
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
	                }
				});
				
				// onExpand fires before playback starts. If playVideo then throws,
				// removePlayerFrame pairs it with onClose.
				if (view.getAdExpandListener() != null) {
					view.getAdExpandListener().onExpand();
				}
				try {
					videoPlayer.playVideo();
				} catch (RuntimeException e) {
					removePlayerFrame.run();
					// The exception is rethrown after cleanup so the outer catch logs it, and the
					// guard flag is never set.
					throw e;
				}
				isShowMediaPlayerFrame = true;
			}
		} catch (Exception e) {
			Log.e("MRAID", "Video playback error", e);
		}
	}
}
