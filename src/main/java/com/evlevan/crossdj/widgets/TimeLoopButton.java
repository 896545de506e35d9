/*
 * Draws a loop pictogram followed by a text label as one horizontally centred group, scaling the
 * picture to the text height. adjustLoopPicto computes the layout values whenever the size or the
 * label changes while the size is non-zero, and onDraw only applies them. The drawable, text
 * painter, label and text ratio come from CrossButton.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;

public class TimeLoopButton extends CrossButton {

	private int mPaddingPicto = 0;
	private int mPictoHeight;
	private int mPictoWidth;
	private float mScaleFactor;
	private int mTotalInfoSpace;

	public TimeLoopButton(Context context) {
		super(context);
		init(context);
	}

	public TimeLoopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TimeLoopButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mPaddingPicto = context.getResources().getDimensionPixelSize(R.dimen.default_inset);

		// The drawable's intrinsic size is read once here, so the drawable must already be set
		// when the superclass constructor returns.
		mPictoWidth = getDrawable().getIntrinsicWidth();
		mPictoHeight = getDrawable().getIntrinsicHeight();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0)
			adjustLoopPicto(w, h);
	}

	@Override
	public void setTextToDisplay(String textToDisplay){
		super.setTextToDisplay(textToDisplay);
		int w = getWidth();
		int h = getHeight();
		if (w > 0 && h > 0)
			adjustLoopPicto(w, h);
	}

	private void adjustLoopPicto(int w, int h) {
		// With an empty label, the previous scale and text position are kept.
		if (TextUtils.isEmpty(textToDisplay))
			return;

		float textSize = (float) h * textRatio;
		textPainter.setTextSize(textSize);
		float widthText = textPainter.measureText(textToDisplay);
		// Available width is the view width minus the view's padding and one picto padding on each
		// side.
		int space = w - ((mPaddingPicto * 2) + (getPaddingLeft() + getPaddingRight()));


//		calculate scale factor to resize picto with the height
		mScaleFactor = textSize / mPictoHeight;

//		calculate total space for picto and label
		mTotalInfoSpace = (int) ((mPaddingPicto) + (mScaleFactor * mPictoWidth) + widthText);

//		if not enough space for label and picto then resize them
		if (mTotalInfoSpace > space){
			// For example, if 100 px are available and picto plus text need 125, both are shrunk
			// by 0.8 and the text is remeasured.
			float diff = (float) space / (float) mTotalInfoSpace;

			mScaleFactor = mScaleFactor * diff;
			textSize = textSize * diff;
			textPainter.setTextSize(textSize);
			widthText = textPainter.measureText(textToDisplay);
			mTotalInfoSpace = (int) (mPaddingPicto + (mScaleFactor * mPictoWidth) + widthText);
		}

		// Baseline that centres the text vertically, adjusted by the font descent.
		topTextToDisplay = (h + textSize - textPainter.getFontMetricsInt().descent) / 2;
		textPainter.setTextAlign(Paint.Align.LEFT);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.save();
		int pictoTranslateHeight = (getHeight() >> 1) - (int) ((mScaleFactor * mPictoHeight)/2.0f);
		// The group starts where centring mTotalInfoSpace would put it, plus one picto padding;
		// the text follows the scaled picto after another padding.
		float pictoTranslateWidth = mPaddingPicto + (getWidth() - mTotalInfoSpace) / 2;
		canvas.translate(pictoTranslateWidth, pictoTranslateHeight);
		canvas.scale(mScaleFactor,mScaleFactor);
		getDrawable().draw(canvas);
		canvas.restore();

		canvas.drawText(textToDisplay, pictoTranslateWidth + (mScaleFactor * mPictoWidth) + mPaddingPicto, topTextToDisplay, textPainter);
	}

}
