/*
 * Reports a completed purchase to a remote server and gathers the server's reply and the product's
 * store details into extraBundle. runNotify checks the network, notifyBundle and the configured
 * URL. It then sends the purchase JSON, its signature and app info through ApiClient. On success
 * it copies the order fields and every top-level field of the matching SkuDetails JSON into
 * extraBundle. It returns a user-facing error string only when there is no network; other outcomes
 * return an empty string and signal through notifyDone.
 */
package net.valsarex.onlinegamewithbilling;

import android.content.res.Configuration;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.Iterator;

import org.json.JSONObject;

import app.billing.PurchaseActivity;
import app.debugid.AppLog;
import app.purchase.AppStrings;
import push.ApiClient;

public class ValsarexOnlineGamePurchaseActivity extends PurchaseActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (debugEnabled) {
			Log.i("WSK:WOGPurchaseActivity", "{onConfigurationChanged} @ {ValsarexOnlineGamePurchaseActivity}");
		}
	}

	@Override
    protected String runNotify() {
		// With no network, notifyDone is set to false and the localized error text is returned,
		// unlike the other early exits.
		if (!isNetworkAvailable(getApplicationContext())) {
			if (debugEnabled) {
				Log.w("WSK:WOGPurchaseActivity", "**** No network connection!");
			}
			log("Error: No network connection!");
			notifyDone = false;
			return getString(AppStrings.errNoNetwork);
		}

		if (notifyBundle == null) {
			if (debugEnabled) {
				Log.d("WSK:WOGPurchaseActivity", "No notify bundle defined!");
			}
			log("Warning: No notify bundle defined!");
			notifyDone = true;
			return "";
		}

		// Cleared before anything is added so entries from an earlier notify do not carry over.
		extraBundle.clear();

		String valsarexUrl,valsarexProject,valsarexSecret;
		String valsarexDefValue = "";
		valsarexUrl = notifyBundle.getString("valsarex_url");
		// Missing bundle keys become empty strings; only an empty URL is treated as notify not
		// configured.
		if (valsarexUrl == null) valsarexUrl = valsarexDefValue;
		valsarexProject = notifyBundle.getString("valsarex_project");
		if (valsarexProject == null) valsarexProject = valsarexDefValue;
		valsarexSecret = notifyBundle.getString("valsarex_secret");
		if (valsarexSecret == null) valsarexSecret = valsarexDefValue;

		if (valsarexUrl.equals("")) {
			if (debugEnabled) {
				Log.d("WSK:WOGPurchaseActivity", "No notify URL defined.");
			}
			notifyDone = true;
			return "";
		}

		ApiClient apiClient = new ApiClient(getApplicationContext());
		apiClient.debug = debugEnabled;
		apiClient.configure(valsarexUrl,valsarexProject,valsarexSecret);

		log("ValsarexAPI request...");
		apiClient.setAction("purchase");
		// The purchase is sent as JSON produced by updatePurchaseJson, with its signature as a
		// separate parameter.
		apiClient.addStringParam("purchase", updatePurchaseJson(pendingPurchase));
		apiClient.addStringParam("signature", pendingPurchase.getSignature());
		apiClient.addStringParam("item_title", itemTitle);
		apiClient.addStringParam("app_name", notifyBundle.getString("app_name"));
		apiClient.addStringParam("app_version", notifyBundle.getString("app_version"));
		apiClient.addStringParam("app_info", notifyBundle.getString("app_info"));
		apiClient.sendRequest();
		// On transport failure or a nonzero API error code the method returns without touching
		// notifyDone, and extraBundle stays empty.
		if (!apiClient.success) {
			if (debugEnabled) {
				Log.e("WSK:WOGPurchaseActivity", "**** Notify unsuccessful!");
			}
			log("Failure: Notify unsuccessful!");
			return "";
		}
		if (apiClient.errorCode != 0) {
			if (debugEnabled) {
				Log.e("WSK:WOGPurchaseActivity", "**** API error occured!");
			}
			log("API error: " + apiClient.errorCode);
			return "";
		}
		String order_url = apiClient.getResponseString("order_url");
		String success = apiClient.getResponseString("success");

		if (debugEnabled) { Log.i("WSK:WOGPurchaseActivity", "=> success: " + success); }
		if (debugEnabled) { Log.i("WSK:WOGPurchaseActivity", "=> order_url: " + order_url); }

		extraBundle.putString("order_url", order_url);
		extraBundle.putString("success", success);

		log("Success: " + success);
		log("Order url: " + order_url);

		String order_id = apiClient.getResponseString("order_id");
		String item_price = apiClient.getResponseString("price");

		if (debugEnabled) { Log.i("WSK:WOGPurchaseActivity", "=> order_id: " + order_id); }
		if (debugEnabled) { Log.i("WSK:WOGPurchaseActivity", "=> item price: " + item_price); }

		log("Order ID: " + order_id);
		log("Price: " + item_price);

		extraBundle.putString("order_id", order_id);
		// Stored under server_price rather than price; the SKU fields copied below are put later
		// and would replace any same-named entry.
		extraBundle.putString("server_price", item_price);

		String sku = pendingPurchase.getSku();
		if (debugEnabled) Log.i("WSK:WOGPurchaseActivity", "Preparing purchased item info: " + sku);
		SkuDetails details = findSkuDetails(sku, skuDetails);
		// With no matching SkuDetails the empty object yields no fields, and json_sku_details is
		// stored as "{}".
		String productDetails = "{}";
		if (details != null) {
			productDetails = details.getOriginalJson();
		}
		try {
			JSONObject jsonObject = new JSONObject(productDetails);
			@SuppressWarnings("unchecked")
			Iterator<String> keys = jsonObject.keys();
			while(keys.hasNext() ) {
				String key = keys.next();
				// optString turns every value, including numbers and nested objects, into a
				// string; a field holding 1000000 is stored as "1000000".
				String value = jsonObject.optString(key);
			    extraBundle.putString(key, value);
			}
			extraBundle.putString("json_sku_details", productDetails);
		} catch (Exception e) {
			AppLog.logException("WSK:WOGPurchaseActivity", "Can't prepare purchased item parameters!", e);
		}

		notifyDone = true;
		return "";
    }

}
