// Stand-in for the Millennial Media SDK: no ad is ever filled, each fetch reports requestFailed.
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {
	private static final int NO_FILL = 1;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RequestListener mListener = null;

	public MMInterstitial(Context context) {
	}

	public void setApid(String apid) {
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		mListener = listener;
	}

	/**
	 * Without a listener this stub does nothing; the real SDK still fetches an ad.
	 */
	public void fetch() {
		final RequestListener listener = mListener;
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.requestFailed(MMInterstitial.this, new MMException("No ad available", NO_FILL));
			}
		});
	}

	public void display() {
	}
}
