// Stand-in for the Ad Generation SDK: ad event callbacks.
package com.socdm.d.adgeneration;

public abstract class ADGListener {
	public abstract void onReceiveAd();

	public abstract void onFailedToReceiveAd();

	public abstract void onInternalBrowserOpen();

	public abstract void onInternalBrowserClose();

	public abstract void onVideoPlayerStart();

	public abstract void onVideoPlayerEnd();
}
