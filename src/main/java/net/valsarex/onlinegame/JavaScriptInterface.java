/*
 * Exposes methods to JavaScript in a WebView and forwards page requests to a Handler as Messages.
 * The page can collect values in the shared params Bundle with set and set_int, then call process
 * or action, which send what 102. event parses a whole action string itself and sends what 103,
 * and prepare clears the bundle between requests.
 */
package net.valsarex.onlinegame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.debugid.AppLog;

public class JavaScriptInterface {

    public static final String KEY_EVENT_ACTION = "action";

    Context context;
    Bundle params;
    Handler handler;
    
    protected boolean debug = true;

    /** Instantiate the interface and set the context */
    JavaScriptInterface(Context c, Handler h) {
        context = c;
        handler = h;
        params = new Bundle();
        // Log
        AppLog.init(context);
        // Assigns debug from AppLog. Only the constructor log line depends on it; the DEBUG= line
        // after it always runs.
        if (debug = AppLog.isDebugEnabled())
		Log.i("WSK:JavaScriptInterface", "{constructor}");
		Log.i("WSK:JavaScriptInterface", "DEBUG=" + debug);
    }
    
    @JavascriptInterface
    public void prepare()
    {
    	params.clear();
    }
    
    /**
     * Process action without parameters
     */
    @JavascriptInterface
    public void action(String action)
    {
    	process(action);
    }
    
    @JavascriptInterface
    public void event(String event)
    {
    	if (debug)
            Log.i("WSK:JavaScriptInterface", "EVENT: " + event);
		params.clear();
		String action = "";
		// Parses "name;key=value;..." into params, so "buy;item=5;gift" gives action=buy, buy="",
		// item="5" and gift="". The first token with a non-empty key becomes the action. A token
		// whose "=" is at position 0 is kept whole as a key with an empty value.
		String[] plist = event.split(";");
		for(String sp: plist) {
			String spk = "";
			String spv = "";
			int ptp = sp.indexOf("=");
			if (ptp > 0) {
				spk = sp.substring(0, ptp);
				spv = sp.substring(ptp+1);
			} else {
				spk = sp;
			}
			if (action.length() == 0) {
				action = spk;
				params.putString(KEY_EVENT_ACTION, action);
				if (debug)
					Log.i("WSK:JavaScriptInterface", "Event action: " + spk + " = " + spv);
			} else {
				if (debug)
					Log.i("WSK:JavaScriptInterface", "Event param: " + spk + " = " + spv);
			}
			params.putString(spk, spv);
		}
		Message msg = new Message(); 
		msg.what = 103; 
		// A copy: the page may change params again before the handler runs.
		msg.setData(new Bundle(params));
		handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void process(String action)
    {
    	if (debug)
    	    Log.i("WSK:JavaScriptInterface", "PROCESS: " + action);
    	// Adds the action to whatever set and set_int stored earlier, without clearing params
    	// first.
    	params.putString(KEY_EVENT_ACTION, action);
    	Message msg = new Message(); 
    	msg.what = 102; 
    	msg.setData(new Bundle(params));
    	handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void set(String key, String value)
    {
    	if (debug)
    	    Log.i("WSK:JavaScriptInterface", "SET: key=" + key + " value=" + value);
    	params.putString(key, value);
    }

    @JavascriptInterface
    public void set_int(String key, int value)
    {
    	if (debug)
    	    Log.i("WSK:JavaScriptInterface", "SET INT: key=" + key + " value=" + value);
    	params.putInt(key, value);
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void test() {
        Toast.makeText(context, "TEST!!!", Toast.LENGTH_SHORT).show();
    }
}
