package com.lanvirio.jsbridge;

import android.content.Context;

import com.lanvirio.interfaces.AdViewCoreInterface;

/**
 * The ORMMASensorControllerBridge object of the page; the script calls none of its methods.
 */
public class OrmmaSensorController extends OrmmaController {

	public OrmmaSensorController(AdViewCoreInterface adView, Context context) {
		super(adView, context);
	}
}
