/*
 * Drives one deck's effects panel. It has a touch pad that switches an effect on and steers its
 * two parameters, a hold toggle, and a drop-down list of effects in which locked packs start an
 * in-app purchase. The view listens to MixSession mode changes only while attached. Each
 * modeHasChanged builds or reuses the shared effect list, sorts it, installs a fresh adapter,
 * selects the stored row in the mix engine and registers native listeners; modeWillChange removes
 * them. The engine's selected-effect callback, selectedFxListener, maps a native index back to a
 * row and refreshes the label on the UI thread. Hold state and selected row survive state save and
 * restore.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.FxControlBar;
import com.evlevan.crossdj.widgets.FxSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FxView extends RelativeLayout implements MixSession.ModeListener, DynamicTutoView.TutoForFxListener{

	static final boolean IS_MORE_FX_IN_APP_PURCHASE = true;

	private ListView fxListView;
	private FxArrayAdapter mFxAdapter;
	/**
	 * Deck index passed to every engine call. Deck 1 mirrors the layout left-to-right, and only
	 * deck 0 reports widget zones to tutoView.
	 */
	private int playerIdx = 0;
	/**
	 * isHoldOn keeps the effect active after the finger leaves the pad. touched is true between a
	 * pad ACTION_DOWN and the matching UP or CANCEL, so turning hold off mid-touch does not cut
	 * the effect.
	 */
	private boolean isHoldOn = false, touched = false;
	/**
	 * Row in the sorted fxList, not a native effect index; the two differ once sorting moves
	 * purchased effects to the top.
	 */
	private int selectedFxPosition = 0;
    private TextView toggleFxList = null;
    private View toggleHoldOn = null;
    private FxSurfaceView fxSurfaceView = null;

    /**
     * Carries the hold flag and selected row. writeToParcel and the Parcel constructor must use
     * the same order: the flag as an int (1 or 0), then the row.
     */
    public static class FxSavedState extends BaseSavedState {
		boolean wasHoldOn;
		int selectedFx;

		public FxSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(wasHoldOn ? 1 : 0);
			dest.writeInt(selectedFx);
		}

		//required field that makes Parcelables from a Parcel
		public static final Parcelable.Creator<FxSavedState> CREATOR = new Parcelable.Creator<FxSavedState>() {
			public FxSavedState createFromParcel(Parcel in) {
				return new FxSavedState(in);
			}
			public FxSavedState[] newArray(int size) {
				return new FxSavedState[size];
			}
		};
		
	    private FxSavedState (Parcel in) {
	        super(in);
	        wasHoldOn = in.readInt() != 0;
	        selectedFx = in.readInt();
	    }
	}
	
	public FxView(Context context) {
		this(context, null);
	}

	public FxView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FxView(Context context,  AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSaveEnabled(true);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Registering on attach and removing on detach means only on-screen views receive mode
		// callbacks.
		MixSession.unRegisterModeListener(this);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		MixSession.registerModeListener(this);
	}
	
	/**
	 * Looks the pad up if it is still unset, so the engine is asked to drop the same object
	 * registerNativeListeners added.
	 */
	protected void unRegisterNativeListeners(){
		if(fxSurfaceView == null){
            fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
		}
		MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, fxSurfaceView);
		MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, this);
	}
	
	/**
	 * The pad follows the effect-enabled flag and XY position. This view follows selected-effect
	 * changes, under the name of its selectedFxListener method. Needs fxSurfaceView to be set
	 * first.
	 */
	protected void registerNativeListeners(){
		MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", fxSurfaceView);
		MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.XY, "positionListener", fxSurfaceView);
		MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.SELECTED_FX, "selectedFxListener", this);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		FxSavedState savedState = new FxSavedState(superState);
		savedState.wasHoldOn = isHoldOn;
		savedState.selectedFx = selectedFxPosition;
		return savedState;
	}
	/**
	 * Maps a native effect index back to its row in the sorted list. For example, if sorting put
	 * native index 1 at row 0, a report of 1 sets selectedFxPosition to 0. The row is stored even
	 * before an adapter exists; the label and highlight update is posted to the UI thread.
	 */
	public void selectedFxListener(int nativeFxIndex){
		for(int i=0; i<fxList.size(); i++) {
			FxStruct fxs = fxList.get(i);
			if(fxs.mNativeFxIndex == nativeFxIndex) {
				final String fxName = fxs.mFxName;
				selectedFxPosition = i;
				// Before modeHasChanged installs an adapter there is nothing to refresh, but the
				// stored row is still used when modeHasChanged selects the effect.
				if(fxListView == null || fxListView.getAdapter() == null) {
					return;
				}
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						toggleFxList.setText(fxName);
						((FxArrayAdapter) fxListView.getAdapter()).setCurrentPosition(selectedFxPosition);
						// Choosing an effect closes the drop-down if it was open.
						if(fxListView.getVisibility() == VISIBLE){
							switchFxListViewVisibility();
						}
					}
				});
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State saved by another class goes straight to the superclass.
		if (!(state instanceof FxSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		FxSavedState savedState = (FxSavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		isHoldOn = savedState.wasHoldOn;
		selectedFxPosition = savedState.selectedFx;
		if(toggleHoldOn==null)
			toggleHoldOn = findViewById(R.id.toggleHoldOn);
		if(toggleHoldOn != null)
			toggleHoldOn.setSelected(isHoldOn);

		// This local ListView hides the static fxList. Without an adapter, only the hold flag is
		// restored.
		ListView fxList = (ListView) findViewById(R.id.fxList);
		if(fxList != null && fxList.getAdapter() != null) {
			FxStruct fxs = (FxStruct) fxList.getAdapter().getItem(selectedFxPosition);
			if(fxs==null)
				return;
            if(toggleFxList == null)
                toggleFxList = (TextView) findViewById(R.id.toggleFxList);
            if(toggleFxList != null)
                toggleFxList.setText(fxs.mFxName);
			((FxArrayAdapter) fxList.getAdapter()).setCurrentPosition(selectedFxPosition);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		fxListView = (ListView) findViewById(R.id.fxList);
		fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
		toggleHoldOn = findViewById(R.id.toggleHoldOn);
	}
	
	/**
	 * Binds the panel to a deck and wires its handlers. It relies on onFinishInflate having found
	 * the list, pad and hold button. The list's adapter is set to mFxAdapter, which stays null
	 * until modeHasChanged has run.
	 */
	public void setPlayerIdx(final int playerIdx){
		this.playerIdx = playerIdx;

		FxControlBar fxControlBar = (FxControlBar) findViewById(R.id.fxControlBar);
		fxControlBar.setPlayerIdx(playerIdx);
		fxSurfaceView.setPlayerIdx(playerIdx);

		// Returning true consumes every event, so the pad keeps receiving MOVE and UP after DOWN.
		fxSurfaceView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
					case MotionEvent.ACTION_DOWN:
						startTouchFxPad();
						// falls through to send the touch position as well
					case MotionEvent.ACTION_MOVE:
						// Position is normalised to the pad size, with Y flipped so the bottom
						// edge is 0. On a 200x100 pad, a touch at (50, 25) sends 0.25 and 0.75.
						// Values are not clamped here.
						double valueX = event.getX()/v.getWidth();
						double valueY = 1.0 - event.getY()/v.getHeight();
						MixSession.getDjMixInstance().fx().setFxParam(playerIdx, valueX, valueY);
						break;
					// Both end the touch, so an interrupted gesture turns the effect off like a
					// normal release.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						stopTouchFxPad();
						break;
				}
				return true;
			}
		});
		
		fxListView.setAdapter(mFxAdapter);
		if (toggleFxList == null) {
			toggleFxList = (TextView) findViewById(R.id.toggleFxList);
		}
		toggleFxList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFxListViewVisibility();
			}
		});

		// A purchased row selects the effect in the engine; the label and highlight change in
		// selectedFxListener, not here. A locked row starts buying its pack, but only when the
		// context is an Activity.
		fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				FxStruct fx = (FxStruct) parent.getItemAtPosition(position);
				if(fx.isPurchased()){
					MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
				} else {
					if(getContext() instanceof Activity)
						CrossDJApplication.iabManager.buyInapp(fx.mSkuFxPack, (Activity) getContext());
				}
			}
		});

		toggleHoldOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				switchHoldOn();
			}
		});

		// Deck 1 sits on the other side, so its controls are mirrored.
		if(playerIdx == 1){
			Utils.invertLeftToRightLayout(fxControlBar);
			Utils.invertLeftToRightLayout(toggleFxList);
			Utils.invertLeftToRightLayout(toggleHoldOn);
			Utils.invertLeftToRightLayout(fxSurfaceView);
			Utils.invertLeftToRightLayout(findViewById(R.id.fxLayoutSurfaceView));
		}

		// Only deck 0 sends the window rectangles of the pad, list button and hold button to
		// tutoView, recomputed on each layout change. A view at (10, 40) sized 100x50 gives (10,
		// 40, 110, 90). The context is cast to CrossDJActivity.
		if(playerIdx == 0){
			fxSurfaceView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int[] locOnScreen = new int[2];
					view.getLocationInWindow(locOnScreen);
					((CrossDJActivity) getContext()).tutoView.setFxPadZone(locOnScreen[0], locOnScreen[1], locOnScreen[0] + (right-left), locOnScreen[1] + (bottom-top));
				}
			});
			toggleFxList.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int[] locOnScreen = new int[2];
					view.getLocationInWindow(locOnScreen);
					((CrossDJActivity) getContext()).tutoView.setSelectFxBtnZone(locOnScreen[0], locOnScreen[1], locOnScreen[0] + (right-left), locOnScreen[1] + (bottom-top));
				}
			});
			toggleHoldOn.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int[] locOnScreen = new int[2];
					view.getLocationInWindow(locOnScreen);
					((CrossDJActivity) getContext()).tutoView.setFxHoldBtnZone(locOnScreen[0], locOnScreen[1], locOnScreen[0] + (right-left), locOnScreen[1] + (bottom-top));
				}
			});
			// Registers for TutoForFxListener layout requests when tutoView exists.
			if(((CrossDJActivity) getContext()).tutoView != null)
			((CrossDJActivity) getContext()).tutoView.setTutoForFxListener(this);
		}
	}

	/**
	 * Shared by every FxView. It is built by the first modeHasChanged that finds it null or empty
	 * and is handed to each adapter, so re-sorting it reorders every adapter's rows.
	 */
	protected static List<FxStruct> fxList;

	/**
	 * Builds one entry per effect name the engine reports, with the native index taken from the
	 * name's position in that array. The map supplies each name's pack sku and display order.
	 * Low-Pass has no pack, so it always counts as purchased.
	 */
	protected void initFxList(){
		String[] fxNameTab = MixSession.getDjMixInstance().fx().getFxList();

		class FxInfos{
			String sku;
			int fxIndex;
			FxInfos(String sku, int fxIndex){
				this.sku=sku;
				this.fxIndex =fxIndex;
			}
		}
		Map<String, FxInfos> fxInfoMap = new LinkedHashMap<>();
		fxList = new ArrayList<>(fxNameTab.length);

		// FxPack Essentials
		fxInfoMap.put("Low-Pass",  new FxInfos(null,1));
		fxInfoMap.put("Bi-Filter",  new FxInfos("fx_pack_delayfilter",0));
		fxInfoMap.put("Hi-Pass",  new FxInfos("fx_pack_delayfilter",2));
		fxInfoMap.put("Delay", new FxInfos("fx_pack_delayfilter",3));
		fxInfoMap.put("Echo", new FxInfos("fx_pack_delayfilter",4));
		fxInfoMap.put("Reverb", new FxInfos("fx_pack_delayfilter",14));

		// FxPack Beats
		fxInfoMap.put("Brake", new FxInfos("fx_pack_beat",5));
		fxInfoMap.put("Roll", new FxInfos("fx_pack_beat",6));
		fxInfoMap.put("Chopper", new FxInfos("fx_pack_beat",7));
		fxInfoMap.put("Cut", new FxInfos("fx_pack_beat",8));

		// FxPack Morphs
		fxInfoMap.put("Phaser",  new FxInfos("fx_pack_morphing",9));
		fxInfoMap.put("X-Phaser",  new FxInfos("fx_pack_morphing",10));
		fxInfoMap.put("Jet",  new FxInfos("fx_pack_morphing",11));
		fxInfoMap.put("Flanger",  new FxInfos("fx_pack_morphing",12));
		fxInfoMap.put("Crush",  new FxInfos("fx_pack_morphing",13));
		fxInfoMap.put("Bliss",  new FxInfos("fx_pack_morphing",15));

		// Each name the engine reports is expected to be a key in fxInfoMap; the lookup result is
		// used directly.
		for(int i =0; i<fxNameTab.length; i++){
			FxInfos fxInfos = fxInfoMap.get(fxNameTab[i]);
			fxList.add(new FxStruct(fxNameTab[i], fxInfos.sku, i, fxInfos.fxIndex));
		}
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Flips the list and hold buttons through performClick only when their selected state differs,
     * so the usual click handlers run and nothing toggles twice. fakePosition goes to the pad.
     */
    @Override
	public void needToCallSpecificLayout(boolean fxListViewSelected, boolean isHoldOn, boolean fakePosition) {
		View traficLeftFxListVisibilityButton = findViewById(R.id.toggleFxList);
		if(toggleHoldOn == null)
			toggleHoldOn = findViewById(R.id.toggleHoldOn);
		if (fxSurfaceView == null)
			fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
		if(traficLeftFxListVisibilityButton.isSelected() != fxListViewSelected)
			traficLeftFxListVisibilityButton.performClick();
		if(toggleHoldOn.isSelected() != isHoldOn)
			toggleHoldOn.performClick();
		fxSurfaceView.setFakePosition(fakePosition);
	}

    /**
     * Toggles the drop-down and scrolls it to the selected row. The button's selected state
     * mirrors list visibility, which needToCallSpecificLayout compares against.
     */
    void switchFxListViewVisibility(){
        boolean isVisible = fxListView.getVisibility() == VISIBLE;
        fxListView.setVisibility(isVisible ? GONE : VISIBLE);
        fxListView.setSelection(selectedFxPosition);
        toggleFxList.setSelected(!isVisible);
    }

	/**
	 * Steps back from the selected row, wrapping from 0 to the last row and skipping locked rows,
	 * then selects that effect in the engine. With 15 rows and row 0 selected, it tries 14, 13 and
	 * so on. selectedFxPosition itself is not changed here.
	 */
	private void selectPreviousFx(){
		FxStruct fx;
		int resultPos = selectedFxPosition;
		do {
			if(resultPos > 0)
				--resultPos;
			else
				resultPos = fxList.size()-1;
			fx = (FxStruct) fxListView.getItemAtPosition(resultPos);
		} while(!fx.isPurchased());
		Log.i("selectFx", String.valueOf(resultPos));
		fxListView.setSelection(resultPos);
		MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
	}

	/**
	 * Mirror of selectPreviousFx: it steps forward, and from the last row wraps to 0.
	 */
	private void selectNextFx(){
		FxStruct fx;
		int resultPos = selectedFxPosition;
		do {
			if (resultPos < fxList.size() - 1)
				resultPos++;
			else
				resultPos = 0;
			fx = (FxStruct) fxListView.getItemAtPosition(resultPos);
			Log.i("try", String.valueOf(resultPos) + " " + fx.isPurchased());
		} while (!fx.isPurchased());
		Log.i("selectFx", String.valueOf(resultPos));
		fxListView.setSelection(resultPos);
		MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
	}

    /**
     * Turning hold off while no finger is on the pad stops the effect and resets the pad. With a
     * finger down, stopTouchFxPad does this on release instead.
     */
    void switchHoldOn(){
		isHoldOn = !isHoldOn;
		toggleHoldOn.setSelected(isHoldOn);
		if(!isHoldOn && !touched){
			MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
			fxSurfaceView.resetCoordinates();
		}
	}
	
	/**
	 * Each pad press switches the effect on, whatever the hold state.
	 */
	void startTouchFxPad(){
		touched = true;
		MixSession.getDjMixInstance().fx().activateFx(playerIdx, true);
	}
	/**
	 * With hold on, the effect keeps running and the pad keeps its coordinates until hold is
	 * released.
	 */
	void stopTouchFxPad(){
		touched = false;
		if(!isHoldOn) {
			MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
			fxSurfaceView.resetCoordinates();
		}
	}

	/**
	 * Rebuilds the list only when it is null or empty, sorts purchased effects first, installs a
	 * new adapter and reselects the stored row in the engine. The adapter then joins the billing
	 * listeners so purchases can re-sort the list.
	 */
	@Override
	public void modeHasChanged() {
		if(fxList == null || fxList.isEmpty())
			initFxList();
		Collections.sort(fxList);
		mFxAdapter = new FxArrayAdapter(getContext(), R.layout.fx_list, R.id.fxName, fxList, playerIdx);
		fxListView.setAdapter(mFxAdapter);
		// selectedFxPosition must be a valid row of fxList here.
		MixSession.getDjMixInstance().fx().selectFx(playerIdx, fxList.get(selectedFxPosition).mNativeFxIndex);
		if (toggleFxList == null)
			toggleFxList = (TextView) findViewById(R.id.toggleFxList);
		registerNativeListeners();
		if(CrossDJApplication.iabManager != null)
			CrossDJApplication.iabManager.registerInAppBillingListener(mFxAdapter);
	}

	/**
	 * Counterpart of modeHasChanged: drops the current adapter's billing listener and the native
	 * listeners.
	 */
	@Override
	public void modeWillChange() {
		if(CrossDJApplication.iabManager != null)
			CrossDJApplication.iabManager.unRegisterInAppBillingListener(mFxAdapter);
		unRegisterNativeListeners();
	}
	
	/**
	 * Draws purchased effects in white and locked ones greyed with their pack icon. The current
	 * row's text takes the deck colour.
	 */
	private static class FxArrayAdapter extends ArrayAdapter<FxStruct> implements InAppBillingManager.InAppBillingListener {

		final ColorDrawable bgColor;
		int currentPosition = 0;
		int playerIdx;

		FxArrayAdapter(Context context, int resource, int textViewResourceId,
					   List<FxStruct> objects, int playerIdx) {
			super(context, resource, textViewResourceId, objects);
			this.playerIdx = playerIdx;
			bgColor = new ColorDrawable(ThemeUtils.getPlayerColor(playerIdx));
		}

		/**
		 * Every row reports enabled, so locked rows still reach onItemClick and start the purchase
		 * even though getView disables their view.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * Redraws the rows so the highlighted text follows the new row.
		 */
		public void setCurrentPosition(int position){
			this.currentPosition = position;
			notifyDataSetChanged();
		}

		private class ViewHolder {
			TextView textView;
			ImageView logoView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View fxItemView = super.getView(position, convertView, parent);
			// The ViewHolder is cached in the row's tag on first use, so recycled rows skip the
			// lookups.
			if(fxItemView.getTag() == null){
				ViewHolder holder = new ViewHolder();
				holder.textView = (TextView) fxItemView.findViewById(R.id.fxName);
				holder.logoView = (ImageView) fxItemView.findViewById(R.id.fxInAppLogo);
				fxItemView.setTag(holder);
			}
			ViewHolder vh = (ViewHolder) fxItemView.getTag();

			FxStruct st = getItem(position);

			fxItemView.setEnabled(st.isPurchased());

			// The background shows the deck colour when selected or pressed and is transparent
			// otherwise. The empty state set is added last because a StateListDrawable uses the
			// first matching entry.
			StateListDrawable bgDrawable = new StateListDrawable();
			Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
			bgDrawable.addState(new int[] {android.R.attr.state_selected}, bgColor);
			bgDrawable.addState(new int[] {android.R.attr.state_pressed}, bgColor);
			bgDrawable.addState(new int[] {},  transparentDrawable);
			fxItemView.setBackground(bgDrawable);

			if(st.isPurchased()) {
				vh.textView.setTextColor(Color.WHITE);
				vh.logoView.setVisibility(View.GONE);
			} else {
				vh.textView.setTextColor(0xFF666666);
				vh.logoView.setVisibility(View.VISIBLE);
				if("fx_pack_delayfilter".equals(st.mSkuFxPack)) {
					vh.logoView.setImageResource(R.drawable.picto_essential_fx);
				} else if("fx_pack_beat".equals(st.mSkuFxPack)) {
					vh.logoView.setImageResource(R.drawable.picto_beats_fx);
				} else if("fx_pack_morphing".equals(st.mSkuFxPack)) {
					vh.logoView.setImageResource(R.drawable.picto_morph_fx);
				} else {
					vh.logoView.setImageDrawable(null);
				}
			}

			// The current row's colour state overrides the colour set above: white when selected
			// or pressed, the deck colour otherwise.
			if(position==currentPosition){
				ColorStateList colorState = new ColorStateList(new int[][]{
						{android.R.attr.state_selected},
						{android.R.attr.state_pressed},
						{}
				}, new int[]{
						Color.WHITE, Color.WHITE, ThemeUtils.getPlayerColor(playerIdx)
				});
				vh.textView.setTextColor(colorState);
			}

			return fxItemView;
		}

		/**
		 * Buying one of the three packs makes its effects purchased. Re-sorting the shared list
		 * moves them above the locked ones before the redraw.
		 */
		@Override
		public void onSuccessTransaction(String sku) {
			if("fx_pack_beat".equals(sku)
				|| "fx_pack_delayfilter".equals(sku)
				|| "fx_pack_morphing".equals(sku)) {
				Collections.sort(fxList);
					notifyDataSetChanged();
			}
		}
	}

	/**
	 * One effect: display name, pack sku (null when free), index used by the engine, and display
	 * order.
	 */
	public static class FxStruct implements Comparable<FxStruct>{
		String mFxName;
		String mSkuFxPack;
		int mNativeFxIndex;
		int mGuiFxIndex;

		public FxStruct(String fxName, String skuFxPack, int nativeFxIndex, int guiFxIndex) {
			mFxName = fxName;
			mSkuFxPack = skuFxPack;
			mNativeFxIndex = nativeFxIndex;
			mGuiFxIndex = guiFxIndex;
		}

		public boolean isPurchased(){
			return mSkuFxPack == null || InAppBillingManager.isInAppPurchased(mSkuFxPack);
		}

		@Override
		public String toString() {
			return mFxName;
		}

		/**
		 * Purchased effects come first, then ascending display order. With only Low-Pass owned,
		 * Low-Pass (order 1) sorts before Bi-Filter (order 0).
		 */
		@Override
		public int compareTo(FxStruct another) {
			if(isPurchased()){
				if(!another.isPurchased())
					return -1;
			} else
				if(another.isPurchased())
					return 1;
			return mGuiFxIndex - another.mGuiFxIndex;
		}
	}
}
