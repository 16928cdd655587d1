package com.lanvirio.adview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.lanvirio.adview.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Helpers shared by the ad views: images from the library's classpath resources, text scraping
 * and the raw layout sizes of an AttributeSet.
 */
public class Utils {

	/**
	 * Loads an image that the library ships as a classpath resource, e.g. "b_close.png"; null
	 * when there is none.
	 */
	public static Drawable GetDrawable(Context context, String fileName) {
		InputStream in = Utils.class.getResourceAsStream("/" + fileName);
		if (in == null) {
			Log.e("MRAID", "Missing image resource " + fileName);
			return null;
		}
		try {
			return new BitmapDrawable(context.getResources(), in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A button background: the pressed image while pressed, the focused one while focused, the
	 * normal one otherwise.
	 */
	public static StateListDrawable GetSelector(Context context, String normal, String pressed, String focused) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, GetDrawable(context, pressed));
		selector.addState(new int[] { android.R.attr.state_focused }, GetDrawable(context, focused));
		selector.addState(new int[] {}, GetDrawable(context, normal));
		return selector;
	}

	/**
	 * The text between the first begin and the following end, both matched ignoring case; null
	 * when either is missing.
	 */
	public static String scrapeIgnoreCase(String data, String begin, String end) {
		if (data == null) {
			return null;
		}
		String lower = data.toLowerCase(Locale.ENGLISH);
		int start = lower.indexOf(begin.toLowerCase(Locale.ENGLISH));
		if (start < 0) {
			return null;
		}
		start += begin.length();
		int stop = lower.indexOf(end.toLowerCase(Locale.ENGLISH), start);
		if (stop < 0) {
			return null;
		}
		return data.substring(start, stop);
	}

	/**
	 * Reads a raw layout size such as "320.0dip", "50px" or "-1" (match_parent); 0 when there is
	 * no number.
	 */
	public static int str2Int(String value) {
		if (value == null) {
			return 0;
		}
		String number = value.trim().replaceAll("[^0-9.\\-].*$", "");
		try {
			return (int) Float.parseFloat(number);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
