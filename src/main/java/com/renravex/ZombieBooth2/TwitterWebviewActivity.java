package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows the Twitter authorization page of the "URL" extra and returns the PIN as "pincode".
 * Not written yet: it returns RESULT_CANCELED, which TwitterAccess reports as a failed sign-in.
 */
public class TwitterWebviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TwitterWebviewActivity", "url:" + getIntent().getStringExtra("URL"));
		setResult(RESULT_CANCELED);
		finish();
	}
}
