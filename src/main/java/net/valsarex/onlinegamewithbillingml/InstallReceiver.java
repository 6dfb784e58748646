/*
 * Handles the install referrer broadcast. It first hands the intent to the Adjust referrer
 * receiver. It then decodes the referrer query string, picks out five utm_ parameters and
 * republishes them as extras of a local INSTALL_RECEIVER broadcast. When the campaign or source
 * contains the marker checked below, the other parameters are dropped, the channel is replaced by
 * a default and a flag extra is added. Without a referrer extra, nothing is broadcast.
 */
package net.valsarex.onlinegamewithbillingml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;

import java.net.URLDecoder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.analytics.StringIds;
import app.debugid.AppLog;

@SuppressWarnings("deprecation")
public class InstallReceiver extends BroadcastReceiver {

	protected boolean debug = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.init(context);
		debug = AppLog.isDebugEnabled();

		if (debug) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Intent: " + intent.getPackage() + " / " + intent.getDataString());

		if (debug) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Calling: AdjustReferrerReceiver()");
		// Runs before the referrer check, so Adjust sees every install intent, including ones with
		// no referrer.
		new AdjustReferrerReceiver().onReceive(context, intent);

		Intent resultIntent = new Intent("INSTALL_RECEIVER");

		if (!intent.hasExtra("referrer")) {
			// Intent does not have referrer extra
			if (debug) Log.w("WSK:InstallReceiver", "[ML] {onReceive} WARNING: Extra (referrer) not exists!");
			return;
		}

		String referrer = intent.getStringExtra("referrer");
		if (referrer == null) referrer = "";
		else {
			// A broken percent escape leaves the referrer as it came.
			try {
				referrer = URLDecoder.decode(referrer);
			} catch (IllegalArgumentException e) {
				AppLog.logException("WSK:InstallReceiver", "Can't decode referrer!", e);
			}
			// Tabs and line breaks are stripped after decoding, so encoded ones such as %0A are
			// removed too.
			referrer = referrer.replaceAll("[\\r\\n\\t]","");
		}

		resultIntent.putExtra("referrer", referrer);
		if (debug) Log.d("WSK:InstallReceiver", "Referrer=" + referrer);

		String referrer_url = null, referrer_channel = null, referrer_extra = null, referrer_friend = null, referrer_source = null;

		// Example: "utm_campaign=spring&utm_source=web" gives channel "spring" and extra "web". A
		// repeated key keeps its last value, and keys not listed below are ignored.
		String[] params = referrer.split("&");
		boolean sourceOfflerwall = false;
		for (String s : params) {
			// Only the text between the first and second '=' becomes the value, so "utm_term=a=b"
			// yields "a". A bare key gives an empty value, and a lone '=' splits into no parts and
			// is skipped.
			String[] pair = s.split("=");
			if (pair == null) continue;
			if (pair.length == 0) continue;
			String value = "";
			if (pair.length == 1) value = "";
			else value = pair[1];

			if (pair[0].equals("utm_campaign")) {
				if (debug) Log.d("WSK:InstallReceiver", ">>> referrer_channel=" + value);
				referrer_channel = value;
			}
			if (pair[0].equals("utm_source")) {
				if (debug) Log.d("WSK:InstallReceiver", ">>> referrer_extra=" + value);
				referrer_extra = value;
			}
			if (pair[0].equals("utm_content")) {
				if (debug) Log.d("WSK:InstallReceiver", ">>> referrer_friend=" + value);
				referrer_friend = value;
			}
			if (pair[0].equals("utm_term")) {
				if (debug) Log.d("WSK:InstallReceiver", ">>> referrer_url=" + value);
				referrer_url = value;
			}
			if (pair[0].equals("utm_medium")) {
				if (debug) Log.d("WSK:InstallReceiver", ">>> referrer_source=" + value);
				referrer_source = value;
			}
		}

		// Check if installed via Appbrain
		if (referrer_channel != null && referrer_channel.contains("appbrain")) {
			if (debug) Log.d("WSK:InstallReceiver", "(!) Appbrain channel!");
			sourceOfflerwall = true;
		}

		if (referrer_extra != null && referrer_extra.contains("appbrain")) {
			if (debug) Log.d("WSK:InstallReceiver", "(!) Appbrain extra!");
			sourceOfflerwall = true;
		}

		// Marked installs keep only the channel, taken from the defaultChannel string resource,
		// with a fixed fallback when that resource is empty.
		if (sourceOfflerwall) {
			if (debug) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Preparing referrer params for Appbrain installation...");

			referrer_url = null;
			referrer_friend = null;
			referrer_source = null;
			String smid = context.getString(StringIds.defaultChannel);
			if (smid == null || smid.equals("")) smid = "216";
			referrer_channel = smid;
			if (debug) Log.d("WSK:InstallReceiver", ">>> Appbrain channel=" + smid);
			referrer_extra = null;

			// Mark Appbrain installation
			resultIntent.putExtra("appbrain", "1");
		}
		// Only parameters that were found are added; absent ones are left out rather than sent as
		// empty extras.
		if (referrer_channel != null) resultIntent.putExtra("channel", referrer_channel);

		if (referrer_extra != null) resultIntent.putExtra("extra", referrer_extra);

		if (referrer_url != null) resultIntent.putExtra("url", referrer_url);

		if (referrer_friend != null) resultIntent.putExtra("friend", referrer_friend);

		if (referrer_source != null) resultIntent.putExtra("source", referrer_source);

		if (debug) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Sending result intent...");
		// Delivered only inside this app's process; result is false when no receiver is registered
		// for the action.
		boolean result = LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);

		if (debug) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Send result = " + result);
	}

}
