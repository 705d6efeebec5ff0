// Stand-in for the AdMob SDK: no ad is ever filled, each load reports ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener = null;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * Without a listener this stub does nothing; the real SDK still requests an ad.
	 */
	public void loadAd(AdRequest request) {
		final AdListener listener = mAdListener;
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
