/*
 * Builds a full-size audio overlay on the ad view's master parent and starts playback. It reads
 * the player properties and content URL from the Bundle and configures the player that the view
 * supplies. It then stacks the player, a centered note image and a right-aligned close button in a
 * new frame, which the view stores. The view's show flag blocks a second overlay. Completion,
 * error and the close button each clear that flag, release the player and detach the frame. Any
 * exception during setup is logged rather than thrown.
 */
package com.lanvirio.adview.core.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvirio.adview.AdViewCore;
import com.lanvirio.adview.Utils;
import com.lanvirio.adview.log.Log;
import com.lanvirio.jsbridge.OrmmaController;
import com.lanvirio.jsbridge.util.OrmmaPlayer;

public class SetupOrmmaAudioPlayer implements Runnable {
	private Bundle data;
	private AdViewCore view;
	
	public SetupOrmmaAudioPlayer(AdViewCore view,Bundle data){
		this.data = data;
		this.view = view;
	}
	
	@Override
	@SuppressLint("RtlHardcoded") 
	public void run() {
		try {
			// The flag lives on the view, so every runnable built for the same view shares it;
			// while an overlay is up, run does nothing.
			if (!view.isShowMediaPlayerFrame()) {
				// A frame left attached by an earlier run is detached before a new frame replaces
				// it in the view.
				if(view.getMediaPlayerFrame()!=null){ 
					view.getMasterParent().removeView((View) view.getMediaPlayerFrame());
				}
				OrmmaController.PlayerProperties properties = data.getParcelable("player_properties");
				String contentUrl = data.getString("expand_url");
				final OrmmaPlayer audioPlayer = view.getPlayer(view);
				audioPlayer.setPlayData(properties, contentUrl);

				// This is the top offset of the activity's content view inside its window. It
				// becomes the frame's top padding, so the frame's children start below it. The
				// cast throws if the view's context is not an Activity, and the catch below logs
				// that.
				int top = ((Activity) view.getContext()).getWindow().
						findViewById(Window.ID_ANDROID_CONTENT).getTop();

				view.setMediaPlayerFrame(new RelativeLayout(view.getContext()));
				RelativeLayout.LayoutParams mediaFrameParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.MATCH_PARENT);
				((View) view.getMediaPlayerFrame()).setPadding(0, top, 0, 0);

				// Completion and error share this callback. It releases the player and detaches
				// the frame only while the view still holds a frame, and it leaves the view's
				// frame reference in place.
				Runnable removePlayerFrame = new Runnable() {
					@Override
					public void run() {
						view.setShowMediaPlayerFrame(false);
						if(view.getMediaPlayerFrame()!=null){
							audioPlayer.releasePlayer();
							view.getMasterParent().removeView((View) view.getMediaPlayerFrame());
						}
					}
				};

				audioPlayer.setOnCompletionRunnable(removePlayerFrame);
				audioPlayer.setOnErrorRunnable(removePlayerFrame);


				//set close button
				Button closeVideo = new Button(view.getContext());
				StateListDrawable stl = Utils.GetSelector(view.getContext(), "b_close.png", "b_close.png", "b_close.png");
				closeVideo.setBackgroundDrawable(stl);
				LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(view.getLayoutParamsByDrawableSize("b_close.png"));
				closeVideo.setLayoutParams(btParams);
				closeVideo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cleanup is posted to the view's handler instead of running inside the
						// click. Here the player is released even when the view holds no frame.
						view.getHandler().post(new Runnable() {
							@Override
							public void run() {
								view.setShowMediaPlayerFrame(false);
								audioPlayer.releasePlayer();
								if(view.getMediaPlayerFrame()!=null){
									view.getMasterParent().removeView((View) view.getMediaPlayerFrame());
								}
							}
						});
					}
				});
				LinearLayout btFrame = new LinearLayout(view.getContext());
				LinearLayout.LayoutParams btFrameParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				btFrame.setLayoutParams(btFrameParams);
				btFrame.setGravity(Gravity.RIGHT);
				btFrame.addView(closeVideo);

				//set note
				ImageView note = new ImageView(view.getContext());
				note.setImageDrawable(Utils.GetDrawable(view.getContext(),
						"note.png"));
				note.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				LinearLayout noteFrame = new LinearLayout(view.getContext());
				noteFrame.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.MATCH_PARENT));
				noteFrame.setGravity(Gravity.CENTER);
				noteFrame.addView(note);

				//set audio player layout
				audioPlayer.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.MATCH_PARENT));

				//add audio player
				((ViewGroup) view.getMediaPlayerFrame()).addView(audioPlayer);
				((ViewGroup) view.getMediaPlayerFrame()).addView(noteFrame);
				((ViewGroup) view.getMediaPlayerFrame()).addView(btFrame);
				// The children were added as player, then note, then button, so the button draws
				// over the note and the note draws over the player.
				view.getMasterParent().addView((View) view.getMediaPlayerFrame(), mediaFrameParams);

				//consume touches so they don't reach the views below
				((View) view.getMediaPlayerFrame()).setOnTouchListener(new OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility") 
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				// The flag is set only after playAudio returns. If playAudio throws, the catch
				// logs the error and the flag stays false, so the next run detaches this frame and
				// starts over.
				audioPlayer.playAudio();
				view.setShowMediaPlayerFrame(true);
			}
		} catch (Exception e) {
			Log.e("MRAID", "Problem with MediaPlayer", e);
		}
	}
}
