// Stand-in for Google Mobile Ads (an ad service, not served by the registries here): only what the
// SDK's AdMob connector calls. Compiled for the build and the tests, left out of the library's jar.
package com.google.android.gms.ads;

/** A request for an ad; the stand-in's holds nothing. */
public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
