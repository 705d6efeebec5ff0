/*
 * Callbacks for the publish-connect result, album JSON, and image-post result.
 */
package com.renravex.ZombieBooth2;

import org.json.JSONObject;

public interface FacebookEventListenerInterface {
	public void resultConnectFBForPublish(boolean result);
	public void completeReadFBAlbum(JSONObject jroot);
	public void completePostingImageToFB(boolean result);
}
