/*
 * Draws a small jog wheel for one player deck. The background bitmap is a disc in the player
 * colour with a black outer ring, and the rotating image is the cover art cut into a circle with
 * grooves. onDrawCover then paints the per-frame overlays on top. onBoundsChange lays out the
 * arrows, the clip circle and the two half-width gradients, then rebuilds the inner circle path;
 * those paths and rects stay empty until it runs. Picasso loads the cover through
 * getCoverTransformation and getCoverTarget, and the target callbacks set mHasArtwork, which
 * decides how onDrawCover paints the inner circle. Arrow fades run through ObjectAnimator, which
 * calls the alpha setters by property name.
 */
package com.evlevan.crossdj.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

/**
 * Class responsible for Drawing the small jog wheel
 * Have 2 little arrows to display bend amount
 * and one little arrow to display pitch amount
 */

public final class SmallCoverJogDrawable extends AbstractJogDrawable {

    /* Current rotation of the jog, updated by rotateJog */
    private float mDegrees;
    /* Radius of the circle used in pitch Mode */
    private float mPitchCircleRadius;
    /* Rotation applied when drawing the pitch circle */
    private float mPitchRotationDegrees;
    /* Radius of the little center circle */
    private float mlittleCircleRadius;
    /* Position in pitchMode of the circle */
    private PointF mPositionPitch;

    /* Drawables for bend and pitch arrows */
    private ArrowDrawable mLeftBendDrawable, mRightBendDrawable;
    /**
     * Arrow above the centre that shows the pitch; faded by setPitchArrowAlpha.
     */
    private ArrowDrawable mTopPitchDrawable;

    /**
     * Bend gradients that fade white to transparent; Plus covers the right half and Minus the left
     * half. Both are tinted by a MULTIPLY colour filter in the darker player colour.
     */
    private Drawable mGradientDrawablePlus, mGradientDrawableMinus;
    /* Whether the bend arrows are shown */
    private boolean mShowBendArrows = false;
    /* Whether the pitch arrow is shown */
    private boolean mShowPitchArrow = false;
    /* Path used to Clip Canvas for drawing the bend */
    private Path mClipCirclePath;
    /* Borders */
    private float mInnerCircleBorderWidth;
    /*  Paint objects for circles*/
    private Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill paint for the small centre dot; it is translucent grey, set in the constructor.
     */
    private Paint mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /* Path object for the inner circle */
    private Path mInnerCirclePath = new Path();
    /* Cursor Rectangle object */
    private RectF mCursorRect = new RectF();
    /* Boolean to Check if the track has Artwork */
    private boolean mHasArtwork = false;

    /**
     * The arrows start with empty rects and alpha 0, so they stay invisible until onBoundsChange
     * sizes them and a show call fades them in. The inner border width is read from resources once
     * here.
     */
    public SmallCoverJogDrawable(Context context) {
        super(context);
        mClipCirclePath = new Path();
        mLeftBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.left);
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.right);
        mRightBendDrawable.setAlpha(0);

        mTopPitchDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.top);
        mTopPitchDrawable.setAlpha(0);

        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.WHITE, Color.TRANSPARENT});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.WHITE, Color.TRANSPARENT});

        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);

        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        mLittleCirclePaint.setColor(0xdf808080);
    }

    /*
     * Store the jog rotation so the cover overlay
     * is drawn at the same angle
     */
    @Override
    public void rotateJog(float degrees) {
        // The base class is updated first, then the angle is kept so onDrawCover can turn the
        // overlay with the jog.
        super.rotateJog(degrees);
        this.mDegrees = degrees;
    }

    @Override
    public void setPitchPosition(PointF pointF) {
        // Keeps the given object itself, not a copy; onDrawCover reads its x and y only in pitch
        // mode.
        mPositionPitch = pointF;
    }

    /**
     * Drawing order: the overlay that turns with the jog, then the pitch circle, then the fixed
     * arrows, and last the bend gradient clipped to the jog disc.
     */
    @Override
    public void onDrawCover(Canvas canvas) {
        // Each save is matched by a restore, so the jog rotation never reaches the arrows or the
        // gradients.
        if (mTrackIsLoaded) {
            /* Save Canvas before rotating it */
            canvas.save();
            // The centre is half the width and height from the canvas origin, not offset by
            // mBounds.left/top; bounds of 400x300 give (200, 150).
            final float centerX = (mBounds.right - mBounds.left) / 2f;
            final float centerY = (mBounds.bottom - mBounds.top) / 2f;
            /* Rotate Canvas */
            canvas.rotate(mDegrees, centerX, centerY);

            if (mHasArtwork) {
                // With artwork and outside pitch mode, a translucent cursor bar is drawn beside
                // the cover. Alpha goes back to 255 because this paint is shared with the border
                // and the pitch circle.
                if (!mIsInPitchMode){
                    mInnerCirclePaint.setColor(0xbf1e1e1e);
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    mInnerCirclePaint.setAlpha(191);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(255);
                }

                    /* Draw Border */
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                // The border stroke is 1.5 times the inner border width and sits on the inner
                // circle radius, in a brighter player colour.
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth * 1.5f);
                mInnerCirclePaint.setColor(ThemeUtils.getBrighterPlayerColor(mPlayerIdx, 0.4f));
                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);
            } else {
                // Without artwork the filled path also holds the cursor bar, because
                // computeInnerCirclePath(false) added it to the path.
                mInnerCirclePaint.setStyle(Paint.Style.FILL);
                mInnerCirclePaint.setColor(0xbf1e1e1e);
                canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);
            }

                /*Draw little circle at the center*/
            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);
            canvas.restore();
        }

            /*IF in pitch mode*/
        if (mIsInPitchMode) {
            // In pitch mode a translucent circle of half the inner radius is drawn at
            // mPositionPitch, rotated by mPitchRotationDegrees about the centre.
            canvas.save();
            final float centerX = (mBounds.right - mBounds.left) / 2f;
            final float centerY = (mBounds.bottom - mBounds.top) / 2f;
            canvas.rotate(mPitchRotationDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            mInnerCirclePaint.setAlpha(191);
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);
            canvas.restore();
        }
            /* Draw Arrows */
        if (mLeftBendDrawable != null) {
            // The arrows are drawn on the unrotated canvas, so they stay fixed while the jog
            // turns.
            mLeftBendDrawable.draw(canvas);
        }
        if (mRightBendDrawable != null) {
            mRightBendDrawable.draw(canvas);
        }

        if (mTopPitchDrawable != null) {
            mTopPitchDrawable.draw(canvas);
        }

        canvas.save();
        // Clipping to the jog circle trims the rectangular half-gradients to the disc.
        canvas.clipPath(mClipCirclePath);

            /* Draw Bend Effect */
        if (mBendEffectState > 0) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mBendEffectState < 0) {
            mGradientDrawableMinus.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The radii and mBounds used below are read only after the super call.
        super.onBoundsChange(bounds);

        final int boundsWidth = (bounds.right - bounds.left);
        final int boundsHeight = (bounds.bottom - bounds.top);

            /* Computing the Center */
        final int centerX = boundsWidth / 2;
        final int centerY = boundsHeight / 2;
        
        // The arrows sit half the inner radius from the centre; with centre 200 and inner radius
        // 80, left x is 160, right x is 240 and top y is centreY minus 40.
        final int arrowRightX = (int) (centerX + mInnerCircleRadius / 2);
        final int arrowLeftX = (int) (centerX - mInnerCircleRadius / 2);
        final int arrowTopY = (int) (centerY - mInnerCircleRadius / 2);

        final int arrowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        final int arrowWidth = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);

        // Halving by shift rounds down; an arrow width of 15 gives 7, so its rect is 14 wide.
        final int halfHeight = arrowHeight >> 1;
        final int halfWidth = arrowWidth >> 1;

            /* Creating Rectangle for the Bounds */
        final Rect rightArrowRect = new Rect(arrowRightX - halfWidth, centerY - halfHeight, arrowRightX + halfWidth, centerY + halfHeight);
        final Rect leftArrowRect = new Rect(arrowLeftX - halfWidth, centerY - halfHeight, arrowLeftX + halfWidth, centerY + halfHeight);
        // The top arrow points up, so width and height are swapped in its rect.
        final Rect topArrowRect = new Rect(centerX - halfHeight, arrowTopY - halfWidth, centerX + halfHeight, arrowTopY + halfWidth);

            /* Update Arrow Bounds */
        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(leftArrowRect);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(rightArrowRect);
        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(topArrowRect);

            /* Reset the Path for the bend and Adding circle to it*/
        mClipCirclePath.reset();
        mClipCirclePath.moveTo(centerX, centerY);
        mClipCirclePath.addCircle(centerX, centerY, mJogRadius, Path.Direction.CW);

            /* Creating the Bounds for the two Gradients drawables */
        final Rect gradientBoundsPlus = new Rect(centerX, 0, centerX + centerX, bounds.height());
        final Rect gradientBoundsMinus = new Rect(0, 0, centerX, bounds.height());

            /* Set Gradient bounds */
        mGradientDrawablePlus.setBounds(gradientBoundsPlus);
        mGradientDrawableMinus.setBounds(gradientBoundsMinus);

        // The path is rebuilt with the current artwork flag. The centre dot radius is 2% of the
        // height (300 gives 6), and the pitch circle is half the inner radius.
        computeInnerCirclePath(mHasArtwork);
        mlittleCircleRadius = mBounds.height() * 0.02f;
        mPitchCircleRadius = mInnerCircleRadius / 2f;
    }

    @Override
    public void setBendArrowAlpha(int alpha) {
        // ObjectAnimator calls this through the property name "bendArrowAlpha", so the method name
        // must stay in step; both bend arrows share one alpha.
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    public void setPitchArrowAlpha(int alpha) {
        // Must stay public for ObjectAnimator to find it by the name "pitchArrowAlpha".
        mTopPitchDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBendEffect(float bendEffect) {
        super.setBendEffect(bendEffect);
        // Only the gradient for the bend direction is re-tinted; zero changes no filter but still
        // redraws.
        if (bendEffect < 0) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, .5f), PorterDuff.Mode.MULTIPLY);
        } else if (bendEffect > 0) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, .5f), PorterDuff.Mode.MULTIPLY);
        }
        invalidateSelf();
    }

    @Override
    public void showHideBendArrows(boolean show) {
        // A repeated call with the same state returns early, so a running fade is not restarted;
        // showing animates 0 to 255 and hiding 255 to 0.
        if (show == mShowBendArrows) return;
        mShowBendArrows = show;

        final ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "bendArrowAlpha", show ? 0 : 255, !show  ? 0 : 255);
        alphaAnimator.start();
    }

    @Override
    public void showHidePitchArrow(boolean show) {
        // super runs before the same-state check, so the base class sees every call.
        super.showHidePitchArrow(show);
        if (show == mShowPitchArrow) return;
        mShowPitchArrow = show;

        final ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "pitchArrowAlpha", show ? 0 : 255, !show  ? 0 : 255);
        alphaAnimator.start();
    }

    @Override
    public void setPitchMode(boolean isInPitch) {
        super.setPitchMode(isInPitch);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // Both gradients are re-tinted, so the new player colour holds whichever direction bends
        // next.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, .5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, .5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean trackHasArtwork) {
        // The previous background is recycled before a full-size ARGB bitmap is built.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }
        Bitmap background = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            /* Computing Center */
        final float centerX = (mBounds.right - mBounds.left) * .5f;
        final float centerY = (mBounds.bottom - mBounds.top) * .5f;

            /* Draw player color*/
        paint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, mJogRadius, paint);

            /* Draw the border */
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        final float borderWidth = mContext.getResources().getDimension((R.dimen.jog_border_width));
        paint.setStrokeWidth(borderWidth);
        // The stroke is centred at radius plus half its width, so it lies wholly outside the
        // filled disc; a 4 px border covers radius to radius plus 4.
        canvas.drawCircle(centerX, centerY, mJogRadius + borderWidth * 0.5f, paint);
        return background;
    }

    /**
     * Turns the loaded cover into a circular bitmap of side min(width, height) with a faint
     * outline and grooves.
     */
    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            final int size = (int) Math.min(mBounds.width(), mBounds.height());

            // The offsets centre the crop: a 500x400 source with size 300 gives x=100 and y=50. A
            // smaller source gives negative offsets, and CLAMP then stretches its edge pixels.
            final int x = (source.getWidth() - size) / 2;
            final int y = (source.getHeight() - size) / 2;

            final Bitmap squaredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(squaredBitmap);
            final Paint paint = new Paint();
                /* Computing the Center */
            final float centerX = (mBounds.right - mBounds.left) * 0.5f;
            final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

                /* Creating Bitmap Shader with the Cover */
            BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            if (x != 0 || y != 0) {
                    /* Get position to draw the Image in the circle */
                final Matrix matrix = new Matrix();
                // Translating by (-x, -y) maps source pixel (x, y) to bitmap (0, 0), so the middle
                // square of the cover fills the circle.
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);
                /* Draw Circle with Cover */
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, paint);

            paint.setShader(null);

                /* Draw Border */
            final Paint borderPaint = new Paint();
            borderPaint.setColor(0x25000000);
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, borderPaint);
            createGrooves(canvas);
            // Picasso expects the source to be recycled when a transformation returns a new
            // bitmap.
            source.recycle();
            return squaredBitmap;
        }

        @Override
        public String key() {
            // Picasso uses this key to tell transformed results apart in its cache.
            return "SmallCoverTransform";
        }
    };

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, and a dropped
     * target would lose its callbacks.
     */
    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // On success the cover becomes the rotating image. The path is rebuilt without the
            // bar, since the bar then lives in mCursorRect.
            mHasArtwork = true;
            mRotatingImg = bitmap;
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // On failure both images are regenerated for the no-artwork look, and the bar goes
            // back into the filled path.
            mHasArtwork = false;
            mRotatingImg = generateRotatingImage(false);
            mBackgroundImg = generateBackgroundImage(false);
            computeInnerCirclePath(false);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    @Override
    public Transformation getCoverTransformation() {
        return mCoverTransformation;
    }

    @Override
    public Target getCoverTarget() {
        return mTarget;
    }

    /*
     * Create grooves needed
     */
    private void createGrooves(Canvas canvas) {
            /* Computing Center */
        final float centerX = (mBounds.right - mBounds.left) * .5f;
        final float centerY = (mBounds.bottom - mBounds.top) * .5f;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x251E1E1E);
        paint.setStyle(Paint.Style.STROKE);

            /* Retrieving Dimensions values from resources */
        final float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
        final float minorGrooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        final float spaceBetweenGroove = mContext.getResources().getDimension(R.dimen.space_between_groove);
        final float firstGrooveSize = mContext.getResources().getDimension(R.dimen.first_groove_size);

            /* Offset are used in order to create circles */
        float currentRadius = mInnerCircleRadius + firstGrooveSize;
        int count = 1;

            /* Draw First Thin Groove */
        paint.setStrokeWidth(firstGrooveSize);
        // The first groove's stroke is centred half its width past the inner radius, so it sits
        // just outside the cover circle.
        canvas.drawCircle(centerX, centerY, mInnerCircleRadius + firstGrooveSize / 2, paint);

            /* Draw all groves needed */
        while (currentRadius < mJogRadius) {
            if (count % 4 == 0) {
                paint.setStrokeWidth(bigGrooveSize);
            } else {
                paint.setStrokeWidth(minorGrooveSize);
            }
            canvas.drawCircle(centerX, centerY, currentRadius, paint);
            currentRadius += spaceBetweenGroove;
            count++;
        }
    }

    /*
     * Create the inner Circle without the cursor
     */
    private void createInnerCircleWithoutCursor(Canvas canvas) {
        // Fills a translucent dark circle of the inner radius at the centre.
        final Path dur = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xbf1e1e1e);
        final float centerX = (mBounds.right - mBounds.left) * .5f;
        final float centerY = (mBounds.bottom - mBounds.top) * .5f;
        dur.moveTo(centerX, centerY);
        dur.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        dur.close();
        canvas.drawPath(dur, paint);
        if (TextUtils.isEmpty(mArtworkUri)) {
            paint.setColor(0xbf1e1e1e);
        } else {
            paint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        }
    }

    /*
     * Compute the circle used by jog wheel
     */
    private void computeInnerCirclePath(boolean withArtwork) {
            /* Computing Center */
        final float centerX = (mBounds.right - mBounds.left) * .5f;
        final float centerY = (mBounds.bottom - mBounds.top) * .5f;

        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);

        // The half-height of the cursor bar is 3% of the bounds height; a height of 300 gives 9,
        // so the bar is 18 tall.
        final float height = mBounds.height() * .03f;
        final float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);

        // Without artwork the bar runs from the centre to the right edge minus half the border,
        // inside the same filled path. With artwork it starts at the circle's edge and stops a
        // full border short.
        if (!withArtwork) {
                /* Creating Cursor Rectange */
            RectF cursor = new RectF(centerX, centerY - height, mBounds.width() - borderWidth * 0.5f, centerY + height);
            mInnerCirclePath.addRect(cursor, Path.Direction.CW);
        } else {
                /* Creating the cursor Rect*/
            mCursorRect.set(centerX + mInnerCircleRadius, centerY - height, mBounds.width() - borderWidth, centerY + height);
        }
        mInnerCirclePath.close();
    }

    @Override
    protected int getCoverRequestedSize() {
        // The cover is requested at the inner circle's diameter, the size the transformation
        // fills.
        return (int) (mInnerCircleRadius * 2);
    }

    @Override
    protected Bitmap generateRotatingImage(boolean trackHasArtwork) {
        return null;
    }

    @Override
    public boolean shouldLoadCovers() {
        // This drawable always asks for covers to be loaded.
        return true;
    }
}
