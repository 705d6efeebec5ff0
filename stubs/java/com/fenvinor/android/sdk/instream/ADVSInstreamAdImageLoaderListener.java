// Stand-in for the fenvinor ad SDK: result of loading an ad image.
package com.fenvinor.android.sdk.instream;

public interface ADVSInstreamAdImageLoaderListener {
	void onAdImageLoadedFail(String imageUrl, String failReason);

	void onAdImageLoaded(String imageUrl);
}
