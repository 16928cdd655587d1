/*
 * Receives log messages by level, each with a tag.
 */
package com.lanvirio.adview.log;

public interface LogListener {
	void d(String tag, String log);
	void i(String tag, String log);
	void e(String tag, String log);
	void w(String tag, String log);
	void v(String tag, String log);
}
