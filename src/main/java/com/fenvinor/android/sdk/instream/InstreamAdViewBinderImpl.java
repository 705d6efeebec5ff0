/*
 * Inflates ad layouts and fills their text, web and image views from an ad model. createView
 * attaches a holder of looked-up child views as the view's tag, and bindAdData reads that tag
 * back, so a view passed to bindAdData must come from createView. Image loading goes through two
 * overridable hooks. The placer listener kept here is read by the image loader listeners in this
 * package.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;

public class InstreamAdViewBinderImpl implements ADVSInstreamAdViewBinder {
	private final Context context;
	/**
	 * Package-private so the image loader listeners can read it; it may be null until
	 * setAdListener is called.
	 */
	ADVSInstreamAdPlacerListener internalAdListener;

	public InstreamAdViewBinderImpl(final Context context) {
		super();
		this.context = context;
	}

	/**
	 * The view is not attached to the container, which only supplies layout parameters; the holder
	 * is built once here so that later binds skip the child lookups.
	 */
	public View createView(final ViewGroup container, final int layoutId) {
		// Initialize AdViewHolder instance
		final View view = LayoutInflater.from(this.context).inflate(layoutId, container, false);
		final AdViewHolder holder = new AdViewHolder(view);
		view.setTag(holder);

		return view;
	}

	/**
	 * The cast requires the model to be an InstreamInfoModelImpl, and the tag cast requires a view
	 * made by createView; either mismatch throws ClassCastException. Text and web content are set
	 * before the two image hooks run.
	 */
	@Override
	public void bindAdData(final View view, final ADVSInstreamInfoModel adData) {
		// Get UIComponents
		// Bind data to UIcomponents
		final InstreamInfoModelImpl impl = (InstreamInfoModelImpl) adData;
		final AdViewHolder holder = (AdViewHolder) view.getTag();
		holder.setData(impl);
		// 3. Load ad image if needed
		loadAdImage(impl, holder.adImage, holder.adIndicator);
		// 4. Load ad icon image if needed
		loadAdIconImage(impl, holder.advertiserLogo, holder.advertiserLogoIndicator);
	}

	/**
	 * Receives the main image view and its progress bar, both null if the layout lacks those ids.
	 */
	protected void loadAdImage(final ADVSInstreamInfoModel adData, final ImageView view, final ProgressBar progress) {
		// if ad content contains ad main image, you load the image here using
		// bitmap load library you want to use.
		// e.g.(UniversalImageLoader),

	}

	protected void loadAdIconImage(final ADVSInstreamInfoModel adData, final ImageView view, final ProgressBar progress) {
		// if ad content contains ad icon image, you load the image here using
		// bitmap load library you want to use.
		// e.g.(UniversalImageLoader),

	}

	/**
	 * Holds the child views of one inflated ad layout; any id missing from the layout leaves its
	 * field null, which setData checks before use.
	 */
	static class AdViewHolder {
		private final TextView adText;
		private final TextView adSponsoredLabel;
		private final TextView advertiserName;
		private final ImageView advertiserLogo;
		private final ProgressBar advertiserLogoIndicator;
		private final ImageView adImage;
		private final ProgressBar adIndicator;
		private final AdWebView adWebView;

		void setData(final InstreamInfoModelImpl impl) {
			if (this.advertiserName != null) {
				this.advertiserName.setText(impl.title());
			}
			if (this.adText != null) {
				this.adText.setText(impl.content());
			}
			if (this.adWebView != null) {
				// Width and height are truncated to whole pixels by the int casts, for example
				// 320.9 becomes 320.
				this.adWebView.setSize((int) impl.width(), (int) impl.height());
				// The ad indicator bar is passed along with the HTML, so the web view can use it
				// during loading.
				this.adWebView.loadData(impl.html(), "text/html; charset=utf-8", "UTF-8", this.adIndicator);
				this.adWebView.invalidate();
			}
			final String displayedAdvertiser = impl.displayedAdvertiser();
			// A null or empty advertiser leaves the label with whatever text the layout gave it.
			if (this.adSponsoredLabel != null && displayedAdvertiser != null && displayedAdvertiser.length() > 0) {
				this.adSponsoredLabel.setText(displayedAdvertiser);
			}
		}

		AdViewHolder(final View view) {
			this.advertiserName = (TextView) view.findViewById(R.id.appdavis_instream_advertiser_name);
			this.advertiserLogo = (ImageView) view.findViewById(R.id.appdavis_instream_advertiser_icon);
			this.advertiserLogoIndicator = (ProgressBar) view.findViewById(R.id.appdavis_instream_advertiser_icon_indicator);
			this.adText = (TextView) view.findViewById(R.id.appdavis_instream_ad_text);
			this.adImage = (ImageView) view.findViewById(R.id.appdavis_instream_ad_image);
			this.adIndicator = (ProgressBar) view.findViewById(R.id.appdavis_instream_ad_indicator);
			this.adWebView = (AdWebView) view.findViewById(R.id.appdavis_instream_ad_webview);
			this.adSponsoredLabel = (TextView) view.findViewById(R.id.appdavis_instream_ad_sponsored);
		}
	}

	/**
	 * Passing null is allowed; the image loader listeners then skip their callbacks.
	 */
	public void setAdListener(final ADVSInstreamAdPlacerListener listener) {
		this.internalAdListener = listener;
	}
}
