package com.renravex.ZombieBooth2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * ImageView that shows the bitmap an AsyncImageLoader fetches from the url set with setImageUrl;
 * it is passed itself as the loader callbacks.
 */
public class AsyncLoaderImageView extends ImageView implements LoaderManager.LoaderCallbacks<Bitmap> {

	private String mUrl;

	public AsyncLoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		mUrl = url;
	}

	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
		Log.d("AsyncLoaderImageView", "onCreateLoader id:" + id + " url:" + mUrl);
		return new AsyncImageLoader(getContext(), mUrl);
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap bmp) {
		if (bmp != null) {
			setImageBitmap(bmp);
			setVisibility(VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {
	}
}
