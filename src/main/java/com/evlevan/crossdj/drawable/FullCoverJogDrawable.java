/*
 * Draws a jog wheel whose whole face is the track cover, loaded through Picasso with the
 * transformation and target held in this class. The transformation crops the cover to a centred
 * square, paints it as a disc of jog radius and rings it with grooves; the target then stores the
 * bitmap and rebuilds the inner-circle path. onBoundsChange lays out the arrows, clip circle,
 * gradient halves and inner path, which onDrawCover then paints each frame. The arrows fade
 * through ObjectAnimator property names that resolve to the setBendArrowAlpha and
 * setPitchArrowAlpha setters.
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

/**
 * Jog drawable that leaves the rotating and background images to cover loading: both generators
 * return null, and only a loaded cover fills the rotating image.
 */
public final class FullCoverJogDrawable extends AbstractJogDrawable
{

    /**
     * Last angle passed to rotateJog; onDrawCover turns the inner disc, cursor and centre dot by
     * it around the centre.
     */
    private float mDegrees;
    private float mPitchRotationDegrees;

    /**
     * Shared by several fills and strokes, so each use sets style and colour first and puts alpha
     * back to 255 afterwards.
     */
    private Paint mInnerCirclePaint;
    private Paint mLittleCirclePaint;
    /**
     * Built by computeInnerCirclePath; without artwork it also holds the cursor bar, so one fill
     * draws both.
     */
    private Path mInnerCirclePath;
    /**
     * Only written when artwork is present; then it is drawn separately over the coloured ring.
     */
    private RectF mCursorRect;
    private float mInnerCircleBorderWidth;
    /**
     * Set by setPitchPosition; onDrawCover reads its x and y in pitch mode, so it must be set
     * before pitch mode is drawn.
     */
    private PointF mPositionPitch;
    /**
     * Centre dot radius, 2% of the bounds height.
     */
    private float mlittleCircleRadius;
    private float mPitchCircleRadius;
	

    /**
     * True after a cover loads, false after a failure; it chooses between the in-path bar and the
     * separate cursor.
     */
    private boolean mHasArtwork;

    /**
     * Arrows start with empty bounds and are placed in onBoundsChange; the constructor zeroes
     * their alpha so they stay invisible until shown.
     */
    private ArrowDrawable mLeftBendDrawable = new ArrowDrawable(new Rect(), -1, ArrowDrawable.Orientation.left);
    private ArrowDrawable mRightBendDrawable = new ArrowDrawable(new Rect(), -1, ArrowDrawable.Orientation.right);
    private ArrowDrawable mTopPitchDrawable = new ArrowDrawable(new Rect(), -1, ArrowDrawable.Orientation.top);

    /**
     * Plus fades from white at the right edge to transparent, minus from white at the left edge;
     * both are tinted by a MULTIPLY colour filter.
     */
    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;
    /**
     * Last requested visibility, compared so a repeated request does not restart the fade.
     */
    private boolean mShowBendArrows;
    private boolean mShowPitchArrow;

    /**
     * Circle of jog radius around the centre, rebuilt on each bounds change, that limits the bend
     * gradients to the wheel.
     */
    private Path mClipCirclePath;

    public FullCoverJogDrawable(Context context) {
        super(context);

        mShowBendArrows = false;
        mShowPitchArrow = false;
        mClipCirclePath = new Path();
        mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerCirclePath = new Path();
        mCursorRect = new RectF();
        // Hidden at start, matching both show flags being false.
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable.setAlpha(0);
        mTopPitchDrawable.setAlpha(0);
        mHasArtwork = false;
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0xFFFFFFFF, Color.TRANSPARENT});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFFFFF, Color.TRANSPARENT});
        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);

        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        mLittleCirclePaint.setColor(0xbf808080);
    }

    @Override
    public void rotateJog(float degree) {
        super.rotateJog(degree);
        // Kept after the base call so cover overlays turn with the wheel.
        mDegrees = degree;
    }

    @Override
    public void setPitchPosition(PointF position) {
        mPositionPitch = position;
    }

    @Override
    public void onDrawCover(Canvas canvas) {
        // Disc, cursor and centre dot only appear while a track is loaded; pitch circle and arrows
        // are drawn regardless.
        if (mTrackIsLoaded) {

            //drawing inner filled border circle
            canvas.save();

            // Centre is half the width and height, e.g. bounds 0,0,400,400 give 200,200.
            float centerX = (mBounds.right - mBounds.left) / 2.0f;
            float centerY = (mBounds.bottom - mBounds.top) / 2.0f;
            canvas.rotate(mDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            // 0xbf alpha leaves the disc partly see-through.
            canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);

            //drawing inner circle border and cursor when an artwork is shown
            if (mHasArtwork) {

                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth);
                mInnerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);
                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    // 191 equals the 0xbf alpha of the fill colours, so the cursor shares their
                    // translucency.
                    mInnerCirclePaint.setAlpha(191);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(255);
                }
            }


            // Drawn last inside the rotation so the dot sits on top of the disc.
            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);

            canvas.restore();
        }

        // A translucent dot of half the inner radius marks the pitch position, rotated by
        // mPitchRotationDegrees about the centre.
        if (mIsInPitchMode) {
            canvas.save();

            float centerX = (mBounds.right - mBounds.left) / 2.0f;
            float centerY = (mBounds.bottom - mBounds.top) / 2.0f;
            canvas.rotate(mPitchRotationDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            mInnerCirclePaint.setAlpha(191);
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);

            canvas.restore();
        }

        //drawing bend drawable
        if (mLeftBendDrawable != null)
            mLeftBendDrawable.draw(canvas);

        if (mRightBendDrawable != null)
            mRightBendDrawable.draw(canvas);

        //drawing pitch drawable
        if (mTopPitchDrawable != null)
            mTopPitchDrawable.draw(canvas);



        // Clipping to the wheel, then the sign of mBendEffectState picks the right (positive) or
        // left (negative) gradient; zero draws neither.
        canvas.save();
        canvas.clipPath(mClipCirclePath);

        if (mBendEffectState > 0) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mBendEffectState < 0) {
            mGradientDrawableMinus.draw(canvas);
        }
        canvas.restore();

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Runs first; the layout below reads mBounds, mInnerCircleRadius and mJogRadius from the
        // base class.
        super.onBoundsChange(bounds);
        // Half sizes, i.e. the centre. With 400x400 bounds and inner radius 100, the right arrow
        // centres at x 250, the left at 150 and the pitch arrow at y 150.
        int width = (bounds.right - bounds.left) / 2;
        int height = (bounds.bottom - bounds.top) / 2;

        int bendArrowRightOffSet = (int) (width + (mInnerCircleRadius / 2f));
        int bendArrowLeftOffSet = (int) (width - (mInnerCircleRadius / 2f));
        int pitchArrowUpperOffSet = (int) (height - (mInnerCircleRadius / 2f));


        int bendArrowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        int bendArrowWidth = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);

        // Rects are centred on the offsets using half sizes via >>1; a 20x10 arrow at x 250 spans
        // 240..260 by 195..205.
        Rect bendRightRectBounds = new Rect(bendArrowRightOffSet - (bendArrowWidth >> 1), height - (bendArrowHeight >> 1), bendArrowRightOffSet + (bendArrowWidth >> 1), height + (bendArrowHeight >> 1));
        Rect bendLeftRectBounds = new Rect(bendArrowLeftOffSet - (bendArrowWidth >> 1), height - (bendArrowHeight >> 1), bendArrowLeftOffSet + (bendArrowWidth >> 1), height + (bendArrowHeight >> 1));

        // the pitch arrow reuses the bend arrow size, rotated a quarter turn
        Rect pitchTopRectBounds = new Rect(width - (bendArrowHeight >> 1), pitchArrowUpperOffSet - (bendArrowWidth >> 1), width + (bendArrowHeight >> 1), pitchArrowUpperOffSet + (bendArrowWidth >> 1));

        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(bendLeftRectBounds);

        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(bendRightRectBounds);

        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(pitchTopRectBounds);


        mClipCirclePath.reset();
        mClipCirclePath.moveTo(width, height);
        mClipCirclePath.addCircle(width, height, mJogRadius, Path.Direction.CW);

        // Plus covers the right half and minus the left, e.g. 200..400 and 0..200 for a 400-wide
        // wheel.
        Rect plusRect = new Rect(width, 0, width * 2, bounds.height());
        Rect minusRect = new Rect(0, 0, width, bounds.height());

        mGradientDrawablePlus.setBounds(plusRect);
        mGradientDrawableMinus.setBounds(minusRect);

        // The centre may have moved, so the path is rebuilt for the current artwork state.
        computeInnerCirclePath(mHasArtwork);

        mlittleCircleRadius = mBounds.height() * .02f;
		// Pitch dot radius is half the inner circle radius.
		mPitchCircleRadius = mInnerCircleRadius/2;
    }

    /**
     * set alpha
     * @param alpha alpha value
     */
    @Override
    public void setBendArrowAlpha(int alpha) {
        // Target of the "bendArrowAlpha" animator; both side arrows always share one alpha.
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * set pitch arrow alpha
     * @param alpha alpha  value
     */
    public void setPitchArrowAlpha(int alpha) {
        // Public so the "pitchArrowAlpha" animator can find it by name.
        mTopPitchDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBendEffect(float effect) {
        super.setBendEffect(effect);
        // Only the half matching the sign is re-tinted with the player colour darkened by .5; zero
        // tints nothing but still invalidates.
        if (effect < 0) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, .5f), PorterDuff.Mode.MULTIPLY);
        } else if (effect > 0) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, .5f), PorterDuff.Mode.MULTIPLY);
        }
        invalidateSelf();
    }

    @Override
    public void showHideBendArrows(boolean visible) {
        // Equal requests return early; otherwise the arrows fade 0 to 255 when shown or 255 to 0
        // when hidden.
        if (visible == mShowBendArrows) {
            return;
        } else {
            mShowBendArrows = visible;

            ObjectAnimator animator = ObjectAnimator.ofInt(this, "bendArrowAlpha",
                    (mShowBendArrows ? 0 : 255),
                    (mShowBendArrows ? 255 : 0));

            animator.start();
        }
    }

    @Override
    public void showHidePitchArrow(boolean visible) {
        // The base call comes before the early return, so the base class sees every request.
        super.showHidePitchArrow(visible);
        if (visible == mShowPitchArrow) {
            return;
        } else {
            mShowPitchArrow = visible;

            ObjectAnimator animator = ObjectAnimator.ofInt(this, "pitchArrowAlpha",
                    (mShowPitchArrow ? 0 : 255),
                    (mShowPitchArrow ? 255 : 0));

            animator.start();
        }
    }

    @Override
    public void setPitchMode(boolean inPitchMode) {
        super.setPitchMode(inPitchMode);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // Both halves are tinted when the player changes so the colour is right before any bend.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, .5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, .5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public Transformation getCoverTransformation() {
        return mCoverTransformation;
    }

    @Override
    public Target getCoverTarget() {
        // Picasso keeps targets weakly, so holding this one in a field keeps it reachable until
        // the load ends.
        return mTarget;
    }

    @Override
    protected Bitmap generateRotatingImage(boolean shouldGenerateArtwork) {
        // No generated artwork here; after a failed load the rotating image is set to this null.
        return null;
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean shouldGenerateArtwork) {
        return null;
    }

    /**
     * Draws a first ring at the inner radius, then rings every spaceBetweenCircle out to the jog
     * radius; rings 4, 8, 12 and so on use the big groove width.
     */
    private void createGrooves(Canvas canvas) {
        final float centerX = (mBounds.right - mBounds.left) * 0.5f;
        final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;


        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x251E1E1E);
        paint.setStyle(Paint.Style.STROKE);
        float bigGroove = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float minorGroove = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float spaceBetweenCircle = mContext.getResources().getDimension(R.dimen.space_between_groove);
        float firstGrooveSize = mContext.getResources().getDimension(R.dimen.first_groove_size);
        int iGroove = 1;

        float radiusGrooving = mInnerCircleRadius + firstGrooveSize;
        paint.setStrokeWidth(firstGrooveSize);
        canvas.drawCircle(centerX, centerY, mInnerCircleRadius, paint);

        while (radiusGrooving < mJogRadius) {
            if (iGroove % 4 == 0) {
                paint.setStrokeWidth(bigGroove);
            } else {
                paint.setStrokeWidth(minorGroove);
            }
            canvas.drawCircle(centerX, centerY, radiusGrooving, paint);
            radiusGrooving += spaceBetweenCircle;
            iGroove++;
        }
    }


    /**
     * Fills the inner disc with the translucent dark colour using a fresh path and paint.
     */
    private void createInnerCircleWithoutCursor(Canvas canvas) {
        Path innerCircleWithoutCursor = new Path();
        Paint paintInnerCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInnerCircle.setStyle(Paint.Style.FILL);
        paintInnerCircle.setColor(0xbf1e1e1e);

        final float centerX = (mBounds.right - mBounds.left) * 0.5f;
        final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        innerCircleWithoutCursor.moveTo(centerX, centerY);
        innerCircleWithoutCursor.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        innerCircleWithoutCursor.close();
        canvas.drawPath(innerCircleWithoutCursor, paintInnerCircle);

        if (TextUtils.isEmpty(mArtworkUri)) {
            paintInnerCircle.setColor(0xbf1e1e1e);
        } else {
            paintInnerCircle.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        }
    }

    /**
     * Rebuilds the inner disc. Without the cursor flag, a bar from the centre to the right edge is
     * added to the same path; with it, the bar goes into mCursorRect from the disc edge to the
     * border instead.
     */
    private void computeInnerCirclePath(boolean drawCursor) {
        final float centerX = (mBounds.right - mBounds.left) * 0.5f;
        final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);

        // Bar half-height is 3% of bounds height, e.g. 12 px for 400, making the bar 24 px tall.
        float cursorHeight = mBounds.height() * 0.03f;
        float border = mContext.getResources().getDimension(R.dimen.jog_border_width);

        if (!drawCursor) {
            RectF rect = new RectF(centerX, centerY - cursorHeight, mBounds.width() - (border * 0.5f), centerY + cursorHeight);
            mInnerCirclePath.addRect(rect, Path.Direction.CW);
        } else {
            mCursorRect.set(centerX + mInnerCircleRadius, centerY - cursorHeight, mBounds.width() - border, centerY + cursorHeight);
        }
        mInnerCirclePath.close();
    }

    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {

            // Crops to a centred square, e.g. 300x200 gives diameter 200 and offsetX 50, applied
            // by shifting the shader.
            int diameter = Math.min(source.getWidth(), source.getHeight());
            int offsetX = (source.getWidth() - diameter) / 2;
            int offsetY = (source.getHeight() - diameter) / 2;

            Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);


            // clip to artwork circle
            final Paint artworkPaint = new Paint();
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            if (offsetX != 0 || offsetY != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-offsetX, -offsetY);
                shader.setLocalMatrix(matrix);
            }
            artworkPaint.setShader(shader);
            artworkPaint.setAntiAlias(true);
            final float centerX = (mBounds.right - mBounds.left) * 0.5f;
            final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
            // The disc is centred on the drawable centre with the jog radius, not on the bitmap's
            // own size.
            canvas.drawCircle(centerX, centerY, mJogRadius, artworkPaint);
            artworkPaint.setShader(null);

            Paint paint = new Paint();

            // Grooves start at the inner radius, every fourth in the big width, in faint black
            // stroke.
            paint.setColor(0x25000000);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, paint);
            int iGroove = 1;

            float bigGroove = mContext.getResources().getDimension(R.dimen.big_groove_size);
            float minorGroove = mContext.getResources().getDimension(R.dimen.minor_groove_size);
            float spaceBetweenCircle = mContext.getResources().getDimension(R.dimen.space_between_groove);

            float radiusGrooving = mInnerCircleRadius;
            while (radiusGrooving < mJogRadius) {
                if (iGroove % 4 == 0) {
                    paint.setStrokeWidth(bigGroove);
                } else {
                    paint.setStrokeWidth(minorGroove);
                }
                canvas.drawCircle(centerX, centerY, radiusGrooving, paint);
                radiusGrooving += spaceBetweenCircle;
                iGroove++;
            }

            // Picasso requires the source to be recycled when a transformation returns a new
            // bitmap.
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            // Picasso uses this key to tell transformed results apart in its cache.
            return "FullCoverTransform";
        }
    };

    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Marks artwork present, stores the bitmap as the rotating image and moves the cursor
            // into mCursorRect.
            mHasArtwork = true;
            mRotatingImg = bitmap;
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Resets to the no-artwork state, with the bar drawn inside the inner path.
            mHasArtwork = false;
            mRotatingImg = generateRotatingImage(mHasArtwork);
            mBackgroundImg = generateBackgroundImage(mHasArtwork);
            computeInnerCirclePath(false);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    @Override
    public boolean shouldLoadCovers() {
        // Always requests covers, since this wheel relies on artwork for its face.
        return true;
    }
}
