/*
 * Relays the outcome of the main ad image load to the binder's placer listener, forwarding
 * failures unchanged and successes as main-image events, then hides the progress bar either way.
 * Null listener or bar is skipped, and the listener is looked up on the binder at call time.
 */
package com.fenvinor.android.sdk.instream;

import android.view.View;
import android.widget.ProgressBar;

class AdMainImageLoaderListener implements ADVSInstreamAdImageLoaderListener {
	final InstreamAdViewBinderImpl binder;
	private final ProgressBar progress;

	AdMainImageLoaderListener(final InstreamAdViewBinderImpl binder, final ProgressBar progress) {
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
			// Reporting success as a main-image load is what separates this from the icon
			// listener.
			this.binder.internalAdListener.onAdMainImageLoaded(imageUrl);
		}
		if (this.progress != null) {
			this.progress.setVisibility(View.GONE);
		}
	}
}
