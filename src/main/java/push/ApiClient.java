/*
 * Sends signed form-encoded POST requests to a JSON API and keeps the outcome in public fields. A
 * caller runs configure once to build the endpoint, then, for each request, setAction, the
 * add*Param methods and sendRequest, in that order. When a secret is set, sendRequest signs the
 * parameters with an MD5 over project, sorted parameters and secret, then posts them and parses
 * the body as JSON. It reads error_code, error_str and error_detail from that JSON. Callers read
 * the results afterwards through success, the error fields and getResponseString.
 */
package push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.debugid.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	/**
	 * Built by configure as url + project + "/", so url "base/" and project "p" give "base/p/";
	 * until configure runs it is null, the URL constructor in sendRequest throws and the request
	 * fails.
	 */
	private String baseUrl;
	public boolean debug=false;
	public String url = "";
	public String project = "";
	public String secret = "";
	public boolean success = false;
	public boolean requesting = false;
	
	public int errorCode = 0;
	public String errorString = "";
	public String errorDetail = "";
	
	public int connectTimeout = 10000;
	public int readTimeout = 10000;
	
	/**
	 * Name/value pairs sent in insertion order; the signature sorts its own copy, so the order
	 * here doesn't change sig.
	 */
	List<Param> params;
	
    /**
     * Starts as an empty object. It is set to null when each request starts, so a failed request,
     * an empty or an unparsable body leaves it null.
     */
    private JSONObject response;

    public ApiClient(Context context){

    	AppLog.init(context);
        debug = AppLog.isDebugEnabled();    	
    	if(debug == true)
    		Log.i("WSK:ValsarexAPI","Preparing Valsarex API...");
    	
    	params = new ArrayList<Param>(2);    	
    	response = new JSONObject();
    }
    
    /**
     * Gives two lowercase hex digits per byte, padding values below 0x10 with a leading zero, so
     * bytes 0x0A, 0xFF give "0aff" and a 16-byte MD5 digest becomes 32 characters.
     */
    public static String toHex(byte[] b) {
        if (b == null) return null;
        String ret = "";
        for (int i = 0, len = b.length; i < len; i++) {
            int value = b[i] & 0xFF;
            if (value < 0x10) {
                ret += "0";
                ret += Integer.toHexString(value);
            }else {
                ret += Integer.toHexString(value);
            }
        }
        return ret;
    }
    
    /**
     * Hashes the text's bytes in the platform default charset and returns lowercase hex, or ""
     * when MD5 isn't available.
     */
    public static String md5(String text) {
        MessageDigest md = null;
  
        try {
              md = MessageDigest.getInstance("MD5");
  
              if (md != null) {
                  md.update(text.getBytes());
              }
          } catch (NoSuchAlgorithmException e) {
              
          }
  
        if (md == null) return "";

        return new String(ApiClient.toHex(md.digest())); 
    }	
    
	class Param
	{
		public Param(String name, String value)
		{
			this.name = name;			
			this.value = value;
		}
			
		public String name;
		public String value;
	}
	
	public void setAction(String action)
	{
		if (debug == true)
			Log.d("WSK:ValsarexAPI", "Action: " + action);
		
		// Clearing here also drops the parameters and any sig left from the previous request.
		params.clear();
		
		params.add(new Param("action",action));
		params.add(new Param("format","json"));
	}
	
    public String getResponseString(String key){
    	// With response null this gives "" for every key, and optString also gives "" for a key
    	// the JSON lacks.
    	if(response == null) return "";

    	return response.optString(key);    	
    }
	
	public void sendRequest()
	{
        if(debug == true)
        	Log.d("WSK:ValsarexAPI", "API request");
        
		success = false;
		requesting = true;
		// Nothing of the previous request is kept: a failure of this one reports no old API error.
		errorCode = 0;
		errorString = "";
		errorDetail = "";
		response = null;
		
		//
		// Count signature
		//
		if(!secret.equals(""))
		{		
			// Each parameter becomes "name=value" and the strings are sorted whole, so for
			// action=get, format=json, user=5 and project p the source is
			// "paction=getformat=jsonuser=5" followed by the secret.
			List<String> comps = new ArrayList<String>(); 
			
			for(Param param : params) 
				comps.add(param.name + "=" + param.value);
				
			Collections.sort(comps);
						
			String input = "";
			input = input + project;
			
			for(String comp : comps) 
				input = input + comp;
				
			input = input + secret;
			
			// The secret itself is left out of the log
			if(debug == true)
				Log.d("WSK:ValsarexAPI", "Signature source: " + input.substring(0, input.length() - secret.length()));
			
			String sig = ApiClient.md5(input);		
						
			if(debug == true)
				Log.d("WSK:ValsarexAPI", "Signature prepared: " + sig);
			
			// sig is added after hashing, so it isn't part of its own source, and it is posted
			// with the other parameters.
			params.add(new Param("sig",sig));
		}
		
		// This sets a process-wide system property, so on API levels below 8 keep-alive is turned
		// off for all later HTTP connections too.
		if(Integer.parseInt(Build.VERSION.SDK) < 8)
			System.setProperty("http.keepAlive", "false");
		
		HttpURLConnection conn = null;
	    BufferedReader bufferedReader = null;
	    try
	    {	    		    
	        if(debug == true)
	        	Log.d("WSK:ValsarexAPI", "Starting connection...");
	        
		    URL url = new URL(baseUrl);
		    
	    	if(debug == true)
	    		Log.d("WSK:ValsarexAPI", "URL prepared: " + url);
	    	
		    conn = (HttpURLConnection) url.openConnection();
		    
	    	if(debug == true)
	    		Log.d("WSK:ValsarexAPI", "HttpURLConnection prepared: " + conn);
	    				    
		    conn.setDoInput(true);
	        conn.setDoOutput(true);
	        // Zero asks for the default chunk length, so the body is streamed without a
	        // Content-Length header.
	        conn.setChunkedStreamingMode(0);
            conn.setRequestMethod("POST");
		    conn.setConnectTimeout(connectTimeout);
		    conn.setReadTimeout(readTimeout);
		    conn.setUseCaches(false);
		    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

	    	if(debug == true)
	    		Log.d("WSK:ValsarexAPI", "Connection started...");	    	
	    	
	    	StringBuilder sb = new StringBuilder();
	    	
	    	for(Param param : params) 
	    	{
	    		if(sb.length() > 0) sb.append("&");
	               sb.append(URLEncoder.encode(param.name, "UTF-8") + "=" + URLEncoder.encode(param.value, "UTF-8"));
	        }
	    	
	    	if(debug == true)
	    		Log.d("WSK:ValsarexAPI", "Post content: " + sb);	    	
	    		    	
	        OutputStream os = conn.getOutputStream();
	        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
	        BufferedWriter writer = new BufferedWriter(osw);
	        writer.write(sb.toString());
	        writer.flush();
	        writer.close();
	        os.close();	        	        
	     
	        if(debug == true)
	        	Log.d("WSK:ValsarexAPI", "Request written...");
	        
		    int responseCode = conn.getResponseCode();
		    
		    if(debug == true)
		    	Log.d("WSK:ValsarexAPI", "Response status code: " + responseCode);
		    
		    // On a non-200 status the method returns early and skips the error-code block, so
		    // errorCode stays 0 (reset at the start) and the failure counts as a network problem.
		    if(responseCode != 200)
		    {
		    	if(debug == true)
		    		Log.d("WSK:ValsarexAPI", "Response with error status!");
			    		    	
		    	requesting = false;
		    	return;
		    }
		    
		    URL urlCheck = conn.getURL();
		    String urlHost = urlCheck.getHost();
		    
		    if(debug == true)
		    	Log.d("WSK:ValsarexAPI", "Return host: " + urlHost);
		    		
		    // If redirects moved the request to another host, the body isn't read and the method
		    // returns as on a bad status: success false, errorCode 0, with the finally block still
		    // disconnecting.
		    if(!url.getHost().equals(conn.getURL().getHost()))
		    {
		    	if(debug == true)
		    		Log.d("WSK:ValsarexAPI", "Response host changed!");			    		    		    	

		    	requesting = false;
		    	return;		    	
		    }
	
		    InputStream responseStream = conn.getInputStream();	    
		    bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
		    StringBuilder builder = new StringBuilder();
		    
	        String line;

	        // readLine drops line endings and each line gets "\n" back, so content is "" only when
	        // the body has no lines.
	        while((line = bufferedReader.readLine()) != null) {
	        	builder.append(line).append("\n");
	        }    

	        String content = builder.toString();
	        
	        if(debug == true)
		    	Log.i("WSK:ValsarexAPI", "Response content: " + content);	    	
	        
	        // Set before parsing, so an empty body counts as success with response null; a parse
	        // error turns it back to false.
	        success = true;
	        
	        response = null;	        
	        if(!content.equals("")) {
	            try {
	            	response = new JSONObject(content);
	            } catch (JSONException e) {
	            	AppLog.logException("WSK:ValsarexAPI", "{request} Can't parse response in JSON format!", e);
	                success = false;
	            response = null;
                }
	        }
	   	    
	    } catch (Exception e) {	    
	    	AppLog.logException("WSK:ValsarexAPI", "{request} Exception while sending API request!", e);
	    	
	    	success = false;
    	} finally {	    	
	    	// Runs on the early returns as well, so the connection is released on every path out
	    	// of the try.
	    	if(conn != null)
	    		conn.disconnect();
	    	
		    if(bufferedReader != null) {				    	
		    	try {				    	
		    		bufferedReader.close();
		    	} catch (Exception ex) {
		    		AppLog.logException("WSK:ValsarexAPI", "{request} Can't close {bufferedReader}", ex);
		    	}
		    }		    	    	
	    }

		//
		// Checking error code
		//
	    String errorCodeText = getResponseString("error_code");
	
		// Reached after a normal or failed request but not after the early returns; with response
		// null, getResponseString gives "", so a network or parse failure reports errorCode 0.
		if(errorCodeText.equals("0") || errorCodeText.equals(""))
		{
			errorCode = 0;
			errorString = "";
			errorDetail = "";
		}
		else
		{
			try {
				// optString turns a numeric JSON value into text, so 12 gives "12" and errorCode
				// 12; a non-integer leaves errorCode 0, yet success is still set false.
				errorCode = Integer.parseInt(errorCodeText);
			} catch (Exception ex) {
				AppLog.logException("WSK:ValsarexAPI", "{request} Can't parse error_code value!", ex);
				errorCode = 0;
			}
			
			errorString = getResponseString("error_str");
			errorDetail = getResponseString("error_detail");
			
			if(debug == true)
				Log.e("WSK:ValsarexAPI", "**** API error: " + errorCodeText + " = " + errorString + " (" + errorDetail + ")");
			
			success = false;
		}
					
		if(debug == true)
			Log.d("WSK:ValsarexAPI", "Request finished. Success: "+success);
        
		requesting = false;
        return;	
    }
	
	public void addIntParam(String name, int param)
	{
		if(name == null) return;		
		
		params.add(new Param(name,String.valueOf(param)));
	}
	
	public void addStringParam(String name, String param)
	{
		if(name == null) return;
		// A null value is sent, and signed, as an empty string.
		if(param == null) param = "";
		
		params.add(new Param(name,param));
	}	
	
	public void configure(String url, String project, String secret)
	{
		this.url = url;
		this.project = project;
		this.secret = secret;
		
		baseUrl = this.url + this.project + "/";
		
		if(debug == true)
			Log.i("WSK:ValsarexAPI", "URL: "+this.url);
		
		if(debug == true)
			Log.i("WSK:ValsarexAPI", "Project: "+this.project);					
	}	
}
