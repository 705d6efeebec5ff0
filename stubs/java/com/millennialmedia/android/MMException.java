// Stand-in for the Millennial Media SDK: a failed request with its code.
package com.millennialmedia.android;

public class MMException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mCode;

	public MMException(String message, int code) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
