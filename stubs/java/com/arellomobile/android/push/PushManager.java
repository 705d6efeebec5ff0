// Stand-in for the Pushwoosh SDK: registers with no push service and records nothing.
package com.arellomobile.android.push;

import android.content.Context;

public class PushManager {
	private static PushManager sInstance = null;

	private PushManager() {
	}

	public static synchronized PushManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushManager();
		}
		return sInstance;
	}

	public void onStartup(Context context) throws Exception {
	}

	public void registerForPushNotifications() {
	}
}
