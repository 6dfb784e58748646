/*
 * Shows periodic reminder notifications from an alarm broadcast, optionally replacing the reminder
 * with a server-provided action text. onReceive runs only between 11:00 and 21:59. It applies the
 * saved language, advances a counter and a back-off schedule kept in the "AlarmReceiver"
 * preferences, and picks the next message from a semicolon-separated string resource. When the
 * counter, config flag, network and saved session ids allow it, it configures an ApiClient, calls
 * goAsync and hands off to run() on a new thread. run() may swap in the action text before calling
 * sendNotification and finishing the broadcast.
 */
package net.valsarex.onlinegame.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import androidx.core.app.NotificationCompat;

import net.valsarex.onlinegame.DrawableIds;
import net.valsarex.onlinegame.IconIds;
import net.valsarex.onlinegame.LayoutIds;
import net.valsarex.onlinegame.StringIds;
import net.valsarex.onlinegame.ViewIds;

import org.json.JSONObject;

import app.debugid.AppLog;

import push.ApiClient;
import push.NetworkHelper;

/**
 * Implements Runnable so the same instance, with fields filled by onReceive, can run the API
 * request on a background thread.
 */
public class AlarmReceiver extends BroadcastReceiver implements Runnable {
	/**
	 * Reassigned at the start of sendNotification and onReceive; gates most of the log output.
	 */
	public boolean debugLogging = false;
	private NotificationManager notificationManager;
	public Context context = null;
	public String settingsName = "";
	/**
	 * Static, so it is shared across receiver instances; onReceive resets it to false and run()
	 * sets it to true when an action text wins, which changes the notification link and icon.
	 */
	public static boolean actionMode = false;
	/**
	 * When true, run() notifies even if the server text equals the stored current_action.
	 */
	public static boolean forceRefresh = false;
	/**
	 * Text to show; set by the message rotation in onReceive and possibly replaced by run().
	 */
	public String notificationText = "";
	/**
	 * Action text saved in preferences, read in onReceive and compared in run() so the same action
	 * is not shown twice.
	 */
	public String currentAction = "";
	public ApiClient apiRequest = null;
	// Keeps the broadcast alive until run() is done
	private PendingResult pendingResult = null;
	
	/**
	 * Posts notification id 1 with the app name as title and msg as text. It returns early on a
	 * null context or an empty message, and logs and swallows any exception thrown while building
	 * or posting.
	 */
	public void sendNotification(Context ctx, String msg) {
		AppLog.init(ctx);
		// Assignment inside the condition: refreshes debugLogging from AppLog before logging.
		if (debugLogging = AppLog.isDebugEnabled()) Log.i("WSK:AlarmReceiver", "{sendNotification}");
		if (ctx == null || msg == null || msg.length() == 0) {
			if (debugLogging) Log.w("WSK:AlarmReceiver", "{sendNotification} WARNING: Wrong parameters!");
			return;
		}
		try {
			notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			String packageName = ctx.getPackageName();
			// A fixed id means each new notification replaces the previous one rather than
			// stacking.
			int id = 1;
			
			RemoteViews contentView = null;
			int resId = IconIds.baseIcon;
			boolean useCustomView = false;
			
			Intent notificationIntent = null;
			// The deep link's page parameter tells MainActivity whether to open the action page or
			// the game.
			if (actionMode) {
				notificationIntent = new Intent("ACTION_VIEW", Uri.parse("omgame://notification?page=action"));
			}
			else {
				notificationIntent = new Intent("ACTION_VIEW", Uri.parse("omgame://notification?page=game"));
			}
			notificationIntent.setClassName(packageName, packageName + ".MainActivity");
			
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, 
				notificationIntent, 0);
			String defaultTitle = ctx.getString(StringIds.appName);
			
			// tickerText is "Title: msg" and also serves as the expanded big text on older
			// releases.
			String buffer = defaultTitle + ": " + msg;
			String tickerText = buffer;
			useCustomView = ctx.getString(StringIds.customViewFlag).equals("1");
			boolean useHtml = ctx.getString(StringIds.htmlFlag).equals("1");
			// The formatted buffer is only used, as HTML, in the custom view.
			buffer = String.format(ctx.getString(StringIds.pushFormat), 
					defaultTitle, msg);
			if (useCustomView) {
				if (debugLogging) Log.i("WSK:AlarmReceiver", "{sendNotification}" +
						" Using custom push view...");
				String custom_icons = ctx.getString(StringIds.customIconCount);
				int cnt = 0;
				try {
					// A non-numeric count is logged and leaves cnt at 0, which keeps the base
					// icon.
					cnt = Integer.parseInt(custom_icons);
				}
				catch(Exception ex) {
					Log.e("WSK:AlarmReceiver", "EXCEPTION: " + ex.getMessage());
					Log.w("WSK:AlarmReceiver",
						"WARNING: {R.string.custom_push_icons} is incorrect: " +
						custom_icons
					);
				}
				if (cnt > 0) {
					// Random index in 1..cnt; e.g. cnt 3 and Math.random() 0.7 give floor(2.1) + 1
					// = 3. Indexes above 8 match no case and keep the base icon.
					int index = 1 + (int) Math.floor(Math.random() * cnt);
					if (debugLogging) Log.i("WSK:AlarmReceiver", "{sendNotification}" +
							" Custom icon index: " + index);
					switch(index) {
						case 1: resId = IconIds.customIcon1; break;
						case 2: resId = IconIds.customIcon2; break;
						case 3: resId = IconIds.customIcon3; break;
						case 4: resId = IconIds.customIcon4; break;
						case 5: resId = IconIds.customIcon5; break;
						case 6: resId = IconIds.customIcon6; break;
						case 7: resId = IconIds.customIcon7; break;
						case 8: resId = IconIds.customIcon8; break;
					}
					// Action notifications use the first custom icon, overriding the random pick.
					if (actionMode) {
						resId = IconIds.customIcon1;
					}
				}
				contentView = new RemoteViews(packageName, LayoutIds.notificationLayout);
				contentView.setImageViewResource(ViewIds.icon, resId);
				contentView.setInt(
					ViewIds.container,
					"setBackgroundResource",
					IconIds.notificationBackground
				);
				contentView.setTextViewText(ViewIds.title, defaultTitle);
				if (useHtml) {
					contentView.setTextViewText(ViewIds.message, Html.fromHtml(buffer));
				}
				else {
					contentView.setTextViewText(ViewIds.message, msg);
				}
			}
			
			// Below API 26 NotificationCompat is used without a channel; from 26 on a channel is
			// required, so the other branch creates one first.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				if (debugLogging) Log.i("WSK:AlarmReceiver", "{sendNotification}" +
						" Using builder SDK<26 ...");
				
				NotificationCompat.Builder builder = null;
	
				NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
				notiStyle.bigText(tickerText);
				
				// Before Lollipop the large icon resource serves as the small icon.
				int icon = IconIds.largeIcon;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					icon = DrawableIds.smallIconDrawable;
				}
				builder = new NotificationCompat.Builder(ctx)
					.setAutoCancel(true)
					.setOnlyAlertOnce(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setSmallIcon(icon)
					.setContentTitle(defaultTitle)
					.setTicker(tickerText)
					.setStyle(notiStyle)
					.setContentText(msg);
				// With a custom view the RemoteViews layout replaces the standard content.
				if (useCustomView) builder.setContent(contentView);
				
				// Preapre and set large icon
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// A failure decoding the large icon only skips the large icon; the
					// notification is still posted.
					try {
						// Prepare icon bitmap
						BitmapFactory.Options options = new BitmapFactory.Options();
						builder.setLargeIcon(
							BitmapFactory.decodeResource(
								ctx.getResources(), IconIds.largeIcon, options
							)
						);
					}
					catch(Exception ex) {
						if (debugLogging) AppLog.logException("WSK:AlarmReceiver", "WARNING: Cant prepare icon bitmap!", ex);
					}
				}
				
				builder.setContentIntent(contentIntent);
				notificationManager.notify(id, builder.build());
			}
			else {
				if (debugLogging) Log.i("WSK:AlarmReceiver", "{sendNotification}" +
						" Using builder SDK>=26 ...");
				String NOTIFICATION_CHANNEL_ID = "default";
				
				NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, "Channel Name", NotificationManager.IMPORTANCE_HIGH);
				// Channel "default" is created with high importance before building the
				// notification that uses its id.
				notificationManager.createNotificationChannel(notificationChannel);
				
				Notification.Builder builder = new Notification.Builder(ctx, NOTIFICATION_CHANNEL_ID)
					.setChannelId(NOTIFICATION_CHANNEL_ID)
					// small icon, title and text are required
					.setAutoCancel(true)
					.setOnlyAlertOnce(true)
					.setSmallIcon(DrawableIds.smallIconDrawable)
					.setColor(Color.BLACK)
					.setContentTitle(defaultTitle)
					.setTicker(tickerText)
					.setContentText(msg);
				if (useCustomView) builder.setCustomContentView(contentView);
				
				// Prepare icon bitmap
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					builder.setLargeIcon(
						BitmapFactory.decodeResource(
							ctx.getResources(), IconIds.largeIcon, options
						)
					);
				}
				catch(Exception ex) {
					if (debugLogging) AppLog.logException("WSK:AlarmReceiver", "WARNING: Cant prepare icon bitmap!", ex);
				}
				
				builder.setContentIntent(contentIntent);
				notificationManager.notify(id, builder.build());
			}
		}
		catch(Exception ex) {
			// Any failure drops the notification, leaving only these log lines.
			Log.e("WSK:AlarmReceiver", "EXCEPTION: " + ex.getMessage());
			Log.w("WSK:AlarmReceiver", "WARNING: Problem sending notification!");
			return;
		}
	}

	/**
	 * Runs on every alarm broadcast. The order matters: locale before reading any string resource,
	 * counter saved before the modulo check, and schedule update before deciding on the server
	 * request.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		AppLog.init(context);
		// The debug flag here comes from AppLog.isDebugBuild; sendNotification later overwrites it
		// from isDebugEnabled.
		if (debugLogging = AppLog.isDebugBuild()) Log.i("WSK:AlarmReceiver", "{onReceive}");
		SharedPreferences pref = null;
		SharedPreferences alarmSettings = null;
		SharedPreferences.Editor editor = null;
		
		// check time limits (clock hour)
		Date cd = Calendar.getInstance().getTime();
		int curHour = cd.getHours();
		
		if (debugLogging) Log.i("WSK:AlarmReceiver", "{onReceive} Current hour: " + curHour);
		
		// Only hours 11 through 21 proceed, i.e. 11:00 to 21:59 local time. Outside that window
		// nothing is counted, saved or shown.
		if (curHour < 11 || curHour > 21) {
			if (debugLogging) Log.i("WSK:AlarmReceiver", "{onReceive}" + 
				" Alert notification skipped by hours limit!");
			return;
		}
		// Reset so a reminder from this broadcast opens the game page unless run() switches to
		// action mode.
		actionMode = false;
		// Default shared preferences file, where lang, feedback and the session ids are read from.
		settingsName = context.getPackageName() + "_preferences";
		if (debugLogging) Log.i("WSK:AlarmReceiver", "Settings ID: " + settingsName);
		pref = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
			
		// -----------------------------------------------------------------------------------
		// Check current locale settings
		// -----------------------------------------------------------------------------------
		String langStr = "";
		try {
			langStr = pref.getString("lang", "");
		}
		catch(Exception ex2) {
			if (debugLogging) Log.e("WSK:AlarmReceiver", "EXCEPTION: " + ex2.getMessage());
			if (debugLogging) Log.w("WSK:AlarmReceiver", "WARNING: Problem reading app settings!");
		}
		Log.i("WSK:AlarmReceiver", "Current language: " + langStr);
		// Applies the saved language to the resources so the app name and messages below are read
		// in that language.
		if (langStr.length() > 0) {
			try {
				Locale locale = new Locale(langStr);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.setToDefaults();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (debugLogging) Log.w("WSK:AlarmReceiver", "Using old way to set locale!");
					config.locale = locale;
				}
				else config.setLocale(locale);
				context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
			}
			catch(Exception ex) {
				AppLog.logException("WSK:AlarmReceiver", "Problem setting locale language!", ex);
			}
		}
		
		// Schedule state: ar_index is the back-off step, ar_msg the next message position,
		// ar_alarmed the time of the last reminder in milliseconds, and ar_counter the number of
		// broadcasts seen with network.
		int repeater_index = 0;
		int repeater_msg = 0;
		long last_alarm = 0;
		long alarms_count = 0;
		try {
			alarmSettings = context.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
			repeater_index = alarmSettings.getInt("ar_index", 0);
			repeater_msg = alarmSettings.getInt("ar_msg", 0);
			last_alarm = alarmSettings.getLong("ar_alarmed", 0);
			alarms_count = alarmSettings.getLong("ar_counter", 0);
		}
		catch(Exception ex2) {
			if (debugLogging) Log.e("WSK:AlarmReceiver", "EXCEPTION: " + ex2.getMessage());
			if (debugLogging) Log.w("WSK:AlarmReceiver", "WARNING: Problem reading parameters!");
		}
		Log.i("WSK:AlarmReceiver", "Current parameters:" +
			" index=" + repeater_index + 
			" msg=" + repeater_msg + 
			" alarmed=" + last_alarm);
		
		// Check Internet access
		boolean hasNetwork = NetworkHelper.isNetworkAvailable(context);
		// The counter only counts broadcasts with network, so the action check period below is
		// measured in online alarms.
		if (hasNetwork) {
			alarms_count++;
		}
		else {
			if (debugLogging) Log.i("WSK:AlarmReceiver", "NOTE: Without network counter not incremented!");
		}
		if (debugLogging) Log.i("WSK:AlarmReceiver", "Counter: " + alarms_count);
		try {
			alarmSettings = context.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
			editor = alarmSettings.edit();
			editor.putLong("ar_counter", alarms_count);
			// apply() writes asynchronously; commit() covers releases before Gingerbread, where
			// apply() does not exist.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			}
			else {
				editor.commit();
			}
		}
		catch(Exception ex2) {
			if (debugLogging) AppLog.logException("WSK:AlarmReceiver", "Problem saving counter!", ex2);
		}
		long ms = Calendar.getInstance().getTimeInMillis();
		long dayMilisec = 86400000;
		long need_alarm = 0;
		
		boolean save_params = false;
		// First run: the clock starts now and is saved, so the first reminder comes two days later
		// rather than immediately.
		if (last_alarm == 0) {
			last_alarm = ms;
			save_params = true;
			repeater_index = 0;
		}
		// Back-off by step: steps 0 and 1 wait 2 days, step 2 waits 3, step 3 waits 4. Step 4 and
		// above leave the period at 0, which ends the scheduled reminders.
		if (repeater_index == 3) {
			need_alarm = 4 * dayMilisec;
		} else if (repeater_index == 2) {
			need_alarm = 3 * dayMilisec;
		} else if (repeater_index == 1) {
			need_alarm = 2 * dayMilisec;
		} else if (repeater_index == 0) {
			need_alarm = 2 * dayMilisec;
		}
		if (need_alarm == 0) {
			if (debugLogging) Log.i("WSK:AlarmReceiver", "Period undefined!");
		}
		// Example: at step 2 with the last reminder 3.5 days ago, 3.5 days >= 3 days, so a message
		// is picked and the step becomes 3.
		if (need_alarm > 0 && ms - last_alarm >= need_alarm) {
			if (debugLogging) Log.i("WSK:AlarmReceiver", "Notification needed! Index: " + repeater_index);
			// Messages come from one string resource split on ';'. An out-of-range position wraps
			// to 0, so the rotation restarts after the last message.
			String[] messages = context.getString(StringIds.messages).split(";");
			if (repeater_msg < 0) repeater_msg = 0;
			if (repeater_msg >= messages.length) repeater_msg = 0;
			notificationText = messages[repeater_msg];
			if (debugLogging) Log.i("WSK:AlarmReceiver", "Message: [" + repeater_msg + "] " + notificationText);
			save_params = true;
			repeater_msg++;
			repeater_index++;
			last_alarm = ms;
		}
		else {
			if (debugLogging) Log.i("WSK:AlarmReceiver", "Notification not needed!" + 
				" [period]: " + need_alarm + 
				" [mills]:" + ms + 
				" [alarmed]:" + last_alarm + 
				" [mills-alarmed]:" + (ms - last_alarm)
			);
		}
		
		// Saved when a reminder was chosen or on the first run; otherwise the stored schedule is
		// left untouched.
		if (save_params) {
			if (debugLogging) Log.i("WSK:AlarmReceiver", "Saving alarm parameters...");
			try {
				alarmSettings = context.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
				editor = alarmSettings.edit();
				editor.putLong("ar_alarmed", last_alarm);
				editor.putInt("ar_index", repeater_index);
				editor.putInt("ar_msg", repeater_msg);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					editor.apply();
				}
				else {
					editor.commit();
				}
			}
			catch(Exception ex2) {
				if (debugLogging) Log.e("WSK:AlarmReceiver", "EXCEPTION: " + ex2.getMessage());
				if (debugLogging) Log.w("WSK:AlarmReceiver", "WARNING: Problem saving parameters!");
			}
		}
		
		boolean needNotification = true;
		
		String feedbackSting = pref.getString("feedback", "");
		
		if (debugLogging) Log.d("WSK:AlarmReceiver", "{onReceive}" +
			" feedbackString: " + feedbackSting
		);
		// cntLimit defaults to 1, so every counted alarm may check for an action; the feedback
		// JSON can raise it via notify_action_check. A non-numeric value throws and is caught,
		// which keeps 1.
		int cntLimit = 1;
		if (feedbackSting.length() > 0) {
			try {
				JSONObject feedbackData = new JSONObject(feedbackSting);
				String notifyActionCheck = feedbackData.optString("notify_action_check");
				if (debugLogging) Log.d("WSK:AlarmReceiver", "{onReceive}" +
					" notifyActionCheckString: " + notifyActionCheck
				);
				if (notifyActionCheck.length() > 0) {
					cntLimit = Integer.valueOf(notifyActionCheck);
				}
			}
			catch(Exception ex) {
				if (debugLogging) AppLog.logException("WSK:AlarmReceiver", "WARNING: Cant prepare feedback params!", ex);
			}
		}
		if (debugLogging) Log.d("WSK:AlarmReceiver", "{onReceive}" +
			" Notify action check value: " + cntLimit
		);
		if (cntLimit > 0) {
			// Example: cntLimit 3 allows the request only when the counter is 3, 6, 9 and so on. A
			// limit of 0 or below disables it.
			if (alarms_count % cntLimit == 0) {
				if (debugLogging) Log.d("WSK:AlarmReceiver", "{onReceive}" +
					" Notify action allowed by counter"
				);
			}
			else {
				needNotification = false;
			}
			// The notifyFlag string resource must be "1" for the server request.
			if (!context.getString(StringIds.notifyFlag).equals("1")) {
				if (debugLogging) Log.d("WSK:AlarmReceiver", "{onReceive}" +
					" Notify disabled by config"
				);
				needNotification = false;
			}
		}
		else {
			needNotification = false;
		}
		
		// needNotification only gates the server request; the scheduled reminder in
		// notificationText is still shown further down.
		if (!NetworkHelper.isNetworkAvailable(context) || !needNotification) {
			if (debugLogging) Log.i("WSK:AlarmReceiver", "{onReceive}" +
				" No network connectoin or action request not allowed!"
			);
		}
		else {
			if (debugLogging) Log.d("WSK:AlarmReceiver", "{onReceive}" +
				" Request for user state and action data..."
			);
			String appId = context.getString(StringIds.appId);
			String cid = pref.getString("current_pid", "");
			String dataId = pref.getString("current_xid", "");
			String sid = pref.getString("current_sid", "");
			String uid = pref.getString("current_uid", "");
			currentAction = pref.getString("current_action", "");
			boolean permission = false;
			// The request needs every id present and a user id other than "0".
			if (appId.length() > 0 && cid.length() > 0 && dataId.length() > 0 && 
				sid.length() > 0 && uid.length() > 0 && !uid.equals("0")
			) permission = true;
			if (!permission) {
				if (debugLogging) Log.i("WSK:AlarmReceiver", "{onReceive}" +
					" No conditions for request!"
				);
			}
			else {
				ApiClient apiRequest = new ApiClient(context);
				// Stored in the field so run() on the other thread sees the configured client.
				this.apiRequest = apiRequest;
				apiRequest.debug = debugLogging;
				apiRequest.configure(appId, cid, dataId);
				apiRequest.setAction("action");
				apiRequest.addStringParam("session", sid);
				apiRequest.addStringParam("action_check", "1");
				apiRequest.connectTimeout = 5000;
				apiRequest.readTimeout = 5000;
				// Request is done in background
				pendingResult = goAsync();
				new Thread(this).start();
				// Returning here skips the reminder below; run() shows it instead, so it is posted
				// only once.
				return;
			}
		}
		
		// Reached only when no server request was started.
		if (notificationText.length() > 0) {
			sendNotification(context, notificationText);
		}
	}

	/**
	 * Executes on the thread started by onReceive, reading the fields it set. It sends the
	 * request; on success with error code 0 and a new personal or action text, that text replaces
	 * the reminder and is recorded as the current action.
	 */
	@Override
	public void run() {
		if (debugLogging) Log.i("WSK:AlarmReceiver", "{@} This is runnable thread!");
		if (debugLogging) Log.i("WSK:AlarmReceiver", "{@} We know that text is: " + notificationText);
		if (debugLogging) Log.i("WSK:AlarmReceiver", "{@} Sending API request...");
		if (apiRequest != null) apiRequest.sendRequest();
		if (apiRequest != null && apiRequest.success && apiRequest.errorCode == 0) {
			String uid = apiRequest.getResponseString("uid");
			String actionText = apiRequest.getResponseString("action_text");
			String actionUrl = apiRequest.getResponseString("action_url");
			String personalText = apiRequest.getResponseString("personal_promo_text");
			
			if (debugLogging) Log.i("WSK:AlarmReceiver", "=> Action text: " + actionText);
			if (debugLogging) Log.i("WSK:AlarmReceiver", "=> Personal text: " + personalText);
			if (debugLogging) Log.i("WSK:AlarmReceiver", "=> Action url: " + actionUrl);
			// A single trailing period is stripped from the action text.
			if (actionText.endsWith(".")) {
				actionText = actionText.substring(0, actionText.length() - 1);
				if (debugLogging) Log.i("WSK:AlarmReceiver", "=> Action text updated: [" + actionText + "]");
			}
			if (actionText.length() <= 0) actionText = "";
			// Personal promo text takes priority and falls back to the action text when empty.
			if (personalText.length() <= 0) personalText = actionText;
			boolean need_notify = true;
			// An empty text or a user id of "0" yields no action notification.
			if (personalText.length() == 0 || uid.equals("0")) {
				need_notify = false;
			}
			// The same text as the saved current_action is not shown again unless forceRefresh is
			// set.
			if (personalText.equals(currentAction) && !forceRefresh) {
				need_notify = false;
			}
			if (need_notify) {
				notificationText = personalText;
				// Switches sendNotification to the action deep link and the first custom icon.
				actionMode = true;
				if (debugLogging) Log.i("WSK:AlarmReceiver", "Saving action text...");
				try {
					// Saving the text as current_action makes the next run compare against it and
					// skip the repeat.
					SharedPreferences.Editor editor = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE).edit();
					editor.putString("current_action", personalText);
					editor.putString("current_action_url", actionUrl);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						editor.apply();
					}
					else {
						editor.commit();
					}
				}
				catch(Exception ex2) {
					if (debugLogging) Log.e("WSK:AlarmReceiver", "EXCEPTION: " + ex2.getMessage());
					if (debugLogging) Log.w("WSK:AlarmReceiver", "WARNING: Problem saving action text!");
				}
			}
			else {
				if (debugLogging) Log.d("WSK:AlarmReceiver", "{onReceive}" +
					" Action text is the same or impossible to show action!" +
					" No need to notify"
				);
			}
		}
		else {
			if (debugLogging) Log.i("WSK:AlarmReceiver", "{onReceive} Something wrong with request!");
		}
		if (debugLogging) Log.i("WSK:AlarmReceiver", "{@} Actions done!");

		// Show notification regardless of request ability
		if (notificationText != null && notificationText.length() > 0) {
			sendNotification(context, notificationText);
		}
		// Ends the async broadcast started by goAsync.
		if (pendingResult != null) pendingResult.finish();
	}
}
