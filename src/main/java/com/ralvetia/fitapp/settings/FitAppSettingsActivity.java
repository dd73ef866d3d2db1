package com.ralvetia.fitapp.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ralvetia.fitapp.R;

/**
 * Preferences of the app: units and chronometer alert, kept as String values in the default
 * shared preferences.
 */
public class FitAppSettingsActivity extends PreferenceActivity {

	/**
	 * Only addPreferencesFromResource here is deprecated on PreferenceActivity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole screen comes from R.xml.preferences.
		addPreferencesFromResource(R.xml.preferences);
	}
}
