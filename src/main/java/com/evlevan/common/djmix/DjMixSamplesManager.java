/*
 * Manages sample banks stored as folders under a root directory, each described by a presets.json
 * file with a samples array of [file name, looped, bpm] entries and a colors array. A recursive
 * scan sorts the banks into free, essentials, user, single-line and pack folders, and also keeps a
 * flat list of every bank. Deleting, renaming and copying pads on a bank that is not of the user
 * type first copies it into a new user bank and edits that copy; each edit rewrites presets.json
 * and then notifies listeners synchronously. Loading maps pads to player slots through
 * getSampleIndex and counts finished pads, so a bank-loading listener hears when all of them are
 * done. Recording uses one MediaRecorder that must be created with initializeRecordProcess before
 * startRecord; the finished file is written into the bank and loaded onto its pad.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.evlevan.common.objects.BaseBankDesc;
import com.evlevan.common.objects.FolderBankDesc;
import com.evlevan.common.objects.SoundBankDesc;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.mvlib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DjMixSamplesManager
{
	/**
	 * Read only by checkAndChangeBank, which clears entries at or past this index in a copied
	 * bank; loading uses the bankSize argument instead.
	 */
	public int numberOfSamplesPerBank = 6;

	/**
	 * Values for the bankType argument of onSampleBankChanged; this class only ever sends
	 * BANK_ADDED.
	 */
	public final static int BANK_ADDED = 0;
	public final static int BANK_REMOVED = 1;

	/**
	 * Result of copySample: the file name written to the destination bank and the bank that now
	 * holds it. That bank differs from the one passed in when a non-user bank was first copied
	 * into a new user bank.
	 */
	public static final class SampleCopyWrapper
	{
		public final String sampleFileName;
		public final SoundBankDesc soundBank;

		public SampleCopyWrapper( String sampleFileName, SoundBankDesc soundBank )
		{
			this.sampleFileName = sampleFileName;
			this.soundBank = soundBank;
		}
	}
	/**
	 * Callbacks run on the thread that made the change, except the availability callbacks, which
	 * are posted to the main thread.
	 */
	public interface SamplesManagerListener
	{
		public void onSampleBanksRefreshed();
		public void onSampleBanksAvailable();
		public void onSampleBankChanged( String bankName, int bankType );
		public void onSampleBankPadChanged( String bankName, int padIndex, String fileName, boolean loopActivated, double bpmValue );
		public void onSampleBankPadRemoved ( String bankName, int padIndex );
		public void onSampleBankRenamed(SoundBankDesc bankDesc, String newName);
	}

	/**
	 * Called from decreaseNumPadLoadingAndNotify once the pad countdown started by loadBank
	 * reaches zero or below.
	 */
	public interface BankLoadingTaskListener{
		public void onSampleBankTaskFinished();
	}

	/**
	 * Held weakly, so the manager does not keep the listener alive; a listener that has been
	 * collected is simply not called.
	 */
	private WeakReference<BankLoadingTaskListener> mBankLoadingListenerRef = new WeakReference<>( null );
	/**
	 * Set to banks times pads by loadBank and decremented once per pad, whether the pad was loaded
	 * or cleared.
	 */
	private int numPadLoading = 0;

	public interface OnSampleRecordingListener{
		public void recordHasStarted(int padIndex);
		public void recordHasFinished(String path, int padIndex);
		public void recordHasBeenCancelled(String path, int padIndex);
	}
	/**
	 * -1 while idle, otherwise the pad being recorded; it also blocks a second startRecord while a
	 * recording runs.
	 */
	private int mCurrentPadIdxRecording = -1;

	private boolean areSampleBanksAvailable = false;
	/**
	 * HashSets, so registering the same listener twice keeps one entry and the order of
	 * notification is unspecified.
	 */
	private Set<SamplesManagerListener> samplesManagerListeners = new HashSet<>();
	private Set<OnSampleRecordingListener> mOnSampleRecordingListeners = new HashSet<>();

	/**
	 * One pad entry read from presets.json; a null name marks an empty pad.
	 */
	public class SampleDesc
	{
		public String name;
		public boolean looped;
		public double bpm;


		public SampleDesc(){}
		public SampleDesc(String name, boolean looped, double bpm){
			this.name = name;
			this.looped = looped;
			this.bpm = bpm;
		}
	}

	private MediaRecorder sampleRecorder = null;
	private long recTime;

	/**
	 * Type 1 banks whose display name equals one of these go to the free folder, and all other
	 * type 1 banks go to essentials.
	 */
	private final List<String> mvFreePacksName = new ArrayList<>();
	private File samplesDir = null;
	private String assetSamplesPath;
	/**
	 * Flat list from the last scan, replaced on each refresh; createBank and checkAndChangeBank do
	 * not add to it.
	 */
	List<SoundBankDesc> currentBankList;

	private final Context applicationContext;
	private final FolderBankDesc essentialPackBankFolderDesc, userBankFolderDesc, freeBankFolderDesc;
	/**
	 * Keyed by the parentId found in presets.json; a folder is created when the first bank of that
	 * id is scanned.
	 */
	private final Map<String,FolderBankDesc> mvPackFolderDescMap;
	/**
	 * Type 2 banks that have no parentId.
	 */
	private final List<SoundBankDesc> oneLineBankList;

	/**
	 * The first scan runs synchronously here on the caller's thread and reads every presets.json
	 * under dirPath.
	 */
	public DjMixSamplesManager(final Context context, final String dirPath, final String assetsDirPath)
	{
		this.samplesDir = new File(dirPath);
		this.assetSamplesPath = assetsDirPath;
		this.applicationContext = context.getApplicationContext();

		final List<SoundBankDesc> essentialPackBankList = new ArrayList<>();
		final List<SoundBankDesc> userBankList = new ArrayList<>();
		final List<SoundBankDesc> freeBankList = new ArrayList<>();
		this.oneLineBankList = new ArrayList<>();

		this.essentialPackBankFolderDesc = new FolderBankDesc(BaseBankDesc.ESSENTIAL_ID,
				applicationContext.getString(R.string.essentials), essentialPackBankList);

		mvFreePacksName.add("Vocals");
		mvFreePacksName.add("Drum Loops");
		mvFreePacksName.add("Dubstep");

		this.userBankFolderDesc = new FolderBankDesc(BaseBankDesc.USER_ID,
				applicationContext.getString(R.string.my_banks), userBankList);
		this.freeBankFolderDesc = new FolderBankDesc(BaseBankDesc.FREE_ID,
				applicationContext.getString(R.string.free_banks), freeBankList);

		this.mvPackFolderDescMap = new HashMap<>();

		// The scan must come after the folder descs are built, because getBankListInternal fills
		// their lists.
		this.currentBankList = getBankListInternal(null);
	}


	public void registerListener( SamplesManagerListener toAdd )
	{
		samplesManagerListeners.add( toAdd );
	}

	public void unregisterListener( SamplesManagerListener toRemove )
	{
		samplesManagerListeners.remove( toRemove );
	}

	/**
	 * A listener added during a recording is told at once which pad is recording, so it does not
	 * miss the start event.
	 */
	public void registerOnSampleRecordingListener(OnSampleRecordingListener toAdd){
		mOnSampleRecordingListeners.add(toAdd);
		if(mCurrentPadIdxRecording >=0)
			toAdd.recordHasStarted(mCurrentPadIdxRecording);
	}

	public void unRegisterOnSampleRecordingListener(OnSampleRecordingListener toRemove){
		mOnSampleRecordingListeners.remove(toRemove);
	}

	/**
	 * The folder lists are cleared first because the scan only adds to them; without the clear,
	 * every bank would appear twice. The folder objects themselves are kept, so references taken
	 * from getBankFolders stay valid while their contents change.
	 */
	public void refreshBankList()
	{
		this.mvPackFolderDescMap.clear();
		this.userBankFolderDesc.bankDescs.clear();
		this.essentialPackBankFolderDesc.bankDescs.clear();
		this.freeBankFolderDesc.bankDescs.clear();
		this.oneLineBankList.clear();

		currentBankList = getBankListInternal(null);

		for ( SamplesManagerListener samplesManagerListener : samplesManagerListeners ){
			samplesManagerListener.onSampleBanksRefreshed();
		}
	}

	/**
	 * Returns the live field, not a copy, and it changes identity after each refresh.
	 */
	public List<SoundBankDesc> getBankList() {
		return currentBankList;
	}

	/**
	 * Only an index at or past the size returns null; a negative index is passed on to List.get.
	 */
	public SoundBankDesc getFreeBankAt(int index)
	{
		if (this.freeBankFolderDesc.bankDescs.size() <= index)
			return null;

		return this.freeBankFolderDesc.bankDescs.get(index);
	}

	/**
	 * Builds a new list on each call, in the order free, essentials, user (only when it is not
	 * empty), then pack folders.
	 */
	public List<FolderBankDesc> getBankFolders()
	{
		final List<FolderBankDesc> folderBankDescs = new LinkedList<>();
		folderBankDescs.add(this.freeBankFolderDesc);
		folderBankDescs.add(this.essentialPackBankFolderDesc);
		if(this.userBankFolderDesc.bankDescs.size() > 0)
			folderBankDescs.add(this.userBankFolderDesc);
		// Pack folders come from HashMap values, so their order is unspecified.
		folderBankDescs.addAll(this.mvPackFolderDescMap.values());

		return folderBankDescs;
	}

	public List<SoundBankDesc> getOneLineBankList()
	{
		return this.oneLineBankList;
	}

	public FolderBankDesc getEssentialPackBankFolderDesc()
	{
		return this.essentialPackBankFolderDesc;
	}

	/**
	 * Scans one directory level. A child with a readable presets.json becomes a bank; any other
	 * child is scanned as a subfolder, and its banks are added to the result. Each bank is
	 * inserted into its folder list and into the returned flat list at its bankIndex, clamped to
	 * the flat list's current size.
	 */
	private List<SoundBankDesc> getBankListInternal(@Nullable String parentDir)
	{
		if(parentDir == null)
			parentDir = "";
		final File curDir = new File(samplesDir, parentDir);
		// list() gives null when curDir is not a directory or cannot be read.
		final String[] fileNamesOfCurBankDir = curDir.list();
		if(fileNamesOfCurBankDir == null)
			return new ArrayList<>(); // dir is presumably a file, return empty bank list

                final List<SoundBankDesc> bankList = new ArrayList<>();

		SoundBankDesc bankDesc;
		int bankType, bankIndex;
		String desc, lineId, lineName;

		for ( String name : fileNamesOfCurBankDir )
		{
			final JSONObject presetsDesc = readPresetFile(name, parentDir);
			if (presetsDesc == null){
				// A missing or unparsable presets.json is treated as a folder of banks and scanned
				// recursively. The child name is joined to parentDir, so nested folders resolve
				// against their own parent.
				final List<SoundBankDesc> subdirBankList = getBankListInternal(TextUtils.isEmpty(parentDir) ? name : parentDir + "/" + name);
				bankList.addAll(subdirBankList);
				continue;
			}

			// Without a bankIndex in the file, the bank is appended.
			bankIndex = bankList.size();
			try
			{
				// Older presets without bankType use owned: true maps to type 1 and false or
				// missing maps to type 0.
				if (presetsDesc.has("bankType"))
					bankType = presetsDesc.getInt("bankType");
				else
					bankType = presetsDesc.optBoolean("owned", false) ? 1 : 0;

				if (presetsDesc.has("bankIndex")) {
					bankIndex = presetsDesc.getInt("bankIndex");
				}

				desc = presetsDesc.optString("name", name);
				// optString returns an empty string when parentId is missing, so banks without a
				// parent get an empty lineId rather than null.
				lineId = presetsDesc.optString("parentId");
				if ( !TextUtils.isEmpty(lineId) && !this.mvPackFolderDescMap.containsKey(lineId))
				{
					lineName = presetsDesc.optString("parentName", lineId);
					final FolderBankDesc folderBankDesc = new FolderBankDesc();
					folderBankDesc.name = lineName;
					folderBankDesc.bankDescs = new ArrayList<>();
					// parentDir can no longer be null here, because it was replaced by an empty
					// string at the top.
					folderBankDesc.bankPath = parentDir == null ? "" : parentDir;
					this.mvPackFolderDescMap.put(lineId, folderBankDesc);
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				continue;
			}

			bankDesc = new SoundBankDesc();
			bankDesc.bankType = bankType;
			bankDesc.parentId = lineId;
			bankDesc.bankPath = new File(parentDir, name).getPath();
			bankDesc.name = desc == null ? bankDesc.bankPath : desc;
			// The desc keeps the index from the file or the append position, before the clamp
			// below.
			bankDesc.bankIndex = bankIndex;

			final int listSize = bankList.size();
			// Example: with two banks already scanned, a bankIndex of 5 or -1 becomes 2, so the
			// bank is appended; a bankIndex of 0 puts it in front.
			if (bankIndex < 0 || bankIndex >= listSize){
				bankIndex = listSize;
			}

			// Routes by type; any other type is left out of every folder but still goes into the
			// flat list.
			switch (bankDesc.bankType){
				case 0:
					bankDesc.parentId = "user";
					insertToBankArrayAtAvailableIndex(bankIndex, this.userBankFolderDesc.bankDescs, bankDesc);
					break;
				case 1:
					if(mvFreePacksName.contains(bankDesc.name)){
						bankDesc.parentId = "free";
						insertToBankArrayAtAvailableIndex(bankIndex, this.freeBankFolderDesc.bankDescs, bankDesc);
					}
					else {
						bankDesc.parentId = "essential";
						insertToBankArrayAtAvailableIndex(bankIndex, this.essentialPackBankFolderDesc.bankDescs, bankDesc);
					}
					break;
				case 2:
					if (TextUtils.isEmpty(bankDesc.parentId)){
						insertToBankArrayAtAvailableIndex(bankIndex, this.oneLineBankList, bankDesc);
					}
					else {
						final FolderBankDesc parentBankDesc = this.mvPackFolderDescMap.get(lineId);
						// This folder exists because it was created above the first time this
						// lineId was seen.
						insertToBankArrayAtAvailableIndex(bankIndex, parentBankDesc.bankDescs, bankDesc);
					}
					break;
			}

			// Uses the same clamped index. Example: A with no bankIndex is scanned first, then B
			// with bankIndex 0, giving [B, A].
			bankList.add(bankIndex, bankDesc);
		}

		return bankList;
	}

	/**
	 * The index was clamped against the flat list, and a folder list can be shorter than that.
	 * Example: a folder with one bank and index 3 gets the new bank appended at position 1.
	 */
	private void insertToBankArrayAtAvailableIndex(int bankIndex, List<SoundBankDesc> bankArray, SoundBankDesc bankDesc){
		if(bankIndex < bankArray.size()){
			bankArray.add(bankIndex, bankDesc);
		}
		else {
			bankArray.add(bankDesc);
		}
	}

	/**
	 * Clears the folder's contents, then removes the folder; the lists are refreshed only when the
	 * folder deletion succeeded and refreshBank is true.
	 */
	public void deleteBank( @NonNull String bankName, boolean refreshBank )
	{
		final File sampleDir = new File (samplesDir, bankName);
		FileUtils.clearContent(sampleDir, false);
		if ( sampleDir.delete() && refreshBank )
		{
			refreshBankList();
		}
	}

	/**
	 * Unlike doesBankDirectoryExist, a bank counts here only if its presets.json exists.
	 */
	public boolean doesBankExist(String bankName) {
		final File bankDir = new File(samplesDir, bankName);
		File presetFile = new File(bankDir, "presets.json");
		return presetFile.exists();
	}

	/**
	 * An empty or null name resolves to the samples root itself.
	 */
	public File getSampleBankDir(@Nullable String bankName) {
		final File bankDir;
		if(TextUtils.isEmpty(bankName))
			bankDir = samplesDir;
		else
			bankDir = new File ( samplesDir, bankName );
		return bankDir;
	}

	/**
	 * Returns one SampleDesc per index of the samples array. Null entries, unparsable entries and
	 * entries whose file is missing in the bank folder all become the empty sample. A missing
	 * presets file or samples key gives an empty list.
	 */
	public List<SampleDesc> getSampleList ( String bankName )
	{
		final File bankDir = new File ( samplesDir, bankName );
		// All empty pads share this one instance, so changing its fields changes every empty
		// entry.
		final SampleDesc nullSample = new SampleDesc();
		final List<SampleDesc> samples = new ArrayList<>();

		final JSONObject presetsDesc = readPresetFile(bankName);
		if ( presetsDesc == null )
			return samples;

		JSONArray sampleNames = null;
		try
		{
			sampleNames = presetsDesc.getJSONArray("samples");
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}

		if ( sampleNames == null )
			return samples;

		JSONArray sampleDesc;
		SampleDesc istDesc;

		for ( int i = 0; i < sampleNames.length(); i++ )
		{
			String sampleName = null;
			boolean isLooped = false;
			double bpm = 0.0;
			try
			{
				// For a JSON null entry, sampleName stays null and the pad ends up as nullSample
				// below.
				if ( !sampleNames.isNull(i) )
				{
					sampleDesc = sampleNames.getJSONArray(i);
					if(sampleDesc == null)
					{
						samples.add(nullSample);
						continue;
					}

					// If a later field fails to parse, the exception skips the rest, but a name
					// already read is kept with looped false and bpm 0.
					sampleName = sampleDesc.isNull(0) ? null : sampleDesc.getString(0);
					isLooped = sampleDesc.isNull(1) ? false : sampleDesc.getBoolean(1);
					if(!sampleDesc.isNull(2))
						bpm = sampleDesc.getDouble(2);
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}

			istDesc = sampleName != null && new File(bankDir, sampleName).exists() ? new SampleDesc(sampleName, isLooped, bpm) : nullSample;
			samples.add(istDesc);
		}
		return samples;
	}

	public JSONObject readPresetFile(@NonNull String sampleBankName)
	{
		return readPresetFile(sampleBankName, null);
	}

	/**
	 * Looks up presets.json in samplesDir/parentDir/sampleBankName. Returns null when the file is
	 * missing, cannot be read, or is not a JSON object; the scan relies on that null to treat a
	 * child as a subfolder.
	 */
	public JSONObject readPresetFile(@NonNull String sampleBankName, @Nullable String parentDir)
	{
		final File bankFolder;
		if(parentDir == null)
			bankFolder = new File (samplesDir.getPath(), sampleBankName);
		else
			bankFolder = new File(samplesDir.getPath() + "/" + parentDir, sampleBankName);

		final File presetFile = new File (  bankFolder, "presets.json");

		if( !presetFile.exists() )
			return null;

		final JSONObject presetsDesc;
		try
		{
			final FileInputStream fileInputStream = new FileInputStream(presetFile);
			// The buffer is sized from available() and filled by a single read call.
			final byte[] buffer = new byte[fileInputStream.available()];
			fileInputStream.read(buffer);
			fileInputStream.close();
			final String presetsDescString = new String(buffer, "UTF-8");
			presetsDesc = new JSONObject(presetsDescString);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		return presetsDesc;
	}

	/**
	 * Same parsing as readPresetFile, but the file is read from the APK assets at
	 * assetsDir/soundDir/presets.json.
	 */
	public JSONObject readPresetFileFromAssets ( AssetManager assetManager, String assetsDir, String soundDir )
	{

		final JSONObject assetsPresetsDesc;
		try
		{
			final InputStream assetsInputStream = assetManager.open(assetsDir + "/" + soundDir + "/presets.json");
			final byte[] assetPresetBuffer = new byte[assetsInputStream.available()];
			assetsInputStream.read(assetPresetBuffer);
			assetsInputStream.close();
			final String assetsPresetsDescString = new String(assetPresetBuffer, "UTF-8");
			assetsPresetsDesc = new JSONObject(assetsPresetsDescString);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		return assetsPresetsDesc;
	}

	/**
	 * Replaces the whole file. The bank folder must exist: createNewFile then throws an
	 * IOException, which is caught, so the method returns false.
	 */
	public boolean writePresetFile(String sampleBankName, JSONObject presetsDesc)
	{
		final File bankFolder = new File (samplesDir, sampleBankName);
		final File presetFile = new File (bankFolder, "presets.json");

		try
		{
			if(!presetFile.exists() && !presetFile.createNewFile())
				return false;

			final FileOutputStream fileOutputStream = new FileOutputStream(presetFile);
			fileOutputStream.write(presetsDesc.toString(0).getBytes());
			fileOutputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Builds a rows-by-width matrix from colors, taking the width from the first row. Example:
	 * [[1,2,3],null] gives a 2x3 matrix whose second row stays all zeros. Returns null for a
	 * missing file, a missing or empty array, or an empty first row.
	 */
	public int[][] retrieveBankColors(String sampleBankName)
	{
		final JSONObject jsonObject = readPresetFile(sampleBankName);
		if (jsonObject == null) {
			return null;
		}
		try {
			JSONArray padColorArray = jsonObject.getJSONArray("colors");
			int firstDim = padColorArray.length();
			if(firstDim <=0)
				return null;
			int secondDim = padColorArray.getJSONArray(0).length();
			if(secondDim<=0)
				return null;
			final int[][] padColors = new int[firstDim][secondDim];
			for (int i = 0; i < firstDim; i++) {
				for (int j = 0; j < secondDim; j++) {
					// A null row is left as zeros; a row shorter than the first throws
					// JSONException, so the whole result is null.
					if ( padColorArray.isNull(i) )
						continue;
					padColors[i][j] = padColorArray.getJSONArray(i).getInt(j);
				}
			}
			return padColors;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pads of the two layers interleave from slot 2 on: layer 0 pad 0 is slot 2, layer 1 pad 0 is
	 * slot 3, and layer 1 pad 3 is 1 + 2 + 6 = 9.
	 */
	public static final int getSampleIndex(int layer, int padNumber)
	{
		return layer + 2 + (padNumber << 1);
	}

	/**
	 * Loads asynchronously through the media loader; loop mode and pitch are applied on the
	 * loading thread only when the load succeeded.
	 */
	public void loadSample(final String bankName, final String sampleName, final int layer,
                        final int padNumber, final boolean loopActivated, final double bpm)
	{
		final File soundBankDir = new File(samplesDir, bankName);
		final File sampleFileToLoad = new File ( soundBankDir, sampleName );
		DjMixSession.instance.mediaLoader().loadSample(sampleFileToLoad.getAbsolutePath(), layer, padNumber,
				loopActivated, bpm, new MixMediaLoader.LoadingDelegate() {
					@Override
					public void onPostExecuteOnLoadingThread(boolean isOk) {
						if ( isOk ){
							final int sampleIndex = getSampleIndex(layer, padNumber);
							DjMixSession.instance.player().setPlayerParameter(sampleIndex, IMixPlayer.Parameters.LOOP_MODE, loopActivated?1.0:0.0);
							if(bpm > 0.0)
								DjMixSession.instance.player().setPlayerParameter(sampleIndex, IMixPlayer.Parameters.PITCH_VALUE, bpm);
						}
					}

					@Override
					public void onPostExecuteOnUIThread(boolean isOk) {
						// Decrements the loadBank countdown whether or not the load succeeded.
						// This also runs for the load after a recording, which lowers the counter
						// outside any loadBank.
						decreaseNumPadLoadingAndNotify();
					}
				});
	}

	/**
	 * Calls the listener every time the counter is at or below zero while the weak reference still
	 * holds it.
	 */
	private void decreaseNumPadLoadingAndNotify(){
		numPadLoading--;

		if(numPadLoading <= 0  && mBankLoadingListenerRef.get() != null)
		{
			mBankLoadingListenerRef.get().onSampleBankTaskFinished();
		}
	}

	/**
	 * Loads one bank into pads bankIndex to bankIndex + bankSize - 1, so that each pad decrements
	 * the counter exactly once.
	 */
	private void loadBankInternal(final String bankName, final int layer, final int bankSize,
								  final int bankIndex){
		final List<SampleDesc> sampleNames = getSampleList(bankName);

		final int count = Math.min(bankSize, sampleNames.size());

		SampleDesc desc;
		int padNumberInBank, padNumberInBankSampler;
		for ( padNumberInBank = 0; padNumberInBank < count; padNumberInBank++){
			desc = sampleNames.get(padNumberInBank);
			padNumberInBankSampler = padNumberInBank + bankIndex;
			// An empty pad is cleared and counted at once, because no asynchronous callback will
			// count it.
			if(desc == null || TextUtils.isEmpty(desc.name)){
				unloadSample(layer, padNumberInBankSampler);
				decreaseNumPadLoadingAndNotify();
			}
			else {
				loadSample(bankName, desc.name, layer, padNumberInBankSampler,
						desc.looped, desc.bpm);
			}
		}
		// Pads past the preset's sample count are cleared, so samples from a previous bank do not
		// remain on them.
		for (; padNumberInBank < bankSize; padNumberInBank++){
			unloadSample(layer, padNumberInBank + bankIndex);
			decreaseNumPadLoadingAndNotify();
		}
	}

	/**
	 * Example: two banks with bankSize 6 start the counter at 12; the second bank takes pads 6 to
	 * 11.
	 */
	public void loadBank(final int layer, final int bankSize,
			BankLoadingTaskListener bankLoadingTaskListener, final String ... bankNames)
	{
		numPadLoading = bankNames.length * bankSize;
		mBankLoadingListenerRef = new WeakReference<>(bankLoadingTaskListener );
		// Pending sampler loads are cancelled before the new ones are queued.
		MixSession.getInstance().mediaLoader().cancelTasksForSampler();
		for ( int i = 0; i < bankNames.length; i++ )
			loadBankInternal(bankNames[i], layer, bankSize, i * bankSize);
	}

	private void unloadBankInternal(final int layer, final int bankSize,
								  final int bankIndex){
		for (int padNumberInBank = 0; padNumberInBank < bankSize; padNumberInBank++){
			unloadSample(layer, padNumberInBank + bankIndex);
		}
	}

	/**
	 * Uses the same pad layout as loadBank but changes neither the counter nor the listener.
	 */
	public void unloadBank(final int layer, final int bankSize, final int bankCount){
		for (int i = 0; i < bankCount; i++){
			unloadBankInternal(layer, bankSize, bankSize * i);
		}
	}

	public void setLoopSample(int layer, int padNumber, boolean loopActivated) {
		final int sampleIndex = getSampleIndex(layer, padNumber);
		DjMixSession.instance.player().setPlayerParameter(sampleIndex, IMixPlayer.Parameters.LOOP_MODE, loopActivated?1.0:0.0);
	}

	/**
	 * Clears the slot by giving the player empty track values and returns the player's result.
	 */
	public boolean unloadSample(int layer, int padNumber) {
		return DjMixSession.instance.player().setPlayerTrack(getSampleIndex(layer, padNumber), "", "", 0, 0L);
	}

	/**
	 * Needed before startRecord, and again after releaseRecordProcess, after the duration cap is
	 * reached, or after a failed start, since each of these drops the recorder.
	 */
	public void initializeRecordProcess()
	{
		sampleRecorder = new MediaRecorder();
	}

	public void releaseRecordProcess()
	{
		if ( sampleRecorder == null )
			return;
		sampleRecorder.release();
		sampleRecorder = null;
	}

	/**
	 * Refuses while a recording is in progress, and records with AAC.
	 */
	public boolean startRecord(final String bankName, final int layer, final int padNumber,
							   final Context context)
	{
        if(mCurrentPadIdxRecording>=0)
            return false;

		try
		{
			return startRecord(bankName, layer, padNumber, context, MediaRecorder.AudioEncoder.AAC);
		}
		catch ( RuntimeException e )
		{
			e.printStackTrace();
			// After a runtime failure the recorder is reset and dropped, so
			// initializeRecordProcess must run again.
			sampleRecorder.reset(); // At this point, you will have to call reset()
			sampleRecorder = null;
			return false;
		}
	}

	/**
	 * Records into the bank folder, in a file named from the record_default_name string plus the
	 * pad number plus .mp4; pad 2 gives that string followed by 2.mp4.
	 */
	public boolean startRecord(final String bankName, final int layer, final int padNumber,
							   final Context context, int audioEncoder)
	{
		if ( sampleRecorder == null )
		{
			Log.w("Sample Recorder", "initalize Record has not been called!");
			return false;
		}

		final File recDirectory = new File( samplesDir + "/" + bankName, context.getResources().getString(R.string.record_default_name) + padNumber + ".mp4");

		// MediaRecorder needs the source before the output format, the format before the encoder
		// settings, and all of these before prepare.
		sampleRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		sampleRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		sampleRecorder.setAudioEncoder(audioEncoder);
		sampleRecorder.setAudioEncodingBitRate(256000);
		sampleRecorder.setAudioSamplingRate(DjMixSession.sampleRate);
		// Past 15000 ms the recorder reports MAX_DURATION_REACHED to the info listener below.
		sampleRecorder.setMaxDuration(15000);

        sampleRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
        {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra)
            {
                if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ){
                    Toast.makeText(context, R.string.recording_duration_is_limited_to_15_seconds, Toast.LENGTH_SHORT).show();
                    // At the cap the recording is saved and loaded, then the recorder is released,
                    // so the next recording needs initializeRecordProcess.
                    stopRecordAndLoad(context, bankName, layer);
                    releaseRecordProcess();
                }
                else if(what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN) {
                    Toast.makeText(context, R.string.an_error_occurs_while_recording, Toast.LENGTH_SHORT).show();
                }
            }
        });

        sampleRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra)
            {
                Toast.makeText(context, R.string.an_error_occurs_while_recording, Toast.LENGTH_SHORT).show();
            }
        });

		sampleRecorder.setOutputFile(recDirectory.getAbsolutePath());

        try
		{
			sampleRecorder.prepare();
			sampleRecorder.start();
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

        // State and listeners are updated only after start succeeded, so a failed start leaves the
        // manager idle.
        mCurrentPadIdxRecording = padNumber;
        for (OnSampleRecordingListener onSampleRecordingListener:mOnSampleRecordingListeners){
            onSampleRecordingListener.recordHasStarted(padNumber);
        }
		// Start time used by stopRecordInternalAndLoad to warn about very short recordings.
		recTime = SystemClock.elapsedRealtime();

		return true;
	}

	/**
	 * Stops the current recording, saves it into the bank's presets and loads it; returns the file
	 * name, or null when nothing was recording or saving failed.
	 */
	public String stopRecordAndLoad(Context context, String bankName, int layer) {
        String path = null;
        if(mCurrentPadIdxRecording>=0)
        {
            path = stopRecordInternalAndLoad(context, bankName, mCurrentPadIdxRecording, layer);
        }

        // Listeners are called even when nothing was recording, and then receive a null path and
        // pad -1.
        for (OnSampleRecordingListener onSampleRecordingListener:mOnSampleRecordingListeners){
            onSampleRecordingListener.recordHasFinished(path, mCurrentPadIdxRecording);
        }

        // Cleared only after the listeners, so they receive the real pad index.
        mCurrentPadIdxRecording = -1;
        return path;
    }

    /**
     * Does nothing while idle; otherwise stops the recording, removes the file only when the stop
     * succeeded, and notifies listeners either way.
     */
    public void cancelRecordAndRemoveFile(String bankName, int layer) {
        if(mCurrentPadIdxRecording>=0) {
            String fileName = "Voice_" + mCurrentPadIdxRecording + ".mp4";
            if(stopRecordInternal()) // we don't remove file if it was not successful
            {
                File recordFile = new File(new File(samplesDir, bankName), fileName);
                if(recordFile.exists())
                    recordFile.delete();
            }

            // Listeners receive the bare file name, not a full path.
            for (OnSampleRecordingListener onSampleRecordingListener : mOnSampleRecordingListeners) {
                onSampleRecordingListener.recordHasBeenCancelled(fileName, mCurrentPadIdxRecording);
            }

            mCurrentPadIdxRecording = -1;
        }

    }

	/**
	 * Returns true only when stop succeeded; on every path the recorder is reset to its initial
	 * state, so startRecord can configure the same instance again.
	 */
	private boolean stopRecordInternal(){
		if ( sampleRecorder == null ) {
			Log.w("Sample Recorder", "There was an error during Sample Recording process");
			return false;
		}

		try {
			// Blocks the calling thread for the whole wait.
			Thread.sleep(500); // Record at least 1/2 sec
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try
		{
			// stop throws a RuntimeException when no valid audio was captured.
			sampleRecorder.stop();
		}
		catch ( RuntimeException e )
		{
			sampleRecorder.reset(); // you must ignore this exception
			return false; // Either was not recording or no valid audio data was received
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			sampleRecorder.reset();
			return false;
		}

		// record succeeded
		sampleRecorder.reset();
		return true;
	}

	/**
	 * Records the finished file as a non-looped entry at padNumber in presets.json, loads it and
	 * notifies listeners. It returns null, keeping the file on disk, when the file or the presets
	 * file is missing or the write fails.
	 */
	private String stopRecordInternalAndLoad(Context context, String bankName, int padNumber, int layer)
	{
		File recordFile;
		// Measured before stopRecordInternal's 500 ms wait, so it reflects only the time spent
		// recording.
		long recordingTime = SystemClock.elapsedRealtime() - recTime;

		if(!stopRecordInternal())
			return null;

		// A short recording only shows a warning; it is still saved and loaded.
		if(recordingTime < 400L)
			Toast.makeText(context, R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording, Toast.LENGTH_SHORT).show();

		String fileName = context.getResources().getString(R.string.record_default_name) + padNumber + ".mp4";
		recordFile = new File( new File(samplesDir, bankName), fileName);

		if( !recordFile.exists() )
			return null;

		final JSONObject presetsDesc = readPresetFile(bankName);
		if ( presetsDesc == null )
			return null;

		JSONArray sampleArray = null;
		try {
			sampleArray = presetsDesc.getJSONArray("samples");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (sampleArray == null) {
			sampleArray = new JSONArray();
		}

		try {
			final JSONArray arrayRec = new JSONArray();
			arrayRec.put(0, fileName);
			arrayRec.put(1, false);
			// JSONArray.put at an index past the end pads with nulls; with two entries and pad 4,
			// indices 2 and 3 become null.
			sampleArray.put(padNumber, arrayRec);
			presetsDesc.put("samples", sampleArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		if ( !writePresetFile(bankName, presetsDesc) )
			return null;

		loadSample(bankName, fileName, layer, padNumber, false, 0);
		for ( SamplesManagerListener samplesManagerListener : samplesManagerListeners )
		{
			// mCurrentPadIdxRecording is still set here because stopRecordAndLoad clears it only
			// afterwards.
			samplesManagerListener.onSampleBankPadChanged( bankName, this.mCurrentPadIdxRecording, fileName, false, 0 );
		}

		return fileName;
	}

	/**
	 * Returns user banks (type 0) and banks with a missing folder unchanged. Any other bank is
	 * copied into a new user folder, and the new desc is returned. bankDesc is edited in place and
	 * saved to the new folder, so callers that keep editing it and write to the new bankPath build
	 * on the copy.
	 */
	private SoundBankDesc checkAndChangeBank(JSONObject bankDesc, @NonNull SoundBankDesc curBankDesc)
			throws JSONException, IOException{

		File rootBankDir, curBankDir;

		rootBankDir = samplesDir;
		curBankDir = new File ( rootBankDir, curBankDesc.bankPath );

		if ( !curBankDir.exists() )
			return curBankDesc;

		if ( curBankDesc.bankType == 0 )
			return curBankDesc;

		String newName = curBankDesc.name;
		// A pack bank gets its folder name in front of its own name: a bank Kit in folder Pack A
		// becomes Pack A(Kit).
		if(!TextUtils.isEmpty(curBankDesc.parentId) && curBankDesc.bankType == 2){
			newName = this.mvPackFolderDescMap.get(curBankDesc.parentId).name
					+ "(" + curBankDesc.name + ")";
		}
		// A null result means no usable folder name was found, and the original bank is kept.
		String destName = FileUtils.generateNonExistentFilename(rootBankDir, newName, null, -1);

		if ( destName == null )
		{
			Log.w("SamplesManager", "Cannot create a new bank");
			return curBankDesc;
		}

		final File destDir = new File ( rootBankDir, destName );

		destDir.mkdir();

		final JSONArray sampleNames = bankDesc.getJSONArray("samples");

		// Entries past the per-bank limit are set to null rather than removed; with 8 entries and
		// a limit of 6, indices 6 and 7 become null.
		if (sampleNames.length() > numberOfSamplesPerBank) {
			for (int i = numberOfSamplesPerBank; i < sampleNames.length(); i++) {
				sampleNames.put(i, null);
			}
		}

		for (int i = 0; i < sampleNames.length(); i++) {
			if ( sampleNames.isNull(i) )
				continue;

			final JSONArray sample = sampleNames.getJSONArray(i);
			if(sample.isNull(0)){
				continue;
			}

			final String fileName = sample.getString(0);
			if (fileName == null || fileName.isEmpty()) {
				continue;
			}

			final File destSample = new File(destDir, fileName);

			// A file already present in the destination is not overwritten.
			if (destSample.exists())
				continue;

			final File src = new File(curBankDir, fileName);
			final FileInputStream fis = new FileInputStream(src);
			final FileOutputStream fos = new FileOutputStream(destSample);

			FileUtils.copyFile(fis, fos);
		}

		// The copy becomes a user bank; bankIndex is dropped, so the next scan appends it.
		bankDesc.put("name", destName);
		bankDesc.put("bankType", 0);
		bankDesc.remove("bankIndex");
		writePresetFile(destName, bankDesc);

		// The new desc is not added to any folder list or to currentBankList; listeners hear of it
		// only through BANK_ADDED.
		final SoundBankDesc newDesc = new SoundBankDesc();
		newDesc.name = newDesc.bankPath = destName;
		newDesc.bankType = 0;
		newDesc.bankIndex = -1;

		for ( SamplesManagerListener samplesManagerListener : samplesManagerListeners )
		{
			samplesManagerListener.onSampleBankChanged(destName, BANK_ADDED);
		}

		return newDesc;
	}

	/**
	 * Stores rgbColors as the colors entry of padNumber, with at least two components required. It
	 * writes straight to bankPath without copying non-user banks, and returns bankPath unchanged
	 * in every case.
	 */
	public String changePadColors(String bankPath, int padNumber, int [] rgbColors)
	{
		JSONObject presetDesc = this.readPresetFile( bankPath );
		if (presetDesc == null )
			return bankPath;

		if( rgbColors.length < 2 )
			return bankPath;

		try
		{
			JSONArray sampleNames = presetDesc.getJSONArray("colors");


			JSONArray rgbColorJSON = new JSONArray();
			for (int rgb : rgbColors) {
				rgbColorJSON.put(rgb);
			}
			sampleNames.put(padNumber, rgbColorJSON);
			writePresetFile(bankPath, presetDesc);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return bankPath;
	}

	/**
	 * Copies a non-user bank first, then clears the pad's entry in the resulting bank's presets
	 * and deletes its file there. Returns the bank that now holds the change, or curBankDesc when
	 * nothing could be read.
	 */
	public SoundBankDesc deleteSampleAndUnload(int layer, int padNumber, @NonNull SoundBankDesc curBankDesc)
	{
		File curBankDir = new File ( samplesDir, curBankDesc.bankPath );
		if ( !curBankDir.exists() )
			return curBankDesc;

		JSONObject presetDesc = this.readPresetFile( curBankDesc.bankPath );
		if ( presetDesc == null )
			return curBankDesc;

		final SoundBankDesc newBankDesc;
		try{
			newBankDesc = checkAndChangeBank(presetDesc, curBankDesc);
		}
		catch (JSONException e){
			e.printStackTrace();
			return curBankDesc;
		}
		catch (IOException e){
			e.printStackTrace();
			return curBankDesc;
		}

		try
		{
			curBankDir = new File ( samplesDir, newBankDesc.bankPath );
			if ( !curBankDir.exists() )
				return newBankDesc;

			// Set to 0 even for banks that were already user banks; this is a no-op for them.
			presetDesc.put("bankType", 0);
			final JSONArray sampleNames = presetDesc.getJSONArray("samples");

			if(padNumber < sampleNames.length()){
				// A null entry at padNumber makes getJSONArray throw; that exception is caught, so
				// nothing changes.
				String fileName = sampleNames.getJSONArray(padNumber).getString(0);
				File fileToDelete = new File(curBankDir, fileName);
				// The entry is cleared and saved before the file is deleted, so it stays cleared
				// even if the deletion fails.
				sampleNames.put(padNumber, null);
				writePresetFile(newBankDesc.bankPath, presetDesc);
				// The pad is unloaded and listeners are notified only when the file was actually
				// deleted.
				if ( fileToDelete.exists() && fileToDelete.delete() ){
					unloadSample(layer, padNumber);
					for ( SamplesManagerListener samplesManagerListener : samplesManagerListeners )
					{
						samplesManagerListener.onSampleBankPadRemoved(newBankDesc.bankPath, padNumber);
					}
				}
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return newBankDesc;
		}

		return newBankDesc;
	}

	public boolean doesBankDirectoryExist(String soundBankName) {
		return new File(samplesDir, soundBankName).exists();
	}

	/**
	 * Returns null when the folder already exists; otherwise tries to create it and returns its
	 * absolute path.
	 */
	public String createBankDirectory(String soundBankName) {
		File bankDir = new File(samplesDir, soundBankName);
		if (bankDir.exists()) {
			return null;
		}
		bankDir.mkdir();
		return bankDir.getAbsolutePath();
	}

	/**
	 * Returns true when the subfolder already exists or mkdirs creates it.
	 */
	public boolean createSubBankDirectory(String soundBankName, String subBankName) {
		final File bankDir = new File(samplesDir, soundBankName);
		final File subBankDir = new File(bankDir, subBankName);
		if (subBankDir.exists()) {
			return true;
		}
		return subBankDir.mkdirs();
	}

	/**
	 * Turns an existing folder into a user bank: every entry listFiles returns becomes a
	 * non-looped pad, in listing order, with no filtering.
	 */
	public void createBankFromDirectory(String soundBankName) {
		File root = new File(samplesDir, soundBankName);
		File[] files = root.listFiles();

		int sampleIndex = 0;
		final JSONArray samplesDesc = new JSONArray();
		for ( File f : files )
		{
			final JSONArray sampleDesc = new JSONArray();
			try {
				sampleDesc.put(0, f.getName());
				sampleDesc.put(1, false);
				samplesDesc.put(sampleIndex++, sampleDesc);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Listeners get BANK_ADDED, but the bank lists are not rescanned here.
		createPresetFileWithSampleArray(soundBankName, samplesDesc);
		for ( SamplesManagerListener samplesManagerListener : this.samplesManagerListeners )
		{
			samplesManagerListener.onSampleBankChanged( soundBankName, BANK_ADDED );
		}
	}

	/**
	 * Returns false when the folder already exists. Otherwise it creates the folder with an empty
	 * preset and appends a user bank desc to the user folder.
	 */
	public boolean createBank(String soundBankName) {
		String bankDirPath = createBankDirectory(soundBankName);
		if (bankDirPath == null) {
			return false;
		}

		createPresetFileWithSampleArray(soundBankName, new JSONArray());
		final SoundBankDesc bankDesc = new SoundBankDesc();
		bankDesc.name = soundBankName;
		bankDesc.bankPath = soundBankName;
		bankDesc.bankType = 0;
		bankDesc.parentId = "user";
		// Only the user folder is updated; currentBankList gains the bank at the next
		// refreshBankList.
		this.userBankFolderDesc.bankDescs.add(bankDesc);

		for ( SamplesManagerListener samplesManagerListener : this.samplesManagerListeners )
		{
			samplesManagerListener.onSampleBanksRefreshed();
		}

		return true;
	}

	/**
	 * Every preset written here is of the user type and has an empty colors array.
	 */
	public void createPresetFileWithSampleArray(String soundBankName, JSONArray sampleArray) {
		final JSONObject presetsDesc = new JSONObject();
		JSONArray colors = new JSONArray();

		try {
			presetsDesc.put("bankType", 0);
			presetsDesc.put("samples", sampleArray);
			presetsDesc.put("colors", colors);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		writePresetFile(soundBankName, presetsDesc);
	}

	/**
	 * Changes only the display name in presets.json and in memory; the folder and bankPath stay
	 * the same. The name is refused if another bank in the last scanned list already uses it.
	 */
	public boolean renameBank(SoundBankDesc bankDesc, String name) {
		for ( SoundBankDesc desc : this.currentBankList )
		{
			if ( desc != bankDesc && TextUtils.equals(name, desc.name) ) {
				return false;
			}
		}
		// The bank's presets.json is expected to exist here.
		final JSONObject presetDesc = this.readPresetFile(bankDesc.bankPath);
		try {
			presetDesc.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		writePresetFile(bankDesc.bankPath, presetDesc);
		bankDesc.name = name;
		for (SamplesManagerListener samplesManagerListener : samplesManagerListeners) {
			samplesManagerListener.onSampleBankRenamed(bankDesc, name);
		}
		return true;
	}

	/**
	 * The player's loop mode is set first and stays set even if the presets file cannot be
	 * updated.
	 */
	public void writeAndSetLoop( String bankDirName, int layer, int padIndex, boolean toLoop )
	{
		setLoopSample(layer, padIndex, toLoop);

		final JSONObject presetDesc = readPresetFile(bankDirName);
		if ( presetDesc == null )
			return;


		try
		{
			JSONArray allSoundDesc = presetDesc.getJSONArray("samples");
			JSONArray soundDesc = new JSONArray();
			String soundName = null;
			if( !allSoundDesc.isNull(padIndex) )
			{
				// The existing entry array is edited in place inside presetDesc, so the write
				// below saves the new loop flag.
				soundDesc = allSoundDesc.getJSONArray(padIndex);
				if( !soundDesc.isNull(0) )
					soundName = soundDesc.getString(0);
			}

			soundDesc.put(0, soundName );
			soundDesc.put(1, toLoop);

			writePresetFile(bankDirName, presetDesc);
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Renames a pad's file, keeping its extension, and returns the resulting bank with a flag. The
	 * flag is false only when a file with the new name already exists in the current bank; every
	 * other failure still reports true.
	 */
	public Pair<SoundBankDesc, Boolean> renamePad(@NonNull SoundBankDesc curBankDesc, String newName, int padNumber)
	{
		final File curBankDir = new File ( this.samplesDir, curBankDesc.bankPath );

		Pair<SoundBankDesc, Boolean> bankDescOkPair = new Pair<>(curBankDesc, true);
		final JSONObject presetDesc = readPresetFile( curBankDesc.bankPath );
		if ( presetDesc == null )
			return bankDescOkPair;

		final String oldFileName;
		final int dotIndex;
		final String extension;
		try
		{
			final JSONArray sampleNames = presetDesc.getJSONArray("samples");
			if ( sampleNames == null )
				return bankDescOkPair;

			JSONArray soundDesc = sampleNames.getJSONArray(padNumber);

			oldFileName = soundDesc.getString(0);
			boolean loop = soundDesc.getBoolean(1);
			double bpm = 0;
			if(!soundDesc.isNull(2))
				bpm = soundDesc.getDouble(2);

			if( oldFileName == null )
			{
				// Should Never happen!
				return bankDescOkPair;
			}
			// A name with no dot, or with its only dot at the start, is left unchanged.
			dotIndex = oldFileName.lastIndexOf(".");

			if( dotIndex <= 0 )
				return bankDescOkPair;

			extension = oldFileName.substring(dotIndex);

			// Example: kick.wav renamed to Bass gives Bass.wav.
			final String newFileName = newName + extension;

			// Checked in the current bank's folder, before any copy is made.
			if(new File(curBankDir, newFileName).exists()){
				return new Pair<>(curBankDesc, false);
			}

			final SoundBankDesc newBankDesc = this.checkAndChangeBank(presetDesc, curBankDesc);

			if(newBankDesc == null)
			{
				return bankDescOkPair;
			}

			bankDescOkPair = new Pair<>(newBankDesc, true);

			presetDesc.put("bankType", 0);

			final File newBankDir = new File(samplesDir, newBankDesc.bankPath);
			final File destSample = new File(newBankDir, newFileName);

			// The rename happens in the resulting bank's folder, which holds the copy when the
			// bank was just copied.
			if (!new File(newBankDir, oldFileName).renameTo(destSample))
				return bankDescOkPair;

			soundDesc.put(0, newFileName);
			sampleNames.put(padNumber, soundDesc);

			writePresetFile(newBankDesc.bankPath, presetDesc);

			for (SamplesManagerListener samplesManagerListener : samplesManagerListeners) {
				samplesManagerListener.onSampleBankPadChanged(newBankDesc.bankPath, padNumber, newFileName, loop, bpm);
			}

		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return bankDescOkPair;
	}

	/**
	 * Copies the sample of padNumberCopied in bank soundBankCopied onto padNumber of desc's bank,
	 * under a file name not yet used there. Returns null when the source pad is empty or on any
	 * failure.
	 */
	public SampleCopyWrapper copySample ( int padNumberCopied, String soundBankCopied, int layer, int padNumber, @NonNull SoundBankDesc desc )
	{
		try
		{
			final File copiedBankDir = new File ( samplesDir, soundBankCopied );
			final File curBankDir = new File(samplesDir, desc.bankPath);

			if ( !copiedBankDir.exists() || !curBankDir.exists() )
				return null;

			final JSONObject presetDescCopiedBank = readPresetFile(soundBankCopied);
			final JSONObject presetDesc = readPresetFile(desc.bankPath);
			if (presetDesc == null || presetDescCopiedBank == null)
				return null;

			// Only the destination bank is copied if it is not a user bank; the source bank is
			// left as it is.
			final SoundBankDesc newBankDesc = this.checkAndChangeBank(presetDesc, desc);

			final File destDir = new File(samplesDir, newBankDesc.bankPath);
			if ( !destDir.exists() )
				return null;

			presetDesc.put("bankType", 0);

			final JSONArray sampleNamesCopied = presetDescCopiedBank.getJSONArray("samples");
			if ( sampleNamesCopied != null && !sampleNamesCopied.isNull(padNumberCopied) )
			{
				final JSONArray soundDescCopied = sampleNamesCopied.getJSONArray(padNumberCopied);
				final String fileNameCopied = soundDescCopied.getString(0);
				boolean shouldBeLooped = false;
				if(!soundDescCopied.isNull(1))
					shouldBeLooped = soundDescCopied.getBoolean(1);
				double bpm = 0;
				if(!soundDescCopied.isNull(2))
					bpm = soundDescCopied.getDouble(2);

				final File copiedSampleFile = new File ( copiedBankDir, fileNameCopied );
				if ( !copiedSampleFile.exists() )
					return null;

				// A copied file name without a dot keeps its whole name and gets no extension.
				final int copiedDotIndex = fileNameCopied.lastIndexOf(".");
				// Example: snare.wav splits into snare and .wav.
				final String initNewName = copiedDotIndex < 0 ? fileNameCopied : fileNameCopied.substring(0, copiedDotIndex);
				final String extension = copiedDotIndex < 0 ? "" : fileNameCopied.substring(copiedDotIndex);

				final String newName = FileUtils.generateNonExistentFilename(destDir, initNewName, extension, 6);

				if ( newName == null )
				{
					Log.w("SamplesManager", "Cannot create a new sample");
					return null;
				}

				final File destSample = new File ( destDir, newName );

				if ( destSample.exists() )
					return null;

				final FileInputStream fis = new FileInputStream ( copiedSampleFile );
				final FileOutputStream fos = new FileOutputStream ( destSample );

				FileUtils.copyFile( fis, fos );

				final String copiedName = destSample.getName();
				final JSONArray sampleNames = presetDesc.getJSONArray("samples");

				final JSONArray soundDesc = new JSONArray();
				soundDesc.put (0, copiedName);
				soundDesc.put (1, shouldBeLooped);
				if(bpm>0)
					soundDesc.put(2, bpm);
				// The pad's entry is replaced, and an index past the end pads the array with
				// nulls.
				sampleNames.put(padNumber, soundDesc);

				presetDesc.put("samples", sampleNames);

				writePresetFile(newBankDesc.bankPath, presetDesc);

				// Only loop mode is applied to the player here; this method does not load the
				// sample.
				DjMixSession.instance.player().setPlayerParameter(getSampleIndex(layer, padNumber), IMixPlayer.Parameters.LOOP_MODE, shouldBeLooped?1.0:0.0);

				for ( SamplesManagerListener samplesManagerListener : samplesManagerListeners )
				{
					samplesManagerListener.onSampleBankPadChanged(newBankDesc.bankPath,  padNumber, copiedName, shouldBeLooped, bpm);
				}

				return new SampleCopyWrapper(copiedName, newBankDesc);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}

		return null;
	}

	/**
	 * Copies asset sample folders into samplesDir on a background task. A folder missing locally
	 * is always copied; an existing one is copied again only when the asset's presets.json sets
	 * shouldUpdate. Returns true right away, before any copying.
	 */
	public boolean updateSamplesFromApk ( final Context context )
	{
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params)
			{
				final AssetManager assetManager = context.getAssets();

				try
				{
					for ( final String assetsSoundDir : assetManager.list(assetSamplesPath) )
					{
						final File localDir = new File (samplesDir, assetsSoundDir);

						if ( !localDir.exists() )
						{
							if ( !localDir.mkdir() )
							{
								Log.e("CrossDJ SoundBank Dir", "Directory not created");
								return null;
							}
						}
						else
						{
							final JSONObject assetsPresetsDesc = readPresetFileFromAssets( assetManager, assetSamplesPath, assetsSoundDir );
							if ( assetsPresetsDesc == null )
							{
								Log.e("CrossDJ SoundBank","Presets File does not exist");
								return null;
							}

							boolean shouldUpdateLocalFiles;

							try
							{
								// A missing or invalid shouldUpdate counts as false, so that
								// folder is skipped.
								shouldUpdateLocalFiles = assetsPresetsDesc.getBoolean("shouldUpdate");
							}
							catch ( JSONException e )
							{
								e.printStackTrace();
								shouldUpdateLocalFiles = false;
							}


							if( !shouldUpdateLocalFiles )
								continue;

						}

						// Any failure ends the whole task, and then banks are never marked
						// available.
						if (!FileUtils.updateFilesFromApk(context, new String(assetSamplesPath + "/" + assetsSoundDir), localDir )){
							return null;
						}
					}
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					return null;
				}

				// The rescan and listener calls are posted to the main thread, because listeners
				// and bank lists are used there. A listener that registers later reads the flag.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						areSampleBanksAvailable = true;
						refreshBankList();

						for(SamplesManagerListener samplesManagerListener:samplesManagerListeners){
							samplesManagerListener.onSampleBanksAvailable();
						}
					}
				});

				return null;
			}
		}.execute();
		return true;
	}

	/**
	 * Marks the banks available, rescans them and notifies listeners, always on the main thread:
	 * it posts there from other threads and runs directly on it.
	 */
	public void setBanksAvailable() {
		if(Looper.getMainLooper() != Looper.myLooper()){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					areSampleBanksAvailable = true;
					refreshBankList();
					for(SamplesManagerListener samplesManagerListener:samplesManagerListeners){
						samplesManagerListener.onSampleBanksAvailable();
					}
				}
			});
		}
		else {
			// On the main thread the flag is set, the banks are rescanned and listeners are
			// notified directly.
			areSampleBanksAvailable = true;
			refreshBankList();
			for(SamplesManagerListener samplesManagerListener:samplesManagerListeners){
				samplesManagerListener.onSampleBanksAvailable();
			}
		}

	}

	/**
	 * Becomes true only through setBanksAvailable or a completed updateSamplesFromApk, and is
	 * never set back to false.
	 */
	public boolean areSampleBanksAvailable() {
		return areSampleBanksAvailable;
	}
}
