/*
 * Builds the preference screen from XML, removes entries that do not apply to the app edition or
 * API level, and wires click actions for support mail, the tutorial and the about screen. It
 * listens to preference changes, headset plug broadcasts, audio output counts and in-app
 * purchases. It uses these to enable the audio mix mode setting and to show or hide the invert
 * split entry. Results reach the hosting activity as intent extras: themesHaveChanged,
 * displayTutorial and needToQuit. Every registration made in onCreate is undone in onDestroy.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dj.mixer.app.AboutActivity;
import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ChoiceBarPreference;

public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, AudioDeviceManager.Listener,
		InAppBillingManager.InAppBillingListener {

	/**
	 * Set once either player color theme changes, and never cleared. It is reported as
	 * themesHaveChanged by back, by the tutorial entry and by putThemeChange.
	 */
	private boolean mNeedRestartActivity = false;
	/**
	 * Last headset plug state from the broadcast: -1 until one arrives, 1 when plugged and 0 when
	 * unplugged.
	 */
	private int headsetState = -1;
	private HeadsetIntentReceiver headsetIntentReceiver = new HeadsetIntentReceiver();
	/**
	 * Set when onSharedPreferenceChanged detaches the invert split preference, and cleared when
	 * that method adds it back.
	 */
	private Preference inverSplitPref = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver can get the last plug state
		// right after registering.
		getActivity().registerReceiver(headsetIntentReceiver, filter);

		if (CrossDJApplication.iabManager != null)
			CrossDJApplication.iabManager.registerInAppBillingListener(this);

		/*Manage view*/
		if (!InAppBillingManager.FULL_APP) {
			removeWaveformPref();
			removeABLinkPref();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			removeMidiControlPref();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			removeRecordTypePref();

		// manage preferences that require special actions
		manageContactSupportPref();
		manageTutorialPref();
		manageColorThemePref();
		manageCoverPref();
		manageAboutPref();

		// Listen to preference changes and update the audio mix mode preference once
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		// Runs the audio_mix_mode branch once by hand, so that invert split starts shown or hidden
		// to match the stored mode and the purchase state.
		onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");
		AudioDeviceManager.registerListener(this);
	}

	@Override
	public void onDestroy() {
		AudioDeviceManager.unRegisterListener(this);
		getActivity().unregisterReceiver(headsetIntentReceiver);
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(this);

		if (CrossDJApplication.iabManager != null)
			CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);

		super.onDestroy();
	}

	private void removeWaveformPref() {
		PreferenceCategory prefsCategoryWaveform = (PreferenceCategory) findPreference(
				"waveform");

		getPreferenceScreen().removePreference(prefsCategoryWaveform);
	}

	private void removeABLinkPref() {
		PreferenceCategory prefsCategoryABLink = (PreferenceCategory) findPreference(
				"ableton_link");

		getPreferenceScreen().removePreference(prefsCategoryABLink);

	}

	private void removeMidiControlPref() {
		// Found through the whole screen but removed through its parent category, because a
		// group's removePreference only removes its direct children.
		Preference midiControlPref = getPreferenceScreen().findPreference("midi_control");
		PreferenceCategory prefsCategoryOption = (PreferenceCategory) findPreference("general_options");
		prefsCategoryOption.removePreference(midiControlPref);
	}

	private void removeRecordTypePref() {
		Preference recordTypePref = getPreferenceScreen().findPreference("rec_type");
		PreferenceCategory prefsCategoryOption = (PreferenceCategory) findPreference("record_options");
		prefsCategoryOption.removePreference(recordTypePref);

	}

	private void manageColorThemePref() {
		ListPreference playerAColorThemePref = (ListPreference) findPreference("player_a_color");
		ListPreference playerBColorThemePref = (ListPreference) findPreference("player_b_color");
		// Entry values are list indexes as strings ("0", "1", ...), so the saved choice is a
		// position in ThemeUtils.sColorThemes. Reordering that list changes what saved values
		// mean.
		int themeNbr = ThemeUtils.sColorThemes.size();
		String[] themesDescriptions = new String[themeNbr];
		String[] themesValues = new String[themeNbr];
		for (int i = 0; i < themeNbr; i++) {
			themesDescriptions[i] = getResources().getString(ThemeUtils.sColorThemes.get(i).themeDescId);
			themesValues[i] = String.valueOf(i);
		}
		playerAColorThemePref.setEntries(themesDescriptions);
		playerAColorThemePref.setEntryValues(themesValues);
		playerBColorThemePref.setEntries(themesDescriptions);
		playerBColorThemePref.setEntryValues(themesValues);

		// getEntry gives the label for the saved value, which is filled into the color_theme_s
		// format. It is null if the saved value matches no entry value.
		playerAColorThemePref.setSummary(getString(R.string.color_theme_s, playerAColorThemePref.getEntry()));
		playerBColorThemePref.setSummary(getString(R.string.color_theme_s, playerBColorThemePref.getEntry()));

	}

	private void manageCoverPref() {
		ListPreference coverPref = (ListPreference) findPreference("jog_covers_mode");
		// Also called from onSharedPreferenceChanged, so the summary keeps showing the label of
		// the current cover mode.
		coverPref.setSummary(coverPref.getEntry());
	}

	private void manageContactSupportPref() {
		Preference contactSupportPref = getPreferenceScreen().findPreference("contact_support");
		contactSupportPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final Dialog dialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
						dialog.setContentView(R.layout.write_mail);
						dialog.setTitle(R.string.contact_support);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						// Send passes the typed text to CrossUtils.sendEmail and then dismisses
						// the dialog; cancel just closes it.
						final EditText mailText = (EditText) dialog.findViewById(R.id.mailtext);

						Button cancelButton = (Button) dialog.findViewById(R.id.buttonCancelMail);
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});

						Button sendButton = (Button) dialog.findViewById(R.id.buttonSendMail);
						sendButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CrossUtils.sendEmail(getActivity(), mailText.getText().toString());
								dialog.dismiss();
							}
						});
						return true;
					}
				});
	}

	private void manageTutorialPref() {
		Preference tutorialPref = getPreferenceScreen().findPreference("tutorial");
		// Only in landscape does the entry stay. Choosing it returns RESULT_OK with
		// displayTutorial true and the current theme flag, then finishes the activity.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getPreferenceScreen().removePreference(tutorialPref);
		} else {
			tutorialPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent data = new Intent();
							data.putExtra("themesHaveChanged", mNeedRestartActivity);
							data.putExtra("displayTutorial", true);
							getActivity().setResult(Activity.RESULT_OK, data);
							getActivity().finish();
							return true;
						}
					});
		}
	}

	private void manageAboutPref() {
		getPreferenceScreen().findPreference("about")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getActivity(), AboutActivity.class);
						startActivity(intent);
						return true;
					}
				});

	}

	/**
	 * The activity calls this for both back and the home button. It always finishes with RESULT_OK
	 * and the theme flag.
	 */
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("themesHaveChanged", mNeedRestartActivity);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	/**
	 * Lets the activity add the theme flag to an intent it builds itself.
	 */
	public void putThemeChange(Intent intent) {
		intent.putExtra("themesHaveChanged",
				mNeedRestartActivity);
	}

	private void enableAudioModeSetting(boolean enable) {
		Preference settingToEnable = findPreference("audio_mix_mode");
		// Does nothing unless audio_mix_mode is a ChoiceBarPreference. Summary priority: without
		// the purchase, the in-app text shows even when enabled. Purchased but disabled shows the
		// no-cable text. Enabled shows the 4-channel text at 4 or more channels, and the cable
		// text otherwise.
		if (settingToEnable instanceof ChoiceBarPreference) {
			ChoiceBarPreference choiceBarSettingToEnable = (ChoiceBarPreference) settingToEnable;
			if (!InAppBillingManager.isInAppPurchased("advanced_audio")) {
				choiceBarSettingToEnable.setSummary(R.string.advanced_audio_in_app_summary);
			} else if (!enable) {
				choiceBarSettingToEnable.setSummary(R.string.advanced_audio_no_cable_summary);
			} else {
				choiceBarSettingToEnable.setSummary(AudioDeviceManager.currentChannelsNum >= 4
						? R.string.advanced_audio_4channels_summary
						: R.string.advanced_audio_cable_summary);
			}
			// The enabled state follows the argument in every case, purchased or not.
			choiceBarSettingToEnable.setEnabled(enable);
		}
	}

	// AudioDeviceManager.Listener Interface
	@Override
	public void numAudioOutputsHasChanged(int outputsNumber) {
		// Automatically enable audio mode pref if there are 4 or more playback channels
		enableAudioModeSetting(headsetState == 1 || outputsNumber >= 4);
	}
	// End AudioDeviceManager.Listener Interface

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Both keys need an app restart. Yes returns needToQuit and finishes; No only closes the
		// dialog, and the new value stays saved.
		if (key.equals("rec_type") ||
				key.equals("open_sl_mode")) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent data = new Intent();
						data.putExtra("needToQuit", true);
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					}
				}
			};
			new AlertDialog.Builder(getActivity()).setMessage(R.string.info_restart_app)
					.setPositiveButton(R.string.yes, onClickListener).setNegativeButton(R.string.no, onClickListener).show();
		} else if (key.equals("audio_mix_mode")) {
			// check if the in-app has been done or not
			if (!InAppBillingManager.isInAppPurchased("advanced_audio")) {
				// if in app is not purchased, remove the "Invert Split" preference from the layout
				PreferenceCategory audioMainPref = (PreferenceCategory) findPreference("audio_config");
				// findPreference returns null once invert split is detached, so the null check
				// keeps a second pass from overwriting the stored reference.
				Preference invertSplitPrefObject = getPreferenceScreen().findPreference("invert_split");
				if (invertSplitPrefObject != null) {
					inverSplitPref = invertSplitPrefObject;
					audioMainPref.removePreference(inverSplitPref);
				}
			}
			// if the app has been purchased
			else {
				PreferenceCategory audioMainPref = (PreferenceCategory) findPreference("audio_config");
				// if the audio option is set to split player, and the number of audio channels is less than 4,
				// then add the "invert split" preference to the layout
				if (sharedPreferences.getInt(key, 0) == 1 && AudioDeviceManager.currentChannelsNum < 4) {
					// For example, purchased with mode 1 and 2 channels re-adds the stored
					// preference, while mode 0 or 4 channels detaches it. Adding is skipped when
					// nothing is stored, which keeps the preference from being added twice.
					if (inverSplitPref != null) {
						audioMainPref.addPreference(inverSplitPref);
						inverSplitPref = null;
					}
				}
				// if not, then remove "invert split" preference from the layout
				else {
					Preference invertSplitPrefObject = getPreferenceScreen().findPreference("invert_split");
					if (invertSplitPrefObject != null) {
						inverSplitPref = invertSplitPrefObject;
						audioMainPref.removePreference(inverSplitPref);
					}
				}
			}
		} else if (key.equals("player_a_color") ||
				key.equals("player_b_color")) {

			// Reloads the player themes from the new choice before the summary is refreshed, then
			// sets the flag returned as themesHaveChanged.
			ThemeUtils.initPlayerThemes(getActivity());

			ListPreference themeListPref = (ListPreference) findPreference(key);
			themeListPref.setSummary(getString(R.string.color_theme_s, themeListPref.getEntry()));
			mNeedRestartActivity = true;
		} else if (key.equals("jog_covers_mode")) {
			manageCoverPref();
		}
	}

	@Override
	public void onSuccessTransaction(String purchaseSku) {
		// if the advanced audio in-app has been purchased
		if ("advanced_audio".equals(purchaseSku)) {
			PreferenceCategory audioMainPref = (PreferenceCategory) findPreference("audio_config");
			Preference modePref = findPreference("audio_mix_mode");

			// Empties the audio_config category, dropping invert split and anything else in it,
			// then re-adds only the mode preference, which was fetched beforehand.
			audioMainPref.removeAll();
			// change the summary depending on the enabling
			if (modePref.isEnabled()) {
				// Picks the same summaries as the purchased branches of enableAudioModeSetting,
				// but decides from the preference's current enabled state instead of the headset
				// and channel check.
				modePref.setSummary(AudioDeviceManager.currentChannelsNum >= 4
						? R.string.advanced_audio_4channels_summary
						: R.string.advanced_audio_cable_summary);
			} else {
				modePref.setSummary(R.string.advanced_audio_no_cable_summary);
			}

			audioMainPref.addPreference(modePref);
		}
	}

	private class HeadsetIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates headsetState and re-evaluates the mode setting: it is enabled when a headset
			// is plugged or at least 4 output channels are known. This is the same rule
			// numAudioOutputsHasChanged applies with its own count.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				headsetState = intent.getIntExtra("state", -1);
				enableAudioModeSetting(headsetState == 1 || AudioDeviceManager.currentChannelsNum >= 4);
			}
		}
	}
}
