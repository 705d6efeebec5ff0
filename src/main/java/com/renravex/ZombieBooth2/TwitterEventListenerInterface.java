/*
 * Callbacks through which TwitterAccess reports sign-in and image-post results.
 */
package com.renravex.ZombieBooth2;

public interface TwitterEventListenerInterface {
	public void resultTwitterAuth(boolean success);
	public void completePostingImageToTW(boolean success);
}
