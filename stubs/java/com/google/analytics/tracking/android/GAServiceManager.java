// Stand-in for the Google Analytics v3 SDK: holds no hits, so dispatches nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static GAServiceManager sInstance = null;

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (sInstance == null) {
			sInstance = new GAServiceManager();
		}
		return sInstance;
	}

	public void dispatchLocalHits() {
	}
}
