/*
 * Drives one deck's pad grid for the sampler. It lists sample banks from the shared samples
 * manager, loads a chosen bank's samples onto the pads, and turns pad touches into playback,
 * recording, editing, dragging or renaming. Views are wired in onFinishInflate. After the mix
 * session reports a mode change, the view registers with the samples manager and the native
 * sampler and mixer, then fills the bank browser and loads the saved bank once purchases and banks
 * are known. Native callbacks are posted to the UI thread. The record and edit flags are shared by
 * the touch handler, loadBank and the pad-change callbacks.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.objects.BaseBankDesc;
import com.evlevan.common.objects.FolderBankDesc;
import com.evlevan.common.objects.SoundBankDesc;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.ExpandableSampleBankAdapter;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance serves the deck given to setPlayerIdx. playerIdx selects the gain parameter, the
 * native listener slot, the left-to-right mirroring and the preference key
 * "samplerBank"+playerIdx.
 */
public final class SamplerView extends ConstraintLayout implements DjMixSamplesManager.SamplesManagerListener,
        MixSession.ModeListener, InAppBillingManager.InAppBillingListener, ExpandableSampleBankAdapter.OnClickListener, GridPadLayout.OnPadEventListener {


    /** Creating banks, editing and recording pads need one purchase, offered while not owned. */
    private boolean ownsEditRecordOrOffersIt() {
        // Returns false whenever the purchase is missing, even if the user then taps Buy, because
        // the dialog does not wait for the transaction. The caller's action has to be tried again
        // after buying.
        if (!InAppBillingManager.isInAppPurchased("sampler_edit_record")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.sampler_edit_and_record);
            builder.setMessage(R.string.sampler_edit_record_desc);
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        // Casts the context to Activity, so the buy flow needs this view to live
                        // in an Activity context.
                        CrossDJApplication.iabManager.buyInapp("sampler_edit_record", (Activity) getContext());
                    }
                }
            };
            builder.setPositiveButton(getContext().getString(R.string.buy_this), onClickListener);
            builder.setNegativeButton(R.string.cancel, onClickListener);
            builder.show();
            return false;
        }
        return true;
    }

    @Override
    public void onAddNewBankClick() {
        // Bank creation is gated by the same edit/record purchase as pad editing and recording.
        if (!ownsEditRecordOrOffersIt())
            return;

        // The layout brings its own OK and Cancel views, so the dialog gets no builder buttons and
        // each view dismisses it by hand.
        final android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_with_edit_text, null);
        alertDialog.setView(dialogView);
        alertDialog.setTitle(R.string.create_new_bank_set);
        View ok = dialogView.findViewById(R.id.buttonOkCreatePlaylist);
        View cancel = dialogView.findViewById(R.id.buttonCancelCreatePlaylist);

        final EditText editText = (EditText) dialogView.findViewById(R.id.playlistNameField);
        final android.app.AlertDialog dialog = alertDialog.create();

        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name just closes the dialog without creating anything.
                if (editText.getText().toString() == null || editText.getText().toString().isEmpty()) {
                    dialog.dismiss();
                } else if (MixSession.getDjMixInstance().samplesManager(0).createBank(editText.getText().toString())) {
                    dialog.dismiss();
                } else {
                    android.app.AlertDialog.Builder bankAlreadyExistsDialog = new android.app.AlertDialog.Builder(getContext());
                    bankAlreadyExistsDialog.setMessage(R.string.this_bank_already_exists);
                    bankAlreadyExistsDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    bankAlreadyExistsDialog.create().show();
                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onGetMoreSamplesClick() {
        // Only opens the shop when the host is CrossDJActivity; in any other host the tap does
        // nothing.
        if (getContext() instanceof CrossDJActivity) {
            ((CrossDJActivity) getContext()).startCrossDJShop(1);
        }
    }

    /**
     * When a listener is set, control button taps go to it instead of toggling the mode here. The
     * listener then decides whether to call setRecordMode or setEditMode.
     */
    public interface OnControlButtonSelectedListener {
        void onControlButtonSelected(SamplerView sampler, TextView controlButton, Control_Type type);
    }

    public enum Control_Type {record, edit}

    private View banksLoadingLayout;
    private TextView mSamplerComboBox;
    private TextView mRecBtn;
    private TextView mEditBtn;
    private OnControlButtonSelectedListener mOnControlButtonSelectedListener;
    /**
     * Combined record/edit button. It is labelled REC for deck 0 and EDIT otherwise, and it may be
     * absent from the layout, which is why every use checks for null.
     */
    private TextView mControlBtn;
    /**
     * Two deck colors built in setPlayerIdx and pushed to every pad drawable in loadBank. They
     * stay null until setPlayerIdx runs.
     */
    private int[] defaultColors;

    public SamplerView(Context context) {
        this(context, null);
    }

    public SamplerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SamplerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnControlButtonListener(OnControlButtonSelectedListener listener) {
        mOnControlButtonSelectedListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
        if (CrossDJApplication.iabManager != null)
            CrossDJApplication.iabManager.registerInAppBillingListener(this);
    }

    /**
     * Undoes the registrations made in onAttachedToWindow, with the same null guard on the billing
     * manager.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
        if (CrossDJApplication.iabManager != null)
            CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
    }

    /**
     * Mode flags read by onPadTouch, loadBank and the pad callbacks. They change only through
     * setEditMode and setRecordMode.
     */
    private boolean isInEditMode = false;
    private boolean isInRecordMode;


    /**
     * Shows either the volume slider (ONE_PANE) or the control button (DOUBLE_PANE). The
     * unchanged-mode test runs before the device test, and mPaneViewMode is stored only on
     * landscape phones. On a tablet or in portrait it therefore stays -1, and every call repeats
     * the check and returns.
     */
    public void managePaneView(int doublePane) {

        if (mPaneViewMode == doublePane)
            return;

        boolean isTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        int currentOrientation = getResources().getConfiguration().orientation;
        // Pane switching only applies to phones in landscape
        if (isTablet || currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        mPaneViewMode = doublePane;
        if (mPaneViewMode == ONE_PANE) {
            // Assumes the landscape phone layout holds both the control button and the slider.
            mControlBtn.setVisibility(View.GONE);
            mVolSamplerSlider.setVisibility(View.VISIBLE);
        } else {
            mControlBtn.setVisibility(View.VISIBLE);
            mVolSamplerSlider.setVisibility(View.GONE);
        }
    }

    public static final int ONE_PANE = 0, DOUBLE_PANE = 1;

    private GridPadLayout mPadLayout = null;

    /**
     * Bank last shown by loadBank; null until a bank loads. Recording, pad editing and drag drops
     * all return early while it is null.
     */
    private SoundBankDesc currentBankLoaded = null;
    /**
     * Set once loadFirstBank has run and kept across state restore. A recreated view then
     * refreshes pad labels without pushing the samples into the engine again.
     */
    private boolean bankLoaded = false;
    private RecyclerView mBankRecyclerView = null;
    private ExpandableSampleBankAdapter bankAdapter = null;
    private CrossSlider mVolSamplerSlider = null;
    private int playerIdx;
    private int lastPadTouchedInCover = -1;
    private ImageButton editSampleBank;
    /**
     * -1 means no pane mode has been applied yet, so the first call on a landscape phone always
     * acts.
     */
    private int mPaneViewMode = -1;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBankRecyclerView = (RecyclerView) findViewById(R.id.sampleBankList);
        if (Utils.hasLollipop()) {
            mBankRecyclerView.setItemAnimator(new SampleBankItemAnimator());
        }
        mSamplerComboBox = (TextView) findViewById(R.id.sampler_combo_box);
        editSampleBank = (ImageButton) findViewById(R.id.edit_sample_bank);
        editSampleBank.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state is the only record of bank edit mode. It is flipped
                // and then handed to the adapter so the bank rows change with it.
                boolean isSelected = !v.isSelected();
                if (bankAdapter != null) {
                    bankAdapter.setEdited(isSelected);
                }
                v.setSelected(isSelected);
            }
        });
        mSamplerComboBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The combo box works as an expand toggle. Selected shows the bank list and its
                // edit button and sets the left padding to btn_switch. Deselected hides both and
                // restores inset_medium, the same collapse that loadBank applies.
                boolean isSelected = !v.isSelected();

                if (isSelected) {
                    mBankRecyclerView.setVisibility(VISIBLE);
                    editSampleBank.setVisibility(VISIBLE);
                    mSamplerComboBox.setPadding(getResources().getDimensionPixelSize(R.dimen.btn_switch), mSamplerComboBox.getPaddingTop(), mSamplerComboBox.getPaddingRight(), mSamplerComboBox.getPaddingBottom());

                } else {
                    mBankRecyclerView.setVisibility(GONE);
                    editSampleBank.setVisibility(GONE);
                    mSamplerComboBox.setPadding(getResources().getDimensionPixelSize(R.dimen.inset_medium), mSamplerComboBox.getPaddingTop(), mSamplerComboBox.getPaddingRight(), mSamplerComboBox.getPaddingBottom());
                }
                v.setSelected(isSelected);
            }
        });
        mPadLayout = (GridPadLayout) findViewById(R.id.samplerGridPad);
        mVolSamplerSlider = (CrossSlider) findViewById(R.id.samplerVolumeSlider);

        // Separate edit and record buttons are looked up only in portrait. In landscape they stay
        // null and only the combined button is used.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mEditBtn = (TextView) findViewById(R.id.sampler_edit_btn);
            mRecBtn = (TextView) findViewById(R.id.sampler_rec_btn);
        }

        mControlBtn = (TextView) findViewById(R.id.sampler_control_btn);
        // The control button is REC on deck A and EDIT on deck B (setPlayerIdx names it).
        final OnClickListener controlClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ownsEditRecordOrOffersIt())
                    return;
                // Routing rule: the edit button, or the combined button on any deck other than 0,
                // toggles edit mode; every other button toggles record mode. Example: with
                // playerIdx 1 a tap on mControlBtn goes to switchEditionMode, and with playerIdx 0
                // it goes to switchRecordMode.
                if (v == mEditBtn || (v == mControlBtn && playerIdx == 1))
                    switchEditionMode(v);
                else
                    switchRecordMode(v);
            }
        };
        // Null entries are skipped because the portrait buttons and the combined button are each
        // optional.
        for (View button : new View[]{mControlBtn, mRecBtn, mEditBtn}) {
            if (button != null)
                button.setOnClickListener(controlClick);
        }

        // The loading overlay starts with its spinner visible; onSampleBanksAvailable or
        // modeHasChanged hides it.
        banksLoadingLayout = findViewById(R.id.banks_loading_layout);
        View bankLoadingProgress = banksLoadingLayout.findViewById(R.id.progress_container);
        bankLoadingProgress.setVisibility(VISIBLE);

    }

    @Override
    public void onSampleBanksAvailable() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // Now we can refresh our RecyclerView !!
                final SamplerView sampler = SamplerView.this;
                sampler.setAdapterBanklists();
                // Fills the browser first, then picks and shows the saved or default bank, and
                // only then removes the overlay.
                sampler.loadFirstBank();

                banksLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called from modeHasChanged. It builds a new adapter on each call, so the bank lists must be
     * set again through setAdapterBanklists afterwards. Before inflation the recycler view is null
     * and nothing happens.
     */
    public void initControls() {
        if (mBankRecyclerView == null)
            return;

        bankAdapter = new ExpandableSampleBankAdapter(this);
        mBankRecyclerView.setAdapter(bankAdapter);
        mPadLayout.setOnPadEventListener(this);
        mVolSamplerSlider.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {

            @Override
            public void onSliderProgressWillChange(CrossSlider seekBar, double progress) {
                // Slider moves write this deck's sampler gain: SAMPLER_GAIN_A for deck 0,
                // SAMPLER_GAIN_B for any other deck.
                IMixMixer.Parameters parameter = (playerIdx == 0 ? IMixMixer.Parameters.SAMPLER_GAIN_A : IMixMixer.Parameters.SAMPLER_GAIN_B);
                MixSession.getDjMixInstance().mixer().setMixerParameter(parameter, progress);
            }
        });
    }

    /**
     * Builds the two lists for the bank browser, folder groups and stand-alone banks. Nothing
     * happens until the adapter exists and the manager knows at least one bank.
     */
    private void setAdapterBanklists() {
        if (bankAdapter == null)
            return;

        final DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
        if (samplesManager.getBankList().size() == 0)
            return;

        List<FolderBankDesc> bankFolders = samplesManager.getBankFolders();
        // Copied into a new list so that the purchased banks added below do not go into the list
        // held by the manager.
        List<SoundBankDesc> oneLineBanks = new ArrayList<>(samplesManager.getOneLineBankList());

        // Without the essential pack, the folder at index 1 is dropped and only its banks with an
        // owned SKU appear, as stand-alone entries. This assumes at least two folders, with the
        // essential one second. Example: if two of its banks map to owned SKUs, those two are
        // appended to oneLineBanks and the rest stay hidden.
        if(!InAppBillingManager.isInAppPurchased("sampler_essential_pack")) {
            final FolderBankDesc essentialFolder = bankFolders.get(1);
            bankFolders.remove(1);
            for (SoundBankDesc bank : essentialFolder.bankDescs) {
                String sku = InAppBillingManager.getSkuFromPreloadedBank(bank.bankPath);
                if (sku != null && InAppBillingManager.isInAppPurchased(sku)) {
                    // The copy gets an empty parentId, so it no longer carries the "essential"
                    // parent id that loadFirstBank tests.
                    final SoundBankDesc oneLineBank = new SoundBankDesc(bank);
                    oneLineBank.parentId = "";
                    oneLineBanks.add(oneLineBank);
                }
            }
        }

        bankAdapter.setBankLists(bankFolders, oneLineBanks);
    }

    /**
     * Used only by setPlayerIdx to hide deck 0's record controls on devices that report no
     * microphone.
     */
    protected boolean hasMicrophone() {
        PackageManager pmanager = getContext().getPackageManager();
        return pmanager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Chooses the bank shown at start. It is the bank saved for this deck if it still exists and
     * is allowed; otherwise the manager's free fallback bank. Samples go to the engine only on the
     * first call, which bankLoaded tracks.
     */
    public void loadFirstBank() {
        DjMixSamplesManager samplesManager = DjMixSession.instance.samplesManager(0);
        if (samplesManager.getBankList().size() == 0)
            return;

        List<SoundBankDesc> bankList = samplesManager.getBankList();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Per-deck fallback: free bank 0 for deck 0 and free bank 2 for any other deck, so the two
        // decks start on different banks.
        SoundBankDesc originalBank = samplesManager.getFreeBankAt(playerIdx == 0 ? 0 : 2);
        SoundBankDesc defaultBank = null;
        if (originalBank == null) {
            String numBanks = "num Banks : " + samplesManager.getBankList().size();
            String numFreeBanks = "num Free Banks : " + samplesManager.getBankFolders().get(0).bankDescs.size();
            String bankPath = "Bank Path : " + samplesManager.getSampleBankDir(null);
            Exception e = new NullPointerException("Default bank is null !");
        }
        String savedBankPath = defaultPreferences.getString("samplerBank" + playerIdx, "");

        for (SoundBankDesc bank : bankList) {
            if (TextUtils.equals(bank.bankPath, savedBankPath)) {
                // A saved bank from the essential folder is refused while the pack is not owned.
                // The preference is rewritten to the fallback bank so that the next start picks
                // the fallback directly.
                if (TextUtils.equals(bank.parentId, "essential") && !InAppBillingManager.isInAppPurchased("sampler_essential_pack")) {
                    // The user doesn't have the right to use this bank, reset the saved bank
                    if (originalBank != null) {
                        defaultPreferences.edit().putString("samplerBank" + playerIdx, originalBank.bankPath).apply();
                    }
                } else
                    defaultBank = bank;
                // Stops at the first bank whose path matches. A refused bank leaves defaultBank
                // null, so the fallback below is used.
                break;
            }
        }

        // Also falls back when the saved bank's files are gone. If the fallback is null as well,
        // loadBank returns without changing anything.
        if (defaultBank == null || !samplesManager.doesBankExist(defaultBank.bankPath))
            defaultBank = originalBank;

        // Example: on a first launch bankLoaded is false, so samples are loaded. After a restore
        // that brought back true, only labels and pad drawables are refreshed.
        loadBank(defaultBank, !bankLoaded);
        bankLoaded = true;

    }

    /**
     * Shows a bank on the pads. It collapses the browser, titles the combo box and relabels each
     * pad from the bank's sample list; when loadSamples is true it also loads or unloads each
     * pad's engine slot. It then remembers the bank and saves its path for this deck. If the
     * manager has no sample list for the path, it returns before touching the pads, the field or
     * the preference.
     */
    protected void loadBank(final SoundBankDesc bankToLoad, boolean loadSamples) {
        if (mBankRecyclerView == null || bankToLoad == null)
            return;

        mBankRecyclerView.setVisibility(GONE);
        editSampleBank.setVisibility(GONE);
        mSamplerComboBox.setPadding(getResources().getDimensionPixelSize(R.dimen.inset_medium), mSamplerComboBox.getPaddingTop(), mSamplerComboBox.getPaddingRight(), mSamplerComboBox.getPaddingBottom());

        if (mSamplerComboBox != null) {
            mSamplerComboBox.setText(bankToLoad.name);
            mSamplerComboBox.setSelected(false);
        }

        final DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
        List<DjMixSamplesManager.SampleDesc> descList = samplesManager.getSampleList(bankToLoad.bankPath);
        if (descList == null)
            return;
        if (mPadLayout == null)
            return;
        final int childCount = mPadLayout.getChildCount();
        final int sampleDescCount = descList.size();
        // Pads are matched to samples by position: pad i gets list entry i. Pads past the end, or
        // with a null entry or name, become empty. Example: 3 samples on 16 pads fill pads 0-2 and
        // clear pads 3-15.
        for (int i = 0; i < childCount; i++) {
            PadButton childAt = (PadButton) mPadLayout.getChildAt(i);
            final Drawable background = childAt.getBackground();
            final boolean isSamplerDrawable = background instanceof SamplerPadDrawable;
            // The deck colors are reset on each pad first, so a drawable reused from the previous
            // bank keeps no earlier colors.
            if (isSamplerDrawable) {
                ((SamplerPadDrawable) background).setColors(defaultColors);
            }

            if (i < sampleDescCount && descList.get(i) != null && descList.get(i).name != null) {
                String name = descList.get(i).name;
                // Pad label is the sample file name with its last extension cut off, e.g.
                // "kick.wav" becomes "kick"; a name without a dot is kept whole.
                String textWithoutExtension = name.lastIndexOf(".") >= 0 ? name.substring(0, name.lastIndexOf(".")) : name;
                childAt.setText(textWithoutExtension);
                childAt.setEmpty(false);
                if (isSamplerDrawable) {
                    final SamplerPadDrawable samplerPadDrawable = (SamplerPadDrawable) background;
                    // Filled pads never show record decoration but follow edit mode; empty pads
                    // below do the reverse. This matches what setRecordMode and setEditMode apply.
                    samplerPadDrawable.setRecordMode(false);
                    samplerPadDrawable.setEditMode(isInEditMode);
                }
                // The engine slot is identified by deck and pad index; the loop flag and bpm come
                // from the sample description.
                if (loadSamples)
                    samplesManager.loadSample(bankToLoad.bankPath, name, playerIdx, i, descList.get(i).looped, descList.get(i).bpm);

            } else {
                childAt.setText("");
                childAt.setEmpty(true);
                if (isSamplerDrawable) {
                    final SamplerPadDrawable samplerPadDrawable = (SamplerPadDrawable) background;
                    samplerPadDrawable.setEditMode(false);
                    samplerPadDrawable.setRecordMode(isInRecordMode);
                }
                // Unloads the slot so a pad left empty by the switch does not keep the previous
                // bank's sample.
                if (loadSamples)
                    samplesManager.unloadSample(playerIdx, i);
            }
        }
        currentBankLoaded = bankToLoad;
        saveBank(currentBankLoaded);
    }

    /**
     * Stores the path under "samplerBank"+playerIdx, the key loadFirstBank reads. apply() writes
     * to disk asynchronously.
     */
    private void saveBank(SoundBankDesc bankToLoad) {
        if (bankToLoad == null)
            return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("samplerBank" + playerIdx, bankToLoad.bankPath);
        edit.apply();
    }

    public int getPlayerIdx() {
        return playerIdx;
    }

    /**
     * Must run after inflation, because it uses mSamplerComboBox and editSampleBank directly, and
     * before loadBank, which needs defaultColors. It tints the title, its icons and the edit icon
     * in the deck color, and for any deck other than 0 it mirrors the layout left to right.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;

        mSamplerComboBox.setTextColor(ThemeUtils.getPlayerColor(playerIdx));
        Drawable[] drawables = mSamplerComboBox.getCompoundDrawables();
        for (int i = 0, drawablesLength = drawables.length; i < drawablesLength; i++) {
            Drawable drawable = drawables[i];
            if (drawable != null) {
                // mutate() gives the drawable its own state, so the color filter does not reach
                // other drawables built from the same resource.
                final Drawable mutate = drawable.mutate();
                mutate.setColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.MULTIPLY);
                drawables[i] = mutate;
            }
        }
        final Drawable original = ResourcesCompat.getDrawable(getResources(), R.drawable.picto_edit_sampler_off, null).mutate();
        final Drawable wrapped = DrawableCompat.wrap(original);

        // The edit icon takes the deck color while selected and a fixed color otherwise. The empty
        // state set matches every state, so it has to come last.
        DrawableCompat.setTintList(wrapped, new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        }, new int[]{
                ThemeUtils.getPlayerColor(playerIdx),
                0xFFAAAAAA
        }));

        editSampleBank.setImageDrawable(wrapped);
        // setCompoundDrawables reuses the bounds the drawables already had, which is why they are
        // read back from the view rather than loaded fresh.
        mSamplerComboBox.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        // Deck 0's combined button is REC, and both record buttons are hidden when there is no
        // microphone.
        if (playerIdx == 0) {
            if (mControlBtn != null) {
                mControlBtn.setText("REC");
                if (!hasMicrophone()) {
                    mControlBtn.setVisibility(GONE);
                }
            }
            if (mRecBtn != null && !hasMicrophone()) {
                mRecBtn.setVisibility(GONE);
            }
        } else {
            // Every other deck mirrors the title, slider, optional volume label, pad grid and
            // buttons, and its combined button is labelled EDIT.
            Utils.invertLeftToRightLayout(mSamplerComboBox);
            Utils.invertLeftToRightLayout(mVolSamplerSlider);

            View tv_sampler_label = findViewById(R.id.sampler_vol_label);
            if (tv_sampler_label != null)
                Utils.invertLeftToRightLayout(tv_sampler_label);

            Utils.invertLeftToRightLayout(findViewById(R.id.samplerGridPad));
            if (mControlBtn != null) {
                mControlBtn.setText("EDIT");
                Utils.invertLeftToRightLayout(mControlBtn);
            }

            if (mEditBtn != null)
                Utils.invertLeftToRightLayout(mEditBtn);

            if (mRecBtn != null)
                Utils.invertLeftToRightLayout(mRecBtn);
        }

        defaultColors = new int[]{
                ThemeUtils.getPlayerColor(playerIdx),
                ThemeUtils.getPlayerColor(playerIdx)
        };
    }

    /**
     * Carries only the bankLoaded flag across save and restore; the bank itself comes back from
     * preferences in loadFirstBank.
     */
    public static class SamplerSavedState extends BaseSavedState {
        boolean savedBankLoaded;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SamplerSavedState(Parcel source) {
            super(source);
            // The read order must match writeToParcel: superclass data first, then one int used as
            // a boolean.
            savedBankLoaded = source.readInt() != 0;
        }

        /**
         * Constructor called when creating the saved state of the view
         *
         * @param superState The state of the superclass of this view
         */
        public SamplerSavedState(Parcelable superState) {
            super(superState);
        }

        public static final Creator<SamplerSavedState> CREATOR = new Creator<SamplerSavedState>() {
            @Override
            public SamplerSavedState createFromParcel(Parcel source) {
                return new SamplerSavedState(source);
            }

            @Override
            public SamplerSavedState[] newArray(int size) {
                return new SamplerSavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Stored as an int, 1 for true and 0 for false, which the parcel constructor reads
            // back as non-zero.
            out.writeInt(savedBankLoaded ? 1 : 0);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SamplerSavedState savedState = new SamplerSavedState(parcelable);
        // Only the flag is saved. The pad states are rebuilt from the engine and the bank files
        // when the bank loads again.
        savedState.savedBankLoaded = bankLoaded;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of any other type is passed straight to the superclass.
        if (!(state instanceof SamplerSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SamplerSavedState savedState = (SamplerSavedState) state;
        // The flag is restored before the superclass restores the children. It takes effect at the
        // next loadFirstBank call.
        bankLoaded = savedState.savedBankLoaded;
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    /**
     * Updates the record buttons (the combined one only on deck 0), then starts or releases the
     * manager's recording process and marks empty pads as record targets. Filled pads keep their
     * look because only empty pads can be recorded on. Without a pad grid only the buttons change,
     * and isInRecordMode keeps its old value.
     */
    public void setRecordMode(boolean recordActivated) {
        if (getPlayerIdx() == 0 && mControlBtn != null)
            mControlBtn.setSelected(recordActivated);
        if (mRecBtn != null)
            mRecBtn.setSelected(recordActivated);

        if (mPadLayout == null)
            return;

        isInRecordMode = recordActivated;
        final DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);

        if (isInRecordMode)
            samplesManager.initializeRecordProcess();
        else
            samplesManager.releaseRecordProcess();
        final int childCount = mPadLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PadButton childAt = (PadButton) mPadLayout.getChildAt(i);
            if (childAt.getBackground() instanceof SamplerPadDrawable) {
                if (childAt.isEmpty())
                    ((SamplerPadDrawable) childAt.getBackground()).setRecordMode(isInRecordMode);
            }
        }
    }

    /**
     * Unlike setRecordMode, the flag is stored before any early return. Edit decoration is turned
     * on for filled pads and off for empty ones.
     */
    public void setEditMode(boolean editActivated) {
        isInEditMode = editActivated;
        if (getPlayerIdx() == 1 && mControlBtn != null)
            mControlBtn.setSelected(isInEditMode);
        if (mEditBtn != null)
            mEditBtn.setSelected(isInEditMode);

        if (mPadLayout == null)
            return;
        final int childCount = mPadLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PadButton childAt = (PadButton) mPadLayout.getChildAt(i);
            if (childAt.getBackground() instanceof SamplerPadDrawable)
                ((SamplerPadDrawable) childAt.getBackground()).setEditMode(!childAt.isEmpty() && isInEditMode);
        }
    }

    @Override
    public void onPadClick(View v, int padIdx) {

    }

    /**
     * Down events go by mode in this order: record, then edit, then play, so record wins if both
     * flags are set. Up events matter only in record mode, where lifting the finger ends the take.
     * Other events, and up outside record mode, return false.
     */
    @Override
    public boolean onPadTouch(View v, int padIdx, MotionEvent event) {
        if (!(v instanceof PadButton))
            return true;

        PadButton button = (PadButton) v;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isInRecordMode) {
                button.setPressed(true);
                managePadRecord(padIdx, button, true);
            } else if (isInEditMode) {
                managePadEditing(v, padIdx, event);
            } else {
                button.setPressed(true);
                // Empty pads still show pressed feedback but never start playback.
                if (button.isEmpty())
                    return true;
                switchSamplePadState(button, padIdx);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // The pressed state is cleared on every up event, whatever the mode.
            v.setPressed(false);
            if (isInRecordMode) {
                managePadRecord(padIdx, button, false);
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A press starts recording into the loaded bank at this pad, and the release stops it and
     * loads the take. Both steps act only if the pad is empty at that moment. The stop result
     * means: null for failure, empty for nothing captured, any other value for success with no
     * toast.
     */
    private void managePadRecord(int padIdx, PadButton button, boolean shouldRecord) {
        if (currentBankLoaded == null)
            return;

        if (shouldRecord) {
            // Only empty pads can be recorded on
            if (button.isEmpty()) {
                boolean recording = MixSession.getDjMixInstance().samplesManager(0).startRecord(currentBankLoaded.bankPath, playerIdx, padIdx, getContext());
                if (!recording) {
                    Toast.makeText(getContext(), R.string.error_cannot_start_record, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (button.isEmpty()) {
                String resultStr = MixSession.getDjMixInstance().samplesManager(0).stopRecordAndLoad(getContext(), currentBankLoaded.bankPath, padIdx);
                if (resultStr == null) {
                    Toast.makeText(getContext(), R.string.there_was_a_problem_during_record_process, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(resultStr)) {
                    Toast.makeText(getContext(), R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Drop target for pads dragged in edit mode. Entering or leaving an empty pad toggles its
     * highlight, and a drop on an empty pad copies the dragged sample there. It returns false only
     * when no bank is loaded; otherwise it returns true so that the pad keeps receiving the drag
     * events.
     */
    @Override
    public boolean onPadDragEvent(View v, int padIdx, DragEvent event) {
        if (currentBankLoaded == null)
            return false;

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // do nothing
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                if (v instanceof PadButton) {
                    PadButton b = (PadButton) v;
                    if (b.isEmpty()) {
                        Drawable background = v.getBackground();
                        if (!(background instanceof SamplerPadDrawable))
                            break;
                        ((SamplerPadDrawable) background).setDragEventMode(true);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                if (v instanceof PadButton) {
                    PadButton b = (PadButton) v;
                    if (b.isEmpty()) {
                        Drawable background = v.getBackground();
                        if (!(background instanceof SamplerPadDrawable))
                            break;
                        ((SamplerPadDrawable) background).setDragEventMode(false);
                    }
                }
                break;
            case DragEvent.ACTION_DROP:
                if (v instanceof PadButton) {
                    PadButton b = (PadButton) v;
                    if (b.isEmpty()) {
                        ClipData clipData = event.getClipData();
                        // The payload is the Intent built by managePadEditing, holding the source
                        // bank path and pad index.
                        ClipData.Item itemAt = clipData.getItemAt(0);
                        Intent intent = itemAt.getIntent();
                        if (intent == null)
                            break;

                        String bankFolderName = intent.getStringExtra("bankFolderName");
                        // The MIN_VALUE default makes a missing pad index fail the negative-index
                        // test below.
                        int oldPadIdx = intent.getIntExtra("padIdx", Integer.MIN_VALUE);
                        if (bankFolderName == null || oldPadIdx < 0)
                            break;
                        // copy the dragged sample onto this pad
                        DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
                        // The copy may produce a bank other than the loaded one. In that case that
                        // bank is loaded with samples and the browser list is refreshed; a null or
                        // unchanged result leaves the pads as they are.
                        DjMixSamplesManager.SampleCopyWrapper sampleCopyWrapper = samplesManager.copySample(oldPadIdx, bankFolderName, playerIdx, padIdx, currentBankLoaded);
                        if (sampleCopyWrapper != null && sampleCopyWrapper.soundBank != currentBankLoaded) {
                            loadBank(sampleCopyWrapper.soundBank, true);
                            samplesManager.refreshBankList();
                        }

                        Drawable background = v.getBackground();

                        if (!(background instanceof SamplerPadDrawable))
                            break;
                        ((SamplerPadDrawable) background).setDragEventMode(false);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                break;
        }
        return true;
    }

    /**
     * Registers this view and the volume slider with the native sampler and mixer for this deck.
     * The strings match the names of the public callback methods below and the slider's
     * progressListener.
     */
    private void registerNativeListeners() {
        int sampler = this.playerIdx;
        MixSession.getDjMixInstance().sampler().registerListener(sampler, IMixSampler.ListenableParam.NUM_PLAYING_VOICES, "numVoiceListener", this);
        MixSession.getDjMixInstance().sampler().registerListener(sampler, IMixSampler.ListenableParam.IS_LOOPING, "loopListener", this);

        MixSession.getDjMixInstance().sampler().registerListener(sampler, IMixSampler.ListenableParam.ACTUAL_START, "playStartedListener", this);

        // The slider listens to the same gain it writes in initControls: SAMPLER_GAINA for deck 0,
        // SAMPLER_GAINB otherwise.
        MixSession.getDjMixInstance().mixer().registerListener(sampler == 0 ? IMixMixer.ListenableParam.SAMPLER_GAINA :
                IMixMixer.ListenableParam.SAMPLER_GAINB, "progressListener", mVolSamplerSlider);


    }

    /**
     * Removes what registerNativeListeners added; called from modeWillChange.
     */
    private void unregisterNativeListeners() {

        MixSession.getDjMixInstance().sampler().unRegisterListener(playerIdx, this);

        MixSession.getDjMixInstance().mixer().unRegisterListener(mVolSamplerSlider);

    }

    /**
     * paramValues[0] is the pad index and paramValues[1] the number of playing voices. Nothing is
     * posted when the playing state already matches the pad, so blink changes only on start or
     * stop. Example: [3, 1] on stopped pad 3 marks it playing and blinking; a later [3, 0] stops
     * it and clears the blink.
     */
    public void numVoiceListener(float[] paramValues, int length) {
        if (length < 2)
            return;
        int padIdx = (int) paramValues[0];
        final View pad = mPadLayout.getChildAt(padIdx);
        if (pad != null && pad instanceof PadButton) {
            boolean isPlaying = paramValues[1] >= 1;
            if (isPlaying == ((PadButton) pad).isPlaying()) {
                return;
            }
            final int numVoicesPlaying = (int) paramValues[1];
            final boolean finalisPlaying = isPlaying;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PadButton) pad).setPlaying(finalisPlaying);
                    // Blinks only for exactly one voice. The int cast truncates, so a value of 1.5
                    // counts as 1.
                    if (numVoicesPlaying <= 1 && numVoicesPlaying > 0) {
                        ((PadButton) pad).setBlink(true);
                    } else {
                        ((PadButton) pad).setBlink(false);
                    }
                }
            });
        }
    }

    /**
     * Clears the blink once the engine reports that the pad's playback actually started;
     * paramValues[1] is not read.
     */
    public void playStartedListener(float[] paramValues, int length) {
        if (length < 2)
            return;
        int padIdx = (int) paramValues[0];
        final View pad = mPadLayout.getChildAt(padIdx);
        if (pad != null && pad instanceof PadButton) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PadButton) pad).setBlink(false);
                }
            });
        }
    }

    /**
     * Mirrors the engine's loop flag onto the pad, with values of 1 or more counting as looping.
     * switchSamplePadState reads this flag to choose between stop and play.
     */
    public void loopListener(float[] paramValues, int length) {
        if (length < 2)
            return;
        int padIdx = (int) paramValues[0];
        final View pad = mPadLayout.getChildAt(padIdx);
        if (pad != null && pad instanceof PadButton) {
            final boolean isLooping = paramValues[1] >= 1;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PadButton) pad).setLooping(isLooping);
                }
            });
        }
    }

    /**
     * Splits the pad into thirds by width and height and maps the touch to an action. Top-left
     * starts a drag, bottom-left toggles looping, top-right deletes the sample, and any point in
     * the middle row opens a rename dialog. Top-middle, bottom-middle and bottom-right do nothing.
     * Empty pads and an unloaded bank are ignored.
     */
    protected void managePadEditing(View v, final int padIdx, MotionEvent event) {
        if (currentBankLoaded == null) {
            return;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (v instanceof PadButton) {
            final PadButton padButton = (PadButton) v;
            if (padButton.isEmpty()) {
                return;
            }
            // The pad is split into a 3x3 grid of edit zones
            Rect r = new Rect();
            // Only the size of the hit rectangle is used, to get the cell width and height.
            padButton.getHitRect(r);
            // Example: a 150x120 pad gives w=50 and h=40. A touch at (20, 100) has y >= 80 and x
            // <= 50, so it toggles looping.
            int w = (r.right - r.left) / 3;
            int h = (r.bottom - r.top) / 3;
            int width2 = w * 2;
            int height2 = h * 2;

            if (x <= w && y <= h) {
                Intent intent = new Intent();
                intent.putExtra("bankFolderName", currentBankLoaded.bankPath);
                intent.putExtra("padIdx", padIdx);
                // The Intent travels as ClipData so the drop pad's onPadDragEvent can read the
                // source bank and pad index; the pad itself goes along as local state.
                ClipData clipData = ClipData.newIntent("", intent);
                View.DragShadowBuilder shadow = new View.DragShadowBuilder(padButton);

                padButton.startDrag(clipData, shadow, padButton, 0);
            } else if (x <= w && y >= height2) {

                // Asks for the opposite of the pad's current loop flag. The pad's own flag is
                // updated only through loopListener.
                boolean loop = !padButton.isLooping();
                MixSession.getDjMixInstance().samplesManager(0).writeAndSetLoop(currentBankLoaded.bankPath, playerIdx, padIdx, loop);

            } else if (x >= width2 && y <= h) {
                final DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
                // Deleting may produce another bank to show; as with drag copies, that bank is
                // loaded and the browser refreshed.
                SoundBankDesc soundBankDesc = samplesManager.deleteSampleAndUnload(playerIdx, padIdx, currentBankLoaded);
                if (soundBankDesc != null && soundBankDesc != currentBankLoaded) {
                    loadBank(soundBankDesc, true);
                    samplesManager.refreshBankList();
                }
            } else if (y > h && y < height2) {
                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater == null)
                    return;
                View dialogView = inflater.inflate(R.layout.dialog_with_edit_text, null);
                alertDialog.setTitle(R.string.rename_pad);
                alertDialog.setView(dialogView);
                View ok = dialogView.findViewById(R.id.buttonOkCreatePlaylist);
                View cancel = dialogView.findViewById(R.id.buttonCancelCreatePlaylist);

                final EditText editText = (EditText) dialogView.findViewById(R.id.playlistNameField);
                editText.setText(padButton.getText());
                final android.app.AlertDialog dialog = alertDialog.create();

                ok.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = editText.getText().toString();
                        if (text == null || text.isEmpty()) {
                            dialog.dismiss();
                            return;
                        }
                        // renamePad returns the bank to show and whether the rename worked. False
                        // is shown as a name already in use and keeps the rename dialog open.
                        final Pair<SoundBankDesc, Boolean> booleanPair = MixSession.getDjMixInstance().samplesManager(0).renamePad(currentBankLoaded, text, padIdx);
                        if (booleanPair.second) {

                            dialog.dismiss();
                            if (!booleanPair.first.equals(currentBankLoaded)) {
                                loadBank(booleanPair.first, true);
                                MixSession.getDjMixInstance().samplesManager(0).refreshBankList();
                            }

                        } else {
                            android.app.AlertDialog.Builder AlertBuilder = new android.app.AlertDialog.Builder(getContext());
                            AlertBuilder.setMessage(R.string.a_pad_has_already_this_name);
                            AlertBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            android.app.AlertDialog alertDialog = AlertBuilder.create();
                            alertDialog.show();
                        }
                    }
                });
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onSampleBanksRefreshed() {

        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setAdapterBanklists();
                }
            });
        } else {
            setAdapterBanklists();
        }
    }

    @Override
    public void onSampleBankRenamed(SoundBankDesc soundBankDesc, String newName) {
        // The title changes only when the renamed descriptor is the same object as the loaded
        // bank, and the loaded bank's name is patched directly.
        bankAdapter.notifyDataSetChanged();
        if (currentBankLoaded != null && soundBankDesc == currentBankLoaded) {
            currentBankLoaded.name = newName;
            mSamplerComboBox.setText(newName);
        }
    }

    @Override
    public void onSampleBankChanged(String bankPath, int padIdx) {
    }

    @Override
    public void onSampleBankPadChanged(String bankPath, int padIdx, String fileName, boolean looped, double bpm) {
        // Reacts only for the bank currently on the pads; it relabels one pad and loads its new
        // sample. Example: "take1.wav" on pad 5 labels it "take1" and loads it with the given loop
        // flag and bpm.
        if (currentBankLoaded == null || !TextUtils.equals(currentBankLoaded.bankPath, bankPath)) {
            return;
        }
        if (mPadLayout == null)
            return;

        final View pad = mPadLayout.getChildAt(padIdx);
        if (pad == null || !(pad instanceof PadButton))
            return;

        PadButton button = (PadButton) pad;

        // Unlike loadBank, a file name with no dot or a leading dot (index 0) is ignored rather
        // than shown, so the pad keeps its previous text and state.
        int indexOfExt = fileName.lastIndexOf(".");
        if (indexOfExt <= 0)
            return;

        button.setText(fileName.substring(0, indexOfExt));

        final DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
        if (samplesManager == null)
            return;
        // The pad is marked filled and its drawable set like the filled case in loadBank: no
        // record decoration, edit decoration per the current mode.
        button.setEmpty(false);

        samplesManager.loadSample(currentBankLoaded.bankPath, fileName, playerIdx, padIdx, looped, bpm);
        final Drawable background = button.getBackground();
        if (!(background instanceof SamplerPadDrawable))
            return;
        final SamplerPadDrawable samplerPadDrawable = (SamplerPadDrawable) background;
        samplerPadDrawable.setRecordMode(false);
        samplerPadDrawable.setEditMode(isInEditMode);
    }

    @Override
    public void onSampleBankPadRemoved(String bankPath, int padIdx) {

        // Reverse of onSampleBankPadChanged, limited to the loaded bank. It unloads the engine
        // slot first, then clears the label and shows record decoration if record mode is on.
        if (currentBankLoaded == null || !currentBankLoaded.bankPath.equals(bankPath))
            return;
        if (mPadLayout == null)
            return;

        DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
        if (samplesManager == null)
            return;

        // Unloads the slot before the pad view is checked, so the engine slot is freed even if no
        // matching pad exists.
        samplesManager.unloadSample(playerIdx, padIdx);

        final View pad = mPadLayout.getChildAt(padIdx);
        if (pad == null || !(pad instanceof PadButton))
            return;
        PadButton button = (PadButton) pad;
        button.setText("");
        button.setEmpty(true);
        Drawable background = button.getBackground();
        if (!(background instanceof SamplerPadDrawable))
            return;
        SamplerPadDrawable samplerPadDrawable = (SamplerPadDrawable) background;
        samplerPadDrawable.setEditMode(false);
        samplerPadDrawable.setRecordMode(isInRecordMode);
    }

    /**
     * A tap stops a pad only when it is both playing and looping. Otherwise PLAY is sent, even
     * while a one-shot sample is still playing. The engine slot comes from getSampleIndex for this
     * deck and pad.
     */
    private void switchSamplePadState(PadButton button, int padIdx) {
        if (button.isPlaying() && button.isLooping())
            MixSession.getDjMixInstance().player().setPlayerState(DjMixSamplesManager.getSampleIndex(playerIdx, padIdx), IMixPlayer.PlayerState.STOP);
        else
            MixSession.getDjMixInstance().player().setPlayerState(DjMixSamplesManager.getSampleIndex(playerIdx, padIdx), IMixPlayer.PlayerState.PLAY);
    }


    public void switchEditionMode(View v) {
        // The toggled value is used only when no listener is set; the listener receives the button
        // and picks the mode itself.
        boolean selected = !v.isSelected();

        if (mOnControlButtonSelectedListener != null) {
            mOnControlButtonSelectedListener.onControlButtonSelected(this, (TextView) v, Control_Type.edit);
        } else {
            setEditMode(selected);
        }
    }

    public void switchRecordMode(View v) {
        boolean selected = !v.isSelected();

        if (mOnControlButtonSelectedListener != null) {
            mOnControlButtonSelectedListener.onControlButtonSelected(this, (TextView) v, Control_Type.record);
        } else {
            setRecordMode(selected);
        }
    }

    /**
     * Tears down native and manager registrations before the session switches mode. modeHasChanged
     * fetches the sampler, mixer and manager from the session again.
     */
    @Override
    public void modeWillChange() {
        unregisterNativeListeners();
        final DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
        if (samplesManager != null) {
            samplesManager.unregisterListener(this);
        }
    }

    @Override
    public void modeHasChanged() {

        final DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
        samplesManager.registerListener(this);
        initControls();
        registerNativeListeners();

        InAppBillingManager.QueryInAppBillingListener queryInAppBillingListener = new InAppBillingManager.QueryInAppBillingListener() {
            @Override
            public void onQueryDone(boolean queryDone) {
                if (samplesManager.areSampleBanksAvailable()) {
                    setAdapterBanklists();
                    loadFirstBank();
                }
            }
        };

        // Requires iabManager to be set by the time the mode changes.
        CrossDJApplication.iabManager.registerOrCallQueryInventoryListener(queryInAppBillingListener);
        if (samplesManager.areSampleBanksAvailable()) {
            banksLoadingLayout.setVisibility(View.GONE);
        } else {
            banksLoadingLayout.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onSuccessTransaction(String sku) {
    }

    /**
     * Picking a bank in the browser always reloads its samples into the engine, even if that bank
     * is already shown.
     */
    @Override
    public void onSoundBankClick(SoundBankDesc soundBankDesc) {
        loadBank(soundBankDesc, true);
    }

    @Override
    public void onRenameBank(final SoundBankDesc soundBankDesc) {
        // Same dialog layout as bank creation, prefilled with the bank's name. A false from
        // renameBank is shown as a name clash and keeps the dialog open.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_with_edit_text, null);
        alertDialog.setTitle(R.string.rename_bank_set);
        alertDialog.setView(dialogView);
        View ok = dialogView.findViewById(R.id.buttonOkCreatePlaylist);
        View cancel = dialogView.findViewById(R.id.buttonCancelCreatePlaylist);

        final EditText editText = (EditText) dialogView.findViewById(R.id.playlistNameField);
        editText.setText(soundBankDesc.name);
        final android.app.AlertDialog dialog = alertDialog.create();

        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getText().toString().isEmpty()) {
                    dialog.dismiss();
                    return;
                }
                if (MixSession.getDjMixInstance().samplesManager(0).renameBank(soundBankDesc, editText.getText().toString())) {
                    dialog.dismiss();
                } else {
                    android.app.AlertDialog.Builder AlertBuilder = new android.app.AlertDialog.Builder(getContext());
                    AlertBuilder.setMessage(R.string.this_bank_already_exists);
                    AlertBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    android.app.AlertDialog alertDialog = AlertBuilder.create();
                    alertDialog.show();

                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onDeleteBank(BaseBankDesc baseBankDesc) {
        // A folder is removed bank by bank with the flag false, then its whole directory is
        // cleared, its content-provider row deleted and the list refresh requested. A single bank
        // is deleted with the flag true and only its own row removed. A folder with an empty path
        // is skipped, and anything that is not a folder is cast to SoundBankDesc.
        if (baseBankDesc instanceof FolderBankDesc) {
            FolderBankDesc folderBankDesc = (FolderBankDesc) baseBankDesc;
            if (TextUtils.isEmpty(folderBankDesc.bankPath))
                return;
            final DjMixSamplesManager samplesManager = DjMixSession.instance.samplesManager(0);
            for (SoundBankDesc desc : folderBankDesc.bankDescs) {
                samplesManager.deleteBank(desc.bankPath, false);
            }
            FileUtils.clearContent(samplesManager.getSampleBankDir(folderBankDesc.bankPath), true);

            ContentResolver mContentResolver = getContext().getContentResolver();
            DeleteAsyncQueryHandler setDeleteTextView = new DeleteAsyncQueryHandler(mContentResolver);
            // The delete runs in the background through AsyncQueryHandler. The selection matches
            // rows whose local_path equals the bank path.
            setDeleteTextView.startDelete(0, null, CrossMediaStore.SamplePacks.CONTENT_URI, "local_path =?",
                    new String[]{folderBankDesc.bankPath});

            samplesManager.refreshBankList();

        } else {
            SoundBankDesc desc = (SoundBankDesc) baseBankDesc;
            DjMixSession.instance.samplesManager(0).deleteBank(desc.bankPath, true);

            ContentResolver mContentResolver = getContext().getContentResolver();
            DeleteAsyncQueryHandler setDeleteTextView = new DeleteAsyncQueryHandler(mContentResolver);
            setDeleteTextView.startDelete(0, null, CrossMediaStore.SamplePacks.CONTENT_URI, "local_path =?",
                    new String[]{desc.bankPath});

        }

    }

    /**
     * Only forwards completion to the superclass; the count of deleted rows is not used.
     */
    private static class DeleteAsyncQueryHandler extends AsyncQueryHandler {
        public DeleteAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
        }
    }
}
