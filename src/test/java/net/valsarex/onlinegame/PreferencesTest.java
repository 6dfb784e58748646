/*
 * Checks the two settings screens, the game one and the billing one. Each shows the chosen font
 * size as its summary and stores it in default preferences, and answers its action entries by
 * setting a result code and finishing, which the game activity then reads.
 */
package net.valsarex.onlinegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PreferencesTest {

    /**
     * Calls the click listener directly, reaching the screen's own handling without touching the
     * preference list UI.
     */
    private static void click(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * The summary follows the chosen entry: "125" shows as "Large" and is saved under "font_size"
     * in the default preferences file.
     */
    private static void checkFontSummary(PreferenceActivity screen) {
        ListPreference font = (ListPreference) screen.findPreference("font_size");
        assertEquals("Normal", font.getSummary().toString());
        font.setValue("125");
        assertEquals("Large", font.getSummary().toString());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("125", app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("font_size", ""));
    }

    @Test
    public void gameSettingsScreen() {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        checkFontSummary(screen);
        // The hide flags are "0": every entry stays.
        for (String key : new String[]{"sounds", "about_on_exit", "lang_versions"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        // Picking the language entry sets result 200 and closes the screen.
        click(screen, "lang_versions");
        assertEquals(200, shadowOf((Activity) screen).getResultCode());
        assertTrue(screen.isFinishing());

        // A new screen is built because the first one is already finishing.
        Preferences again = Robolectric.buildActivity(Preferences.class).setup().get();
        click(again, "cache_clean_now");
        // The cache-clean entry answers with result 100.
        assertEquals(100, shadowOf((Activity) again).getResultCode());
    }

    @Test
    public void billingSettingsScreen() {
        // The billing variant is a separate Preferences class; it shares the font summary behavior
        // and the cache-clean result 100.
        net.valsarex.onlinegamewithbilling.Preferences screen =
                Robolectric.buildActivity(net.valsarex.onlinegamewithbilling.Preferences.class).setup().get();
        checkFontSummary(screen);
        click(screen, "cache_clean_now");
        assertEquals(100, shadowOf((Activity) screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
