/*
 * Drives the billing purchase screen under Robolectric, from the launch intent to the result code.
 * Each test registers SKUs on BillingStandIn and starts ValsarexOnlineGamePurchaseActivity with
 * the extras built by launchIntent, whose notify bundle points the screen at an ApiStub. The
 * ApiStub answers the purchase request with the reply queued beforehand and records the request.
 * Flows cross the main looper and background work, so tests advance the looper with settle and
 * poll with waitFinished. Only then do they read the result code, result intent, toasts and
 * recorded requests. BillingStandIn is reset before and after each test because its SKUs, owned
 * purchases and flow outcomes are static state.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;

import java.time.Duration;

import net.valsarex.onlinegamewithbilling.ValsarexOnlineGamePurchaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testutil.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {
    /**
     * Created fresh for each test; it records what the screen sends and answers with whatever
     * reply() queued.
     */
    private ApiStub api;

    @Before
    public void setUp() throws Exception {
        api = new ApiStub();
        // Reset before registering, so that SKUs or owned purchases from another test do not leak
        // in.
        BillingStandIn.reset();
        // Only sku1 and sku2 are registered, although the launch intent also asks for sku3.
        BillingStandIn.registerSku("sku1", "100 Gold (Game)", "$0.99");
        BillingStandIn.registerSku("sku2", "500 Gold (Game)", "$3.99");
    }

    @After
    public void tearDown() {
        BillingStandIn.reset();
        api.close();
    }

    /** The extras app.purchase.PurchaseActivity.launchPurchaseActivity sends. */
    private Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle notify = new Bundle();
        // The URL and project here decide where the purchase is reported; the project shows up as
        // the request path "/proj/", and app_version is forwarded as a request parameter.
        notify.putString("valsarex_url", api.url());
        notify.putString("valsarex_project", "proj");
        notify.putString("valsarex_secret", context.getString(R.string.valsarex_secret));
        notify.putString("app_name", context.getPackageName());
        notify.putString("app_version", "1.0 (1)");
        notify.putString("app_info", "channel=216;extra=;params=;url=");
        // With log_enabled true, the result intent carries a log, which the paid-flow test checks
        // for its final-result line.
        return new Intent(context, ValsarexOnlineGamePurchaseActivity.class)
                .putExtra("title", "Purchase").putExtra("app_name", "Online Game").putExtra("icon", 0)
                .putExtra("items", "sku1;sku2;sku3").putExtra("key", "").putExtra("extra", "sess-1")
                .putExtra("action_text", "").putExtra("action_notify", "").putExtra("action_url", "")
                .putExtra("action_last", "").putExtra("personal_text", "").putExtra("personal_url", "")
                .putExtra("test_enabled", false).putExtra("log_enabled", true).putExtra("other_disabled", "1")
                .putExtra("icons", "").putExtra("notify", notify).putExtra("debug", false).putExtra("guid", "guid-1");
    }

    private static void settle() {
        // Moves the main looper's clock on by one second and runs posted and delayed work that
        // falls due within it; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static PurchaseActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the list and
        // buttons exist before settle runs the loading work that was posted.
        PurchaseActivity activity = Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void waitFinished(PurchaseActivity activity) throws InterruptedException {
        // Polls for up to ten real seconds because the purchase notification runs off the main
        // thread and posts back; each pass runs the looper, then sleeps so that thread can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            settle();
            Thread.sleep(20);
        }
        // Fails the test if the screen has not finished by the deadline.
        assertTrue(activity.isFinishing());
    }

    private static void click(PurchaseActivity activity, int position) {
        ListView list = activity.findViewById(R.id.itemList);
        // performItemClick needs a child view at that position, so callers first run populateItems
        // on the list's shadow; the row id passed equals the position.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    @Test
    public void listShowsTheRegisteredSkusWithPrices() {
        PurchaseActivity activity = open(launchIntent());
        ListView list = activity.findViewById(R.id.itemList);
        // Two rows rather than three, because sku3 has no registered SKU and is left out.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        View row = list.getChildAt(1);
        // The row title drops the " (Game)" part of the registered title, while the API request
        // still receives the full title.
        assertEquals("500 Gold", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("$3.99", ((TextView) row.findViewById(R.id.item_subtitle)).getText().toString());
        // Loaded: the spinner is hidden and the rest of the screen shown.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingSpinner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.promoLayout).getVisibility());
        // The app name shown comes from the app_name extra.
        assertEquals("Online Game", ((TextView) activity.findViewById(R.id.textAppName)).getText().toString());
    }

    @Test
    public void spinnerShowsWhileLoading() {
        ActivityController<ValsarexOnlineGamePurchaseActivity> controller =
                Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, launchIntent()).create();
        // Only create() has run and the looper has not been idled, so SKU loading has not finished
        // yet.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.loadingSpinner).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.promoLayout).getVisibility());
    }

    @Test
    public void paidFlowNotifiesTheApiConsumesAndReturnsTheOrder() throws Exception {
        // Queued before opening, so the purchase notification gets this success reply with its
        // order fields.
        api.reply(200, "{\"error_code\":\"0\",\"success\":\"1\",\"order_url\":\"http://game.example/order/9\",\"order_id\":\"9\",\"price\":\"99\"}");
        PurchaseActivity activity = open(launchIntent());
        shadowOf((ListView) activity.findViewById(R.id.itemList)).populateItems();
        // Without this call the next billing flow comes back cancelled, as
        // cancelledFlowKeepsTheScreen shows.
        BillingStandIn.payNextFlow();
        click(activity, 0);
        waitFinished(activity);

        // await(1) hands back the request the screen sent to the API.
        ApiStub.Request request = api.await(1);
        assertEquals("/proj/", request.path);
        assertEquals("purchase", request.params.get("action"));
        JSONObject purchase = new JSONObject(request.params.get("purchase"));
        assertEquals("sku1", purchase.getString("productId"));
        // The signature sent is the one BillingStandIn produced for this purchase, built from its
        // purchase token.
        assertEquals("signature-" + purchase.getString("purchaseToken"), request.params.get("signature"));
        assertEquals("100 Gold (Game)", request.params.get("item_title"));
        assertEquals("1.0 (1)", request.params.get("app_version"));
        assertTrue(request.params.containsKey("sig"));

        // Result 10000 follows the API's success reply. The order fields are copied into the extra
        // bundle, with the server's price renamed server_price so that price keeps the store's
        // "$0.99".
        assertEquals(10000, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bundle extra = result.getBundleExtra("extra");
        assertEquals("http://game.example/order/9", extra.getString("order_url"));
        assertEquals("1", extra.getString("success"));
        assertEquals("9", extra.getString("order_id"));
        assertEquals("99", extra.getString("server_price"));
        assertEquals("sku1", extra.getString("productId"));
        assertEquals("$0.99", extra.getString("price"));
        assertEquals("sku1", new JSONObject(result.getStringExtra("item")).getString("productId"));
        // The result intent repeats exactly the purchase JSON and signature that were sent to the
        // API.
        assertEquals(request.params.get("purchase"), result.getStringExtra("purchase"));
        assertEquals(request.params.get("signature"), result.getStringExtra("signature"));
        assertTrue(result.getStringExtra("log").contains("Final result: 10000"));
    }

    @Test
    public void apiErrorAndLostNetworkEndWith10003() throws Exception {
        // A non-zero error_code makes the screen finish with 10003 and show the generic failure
        // toast.
        api.reply(200, "{\"error_code\":\"21\",\"error_str\":\"Bad purchase\"}");
        PurchaseActivity activity = open(launchIntent());
        shadowOf((ListView) activity.findViewById(R.id.itemList)).populateItems();
        BillingStandIn.payNextFlow();
        // Position 1 buys sku2.
        click(activity, 1);
        waitFinished(activity);
        assertEquals(10003, shadowOf(activity).getResultCode());
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast());

        // A second screen in the same test, sharing the same ApiStub and billing state.
        PurchaseActivity offline = open(launchIntent());
        shadowOf((ListView) offline.findViewById(R.id.itemList)).populateItems();
        BillingStandIn.payNextFlow();
        ListView list = offline.findViewById(R.id.itemList);
        // Clicked without settle, so the purchase work has not run yet when the network is removed
        // on the next lines.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ConnectivityManager cm = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network no notification is sent; the screen still finishes with 10003 and
        // a toast saying the purchase will complete later.
        shadowOf(cm).setActiveNetworkInfo(null);
        waitFinished(offline);
        assertEquals(10003, shadowOf(offline).getResultCode());
        assertTrue(ShadowToast.showedToast("No network connection. Your purchase will be completed later."));
        // Only the first screen's request was recorded; the offline screen sent none.
        assertEquals(1, api.requests.size());
    }

    @Test
    public void cancelledFlowKeepsTheScreen() {
        PurchaseActivity activity = open(launchIntent());
        shadowOf((ListView) activity.findViewById(R.id.itemList)).populateItems();
        // There was no payNextFlow call, so the flow comes back cancelled: a toast shows, no
        // request is sent and the screen stays open.
        click(activity, 0);
        assertEquals("The payment was cancelled.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void noSkusEndsWith10004() {
        // Clears the SKUs registered in setUp, so no requested item is available and the screen
        // finishes on open with 10004.
        BillingStandIn.reset();
        PurchaseActivity activity = open(launchIntent());
        assertTrue(activity.isFinishing());
        assertEquals(10004, shadowOf(activity).getResultCode());
        assertEquals("No items to buy right now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsAndBackReturnTheirCodes() {
        // Each case uses a fresh screen, because each one ends in finish with its own result code.
        PurchaseActivity back = open(launchIntent());
        back.onBackPressed();
        assertEquals(10001, shadowOf(back).getResultCode());

        PurchaseActivity other = open(launchIntent());
        // With other_disabled set to "1" in the launch intent, this button reads "Back to the
        // game" and returns the same 10001 as Back.
        assertEquals("Back to the game", ((TextView) other.findViewById(R.id.buttonOtherPayments)).getText().toString());
        other.findViewById(R.id.buttonOtherPayments).performClick();
        assertEquals(10001, shadowOf(other).getResultCode());

        PurchaseActivity support = open(launchIntent());
        support.findViewById(R.id.buttonSupport).performClick();
        assertEquals(10006, shadowOf(support).getResultCode());
        assertTrue(support.isFinishing());
    }

    @Test
    public void unavailableBillingEndsWith10005() {
        // When billing is reported unavailable, the screen ends on open with 10005.
        BillingStandIn.setUnavailable(true);
        PurchaseActivity activity = open(launchIntent());
        assertTrue(activity.isFinishing());
        assertEquals(10005, shadowOf(activity).getResultCode());
    }

    @Test
    public void ownedPurchaseOutsideTheListIsCompleted() throws Exception {
        // A purchase already owned for a SKU outside the requested items is completed on open
        // without any click; since no list item matches it, the item extra is the empty JSON
        // object.
        BillingStandIn.addOwnedPurchase("old_sku");
        PurchaseActivity activity = open(launchIntent());
        waitFinished(activity);
        assertEquals(10000, shadowOf(activity).getResultCode());
        assertEquals("{}", shadowOf(activity).getResultIntent().getStringExtra("item"));
        assertEquals("old_sku", new JSONObject(api.await(1).params.get("purchase")).getString("productId"));
    }

    @Test
    public void actionOffersUseTheAccentColour() {
        // action_text, action_url and personal_text are set, so the action row shows and its
        // button has a page to return to.
        Intent intent = launchIntent().putExtra("action_text", "Gold -50%").putExtra("action_url", "http://game.example/a")
                .putExtra("personal_text", "A gift for you");
        PurchaseActivity activity = open(intent);
        assertTrue(activity.actionHtml.contains("<font color=\"#0a84ff\">Gold -50%</font>"));
        assertTrue(activity.personalHtml.contains("<font color=\"#0a84ff\">A gift for you</font>"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rowAction).getVisibility());
        activity.findViewById(R.id.buttonAction).performClick();
        // The action button finishes the screen with 10002.
        assertEquals(10002, shadowOf(activity).getResultCode());
    }

    @Test
    public void iconModeListsTheActionAndPersonalRows() {
        Intent intent = launchIntent().putExtra("action_text", "Gold -50%").putExtra("personal_text", "A gift for you");
        ActivityController<ValsarexOnlineGamePurchaseActivity> controller =
                Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, intent).create();
        // Setting iconMode between create and start is enough for the rows built afterwards to
        // include the action and personal offers.
        controller.get().iconMode = true;
        controller.start().resume();
        settle();
        PurchaseActivity activity = controller.get();
        // Four rows: the action and personal offers come first, then the two registered SKUs.
        assertEquals(4, activity.items.size());
        assertEquals("action", activity.items.get(0).id);
        assertEquals("personal", activity.items.get(1).id);
        assertEquals("Your personal offer", activity.items.get(1).price);
        ListView list = activity.findViewById(R.id.itemList);
        shadowOf(list).populateItems();
        // Row 1 is the personal offer; personal_url is empty, so a toast shows and the screen
        // stays open.
        click(activity, 1);
        assertEquals("No page for this offer.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
