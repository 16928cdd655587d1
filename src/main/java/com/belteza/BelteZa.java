package com.belteza;

import android.content.Context;

import com.lanvirio.adview.AdView;
import com.lanvirio.adview.network.JSONUtility;

/**
 * AdView in java as example how to include the adview in your app.
 * 
 *
 */
public class BelteZa extends AdView {

	/**
	 * The instance of the ad server call
	 */
	private static MadsAdServerRequest serverRequest;
	
	/**
	 * Instantiates a new BelteZa.
	 *
	 * @param context
	 *            the context
	 * @param madsAdUnitId
	 *            the ad unit id
	 * @param backgroundColor
	 *            the background color
	 * @param adType the ad type (inline,...)
	 */
	public BelteZa(Context context, String madsAdUnitId, int backgroundColor, String adType) {
		// The empty string is the query string argument; init then sets the state every
		// constructor shares.
		super(context, "", madsAdUnitId, backgroundColor); //empty query string
		
		init(adType);
	}
	
	/**
	 * Instantiates a new inline BelteZa.
	 *
	 * @param context
	 *            the context
	 * @param madsAdUnitId
	 *            the ad unit id
	 * @param backgroundColor
	 *            the background color
	 */
	public BelteZa(Context context, String madsAdUnitId, int backgroundColor) {
		super(context, "", madsAdUnitId, backgroundColor); //empty query string
		
		// The shorter constructors always default the ad type to "inline".
		init("inline");
	}

	
	/**
	 * Instantiates a new inline BelteZa with the default background color.
	 *
	 * @param context the context
	 * @param madsAdUnitId the ad unit id
	 */
	public BelteZa(Context context, String madsAdUnitId) {
		super(context, "", madsAdUnitId); //empty query string
		
		init("inline");
	}

	/**
	 * Initialize the AdView.
	 *
	 * @param adType the ad type to show
	 */
	private void init(String adType){
		// Every constructor ends here, so each view gets JSON parsing and in-activity expansion;
		// only adType differs.
		setJSONUtilInterface(new JSONUtility());
		setEnableExpandInActivity(true);
		setMadsAdType(adType);
	}
}
