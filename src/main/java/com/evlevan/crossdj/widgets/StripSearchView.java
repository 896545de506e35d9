/*
 * A SeekBar used as a track position strip: its max is the track duration and its progress is the
 * position in the same unit. It draws a cue flag, eight locators, a thin thumb that darkens the
 * played part, an optional loop region and a translucent player-coloured band over the cached part
 * of the track. Listener methods take float arrays, update the stored state and post a redraw to
 * the UI thread through sendInvalidateOnUIThread rather than redrawing in place. Touches beyond
 * the cached part are swallowed, so seeking stays within loaded audio.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.ArrayList;

public class StripSearchView extends SeekBar {
	int paddedWidth;
	int playerIdx;
	private ThumbDrawable thumb = new ThumbDrawable();
	private LoopDrawable loopDrawable = new LoopDrawable();
	boolean loopActive = false;
	private ArrayList<LocatorDrawable> locators = new ArrayList<LocatorDrawable>();
	Paint cueFlagPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint cachePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -1 until setTrackDuration is called; while it is negative, measurement is not capped.
	 */
	private double trackDuration = -1;
	/**
	 * Fraction 0..1 of the track loaded; it becomes Integer.MAX_VALUE once loading completes, so
	 * the band stops drawing and touches are no longer limited.
	 */
	double cachingProgress = 0;
	float startLoopMs = -1;
	float lengthLoopMs = -1;
	/**
	 * Fraction of paddedWidth; a negative value hides the cue flag.
	 */
	float currentCuePositionNormalized = -1;
	int sizeFlag;

	public StripSearchView(Context context) {
		this(context, null);
	}

	public StripSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public StripSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float dp = getContext().getResources().getDisplayMetrics().density;
		cueFlagPainter.setColor(0xFFFFFFFF);
		cueFlagPainter.setStrokeWidth(dp);
		// Eight locators numbered 1 to 8; locatorListener addresses them by index 0 to 7.
		for (int i = 0; i < 8; ++i) {
			locators.add(new LocatorDrawable(dp, i + 1));
		}
		sizeFlag = (int) (5 * dp);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthFromAttrs = getMeasuredWidth();
		// Caps the width at getMax, the duration set by setTrackDuration, so there are never more
		// pixels than units; e.g. duration 300 and measured width 480 give 300.
		if (trackDuration >= 0 && widthFromAttrs > trackDuration) {
			int heightFromAttrs = getMeasuredHeight();
			setMeasuredDimension(getMax(), heightFromAttrs);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (trackDuration >= 0 && w > trackDuration) {
			w = getMax();
		}
		super.onSizeChanged(w, h, oldw, oldh);
		Rect bounds = thumb.getBounds();
		// The thumb spans the full height and is 1dp wide from its current left edge; setThumb
		// applies it again after the change.
		bounds.top = 0;
		bounds.bottom = h;
		float dp = getContext().getResources().getDisplayMetrics().density;
		bounds.right = (int) (bounds.left + dp);
		thumb.setBounds(bounds);
		setThumb(thumb);
		paddedWidth = w - getPaddingLeft() - getPaddingRight();

		for (int i = 0; i < 8; ++i) {
			LocatorDrawable locator = locators.get(i);
			locator.computeSize(h, false);
			locator.changePositionLocator(paddedWidth);
		}

		// Loop span in pixels, e.g. max 200000, start 50000, length 10000 and paddedWidth 400 give
		// left 100 and width 20; a width that rounds to 0 becomes 1 so the loop stays visible.
		if (startLoopMs >= 0 && lengthLoopMs > 0) {
			int left = (int) ((startLoopMs / ((double) getMax())) * paddedWidth);
			int loopWidth = (int) ((lengthLoopMs / ((double) getMax())) * paddedWidth);
			if (loopWidth == 0) {
				loopWidth = 1;
			}
			loopDrawable.setBounds(left, 0, left + loopWidth, h);
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
	}

	public synchronized void setFloatProgress(float progress) {
		// Truncates, so 12.9 becomes 12.
		super.setProgress((int) progress);
	}
	
	public void setPlayerIdx(int playerIdx) {
		cachePainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
		// setColor replaces the alpha as well, so the 120 alpha must come after it.
		cachePainter.setAlpha(120);
		this.playerIdx = playerIdx;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		int h = getBottom();
		// The cue flag is a vertical line plus a sizeFlag square to its right at the top.
		if (currentCuePositionNormalized >= 0) {
			int pos = (int) (currentCuePositionNormalized * paddedWidth);
			canvas.drawLine(pos, 0, pos, h, cueFlagPainter);
			canvas.drawRect(pos, 0, pos + sizeFlag, sizeFlag, cueFlagPainter);
		}
		for (LocatorDrawable locator : locators) {
			locator.draw(canvas);
		}
		thumb.draw(canvas);
		if (loopActive) {
			loopDrawable.draw(canvas);
		}
		// The band is drawn only while the value is in 0..1, so it disappears once
		// cacheProgressListener stores MAX_VALUE. The clip limits drawPaint to the cached left
		// part, and restore drops both the clip and the translation.
		if (cachingProgress <= 1) {
			//if analysis in progress don't draw the track analysed duration
			if(!MixSession.getDjMixInstance().mediaLoader().isAnalysisInProgress(playerIdx)) {
				canvas.clipRect(0, 0, (int) (paddedWidth * cachingProgress), h);
				canvas.drawPaint(cachePainter);
			}
		}
		canvas.restore();
	}

	public synchronized void loopListener(float[] result, int resultLength) {
		// result holds the start in [0], the length in [1] and the active flag in [3], in max
		// units; fewer than four values are ignored. Bounds change only while the loop is active,
		// and onSizeChanged reuses the stored start and length.
		if (resultLength < 4) {
			return;
		}
		startLoopMs = (result[0]);
		lengthLoopMs = (result[1]);
		loopActive = result[3] > 0;
		if (loopActive) {
			int left = (int) ((startLoopMs / ((double) getMax())) * paddedWidth);
			int loopWidth = (int) ((lengthLoopMs / ((double) getMax())) * paddedWidth);
			if (loopWidth == 0) {
				loopWidth = 1;
			}

			loopDrawable.setBounds(left, 0, left + loopWidth, getHeight());
		}
		sendInvalidateOnUIThread();
	}

	public void resetLocatorsAndLoops() {
		loopActive = false;
		for (int i = 0; i < locators.size(); ++i) {
			LocatorDrawable locator = locators.get(i);
			locator.removeLocator();
		}
		sendInvalidateOnUIThread();
	}


	public void locatorListener(float[] result, int resultLength) {
		if (resultLength < 3) {
			return;
		}
		// result[0] must be 0 to 7, or get throws; a negative position removes that locator.
		int index = (int) (result[0]);
		float startLoc = result[1];

		if (startLoc >= 0) {
			locators.get(index).setLocator(startLoc, paddedWidth);
		} else {
			locators.get(index).removeLocator();
		}
		sendInvalidateOnUIThread();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float actualX = event.getX();
		// Touches to the right of the cached part are consumed without seeking.
		if (actualX > cachingProgress * paddedWidth) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void sendInvalidateOnUIThread() {
		// For an Activity context, invalidate runs on the UI thread; any other context uses
		// postInvalidate, which may also be called off the UI thread.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		} else {
			postInvalidate();
		}
	}

	synchronized public void cuePosListener(float result[], int size) {
		currentCuePositionNormalized = result[0];
		sendInvalidateOnUIThread();
	}


	public void cacheProgressListener(double progress) {
		// Values at or above 1 mean the track is fully cached.
		if (progress >= 1.0) {
			cachingProgress = Integer.MAX_VALUE;
		} else {
			cachingProgress = progress;
		}
		sendInvalidateOnUIThread();
	}

	public void setTrackDuration(double duration) {
		trackDuration = duration;
		// The max becomes the duration truncated to int, so progress values share that unit.
		setMax((int) trackDuration);
	}

	/**
	 * Darkens everything from x 0 to its right edge, which is the played part, then draws a white
	 * 1dp line at its left edge; it reports its intrinsic size from its current bounds.
	 */
	private class ThumbDrawable extends Drawable {
		private Paint thumbPainter;

		public ThumbDrawable() {
			float dp = getContext().getResources().getDisplayMetrics().density;
			thumbPainter = new Paint();
			thumbPainter.setAntiAlias(true);
			thumbPainter.setColor(0xFFFFFFFF);
			thumbPainter.setStyle(Paint.Style.STROKE);
			thumbPainter.setStrokeWidth(dp);
		}

		@Override
		public synchronized void draw(Canvas canvas) {
			canvas.save();
			// The clip starts at 0 rather than at the left edge, so the whole played part is
			// shaded.
			canvas.clipRect(0, getBounds().top, getBounds().right, getBounds().bottom);
			canvas.drawARGB(120, 0, 0, 0);
			canvas.restore();
			canvas.drawLine(getBounds().left, getBounds().top, getBounds().left, getBounds().bottom,
					thumbPainter);
		}

		@Override
		public int getIntrinsicWidth() {
			return getBounds().right - getBounds().left;
		}
		@Override
		public int getIntrinsicHeight() {
			return getBounds().bottom - getBounds().top;
		}
		@Override
		public void setAlpha(int alpha) {}

		@Override
		public void setColorFilter(ColorFilter cf) {}

		@Override
		public int getOpacity() {
			return 0;
		}
	}

	/**
	 * Marks the loop with white lines at both edges and a translucent triangle between them.
	 */
	private class LoopDrawable extends Drawable {
		
		private Path trianglePath = new Path();
		private Paint borderLoopPainter;
		private Paint loopPainter;
		float borderWidth;

		public LoopDrawable() {
			float dp = getContext().getResources().getDisplayMetrics().density;
			borderLoopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderLoopPainter.setColor(0xFFFFFFFF);
			borderWidth = dp;
			borderLoopPainter.setStrokeWidth(borderWidth);
            
			loopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
			loopPainter.setStyle(Paint.Style.FILL);
			loopPainter.setColor(Color.argb(150, 255, 255, 255));
		}

		@Override
		public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawLine(bounds.left, bounds.top,
					                bounds.left, bounds.bottom, borderLoopPainter);
            canvas.drawLine(bounds.right, bounds.top,
					                bounds.right, bounds.bottom, borderLoopPainter);
			
			canvas.drawPath(trianglePath, loopPainter);
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);
			Rect bounds = getBounds();
			trianglePath.reset();
			trianglePath.moveTo(bounds.left, bounds.top);
			trianglePath.lineTo(bounds.left, bounds.bottom);
			trianglePath.lineTo(bounds.right, bounds.bottom >> 1);
			trianglePath.lineTo(bounds.left, bounds.top);
		}

		@Override
		public void setAlpha(int alpha) {}

		@Override
		public void setColorFilter(ColorFilter cf) {}

		@Override
		public int getOpacity() {
			return 0;
		}
	}
}
