// Stand-in for the Facebook SDK: keeps the Graph API address, the app's string facebook_graph_url (the local server).
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	private static String sGraphUrl = null;

	public static void sdkInitialize(Context context) {
		int id = context.getResources().getIdentifier("facebook_graph_url", "string", context.getPackageName());
		if (id != 0) {
			sGraphUrl = context.getString(id);
		}
	}

	static String getGraphUrl() {
		return sGraphUrl;
	}
}
