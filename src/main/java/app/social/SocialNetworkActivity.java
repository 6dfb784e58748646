/*
 * Connects a web-based game activity to social-network login, where snAccess holds the active
 * network: 0 for none, 1 for VK, 2 for OK and 3 for Facebook. Logins start with authorizeSn and
 * return from the VK SDK through onActivityResult or from the OK SDK through
 * handleSnActivityResult. For OK, handler message 202 then starts OkAuthUserTask. Both paths meet
 * in startSnAccess, which runs SocialAuthTask against the game API to obtain a signature, then
 * continueSnAccess calls switchOnSn to persist the login, swap the game session keys for
 * per-network ones and open the network start URL. While a network is active, snAccess selects the
 * domain that rewriteSnUrl puts into every URL, and it also selects the labels, menus, profile and
 * group links and the friend-invite path. On OK, notes are polled every minute through message 204
 * and shown one at a time through message 203.
 */
package app.social;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import app.analytics.OnlineGameActivity;
import app.analytics.TrackerEvent;
import app.debugid.AppLog;
import app.model.OkFriend;
import app.model.OkFriendRow;
import app.model.OkNote;
import app.util.AppUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import push.ApiClient;
import push.NetworkHelper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.android.sdk.OKRestHelper;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.OkRequestMode;
import ru.ok.android.sdk.util.OkAuthType;
import ru.ok.android.sdk.util.Utils;

/**
 * Every network-specific branch below reads snAccess. onCreate restores snAccess, userId, snToken,
 * snSignature and snLanguage from settings, and switchOnSn and switchOffSn are the only methods
 * here that write them back.
 */
public class SocialNetworkActivity extends OnlineGameActivity
{
    private static final String TAG = "WSK:OnlineGameActivity";

    // Social Network access options:
    // 1 - vkontakte (VKontakte)
    // 2 - odnoklassniki (Odnoklassniki)
    // 3 - facebook (Facebook)

    // Social Network fields:
    protected int snAccess = 0;
    /**
     * Starts from the useSnAccess resource in onCreate, is forced false below Gingerbread and is
     * forced true when a saved login is restored. Most entry points return early while it is
     * false.
     */
    protected boolean snAccessAllowed = false; // 0=denied, 1=allowed
    /**
     * Guards SocialAuthTask. Its onPreExecute sets this flag, and its onPostExecute and
     * onCancelled clear it, so a second task started in between skips its request.
     */
    protected boolean authInProgress = false;
    /**
     * Cleared at the start of authorizeSn and set by any failed login step. switchOnSn and
     * continueSnAccess read it and stop before a network is switched on.
     */
    protected boolean snAccessFailed = false;
    /**
     * Network user id. It is persisted as sn_user_id and is sent in the profile URL, the start URL
     * and the game API access request.
     */
    protected String userId = "";
    protected String snToken = "";
    /**
     * Filled from the sig field of the game API reply in SocialAuthTask and appended as the sig
     * parameter of the network start URL.
     */
    protected String snSignature = "";
    protected String userName = "";
    /**
     * Language that was active when the network was switched on. onCreate drops a saved login that
     * has no recorded language unless the login is VK or OK under Russian.
     */
    protected String snLanguage = "";
    /**
     * Network code of the login in progress. startSnAccess sets it, and it becomes snAccess only
     * after the game API accepts the login in SocialAuthTask.
     */
    protected int pendingSnAccess = 0;

    protected LinearLayout layoutSnSelect;
    protected boolean snSelectVisible = false;
    /**
     * Persisted as sn_selected. It is true on first run and reset when the language changes; while
     * it is true, mainMenuPlayClick goes straight to the game.
     */
    protected boolean snSelected = false; // Was selecting SN forced by clicking "Play"

    // Account user fields:
    protected String snAuthKey = "";
    /**
     * Overlay holding the account buttons. It stays null when the layout lacks it; hideSnMenu,
     * showSnMenu and updateView check for that and only log.
     */
    private RelativeLayout layoutSnMenu = null;
    private ImageView userPhotoView = null;
    private TextView userNameView = null;
    /**
     * updateView forces this flag false when no network is set and then copies it onto the
     * visibility of layoutSnMenu.
     */
    protected boolean snMenuVisible = false;
    /**
     * Keeps the loaded account photo so updateSnMenu can reapply it each time the menu is
     * refreshed. It is cleared by loadUserInfo and switchOffSn so a new login never shows an old
     * photo.
     */
    private Drawable userPhotoDrawable = null;

    // VK-specific fields:
    private boolean isGroupMember = false;
    /**
     * Target group of the current join action. processSocialAction copies one of the configured
     * group ids into it before the VK, OK or Facebook path runs, and openSnGroup does nothing
     * while it is empty.
     */
    private String groupId = "";
    /**
     * Set when an invite list is requested and cleared by onWaitCanceled for wait code 10, so a
     * friend list that arrives after the user cancelled is dropped.
     */
    private boolean invitingFriends = false;

    // Social menu support:
    protected boolean ruSnEnabled = false; // Enable RU menu

    // Resources:
    private static final String[] vkScopes = new String[]{"offline","friends","groups"};
    /**
     * Image loader options. onCreate creates them and each invite list rebuilds them with that
     * network's placeholder, so later account photo loads use whichever set was built last.
     */
    private DisplayImageOptions imageOptions;

    // Name strings:
    private String vkGroupId = "";
    private String vkGroupIdAlt = "";
    protected String okAppId = "";
    protected String okSecretKey = "";
    protected String okAppTitle = "";
    private String okGroupId = "";
    /**
     * Stays null when Odnoklassniki.createInstance throws in onCreate.
     */
    protected Odnoklassniki okSdk;
    private String sessionSecretKey = "";
    /**
     * Notes currently offered to the user. showOkMessages marks entries as shown while stepping
     * through them, and mode 2 sets the field to null.
     */
    public OkNote[] okNotes = null;
    /**
     * Loaded from the fbGroupId resource and used as the group id of the Facebook join action.
     */
    private String okGroupIdAlt = "";
    /**
     * Holds the network code between showSnConfirmDialog and its Yes handler, which passes it to
     * authorizeSn.
     */
    private int snConfirmCode = 0; // 1=vk;2=ok;3=fb

    // Delay before the OK login starts for an install that came from OK
    private static final long DELAY_OK_AUTH = 1000L;

    // Starts OK authorization once the referrer params are ready:
    private Runnable taskOkAuthOnStart = new Runnable() {
        // Re-posts itself every 500 ms while referrerWaitRunning is true, then starts OK login
        // only if access is allowed and no network is set yet. For example, if the referrer wait
        // ends 1.2 s after the first run, the task runs again at 0.5, 1.0 and 1.5 s and proceeds
        // on the third repeat.
        @Override
        public void run() {
            if (referrerWaitRunning) {
                if (debugEnabled) Log.w(TAG, "{taskOKAuthOnStart} Waiting for app rererrer params...");
                handler.postDelayed(SocialNetworkActivity.this.taskOkAuthOnStart, 500L);
                return;
            }
            if (!snAccessAllowed) {
                if (debugEnabled) Log.w(TAG, "{taskOKAuthOnStart} SN access not possible!");
                return;
            }
            if (snAccess != 0) {
                if (debugEnabled) Log.w(TAG, "{taskOKAuthOnStart} SN access already set: " + snAccess);
                return;
            }
            if (debugEnabled) Log.i(TAG, "{taskOKAuthOnStart} Starting OK login!..");
            startOkAuth();
        }
    };

    // Procedures:
    private OkListener createOkAuthCallback() {
        // Builds the listener for the OK OAuth activity result. On success it does not fetch the
        // user directly; it posts message 202 carrying the token, and handleSelfMessage starts
        // OkAuthUserTask from it. An empty token or an error sets snAccessFailed and shows
        // okAuthFailed.
        return new OkListener() {
            @Override
            public void onError(String error) {
                snAccessFailed = true;
                if (debugEnabled) Log.w(TAG, "ERROR: OK authorization failed! [" + error + "]");
                showLongMessage(String.format(getString(ResString.okAuthFailed),error));
            }
            @Override
            public void onSuccess(final JSONObject json) {
                String accessToken = "";
                // optString returns an empty string for a missing key, so a reply without
                // access_token falls through to the failure branch below.
                try {
                    accessToken = json.optString("access_token");
                    sessionSecretKey = json.optString("session_secret_key"); // Server authentication for odnoklassniki
                    if (debugEnabled) Log.i(TAG,"Successful OK authorization! Token=[***] Key=[***] userId=?");
                } catch (Exception ex) {
                    AppLog.logException(TAG, "Trouble accessing json!", ex);
                }

                if (!accessToken.equals("")) {
                    if (debugEnabled) Log.i(TAG, "Trying to get UserID for authorization...");
                    // Get OK user ID from this point:
                    if (handler != null) {
                        Message msgWarn = new Message();
                        // Code 202 is matched in handleSelfMessage, which takes access_token from
                        // the bundle into snToken.
                        msgWarn.what = 202;
                        Bundle bundle = new Bundle();
                        bundle.putString("access_token", accessToken);
                        msgWarn.setData(bundle);
                        boolean res = handler.sendMessage(msgWarn);
                        if (debugEnabled) Log.i(TAG, "Message sent: " + res);
                    }

                } else {
                    snAccessFailed = true;
                    if (debugEnabled) Log.w(TAG, "ERROR: OK authorization success, but internal problem!");
                    showLongMessage(String.format(getString(ResString.okAuthFailed),getString(ResString.internalError)));
                }
            }
        };

    }
    /**
     * Listener for OK viral activity results, such as invites. It only displays the raw reply or
     * the error text.
     */
    private OkListener createOkCallback() {
        return new OkListener() {
            @Override
            public void onError(String error) {
                showLongMessage(String.format("Errors: %s", error));
            }
            @Override
            public void onSuccess(final JSONObject json) {
                showLongMessage("Result: " + json.toString());
            }
        };
    }

    /**
     * Asks OK's sdk.getInstallSource, sending the advertising id, on a background thread. A
     * positive integer reply schedules taskOkAuthOnStart after DELAY_OK_AUTH. A reply of 0, a
     * non-numeric reply or any exception, including one from a null okSdk, becomes a result of 0
     * or -1 and changes nothing.
     */
    private void checkOkInstallSource() {
        // Main idea: back from OK, start auth:
        new AsyncTask<Void,Void,Integer>(){
            @Override
            protected Integer doInBackground(Void... params) {
                HashMap<String, String> extra = new HashMap<>();
                String advId = "";
                try {
                    // If the advertising id cannot be read, adv_id is sent empty and the request
                    // still goes out.
                    advId = Utils.getAdvertisingId(SocialNetworkActivity.this);
                    if (debugEnabled) Log.i(TAG,"{okCheckIfInstallationSource} adv_id = " + advId);
                } catch (Exception ex) {
                    AppLog.logException(TAG,"{okCheckIfInstallationSource} Can't prepare OK adv_id",ex);
                }
                extra.put("adv_id", advId);

                String response;
                int result;
                try {
                    response = okSdk.request("sdk.getInstallSource", extra, EnumSet.of(OkRequestMode.UNSIGNED));
                    // Integer.parseInt throws on a non-numeric reply, and the catch below turns
                    // that into -1.
                    result = Integer.parseInt(response);
                } catch (Exception ex) {
                    AppLog.logException(TAG, "{okCheckIfInstallationSource} Can't parse result!", ex);
                    result = -1;
                }

                if (debugEnabled) Log.i(TAG,"{okCheckIfInstallationSource} result = " + result);
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // onPostExecute runs on the UI thread, so posting to the handler here is on the
                // thread that owns it.
                if (result>0) {
                    if (debugEnabled) Log.i(TAG, "{okCheckIfInstallationSource} Application installation caused by OK app!");

                    handler.postDelayed(taskOkAuthOnStart, DELAY_OK_AUTH);
                } else {
                    if (debugEnabled) Log.i(TAG, "{okCheckIfInstallationSource} Application is not  caused by OK app!");
                }
            }
        }.execute();
    }

    /**
     * Refuses while another waiting process is active. Otherwise OkFriendsTask starts its own wait
     * with code 10 in onPreExecute.
     */
    private void inviteOkFriends() {
        if (debugEnabled) Log.i(TAG, "OK: Invite friends");

        if (waitingProcess) {
            if (debugEnabled) Log.w(TAG,"WARNING: Already waiting for process!");
            return;
        }
        new OkFriendsTask().execute();
    }

    /**
     * No join request is sent for OK. The method only opens the group page, which openSnGroup
     * skips when groupId is empty.
     */
    private void joinOkGroup() {
        if (debugEnabled) Log.i(TAG, "OK: Join group: "+groupId);
        openSnGroup();
    }

    /**
     * Second step after checkVkGroupMembership. A member goes straight to dialog 101; a non-member
     * gets a groups.join request, and only a reply of 1 counts as joined. A failed membership
     * check or join request ends in onVkGroupJoinResult(false).
     */
    private void checkVkGroupJoin(boolean success, boolean isMember) {
        if (success) {
            if (isMember) {
                showDialog(101);
            } else {
                VKRequest request = VKApi.groups().join(AppUtils.createParameters("group_id",groupId));
                if (debugEnabled) Log.i(TAG,"Join group request...");
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        if (debugEnabled) Log.i(TAG, "[VK Request]-[onComplete]: "+response.responseString);
                        // optInt yields 0 when response is missing, so only an explicit 1 is
                        // treated as a successful join.
                        boolean result = response.json.optInt("response")==1;
                        onVkGroupJoinResult(result);
                    }
                    @Override
                    public void onError(VKError error) {
                        if (debugEnabled) Log.i(TAG, "[VK Request]-[onError]: "+error.toString());
                        onVkGroupJoinResult(false);
                    }
                });
            }
        } else {
            onVkGroupJoinResult(false);
        }
    }
    /**
     * Fetches up to 100 VK friends who can still be invited and turns each into a row with the
     * full name and a "country, city" subtitle. The rows are shown in a list dialog, and tapping
     * one calls sendVkInvite. The wait uses code 10 so that cancelling sets invitingFriends false
     * and the reply is then ignored.
     */
    private void inviteVkFriends() {

        if (waitingProcess) {
            if (debugEnabled) Log.w(TAG,"WARNING: Already waiting for process!");
            return;
        }
        // Wait code 10 is the one onWaitCanceled matches to clear invitingFriends.
        startWaiting(10);
        invitingFriends = true;

        // Request names for user friends from VK:
        VKRequest request = new VKRequest("apps.getFriendsList", AppUtils.createParameters(
                "extended", 1, "type", "invite", "count", 100, "offset", 0, "fields","first_name,last_name,city,country,photo_50,online,status"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // A reply that arrives after the user cancelled returns here without touching the
                // UI.
                if (!invitingFriends) return;

                if (SocialNetworkActivity.this == null || isFinishing()) return;

                try {
                    JSONArray items = response.json.getJSONObject("response").getJSONArray("items");
                    if (debugEnabled) Log.i(TAG,"JSON: "+response.json.toString());
                    int userCount = items.length(); // User count on VK server
                    // total equals userCount because the outer loop makes a single pass, so idx =
                    // j*userCount + i runs from 0 to userCount-1. For example, 3 items fill
                    // indices 0, 1 and 2.
                    int total = userCount * 1;
                    VKApiUserFull[] users = new VKApiUserFull[total];
                    OkFriendRow[] ids = new OkFriendRow[total];
                    for (int j = 0; j < 1; j++) {
                        for (int i = 0; i < userCount; i++) {
                            VKApiUserFull user = new VKApiUserFull(items.getJSONObject(i));
                            int idx = j*userCount + i;
                            users[idx] = user;
                            String hint = user.first_name;
                            // The surname is appended only when it is non-empty, so a user with no
                            // last name shows just the first name.
                            if (user.last_name.length() > 0) hint += " " + user.last_name;
                            JSONObject jCountry = user.fields.optJSONObject("country");
                            JSONObject jCity = user.fields.optJSONObject("city");
                            String country = ""; if (jCountry!=null) country = jCountry.optString("title");
                            String city = ""; if (jCity!=null) city = jCity.optString("title");
                            // The subtitle joins country and city: country "Russia" with city
                            // "Kazan" gives "Russia, Kazan"; a city alone gives just the city, and
                            // neither gives an empty string.
                            if (city.length()>0) {
                                if (country.length()>0) country += ", ";
                                country += city;
                            }
                            ids[idx] = new OkFriendRow(user.id,hint,country,user.photo_50);
                        }
                    }
                    // The empty check comes after the loop because total is only known then. It
                    // ends the wait before returning, which the normal path does at the end of the
                    // method.
                    if (total == 0){
                        showLongMessage("Список друзей, которые еще не играли в данную игру, пуст!");
                        stopWaiting();
                        return;
                    }
                    if (debugEnabled) Log.i(TAG, "List length: " + total);

                    // Rebuilt with the VK placeholder. Because the field is shared, later account
                    // photo loads also use these options.
                    imageOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(ResDrawable.userPhotoVk)
                            .showImageOnFail(ResDrawable.userPhotoVk)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .displayer(new FadeInBitmapDisplayer(300))
                            .build();

                    // Show dialog with received user names:
                    // Prepare list
                    final OkFriendRow[] rows = ids;
                    // Minimal hand-written adapter over the fixed rows array. Observer
                    // registration is ignored because the data never changes after the dialog
                    // opens, and a recycled convertView is refilled on every getView.
                    ListAdapter adapter = new ListAdapter() {
                        @Override
                        public boolean areAllItemsEnabled() {
                            return true;
                        }
                        @Override
                        public boolean isEnabled(int position) {
                            return true;
                        }
                        @Override
                        public void registerDataSetObserver(DataSetObserver observer) {
                        }
                        @Override
                        public void unregisterDataSetObserver(DataSetObserver observer) {
                        }
                        @Override
                        public int getCount() {
                            return rows.length;
                        }
                        @Override
                        public Object getItem(int position) {
                            return rows[position];
                        }
                        @Override
                        public long getItemId(int position) {
                            return position;
                        }
                        @Override
                        public boolean hasStableIds() {
                            return false;
                        }
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // A new row view is inflated only when the list has no recycled view
                            // to reuse.
                            if (convertView == null) {
                                LayoutInflater li = getLayoutInflater();
                                convertView = li.inflate(ResLayout.friendListItem, parent, false);
                            }
                            OkFriendRow row = rows[position];
                            String title = row.title;
                            String subtitle = row.subtitle;
                            TextView text = (TextView) convertView.findViewById(ResId.itemTitle);
                            if (text != null) text.setText(title);
                            text = (TextView) convertView.findViewById(ResId.itemSubtitle);
                            if (text != null) text.setText(subtitle);
                            ImageView img = (ImageView) convertView.findViewById(ResId.itemImage);
                            if (img != null) {
                                // The loader shows the placeholder while fetching and on failure,
                                // as configured in imageOptions.
                                ImageLoader.getInstance().displayImage(row.photoUrl,img,imageOptions);
                            }
                            return convertView;
                        }
                        @Override
                        public int getItemViewType(int position) {
                            return 0;
                        }
                        @Override
                        public int getViewTypeCount() {
                            return 1;
                        }
                        @Override
                        public boolean isEmpty() {
                            // Returning false is consistent with the data, because an empty list
                            // already returned earlier with a message.
                            return false;
                        }
                    };
                    // The click index maps directly into rows because item ids are the positions.
                    new AlertDialog.Builder(SocialNetworkActivity.this)
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Запускаем процесс отправки приглашения выбранному пользователю:
                                    sendVkInvite(rows[which].userId);
                                }
                            })
                            .setTitle(ResString.inviteTitle).create().show();
                } catch (Exception ex) {
                    // Any unexpected reply shape, such as a missing response or items field, lands
                    // here and shows friendsListFailed.
                    ex.printStackTrace();
                    showLongMessage(getString(ResString.friendsListFailed));
                }

                // Reached after both the shown dialog and a caught failure, so the wait ends in
                // either case.
                stopWaiting();
            }
            @Override
            public void onError(VKError error) {
                if (debugEnabled) Log.i(TAG, "[VK Request]-[onError]: "+error.toString());
                showLongMessage(getString(ResString.friendsListFailed));
                stopWaiting();
            }
        });
    }

    /**
     * Asks groups.isMember for the current groupId and userId. The answer is stored in
     * isGroupMember, which dialog 101 reads for its wording, and control then passes to
     * checkVkGroupJoin.
     */
    private void checkVkGroupMembership() {
        if (debugEnabled) Log.i(TAG, "VK: Join group: "+vkGroupId);
        VKRequest request = VKApi.groups().isMember(AppUtils.createParameters("group_id",groupId, "user_id",userId));
        if (debugEnabled) Log.i(TAG,"Check group request...");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (debugEnabled) Log.i(TAG, "[VK Request]-[onComplete]: "+response.responseString);
                isGroupMember = response.json.optInt("response")==1;
                checkVkGroupJoin(true,isGroupMember);
            }
            @Override
            public void onError(VKError error) {
                if (debugEnabled) Log.i(TAG, "[VK Request]-[onError]: "+error.toString());
                checkVkGroupJoin(false,false);
            }
        });
    }

    /**
     * Dialog 101 is built in onCreateDialog and offers to open the group page.
     */
    private void onVkGroupJoinResult(boolean success) {
        if (success) {
            showDialog(101);
        } else {
            showLongMessage("Не удалось выполнить вступление в группу ВКонтакте. Попробуйте позже...");
        }
    }

    /**
     * Builds the profile address from userId for the active network, defaulting to VK for any code
     * other than 2 or 3, and opens it with an ACTION_VIEW intent. If no app can handle the intent,
     * the exception is logged and nothing else happens.
     */
    private void openSnProfile() {
        String url = "https://vk.com/id"+userId;
        if (snAccess == 2) {
            url = "https://ok.ru/profile/"+userId;
        }
        if (snAccess == 3) {
            url = "https://www.facebook.com/app_scoped_user_id/"+userId+"/";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (Exception ex) {
            AppLog.logException(TAG, "Can't open external url! URL=" + url, ex);
        }
    }
    /**
     * Same pattern as openSnProfile, for the group page in groupId; an empty groupId opens
     * nothing.
     */
    private void openSnGroup() {
        if (groupId.length() == 0) return;

        String url = "https://vk.com/club"+groupId;
        if (snAccess == 2) {
            url = "https://m.ok.ru/dk?st.cmd=altGroupMain&st.groupId="+groupId;
        }
        if (snAccess == 3) {
            url = "https://www.facebook.com/"+groupId;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (Exception ex) {
            AppLog.logException(TAG, "Can't open external url! URL=" + url, ex);
        }
    }

    /**
     * Looks up the overlay views after the base class has built the UI. The select layout is only
     * stored here; its visibility is set later in updateView.
     */
    @Override
    protected void initUiExtra() {
        super.initUiExtra();

        layoutSnSelect = (LinearLayout) findViewById(ResId.layoutSnSelect);

        // Cancel VK-menu?
        if (snAccess!=1) {
            // snMenuVisible is reset for every network code other than 1, including 0, 2 and 3, so
            // in those cases the menu starts hidden after a UI rebuild.
            if (snMenuVisible) {
                if (debugEnabled) Log.i(TAG, "[initUI2] Canceling VK-menu...");
                snMenuVisible = false;
            }
        }

        layoutSnMenu = (RelativeLayout) findViewById(ResId.layoutSnMenu);
        if (layoutSnMenu!=null) {
            if (!snMenuVisible) {
                if (debugEnabled) Log.w(TAG, "[initUI] Hiding VK-menu layer...");
                layoutSnMenu.setVisibility(View.GONE);
            }
        }

        if (layoutSnMenu==null) if (debugEnabled) Log.e(TAG, "[initUI2] {layoutVKMenu} not found!");
        userPhotoView = (ImageView) findViewById(ResId.userPhoto);
        userNameView = (TextView) findViewById(ResId.userName);
    }
    /**
     * True only when access is allowed, no network is set yet and the snList resource is
     * non-empty. mainMenuPlayClick and isSocialAuthAvailable use it to decide whether network
     * selection can be offered.
     */
    protected boolean isSnAccessReady(){
        if (!snAccessAllowed) return false; // SN access is allowed in game
        if (snAccess != 0) return false;
        if (getString(ResString.snList).length() == 0) return false; // Social Networks not configured (empty list)!
        return true;
    }
    /**
     * Asks for confirmation before logging in a user who already has a game account. The code is
     * kept in snConfirmCode so the Yes handler authorizes that network; an unknown code shows
     * "(Unknown)" as the name.
     */
    public void showSnConfirmDialog(int snCode) {
        if (debugEnabled) Log.i(TAG, "SN authorization confirmation: " + snCode);
        snConfirmCode = snCode;
        String name = "(Unknown)";
        if (snCode == 1) name = getString(ResString.snNameVk);
        if (snCode == 2) name = getString(ResString.snNameOk);
        if (snCode == 3) name = getString(ResString.snNameFb);
        String snMessage = String.format(getString(ResString.snConfirmMessage), name );
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(getString(ResString.snConfirmTitle))
                .setMessage(snMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(ResString.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(ResString.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (debugEnabled) Log.i(TAG, "[FB] Exit confirmed...");
                        authorizeSn(snConfirmCode);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Dispatches the activity's own handler messages. 201 only logs, 202 carries the OK token and
     * starts OkAuthUserTask, 203 steps through the note dialog with arg1 as the mode, 204 starts a
     * new note read and 205 calls sendOkStat. Any other code goes to the superclass.
     */
    @Override
    protected void handleSelfMessage(Message msg) {
        if (msg.what==201) {
            if (debugEnabled) Log.i(TAG, "Updating account info...");
        } else if (msg.what==202) {
            if (debugEnabled) Log.i(TAG,"msg=MSG_GET_OK_AUTH_USER");
            // peekData does not create a bundle, so a message sent without data is detected here
            // instead of yielding an empty bundle.
            Bundle data = msg.peekData();
            if (data!=null) {
                snToken = data.getString("access_token");
                new OkAuthUserTask().execute();
            } else {
                if (debugEnabled) Log.w(TAG,"**** Message bundle is empty!");
            }
        } else if (msg.what==203) {
            if (debugEnabled) Log.i(TAG,"msg=MSG_SHOW_OK_MESSAGES");
            showOkMessages(msg.arg1);
        } else if (msg.what==204) {
            if (debugEnabled) Log.i(TAG,"msg=MSG_READ_OK_MESSAGES");
            new OkNotesReadTask().execute();
        } else if (msg.what==205) {
            if (debugEnabled) Log.i(TAG,"msg=MSG_SEND_OK_STAT");
            sendOkStat();
        } else {
            super.handleSelfMessage(msg); // call super method!
        }
    }
    /**
     * Short network name, used for the sn parameter of the start URL and the auth analytics
     * parameter. It is empty when no network is set.
     */
    public String getSnName(){
        String res="";
        if (snAccess == 1) res="vk";
        if (snAccess == 2) res="ok";
        if (snAccess == 3) res="fb";
        return res;
    }

    /**
     * Decides whether the social button is shown and sets its icon. Before login it requires
     * isSnAccessReady, and under Russian also ruSnEnabled; after login it returns true with the
     * icon of the active network.
     */
    @Override
    protected boolean isSocialAuthAvailable() {
        // Button is visible?
        if (!snAccessAllowed) return false; // SN access is allowed in game
        // When no network is set, isSnAccessReady repeats the allowed check and adds the check
        // that snList is non-empty.
        if (snAccess == 0) if (!isSnAccessReady()) return false;
        if (snAccess == 0) if (currentLanguage.equals("ru")) if (!ruSnEnabled) return false; // RU-language is enabled in game

        // Update social button:
        ImageButton btn = socialAuthButton;
        if (snAccess == 0) btn.setImageResource(ResDrawable.snButtonNone);
        if (snAccess == 1) btn.setImageResource(ResDrawable.snButtonVk);
        if (snAccess == 2) btn.setImageResource(ResDrawable.snButtonOk);
        if (snAccess == 3) btn.setImageResource(ResDrawable.snButtonFb);

        return true;
    }
    /**
     * Localized network name, used in the connected dialog and elsewhere. It is "(Unknown)" when
     * no network is set.
     */
    public String getSnDisplayName(){
        String res="(Unknown)";
        if (snAccess == 1) res=getString(ResString.snNameVk);
        if (snAccess == 2) res=getString(ResString.snNameOk);
        if (snAccess == 3) res=getString(ResString.snNameFb);
        return res;
    }

    /**
     * Any active network enables the extra features; otherwise the base class decides.
     */
    @Override
    public boolean isExtraFeatureEnabled() {
        if (snAccess != 0) return true;
        else {
            return super.isExtraFeatureEnabled();
        }
    }
    /**
     * Shortcut for getSnParamAt with the active network, so it returns an empty string while
     * snAccess is 0.
     */
    protected String getSnParam(String source){
        return getSnParamAt(source, snAccess);
    }
    @Override
    public void prepareOnCreate() {
        super.prepareOnCreate();
    }

    /**
     * Picks one network's field from a "|"-separated resource: "a|b|c" gives "a" for code 1, "b"
     * for 2 and "c" for 3. Code 0, a missing field or any other code yields an empty string.
     */
    protected String getSnParamAt(String source, int pendingSnAccess){
        String result="";
        if ((source==null) || source.equals("")) {
            if (debugEnabled) Log.w(TAG,"{get_sn_param} WARNING: Source is empty!");
            return "";
        } else if (pendingSnAccess == 0) {
            if (debugEnabled) Log.w(TAG,"{get_sn_param} WARNING: Social network not defined!");
            return "";
        } else {
            // split drops trailing empty strings, so "a|b|" gives two elements and code 3 then
            // gets an empty result.
            String[] params = source.split("\\|");
            // A source made only of separators, such as "||", splits into an empty array and ends
            // here.
            if ((params == null) || (params.length == 0)) {
                if (debugEnabled) Log.w(TAG,"{get_sn_param} WARNING: Params list is empty!");
                return "";
            }
            if ((pendingSnAccess == 1) && (params.length > 0)) result = params[0];
            if ((pendingSnAccess == 2) && (params.length > 1)) result = params[1];
            if ((pendingSnAccess == 3) && (params.length > 2)) result = params[2];

            if (debugEnabled) Log.i(TAG,"{get_sn_param} SN param = "+result+" ["+pendingSnAccess+"]");
        }
        return result;
    }

    /**
     * On Honeycomb and later, fades the menu out and shrinks it to 80 % over 400 ms; earlier
     * versions hide it at once. The flag is cleared immediately, and updateView runs now and again
     * when the animation ends.
     */
    @SuppressLint("NewApi")
    protected void hideSnMenu() {
        if (layoutSnMenu==null) {
            if (debugEnabled) Log.e(TAG, "[hideSNMenu] {layoutVKMenu} not found!");
            return;
        }
        if (!snMenuVisible) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(layoutSnMenu, "alpha", 0.0f))
                    .with(ObjectAnimator.ofFloat(layoutSnMenu, View.SCALE_X, 0.8f))
                    .with(ObjectAnimator.ofFloat(layoutSnMenu, View.SCALE_Y, 0.8f));
            set.setDuration(400);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    snMenuVisible = false;
                    updateView();
                }
            });
            set.start();
        } else {
            layoutSnMenu.setVisibility(View.GONE);
        }
        snMenuVisible = false;
        updateView();
    }
    /**
     * Same fade-out as hideSnMenu, applied to the network select screen and its flag.
     */
    @SuppressLint("NewApi")
    protected void hideSnSelect() {
        if (layoutSnSelect==null) {
            if (debugEnabled) Log.e(TAG, "[layoutSNSelect] {layoutSNSelect} not found!");
            return;
        }
        if (!snSelectVisible) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(layoutSnSelect, "alpha", 0.0f))
                    .with(ObjectAnimator.ofFloat(layoutSnSelect, View.SCALE_X, 0.8f))
                    .with(ObjectAnimator.ofFloat(layoutSnSelect, View.SCALE_Y, 0.8f));
            set.setDuration(400);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    snSelectVisible = false;
                    updateView();
                }
            });
            set.start();
        } else {
            layoutSnSelect.setVisibility(View.GONE);
        }
        snSelectVisible = false;
        updateView();
    }
    /**
     * Shows "#id" and the network's placeholder photo at once, then fills in the real name and
     * photo asynchronously: OK through OkCurrentUserTask, VK through users.get. Facebook and any
     * other code get no further lookup.
     */
    protected void loadUserInfo() {
        if (debugEnabled) Log.i(TAG, "User identification: #" + userId+" SN: " + snAccess);
        userName = "#" + userId;
        if (userNameView!=null) userNameView.setText(userName);
        int rsrcId = ResDrawable.userPhotoVk;
        if (snAccess == 2) rsrcId = ResDrawable.userPhotoOk;
        userPhotoDrawable = null;
        if (userPhotoView!=null) userPhotoView.setBackgroundResource(rsrcId);

        if (snAccess == 2) {
            // Set main name by ok.ru:
            new OkCurrentUserTask().execute();
            return;
        }
        if (snAccess == 3) {
            // No API queries for Facebook users

            return;
        }
        if (snAccess != 1) return;

        // Set main name by vk.com:
        VKRequest request = VKApi.users().get(AppUtils.createParameters("fields", "id,first_name,last_name,sex,bdate,city,country,photo_100"));
        request.r = true;
        request.s = false;
        if (debugEnabled) Log.i(TAG,"Check group request...");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (debugEnabled) Log.i(TAG, "[VK Request]-[onComplete]: "+response.responseString);
                try {
                    // users.get answers with an array whose first element is the current user; an
                    // empty array throws here and is only logged.
                    JSONArray usersListJson = response.json.getJSONArray("response");
                    // First element of "response" contains VK user info
                    VKApiUserFull vkUser = new VKApiUserFull(usersListJson.getJSONObject(0));
                    if (debugEnabled) Log.i(TAG,"User photo: "+vkUser.photo_100);

                    userName = vkUser.first_name;
                    if (vkUser.last_name.length() > 0) userName += " " + vkUser.last_name;
                    // When both names are empty, the "#id" fallback is restored.
                    if (userName.length()==0) userName = "#"+userId;
                    if (userNameView!=null) userNameView.setText(userName);

                    // Start loading user photo:
                    if (userPhotoView!=null) {
                        if (debugEnabled) Log.i(TAG,"Start loading user photo...");
                        // The photo is stored in userPhotoDrawable as well as set on the view, so
                        // updateSnMenu can reapply it later.
                        ImageLoader.getInstance().loadImage(vkUser.photo_100,imageOptions, new ImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (debugEnabled) Log.i(TAG, "[VK] Account user image loaded!...");
                                userPhotoDrawable = new BitmapDrawable(getResources(),loadedImage);
                                userPhotoView.setBackgroundDrawable(userPhotoDrawable);
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                    }

                } catch (Exception ex) {
                    AppLog.logException(TAG,"Can't get user info!",ex);
                }
            }
            @Override
            public void onError(VKError error) {
                if (debugEnabled) Log.i(TAG, "[VK Request]-[onError]: "+error.toString());
            }
        });
    };

    /**
     * After the base class builds its links, an active network resets internalDomain to that
     * network's domain from snDomains and passes each stored URL through rewriteSnUrl, so their
     * hosts all point to the network-specific domain.
     */
    @Override
    public void postPrepareLinks(){
        super.postPrepareLinks();

        // Prepare specific links:
        if (snAccess > 0 ) {
            if (debugEnabled) Log.i(TAG,"{postPrepareLinks} for SN: "+snAccess);
            internalDomain = getSnParam(getString(ResString.snDomains));
            if (debugEnabled) Log.i(TAG, "Prepared internal domain: internalDomain");
            prepareMainUrl();
            userUrl = rewriteSnUrl(userUrl);
            paymentUrl = rewriteSnUrl(paymentUrl);
            internalUrl = rewriteSnUrl(internalUrl);
            exchangeUrl1 = rewriteSnUrl(exchangeUrl1);
            exchangeUrl2 = rewriteSnUrl(exchangeUrl2);
            rateRedirectUrl = rewriteSnUrl(rateRedirectUrl);
        }
    }

    /**
     * Routes an activity result to the OK SDK: OAuth request codes go to the auth callback and
     * viral request codes to the logging callback. It returns false for any other code so
     * onActivityResult can pass the result on.
     */
    public boolean handleSnActivityResult(int requestCode, int resultCode, Intent data) {
        if (Odnoklassniki.getInstance().isActivityRequestOAuth(requestCode)) {
            // OK authorization result
            Odnoklassniki.getInstance().onAuthActivityResult(requestCode,resultCode,data, createOkAuthCallback());
            return true;
        }
        if (Odnoklassniki.getInstance().isActivityRequestViral(requestCode)) {
            Odnoklassniki.getInstance().onActivityResultResult(requestCode, resultCode, data, createOkCallback());
            return true;
        }
        return false;
    }

    /**
     * Applies the overlay flags to view visibility. While the select screen is up, the main layout
     * and bottom buttons are hidden after super.updateView so only the selection remains. The menu
     * is forced closed when no network is set, and its contents are refreshed before it is shown.
     */
    @Override
    protected void updateView() {
        super.updateView();

        if (layoutSnSelect!=null) {
            if (snSelectVisible) {
                // Show only SN select buttons:
                bottomButtonsLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                layoutSnSelect.setVisibility(View.VISIBLE);
            } else {
                layoutSnSelect.setVisibility(View.GONE);
            }
        } else {
            if (debugEnabled) Log.e(TAG, "[UpdateView] {layoutSNSelect} not found!");
        }

        if (snAccess==0) {
            if (snMenuVisible) {
                if (debugEnabled) Log.i(TAG, "[UpdateView] Canceling VK-menu...");
                snMenuVisible = false;
            }
        }

        if (snMenuVisible) updateSnMenu();
        if (snSelectVisible) updateSnSelectButtons();

        if (layoutSnMenu!=null) layoutSnMenu.setVisibility(snMenuVisible? View.VISIBLE : View.GONE);
        else if (debugEnabled) Log.e(TAG, "[UpdateView] {layoutVKMenu} not found!");
    }

    @Override
    public void addIntentFilters(IntentFilter intentFilter) {
        super.addIntentFilters(intentFilter);
    }

    /**
     * Passes the uid, message and image to OkNoteSendTask in that order, which is the order its
     * doInBackground reads them.
     */
    protected void sendOkNote(String uid, String message, String img) {
        if (debugEnabled) Log.i(TAG, "Sending message: [" + uid + "] \"" + message + "\" (" + img + ")");
        new OkNoteSendTask().execute(uid,message,img);
    }

    /**
     * Handles the network buttons by tag. For "1" and "2" it logs in directly when the game user
     * id is "0" and asks for confirmation otherwise; "3" goes straight to authorizeSn; "0" calls
     * mainMenuPlayClick with a null view, which skips the select screen. sn_selected is stored
     * first so Play stops offering the selection.
     */
    public void SNSelectButtonClick(View view) {
        snSelected = true;
        settingsPutInt("sn_selected", 1);

        String tag = (String) ((Button) view).getTag();
        if (debugEnabled) Log.i(TAG, "Select network button: #" + tag);
        hideSnSelect();
        if (tag.equals("1")) {
            // VK selected
            if (getGameUserId().equals("0")) authorizeSn(1);
            else showSnConfirmDialog(1);
            return;
        }
        if (tag.equals("2")) {
            // OK selected
            if (getGameUserId().equals("0")) authorizeSn(2);
            else showSnConfirmDialog(2);
            return;
        }
        if (tag.equals("3")) {
            // FB selected
            authorizeSn(3);
            return;
        }

        // No authorization selected:
        if (tag.equals("0")) mainMenuPlayClick(null);
    }
    /**
     * Used for URLs handed in from outside; an active network gets its domain put into the URL,
     * and with no network the URL is returned unchanged.
     */
    @Override
    public String prepareUrl(String url) {
        if (snAccess>0) url = rewriteSnUrl(url);
        return url;
    }

    /**
     * Shows one OK note at a time. Mode 0 shows the first note not yet marked shown, mode 1 marks
     * that note shown and shows the next one, and mode 2 drops the list. The dialog buttons post
     * message 203 with mode 1 or 2, so each step goes back through handleSelfMessage.
     */
    public void showOkMessages (int mode) {

        // Check if notes is empty:
        if (okNotes == null) return;
        if (okNotes.length == 0) return;

        if (debugEnabled) Log.i(TAG,"{okShowMessages} Show mode: "+mode);
        int N = okNotes.length;
        OkNote note = null;
        int idx = 0;
        int i = 0;
        boolean last=false;

        // Mode 2 is handled only after the empty checks, so closing an already empty list is a
        // no-op.
        if (mode==2) {
            // Close all messages:
            okNotes = null;
            return;
        }
        // Trace with three unshown notes: mode 0 shows note 1; Next (mode 1) marks note 1 and
        // shows note 2; the next mode 1 skips note 1, marks note 2 and shows note 3.
        for (i = 0; i < N; i++) {
            OkNote candidate = okNotes[i];
            if (candidate.shown) continue;
            if (mode==1) {
                okNotes[i].shown = true;
                if (++i >= N) break; // Skip shown
            }

            // Show this:
            note = okNotes[i];
            idx = i+1;
            // last is true when the chosen note is the final entry, which removes the Next button;
            // with three notes, the third gets only the close button.
            if (i == N - 1) last = true;
            break;
        }

        if (note == null) {
            if (debugEnabled) Log.i(TAG, "{okShowMessages} Nothing to show!");
            return;
        }

        String date = "";
        try {
            Date dm = new Date(note.timestamp);
            date = new SimpleDateFormat("HH:mm").format(dm);
        } catch (Exception ex) {
            AppLog.logException(TAG, "{okShowMessages} Failed prepare date!", ex);
        }

        String message = "" + note.message;

        // Falls back to "#uid" when the sender's name was not resolved in OkNotesReadTask.
        String name = "#" + note.uid;
        if (note.name.length() > 0) name = note.name;
        String title = "";
        // The title prefix shows the note's position, for example "(2/3) " for the second of three
        // notes; a single note gets no counter.
        if (N>1) title += "("+idx+"/"+N+") ";
        title += "Сообщение от "+name;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its buttons, and each button posts a
        // 203 message that moves through the list or closes it.
        builder
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Завершить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // This option closes all opened messages
                        Message msg = new Message();
                        msg.what = 203;
                        msg.arg1 = 2;
                        handler.sendMessage(msg);
                    }
                });

        // Add positive button?
        if (!last) {
            builder.setPositiveButton("Далее", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // This option shows next item of unseen notes
                    Message msg = new Message();
                    msg.what = 203;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
            });
        }

        builder.create().show();
    }

    /**
     * Shows a button only when snList contains its bracketed tag; for example, "[vk][ok]" shows
     * the VK and OK buttons and hides Facebook.
     */
    protected void updateSnSelectButtons(){
        Button btnVK = (Button) findViewById(ResId.btnSelectVk);
        Button btnOK = (Button) findViewById(ResId.btnSelectOk);
        Button btnFB = (Button) findViewById(ResId.btnSelectFb);

        // Some SN may be disabled, thats why loading list of enabled networks:
        String listSN = getString(ResString.snList);
        int visible;
        visible = (listSN.indexOf("[vk]")>=0)? View.VISIBLE : View.GONE;
        btnVK.setVisibility(visible);
        visible = (listSN.indexOf("[ok]")>=0)? View.VISIBLE : View.GONE;
        btnOK.setVisibility(visible);
        visible = (listSN.indexOf("[fb]")>=0)? View.VISIBLE : View.GONE;
        btnFB.setVisibility(visible);
    }

    /**
     * Back closes the select screen first, then the menu, and only then falls through to the base
     * handling.
     */
    @Override
    protected boolean processBackButton(){
        if (debugEnabled) Log.d(TAG, "[SN] {processBackButton} snSelectVisible="+snSelectVisible+" snMenuVisible="+snMenuVisible);
        if (snSelectVisible) {
            hideSnSelect();
            return true;
        }
        if (snMenuVisible) {
            hideSnMenu();
            return true;
        }
        return super.processBackButton();
    }

    protected String rewriteSnUrl(String url) {
        // Replace domain
        String domain = getSnParam(getString(ResString.snDomains));

        int posD = url.indexOf("://");
        if (posD > 0) {
            posD += 3;
            int posE = url.indexOf("/", posD);
            // With no slash after the host, the whole remainder counts as the host and is replaced
            // entirely.
            if (posE < 0) posE = url.length();

            String result = url.substring(0, posD);
            result += domain;
            if (posE < url.length()) result += url.substring(posE);
            url = result;
        }
        if (debugEnabled) Log.i(TAG, "Prepared SN URL: "+url);
        return url;
    }

    @Override
    protected void initSettings() {
        super.initSettings();
    }

    /**
     * Refreshes button visibility, then fades the screen in from alpha 0 and 80 % scale to full
     * size over 400 ms, or shows it at once before Honeycomb. Setting the flag lets updateView
     * hide the main layout behind it.
     */
    @SuppressLint("NewApi")
    protected void showSnSelect() {
        if (layoutSnSelect==null) {
            if (debugEnabled) Log.e(TAG, "[showSNSelect] {layoutSNSelect} not found!");
            return;
        }
        updateSnSelectButtons();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layoutSnSelect.setAlpha(0.0f);
            layoutSnSelect.setVisibility(View.VISIBLE);
            layoutSnSelect.setScaleX(0.8f);
            layoutSnSelect.setScaleY(0.8f);

            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(layoutSnSelect, "alpha", 1.0f))
                    .with(ObjectAnimator.ofFloat(layoutSnSelect, View.SCALE_X, 1.0f))
                    .with(ObjectAnimator.ofFloat(layoutSnSelect, View.SCALE_Y, 1.0f));
            set.setDuration(400);
            set.setInterpolator(new DecelerateInterpolator());
            set.start();
        } else {
            layoutSnSelect.setVisibility(View.VISIBLE);
        }
        snSelectVisible = true;
        updateView();
    }

    /**
     * Wait code 10 belongs to the VK and OK invite lists; clearing invitingFriends makes their
     * late replies return without showing a dialog.
     */
    @Override
    public void onWaitCanceled(int what){
        super.onWaitCanceled(what);

        if (what==10) {
            if (debugEnabled) Log.w(TAG, "Cancel inviting friends!");
            invitingFriends = false;
        }
    }
    /**
     * Labels the three menu buttons from per-network "|" fields and hides any button whose field
     * is empty. It then restores the stored name and photo and sets the logo and extra button for
     * the network; the extra button is hidden for OK and shown for VK and Facebook.
     */
    protected void updateSnMenu() {
        Button b1 = (Button) findViewById(ResId.snMenuButton1);
        Button b2 = (Button) findViewById(ResId.snMenuButton2);
        Button b3 = (Button) findViewById(ResId.snMenuButton3);

        // Menu item labels:
        String btnName1 = getSnParam(getString(ResString.snMenuButton1));
        String btnName2 = getSnParam(getString(ResString.snMenuButton2));
        String btnName3 = getSnParam(getString(ResString.snMenuButton3));

        b1.setText(btnName1);
        b2.setText(btnName2);
        b3.setText(btnName3);

        b1.setVisibility(btnName1.equals("") ? View.GONE : View.VISIBLE);
        b2.setVisibility(btnName2.equals("") ? View.GONE : View.VISIBLE);
        b3.setVisibility(btnName3.equals("") ? View.GONE : View.VISIBLE);

        if (userNameView!=null) userNameView.setText(userName);
        if (userPhotoView != null) if (userPhotoDrawable != null) userPhotoView.setBackgroundDrawable(userPhotoDrawable);

        ImageView img = (ImageView) findViewById(ResId.snMenuLogo);
        Button btn = (Button) findViewById(ResId.snMenuButtonExtra);

        if (snAccess == 1) {
            img.setImageResource(ResDrawable.logoVk);
            btn.setVisibility(View.VISIBLE);
        }
        if (snAccess == 2) {
            btn.setVisibility(View.GONE);
            img.setImageResource(ResDrawable.logoOk);
        }
        if (snAccess == 3) {
            btn.setVisibility(View.VISIBLE);
            img.setImageResource(ResDrawable.logoFb);
        }
    }
    /**
     * A "start" action from the page runs processStartPage(true), which can redirect to the
     * network start URL.
     */
    @Override
    public void processJsAction(String action, Bundle bundle) {
        super.processJsAction(action, bundle);

        if (action.equals("start")) processStartPage(true);
    }

    /**
     * Entry point for a login choice. It clears the failure flag, stops with a toast and
     * snAccessFailed when offline, calls hideSmth, then launches the VK or OK SDK login. Code 3
     * starts nothing here, and any other code shows a warning.
     */
    public void authorizeSn(int snCode) {
        if (debugEnabled) Log.i(TAG, "SN authorization clicked...");
        snAccessFailed = false;

        if (!NetworkHelper.isNetworkAvailable(this)) {
            if (debugEnabled) Log.d(TAG, "WARNING: No network connectoin!");
            showLongToast(ResString.noNetwork);
            snAccessFailed = true;
            return;
        }

        hideSmth();

        // Start auth:
        if (snCode == 1) startVkAuth();
        else if (snCode == 2) startOkAuth();
        else if (snCode == 3) {
            // No native authorization for Facebook here
        } else showLongMessage("WARNING: Unsupported social network code: "+snCode);
    }
    /**
     * Answers a GET_VK_FINGERPRINT local broadcast with a VK_FINGERPRINT broadcast carrying the
     * first signature hash of this package.
     */
    @Override
    protected void onLocalMessage(Context context, Intent intent) {
        super.onLocalMessage(context,intent);

        // Analyze actions here:
        if ((intent != null) && intent.getAction().equals("GET_VK_FINGERPRINT")) {
            String[] vkFps = AppUtils.getSignatureHashes(this, getPackageName());
            String vkFp = vkFps[0];
            Log.i(TAG, "VK fingerprint=" + vkFp);
            Intent resultIntent = new Intent("VK_FINGERPRINT");
            resultIntent.putExtra("fingerprint", vkFp);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }

        if (debugEnabled) Log.d(TAG,"Processing local message: "+intent.toString());
    }

    /**
     * Sends one VK user an apps.sendRequest invite with the inviteText resource. Error -102, which
     * the login callback treats as a cancellation, produces no message.
     */
    public void sendVkInvite(long who) {
        String text = getString(ResString.inviteText);
        VKRequest r = new VKRequest("apps.sendRequest",
                AppUtils.createParameters("user_id",who,"text",text,"type","invite"));
        if (debugEnabled) Log.i(TAG,"Check group request...");
        r.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (debugEnabled) Log.i(TAG, "[VK Request]-[onComplete]: "+response.responseString);
                showLongMessage("Приглашение отправлено!");
            }
            @Override
            public void onError(VKError error) {
                if (debugEnabled) Log.i(TAG, "[VK Request]-[onError]: "+error.toString());
                if (error.errorCode != -102) {
                    showLongMessage("Не удалось выполнить приглашение пользователя. Попробуйте позже...");
                }
            }
        });
    }

    /**
     * Handles menu and page actions after the base class. "join" picks the group id for the
     * current network and runs the VK membership check, the OK page open or the Facebook page
     * open. "join2" is VK-only and uses the alternate group, "account" opens the profile, and
     * "invite" lists VK or OK friends; any other action is shown as a message.
     */
    @Override
    protected void processSocialAction(String action){
        super.processSocialAction(action);

        // Handle specific actions
        if (action.equals("join")) {
            if (snAccess==1) {
                groupId = vkGroupId;
                checkVkGroupMembership();
            }
            if (snAccess==2) {
                groupId = okGroupId;
                joinOkGroup();
            }
            if (snAccess==3) {
                // FB specific
                groupId = okGroupIdAlt;
                openSnGroup();
            }
            return;
        }
        if (action.equals("join2")) {
            if (snAccess==1) {
                groupId = vkGroupIdAlt;
                checkVkGroupMembership();
            }
            return;
        }
        if (action.equals("account")) {
            openSnProfile();
            return;
        }
        if (action.equals("invite")) {
            if (snAccess==1) inviteVkFriends();
            if (snAccess==2) inviteOkFriends();
            return;
        }

        showLongMessage("processSocialNetworkAction: "+action);
    }
    /**
     * Appends " :: " and the network name to the base title, and adds nothing when no network is
     * set.
     */
    @Override
    protected String getAppTitle(){
        String res = super.getAppTitle();

        if (snAccess==1) res+= " :: "+getString(ResString.snNameVk);
        if (snAccess==2) res+= " :: "+getString(ResString.snNameOk);
        if (snAccess==3) res+= " :: "+getString(ResString.snNameFb);

        return res;
    }

    @Override
    public void mainMenuMoreClick(View v){
        super.mainMenuMoreClick(v);
    }
    /**
     * Goes to the game directly when called without a view, as from the select screen's "0"
     * button, when a network was already chosen, or when selection is not possible. Otherwise the
     * select screen is shown first.
     */
    @Override
    public void mainMenuPlayClick(View v) {
        if ((v==null) || (snSelected) || (!isSnAccessReady())) super.mainMenuPlayClick(v); // SN was already asked before
        else showSnSelect();
    }
    /**
     * On VK, the share button opens the friend invite list instead of the base share.
     */
    @Override

    public void mainMenuShareClick(View v){
        if (snAccess == 1) inviteVkFriends();
        else super.mainMenuShareClick(v);
    }

    /**
     * With a network logged in, a start-page request is replaced by the network start URL, but
     * only when snStartPageLogin is "1". With no network and a Russian UI, ruSnEnabled ends up
     * equal to start, and updateView runs when socialAuthEnabled disagrees with start.
     */
    @Override
    protected void processStartPage(boolean start){
        super.processStartPage(start);

        if (debugEnabled) Log.v(TAG, "[ML] {processStartPage} Start page="+start);

        if (!snAccessAllowed) return;

        if (snAccess != 0) {
            // Already logged in:
            if (!start) return;
            if (debugEnabled) Log.w(TAG, "WARNING: Start page with SN-authorization is unacceptable!");

            if (!getString(ResString.snStartPageLogin).equals("1")) return; // Login into SN-account is not allowed!

            clearHistoryPending = true;
            setBrowserWaiting(true);
            // The start URL is the network's snStartUrl field plus "?user_id=<id>", with
            // "&vkid=<id>" for VK only, followed by the token, signature and short name; VK user 5
            // gives "?user_id=5&vkid=5&token=...&sig=...&sn=vk".
            String startUrl = getSnParam(getString(ResString.snStartUrl)) + "?user_id=" + userId;
            if (snAccess==1) startUrl += "&vkid=" + userId;
            startUrl += "&token=" + snToken;
            startUrl += "&sig=" + snSignature;
            startUrl += "&sn=" + getSnName();
            if (debugEnabled) Log.i(TAG,"[SN] Opening start url (with SN) for user #"+userId);
            openUrl(startUrl);
            updateView();

            return;
        }
        if (!currentLanguage.equals("ru")) return; // RU social network should be initiated for <ru>-language

        // SN is not used
        if ((socialAuthEnabled) && (!start)) {
            // Hide VK-menu from main menu
            ruSnEnabled = false;
            updateView();
        } else if ((!socialAuthEnabled) && (start)) {
            ruSnEnabled = true;
            updateView();
        }
        // This final assignment makes ruSnEnabled equal start whichever branch above ran.
        ruSnEnabled = start;
    }

    /**
     * Offers the result to the VK SDK first, then to OK, then to the superclass. A VK success
     * registers the login with the game API under code 1; a VK failure sets snAccessFailed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle social network activities:
        if (VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {

                if (debugEnabled) Log.i(TAG,"Successful VK authorization! Token=[***] userId="+res.userId);
                startSnAccess(1,res.userId,res.accessToken);
            }
            @Override
            public void onError(VKError error) {
                snAccessFailed = true;

                if (debugEnabled) Log.i(TAG,"Error VK authorization! ["+error.errorCode+"] "+error.errorMessage+ " / "+error.errorReason);
                // Error -102 is shown as a cancelled login, and any other error as a failure.
                if ((error!=null) && (error.errorCode == -102)) showLongToast(ResString.vkAuthCanceled);
                else showLongToast(ResString.vkAuthError);
            }
        })) return;

        if (handleSnActivityResult(requestCode,resultCode,data)) {
            return;
        }

        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Loads resource settings and the saved login, then drops a saved login without a recorded
     * language unless it is VK or OK under Russian. It re-checks OK tokens, re-applies a saved
     * network through switchOnSn, and starts the user-info and install-source checks. The reset
     * comes before switchOnSn so a dropped login is never reopened.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugEnabled) Log.i(TAG, "[MLSN] onCreate");

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(ResDrawable.userPhotoVk)
                .showImageOnFail(ResDrawable.userPhotoVk)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Social network params from resources:
        vkGroupId = getString(ResString.vkGroupId);
        vkGroupIdAlt = getString(ResString.vkGroupIdAlt);
        snAccessAllowed = getString(ResString.useSnAccess).equals("1");
        snAuthKey = getString(ResString.snAuthKey);

        snSelected = (settingsPrefs.getInt("sn_selected",0)==1);
        // On a fresh install snSelected is forced true, so Play goes straight to the game without
        // the select screen.
        if (firstRun) snSelected = true;

        snAccess = settingsPrefs.getInt("sn_access", 0);
        userId = settingsPrefs.getString("sn_user_id", "");
        snToken = settingsPrefs.getString("sn_token", "");
        snSignature = settingsPrefs.getString("sn_sig", "");
        snLanguage = settingsPrefs.getString("sn_lang", "");

        okAppId = getString(ResString.okAppId);
        okSecretKey = getString(ResString.okAppKey);
        okAppTitle = getString(ResString.okAppTitle);
        okGroupId = getString(ResString.okGroupId);
        okSdk = null;
        try {
            // A failure here leaves okSdk null; the install-source check catches that inside its
            // background try.
            okSdk = Odnoklassniki.createInstance(this, okAppId, okSecretKey);
        } catch (Exception ex) {
            AppLog.logException(TAG, "Can't create OK instance!", ex);
            okSdk = null;
        }
        okGroupIdAlt = getString(ResString.fbGroupId);

        // Validate authorization with saved language - if needed:
        if (snAccess != 0) if (snLanguage.length() == 0) {
            // Validate by RU language:
            if (((snAccess == 1) || (snAccess == 2)) && currentLanguage.equals("ru")) {
                // Only VK or OK under Russian keep the login, and "ru" is recorded for them; a
                // saved Facebook login without a language, or VK under English, is reset.
                if (debugEnabled) Log.w(TAG, "Saving RU language for SN access...");
                snLanguage = "ru";
                settingsPutString("sn_lang", snLanguage);
            } else {
                // Not a RU network or language - reset params:
                if (debugEnabled) Log.w(TAG, "WARNING: Canceling all SN access params!");
                // Only the fields are reset here; the stored preferences keep their old values
                // until switchOnSn or switchOffSn writes them again.
                snAccess = 0;
                userId = "";
                snToken = "";
                snSignature = "";
                snLanguage = "";
            }
        }

        // Do some pre-checks for SN-interface:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) snAccessAllowed = false;

        // Verify OK SDK token:
        if (snAccess == 2) {
            // Checks the stored OK tokens asynchronously. An invalid token logs out through
            // switchOffSn, and a valid one refreshes snToken.
            okSdk.checkValidTokens(new OkListener() {
                @Override
                public void onError(final String errors) {
                    if (debugEnabled) Log.w(TAG,"WARNING: OK tokens are wrong! Error: " + errors);
                    switchOffSn(); // Simulate logout
                }
                @Override
                public void onSuccess(final JSONObject result) {
                    if (debugEnabled) Log.i(TAG,"OK tokens verified!");
                    try {
                        snToken = result.optString("access_token");
                        sessionSecretKey = result.optString("session_secret_key"); // Server authentication for odnoklassniki
                        if (debugEnabled) Log.i(TAG,"Successful OK token validation! Token=[***] Key=[***] userId=?");
                    } catch (Exception ex) {
                        AppLog.logException(TAG, "Trouble accessing json!", ex);
                    }
                }
            });
        }

        // A restored login goes through switchOnSn, which rewrites the preferences, switches the
        // session keys and opens the network start URL; access is forced on first so the UI allows
        // it.
        if (snAccess != 0) {
            if (debugEnabled) Log.w(TAG, "Using SN access because already was used!");

            // Make global SN access:
            snAccessAllowed = true;
            switchOnSn(snAccess);
        }
        if (debugEnabled) Log.w(TAG, "[use_sn_access] = " + snAccessAllowed);
        if (snAccess>0) loadUserInfo();

        // Runs on every start, but taskOkAuthOnStart only logs in when no network is set by then.
        checkOkInstallSource();
    }
    /**
     * Builds dialog 101 when the superclass declines the id. Its text depends on isGroupMember and
     * Yes opens the group page; removing the dialog on dismiss makes the next showDialog(101)
     * rebuild it with fresh text.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        if (dialog!=null) return dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog adlg;

        switch (id) {
            case 101: // VK group dialog
                builder.setTitle("Группа игры ВКонтакте");
                builder.setMessage((isGroupMember ? "Вы уже являетесь членом данной группы ВКонтакте!" :
                        "Вы успешно присоединились к данной группе ВКонтакте!") + "\n" +
                        "Хотите посетить ее сейчас?");

                builder.setPositiveButton(ResString.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        openSnGroup();
                    }
                });
                builder.setNegativeButton(ResString.no, null);

                adlg = builder.create();
                adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (debugEnabled) Log.i(TAG, "Notify dialog dismissed = remove...");
                        removeDialog(101);
                    }
                });
                return adlg;
            default:
                return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * On devices with a hardware Menu key, that key closes the menu when it is open; otherwise the
     * base handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (debugEnabled) Log.i(TAG, "[SN] {onKeyDown} keyCode="+keyCode);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Some devices support mechanical Menu key
            if (snMenuVisible) {
                hideSnMenu();
                return true;
            }
        }

        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * For VK, wakes the SDK session, whose result is only logged, and checks the launch intent's
     * vk_access_token extra; the value "invalidated" shows an error and logs out.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (snAccess == 1) VKSdk.wakeUpSession(this, new VKCallback<VKSdk.LoginState>() {
            @Override
            public void onResult(VKSdk.LoginState state) {
                switch (state) {
                    case LoggedOut:
                        if (debugEnabled) Log.i(TAG, "{VKSdk.wakeUpSession} result=LoggedOut");
                        break;
                    case LoggedIn:
                        if (debugEnabled) Log.i(TAG, "{VKSdk.wakeUpSession} result=LoggedIn");
                        break;
                    case Pending:
                        if (debugEnabled) Log.i(TAG, "{VKSdk.wakeUpSession} result=Pending");
                        break;
                    case Unknown:
                        if (debugEnabled) Log.i(TAG, "{VKSdk.wakeUpSession} result=Unknown");
                        break;
                }
            }
            @Override
            public void onError(VKError error) {
                if (debugEnabled) Log.i(TAG, "{VKSdk.wakeUpSession} error=" + error.toString());
            }
        });

        // Check intent for SN params:
        Intent startIntent = getIntent();
        if ((startIntent!=null) && (snAccess == 1)) {
            // Get VK access token:
            String vkAccessToken = startIntent.getStringExtra("vk_access_token");
            if (vkAccessToken != null) {
                if (debugEnabled) Log.i(TAG, "Activity intent parameter: [vk_access_token] received");
                if (vkAccessToken.equals("invalidated")) {
                    snAccessFailed = true;
                    showErrorDialog(getString(ResString.vkTokenInvalidated));
                    switchOffSn(); // logout
                }
            }
        }
    }

    /**
     * A language change clears sn_selected and logs out of any network, matching onCreate's rule
     * that a login is tied to the language it was made under.
     */
    @Override
    protected void saveLanguage(String logInLanguage) {
        super.saveLanguage(logInLanguage);

        snSelected = false; // Start again when language switched
        settingsPutInt("sn_selected", 0);
        if (snAccess != 0) switchOffSn();
    }

    /**
     * Prefixes the referrer channel with a per-network digit pattern: the prefix is cut by the
     * channel's length and the channel appended, so the result keeps the prefix length. For
     * example, VK with channel "12" gives "90000" + "12" = "9000012", and an empty channel gives
     * the bare prefix.
     */
    @Override
    public String getPurchaseChannel() {
        String channel = getReferrerChannel();
        String prefix = "";
        if (snAccess==1) prefix = "9000000";
        if (snAccess==2) prefix = "8000000";
        if (snAccess==3) prefix = "7000000";
        if (prefix.length()>0) {
            int cl = channel.length();
            if (cl>0) channel = prefix.substring(0, prefix.length()-cl) + channel;
            else channel = prefix;
            if (debugEnabled) Log.d(TAG, "[SN] Modified referrer channel: "+channel);
        }
        return channel;
    }

    /**
     * Final step after SocialAuthTask. On failure it stops the browser wait and reloads the main
     * URL; on success it records analytics, calls switchOnSn with pendingSnAccess and shows the
     * connected dialog with the network name in both placeholders.
     */
    protected void continueSnAccess(){
        if (debugEnabled) Log.i(TAG, "Continue social network access...");
        if (snAccessFailed) {
            setBrowserWaiting(false);
            loadMainUrl(mainUrl,true);
            if (debugEnabled) Log.w(TAG, "WARNING: Social access problem!");
            return;
        }

        // Do some analytics:
        eventManager.addBaseParam("auth", getSnName());
        TrackerEvent event = new TrackerEvent("visit");
        eventManager.sendEvent(event);

        // Save and switch it:
        switchOnSn(pendingSnAccess);
        String n = getSnDisplayName();
        String m = String.format(getString(ResString.snConnectedMessage),n,n);
        showNotifyDialog(getString(ResString.snConnectedTitle),m);
    }

    /**
     * Without a login this shows the select screen instead. Otherwise it refreshes the menu
     * contents and animates the menu in the same way as showSnSelect.
     */
    @Override
    @SuppressLint("NewApi")
    protected void showSnMenu() {
        // Check if authorized:
        if (snAccess == 0) { showSnSelect(); return; }
        if (layoutSnMenu==null) {
            if (debugEnabled) Log.e(TAG, "[showSNMenu] {layoutVKMenu} not found!");
            return;
        }

        updateSnMenu();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layoutSnMenu.setAlpha(0.0f);
            layoutSnMenu.setVisibility(View.VISIBLE);
            layoutSnMenu.setScaleX(0.8f);
            layoutSnMenu.setScaleY(0.8f);

            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(layoutSnMenu, "alpha", 1.0f))
                    .with(ObjectAnimator.ofFloat(layoutSnMenu, View.SCALE_X, 1.0f))
                    .with(ObjectAnimator.ofFloat(layoutSnMenu, View.SCALE_Y, 1.0f));
            set.setDuration(400);
            set.setInterpolator(new DecelerateInterpolator());
            set.start();
        } else {
            layoutSnMenu.setVisibility(View.VISIBLE);
        }
        snMenuVisible = true;
        updateView();
    }
    /**
     * Calls the SDK logout for VK or OK only; errors are logged, and clearing the stored login is
     * left to switchOffSn.
     */
    protected void logoutSn() {
        if (debugEnabled) Log.i(TAG, "SN logout...");
        if (snAccess == 1) {
            try {
                if (debugEnabled) Log.i(TAG, "VK logout...");
                VKSdk.logout();
            } catch (Exception ex) {
                AppLog.logException(TAG, "Can't logout VK!", ex);
            }
        } else if (snAccess == 2) {
            try {
                if (debugEnabled) Log.i(TAG, "OK logout...");
                okSdk.clearTokens();
            } catch (Exception ex) {
                AppLog.logException(TAG, "Can't logout OK!", ex);
            }
        } else {
            if (debugEnabled) Log.w(TAG, "WARNING: Unsupported SN to logout! ["+snAccess+"]");
        }
    }

    /**
     * Tapping the dimmed area around the menu closes it.
     */
    public void snMenuBackgroundClick(View view) {
        if (debugEnabled) Log.i(TAG, "[snMenuBackgroundClick] Canceling VK-menu...");
        hideSnMenu();
    }
    /**
     * Maps menu button tags to actions. "exit" logs out and returns to the main menu except on
     * Facebook; "account", "group1", "group2" and "invite" go through processSocialAction; "back"
     * closes the menu. A missing or empty tag does nothing.
     */
    public void snMenuButtonClick(View view) {
        String tag = (String) view.getTag();
        if (tag==null) return;
        if (tag.length()==0) return;

        if (debugEnabled) Log.i(TAG, "[snMenuButtonClick] VK-menu item clicked: "+tag);
        if (tag.equals("exit")) {
            if (snAccess != 3) {
                // No logout from this menu for FB
                switchOffSn();
                showMainMenu();
            }
            return;
        }
        if (tag.equals("account")) {
            processSocialAction("account");
            return;
        }
        if (tag.equals("group1")) {
            processSocialAction("join");
            return;
        }
        if (tag.equals("group2")) {
            processSocialAction("join2");
            return;
        }
        if (tag.equals("invite")) {
            processSocialAction("invite");
            return;
        }
        if (tag.equals("back")) {
            hideSnMenu();
            return;
        }
        showLongMessage("Menu: "+tag);
    }

    /**
     * Requests OK authorization with the listed permissions. The result comes back through
     * onActivityResult and handleSnActivityResult.
     */
    public void startOkAuth() {
        if (debugEnabled) Log.i(TAG, "Starting OK authorization...");
        okSdk.requestAuthorization(this, okAppTitle, OkAuthType.ANY, "VALUABLE_ACCESS", "LONG_ACCESS_TOKEN", "APP_INVITE");
    }

    /**
     * Common step after either SDK returns a user id and token. It refuses empty values, stores
     * them with the network code as pending and starts SocialAuthTask; snAccess itself is not
     * changed yet.
     */
    protected void startSnAccess(int snCode, String userId, String snToken){

        // Everything is OK - process server request for registration:
        if (debugEnabled) Log.i(TAG, "Starting process for registering social network access... ["+snCode+"]");

        if ((userId.length()==0) || (snToken.length()==0)) {
            showLongToast(ResString.snAuthEmpty);
            return;
        }
        pendingSnAccess = snCode;
        this.userId = userId;
        this.snToken = snToken;
        new SocialAuthTask().execute();
    }

    /**
     * The template's host is replaced with the network domain while a network is active.
     */
    @Override
    protected String getStartUrlTemplate(){
        String templ = super.getStartUrlTemplate();

        // Apply specific processing:
        if (snAccess > 0) templ = rewriteSnUrl(templ);

        return templ;
    }

    /**
     * Logs out of the SDK, clears and persists the login, restores the plain game session keys,
     * rebuilds the links and opens exitUrl, falling back to defaultStartUrl when exitUrl is empty.
     * It must run while snAccess still holds the network, so logoutSn knows which SDK to call.
     */
    public void switchOffSn(){
        if (debugEnabled) Log.i(TAG,"Switch OFF social network...");

        // Logout:
        logoutSn();

        // Save preferences:
        snAccess = 0;
        userId = "";
        snToken = "";
        snSignature = "";
        snLanguage = "";
        if (debugEnabled) Log.i(TAG,"Saving social network parameters...");
        try {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putInt("sn_access", snAccess);
            editor.putString("sn_user_id", userId);
            editor.putString("sn_token", snToken);
            editor.putString("sn_sig", snSignature);
            editor.putString("sn_lang", snLanguage);
            applyPreferences(editor);
        } catch (Exception ex) {
            AppLog.logException(TAG, "Can't save SN-preferences!", ex);
        }

        // Restore game params:
        sessionPrefKey = "game_session";
        loginPrefKey = "game_login";
        uidPrefKey = "game_uid";

        gameSessionId = settingsPrefs.getString("game_session", "");
        gameLogin = settingsPrefs.getString(loginPrefKey, "");
        gameUid = settingsPrefs.getString(uidPrefKey, "");

        if (debugEnabled) Log.i(TAG,"Game parameter: session="+gameSessionId);
        if (debugEnabled) Log.i(TAG,"Game parameter: login="+gameLogin);
        if (debugEnabled) Log.i(TAG,"Game parameter: uid="+gameUid);

        // Reload links:
        linksPrepared = false;
        prepareLinks();
        setBrowserWaiting(true);
        clearHistoryPending = true;

        // Refresh view:
        String startUrl = getString(ResString.exitUrl);
        if (startUrl.length()==0) {
            showLongMessage("WARNING! Exit url not defined!");
            startUrl = getString(ResString.defaultStartUrl);
        }
        if (debugEnabled) Log.i(TAG,"Opening url: "+startUrl);
        openUrl(startUrl);
        snMenuVisible = false;
        // Dropping the stored photo keeps the next login from showing this account's picture.
        userPhotoDrawable = null;
        updateView();

        // Show message that social network access is removed:
        eventManager.addBaseParam("auth", null);
        showLongToast(ResString.snDisconnected);
    }

    /**
     * Activates a network: stores its code and the current language, persists all login fields,
     * switches the session keys to per-network ones, rebuilds the links and opens the network
     * start URL. For OK it also starts note polling and sendOkStat. Nothing happens while
     * snAccessFailed is set.
     */
    public void switchOnSn(int snCode) {
        if (debugEnabled) Log.i(TAG,"Switch ON social network: "+snCode);
        if (snAccessFailed) {
            if (debugEnabled) Log.w(TAG, "WARNING: Social access problem!");
            return;
        }

        if (debugEnabled) Log.i(TAG, "Saving social network parameters...");
        snAccess = snCode;
        snLanguage = currentLanguage;
        try {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putInt("sn_access", snAccess);
            editor.putString("sn_user_id", userId);
            editor.putString("sn_token", snToken);
            editor.putString("sn_sig", snSignature);
            editor.putString("sn_lang", snLanguage);
            applyPreferences(editor);
        } catch (Exception ex) {
            AppLog.logException(TAG,"Can't save SN-preferences!",ex);
        }

        // Prepare session parameters before start loading social network page:
        sessionPrefKey = "game_session_sn"+snAccess;
        loginPrefKey = "game_login_sn"+snAccess;
        uidPrefKey = "game_uid_sn"+snAccess;

        gameSessionId = settingsPrefs.getString(sessionPrefKey, "");
        gameLogin = settingsPrefs.getString(loginPrefKey, "");
        gameUid = settingsPrefs.getString(uidPrefKey, "");

        if (debugEnabled) Log.i(TAG,"Game parameter: session="+gameSessionId);
        if (debugEnabled) Log.i(TAG,"Game parameter: login="+gameLogin);
        if (debugEnabled) Log.i(TAG,"Game parameter: uid="+gameUid);

        linksPrepared = false;
        prepareLinks();
        clearHistoryPending = true;

        setBrowserWaiting(true);

        // Start page with user_id + ...:
        String startUrl = getSnParam(getString(ResString.snStartUrl)) + "?user_id=" + userId;
        if (snAccess==1) startUrl += "&vkid=" + userId;
        startUrl += "&token=" + snToken;
        startUrl += "&sig=" + snSignature;
        startUrl += "&sn=" + getSnName();
        if (debugEnabled) Log.i(TAG, "[SN] Opening start url (with SN) for user #" + userId);
        openUrl(startUrl);
        updateView();

        // Do some analytics:
        eventManager.addBaseParam("auth", getSnName());

        // Note polling begins here, and OkNotesReadTask keeps rescheduling itself through message
        // 204.
        if (snAccess == 2) {
            // OK specific:
            new OkNotesReadTask().execute();
            sendOkStat();
        }
    }

    /**
     * Starts the VK SDK login with the offline, friends and groups scopes; the result arrives in
     * onActivityResult.
     */
    public void startVkAuth() {
        if (debugEnabled) Log.i(TAG, "Starting VK authorization...");
        VKSdk.login(this,vkScopes);
    }

    private void sendOkStat() {
    }

    /**
     * Fetches the OK user's name and 50x50 photo off the UI thread and applies them. A reply with
     * error_msg or a failed request leaves the "#id" placeholder in place.
     */
    protected final class OkCurrentUserTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(final Void... p) {
            try {
                if (debugEnabled) Log.i(TAG,"[OK] API request...");
                Map<String, String> extra = new HashMap<>();
                extra.put("fields","email,name,pic_1,pic50x50");
                String response = okSdk.request("users.getCurrentUser", extra, OkRequestMode.DEFAULT );
                return response;
            } catch (Exception ex) {
                AppLog.logException(TAG,"[OK] Failed to get current user info!",ex);
                return null;
            }
        }
        @Override
        protected void onPreExecute() {
            if (debugEnabled) Log.i(TAG,"[OK] Request for current user identification...");
        }
        @Override
        protected void onPostExecute(String data) {
            if (data != null) {
                if (debugEnabled) Log.i(TAG, "[OK] Current user info: " + data);
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("error_msg")) {
                        String msg_err = json.optString("error_msg");
                        if (debugEnabled) Log.i(TAG, "[OK] Request error: " + msg_err);
                    } else {
                        userName = json.optString("name");
                        if (debugEnabled) Log.i(TAG, "[OK] User name: " + userName);
                        if (userNameView!=null) userNameView.setText(userName);

                        // Start loading main image:
                        String photo = json.optString("pic50x50");
                        // A missing pic50x50 gives an empty string, which skips the photo load and
                        // keeps the placeholder.
                        if ((userPhotoView!=null) && (!photo.equals(""))) {
                            if (debugEnabled) Log.i(TAG,"Start loading user photo...");
                            ImageLoader.getInstance().loadImage(photo,imageOptions, new ImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (debugEnabled) Log.i(TAG, "[OK] Account user image loaded!...");
                                    userPhotoDrawable = new BitmapDrawable(getResources(),loadedImage);
                                    userPhotoView.setBackgroundDrawable(userPhotoDrawable);
                                }

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                }
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    AppLog.logException(TAG, "Trouble accessing json!", ex);
                }
            }
        }
    }

    /**
     * Second half of OK login, started by message 202 after snToken is set. It shows a
     * non-cancelable spinner, asks users.getCurrentUser for uid and name, and continues in
     * startSnAccess with code 2; any failure shows okAuthFailed.
     */
    protected final class OkAuthUserTask extends AsyncTask<Void, Void, String> {
        ProgressDialog waitDialog = null;

        @Override
        protected String doInBackground(final Void... args) {
            try {
                if (debugEnabled) Log.i(TAG,"OK API request...");
                String response = okSdk.request("users.getCurrentUser", null, OkRequestMode.DEFAULT );
                return response;
            } catch (Exception ex) {
                Log.e("Odnoklassniki", "Failed to get current user info", ex);
                return null;
            }
        }
        @Override
        protected void onCancelled(String result) {
            if (debugEnabled) Log.i(TAG,"{okGetAuthUserTask.onCancelled} Result="+result);
        }

        @Override
        protected void onPostExecute(String data) {
            if (data != null) {
                if (debugEnabled) Log.i(TAG, "OK auth user info: " + data);
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("error_msg")) {
                        String msg_err = json.optString("error_msg");
                        if (debugEnabled) Log.i(TAG, "OK request error: " + msg_err);
                        showLongMessage(String.format(getString(ResString.okAuthFailed),msg_err));
                    } else {
                        // Start game (OK auth successful):
                        userId = json.optString("uid");
                        userName = json.optString("name");
                        if (debugEnabled) Log.i(TAG, "OK user ID: " + userId);
                        if (debugEnabled) Log.i(TAG, "OK user name: " + userName);

                        // startSnAccess itself refuses an empty uid, so a reply without uid ends
                        // with the snAuthEmpty toast.
                        startSnAccess(2, userId, snToken);
                    }
                } catch (Exception ex) {
                    AppLog.logException(TAG, "Trouble accessing json!", ex);
                    showLongMessage(String.format(getString(ResString.okAuthFailed),getString(ResString.internalError)));
                }
            } else {
                showLongMessage(String.format(getString(ResString.okAuthFailed),getString(ResString.internalError)));
            }
            // Dismiss "Please wait..." dialog:
            if (waitDialog != null) {
                try {
                    waitDialog.dismiss();
                } catch (Exception ex) {
                    AppLog.logException(TAG, "Can't dismiss {dialogRequestWait}", ex);
                }
                waitDialog = null;
            }
        }
        @Override
        protected void onPreExecute() {
            if (debugEnabled) Log.i(TAG,"Preparing to request auth user ID...");
            // Show dialog "Please wait..." here:
            if (waitDialog == null) {
                waitDialog = new ProgressDialog(SocialNetworkActivity.this);
                waitDialog.setMessage(getString(ResString.pleaseWait));
                waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                waitDialog.setCancelable(false);
                waitDialog.setCanceledOnTouchOutside(false);
            }
            if (waitDialog != null) waitDialog.show();
        }
    }

    /**
     * Loads OK friend ids and resolves at most the first 1000 through users.getInfo in batches of
     * 100. The results are sorted with Arrays.sort, using OkFriend's natural ordering, and shown
     * as a pick list; tapping a friend sends an invite note.
     */
    protected final class OkFriendsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Replaced in doInBackground by an array of exactly friendCount entries, which the adapter
         * reads.
         */
        OkFriend[] friends = new OkFriend[1000];
        int friendCount = 0;

        @Override
        protected Boolean doInBackground(Void... p) {
            OkFriend[] friends1 = new OkFriend[1000];
            try {
                String response = okSdk.request("friends.get", null, OkRequestMode.DEFAULT );
                // An empty reply counts as a failure, so the user sees friendsListFailed rather
                // than friendsListEmpty.
                if ((response==null) || (response.equals(""))) return false; // No friends
                JSONArray json = new JSONArray(response);
                int jsonFriends = json.length();
                if (debugEnabled) Log.i(TAG,"{okGetFriendsTask} Friends count: "+jsonFriends);
                int cnt = 0;
                final int BATCH = 100;
                if (jsonFriends > 1000) {
                    // Use only first 1000
                    jsonFriends = 1000;
                }
                String s = "";
                for (int i=0; i<jsonFriends; i++) {
                    String fid = json.optString(i,"").trim();
                    if (s.length()>0) s += ",";
                    s += fid;
                    cnt++;
                    // A request goes out when 100 ids have gathered or at the last id; 250 friends
                    // give batches of 100, 100 and 50.
                    if ((cnt == BATCH) || (i == jsonFriends-1)) {
                        if (debugEnabled) Log.i(TAG, "{okGetFriendsTask} Request UIDs info: "+s);
                        cnt=0;
                        Map<String, String> extra = new HashMap<>();
                        extra.put("uids",s);
                        extra.put("fields","email,name,pic50x50,location");
                        extra.put("emptyPictures","true");
                        response = okSdk.request("users.getInfo", extra, OkRequestMode.DEFAULT );
                        s = "";
                        boolean errors = false;

                        // Parse batch user data:
                        if ((response==null) || (response.equals(""))) errors = true;
                        JSONArray jUsers = null;
                        if (!errors) try {
                            jUsers = new JSONArray(response);
                        } catch (Exception ex) {
                            errors = true;
                            AppLog.logException(TAG, "{okGetFriendsTask} Failed parse users info json!", ex);
                        }

                        if (jUsers!=null) {
                            int N = jUsers.length();
                            for (int m=0; m<N; m++) {
                                JSONObject jUser = jUsers.getJSONObject(m);
                                if (jUser==null) continue;
                                // Collect data:
                                try {
                                    String location = "";
                                    JSONObject loc = jUser.optJSONObject("location");
                                    if (loc != null) {
                                        String s1 = loc.optString("countryName","").trim();
                                        String s2 = loc.optString("city","").trim();
                                        if (s2.length() > 0) {
                                            if (s1.length()>0) s1 += ", ";
                                            s1 += s2;
                                        }
                                        location = s1;
                                    }
                                    String name = jUser.optString("uid","").trim();
                                    String hint = jUser.optString("name","").trim();
                                    String photo = jUser.optString("pic50x50","").trim();
                                    // friendCount is read later by the adapter, so it is raised
                                    // only after a row has been stored.
                                    friends1[friendCount] = new OkFriend(name,hint,location,photo);
                                    friendCount++;
                                } catch (Exception ex) {
                                    AppLog.logException(TAG, "{okGetFriendsTask} Failed parse user info json!", ex);
                                }
                            }
                        }
                    }
                }
                if (debugEnabled) Log.i(TAG, "{okGetFriendsTask} Users count: "+friendCount);

                // Sort results:
                friends = new OkFriend[friendCount];
                for (int i=0; i<friendCount; i++) {
                    friends[i] = friends1[i];
                }
                Arrays.sort(friends);
            } catch (Exception ex) {
                AppLog.logException(TAG,"{okGetFriendsTask} Failed to get friends",ex);
                return false;
            }
            return true;
        }
        @Override
        protected void onPreExecute() {
            if (debugEnabled) Log.d(TAG,"{okGetFriendsTask} Preparing task...");
            // Runs on the UI thread before the background work; wait code 10 lets the user cancel
            // through onWaitCanceled.
            startWaiting(10);
            invitingFriends = true;
        }
        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);

            // If the user cancelled, or the wait ended in some other way, the result is dropped
            // after the wait state is cleaned up.
            if ((!invitingFriends) || (!waitingProcess)) {
                // Process was canceled
                invitingFriends = false;
                stopWaiting();
                return;
            }

            // Will open dialog with friend names:
            invitingFriends = false;
            stopWaiting();

            if (SocialNetworkActivity.this == null || isFinishing()) return;

            if (!res) {
                if (debugEnabled) Log.w(TAG, "{okGetFriendsTask} Preparing friends list failed!");
                showLongToast(ResString.friendsListFailed);
                return;
            }
            if (friendCount == 0) {
                if (debugEnabled) Log.w(TAG,"{okGetFriendsTask} Friends list is empy!");
                showLongToast(ResString.friendsListEmpty);
                return;
            }

            // Rebuilt with the OK placeholder, which later account photo loads also use because
            // the field is shared.
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(ResDrawable.userPhotoOk)
                    .showImageOnFail(ResDrawable.userPhotoOk)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

            // Show dialog with received user names:
            // Prepare list
            ListAdapter adapter = new ListAdapter() {
                @Override public boolean areAllItemsEnabled() {return true;}
                @Override public boolean isEnabled(int position) {return true;}
                @Override public void registerDataSetObserver(DataSetObserver observer) {}
                @Override public void unregisterDataSetObserver(DataSetObserver observer) {}
                @Override public int getCount() {
                    // Equals friends.length after doInBackground, so every position is valid.
                    return friendCount;
                }
                @Override public Object getItem(int position) {
                    return friends[position];
                }
                @Override public long getItemId(int position) {
                    return position;
                }
                @Override public boolean hasStableIds() { return false;}
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    if(convertView == null){
                        LayoutInflater li = getLayoutInflater();
                        convertView = li.inflate(ResLayout.friendListItem, parent, false);
                    }
                    OkFriend row = friends[position];
                    String title = row.title;
                    String subtitle = row.subtitle;
                    TextView text = (TextView) convertView.findViewById(ResId.itemTitle);
                    if (text != null) text.setText(title);
                    text = (TextView) convertView.findViewById(ResId.itemSubtitle);
                    if (text != null) text.setText(subtitle);
                    ImageView img = (ImageView) convertView.findViewById(ResId.itemImage);
                    if (img != null) {
                        ImageLoader.getInstance().displayImage(row.photoUrl,img,imageOptions);
                    }
                    return convertView;
                }
                @Override public int getItemViewType(int position) {
                    return 0;
                }
                @Override public int getViewTypeCount() {
                    return 1;
                }
                @Override public boolean isEmpty() {
                    return false;
                }
            };
            new AlertDialog.Builder(SocialNetworkActivity.this)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        // Each pick sends the inviteText resource with a fixed icon image to the
                        // chosen friend's uid through OkNoteSendTask.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Запускаем процесс отправки приглашения выбранному пользователю:
                            sendOkNote(friends[which].uid, getString(ResString.inviteText), "http://www.game.example/images/icon.png");
                        }
                    })
                    .setTitle(ResString.inviteTitle).create().show();
        }
    }
    /**
     * Reads pending OK notes, resolves each sender's name and location, and acknowledges receipt
     * up to the newest timestamp. It schedules the next read one minute later in place of any
     * pending one, so once started it polls until the activity is destroyed.
     */
    protected final class OkNotesReadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Set only in onPreExecute, and only when OK is the active network and a connection is
         * available.
         */
        boolean prepared = false;
        OkNote[] notes = null;

        @Override
        protected Boolean doInBackground(String... p) {
            // A skipped run still reaches onPostExecute, which schedules the next read, so polling
            // continues while offline or after leaving OK.
            if (!prepared) return false;
            try {
                OKRestHelper sess = new OKRestHelper(okSdk);
                // sdkInit fails when no SDK token is available; the run then returns false and
                // waits for the next poll.
                if (!sess.sdkInit(SocialNetworkActivity.this)) {
                    if (debugEnabled) Log.w(TAG, "{okReadNotesTask} no sdk token available!");
                    return false;
                }
                String response = okSdk.request("sdk.getNotes", null, EnumSet.of(OkRequestMode.SIGNED, OkRequestMode.SDK_SESSION));
                if (debugEnabled) Log.i(TAG, "{okReadNotesTask} Get notes response: " + response);
                JSONObject jObj = new JSONObject(response);
                JSONArray notes1 = jObj.optJSONArray("notes");
                if (notes1 == null) {
                    if (debugEnabled) Log.w(TAG, "{okReadNotesTask} Failed to parse response!");
                    return false;
                }

                int N = notes1.length();
                notes = new OkNote[N];
                long lastTime = 0;
                // lastTime tracks the largest timestamp; notes at 100, 300 and 200 give 300, which
                // is sent to sdk.resetNotes.
                for (int i = 0; i < N; i++) {
                    JSONObject future = notes1.optJSONObject(i);
                    // A missing array entry becomes an empty object, so the note keeps its
                    // defaults instead of throwing.
                    if (future == null) future = new JSONObject();

                    OkNote note = new OkNote();
                    note.message = future.optString("message", "");
                    note.uid = future.optString("uid", "");
                    note.image = future.optString("image", "");
                    note.payload = future.optString("payload", "");
                    long noteTime = future.optLong("timestamp", 0);
                    note.timestamp = noteTime;
                    notes[i] = note;
                    if (lastTime<noteTime) lastTime = noteTime;

                    // Request friend name by UID:
                    String fid = note.uid;
                    Map<String, String> extra = new HashMap<>();
                    extra.put("uids", fid);
                    extra.put("fields", "email,name,pic50x50,location");
                    extra.put("emptyPictures", "true");
                    // One users.getInfo request is made per note to resolve the sender's name,
                    // location and photo.
                    response = okSdk.request("users.getInfo", extra, OkRequestMode.DEFAULT);
                    JSONArray jUsers = null;
                    JSONObject jUser = null;
                    try {
                        jUsers = new JSONArray(response);
                    } catch (Exception ex) {
                        AppLog.logException(TAG, "{okReadNotesTask} Failed parse users info json!", ex);
                    }

                    if (jUsers!=null) {
                        try {
                            // An empty reply throws here and only this note stays without a name.
                            jUser = jUsers.getJSONObject(0);
                            // Collect data:
                            String location = "";
                            JSONObject loc = jUser.optJSONObject("location");
                            if (loc != null) {
                                String s1 = loc.optString("countryName", "").trim();
                                String s2 = loc.optString("city", "").trim();
                                if (s2.length() > 0) {
                                    if (s1.length() > 0) s1 += ", ";
                                    s1 += s2;
                                }
                                location = s1;
                            }
                            note.location = location;
                            note.name = jUser.optString("name", "").trim();
                            note.photo = jUser.optString("pic50x50", "").trim();
                        } catch (Exception ex) {
                            AppLog.logException(TAG, "{okGetFriendsTask} Failed parse user info json!", ex);
                        }
                    } // Else leave empty
                }

                // Acknowledge that notes are received:
                if (lastTime > 0) {
                    // Only sent when some note had a positive timestamp; an empty list sends no
                    // reset.
                    Map<String, String> extra = new HashMap<>();
                    extra.put("timestamp", Long.toString(lastTime));
                    response = okSdk.request("sdk.resetNotes", extra, EnumSet.of(OkRequestMode.SIGNED, OkRequestMode.SDK_SESSION));
                    if (debugEnabled) Log.i(TAG, "{okReadNotesTask} Reset notes response: " + response);
                }

            } catch (Exception ex) {
                AppLog.logException(TAG, "{okReadNotesTask} Failed prepare notes!", ex);
                return false;
            }
            return true;
        }
        @Override
        protected void onPreExecute() {
            // prepared is set only here, and the network check below can still clear it.
            if (snAccess == 2) {
                if (debugEnabled) Log.d(TAG, "{okReadNotesTask} Preparing task...");
                prepared = true;
            }
            if (!NetworkHelper.isNetworkAvailable(SocialNetworkActivity.this)) {
                if (debugEnabled) Log.d(TAG, "{okReadNotesTask} WARNING: No network connectoin!");
                prepared = false; // Task should not be started
            }
        }
        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);

            // Check for new messages with 1 minute delay; one read stays pending, none after destroy
            int DELAY = 60 * 1000;
            Message msg = new Message();
            msg.what = 204;
            // Removing any queued 204 first keeps at most one pending read, even when several
            // reads finish.
            handler.removeMessages(204);
            if (!isDestroyed()) handler.sendMessageDelayed(msg, DELAY);

            if (!res) return;
            if ((notes == null) || (notes.length == 0)) {
                if (debugEnabled) Log.i(TAG, "{okReadNotesTask} Notes list empty!");
                return;
            }

            // Show all notes sequentialy:
            int N = notes.length;
            if (debugEnabled) Log.i(TAG,"{okReadNotesTask} Notes count: "+N);
            // Clones go into okNotes, where showOkMessages marks them shown; a new read replaces
            // the whole list.
            okNotes = new OkNote[N];
            for (int i=0; i<N; i++) {
                okNotes[i] = notes[i].clone();
            }
            showOkMessages(0); // Show all not gone messages
        }
    }

    /**
     * Sends one OK note built from the task arguments uid, message and image, using the uid as
     * payload too; missing arguments become empty strings. The toast follows sdkSendNote's return
     * value, while the listener only logs.
     */
    protected final class OkNoteSendTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... p) {
            try {
                OKRestHelper sess = new OKRestHelper(okSdk);
                if (!sess.sdkInit(SocialNetworkActivity.this)) {
                    if (debugEnabled) Log.w(TAG, "{okSendNoteTask} no sdk token available!");
                    return false;
                }
                String friendId = p.length>0? p[0] : "";
                String message = p.length>1? p[1] : "";
                String img = p.length>2? p[2] : "";
                JSONObject note = new JSONObject();
                note.put("uid",friendId);
                note.put("image",img);
                note.put("message",message);
                note.put("payload",friendId);

                boolean success = sess.sdkSendNote(note, new OkListener() {
                    @Override
                    public void onError(String error) {
                        if (debugEnabled) Log.w(TAG,"{okSendNoteTask} Error sending message: " + error);
                    }
                    @Override
                    public void onSuccess(JSONObject info) {
                        String text = (info==null)? "" : info.toString();
                        if (debugEnabled) Log.i(TAG,"{okSendNoteTask} Message sent: " + text);
                    }
                });
                if (!success) {
                    return false;
                }

            } catch (Exception ex) {
                AppLog.logException(TAG,"{okSendNoteTask} Can't send message", ex);
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            if (debugEnabled) Log.i(TAG,"{okSendNoteTask} Sending message result: "+res);

            if (res) showLongToast(ResString.noteSent);
            else showLongToast(ResString.noteSendFailed);
        }
    }

    /**
     * Registers the SDK login with the game API. onPreExecute builds an ApiClient "snaccess"
     * request with action "access", carrying the user id, token, the network app id from snAppIds
     * and app and referrer details. doInBackground sends it, and onPostExecute takes the sig field
     * on success and finishes in continueSnAccess.
     */
    class SocialAuthTask extends AsyncTask<Void, Void, Boolean>
    {
        private ApiClient request;
        ProgressDialog waitDialogSocial;
        String signature;
        /**
         * True only when onPreExecute passed every check and built the request; doInBackground and
         * onPostExecute both read it.
         */
        boolean canRun = false;

        @Override
        protected Boolean doInBackground(final Void... args) {
            if (!canRun) {
                if (debugEnabled) Log.d(TAG,"{AsyncSocialAuth} Background process not allowed!");
                return false;
            }
            if (debugEnabled) Log.d(TAG,"{AsyncSocialAuth} OGAPI request...");
            // Runs on the background thread; the success and errorCode fields it leaves are read
            // in onPostExecute.
            request.sendRequest();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
        @Override
        protected void onCancelled(Boolean res) {authInProgress = false;
            if (waitDialogSocial!=null) {
                try {
                    waitDialogSocial.dismiss();
                } catch (Exception ex) {
                    AppLog.logException(TAG, "Can't dismiss {dialogRequestWait}", ex);
                }
                waitDialogSocial = null;
            }
            super.onCancelled();
        }
        @Override
        protected void onPostExecute(Boolean res) {
            if (debugEnabled) Log.d(TAG,"{AsyncSocialAuth} [onPostExecute]");
            // When canRun is false, snAccessFailed and the login state are left unchanged and
            // continueSnAccess is not called; only the flag and dialog are cleared below.
            if (!canRun) {
                // Request was not started: just remove dialog
            } else if (isFinishing()) {
                // Activity is finishing: just remove dialog
            } else if ((!request.success) || (request.errorCode != 0)) {
                // Both an API error code and an HTTP-level failure set snAccessFailed, so
                // continueSnAccess reloads the main URL instead of switching the network on.
                if (request.errorCode != 0) {
                    if (debugEnabled) Log.d(TAG, "OGAPI request failed! error_code=" + request.errorCode);
                    snAccessFailed = true;
                    continueSnAccess();
                    showLongToast(ResString.snAccessError);
                }
                else {
                    if (debugEnabled) Log.d(TAG, "OGAPI request failed on HTTP-level!");
                    snAccessFailed = true;
                    continueSnAccess();
                    showLongToast(ResString.snAccessError);
                }
            } else {
                // Continue app work:
                signature = request.getResponseString("sig");
                snSignature = signature;
                if (debugEnabled) Log.d(TAG, "Recievied signature=***");
                // snAccess is set before loadUserInfo so the name lookup takes the new network's
                // branch; continueSnAccess then persists it through switchOnSn.
                snAccess = pendingSnAccess;
                loadUserInfo();
                continueSnAccess(); // Saves params and switches SN
            }

            authInProgress = false;
            if (waitDialogSocial!=null) {
                try {
                    waitDialogSocial.dismiss();
                } catch (Exception ex) {
                    AppLog.logException(TAG, "Can't dismiss {dialogRequestWait}", ex);
                }
                waitDialogSocial = null;
            }
        }

        @Override
        protected void onPreExecute() {
            canRun = false;
            signature = "";
            // A second task that starts while one is running leaves canRun false and so sends
            // nothing.
            if (authInProgress) {
                if (debugEnabled) Log.i(TAG,"WARNING! {AsyncSocialAuth} task already running!");
                return;
            }
            authInProgress = true;
            String apiUrl = getString(ResString.apiUrl);
            // A missing apiUrl or missing settings leaves canRun false; onPostExecute then only
            // clears the flag set above.
            if (isEmptyString(apiUrl) || (settingsPrefs==null)) {
                if (debugEnabled) Log.i(TAG,"WARNING! Cant start {AsyncSocialAuth} task!");
                return;
            } else {
                String appVersion = versionName + "-" + versionCode;

                // Check internet connection before API request:
                if (!NetworkHelper.isNetworkAvailable(SocialNetworkActivity.this)) {
                    if (debugEnabled) Log.d(TAG, "{AsyncSocialAuth} - No network connectoin!");
                    return;
                }

                if (waitDialogSocial == null) {
                    waitDialogSocial = new ProgressDialog(SocialNetworkActivity.this);
                    waitDialogSocial.setMessage(getString(ResString.pleaseWait));
                    waitDialogSocial.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    waitDialogSocial.setCancelable(false);
                    waitDialogSocial.setCanceledOnTouchOutside(false);
                }
                if (waitDialogSocial!=null) {
                    waitDialogSocial.show();
                }

                // Prepare the SN access request with SN-params:
                request = new ApiClient(getApplicationContext());
                request.debug = debugEnabled;
                request.configure(apiUrl, "snaccess", snAuthKey);
                request.setAction("access");
                // SN params: user_id, token, sn_access
                request.addStringParam("user_id", userId);
                request.addStringParam("token", snToken);
                // The app field is the pending network's entry in snAppIds, for example the second
                // field for OK.
                request.addStringParam("app", getSnParamAt(getString(ResString.snAppIds), pendingSnAccess));
                request.addIntParam("sn_access", pendingSnAccess);

                request.addStringParam("package_name",packageName);
                request.addStringParam("version_code", String.valueOf(versionCode));
                request.addStringParam("version_name", versionName);
                request.addStringParam("version_extra", versionExtra);
                request.addStringParam("referrer_channel", referrerChannel);
                request.addStringParam("referrer_extra", referrerExtra);
                request.addStringParam("referrer_url", referrerUrl);
                request.addStringParam("os_type", "android");
                request.addStringParam("os_version", Build.VERSION.RELEASE);
                request.addStringParam("sdk", String.valueOf(Build.VERSION.SDK_INT));
                request.addStringParam("debug", debugEnabled ? "1" : "0");
                // Set before the background request so the browser shows a wait state until
                // continueSnAccess reloads or switches pages.
                setBrowserWaiting(true);
                canRun = true;
            }
        }
    }
}
