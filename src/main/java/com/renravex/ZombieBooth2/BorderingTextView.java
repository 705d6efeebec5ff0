/*
 * Draws one line of bold text at the view's top-left corner as a white fill over a black outline,
 * sized by the screen ratio.
 */
package com.renravex.ZombieBooth2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.view.View;

public class BorderingTextView extends View{
		
	private String mText;
	private int mTextSize;
	private Paint mStrokePaint;
	private Paint mFillPaint;
	
	/**
	 * Leaves the text and paints null, so onDraw only works for views built with the
	 * three-argument constructor.
	 */
	public BorderingTextView(Context context) {
		super(context);
	}
	public BorderingTextView(Context context,String text, int textSize) {
		super(context);
		mText = text;
		// For example, a size of 20 at ratio 1.5 becomes 30 px.
		mTextSize = (int)(textSize * UICommon.baseRatio);
		mStrokePaint = new Paint();
		mFillPaint = new Paint();
	}

	@Override 
	protected void onDraw(Canvas canvas) {		
		int posX= 0;
		// The baseline sits at y equal to the text size, so glyphs start near the top edge instead
		// of above it.
		int posY= mTextSize;
		// 縁取り描画
		mStrokePaint.setAntiAlias(true);
		// The stroke is drawn first; the fill drawn afterwards covers its inner half, leaving a
		// black border around white letters.
		mStrokePaint.setStrokeWidth(5);
		mStrokePaint.setColor(Color.BLACK);
		mStrokePaint.setTypeface(Typeface.DEFAULT_BOLD);
		mStrokePaint.setTextSize(mTextSize);
		mStrokePaint.setTextAlign(Align.LEFT);
		mStrokePaint.setStyle(Style.STROKE);
		canvas.drawText(mText, posX, posY, mStrokePaint);
 
		// 中身を描画
		mFillPaint.setAntiAlias(true);
		mFillPaint.setStrokeWidth(0);
		mFillPaint.setColor(Color.WHITE);
		mFillPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mFillPaint.setTextSize(mTextSize);
		mFillPaint.setTextAlign(Align.LEFT);
		mFillPaint.setStyle(Style.FILL);
		canvas.drawText(mText, posX, posY, mFillPaint);
		super.onDraw(canvas);
	}

}
