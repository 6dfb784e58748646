/*
 * Tests PushManager against its "PushManager" preferences. requestStatus stores a wanted status
 * and tags as pm_status_needed and pm_tags_needed. The constructor loads pm_status and pm_tags. A
 * PushTask run on a plain thread works a request until pm_status_needed is back to 0.
 * getRegistrationId returns a stored id only while it is less than a day old and saved for the
 * current app version. The private fields processThread and gcm are reached by reflection.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("PushManager", Context.MODE_PRIVATE);

    @Test
    public void requestIsPersistedAndTheDisabledManagerStartsNoThread() throws Exception {
        // The stored state the constructor is expected to load into tags and status.
        prefs.edit().putString("pm_tags", "RU").putInt("pm_status", 2).commit();
        PushManager manager = new PushManager(context);
        manager.requestStatus(1, "EN");
        assertEquals(1, prefs.getInt("pm_status_needed", 0));
        assertEquals("EN", prefs.getString("pm_tags_needed", ""));
        // The state was loaded from the settings, and the manager stays disabled.
        assertEquals("RU", manager.tags);
        assertFalse(manager.enabled);
        Field thread = PushManager.class.getDeclaredField("processThread");
        thread.setAccessible(true);
        // A null worker field shows requestStatus started no processing thread while the manager
        // is disabled.
        assertNull(thread.get(manager));

        manager.requestStatus(2, null);
        // A null tag list is stored as an empty string; the "x" default proves the key was
        // written.
        assertEquals("", prefs.getString("pm_tags_needed", "x"));
    }

    private static Thread runTask(PushManager manager) {
        // PushTask is an inner class, so it needs the manager instance; running it on a plain
        // thread lets the test join it.
        Thread task = new Thread(manager.new PushTask());
        task.start();
        return task;
    }

    @Test
    public void subscribeFinishesAndARunningTaskTakesANewRequest() throws Exception {
        prefs.edit().clear().putInt("pm_status", 2).commit();
        PushManager manager = new PushManager(context);
        manager.requestStatus(1, "EN");
        Field gcm = PushManager.class.getDeclaredField("gcm");
        gcm.setAccessible(true);
        // Gives the task a messaging client so it reaches the registration step.
        gcm.set(manager, com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context));
        // Registration fails, so the task waits to retry; an unsubscribe then replaces the request.
        Thread task = runTask(manager);
        // Gives the task time to fail and start waiting before the new request arrives.
        Thread.sleep(300);
        manager.requestStatus(2, null);
        // Waits up to 5 seconds, then interrupts so a task still waiting cannot outlive the test.
        task.join(5000);
        task.interrupt();
        // 0 means the replacing unsubscribe request was completed and cleared.
        assertEquals(0, prefs.getInt("pm_status_needed", -1));

        // With a stored registration the subscribe completes.
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        // A fresh id saved for the current versionCode lets the subscribe go ahead without
        // registering again.
        prefs.edit().putString("pm_registration_id", "reg-1").putInt("pm_app_version", version)
                .putLong("pm_gcm_utime", PushManager.getTimeMillis()).commit();
        manager.requestStatus(1, "EN");
        task = runTask(manager);
        task.join(5000);
        task.interrupt();
        assertEquals(1, prefs.getInt("pm_status", 0));
        assertEquals("EN", prefs.getString("pm_tags", ""));
        assertEquals(0, prefs.getInt("pm_status_needed", -1));
    }

    @Test
    public void registrationIdExpiresWithAgeAndAppVersion() throws Exception {
        PushManager manager = new PushManager(context);
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        long now = PushManager.getTimeMillis();
        prefs.edit().putString("pm_registration_id", "reg-1").putInt("pm_app_version", version)
                .putLong("pm_gcm_utime", now - 1000).commit();
        assertEquals("reg-1", manager.getRegistrationId());
        // One day plus one second old: the id counts as expired.
        prefs.edit().putLong("pm_gcm_utime", now - 86400000L - 1000).commit();
        assertEquals("", manager.getRegistrationId());
        // A zero save time also counts as expired.
        prefs.edit().putLong("pm_gcm_utime", 0).commit();
        assertEquals("", manager.getRegistrationId());
        // A fresh id saved under a different app version is rejected.
        prefs.edit().putLong("pm_gcm_utime", now).putInt("pm_app_version", version + 1).commit();
        assertEquals("", manager.getRegistrationId());
    }
}
