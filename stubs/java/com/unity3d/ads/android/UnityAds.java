// Stand-in for the Unity Ads SDK: no video is ever filled, so none can be shown and no reward is granted.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
	public static void init(Activity activity, String gameId, final IUnityAdsListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFetchFailed();
			}
		});
	}

	public static boolean canShow() {
		return false;
	}

	public static boolean show() {
		return false;
	}

	public static void changeActivity(Activity activity) {
	}
}
