// Stand-in for the AdMob SDK: how a custom-event banner reports its result.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
	void onAdLoaded(View view);

	void onAdFailedToLoad(int errorCode);
}
