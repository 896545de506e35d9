/*
 * Draws an image button that paints its own centred text and, unless a background was supplied,
 * builds a state-dependent background once the view has a real size. The constructor reads styled
 * attributes for text, typeface, alignment, corner radii, insets and sizing mode, and can bind the
 * selected state to a SharedPreferences key that each click toggles and saves. onMeasure can tie
 * width and height together, onSizeChanged sizes the text and builds either a gradient-path
 * background or a rounded gradient-drawable background, and onDraw draws the text at the baseline
 * computed there. Blink callbacks change selection through the main looper.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class CrossButton extends AppCompatImageButton implements BlinkingCentral.BlinkingClient {


    /**
     * Last colour applied to textPainter from stateTextColors; updateTextColors compares against
     * it so the view is invalidated only when the resolved colour changes.
     */
    int currentTextColor;
    protected String textToDisplay;
    /**
     * Fraction of the height used as text size; a negative value (the default -1) selects the
     * built-in fractions in computeTextSize.
     */
    protected float textRatio;
    /**
     * Holds the text baseline y used by onDraw, computed in computeTextSize.
     */
    protected float topTextToDisplay;

    /**
     * Padding captured once in the constructor; computeTextSize uses these cached values, while
     * text fitting and drawing read the live padding.
     */
    int paddingTop, paddingBottom, paddingLeft, paddingRight;

    ColorStateList stateTextColors;

    Paint borderPaint = new Paint();
    Paint backgroundOffPainter = new Paint();
    Paint backgroundOnPainter = new Paint();

    TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * When false, the selected gradients and border use colour index 10 instead of playerIdx.
     */
    protected boolean mDrawColoredPlayerBackground = true;

    OnButtonSizeChangedListener buttonSizeListener;

    Handler guiHandler = new Handler();

    /**
     * Outline path shared with every DefaultButtonDrawable built by constructDefaultButton; it is
     * reset and refilled on each rebuild, so earlier drawables see the new shape too.
     */
    protected Path mPath = new Path();


    //The following values are used to build the background drawable
    boolean makeDefaultButton = true;
    float mRadiusTopLeft, mRadiusTopRight, mRadiusBottomLeft, mRadiusBottomRight;
    private boolean mWithShadow = true;
    float mInsetLeft, mInsetRight, mInsetTop, mInsetBottom;
    int playerIdx = 10;
    protected boolean isPad = false;
    /**
     * Eight radii in the x,y pair order top-left, top-right, bottom-right, bottom-left expected by
     * Path.addRoundRect and GradientDrawable.setCornerRadii.
     */
    float[] roundedCorner;

    /**
     * Preference key for persisting the selected state; null disables loading, saving and the
     * toggle click listener.
     */
    private String keySetting = null;

    private SharedPreferences sharedPrefs = null;


    /**
     * One of the SIZE_BIND_ constants read from attributes; drives how onMeasure couples the two
     * dimensions.
     */
    private int sizeBound;

    private static final int SIZE_BIND_NONE = 0;
    private static final int SIZE_BIND_WIDTH = 1;
    private static final int SIZE_BIND_HEIGHT = 2;
    private static final int SIZE_BIND_MINSIZE = 3;

    public CrossButton(Context context) {
        this(context, null);
    }


    public CrossButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CrossButton, defStyle, 0);
        // A non-null key string switches on persistence: the stored selection is restored with a
        // boolean attribute as fallback, and each click flips the selection and writes it back at
        // once.
        keySetting = a.getString(6);
        if (keySetting != null) {
            boolean defaultValue = a.getBoolean(12, false);
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            loadState(defaultValue);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrossButton.this.setSelected(!CrossButton.this.isSelected());
                    saveState();
                }
            });

        }
        setClickable(true);

        backgroundOnPainter.setStyle(Paint.Style.FILL);

        textPainter.density = context.getResources().getDisplayMetrics().density;

        textToDisplay = a.getString(14);

        int typefaceIndex = a.getInt(18, 0);

        String family = a.getString(16);
        Typeface textTypeface;
        // With a family name the style index is applied to that family; otherwise the default
        // typeface of that style is used.
        if (family != null) textTypeface = Typeface.create(family, typefaceIndex);
        else textTypeface = Typeface.defaultFromStyle(typefaceIndex);
        textPainter.setTypeface(textTypeface);

        mRadiusTopLeft = a.getDimension(10, 0);
        mRadiusTopRight = a.getDimension(11, 0);
        mRadiusBottomLeft = a.getDimension(8, 0);
        mRadiusBottomRight = a.getDimension(9, 0);
        // A single positive radius overrides all four per-corner values; the -1 default, or 0,
        // leaves them as read.
        float radius = a.getDimension(7, -1);
        if (radius > 0) {
            mRadiusTopLeft = radius;
            mRadiusTopRight = radius;
            mRadiusBottomLeft = radius;
            mRadiusBottomRight = radius;
        }


        mInsetLeft = a.getDimension(2, 0);
        mInsetRight = a.getDimension(3, 0);

        mInsetTop = a.getDimension(4, 0);
        mInsetBottom = a.getDimension(1, 0);

        mWithShadow = a.getBoolean(19, true);

        // Centre alignment is the default; a value outside 0 to 2 leaves the paint's current
        // alignment.
        switch (a.getInt(15, 1)) {
            case 0:
                textPainter.setTextAlign(Paint.Align.LEFT);
                break;
            case 1:
                textPainter.setTextAlign(Paint.Align.CENTER);
                break;
            case 2:
                textPainter.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                break;
        }

        textRatio = a.getFloat(17, -1f);
        // Resolves the colour for the current drawable state right away so the first draw uses it.
        stateTextColors = a.getColorStateList(0);
        updateTextColors();

        isPad = a.getBoolean(5, false);
        sizeBound = a.getInt(13, SIZE_BIND_NONE);
        a.recycle();

        roundedCorner = new float[]{mRadiusTopLeft, mRadiusTopLeft, mRadiusTopRight, mRadiusTopRight,
                mRadiusBottomRight, mRadiusBottomRight, mRadiusBottomLeft, mRadiusBottomLeft};

        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();

        // A background already set from XML by the super constructor turns off the generated
        // background.
        if (getBackground() != null) makeDefaultButton = false;


    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        if(background != null)
            makeDefaultButton = false;

    }

    /**
     * Writes synchronously with commit; skipped in edit mode so layout previews never touch
     * preferences.
     */
    private void saveState() {
        if (isInEditMode()) return;
        if (keySetting != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(keySetting, isSelected());
            editor.commit();
        }
    }

    /**
     * Called from the constructor after sharedPrefs is set, so sharedPrefs is non-null whenever
     * keySetting is.
     */
    private void loadState(boolean defaultValue) {
        if (isInEditMode()) return;
        if (keySetting != null) {
            setSelected(sharedPrefs.getBoolean(keySetting, defaultValue));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
    }

    public void setOnButtonSizeChangedListener(OnButtonSizeChangedListener buttonSizeListener) {
        this.buttonSizeListener = buttonSizeListener;
    }

    public void setIsPad(boolean isPad) {
        this.isPad = isPad;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = widthMeasureSpec;
        int heightSpec = heightMeasureSpec;

        // Rewrites the incoming specs by sizeBound: WIDTH copies the width spec, size and mode, to
        // the height; HEIGHT makes the width exactly the height's size; MINSIZE makes both exactly
        // the smaller size, so 300 wide by 200 high becomes 200 by 200.
        switch (sizeBound){
            case SIZE_BIND_WIDTH:
                heightSpec = widthMeasureSpec;
                break;
            case SIZE_BIND_HEIGHT:
                widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
                break;
            case SIZE_BIND_MINSIZE: {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int minDimension = height > width ? width : height;
                heightSpec = widthSpec = MeasureSpec.makeMeasureSpec(minDimension, MeasureSpec.EXACTLY);
                break;
            }
            case SIZE_BIND_NONE:
                break;
            default:
                return;
        }

        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w <= 0 || h <= 0) return;//wait that w and h are bigger than 0
        super.onSizeChanged(w, h, oldw, oldh);

        // The listener calls bracket the text resize: the first runs before the new text size is
        // set, the second after it.
        if (buttonSizeListener != null) buttonSizeListener.onButtonSizeWillChange(w, h, oldw, oldh);
        computeTextSize(h);
        if (buttonSizeListener != null) buttonSizeListener.onButtonSizeHasChanged(w, h, oldw, oldh);

        // setBackground turns makeDefaultButton off, so it is turned back on after the generated
        // background is set; a background set from elsewhere keeps this block off.
        if (!makeDefaultButton) return;
        if (isPad) constructDefaultPad(w, h);
        else constructDefaultButton(w, h);
        makeDefaultButton = true;
        // Generated backgrounds replace any text colour list with black when pressed or selected
        // and white otherwise; the first matching state set wins, so the empty set must come last.
        stateTextColors = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected},
                new int[]{}
        },
                new int[]{
                        Color.BLACK,
                        Color.BLACK,
                        Color.WHITE
                });

        currentTextColor = stateTextColors.getColorForState(getDrawableState(), Color.WHITE);
        textPainter.setColor(currentTextColor);
    }

    private void constructDefaultButton(int w, int h) {
        mPath.reset();

        // Unselected fill: vertical gradient from top to bottom through the horizontal centre, w
        // >> 1 being half the width.
        backgroundOffPainter.setShader(new LinearGradient(w >> 1, 0, w >> 1, h,
                0xFF595F69, 0xFF4C5159, Shader.TileMode.CLAMP));


        RadialGradient backgroroundOnShader;
        // Selected and pressed fill: radial gradient from the centre with a radius equal to the
        // full height.
        backgroroundOnShader = new RadialGradient(w >> 1, h >> 1, h,
                ThemeUtils.getPadBrightGradientColor(mDrawColoredPlayerBackground ? playerIdx : 10),
                ThemeUtils.getPadDarkGradientColor(mDrawColoredPlayerBackground ? playerIdx : 10),
                Shader.TileMode.CLAMP);
        backgroundOnPainter.setShader(backgroroundOnShader);

        float strokeThickness = getResources().getDimension(R.dimen.buttonBorder);
        float halfStroke = strokeThickness / 2;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeThickness);

        Paint backgroundOffBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundOffBorder.setStyle(Paint.Style.STROKE);
        backgroundOffBorder.setStrokeWidth(strokeThickness);


        // The rectangle is inset by half the stroke width, so a stroke along the path stays inside
        // the view bounds, plus the configured insets.
        mPath.addRoundRect(new RectF(mInsetLeft + halfStroke, mInsetTop + halfStroke, w - halfStroke - mInsetRight, h - halfStroke - mInsetBottom)
                , roundedCorner, Path.Direction.CCW);
        mPath.close();


        Path bgOffBorder = new Path();
        bgOffBorder.addRoundRect(new RectF(halfStroke + mInsetLeft, halfStroke + mInsetTop, w - halfStroke - mInsetRight, h - halfStroke - mInsetBottom)
                , roundedCorner, Path.Direction.CCW);
        bgOffBorder.close();
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Both drawables get a null stroke paint, so DefaultButtonDrawable.draw only fills mPath.
        DefaultButtonDrawable selectedDrawable = new DefaultButtonDrawable(mPath, bgOffBorder, backgroundOnPainter, null);
        DefaultButtonDrawable notSelectedDrawable = new DefaultButtonDrawable(mPath,bgOffBorder,backgroundOffPainter,null);
        // StateListDrawable uses the first matching entry, so the empty catch-all state goes last;
        // selected and pressed share one drawable.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected},selectedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},selectedDrawable);
        stateListDrawable.addState(new int[]{}, notSelectedDrawable);

        setBackground(stateListDrawable);

    }

    private void constructDefaultPad(int w, int h) {
        mPath.reset();

        GradientDrawable notSelectedDrawable = new GradientDrawable();
        notSelectedDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Radial gradient of radius half the width, centred, so the two colours run from the
        // middle out to the side edges.
        notSelectedDrawable.setGradientRadius(w*0.5f);
        notSelectedDrawable.setDither(true);
        notSelectedDrawable.setCornerRadii(roundedCorner);
        notSelectedDrawable.setGradientCenter(0.5f, 0.5f);
        notSelectedDrawable.setColors(new int[]{
                0xFF595F69, 0xFF4C5159});

        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        selectedDrawable.setGradientRadius(w*0.5f);
        selectedDrawable.setDither(true);
        selectedDrawable.setCornerRadii(roundedCorner);
        selectedDrawable.setGradientCenter(0.5f, 0.5f);
        selectedDrawable.setColors(new int[]{
                ThemeUtils.getPadBrightGradientColor(mDrawColoredPlayerBackground ? playerIdx : 10),
                ThemeUtils.getPadDarkGradientColor(mDrawColoredPlayerBackground ? playerIdx : 10)});


        StateListDrawable padDrawable = new StateListDrawable();

        // With shadow, each state layers the shadow drawable under the fill; the same shadow
        // instance is shared by both layers.
        if (mWithShadow) {
            Drawable shadowDrawable = getResources().getDrawable(R.drawable.bg_shadow_btns);
            LayerDrawable bottomLayer = new LayerDrawable(new Drawable[]{
                    shadowDrawable,
                    notSelectedDrawable
            });
            LayerDrawable topLayer = new LayerDrawable(new Drawable[]{
                    shadowDrawable,
                    selectedDrawable
            });
            padDrawable.addState(new int[]{android.R.attr.state_selected}, topLayer);
            padDrawable.addState(new int[]{android.R.attr.state_pressed},topLayer);
            padDrawable.addState(new int[]{}, bottomLayer);
        } else {
            // Without shadow, the fills get a grey border when idle and a darkened player-colour
            // border when selected or pressed, and are inset by the insets truncated to whole
            // pixels.
            int strokeSize = getResources().getDimensionPixelSize(R.dimen.buttonBorder);
            borderPaint.setColor(0xFF6A6D73);
            borderPaint.setStrokeWidth(strokeSize);
            borderPaint.setStyle(Paint.Style.STROKE);
            notSelectedDrawable.setStroke(strokeSize, 0xFF6A6D73);
            selectedDrawable.setStroke(strokeSize, ThemeUtils.getDarkerPlayerColor(mDrawColoredPlayerBackground ? playerIdx : 10, 0.4f));
            Drawable selectedInsetedDrawable = new InsetDrawable(selectedDrawable, (int) mInsetLeft, (int) mInsetTop, (int) mInsetRight, (int) mInsetBottom);
            Drawable notSelectedInsetedDrawable = new InsetDrawable(notSelectedDrawable, (int) mInsetLeft, (int) mInsetTop, (int) mInsetRight, (int) mInsetBottom);
            padDrawable.addState(new int[]{android.R.attr.state_selected}, selectedInsetedDrawable);
	        padDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedInsetedDrawable);
            padDrawable.addState(new int[]{}, notSelectedInsetedDrawable);
        }
        setBackground(padDrawable);
    }

    /**
     * Turns background generation on or off for the next onSizeChanged; it does not rebuild the
     * background now.
     */
    public void setIsDefaultButton(boolean isDefaultButton) {
        this.makeDefaultButton = isDefaultButton;
    }


    public float getInsetTop() {
        return mInsetTop;
    }

    public float getInsetBottom() {
        return mInsetBottom;
    }

    public float getInsetLeft() {
        return mInsetLeft;
    }

    public float getInsetRight() {
        return mInsetRight;
    }

    /**
     * Recomputes the text size from the current height, which is 0 before the first layout, and
     * asks for a redraw through postInvalidate.
     */
    public void setTextToDisplay(String textToDiplay) {
        this.textToDisplay = textToDiplay;
        computeTextSize(getHeight());
        postInvalidate();
    }

    public String getTextToDisplay() {
        return textToDisplay;
    }

    /**
     * Sets the paint directly; a stateful stateTextColors overwrites it on the next drawable-state
     * change.
     */
    public void setTextColor(int color) {
        textPainter.setColor(color);
    }

    public int getPlayerIdx() {
        return playerIdx;
    }

    public void setTextColors(ColorStateList colors) {
        stateTextColors = colors;
        updateTextColors();
    }

    /**
     * Colour 0 is used when no state in the list matches.
     */
    private void updateTextColors() {
        if (stateTextColors == null) return;
        final int colorForState = stateTextColors.getColorForState(getDrawableState(), 0);
        if (colorForState != currentTextColor) {
            currentTextColor = colorForState;
            textPainter.setColor(currentTextColor);
            invalidate();
        }
    }

    /**
     * Picks a text size, shrinks it to fit the width, then derives the baseline. With a drawable
     * and a non-MATRIX scale type the size is a quarter of h, or h times textRatio, and the
     * drawable's bounds bottom pushes the baseline down; otherwise it is half the height inside
     * the cached padding, or that height times textRatio. With h 100, no drawable, no padding and
     * the default ratio: size 50, baseline (150 - descent) / 2.
     */
    protected void computeTextSize(int h) {
        float textSize;
        int constantToAdd = 0;
        final Drawable d = getDrawable();
        if (d != null && getScaleType() != ImageView.ScaleType.MATRIX) {
            if (textRatio < 0) textSize = h >> 2;
            else {
                textSize = h * textRatio;
            }
            constantToAdd = (h + getDrawable().getBounds().bottom) / 2;
        } else {
            if (textRatio < 0)
                textSize = (h - paddingTop - paddingBottom) >> 1;//shift by 1 the size (same as dividing by 2)
            else {
                textSize = (h - paddingTop - paddingBottom) * textRatio;
            }
        }
        textPainter.setTextSize(textSize);
        if (textToDisplay != null) {
            // Shrinks proportionally when the text is wider than the content width: 200 px of text
            // in 100 px of room halves the size; a negative available width leaves the size
            // unchanged.
            final float measureText = textPainter.measureText(textToDisplay);
            final float availableMeasure = getWidth() - getPaddingLeft() - getPaddingRight();
            if (measureText > availableMeasure && availableMeasure >= 0)
                textSize = textPainter.getTextSize() * (availableMeasure / measureText);
            textPainter.setTextSize(textSize);
        }

        topTextToDisplay = (h + textSize + constantToAdd - textPainter.getFontMetricsInt().descent) / 2;
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful colour lists can change with state, so other lists skip the lookup.
        if (stateTextColors != null && stateTextColors.isStateful()) {
            updateTextColors();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textToDisplay != null) {

            // x is the centre of the content area, where centre-aligned text is centred, and y is
            // the baseline from computeTextSize.
            canvas.drawText(textToDisplay, getPaddingLeft() + ((getWidth() - getPaddingLeft() - getPaddingRight()) >> 1), topTextToDisplay, textPainter);

        }

    }

    public TextPaint getTextPainter() {
        return textPainter;
    }


    @Override
    public void doBlink(boolean isBlinkOn) {
        postSelected(isBlinkOn);
    }

    @Override
    public void finishTransition() {
        // Ending a transition always leaves the button unselected.
        postSelected(false);
    }


    /**
     * Posts to the main looper so callers on any thread can change selection; the change happens
     * later, not before this returns.
     */
    public void postSelected(final boolean selected) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CrossButton.this.setSelected(selected);
            }
        });
    }

    public void setTypeface(Typeface tf) {
        textPainter.setTypeface(tf);
    }


    /**
     * Called from onSizeChanged before and after the text size is recomputed, and only for
     * positive sizes.
     */
    public interface OnButtonSizeChangedListener {
        void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight);

        void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight);
    }


    /**
     * Draws a fill path and an optional border path with Paint objects it does not copy;
     * setColorFilter therefore changes paints the button itself holds and affects every drawable
     * that uses them.
     */
    public class DefaultButtonDrawable extends android.graphics.drawable.Drawable {

        Paint mFillPaint, mBorderPaint;
        Path mPath;
        Path mBorderPath;



        public DefaultButtonDrawable(Path path,Path borderPath , Paint fillPaint, Paint strokePaint) {
            mPath= path;
            mBorderPath = borderPath;
            mFillPaint = fillPaint;
            mBorderPaint = strokePaint;


        }

        @Override
        public void draw(Canvas canvas) {
            if (mFillPaint != null && mPath != null) {
                canvas.drawPath(mPath, mFillPaint);
            }
            if (mBorderPaint != null && mBorderPath != null) {
                canvas.drawPath(mBorderPath, mBorderPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (mFillPaint != null) mFillPaint.setColorFilter(colorFilter);
            if (mBorderPaint != null) mBorderPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reports translucent since the rounded path leaves the corners unpainted.
            return PixelFormat.TRANSLUCENT;
        }



}
}
