// Stand-in for the fenvinor ad SDK: instream ad callbacks.
package com.fenvinor.android.sdk.instream;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

import java.util.List;

public interface ADVSInstreamAdPlacerListener {
	void onAdsLoaded(List<? extends ADVSInstreamInfoModel> adInfos);

	void onAdsLoadedFail(String reason);

	void onAdMainImageLoaded(String url);

	void onAdIconImageLoaded(String url);

	void onAdImageLoadedFail(String url, String reason);

	void onAdClicked(String redirectURL);
}
