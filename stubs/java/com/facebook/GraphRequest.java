// Stand-in for the Facebook SDK's Graph API request: calls the Graph API at FacebookSdk's address over HTTP.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * A GET of a graph path with its parameters, or a photo upload (multipart POST of the picture as
 * PNG with a caption). executeAsync runs it on a worker thread and calls back on the main thread;
 * a failed request gives a response without JSON.
 */
public class GraphRequest {
	private static final String TAG = "GraphRequest";
	private static final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final String mGraphPath;
	private final Callback mCallback;
	private Bundle mParameters = new Bundle();
	private Bitmap mPicture = null;

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
		mAccessToken = accessToken;
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, Bitmap image,
			String caption, Bundle params, Callback callback) {
		GraphRequest request = new GraphRequest(accessToken, graphPath, callback);
		if (params != null) {
			request.mParameters.putAll(params);
		}
		request.mParameters.putString("caption", caption);
		request.mPicture = image;
		return request;
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/**
	 * Unlike the Facebook SDK, whose executeAsync returns a GraphRequestAsyncTask, this stub
	 * returns nothing and runs each request on a new thread.
	 */
	public void executeAsync() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GraphResponse response = new GraphResponse(execute());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onCompleted(response);
						}
					}
				});
			}
		}).start();
	}

	private JSONObject execute() {
		try {
			// Requests go to the app's facebook_graph_url string, not the SDK's Graph API host;
			// without that string the builder throws and the request fails.
			StringBuilder url = new StringBuilder(FacebookSdk.getGraphUrl());
			for (String segment : mGraphPath.split("/")) {
				if (segment.length() > 0) {
					url.append(encode(segment)).append('/');
				}
			}
			url.setLength(url.length() - 1);
			url.append("?access_token=").append(encode(mAccessToken == null ? "" : mAccessToken.getToken()));
			if (mPicture == null) {
				for (String key : mParameters.keySet()) {
					url.append('&').append(encode(key)).append('=').append(encode(String.valueOf(mParameters.get(key))));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			if (mPicture != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				OutputStream out = connection.getOutputStream();
				for (String key : mParameters.keySet()) {
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
							+ mParameters.get(key) + "\r\n").getBytes("UTF-8"));
				}
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"picture.png\""
						+ "\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
				mPicture.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			connection.disconnect();
			// A failure here only logs and gives null JSON, while the SDK also reports a
			// FacebookRequestError.
			if (status >= 400) {
				Log.e(TAG, mGraphPath + ": " + status + " " + body.toString("UTF-8"));
				return null;
			}
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, mGraphPath + ": " + e);
			return null;
		}
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
}
