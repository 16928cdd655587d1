package com.lanvirio;

/**
 * Names of the close button images that the library ships as classpath resources, one for each
 * screen density.
 */
public class ImageResources {
	public static final String b_close_ldpi = "b_close_ldpi.png";
	public static final String b_close_mdpi = "b_close_mdpi.png";
	public static final String b_close_hdpi = "b_close_hdpi.png";
	public static final String b_close_xhdpi = "b_close_xhdpi.png";
}
