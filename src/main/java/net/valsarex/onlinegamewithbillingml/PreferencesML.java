/*
 * Applies the user's chosen language to the app resources before the inherited settings screen is
 * created, then sets the title from a string resource. The language comes from the "lang" key of
 * the default shared preferences file. It falls back to the defaultLanguage string resource when
 * that key is absent or empty.
 */
package net.valsarex.onlinegamewithbillingml;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

import net.valsarex.onlinegame.Preferences;

import app.analytics.StringIds;
import app.debugid.AppLog;

public class PreferencesML extends Preferences {

	protected boolean debug = false;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		AppLog.init(getApplicationContext());
		debug = AppLog.isDebugEnabled();
		if (debug) Log.i("WSK:PreferencesML", "onCreate");

		// The <package>_preferences name is the file PreferenceManager uses for default shared
		// preferences.
		final SharedPreferences sharedPreferences = getSharedPreferences (getPackageName() + "_preferences", MODE_PRIVATE);
		String defLanguage = getString(StringIds.defaultLanguage); // default language
		String locLanguage = sharedPreferences.getString("lang","");
		if (debug) Log.i("WSK:PreferencesML", "Current language version: " + locLanguage + " / Default language: " + defLanguage);
		if (locLanguage.equals("")) locLanguage = defLanguage;

		try {
			// Set locale to world default locale having no country code
			Locale locale = new Locale(locLanguage);
			Locale.setDefault(locale);

			Configuration config = new Configuration();
			config.setToDefaults();

			// Below API 17 the public locale field is set directly, since setLocale exists only
			// from that level on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (debug) Log.w("WSK:PreferencesML", "Using old way to set locale!");
				config.locale = locale;
			} else {
				config.setLocale(locale);
			}

			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		} catch (Exception e) {
			// Any failure is only logged, and the screen opens in the current locale.
			AppLog.logException("WSK:PreferencesML", "Problem setting locale language!", e);
		}

		setTitle(StringIds.appTitle);
		// Called last so the base class builds its screen with the updated resources and title
		// already in place.
		super.onCreate(savedInstanceState);
	}

}
