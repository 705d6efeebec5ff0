/*
 * Draws a filled colored disc with white centered text, either a number or a fixed string
 * depending on which constructor built it. The disc radius and the text size both scale with
 * UICommon.baseRatio, and the view measures itself as a square of twice the radius. setNumber and
 * setBGColor change what is drawn but do not call invalidate, so callers must request the redraw.
 */
package com.renravex.ZombieBooth2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class NumericBadgeView extends View {

	private Integer mNumber;
	private Paint mCirclePaint;
	private Paint mTextPaint;
	private int mBGColor;
	public float mRadius;
	private String mStringInCircle;
	/**
	 * String mode draws mStringInCircle, while number mode calls mNumber.toString(); mNumber is
	 * null in a view built with the string constructor, so set this to false only after setNumber.
	 */
	public Boolean showString = false;
	
	private float y = 0;
	
	public NumericBadgeView(Context context, int number) {
		super(context);
		mNumber = number;
		
		// 丸い図形の色を指定：赤
		mBGColor = Color.argb(0xff, 0xd2, 0x25, 0x53);
		
		// 丸い図形のサイズを決める：11を基準としてbaseRatioを掛けた値
		mRadius = UICommon.baseRatio * 11f;

		// 丸い図形を描いたりする
		mCirclePaint = new Paint();
		mCirclePaint.setColor(mBGColor);
		mCirclePaint.setAntiAlias(true);

		// 数字を描いたりする
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(18f * UICommon.baseRatio);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setStrokeWidth(1);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		showString = false;
	}
	
	public NumericBadgeView(Context context, String stringInCircle) {
		super(context);
		mStringInCircle = stringInCircle;
		
		// 丸い図形の色を指定：赤
		mBGColor = Color.argb(0xff, 0xd2, 0x25, 0x53);
		
		// 丸い図形のサイズを決める：11を基準としてbaseRatioを掛けた値
		mRadius = UICommon.baseRatio * 11f;

		// 丸い図形を描いたりする
		mCirclePaint = new Paint();
		mCirclePaint.setColor(mBGColor);
		mCirclePaint.setAntiAlias(true);

		// 文字を描いたりする
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(18f * UICommon.baseRatio);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setStrokeWidth(1);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		showString = true;
	}

	// 数字をセットする
	public void setNumber(int number) {
		this.mNumber = number;
	}

	// 丸い図形の色を変える
	public void setBGColor(int bgColor) {
		mBGColor = bgColor;
		mCirclePaint.setColor(mBGColor);
	}

	// 必要なサイズを計算する
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's constraints are ignored, and the cast truncates, so a radius of 11.3 gives
		// a 22-pixel side.
		int w = (int)(mRadius * 2f);
		int h = (int)(mRadius * 2f);
		// 必須
		setMeasuredDimension(w, h);
	}

	// 描画処理
	@Override
	protected void onDraw(Canvas canvas) {
		float cx = mRadius;
		float cy = mRadius;
		
		// 丸い土台
		canvas.drawCircle(cx, cy, mRadius, mCirclePaint);
		
		// 文字または数字
		if(showString){
			// The baseline sits half a radius below the center to roughly center the glyphs; with
			// baseRatio 1 the radius is 11 and the text size 18, giving a baseline at y = 16.5 in
			// a 22-pixel view.
			canvas.drawText(mStringInCircle, cx, cy + mRadius/2f, mTextPaint);
			
		}
		else{
			canvas.drawText(mNumber.toString(), cx, cy + mRadius/2f, mTextPaint);
		}
		
	
	}
}
