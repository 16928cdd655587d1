package com.lanvirio.adview;

/**
 * The size, offset and close position of an MRAID 2 resize, kept to go back to it when a stacked
 * resize closes.
 */
public class MRaid2ResizeConfig {
	private int width;
	private int height;
	private int offsetX;
	private int offsetY;
	private boolean allowOffscreen;
	private String customClosePosition;

	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getOffsetX() {
		return offsetX;
	}
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}
	public int getOffsetY() {
		return offsetY;
	}
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
	public boolean isAllowOffscreen() {
		return allowOffscreen;
	}
	public void setAllowOffscreen(boolean allowOffscreen) {
		this.allowOffscreen = allowOffscreen;
	}
	public String getCustomClosePosition() {
		return customClosePosition;
	}
	public void setCustomClosePosition(String customClosePosition) {
		this.customClosePosition = customClosePosition;
	}
}
