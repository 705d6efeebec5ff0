/*
 * Shows a screen listing ways to earn brains: a free video-ad row, in-app purchase rows read from
 * the gauge fragment, and a free page-view row that stays only until its reward has been granted.
 * onCreate adds the gauge fragment to the top bar, builds mPurchaseMenuList from the fixed tuple
 * array plus the fragment's items, and binds that list to the adapter. Row taps go through
 * getBrains, which opens the page, plays a video ad or starts a purchase. onResume grants the page
 * and video rewards on return, using flags kept in Tools settings and VideoAds state, then redraws
 * the list.
 */
package com.renravex.ZombieBooth2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMInterstitial;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGListener;

import java.util.ArrayList;

public class PurchaseBrainActivity extends FragmentActivity {
	private static final String TAG = "PurchaseBrainActivity";

	/**
	 * Settings file that holds both page-view flags; onCreate, onResume and goFacebookPage all
	 * read or write it.
	 */
	public static final String GET_BRAIAN_PLIST = "renravex.ZombieBooth2.iab.plist";

	/** 広告エリア表示のView **/
	private RelativeLayout mAdmobAdviewBase = null;
	/** 広告表示状態フラグ **/
	private Boolean mDispAddView = false;

	/** Amazon 広告表示View **/
	private AdLayout mAmazonAdView = null;

	private AdView mAdMobAdView = null;

	private MMInterstitial mmInterstitial = null;

	private final static String tapjoyCurrencyIDForOfferWall = "YOUR_TAPJOY_CURRENCY_ID_FOR_OFFER_WALL";
	private final static String tapjoyCurrencyIDForDirectPlay = "YOUR_TAPJOY_CURRENCY_ID_FOR_DIRECT_PLAY";

	/**
	 * Set before the page is opened; KEY_DONE_REFLECT_BRAIN_BY_FACEBOOK_PAGE is set once the
	 * reward is added, so the pair grants the reward only once.
	 */
	public final static String KEY_DONE_VIEW_FACEBOOK_PAGE = "key.done.view.facebook.page";
	public final static String KEY_DONE_REFLECT_BRAIN_BY_FACEBOOK_PAGE = "key.done.reflect.brain.by.facebook.page";

	private ArrayList<PurchaseMenuInfo> mPurchaseMenuList = null;

	private PurchaseMenuListAdapter mPurchaseMenuListAdaper = null;

	/**
	 * Flat array of 4-value tuples: icon drawable id, label string id, price string id, get-kind
	 * key.
	 */
	private Object[] mFixPuchaseMenuData;

	public final static String BRAIN_GET_KIND_TAPJOY_REWARD = "brain.get.kind.Tapjoy.reward";
	public final static String BRAIN_GET_KIND_TAPJOY_MOVIE = "brain.get.kind.Tapjoy.movie";
	public final static String BRAIN_GET_KIND_ADG_MOVIE = "brain.get.kind.ADG.movie";
	public final static String BRAIN_GET_KIND_FACEBOOK_PAGE = "brain.get.kind.Facebook.page";
	public final static String BRAIN_GET_KIND_VIDEO_ADS = "brain.get.kind.video.ads";

	/**
	 * Must match the tuple width of mFixPuchaseMenuData, or initPurchaseMenuList reads fields from
	 * the wrong rows.
	 */
	private final int mPurchaseMenuInfoFieldCount = 4;
	/**
	 * Amounts passed to mBrainGauge.addBrain: this one after a watched video, the next one after
	 * the page view.
	 */
	public static final int GET_BRAIN_BY_WATCH_ADG_MOVIE = 10;
	private final int GET_BRAIN_BY_VIEW_FACEBOOK_PAGE = 100;

	private RelativeLayout mTopbar = null;
	private ProgressBar mProgress = null;
	/**
	 * Cleared when a video row is tapped and reset from VideoAds.canShowVideoAds on each onResume;
	 * while false, the video rows are dimmed and their taps are ignored.
	 */
	private boolean mEnableVideoAdBtn = true;

	private boolean mDoneReflectBrainByFBPage = false;

	/** Google Analy **/
	private EasyTracker mEasyTracker = null;
	
    private FrameLayout purchaseContainer = null;
    protected BrainGaugeFragment mBrainGauge;


	protected ADG adg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchasebrain);

		mEasyTracker = EasyTracker.getInstance(this);

		// 広告有効フラグを広告plistファイルから取得する
		boolean addDisable = Tools.getSettingBool("renravex.ZombieBooth2.add.plist", "key.enable.add", this);
		// showAddView runs only when the stored setting is false.
		if (!addDisable) {
			showAddView();
		}

		mTopbar = (RelativeLayout) findViewById(R.id.purchasebrain_topbar);

        
        // Must run before initPurchaseMenuList, which reads the purchase items from mBrainGauge.
        initBrainUI();

		// Read before the list is built, so a page reward that was already granted hides its row
		// from the start.
		mDoneReflectBrainByFBPage = Tools.getSettingBool(GET_BRAIAN_PLIST, KEY_DONE_REFLECT_BRAIN_BY_FACEBOOK_PAGE, this);

		// Two rows: the video-ad row and the page-view row, each as 4 consecutive values.
		mFixPuchaseMenuData = new Object[] { R.drawable.purchase_video, R.string.purchase_brain_by_watch_movie,
				R.string.purchase_brain_price_free, BRAIN_GET_KIND_VIDEO_ADS,

				R.drawable.purchase_facebook, R.string.purchase_brain_by_view_fb_page, R.string.purchase_brain_price_free,
				BRAIN_GET_KIND_FACEBOOK_PAGE, };

		mPurchaseMenuList = new ArrayList<PurchaseMenuInfo>();

		initPurchaseMenuList();

		mPurchaseMenuListAdaper = new PurchaseMenuListAdapter();

		ListView listView = (ListView) findViewById(R.id.purchasebrain_list);
		listView.setAdapter(mPurchaseMenuListAdaper);


		setButtonFunction();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume()");
		boolean doneViewFBPage = Tools.getSettingBool(GET_BRAIAN_PLIST, KEY_DONE_VIEW_FACEBOOK_PAGE, this);
		mDoneReflectBrainByFBPage = Tools.getSettingBool(GET_BRAIAN_PLIST, KEY_DONE_REFLECT_BRAIN_BY_FACEBOOK_PAGE,
				this);
		// Reward only when the page was opened but not yet credited; if both flags are true,
		// nothing happens and the row stays hidden.
		if (doneViewFBPage && !mDoneReflectBrainByFBPage) {
			// FacebookアプリからPurchaseBrainに戻ってきたときのみ
			mDoneReflectBrainByFBPage = true;
			// Saved before the brains are added, so any later resume finds it set and skips the
			// grant.
			Tools.saveSettingBool(GET_BRAIAN_PLIST, KEY_DONE_REFLECT_BRAIN_BY_FACEBOOK_PAGE, true, this);
			mBrainGauge.addBrain(GET_BRAIN_BY_VIEW_FACEBOOK_PAGE, R.string.purchase_brain_get_brain_by_view_fbpage);

			// Rebuilding with the flag now true drops the page-view row.
			initPurchaseMenuList();
			mPurchaseMenuListAdaper.notifyDataSetChanged();
		}

		VideoAds.onResume(this);

		// The watched flag is reset right after the grant, so the next resume does not grant the
		// same video again.
		if (VideoAds.afterWatchingVideoAd()) {
			mBrainGauge.addBrain(GET_BRAIN_BY_WATCH_ADG_MOVIE, null, this);
			VideoAds.resetWatchVideoFlag();
		}

		// The list is redrawn on every resume, so the video rows are dimmed while video ads are
		// unavailable and lit again once they are back.
		mEnableVideoAdBtn = VideoAds.canShowVideoAds();
		mPurchaseMenuListAdaper.notifyDataSetChanged();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
		// Forwards every result to the gauge fragment unchanged.
		mBrainGauge.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Detaches ad views before the activity is torn down; a null container is tolerated.
		removeAddView();
		super.onDestroy();
	}

	private void removeAddView() {
		// 広告View表示フラグ変更
		mDispAddView = false;

		if (mAdmobAdviewBase != null) {
			mAdmobAdviewBase.removeAllViews();
		}

		mAdmobAdviewBase = null;

	}

	private void initBrainUI() {
		Bundle args = new Bundle();
		// The gauge is centered in the top bar and does not react to taps on this screen.
		args.putInt("dispPos", RelativeLayout.CENTER_HORIZONTAL);
		args.putBoolean("clickable", false);
		
		mBrainGauge = new BrainGaugeFragment();
		mBrainGauge.setArguments(args);
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction
				.add(R.id.purchasebrain_topbar, mBrainGauge).commit();
	}

	private void initPurchaseMenuList() {
		// With the 8 fixed values, count is 8 / 4 = 2 rows; the purchase items come on top of
		// that.
		int count = mFixPuchaseMenuData.length / mPurchaseMenuInfoFieldCount;
		mPurchaseMenuList.clear();

		for (int i = 0; i < count; i++) {
			int index = i * mPurchaseMenuInfoFieldCount;
			PurchaseMenuInfo info = new PurchaseMenuInfo();
			info.mIconId = (Integer) mFixPuchaseMenuData[index++];
			info.mLabelText = getString((Integer) mFixPuchaseMenuData[index++]);
			info.mPurchaseBtnText = getString((Integer) mFixPuchaseMenuData[index++]);
			info.mGetKind = (String) mFixPuchaseMenuData[index++];

			// The page row can be skipped, but the i == 0 block below still runs for the first
			// tuple.
			if (info.mGetKind.equals(BRAIN_GET_KIND_FACEBOOK_PAGE) && mDoneReflectBrainByFBPage) {
				// Facebookページ閲覧済みの場合はメニューに追加しない
			} else {
				mPurchaseMenuList.add(info);
			}

			// Example: 3 purchase items and the page already credited give video, item0, item1,
			// item2.
			if (i == 0) {
				// 先頭メニューの直後に課金アイテムを並べる
				int pItemCount = mBrainGauge.getPurchaseItemCount();
				for (int j = 0; j < pItemCount; j++) {
					info = new PurchaseMenuInfo();
					info.mIconId = R.drawable.start_earn_brain;
					info.mLabelText = mBrainGauge.getPurchaceItemTitleAt(j);
					info.mPurchaseBtnText = mBrainGauge.getPurchaceItemPriceAt(j);
					info.mGetKind = mBrainGauge.getItemIdAt(j);

					// Items with no title or no price are left out of the list.
					if (info.mLabelText != null && info.mPurchaseBtnText != null) {
						// Example: "100 Brains (ZombieBooth 2)" becomes "100 Brains " with the
						// trailing space kept.
						if (info.mLabelText.contains("(ZombieBooth 2")) {
							// タイトル末尾のアプリ名部分を取り除く
							int lastIndex = info.mLabelText.lastIndexOf("(ZombieBooth 2");
							info.mLabelText = info.mLabelText.substring(0, lastIndex);
						}
						mPurchaseMenuList.add(info);
					}
				}
			}
		}
	}

	private void setButtonFunction() {

		ImageButton backBtn = (ImageButton) findViewById(R.id.purchasebrain_topbar_backbtn);
		backBtn.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) backBtn.getLayoutParams();
		// Width is scaled by UICommon.baseRatio; the height is left as laid out.
		rlp.width = (int) (UICommon.topBarBtnBaseWidth * UICommon.baseRatio);
		backBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View tview, MotionEvent event) {
				int action = event.getAction();
				ImageButton btn = (ImageButton) tview;

				if (action == MotionEvent.ACTION_DOWN) {
					btn.setBackgroundColor(UICommon.buttonDownBGColor());
				} else if (MotionEvent.ACTION_CANCEL == action) {
					btn.setBackgroundColor(UICommon.buttonUpBGColor());
				} else if (MotionEvent.ACTION_UP == action) {
					btn.setBackgroundColor(UICommon.buttonUpBGColor());
					mEasyTracker.send(MapBuilder.createEvent("PurchaseBrain", "button_press", "back_button", null)
							.build());

					// Back closes the screen with RESULT_CANCELED after logging the press.
					setResult(RESULT_CANCELED);
					finish();
				}
				return false;
			}
		});

	}

	private void showAddView() {
	}

	/**
	 * Dispatches on the row's get-kind key: the page kind opens the page, the video kind plays an
	 * ad, and any unknown kind is treated as an in-app item id for mBrainGauge.purchaseItem;
	 * ADG_MOVIE does nothing but log an empty label.
	 */
	protected void getBrains(String getKind, ImageView button) {

		String easyTrackerlabel = "";

		if (getKind.equals(BRAIN_GET_KIND_FACEBOOK_PAGE)) {

			goFacebookPage();
			easyTrackerlabel = "facebook page open";

		} else if (getKind.equals(BRAIN_GET_KIND_ADG_MOVIE)) {

		} else if (getKind.equals(BRAIN_GET_KIND_VIDEO_ADS)) {

			if (VideoAds.canShowVideoAds()) {
				VideoAds.showVideoAds();
			}

			// Cleared even when no ad could be shown, which blocks repeat taps until the next
			// onResume.
			mEnableVideoAdBtn = false;

			easyTrackerlabel = "video movie pressed";

		} else {
			mBrainGauge.purchaseItem(getKind);

			easyTrackerlabel = "IAP item " + getKind + " pressed";
		}

		mEasyTracker.send(MapBuilder.createEvent("PurchaseBrain", "button_press", easyTrackerlabel, null).build());

	}

	private void goFacebookPage() {

		// Saved before startActivity so that onResume, on return, sees the page as viewed.
		Tools.saveSettingBool(GET_BRAIAN_PLIST, KEY_DONE_VIEW_FACEBOOK_PAGE, true, this);

		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.url_facebook_page_zombiebooth2)));
		startActivity(intent);

	}

	/**
	 * One list row: icon, label, price text and the get-kind key the tap is dispatched on.
	 */
	private class PurchaseMenuInfo {
		public int mIconId;
		public String mLabelText;
		public String mPurchaseBtnText;
		public String mGetKind;
	}

	private class PurchaseMenuListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPurchaseMenuList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPurchaseMenuList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, so the row layout's own root params are not applied
				// against the list.
				v = inflater.inflate(R.layout.listrow_purchasebrain, null);
			}

			if (position < mPurchaseMenuList.size()) {
				ImageView iconImage = (ImageView) v.findViewById(R.id.listrow_purchasebrain_icon_image);
				TextView labelText = (TextView) v.findViewById(R.id.listrow_purchasebrain_text);
				TextView purchaseBtnLabel = (TextView) v.findViewById(R.id.listrow_purchasebrain_purchase_btn_label);
				ImageView purchaseBtn = (ImageView) v.findViewById(R.id.listrow_purchasebrain_purchase_btn);

				PurchaseMenuInfo pmInfo = mPurchaseMenuList.get(position);
				iconImage.setImageResource(pmInfo.mIconId);
				labelText.setText(pmInfo.mLabelText);
				purchaseBtnLabel.setText(pmInfo.mPurchaseBtnText);

				// The tag carries the kind, so the listener reads it from the view and a recycled
				// row acts for the row it now shows.
				purchaseBtn.setTag(pmInfo.mGetKind);
				// Alpha and color are reset on every bind because recycled views may still hold
				// the dimmed state of an earlier row.
				Tools.setViewAlpha(purchaseBtn, 0xFF);
				purchaseBtnLabel.setTextColor(Color.WHITE);
				if (!mEnableVideoAdBtn
						&& (pmInfo.mGetKind.equals(BRAIN_GET_KIND_TAPJOY_MOVIE)
								|| pmInfo.mGetKind.equals(BRAIN_GET_KIND_ADG_MOVIE) || pmInfo.mGetKind
									.equals(BRAIN_GET_KIND_VIDEO_ADS))) {
					// いずれかの動画広告ボタンが二重に押されうるため封じる
					purchaseBtn.setClickable(false);
					Tools.setViewAlpha(purchaseBtn, 0x40);
				} else {
					purchaseBtn.setClickable(true);
					Tools.setViewAlpha(purchaseBtn, 0xFF);
				}

				purchaseBtn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View tview, MotionEvent event) {
						int action = event.getAction();
						ImageView btn = (ImageView) tview;
						String getKind = (String) btn.getTag();
						// Becomes false for a disabled video row, so its touch is not consumed and
						// getBrains is not reached.
						boolean processDone = true;

						if (!mEnableVideoAdBtn
								&& (getKind.equals(BRAIN_GET_KIND_TAPJOY_MOVIE)
										|| getKind.equals(BRAIN_GET_KIND_ADG_MOVIE) || getKind
											.equals(BRAIN_GET_KIND_VIDEO_ADS))) {
							// いずれかの動画ボタンが押された直後
							processDone = false;
						} else {
							if (action == MotionEvent.ACTION_DOWN) {
								Tools.setViewAlpha(btn, UICommon.btnAlphaOnActionDown);
							} else if (MotionEvent.ACTION_CANCEL == action) {
								Tools.setViewAlpha(btn, UICommon.btnAlphaOnActionUp);
							} else if (MotionEvent.ACTION_UP == action) {
								Tools.setViewAlpha(btn, UICommon.btnAlphaOnActionUp);

								// Only ACTION_UP triggers the action, so a gesture that ends in
								// cancel gives no purchase.
								getBrains(getKind, btn);
							}
						}

						return processDone;
					}
				});

			}

			return v;
		}

	}

	@SuppressWarnings("unused")
	private void showProgress() {
		// Progress Showing
		if (mProgress == null) {
			// Created once and reused on later calls.
			mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		}

		// Posted to the top bar's queue so the view change runs on the UI thread.
		mTopbar.post(new Runnable() {

			@Override
			public void run() {

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);

				// Fixed 55-pixel size, while the right margin scales with baseRatio.
				lp.width = 55;
				lp.height = 55;
				lp.rightMargin = (int) (8 * UICommon.baseRatio);

				synchronized (this) {
					// Removed first so that adding it again does not fail while it is still
					// attached from an earlier call.
					mTopbar.removeView(mProgress);
					mTopbar.addView(mProgress, lp);
				}
			}
		});
	}

	@SuppressWarnings("unused")
	private void dismissProgress() {

		// Nothing to remove if showProgress never created the bar.
		if (mProgress != null) {
			mTopbar.post(new Runnable() {

				@Override
				public void run() {
					synchronized (this) {
						mTopbar.removeView(mProgress);
					}
				}
			});
		}

	}

	/**
	 * Every callback only logs its event name under _TAG.
	 */
	class AdListener extends ADGListener {

		private static final String _TAG = "ADGListener";

		/**
		 * 広告受信時に呼ばれる.
		 */
		@Override
		public void onReceiveAd() {
			Log.d(_TAG, "onReceiveAd");
		}

		/**
		 * 広告取得の失敗時に呼ばれる.
		 */
		@Override
		public void onFailedToReceiveAd() {
			Log.d(_TAG, "onFailedToReceiveAd");
		}

		/**
		 * 広告クリック時にアプリ内ブラウザが開いた際に呼ばれる.
		 */
		@Override
		public void onInternalBrowserOpen() {
			Log.d(_TAG, "onInternalBrowserOpen");
		}

		/**
		 * 広告クリック時にアプリ内ブラウザが閉じた際に呼ばれる.
		 */
		@Override
		public void onInternalBrowserClose() {
			Log.d(_TAG, "onInternalBrowserClose");
		}

		/**
		 * アドムービー再生時の開始時に呼ばれる.
		 */
		@Override
		public void onVideoPlayerStart() {
			Log.d(_TAG, "onVideoPlayerStart");
		}

		/**
		 * アドムービー再生終了時に呼ばれる.
		 */
		@Override
		public void onVideoPlayerEnd() {
			Log.d(_TAG, "onVideoPlayerEnd");
		}
	}
}
