/*
 * Application subclass that, at process start, sets up the Adjust and MyTracker attribution SDKs
 * from string resources and relays their attribution results to the rest of the app as local
 * broadcasts. onCreate first starts AppLog, then kills the process if resources or assets are
 * unavailable, then configures each SDK only when its static allow check passes. The token, key
 * and flags are static and are filled only in onCreate. The is…Allowed checks therefore return
 * false before onCreate has run, or when the token or key lookup fails.
 */
package app.analytics;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerAttribution;
import com.my.tracker.MyTrackerConfig;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.debugid.AppLog;

public class GlobalApplication extends Application {
	private boolean debug = false;
	private static String adjustToken = "";
	private static String adjustEnvironment = "";
	private static String myTrackerKey = "";
	private static boolean myTrackerEnabled = false;
	/**
	 * Passed unchanged to MyTracker as its buffering period.
	 */
	private static int bufferingPeriod = 10;

	// Treats the app as being replaced (and kills it) unless resources and assets are available
	private boolean killIfReplacing(){
		// Starts true, so an exception during the check also leads to the kill below.
		boolean replacing = true;
		try {
			if (getResources() == null) {
				if (debug) Log.w("WSK:GlobalApplication", "App is replacing!..");
			}
			else if (getAssets() == null) {
				if (debug) Log.w("WSK:GlobalApplication", "App is replacing!..");
			}
			else {
				replacing = false;
			}
		}
		catch (Exception ex){
			AppLog.logException("WSK:GlobalApplication", "Problem checking app replacing state {checkAppReplacingState}!", ex);
		}

		if(replacing){
			if (debug) Log.w("WSK:GlobalApplication", "Killing app!..");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return replacing;
	}

	/**
	 * Adjust needs API level 9 or higher and a non-empty token read from resources.
	 */
	public static boolean isAdjustAllowed(){
		return Build.VERSION.SDK_INT >= 9 && !adjustToken.equals("");
	}

	/**
	 * MyTracker needs API level 14 or higher, a non-empty key and the enabled flag set to "1".
	 */
	public static boolean isMyTrackerAllowed(){
		return Build.VERSION.SDK_INT >= 14 && !myTrackerKey.equals("") && myTrackerEnabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AppLog.init(getBaseContext());
		debug = AppLog.isDebugEnabled();
		if (debug) { Log.d("WSK:GlobalApplication", "[onCreate]"); }

		// Returns before any SDK setup when the process is being killed.
		if(killIfReplacing()){ return; }

		try {
			adjustToken = getString(StringIds.adjustToken);
			// Only the exact string "1" selects the sandbox environment; any other value gives
			// production.
			adjustEnvironment = getString(StringIds.adjustSandbox).equals("1")?"sandbox":"production";
			if (debug) { Log.d("WSK:GlobalApplication", "Adjust parameters: token="+adjustToken+" enviroment="+adjustEnvironment); }
		}
		catch (Exception ex){
			AppLog.logException("WSK:GlobalApplication", "Problem getting resources for Adjust in {onCreate}!", ex);
		}

		if(!isAdjustAllowed()){
			if (debug) { Log.w("WSK:GlobalApplication", "Adjust not allowed for this SDK version! Ignoring Adjust setup..."); }
		}
		else {
			AdjustConfig config = new AdjustConfig(this, adjustToken, adjustEnvironment, true);
			// Adjust logging is verbose when AppLog debug is on and suppressed otherwise.
			config.setLogLevel(debug?LogLevel.VERBOSE:LogLevel.SUPRESS);
			config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
				@Override
				public void onAttributionChanged(AdjustAttribution attribution) {
					if (debug) { Log.d("WSK:GlobalApplication", "[onAttributionChanged] Attribution data: " + attribution.toString()); }
					Intent intent = new Intent("ADJUST_ATTRIBUTION");
					// Each null attribution field is sent as the literal "{NULL}", so receivers of
					// ADJUST_ATTRIBUTION always get a string in all seven extras.
					intent.putExtra("trackerToken", attribution.trackerToken!=null?attribution.trackerToken:"{NULL}");
					intent.putExtra("trackerName", attribution.trackerName!=null?attribution.trackerName:"{NULL}");
					intent.putExtra("network", attribution.network!=null?attribution.network:"{NULL}");
					intent.putExtra("campaign", attribution.campaign!=null?attribution.campaign:"{NULL}");
					intent.putExtra("adgroup", attribution.adgroup!=null?attribution.adgroup:"{NULL}");
					intent.putExtra("creative", attribution.creative!=null?attribution.creative:"{NULL}");
					intent.putExtra("clickLabel", attribution.clickLabel!=null?attribution.clickLabel:"{NULL}");
					LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
				}
			});

			try {
				// A failure here is logged and the app carries on without Adjust; the MyTracker
				// setup below still runs.
				Adjust.onCreate(config);
			}
			catch (Exception ex){
				AppLog.logException("WSK:GlobalApplication", "Problem preparing Adjust in {onCreate}!", ex);
			}
		}

		//[ML] MyTracker provider
		try {
			myTrackerKey = getString(StringIds.myTrackerKey);
			myTrackerEnabled = getString(StringIds.myTrackerEnabled).equals("1");
			if (debug) { Log.d("WSK:GlobalApplication", "MyTracker parameters: key="+myTrackerKey+" enabled="+myTrackerEnabled); }
			if (debug) { Log.d("WSK:GlobalApplication", "MyTracker allowed to use: "+isMyTrackerAllowed()); }
		}
		catch (Exception ex){
			AppLog.logException("WSK:GlobalApplication", "Problem getting resources for MyTRacker in {onCreate}!", ex);
		}

		if(isMyTrackerAllowed()) {
			if (debug) { Log.d("WSK:GlobalApplication", "[ML][MyTracker] Initializing MyTracker..."); }
			try {
				MyTrackerConfig myTrackerConfig = MyTracker.getTrackerConfig();
				// Region, purchase autotracking, buffering period, debug mode and the attribution
				// listener are all set before initTracker is called.
				myTrackerConfig.setRegion(0);
				myTrackerConfig.setAutotrackingPurchaseEnabled(false);
				myTrackerConfig.setBufferingPeriod(bufferingPeriod);
				MyTracker.setDebugMode(debug);
				MyTracker.setAttributionListener(new MyTracker.AttributionListener() {
					@Override
					public void onReceiveAttribution(MyTrackerAttribution myTrackerAttribution) {
						String deeplink = myTrackerAttribution.getDeeplink();
						if (debug) { Log.d("WSK:GlobalApplication", "[ML][MyTracker] {onReceiveAttribution} Attribution data: " + myTrackerAttribution.toString()); }
						if (debug) { Log.d("WSK:GlobalApplication", "[ML][MyTracker] {onReceiveAttribution} deeplink=" + deeplink); }
						Intent intent = new Intent("MYTRACKER_ATTRIBUTION");
						// Unlike the Adjust broadcast, the deeplink gets no "{NULL}" substitution.
						intent.putExtra("deeplink", deeplink);
						LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
					}
				});
				MyTracker.initTracker(myTrackerKey, this);
			}
			catch (Exception ex){
				AppLog.logException("WSK:GlobalApplication", "Problem initializing MyTracker in {onCreate}!", ex);
			}
		}

	}

}
