/*
 * Shows a gauge image that is progressively erased along a rounded-rectangle outline as a timer
 * runs, and tells its parent view when the outline is complete. mCountState and mElapseTimeSec are
 * saved through Tools under a per-id settings name and read back in the constructor, so a new view
 * with the same id resumes from them. startTimeBonusGauge drives a java.util.Timer that adds half
 * a second every 500 ms and hands redrawing to the UI thread; stopTimeBonusGauge,
 * resetTimeBonusGauge and fillGauge pause, rewind or complete it. drawMaskPath recomposes
 * mBaseBitmap, which onDraw copies to the screen.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class TimeBonusGaugeView extends View {

	public static final String TBG_PLIST_BASE = "renravex.ZombieBooth2.time_bonus_gauge.";

	public static final int TIMER_STATE_UNDEFINED = -1;
	public static final int TIMER_STATE_READY = 0;
	public static final int TIMER_STATE_COUNTING = 1;
	public static final int TIMER_STATE_COUNT_PAUSE = 2;
	public static final int TIMER_STATE_FINISH = 3;

	public static final String KEY_TBG_CURRENT_STATUS = "key.tbg.current.status";
	public static final String KEY_TBG_CURRENT_ELAPSE_TIME = "key.tbg.current.elapse.time";

	public interface TimeBonusGaugeEventListener {
		void onGaugeFull();
	}

	/**
	 * Its DST_IN transfer mode, set in the constructor, keeps the destination only in proportion
	 * to the source alpha, so strokes drawn with it clear what they cover.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Canvas mCanvas;

	private Bitmap mThumbnailToBeMasked = null;
	private Bitmap mItemToBeMasked;
	private Bitmap mBaseBitmap;
	private Path mPath = new Path();

	private View mParentView;

	private TimeBonusGaugeEventListener mListener;
	private String mTBGPlistName;
	public int mCountState = TIMER_STATE_READY;
	public float mElapseTimeSec = 0;
	private final int mMaxTimerCountSec;
	private Timer mTimer;
	private Activity mActivity = null;

	private int mGaugeWidth = 0;
	private int mGaugeHeight = 0;
	private int mMaskWidth = 0;

	public TimeBonusGaugeView(Context context, int maxTimerSec,
			View parentView, String id, int maskImageResourceId,
			int gaugeWidth, int gaugeHeight, int maskWidth) {
		super(context);
		mParentView = parentView;
		// The context must be an Activity: it is used for settings access and for runOnUiThread.
		mActivity = (Activity)context;

		setBackgroundColor(Color.TRANSPARENT);

		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		Resources res = context.getResources();
		Bitmap mask_src_bmp = BitmapFactory.decodeResource(res, maskImageResourceId);

		// The parent view must implement TimeBonusGaugeEventListener; it receives onGaugeFull.
		mListener = (TimeBonusGaugeEventListener)parentView;
		mTBGPlistName = TBG_PLIST_BASE + id + ".plist";
		mCountState = Tools.getSettingInt(mTBGPlistName, KEY_TBG_CURRENT_STATUS, mActivity, TIMER_STATE_READY);
		mMaxTimerCountSec = maxTimerSec;
		Log.d("TimeBonusGaugeView", "mMaxTimerCountSec:"+mMaxTimerCountSec);
		mElapseTimeSec = Tools.getSettingFloat(mTBGPlistName, KEY_TBG_CURRENT_ELAPSE_TIME, mActivity, 0);

		mBaseBitmap = Bitmap.createBitmap(gaugeWidth, gaugeHeight,
				Bitmap.Config.ARGB_8888);

		mCanvas = new Canvas(mBaseBitmap);

		Matrix matrix = new Matrix();
		// The mask resource is stretched to the gauge box in each axis independently: a 200x100
		// source in a 400x100 gauge scales by 2.0 and 1.0.
		final float resize_ratio_width = (float)gaugeWidth / mask_src_bmp.getWidth();
		final float resize_ratio_height = (float)gaugeHeight / mask_src_bmp.getHeight();
		matrix.postScale(resize_ratio_width, resize_ratio_height);
		mItemToBeMasked = Bitmap.createBitmap(mask_src_bmp, 0, 0, mask_src_bmp.getWidth(), mask_src_bmp.getHeight(), matrix, true);

		// Until drawMaskPath first runs, the base bitmap holds only the unerased item, whatever
		// elapsed time was restored.
		mCanvas.drawBitmap(mItemToBeMasked, 0, 0, null);

		mGaugeWidth = gaugeWidth;
		mGaugeHeight = gaugeHeight;
		mMaskWidth = maskWidth;
	}

	/**
	 * Resets the saved progress of a gauge by id without needing an instance, using the same
	 * settings name the constructor builds; the context must be an Activity.
	 */
	public static void clearSettings(Context context, String id) {
		final String target_plist_name = TBG_PLIST_BASE + id + ".plist";
		Tools.saveSettingFloat(target_plist_name, KEY_TBG_CURRENT_ELAPSE_TIME, 0, (Activity)context);
		Tools.saveSettingInt(target_plist_name, KEY_TBG_CURRENT_STATUS, TIMER_STATE_READY, (Activity)context);
	}

	/**
	 * A null bitmap leaves any earlier thumbnail in place; a new one shows only after the next
	 * drawMaskPath.
	 */
	public void setFaceThumbnail(Bitmap mask_src_bmp) {
		if (mask_src_bmp != null) {
			Matrix matrix = new Matrix();
			float resize_ratio_width = (float)mGaugeWidth / mask_src_bmp.getWidth();
			float resize_ratio_height = (float)mGaugeHeight / mask_src_bmp.getHeight();
			matrix.postScale(resize_ratio_width, resize_ratio_height);
			mThumbnailToBeMasked = Bitmap.createBitmap(mask_src_bmp, 0, 0, mask_src_bmp.getWidth(), mask_src_bmp.getHeight(), matrix, true);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(mGaugeWidth, mGaugeHeight);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBaseBitmap, 0, 0, null);

		super.onDraw(canvas);
	}

	public synchronized void startTimeBonusGauge(float start_time) {

		mElapseTimeSec = start_time;

		// In FINISH or UNDEFINED nothing starts; otherwise any running timer is cancelled first so
		// ticks come from a single timer.
		if ((mCountState == TIMER_STATE_READY) || (mCountState == TIMER_STATE_COUNTING) || (mCountState == TIMER_STATE_COUNT_PAUSE)) {
			mCountState = TIMER_STATE_COUNTING;
			Tools.saveSettingInt(mTBGPlistName, KEY_TBG_CURRENT_STATUS, mCountState, mActivity);
			if(mTimer != null){
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			final Timer timer = new Timer();
			mTimer = timer;
			// With delay 0 the first tick runs at once, so the first value drawn is start_time
			// plus 0.5.
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					mElapseTimeSec += 0.5;
					// Canvas drawing and invalidate go through the UI thread because this task
					// runs on the Timer's own thread.
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							drawMaskPath(mElapseTimeSec, mMaxTimerCountSec);
							invalidate();
						}
					});

					// Finishing needs exact equality: from start 0 with max 10, the twentieth tick
					// gives exactly 10.0, since halves are exact in float.
					if (mElapseTimeSec == mMaxTimerCountSec) {
						mCountState = TIMER_STATE_FINISH;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListener.onGaugeFull();
							}
						});
						Tools.saveSettingFloat(mTBGPlistName, KEY_TBG_CURRENT_ELAPSE_TIME, mElapseTimeSec, mActivity);
						Tools.saveSettingInt(mTBGPlistName, KEY_TBG_CURRENT_STATUS, mCountState, mActivity);

						// Cancelling from inside its own task makes this run the last one. Done under the
						// lock and only while mTimer is still this task's timer; otherwise a stop, fill
						// or new start on the UI thread has already cancelled it.
						synchronized (TimeBonusGaugeView.this) {
							if(mTimer == timer){
								mTimer.cancel();
								mTimer.purge();
								mTimer = null;
							}
						}
					}
				}
			}, 0, 500);
		}
	}

	public synchronized void stopTimeBonusGauge() {
		// Without a running timer this does nothing, leaving state and saved settings as they are.
		if(mTimer != null){
			mCountState = TIMER_STATE_COUNT_PAUSE;
			Tools.saveSettingFloat(mTBGPlistName, KEY_TBG_CURRENT_ELAPSE_TIME, mElapseTimeSec, mActivity);
			Tools.saveSettingInt(mTBGPlistName, KEY_TBG_CURRENT_STATUS, mCountState, mActivity);
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	public void resetTimeBonusGauge(){
		mElapseTimeSec = 0;
		mCountState = TIMER_STATE_READY;
		Tools.saveSettingFloat(mTBGPlistName, KEY_TBG_CURRENT_ELAPSE_TIME, mElapseTimeSec, mActivity);
		Tools.saveSettingInt(mTBGPlistName, KEY_TBG_CURRENT_STATUS, mCountState, mActivity);
		// At zero elapsed time the path is a single zero-length segment, which a butt-capped
		// stroke leaves undrawn, so the whole item shows again.
		drawMaskPath(mElapseTimeSec, mMaxTimerCountSec);
		invalidate();
	}

	public synchronized void fillGauge() {
		if (mCanvas == null) {
			mCanvas = new Canvas(mBaseBitmap);
		}
		drawMaskPath(mMaxTimerCountSec, mMaxTimerCountSec);
		invalidate();
		mCountState = TIMER_STATE_FINISH;
		mElapseTimeSec = 0;
		Tools.saveSettingFloat(mTBGPlistName, KEY_TBG_CURRENT_ELAPSE_TIME, mElapseTimeSec, mActivity);
		Tools.saveSettingInt(mTBGPlistName, KEY_TBG_CURRENT_STATUS, mCountState, mActivity);

		if(mTimer != null){
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	// Traces the gauge outline clockwise from the top centre, in proportion to elapse_time / max_time.
	private void drawMaskPath(float elapse_time, float max_time) {
		// The outline's time budget is split into 30 units: 3 for the top right half, 2 for each
		// of the four corners, 5 for each side edge, 6 for the bottom and 3 for the top left half.
		// With max_time 60 one unit is 2 s, so the bottom edge takes 12 s and each corner 4 s.
		final int TA_SIZE = 30;
		final int c1 = 3;
		final int c2 = 3;
		final int c3 = 6;
		final int dx1 = 5;
		final int dx2 = 5;
		final int sencr = 2;
		float one_size = max_time / TA_SIZE;
		float c1l = one_size * c1;
		float c2l = one_size * c2;
		float c3l = one_size * c3;
		float dxl1 = one_size * dx1;
		float dxl2 = one_size * dx2;
		float sencr_size = one_size * sencr;

		// Integer division runs before the float conversion, and y positions are also fractions of
		// mGaugeWidth; for width 600 the values are 40, 80, 520, 560 and 300.
		float r1 = (mGaugeWidth * 4) / 60;
		float r2 = (mGaugeWidth * 8) / 60;
		float r3 = (mGaugeWidth * 52) / 60;
		float r4 = (mGaugeWidth * 56) / 60;
		float r5 = (mGaugeWidth * 30) / 60;
		float cr1 = r1 + 4 * UICommon.baseRatio;
		float cr2 = r3 + 4 * UICommon.baseRatio;

		// Pixels per second along each straight run, so a fully elapsed run ends exactly at its
		// corner: the top right half moves from r5 to r5 + uc2 * c2l, which is r3.
		float uc1 = (r5 - r2) / c1l;
		float uc2 = (r3 - r5) / c2l;
		float uc3 = (r3 - r2) / c3l;
		float udx1 = (r3 - r2) / dxl1;
		float udx2 = (r3 - r2) / dxl2;

		float usenc_pinpoint = sencr_size / 10;

		float rest = elapse_time;

		float x_tmp = 0.0f;
		float y_tmp = 0.0f;

		mPath.reset();
		// startpoint
		mPath.moveTo(r5, r1);

		// top edge, right half
		x_tmp = rest < c2l ? rest : c2l;
		x_tmp *= uc2;

		mPath.lineTo(r5 + x_tmp, r1);

		// Each run subtracts its full budget from rest whether drawn or not, so a later run or
		// corner draws only once every earlier one is complete.
		rest -= c2l;
		// top-right corner
		if (rest > 0) {
			drawBezierLine(r5 + x_tmp, r1, cr2, r1, r4, cr1, r4, r2,
					sencr_size, usenc_pinpoint, rest);
		}

		rest -= sencr_size;
		// right edge
		if (rest > 0) {
			y_tmp = rest < dxl1 ? rest : dxl1;
			y_tmp *= udx1;

			mPath.lineTo(r4, r2 + y_tmp);
		}
		rest -= dxl1;
		if (rest > 0) {
			drawBezierLine(r4, r2 + y_tmp, r4, cr2, cr2, r4, r3, r4,
					sencr_size, usenc_pinpoint, rest);
		}

		rest -= sencr_size;
		// bottom edge
		if (rest > 0) {
			x_tmp = rest < c3l ? rest : c3l;
			x_tmp *= uc3;

			mPath.lineTo(r3 - x_tmp, r4);
		}
		rest -= c3l;
		if (rest > 0) {
			drawBezierLine(r3 - x_tmp, r4, cr1, r4, r1, cr2, r1, r3,
					sencr_size, usenc_pinpoint, rest);
		}

		rest -= sencr_size;
		// left edge
		if (rest > 0) {
			y_tmp = rest < dxl2 ? rest : dxl2;
			y_tmp *= udx2;

			mPath.lineTo(r1, r3 - y_tmp);
		}
		rest -= dxl2;
		if (rest > 0) {
			drawBezierLine(r1, r3 - y_tmp, r1, cr1, cr1, r1, r2, r1,
					sencr_size, usenc_pinpoint, rest);
		}

		rest -= sencr_size;
		// top edge, left half
		if (rest > 0) {
			x_tmp = rest < c1l ? rest : c1l;
			x_tmp *= uc1;

			mPath.lineTo(r2 + x_tmp, r1);
		}

		// A fully transparent stroke under DST_IN clears a band of width mMaskWidth times
		// baseRatio along the path.
		mPaint.setColor(Color.argb(0, 0, 0, 0));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.BUTT);
		mPaint.setStrokeJoin(Paint.Join.ROUND);

		float width = mMaskWidth * UICommon.baseRatio;

		mPaint.setStrokeWidth(width);

		// Clearing first and redrawing both bitmaps restores anything a longer earlier path
		// erased, such as after a reset.
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (mThumbnailToBeMasked != null) {
			mCanvas.drawBitmap(mThumbnailToBeMasked, 0, 0, null);
		}
		mCanvas.drawBitmap(mItemToBeMasked, 0, 0, null);
		mCanvas.drawPath(mPath, mPaint);
	}

	/**
	 * Appends a cubic Bezier from (r1, r2) through controls (cr1, cr2) and (cr3, cr4) to (cr5,
	 * cr6), sampled every 0.01 of its parameter up to the share of the corner's budget that rest
	 * covers.
	 */
	private void drawBezierLine(float r1, float r2, float cr1, float cr2,
			float cr3, float cr4, float cr5, float cr6, float sencr_size,
			float usenc_pinpoint, float rest) {

		float pointX1 = r1;
		float pointY1 = r2;
		float pointC1X2 = cr1;
		float pointC1Y2 = cr2;
		float pointC2X2 = cr3;
		float pointC2Y2 = cr4;
		float pointC3X2 = cr5;
		float pointC3Y2 = cr6;

		float x_tmp = rest < sencr_size ? rest : sencr_size;
		float dotPinCount;

		// The count works out to x_tmp / sencr_size: with a 4 s corner and 1 s left,
		// usenc_pinpoint is 0.4 and the curve is drawn up to t = 0.25. A zero usenc_pinpoint, from
		// max_time 0, draws the full curve.
		if (usenc_pinpoint == 0)
			dotPinCount = 1f;
		else
			dotPinCount = x_tmp / usenc_pinpoint / 10f;

		float movePinX, movePinY;

		for (float i = 0.0f; i <= dotPinCount; i += 0.01f) {
			float ip = 1.0f - i;
			movePinX = i * i * i * pointC3X2 + 3.0f * i * i * ip
					* pointC2X2 + 3.0f * i * ip * ip * pointC1X2 + ip
					* ip * ip * pointX1;
			movePinY = i * i * i * pointC3Y2 + 3.0f * i * i * ip
					* pointC2Y2 + 3.0f * i * ip * ip * pointC1Y2 + ip
					* ip * ip * pointY1;

			mPath.lineTo(movePinX, movePinY);
		}
	}
}
