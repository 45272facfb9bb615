/*
 * Builds the settings screen from the preferences XML resource; PreferenceActivity keeps the
 * values in the default shared preferences.
 */
package ua.com.alrato.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ua.com.bebeep.R;

/**
 * The app's settings: the search radius.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
