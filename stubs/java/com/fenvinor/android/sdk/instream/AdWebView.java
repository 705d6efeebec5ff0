// Stand-in for the fenvinor ad SDK: a WebView that shows an HTML ad and hides its indicator once loaded.
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class AdWebView extends WebView {
	public AdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSize(int width, int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		setLayoutParams(lp);
	}

	public void loadData(String data, String mimeType, String encoding, final ProgressBar indicator) {
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (indicator != null) {
					indicator.setVisibility(View.GONE);
				}
			}
		});
		loadData(data, mimeType, encoding);
	}
}
