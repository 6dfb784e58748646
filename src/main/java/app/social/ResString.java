/*
 * Holds string resource ids as static ints from the generated R class for the social-network
 * screen. Settings, app ids, group ids, list names and user-facing messages all live here as plain
 * string resources, so any value that packs several parts into one string has to be split by the
 * code that reads it.
 */
package app.social;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * String resource ids used by the social-network screen. Per-network values hold "vk|ok|fb".
 */
public final class ResString {
    public static final int apiUrl = R.string.sn_api_url;
    public static final int defaultStartUrl = R.string.default_start_url;
    public static final int exitUrl = R.string.exit_url;
    public static final int fbGroupId = R.string.fb_group_id;
    public static final int friendsListEmpty = R.string.friends_list_empty;
    public static final int friendsListFailed = R.string.friends_list_failed;
    /**
     * Among the user-facing messages in this block, noNetwork points at a different resource from
     * AppStrings.noNetworkConnection and AppStrings.errNoNetwork.
     */
    public static final int internalError = R.string.internal_error;
    public static final int inviteText = R.string.invite_text;
    public static final int inviteTitle = R.string.invite_title;
    /**
     * The no and yes entries are separate resources from the shared ok and cancel strings that the
     * other holders use.
     */
    public static final int no = R.string.no;
    public static final int noNetwork = R.string.no_network;
    public static final int noteSendFailed = R.string.note_send_failed;
    public static final int noteSent = R.string.note_sent;
    /**
     * The app id, key and title for OK sit in their own entries, while snAppIds further down holds
     * one combined value.
     */
    public static final int okAppId = R.string.ok_app_id;
    public static final int okAppKey = R.string.ok_app_key;
    public static final int okAppTitle = R.string.ok_app_title;
    public static final int okAuthFailed = R.string.ok_auth_failed;
    public static final int okGroupId = R.string.ok_group_id;
    /**
     * Same please_wait resource as the game package's StringIds.pleaseWait, so the social screen
     * and the game's progress dialogs show the same text.
     */
    public static final int pleaseWait = R.string.please_wait;
    public static final int snAccessError = R.string.sn_access_error;
    public static final int snAppIds = R.string.sn_app_ids;
    public static final int snAuthEmpty = R.string.sn_auth_empty;
    public static final int snAuthKey = R.string.sn_auth_key;
    public static final int snConfirmMessage = R.string.sn_confirm_message;
    public static final int snConfirmTitle = R.string.sn_confirm_title;
    public static final int snConnectedMessage = R.string.sn_connected_message;
    public static final int snConnectedTitle = R.string.sn_connected_title;
    public static final int snDisconnected = R.string.sn_disconnected;
    public static final int snDomains = R.string.sn_domains;
    public static final int snList = R.string.sn_list;
    public static final int snMenuButton1 = R.string.sn_menu_button1;
    public static final int snMenuButton2 = R.string.sn_menu_button2;
    public static final int snMenuButton3 = R.string.sn_menu_button3;
    public static final int snNameFb = R.string.sn_name_fb;
    public static final int snNameOk = R.string.sn_name_ok;
    public static final int snNameVk = R.string.sn_name_vk;
    public static final int snStartPageLogin = R.string.sn_start_page_login;
    public static final int snStartUrl = R.string.sn_start_url;
    /**
     * Like every flag in this holder, this on/off setting is a string resource and is not a
     * boolean.
     */
    public static final int useSnAccess = R.string.use_sn_access;
    public static final int vkAuthCanceled = R.string.vk_auth_canceled;
    public static final int vkAuthError = R.string.vk_auth_error;
    public static final int vkGroupId = R.string.vk_group_id;
    /**
     * A second VK group id sits next to vkGroupId, and the reader of these values picks which one
     * to use.
     */
    public static final int vkGroupIdAlt = R.string.vk_group_id_alt;
    public static final int vkTokenInvalidated = R.string.vk_token_invalidated;
    public static final int yes = R.string.yes;
}
