/*
 * Draws a filled waveform of peak levels, either from raw bytes or from precomputed fractions.
 * Each point is one column of the width. Whichever array was handed in last through
 * preLoadPeakPoints is kept, and an AsyncTask turns it into one or two Paths off the UI thread.
 * onSizeChanged rebuilds the Paths whenever the view size changes, using the point count it
 * derives from the width. onPostExecute swaps the finished Paths in on the UI thread and
 * invalidates, and onDraw then fills them, optionally flipped horizontally or with a lighter inner
 * copy. Only one task is tracked at a time, and newer requests cancel it or wait for it.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.mvlib.R;

public class PeakView extends View {

    /**
     * Raw peak bytes, read as unsigned 0..255; when both arrays are set, this one is used in
     * preference to the float array.
     */
    private byte[] mPeakBytesArray = null;

    /**
     * Peak levels as fractions of the available height, one per drawn point.
     */
    private float[] currentFloatArray = null;

    /**
     * Shared by onDraw, setPeakColor and the smooth-peak setup, so changes to its colour or style
     * affect every later draw.
     */
    private Paint mPainter = new Paint();
    Path mPathUp = new Path();
    /**
     * Number of averaged columns that fit the width, derived in onSizeChanged; it stays 0 until
     * the first layout.
     */
    private int mNumPointsOnWidth = 0;
    Path mPathDown = new Path();
    private LoadPeakPointsTask mLoadPeakPointsTask;
    private boolean mMirroredPeak = true;
    private boolean mEnhancedPeak = false;
    private boolean isReverted = false;
    private boolean mSmoothPeak = false;

    public PeakView(Context context) {
        this(context, null);
    }

    public PeakView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeakView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PeakView, defStyle, 0);
        mMirroredPeak = typedArray.getBoolean(R.styleable.PeakView_mirroredPeak, mMirroredPeak);
        mEnhancedPeak = typedArray.getBoolean(R.styleable.PeakView_enhancedPeak, mEnhancedPeak);
        mSmoothPeak = typedArray.getBoolean(R.styleable.PeakView_smoothPeak, mSmoothPeak);
        typedArray.recycle();

        // Rounds stroke joins and caps, and CornerPathEffect softens each vertex with a radius of
        // 2 dp.
        if (mSmoothPeak) {
            mPainter.setStrokeJoin(Paint.Join.ROUND);
            mPainter.setStrokeCap(Paint.Cap.ROUND);
            float density = getResources().getDisplayMetrics().density;
            mPainter.setPathEffect(new CornerPathEffect(density * 2));
        }
    }

    @Override
    protected synchronized void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Stroke width is one density unit, and the same value sets the spacing between points.
        float widthDensity = getContext().getResources().getDisplayMetrics().density;
        mPainter.setStrokeWidth(widthDensity);

        // Smooth mode spaces points four density units apart. For example, width 1080 at density 3
        // gives 360 points, or 90 points in smooth mode.
        if (mSmoothPeak) {
            widthDensity *= 4;
            mNumPointsOnWidth = (int) (width / widthDensity);
        } else {
            mNumPointsOnWidth = (int) (width / widthDensity);
        }

        // Rebuilds for the new size only when data was already supplied; a task still running was
        // sized for the old dimensions, so it is cancelled first.
        if (mPeakBytesArray != null || currentFloatArray != null) {
            if (mLoadPeakPointsTask != null) {
                mLoadPeakPointsTask.cancel(false);
            }
            if (mPeakBytesArray != null) {
                mLoadPeakPointsTask = new LoadPeakPointsTask(mPeakBytesArray, mNumPointsOnWidth, widthDensity, height);
            } else if (currentFloatArray != null) {
                mLoadPeakPointsTask = new LoadPeakPointsTask(currentFloatArray, widthDensity, height);
            } else {
                return;
            }
            mLoadPeakPointsTask.execute();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if (isReverted) {
            // Mirrors the drawing left to right around the centre of the padded area.
            canvas.scale(-1, 1, (getWidth() - getPaddingRight() - getPaddingLeft()) * 0.5f, (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.5f); // PIVOT
        }
        canvas.drawPath(mPathUp, mPainter);
        if (mMirroredPeak) {
            canvas.drawPath(mPathDown, mPainter);
        }

        // Adds a second pass scaled to 30% of the height around the centre, in the peak colour
        // blended 30% toward white, so a lighter core sits inside the full shape; the original
        // colour is restored afterwards.
        if (mEnhancedPeak) {
            final float overlayRatio = 0.3f;
            final int colorPeak = mPainter.getColor();
            final int colorOverlay = ColorUtils.blendARGB(colorPeak, Color.WHITE, overlayRatio);
            mPainter.setColor(colorOverlay);
            canvas.save();
            canvas.scale(1, overlayRatio, (getWidth() - getPaddingRight() - getPaddingLeft()) * 0.5f, (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.5f); // PIVOT
            canvas.drawPath(mPathUp, mPainter);
            if (mMirroredPeak) {
                canvas.drawPath(mPathDown, mPainter);
            }
            mPainter.setColor(colorPeak);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Resets the stroke to hairline, with fill style and antialiasing, because the Paths are
     * closed back to the baseline and are meant to be filled.
     */
    public void setPeakColor(int peakColor) {
        //reset Paint
        mPainter.setColor(peakColor);
        mPainter.setStrokeWidth(0);
        mPainter.setAntiAlias(true);
        mPainter.setStyle(Paint.Style.FILL);
        invalidate();
    }

    /**
     * Cancelling first stops a pending task from putting the old Paths back after they have been
     * cleared.
     */
    public void resetPeak() {
        if (mLoadPeakPointsTask != null) {
            mLoadPeakPointsTask.cancel(false);
        }
        mPathUp.reset();
        if (mMirroredPeak) {
            mPathDown.reset();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here means no result is delivered to a view that has left the window.
        if (mLoadPeakPointsTask != null) {
            mLoadPeakPointsTask.cancel(false);
        }
    }

    public void setRevert(boolean isReverted) {
        this.isReverted = isReverted;
        invalidate();
    }

    /**
     * Builds the Paths on a background thread. Once cancel is called, onPostExecute is not run, so
     * a superseded result never replaces the current Paths.
     */
    private final class LoadPeakPointsTask extends AsyncTask<Void, Void, Path[]> {
        private byte[] mBytesPeakArray;
        private float[] floatPeakArray;

        private int mNumPointsOnWidth;
        private float mDensity;
        private int yOriginPath;
        private int currentHeight;
        /**
         * Set once the task has delivered its Paths or has been cancelled; preLoadPeakPoints reads
         * it to decide whether a non-cancelling request may start a new task.
         */
        private boolean mHasFinished = false;

        public LoadPeakPointsTask(byte[] bytesPeakArray,
                                  int numPointsOnWidth, float density, int height) {
            mBytesPeakArray = bytesPeakArray;
            mNumPointsOnWidth = numPointsOnWidth;
            mDensity = density;
            // Baseline is the vertical centre when mirrored, or the bottom edge otherwise; this
            // overload measures from the full height.
            yOriginPath = mMirroredPeak ? height >> 1 : height;
        }

        public LoadPeakPointsTask(float[] floatArray, float density, int height) {
            floatPeakArray = floatArray;
            // Float input draws one point per array entry, whatever the width; this overload
            // measures the baseline inside the vertical padding.
            mNumPointsOnWidth = floatArray.length;
            mDensity = density;
            currentHeight = height - getPaddingTop() - getPaddingBottom();
            yOriginPath = (mMirroredPeak ? currentHeight >> 1 : currentHeight);
        }

        public boolean hasFinished() {
            return mHasFinished;
        }

        @Override
        protected Path[] doInBackground(Void... voids) {
            if (mBytesPeakArray != null) {
                return workOnByteArray();
            } else if (floatPeakArray != null) {
                return workOnFloatArray();
            }
            return null;
        }

        private Path[] workOnFloatArray() {
            Path[] resultPaths = new Path[2];

            resultPaths[0] = new Path();
            resultPaths[0].setFillType(Path.FillType.EVEN_ODD);
            resultPaths[0].moveTo(0, yOriginPath);
            int nbPoints = floatPeakArray.length;

            if (mMirroredPeak) {
                resultPaths[1] = new Path();
                resultPaths[1].setFillType(Path.FillType.EVEN_ODD);
                resultPaths[1].moveTo(0, yOriginPath);

                // Each fraction is scaled to half the padded height, because the upper and lower
                // halves share the space.
                int halfHeight = currentHeight >> 1;

                for (int pos = 0; pos < nbPoints; pos++) {
                    if (isCancelled()) {
                        return resultPaths;
                    } else {
                        float xPos = pos * mDensity;
                        float yPos = (floatPeakArray[pos] * halfHeight);
                        // A floor of 1 px keeps silent stretches visible as a thin line.
                        if (yPos < 1) {
                            yPos = 1;
                        }
                        resultPaths[0].lineTo(xPos, yOriginPath - yPos);
                        resultPaths[1].lineTo(xPos, yOriginPath + yPos);
                    }
                }
                // Closes the outline back to the baseline at the last point so the fill stays
                // under the curve.
                resultPaths[0].lineTo((nbPoints - 1) * mDensity, yOriginPath);
                resultPaths[1].lineTo((nbPoints - 1) * mDensity, yOriginPath);
            } else {
                for (int pos = 0; pos < nbPoints; pos++) {
                    if (isCancelled()) {
                        return resultPaths;
                    } else {
                        float xPos = pos * mDensity;
                        float yPos = (floatPeakArray[pos] * currentHeight);
                        if (yPos < 1) {
                            yPos = 1;
                        }
                        resultPaths[0].lineTo(xPos, yOriginPath - yPos);
                    }
                }
                resultPaths[0].lineTo((nbPoints - 1) * mDensity, yOriginPath);
            }
            return resultPaths;
        }

        private Path[] workOnByteArray() {
            // Before the first layout the point count is 0, so there is nothing to size the Paths
            // against and null is returned; onPostExecute then ignores the result.
            if (mNumPointsOnWidth <= 0) {
                return null;
            }
            float resultArray[] = new float[mNumPointsOnWidth];
            int nbPoints = mBytesPeakArray.length;
            // Each output point averages this many input bytes. For example, 1000 bytes over 360
            // points gives ceil(2.78) = 3. Output entries that the loop does not reach stay 0 and
            // are drawn on the baseline.
            int nbPointsPerNewPoint = (int) Math.ceil(nbPoints / (double) mNumPointsOnWidth);
            Path[] resultPaths = new Path[2];
            resultPaths[0] = new Path();
            resultPaths[0].moveTo(0, yOriginPath);

            if (mMirroredPeak) {
                resultPaths[1] = new Path();
                resultPaths[1].moveTo(0, yOriginPath);
            }

            int posResult = 0;
            // The quotient is 0 only for an empty input; forcing 1 keeps the outer loop's step
            // from being 0.
            if (nbPointsPerNewPoint == 0) {
                nbPointsPerNewPoint = 1;
            }
            // Starting at 1 keeps the factor below finite and stops very quiet input from being
            // scaled up without limit.
            float max = 1;
            for (int pos = 0; pos < nbPoints; pos += nbPointsPerNewPoint) {
                if (isCancelled()) {
                    return resultPaths;
                }
                int value = 0;
                int nbPointAdded = 0;
                for (int posOld = 0; posOld < nbPointsPerNewPoint; posOld++) {
                    // The last group may be short, so the average divides by the bytes actually
                    // added.
                    if ((pos + posOld) >= nbPoints) break;
                    //peak values are stored as bytes, which java treats as signed,
                    //so & with 255 (binary 8*1) to read them as unsigned values
                    value += (0xFF & mBytesPeakArray[pos + posOld]);
                    nbPointAdded++;
                    if (isCancelled()) {
                        return resultPaths;
                    }
                }
                resultArray[posResult] = value / (float) nbPointAdded;
                max = Math.max(max, resultArray[posResult]);
                posResult++;
            }

            // Normalises so that the loudest point reaches the baseline distance. For example,
            // with max 200 and a baseline of 100, an average of 50 becomes 25 px.
            float factor = 1 / max;
            if (mMirroredPeak) {
                for (int pos = 0; pos < resultArray.length; pos++) {
                    if (isCancelled()) {
                        return resultPaths;
                    } else {
                        resultArray[pos] = resultArray[pos] * (yOriginPath * factor);
                        float xPos = pos * mDensity;
                        resultPaths[0].lineTo(xPos, yOriginPath - resultArray[pos]);
                        resultPaths[1].lineTo(xPos, yOriginPath + resultArray[pos]);
                    }
                }
                resultPaths[0].lineTo(mNumPointsOnWidth * mDensity, yOriginPath);
                resultPaths[1].lineTo(mNumPointsOnWidth * mDensity, yOriginPath);
            } else {
                for (int pos = 0; pos < resultArray.length; pos++) {
                    if (isCancelled()) {
                        return resultPaths;
                    } else {
                        resultArray[pos] = resultArray[pos] * (yOriginPath * factor);
                        float xPos = pos * mDensity;
                        resultPaths[0].lineTo(xPos, yOriginPath - resultArray[pos]);
                    }
                }
                resultPaths[0].lineTo(mNumPointsOnWidth * mDensity, yOriginPath);
            }

            return resultPaths;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mHasFinished = true;
        }

        @Override
        protected void onCancelled(Path[] paths) {
            super.onCancelled(paths);
            mHasFinished = true;
        }

        @Override
        protected void onPostExecute(Path[] paths) {
            super.onPostExecute(paths);
            // A null result means nothing was built, so the current Paths are kept.
            if (paths == null) {
                return;
            }
            mPathUp = paths[0];
            if (mMirroredPeak) {
                mPathDown = paths[1];
            }
            mHasFinished = true;
            invalidate();
        }
    }

    public synchronized void preLoadPeakPoints(byte[] bytesPeakArray, boolean cancelCurrent) {
        // The array is stored before the size check, so onSizeChanged can build it once the view
        // has been laid out.
        mPeakBytesArray = bytesPeakArray;
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // When cancelCurrent is false and a task is still running, the new array is only stored
        // and the running task is left to finish.
        if (mLoadPeakPointsTask != null) {
            if (cancelCurrent) {
                mLoadPeakPointsTask.cancel(false);
            } else if (!mLoadPeakPointsTask.hasFinished()) {
                return;
            }
        }

        float widthDensity = getResources().getDisplayMetrics().density;

        if (mSmoothPeak) {
            widthDensity *= 4;
        }

        // Uses the point count from the last onSizeChanged, so it depends on that having run at
        // the current width.
        mLoadPeakPointsTask = new LoadPeakPointsTask(mPeakBytesArray, mNumPointsOnWidth, widthDensity, getHeight());
        mLoadPeakPointsTask.execute();
    }

    public synchronized void preLoadPeakPoints(float[] floatArray, boolean cancelCurrent) {
        // Like the byte overload, the array is stored before the size check, so a later
        // onSizeChanged can build the paths.
        currentFloatArray = floatArray;

        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        if (mLoadPeakPointsTask != null) {
            if (cancelCurrent) {
                mLoadPeakPointsTask.cancel(false);
            } else if (!mLoadPeakPointsTask.hasFinished()) {
                return;
            }
        }

        float widthDensity = getResources().getDisplayMetrics().density;

        if (mSmoothPeak) {
            widthDensity *= 4;
        }

        mLoadPeakPointsTask = new LoadPeakPointsTask(floatArray, widthDensity, getHeight());
        mLoadPeakPointsTask.execute();
    }
}
