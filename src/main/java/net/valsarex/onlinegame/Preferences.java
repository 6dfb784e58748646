/*
 * Shows the app's settings screen from an XML preference resource and trims it by string flags.
 * Each hide flag set to "1" disables its entry and removes it from the "category_interface"
 * category. Clicking the cache-cleaning entry or the language entry closes the screen with result
 * code 100 or 200. While the screen is visible, a listener keeps the font size summary showing the
 * selected entry.
 */
package net.valsarex.onlinegame;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;
	// List preferences which needs to be updated
	private ListPreference fontSizePref;

	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// readAgain is false, so XML defaults are written only if they were never applied before,
		// and the user's choices stay intact.
		int id_res = MiscIds.preferencesXml;

		// Load the default values from the XML file
		PreferenceManager.setDefaultValues(Preferences.this, id_res, false);

		// Load the preferences from an XML resource
		addPreferencesFromResource(id_res);

		// Get shared preferences to listen for changes
		prefs = getPreferenceScreen().getSharedPreferences();

		// Get reference to preferences
		fontSizePref = (ListPreference) getPreferenceScreen().findPreference("font_size");
		// Any flag value other than "1" keeps the entry. If the category is not found, the entry
		// stays visible but disabled.
		String sz = getString(StringIds.hideFontSize);
		if (sz != null && sz.equals("1") && fontSizePref != null) {
            fontSizePref.setEnabled(false);
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_interface");
			if (cat != null)
			    cat.removePreference(fontSizePref);
		}

		Preference preference = getPreferenceScreen().findPreference("sounds");
		String noSound = getString(StringIds.hideSounds);
		if (noSound != null && noSound.equals("1") && preference != null) {
			preference.setEnabled(false);
			PreferenceCategory cat = (PreferenceCategory) findPreference("category_interface");
			if (cat != null)
				cat.removePreference(preference);
		}

		Preference aboutPref = getPreferenceScreen().findPreference("about_on_exit");
		String sAbout = getString(StringIds.hideAboutOnExit);
		if (sAbout != null && sAbout.equals("1") && aboutPref != null) {
			aboutPref.setEnabled(false);
			PreferenceCategory cat = (PreferenceCategory) findPreference("category_interface");
			if (cat != null)
				cat.removePreference(aboutPref);
		}

		Preference cachePref = findPreference("cache_clean_now");
		if (cachePref != null) {
			cachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		        public boolean onPreferenceClick(Preference arg0) {
		            // No cleaning happens here; the screen just closes with result 100.
		            setResult(100);
		            finish();
		            return true;
		        }
			});
		}
		Preference langPref = getPreferenceScreen().findPreference("lang_versions");
		if (langPref != null) {
			String noLangPrefs = getString(StringIds.hideLangVersions);
			// The click listener is attached only when the entry is kept, so a hidden entry never
			// produces result 200.
			if (noLangPrefs != null && noLangPrefs.equals("1")) {
				langPref.setEnabled(false);
				PreferenceCategory cat = (PreferenceCategory) findPreference("category_interface");
				if (cat != null)
					cat.removePreference(langPref);
			} else {
				langPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			        public boolean onPreferenceClick(Preference arg0) {
			            setResult(200);
			            finish();
			            return true;
			        }
				});
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the summary on return, because changes made while paused reach no listener.
		if (fontSizePref != null)
			fontSizePref.setSummary(getFontSizeEntry());

		// Set up a listener whenever a key changes
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	private String getFontSizeEntry() {
		// getEntry gives the display text for the current value, or null when the value matches no
		// entry.
		String fsz = "";
		if (fontSizePref != null)
			fsz = (String) fontSizePref.getEntry();
		return fsz;
	}

	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Update the font size summary when it changes
		if (key.equals("font_size") && fontSizePref != null) {
			fontSizePref.setSummary(getFontSizeEntry());
		}
	}
}
