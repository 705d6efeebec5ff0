// Stand-in for the Pushwoosh SDK: accepts the registration at once and broadcasts the app's registration result.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {
	private final Context mContext;

	private PushManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static PushManager getInstance(Context context) {
		return new PushManager(context);
	}

	public void onStartup(Context context) throws Exception {
	}

	public void registerForPushNotifications() {
		// The registration id belongs to this device and app, as a push service would issue it.
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String registrationId = UUID.nameUUIDFromBytes((androidId + "/" + mContext.getPackageName()).getBytes()).toString();
		Intent intent = new Intent(mContext.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("REGISTER_EVENT", registrationId);
		mContext.sendBroadcast(intent);
	}
}
