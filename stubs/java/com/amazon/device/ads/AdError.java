// Stand-in for the Amazon Mobile Ads SDK: why an ad failed to load.
package com.amazon.device.ads;

public class AdError {
	public enum ErrorCode {
		NO_FILL, INTERNAL_ERROR
	}

	private final ErrorCode mCode;
	private final String mMessage;

	public AdError(ErrorCode code, String message) {
		mCode = code;
		mMessage = message;
	}

	public ErrorCode getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
