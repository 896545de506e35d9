/*
 * Base drawable for a jog wheel. It paints a fixed background bitmap, a second bitmap rotated
 * about the centre of the bounds, a cover drawn by the subclass and, on request, plus and minus
 * bend pictograms. A change of bounds recomputes the radii, places the pictograms and rebuilds the
 * images, and setCoverUri triggers the same rebuild for new artwork. Subclasses provide the
 * bitmaps, the Picasso transformation and the target that receive a loaded cover, and decide
 * whether covers load at all.
 */
package com.evlevan.crossdj.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.evlevan.crossdj.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;

public abstract class AbstractJogDrawable extends Drawable {

    protected final Context mContext;
    protected Bitmap mBackgroundImg;
    protected Bitmap mRotatingImg;
    /**
     * Set by rotateJog; draw applies it only to mRotatingImg.
     */
    protected Matrix mRotatingMatrix = new Matrix();
    protected RectF mBounds = new RectF();
    protected float mJogRadius;
    protected float mInnerCircleRadius;
    protected boolean mTrackIsLoaded = false;
    protected boolean mBendMode = false;
    protected float mBendEffectState = 0;
    protected Drawable mPlusDrawable;
    protected Drawable mMinusDrawable;
    protected boolean mIsInPitchMode = false;
    protected boolean mShowBendInfos = false;
    /**
     * A null or empty value means no cover. Content and network URLs are loaded as URLs, and any
     * other string is treated as a file path.
     */
    protected String mArtworkUri;
    protected int mPlayerIdx;

    public AbstractJogDrawable(Context context) {
        mContext = context;
        mPlusDrawable = mContext.getResources().getDrawable(R.drawable.picto_bend_plus);
        mMinusDrawable = mContext.getResources().getDrawable(R.drawable.picto_bend_minus);
    }

    /**
     * Called when we need to invalidate the loaded cover or we have changed the background
     */
    protected void generateCoverAsyncRequest() {
        // Nothing happens until bounds are known and the subclass wants covers; onBoundsChange
        // calls this again, so artwork set before layout is loaded then.
        if (!shouldLoadCovers()
                || mBounds.isEmpty())
            return;
        // With no artwork, both images are built directly with isLoaded false and Picasso is not
        // involved.
        if (TextUtils.isEmpty(mArtworkUri)) {
            //no cover to display, generate empty bg and rotating images directly
            mBackgroundImg = generateBackgroundImage(false);
            mRotatingImg = generateRotatingImage(false);
            Log.e("XXXXXXXXXXXXXXXX", "generateCoverAsyncRequest: 111");
        } else if (URLUtil.isContentUrl(mArtworkUri)
                || URLUtil.isNetworkUrl(mArtworkUri)) {
            //generate background image without a cover and call for the loading of the requested cover
            mBackgroundImg = generateBackgroundImage(true);
            // Only the background is rebuilt here; the cover arrives later through getCoverTarget
            // as a square the width of the bounds.
            Picasso.get().load(mArtworkUri)
                    .centerCrop()
                    .resize(getCoverRequestedSize(), getCoverRequestedSize())
                    .transform(getCoverTransformation())
                    .into(getCoverTarget());
            Log.e("XXXXXXXXXXXXXXXX", "generateCoverAsyncRequest: 333");
        } else {//we assume that it's a file uri
            mBackgroundImg = generateBackgroundImage(true);
            Picasso.get().load(new File(mArtworkUri))
                    .centerCrop()
                    .resize(getCoverRequestedSize(), getCoverRequestedSize())
                    .transform(getCoverTransformation())
                    .into(getCoverTarget());
            Log.e("XXXXXXXXXXXXXXXX", "generateCoverAsyncRequest: 222");
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Paint order is background, rotating image, subclass cover, then the bend pictograms on
        // top.
        if (mBackgroundImg != null)
            canvas.drawBitmap(mBackgroundImg, 0, 0, null);
        if (mRotatingImg != null)
            canvas.drawBitmap(mRotatingImg, mRotatingMatrix, null);
        onDrawCover(canvas);
        if (mShowBendInfos) {
            mMinusDrawable.draw(canvas);
            mPlusDrawable.draw(canvas);
        }

    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        final int maxHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        final int maxWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // Bounds wider or taller than the screen are ignored entirely, so mBounds, the radii and
        // the pictograms keep their previous values.
        if (bounds.width() > maxWidth
                || bounds.height() > maxHeight)
            return;
        super.onBoundsChange(bounds);
        mBounds.set(bounds);
        computeRadius();

        // Each pictogram is a square one eighth of the width, centred vertically and inset by
        // borderWidth from the left edge (minus) or the right edge (plus). For a 400×400 bounds
        // this gives 50 px squares from y 175 to 225.
        final int bendWidth = (int) (mBounds.width() / 8f);
        final int borderWidth = mContext.getResources().getDimensionPixelSize(R.dimen.inset_small);
        final int height = (int) ((bounds.bottom - bounds.top) / 2f);
        mPlusDrawable.setBounds(bounds.width() - borderWidth - bendWidth, height - bendWidth / 2,
                bounds.width() - borderWidth, height + bendWidth / 2);
        mMinusDrawable.setBounds(borderWidth, height - bendWidth / 2, bendWidth + borderWidth,
                height + bendWidth / 2);
        // Runs last, so the rebuilt images use the new mBounds.
        generateCoverAsyncRequest();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    public void setBendArrowAlpha(int alpha) {
    }

    public void showHideBendInfos(boolean show) {
        mShowBendInfos = show;
        invalidateSelf();
    }

    public void showHideBendArrows(boolean show) {
    }

    public void showHidePitchArrow(boolean show) {
    }

    public void setPitchPosition(PointF position) {
    }

    public void setPitchMode(boolean enabled) {
        mIsInPitchMode = enabled;
        invalidateSelf();
    }

    protected void computeRadius() {
        final float outerCircleBorderSize = mContext.getResources().getDimension(R.dimen.jog_border_width);
        // For example, a width of 400 with an 8 px border gives a jog radius of 192 and an inner
        // radius of 69.12.
        mJogRadius = (mBounds.right - mBounds.left) * 0.5f - outerCircleBorderSize;
        mInnerCircleRadius = mJogRadius * 0.36f;
        invalidateSelf();
    }

    /**
     * set the effect state of the bend
     *
     * @param bendPercent : the bend effect state
     */
    public void setBendEffect(float bendPercent) {
        mBendEffectState = bendPercent;
    }

    /**
     * This does not invalidate; the new angle appears on the next draw.
     */
    public void rotateJog(float rotationDegrees) {
        final float pivotX = (mBounds.right - mBounds.left) * 0.5f;
        final float pivotY = (mBounds.bottom - mBounds.top) * 0.5f;
        mRotatingMatrix.setRotate(rotationDegrees, pivotX, pivotY);
    }

    public void setCoverUri(String coverUri) {
        mTrackIsLoaded = true;
        mArtworkUri = coverUri;
        generateCoverAsyncRequest();
        this.invalidateSelf();
    }

    protected abstract Bitmap generateBackgroundImage(boolean isLoaded);

    protected abstract Bitmap generateRotatingImage(boolean isLoaded);

    protected int getCoverRequestedSize() {
        return (int) mBounds.width();
    }

    public abstract Transformation getCoverTransformation();

    public abstract boolean shouldLoadCovers();

    public abstract void onDrawCover(final Canvas canvas);

    /**
     * Picasso keeps only a weak reference to a Target, so the subclass must also hold the target
     * it returns.
     */
    public abstract Target getCoverTarget();
}
