/*
 * Shows an image tinted with a player color and fades it in and out on request. setPlayerIdx
 * builds a SRC_ATOP filter from the player color, and each image change reapplies that filter
 * while shouldApplyColorFilter is set. setShouldApplyColorFilter turns the tint on or off for the
 * current image. The view is always measured as a square. doBlink and finishTransition share one
 * animator on the image alpha, so each cancels the previous fade before acting.
 */
package com.evlevan.crossdj.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.utils.ThemeUtils;

public class TintedCollectionButton extends AppCompatImageView implements BlinkingCentral.BlinkingClient {
    private ColorFilter mColorFilter;
    /**
     * Field initializers run after the super constructor, so an image set during construction sees
     * false here and gets no filter.
     */
    private boolean shouldApplyColorFilter = true;
    private ObjectAnimator mAnimator;

    public TintedCollectionButton(Context context) {
        this(context, null);
    }

    public TintedCollectionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintedCollectionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Setting a new image resource is not assumed to keep the tint, so the filter is applied
        // again after each change.
        if (shouldApplyColorFilter)
            applyColorFilter();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (shouldApplyColorFilter)
            applyColorFilter();
    }

    public void setPlayerIdx(int playerIdx) {
        // SRC_ATOP paints the player color only over pixels the image already covers, so
        // transparent areas stay transparent.
        mColorFilter = new PorterDuffColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.SRC_ATOP);
        if (shouldApplyColorFilter)
            applyColorFilter();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int smallest = Math.min(widthSize, heightSize);

        setMeasuredDimension(smallest, smallest);
    }

    private void applyColorFilter() {
        // Until setPlayerIdx has run, mColorFilter is null and this clears any filter.
        setColorFilter(mColorFilter);
    }

    /**
     * If true, color filter of selected track color is applied whenever drawable is updated.
     * If false, the drawable keeps its inner colors.
     */
    public void setShouldApplyColorFilter(boolean shouldApplyColorFilter) {
        this.shouldApplyColorFilter = shouldApplyColorFilter;
        if (shouldApplyColorFilter)
            applyColorFilter();
        else
            setColorFilter(null);
    }

    @Override
    public void doBlink(boolean blinking) {
        // Cancelling first keeps two fades from fighting over imageAlpha; the new fade starts from
        // whatever alpha the old one reached.
        if(mAnimator != null)
            mAnimator.cancel();

        mAnimator = ObjectAnimator.ofInt(this, "imageAlpha", blinking ? 255 : 0);
        mAnimator.setDuration(200);
        mAnimator.start();
    }

    @Override
    public void finishTransition() {
        if (mAnimator != null)
            mAnimator.cancel();

        // Ends any fade and forces full opacity.
        setImageAlpha(255);
    }
}
