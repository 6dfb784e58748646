package app.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.debugid.AppLog;
import ui.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Each path that ends the screen calls finishWithResult before finish: 10000 consumed purchase,
 * 10001 back key or other-payments button, 10002 action URL, 10003 consume or notify error, 10004
 * product list error, 10005 billing setup error, 10006 support button, 10007 personal URL, and 0
 * from onStop when nothing else was set.
 */
public class PurchaseActivity extends Activity {

    // ======================================================================
    // =========================== CONSTANTS ================================
    // ======================================================================

    private static final String TAG = "WSK:PurchaseActivity";

    /**
     * Set twice in onCreate: first from AppLog.isDebugBuild, then overwritten by the intent's
     * "debug" extra, so the extra decides in the end; it gates Logcat output and, with
     * testEnabled, the added test SKU.
     */
    public boolean debugEnabled = false;

    /**
     * Stays -1 until finishWithResult runs; onStop reads any negative value as "no result yet" and
     * ends the activity with 0.
     */
    public int resultCode = -1;

    /**
     * Set in NotifyTask.onPreExecute and cleared in onPostExecute or onCancelled; startNotify
     * returns early while it is true, so only one notify/consume run is active at a time.
     */
    protected boolean notifyInProgress = false;    // Block duplicate notify attempts
    /**
     * Set false before each notify run and true by runNotify; onPostExecute consumes the purchase
     * only when it is true.
     */
    protected boolean notifyDone       = false;

    /**
     * Title of the item being consumed, looked up in items by startNotify; empty when the SKU is
     * not in the list.
     */
    protected String itemTitle         = "";   // Actual item title
    protected String extraData         = "";   // Extra data
    protected String guid              = "";   // Instance GUID
    /**
     * SKU of the last tapped list row, or "action"/"personal" for those rows.
     */
    private   String selectedSku       = "";

    // Action URIs
    protected String actionText        = "";
    /**
     * Shown as a long toast on every onStart when not empty.
     */
    protected String actionNotify      = "";
    /**
     * When not empty, tapping the action button or action row ends the screen with 10002; it also
     * makes the action button visible.
     */
    protected String actionUrl         = "";
    /**
     * Only the value "1" matters: it appends the gray "show" label to the action HTML.
     */
    protected String actionLast        = "";
    /**
     * Built in onStart and used as the title of the "action" row in icon mode.
     */
    protected String actionHtml        = "";

    // Personal info
    protected String personalUrl       = "";
    /**
     * Colored HTML for the "personal" row, built in onStart from personalText.
     */
    protected String personalText      = "";
    /**
     * Built in onStart from personalText and shown as the "personal" row title in icon mode.
     */
    protected String personalHtml      = "";

    // Accent color
    private String accentColor   = "";

    // Communication
    protected Bundle notifyBundle;
    /**
     * Starts empty and is put into the result intent under "extra" on a successful consume.
     */
    protected Bundle extraBundle;
    /**
     * Created in onCreate before the billing client, so every later finishWithResult and sendLog
     * has an intent to write into.
     */
    protected Intent resultIntent;

    /**
     * Turned off by default by onCreate unless the intent sets "log_enabled"; when off, log()
     * keeps no entries and sendLog adds no "log" extra.
     */
    public boolean logEnabled         = true;
    /**
     * True only when the "other_disabled" extra equals "1"; it picks the label of the
     * other-payments button.
     */
    public boolean otherPaymentsDisabled  = false;   // "Other payment methods" disabled
    /**
     * Adds "android.test.purchased" to the queried SKUs, but only when debugEnabled is also true.
     */
    public boolean testEnabled        = false;  // Enabling test items
    /**
     * True when the show_icons resource equals "1"; icon mode adds action/personal rows to the
     * list, hides the support row and draws icons and backgrounds per row.
     */
    public boolean iconMode           = false;  // Icons as buttons

    /**
     * Created lazily by log(); sendLog joins it with "|", so ["onPause", "onStop"] becomes
     * "onPause|onStop".
     */
    protected ArrayList<String> logEntries;

    /**
     * SKUs in the caller's order; the list rows follow this order, not the order the store
     * returns.
     */
    List<String> skuIds; // Ext. list of skuIds

    // For auto consume mode
    protected Purchase pendingPurchase;
    /**
     * Built by startNotify and kept open through the consume call; dismissProgress sets it back to
     * null so the next run builds a new one.
     */
    ProgressDialog progressDialog;

    // Icon resources
    public HashMap<String, Integer> iconResIds    = new HashMap<String, Integer>();
    /**
     * Maps a SKU to an icon name from the items_to_icons resource; SKUs not mapped fall back to
     * their 1-based row number as the icon name.
     */
    public HashMap<String, String>  iconNames     = new HashMap<String, String>();

    // Items ArrayList
    public ArrayList<ProductItem> items;  // ProductItem list
    /**
     * Kept for the click listener, which refreshes its drawable state when a row is picked.
     */
    private ListView itemList;

    // SkuDetails list
    protected List<SkuDetails> skuDetails;

    // Handler
    public Handler handler;

    // Translation strings
    public String labelNotifyFailed = "";
    /**
     * Subtitle of the personal row when personalUrl is empty; labelPersonalSet is used when a URL
     * is set.
     */
    public String labelPersonal     = "";
    public String labelPersonalSet  = "";
    public String labelNoNetwork    = "";
    public String labelSetupError   = "";
    public String labelItemsError   = "";
    public String labelEmptySku     = "";
    public String labelConsuming    = "";
    public String labelConsumeError = "";
    public String labelPendingTitle = "";
    public String labelPendingText  = "";

    // Selected position
    private int selectedPosition = -1;

    // Billing Client
    private BillingClient billingClient = null;
    /**
     * One listener is kept so reconnect attempts from handler message 2 can pass the same instance
     * to startConnection.
     */
    private BillingClientStateListener billingListener = null;
    /**
     * Counts reconnect attempts over the activity's life, since nothing resets it; past 20 the
     * screen ends with 10005.
     */
    private int reconnectAttempts   = 0;
    /**
     * Values set here: 1 in onStart, 2 while the product query runs, 0 after it, 5 in onDestroy; 5
     * stops handler messages and the product query callback.
     */
    private int billingState        = 0;  // 0=idle, 1=start, 2=query...
    /**
     * Holds the most recent PURCHASED item found by handlePurchases until startNotify runs;
     * startNotify clears it.
     */
    protected Purchase consumedPurchase = null;

    // ======================================================================
    // =========================== FUNCTIONS ================================
    // ======================================================================

    // Unscrambling
    public static String unscrambleString (String scrambledStr) {
        // At position sp it drops the character there plus the next (code % 4 + 1) characters,
        // then moves sp ahead by (code % 3 + 1) in the shortened string; for "ABCDEFGHIJKL", 'A'
        // (65) drops "ABC" and moves to index 3, where 'G' (71) drops "GHIJK", giving "DEFL".
        String unscrambledStr = scrambledStr;
        int    sp = 0;
        int    skip1;
        int    skip2;
        while (sp < unscrambledStr.length()) {
            skip1 = (int) unscrambledStr.charAt(sp) % 4 + 1;
            skip2 = (int) unscrambledStr.charAt(sp) % 3 + 1;
            unscrambledStr = unscrambledStr.substring(0, sp) + unscrambledStr.substring(sp + skip1 + 1);
            sp += skip2;
        }
        return unscrambledStr;
    }

    // Returns true if connected to network
    protected static boolean isNetworkAvailable(Context ctx) {
        // Reports only whether the system has an active network, not whether it can reach the
        // store.
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connMgr.getActiveNetworkInfo() != null);
    }

    // Process handler message
    private void processHandlerMessage(Message msg) {
        // Messages: 1 starts the product query, 2 retries the billing connection, 3 finishes the
        // activity (with arg1 1 it first sets 10005 and shows the setup error).
        log("{processHandlerMessage} msg=" + msg.what);

        // Important check: Don't call anything if "Destroy" is in progress! Message 3 still comes
        // through without a billing client: it is how a client that could not be built ends.
        if (billingState == 5 || (billingClient == null && msg.what != 3) || isFinishing()) {
            log("{processHandlerMessage} Ignoring messages in destruction fase!");
            return;
        }

        // If needed, try to call finish()
        if (msg.what == 3) {
            log("{processHandlerMessage} Finish activity...");
            // Without arg1 1 no result is set here; finish then leads to onStop, which sets 0
            // because resultCode is still -1.
            if (msg.arg1 == 1) {
                showToast(labelSetupError);
                finishWithResult(10005);
            }
            finish();
            return;
        }

        // If service not connected, try reconnect
        if (msg.what == 2) {

            // Increase reconnect attempts counter
            reconnectAttempts++;

            // Try to reconnect
            log("{processHandlerMessage} Reconnecting billing client... ["+reconnectAttempts+"]");

            // Give up after 20 failed attempts
            if (reconnectAttempts > 20) {
                log("Error with connection!");  // Service not available
                showToast(labelSetupError);
                finishWithResult(10005);
                finish();
                return;
            }

            // Check connection state
            if (billingClient != null && !billingClient.isReady()) {
                billingClient.startConnection(billingListener);
            }

            return;
        }

        // Start items check
        if (msg.what == 1) {
            log("{processHandlerMessage} Start check message");

            // Check billing client state
            if (!billingClient.isReady()) {
                // There is no cap on these retries: message 1 reposts itself every 500 ms until
                // the client is ready or the activity is finishing or destroyed.
                log("{processHandlerMessage} Start check message again...");
                // Try again in 500ms
                handler.sendEmptyMessageDelayed(1, 500);
                return;
            }

            // Try to get the skuDetails
            try {
                // Call query inventory routine...
                queryInventory();
            } catch (Exception e) {
                // Any exception from building or sending the query ends the screen with 10004.
                AppLog.logException(TAG, "Can't prepare items list!", e);
                log("Error preparing items list!");
                showToast(labelItemsError);
                finishWithResult(10004);
                finish();
            }

            return;
        }

    }

    // Shows a long toast
    protected void showToast(String text) {
        showToastWithDuration(text, Toast.LENGTH_LONG);
    }

    // Shows a toast with defined duration
    protected void showToastWithDuration(String t, int duration) {
        // A null text shows nothing, so a missing label never produces an empty toast.
        if (t != null) {
            if (debugEnabled) Log.i(TAG, "{toast} > "+ t);
            Toast.makeText(this, t, duration).show();
        }
    }

    // Process action button press
    public void ClickActionButton(View view) {
        // Also reached from the item click listener with a null view for the "action" row; it only
        // acts when actionUrl is set.
        log("Action button click");
        if (debugEnabled) Log.i(TAG, "Action button click");
        if (!actionUrl.equals("")) {
            finishWithResult(10002);
            finish();
        }
    }

    // Loads all string constants
    public void loadStrings() {
        // Called in onCreate and again in each onStart, so labels follow the current resources
        // after a restart.
        labelNotifyFailed = getString(R.string.label_notify_failed);
        labelPersonal     = getString(R.string.label_personal);
        labelPersonalSet  = getString(R.string.label_personal_set);
        labelNoNetwork    = getString(R.string.label_no_network);
        labelSetupError   = getString(R.string.label_setup_error);
        labelItemsError   = getString(R.string.label_items_error);
        labelEmptySku     = getString(R.string.label_empty_items);
        labelConsuming    = getString(R.string.label_consuming);
        labelConsumeError = getString(R.string.label_consume_error);
        labelPendingTitle = getString(R.string.label_pending_title);
        labelPendingText  = getString(R.string.label_pending_text);

    }

    // Add obfuscatedProfileID & obfuscatedAccountID if
    // not present in this Purchase object...
    public String updatePurchaseJson(Purchase p) {
        // consumePurchase only calls this with a non-null purchase; the "{}" answer keeps the
        // result JSON valid otherwise.
        if (p == null) {
            return "{}";
        }

        // Non-test purchases are returned as the store's original JSON unchanged.
        String purchaseJSON = p.getOriginalJson();

        // Check if product is a test purchase item
        if (p.getSku().contains("android.test.")) {
            log("{updatedPurchaseJSON} Updating purchase JSON for test item!");
            try {
                JSONObject jsonObject = new JSONObject(purchaseJSON);
                if (jsonObject.isNull("obfuscatedAccountId")) {
                    jsonObject.put("obfuscatedAccountId", obfuscatedAccountId);
                }
                if (jsonObject.isNull("obfuscatedProfileId")) {
                    jsonObject.put("obfuscatedProfileId", obfuscatedProfileId);
                }
                purchaseJSON = jsonObject.toString();
            } catch (Exception e) {
                // On a parse error the original JSON is returned as read.
                AppLog.logException(TAG, "Can't update purchase JSON!", e);
            }
        }

        return purchaseJSON;
    }

    // Process action button press
    public void onPersonalActionClick() {
        // Also reached from the "personal" list row in icon mode.
        log("Personal action button click");
        if (debugEnabled) Log.i(TAG, "Personal action button click");

        // Start url activity
        if (!personalUrl.equals("")) {
            finishWithResult(10007);
            finish();
            return;
        }

        // Nothing to do
        showToastResource(R.string.label_URL_empty);
    }

    // Hides/disposes progress dialog
    protected void dismissProgress() {

        // Nothing to dismiss
        if (progressDialog == null) {
            return;
        }

        // Hide & dismiss
        try {
            // hide runs only while showing; dismiss is then always tried, and any exception (for
            // example when the window is gone) is logged rather than thrown.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.hide();
            }
            progressDialog.dismiss();
        } catch (Exception e) {
            if (debugEnabled) Log.d(TAG, "***** EXCEPTION: "+ e.getMessage());
            log("Exception: " + e.getMessage());
        }

        // Set progressDialog to null
        progressDialog = null;
    }

    // Send log to result intent
    public void sendLog() {
        // Writes the "log" extra only when logging is on and at least one entry exists.
        String logData;

        // Log disabled?
        if (!logEnabled) {
            return;
        }

        // Send log to activity caller
        if (debugEnabled) Log.i(TAG,"Preparing purchase log...");
        if (logEntries == null) {return;}
        logData = TextUtils.join("|", logEntries);
        if (debugEnabled) Log.i(TAG,"Log data: " + logData);

        // Update resultIntent
        resultIntent.putExtra("log", logData);
    }

    // Debug log method
    public void log(String msg) {
        // The list is created even when logging is off, so sendLog never sees null after any log
        // call.
        if (logEntries == null) {
            logEntries = new ArrayList<String>();
        }

        // Null and empty messages are dropped before Logcat and the list.
        if (msg == null) {return;}
        if (msg.equals("")) {return;}

        if (debugEnabled) Log.i(TAG,"*** LOG: "+ msg);

        if (logEnabled) {
            logEntries.add(msg);
        }
    }

    // Sets the given result code and result intent
    public void finishWithResult(int result) {

        // Write log
        if (debugEnabled) Log.i(TAG,"Final result: "+ result);
        // resultCode is set first, so onStop sees a result and does not overwrite it with 0.
        resultCode = result;
        log("Final result: "+ result);

        // Send log to result intent
        sendLog();

        // Set new result
        setResult(result, resultIntent);
    }

    // ======================================================================
    // =========================== OVERRIDES ================================
    // ======================================================================

    // Back key override
    @Override
    public void onBackPressed() {
        // The back key ends the screen with 10001, the same code as the other-payments button.
        if (debugEnabled) Log.i(TAG, "Back key pressed");
        log("Back key pressed");
        finishWithResult(10001);
        finish();
    }

    // Orientation change override
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs; no state is rebuilt here, and the list adapter reads the orientation anew on
        // each getView.
        log("{onConfigurationChanged} @ {PurchaseActivity}");
    }

    // OnCreate
    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in order: the intent is read, the list and click listener are set
        // up, the Handler is created, and only then is the BillingClient built, since its
        // callbacks post to the Handler.
        super.onCreate(savedInstanceState);

        // Initialize AppLog
        AppLog.init(this.getApplicationContext());
        debugEnabled = AppLog.isDebugBuild();

        // Log activity create
        if (debugEnabled) Log.i(TAG, "{onCreate}");

        // Set layout
        setContentView(R.layout.activity_purchase);

        // This field is used by ItemAdapter to color the "+" part of titles; onStart uses its own
        // local color from the theme instead.
        accentColor = getString(R.string.accent_color);

        // Get calling intent
        Intent i = getIntent();

        // Get debug mode status
        debugEnabled = i.getBooleanExtra("debug", false);
        if (debugEnabled) Log.d(TAG, "Creating PurchaseActivity");

        // Log enabled?
        logEnabled = i.getBooleanExtra("log_enabled", false);

        // Test items enabled?
        testEnabled = i.getBooleanExtra("test_enabled", false);

        // Icon mode
        iconMode = getString(R.string.show_icons).equals("1");

        // Parse ITEMS_TO_ICONS [item1:CWCH;item2:AAPP;item3:AMZN]
        String itemsToIcons = getString(R.string.items_to_icons);
        // Parses "sku:ICON" pairs separated by ";"; "item1:CWCH;item2:AAPP" maps item1 to CWCH and
        // item2 to AAPP, and any part without exactly one ":" is skipped.
        String[] aItemNames = itemsToIcons.split(";");
        for (String itemName : aItemNames) {

            // Parse itemName, split on ":"
            String[] aIconConfig = itemName.split(":");
            if (aIconConfig.length != 2) {continue;}

            // Item SKU and icon name
            String sSku = aIconConfig[0];
            String sIcon = aIconConfig[1];
            iconNames.put(sSku, sIcon);
            if (debugEnabled) {
                Log.i(TAG, "Item to icon: "+ sSku +" => "+ sIcon);
            }

        }

        // Copy string resources
        loadStrings();

        // Create new extraBundle
        extraBundle = new Bundle();

        // Get notifyBundle
        notifyBundle = i.getBundleExtra("notify");
        // A missing "notify" bundle is only logged; nothing else reads it.
        if (notifyBundle == null) {
            log("notifyBundle is empty!");
        }

        // Get the "title" parameter...
        TextView labelTitle = findViewById(R.id.textTitle);
        String sTitle = i.getStringExtra("title");
        if (labelTitle != null) {
            // The title is replaced only when the extra is not empty, so the layout's own text
            // stays otherwise.
            if (!sTitle.equals("")) {
                labelTitle.setText(sTitle);
            }
        }

        // Prepare icons in classic (non-icon) mode
        if (!iconMode) {

            // Get app name and icon resource
            TextView labelAppName = findViewById(R.id.textAppName);
            String appName = i.getStringExtra("app_name");

            // Replace app name and icon
            if (labelAppName != null) {
                // The app name sets both the label and the activity title; the icon is set only
                // for a non-zero resource ID.
                if (!appName.equals("")) {
                    labelAppName.setText(appName);
                }
            }

            // Set activity title
            if (!appName.equals("")) {
                this.setTitle(appName);
            }

            // Get app icon and show it on imageIcon
            ImageView imageIcon = findViewById(R.id.imageIcon);
            int appIcon = i.getIntExtra("icon", 0);
            if (imageIcon != null) {
                if (appIcon != 0) {
                    imageIcon.setImageResource(appIcon);
                }
            }
        }

        // Get the "items" parameter...
        skuIds = new ArrayList<String>();
        // Items arrive as one string split on ";", so "a;b;c" queries a, b and c in that order
        // after any test SKU.
        String sItems = i.getStringExtra("items");
        if (debugEnabled) Log.d(TAG, "Items: " + sItems);
        log("items=" + sItems);

        // Add test item?
        if (debugEnabled && testEnabled) {
            // The test SKU goes first, so it appears above the caller's items.
            if (debugEnabled) Log.d(TAG, "Test item added: android.test.purchased");
            skuIds.add("android.test.purchased");
        }

        // Split and add all items
        final String[] arSkuIds = sItems.split(";");
        // Each split part is added as is, including empty parts from a doubled ";".
        for (String sku : arSkuIds) {
            if (debugEnabled) Log.d(TAG, "Adding item: " + sku);
            skuIds.add(sku);
        }

        // Get extraData
        extraData = i.getStringExtra("extra");  // String to be sent with user purchase
        // Each optional extra is read and turned from null into "", so later equals("") checks
        // never see null.
        extraData = (extraData != null ? extraData : "");
        log("extra=" + extraData);

        // Get instance GUID
        guid = i.getStringExtra("guid");
        guid = (guid != null ? guid : "");
        log("guid=" + guid);

        // Get action text & URL
        actionText   = i.getStringExtra("action_text");
        actionText   = (actionText != null ? actionText : "");
        actionNotify = i.getStringExtra("action_notify");
        actionNotify = (actionNotify != null ? actionNotify : "");
        actionUrl    = i.getStringExtra("action_url");
        actionUrl    = (actionUrl != null ? actionUrl : "");
        actionLast   = i.getStringExtra("action_last");
        actionLast   = (actionLast != null ? actionLast : "");
        // Entries like "action=1" only record in the log that the option was given.
        if (!actionText.equals("")) {
            log("action=1");
        }

        // Get personal text/url
        personalUrl = i.getStringExtra("personal_url");
        personalUrl = (personalUrl != null ? personalUrl : "");
        personalText = i.getStringExtra("personal_text");
        personalText = (personalText != null ? personalText : "");
        if (!personalText.equals("")) {
            log("personal=1");
        }

        // Get "other payment methods" state
        String other_disabled = i.getStringExtra("other_disabled");
        other_disabled = (other_disabled != null ? other_disabled : "");
        // Only the exact value "1" disables other payments; any other value, or none, leaves them
        // enabled.
        otherPaymentsDisabled = other_disabled.equals("1");
        if (debugEnabled) Log.d(TAG, "Other methods disabled: " + otherPaymentsDisabled);

        // Get the button
        Button buttonOtherPayments = findViewById(R.id.buttonOtherPayments);
        if (buttonOtherPayments != null) {
            // The label says either "back to store payment" or "back to store" depending on
            // otherPaymentsDisabled.
            buttonOtherPayments.setText(!otherPaymentsDisabled ? R.string.label_back_to_store_payment : R.string.label_back_to_store);
        }

        // Show/hide debug button
        Button buttonDebug = findViewById(R.id.buttonDebug);
        if (buttonDebug != null) {
            // The debug button is shown only when the show_debug_menu resource equals "1".
            buttonDebug.setVisibility(getString(R.string.show_debug_menu).equals("1") ? View.VISIBLE : View.GONE);
        }

        // Preparation for icon mode
        if (iconMode) {

            // Disable divider (in iconMode only)
            ListView listview = findViewById(R.id.itemList);
            // Icon mode removes list dividers because each row draws its own background.
            if (listview != null) {
                listview.setDividerHeight(0);
            }

            // Hide additional rows
            TableRow rowSupport = findViewById(R.id.rowSupport);
            if (rowSupport != null) {
                rowSupport.setVisibility(View.GONE);
            }

            // Get the "icons" parameter...
            String sIcons = i.getStringExtra("icons");
            sIcons = (sIcons != null ? sIcons : "");

            // Icons come as "name:resource" pairs separated by "|", for example "CWCH:2147483647";
            // parts without exactly one ":" are skipped.
            String[] arIcons = sIcons.split("\\|");
            for (String sIcon : arIcons) {
                if (debugEnabled) Log.d(TAG, "Parsing icon: " + sIcon);

                // sIcon = icon_name:icon_resource ("CWCH:2147483647")
                String[] arIcon = sIcon.split(":");
                if ((arIcon == null) || (arIcon.length != 2)) {continue;}

                // Get name/resource
                String name = arIcon[0];
                String resS = arIcon[1];

                // A resource that does not parse stays 0 and is still stored; getView sets no
                // image for 0.
                int iRes = 0;
                try {
                    iRes = Integer.parseInt(resS);
                } catch (Exception e) {
                    AppLog.logException(TAG, "Can't parse {iconResourceData} value!", e);
                }

                iconResIds.put(name, iRes);

            }

        }

        // Result intent
        resultIntent = new Intent();

        // Creating items array
        items = new ArrayList<ProductItem>();

        // Get item list
        ListView itemList = findViewById(R.id.itemList);
        // The local variable shadows the field; the listener below uses this local, while the
        // field keeps the same view for other code.
        this.itemList = itemList;

        // Set array adapter
        itemList.setAdapter(new ItemAdapter());

        // Item click listener
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes items directly, so icon-mode action and personal rows, which come
            // first, take the first positions.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                log("item_click_position="+ position);
                selectedPosition = position;
                itemList.refreshDrawableState();

                // Log selected position
                if (debugEnabled) Log.d(TAG, "Selected list position: "+ position);

                // A row with an empty ID is ignored; "action" and "personal" are handled before
                // any network or billing check.
                if (items == null) {return;}
                ProductItem ii = items.get(position);
                if (ii == null) {return;}

                // Log selected item id
                if (debugEnabled) Log.d(TAG, "Selected item id: "+ ii.id);

                // No item id?
                if (ii.id.equals("")) {return;}

                // Get selected iItem ID
                selectedSku = ii.id;

                // Item ID is "action"?
                if (selectedSku.equals("action")) {
                    if (debugEnabled) Log.w(TAG, "Action item clicked!");
                    ClickActionButton(null);
                    return;
                }

                // Item ID is "personal"?
                if (selectedSku.equals("personal")) {
                    if (debugEnabled) Log.w(TAG, "Personal action item clicked!");
                    onPersonalActionClick();
                    return;
                }

                // Check network connection
                if (!isNetworkAvailable(getApplicationContext())) {
                    if (debugEnabled) Log.w(TAG, "**** No network connection!");
                    showToast(labelNoNetwork);
                    log("No network connection!");
                    return;
                }

                // Check billing client state
                if (billingClient == null || !billingClient.isReady()) {
                    log("Error: {billingClient} not ready!");
                    showToastResource(R.string.label_setup_error);
                    return;
                }

                // Get SKU item
                SkuDetails skuDetails = findSkuDetails(selectedSku, PurchaseActivity.this.skuDetails);
                // A SKU the store did not return cannot be bought; the screen stays open with a
                // payment error toast.
                if (skuDetails == null) {
                    showToastResource(R.string.label_payment_error);
                    log("Error in purchase process! skuDetails == null");
                    return;
                }

                // LAUNCH PURCHASE PROCESS
                obfuscatedAccountId = encodeBase64(guid);
                // Both IDs are stored in fields, so updatePurchaseJson can later add them to a
                // test purchase's JSON; "abc" would be sent as "YWJj".
                obfuscatedProfileId = encodeBase64(extraData);
                log("Launch purchase flow for: "
                        + selectedSku + " extra: " + extraData);
                // The result of the flow comes back through onPurchasesUpdated, not through this
                // call.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(obfuscatedAccountId)
                        .setObfuscatedProfileId(obfuscatedProfileId)
                        .build();

                // Launch the billing flow
                int responseCode = billingClient.launchBillingFlow(PurchaseActivity.this, billingFlowParams).getResponseCode();
                // Only a failed launch is handled here: the user sees a payment error and the
                // screen stays open.
                if (responseCode != BillingResponseCode.OK) {
                    showToastResource(R.string.label_payment_error);
                    log("Error in purchase process! Code: " + responseCode);
                }

            }
        });

        // Show loading spinner, hide main inventory list
        setLoadingVisible(true);

        // Handler initialization
        handler = new Handler()
        {
            // Every message goes to processHandlerMessage on the main thread, so billing callbacks
            // that post here do their work there.
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                processHandlerMessage(msg);
            }
        };

        // Initialize PurchasesUpdatedListener
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

            // On purchase update...
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // A successful update with purchases goes to handlePurchases; a cancel and any
                // other code only show a toast and keep the screen open.
                int responseCode = billingResult.getResponseCode();

                // Purchased item
                if (responseCode == BillingResponseCode.OK && purchases != null) {
                    log("{purchasesUpdatedListener} Handling purchases: " + purchases.size());
                    handlePurchases(purchases);
                }

                // User canceled purchase
                else if (responseCode == BillingResponseCode.USER_CANCELED) {
                    showToastResource(R.string.label_payment_canceled);
                    log("Purchase canceled by user!");
                } else {
                    showToastResource(R.string.label_payment_error);
                    log("Error in purchase process! Code: " + responseCode);
                }
            }
        };

        // Prepare purchase by token hash map
        purchasesByToken = new HashMap<>();

        // Create BillingClient
        try {
            // Initialize billingListener connection listener
            billingListener = new BillingClientStateListener() {

                // Called when the connection is lost
                @Override
                public void onBillingServiceDisconnected() {
                    // Retries through handler message 2 after 500 ms, which counts toward the
                    // 20-attempt limit.
                    log("{onBillingServiceDisconnected}");
                    // Attempt to reconnect
                    handler.sendEmptyMessageDelayed(2, 500);
                }

                // Called when setup is done
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    // Get setup result code
                    int responseCode = billingResult.getResponseCode();

                    // Setup done?
                    if (responseCode == BillingResponseCode.OK) {
                        // Nothing starts here: the product query begins when handler message 1,
                        // posted by onStart, finds the client ready.
                        log("{onBillingSetupFinished} Billing client is ready!");

                    } else {

                        // Setup error: reconnect
                        log("{onBillingSetupFinished} Error in setup process: (" + responseCode + ") " + billingResult.getDebugMessage());
                        // Setup errors are treated like a lost connection and retried the same
                        // way.
                        handler.sendEmptyMessageDelayed(2, 500);
                    }

                }
            };

            // Create BillingClient
            billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

            // Connect to billing client
            billingClient.startConnection(billingListener);

        } catch (Exception e) {
            // A failed build leaves billingClient null, so the finish request must use message 3,
            // the one message that still passes without a client.
            AppLog.logException(TAG, "Can't prepare billingClient!", e);
            log("Error preparing billingClient!");
            // Ending activity, return error...
            Message msg = Message.obtain();
            // arg1 1 makes message 3 set 10005 and show the setup error before finishing.
            msg.what = 3;
            msg.arg1 = 1;
            handler.sendMessageDelayed(msg, 100);
        }

    }

    // OnDestroy - disconnect billing client
    @Override
    public void onDestroy() {
        // Ending the connection here, after super.onDestroy, runs once per activity instance.
        super.onDestroy();

        // Log
        log("onDestroy");

        // Check billingClient (is it running?)
        if (billingClient != null) {

            // Disconnect if necessary
            log("{billingClient.endConnection()}");
            try {
                // billingState is set to 5 before endConnection, so handler messages and query
                // callbacks that arrive later stop at their state checks.
                billingState = 5;
                billingClient.endConnection();
                billingClient = null;
            } catch (Exception e) {
                AppLog.logException(TAG, "Can't end connection on Destroy!", e);
            }
        }

    }

    // On "Other payments" button click...
    public void onOtherPaymentsButtonClick(View v) {
        // Ends with 10001, the same code as the back key.
        log("OtherPaymentsButtonClick");
        finishWithResult(10001);
        finish();
    }

    // On pause
    @Override
    protected void onPause() {
        super.onPause();

        log("onPause");

    }

    // On restart
    @Override
    protected void onRestart() {
        super.onRestart();

        log("onRestart");

    }

    // On resume
    @Override
    protected void onResume() {
        super.onResume();

        log("onResume");

    }

    // OnStart - start item query, prepare action and personal labels
    @Override
    protected void onStart() {
        // Each start, including after onRestart, queues a new product query 500 ms later, so the
        // list is rebuilt each time.
        super.onStart();

        if (debugEnabled) Log.i(TAG, "{onStart}");

        // Send message to request purchased item list...
        log("Sending message: MSG_START:1");
        // State 1 marks that a query is scheduled; queryInventory moves it to 2.
        billingState = 1;
        handler.sendEmptyMessageDelayed(1, 500);

        // Load all resource strings again
        loadStrings();

        // Action notify...
        if (!actionNotify.equals("")) {
            // The notify text is shown again on every start while it is set.
            showToastWithDuration(actionNotify, Toast.LENGTH_LONG);
            log("Action notify");
        }

        // Personal action exists?
        if (!personalText.equals("")) {
            // Masking to 24 bits drops alpha, so a theme color of 0xFF3F51B5 becomes "#3f51b5".
            String accentColor = String.format("#%06x", ThemeColors.getColor(this, R.color.accent) & 0xffffff);
            String personalStr = getString(R.string.label_personal_action);
            personalStr = "<font color=\""+ getString(R.string.color_label) +"\"><b>"+ personalStr +"</b></font> ";
            personalStr += "<font color=\""+ accentColor +"\">"+ personalText +"</font>";

            if (debugEnabled) Log.d(TAG, "Personal action HTML: " + personalStr);
            // personalHtml is used only by the icon-mode list row.
            personalHtml = personalStr;
        }

        // Action exists?
        if (!actionText.equals("")) {
            // Same 24-bit masking as above, giving a "#rrggbb" string for the font tag.
            String accentColor = String.format("#%06x", ThemeColors.getColor(this, R.color.accent) & 0x00ffffff);
            String actionStr = getString(R.string.label_action);
            String showStr   = getString(R.string.label_show);
            String textColor = getString(R.string.color_label);
            String grayColor = getString(R.string.color_show_label);
            actionStr = "<font color=\""+ textColor +"\"><b>"+ actionStr +"</b></font> ";
            actionStr += "<font color=\""+ accentColor +"\">"+ actionText +"</font>";
            // Only "1" adds the gray "show" text after the action text.
            if (actionLast.equals("1")) {
                actionStr += " <font color=\""+ grayColor +"\">"+ showStr +"</font>";
            }

            // Save action HTML string
            if (debugEnabled) Log.d(TAG, "Action HTML: " + actionStr);
            // In icon mode this HTML becomes the title of the "action" list row; in classic mode
            // it fills the action table row below.
            actionHtml = actionStr;

            // Update rowAction, if available
            if (!iconMode) {
                // Classic mode shows the action row, and the action button inside it only when
                // actionUrl is set.
                TableRow rowAction = findViewById(R.id.rowAction);
                if (rowAction != null) {
                    TextView labelAction = findViewById(R.id.labelAction);
                    if (labelAction != null) {
                        labelAction.setText(Html.fromHtml(actionStr));
                    }
                    rowAction.setVisibility(View.VISIBLE);
                    ImageButton b = findViewById(R.id.buttonAction);
                    if (b != null) {
                        b.setVisibility(!actionUrl.equals("") ? View.VISIBLE : View.GONE);
                    }
                }
                // The affiliate row is shown together with the action row in classic mode.
                TableRow rowAff = findViewById(R.id.rowAffiliate);
                if (rowAff != null) {
                    rowAff.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    // OnStop - dismiss progress box (if available)
    @Override
    protected void onStop() {
        // Any open progress dialog is closed on stop so it does not outlive the visible window.
        super.onStop();

        // Log
        log("onStop");

        // Hide progress dialog
        dismissProgress();

        // Rescue mode? (result is not set)
        if (resultCode < 0) {
            // With no result set yet, stopping ends the screen with 0, which also covers finish
            // calls that set no code.
            finishWithResult(0);
            finish();
        }

    }

    // On "Help & feedback" button click...
    public void onSupportButtonClick(View v) {
        log("SupportButtonClick");
        finishWithResult(10006);
        finish();
    }

    // Consumes given purchase, sets the activity result and finishes
    void consumePurchase(final Purchase purchase) {
        // Assumes a non-null purchase and a connected client; NotifyTask checks both before
        // calling it.
        log("{consumePurchase} purchase="+ purchase);

        // Prepare consume params
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // The callback sets the result and always finishes the activity, on success and on error
        // alike.
        ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The token handed back by the callback is the key used to find the purchase again
                // in purchasesByToken.
                log("{onConsumeResponse} Purchase token: "+ purchaseToken);
                int responseCode = billingResult.getResponseCode();
                // On success the extras are "item" (store JSON for the SKU or "{}"), "purchase"
                // (purchase JSON or "{}"), "signature" (or "?") and "extra" (the bundle).
                if (responseCode == BillingResponseCode.OK) {

                    // Action depends on saved params
                    log("{onConsumeResponse} Success!");

                    // Get purchased item
                    Purchase purchase = purchasesByToken.get(purchaseToken);

                    // Get info of selected item
                    SkuDetails skuDetails = findSkuDetails(purchase != null ? purchase.getSku() : "unknown", PurchaseActivity.this.skuDetails);

                    // Get item JSON ("{}" for an owned purchase that is not in the list)
                    String itemJSON = (skuDetails != null ? skuDetails.getOriginalJson() : "{}");
                    // A purchase missing from purchasesByToken gives a null purchase, so the
                    // lookup uses "unknown" and the item JSON becomes "{}".
                    log("{onConsumeResponse} skuDetails: "+itemJSON);

                    // Prepare result intent
                    resultIntent.putExtra("item", itemJSON);
                    resultIntent.putExtra("purchase", (purchase != null ? updatePurchaseJson(purchase) : "{}"));
                    // "?" marks that the purchase was not found for this token.
                    resultIntent.putExtra("signature", (purchase != null ? purchase.getSignature() : "?"));

                    // Add extras...
                    resultIntent.putExtra("extra", extraBundle);

                    // Set new result code
                    finishWithResult(10000);

                } else {
                    // Handle error
                    log("{onConsumeResponse} Error: ("+ responseCode +") "
                            + billingResult.getDebugMessage());
                    // A failed consume ends the screen with 10003 after the consume-error toast.
                    log("Purchase not consumed!");
                    showToast(labelConsumeError);
                    finishWithResult(10003);
                }

                // End consumption flow
                if (debugEnabled) Log.d(TAG, "End consumption flow.");
                // The dialog that startNotify opened and NotifyTask left visible is closed here at
                // the end of the consume flow.
                dismissProgress();
                finish();
            }
        };

        // Consume product
        billingClient.consumeAsync(consumeParams, onConsumeListener);

    }

    // Encodes input string to Base64
    public String encodeBase64(String input) {
        // On any encoding error the result stays "", so callers always get a non-null string.
        String output = "";

        // Null input is treated as "", which encodes to "".
        if (input == null) {
            input = "";
        }

        try {
            // NO_WRAP keeps the output on one line, and the bytes come from the platform default
            // charset.
            output = Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            AppLog.logException(TAG, "Can't encode to Base64! ("+ input +")", e);
        }

        return output;
    }

    // ======================================================================
    // ============================ IN-APP API ==============================
    // ======================================================================

    protected HashMap<String, Purchase> purchasesByToken = null;

    // Obfuscated account and profile ID
    String obfuscatedAccountId = "";
    /**
     * Both IDs are set when the billing flow starts and read by updatePurchaseJson; they stay ""
     * until then.
     */
    String obfuscatedProfileId = "";

    // Find SkuDetails for given item
    public SkuDetails findSkuDetails(String selectedSku, List<SkuDetails> skuDetails) {

        // Warning
        if ((skuDetails == null) || (selectedSku == null)) {return null;}

        // Search for specified SKU
        for (int i = 0; i < skuDetails.size(); i++) {
            // Linear search with an exact, case-sensitive match; the first match wins and null
            // means the SKU was not returned or an argument was null.
            if (skuDetails.get(i).getSku().equals(selectedSku)) {
                return skuDetails.get(i);
            }
        }

        // Nothing here
        return null;
    }

    // Handles purchases list: stores purchases by token, starts
    // consumption of purchased items and notifies about pending ones
    public void handlePurchases(List<Purchase> purchases) {

        // Purchases list
        if (purchases == null || purchases.size() <= 0) {log("{handlePurchasesList} No purchases provided");return;}
        // Called for new purchases from onPurchasesUpdated and for already owned purchases after
        // the product query.
        log("{handlePurchasesList} Purchases list count: "+ purchases.size());

        // Collects one "* title" line per pending purchase for the dialog below.
        String pendingItemList = "";
        // Cleared so a purchase from an earlier call is not consumed again.
        consumedPurchase = null;

        // Check item state
        for (int i = 0; i < purchases.size(); i++) {

            // Get current purchase
            Purchase purchase = purchases.get(i);

            // Save purchase by token
            String purchaseToken = purchase.getPurchaseToken();
            // An empty token falls back to the SKU as the key, so the consume callback, which
            // looks up by token, will not find that purchase.
            if (purchaseToken == null || purchaseToken.length() == 0) {
                purchaseToken = purchase.getSku();
            }
            // Storing each purchase here lets the consume callback turn its token back into a
            // purchase.
            purchasesByToken.put(purchaseToken, purchase);

            log("{handlePurchasesList} purchase: "+ purchase);
            log("{handlePurchasesList} getSku: "+ purchase.getSku());
            log("{handlePurchasesList} getObfuscatedAccountId()="+ purchase.getAccountIdentifiers().getObfuscatedAccountId());
            log("{handlePurchasesList} getObfuscatedProfileId()="+ purchase.getAccountIdentifiers().getObfuscatedProfileId());
            log("{handlePurchasesList} getOrderId()="+ purchase.getOrderId());
            log("{handlePurchasesList} getPurchaseToken()="+ purchase.getPurchaseToken());
            log("{handlePurchasesList} isAcknowledged()="+ purchase.isAcknowledged());

            // Check state of purchased specified item
            int purchaseState = purchase.getPurchaseState();

            // Purchased item
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                log("{handlePurchasesList} Purchased item found: "+ purchase.getSku());
                // Each PURCHASED entry overwrites the previous one, so with several only the last
                // in the list is consumed in this call.
                consumedPurchase = purchase;
            }

            // Pending item
            else if (purchaseState == Purchase.PurchaseState.PENDING) {
                // Pending purchases are not consumed; they are listed by store title, or by SKU
                // when the title is unknown.
                log("{handlePurchasesList} Pending item found: "+ purchase.getSku());
                String itemName = purchase.getSku();
                SkuDetails skuDetails = findSkuDetails(itemName, this.skuDetails);
                if (skuDetails != null) {
                    itemName = skuDetails.getTitle();
                }
                // Items are joined with newlines: two pending items give "* A\n* B".
                if (pendingItemList.length() > 0) {
                    pendingItemList += "\n";
                }
                pendingItemList += "* "+ itemName;

            } else {
                log("{handlePurchasesList} Purchase state: "
                        + "UNKNOWN/"+ purchase.getPurchaseState());
            }

        }

        // With pending items, consumption waits until the user taps OK in the dialog, which cannot
        // be canceled, so the dialog is always answered first.
        if (pendingItemList.length() > 0) {
            log("{handlePurchasesList} Notifying about pending purchases...");
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(labelPendingTitle)
                    .setMessage(labelPendingText +"\n\n"+ pendingItemList)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The purchase is read at tap time, so a purchase found above is
                            // consumed only after the dialog is closed.
                            log("{handlePurchasesList} Pending dialog clicked");
                            // startNotify also clears consumedPurchase; setting it null here as
                            // well keeps a second tap from starting anything.
                            if (consumedPurchase != null) {
                                log("{handlePurchasesList} Starting consumption for saved purchase...");
                                startNotify(consumedPurchase);
                                consumedPurchase = null;
                            }
                        }
                    })
                    .setNegativeButton("", null)
                    .setCancelable(false)
                    .show();

        } else {
            // Start consumption process
            if (consumedPurchase != null) {
                // Without pending items consumption starts at once.
                startNotify(consumedPurchase);
            }
        }

    }

    // Returns outcome code of notify procedure
    protected String runNotify() {
        // Successful
        notifyDone = true;
        // Always reports success with no error text, so onPostExecute goes on to consume the
        // purchase.
        return "";
    }

    // Query for inventory by using two methods:
    // First step is to query SkuDetails, then to query Purchases...
    public void queryInventory() {
        // State 2 means the query is in progress; the callback sets it back to 0 when done.
        billingState = 2;

        // Query SkuDetails
        SkuDetailsParams.Builder skuDetailsParams;
        skuDetailsParams = SkuDetailsParams.newBuilder();
        // Only in-app products (SkuType.INAPP) are queried, using the SKUs from the intent plus
        // any test SKU.
        skuDetailsParams.setSkusList(skuIds).setType(BillingClient.SkuType.INAPP);

        // Query SkuDetails async
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
            // Runs after the activity may have been destroyed or finished; the first check below
            // stops it in that case.
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                // Check result and activity state
                if (billingResult == null || billingState == 5 || billingClient == null || isFinishing() || items == null) {
                    // Any of these states ends the screen with 10004, the same code as a failed
                    // query.
                    log("{billingResult} is null! Error preparing items list!");
                    showToast(labelItemsError);
                    finishWithResult(10004);
                    finish();
                    return;
                }

                // Check response code
                int responseCode = billingResult.getResponseCode();
                // A non-OK code or a null list ends the screen with 10004.
                if (responseCode != BillingResponseCode.OK || skuDetailsList == null) {
                    log("{querySkuDetailsAsync} Error: ("+ responseCode +") "
                            + billingResult.getDebugMessage());
                    log("Error preparing items list!");
                    showToast(labelItemsError);
                    finishWithResult(10004);
                    finish();
                    return;
                }

                // Check if item number is valid
                int skuCount = skuDetailsList.size();
                // An empty list ends the screen with 10004 but shows the empty-items text instead
                // of the general items error.
                if (skuCount == 0) {
                    log("{querySkuDetailsAsync} Error: SKU list is empty!");
                    showToast(labelEmptySku);
                    finishWithResult(10004);
                    finish();
                    return;
                }

                // Done
                skuDetails =  new ArrayList<SkuDetails>(skuDetailsList);

                // Clear current items content
                items.clear();

                // Action is available
                if (iconMode && !actionText.equals("")) {
                    // Action and personal rows go in first, and only in icon mode; classic mode
                    // shows the action in its table row instead.
                    log("Adding action!");
                    items.add(new ProductItem("action",
                            actionHtml,
                            labelNotifyFailed, "action"));
                }

                // Personal action is available
                if (iconMode && !personalText.equals("")) {
                    // The subtitle reads labelPersonal without a URL and labelPersonalSet with
                    // one.
                    log("Adding personal action!");
                    items.add(new ProductItem("personal",
                            personalHtml,
                            (personalUrl.equals("") ? labelPersonal : labelPersonalSet), "personal"));
                }

                // Get all SkuDetails
                log("{onSkuDetailsResponse} SKU count: "+ skuCount);
                // Counts only shown items, so skipped SKUs do not use up a default icon name.
                int itemCount = 0;
                // Looping over skuIds keeps the caller's order; SKUs the store did not return are
                // left out.
                for (int i = 0; i < skuIds.size(); i++) {
                    String sku = skuIds.get(i);
                    SkuDetails sku_details = findSkuDetails(sku, PurchaseActivity.this.skuDetails);
                    if (sku_details != null) {

                        // Get title
                        String s_price = sku_details.getTitle();
                        // Titles starting with "#" are left out and do not advance itemCount.
                        if (s_price.startsWith("#")) {continue;} // Ignore items starting with "#"
                        itemCount++;

                        // Prepare icon
                        String sIcon = String.valueOf(itemCount);
                        // Without a mapping the icon name is the row count as text, so the third
                        // shown item looks up icon "3" in iconResIds.
                        if (iconNames.containsKey(sku)) {
                            sIcon = iconNames.get(sku);
                        }

                        // Add item to ArrayAdapter
                        log("Item: "+ sku +"="+ sku_details.getPrice() +" icon="+sIcon);
                        // The price string from the store becomes the row subtitle.
                        items.add(new ProductItem(sku, s_price, sku_details.getPrice(), sIcon));
                    }
                }

                // Done with the initial inventory query;
                if (debugEnabled) Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                // The loading spinner is hidden before owned purchases are checked, so a
                // pending-purchase dialog appears over the filled list.
                setLoadingVisible(false);

                // Query already owned purchases
                Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // A null result or list makes handlePurchases return after logging.
                List<Purchase> purchasesList = queryResult != null ? queryResult.getPurchasesList() : null;
                // An earlier paid purchase that was never consumed goes through the same consume
                // path as a new one.
                handlePurchases(purchasesList);

                // Set state
                billingState = 0;
            }

        });

    }

    // Shows or hides loading image
    void setLoadingVisible(boolean isLoading) {

        // show loading spinner until the sku details are loaded
        findViewById(R.id.loadingSpinner).setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // Exactly one of the spinner and the main layout is visible at a time.
        findViewById(R.id.promoLayout).setVisibility(isLoading ? View.GONE : View.VISIBLE);

    }

    // Starts NotifyTask - AsyncTask for Notify
    public void startNotify(Purchase purchase) {

        // Reset consumedPurchase
        consumedPurchase = null;

        // Another instance of notify in progress?
        if (notifyInProgress) {
            // Checked before anything else, so a second purchase arriving during a run is dropped,
            // not queued.
            if (debugEnabled) Log.w(TAG, "**** Warning: Notify still in progress! Consumption ignored!");
            log("Warning: Notify still in progress! Consumption ignored!");
            return;
        }

        // Check purchase
        if (purchase == null) {
            // A null purchase is only logged and nothing runs.
            if (debugEnabled) Log.w(TAG, "**** Consuming purchase is NULL!");
            log("Problem: Consuming purchase is NULL!");
            return;
        }

        // Purchase test item?
        if (debugEnabled) Log.d(TAG, "Consuming purchase for item: "+ purchase.getSku());
        // Only the SKU "android.test.refunded" skips consumption; other test SKUs go through the
        // full flow.
        if (purchase.getSku().equals("android.test.refunded")) {
            if (debugEnabled) Log.w(TAG, "**** Ignoring consumption for test item!");
            return;
        }

        // Find title for current SKU Item
        String sku = purchase.getSku();
        // The title comes from the displayed rows; a SKU not in the list leaves it "".
        String title = "";
        int i = 0;
        while (i < items.size()) {
            ProductItem item = items.get(i);
            if (item.id.equals(sku)) {
                title = item.title;
                break;
            }
            i++;
        }

        // Log item title
        if (debugEnabled) Log.i(TAG, "Item title: "+ title);
        log("Item title: " + title);
        // itemTitle is set before the task starts, so runNotify can read the current title.
        itemTitle = title;

        // Save variable to available field
        pendingPurchase = purchase;

        // Prepare progress dialog
        if (progressDialog == null) {
            // The dialog cannot be dismissed by the user; it stays until dismissProgress runs at
            // the end of the flow.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(labelConsuming);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }

        // Show progress (if possible)
        if (progressDialog != null) {
            // Shown on the main thread before the task starts, covering the notify and consume
            // steps.
            progressDialog.show();
        }

        // Execute notify task
        new NotifyTask().execute();
    }

    // Shows toast using string resource
    protected void showToastResource(int res) {
        // Same as showToast, but with a string resource ID that is resolved first.
        showToastWithDuration(getString(res), Toast.LENGTH_LONG);
    }

    // AsyncTask for "Notify" method
    class NotifyTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set only when onPreExecute passes its checks; otherwise doInBackground returns false and
         * onPostExecute only clears state.
         */
        boolean canRun = false;
        /**
         * Filled from runNotify and shown as a toast when the notify step fails.
         */
        String errorStr = "";

        /**
         * A cancel closes the dialog and clears notifyInProgress, so a later startNotify is not
         * blocked.
         */
        @Override
        protected void onCancelled(Boolean aBoolean) {

            // Notify cancelled?
            dismissProgress();
            notifyInProgress = false;

            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // runNotify is skipped entirely when canRun is false.
            if (!canRun) {return false;}

            // MAIN OPERATION
            errorStr = runNotify();

            return true;
        }

        @Override
        protected void onPreExecute() {

            // Blocking
            if (notifyInProgress) {
                // Runs on the main thread before the background step; with a run already active it
                // returns and canRun stays false.
                if (debugEnabled) Log.d(TAG, "*** WARNING: Notify still in progress!");
                log("Notify still in progress!");
                return;
            } else {
                // Set here rather than in startNotify, so it is raised just before the task's own
                // work starts.
                notifyInProgress = true;
            }

            // pendingPurchase could be set in startNotify...
            if (pendingPurchase == null) {
                // Without a pending purchase the task has nothing to notify, so canRun stays
                // false.
                if (debugEnabled) Log.d(TAG, "*** WARNING: Notify purchase is NULL!");
                log("Notify purchase is NULL!");
                return;
            }
            // Reset so a result from an earlier run cannot count as success for this one.
            notifyDone = false;

            canRun = true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The dialog stays open only when the consume call is started, because its callback
            // closes it later.
            boolean hideProgress = true;

            // Only act if allowed to run
            if (canRun) {

                // Check notifyDone success
                if (notifyDone) {

                    // Check purchase data
                    if (pendingPurchase != null) {

                        // Billing Client available
                        if (billingClient != null && billingClient.isReady()) {

                            // Start consuming
                            hideProgress = false;

                            // Start consumption
                            if (debugEnabled) Log.d(TAG, "Starting consumption...");
                            // The result and finish come later from the consume callback, not from
                            // this method.
                            log("Starting consumption...");
                            // The purchase is passed in before pendingPurchase is cleared below,
                            // so clearing it does not affect the consume call.
                            consumePurchase(pendingPurchase);

                        } else {
                            // Billing client is not ready:
                            // cancel consumption, return error to main application...
                            log("WARNING:  Consumption canceled because billingClient not ready!");

                            // Error
                            showToastResource(R.string.label_consume_error);
                            // A client that is not ready fails the purchase with 10003 rather than
                            // waiting for a reconnect.
                            finishWithResult(10003);
                            finish();

                        }

                    }
                } else {

                    // Show error text, if any
                    if (!errorStr.equals("")) {
                        // The error text, when any, is shown in addition to the standard
                        // consume-error toast.
                        showToast(errorStr);
                    }

                    // Return consume error
                    if (debugEnabled) Log.e(TAG, "**** Notify finished with error!");
                    showToastResource(R.string.label_consume_error);
                    log("Notify unsuccessful!");
                    // A failed notify ends the screen with 10003 and closes the dialog.
                    hideProgress = true;
                    finishWithResult(10003);
                    finish();
                }
            }

            // Hide progress dialog
            if (hideProgress) {
                // Any path that did not start a consume closes the dialog here.
                dismissProgress();
            }

            // Clear pendingPurchase
            pendingPurchase = null;

            // Disable notifyInProgress flag
            notifyInProgress = false;

        }
    }

    // ======================================================================
    // ======================== ITEM ADAPTER ================================
    // ======================================================================

    // View holder (optimization)
    static class ViewHolder {
        /**
         * Row index stored on each bind; the other fields cache the row's views so findViewById
         * runs only when a row is first inflated.
         */
        int position;
        TextView title;
        TextView subtitle;
        ImageView icon;
        LinearLayout  layout;
    }

    // Item adapter
    class ItemAdapter extends ArrayAdapter<ProductItem> {

        // Constructor
        ItemAdapter() {
            // The adapter is backed by the same items list that queryInventory clears and refills.
            super(PurchaseActivity.this, R.layout.list_item, items);
        }

        /**
         * Builds one row: trims and formats the title as HTML, shows the price, and in icon mode
         * sets the icon and background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // New rows are inflated once and given a holder; recycled rows reuse theirs from the
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_item, parent, false);

                // List layout items
                holder.title = convertView.findViewById(R.id.item_title);
                holder.subtitle = convertView.findViewById(R.id.item_subtitle);
                holder.icon = convertView.findViewById(R.id.item_icon);
                holder.layout = convertView.findViewById(R.id.item_layout);

                convertView.setTag(holder);
            }

            holder = (ViewHolder)convertView.getTag();
            ProductItem s = items.get(position);

            // Orientation
            int orientation = getResources().getConfiguration().orientation;
            // Orientation is read on each bind, so line breaks follow the current screen.
            boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

            // Save position into holder
            holder.position = position;

            // Setup text
            String b = s.title;
            // Only product rows are reformatted; action and personal titles are already HTML.
            if (!s.id.equals("action") && !s.id.equals("personal")) {
                // Strip item title
                if (b.endsWith(")")) {
                    // A title ending in ")" loses its last "(...)" part and the space before it,
                    // so "Gold: 100 coins + 20 bonus (Example)" becomes "Gold: 100 coins + 20
                    // bonus".
                    b = b.substring(0, b.lastIndexOf("(") - 1);
                }
                // Add bold to all numbers
                b = b.replaceAll("(\\d+)","<b>$1</b>");

                // Break line after colon (portrait, non-icon mode)
                boolean colon = false;
                // Digits get bold tags first; then in portrait classic mode the first ": " becomes
                // ":<br/>", giving "Gold:<br/><b>100</b> coins + <b>20</b> bonus".
                if (b.contains(": ") && !isLandscape && !iconMode) {
                    b = b.replaceFirst(": ",":<br/>");
                    colon = true;
                }

                // Mobile text layout
                if (b.contains("+")) {
                    // In portrait classic mode the first " +" starts a small accent-colored span
                    // (after a break if no colon break was made), and the tags close at the end:
                    // "... coins <small><font color=...>+ <b>20</b> bonus</font></small>".
                    if (!isLandscape && !iconMode) {
                        b = b.replaceFirst(
                                " \\+",
                                (colon ? " " : "<br/>")
                                        + "<small>"
                                        + "<font color=\"" + accentColor + "\">"
                                        + "+");
                        // The closing tags go at the end, so everything from the "+" to the end of
                        // the title takes the accent color.
                        b += "</font></small>";
                    } else {

                        // Add accent color for "+"
                        b = b.replaceFirst(
                                " \\+",
                                " <font color=\"" + accentColor + "\">"
                                        + "+");
                        // In landscape or icon mode the "+" part gets the accent color with no
                        // break and no small size.
                        b += "</font>";

                    }
                }
            }
            // The HTML built above is parsed into styled text; the subtitle is the store price as
            // plain text.
            holder.title.setText(Html.fromHtml(b));
            holder.subtitle.setText(s.price);

            // Prepare icon
            if (iconMode) {
                // The icon name is looked up in iconResIds; a missing name or a stored 0 keeps the
                // image already in the row.
                Integer iconRes = 0;
                if (iconResIds != null) {
                    if (iconResIds.containsKey(s.icon)) {
                        iconRes = iconResIds.get(s.icon);
                    }
                }
                if (iconRes != 0) {
                    holder.icon.setImageResource(iconRes);
                }

                // Choose background
                Integer layoutRes = R.drawable.item_background;
                // Action and personal rows share the action background.
                if (s.id.equals("action")) {
                    layoutRes = R.drawable.item_background_action;
                }
                if (s.id.equals("personal")) {
                    layoutRes = R.drawable.item_background_action;
                }
                // Selected position uses its own background
                if (position == selectedPosition) {
                    // The selected row's background overrides both the plain and the action
                    // background.
                    layoutRes = R.drawable.item_background_selected;
                }
                // The background is set on every bind, so a recycled row does not keep the look of
                // its last position.
                holder.layout.setBackgroundResource(layoutRes);

            }

            // Return new row view
            return convertView;
        }
    }

}
