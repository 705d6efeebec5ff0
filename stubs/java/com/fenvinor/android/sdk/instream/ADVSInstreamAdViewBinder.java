// Stand-in for the fenvinor ad SDK: binds an ad's data onto its view.
package com.fenvinor.android.sdk.instream;

import android.view.View;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

public interface ADVSInstreamAdViewBinder {
	void bindAdData(View view, ADVSInstreamInfoModel adData);
}
