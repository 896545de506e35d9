/*
 * Draws a jog wheel in one color: the track cover is cropped, desaturated, tinted with the player
 * color and overlaid with grooves, then rotated under a dark inner disc with a cursor bar. Picasso
 * loads the cover through the transformation and target held here, and the target's callbacks swap
 * the rotating bitmap, rebuild the inner path and redraw. onBoundsChange places the bend and pitch
 * arrows, the circular clip and the two half-width bend gradients. onDrawCover draws the rotated
 * disc, the pitch marker, the arrows and then the clipped gradient for the current bend sign.
 * Arrow visibility fades through ObjectAnimator calling the public alpha setters by property name.
 */
package com.evlevan.crossdj.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

public final class MonoChromaticJogDrawable extends AbstractJogDrawable {

    /**
     * mDegrees is the latest jog angle, used to rotate the disc and cursor in onDrawCover.
     */
    private float mDegrees, mlittleCircleRadius, mPitchCircleRadius, mPitchRotationDegrees;
    /**
     * Pitch marker center in canvas coordinates; it is read in pitch mode, so setPitchPosition
     * must be called before drawing with pitch mode on.
     */
    private PointF mPositionPitch;
    private float mInnerCircleBorderWidth;
    /**
     * White-to-transparent overlays shown during a bend, each covering one half of the bounds and
     * tinted with the darker player color.
     */
    private Drawable mGradientDrawablePlus, mGradientDrawableMinus;
    /**
     * Last requested arrow visibility, compared so that a repeated request does not restart a
     * fade.
     */
    private boolean mShowBendArrows = false;
    private boolean mShowPitchArrow = false;
    private Path mClipCirclePath = new Path();
    private Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mInnerCirclePath = new Path();
    /**
     * Cursor bar drawn separately in the player color; it is only set when the inner path is
     * computed with artwork.
     */
    private RectF mCursorRect = new RectF();

    /**
     * Chooses between the artwork layout (ring and separate cursor) and the plain layout (cursor
     * merged into the dark path).
     */
    private boolean mHasArtwork = false;

    public MonoChromaticJogDrawable(Context c) {
        super(c);

        // The arrow fields are declared lower down but their initializers run right after
        // super(c), before this body, so they exist here; starting at alpha 0 matches the hidden
        // flags, so the first show fades from 0.
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable.setAlpha(0);
        mTopPitchDrawable.setAlpha(0);

        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{Color.WHITE, Color.TRANSPARENT});

        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.WHITE, Color.TRANSPARENT});


        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);

        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        // Gray at 0xBF alpha, about 75 percent opaque, for the hub dot.
        mLittleCirclePaint.setColor(0xBF808080);

    }

    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public String key() {
            // The player color is part of the cache key, so a cover transformed for one color is
            // not reused for another.
            return "MonoChromaticCoverTransform" + String.valueOf(ThemeUtils.getPlayerColor(mPlayerIdx));
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // Crops to the largest centered square; for a 300 by 200 source, size is 200, x is 50
            // and y is 0.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(squaredBitmap);
            Paint paint = new Paint();

            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            if (x != 0 || y != 0) {
                // source isn't square, move viewport to center
                Matrix matrix = new Matrix();
                // Shifting the shader by (-x, -y) makes the square bitmap show the middle of the
                // source, not its top-left corner.
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);


            float centerX = (mBounds.right - mBounds.left) * 0.5f;
            float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

            int jogCircleColor = ThemeUtils.getBrighterPlayerColor(mPlayerIdx, 0.75f);
            float jogCircleTransparency = 0.75f;

            // The player color's channels become 0 to 1 scale factors; red 255 and green 128 give
            // 1.0 and about 0.5.
            float hsrc = Color.red(jogCircleColor) / 255.0f;
            float gsrc = Color.green(jogCircleColor) / 255.0f;
            float bsrc = Color.blue(jogCircleColor) /255.0f;

            // desaturate the cover, then tint it with the player color
            ColorMatrix mx = new ColorMatrix();
            mx.setSaturation(0f);
            ColorMatrix ma = new ColorMatrix();
            ma.setScale(hsrc, gsrc, bsrc, jogCircleTransparency);
            // Grays first, then scales: a pixel grayed to 200 with those factors keeps red 200 and
            // gets green about 100, and alpha is multiplied by 0.75, so 255 becomes about 191.
            mx.postConcat(ma);

            paint.setColorFilter(new ColorMatrixColorFilter(mx));
            canvas.drawCircle(centerX, centerY, mJogRadius, paint);
            paint.setShader(null);

            Paint circle = new Paint();
            circle.setColor(0x25000000);
            circle.setAntiAlias(true);
            circle.setStyle(Paint.Style.STROKE);

            // A fresh Paint has stroke width 0, so this inner edge is drawn as a hairline.
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, circle);

            float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
            float minorGrooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
            float spaceBetweenGroove = mContext.getResources().getDimension(R.dimen.space_between_groove);

            float currentRadius = mInnerCircleRadius;
            int numberOfGroove = 1;

            // Rings go outward from the inner radius every spaceBetweenGroove and every fourth is
            // thick; with inner radius 100, jog radius 130 and spacing 10, rings at 100, 110 and
            // 120 are drawn and the loop stops at 130, so no thick ring appears.
            while (currentRadius < mJogRadius) {

                if (numberOfGroove % 4 == 0) {
                    circle.setStrokeWidth(bigGrooveSize);
                } else {
                    circle.setStrokeWidth(minorGrooveSize);
                }
                canvas.drawCircle(centerX, centerY, currentRadius, circle);
                numberOfGroove++;
                currentRadius += spaceBetweenGroove;

            }

            // Picasso requires the source to be recycled when a different bitmap is returned.
            source.recycle();

            return squaredBitmap;
        }
    };
    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The loaded bitmap is already the transformed cover, so it becomes the rotating image
            // and the cursor moves out of the dark path into mCursorRect.
            mHasArtwork = true;
            mRotatingImg = bitmap;
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            mHasArtwork = false;
            computeInnerCirclePath(false);
            // generateRotatingImage returns null here, so no cover rotates; the background is
            // rebuilt with a solid player-color disc in its place.
            mRotatingImg = generateRotatingImage(false);
            mBackgroundImg = generateBackgroundImage(false);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    public void rotateJog(float degrees) {
        super.rotateJog(degrees);
        mDegrees = degrees;
    }

    @Override
    public void setPitchPosition(PointF pitchPos) {
        mPositionPitch = pitchPos;
    }

    @Override
    public void onDrawCover(Canvas canvas) {

        if (mTrackIsLoaded) {
            canvas.save();

            float centerX = (mBounds.right - mBounds.left) / 2.0f;
            float centerY = (mBounds.bottom - mBounds.top) / 2.0f;
            // The disc, cursor and hub rotate together about the bounds center; save and restore
            // keep the arrows and gradients below unrotated.
            canvas.rotate(mDegrees, centerX, centerY);

            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            // 0xBF alpha makes the inner disc about 75 percent opaque over the cover.
            mInnerCirclePaint.setColor(0xBF1E1E1E);
            canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);


            if (mHasArtwork) {
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth);
                mInnerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));

                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);

                // The cursor bar is hidden in pitch mode, where the pitch marker is shown.
                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    // setColor resets alpha to the color's own, so 191 is applied after it and put
                    // back to 255 afterwards.
                    mInnerCirclePaint.setAlpha(191);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(255);
                }
            }
            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);
            canvas.restore();
        }

        if (mIsInPitchMode) {
            canvas.save();

            float centerX = (mBounds.right - mBounds.left) / 2.0f;
            float centerY = (mBounds.bottom - mBounds.top) / 2.0f;
            canvas.rotate(mPitchRotationDegrees, centerX, centerY);

            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xBF1E1E1E);
            mInnerCirclePaint.setAlpha(191);
            // The marker is half the inner radius and sits at the position given by
            // setPitchPosition.
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);

            canvas.restore();
        }

        //BEND DRAWABLE
        if (mLeftBendDrawable != null) {
            mLeftBendDrawable.draw(canvas);
        }
        if (mRightBendDrawable != null) {
            mRightBendDrawable.draw(canvas);
        }
        if (mTopPitchDrawable != null) {
            mTopPitchDrawable.draw(canvas);
        }

        //BEND EFFECT
        canvas.save();
        // Clipping to the jog circle trims the half-width gradient rectangles to the wheel's
        // outline.
        canvas.clipPath(mClipCirclePath);
        // A positive bend state lights the right half, a negative one the left, and zero draws
        // neither.
        if (mBendEffectState > 0) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mBendEffectState < 0) {
            mGradientDrawableMinus.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean hasValidCover) {

        // The previous background is recycled before a new bitmap replaces it.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }

        Bitmap created = Bitmap.createBitmap((int)mBounds.width(), (int)mBounds.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(created);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        // Without a valid cover the wheel face is a solid player-color disc; with one, only the
        // border is drawn and the cover shows through.
        if (!hasValidCover) {
            paint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, mJogRadius, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        paint.setStrokeWidth(strokeWidth);

        float deltaWidth = strokeWidth * 0.5f;
        // A stroke is centered on its radius, so adding half the width puts its inner edge on the
        // jog edge; with radius 150 and width 4 the ring is drawn at 152 and spans 150 to 154.
        canvas.drawCircle(centerX, centerY, mJogRadius + deltaWidth, paint);

        return created;
    }

    @Override
    protected Bitmap generateRotatingImage(boolean hasValidCover) {
        // This drawable keeps no generated rotating image; the rotating bitmap comes only from the
        // loaded cover.
        return null;
    }

    @Override
    public Transformation getCoverTransformation() {
        return mCoverTransformation;
    }

    @Override
    public Target getCoverTarget() {
        return mTarget;
    }

    @Override
    public boolean shouldLoadCovers() {
        // Always true, so covers are requested for this style.
        return true;
    }

    private void createGrooves(Canvas canvas) {
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        Paint paintGrooveBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintGrooveBorder.setColor(0x251E1E1E);
        paintGrooveBorder.setStyle(Paint.Style.STROKE);

        float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float minorGrooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float spaceBetweenGroove = mContext.getResources().getDimension(R.dimen.space_between_groove);

        float firstGrooveSize = mContext.getResources().getDimension(R.dimen.first_groove_size);
        // Dividing by 1 leaves firstGrooveSize unchanged, so the first outer ring sits one
        // first-groove width outside the inner circle.
        float currentRadius = mInnerCircleRadius + firstGrooveSize / 1;
        int numberOfGroove = 1;

        //first paint inner circle groove
        paintGrooveBorder.setStrokeWidth(firstGrooveSize);
        canvas.drawCircle(centerX, centerY, mInnerCircleRadius, paintGrooveBorder);

        while (currentRadius < mJogRadius) {

            // Every fourth ring uses the big stroke, the rest the minor one.
            if (numberOfGroove % 4 == 0) {
                paintGrooveBorder.setStrokeWidth(bigGrooveSize);
            } else {
                paintGrooveBorder.setStrokeWidth(minorGrooveSize);
            }

            canvas.drawCircle(centerX, centerY, currentRadius, paintGrooveBorder);
            numberOfGroove++;
            currentRadius += spaceBetweenGroove;

        }
    }

    private void createInnerCircleWithoutCursor(Canvas canvas) {
        Path borderCircle = new Path();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xBF1E1E1E);

        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        // The moveTo adds an isolated point, then addCircle starts its own closed contour.
        borderCircle.moveTo(centerX, centerY);

        borderCircle.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        borderCircle.close();
        canvas.drawPath(borderCircle, paint);

        // get color player to draw border
        if (TextUtils.isEmpty(mArtworkUri))
            paint.setColor(0xBF1E1E1E);
        else
            paint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
    }

    /**
     * Rebuilds the dark inner path that onDrawCover fills and rotates; it must run after bounds
     * and mInnerCircleRadius are known.
     */
    private void computeInnerCirclePath(boolean hasArtwork) {
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        mInnerCirclePath.reset();

        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);

        // The cursor is 6 percent of the height thick; a height of 400 gives a half width of 12
        // and a 24 pixel bar.
        float halfCursorWidth = mBounds.height() * 0.03f;
        float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);

        if (!hasArtwork) {
            // Without artwork the bar runs from the center to the right edge less half the border,
            // merged into the same dark fill as the disc.
            RectF cursorRect = new RectF(centerX, centerY - halfCursorWidth, mBounds.width() - borderWidth * 0.5f, centerY + halfCursorWidth);
            mInnerCirclePath.addRect(cursorRect, Path.Direction.CW);
        } else {
            // With artwork the bar starts at the inner circle's edge and stops a full border width
            // from the right edge, and is drawn in the player color.
            mCursorRect.set(centerX + mInnerCircleRadius, centerY - halfCursorWidth, mBounds.width() - borderWidth, centerY + halfCursorWidth);
        }
        mInnerCirclePath.close();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Integer division happens before the float conversion, so an odd width of 401 gives a
        // center of 200.
        float horizontalCenter = (bounds.right - bounds.left) / 2;
        float verticalCenter = (bounds.bottom - bounds.top) / 2;

        // In a 400 by 400 bounds with inner radius 100, left is 250, right is 150 and pitchTop is
        // 150: the arrows sit half an inner radius from the center.
        int left = (int) (horizontalCenter + mInnerCircleRadius / 2);
        int right = (int) (horizontalCenter - mInnerCircleRadius / 2);
        int pitchTop = (int) (verticalCenter - mInnerCircleRadius / 2);
        int arrowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        int arrowWidth = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);

        int halfHeight = arrowHeight >> 1;
        int halfWidth = arrowWidth >> 1;
        int bendTop = (int) verticalCenter - halfHeight;
        int bendBottom = (int) verticalCenter + halfHeight;

        // With a 20 wide, 10 high arrow, plusBendRect is 240,195 to 260,205 and goes to the
        // right-pointing arrow, minusBendRect to the left-pointing one.
        Rect plusBendRect = new Rect(left - halfWidth, bendTop, left + halfWidth, bendBottom);
        Rect minusBendRect = new Rect(right - halfWidth, bendTop, right + halfWidth, bendBottom);
        // Width and height are swapped for the upward arrow, giving a 10 wide, 20 high box from
        // 195,140 to 205,160 in that example.
        Rect pitchRect = new Rect((int) horizontalCenter - halfHeight, pitchTop - halfWidth, (int) horizontalCenter + halfHeight, pitchTop + halfWidth);

        // we need to clear arrows drawable bounds chache
        mLeftBendDrawable.clearBoundsAndPath();
        // and reset the new arrows drawable bounds
        mLeftBendDrawable.setBounds(minusBendRect);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(plusBendRect);
        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(pitchRect);

        mClipCirclePath.reset();
        mClipCirclePath.moveTo(horizontalCenter, verticalCenter);
        mClipCirclePath.addCircle(horizontalCenter, verticalCenter, mJogRadius, Path.Direction.CW);

        // The plus gradient covers the right half and the minus gradient the left half, each full
        // height.
        Rect plusRect = new Rect((int) horizontalCenter, 0, (int) horizontalCenter * 2, bounds.height());
        Rect minusRect = new Rect(0, 0, (int) horizontalCenter, bounds.height());

        mGradientDrawablePlus.setBounds(plusRect);
        mGradientDrawableMinus.setBounds(minusRect);

        boolean hasArtwork = mHasArtwork;
        // The cursor layout depends on whether artwork is already loaded, so the current flag is
        // kept across resizes.
        computeInnerCirclePath(hasArtwork);

        // The hub dot is 2 percent of the height in radius; the pitch marker is half the inner
        // radius.
        mlittleCircleRadius = mBounds.height() * 0.02f;
        mPitchCircleRadius = mInnerCircleRadius / 2.0f;
    }

    /**
     * ObjectAnimator calls this through the "bendArrowAlpha" property, so the name and int
     * parameter must stay as they are.
     */
    @Override
    public void setBendArrowAlpha(int alpha) {
        // and change alpha to current bend effect arrow
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);

        invalidateSelf();
    }

    /**
     * Called by ObjectAnimator through the "pitchArrowAlpha" property, so it must stay public with
     * this name.
     */
    public void setPitchArrowAlpha(int alpha) {
        mTopPitchDrawable.setAlpha(alpha);

        invalidateSelf();
    }

    /**
     * set bend Effect
     *
     * @param bend bend value. Its sign selects which gradient is tinted
     */
    @Override
    public void setBendEffect(float bend) {
        // A bend of zero leaves both color filters as they were.
        super.setBendEffect(bend);

        // check bend is negatif
        if (bend < 0)
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        else if (bend > 0)
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);

        invalidateSelf();
    }

    /**
     * Performe a show hide arrows left and right.
     *
     * @param anim true perform an animation from 0 to 255. False perform an animation from 255 to 0.
     */
    @Override
    public void showHideBendArrows(boolean anim) {
        // A repeated request returns early so an ongoing fade is not restarted; showing animates
        // alpha 0 to 255, hiding 255 to 0.
        if (anim == mShowBendArrows)
            return;
        mShowBendArrows = anim;
        // use object animator to change alpha value of current bend arrow drawable
        ObjectAnimator.ofInt(this, "bendArrowAlpha", (anim) ? 0 : 255, (!anim) ? 0 : 255).start();
    }

    @Override
    public void showHidePitchArrow(boolean show) {
        super.showHidePitchArrow(show);

        // The superclass is told first on every call; the fade only starts when the requested
        // visibility differs from the last one.
        if (show == mShowPitchArrow)
            return;
        mShowPitchArrow = show;

        ObjectAnimator.ofInt(this, "pitchArrowAlpha", (show) ? 0 : 255, (!show) ? 0 : 255).start();
    }

    @Override
    public void setPitchMode(boolean active) {
        super.setPitchMode(active);

    }

    @Override
    public void setPlayerIdx(int idx) {
        super.setPlayerIdx(idx);

        // Both gradients take the darker player color at once, so either bend direction is tinted
        // before setBendEffect runs.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(idx, 0.5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(idx, 0.5f), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * These initializers run before the constructor body, which the constructor's setAlpha calls
     * depend on.
     */
    private ArrowDrawable mLeftBendDrawable = new ArrowDrawable(new Rect(),
            Color.WHITE, ArrowDrawable.Orientation.left);
    private ArrowDrawable mRightBendDrawable = new ArrowDrawable(new Rect(),
            Color.WHITE, ArrowDrawable.Orientation.right);

    private ArrowDrawable mTopPitchDrawable = new ArrowDrawable(new Rect(),
            Color.WHITE, ArrowDrawable.Orientation.top);
}
