/*
 * Serves an AdMob mediation banner request from the instream ad placer. It creates a placer for
 * the ad spot given as the server parameter and registers a binder whose createView builds a
 * WebView kept in a field. The placer listener hands that WebView to AdMob when ads load, and
 * reports an internal error on failure. onDestroy releases the WebView and drops the placer.
 */
package com.renravex.ZombieBooth2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdPlacer;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdPlacerListener;
import com.fenvinor.android.sdk.instream.InstreamAdViewBinderImpl;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

import java.util.List;

public class AdmobCustomEventBannerFenviNor implements CustomEventBanner {
	
	private CustomEventBannerListener mCustomEventBannerListener;
	private WebView mAdBaseView;
	private ADVSInstreamAdPlacer adPlacer;


	
	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String serverParameter,
			AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
		// Stored so the placer listener can report back to AdMob.
		mCustomEventBannerListener = customEventBannerListener;

		// You need to create AdPlacer instance. The ad spot is the server parameter mediation
		// configures for this event; the placeholder stands only where none is given.
		adPlacer = AppDavis.createInstreamAdPlacer(context, serverParameter != null ? serverParameter : "YOUR_ADSPOT_ID");
		InstreamAdViewBinderImpl adViewBinder = new InstreamAdViewBinderImpl(context){
			
			@Override
			public View createView(ViewGroup container, int layoutId) {
				// Container and layout id are ignored; the WebView is kept in the field because
				// onAdsLoaded hands that same view to AdMob.
				mAdBaseView = new WebView(context);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return mAdBaseView;
			}

			@Override
			public void bindAdData(View view, ADVSInstreamInfoModel adData) {
				WebView adBaseView = (WebView) view;
				Log.d("bindAdData", adData.content());
			}
			
		};
		adPlacer.registerAdViewBinder(adViewBinder);
		adPlacer.setAdListener(initListener());
		adPlacer.loadAd();
	}
	
	private ADVSInstreamAdPlacerListener initListener() {
		ADVSInstreamAdPlacerListener listener = new ADVSInstreamAdPlacerListener() {
			
			@Override
			public void onAdsLoaded(List<? extends ADVSInstreamInfoModel> adInfos) {
				// Expects at least one ad in the list, and only the first is logged.
				Log.d("onAdsLoaded", adInfos.get(0).content());
				// mAdBaseView is whatever createView last built, and null if createView has not
				// run.
				mCustomEventBannerListener.onAdLoaded(mAdBaseView);
			}
			@Override
			public void onAdsLoadedFail(String reason) {
				Log.d("AdmobCustomEventBannerFenviNor", reason);
				// Every failure reason maps to the same AdMob code; the reason text appears only
				// in the log.
				mCustomEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			}			
			@Override
			public void onAdMainImageLoaded(String url) {
			}
			@Override
			public void onAdIconImageLoaded(String url) {
			}
			@Override
			public void onAdImageLoadedFail(String uri, String reason) {
			}
			@Override
			public void onAdClicked(String redirectURL) {
			}
		};
		return listener;
	}
	
	@Override
	public void onDestroy() {
		// The null check covers a destroy before createView ran or a second destroy.
		if (mAdBaseView != null) {
			mAdBaseView.destroy();
			mAdBaseView = null;
		}
		adPlacer = null;
	}
	
	@Override
	public void onPause() {
	}
	
	@Override
	public void onResume() {		
	}
}
