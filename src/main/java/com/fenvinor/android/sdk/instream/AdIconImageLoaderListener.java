/*
 * Relays the outcome of an ad icon image load to the binder's placer listener and then hides the
 * progress bar, whether the load failed or succeeded. The binder's listener is read at call time,
 * so one set through setAdListener after this object is built is still used, and a null listener
 * or bar is skipped.
 */
package com.fenvinor.android.sdk.instream;

import android.view.View;
import android.widget.ProgressBar;

/** set of internalAdListener callback. */
class AdIconImageLoaderListener implements ADVSInstreamAdImageLoaderListener {
	final InstreamAdViewBinderImpl binder;
	private final ProgressBar progress;

	AdIconImageLoaderListener(final InstreamAdViewBinderImpl binder, final ProgressBar progress) {
		super();
		this.binder = binder;
		this.progress = progress;
	}

	@Override
	public void onAdImageLoadedFail(final String imageUrl, final String failReason) {
		if (this.binder.internalAdListener != null) {
			this.binder.internalAdListener.onAdImageLoadedFail(imageUrl, failReason);
		}
		if (this.progress != null) {
			this.progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAdImageLoaded(final String imageUrl) {
		if (this.binder.internalAdListener != null) {
			// Success is reported as an icon load; this is the only difference from the main-image
			// listener.
			this.binder.internalAdListener.onAdIconImageLoaded(imageUrl);
		}
		if (this.progress != null) {
			this.progress.setVisibility(View.GONE);
		}
	}
}
