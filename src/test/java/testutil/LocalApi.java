package testutil;

import android.content.res.Resources;

import app.analytics.StringIds;
import app.purchase.AppStrings;
import app.social.ResString;

/**
 * The game API, social API and tracker URLs come from string resources: these resources give the local
 * stand-in's URL instead, so the activity under test talks to 127.0.0.1.
 */
public final class LocalApi {
    /**
     * Static and shared by every wrapped instance. Set it before the activity under test reads its
     * URLs.
     */
    public static String url = "";

    private LocalApi() { }

    public static Resources wrap(Resources base) {
        // Same loader and implementation as the app's resources, so drawables and layouts load
        // as usual.
        Resources local = new Resources(base.getClassLoader()) {
            @Override
            public String getString(int id) {
                // All three URL resources resolve to the same local address.
                if (id == AppStrings.valsarexUrl || id == StringIds.trackerUrl || id == ResString.apiUrl) { return url; }
                return super.getString(id);
            }
        };
        local.setImpl(base.getImpl());
        return local;
    }
}
