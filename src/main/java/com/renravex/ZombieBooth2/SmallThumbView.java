/*
 * Builds one thumbnail cell by stacking views in a RelativeLayout: a masked thumbnail, a normal
 * and a red frame, a time bonus gauge, a brain badge and a check badge. setFaceData binds a saved
 * face name and its thumbnail file; while no name is bound, taps on the thumbnail and the check
 * badge do nothing. A tap either opens the result screen or, while the select UI is shown, toggles
 * selection, and both report to the listener given to setThumbEventListener. The gauge is driven
 * by start, pause and reset calls; when it fills it calls onGaugeFull, which reveals the brain
 * badge, and pressing that badge resets the gauge and notifies the listener.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;

/**
 * Registers itself as the gauge's event listener, so gauge-full notices arrive in onGaugeFull.
 */
public class SmallThumbView extends RelativeLayout implements TimeBonusGaugeView.TimeBonusGaugeEventListener {
	/**
	 * Not read within this class.
	 */
	public int widthMargin = 0;
	public int heightMargin = 0;

	// ビュ関係
	private ImageView mThumbImage;				// サムネイル画像
	private RelativeLayout mBrainBadge;				// GaugeFullのMark
	private ImageView mFrameImage;				// 絵枠
	private ImageView mRedFrameImage;			// 絵枠 赤ver
	private TimeBonusGaugeView mTimeBonusGague;			// タイムボーナスゲージ
	private ImageView mSelectBadge;				// 右下のチェックボタン
	
	// 変数
	private String mFaceDataName = null;		// FaceDataName
	private boolean mIsSelected = false;		// 選択されているかどうか
	private Context mContext;					// context
	
	/**
	 * The touch handlers and onGaugeFull call this without a null check, so setThumbEventListener
	 * must run before the cell can be touched or its gauge can fill.
	 */
	private smallThumbnailEventListenerInterface mThumbEventListener;
	
	private EasyTracker mEasyTracker = null;	// tracker
	
	private int mThumbSize = 0;				// ゲージ、ブレインなどのサイズ
	/**
	 * Ratio of mThumbSize to ceil(97 * baseRatio); badge sizes, margins and the mask width are
	 * multiplied by it.
	 */
	private float mThumbRate = 0;

	public SmallThumbView(Context context, Activity sender, int timeBonusFillSec, int thumbSize){
		super(context);
		mContext = context;
		mThumbSize = thumbSize;
		// With baseRatio 1.5, 97 * 1.5 = 145.5 rounds up to 146, so a thumbSize of 146 gives a
		// rate of 1.0 and 219 gives 1.5.
		mThumbRate = (float)((double)mThumbSize / Math.ceil((97 * UICommon.baseRatio)));
		
		mEasyTracker = EasyTracker.getInstance(mContext);
		// initUI uses mThumbSize and mThumbRate, so both must be set before this call.
		initUI(sender, timeBonusFillSec);
	}

	public void setThumbEventListener(smallThumbnailEventListenerInterface eventListener) {
		mThumbEventListener = eventListener;
	}
	public String getFaceDataName() {
		return mFaceDataName;
	}

	/**
	 * Children are added in drawing order, with the thumbnail at the bottom and the check badge on
	 * top; where views overlap, the later ones get touches first.
	 */
	private void initUI(Activity sender, int timeBonusFillSec) {
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// =====================================================================
		// ==== 背景+サムネイル =================================================
		// =====================================================================
		initThumbImageView(sender, lp);	// 背景+サムネイル画像を初期化
		
		// =====================================================================
		// ==== 枠 =============================================================
		// =====================================================================
		mFrameImage = new ImageView(mContext);
		mFrameImage.setImageResource(R.drawable.start_booth_frame);
		addView(mFrameImage, lp);
		// 赤い枠
		mRedFrameImage = new ImageView(mContext);
		mRedFrameImage.setImageResource(R.drawable.start_booth_frame_red);
		addView(mRedFrameImage, lp);
		// The red frame starts hidden; startTimeBonusGauge shows it and resetTimeBonusGague hides
		// it again.
		mRedFrameImage.setVisibility(View.GONE);
		
		// =====================================================================
		// ==== バフ関係 =======================================================
		// =====================================================================
		initTimeBonusGague(timeBonusFillSec);// ゲージ
		initBrainBadge();	// 脳
		
		// =====================================================================
		// ==== その他 =========================================================
		// =====================================================================
		initSelectBadge();

	}
	private void initBrainBadge(){
		mBrainBadge = getBrainBadge();
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The badge cell is square at thumbnail size, and getBrainBadge centres its pop and brain
		// images inside it.
		lp.width = mThumbSize;
		lp.height = mThumbSize;
		lp.addRule(CENTER_HORIZONTAL);
		addView(mBrainBadge, lp);
		mBrainBadge.setVisibility(View.INVISIBLE);
	}
	private void initTimeBonusGague(int maxTimerSec) {
		// Scales 6 by the cell rate and truncates: a rate of 1.5 gives 9.
		int maskLineWidth = (int)(6.0f * mThumbRate);
		mTimeBonusGague = new TimeBonusGaugeView(mContext, 
				maxTimerSec, this, "", R.drawable.start_booth_frame, mThumbSize, mThumbSize, maskLineWidth);
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mTimeBonusGague, lp);
		// Hidden until startTimeBonusGauge shows it.
		mTimeBonusGague.setVisibility(View.INVISIBLE);		
	}

	/**
	 * 選択バッジを初期化する
	 */
	private void initSelectBadge() {
		mSelectBadge = new ImageView(mContext);
		mSelectBadge.setImageResource(R.drawable.start_circle_check);
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		// Side length is 28 scaled by both baseRatio and the cell rate. With baseRatio 1.5 and
		// rate 1.0 the side is 42, and after truncation the right margin is 4 and the bottom
		// margin 3.
		lp.width = (int)(28 * UICommon.baseRatio * mThumbRate);
		lp.height = (int)(28 * UICommon.baseRatio * mThumbRate);
		lp.rightMargin = (int)((3 * UICommon.baseRatio) * mThumbRate);
		lp.bottomMargin = (int)((2 * UICommon.baseRatio) * mThumbRate);
		
		addView(mSelectBadge, lp);

		mSelectBadge.setClickable(true);
		mSelectBadge.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			
				ImageView iview = (ImageView)v;
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN) {
					iview.setAlpha(UICommon.btnAlphaOnActionDown);
				} else if(MotionEvent.ACTION_CANCEL == action) {
					// キャンセルになった場合
					iview.setAlpha(UICommon.btnAlphaOnActionUp);
				} else if(MotionEvent.ACTION_UP == action) {
					// 指を離した場合
					iview.setAlpha(UICommon.btnAlphaOnActionUp);

					// With no face bound, the lift changes no selection and calls no listener.
					if(null == mFaceDataName) {
						return false;
					}
					if(mIsSelected == false) {
						// 選択に変える
						mIsSelected = true;
						iview.setImageResource(R.drawable.start_circle_check_on);
					} else {
						// 非選択に変える
						mIsSelected = false;
						iview.setImageResource(R.drawable.start_circle_check);
					}
					// Only the face name is passed, not whether the cell is now selected.
					mThumbEventListener.selectThumbnail(mFaceDataName);
				}
				// Returning true consumes every event, so the thumbnail underneath does not also
				// react.
				return true;
			}
		});
		
		// デフォルトは非表示
		mSelectBadge.setVisibility(View.INVISIBLE);
	}
	
	// thumbの背景とそのclick/touch検出
	private void initThumbImageView(final Activity sender, LayoutParams lp){
		mThumbImage = new ImageView(mContext);
		
		// 白い四角と丸
		Bitmap thumbBMP = Tools.getThumbnailWithMask(
				BitmapFactory.decodeResource(getResources(), R.drawable.start_booth_bg), sender, R.drawable.thumb_alpha);
		mThumbImage.setImageBitmap(thumbBMP);
		mThumbImage.setClickable(true);
		mThumbImage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Empty cells skip the dimming and every action below.
				if(null == mFaceDataName) {
					return false;
				}
				
				ImageView iview = (ImageView)v;
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN) {
					iview.setAlpha(UICommon.btnAlphaOnActionDown);
				} else if(MotionEvent.ACTION_CANCEL == action) {
					// キャンセルになった場合
					iview.setAlpha(UICommon.btnAlphaOnActionUp);
				} else if(MotionEvent.ACTION_UP == action) {
					// 指を離した場合
					iview.setAlpha(UICommon.btnAlphaOnActionUp);
					// 選択UI表示中はタッチで選択を切り替える
					if(mSelectBadge.getVisibility() == View.VISIBLE) {
						if(mIsSelected == false) {
							// 選択に変える
							mIsSelected = true;
							mSelectBadge.setImageResource(R.drawable.start_circle_check_on);
						} else {
							// 非選択に変える
							mIsSelected = false;
							mSelectBadge.setImageResource(R.drawable.start_circle_check);
						}
					} else {
						onThumbTouched();
					}
					// Reached in both branches, so the listener hears of plain taps as well as
					// selection changes.
					mThumbEventListener.selectThumbnail(mFaceDataName);
				}
				
				return false;
			}
		});
		addView(mThumbImage, lp);
	}

	/**
	 * Edits the current layout params in place, so the view must already hold RelativeLayout
	 * params from its parent.
	 */
	public void adjustSize(final int thumbWidth, final int thumbHeight) {
		LayoutParams lp = (LayoutParams)getLayoutParams();
		lp.width = thumbWidth;
		lp.height = thumbHeight;
	}
	
	public void setFaceData(String faceDataName, Activity sender) {
		mFaceDataName = faceDataName;
		
		// サムネイルを表示
		String thumbPath = JNIRes.thumbnailPathWithDataName(faceDataName);
		Log.d("setFaceData", "thumbpath:" + thumbPath);
		File tfile = new File(thumbPath);
		if(tfile.exists()) {
			Bitmap tbmp = BitmapFactory.decodeFile(thumbPath);
			if(tbmp != null) {
				Bitmap thumbBMP = Tools.getThumbnailWithMask(
						tbmp, sender, R.drawable.thumb_alpha);
				if(thumbBMP != null) {
					mThumbImage.setImageBitmap(thumbBMP);
				}
				if(mTimeBonusGague != null){
					// Also gives the gauge the masked thumbnail.
					mTimeBonusGague.setFaceThumbnail(thumbBMP);
				}
			}
		}
	}
	
	/**
	 * このThumbをタップしたときの動作
	 * - ResultActivityを表示する
	 */
	public void onThumbTouched() {
		if(null != mFaceDataName) {
			Intent intent = new Intent(mContext, ResultActivity.class);
			intent.putExtra("key.face.src", ResultActivity.FACE_SRC_SAVED);
			intent.putExtra("key.face.data.name", mFaceDataName);

			// facebook messengerから起動されたかどうかをチェック
			String key = getResources().getString(R.string.key_picked_from_facebook_messenger);
			// A stored boolean setting picks the request code, so the caller can tell in its
			// result handling which flow launched the screen; mContext must be an Activity for
			// these casts.
			Boolean fromFacebookMessenger = Tools.getSettingBool(key, (Activity)mContext);
			if(fromFacebookMessenger) {
				((Activity)mContext).startActivityForResult(intent, StartActivity.REQUEST_FROM_FBMESSENGER);
			} else {
				((Activity)mContext).startActivityForResult(intent, StartActivity.REQUEST_RESULT_ACTIVITY);
			}
		}
	}
	
	
	public void showSelectUI(boolean isShow) {
		if(isShow) {
			// Empty cells never show the check badge, even in select mode.
			if(mFaceDataName != null) {
				mSelectBadge.setVisibility(View.VISIBLE);
			}
		} else {
			// Hiding also clears the selection and resets the badge image, so reopening the select
			// UI starts unselected.
			mIsSelected = false;
			mSelectBadge.setImageResource(R.drawable.start_circle_check);
			mSelectBadge.setVisibility(View.INVISIBLE);
		}
	}
	
	public void deselect() {
		mIsSelected = false;
		mSelectBadge.setImageResource(R.drawable.start_circle_check);
	}

	public boolean hasFaceData() {
		return mFaceDataName != null ? true : false;
	}
	
	/**
	 * smallThumbを初期化する
	 * - 元の白い四角に戻し、選択UIを非表示にする
	 */
	public void clear(Activity sender) {
		// Unbinding the face makes every touch handler ignore this cell until setFaceData runs
		// again; the gauge state is left as it is.
		mFaceDataName = null;
		Bitmap thumbBMP = Tools.getThumbnailWithMask(
				BitmapFactory.decodeResource(getResources(), R.drawable.start_booth_bg), sender, R.drawable.thumb_alpha);
		mThumbImage.setImageBitmap(thumbBMP);
		showSelectUI(false);
	}
	
	// --------------------------------------------
	// ---- タイムボーナスの制御 ---------------------
	// --------------------------------------------
	public void resetTimeBonusGague() {
		if(mTimeBonusGague != null) {
			// Hides the gauge, red frame and brain badge with GONE, whereas showBrainBadge(false)
			// uses INVISIBLE.
			mTimeBonusGague.resetTimeBonusGauge();
			mTimeBonusGague.setVisibility(View.GONE);
			mRedFrameImage.setVisibility(View.GONE);
			// 脳をを非表示に
			if(mBrainBadge != null) {
				mBrainBadge.setVisibility(View.GONE);
			}
		}
	}
	
	// 脳Badge取得
	private RelativeLayout getBrainBadge() {
		final RelativeLayout baseViewGroup = new RelativeLayout(mContext);
		
		// ポップ
		ImageView pop = new ImageView(mContext);
		pop.setImageResource(R.drawable.start_earn_pop);
		LayoutParams rlp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.width = (int)(55 * UICommon.baseRatio);
		rlp.height = (int)(58 * UICommon.baseRatio);
		rlp.addRule(CENTER_HORIZONTAL);
		rlp.addRule(CENTER_VERTICAL);
		baseViewGroup.addView(pop, rlp);
		
		// 脳みそ
		ImageView brain = new ImageView(mContext);
		brain.setImageResource(R.drawable.start_earn_brain);
		LayoutParams brainParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		brainParams.width = (int)(37 * UICommon.baseRatio);
		brainParams.height = (int)(31 * UICommon.baseRatio);
		brainParams.addRule(CENTER_HORIZONTAL);
		brainParams.addRule(CENTER_VERTICAL);
		baseViewGroup.addView(brain, brainParams);
		
		baseViewGroup.setClickable(true);
		final SmallThumbView view = this;
		baseViewGroup.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Only the lift acts: it resets the gauge, passes this cell to the listener, hides
				// the badge and logs the press.
				if(action == MotionEvent.ACTION_DOWN) {

				} else if(MotionEvent.ACTION_CANCEL == action) {
					// キャンセルになった場合

				} else if(MotionEvent.ACTION_UP == action) {

					// リセット
					mTimeBonusGague.resetTimeBonusGauge();

					// イベントを送信
					mThumbEventListener.onPressedBrainBadgeOnSmallThumb(view);
					baseViewGroup.setVisibility(View.INVISIBLE);
					
					// analytics - 脳ボタン押下
					mEasyTracker.send(MapBuilder.createEvent("&cd",
							"button_press",
							"brain_badge",
							null).build());
				}
				// Consumes every event, so touches on the badge never reach the thumbnail
				// underneath.
				return true;
			}
		});
		
		return baseViewGroup;
	}
	
	/**
	 * 脳Badgeの表示を切り替える
	 * @param isShow - 表示するかどうか
	 */
	public void showBrainBadge(boolean isShow) {
		if(isShow) {
			mBrainBadge.setVisibility(View.VISIBLE);
		} else {
			mBrainBadge.setVisibility(View.INVISIBLE);
		}
	}

	// タイムボーナスゲージの状態を取得（ゲージが無い場合は-1）
	public int getTimeBounusGaugeState() {
		// Returns -1 to set a missing gauge apart from the gauge's own mCountState values.
		if(mTimeBonusGague == null) return -1;
		return mTimeBonusGague.mCountState;
	}
	
	// elapseTimeSecほど経過の状態から始める
	public void startTimeBonusGauge(float elapseTimeSec) {
		if(mTimeBonusGague != null) {
			mRedFrameImage.setVisibility(View.VISIBLE);
			mTimeBonusGague.setVisibility(View.VISIBLE);
			// Starts as though elapseTimeSec had already passed, so a caller can resume from a
			// value such as one from getElapsedTimeSecInTimeBonusGauge.
			mTimeBonusGague.startTimeBonusGauge(elapseTimeSec);
		}
	}
	public void pauseTimeBonusGauge() {
		if(mTimeBonusGague != null) {
			// Unlike resetTimeBonusGague, this leaves the gauge and the red frame visible.
			mTimeBonusGague.stopTimeBonusGauge();
		}
	}

	@Override
	public void onGaugeFull() {
		showBrainBadge(true);
		mThumbEventListener.onTimeBonusGaugeFullOnSmallThumb();
	}
	public float getElapsedTimeSecInTimeBonusGauge() {
		if(mTimeBonusGague == null) return 0.0f;
		return mTimeBonusGague.mElapseTimeSec;
	}
	public void fillTimeBonusGauge() {
		if(mTimeBonusGague != null) {
			mTimeBonusGague.fillGauge();
			// Shows the badge right after the gauge is filled.
			showBrainBadge(true);
		}
		
	}
}
