package com.lanvirio.jsbridge;

import android.content.Context;

import com.lanvirio.interfaces.AdViewCoreInterface;

/**
 * The ORMMAAssetsControllerBridge object of the page; the script calls none of its methods.
 */
public class OrmmaAssetController extends OrmmaController {

	public OrmmaAssetController(AdViewCoreInterface adView, Context context) {
		super(adView, context);
	}
}
