package com.lanvirio.jsbridge;

import android.content.Context;

import com.lanvirio.interfaces.AdViewCoreInterface;

/**
 * The ORMMALocationControllerBridge object of the page; the script calls none of its methods.
 */
public class OrmmaLocationController extends OrmmaController {

	public OrmmaLocationController(AdViewCoreInterface adView, Context context) {
		super(adView, context);
	}
}
