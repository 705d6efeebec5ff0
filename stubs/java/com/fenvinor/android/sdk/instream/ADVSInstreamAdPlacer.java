// Stand-in for the fenvinor ad SDK: the placer never gets an ad (no fill), so it binds nothing.
package com.fenvinor.android.sdk.instream;

import android.content.Context;

public class ADVSInstreamAdPlacer {
	public ADVSInstreamAdPlacer(Context context, String adSpotId) {
	}

	public void registerAdViewBinder(ADVSInstreamAdViewBinder adViewBinder) {
	}

	public void loadAd() {
	}
}
