/*
 * Builds one tile in a row of related-app icons: the app's icon as a square of 60 units scaled by
 * UICommon.baseRatio, covered by a frame when the app is missing or by a TimeBonusGaugeView when
 * it is present, with a hidden brain badge on top. The constructor reads the app's RelAppInfo from
 * the shared RelatedApplication map and adds the children in that order, so later children draw
 * above earlier ones. Touching the icon launches the installed app or opens its download URL, and
 * logs an analytics event. The gauge reports fullness through onGaugeFull, which reveals the
 * badge; touching the badge hides it, resets the gauge and notifies the hosting Context, which
 * must implement RelAppsIconViewEventListener.
 */
package com.renravex.ZombieBooth2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

// 関連アプリ一個分のアイコンビュークラス
public class RelAppsIconView extends RelativeLayout implements TimeBonusGaugeView.TimeBonusGaugeEventListener {
	/**
	 * The app this tile stands for; its enum name also forms part of the analytics labels sent on
	 * touch.
	 */
	private RelatedApplication.RelatedApp mRelApp;
	/**
	 * Gauge laid over an installed app's icon. It stays null when the app is not installed, and
	 * each gauge accessor below checks for that.
	 */
	private TimeBonusGaugeView mTimeBonusGague;
	/**
	 * Badge group built by getBrainBadge; it starts invisible and is toggled by showBrainBadge.
	 */
	private RelativeLayout mBrainBadge;
	private ImageView mBrainIcon;
	private RelAppsIconViewEventListener mListener;
	
	private RelatedApplication mRrelatedApplication = null;
	private Context mContext;
	private EasyTracker mEasyTracker = null;
	
	/**
	 * Callbacks the hosting Context receives; the constructor casts the Context to this type.
	 */
	public interface RelAppsIconViewEventListener {
		void onTimeBonusGaugeFull();	// TimeBonusGaugeが満タンになった時に呼ばれる
		void onPressedRelAppsIcon();
		void onPressedBrainBadge(RelatedApplication.RelatedApp relApp, RelAppsIconView relAppsIconView);	// 脳ミソバッチが押された時に呼ばれる
	}
	
	public RelAppsIconView(Context context, RelatedApplication relaatedApplication, RelatedApplication.RelatedApp relApp, int maxTimerSec, String userDefaultKey)
	{
		super(context);
		mContext = context;
		mRrelatedApplication = relaatedApplication;
		mRelApp = relApp;
		// The Context must implement RelAppsIconViewEventListener, or this cast throws
		// ClassCastException.
		mListener = (RelAppsIconViewEventListener)mContext;
    	mEasyTracker = EasyTracker.getInstance(mContext);
		
		// Builds all children here, so the tile is fully laid out once the constructor returns.
		initRelatedAppButton(relApp, maxTimerSec);
	}
	
	/**
	 * Looks up relApp's RelAppInfo, which RelatedApplication.init fills for every enum value, then
	 * adds the icon, then either the cover frame or the gauge, then the badge.
	 */
	private void initRelatedAppButton(final RelatedApplication.RelatedApp relApp, int maxTimerSec)
	{
		RelAppInfo relAppInfo = mRrelatedApplication.mRelatedAppInfoMap.get(relApp);
		
		//アイコンをセット
		ImageView imgBtn = new ImageView(mContext);
		imgBtn.setImageResource(relAppInfo.mIconResId);
		// The tag carries the RelAppInfo so the touch listener can read it back from the touched
		// view.
		imgBtn.setTag(relAppInfo);
		imgBtn.setClickable(true);
		imgBtn.setOnTouchListener(new OnTouchListener() { //タッチリスナーではViewをタッチされたタッチイベントが入る
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				//アイコンを変化させる
				ImageView touchedBtn = (ImageView)v;
				RelAppInfo relAppInfo = (RelAppInfo)touchedBtn.getTag();
				
				// The tile for this app itself gets no dimming and no action; all of its events
				// are consumed by returning true below.
				if(relAppInfo.mApp != RelatedApplication.RelatedApp.REL_APP_SELF) {
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN)
					{
						// Dims the icon while pressed; both CANCEL and UP restore it.
						Tools.setViewAlpha(touchedBtn, UICommon.btnAlphaOnActionDown);
					}
					else if(MotionEvent.ACTION_CANCEL == action)
					{
						Tools.setViewAlpha(touchedBtn, UICommon.btnAlphaOnActionUp);
					}
					else if (MotionEvent.ACTION_UP == action)
					{
						Tools.setViewAlpha(touchedBtn, UICommon.btnAlphaOnActionUp);
						// The listener is told before any launch, for installed and missing apps
						// alike.
						mListener.onPressedRelAppsIcon();
						
						//押されたアイコンが関連アプリボタンの場合の処理を行う
						String analyticsLabel = null;
						if(relAppInfo.mIsInstalled) //インストール済み => 関連アプリを起動する
						{
							Intent intent = new Intent();
							// Explicit intent by package and class; RelatedApplication sets the
							// class to the package plus .AppMain, or to a fixed class for
							// REL_APP_NECRODIA.
							intent.setClassName(relAppInfo.mPackageName, relAppInfo.mClassName);
							mContext.startActivity(intent);
							analyticsLabel = "start_installed_app " + mRelApp.toString();
						}
						else //未インストール => 入手先URLを開く
						{
							//インテントを定義
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(relAppInfo.mURLToGetApp));
							try {
								// ActivityNotFoundException is caught when nothing can handle the
								// URL; the label is still set and the event still sent.
								mContext.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							// For REL_APP_VAMPIREBOOTH this label reads "get_new_app
							// REL_APP_VAMPIREBOOTH".
							analyticsLabel = "get_new_app " + mRelApp.toString();
						}
						//Google AnalyticsにEvent情報を送信する
				    	mEasyTracker.send(MapBuilder.createEvent("&cd", "select", analyticsLabel, null).build());
					}
					// trueを設定するとイベントを引き継がないので注意する。
					// trueにするとこのタッチイベントが消費される。タッチしたViewのみイベントが渡される
					ret = false;
				}
				else
				{
					ret = true;
				}
				return ret;
			}
		});
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		// Side is 60 times baseRatio truncated to int; a baseRatio of 1.5 gives 90 px, and 1.25
		// gives 75.
		rlp.width = (int)(60 * UICommon.baseRatio);
		rlp.height = (int)(60 * UICommon.baseRatio);
		this.addView(imgBtn, rlp);
		
		//未インストールの場合はカバーをかける
		if(!relAppInfo.mIsInstalled)
		{
			// Missing app: a frame the same size as the icon is laid over it, and the gauge
			// settings stored under the enum name, the key the installed branch gives its gauge,
			// are cleared.
			ImageView hideFrame = new ImageView(mContext);
			hideFrame.setImageResource(R.drawable.start_apps_frame);
			RelativeLayout.LayoutParams rlpHideFrame = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlpHideFrame.width = (int)(60 * UICommon.baseRatio);
			rlpHideFrame.height= (int)(60 * UICommon.baseRatio);
			rlpHideFrame.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlpHideFrame.addRule(RelativeLayout.CENTER_VERTICAL);
			// Added after the icon, so the frame draws over it.
			this.addView(hideFrame, rlpHideFrame);
			
			//未インストールの場合は時間ボーナスタイマーの時間をクリアする
			TimeBonusGaugeView.clearSettings(mContext, relAppInfo.mApp.toString());
		}
		else //インストール済みの場合
		{
			//インストールボタンの上にタイムボーナスゲーゲージを載せる
			int width = (int)(60 * UICommon.baseRatio);
			int height = (int)(60 * UICommon.baseRatio);
			int maskLineWidth = 6;
			// Gauge keyed by the enum name at the same 60-unit size; maskLineWidth is a fixed 6
			// and not scaled by baseRatio. Passing this as listener routes onGaugeFull back to
			// this tile.
			mTimeBonusGague = new TimeBonusGaugeView(mContext, maxTimerSec, this, relAppInfo.mApp.toString(), R.drawable.start_apps_frame, width, height, maskLineWidth);
			
			//ゲージを配置
			RelativeLayout.LayoutParams rlpTimeBonusGauge = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlpTimeBonusGauge.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlpTimeBonusGauge.addRule(RelativeLayout.CENTER_VERTICAL);
			this.addView(mTimeBonusGague, rlpTimeBonusGauge);
		}
		//脳ミソバッチの作成
		mBrainBadge = getBrainBadge();
		RelativeLayout.LayoutParams rlpBadge = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpBadge.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Centred only horizontally, so the badge sits at the top of the tile above the icon
		// layers.
		this.addView(mBrainBadge, rlpBadge);
		// INVISIBLE keeps its layout space; onGaugeFull, fillTimeBonusGauge and
		// showBrainBadge(true) reveal it.
		mBrainBadge.setVisibility(View.INVISIBLE); //非表示にしておく
	}
	
	/**
	 * Alternative layout with no app icon: a blank frame, a half-transparent brain mark, a gauge
	 * whose stored state is keyed by the caller's userDefaultKey instead of an enum name, and the
	 * same hidden badge.
	 */
	private void initRelatedAppButtonForAuMarketApp(String userDefaultKey, int maxTimerSec)
	{
		//枠を配置
		ImageView imgFrame = new ImageView(mContext);
		imgFrame.setImageResource(R.drawable.more_apps_blank);
		RelativeLayout.LayoutParams rlpFrame = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpFrame.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlpFrame.addRule(RelativeLayout.CENTER_VERTICAL);
		rlpFrame.width = (int)(60 * UICommon.baseRatio);
		rlpFrame.height= (int)(60 * UICommon.baseRatio);
		this.addView(imgFrame, rlpFrame);
		
		//脳ミソマークを半透明で配置
		mBrainIcon = new ImageView(mContext);
		mBrainIcon.setImageResource(R.drawable.start_earn_brain);
		// Half alpha marks the brain as not yet earned, unlike the opaque brain inside the badge.
		Tools.setViewAlpha(mBrainIcon, 0.5f);
		RelativeLayout.LayoutParams rlpBrainIcon = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpBrainIcon.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlpBrainIcon.addRule(RelativeLayout.CENTER_VERTICAL);
		// Brain mark is 37 by 31 units, the same size as the brain inside the badge.
		rlpBrainIcon.width = (int)(37 * UICommon.baseRatio);
		rlpBrainIcon.height= (int)(31 * UICommon.baseRatio);
		this.addView(mBrainIcon, rlpBrainIcon);
		
		//インストールボタンの上にタイムボーナスゲーゲージを載せる
		int width = (int)(60 * UICommon.baseRatio);
		int height = (int)(60 * UICommon.baseRatio);
		int maskLineWidth = 6;
		mTimeBonusGague = new TimeBonusGaugeView(mContext, maxTimerSec, this, userDefaultKey, R.drawable.start_apps_frame, width, height, maskLineWidth);
		
		//ゲージを配置
		RelativeLayout.LayoutParams rlpTimeBonusGauge = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpTimeBonusGauge.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlpTimeBonusGauge.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addView(mTimeBonusGague, rlpTimeBonusGauge);

		//脳ミソバッチの作成
		mBrainBadge = getBrainBadge();
		RelativeLayout.LayoutParams rlpBadge = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpBadge.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(mBrainBadge, rlpBadge);
		mBrainBadge.setVisibility(View.INVISIBLE); //非表示にしておく
	}
	
	//脳ミソを表示するバッヂのをViewGroupオブジェクトとして定義する
	private RelativeLayout getBrainBadge()
	{
		// Builds a new badge group on each call: a 55 by 58 pop image centred, with the 37 by 31
		// brain placed from the top by a 10-unit margin. Only the pop image listens for touches.
		final RelativeLayout baseViewGroup = new RelativeLayout(mContext); //ベースViewGroup
		
		ImageView pop = new ImageView(mContext);
		pop.setImageResource(R.drawable.start_earn_pop);
		RelativeLayout.LayoutParams rlpPop = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpPop.width = (int)(55 * UICommon.baseRatio);
		rlpPop.height = (int)(58 * UICommon.baseRatio);
		rlpPop.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlpPop.addRule(RelativeLayout.CENTER_VERTICAL);
		baseViewGroup.addView(pop, rlpPop);
		
		//脳　の画像を配置
		ImageView brain = new ImageView(mContext);
		brain.setImageResource(R.drawable.start_earn_brain);
		RelativeLayout.LayoutParams rlpBrain = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpBrain.width = (int)(37 * UICommon.baseRatio);
		rlpBrain.height= (int)(31 * UICommon.baseRatio);
		rlpBrain.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlpBrain.topMargin = (int)(10 * UICommon.baseRatio);
		baseViewGroup.addView(brain, rlpBrain);
		
		//画像をタッチした際の処理を登録する
		pop.setTag(baseViewGroup);
		pop.setClickable(true);
		// Captured so the anonymous listener can hand this tile to onPressedBrainBadge.
		final RelAppsIconView view = this;
		pop.setOnTouchListener(new OnTouchListener() { //タッチリスナーではViewをタッチされたタッチイベントが入る
			public boolean onTouch(View v, MotionEvent event) {
				ViewGroup touchedViewGroup = (RelativeLayout)v.getTag();
				int action = event.getAction();
				if (MotionEvent.ACTION_UP == action)
				{
					// On release the badge is hidden first, then the gauge restarts, then the host
					// is told which app and tile, then the event is logged.
					touchedViewGroup.setVisibility(View.INVISIBLE);
					mTimeBonusGague.resetTimeBonusGauge();
					mListener.onPressedBrainBadge(mRelApp, view);
					mEasyTracker.send(MapBuilder.createEvent("&cd", "button_press", "brain_badge", null).build());
				}
				// trueを設定するとイベントを引き継がないので注意する。
				// trueにするとこのタッチイベントが消費される。タッチしたViewのみイベントが渡される
				return true;
			}
		});
		
		return baseViewGroup;
	}
	
	//脳ミソバッチの表示/非表示を切り替える
	public void showBrainBadge(boolean isShow)
	{
		// Uses INVISIBLE rather than GONE, so the badge keeps its layout space while hidden.
		if(isShow) {
			mBrainBadge.setVisibility(View.VISIBLE);
		} else {
			mBrainBadge.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean brainBadgeIsVisible() {
		boolean ret = false;
		// True only for VISIBLE; INVISIBLE and GONE both give false.
		if(mBrainBadge.getVisibility() == View.VISIBLE) ret = true;
		return ret;
	}
	
	//タイムボーナスゲージの状態を返す(ゲージが無い場合は-1)
	public int getTimeBounusGaugeState() {
		int ret = -1;
		// mCountState is read straight from the gauge; its values are defined by
		// TimeBonusGaugeView.
		if(mTimeBonusGague != null) ret = mTimeBonusGague.mCountState;
		return ret;
	}
	
	public void startTimeBonusGauge(float elapseTimeSec) {
		// Does nothing for a tile without a gauge; elapseTimeSec is passed through unchanged.
		if(mTimeBonusGague !=null) 	mTimeBonusGague.startTimeBonusGauge(elapseTimeSec);
	}
	
	public void pauseTimeBonusGauge() {
		// Pausing maps to the gauge's stopTimeBonusGauge.
		if(mTimeBonusGague != null) mTimeBonusGague.stopTimeBonusGauge();
	}
	
	@Override
	public void onGaugeFull() {
		// Called by the gauge: the badge is shown first, then the host is notified.
		showBrainBadge(true);
		mListener.onTimeBonusGaugeFull();
	}
	
	public float getElapsedTimeSecInTimeBonusGauge() {
		float ret = 0.0f;
		// Gives 0 when there is no gauge, the same value as a gauge at zero elapsed time.
		if(mTimeBonusGague != null) ret = mTimeBonusGague.mElapseTimeSec;
		return ret;
	}
	
	//タイマーを満タンにする
	public void fillTimeBonusGauge() {
		if(mTimeBonusGague != null) {
			// Shows the badge directly here; tiles without a gauge get neither the fill nor the
			// badge.
			mTimeBonusGague.fillGauge();
			showBrainBadge(true);
		}
	}
}
