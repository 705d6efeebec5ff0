/*
 * Each trigger, whether a size set through setTextSize, a new view size or new text, reruns one
 * fitting pass in fitText. That pass steps a copy of the paint down one pixel at a time from the
 * remembered maximum, so the shown size never exceeds what the caller last set and grows back as
 * room returns.
 */
package com.renravex.ZombieBooth2;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, down from the size last set, until the text fits its width
 * and height.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8.0f;
	/**
	 * Held in pixels, as getTextSize returns them, so fitText can start from it and set sizes with
	 * COMPLEX_UNIT_PX.
	 */
	private float mMaxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		mMaxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// The new size becomes the ceiling for later fitting; refitting at once keeps a size set
		// after layout from overflowing.
		mMaxTextSize = getTextSize();
		fitText(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a real change of size refits, so a repeated layout at the same size does no
		// measuring.
		if (w != oldw || h != oldh) {
			fitText(w, h);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth(), getHeight());
	}

	private void fitText(int width, int height) {
		int availW = width - getPaddingLeft() - getPaddingRight();
		int availH = height - getPaddingTop() - getPaddingBottom();
		// Not laid out yet (or still constructing): fitted later in onSizeChanged.
		if (availW <= 0 || availH <= 0 || mMaxTextSize <= 0) {
			return;
		}
		String text = getText().toString();
		// Measured on a copy, so the view's own paint keeps its size while candidate sizes are
		// tried.
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		// With a maximum of 20 px and text that first fits at 14 px, the loop measures 20, 19, …,
		// 14 and stops there. It never goes below 8 px, even if the text still overflows.
		while (size > MIN_TEXT_SIZE
				&& (paint.measureText(text) > availW || paint.getFontSpacing() > availH)) {
			size -= 1.0f;
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			// Calls the superclass directly; the override would store the shrunk size as the new
			// maximum, and the text could then never grow back.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
