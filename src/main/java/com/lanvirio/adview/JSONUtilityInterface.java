/*
 * Declares a helper that turns content parameters, a placement id and a type into a request
 * string, and parses a response string whose fields the getters return.
 */
package com.lanvirio.adview;

import com.lanvirio.adview.network.AdServerResponse;
import com.lanvirio.adview.network.ContentManager;

public interface JSONUtilityInterface {

    String getJSONParameters(ContentManager.ContentParameters params, String placementId, String type);

    void parseJSONResponse(String data);

    String getAd();

    String getStatus();

    AdServerResponse.AdConfig getConfig();

    String getNetwork();

    boolean isThirdParty();

    AdServerResponse.Track getTrack();
}
