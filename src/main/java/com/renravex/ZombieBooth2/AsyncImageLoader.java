/*
 * Loads a bitmap from the url field on a loader background thread using Tools.getBitmapFromURL,
 * and returns null when that call throws.
 */
package com.renravex.ZombieBooth2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

public class AsyncImageLoader extends AsyncTaskLoader<Bitmap> {

	public String url;

	public AsyncImageLoader(Context context, String url) {
		super(context);
		Log.d("AsyncImageLoader", "constracter");
		this.url = url;
	}

	@Override
	public Bitmap loadInBackground() {
		Log.d("AsyncImageLoader", "loadInBackground url:" + url);
		Bitmap bmp = null;
		try {
			bmp = Tools.getBitmapFromURL(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
}
