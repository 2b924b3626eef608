package com.cyvarix.next;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

/* NOTE: An image button whose art carries no word: it writes its content
 * description over its background, shrunk to fit its width.
 */
public class LabeledImageView extends ImageView {

	/**
	 * The text style is set once here; onDraw changes only the size.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabeledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.WHITE);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The view needs a content description: toString() is called on it with no null check.
		String word = getContentDescription().toString();
		// 14 sp in pixels, so the label follows the user's font scale.
		float size = 14 * getResources().getDisplayMetrics().scaledDensity;
		float room = getWidth() * 0.9f;
		mPaint.setTextSize(size);
		float width = mPaint.measureText(word);
		if (width > room) {
			// Shrinks the text to fit 90% of the width. For example, 200 px of text with 180 px of
			// room is drawn at 0.9 of the size.
			mPaint.setTextSize(size * room / width);
		}
		// Ascent is negative, so this puts the middle of the glyph box at the middle of the view.
		canvas.drawText(word, getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
	}
}
