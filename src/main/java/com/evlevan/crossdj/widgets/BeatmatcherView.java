/*
 * Draws a scrolling waveform for one player deck, with the play cursor fixed at the horizontal
 * centre, plus a beat grid, a loop region, a cue mark and numbered locators. Envelope and peak
 * byte arrays come in through peakChangedListener and are scaled to pixel heights.
 * AsyncImageBuilder tasks, queued on one background thread, render them into up to four bitmap
 * tiles; each tile is one view width wide at 5 ms per pixel. Each position update keeps the tile
 * holding the current time and the tiles just after and just before it, and clears the fourth
 * slot. Player callbacks may arrive off the main thread, so the point arrays and tile slots are
 * guarded by imageLock and redraws are sent to the UI thread. Native listeners are registered
 * between modeHasChanged and modeWillChange, and only once setPlayerIdx has given a non-negative
 * index.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BeatmatcherView extends View implements MixMediaLoader.Listener, MixSession.ModeListener {

    private int mHeight;
    private int mWidth;
    /**
     * numPoints is set to the view width in pixels; it is both the width of each tile and the
     * number of 5 ms samples each tile covers.
     */
    int numPoints, currentImage = 0;
    private Paint enveloppePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint peakPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cursorPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint beatgridPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean isInverted = false;
    float maxDisplayableDuration;

    boolean isLoopActive = false;
    /**
     * A value of -1 means no deck is assigned; modeWillChange and modeHasChanged do nothing until
     * setPlayerIdx stores an index of zero or more.
     */
    private int mPlayerIdx = -1;

    /**
     * Horizontal draw scale, the inverse of the playback pitch, applied around the cursor in
     * onDraw.
     */
    private float pitchFactor = 1;

    /**
     * Multiplied into every stored point when drawing, so the largest byte seen maps to the full
     * height; generate*Points only ever lowers it with Math.min.
     */
    float maxFactor = 1;

    float startLoopPositionMs = 0, endLoopPositionMs = 0;
    double currentPositionMs = 0;
    /**
     * onDraw draws the cue only when this is above zero, so the initial -1 hides it.
     */
    float cuePositionMs = -1;

    private double masterBeatOffsetMs = 0;
    /**
     * The default of 1 ms keeps the beat divisions finite until a positive bpm arrives.
     */
    private double beatLengthMs = 1;
    /**
     * The keys of locatorPositions index this list directly in onDraw, so locator numbers must
     * stay within 0 to 7.
     */
    private ArrayList<LocatorDrawable> locatorDrawables = new ArrayList<LocatorDrawable>(8);
    private float sizeCueFlag;

    /**
     * Slot indices wrap with & (NUM_IMAGES - 1), which needs a power of two; for example (3 + 1) &
     * 3 gives 0.
     */
    private static final int NUM_IMAGES = 4;
    private static final int NUM_POW_IMAGES = 2;

    private static final int NO_IMAGE = -1;

    /**
     * Locator number to position in ms; it is written only on the main thread, and onDraw reads it
     * there.
     */
    private Map<Integer, Float> locatorPositions = new HashMap<Integer, Float>();

    /**
     * One entry per 5 ms of audio (one pixel), already multiplied by the view height; null until
     * data arrives or after resetPeak.
     */
    float[] enveloppePoints = null;
    float[] peakPoints = null;
    float[] vertices = null;
    /**
     * Each slot holds either a finished tile or the builder still rendering it; onPostExecute
     * moves a result from the builder array into this one.
     */
    WaveFormDrawable[] waveformImages = new WaveFormDrawable[NUM_IMAGES];
    AsyncImageBuilder[] asyncImagesBuilder = new AsyncImageBuilder[NUM_IMAGES];
    private float totalSongDurationMs = 0;
    final Object imageLock = new Object();

    /**
     * With a single thread, tiles render one at a time in the order they are queued. Because
     * doInBackground holds imageLock, a render also blocks main-thread position updates until it
     * ends.
     */
    ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    public BeatmatcherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Stroke widths and the cue flag are given in dp and multiplied by density, so 2 dp is 4
        // px on a density-2 screen.
        float density = context.getResources().getDisplayMetrics().density;

        cursorPainter.setColor(Color.WHITE);
        cursorPainter.setStrokeWidth(2f * density);
        sizeCueFlag = 5f * density;

        for (int i = 0; i < 8; i++) {
            // Locators are built with labels 1 to 8 but are stored at indices 0 to 7.
            locatorDrawables.add(new LocatorDrawable(density, i + 1));
        }

        beatgridPainter.setColor(Color.WHITE);
        beatgridPainter.setStyle(Paint.Style.STROKE);
        beatgridPainter.setStrokeWidth(2f * density);

        enveloppePainter.setStyle(Paint.Style.FILL_AND_STROKE);
        peakPainter.setStyle(Paint.Style.FILL);
    }

    public BeatmatcherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatmatcherView(Context context) {
        this(context, null);
    }

    /**
     * Both paths use the deck colour, with the envelope at alpha 100 of 255 so the solid peak
     * shape stands out over it. Taking the lock means colours change only between tile renders.
     */
    public void setPeakColor(int color) {
        synchronized (imageLock) {
            enveloppePainter.setColor(color);
            peakPainter.setColor(color);
            enveloppePainter.setAlpha(100);
        }
    }

    /**
     * Builders copy this flag when they are created, so tiles that already exist keep their old
     * orientation until they are rebuilt.
     */
    public void setInversion(boolean isInverted) {
        this.isInverted = isInverted;
    }

    /**
     * With both arrays null, tile building stops and onDraw shows only the cursor line.
     */
    public void resetPeak() {
        clearWaveformImagesAndAsyncTasks();

        synchronized (imageLock) {
            enveloppePoints = null;
            peakPoints = null;
        }
        sendInvalidateOnUIThread();
    }

    private void clearWaveformImagesAndAsyncTasks() {
        synchronized (imageLock) {
            for (int i = 0; i < NUM_IMAGES; ++i) {
                waveformImages[i] = null;
                if (asyncImagesBuilder[i] != null) {
                    // cancel(false) lets a running render finish. Its result is then dropped in
                    // onPostExecute because the slot no longer refers to that builder.
                    asyncImagesBuilder[i].cancel(false);
                    asyncImagesBuilder[i] = null;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fills the envelope points from {@code list}, each value scaled by the
     * view height.
     *
     * @param list the raw values to scale
     */
    public void generateEnveloppePoints(byte[] list) {
        // Before the first layout mHeight is 0, so points are scaled by 256; onSizeChanged later
        // rescales them by h / 256 when the old height was 0.
        int height = mHeight != 0 ? mHeight : 256;
        synchronized (imageLock) {
            try {
                enveloppePoints = new float[list.length];
                // Starting at 1 keeps 1.0f / maxPointValue finite when every byte is zero.
                int maxPointValue = 1;
                for (int i = 0; i < list.length; i++) {
                    // Masking reads each byte as unsigned 0 to 255; for example, byte -56 becomes
                    // 200.
                    int pointValue = (list[i] & 0xFF);
                    maxPointValue = Math.max(pointValue, maxPointValue);
                    enveloppePoints[i] = pointValue * height;
                }
                // Example: at height 80 with a largest byte of 200, maxFactor becomes at most
                // 0.005, so a byte of 100 is stored as 8000 and drawn at 8000 * 0.005 = 40 px,
                // half the view.
                maxFactor = Math.min(maxFactor, 1.0f / maxPointValue);
                // Resetting to 0 makes the next position update lay the tiles out again from the
                // reported time.
                currentPositionMs = 0;
            } catch (Throwable e) {
                // Any failure, such as an allocation error, leaves the envelope null, which blocks
                // tile building and makes onDraw show only the cursor.
                enveloppePoints = null;
            }
        }
    }

    public void generatePeakPoints(byte[] list) {
        // Same scaling as the envelope, but without resetting the playback position.
        int height = mHeight != 0 ? mHeight : 256;
        synchronized (imageLock) {
            try {
                peakPoints = new float[list.length];
                int maxPointValue = 1;
                for (int i = 0; i < list.length; i++) {
                    int pointValue = (list[i] & 0xFF);
                    maxPointValue = Math.max(pointValue, maxPointValue);
                    peakPoints[i] = pointValue * height;
                }
                maxFactor = Math.min(maxFactor, 1.0f / maxPointValue);
            } catch (Throwable e) {
                peakPoints = null;
            }
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Heights above twice the top bar height are ignored
        if (h > (float) 2 * getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height)) {
            return;
        }

        // The width sets both the tile width in pixels and the cursor position at half of it.
        numPoints = w;
        mHeight = h;
        mWidth = w;

        for (int i = 0; i < locatorDrawables.size(); i++) {
            // Locator glyphs are resized to the new height and to the current orientation.
            locatorDrawables.get(i).computeSize(h, isInverted);
        }

        if (peakPoints == null || enveloppePoints == null) {
            return;
        }

        // Stored points include the height they were generated with, so multiplying by h / oldh
        // keeps them in step. For example, 256 to 128 halves every point; an old height of 0 maps
        // to the 256 default used before layout.
        float YFactorTransfo = (float) h / (float) (oldh == 0 ? 256 : oldh);
        synchronized (imageLock) {
            for (int i = 0; i < peakPoints.length && i < enveloppePoints.length; ++i) {
                peakPoints[i] *= YFactorTransfo;
                enveloppePoints[i] *= YFactorTransfo;
            }

            // Tiles drawn at the old size are discarded and rebuilt around the current position.
            clearWaveformImagesAndAsyncTasks();

            if (h > 0 && w > 0) {
                updateWaveformPosition(currentPositionMs);
            }
        }
    }

    /**
     * A pitch of 0 is treated as normal speed. A pitch of 1.25 gives a factor of 0.8, narrowing
     * the waveform to 80% around the cursor. Only a redraw is needed because the scale is applied
     * at draw time.
     */
    public void pitchListener(double pitch) {
        if (pitch == 0) {
            pitchFactor = 1;
        } else {
            pitchFactor = 1f / (float) pitch;
        }
        sendInvalidateOnUIThread();
    }

    public void updateWaves(double positionMs) {
        synchronized (imageLock) {
            updateWaveformPosition(positionMs);
        }
    }

    /**
     * All three callers already hold imageLock, which this method relies on while it reads and
     * writes the slot arrays.
     */
    private void updateWaveformPosition(double positionMs) {
        if (peakPoints == null || enveloppePoints == null) {
            return;
        }

        if (positionMs < 0) {
            positionMs = 0;
        }
        currentPositionMs = positionMs;
        // Returns the slot whose finished tile or pending builder covers this time, or NO_IMAGE
        // after a seek outside every tile.
        int _currentImage = getCurrentImageIndexForCurrentTime(positionMs);

        int viewWidth = numPoints;
        // Default time span of one tile; for example, a 400 px view gives 2000 ms.
        double imageLen = viewWidth * 5; // one pixel covers 5 ms

        // Set only on a seek. The neighbouring tiles then belong to the old position, so the next
        // and previous slots are discarded and rebuilt below.
        boolean doNextImage = false;

        double currentImageStartTime = 0;
        double currentImageEndTime = imageLen;

        // After a seek, slot 0 is rebuilt with a tile that starts exactly at the new position.
        if (_currentImage == NO_IMAGE) {
            _currentImage = 0;

            int beatIdx = extractBeatIndexForTime(positionMs);

            waveformImages[_currentImage] = null;
            if (asyncImagesBuilder[_currentImage] != null) {
                asyncImagesBuilder[_currentImage].cancel(false);
                asyncImagesBuilder[_currentImage] = null;
            }

            asyncImagesBuilder[_currentImage] = new AsyncImageBuilder(_currentImage, false, beatIdx, beatLengthMs, positionMs, viewWidth, mHeight, isInverted);
            asyncImagesBuilder[_currentImage].executeOnExecutor(mSingleThreadExecutor);
            doNextImage = true;

            currentImageStartTime = asyncImagesBuilder[_currentImage].getStartTime();
            currentImageEndTime = asyncImagesBuilder[_currentImage].getEndTime();
        } else {
            WaveFormDrawable wdrawable = waveformImages[_currentImage];
            if (wdrawable != null) {
                // Pixels of the tile lying left of the cursor; for example, 500 ms past the tile
                // start gives 100, and WaveFormDrawable.draw places the bitmap at width / 2 - 100.
                int position = (int) Math.floor((positionMs - wdrawable.getStartTime()) * 0.2);
                wdrawable.setCurrentPosition(position);

                currentImageStartTime = wdrawable.getStartTime();
                currentImageEndTime = wdrawable.getEndTime();
            } else {

                AsyncImageBuilder asyncImageBuilder = asyncImagesBuilder[_currentImage];
                if (asyncImageBuilder == null) {

                    int beatIdx = extractBeatIndexForTime(positionMs);

                    asyncImagesBuilder[_currentImage] = new AsyncImageBuilder(_currentImage, false, beatIdx, beatLengthMs, positionMs, viewWidth, mHeight, isInverted);
                    asyncImagesBuilder[_currentImage].executeOnExecutor(mSingleThreadExecutor);
                } else {
                    // The tile is still rendering, so its planned time range is used to position
                    // the neighbours.
                    currentImageStartTime = asyncImageBuilder.getStartTime();
                    currentImageEndTime = asyncImageBuilder.getEndTime();
                }
            }
        }

        int nextImage = (_currentImage + 1) & (NUM_IMAGES - 1);

        if (doNextImage) {
            waveformImages[nextImage] = null;
        }

        if (waveformImages[nextImage] == null) {
            if (asyncImagesBuilder[nextImage] != null) {
                if (doNextImage) {
                    asyncImagesBuilder[nextImage].cancel(false);
                    asyncImagesBuilder[nextImage] = null;
                }
            }

            if (asyncImagesBuilder[nextImage] == null) {
                int beatIdx = extractBeatIndexForTime(currentImageEndTime);

                // The next tile starts at the current tile's end time, so the two bitmaps meet
                // without a gap.
                asyncImagesBuilder[nextImage] = new AsyncImageBuilder(nextImage, false, beatIdx, beatLengthMs, currentImageEndTime, viewWidth, mHeight, isInverted);
                asyncImagesBuilder[nextImage].executeOnExecutor(mSingleThreadExecutor);
            }
        } else {
            // This value is negative for a tile after the cursor. Example: width 400, current tile
            // 0 to 2000 ms, position 500 gives (500 - 2000) * 0.2 = -300, so the tile is drawn at
            // x 200 + 300 = 500, the right edge of the current tile (100 + 400).
            int position = (int) Math.floor((positionMs - currentImageEndTime) * 0.2);
            waveformImages[nextImage].setCurrentPosition(position);
        }

        // Steps back one slot without going negative; for example, slot 0 gives (0 + 3) & 3 = 3.
        int prevImage = (_currentImage + NUM_IMAGES - 1) & (NUM_IMAGES - 1);

        // A previous tile is built only when at least one 5 ms pixel lies before the current tile;
        // near the start of the song the slot is cleared instead.
        if (currentImageStartTime >= 5.0) {
            if (doNextImage) {
                waveformImages[prevImage] = null;
            }
            if (waveformImages[prevImage] == null) {
                if (asyncImagesBuilder[prevImage] != null) {
                    if (doNextImage) {
                        asyncImagesBuilder[prevImage].cancel(false);
                        asyncImagesBuilder[prevImage] = null;
                    }
                }
                if (asyncImagesBuilder[prevImage] == null) {
                    int beatIdx = extractBeatIndexForTime(currentImageStartTime);

                    // The previous tile is drawn backwards from its end, so it needs the beat just
                    // before the next beat; that is one less, modulo four. For example, 3 becomes
                    // 2.
                    int idx = (beatIdx + 3) & (NUM_IMAGES - 1);

                    asyncImagesBuilder[prevImage] = new AsyncImageBuilder(prevImage, true, idx, beatLengthMs, currentImageStartTime, viewWidth, mHeight, isInverted);
                    asyncImagesBuilder[prevImage].executeOnExecutor(mSingleThreadExecutor);
                }
            } else {
                WaveFormDrawable wdrawable = waveformImages[prevImage];
                int position = (int) Math.floor((positionMs - wdrawable.getStartTime()) * 0.2);
                // The guard keeps a positive scroll offset only, so the bitmap is never placed to
                // the right of the cursor.
                if (position > 0)
                    waveformImages[prevImage].setCurrentPosition(position);
            }
        } else {
            waveformImages[prevImage] = null;
            if (asyncImagesBuilder[prevImage] != null) {
                asyncImagesBuilder[prevImage].cancel(false);
                asyncImagesBuilder[prevImage] = null;
            }
        }

        // Clears every slot strictly between the next and previous slots; with four slots this is
        // the single slot two after the current one.
        nextImage = (nextImage + 1) & (NUM_IMAGES - 1);
        while (nextImage != prevImage) {
            waveformImages[nextImage] = null;
            if (asyncImagesBuilder[nextImage] != null) {
                asyncImagesBuilder[nextImage].cancel(false);
                asyncImagesBuilder[nextImage] = null;
            }
            nextImage = (nextImage + 1) & (NUM_IMAGES - 1);
        }
        // invalidate must run on the main thread, so other threads send the redraw there instead.
        if (Looper.getMainLooper() == Looper.myLooper())
            invalidate();
        else
            sendInvalidateOnUIThread();
    }

    protected int extractBeatIndexForTime(double timeInMs) {
        // Counts whole four-beat bars since the downbeat. The fraction of the bar, times four and
        // rounded up, gives the number of the next beat. Example: 500 ms beats, downbeat 0, time
        // 1200 gives 0.6 bars, 2.4, then 3, so the next grid line at 1500 ms is beat 3 and beat 0
        // is the downbeat.
        double nbBeats = ((double) (timeInMs - masterBeatOffsetMs)) / ((double) (NUM_IMAGES * beatLengthMs));
        double beatDec = nbBeats - Math.floor(nbBeats);
        double beat = Math.ceil(beatDec * NUM_IMAGES);
        int beatIdx = (int) beat;
        // A rounded value of 4 wraps to 0. Times before the downbeat also land in 0 to 3 because
        // floor keeps the fraction positive.
        beatIdx = beatIdx & (NUM_IMAGES - 1);
        return beatIdx;
    }

    public BitmapDrawable drawLoopForTime(float milliseconds) {
        // Converts ms to pixels at 5 ms each; a duration under 5 ms, or a call before layout when
        // mHeight is 0, gives a zero dimension, which Bitmap.createBitmap rejects.
        int width = (int) Math.floor((double) milliseconds * 0.2);
        int height = mHeight;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(150, 255, 255, 255);

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * A rendered tile together with the time range it covers and its current scroll offset in
     * pixels.
     */
    private class WaveFormDrawable extends BitmapDrawable {

        double startTime = 0;
        double endTime = 0;
        /**
         * Pixels of the tile lying left of the cursor; the value is negative when the tile starts
         * after the cursor.
         */
        int currentPosition = -1;

        public WaveFormDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

        public void setCurrentPosition(int pos) {
            currentPosition = pos;
        }

        public double getStartTime() {
            return startTime;
        }

        public void setStartTime(double startTime) {
            this.startTime = startTime;
        }

        public double getEndTime() {
            return endTime;
        }

        public void setEndTime(double endTime) {
            this.endTime = endTime;
        }

        public boolean hasTime(double currentTime) {
            // Half-open, so two adjacent tiles never both claim the time at their shared edge.
            return (currentTime >= startTime) && (currentTime < endTime);
        }

        public void draw(Canvas canvas, int viewWidthInPix) {
            // Places the left edge of the bitmap at the cursor x minus the scroll offset.
            canvas.drawBitmap(this.getBitmap(), viewWidthInPix - currentPosition, 0, getPaint());
        }
    }

    /**
     * Slots are checked in order, and a pending builder counts as covering its range just like a
     * finished tile.
     */
    private int getCurrentImageIndexForCurrentTime(double currentTimeInMs) {
        for (int i = 0; i < NUM_IMAGES; ++i) {
            if (waveformImages[i] != null && waveformImages[i].hasTime(currentTimeInMs)) {
                return i;
            }
            if (asyncImagesBuilder[i] != null && asyncImagesBuilder[i].hasTime(currentTimeInMs)) {
                return i;
            }
        }

        return NO_IMAGE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The cursor sits at the horizontal centre, and every time offset is measured from here.
        int xEnd = numPoints >> 1; // this is a shift of the starting x position
        float start = xEnd;

        if (enveloppePoints == null || peakPoints == null) {
            canvas.drawLine(start, mHeight, start, 0, cursorPainter);
            return;
        }

        canvas.save();

        // Scaling about the cursor keeps the current time in place while the waveform around it
        // stretches or shrinks with pitch.
        canvas.scale(pitchFactor, 1, start, 0);

        for (int i = 0; i < waveformImages.length; ++i) {
            if (waveformImages[i] != null) {
                waveformImages[i].draw(canvas, xEnd);
            }
        }

        if (isLoopActive) {
            canvas.save();
            // Loop bounds are converted to pixels from the cursor inside the scaled canvas.
            // Example: loop start 1000 ms, position 500 ms, width 400 gives a left edge of 100 +
            // 200 = 300.
            canvas.clipRect((int) ((startLoopPositionMs - currentPositionMs) * 0.2) + xEnd, 0,
                    xEnd + (int) ((endLoopPositionMs - currentPositionMs) * 0.2), mHeight);
            canvas.drawARGB(150, 255, 255, 255);
            canvas.restore();
        }

        // The pitch scale is removed before the locators and cue are drawn so their shapes keep
        // their size; their offsets multiply by pitchFactor by hand instead.
        canvas.restore();

        Set<Map.Entry<Integer, Float>> set = locatorPositions.entrySet();

        for (Map.Entry<Integer, Float> entry : set) {
            float position = entry.getValue();
            float offset = xEnd + (float) ((position - currentPositionMs) * 0.2 * pitchFactor);
            // The map key is used directly as an index into the eight-entry list.
            locatorDrawables.get(entry.getKey()).drawAt(canvas, offset);
        }

        canvas.drawLine(start, mHeight, start, 0, cursorPainter);

        if (cuePositionMs > 0) {
            float offset = xEnd + (float) ((cuePositionMs - currentPositionMs) * 0.2 * pitchFactor);
            canvas.drawLine(offset, 0, offset, getBottom(), cursorPainter);

            // The square flag sits at the bottom edge for an inverted deck and at the top edge
            // otherwise.
            if (isInverted) {
                canvas.drawRect(offset, getHeight() - sizeCueFlag, offset + sizeCueFlag, getHeight(), cursorPainter);
            } else {
                canvas.drawRect(offset, 0, offset + sizeCueFlag, sizeCueFlag, cursorPainter);
            }
        }
    }

    public void setBpmAndDownBeat(double bpm, double downBeatMs) {
        if (bpm <= 0) {
            return;
        }

        // For example, 120 bpm gives 500 ms per beat. The grid is baked into the tile bitmaps, so
        // every tile is rebuilt.
        beatLengthMs = 60000.0 / bpm;
        internalSetDownBeat(downBeatMs);

        internalRefreshWaveformImages();
    }

    public void setMasterBeat(double downBeatMs) {
        internalSetDownBeat((float) downBeatMs);

        internalRefreshWaveformImages();
    }

    public void setBpm(double bpm) {
        if (bpm <= 0) {
            return;
        }
        beatLengthMs = 60000.0 / bpm;

        internalRefreshWaveformImages();
    }

    /**
     * Throws away every tile and, once the view has a size, rebuilds around the last position so
     * the new beat grid shows.
     */
    private void internalRefreshWaveformImages() {
        synchronized (imageLock) {
            clearWaveformImagesAndAsyncTasks();

            if (mWidth > 0 && mHeight > 0) {
                updateWaveformPosition(currentPositionMs);
            }
        }
    }

    private void internalSetDownBeat(double msOffset) {
        masterBeatOffsetMs = msOffset;
    }

    public void loopListener(float[] loopValues, int size) {
        // Expects at least five values: index 3 above zero means active, index 0 is the start in
        // ms and index 1 the length. For example, 10000 and 2000 give a loop from 10000 to 12000
        // ms.
        if (size < 5) {
            return;
        }
        isLoopActive = loopValues[3] > 0;

        // When the loop is inactive the old bounds are kept but onDraw skips them.
        if (isLoopActive) {
            startLoopPositionMs = loopValues[0];
            endLoopPositionMs = loopValues[0] + loopValues[1];
        }
        sendInvalidateOnUIThread();
    }

    /**
     * Takes its inputs when created, renders one tile on the executor thread in doInBackground,
     * then installs it on the main thread in onPostExecute.
     */
    private class AsyncImageBuilder extends AsyncTask<Void, Void, WaveFormDrawable> {

        /**
         * Beat number of the next grid line to draw; it is advanced or stepped back as lines are
         * drawn.
         */
        int beatIndex;
        int height;
        int imageIndex;
        int pointsToDraw;
        int positionOffset;

        boolean isPreviousImage = false;

        double beatLengthMs;
        double timeInMs;
        /**
         * Starts as the time since the downbeat; drawPathForTime reduces it to ms since the last
         * beat and then moves it by 5 ms per pixel.
         */
        double msInBeat;
        double startTimeMs;
        double endTimeMs;

        boolean isInverted = false;

        public AsyncImageBuilder(int imageIndex, boolean isPreviousImage, int beatIndex, double beatLengthMs, double msTime, int viewWidth, int viewHeight, boolean isInverted) {
            this.imageIndex = imageIndex;
            this.isPreviousImage = isPreviousImage;
            this.beatIndex = beatIndex;
            this.beatLengthMs = beatLengthMs;
            this.timeInMs = msTime;
            this.msInBeat = msTime;
            msInBeat -= masterBeatOffsetMs;

            this.height = viewHeight;
            this.isInverted = isInverted;
            // Index into the point arrays for msTime, at 5 ms per entry; for example, 2000 ms
            // gives 400.
            int currentPositionOffset = (int) Math.floor(msTime * 0.2);

            int totalPointsToDraw = viewWidth;

            positionOffset = currentPositionOffset;
            pointsToDraw = totalPointsToDraw;

            if (isPreviousImage) {
                // A previous tile cannot reach before time 0. At 1000 ms with a 400 px view it is
                // only 200 px wide, covering 0 to 1000 ms.
                if (positionOffset < pointsToDraw) {
                    pointsToDraw = positionOffset;
                }
            }

            if (isPreviousImage) {
                startTimeMs = timeInMs - (pointsToDraw * 5);
                endTimeMs = timeInMs;
            } else {
                startTimeMs = timeInMs;
                endTimeMs = timeInMs + (pointsToDraw * 5);
            }
        }

        public double getStartTime() {
            return startTimeMs;
        }

        public double getEndTime() {
            return endTimeMs;
        }

        public boolean hasTime(double timeInMs) {
            return (timeInMs >= startTimeMs) && (timeInMs < endTimeMs);
        }

        @Override
        protected WaveFormDrawable doInBackground(Void... params) {

            // The lock is held for the whole render, so the point arrays and maxFactor cannot
            // change partway through a tile.
            synchronized (imageLock) {
                WaveFormDrawable ret = drawPathForTime();
                return ret;
            }
        }

        private WaveFormDrawable drawPathForTime() {
            // Reduces to the range 0 up to one beat; for example, 1200 with 500 ms beats gives
            // 200, and -300 also gives 200.
            msInBeat = msInBeat - (Math.floor(msInBeat / BeatmatcherView.this.beatLengthMs) * BeatmatcherView.this.beatLengthMs);

            // A null result is ignored by onPostExecute, leaving the slot empty.
            if (isCancelled() || height <= 0 || pointsToDraw <= 0) {
                return null;
            }
            int lineToDraw = (int) height;

            Bitmap bitmap = Bitmap.createBitmap(pointsToDraw, (int) lineToDraw, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Path currentEnvPath = new Path();
            Path currentPeakPath = new Path();

            // Inverted decks use the top edge as the baseline and grow downward; the others grow
            // upward from the bottom.
            if (isInverted) {
                currentEnvPath.moveTo(0, 0);
                currentPeakPath.moveTo(0, 0);
            } else {
                currentEnvPath.moveTo(0, height);
                currentPeakPath.moveTo(0, height);
            }

            if (enveloppePoints == null || peakPoints == null) {
                return null;
            }

            int enveloppeSize = enveloppePoints.length;
            int peakSize = peakPoints.length;

            // Backwards rendering: x moves leftward from the right edge while the sample index
            // moves back from positionOffset.
            if (isPreviousImage) {
                if (isInverted) {
                    currentEnvPath.moveTo(pointsToDraw, 0);
                    currentPeakPath.moveTo(pointsToDraw, 0);
                } else {
                    currentEnvPath.moveTo(pointsToDraw, height);
                    currentPeakPath.moveTo(pointsToDraw, height);
                }

                // Skips pixels whose sample would lie past the end of either array. The +1 makes
                // the first sample the one just before the tile's end time, drawn at x =
                // pointsToDraw - 1.
                int index = Math.max(Math.max(0, positionOffset - enveloppeSize), positionOffset - peakSize);
                ++index;

                // Stops at the left edge of the bitmap or at sample 0, whichever comes first.
                while (index <= pointsToDraw && index <= positionOffset) {
                    if (isCancelled()) {
                        return null;
                    }

                    int beatThickness = lineToDraw;

                    if (isInverted) {
                        currentEnvPath.lineTo(pointsToDraw - index, enveloppePoints[positionOffset - index] * maxFactor);
                        currentPeakPath.lineTo(pointsToDraw - index, peakPoints[positionOffset - index] * maxFactor);
                    } else {
                        currentEnvPath.lineTo(pointsToDraw - index, (float) height - enveloppePoints[positionOffset - index] * maxFactor);
                        currentPeakPath.lineTo(pointsToDraw - index, (float) height - peakPoints[positionOffset - index] * maxFactor);
                    }

                    // A beat is crossed when msInBeat drops below zero. Example: a start at 1200
                    // ms with 500 ms beats gives 200, which goes negative at index 42, so a line
                    // is drawn at about 990 ms with beatIndex 2, at half height.
                    if (msInBeat < 0) {
                        msInBeat += beatLengthMs;

                        beatIndex = beatIndex & (NUM_IMAGES - 1);
                        switch (beatIndex) {
                            default:
                                break;
                            case 2:
                                // Beat 0 (the downbeat) is a full-height line, beat 2 is half
                                // height, and beats 1 and 3 are a quarter.
                                beatThickness = (int) (beatThickness * 0.5f);
                                break;
                            case 1:
                            case 3:
                                beatThickness = (int) (beatThickness * 0.25f);
                                break;
                        }

                        // Adding three then masking steps the beat number back by one, modulo
                        // four.
                        beatIndex += NUM_IMAGES - 1;
                        if (isInverted) {
                            canvas.drawLine(pointsToDraw - index, (float) height, pointsToDraw - index, (float) height - beatThickness, beatgridPainter);
                        } else {
                            canvas.drawLine(pointsToDraw - index, 0, pointsToDraw - index, beatThickness, beatgridPainter);
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }
                    ++index;
                    msInBeat -= 5.0;
                }

                // Closing the path back along the baseline turns the outline into a filled shape.
                if (isInverted) {
                    currentEnvPath.lineTo(0, 0);
                    currentPeakPath.lineTo(0, 0);
                } else {
                    currentEnvPath.lineTo(0, height);
                    currentPeakPath.lineTo(0, height);
                }

                canvas.drawPath(currentEnvPath, enveloppePainter);
                canvas.drawPath(currentPeakPath, peakPainter);

                WaveFormDrawable dwDrawable = new WaveFormDrawable(getResources(), bitmap);
                dwDrawable.setStartTime(timeInMs - (pointsToDraw * 5));
                dwDrawable.setEndTime(timeInMs);
                if (isCancelled()) {
                    return null;
                }
                return dwDrawable;
            } else {
                int index = 0;
                // Forward rendering stops at the tile width or at the end of either array, so a
                // tile past the end of the song is partly empty.
                while (index < pointsToDraw && positionOffset + index < enveloppeSize && positionOffset + index < peakSize) {

                    if (isCancelled()) {
                        return null;
                    }

                    int beatThickness = lineToDraw;

                    if (isInverted) {
                        currentEnvPath.lineTo(index, enveloppePoints[positionOffset + index] * maxFactor);
                        currentPeakPath.lineTo(index, peakPoints[positionOffset + index] * maxFactor);
                    } else {
                        currentEnvPath.lineTo(index, (float) height - enveloppePoints[positionOffset + index] * maxFactor);
                        currentPeakPath.lineTo(index, (float) height - peakPoints[positionOffset + index] * maxFactor);
                    }

                    // Example: a start at 1200 ms with 500 ms beats gives msInBeat 200, which
                    // reaches 500 after 60 pixels, so a quarter-height line is drawn at x 60 (1500
                    // ms) for beat 3. The increment to 4 is then masked to the downbeat 0 at 2000
                    // ms.
                    if (msInBeat >= beatLengthMs) {
                        msInBeat -= beatLengthMs;

                        beatIndex = beatIndex & (NUM_IMAGES - 1);
                        switch (beatIndex) {
                            default:
                                break;
                            case 2:
                                beatThickness = (int) (beatThickness * 0.5f);
                                break;
                            case 1:
                            case 3:
                                beatThickness = (int) (beatThickness * 0.25f);
                                break;
                        }
                        ++beatIndex;
                        if (isInverted) {
                            canvas.drawLine(index, (float) height, index, (float) height - beatThickness, beatgridPainter);
                        } else {
                            canvas.drawLine(index, 0, index, beatThickness, beatgridPainter);
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }
                    ++index;

                    msInBeat += 5.0;
                }

                if (isInverted) {
                    currentEnvPath.lineTo(pointsToDraw, 0);
                    currentPeakPath.lineTo(pointsToDraw, 0);
                } else {
                    currentEnvPath.lineTo(pointsToDraw, height);
                    currentPeakPath.lineTo(pointsToDraw, height);
                }

                canvas.drawPath(currentEnvPath, enveloppePainter);
                canvas.drawPath(currentPeakPath, peakPainter);

                WaveFormDrawable dwDrawable = new WaveFormDrawable(getResources(), bitmap);
                dwDrawable.setStartTime(timeInMs);
                dwDrawable.setEndTime(timeInMs + (pointsToDraw * 5));
                if (isCancelled()) {
                    return null;
                }
                return dwDrawable;
            }
        }

        @Override
        protected void onPostExecute(WaveFormDrawable result) {
            super.onPostExecute(result);

            if (result == null) {
                return;
            }

            synchronized (imageLock) {
                // A builder that has been replaced or cancelled no longer owns its slot, so its
                // bitmap is discarded.
                if (asyncImagesBuilder[imageIndex] != this) {
                    return;
                }
                waveformImages[imageIndex] = result;
                asyncImagesBuilder[imageIndex] = null;
                int position = (int) Math.floor((currentPositionMs - result.getStartTime()) * 0.2);
                result.setCurrentPosition(position);
            }

            BeatmatcherView.this.invalidate();
        }
    }

    public void locatorListener(float[] params, int size) {
        // Locator positions arrive as fractions of the song, so they are ignored until
        // setSongDuration has given a positive length.
        if (totalSongDurationMs <= 0) {
            return;
        }
        if (size < 3) {
            return;
        }
        int locatorIdx = (int) params[0];

        // Example: a fraction of 0.5 in a 240000 ms song gives 120000 ms; a negative fraction
        // removes the locator.
        final float posInMs = (params[1] * totalSongDurationMs);

        final int number = locatorIdx;

        // The map is changed only on the main thread, where onDraw iterates over it, so calls from
        // other threads are posted there.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (posInMs >= 0) {
                        locatorPositions.put(number, posInMs);
                    } else {
                        locatorPositions.remove(number);
                    }
                }
            });
        } else {

            if (posInMs >= 0) {
                locatorPositions.put(number, posInMs);
            } else {
                locatorPositions.remove(number);
            }
        }
        sendInvalidateOnUIThread();
    }

    public void cuePosListener(float[] params, int size) {
        if (totalSongDurationMs <= 0) {
            return;
        }

        // Example: a fraction of 0.25 in a 240000 ms song puts the cue at 60000 ms.
        cuePositionMs = params[0] * totalSongDurationMs;

        sendInvalidateOnUIThread();
    }

    /**
     * Must receive a positive duration before cue and locator updates take effect.
     */
    public void setSongDuration(float durationMs) {
        totalSongDurationMs = durationMs;
    }

    private void sendInvalidateOnUIThread() {
        // runOnUiThread runs the redraw at once when already on the UI thread; without an Activity
        // context, postInvalidate queues it.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels pending renders and drops the tile bitmaps when the view leaves the window.
        clearWaveformImagesAndAsyncTasks();
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    private void registerNativeListeners() {
        MixSession.getInstance().mediaLoader().registerListener(this);

        // The string names refer to public methods of this class, so renaming any listener method
        // also requires changing its string here.
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PEAK_HAS_CHANGED, "peakChangedListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListener", this);

    }

    private void unregisterNativeListeners() {
        MixSession.getInstance().mediaLoader().unRegisterListener(this);

        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    /**
     * The deck colour comes from the theme, and deck 1 is drawn upside down. This must be set
     * before a mode change for listeners to be registered.
     */
    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        setPeakColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        setInversion(mPlayerIdx == 1);
    }

    @Override
    public void modeWillChange() {

        if (mPlayerIdx < 0) {
            return;
        }
        unregisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {

        if (mPlayerIdx < 0) {
            return;
        }
        registerNativeListeners();
    }

    public void positionListener(double position) {
        // Updates before layout are skipped because tile sizes depend on the view's width and
        // height.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        updateWaves(position);
    }

    public void masterBeatListener(double beat) {
        setMasterBeat(beat);
    }

    public void peakChangedListener(int flagChanged) {

        // Array 0 feeds the envelope and array 1 the peak.
        byte[] peakForEnvelop = MixSession.getDjMixInstance().player().getPlayerPeakArray(mPlayerIdx, 0);
        byte[] peakForPeak = MixSession.getDjMixInstance().player().getPlayerPeakArray(mPlayerIdx, 1);

        if (peakForEnvelop.length <= 0) {
            return;
        }

        // The envelope is generated second, and that step resets currentPositionMs to 0; the tiles
        // are laid out again on the next position update.
        generatePeakPoints(peakForPeak);
        generateEnveloppePoints(peakForEnvelop);
    }

    public void bpmListener(double bpm) {
        setBpm(bpm);
    }

    @Override
    public void onMediaLoading(int playerIdx, MediaInfo mediaInfo) {
    }

    @Override
    public void onMediaLoaded(int playerIdx, MediaInfo mediaInfo, boolean succeeded) {
        if (playerIdx != mPlayerIdx) {
            return;
        }
        // A failed or empty load clears the waveform, while a successful one stores the duration
        // used by the cue and locator conversions.
        if (mediaInfo == null || !succeeded) {
            resetPeak();
        } else {
            setSongDuration((float) mediaInfo.durationMs);
        }
    }

    @Override
    public void onAnalyisFinished(int playerIdx) {
    }
}
