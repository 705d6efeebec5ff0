// Stand-in for the fenvinor ad SDK: one instream ad's data.
package com.fenvinor.android.sdk.model;

public interface ADVSInstreamInfoModel {
	String content();
}
