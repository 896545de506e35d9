/*
 * Hosts the settings screen. When storage write permission is denied, it opens the splash screen
 * and finishes without adding SettingsFragment, so mSettingsFragment stays null and back and home
 * fall back to default behavior. Otherwise back and home both go through the fragment, which sets
 * the activity result and finishes.
 */
package com.evlevan.crossdj;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatActivity {

	private SettingsFragment mSettingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			Intent splashIntent = new Intent(this, SplashScreenActivity.class);
			startActivity(splashIntent);
			finish();
		} else {
			mSettingsFragment = new SettingsFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.root_view, mSettingsFragment).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CrossDJActivity.displayNotification(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			if (mSettingsFragment != null) {
				mSettingsFragment.onBackPressed();
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void putThemeChangeIfNeeded(Intent intent) {
		// Requires onCreate to have taken the permission-granted branch, since mSettingsFragment
		// is null otherwise.
		mSettingsFragment.putThemeChange(intent);
	}

	@Override
	public void onBackPressed() {
		if (mSettingsFragment != null) {
			mSettingsFragment.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For any key that mightCrash matches, key down is consumed here, and key up opens the
		// options menu instead of reaching the superclass.
		return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		if (mightCrash(keyCode)) {
			openOptionsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private boolean mightCrash(int keyCode) {
		// True only for the menu key, on devices whose Build.BRAND equals the checked string
		// ignoring case and whose API level is Jelly Bean or lower.
		return keyCode == KeyEvent.KEYCODE_MENU &&
				"LGE".equalsIgnoreCase(Build.BRAND) &&
				Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
	}
}
