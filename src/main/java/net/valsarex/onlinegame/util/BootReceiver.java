/*
 * Re-creates the repeating alarm after the device boots by calling the activity's static
 * setupRepeatedAlarm.
 */
package net.valsarex.onlinegame.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.valsarex.onlinegame.ValsarexOnlineGameActivity;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("WSK:BootReceiver", "{BootReceiver.onReceive}" + 
				" action=" + intent.getAction()
		);

		Log.i("WSK:BootReceiver", "Boot completed! Setting up repeated alarm...");
		// Any delivered action is handled the same way; the action is only logged.
		ValsarexOnlineGameActivity.setupRepeatedAlarm(context);
	}
}
