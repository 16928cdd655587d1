/*
 * Shows log messages in a TextView, colored by level. Each call replaces the view's text, so only
 * the latest message is visible, and the tag is ignored.
 */
package com.lanvirio.adview.log;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class LoggerConsole implements LogListener {
	private TextView logView;
	/**
	 * Every log call touches this view, so once this console is registered, Log must be called on
	 * the thread that owns the view.
	 */
	public LoggerConsole(TextView view){
		logView = view;
	}
	@Override
	public void d(String tag, String log) {
		Spannable word = new SpannableString(log);
		// The span covers the whole message; its exclusive bounds leave text inserted at either
		// end uncolored.
		word.setSpan(new ForegroundColorSpan(Color.BLUE), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		logView.setText(word);
	}

	@Override
	public void i(String tag, String log) {
		Spannable word = new SpannableString(log);
		word.setSpan(new ForegroundColorSpan(Color.GREEN), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		logView.setText(word);
	}

	@Override
	public void e(String tag, String log) {
		Spannable word = new SpannableString(log);
		word.setSpan(new ForegroundColorSpan(Color.RED), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		logView.setText(word);
	}

	@Override
	public void w(String tag, String log) {
		Spannable word = new SpannableString(log);
		word.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		logView.setText(word);
	}

	@Override
	public void v(String tag, String log) {
		Spannable word = new SpannableString(log);
		word.setSpan(new ForegroundColorSpan(Color.GRAY), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		logView.setText(word);
	}

}
