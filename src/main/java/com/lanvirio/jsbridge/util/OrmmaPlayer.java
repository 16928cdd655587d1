package com.lanvirio.jsbridge.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanvirio.adview.log.Log;
import com.lanvirio.jsbridge.OrmmaController;

/**
 * Plays the video or audio of an ad with the creative's player properties, and runs the
 * completion or error runnable when playback ends.
 */
public class OrmmaPlayer extends VideoView implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private static final String LOG_TAG = "OrmmaPlayer";

	private OrmmaController.PlayerProperties properties;
	private String contentUrl;
	private Runnable onCompletion;
	private Runnable onError;
	private boolean released = false;

	public OrmmaPlayer(Context context) {
		super(context);
	}

	public void setPlayData(OrmmaController.PlayerProperties properties, String url) {
		this.properties = properties != null ? properties : new OrmmaController.PlayerProperties();
		this.contentUrl = url;
	}

	public void setOnCompletionRunnable(Runnable runnable) {
		onCompletion = runnable;
	}

	public void setOnErrorRunnable(Runnable runnable) {
		onError = runnable;
	}

	public void playVideo() {
		play();
	}

	/**
	 * Audio plays through the same player; the frame around it shows a note instead of a picture.
	 */
	public void playAudio() {
		play();
	}

	private void play() {
		Log.d(LOG_TAG, "Playing " + contentUrl);
		if (properties.showControl) {
			MediaController controller = new MediaController(getContext());
			setMediaController(controller);
			controller.setAnchorView(this);
		}
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnPreparedListener(this);
		setVideoURI(Uri.parse(contentUrl));
		if (properties.autoPlay) {
			start();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.setLooping(properties.doLoop);
		if (properties.audioMuted) {
			mp.setVolume(0f, 0f);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (onCompletion != null) {
			onCompletion.run();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "Playback error what=" + what + " extra=" + extra);
		if (onError != null) {
			onError.run();
		}
		return true;
	}

	/**
	 * Stops playback and frees the media player; later calls do nothing.
	 */
	public void releasePlayer() {
		if (released) {
			return;
		}
		released = true;
		stopPlayback();
	}

	/**
	 * Releases the player and takes it out of its parent.
	 */
	public void removePlayer() {
		releasePlayer();
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}
}
