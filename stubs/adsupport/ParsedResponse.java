/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: an ad
 * response with its parsed JSON.
 */
package adsupport;

import org.json.JSONObject;

public final class ParsedResponse {
    public final JSONObject json;
    public final ResponseInfo responseInfo;

    public ParsedResponse(JSONObject json, ResponseInfo responseInfo) {
        this.json = json;
        this.responseInfo = responseInfo;
    }
}
