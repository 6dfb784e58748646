/*
 * Application subclass that, on startup, configures the shared image loader, starts a VK
 * access-token tracker and initializes the VK SDK. The static activityClass is set in onCreate and
 * used by the tracker. Whenever the token changes, the tracker relaunches that activity with a
 * vk_access_token extra holding the new token or the word invalidated. The tracker object is
 * created with the instance but reports changes only after startTracking in onCreate.
 */
package net.valsarex.onlinegamewithbillingmlsn;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import app.analytics.GlobalApplication;
import app.debugid.AppLog;
import app.social.SocialNetworkActivity;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GlobalApplicationSN extends GlobalApplication {

	/**
	 * Static and assigned in onCreate; the tracker's intents target whatever class it holds.
	 */
	public static Class activityClass;
	protected boolean debug2 = false;

    /**
     * Sets up the shared image loader once: three threads, 1 MiB memory cache, and the newest
     * requests served first; build() fills in the rest with the loader's defaults.
     */
    public static void initImageLoader(Context context, boolean debugEnabled) {
    	@SuppressWarnings("deprecation")
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPoolSize(3);
        // Cache files are named by an MD5 hash of the image URI.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.memoryCacheSize(1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        if (debugEnabled) config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

	@Override
	public void onCreate() {
		super.onCreate();

		AppLog.init(getApplicationContext());
		debug2 = AppLog.isDebugEnabled();
		if (debug2) Log.i("WSK:OnlineGameAppSN", "onCreate");

		// Assigned before the tracker starts, so any change it reports has a target activity.
		activityClass = SocialNetworkActivity.class;

		initImageLoader(getApplicationContext(), debug2);
		if (debug2) Log.i("WSK:OnlineGameAppSN", "{vkAccessTokenTracker} started");
		accessTokenTracker.startTracking();

        if (debug2) Log.i("WSK:OnlineGameAppSN", "Initializing VK SDK...");
        // Always initialize VK SDK
		VKSdk.initialize(this);
	}

	// Setup here VK access token tracker
	VKAccessTokenTracker accessTokenTracker = new VKAccessTokenTracker() {
		@Override
		public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
			if (newToken == null) {
				if (debug2) Log.i("WSK:OnlineGameAppSN", "VK AccessToken invalidated!");
				Intent i = new Intent(GlobalApplicationSN.this, activityClass);
				// NEW_TASK is needed to start an activity from an application context. CLEAR_TOP
				// reuses a running instance by closing the activities above it.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The literal "invalidated" tells the activity the token is gone; the other branch
				// puts the token string itself.
				i.putExtra("vk_access_token", "invalidated");
				try {
					// A failed launch is only logged, so a token change does not crash the
					// application.
					startActivity(i);
				} catch (Exception e) {
					AppLog.logException("WSK:OnlineGameAppSN", "Can't start activity intent!", e);
				}
			} else {
				if (debug2) Log.i("WSK:OnlineGameAppSN", "VK AccessToken changed to new!");
				Intent i = new Intent(GlobalApplicationSN.this, activityClass);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("vk_access_token", newToken.accessToken);
				try {
					startActivity(i);
				} catch (Exception e) {
					AppLog.logException("WSK:OnlineGameAppSN", "Can't start activity intent!", e);
				}
			}
		}
	};
}
