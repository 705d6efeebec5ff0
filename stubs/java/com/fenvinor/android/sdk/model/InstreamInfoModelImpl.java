// Stand-in for the fenvinor ad SDK: one instream ad's data as the placer delivers it (the placer has none here).
package com.fenvinor.android.sdk.model;

public class InstreamInfoModelImpl implements ADVSInstreamInfoModel {
	private String mTitle;
	private String mContent;
	private double mWidth;
	private double mHeight;
	private String mHtml;
	private String mDisplayedAdvertiser;

	public String title() {
		return mTitle;
	}

	@Override
	public String content() {
		return mContent;
	}

	public double width() {
		return mWidth;
	}

	public double height() {
		return mHeight;
	}

	public String html() {
		return mHtml;
	}

	public String displayedAdvertiser() {
		return mDisplayedAdvertiser;
	}
}
