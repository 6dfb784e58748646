/*
 * Queues analytics events, persists the unsent ones as a JSON array in shared preferences, and
 * delivers them one at a time on a background thread through an ApiClient "track" request. Callers
 * add base parameters, call init once with url, app id and secret (which also restores the cached
 * queue), then call sendEvent. Each sendEvent call copies missing base parameters into the event,
 * appends it, rewrites the cache and makes sure a worker is running. The worker scans the list
 * under the manager's lock, sends the oldest unsent event, backs off on network failures and ends
 * when nothing unsent is left, so it has to be started again for new events.
 */
package app.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.debugid.AppLog;
import push.ApiClient;
import push.NetworkHelper;

public class EventManager {
	/**
	 * Mirrors AppLog's debug switch, read once in the constructor; most log lines here are guarded
	 * by it.
	 */
	public boolean debug = false;
	private Context context = null;
	/**
	 * Every event passed to sendEvent plus those restored by init; sent events stay in this list
	 * and are only left out of the persisted copy.
	 */
	public ArrayList<TrackerEvent> events;
	public Bundle baseParams;
	public SharedPreferences prefs;
	private boolean initialized = false;
	private ApiClient apiClient;
	/**
	 * Every event below this index is known to be sent; the worker in this class only ever moves
	 * it forward.
	 */
	protected int firstUnsentIndex = 0;
	/**
	 * Current worker thread, or null; it is kept after the thread finishes until startWorker sees
	 * it TERMINATED.
	 */
	private Thread workerThread = null;

	public EventManager(Context context){
		this.context = context;

		AppLog.init(context);
		debug = AppLog.isDebugEnabled();
		if (debug) { Log.i("WSK:EventManager", "Event Manager created"); }

		this.events = new ArrayList<TrackerEvent>();
		this.baseParams = new Bundle();
		// Package name plus "_preferences" is the file name Android uses for the default shared
		// preferences.
		this.prefs = this.context.getSharedPreferences(this.context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		this.initialized = false;
	}

	/**
	 * Registers a parameter for every later event that does not already carry that key. A null key
	 * is ignored, a null value is stored as an empty string, and a repeated key overwrites the
	 * earlier value. Returns this for chaining.
	 */
	public EventManager addBaseParam(String key, String value){
		if(key == null){
			return this;
		}
		if(value == null){
			value = "";
		}
		if (debug) Log.i("WSK:EventManager", "Base parameter: "+key+"="+value);
		this.baseParams.putString(key, value);
		return this;
	}

	/**
	 * Only the first call with non-empty url, appId and secret takes effect. A call with any of
	 * them null or empty leaves the manager uninitialized so it can be retried, and calls after a
	 * success are ignored. Restoring the cache does not start the worker, so restored events wait
	 * for the next sendEvent or startWorker call.
	 */
	public void init(String url, String appId, String secret){
		if(!initialized) {
			if (debug) Log.i("WSK:EventManager", "Initializing...");
			if (url==null || url.equals("") || appId==null || appId.equals("") || secret==null || secret.equals("")) {
				if (debug) Log.e("WSK:EventManager", "ERROR: Event manager wrong parameters!");
				this.initialized = false;
				return;
			}

			apiClient = new ApiClient(this.context);
			apiClient.debug = debug;
			apiClient.configure(url, appId, secret);

			try {
				JSONArray json;
				String str = this.prefs.getString("events_cache", "");
				// An empty or "[]" cache means nothing to restore. If parsing fails, the catch
				// below still lets the manager become initialized, keeping the events read before
				// the failure.
				if (str != null && !str.equals("") && !str.equals("[]")) {
					json = new JSONArray(str);
					for (int i = 0; i < json.length(); i++) {
						JSONObject jsonElement = json.getJSONObject(i);
						TrackerEvent jsonEvent = new TrackerEvent(jsonElement);
						this.events.add(jsonEvent);
					}
				}
				Log.i("WSK:EventManager", "Events restored: "+events.size());
			}
			catch (Exception ex){
				AppLog.logException("WSK:EventManager", "Problem loading events list!", ex);
			}
			this.initialized = true;
		}
		else {
			Log.i("WSK:EventManager", "Event Manager already initialized!");
		}
	}

	/**
	 * Rewrites the whole cache with only the unsent events, so an event marked sent drops out of
	 * storage on the next save. It is synchronized so that saves from the worker and from
	 * sendEvent do not walk the list at the same time.
	 */
	protected synchronized void saveEvents(){
		if (debug) Log.i("WSK:EventManager", "{saveEventsList} Saving events list...");
		if(prefs == null) return;
		try{
			JSONArray json = new JSONArray();
			for (TrackerEvent event: this.events) {
				if (event.sent) {
					continue;
				}
				JSONObject jsonEvent = event.toJson();
				json.put(jsonEvent);
			}
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString("events_cache", json.toString());
			// apply() exists from API level 9 and writes to disk asynchronously; older devices
			// fall back to the blocking commit().
			if (Build.VERSION.SDK_INT >= 9) { editor.apply(); } else { editor.commit(); }
		}
		catch (Exception ex){
			AppLog.logException("WSK:EventManager", "[ML] {saveEventsList} Problem saving events list!", ex);
		}
	}

	/**
	 * Ignored until init has succeeded. The event passed in is changed in place: each base
	 * parameter whose key the event lacks is copied in, so the event's own value wins. For
	 * example, base channel=5 with event channel=7 keeps 7. The event is then queued, the cache is
	 * rewritten and a worker is started if none is alive.
	 */
	public synchronized void sendEvent(TrackerEvent event){
		if(event == null || !initialized){ return; }
		if (debug) Log.i("WSK:EventManager", "Send event: "+event.type);
		for (String key: baseParams.keySet()) {
			if(event.params.containsKey(key)){ continue; }
			String value = baseParams.getString(key);
			if(value != null){
				event.putParam(key, value);
			}
		}
		events.add(event);
		saveEvents();
		startWorker();
	}

	/**
	 * Keeps at most one worker. A finished thread cannot be restarted, so a TERMINATED one is
	 * dropped and replaced by a new thread, while a live one is left to pick up the new events on
	 * its own.
	 */
	public void startWorker(){
		if(!initialized){
			if (debug) Log.e("WSK:EventManager", "WARNING: Event manager not initialized!");
			return;
		}

		if(workerThread != null && workerThread.getState() == Thread.State.TERMINATED){
			if (debug) Log.i("WSK:EventManager", "{start} Process Task already terminated");
			workerThread = null;
		}

		if(workerThread == null){
			if (debug) Log.i("WSK:EventManager", "{start} Starting Process Task...");
			workerThread = new Thread(new EventTask());
			workerThread.start();
		}
		else {
			if (debug) Log.i("WSK:EventManager", "{start} Process Task already running!");
		}
	}

	public void stopWorker(){
		if (debug) Log.i("WSK:EventManager", "Stopping Event Manager process...");

		if(workerThread == null){
			if (debug) Log.i("WSK:EventManager", "> Process Task not running");
		}
		else {
			Thread.State state = workerThread.getState();
			if( state == Thread.State.RUNNABLE ){ Log.i("WSK:EventManager", "> Thread: RUNNABLE"); }
			if( state == Thread.State.BLOCKED ){ Log.i("WSK:EventManager", "> Thread: BLOCKED"); }
			if( state == Thread.State.NEW ){ Log.i("WSK:EventManager", "> Thread: NEW"); }
			if( state == Thread.State.TERMINATED ){ Log.i("WSK:EventManager", "> Thread: TERMINATED"); }
			if( state == Thread.State.TIMED_WAITING ){ Log.i("WSK:EventManager", "> Thread: TIMED_WAITING"); }
			if( state == Thread.State.WAITING ){ Log.i("WSK:EventManager", "> Thread: WAITING"); }

			// interrupt only stops the task while it sleeps in the wait loop; a running request
			// finishes first. The reference stays until the thread ends, so startWorker starts no
			// second task beside it.
			if(state != Thread.State.TERMINATED) {
				workerThread.interrupt();
			}
		}
	}

	/**
	 * Worker loop. Each pass either counts down the wait one second at a time or sends the next
	 * unsent event, and the task returns once nothing unsent remains.
	 */
	public class EventTask implements Runnable {
		/**
		 * Seconds still to sleep before the next send attempt.
		 */
		private int waitSeconds = 0;
		/**
		 * Grows by 4 on each network failure in a row and resets after any other outcome; it
		 * drives the back-off.
		 */
		private int retryDelay = 0;
		public boolean stopped = false;

		public EventTask(){
		}

		@Override
		public void run() {
			if (!initialized) {
				if (debug) Log.e("WSK:EventManager", "WARNING: Event manager not initialized!");
				return;
			}

			if (debug) Log.i("WSK:EventManager", "{EventManagerTask} Running...");

			TrackerEvent event;
			String param;
			try {
				while (!stopped) {

					// An interrupt from stopWorker during the sleep breaks out of the loop and
					// ends the thread.
					if (waitSeconds > 0) {
						waitSeconds--;

						try {
							if (debug) Log.i("WSK:EventManager", "{EventManagerTask} Wait: " + waitSeconds);
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							if (debug) Log.e("WSK:EventManager", "EXCEPTION: "+e.getMessage());
							if (debug) Log.w("WSK:EventManager", "WARNING: {EventManagerTask} Sleep interrupted!");
							break;
						}
						continue;
					}

					event = null;
					// Sent events at the start of the list move firstUnsentIndex forward, so later
					// passes skip them. The oldest unsent event is sent first. The scan holds the
					// lock that sendEvent adds under.
					synchronized (EventManager.this) {
						for (int i = firstUnsentIndex; i < events.size(); i++) {
							if (events.get(i).sent) {
								firstUnsentIndex = i + 1;
							} else {
								event = events.get(i);
								break;
							}
						}
					}

					//send event
					if (event != null) {
						if (debug) Log.i("WSK:EventManager", "{EventManagerTask} Sending: " + event.type);
						// Without a connection the event is not attempted: the task waits 10
						// seconds, clears the back-off, then tries the same event again.
						if (!NetworkHelper.isNetworkAvailable(context)) {
							if (debug) Log.w("WSK:EventManager", "WARNING: No network connection!");
							waitSeconds = 10;
							retryDelay = 0;
							continue;
						}
						// The request carries action "track", the event type, its time in seconds
						// and every non-null event parameter, base ones included.
						apiClient.setAction("track");
						apiClient.addStringParam("event", event.type);
						apiClient.addStringParam("time", String.valueOf(event.time));
						for (String key: event.params.keySet()) {
							param = event.params.getString(key);
							if(param != null){
								apiClient.addStringParam(key, param);
							}
						}
						apiClient.sendRequest();

						// On success the event is marked sent and saved, so it leaves the cache,
						// and the loop goes straight on to the next event without waiting.
						if (apiClient.success) {
							if (debug) Log.i("WSK:EventManager", "{EventManagerTask} Event successfully sent!");
							event.sent = true;
							saveEvents();
							retryDelay = 0;

							// A non-empty "feedback" value lists further response fields,
							// comma-separated. For "coins,level" the local broadcast carries the
							// extras event, feedback, coins and level; empty names are skipped.
							String feedback = apiClient.getResponseString("feedback");
							if (feedback != null && feedback.length() > 0) {
								if (debug) Log.w("WSK:EventManager", "{EventManagerTask} Sending feedback intent...");
								if (debug) Log.w("WSK:EventManager", "{EventManagerTask} Feedback: " + feedback);
								String fieldName;
								Intent intent = new Intent("EVENT_MANAGER_FEEDBACK");
								intent.putExtra("event", event.type);
								intent.putExtra("feedback", feedback);
								for (String key: feedback.split(",")) {
									fieldName = key;
									if (fieldName == null || fieldName.length() == 0) {
										continue;
									}
									intent.putExtra(fieldName, apiClient.getResponseString(fieldName));
								}
								LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							}
							continue;
						} else {
							// Error code 0 is handled as a transport failure and retried with
							// growing waits: 8, 12, 16 seconds and so on, as retryDelay goes 4, 8,
							// 12.
							if (apiClient.errorCode == 0) {
								if (debug) Log.w("WSK:EventManager", "{EventManagerTask} Event sending error - network problem!");
								retryDelay += 4;
								waitSeconds = retryDelay + 4;
							} else {
								if (debug) Log.w("WSK:EventManager", "{EventManagerTask} Event sending error: API error = " + apiClient.errorCode + " / " + apiClient.errorString + " / " + apiClient.errorDetail);
								event.sent = true;
								saveEvents();
								waitSeconds = 2;
								retryDelay = 0;
							}
							continue;
						}
					}

					// Reached only when the scan found no unsent event. The thread then ends, and
					// the next sendEvent or startWorker starts a new one.
					if (debug) Log.i("WSK:EventManager", "{EventManagerTask} Nothing to do - finishing!");
					break;
				}
			}
			catch (Exception ex){
				// Any unexpected exception ends the worker, and unsent events stay queued for the
				// next start.
				AppLog.logException("WSK:EventManager", "[ML] {EventManagerTask} Exception occured!", ex);
				if (debug) Log.w("WSK:EventManager", "WARNING: {EventManagerTask} Task interrupted!");
			}
			if (debug) Log.i("WSK:EventManager", "{EventManagerTask} Finished!");
		}
	}

}
