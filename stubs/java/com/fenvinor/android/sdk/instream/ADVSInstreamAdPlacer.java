// Stand-in for the fenvinor ad SDK: the placer never gets an ad (no fill), so each load reports a failure to its listener.
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ADVSInstreamAdPlacer {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mAdSpotId;
	private ADVSInstreamAdPlacerListener mAdListener = null;

	public ADVSInstreamAdPlacer(Context context, String adSpotId) {
		mAdSpotId = adSpotId;
	}

	public void setAdListener(ADVSInstreamAdPlacerListener listener) {
		mAdListener = listener;
	}

	public void registerAdViewBinder(ADVSInstreamAdViewBinder adViewBinder) {
	}

	public void loadAd() {
		final ADVSInstreamAdPlacerListener listener = mAdListener;
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onAdsLoadedFail("no ad to serve for ad spot " + mAdSpotId);
			}
		});
	}
}
