/*
 * Runs a service screen guarded by a PIN keypad. checkPin stores the outcome in the "Service"
 * preferences as svc_enabled plus the time of the attempt. onResume reads both back to choose the
 * view: the service layout after a correct PIN within the last hour, an immediate close after a
 * wrong PIN within the hour, and otherwise the keypad. The menu dialog offers diagnostic actions,
 * some of which finish with result 301 or 302. The VK fingerprint request is sent as a local
 * broadcast, and localReceiver shows the "VK_FINGERPRINT" reply in infoView.
 */
package net.valsarex.onlinegame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.debugid.AppLog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import net.valsarex.onlinegame.util.AlarmReceiver;

public class ServiceActivity extends FragmentActivity {

	// Debug logging enabled
	protected boolean debugEnabled = false;

	// Entered PIN-code
	private String pinCode = "";

	// Info text view
	private TextView infoView;

	// Local receiver
	private BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, and only while the receiver is
			// registered between onResume and onPause.
			handleLocalMessage(context, intent);
		}
	};

	/**
	 * Button press for opening service menu
	 */
	public void MenuButtonClick(View view) {
		// Вывод диалога с выбором действия по нажатию
		if (debugEnabled)
			Log.i("WSK:ServiceActivity", "Opening service menu");
		// This is a managed dialog: the first call builds it in onCreateDialog(200) and later
		// calls reuse that instance, so the debug on/off label is computed once per activity.
		showDialog(200);
	}

	/**
	 * Button press for closing service activity
	 */
	public void CloseButtonClick(View view) {
		if (debugEnabled)
		    Log.i("WSK:ServiceActivity", "Closing service activity");
		finish();
	}

	/**
	 * Button press on the PIN code keypad
	 */
	public void PinCodeButtonClick(View view) {
		// Get pressed button
		final String bname = ((Button)view).getText().toString();
		if (debugEnabled)
		    Log.i("WSK:ServiceActivity", "Button: " + bname);
		// Add code or cancel
		if (bname.equals("#")) {
			// The # key discards everything typed so far.
			pinCode = "";
		} else if (bname.equals("OK")) {
			// Check code
			if (debugEnabled)
			    Log.i("WSK:ServiceActivity", "Check code: " + pinCode);
			// Check PIN
			checkPin();
		} else {
			// Input is capped at 10 characters, which also keeps Long.parseLong in checkPin
			// within range.
			if (pinCode.length() < 10)
				pinCode = pinCode + bname;
		}
	}

	/**
	 * Get current time in milliseconds
	 * @return current millis
	 */
	public static long getCurrentTimeMillis() {
		// Returns 0 when the Calendar lookup throws, so callers get the epoch rather than an
		// exception.
		long now = 0;
		try {
			Calendar cal = Calendar.getInstance();
			now = cal.getTimeInMillis();
		} catch (Exception e) {
			AppLog.logException("WSK:ServiceActivity", "Problem getting current time in mills!", e);
		}
		return now;
	}
	
	/**
	 * Check entered PIN
	 */
	private void checkPin() {
		int svc = 0;
		// An empty entry becomes "0" so Long.parseLong does not throw; "0" never matches and
		// counts as a wrong PIN.
		if (pinCode.equals(""))
			pinCode = "0";
		long rcode = Long.parseLong(pinCode);
		if (rcode == 911911) {
			if (debugEnabled)
			    Log.i("WSK:ServiceActivity", "PIN correct!");
			// Save parameter
			svc = 1;
		} else {
			if (debugEnabled)
			    Log.i("WSK:ServiceActivity", "PIN incorrect!");
			showToast("PIN incorrect!");
			// Save parameter
			svc = 0;
		}
		// Hide pin code layout
		LinearLayout svclayout = (LinearLayout)findViewById(ViewIds.pinCodeLayout);
		// The keypad hides after either outcome. After a failure neither layout shows, and the
		// stored timestamp makes the next onResume within an hour close the activity.
		svclayout.setVisibility(View.GONE);
		// Save parameter
		try {
			SharedPreferences sp = getSharedPreferences("Service", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("svc_enabled", svc);
			editor.putLong("svc_access", getCurrentTimeMillis());
			// commit writes synchronously, so the outcome is stored before onResume can read it
			// again.
			editor.commit();
		} catch (Exception e) {
			if (debugEnabled)
			    Log.e("WSK:ServiceActivity", "EXCEPTION: " + e.getMessage());
			if (debugEnabled)
			    Log.w("WSK:ServiceActivity", "WARNING: Problem reading parameters!");
		}
		// Work info layout if allowed
		if (svc == 1) {
			LinearLayout svcmain = (LinearLayout)findViewById(ViewIds.serviceLayout);
			svcmain.setVisibility(View.VISIBLE);
		}
	}

	protected void handleLocalMessage(Context context, Intent intent) {
		if (debugEnabled)
			Log.d("WSK:ServiceActivity", "Processing local message: " + intent.toString());
		// Only the VK_FINGERPRINT action is handled. Without extras the view shows the literal
		// text "null".
		if (intent != null && intent.getAction().equals("VK_FINGERPRINT")) {
			Bundle data = intent.getExtras();
			String fingerprint = "null";
			if (data != null)
				fingerprint = data.getString("fingerprint");
			infoView.setText(fingerprint);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Log
		AppLog.init(getApplicationContext());
        // Assigns debugEnabled from AppLog. Only the onCreate log depends on it; the DEBUG= line
        // always runs.
        if (debugEnabled = AppLog.isDebugEnabled())
		    Log.i("WSK:ServiceActivity", "onCreate");
		Log.i("WSK:ServiceActivity", "DEBUG=" + debugEnabled);
		
        // Set layout
		setContentView(LayoutIds.serviceScreen);
	}

    protected Dialog onCreateDialog(int id) {
    	if (debugEnabled)
    	    Log.i("WSK:ServiceActivity", "Preparing dialog: " + id);
    	// The superclass gets the first chance to supply a dialog. Only id 200 is built here, and
    	// any other id returns null.
    	Dialog dialog = super.onCreateDialog(id);
		if (dialog != null)
			return dialog;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
		switch(id)
		{
        case 200: //
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("Сервисное меню");
			List<String> opts = new ArrayList<String>();
			String stext = "Включение отладки (";
			if (AppLog.isDebugEnabled())
				stext += "включена";
			else
				stext += "выключена";
			stext += ")";
			opts.add(stext);
			opts.add("Тестовая push-подписка");
			opts.add("Получение отпечатка для VK SDK");
			opts.add("Просмотр состояния");
			opts.add("Просмотр лога");
			opts.add("Отправка данных по почте");
			opts.add("Тестовое уведомление");
			opts.add("Сброс значения текущей акции");
			builder.setNegativeButton(StringIds.cancelButton, null);
	        // The eight labels map to which values 0 to 7. The one-slot array only fixes the
	        // element type, because toArray allocates a new array of the right size.
	        builder.setItems((CharSequence[]) opts.toArray(new String[1]), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		if (debugEnabled)
						Log.i("WSK:ServiceActivity", "Service menu index selected: " + which);
	        		if (which == 0) {
	        			// Include debug
						Log.i("WSK:ServiceActivity", "Enabling debug...");
						debugEnabled = true;
	        			// Закрываем активность сервиса
	        			setResult(301);
	        			// Closing with result 301 ends this instance, so the debugEnabled value
	        			// set above does not outlive it.
	        			finish();
	        		} else if (which == 1) {
						Log.i("WSK:ServiceActivity", "Test push-subscribe");
						setResult(302);
						finish();
					} else if (which == 2) {
	        			// Fingerprint request
						Log.i("WSK:ServiceActivity", "Request for VK certificate fingerprint...");
						Intent intent = new Intent("GET_VK_FINGERPRINT");
						// The activity stays open. A reply broadcast with action VK_FINGERPRINT
						// reaches handleLocalMessage while the screen is resumed.
						LocalBroadcastManager.getInstance(ServiceActivity.this).sendBroadcast(intent);
	        		} else if (which == 3) {
	        			// Текущее состояние
						Log.i("WSK:ServiceActivity", "Current state...");
	        			String text = "DEBUG=" + debugEnabled + "\n";
	        			text += "AID=" + AppLog.androidId + "\n";
	        			text += "BID=" + AppLog.serial + "\n";
	        			text += "DID=" + AppLog.deviceId + "\n";
	        			// Overwrites infoView, whose text the email entry then sends.
	        			infoView.setText(text);
	        		} else if (which == 5) {
						Log.i("WSK:ServiceActivity", "Sending log to email...");
	        			// Отправка данных по почте
	        			Intent i = new Intent(Intent.ACTION_SEND);
	        			// message/rfc822 limits the chooser to apps that handle email. The body is
	        			// the current infoView text, for example the state dump from entry 3.
	        			i.setType("message/rfc822");
	        			i.putExtra(Intent.EXTRA_SUBJECT, "Service data");
	        			i.putExtra(Intent.EXTRA_TEXT, infoView.getText());
	        			try {
	        			    startActivity(Intent.createChooser(i, "Отправка данных по почте"));
	        			} catch (ActivityNotFoundException ex) {
	        			    showToast("There are no email clients installed.");
	        			}
	        		} else if (which == 6) {
						Log.i("WSK:ServiceActivity", "Test notification...");
	        			// Отправляем тестовое уведомление
	        			AlarmReceiver alarm = new AlarmReceiver();
	        			alarm.sendNotification(getApplicationContext(), "Test message from service menu!");
	        			showToast("Test message sent - check notifications bar!");
						// Close activity
						ServiceActivity.this.CloseButtonClick(null);
					} else if (which == 7) {
						Log.i("WSK:ServiceActivity", "Deleting current action value...");
	        			// Сбрасываем текущую акцию
	        	        String settings_id = getApplicationContext().getPackageName() + "_preferences";
	                    // packageName + "_preferences" is the name PreferenceManager uses for
	                    // default shared preferences. This clears current_action in the main
	                    // settings file by storing an empty string rather than removing the key.
	                    try {
	                    	if (debugEnabled)
							    Log.i("WSK:ServiceActivity", "Settings ID: " + settings_id);
	            			// Обнуляем параметр и записываем
	            			SharedPreferences sp = getApplicationContext().getSharedPreferences(settings_id, MODE_PRIVATE);
	            			SharedPreferences.Editor editor = sp.edit();
	            			editor.putString("current_action", "");
	            			editor.commit();
							showToast("Current action text deleted from settings!");
	                    } catch (Exception e) {
	                    	if (debugEnabled)
							    Log.e("WSK:ServiceActivity", "EXCEPTION: " + e.getMessage());
	                    	if (debugEnabled)
							    Log.w("WSK:ServiceActivity", "WARNING: Problem saving action text!");
	                    }
						// Close activity
						ServiceActivity.this.CloseButtonClick(null);
					}
	        		}
	        });
	        return builder.create();
		}
		return null;
    }

	@Override
	protected void onResume() {
		if (debugEnabled)
			Log.d("WSK:ServiceActivity", "[onResume]");
		super.onResume();

		try {
			// Registered on every resume and unregistered on pause. Registration failures are only
			// logged.
			LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, new IntentFilter("VK_FINGERPRINT"));
		} catch (Exception e) {
			AppLog.logException("WSK:ServiceActivity", "Can't register receiver for local messages!", e);
		}

		// Get info TextView
		infoView = (TextView)findViewById(ViewIds.infoText);

		// Read service access parameters
		int svc = 0;
		// Defaults of 0 mean no PIN attempt was ever recorded.
		long last = 0;
		try {
			SharedPreferences sp = getSharedPreferences("Service", MODE_PRIVATE);
			svc = sp.getInt("svc_enabled", 0);
			last = sp.getLong("svc_access", 0);
		} catch (Exception e) {
			if (debugEnabled)
			    Log.e("WSK:ServiceActivity", "EXCEPTION: " + e.getMessage());
			if (debugEnabled)
			    Log.w("WSK:ServiceActivity", "WARNING: Problem reading parameters!");
		}
		if (debugEnabled)
		    Log.i("WSK:ServiceActivity", "* Enabled: " + svc + " access: " + last);
		// Auto allow if allowed in last hour
		long greater = getCurrentTimeMillis() - last;
		// A correct PIN 30 minutes ago gives svc 1 and greater 1,800,000 ms, below 3,600,000, so
		// the keypad is skipped. A wrong PIN 10 minutes ago gives svc 0 and falls to the next
		// branch. With no record, last is 0, greater is the whole current time, and the keypad
		// shows.
		if (svc == 1 && greater < 60*60*1000) {
			if (debugEnabled)
			    Log.i("WSK:ServiceActivity", "Service allowed!");
			// Hide pin code layout
			LinearLayout svclayout = (LinearLayout)findViewById(ViewIds.pinCodeLayout);
			svclayout.setVisibility(View.GONE);
			// Work info layout
			LinearLayout svcmain = (LinearLayout)findViewById(ViewIds.serviceLayout);
			svcmain.setVisibility(View.VISIBLE);
		} else if (last != 0 && greater <= 60*60*1000) {
			if (debugEnabled)
			    Log.i("WSK:ServiceActivity", "Service denied!");
			this.finish();
		} else {
			if (debugEnabled)
			    Log.i("WSK:ServiceActivity", "Pin code required!");
			// Work info layout
			LinearLayout svcmain = (LinearLayout)findViewById(ViewIds.serviceLayout);
			// Both layouts are set every time, because a resume after the hour has run out must
			// hide a service layout shown earlier.
			svcmain.setVisibility(View.GONE);
			// Show pin code layout
			LinearLayout svclayout = (LinearLayout)findViewById(ViewIds.pinCodeLayout);
			svclayout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onPause() {
		// Matches the registration in onResume, so fingerprint replies update the view only while
		// the screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
		super.onPause();
	}

	public void showToast(String msg) {
		// The application context lets the toast outlive this activity, as when the
		// test-notification entry closes the screen right after showing it.
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.show();
	}

}
