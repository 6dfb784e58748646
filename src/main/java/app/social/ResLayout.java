package app.social;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Layout resource ids used by the social-network screen.
 */
public final class ResLayout {
    /**
     * The only layout this screen keeps an id for: one row of the friend list.
     */
    public static final int friendListItem = R.layout.friend_list_item;
}
