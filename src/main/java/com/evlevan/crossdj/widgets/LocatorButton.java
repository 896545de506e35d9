/*
 * A pad-style CrossButton for one numbered locator, with a thin colored bar across its top. Each
 * size change places the bar and rebuilds a state-list background and matching text colors from
 * one rounded path. Selected with the remove state shows a red outline over the gradient, selected
 * or pressed shows the gradient, and anything else a grey fill with a border. setRemoveState
 * toggles the custom remove state merged in onCreateDrawableState, and pressing tints the current
 * background grey.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ThemeUtils;

public class LocatorButton extends CrossButton {
	private int locatorNum;
	public int getLocatorNum() {
		return locatorNum;
	}

	private LocatorBarDrawable barDrawable = new LocatorBarDrawable();

	private static final int[] STATE_REMOVE = {R.attr.state_remove};
	/**
	 * Multiplies colors by a light grey, darkening them; the bar keeps it permanently, the
	 * background only while pressed.
	 */
	PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(0xFFBBBBBB, PorterDuff.Mode.MULTIPLY);

	public LocatorButton(Context context) {
		this(context, null);
	}

	public LocatorButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LocatorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		makeDefaultButton = false;
        isPad = true;
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocatorButton, defStyle, 0);
		// Locator index from XML, default 0; it picks the initial bar color.
		locatorNum = a.getInteger(0, 0);
		barDrawable.setBarColor(CrossUtils.getLocatorColor(locatorNum));
		textRatio = a.getFloat(17,0.25f);
		a.recycle();
		barDrawable.setColorFilter(greyFilter);
	}


	private void constructLocator(int width,int height) {
		mPath.reset();
		backgroundOffPainter.setColor(0xFF595F69);
		float density = getResources().getDisplayMetrics().density;
		final float border = getResources().getDimension(R.dimen.buttonBorder);
		final float borderOffSet = border/2;
		borderPaint.setColor(0xFF4A4D54);
		borderPaint.setStrokeWidth(border);
		borderPaint.setStyle(Paint.Style.STROKE);
		// Radial gradient centered on the button, with radius half the width and colors for
		// playerIdx as it is at this size change.
		RadialGradient gradient = new RadialGradient(width / 2, height / 2, width / 2, ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);
		// Inset by half the border width so the stroke, centered on the path, stays inside the
		// insets.
		mPath.addRoundRect(new RectF(borderOffSet+mInsetLeft, borderOffSet + mInsetTop, width - mInsetRight - borderOffSet, height - mInsetBottom - borderOffSet), roundedCorner, Path.Direction.CCW);
		mPath.close();
		backgroundOnPainter.setShader(gradient);
		DefaultButtonDrawable buttonOn = new DefaultButtonDrawable(mPath, null, backgroundOnPainter, null);
		DefaultButtonDrawable buttonOff = new DefaultButtonDrawable(mPath, mPath, backgroundOffPainter, borderPaint);
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStrokeWidth(border);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(0xFFE8313F);
		DefaultButtonDrawable buttonRemove = new DefaultButtonDrawable(mPath,mPath,backgroundOnPainter,linePaint);
		StateListDrawable sld = new StateListDrawable();
		// A state list uses the first entry that matches, so selected-with-remove must come before
		// plain selected, and the empty set goes last as the fallback.
		sld.addState(new int[]{android.R.attr.state_selected,R.attr.state_remove},buttonRemove);
		sld.addState(new int[]{android.R.attr.state_selected}, buttonOn);
		sld.addState(new int[]{android.R.attr.state_pressed}, buttonOn);
		sld.addState(new int[]{}, buttonOff);
		setBackground(sld);

		// Same order and first-match rule as the background: red text in the remove state, black
		// on the gradient, white on the grey fill.
		stateTextColors = new ColorStateList(
				new int[][]{
						new int[]{android.R.attr.state_selected,R.attr.state_remove},
						new int[]{android.R.attr.state_selected},
						new int[]{android.R.attr.state_pressed},
						new int[]{}
				},
				new int[]
						{
								0xFFE8313F,
								0xFF000000,
								0xFF000000,
								0xFFFFFFFF
						}
		);

		// Applies the color for the current state at once instead of waiting for the next state
		// change.
		currentTextColor = stateTextColors.getColorForState(getDrawableState(), 0xFFFFFFFF);
		textPainter.setColor(currentTextColor);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final float density = getContext().getResources().getDisplayMetrics().density;
		Rect bounds = barDrawable.getBounds();
		bounds.left = getPaddingLeft();
		bounds.right = w- getPaddingRight();
		bounds.top = getPaddingTop();
		// A 5dp strip along the top inside the padding, e.g. 10px at density 2.
		bounds.bottom = (int) (getPaddingTop() + 5 * density);

		barDrawable.setBounds(bounds);
		// The background is rebuilt at every size change because its path and gradient depend on
		// width and height.
		constructLocator(w,h);
	}



	@Override
	public void setPlayerIdx(int playerIdx) {
		super.setPlayerIdx(playerIdx);
		// Replaces the locator color set in the constructor with the player's color.
		barDrawable.setBarColor(ThemeUtils.getPlayerColor(playerIdx));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after the button so the bar sits on top.
		barDrawable.draw(canvas);
	}

	boolean mRemoveState = false;
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room for STATE_REMOVE.
		final int[] drawableState = super.onCreateDrawableState(extraSpace+1);
		if(mRemoveState){
			mergeDrawableStates(drawableState,STATE_REMOVE);
		}
		return drawableState;
	}

	public void setRemoveState(boolean removeState){
        mRemoveState = removeState;
		// refreshDrawableState reruns onCreateDrawableState, so the background and text colors
		// switch to or from the remove entries.
		refreshDrawableState();
		invalidate();
	}

	public void setState(boolean statefull){

        postSelected(statefull);
	}



	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		if (pressed) {
			// After super.setPressed the state list has already switched, so getCurrent returns
			// the drawable for the new state; release clears the filter on whichever drawable is
			// then current.
			getBackground().getCurrent().setColorFilter(greyFilter);
		} else {
			getBackground().getCurrent().setColorFilter(null);
		}
		invalidate();
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	private class LocatorBarDrawable extends Drawable {
		Paint painter = new Paint();

		public LocatorBarDrawable() {
			super();
			painter.setStyle(Paint.Style.FILL);
		}

		public void setBarColor(int color) {
			painter.setColor(color);
		}

		@Override
		public void draw(Canvas canvas) {
			final float density = getContext().getResources().getDisplayMetrics().density;
			canvas.drawRect(new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom), painter);
		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			// Forwarding the filter to the paint is what lets greyFilter darken the bar.
			painter.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return 0;
		}
	}
}
