/*
 * Draws one sampler pad as a rounded rectangle filled with a radial gradient between two colours.
 * A vertical shadow darkens it while pressed, a border outlines it while playing or during a
 * blink, and small icons mark the loop, copy, delete and record states. onBoundsChange builds
 * every shader, the inset rectangle and the icon bounds, so setBounds must run before draw can
 * give a correct picture; setColors rebuilds the gradient itself only once bounds exist. The
 * pressed flag comes from the drawable state through onStateChange, while the mode setters,
 * doBlink and finishTransition set flags that draw reads on its next pass.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.R;

public class SamplerPadDrawable extends Drawable implements BlinkingCentral.BlinkingClient {

	private Paint colorBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private Paint shadowPressedBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private Paint borderBgPainter = new Paint();

	private static final int[] pressedStateSet = {android.R.attr.state_pressed};

	/**
	 * -1 means no blink is running, so the border follows isPlaying; 0 and 1 are the off and on
	 * phases set by doBlink.
	 */
	private int mBlinkingMode = -1;

	/**
	 * Filled by onBoundsChange; draw reuses it for the fill, the pressed shadow and the border.
	 */
	RectF roundedRect = new RectF();

	float radiusX;
	float radiusY;

	private float dp;

	int startColor;
	int endColor;

	boolean isPressed = false;
	private boolean isInEditMode = false;
	private boolean isDrawingActiveLoop = false;
	private boolean isInRecordMode = false;
	private boolean isInDraggableMode = false;
	private boolean isPlaying = false;

	Drawable loopDrawableOn;
	Drawable loopDrawableOff;
	Drawable copyDrawable;
	Drawable deleteDrawable;
	Drawable recordModeDrawableOn;
	Drawable recordModeDrawableOff;
	Drawable realPadBackground;
	Drawable colourChooserDrawable;

	/**
	 * Pixel gap between each corner icon and the pad edges, read from a dimension resource.
	 */
	private int paddingEditPicto = 0;

	public SamplerPadDrawable(Resources resources) {

		loopDrawableOn = resources.getDrawable(R.drawable.picto_pad_loop_on);
		loopDrawableOff = resources.getDrawable(R.drawable.picto_pad_loop_off);
		copyDrawable = resources.getDrawable(R.drawable.picto_pad_copy);
		deleteDrawable = resources.getDrawable(R.drawable.picto_pad_delete);
		realPadBackground = resources.getDrawable(R.drawable.btn_sampler_pad);
		recordModeDrawableOn = resources.getDrawable(R.drawable.picto_pad_micro_off);
		recordModeDrawableOff = resources.getDrawable(R.drawable.picto_pad_micro_on);
		colourChooserDrawable = resources.getDrawable(R.drawable.picto_pad_colour_chooser);

		paddingEditPicto = resources.getDimensionPixelSize(R.dimen.padding_picto_pad);

		dp = resources.getDisplayMetrics().density;

		// Corner radius of 6dp, so on a density of 2 it is 12 px.
		radiusX = radiusY = 6 * dp;

		// The 3dp stroke is centred on the rounded rect, so 1.5dp of it falls outside and still
		// stays within the 2dp inset set in onBoundsChange.
		borderBgPainter.setStrokeWidth(3 * dp);
		borderBgPainter.setStyle(Paint.Style.STROKE);

		// Default colours, used until setColors supplies others.
		startColor = 0xFF5EDAFE;
		endColor = 0xFF3EAAE0;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// Both loop icons share one box in the bottom-left corner, paddingEditPicto from each
		// edge; e.g. bottom 200, height 48 and padding 8 give top 144 and bottom 192.
		int width = loopDrawableOff.getIntrinsicWidth();
		int height = loopDrawableOff.getIntrinsicHeight();
		int bottom = bounds.bottom;
		loopDrawableOff.setBounds(paddingEditPicto, bottom - height - paddingEditPicto,
				paddingEditPicto + width, bottom - paddingEditPicto);
		loopDrawableOn.setBounds(paddingEditPicto, bottom - height - paddingEditPicto,
				paddingEditPicto + width, bottom - paddingEditPicto);

		// Copy icon goes top-left, then delete top-right (sized by copyDrawable's intrinsic size)
		// and the colour chooser bottom-right.
		width = copyDrawable.getIntrinsicWidth();
		height = copyDrawable.getIntrinsicHeight();
		copyDrawable.setBounds(paddingEditPicto, paddingEditPicto, paddingEditPicto + width,
				paddingEditPicto + height);

		width = copyDrawable.getIntrinsicWidth();
		height = copyDrawable.getIntrinsicHeight();
		deleteDrawable.setBounds(bounds.right - width - paddingEditPicto, paddingEditPicto,
				bounds.right - paddingEditPicto, paddingEditPicto + height);

		width = colourChooserDrawable.getIntrinsicWidth();
		height = colourChooserDrawable.getIntrinsicHeight();
		colourChooserDrawable.setBounds(bounds.right - width - paddingEditPicto,
				bounds.bottom - height - paddingEditPicto,
				bounds.right - paddingEditPicto, bounds.bottom - paddingEditPicto);

		// Both record icons share one box centred on the pad, sized by recordModeDrawableOn.
		width = recordModeDrawableOn.getIntrinsicWidth();
		height = recordModeDrawableOn.getIntrinsicHeight();
		recordModeDrawableOff.setBounds(bounds.centerX() - width / 2, bounds.centerY() - height
				/ 2, bounds.centerX() + width / 2, bounds.centerY() + height / 2);
		recordModeDrawableOn.setBounds(bounds.centerX() - width / 2,
				bounds.centerY() - height / 2, bounds.centerX() + width / 2, bounds.centerY()
						+ height / 2);

		// The radius is half the width, e.g. 200 px wide gives centre 100 and radius 100; CLAMP
		// keeps endColor beyond that radius, which fills the corners and the ends of a taller pad.
		colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(),
				bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));

		// Vertical shadow from alpha 0x55 at the top fading to 0x11 at the bottom, drawn over the
		// fill only while pressed.
		shadowPressedBgPainter.setShader(new LinearGradient(bounds.exactCenterX(), 0,
				bounds.exactCenterX(), bounds.bottom, 0x55000000, 0x11000000, Shader.TileMode.CLAMP));

		roundedRect.set(2 * dp, 2 * dp, bounds.width() - 2 * dp, bounds.height() - 2 * dp);

		// The border starts from startColor and the OVERLAY filter blends it with grey, so it
		// stands apart from the fill.
		borderBgPainter.setColor(startColor);
		borderBgPainter.setColorFilter(new PorterDuffColorFilter(0xFFAAAAAA,
				PorterDuff.Mode.OVERLAY));
	}

	@Override
	public void draw(Canvas canvas) {

		// Layer order matters: fill, then pressed shadow, then border, then icons, so each later
		// layer stays visible.
		canvas.drawRoundRect(roundedRect, radiusX, radiusY, colorBgPainter);
		if (isPressed) {
			canvas.drawRoundRect(roundedRect, radiusX, radiusY, shadowPressedBgPainter);
		}
		// The border shows while a blink is on (1), or when no blink is running (-1) and the pad
		// plays; in the off phase (0) it is hidden even while playing, which makes it flash.
		if ((isPlaying && mBlinkingMode < 0) || mBlinkingMode > 0) {
			canvas.drawRoundRect(roundedRect, radiusX, radiusY, borderBgPainter);
		}

		// The active loop icon is drawn outside edit mode too; in edit mode it takes the place of
		// the off icon, since both share bounds.
		if (isDrawingActiveLoop) {
			loopDrawableOn.draw(canvas);
		}

		if (isInEditMode) {
			if (!isDrawingActiveLoop) {
				loopDrawableOff.draw(canvas);
			}
			copyDrawable.draw(canvas);
			deleteDrawable.draw(canvas);
		}
		if (isInRecordMode) {
			// In record mode the icon swaps between the two images as the pad is pressed and
			// released.
			if (isPressed) {
				recordModeDrawableOn.draw(canvas);
			} else {
				recordModeDrawableOff.draw(canvas);
			}

		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// Pressed only when the state holds state_pressed; any other state clears it. Redraw is
		// skipped while bounds are empty, and returning true reports a change on every call.
		if (StateSet.stateSetMatches(pressedStateSet, state)) {
			isPressed = true;
		} else {
			isPressed = false;
		}

		if (!getBounds().isEmpty()) {
			invalidateSelf();
		}

		return true;
	}

	/**
	 * The first colour drives the gradient centre and the border, the second the outer ring;
	 * shorter arrays are ignored and extra entries unused. With empty bounds only the fields
	 * change, and onBoundsChange later builds the shader from them. The drag filter keeps its old
	 * colour until drag mode is toggled again.
	 */
	public void setColors(int[] colors) {
		if (colors.length < 2) {
			return;
		}
		startColor = colors[0];
		endColor = colors[1];
		Rect bounds = getBounds();
		if (!bounds.isEmpty()) {
			colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(),
					bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));
			borderBgPainter.setColor(startColor);
		}
		invalidateSelf();
	}

	/**
	 * Redraws only on a real change. setPlayingState and setShouldDrawActiveLoop store their value
	 * without invalidating, so it appears at the next redraw caused elsewhere, such as a press or
	 * a blink.
	 */
	public void setEditMode(boolean isInEditMode) {
		if (this.isInEditMode != isInEditMode) {
			this.isInEditMode = isInEditMode;
			invalidateSelf();
		}
	}

	public void setRecordMode(boolean isInRecordMode) {
		if (this.isInRecordMode != isInRecordMode) {
			this.isInRecordMode = isInRecordMode;
			invalidateSelf();
		}
	}

	public void setPlayingState(boolean isPlaying) {
		if (this.isPlaying != isPlaying) {
			this.isPlaying = isPlaying;
		}
	}

	public void setDragEventMode(boolean isInDraggableMode) {
		if (this.isInDraggableMode != isInDraggableMode) {
			this.isInDraggableMode = isInDraggableMode;
			if (isInDraggableMode) {
				// LIGHTEN keeps, per channel, the brighter of the pad and startColor, lifting the
				// pad while it is dragged; null removes the tint.
				colorBgPainter.setColorFilter(new PorterDuffColorFilter(startColor,
						PorterDuff.Mode.LIGHTEN));
			} else {
				colorBgPainter.setColorFilter(null);
			}
			invalidateSelf();
		}
	}

	public void setShouldDrawActiveLoop(boolean isDrawingActiveLoop) {
		if (this.isDrawingActiveLoop != isDrawingActiveLoop) {
			this.isDrawingActiveLoop = isDrawingActiveLoop;
		}
	}

	@Override
	public void doBlink(boolean isActive) {
		// Each blink phase sets 1 (border shown) or 0 (border hidden) and redraws.
		mBlinkingMode = isActive ? 1 : 0;
		invalidateSelf();
	}

	@Override
	public void finishTransition() {
		// Back to -1, so the border follows isPlaying again.
		mBlinkingMode = -1;
		invalidateSelf();
	}
}
