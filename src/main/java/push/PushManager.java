package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import app.debugid.AppLog;

import java.util.Calendar;

/**
 * Keeps a subscribe/unsubscribe request persisted in SharedPreferences and drives it to completion
 * on one background thread, retrying until the current status matches the requested one or the
 * request is dropped.
 */
public class PushManager {

  // Info
  public boolean debug = false;
  public boolean enabled = true;
  private boolean initialized = false;

  // GCM Sender ID
  public String senderId = "";

  // Azure Notification Hub
  public String hubName;
  public String hubConnectionString;

  // GCM Manager
  private GoogleCloudMessaging gcm = null;
  private Context context = null;

  // Current state
  // 0:Undefined 1:Subscribed 2:Unsubscibed
  public String tags = "";
  public int status = 0;
  
  // Required state
  // 0:Nothing 1:Subscribe 2:Unsubscibe
  private int statusNeeded = 0;
  public String tagsNeeded = "";

  // Current state timestamp (uTime)
  public long statusTime = 0;
  public long registrationTime = 0;

  // Process task
  private int pendingAction = 0;
  private int tryIndex = 0;
  private int retryWait = 0;
  private Thread processThread = null;
  private volatile boolean processPending = false;

  // Constructor
  public PushManager(Context context) {

    // Zapamiętuje kontekst do init GCM
    this.context = context;

    // Inicjalizacja parametrów aplikacji
    AppLog.init(context);
    this.debug = AppLog.isDebugEnabled();

    if (debug) Log.i("WSK:PushManager", "PushManager created");

    this.enabled = true;
    this.initialized = false;
  }


  // Zapis stanu do ustawień aplikacji
  private void saveStatus() {

    if (debug) Log.i("WSK:PushManager", "Saving current status...");

    try {

      // Timestamp
      this.statusTime = this.getTimeMillis();

      // Zapis do preferences
      SharedPreferences.Editor editor = this.getPreferences().edit();
      editor.putString("pm_tags", this.tags);
      editor.putInt("pm_status", this.status);
      editor.putLong("pm_status_utime", this.statusTime);
      this.applyEditor(editor);

    } catch (Exception e) {
      if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
      if (debug) Log.w("WSK:PushManager", "WARNING: Problem saving current status and tags parameters!");
    }
  }


  // Zapis żądanego stanu PM
  private void saveNeededStatus() {

    if (debug) Log.i("WSK:PushManager", "Saving needed status...");

    try {

      // Zapis do preferences
      SharedPreferences.Editor editor = this.getPreferences().edit();
      editor.putString("pm_tags_needed", this.tagsNeeded);
      editor.putInt("pm_status_needed", this.statusNeeded);
      this.applyEditor(editor);

    } catch (Exception e) {
      if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
      if (debug) Log.w("WSK:PushManager", "WARNING: Problem saving needed status and tags parameters!");
    }
  }


  // Zapis regId do ustawień aplikacji
  private void saveRegistrationId(String regId) {

    SharedPreferences prefs = this.getPreferences();

    int appVersion = getAppVersion();
    if (debug) Log.i("WSK:PushManager", "Saving regId on app version " + appVersion);

    try {

      // Timestamp
      this.registrationTime = this.getTimeMillis();

      // Zapis do preferences
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pm_registration_id", regId);
      editor.putInt("pm_app_version", appVersion);
      editor.putLong("pm_gcm_utime", this.registrationTime);
      this.applyEditor(editor);

    } catch (Exception e) {
      if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
      if (debug) Log.w("WSK:PushManager", "WARNING: Problem saving RegId anf AppVersion!");
    }

  }


  // Zapisz edytor wg wersji API
  private void applyEditor(SharedPreferences.Editor editor) {
    // apply writes asynchronously and exists from API 9; commit blocks the caller until the write
    // completes.
    if (android.os.Build.VERSION.SDK_INT >= 9) {
      // API v9 i wyżej, używa apply zamiast commit
      editor.apply();
    } else {
      // Dla starszych API
      editor.commit();
    }
  }


  // Pobieranie wersji aplikacji
  private int getAppVersion() {
    int versionCode = -1;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionCode = packageInfo.versionCode;
      if (debug) Log.i("WSK:PushManager", "{getAppVersion} versionCode=" + versionCode);
    } catch (Exception e) {
      if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
      if (debug) Log.w("WSK:PushManager", "WARNING: Could not get package version!");
    }
    return versionCode;
  }


  // Pobiera bieżący czas w MilliSekundach
  public static long getTimeMillis() {
    // Returns 0 when the calendar read fails; callers treat 0 as an unknown time.
    long timeMillis = 0;
    try {
      Calendar calendar = Calendar.getInstance();
      timeMillis = calendar.getTimeInMillis();
    }
    catch (Exception e) {
      AppLog.logException("WSK:PushManager", "Problem getting current time in mills!", e);
    }
    return timeMillis;
  }


  // Dostęp do obiektu preferences
  private SharedPreferences getPreferences() {
    return this.context.getSharedPreferences("PushManager", Context.MODE_PRIVATE);
  }


  // Inicjalizacja
  private void init() {

    // Jeśli inicjalizacja dotychczas nie miała miejsca...
    if (!this.initialized) {

      if (debug) Log.i("WSK:PushManager", "Initializing...");

      // Jeśli niewspierane API...
      int api = android.os.Build.VERSION.SDK_INT;
      // The editor apply path needs API 9 or newer, so older devices end up initialized but
      // disabled and later calls become no-ops.
      if (api <= 8) {
        // Wyłącza PM
        this.initialized = true;
        this.enabled = false;
        if (debug) Log.w("WSK:PushManager", "Unsupported API version: " + api);
        if (debug) Log.w("WSK:PushManager", "Push Manager disabled!");
        return;
      }

      // Wyzerowanie wartości (używane w czasie instancji aplkacji)
      this.status = 0;
      this.statusNeeded = 0;
      this.tags = "";
      this.tagsNeeded = "";
      this.statusTime = 0;

      // Pobiera parametry ze storage
      try {
        SharedPreferences prefs = this.getPreferences();
        this.status = prefs.getInt("pm_status", 0);
        this.statusNeeded = prefs.getInt("pm_status_needed", 0);
        this.statusTime = prefs.getLong("pm_status_utime", 0);
        this.tags = prefs.getString("pm_tags", "");
        this.tagsNeeded = prefs.getString("pm_tags_needed", "");
      } catch (Exception e) {
        if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
        if (debug) Log.w("WSK:PushManager", "WARNING: Problem reading status and tags parameters!");
      }

      if (debug) Log.i("WSK:PushManager", "* Status: " + status + " needed: " + statusNeeded);
      if (debug) Log.i("WSK:PushManager", "* Tags: [" + tags + "] needed: [" + tagsNeeded + "]");

      // Jeśli w stanie subscribed ale zerwane połączenie z kontem - na żądanie subscribe
      if (status == 1 && statusNeeded == 0) {

        // Pobiera regId z ustawień
        String regId = getRegistrationId();

        // Jeśli regId nie ma
        if (regId == null || regId.length() == 0) {
          if (debug) Log.w("WSK:PushManager", "GCM registration ID undefined! (app version changed/data deleted)");
          if (debug) Log.w("WSK:PushManager", "Need to resubscribe!");
          statusNeeded = 1;
          tagsNeeded = tags;
          saveNeededStatus();
        }

      }


      // Jeśli brak Sender ID w ustawieniach projektu...
      if (this.senderId.equals("")) {
        // Wyłącza PM
        if (debug) Log.w("WSK:PushManager", "WARNING: Google API project (SENDER_ID) not defined!");
        this.enabled = false;
      } else {

        try {
          // Wyłącza PM
          if (debug) Log.w("WSK:PushManager", "Dummy disabled!");
          // Both branches leave the manager disabled, so the GCM and hub setup below is skipped
          // and startProcessTask returns early.
          this.enabled = false;
        } catch (Exception e) {
          if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
          if (debug) Log.w("WSK:PushManager", "WARNING: Can't handle notifications with Azure Notifications Manager!");
          this.enabled = false;
        }

      }

      // Inicjalizacja GCM
      if (this.enabled) {
        try {

          // Dostęp do menadżera GCM (typ Singleton)
          this.gcm = GoogleCloudMessaging.getInstance(this.context);

        } catch (Exception e) {
          if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
          if (debug) Log.w("WSK:PushManager", "WARNING: Can't get instance of Google Cloud Messaging!");
          this.gcm = null;
          this.enabled = false;
        }
      }

      // Inicjalizacja PushHub
      if (this.enabled) {
        try {
          logCurrentTime();
          if (debug) Log.i("WSK:PushManager", "Setting up Azure notification hub...");
        } catch (Exception e) {
          if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
          if (debug) Log.w("WSK:PushManager", "WARNING: Can't prepare Azure Notification Hub!");
          this.enabled = false;
        }
      }

      // Initialized
      this.initialized = true;

      // Info
      if (debug && this.enabled)
        Log.i("WSK:PushManager", "Initialized successfilly!");
      if (debug && !this.enabled)
        Log.w("WSK:PushManager", "Initialized, but disabled!");
    } else {
      // Zainicjalizowany - nie robi nic
      Log.i("WSK:PushManager", "Push Manager already initialized!");
    }

  }


  // Logowanie bieżącego czasu
  private void logCurrentTime() {
    if (!debug) return;
    String tzCode = android.text.format.Time.getCurrentTimezone();
    Time currentTime = new Time(tzCode);
    currentTime.setToNow();
    String utcStr = currentTime.format("%Y-%m-%dT %H:%M:%S");
    if (debug) Log.i("WSK:PushManager", "*** [" + utcStr + "] (" + tzCode + ") ***");
  }


  // Uruchamia wątek procesu (tylko wtedy, jak nie uruchomiony uprzednio)
  public void startProcessTask() {

    // Wątek już zakończony - zwalnia referencję
    if (this.processThread != null && this.processThread.getState() == Thread.State.TERMINATED) {
      if (this.debug) Log.i("WSK:PushManager", "{runProcessTask} Process Task already terminated");
      this.processThread = null;
    }

    // Jeśli nie działa
    if (this.processThread == null) {

      if (this.debug) Log.i("WSK:PushManager", "{runProcessTask} Starting Process Task...");

      // Inicjacja klasy jak nie init
      if (!this.initialized) this.init();

      // Failsafe
      if (!this.enabled) {
        if (this.debug) Log.i("WSK:PushManager", "{runProcessTask} Push Manager disabled!");
        return;
      }

      // Uruchamia preprocess
      this.processPending = true;

      // Uruchamia zadanie w osobnym wątku
      this.processThread = new Thread(new push.PushManager.PushTask());
      this.processThread.start();

    } else {
      if (this.debug) Log.i("WSK:PushManager", "{runProcessTask} Process Task already running!");
    }

  }


  // Start
  public void start() {
    if (this.debug) Log.i("WSK:PushManager", "Starting Push Manager...");

    // Inicjalizacja
    this.init();

    // Uruchamia task do obsługi stanów
    this.startProcessTask();
  }


  // Stop
  public void stopProcessTask() {

    if (debug) Log.i("WSK:PushManager", "Stopping Process Task...");

    // Nie działa
    if (this.processThread == null) {
      if (debug) Log.i("WSK:PushManager", "> Process Task not running");
    } else {

      // Pobiera bieżący stan wątku
      Thread.State th = this.processThread.getState();

      // Info
      if (th == Thread.State.RUNNABLE)
        Log.i("WSK:PushManager", "> Thread: RUNNABLE");
      if (th == Thread.State.BLOCKED)
        Log.i("WSK:PushManager", "> Thread: BLOCKED");
      if (th == Thread.State.NEW)
        Log.i("WSK:PushManager", "> Thread: NEW");
      if (th == Thread.State.TERMINATED)
        Log.i("WSK:PushManager", "> Thread: TERMINATED");
      if (th == Thread.State.TIMED_WAITING)
        Log.i("WSK:PushManager", "> Thread: TIMED_WAITING");
      if (th == Thread.State.WAITING)
        Log.i("WSK:PushManager", "> Thread: WAITING");

      // Powoduje zakończenie wątku, jak nie skończył
      if (th != Thread.State.TERMINATED) {
        // Interrupt makes the one-second sleep throw, which ends the loop; the reference stays
        // until the thread ends, so a later start creates no second thread while the old one
        // finishes its current pass.
        this.processThread.interrupt();
      }

    }

  }

  // Sprawdza stan subskrypcji
  public void checkSubscription() {

    // Jak subskrybowany - weryfikuje obecność bieżącego tokena
    if (status == 1) {

      if (debug) Log.i("WSK:PushManager", "Checking subscription state...");

      // Pobiera regId z ustawień
      String regId = getRegistrationId();

      // Jeśli regId nie ma lub zbyt stary
      if (regId == null || regId.length() == 0) {
        if (debug) Log.i("WSK:PushManager", "GCM registration empty or expired! Need resubscribe...");
        requestStatus(1, tags);
      }

    }

  }


  // Pobiera regId z ustawień
  public String getRegistrationId() {
    SharedPreferences prefs = this.getPreferences();
    String regId = prefs.getString("pm_registration_id", "");
    // Side effect: refreshes the registrationTime field on every call, even when the ID is empty
    // or rejected.
    registrationTime = prefs.getLong("pm_gcm_utime", 0);

    // Jeśli pusty...
    if (regId == null || regId.length() == 0) {
      if (debug) Log.i("WSK:PushManager", "{getRegistrationId} Registration not found!");
      return "";
    }

    // Sprawdza wersję aplikacji
    int savedVersion = prefs.getInt("pm_app_version", Integer.MIN_VALUE);
    int currentVersion = getAppVersion();
    // A negative current version means the package lookup failed, so a mismatch is ignored rather
    // than discarding a stored ID; MIN_VALUE as the default makes any real version count as
    // changed.
    if (savedVersion != currentVersion && currentVersion >= 0) {
      if (debug) Log.i("WSK:PushManager", "{getRegistrationId} App version changed!");
      return "";
    }

    // Sprawdza wiek klucza (odnowić gdy brak znacznika lub więcej niż 24h)
    long currentTime = this.getTimeMillis();
    // A missing timestamp or an age over 86400000 ms (24 h) forces re-registration; a zero current
    // time (clock read failed) skips the age check instead of expiring every ID.
    if (registrationTime == 0 || (currentTime > 0 && currentTime - registrationTime > 86400000)) {
      if (debug) Log.i("WSK:PushManager", "{getRegistrationId} Old registration ID expired (need to refresh)!");
      return "";
    }

    // OK
    return regId;
  }


  // Żądanie operacji Subscribe/Unsubscribre
  public void requestStatus(int statusNeeded, String tags) {
    if (this.debug)
      Log.i("WSK:PushManager", "Requested status: " + statusNeeded + " tags: [" + tags + "]");
    this.statusNeeded = statusNeeded;
    // Null tags are stored as an empty string so that the later equals comparisons and the
    // preferences write never see null.
    this.tagsNeeded = tags == null ? "" : tags;
    this.saveNeededStatus();

    // A running task takes the new request on its next loop turn
    this.processPending = true;

    // Startuje task
    this.startProcessTask();
  }


  // Zadanie obsługi PM
  public class PushTask implements Runnable {

    // Do zatrzymania
    public boolean stopRequested = false;

    @Override
    public void run() {

      // Info
      if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Running...");

      // Pętla obsługi
      try {when_stop_requested:
        while (!stopRequested) {

          // Jeśli process nie jest pending, to reszta operuje z wykorzystaniem retry
          if (processPending) {
            // Cleared before reading the request so that a request arriving while this pass runs
            // sets it again and is picked up on the next loop turn.
            processPending = false;

            // Zeruje bieżącą akcję
            pendingAction = 0;

            // Jeśli nie ma nic do zrobienia - kończy zadanie
            if (statusNeeded == 0) {
              if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Nothing to do...");
              break when_stop_requested;
            }

            // Jeśli chce unsubscribe a jest unsubscribed - kończy task
            if (statusNeeded == 2 && status == 2) {
              if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Already unsubcribed...");
              statusNeeded = 0;
              saveNeededStatus();
              break when_stop_requested;
            }

            // Jeśli chce subscribe a jest subscribed na te same tagi - sprawdza czy ma regId
            if (statusNeeded == 1 && status == 1 && tagsNeeded != null && tags != null && tagsNeeded.equals(tags)) {

              // Pobiera regId z ustawień (uprzednio zapamiętane)
              String regId = getRegistrationId();

              // Sprawdza czy niepusty (jeśli tak to ma już subkrybcję na te tagi)
              if (regId != null && regId.length() > 0) {
                if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Already subcribed for requested tags!");
                statusNeeded = 0;
                tagsNeeded = "";
                saveNeededStatus();

                // Kończy zadanie
                break when_stop_requested;
              } else {
                // W przeciwnym razie wymusza resubscribe
                if (debug) Log.w("WSK:PushManager", "{PushManagerTask} Resubscribe needed!");
              }

            }

            // Jeśli chce subscribe - ustawia flagę i inicjalizuje indeks retry
            if (statusNeeded == 1) {
              if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Need to subscribe");
              pendingAction = 1;
              tryIndex = 0;
              retryWait = 0;
            }

            // Jeśli chce unsubscribe - ustawia flagę i inicjalizuje indeks retry
            if (statusNeeded == 2) {
              if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Need to unsubscribe");
              pendingAction = 2;
              tryIndex = 0;
              retryWait = 0;
            }

          }

          // Sprawdza stan retry
          if (retryWait > 0) {

            // Czeka
            retryWait--;
            try {
              // Sleeping in one-second steps lets a stop request or an interrupt end the wait
              // within about a second.
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
              if (debug) Log.w("WSK:PushManager", "WARNING: {PushManagerTask} Sleep interrupted!");
              break when_stop_requested;
            }

            // Do kolejnej pętli
            continue;
          }

          // Jeśli nie ma żądania, to kończy wątek
          if (pendingAction == 0) {
            if (debug) Log.i("WSK:PushManager", "{PushManagerTask} No process - stopping task");
            break when_stop_requested;
          }

          // Zmienna sterująca
          boolean taskSuccess = true;

          // Przetwarza subscribre
          if (pendingAction == 1) {
            // Subscribe process

            if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Starting subscribe process...");

            // Pobiera regId z ustawień
            String regId = getRegistrationId();

            // Próbuje get registration z GCM
            if (regId.length() == 0) {
              try {
                regId = gcm.register(senderId);
              } catch (Exception e) {
                taskSuccess = false;
                if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
                if (debug) e.printStackTrace();
                if (debug) Log.w("WSK:PushManager", "WARNING: {PushManagerTask} Problem registering GCM!");
              }
            } else {
              // Jest już regId - nie zapisuje ponownie
              taskSuccess = false;
            }


            // Rejestracja w Azure
            if (regId.length() > 0) {
              if (debug) Log.i("WSK:PushManager", "{PushManagerTask} GCM registration ID: " + regId);

              if (taskSuccess) {
                // Zapisuje w ustawieniach nowy regId
                saveRegistrationId(regId);
              }

              // Próba rejestracji w PushHub (tylko logowanie)
              try {

                logCurrentTime();

                if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Trying register on Azure...");

              } catch (Exception e) {
                if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
                if (debug) e.printStackTrace();
                if (debug)
                  Log.w("WSK:PushManager", "WARNING: {PushManagerTask} Problem registering on Azure!");
              }

              // Ustawia status
              status = 1;
              tags = tagsNeeded;
              saveStatus();

              // Reset żądanego statusu
              statusNeeded = 0;
              tagsNeeded = "";
              saveNeededStatus();

              // Kończy zadanie
              break when_stop_requested;

            } else {
              if (debug)
                Log.w("WSK:PushManager", "WARNING: {PushManagerTask} GCM registration ID undefined!");
            }

            // Ponowienie po odczekaniu
            tryIndex++;
            // Wait counted in one-second sleeps: 10 s for tries 1 to 6, then 60 s, e.g. the
            // seventh failure waits one minute.
            retryWait = (tryIndex > 6 ? 60 : 10);
            if (debug)
              Log.i("WSK:PushManager", "{PushManagerTask} Retry later! Try index: " + tryIndex + " wait: " + retryWait);

          } else if (pendingAction == 2) {
            // Unsubscribe process

            if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Starting unsubscribe process...");

            // Unregistruje z Azure
            try {
              // Azure unregister
              logCurrentTime();
              if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Unregister Azure");
            } catch (Exception e) {
              taskSuccess = false;
              if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
              if (debug) e.printStackTrace();
              if (debug)
                Log.w("WSK:PushManager", "WARNING: {PushManagerTask} Problem unregistering on Azure!");
            }

            // Unregistruje z GCM
            try {
              if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Unregister GCM");
              gcm.unregister();
            } catch (Exception e) {
              taskSuccess = false;
              if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
              if (debug) e.printStackTrace();
              if (debug)
                Log.w("WSK:PushManager", "WARNING: {PushManagerTask} Problem unregistering on GCM!");
            }

            // Aktualizuje parametry jeśli success
            if (taskSuccess) {

              // Info
              if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Unregistered succesfully!");

              // Ustawia status
              status = 2;
              tags = "";
              saveStatus();

              // Reset żądanego statusu
              statusNeeded = 0;
              tagsNeeded = "";
              saveNeededStatus();

              // Kończy zadanie
              break when_stop_requested;
            } else {
              // Retry w razie niepowodzenia
              tryIndex++;
              retryWait = (tryIndex > 6 ? 60 : 10);
              if (debug)
                Log.i("WSK:PushManager", "{PushManagerTask} Retry later! Try index: " + tryIndex + " wait: " + retryWait);
            }

          } else {
            if (debug)
              Log.w("WSK:PushManager", "WARNING: {PushManagerTask} Something wrong in logic!...");
            break when_stop_requested;
          }

        }
      } catch (Exception e) {
        if (debug) Log.e("WSK:PushManager", "EXCEPTION: " + e.getMessage());
        if (debug) Log.w("WSK:PushManager", "WARNING: {PushManagerTask} Task interrupted!");
      }

      // Gdy zakończony...
      if (debug) Log.i("WSK:PushManager", "{PushManagerTask} Finished!");

    }

  }


}
