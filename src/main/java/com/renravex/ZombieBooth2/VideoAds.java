/*
 * Static front end for rewarded video ads from two networks, Unity Ads and a Millennial Media
 * interstitial. initVideoAds must be called once with the root activity before the other methods.
 * It starts the first interstitial fetch and initializes Unity Ads. showVideoAds prefers Unity Ads
 * and falls back to the interstitial once it has been fetched. A boolean flag saved through Tools
 * in VIDEO_AD_PLIST is set by the ad listeners; callers read it with afterWatchingVideoAd and
 * clear it with resetWatchVideoFlag.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.util.Log;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class VideoAds {
	private static final String TAG = "VideoAds";
	
	/**
	 * Context used for every read and write of the watch flag, including those made inside ad
	 * listeners.
	 */
	private static Activity mRootActiviy = null;
	
	public static final String VIDEO_AD_PLIST = "renravex.ZombieBooth2.videoAd.plist";
	public static final String KEY_SUCCESS_WATCH_VIDEO = "key.success.watch.video";

	private static MMInterstitial mmInterstitial = null;
	/**
	 * Set to true by the first completed interstitial fetch; nothing here sets it back to false.
	 */
	private static boolean mMMediaVideoAdEnable = false;

	public static void initVideoAds(Activity rootActiviy) {
		mRootActiviy = rootActiviy;
		initMMediaVideoAd(mRootActiviy);
		initUnityAdsVideoAd(mRootActiviy);

	}

	/**
	 * True when either network has an ad ready, matching the order showVideoAds tries them in.
	 */
	public static boolean canShowVideoAds() {
		return UnityAds.canShow() || mMMediaVideoAdEnable;
	}

	public static void showVideoAds() {
		if (UnityAds.canShow()) {
			UnityAds.show();
		} else if (mMMediaVideoAdEnable) {
			mmInterstitial.display();
		}
	}

	public static boolean afterWatchingVideoAd() {
		boolean watchVideo = Tools.getSettingBool(VIDEO_AD_PLIST,
				KEY_SUCCESS_WATCH_VIDEO, mRootActiviy);
		return watchVideo;
	}
	
	public static void resetWatchVideoFlag() {
		Tools.saveSettingBool(VIDEO_AD_PLIST, KEY_SUCCESS_WATCH_VIDEO, false, mRootActiviy);	
	}

	/**
	 * Unity Ads must be pointed at the foreground activity, so each activity should call this when
	 * it resumes.
	 */
	public static void onResume(Activity currentActivity) {
		UnityAds.changeActivity(currentActivity);
	}

	private static void initMMediaVideoAd(Activity rootActivity) {
		mmInterstitial = new MMInterstitial(rootActivity);
		mmInterstitial.setApid("YOUR_MMEDIA_APID");
		MMRequest mmRequest = new MMRequest();

		mmInterstitial.setMMRequest(mmRequest);
		mmInterstitial.setListener(new RequestListener() {

			@Override
			public void MMAdOverlayLaunched(MMAd mmAd) {
				Log.d("", "MMAdOverlayLaunched");
			}

			@Override
			public void MMAdOverlayClosed(MMAd mmAd) {
				// Starts the next fetch after an overlay closes, so another interstitial can be
				// shown later.
				Log.d("", "MMAdOverlayClosed");
				if (mmInterstitial != null) {
					mmInterstitial.fetch();
				}
			}

			@Override
			public void MMAdRequestIsCaching(MMAd mmAd) {
			}
			@Override
			public void requestCompleted(MMAd mmAd) {
				Log.d(TAG, "MMedia requestCompleted");

				// Lets canShowVideoAds and showVideoAds use the interstitial.
				mMMediaVideoAdEnable = true;

				Tools.saveSettingBool(VIDEO_AD_PLIST,
						KEY_SUCCESS_WATCH_VIDEO, true, mRootActiviy);
				

			}

			@Override
			public void requestFailed(MMAd mmAd, MMException e) {
				Log.d(TAG, "MMedia requestFailed:" + e.getMessage() + ":"
						+ e.getCode());
				if (e.getCode() == 17) {

				}

			}

			@Override
			public void onSingleTap(MMAd mmAd) {
			}

		});
		mmInterstitial.fetch();
	}

	private static void initUnityAdsVideoAd(Activity rootActiviy) {
		
		UnityAds.init(rootActiviy, "YOUR_UNITY_ADS_GAME_ID", new IUnityAdsListener() {
					
					@Override
					public void onHide() {
					}
			
					@Override
					public void onShow() {
					}
			
					@Override
					public void onVideoStarted() {
					}
			
					@Override
					public void onVideoCompleted(String itemKey, boolean skipped) { 
						
						// Only a video watched to the end sets the flag; a skipped one leaves it
						// unchanged.
						if(skipped == false){
							Log.d(TAG, "onVideoCompleted() not skipped");
							
							Tools.saveSettingBool(VIDEO_AD_PLIST,
									KEY_SUCCESS_WATCH_VIDEO, true, mRootActiviy);
							
						}else{
							Log.d(TAG, "onVideoCompleted() skipped");
						}
					}
			
					@Override
					public void onFetchCompleted() {
					}
			
					@Override
					public void onFetchFailed() {
					}
				});
	}
}
