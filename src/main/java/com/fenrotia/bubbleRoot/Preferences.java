package com.fenrotia.bubbleRoot;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Its check boxes write "audio_enabled" and "hints_disabled" to the default
 * preferences, which BubbleGame and HintDialog read.
 */
public class Preferences extends PreferenceActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
