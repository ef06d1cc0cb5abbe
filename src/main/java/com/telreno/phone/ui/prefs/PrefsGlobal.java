/*
 * Shows a settings screen inflated from the prefs_global XML resource through PreferenceActivity,
 * with no logic of its own.
 */
package com.telreno.phone.ui.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telreno.phone.R;

/** Advanced settings: the one switch a user can set, in the default SharedPreferences. */
public class PrefsGlobal extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_global);
	}
}
