// Stand-in for the Amazon Mobile Ads SDK: why an ad failed to load (no Amazon ad is ever requested here).
package com.amazon.device.ads;

public class AdError {
	public enum ErrorCode {
	}

	private ErrorCode mCode;
	private String mMessage;

	public ErrorCode getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
