package com.vellanex.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Server, timeout, audio buffer, screen and Bluetooth settings.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
