/*
 * Shows the settings screen from a resource id and keeps the font size row's summary set to the
 * label of the chosen size. Defaults from the same resource are written to shared preferences
 * first. The summary is refreshed on resume and on each change while the screen is visible, and
 * tapping the cache-clean row closes the screen with result code 100 for the caller to act on.
 */
package net.valsarex.onlinegamewithbilling;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.purchase.PreferenceIds;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences preferences;
	private ListPreference fontSizePreference;

	/**
	 * Returns the display label of the selected list value, not the stored value itself.
	 */
	private String getFontSizeEntry() {
		return (String) fontSizePreference.getEntry();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int preferencesXmlId = PreferenceIds.preferencesXml;

		// With false, defaults are applied only if this has not been done before, so values the
		// user already chose are kept.
		PreferenceManager.setDefaultValues(this, preferencesXmlId, false);
		addPreferencesFromResource(preferencesXmlId);
		preferences = getPreferenceScreen().getSharedPreferences();
		fontSizePreference = (ListPreference)getPreferenceScreen().findPreference("font_size");

		final Preference cacheClean = (Preference) findPreference("cache_clean_now");
		if (cacheClean != null) {
			cacheClean.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					setResult(100);
					finish();
					return true;
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		fontSizePreference.setSummary(getFontSizeEntry());
		// The listener is active only between onResume and onPause; changes made while paused are
		// caught by the summary refresh just above.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Other keys are ignored; by the time this fires the list holds the new value, so the
		// summary shows the new label.
		if (key.equals("font_size")) {
			fontSizePreference.setSummary(getFontSizeEntry());
		}
	}
}
