/*
 * Holds string resource ids as static ints, each copied from the generated R class of the app
 * package, so classes in this package reach their resources through one holder instead of
 * importing R. Nothing here reads a string; a caller passes an id to a Context or Resources lookup
 * to get the text.
 */
package app.analytics;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * String resource ids used by the analytics and install classes.
 */
public final class StringIds {
    /**
     * Four ids in two pairs: a token with a sandbox value, then a key with an enabled value. All
     * four are string resources, so whatever a flag among them turns into is decided by the code
     * that reads it.
     */
    public static final int adjustToken = R.string.adjust_app_token;
    public static final int adjustSandbox = R.string.adjust_sandbox;
    public static final int myTrackerKey = R.string.mytracker_sdk_key;
    public static final int myTrackerEnabled = R.string.mytracker_enabled;
    public static final int defaultLanguage = R.string.default_language;
    /**
     * Points at the same app_name resource as AppStrings.appName and the game package's
     * StringIds.appName, so editing that one string changes the title for all three holders.
     */
    public static final int appTitle = R.string.app_name;
    public static final int defaultChannel = R.string.default_channel;
    public static final int defaultExtra = R.string.default_extra;
    public static final int defaultUrl = R.string.default_url;
    public static final int externalVersionMessage = R.string.external_version_message;
    /**
     * The unsuffixed note comes first, followed by nine variants that differ only by a language
     * suffix in the resource name.
     */
    public static final int externalNote = R.string.external_note;
    public static final int externalNoteRu = R.string.external_note_ru;
    public static final int externalNoteDe = R.string.external_note_de;
    public static final int externalNotePl = R.string.external_note_pl;
    public static final int externalNoteIt = R.string.external_note_it;
    public static final int externalNoteEs = R.string.external_note_es;
    public static final int externalNotePt = R.string.external_note_pt;
    public static final int externalNoteFr = R.string.external_note_fr;
    public static final int externalNoteVn = R.string.external_note_vn;
    public static final int externalNoteId = R.string.external_note_id;
    public static final int useJsUserId = R.string.use_js_user_id;
    public static final int uppercaseLanguage = R.string.uppercase_game_language;
    /**
     * Six locale-related entries follow, each a single string resource, so any list of locales or
     * names they hold is packed into one text value that the reader has to split.
     */
    public static final int localeAliases = R.string.locale_aliases;
    public static final int supportedLocales = R.string.supported_locales;
    public static final int localeNames = R.string.locale_names;
    public static final int existingLanguages = R.string.existing_languages;
    public static final int externalLocales = R.string.external_locales;
    public static final int defaultLocale = R.string.default_locale;
    public static final int trackerUrl = R.string.tracker_url;
    public static final int trackerAppId = R.string.tracker_app_id;
    public static final int trackerSecret = R.string.tracker_secret;
    public static final int adjustEventTokens = R.string.adjust_event_tokens;
    public static final int selectLanguageTitle = R.string.select_language_title;
    /**
     * These are the same cancel and ok resources that AppStrings.buttonCancel, AppStrings.buttonOk
     * and the game package's StringIds.cancelButton point at.
     */
    public static final int buttonCancel = R.string.cancel;
    public static final int buttonOk = R.string.ok;
    public static final int changeLanguageTitle = R.string.change_language_title;
    public static final int changeLanguageMessage = R.string.change_language_message;
    public static final int externalVersionTitle = R.string.external_version_title;
    public static final int externalDeclinedToast = R.string.external_version_declined;
}
