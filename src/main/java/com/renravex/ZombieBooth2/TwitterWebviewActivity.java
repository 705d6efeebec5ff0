package com.renravex.ZombieBooth2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authorization page of the "URL" extra. When a page shows the PIN (the element
 * "oauth_pin"), it returns RESULT_OK with the PIN as "pincode". Without a URL, or when the user
 * leaves with back, it returns RESULT_CANCELED, which TwitterAccess reports as a failed sign-in.
 */
public class TwitterWebviewActivity extends Activity {

	private static final String TAG = "TwitterWebviewActivity";
	/** Name under which the page's JavaScript reaches PinReader */
	static final String JS_PIN_READER = "pinReader";

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("URL");
		Log.d(TAG, "url:" + url);
		// The URL is null when no request token could be had (e.g. offline).
		if (url == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new PinReader(), JS_PIN_READER);
		// With a client set, links stay in this view; each loaded page is searched for the PIN.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				view.loadUrl("javascript:var e=document.getElementById('oauth_pin');if(e)" + JS_PIN_READER + ".pinShown(e.textContent);");
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}

	/** Called by the page's JavaScript, on a background thread, with the PIN the page shows. */
	class PinReader {
		@JavascriptInterface
		public void pinShown(final String pin) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) return;
					setResult(RESULT_OK, new Intent().putExtra("pincode", pin.trim()));
					finish();
				}
			});
		}
	}
}
