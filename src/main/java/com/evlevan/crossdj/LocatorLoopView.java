/*
 * Drives one deck's locator pads, loop controls and slip-loop pads, turning touches into locator
 * actions and parameter writes on the DjMix player from MixSession. The engine reports back
 * through loopListener and stateListener, which post button updates to the UI thread. setPlayerIdx
 * must be called once after inflation: it wires every child, mirrors the layout for deck 1, and
 * for deck 0 links the tutorial. Native listeners are registered only through the MixSession mode
 * callbacks, which this view subscribes to while attached. Deck 0 also reports view rectangles to
 * the tutorial overlay.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ToolsAll;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.LocatorButton;

/**
 * As a View.OnClickListener it slides oldView in over currentView, and as a tutorial listener it
 * lets the tutorial force selected states through needToCallSpecificLayout.
 */
public final class LocatorLoopView extends RelativeLayout implements View.OnClickListener, MixSession.ModeListener, DynamicTutoView.TutoForLocLoopListener {

	static final boolean IS_SLIP_LOOP_IN_APP_PURCHASE = false;
	/**
	 * Written to the LOOP parameter to start a loop (slip pad pressed with none active) or to end
	 * one (entering slip mode, releasing the slip area); the resulting state returns through
	 * loopListener values[3].
	 */
	final static int TRIG_LOOP = -1;
	/**
	 * Two rows of LocatorButton children; the kill button's handler indexes the second row with
	 * the first row's indices, so the second row must have at least as many children.
	 */
	ViewGroup firstLocatorButtonsLayout = null;
	ViewGroup secondLocatorButtonsLayout = null;
	/**
	 * Exchanged at the end of every slide animation in onClick, so oldView is always the one slid
	 * in next.
	 */
	ViewGroup oldView, currentView;
	CrossButton timeLoopButton = null;
	TranslateAnimation switchingAnimation = null;
	/**
	 * While true, pads send nothing on press and REMOVE on release instead of TOUCHED_DOWN and
	 * TOUCHED_UP.
	 */
	boolean isInRemoveLocatorMode = false;
	/**
	 * Mirrors values[3] > 0 from loopListener; read by the slip handlers to decide whether writing
	 * TRIG_LOOP starts or ends a loop.
	 */
	boolean isLoopActive = false;
	/**
	 * Last loop length reported by the engine, starting at beat4; its ordinal is what LOOP_LENGTH
	 * receives, and the less/more buttons step from it.
	 */
	DjMixPlayer.AutoLoopLengthId currentLoopId = DjMixPlayer.AutoLoopLengthId.beat4;
	/**
	 * Deck index; 0 selects the first drawable set and tutorial wiring, 1 mirrors the layout, and
	 * any other value takes the non-zero branches.
	 */
	int playerIdx;
	private CrossButton mTimeLessBtn;
	private CrossButton mTimeMoreBtn;
	private ViewGroup slipLoopLayout;
	/**
	 * While true, loopListener still updates isLoopActive but leaves currentLoopId and the time
	 * button alone.
	 */
	boolean isInSlipLoopMode;
	/**
	 * Assigned only by the two-argument constructor, which the one-argument one reaches too; a
	 * direct three-argument construction leaves it null for setBG and setBG2.
	 */
	private Context mContext;

	/**
	 * Picks the slip button background by resource name: deck 0 gets "slip_btn", every other index
	 * "slip_btn2".
	 */
	public void setBG(CrossButton button) {
		if (playerIdx == 0) {
			button.setBackgroundResource(ToolsAll.getIdDrawable(mContext, "slip_btn"));
		} else {
			button.setBackgroundResource(ToolsAll.getIdDrawable(mContext, "slip_btn2"));
		}
	}

	/**
	 * Same per-deck choice for the kill button, between "btn_remove_loc" and "btn_remove_loc_b".
	 */
	public void setBG2(CrossButton button) {
		if (playerIdx == 0) {
			button.setBackgroundResource(ToolsAll.getIdDrawable(mContext, "btn_remove_loc"));
		} else {
			button.setBackgroundResource(ToolsAll.getIdDrawable(mContext, "btn_remove_loc_b"));
		}
	}

	public LocatorLoopView(Context context) {
		this(context, null);
	}

	/**
	 * mContext is assigned only after the chained constructors return, so it is still null during
	 * RelativeLayout construction.
	 */
	public LocatorLoopView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.mContext = context;

	}

	public LocatorLoopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * Maps a loop length to its padded label, e.g. beat4 gives " 4 " and sixteenthBeat gives "
	 * 1/16 "; a constant not listed gives "", and a null argument throws NullPointerException in
	 * the switch.
	 */
	public static String getStringDescFromAutoloopId(DjMixPlayer.AutoLoopLengthId autoLoopLengthId) {
		switch (autoLoopLengthId) {
			case halfBeat:
				return " 1/2 ";
			case eighthBeat:
				return " 1/8 ";
			case quarterBeat:
				return " 1/4 ";
			case sixteenthBeat:
				return " 1/16 ";
			case singleBeat:
				return " 1 ";
			case thirtySecondthBeat:
				return " 1/32 ";
			case beat2:
				return " 2 ";
			case beat8:
				return " 8 ";
			case beat4:
				return " 4 ";
			case beat16:
				return " 16 ";
			case beat32:
				return " 32 ";
		}
		return "";
	}

	/**
	 * The order matters: registerViewLayoutForTuto uses the row fields and
	 * mTimeLessBtn/mTimeMoreBtn, which initLocatorView and initLoopView assign first.
	 */
	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;

		initLocatorView();
		initLoopView();
		registerViewLayoutForTuto();

		// Deck 1 mirrors deck 0: anchors move from one parent edge to the other and left/right
		// margins are exchanged so the panel reads from the opposite side.
		if (1 == playerIdx) {
			if (CrossDJActivity.sIsLayoutTablet) {
				RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) findViewById(R.id.loopLayout).getLayoutParams();
				lparam.addRule(RelativeLayout.RIGHT_OF, R.id.killButton);
				lparam.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);

				lparam = (RelativeLayout.LayoutParams) findViewById(R.id.slipButton).getLayoutParams();
				// addRule with an anchor of 0 clears that rule, so ALIGN_PARENT_LEFT is dropped
				// before ALIGN_PARENT_RIGHT is set.
				lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				int tmp = lparam.leftMargin;
				lparam.leftMargin = lparam.rightMargin;
				lparam.rightMargin = tmp;

				lparam = (RelativeLayout.LayoutParams) findViewById(R.id.killButton).getLayoutParams();
				lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// Unlike the other views, the kill button takes the right margin on its left and
				// gets no right margin, rather than a swap.
				lparam.leftMargin = lparam.rightMargin;
				lparam.rightMargin = 0;

				lparam = (RelativeLayout.LayoutParams) findViewById(R.id.locatorsGroupLayout).getLayoutParams();

				tmp = lparam.leftMargin;
				lparam.leftMargin = lparam.rightMargin;
				lparam.rightMargin = tmp;

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);
				tmp = params.leftMargin;
				params.leftMargin = params.rightMargin;
				params.rightMargin = tmp;
			} else {
				View loopLayout = findViewById(R.id.loopLayout);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loopLayout.getLayoutParams();
				// On phones the loop layout margins come from the two dimens instead of a swap of
				// the existing values.
				params.leftMargin = getResources().getDimensionPixelSize(R.dimen.zone_space_player);
				params.rightMargin = getResources().getDimensionPixelSize(R.dimen.zone_space);
				loopLayout.setLayoutParams(params);

				RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) findViewById(R.id.slipButton).getLayoutParams();
				lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				lparam = (RelativeLayout.LayoutParams) findViewById(R.id.killButton).getLayoutParams();
				lparam.addRule(RelativeLayout.RIGHT_OF);
				lparam.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);

				params = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_LEFT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				int tmp = params.leftMargin;
				params.leftMargin = params.rightMargin;
				params.rightMargin = tmp;
				params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.slipButton);

				View buttonSwitchAvoider = findViewById(R.id.buttonSwitchAvoider);
				// Layouts without this view end the method here; nothing else in this branch
				// follows it.
				if (buttonSwitchAvoider == null) {
					return;
				}
				lparam = (RelativeLayout.LayoutParams) buttonSwitchAvoider.getLayoutParams();
				lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		} else {
			// Deck 0 becomes the tutorial's listener for loop/locator states; the cast requires
			// the context to be a CrossDJActivity.
			if (((CrossDJActivity)getContext()).tutoView != null){
				((CrossDJActivity)getContext()).tutoView.setTutoForLocLoopListener(this);
			}
		}
	}

	/**
	 * Drops the mode subscription taken in onAttachedToWindow and the tutorial layout listeners
	 * added in setPlayerIdx.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MixSession.unRegisterModeListener(this);
		unRegisterViewLayoutForTuto();
	}

	/**
	 * Registration for mode changes is what later calls registerNativeListeners through
	 * modeHasChanged.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		MixSession.registerModeListener(this);
	}

	/**
	 * Layout params are adjusted before super.onMeasure so this same pass measures with them; the
	 * adjustments stay in place for later passes.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (CrossDJActivity.sIsLayoutTablet) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			int maxWidth = getResources().getDimensionPixelSize(R.dimen.layoutLoopWidthMax);
			int maxHeight = getResources().getDimensionPixelSize(R.dimen.layoutLoopHeightMax);
			int locatorGroupHeight = getResources().getDimensionPixelSize(R.dimen.groupLocatorHeight);

			LayoutParams lparams = (LayoutParams) findViewById(R.id.locatorsGroupLayout).getLayoutParams();

			// On a wide tablet the locator group is capped at layoutLoopWidthMax and centred, and
			// the time loop button drops its weight for a fixed loopButtonMaxWidth.
			if (width > maxWidth) {
				lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lparams.width = maxWidth;

				LinearLayout.LayoutParams lllparams = (LinearLayout.LayoutParams) findViewById(R.id.timeLoopButton).getLayoutParams();
				lllparams.weight = 0;
				lllparams.width = getResources().getDimensionPixelSize(R.dimen.loopButtonMaxWidth);
			}
			// When taller than layoutLoopHeightMax the locator group takes a fixed height and its
			// ABOVE anchor is cleared.
			if (height > maxHeight) {
				lparams.height = locatorGroupHeight;
				lparams.addRule(RelativeLayout.ABOVE, 0);
			}

		} else {
			int bottomMargin = getResources().getDimensionPixelSize(R.dimen.btn_loop_view)+2*getResources().getDimensionPixelSize(R.dimen.default_margin);
			// Phones give the loop layout a third of the height left after the loop button and two
			// default margins, e.g. 900 px with a 60 px reserve gives (900 - 60) / 3 = 280 px.
			int heightMeasure = (MeasureSpec.getSize(heightMeasureSpec)-bottomMargin)/3;
			RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) findViewById(R.id.loopLayout).getLayoutParams();
			lparams.height = heightMeasure;

		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The kill button toggles remove mode, shows it as its selected state and pushes the same
	 * state to every pad in both rows.
	 */
	public void initLocatorView() {
		CrossButton killLocatorBtn = (CrossButton) findViewById(R.id.killButton);
		setBG2(killLocatorBtn);
		killLocatorBtn.setPlayerIdx(playerIdx);
		killLocatorBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isInRemoveLocatorMode = !isInRemoveLocatorMode;
				v.setSelected(isInRemoveLocatorMode);
				for (int i = 0; i < firstLocatorButtonsLayout.getChildCount(); i++) {
					(((LocatorButton) firstLocatorButtonsLayout.getChildAt(i))).setRemoveState(isInRemoveLocatorMode);
					(((LocatorButton) secondLocatorButtonsLayout.getChildAt(i))).setRemoveState(isInRemoveLocatorMode);
				}
			}
		});

		// The row fields are assigned after the click handler is attached; the handler reads them
		// only when clicked.
		firstLocatorButtonsLayout = (ViewGroup) findViewById(R.id.firstLocatorsLayout);
		initLocatorPads(firstLocatorButtonsLayout);
		secondLocatorButtonsLayout = (ViewGroup) findViewById(R.id.secondLocatorsLayout);
		initLocatorPads(secondLocatorButtonsLayout);
	}
	
	/**
	 * Only deck 0, and only while the tutorial view exists, feeds layout changes of both pad rows
	 * and the less/more buttons to the tutorial.
	 */
	private void registerViewLayoutForTuto(){
		DynamicTutoView tutoView = ((CrossDJActivity) getContext()).tutoView;
		if (playerIdx == 0){
			if (tutoView != null){
			firstLocatorButtonsLayout.addOnLayoutChangeListener(tutoView);
			secondLocatorButtonsLayout.addOnLayoutChangeListener(tutoView);
				mTimeLessBtn.addOnLayoutChangeListener(tutoView);
				mTimeMoreBtn.addOnLayoutChangeListener(tutoView);
			}
		}
	}
	
	/**
	 * Removes exactly what registerViewLayoutForTuto added, under the same deck and tutorial-view
	 * conditions.
	 */
	private void unRegisterViewLayoutForTuto(){
		DynamicTutoView tutoView = ((CrossDJActivity) getContext()).tutoView;
		if (playerIdx == 0){
			if (tutoView != null){
			firstLocatorButtonsLayout.removeOnLayoutChangeListener(tutoView);
			secondLocatorButtonsLayout.removeOnLayoutChangeListener(tutoView);
				mTimeLessBtn.removeOnLayoutChangeListener(tutoView);
				mTimeMoreBtn.removeOnLayoutChangeListener(tutoView);
			}
		}
	}

	/**
	 * The strings match the names of the loopListener and stateListener methods below, which
	 * receive the LOOPINFO and LOCATORSTATE values for this deck.
	 */
	protected void registerNativeListeners() {
		MixSession.getDjMixInstance().player().registerListener(playerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
		MixSession.getDjMixInstance().player().registerListener(playerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "stateListener", this);
	}

	/**
	 * One call removes both registrations made by registerNativeListeners for this deck.
	 */
	protected void unRegisterNativeListeners() {
		MixSession.getDjMixInstance().player().unRegisterListener(playerIdx, this);
	}

	/**
	 * Every child of the row must be a LocatorButton; press and release are forwarded with the
	 * pad's locator number, and returning false lets the button's own touch handling run too.
	 */
	private void initLocatorPads(ViewGroup root) {
		for (int i = 0; i < root.getChildCount(); i++) {
			final LocatorButton button = (LocatorButton) root.getChildAt(i);
			button.setPlayerIdx(playerIdx);
			button.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						locatorPadTouchedOn(button.getLocatorNum());
						break;
					case MotionEvent.ACTION_UP:
						locatorPadTouchedOff(button.getLocatorNum());
						break;
					}
					return false;
				}

			});
		}
	}

	public void initLoopView() {

		final View loopLayout = findViewById(R.id.loopLayout);
		slipLoopLayout = (ViewGroup) findViewById(R.id.slipLoopLayout);
		final CrossButton locatorKillButton = (CrossButton) findViewById(R.id.killButton);

		// Screen density, used for the slip button's 5 dp corner radius.
		final float dp = getResources().getDisplayMetrics().density;

		final CrossButton slipButton = (CrossButton) findViewById(R.id.slipButton);
		setBG(slipButton);
		slipButton.setPlayerIdx(playerIdx);
		// Slip mode is entered when the loop layout is visible: loop controls, pad rows and the
		// kill button are hidden, the slip pads are shown, and an active loop is ended.
		slipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isSelected = loopLayout.getVisibility() == View.VISIBLE;
				if (isSelected) {
					loopLayout.setVisibility(View.GONE);
					firstLocatorButtonsLayout.setVisibility(GONE);
					secondLocatorButtonsLayout.setVisibility(GONE);
					locatorKillButton.setVisibility(GONE);

					slipLoopLayout.setVisibility(VISIBLE);
					slipLoopLayout.invalidate();

					if (isLoopActive) {
						MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
					}
					timeLoopButton.setSelected(false);
				} else {
					loopLayout.setVisibility(View.VISIBLE);
					firstLocatorButtonsLayout.setVisibility(VISIBLE);
					secondLocatorButtonsLayout.setVisibility(VISIBLE);
					locatorKillButton.setVisibility(VISIBLE);

					slipLoopLayout.setVisibility(GONE);

					// Leaving slip mode writes back currentLoopId, which loopListener left
					// unchanged while slip pads altered the length, so the length from before slip
					// mode returns.
					MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, currentLoopId.ordinal());
				}
				// The button is selected exactly when slip mode is on, and LOOP_MODE is 1 then, 0
				// otherwise.
				v.setSelected(isSelected);
				MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_MODE, isSelected ? 1 : 0);
				// Set last, so loopListener starts or stops ignoring length updates only after the
				// engine parameters were written.
				isInSlipLoopMode = isSelected;
			}

		});
		// Rebuilds the background at the new size: a radial gradient centred on the button with
		// radius width / 2, clipped to a 5 dp rounded rectangle, shown when selected or pressed.
		slipButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
			@Override
			public void onButtonSizeWillChange(final int width, final int height, int oldWidth, int oldHeight) {
				final Drawable bkg = slipButton.getBackground();
				final StateListDrawable slipActiveDrawable = new StateListDrawable();
				Shader gradientDraw = new RadialGradient(width / 2, height / 2, width / 2,
						ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx),
						Shader.TileMode.CLAMP);
				Path shapePath = new Path();
				shapePath.addRoundRect(new RectF(0, 0, width, height), 5 * dp, 5 * dp, Path.Direction.CCW);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setShader(gradientDraw);
				Drawable activeBtnDrawable = slipButton.new DefaultButtonDrawable(shapePath, null, paint, null);
				slipActiveDrawable.addState(new int[]{android.R.attr.state_selected}, activeBtnDrawable);
				slipActiveDrawable.addState(new int[]{android.R.attr.state_pressed}, activeBtnDrawable);
				// The default state keeps whatever background is current; after a first resize
				// that is the StateListDrawable built here.
				slipActiveDrawable.addState(new int[]{}, bkg);
				slipButton.setBackground(slipActiveDrawable);
			}

			@Override
			public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {
			}
		});

		// Releasing on the slip area ends an active loop and clears the selection of every slip
		// pad.
		slipLoopLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP) {
					if (isLoopActive) {
						MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
					}

					int childCount = slipLoopLayout.getChildCount();

					for (int i = 0; i < childCount; i++) {
						slipLoopLayout.getChildAt(i).setSelected(false);
					}
				}
				return false;
			}
		});

		// Pad index mapping: the first three children count up from 0 and the rest count down from
		// 8 - i, e.g. with six pads i = 0..5 gives 0, 1, 2, 5, 4, 3.
		for (int i = 0; i < slipLoopLayout.getChildCount(); i++) {
			CrossButton b = (CrossButton) slipLoopLayout.getChildAt(i);
			final int buttonIdx;
			if (i < 3) {
				buttonIdx = i;
			} else {
				buttonIdx = 8 - i;
			}
			b.setPlayerIdx(playerIdx);

			// Press starts a loop if none is active, then sets the length to sixteenthBeat's
			// ordinal plus the pad index; returning true consumes every event, so the pad's own
			// touch handling does not run.
			b.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (!isLoopActive) {
							MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
						}
						MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, DjMixPlayer.AutoLoopLengthId.sixteenthBeat.ordinal() + buttonIdx);
						v.setSelected(true);
						break;
					case MotionEvent.ACTION_UP:
						v.setSelected(false);
						break;
					}
					return true;
				}
			});
		}

		timeLoopButton = (CrossButton) findViewById(R.id.timeLoopButton);
		// The label starts from the default length, " 4 " for beat4, until loopListener reports
		// another.
		timeLoopButton.setTextToDisplay(getStringDescFromAutoloopId(currentLoopId));
		timeLoopButton.setPlayerIdx(playerIdx);
		timeLoopButton.setIsPad(true);
		// Pressing triggers the loop; returning false leaves the button's pressed and click
		// handling intact.
		timeLoopButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					loopButtonTouched();
				}
				return false;
			}
		});
		mTimeLessBtn = (CrossButton) findViewById(R.id.lessTimeLoopButton);
		mTimeLessBtn.setPlayerIdx(playerIdx);
		mTimeLessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decreaseLoopLength();
			}
		});
		// The left arrow background is inset by half the border on each side; its active gradient
		// sits at two thirds of the width with radius one third, e.g. width 90 gives centre 60 and
		// radius 30.
		mTimeLessBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
			@Override
			public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
				float density = getResources().getDisplayMetrics().density;

				float borderBtns = getResources().getDimension(R.dimen.buttonBorder);
				float incBorder = borderBtns / 2;
				Rect textBounds = new Rect((int) incBorder, (int) incBorder, (int) (width - incBorder),
						(int) (height - incBorder));
				ArrowDrawable bkg = new ArrowDrawable(textBounds, 0xFF595F69, 0xFF6A6D73,
						ArrowDrawable.Orientation.left, borderBtns, density * 8);

				RadialGradient gradientDraw = new RadialGradient(width * 2 / 3, height / 2, width / 3,
						ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx),
						Shader.TileMode.CLAMP);
				ArrowDrawable activeBtnDrawable = new ArrowDrawable(textBounds, Color.BLACK,
						ThemeUtils.getDarkerPlayerColor(playerIdx, 0.4f), ArrowDrawable.Orientation.left, borderBtns,
						density * 8);
				activeBtnDrawable.setPaintShader(gradientDraw);

				StateListDrawable slipActiveDrawable = new StateListDrawable();
				// A StateListDrawable uses the first matching entry, so pressed and selected share
				// the active arrow and the empty state set is the fallback.
				slipActiveDrawable.addState(new int[]{android.R.attr.state_pressed}, activeBtnDrawable);
				slipActiveDrawable.addState(new int[]{android.R.attr.state_selected}, activeBtnDrawable);
				slipActiveDrawable.addState(new int[]{}, bkg);
				mTimeLessBtn.setBackground(slipActiveDrawable);
			}

			@Override
			public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {
			}
		});
		mTimeMoreBtn = (CrossButton) findViewById(R.id.moreTimeLoopButton);
		mTimeMoreBtn.setPlayerIdx(playerIdx);
		mTimeMoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				increaseLoopLength();
			}
		});
		// Mirror of the less button: a right arrow with its gradient centred at one third of the
		// width.
		mTimeMoreBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
			@Override
			public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
				float density = getResources().getDisplayMetrics().density;

				float borderBtns = getResources().getDimension(R.dimen.buttonBorder);
				float incBorder = borderBtns / 2;
				Rect textBounds = new Rect((int) incBorder, (int) incBorder, (int) (width - incBorder),
						(int) (height - incBorder));
				ArrowDrawable bkg = new ArrowDrawable(textBounds, 0xFF595F69, 0xFF6A6D73,
						ArrowDrawable.Orientation.right, borderBtns, density * 8);

				Shader gradientDraw = new RadialGradient(width / 3, height / 2, width / 3,
						ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx),
						Shader.TileMode.CLAMP);
				ArrowDrawable activeBtnDrawable = new ArrowDrawable(textBounds, Color.BLACK,
						ThemeUtils.getDarkerPlayerColor(playerIdx, 0.4f), ArrowDrawable.Orientation.right, borderBtns,
						density * 8);
				activeBtnDrawable.setPaintShader(gradientDraw);

				StateListDrawable slipActiveDrawable = new StateListDrawable();
				slipActiveDrawable.addState(new int[]{android.R.attr.state_pressed}, activeBtnDrawable);
				slipActiveDrawable.addState(new int[]{android.R.attr.state_selected}, activeBtnDrawable);
				slipActiveDrawable.addState(new int[]{}, bkg);
				mTimeMoreBtn.setBackground(slipActiveDrawable);
			}

			@Override
			public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {
			}
		});

		// Reports these views' window rectangles to the tutorial whenever their layout changes.
		// Only deck 0 does this, and only while the tutorial view exists.
		if (playerIdx == 0) {
			slipLoopLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
										   int oldRight, int oldBottom) {
					// The reported zone is the window position plus the laid-out size, e.g. window
					// x 100 with left 0 and right 80 spans 100 to 180.
					int[] locationInfo = new int[2];
					v.getLocationInWindow(locationInfo);
					DynamicTutoView tutoView = ((CrossDJActivity) getContext()).tutoView;
					if (tutoView != null) {
						tutoView.setSlipLoopZone(locationInfo[0], locationInfo[1],
								locationInfo[0] + right - left, locationInfo[1] + bottom - top);
					}
				}
			});
			locatorKillButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
										   int oldRight, int oldBottom) {
					int[] locationInfo = new int[2];
					v.getLocationInWindow(locationInfo);
					DynamicTutoView tutoView = ((CrossDJActivity) getContext()).tutoView;
					if (tutoView != null) {
						tutoView.setKillLocatorBtnZone(locationInfo[0], locationInfo[1],
								locationInfo[0] + right - left, locationInfo[1] + bottom - top);
					}
				}
			});
			slipButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
										   int oldRight, int oldBottom) {
					int[] locationInfo = new int[2];
					v.getLocationInWindow(locationInfo);
					DynamicTutoView tutoView = ((CrossDJActivity) getContext()).tutoView;
					if (tutoView != null) {
						tutoView.setSlipBtnZone(locationInfo[0], locationInfo[1],
								locationInfo[0] + right - left, locationInfo[1] + bottom - top);
					}
				}
			});
		}
	}

	/**
	 * Deck 0 slides in from the left edge (-width to 0), deck 1 from this view's right coordinate
	 * to its width minus currentView's width.
	 */
	@Override
	public synchronized void onClick(View v) {
		boolean toRight = playerIdx == 0;

		float fromXDelta;
		float toXDelta;
		if (toRight) {
			fromXDelta = -currentView.getWidth();
			toXDelta = 0;
		} else {
			fromXDelta = getRight();
			toXDelta = getWidth() - currentView.getWidth();
		}

				// The animation is built once, so later clicks reuse the deltas from the first
				// one; a click while it is running is ignored.
				if (switchingAnimation == null) {
					switchingAnimation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
					switchingAnimation.setDuration(300);
					switchingAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// On completion the view that was shown is removed and the two
							// references swap, ready for the next slide.
							removeView(currentView);
							ViewGroup tmp = oldView;
							oldView = currentView;
							currentView = tmp;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
		} else if (!switchingAnimation.hasEnded() && switchingAnimation.hasStarted()) {
			/* Is currently animating */
			return;
				}

				// The incoming view is attached if needed and raised so it animates over the
				// outgoing one.
				if (oldView.getParent() == null) {
					addView(oldView);
				}
				bringChildToFront(oldView);
				oldView.startAnimation(switchingAnimation);


	}

	/**
	 * values[0] is the locator number and values[1] >= 0 means active; calls before
	 * initLocatorView or with fewer than two values are ignored, and a number with no matching pad
	 * is dropped.
	 */
	public void stateListener(float[] values, int length) {
		if (firstLocatorButtonsLayout == null || length < 2) {
			return;
		}
		final LocatorButton concernedButton = getLocatorButton((int) values[0]);
		if (concernedButton != null) {
			final boolean isActive = values[1] >= 0;
			// The button update is posted to the UI thread, and only when the context is an
			// Activity.
			if (getContext() instanceof Activity) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						concernedButton.setState(isActive);
					}
				});
			}
		}
	}

	/**
	 * values[2] is the loop length ordinal and values[3] > 0 means active; fewer than four values,
	 * or a call before initLoopView, is ignored.
	 */
	public void loopListener(float[] values, final int length) {
		if (length >= 4 && timeLoopButton != null) {
			// Compared before isLoopActive is overwritten, so the selection is only touched when
			// the active state actually flips.
			boolean needToChangeLoopState = isLoopActive != values[3] > 0;
			isLoopActive = values[3] > 0;

			if (isInSlipLoopMode)
				return;

			// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
			currentLoopId = DjMixPlayer.AutoLoopLengthId.values()[(int) values[2]];
			final String loopValue = getStringDescFromAutoloopId(currentLoopId);
			// A final copy so the Runnable can capture it.
			final boolean needToChangeLoopState2 = needToChangeLoopState;
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (needToChangeLoopState2) {
						timeLoopButton.setSelected(isLoopActive);
					}
					timeLoopButton.setTextToDisplay(loopValue);
				}
			});
		}
	}

	/**
	 * The tutorial forces a layout: performClick runs the real handlers, with their engine writes,
	 * only when the current selection differs from the requested one.
	 */
	@Override
	public void needToCallSpecificLayout(boolean slipLoopNeeded, boolean locatorKillNeeded, boolean loopTimeNeeded,
										 boolean firstLocatorNeeded) {
		View view = findViewById(R.id.slipButton);
		View locatorKillView = findViewById(R.id.killButton);
		if (view.isSelected() != slipLoopNeeded) {
			view.performClick();
		}
		if (locatorKillView.isSelected() != locatorKillNeeded) {
			locatorKillView.performClick();
		}
		timeLoopButton.setSelected(loopTimeNeeded);
		firstLocatorButtonsLayout.getChildAt(0).setSelected(firstLocatorNeeded);
	}

	/**
	 * Numbers within the first row's tag range index that row from its first tag; any other goes
	 * to the second row, e.g. first row 0..3 and second 4..7 maps 5 to second-row child 1, and an
	 * index outside a row yields null from getChildAt.
	 */
	private LocatorButton getLocatorButton(int locatorNumber) {
		int indexLastLocatorButtonFirstLayout = ((LocatorButton) firstLocatorButtonsLayout
				.getChildAt(firstLocatorButtonsLayout.getChildCount() - 1)).getLocatorNum();
		int firstLocatorTag = ((LocatorButton) firstLocatorButtonsLayout.getChildAt(0)).getLocatorNum();
		LocatorButton targetButton;
		if (locatorNumber < firstLocatorTag || locatorNumber > indexLastLocatorButtonFirstLayout) {
			int indexFirstLocatorButtonSecondLayout = ((LocatorButton) secondLocatorButtonsLayout.getChildAt(0)).getLocatorNum();
			targetButton = (LocatorButton) secondLocatorButtonsLayout.getChildAt(locatorNumber
					- indexFirstLocatorButtonSecondLayout);
		} else {
			targetButton = (LocatorButton) firstLocatorButtonsLayout.getChildAt(locatorNumber - firstLocatorTag);
		}
		return targetButton;
	}

	/**
	 * In remove mode a press sends nothing, so removal happens only on release.
	 */
	void locatorPadTouchedOn(int num) {
		if (!isInRemoveLocatorMode) {
			MixSession.getDjMixInstance().player().locatorAction(playerIdx, num, IMixPlayer.LocatorAction.TOUCHED_DOWN);
		}
	}

	void locatorPadTouchedOff(int num) {
		if (isInRemoveLocatorMode)
			MixSession.getDjMixInstance().player().locatorAction(playerIdx, num, IMixPlayer.LocatorAction.REMOVE);
		else {
			MixSession.getDjMixInstance().player().locatorAction(playerIdx, num, IMixPlayer.LocatorAction.TOUCHED_UP);
		}
	}

	void loopButtonTouched() {
		MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
	}

	/**
	 * Steps from currentLoopId, which changes only when the engine reports back, e.g. ordinal 3
	 * sends 2; at ordinal 0 nothing is sent.
	 */
	void decreaseLoopLength() {
		int currentLoopIdx = currentLoopId.ordinal();
		if (currentLoopIdx - 1 >= 0) {
			MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, currentLoopIdx - 1);

		}
	}

	/**
	 * Sends the next ordinal, stopping at the last AutoLoopLengthId constant.
	 */
	void increaseLoopLength() {
		int currentLoopIdx = currentLoopId.ordinal();

		if (currentLoopIdx + 1 < DjMixPlayer.AutoLoopLengthId.values().length) {
			MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, currentLoopIdx + 1);
		}
	}

	/**
	 * Listeners are dropped before the mode switch and added again through getDjMixInstance() once
	 * modeHasChanged arrives.
	 */
	@Override
	public void modeWillChange() {
		unRegisterNativeListeners();
	}

	@Override
	public void modeHasChanged() {
		registerNativeListeners();
	}
}
