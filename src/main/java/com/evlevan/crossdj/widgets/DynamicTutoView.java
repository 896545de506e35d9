/*
 * Draws a full-screen tutorial overlay of 21 slides. Each slide dims the screen with translucent
 * black and leaves cut-outs over the controls it explains, with a grey title strip and wrapped
 * captions beside them. The host supplies the control bounds ahead of time, through setters taking
 * rects or edges and through onLayoutChange on views whose layout it listens to; the draw methods
 * read those shared zones and paths, so a slide's cut-outs land on its controls once those zones
 * are set. Three CrossButton objects that are not child views are laid out in onLayout, painted at
 * the end of onDraw and fed touches by dispatchTouchEvent. Moving between slides goes through
 * manageIndex, which updates mCurrentSlideIndex, tells the host listeners which screen and panel
 * layout to show, then requests layout and a redraw; finishTutorial resets to slide 1, restores
 * the host and hides the view.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * Implements OnLayoutChangeListener so it can be registered on the deck's views and copy their
 * window bounds into the highlight zones each time those views are laid out.
 */
public final class DynamicTutoView extends View implements View.OnLayoutChangeListener {

    /**
     * Number of the last slide; it matches the highest case in onDraw and manageIndex, and
     * stepping past it in manageIndex ends the tutorial.
     */
    private static final int NUM_SLIDES = 21;
    /**
     * Slides are numbered from 1, not 0; manageIndex clamps backward steps to this value and
     * finishTutorial resets to it.
     */
    private static final int INITIAL_SLIDE = 1;

    /**
     * Side length in pixels of a square anchored at the view's top-left corner; slide 1 cuts that
     * square out of the dim layer and places the welcome lines just to its right.
     */
    int collectionBtnZone;
    /**
     * Bounds of the deck's platter; null until setVinylZonePlayerA runs, which also derives
     * vinylPath and both pitch edit zones from it.
     */
    Rect vinylZonePlayerA;
    Path vinylPath;
    /**
     * Shared by slides 3 and 4: each of them resets it and refills it with the rounded rect of its
     * own pitch edit zone before clipping.
     */
    Path vinylPitchEditPath = new Path();
    RectF pitchEditZoneA = new RectF();
    RectF pitchEditZoneB = new RectF();
    /**
     * Shared by every slide; the draw methods set its alignment before each use because titles are
     * centred and most captions are left-aligned.
     */
    TextPaint textPainter = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    Rect playBtnZone = new Rect();
    Rect syncBtnZoneA = new Rect();
    Rect syncBtnZoneB = new Rect();
    Rect syncMeterZone = new Rect();
    Rect loopZone = new Rect();
    Rect killLocatorBtnZone = new Rect();
    Rect slipLoopZone = new Rect();
    /**
     * Filled by setSlipBtnZone; slide 10 cuts it out and places its first caption to its right.
     */
    Rect sliptLoopBtnZone = new Rect();

    /**
     * Grey fill behind the title text of each slide.
     */
    Paint titleRectPaint = new Paint(TextPaint.ANTI_ALIAS_FLAG);

    /**
     * Title strip along the right part of the top edge; null until onSizeChanged first runs.
     */
    Rect titleRect;
    private String welcomeTuto;
    /**
     * Each array holds one slide's strings: index 0 is the title drawn in titleRect and later
     * indexes are captions. The matching draw method reads fixed indexes, so a shorter array
     * throws ArrayIndexOutOfBoundsException, which onDraw does not catch.
     */
    private String tuto1descs[];
    private String tuto2descs[];
    private String tuto3descs[];
    private String tuto4descs[];
    private String tuto5descs[];
    private String tuto6descs[];
    private String tuto7descs[];
    private String tuto8descs[];
    private String tuto9descs[];
    private String tuto10descs[];
    private String tuto11descs[];
    private String tuto12descs[];
    private String tuto13descs[];
    private String tuto14descs[];
    private String tuto15descs[];
    private String tuto16descs[];
    private String tuto17descs[];
    private String tuto18descs[];
    private String tuto19descs[];
    private String tuto20descs[];
    private String tuto21descs[];

    /**
     * Crossfader bounds and its rounded path, refreshed together by setCrossfaderZone for the
     * slide 11 cut-out.
     */
    private RectF crossfaderZone = new RectF();
    private Path crossfaderPath = new Path();

    /**
     * Pitch control bounds in window coordinates from onLayoutChange, widened on the right by the
     * mini margin.
     */
    private Rect mPitchViewARect = new Rect();

    /**
     * The volume and three EQ zones each keep a RectF for placing captions and a rounded Path for
     * cutting out; both are rebuilt together by the matching setter.
     */
    private RectF volumeZone = new RectF();
    private Path volumePath = new Path();
    private RectF hiEqZone = new RectF();
    private Path hiEqPath = new Path();
    private RectF midEqZone = new RectF();
    private Path midEqPath = new Path();
    private RectF lowEqZone = new RectF();
    private Path lowEqPath = new Path();

    /**
     * FX selector, pad and hold button zones, set by the host and cut out on slides 12 to 14.
     */
    private Rect selectFxBtnZone = new Rect();
    private Rect fxPadZone = new Rect();
    private Rect holdFxBtnZone = new Rect();

    /**
     * Current slide, from 1 to NUM_SLIDES while visible; onDraw picks the draw method and onLayout
     * the button arrangement from it.
     */
    int mCurrentSlideIndex = INITIAL_SLIDE;
    /**
     * Built in two halves by onLayoutChange: the first locators row supplies the top edge and the
     * second row the bottom edge.
     */
    private Rect locatorsZone = new Rect();
    /**
     * Replaced, not copied into, by setLocSwitchBtnZone; this initial empty rect is read only if a
     * slide draws before that setter runs.
     */
    private Rect locSwitchBtnZone = new Rect();
    private Rect mixSwitchBtnZone = new Rect();

    /**
     * Bounds of the more-view toggle and the wave or store button, both from onLayoutChange and
     * highlighted on slide 17.
     */
    private Rect mMoreViewBtnZone = new Rect();
    private Rect mWaveViewBtnZone = new Rect();

    /**
     * Set by setFxSwitchBtnZone; slides 12 to 16 and 21 also use its bottom edge to place
     * captions.
     */
    private Rect fxSwitchBtnZone = new Rect();

    /**
     * These navigation buttons are owned by this view rather than added as children, so it lays
     * them out, draws them and routes touches to them itself.
     */
    private CrossButton skipTutoBtn;
    private CrossButton previousTutoBtn;
    private CrossButton nextTutoBtn;

    /**
     * Default margin in pixels, read once in the constructor and used as the gap between zones,
     * captions, buttons and screen edges.
     */
    private float defaultXMargin;

    /**
     * Circles inscribed in the switch button zones, rebuilt by their setters and clipped out of
     * the dim layer.
     */
    private Path locSwitchBtnPath = new Path();
    private Path mixSwitchBtnPath = new Path();
    private Path fxSwitchBtnPath = new Path();

    /**
     * Replaced by setMonitorBtnZone; slide 21 cuts it out and starts its first caption at its left
     * edge.
     */
    private Rect monitorBtnZone = new Rect();
    /**
     * Key lock, quantize and settings button bounds from onLayoutChange, highlighted on slides 18,
     * 19 and 20.
     */
    private Rect mKeyLockBtnZone = new Rect();
    private Rect mQuantizeBtnZone = new Rect();
    private Rect mSettingsBtnZone = new Rect();

    //implementing this to be sure to have well placed all the item to set the mask
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Mini margin used to pad the loop zone outward on both sides and the pitch zone on the
        // right.
        int idw = getResources().getDimensionPixelSize(R.dimen.default_mini_margin);
        int location[] = new int[2];
        // Bounds are taken in window coordinates and used directly as this view's drawing
        // coordinates, so the cut-outs line up only when this view's top-left corner sits at the
        // window origin.
        v.getLocationInWindow(location);
        switch (v.getId()) {
            case R.id.firstLocatorsLayout:
                // The locators zone comes from two views: this row sets left, top and right and
                // keeps the bottom from the second row, so either row may report first; whichever
                // reports last decides left and right.
                locatorsZone.set(location[0], location[1], location[0] + (right - left), locatorsZone.bottom);
                break;
            case R.id.secondLocatorsLayout:
                locatorsZone.set(location[0], locatorsZone.top, location[0] + (right - left), location[1] + (bottom - top));
                break;
            case R.id.lessTimeLoopButton:
                // The loop zone spans two buttons: the shorter-loop button sets the left edge,
                // moved out by idw, and the longer-loop button sets the right edge, moved out
                // likewise; e.g. a button at x 300 with idw 4 gives left 296.
                loopZone.set(location[0] - idw, location[1], loopZone.right, location[1] + (bottom - top));

                break;
            case R.id.moreTimeLoopButton:
                loopZone.set(loopZone.left, location[1], location[0] + (right - left) + idw, location[1] + (bottom - top));
                break;
            case R.id.keylockButton:
                mKeyLockBtnZone.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                break;
            case R.id.quantizeButton:
                mQuantizeBtnZone.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                break;
            case R.id.settingsButton:
                mSettingsBtnZone.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                break;
            case R.id.pitch_view:
                // The pitch zone gets idw extra pixels on the right; e.g. a view at x 40 that is
                // 60 wide, with idw 4, gives left 40 and right 104.
                mPitchViewARect.set(location[0], location[1], location[0] + (right - left) + idw, location[1] + (bottom - top));
                break;
            case R.id.playBtn:
                playBtnZone.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                break;
            case R.id.syncBtn:
                // Both decks' sync buttons share one id, so the CrossButton's player index picks
                // the zone: index 0 fills the A zone and any other index the B zone.
                if (((CrossButton) v).getPlayerIdx() == 0) {
                    syncBtnZoneA.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                    Log.e("PlayerFragment", "onCreate: SYNC left");
                } else {
                    syncBtnZoneB.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                    Log.e("PlayerFragment", "onCreate: SYNC right");
                }
                break;
            case R.id.sync_meter:
                syncMeterZone.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                break;
            case R.id.toggle_more_view_btn:
                mMoreViewBtnZone.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                break;
            case R.id.wave_or_store_btn:
                mWaveViewBtnZone.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                break;
        }
    }


    public DynamicTutoView(Context context) {
        this(context, null);
    }

    public DynamicTutoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Loads all slide strings, sets up the text and title paints, and builds the three buttons
     * with their backgrounds, arrow icons and touch handlers; the buttons get their sizes only
     * later, in onLayout.
     */
    public DynamicTutoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        initStrings(getResources());

        textPainter.setColor(0xFFFFFFFF);
        // 18 dp converted to pixels, e.g. 36 px at density 2.
        textPainter.setTextSize(18 * density);

        titleRectPaint.setColor(0xFF666666);

        skipTutoBtn = new CrossButton(context);

        skipTutoBtn.setTextToDisplay(context.getString(R.string.exit_tutorial));
        skipTutoBtn.setIsDefaultButton(false);
        skipTutoBtn.setTextColor(Color.WHITE);
        StateListDrawable sideBtnBackground = new StateListDrawable();
        // The pressed and default states use the same colour, so the skip button does not change
        // look while pressed.
        sideBtnBackground.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ThemeUtils.getPlayerColor(0)));
        sideBtnBackground.addState(new int[]{}, new ColorDrawable(ThemeUtils.getPlayerColor(0)));
        skipTutoBtn.setBackground(sideBtnBackground);

        // The skip button finishes the tutorial on release; press and move only mark it pressed
        // and repaint this view, which is what draws the button.
        skipTutoBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setPressed(true);
                    invalidate();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setPressed(false);
                    finishTutorial();
                }
                return true;
            }
        });

        previousTutoBtn = new CrossButton(context);

        previousTutoBtn.setIsDefaultButton(false);

        // The arrow icon is rebuilt whenever the button's size changes, so it scales with the
        // button.
        previousTutoBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldW, int oldH) {
                // The arrow box is centred horizontally, h/4 wide and h/2 tall; e.g. w 200 and h
                // 80 give left 90, top 20, right 110 and bottom 60.
                Rect arrowRect = new Rect(w / 2 - h / 8, h / 4, w / 2 + h / 8, h / 4 * 3);
                ArrowDrawable previousPlayerDrawable = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.left);

                previousTutoBtn.setImageDrawable(previousPlayerDrawable);

            }

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldW, int oldH) {
            }
        });

        StateListDrawable navBtnBackground = new StateListDrawable();
        navBtnBackground.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ThemeUtils.getPlayerColor(1)));
        navBtnBackground.addState(new int[]{}, new ColorDrawable(ThemeUtils.getPlayerColor(1)));
        previousTutoBtn.setBackground(navBtnBackground);

        previousTutoBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Release steps back one slide; every event repaints this view so the pressed
                // state shows on screen.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    manageIndex(false);
                    v.setPressed(false);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    v.setPressed(true);
                }
                invalidate();

                return true;
            }
        });

        nextTutoBtn = new CrossButton(context);

        nextTutoBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        nextTutoBtn.setIsDefaultButton(false);

        // A new drawable from the same constant state gives the next button its own instance
        // instead of sharing navBtnBackground with the previous button, since a Drawable keeps a
        // single callback to the view it is attached to.
        nextTutoBtn.setBackground(navBtnBackground.getConstantState().newDrawable());

        nextTutoBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldW, int oldH) {
                Rect arrowRect = new Rect(w / 2 - h / 8, h / 4, w / 2 + h / 8, h / 4 * 3);
                ArrowDrawable nextPlayerDrawable = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.right);

                nextTutoBtn.setImageDrawable(nextPlayerDrawable);
            }

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldW, int oldH) {
            }
        });


        nextTutoBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Release steps forward one slide; past the last slide, manageIndex ends the
                    // tutorial.
                    manageIndex(true);
                    v.setPressed(false);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    v.setPressed(true);
                }

                invalidate();
                return true;
            }
        });


        // Read here because onLayout and onSizeChanged both depend on it.
        defaultXMargin = getResources().getDimension(R.dimen.default_margin);

    }

    /**
     * Drops all three listeners; afterwards navigation and finishTutorial still run but notify no
     * host until the setters are called again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();


        tutoListener = null;
        tutoForLocLoopListener = null;
        tutoForFxListener =null;
    }

    /**
     * Formats the welcome line with the app name and loads the 21 string arrays; it runs once from
     * the constructor, so the strings follow the configuration the view was created with.
     */
    private void initStrings(Resources resources) {
        welcomeTuto = resources.getString(R.string.welcome_cross_dj, resources.getString(R.string.app_name));
        tuto1descs = resources.getStringArray(R.array.tuto1);
        tuto2descs = resources.getStringArray(R.array.tuto2);
        tuto3descs = resources.getStringArray(R.array.tuto3);
        tuto4descs = resources.getStringArray(R.array.tuto4);
        tuto5descs = resources.getStringArray(R.array.tuto5);
        tuto6descs = resources.getStringArray(R.array.tuto6);
        tuto7descs = resources.getStringArray(R.array.tuto7);
        tuto8descs = resources.getStringArray(R.array.tuto8);
        tuto9descs = resources.getStringArray(R.array.tuto9);
        tuto10descs = resources.getStringArray(R.array.tuto10);
        tuto11descs = resources.getStringArray(R.array.tuto11);
        tuto12descs = resources.getStringArray(R.array.tuto12);
        tuto13descs = resources.getStringArray(R.array.tuto13);
        tuto14descs = resources.getStringArray(R.array.tuto14);
        tuto15descs = resources.getStringArray(R.array.tuto15);
        tuto16descs = resources.getStringArray(R.array.tuto16);
        tuto17descs = resources.getStringArray(R.array.tuto17);
        tuto18descs = resources.getStringArray(R.array.tuto18);
        tuto19descs = resources.getStringArray(R.array.tuto19);
        tuto20descs = resources.getStringArray(R.array.tuto20);
        tuto21descs = resources.getStringArray(R.array.tuto21);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Places the navigation row using 5/16 of the width, split into quarters; e.g. w 1600 gives
     * middleXMargin 500 and a quarter of 125.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int w = getWidth();
        float density = getResources().getDisplayMetrics().density;
        int middleXMargin = (getWidth() >> 4) * 5;
        int btnHeight = getResources().getDimensionPixelSize(R.dimen.btn_tuto_height);
        // From slide 2 on, previous sits leftmost, from w-500-m to w-375-2m in that example; on
        // slide 1 it is not laid out again and skip spans from w-500-m to w-125-m instead.
        if (mCurrentSlideIndex > INITIAL_SLIDE) {
            previousTutoBtn.layout((int) (w - middleXMargin - defaultXMargin), (int) (btnHeight + defaultXMargin * 2), (int) (w - (middleXMargin >> 2) * 3 - defaultXMargin * 2), (int) (btnHeight * 2 + defaultXMargin * 2));
            // On the last slide skip widens to the right margin and the method returns before next
            // is laid out; dispatchTouchEvent checks skip first and onDraw paints skip last, so
            // skip wins wherever the two overlap.
            if (mCurrentSlideIndex == NUM_SLIDES) {
                skipTutoBtn.layout((int) (w - (middleXMargin >> 2) * 3 - defaultXMargin), (int) (btnHeight + defaultXMargin * 2), (int) (w - defaultXMargin), (int) (btnHeight * 2 + defaultXMargin * 2));
                return;
            } else {
                skipTutoBtn.layout((int) (w - (middleXMargin >> 2) * 3 - defaultXMargin), (int) (btnHeight + defaultXMargin * 2), (int) (w - (middleXMargin >> 2) - defaultXMargin), (int) (btnHeight * 2 + defaultXMargin * 2));
            }
        } else {
            skipTutoBtn.layout((int) (w - middleXMargin - defaultXMargin), (int) (btnHeight + defaultXMargin * 2), (int) (w - (middleXMargin >> 2) - defaultXMargin), (int) (btnHeight * 2 + defaultXMargin * 2));
        }
        // Next takes the last quarter, from w-125 to w-m in the example, on the same row one
        // margin below the title strip.
        nextTutoBtn.layout(w - (middleXMargin >> 2), (int) (btnHeight + defaultXMargin * 2), (int) (w - defaultXMargin), (int) (btnHeight * 2 + defaultXMargin * 2));
    }

    /**
     * Builds the title strip from 11/16 of the width minus the margin to the right margin, one
     * button height tall under a top margin; e.g. w 1600, margin 16 and button height 60 give
     * 1084, 16, 1584, 76.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int btnHeight = getResources().getDimensionPixelSize(R.dimen.btn_tuto_height);
        titleRect = new Rect((int) ((w >> 4) * 11 - defaultXMargin), (int) (defaultXMargin), (int) (w - defaultXMargin), (int) (defaultXMargin + btnHeight));


    }

    /**
     * Draws the current slide, then the three buttons; the buttons go last so the dim layer never
     * covers them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A slide whose zone, path or title rect is still null throws NullPointerException; the
        // trace is printed and the buttons are still drawn afterwards.
        try {
            switch (mCurrentSlideIndex) {
                case 1:
                    drawTuto1(canvas);
                    break;
                case 2:
                    drawTuto2(canvas);
                    break;
                case 3:
                    drawTuto3(canvas);
                    break;
                case 4:
                    drawTuto4(canvas);
                    break;
                case 5:
                    drawTuto5(canvas);
                    break;
                case 6:
                    drawTuto6(canvas);
                    break;
                case 7:
                    drawTuto7(canvas);
                    break;
                case 8:
                    drawTuto8(canvas);
                    break;
                case 9:
                    drawTuto9(canvas);
                    break;
                case 10:
                    drawTuto10(canvas);
                    break;
                case 11:
                    drawTuto11(canvas);
                    break;
                case 12:
                    drawTuto12(canvas);
                    break;
                case 13:
                    drawTuto13(canvas);
                    break;
                case 14:
                    drawTuto14(canvas);
                    break;
                case 15:
                    drawTuto15(canvas);
                    break;
                case 16:
                    drawTuto16(canvas);
                    break;
                case 17:
                    drawTuto17(canvas);
                    break;
                case 18:
                    drawTuto18(canvas);
                    break;
                case 19:
                    drawTuto19(canvas);
                    break;
                case 20:
                    drawTuto20(canvas);
                    break;
                case 21:
                    drawTuto21(canvas);
                    break;
                default:
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        // Each button draws in its own coordinates, so the canvas is moved to its left and top and
        // restored after.
        canvas.save();
        canvas.translate(previousTutoBtn.getLeft(), previousTutoBtn.getTop());
        previousTutoBtn.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(nextTutoBtn.getLeft(), nextTutoBtn.getTop());
        nextTutoBtn.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(skipTutoBtn.getLeft(), skipTutoBtn.getTop());
        skipTutoBtn.draw(canvas);
        canvas.restore();
    }

    /**
     * Dims everything but the platter circle, the top-left square and the play button, then writes
     * the title, the welcome line and three captions beside those cut-outs; needs
     * setVinylZonePlayerA and setCollectionBtnZone first.
     */
    private void drawTuto1(Canvas canvas) {
        canvas.save();
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        float spacing = textPainter.getFontSpacing();
        // Each DIFFERENCE clip removes one highlighted shape, so the ARGB fill below dims only the
        // rest of the screen.
        canvas.clipPath(vinylPath, Region.Op.DIFFERENCE);
        canvas.clipRect(0, 0, collectionBtnZone, collectionBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(playBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        // The baseline sits at the strip's centre plus half of textSize minus fm.bottom, placing
        // the text roughly mid-strip; e.g. top 16, bottom 76, size 36 and fm.bottom 9 give 59.5.
        canvas.drawText(tuto1descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        // Two lines are stacked around the square's mid-height: the first baseline one descent
        // above the middle, the second one descent plus one line spacing below it.
        canvas.drawText(welcomeTuto, collectionBtnZone + defaultXMargin, (collectionBtnZone >> 1) - fm.descent, textPainter);
        canvas.drawText(tuto1descs[1], collectionBtnZone + defaultXMargin, (collectionBtnZone >> 1) + fm.descent + spacing, textPainter);
        // The platter and play button captions start one margin right of each zone, with the
        // baseline at its vertical centre.
        canvas.drawText(tuto1descs[2], vinylZonePlayerA.right + defaultXMargin, vinylZonePlayerA.exactCenterY(), textPainter);
        canvas.drawText(tuto1descs[3], playBtnZone.right + defaultXMargin, playBtnZone.exactCenterY(), textPainter);

        canvas.restore();
    }

    /**
     * Highlights the pitch zone and wraps the caption at the full canvas width, starting one
     * margin right of the zone and one margin below its top.
     */
    private void drawTuto2(Canvas canvas) {
        canvas.save();
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.clipRect(mPitchViewARect, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto2descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        // StaticLayout draws from its own top-left corner, so the canvas is translated to the
        // caption's origin first.
        StaticLayout layout = new StaticLayout(tuto2descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(mPitchViewARect.right + defaultXMargin, mPitchViewARect.top + defaultXMargin);
        layout.draw(canvas);

        canvas.restore();
    }

    /**
     * Highlights the upper pitch edit zone and draws a finger gesture: two curved strokes from the
     * zone centre out to its top corners.
     */
    private void drawTuto3(Canvas canvas) {
        canvas.save();
        float density = getResources().getDisplayMetrics().density;
        Paint.FontMetrics fm = textPainter.getFontMetrics();

        // vinylPitchEditPath is shared with slide 4, so it is reset before this slide's rounded
        // rect with 5 dp corners is added.
        vinylPitchEditPath.reset();
        vinylPitchEditPath.addRoundRect(pitchEditZoneA, 5 * density, 5 * density, Path.Direction.CW);

        canvas.clipPath(vinylPitchEditPath, Region.Op.DIFFERENCE);

        canvas.drawARGB(200, 0, 0, 0);

        // Restoring right after the fill lifts the clip, so the title strip, caption and gesture
        // are drawn over the highlighted zone as well.
        canvas.restore();
        canvas.drawRect(titleRect, titleRectPaint);


        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(tuto3descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);


        StaticLayout layout = new StaticLayout(tuto3descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.translate(pitchEditZoneA.right + defaultXMargin, pitchEditZoneA.top + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();


        // Both strokes start at the zone centre and bend through a control point at the centre x,
        // 20 dp below the top, to points 5 dp in from each side and 10 dp below the top.
        Path finger = new Path();
        Paint fingerPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        finger.moveTo(pitchEditZoneA.centerX(), pitchEditZoneA.centerY());

        finger.quadTo(pitchEditZoneA.centerX(), pitchEditZoneA.top + 20 * density, pitchEditZoneA.left + 5 * density, pitchEditZoneA.top + 10 * density);
        finger.moveTo(pitchEditZoneA.centerX(), pitchEditZoneA.centerY());
        finger.quadTo(pitchEditZoneA.centerX(), pitchEditZoneA.top + 20 * density, pitchEditZoneA.right - 5 * density, pitchEditZoneA.top + 10 * density);
        fingerPainter.setColor(Color.BLACK);
        fingerPainter.setStrokeWidth(10 * density);

        fingerPainter.setDither(true);
        fingerPainter.setStyle(Paint.Style.STROKE);
        fingerPainter.setStrokeJoin(Paint.Join.ROUND);
        fingerPainter.setStrokeCap(Paint.Cap.ROUND);
        // Horizontal gradient across the zone's inner width: semi-transparent white at both ends,
        // fainter in the middle, clamped outside that span.
        Shader fingerShader = new LinearGradient(pitchEditZoneA.left + 5 * density, pitchEditZoneA.top + 20 * density, pitchEditZoneA.right - 5 * density, pitchEditZoneA.top + 20 * density, new int[]{0xAAFFFFFF, 0x33FFFFFF, 0xAAFFFFFF}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP);

        fingerPainter.setShader(fingerShader);


        // CornerPathEffect rounds the path's corners with a 10 dp radius; together with round caps
        // and joins the 10 dp stroke reads as a fingertip trail.
        CornerPathEffect cornerEffect = new CornerPathEffect(10 * density);
        fingerPainter.setPathEffect(cornerEffect);
        canvas.drawPath(finger, fingerPainter);

    }

    /**
     * Highlights the lower pitch edit zone and draws a 10 dp tall bar across it, 5 dp in from each
     * side, showing a horizontal swipe.
     */
    private void drawTuto4(Canvas canvas) {
        canvas.save();
        float density = getResources().getDisplayMetrics().density;
        Paint.FontMetrics fm = textPainter.getFontMetrics();

        vinylPitchEditPath.reset();
        vinylPitchEditPath.addRoundRect(pitchEditZoneB, 5 * density, 5 * density, Path.Direction.CW);

        canvas.clipPath(vinylPitchEditPath, Region.Op.DIFFERENCE);

        canvas.drawARGB(200, 0, 0, 0);


        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto4descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        StaticLayout layout = new StaticLayout(tuto4descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(pitchEditZoneB.right + defaultXMargin, pitchEditZoneB.top + defaultXMargin);
        layout.draw(canvas);
        // The restore comes before the bar, so the bar is drawn without the clip and in
        // untranslated coordinates.
        canvas.restore();
        RectF fingerRect = new RectF(pitchEditZoneB.left + 5 * density, pitchEditZoneB.centerY() - 5 * density, pitchEditZoneB.right - 5 * density, pitchEditZoneB.centerY() + 5 * density);

        Paint fingerPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        fingerPainter.setColor(Color.BLACK);

        // The gradient goes from semi-transparent white at both ends to fully transparent at the
        // centre.
        Shader fingerShader = new LinearGradient(fingerRect.left, fingerRect.centerY(), fingerRect.right, fingerRect.centerY(), new int[]{0xAAFFFFFF, 0x00FFFFFF + 0x0, 0xAAFFFFFF}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP);
        fingerPainter.setShader(fingerShader);
        canvas.drawRoundRect(fingerRect, 10 * density, 10 * density, fingerPainter);
    }

    /**
     * Highlights both sync buttons; the caption is drawn while the clip is still active, so it
     * cannot paint over either button.
     */
    private void drawTuto5(Canvas canvas) {
        canvas.save();
        Paint.FontMetrics fm = textPainter.getFontMetrics();

        canvas.clipRect(syncBtnZoneA, Region.Op.DIFFERENCE);
        canvas.clipRect(syncBtnZoneB, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto5descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        StaticLayout layout = new StaticLayout(tuto5descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // The caption starts at the horizontal centre with its bottom one margin above the B sync
        // button; e.g. top 700, margin 16 and height 80 give y 604.
        canvas.translate(canvas.getWidth() / 2, syncBtnZoneB.top - defaultXMargin - layout.getHeight());
        layout.draw(canvas);

        canvas.restore();
    }

    /**
     * Highlights both sync buttons and the sync meter, then restores before the captions so they
     * are drawn unclipped.
     */
    private void drawTuto6(Canvas canvas) {
        canvas.save();
        Paint.FontMetrics fm = textPainter.getFontMetrics();

        canvas.clipRect(syncBtnZoneA, Region.Op.DIFFERENCE);
        canvas.clipRect(syncBtnZoneB, Region.Op.DIFFERENCE);
        canvas.clipRect(syncMeterZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto6descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);
        canvas.restore();


        canvas.save();
        textPainter.setTextAlign(Paint.Align.LEFT);

        // Right-aligned in a layout as wide as the space left of the meter minus one margin, drawn
        // from x 0, so the lines end one margin before the meter; e.g. left 600 and margin 16 give
        // width 584.
        StaticLayout layout = new StaticLayout(tuto6descs[1], textPainter, (int) (syncMeterZone.left - defaultXMargin), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
        canvas.translate(0, syncMeterZone.bottom + defaultXMargin);
        layout.draw(canvas);

        canvas.restore();


        canvas.save();
        textPainter.setTextAlign(Paint.Align.CENTER);
        StaticLayout layout2 = new StaticLayout(tuto6descs[2], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // The second caption is placed as on slide 5: from the centre, ending one margin above the
        // B sync button.
        canvas.translate(canvas.getWidth() / 2, syncBtnZoneB.top - defaultXMargin - layout2.getHeight());
        layout2.draw(canvas);
        canvas.restore();

    }

    /**
     * Highlights the locators zone and the locator switch circle, with one caption left of the
     * switch and one each above and below the locators.
     */
    private void drawTuto7(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(locatorsZone, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto7descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);
        canvas.save();
        textPainter.setTextAlign(Paint.Align.LEFT);

        // Right-aligned so its lines end one margin left of the switch button, with its top level
        // with the button's top.
        StaticLayout layout = new StaticLayout(tuto7descs[1], textPainter, (int) (locSwitchBtnZone.left - defaultXMargin), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
        canvas.translate(0, locSwitchBtnZone.top);
        layout.draw(canvas);
        canvas.restore();

        canvas.save();
        textPainter.setTextAlign(Paint.Align.LEFT);

        StaticLayout layout2 = new StaticLayout(tuto7descs[2], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // The layout's height is measured first so the caption can end one margin above the
        // locators zone.
        canvas.translate(locatorsZone.left + defaultXMargin, locatorsZone.top - layout2.getHeight() - defaultXMargin);

        layout2.draw(canvas);
        canvas.restore();

        canvas.save();
        StaticLayout layout3 = new StaticLayout(tuto7descs[3], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(locatorsZone.left + defaultXMargin, locatorsZone.bottom + defaultXMargin);
        layout3.draw(canvas);
        canvas.restore();
        // This last restore pairs with the save before the clips; the inner saves only undo each
        // caption's translate.
        canvas.restore();

    }

    /**
     * Adds the kill button to slide 7's cut-outs; the single caption spans the full width from x 0
     * and ends one margin above the kill button.
     */
    private void drawTuto8(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(locatorsZone, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(killLocatorBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto8descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);


        textPainter.setTextAlign(Paint.Align.LEFT);

        StaticLayout layout = new StaticLayout(tuto8descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(0, killLocatorBtnZone.top - layout.getHeight() - defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

    }

    /**
     * Highlights the locator switch circle and the loop zone, whose edges onLayoutChange takes
     * from the two loop buttons; the caption sits one margin below it and one margin in from its
     * left.
     */
    private void drawTuto9(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(loopZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto9descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        StaticLayout layout = new StaticLayout(tuto9descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(loopZone.left + defaultXMargin, loopZone.bottom + defaultXMargin);
        layout.draw(canvas);

        canvas.restore();
    }

    /**
     * Highlights the locator switch circle, the slip button and the slip loop zone; the first
     * caption goes beside the button, the second right of the zone, centred on it vertically.
     */
    private void drawTuto10(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(sliptLoopBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(slipLoopZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto10descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        StaticLayout layout = new StaticLayout(tuto10descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(sliptLoopBtnZone.right + defaultXMargin, sliptLoopBtnZone.top + defaultXMargin);
        layout.draw(canvas);

        // This restore lifts the clip as well, so the second caption is drawn unclipped.
        canvas.restore();
        canvas.save();

        StaticLayout layout2 = new StaticLayout(tuto10descs[2], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Centred by moving up half the layout height; integer division rounds the offset down,
        // e.g. a height of 81 moves it up 40.
        canvas.translate(slipLoopZone.right + defaultXMargin, slipLoopZone.centerY() - layout2.getHeight() / 2);
        layout2.draw(canvas);

        canvas.restore();
    }

    /**
     * Cuts out the mixer: switch circle, volume, three EQ zones and crossfader, then adds captions
     * above the volume, low EQ and crossfader zones and one beside the mix switch.
     */
    private void drawTuto11(Canvas canvas) {

        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(mixSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipPath(volumePath, Region.Op.DIFFERENCE);
        canvas.clipPath(lowEqPath, Region.Op.DIFFERENCE);
        canvas.clipPath(hiEqPath, Region.Op.DIFFERENCE);
        canvas.clipPath(midEqPath, Region.Op.DIFFERENCE);
        canvas.clipPath(crossfaderPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto11descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        StaticLayout layout = new StaticLayout(tuto11descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(volumeZone.left, volumeZone.top - layout.getHeight() - defaultXMargin);
        layout.draw(canvas);

        canvas.restore();
        canvas.save();

        StaticLayout layout2 = new StaticLayout(tuto11descs[2], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(lowEqZone.left + defaultXMargin, lowEqZone.top - layout2.getHeight() - defaultXMargin);
        layout2.draw(canvas);

        canvas.restore();
        // The mix switch caption is drawn only when CrossDJActivity.sIsLayoutTablet is false.
        if (!CrossDJActivity.sIsLayoutTablet) {
            canvas.save();

            StaticLayout layout3 = new StaticLayout(tuto11descs[3], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            canvas.translate(mixSwitchBtnZone.right + defaultXMargin, mixSwitchBtnZone.bottom + defaultXMargin);
            layout3.draw(canvas);

            canvas.restore();
        }
        canvas.save();

        StaticLayout layout4 = new StaticLayout(tuto11descs[4], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // The crossfader caption starts at its horizontal centre and ends one margin above it.
        canvas.translate(crossfaderZone.centerX(), crossfaderZone.top - layout4.getHeight() - defaultXMargin);
        layout4.draw(canvas);

        canvas.restore();
    }

    /**
     * Cuts out the FX switch, pad, selector and hold button, adds two captions and draws a curved
     * finger stroke across the pad.
     */
    private void drawTuto12(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
        canvas.clipRect(selectFxBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(holdFxBtnZone, Region.Op.DIFFERENCE);

        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto12descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();
        canvas.save();

        StaticLayout layout = new StaticLayout(tuto12descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(fxPadZone.left + defaultXMargin, fxPadZone.top + defaultXMargin * 2);
        layout.draw(canvas);
        canvas.restore();
        canvas.save();

        StaticLayout layout3 = new StaticLayout(tuto12descs[2], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(fxSwitchBtnZone.left + defaultXMargin, fxSwitchBtnZone.bottom + defaultXMargin);
        layout3.draw(canvas);
        canvas.restore();
        Path finger = new Path();
        Paint fingerPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The stroke starts 1/8 across the pad and two margins above its bottom, bends through a
        // point 5/8 across and a quarter up, and ends 3/4 across at mid-height; e.g. a 400 by 400
        // pad at 0,0 with margin 16 gives 50,368 then 250,300 then 300,200.
        finger.moveTo(fxPadZone.left + fxPadZone.width() / 8, fxPadZone.bottom - defaultXMargin * 2);

        finger.quadTo(fxPadZone.left + fxPadZone.width() * 5 / 8, fxPadZone.bottom - fxPadZone.height() / 4, fxPadZone.left + fxPadZone.width() * 3 / 4, fxPadZone.top + fxPadZone.height() / 2);
        fingerPainter.setColor(Color.BLACK);
        fingerPainter.setStrokeWidth(10 * density);

        fingerPainter.setDither(true);
        fingerPainter.setStyle(Paint.Style.STROKE);
        fingerPainter.setStrokeJoin(Paint.Join.ROUND);
        fingerPainter.setStrokeCap(Paint.Cap.ROUND);
        // The gradient follows the stroke from a faint white, the sum 0x33000000 + 0xFFFFFF being
        // 0x33FFFFFF, at its start to a stronger white at its end, so the trail brightens toward
        // the fingertip.
        Shader fingerShader = new LinearGradient(fxPadZone.left + fxPadZone.width() / 8, fxPadZone.bottom - defaultXMargin * 2, fxPadZone.left + fxPadZone.width() * 3 / 4, fxPadZone.top + fxPadZone.height() / 2, new int[]{0x33000000 + 0xFFFFFF, 0xAAFFFFFF}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP);

        fingerPainter.setShader(fingerShader);
        CornerPathEffect cornerEffect = new CornerPathEffect(10 * density);
        fingerPainter.setPathEffect(cornerEffect);
        canvas.drawPath(finger, fingerPainter);

    }

    /**
     * Same cut-outs as slide 12; the caption goes one margin right of the pad, centred on it
     * vertically.
     */
    private void drawTuto13(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
        canvas.clipRect(selectFxBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(holdFxBtnZone, Region.Op.DIFFERENCE);

        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto13descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();
        canvas.save();

        StaticLayout layout = new StaticLayout(tuto13descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(fxPadZone.right + defaultXMargin, fxPadZone.centerY() - layout.getHeight() / 2);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Same drawing as slide 13 with this slide's strings; the pad looks different only through the
     * layout the FX listener was asked for in manageIndex.
     */
    private void drawTuto14(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
        canvas.clipRect(selectFxBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(holdFxBtnZone, Region.Op.DIFFERENCE);

        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto14descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();
        canvas.save();

        StaticLayout layout = new StaticLayout(tuto14descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(fxPadZone.right + defaultXMargin, fxPadZone.centerY() - layout.getHeight() / 2);
        layout.draw(canvas);
        canvas.restore();

    }

    /**
     * Highlights the FX and locator switch circles, writes a centred caption under the FX switch
     * and draws a fading bar pointing at each switch.
     */
    private void drawTuto15(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);

        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto15descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();
        canvas.save();

        // ALIGN_CENTER over the full canvas width centres each line horizontally, which is why the
        // layout is drawn from x 0.
        StaticLayout layout = new StaticLayout(tuto15descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        canvas.translate(0, fxSwitchBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
        float density = getResources().getDisplayMetrics().density;
        // The bar is 64 dp long and 10 dp tall and ends one margin left of the locator switch at
        // its vertical centre; its gradient fades to transparent toward the switch.
        RectF arrowSyncMeterRect = new RectF(locSwitchBtnZone.left - defaultXMargin - 64 * density, locSwitchBtnZone.centerY() - 5 * density, locSwitchBtnZone.left - defaultXMargin, locSwitchBtnZone.centerY() + 5 * density);
        Paint fingerPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        fingerPainter.setColor(Color.BLACK);
        Shader fingerShader = new LinearGradient(arrowSyncMeterRect.left, arrowSyncMeterRect.centerY(), arrowSyncMeterRect.right, arrowSyncMeterRect.centerY(), new int[]{0xAAFFFFFF, 0x00FFFFFF + 0x0}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP);
        fingerPainter.setShader(fingerShader);
        canvas.drawRoundRect(arrowSyncMeterRect, 10 * density, 10 * density, fingerPainter);


        // The mirrored bar starts one margin right of the FX switch, transparent at the switch end
        // and brighter 64 dp away.
        RectF arrowFxSwitchRect = new RectF(fxSwitchBtnZone.right + defaultXMargin, fxSwitchBtnZone.centerY() - 5 * density, fxSwitchBtnZone.right + defaultXMargin + 64 * density, fxSwitchBtnZone.centerY() + 5 * density);
        fingerPainter.setColor(Color.BLACK);
        fingerShader = new LinearGradient(arrowFxSwitchRect.left, arrowFxSwitchRect.centerY(), arrowFxSwitchRect.right, arrowFxSwitchRect.centerY(), new int[]{0x00FFFFFF + 0x0, 0xAAFFFFFF}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP);
        fingerPainter.setShader(fingerShader);
        canvas.drawRoundRect(arrowFxSwitchRect, 10 * density, 10 * density, fingerPainter);


    }

    /**
     * Same cut-outs and caption position as slide 15, without the bars.
     */
    private void drawTuto16(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);

        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto16descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);

        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();

        canvas.save();

        StaticLayout layout = new StaticLayout(tuto16descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        canvas.translate(0, fxSwitchBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

    }

    /**
     * Highlights the more-view toggle and the wave or store button; manageIndex skips this slide
     * unless InAppBillingManager.FULL_APP is true.
     */
    private void drawTuto17(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(mMoreViewBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(mWaveViewBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto17descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();


        canvas.save();

        StaticLayout layout = new StaticLayout(tuto17descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(mWaveViewBtnZone.left + defaultXMargin, mWaveViewBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        canvas.save();

        // Right-aligned so it ends one margin left of the toggle's right edge, just below the
        // toggle.
        StaticLayout layout2 = new StaticLayout(tuto17descs[2], textPainter, (int) (mMoreViewBtnZone.right - defaultXMargin), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
        canvas.translate(0, mMoreViewBtnZone.bottom + defaultXMargin);
        layout2.draw(canvas);
        canvas.restore();

    }

    /**
     * Highlights the key lock button with a right-aligned caption that ends one margin to its
     * left, centred on it vertically.
     */
    private void drawTuto18(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(mKeyLockBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto18descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();


        canvas.save();

        StaticLayout layout = new StaticLayout(tuto18descs[1], textPainter, (int) (mKeyLockBtnZone.left - defaultXMargin), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
        canvas.translate(0, mKeyLockBtnZone.centerY() - layout.getHeight() / 2);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Highlights the quantize button; the caption sits one margin to its right, centred on it
     * vertically.
     */
    private void drawTuto19(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(mQuantizeBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto19descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();


        canvas.save();

        StaticLayout layout = new StaticLayout(tuto19descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(mQuantizeBtnZone.right + defaultXMargin, mQuantizeBtnZone.centerY() - layout.getHeight() / 2);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Highlights the settings button; the caption sits one margin below it and one margin in from
     * its left edge.
     */
    private void drawTuto20(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(mSettingsBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto20descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();
        canvas.save();

        StaticLayout layout = new StaticLayout(tuto20descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(mSettingsBtnZone.left + defaultXMargin, mSettingsBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Last slide: highlights the monitor button; the first caption takes its x from that button
     * but its y from the FX switch's bottom edge, and the second is anchored toward the lower
     * right.
     */
    private void drawTuto21(Canvas canvas) {
        Paint.FontMetrics fm = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipRect(monitorBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto21descs[0], (titleRect.left + titleRect.right) / 2, (titleRect.bottom + titleRect.top + textPainter.getTextSize() - fm.bottom) / 2, textPainter);
        textPainter.setTextAlign(Paint.Align.LEFT);

        canvas.restore();
        canvas.save();

        StaticLayout firstLayout = new StaticLayout(tuto21descs[1], textPainter, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(monitorBtnZone.left + defaultXMargin, fxSwitchBtnZone.bottom + defaultXMargin);
        firstLayout.draw(canvas);
        canvas.restore();

        canvas.save();

        // The layout is 7/8 of the canvas wide and right-aligned, with its bottom at 7/8 of the
        // height; e.g. 1600 by 900 gives width 1400 and, for an 80 px tall layout, a top of 708.
        StaticLayout secondLayout = new StaticLayout(tuto21descs[2], textPainter, (int) (canvas.getWidth() - canvas.getWidth() / 8), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
        canvas.translate(0, (int) (canvas.getHeight() - canvas.getHeight() / 8 - secondLayout.getHeight()));
        secondLayout.draw(canvas);
        canvas.restore();
    }


    /**
     * Stores the side of the top-left square used by slide 1; with 0 the clip rect is empty and
     * nothing is cut out there.
     */
    public void setCollectionBtnZone(int collectionBtnZone) {
        this.collectionBtnZone = collectionBtnZone;
    }

    /**
     * Keeps the given Rect by reference and builds the platter circle and both pitch edit zones
     * from it; e.g. 0,0,400,400 gives radius 200, zone A 100,0,300,300 (middle half across, top
     * three quarters) and zone B 0,100,400,300 (full width, middle half).
     */
    public void setVinylZonePlayerA(Rect vinylZonePlayerA) {
        this.vinylZonePlayerA = vinylZonePlayerA;
        vinylPath = new Path();
        // The paths and zones are derived once here, so later edits to the stored Rect move the
        // captions on slide 1 but not the cut-outs.
        vinylPath.addCircle(vinylZonePlayerA.exactCenterX(), vinylZonePlayerA.exactCenterY(), (vinylZonePlayerA.right - vinylZonePlayerA.left) / 2, Path.Direction.CW);
        pitchEditZoneA.set((vinylZonePlayerA.left + vinylZonePlayerA.centerX()) / 2, vinylZonePlayerA.top, (vinylZonePlayerA.right + vinylZonePlayerA.centerX()) / 2, (vinylZonePlayerA.bottom + vinylZonePlayerA.centerY()) / 2);
        pitchEditZoneB.set(vinylZonePlayerA.left, (vinylZonePlayerA.top + vinylZonePlayerA.centerY()) / 2, vinylZonePlayerA.right, (vinylZonePlayerA.bottom + vinylZonePlayerA.centerY()) / 2);
    }

    /**
     * Keeps the Rect by reference for caption placement and rebuilds the inscribed circle used as
     * the cut-out; the radius is half the width by shift, e.g. 90 wide gives 45.
     */
    public void setLocSwitchBtnZone(Rect locSwitchBtnZone) {

        this.locSwitchBtnZone = locSwitchBtnZone;
        locSwitchBtnPath.reset();
        locSwitchBtnPath.addCircle(locSwitchBtnZone.exactCenterX(), locSwitchBtnZone.exactCenterY(), (locSwitchBtnZone.right - locSwitchBtnZone.left) >> 1, Path.Direction.CW);
    }

    /**
     * Same pattern as the locator switch: stores the Rect and rebuilds its circle, which slide 11
     * cuts out.
     */
    public void setMixSwitchBtnZone(Rect mixSwitchBtnZone) {
        this.mixSwitchBtnZone = mixSwitchBtnZone;
        mixSwitchBtnPath.reset();
        mixSwitchBtnPath.addCircle(mixSwitchBtnZone.exactCenterX(), mixSwitchBtnZone.exactCenterY(), (mixSwitchBtnZone.right - mixSwitchBtnZone.left) >> 1, Path.Direction.CW);
    }

    /**
     * Same pattern for the FX switch; slides 12 to 16 cut out this circle and several captions
     * align to the stored Rect.
     */
    public void setFxSwitchBtnZone(Rect fxSwitchBtnZone) {
        this.fxSwitchBtnZone = fxSwitchBtnZone;
        fxSwitchBtnPath.reset();
        fxSwitchBtnPath.addCircle(fxSwitchBtnZone.exactCenterX(), fxSwitchBtnZone.exactCenterY(), (fxSwitchBtnZone.right - fxSwitchBtnZone.left) >> 1, Path.Direction.CW);
    }

    /**
     * When this view itself becomes visible, the host is asked to show the player view so slide 1
     * has its controls on screen; the changedView check ignores changes reported for ancestors.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE && changedView == this) {
            if (tutoListener != null) {
                tutoListener.needToCallPlayerView();
            }
        }
    }

    /**
     * Copies the edges into crossfaderZone and rebuilds its rounded path with 5 dp corners; unlike
     * the Rect setters, the zone object stays owned by this view.
     */
    public void setCrossfaderZone(int left, int top, int right, int bottom) {
        float density = getResources().getDisplayMetrics().density;
        crossfaderZone.set(left, top, right, bottom);
        crossfaderPath.reset();
        crossfaderPath.addRoundRect(crossfaderZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    /**
     * Same as setCrossfaderZone but with float edges; the three EQ setters below follow the same
     * pattern.
     */
    public void setVolumeZone(float left, float top, float right, float bottom) {
        float density = getResources().getDisplayMetrics().density;
        volumeZone.set(left, top, right, bottom);
        volumePath.reset();
        volumePath.addRoundRect(volumeZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    public void setHiEqZone(float left, float top, float right, float bottom) {
        float density = getResources().getDisplayMetrics().density;
        hiEqZone.set(left, top, right, bottom);
        hiEqPath.reset();
        hiEqPath.addRoundRect(hiEqZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    public void setMidEqZone(float left, float top, float right, float bottom) {
        float density = getResources().getDisplayMetrics().density;
        midEqZone.set(left, top, right, bottom);
        midEqPath.reset();
        midEqPath.addRoundRect(midEqZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    public void setLowEqZone(float left, float top, float right, float bottom) {
        float density = getResources().getDisplayMetrics().density;
        lowEqZone.set(left, top, right, bottom);
        lowEqPath.reset();
        lowEqPath.addRoundRect(lowEqZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    /**
     * Steps the slide one way, clamps at slide 1, tells the listeners what the new slide needs on
     * screen, then relayouts and repaints; stepping past NUM_SLIDES ends the tutorial instead.
     */
    private void manageIndex(boolean more) {
        // slide 17 is skipped when the full app is not unlocked
        do {
            // E.g. with FULL_APP false, moving forward from 16 passes 17 and lands on 18, and
            // moving back from 18 lands on 16.
            if (more) {
                mCurrentSlideIndex++;
            } else {
                mCurrentSlideIndex--;
            }
        } while (!InAppBillingManager.FULL_APP && mCurrentSlideIndex == 17);
        // Going back from slide 1 gives 0, which is clamped to 1, so previous on the first slide
        // only re-sends slide 1's requests.
        if (mCurrentSlideIndex < INITIAL_SLIDE) {
            mCurrentSlideIndex = INITIAL_SLIDE;
        }
        // Sync meter focus is cleared on every step; only slide 6 sets it again below.
        if (tutoListener != null) {
            tutoListener.needToCallSyncMeter(false);
        }
        // From slide 21, next gives 22 and ends the tutorial; requestLayout and invalidate still
        // run after the view is hidden.
        if (mCurrentSlideIndex > NUM_SLIDES) {
            finishTutorial();
        } else {
            switch (mCurrentSlideIndex) {
                // Slides 1 to 5 only need the player view shown.
                case INITIAL_SLIDE:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (tutoListener != null) {
                        tutoListener.needToCallPlayerView();
                    }
                    break;
                case 6:
                    if (tutoListener != null) {
                        tutoListener.needToCallPlayerView();
                        tutoListener.needToCallSyncMeter(true);
                        break;
                    }
                    // without a tuto listener, falls through to the locator layout
                case 7:
                    if (tutoListener != null) {
                        tutoListener.needToCallLocatorView();
                    }
                    // The four flags shape the locator and loop panel in TutoForLocLoopListener's
                    // parameter order: slide 7 asks only for the first locators, 8 adds the kill
                    // button, 9 focuses the loop view and 10 shows only the slip panel.
                    if (tutoForLocLoopListener != null) {
                        tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, true);
                    }
                    break;
                case 8:
                    if (tutoListener != null) {
                        tutoListener.needToCallLocatorView();
                    }
                    if (tutoForLocLoopListener != null) {
                        tutoForLocLoopListener.needToCallSpecificLayout(false, true, false, true);
                    }
                    break;
                case 9:
                    if (tutoListener != null) {
                        tutoListener.needToCallLocatorView();
                    }
                    if (tutoForLocLoopListener != null) {
                        tutoForLocLoopListener.needToCallSpecificLayout(false, false, true, false);
                    }
                    break;
                case 10:
                    if (tutoListener != null) {
                        tutoListener.needToCallLocatorView();
                    }
                    if (tutoForLocLoopListener != null) {
                        tutoForLocLoopListener.needToCallSpecificLayout(true, false, false, false);
                    }
                    break;
                case 11:
                    if (tutoListener != null) {
                        tutoListener.needToCallMixerView();
                    }
                    if (tutoForLocLoopListener != null) {
                        // Slide 11 sends every flag false, as finishTutorial also does.
                        tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, false);
                    }
                    break;
                case 12:
                    if (tutoListener != null) {
                        tutoListener.needToCallFxView();
                    }
                    if (tutoForFxListener != null) {
                        // FX flags in the order inLinePlayers, mainSpeed, fullscreen: slide 12
                        // asks for full screen, 13 for inline players and 14 for main speed with
                        // full screen.
                        tutoForFxListener.needToCallSpecificLayout(false, false, true);
                    }
                    break;
                case 13:
                    if (tutoListener != null) {
                        tutoListener.needToCallFxView();
                    }
                    if (tutoForFxListener != null) {
                        tutoForFxListener.needToCallSpecificLayout(true, false, false);
                    }
                    break;
                case 14:
                    if (tutoListener != null) {
                        tutoListener.needToCallFxView();
                        // Slide 14 also clears the master downbeat view's focus.
                        tutoListener.needToCallSetMasterDownBeatView(false);
                    }
                    if (tutoForFxListener != null) {
                        tutoForFxListener.needToCallSpecificLayout(false, true, true);
                    }
                    break;
                case 15:
                    if (tutoListener != null) {
                        tutoListener.needToCallPlayerView();
                    }
                    break;
                case 16:
                    if (tutoListener != null) {
                        tutoListener.needToCallSplitView();
                    }
                    break;
                case 17:
                    // Slide 17 returns to the player view with more view false; slides 18 to 20
                    // pass true and slide 21 false again.
                    if (tutoListener != null) {
                        tutoListener.needToCallPlayerView();
                        tutoListener.needToCallMoreView(false);
                    }
                    break;
                case 18:
                    if (tutoListener != null) {
                        tutoListener.needToCallMoreView(true);
                    }
                    break;
                case 19:
                    if (tutoListener != null) {
                        tutoListener.needToCallMoreView(true);
                    }
                    break;
                case 20:
                    if (tutoListener != null) {
                        tutoListener.needToCallMoreView(true);
                        // Precueing focus is cleared on slide 20 and set on slide 21, which also
                        // switches to the mixer view.
                        tutoListener.needToCallPrecueingView(false);
                    }
                    break;
                case 21:
                    if (tutoListener != null) {
                        tutoListener.needToCallMoreView(false);
                        tutoListener.needToCallMixerView();
                        tutoListener.needToCallPrecueingView(true);
                    }
                    break;
                default:
                    break;
            }
        }

        // requestLayout makes onLayout rearrange the buttons for the new index, and invalidate
        // redraws the slide.
        requestLayout();
        invalidate();
    }

    /**
     * Routes each touch to the first button whose hit rect contains it, checked in the order skip,
     * previous, next; other touches go to the normal View handling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int evX = (int) event.getX();
        int evY = (int) event.getY();
        // All buttons are unpressed first so that only the one receiving this event can end up
        // pressed, including when a drag leaves a button.
        skipTutoBtn.setPressed(false);
        previousTutoBtn.setPressed(false);
        nextTutoBtn.setPressed(false);
        Rect tmpRect = new Rect();
        // getHitRect returns the bounds set in onLayout, in this view's coordinates like the
        // event; each event is routed by its own position, so a release outside every button
        // triggers no action.
        skipTutoBtn.getHitRect(tmpRect);
        if (tmpRect.contains(evX, evY)) {
            return this.skipTutoBtn.dispatchTouchEvent(event);
        }
        previousTutoBtn.getHitRect(tmpRect);
        if (tmpRect.contains(evX, evY)) {
            return this.previousTutoBtn.dispatchTouchEvent(event);
        }
        nextTutoBtn.getHitRect(tmpRect);
        if (tmpRect.contains(evX, evY)) {
            return this.nextTutoBtn.dispatchTouchEvent(event);
        }

        // Repaints so pressed states cleared above disappear when the touch misses every button.
        invalidate();
        return super.dispatchTouchEvent(event);
    }

    /**
     * Resets to slide 1 so the next showing starts from the beginning, restores the host views and
     * flags changed during the slides and hides the view; called by the skip button, by
     * manageIndex past the last slide, and publicly.
     */
    public void finishTutorial() {

        mCurrentSlideIndex = INITIAL_SLIDE;
        if (tutoListener != null) {
            tutoListener.needToCallPlayerView();
            tutoListener.needToCallMoreView(true);
            tutoListener.needToCallSyncMeter(false);
            tutoListener.needToCallSetMasterDownBeatView(false);
            tutoListener.needToCallPrecueingView(false);
        }
        if (tutoForLocLoopListener != null) {
            tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, false);
        }
        if (tutoForFxListener != null) {
            tutoForFxListener.needToCallSpecificLayout(false, false, false);
        }
        // GONE also takes the view out of layout; making it VISIBLE again fires
        // onVisibilityChanged and its player view request.
        setVisibility(GONE);
    }

    /**
     * Host callbacks; each may be null, every call site checks for that, and onDetachedFromWindow
     * clears all three.
     */
    TutoListener tutoListener;
    TutoForLocLoopListener tutoForLocLoopListener;
    TutoForFxListener tutoForFxListener;

    public void setTutoListener(TutoListener tutoListener) {
        this.tutoListener = tutoListener;
    }

    public void setTutoForLocLoopListener(TutoForLocLoopListener tutoForLocLoopListener) {
        this.tutoForLocLoopListener = tutoForLocLoopListener;
    }

    public void setTutoForFxListener(TutoForFxListener tutoForFxListener) {
        this.tutoForFxListener = tutoForFxListener;
    }

    /**
     * These int setters copy the edges into rects owned by this view, unlike the Rect setters,
     * which keep the caller's object.
     */
    public void setKillLocatorBtnZone(int l, int t, int r, int b) {
        killLocatorBtnZone.set(l, t, r, b);
    }

    public void setSlipLoopZone(int l, int t, int r, int b) {
        slipLoopZone.set(l, t, r, b);
    }

    public void setSlipBtnZone(int l, int t, int r, int b) {
        sliptLoopBtnZone.set(l, t, r, b);
    }

    public void setSelectFxBtnZone(int l, int t, int r, int b) {
        selectFxBtnZone.set(l, t, r, b);
    }

    public void setFxPadZone(int l, int t, int r, int b) {
        this.fxPadZone.set(l, t, r, b);
    }

    public void setFxHoldBtnZone(int l, int t, int r, int b) {
        this.holdFxBtnZone.set(l, t, r, b);
    }

    /**
     * Keeps the caller's Rect itself, so later edits to it move slide 21's cut-out and caption.
     */
    public void setMonitorBtnZone(Rect monitorBtnZone) {
        this.monitorBtnZone = monitorBtnZone;
    }

    /**
     * Host actions the slides request: switching the visible screen and toggling the focus or
     * state of single panels; called from manageIndex, onVisibilityChanged and finishTutorial.
     */
    public interface TutoListener {

        void needToCallPlayerView();

        void needToCallMixerView();

        void needToCallSplitView();

        void needToCallFxView();

        /**
         * Passed true on slides 18 to 20 and in finishTutorial, and false on slides 17 and 21.
         */
        void needToCallMoreView(boolean more);

        void needToCallLocatorView();

        /**
         * Passed true only on slide 6 and false on every slide step and in finishTutorial.
         */
        void needToCallSyncMeter(boolean focus);

        void needToCallSetMasterDownBeatView(boolean focus);

        void needToCallPrecueingView(boolean focus);

    }

    /**
     * Shapes the locators and loop panel for slides 7 to 11; finishTutorial passes all four flags
     * false.
     */
    public interface TutoForLocLoopListener {

        void needToCallSpecificLayout(boolean forShowingOnlySlipPanel, boolean onlyKillButton, boolean focusOnLoopView, boolean hasToShowFirstLocators);
    }

    /**
     * Shapes the FX panel for slides 12 to 14; finishTutorial passes all three flags false.
     */
    public interface TutoForFxListener {
        void needToCallSpecificLayout(boolean inLinePlayers, boolean mainSpeed, boolean fullscreen);

    }
}
