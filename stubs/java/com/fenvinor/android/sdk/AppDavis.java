// Stand-in for the fenvinor ad SDK: entry point that makes instream ad placers.
package com.fenvinor.android.sdk;

import android.content.Context;

import com.fenvinor.android.sdk.instream.ADVSInstreamAdPlacer;

public class AppDavis {
	public static ADVSInstreamAdPlacer createInstreamAdPlacer(Context context, String adSpotId) {
		return new ADVSInstreamAdPlacer(context, adSpotId);
	}
}
