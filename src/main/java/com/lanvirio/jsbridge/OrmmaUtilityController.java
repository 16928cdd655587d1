package com.lanvirio.jsbridge;

import android.content.Context;

import com.lanvirio.interfaces.AdViewCoreInterface;

/**
 * The ORMMAUtilityControllerBridge object of the page; the script calls none of its methods.
 */
public class OrmmaUtilityController extends OrmmaController {

	public OrmmaUtilityController(AdViewCoreInterface adView, Context context) {
		super(adView, context);
	}
}
