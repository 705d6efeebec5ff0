// Stand-in for the InMobi SDK: nothing to set up.
package com.inmobi.commons;

import android.content.Context;

public class InMobi {
	public static void initialize(Context context, String appId) {
	}
}
