package com.lanvirio.jsbridge.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text helpers for the bridge.
 */
public class OrmmaUtils {

	/**
	 * Encodes a place or address for the query of a geo: URI ("Main St 1" gives "Main+St+1").
	 */
	public static String convert(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
