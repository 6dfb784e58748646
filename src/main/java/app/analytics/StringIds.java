package app.analytics;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * String resource ids used by the analytics and install classes.
 */
public final class StringIds {
    public static final int defaultChannel = R.string.default_channel;
}
