// Stand-in for the fenvinor ad SDK: one instream ad's data as the placer delivers it.
package com.fenvinor.android.sdk.model;

public class InstreamInfoModelImpl implements ADVSInstreamInfoModel {
	private final String mTitle;
	private final String mContent;
	private final double mWidth;
	private final double mHeight;
	private final String mHtml;
	private final String mDisplayedAdvertiser;

	public InstreamInfoModelImpl(String title, String content, double width, double height, String html,
			String displayedAdvertiser) {
		mTitle = title;
		mContent = content;
		mWidth = width;
		mHeight = height;
		mHtml = html;
		mDisplayedAdvertiser = displayedAdvertiser;
	}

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
