/*
 * Static helpers that build and send a tracking ping URL and keep install, referral and SIM-linked
 * state on the device. Generic key/value settings go to the preferences file named by
 * R.string.prefs_file_name, while msisdn, subscriberId, operator_id, firstTime, firstTimeOpened
 * and notification_url live in "ReferralParamsFile". generateUrl gathers operator, phone number,
 * device, network, GCM and referral data into one query string, and logApp builds that string and
 * passes it to RequestTask. A first install is detected by logFirstTimeInstall while "firstTime"
 * is still -1; the DOWNLOAD ping it sends then persists firstTime as 0. The stored msisdn and
 * operator id are ignored once the SIM subscriber id differs from the one saved by
 * setStoredMsisdn.
 */
package com.alvotro.ringtagz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

public class Utils {		
	
	/**
	 * Uses commit, so the write reaches disk before the method returns; every generic setter and
	 * getter here shares the file named by R.string.prefs_file_name.
	 */
	public static void storeStringPreference(String key,String value){
		Context context = MyApp.getContext();
    	SharedPreferences storage = context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = storage.edit();
    	editor.putString(key, value);
    	editor.commit();
	}
	
	public static String getStoredStringPreference(String name){
		Context context = MyApp.getContext();
    	SharedPreferences storage = context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
    	// A missing key yields "", so an absent value and a stored empty string look the same to
    	// callers.
    	return storage.getString(name,"");
	}
	
	public static void storeIntPreference(String key,int value){
		Context context = MyApp.getContext();
		SharedPreferences storage = context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = storage.edit();
    	editor.putInt(key, value);
    	editor.commit();
	}
	
	public static int getStoredIntPreference(String name){
		Context context = MyApp.getContext();
    	SharedPreferences storage = context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
    	// A missing key yields -1, so a stored -1 cannot be told apart from no value.
    	return storage.getInt(name,-1);
	}
	
	public static void storeBooleanPreference(String key, boolean value){
		Context context = MyApp.getContext();
		SharedPreferences storage = context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = storage.edit();
    	editor.putBoolean(key, value);
    	editor.commit();
	}
	
	public static boolean getStoredBooleanPreference(String name){
		Context context = MyApp.getContext();
		SharedPreferences storage = context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
    	return storage.getBoolean(name, false);
	}
	

	/**
	 * Returns the msisdn saved by setStoredMsisdn, or null when the saved subscriberId differs
	 * from the current SIM's; e.g. saved "A" with the SIM now reporting "B" gives null. When no
	 * subscriberId was saved, the stored msisdn is returned unchecked.
	 */
	public static String getStoredMsisdn() {
		
		Context context = MyApp.getContext();
		
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String actualSubscriberId = mTelephonyMgr.getSubscriberId();
		Log.d("Utils", "Actual SubscriberId:" + actualSubscriberId);
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    	
    	String storedMsisdn = storage.getString("msisdn",null);
    	String subscriberId = storage.getString("subscriberId", null);
    	if (subscriberId != null && !subscriberId.equals(actualSubscriberId)) {
    		Log.d("Utils", "SubscriberID doesn't match with the one stored");
    		storedMsisdn = null;
    	}
    	return storedMsisdn;
    }
    
    /**
     * Checks against the subscriberId written by setStoredMsisdn, because setStoredOperatorId
     * saves none; an operator id stored without an msisdn is never invalidated.
     */
    public static String getStoredOperatorId() {
    	
    	Context context = MyApp.getContext();
    	
    	TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String actualSubscriberId = mTelephonyMgr.getSubscriberId();
		Log.d("Utils", "Actual SubscriberId:" + actualSubscriberId);
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    	String storedOperatorId = storage.getString("operator_id",null);
    	String subscriberId = storage.getString("subscriberId", null);
    	
    	if (subscriberId != null && !subscriberId.equals(actualSubscriberId)) {
    		Log.d("Utils", "SubscriberID doesn't match with the one stored");
    		storedOperatorId = null;
    	}
    	return storedOperatorId;
	}

	/**
	 * The current subscriber id is saved with the number so later reads can detect a SIM swap and
	 * drop both stored values.
	 */
	public static void setStoredMsisdn(String Msisdn) {
		
		Context context = MyApp.getContext();
		
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = storage.edit();
  	        	
    	//Store MSISDN and actual subscriberId
    	
    	TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String actualSubscriberId = mTelephonyMgr.getSubscriberId();
    	
    	editor.putString("msisdn", Msisdn);
    	editor.putString("subscriberId", actualSubscriberId);
    	editor.commit();
	}
    
	public static void setStoredOperatorId(String operatorId) {
		
		Context context = MyApp.getContext();
		
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = storage.edit();
    	editor.putString("operator_id", operatorId);
    	editor.commit();
	}
	
	/**
	 * Returns the URL-encoded versionName, or "" if any exception occurs while reading the package
	 * info.
	 */
	public static String getVersion(Context context) {
	    
		String version ="";
		try {
	      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    version = URLEncoder.encode(pInfo.versionName);
		  }
	    catch(Exception e) {
	    }
		return version;
	}
	
	/**
	 * The URL is built here on the calling thread, so any preference writes made by generateUrl
	 * finish before RequestTask receives it.
	 */
	public static void logApp(String event) {
		
		String urlLog = Utils.generateUrl(event);
		new RequestTask().execute(urlLog);
	}
	
	/**
	 * Moves firstTimeOpened from 0 to 1 once; nothing in this class sets it back.
	 */
	public static void setFirstTimeOpened() {
		
		Context context = MyApp.getContext();
		
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = storage.edit();
    	
    	int firstTimeOpened = storage.getInt("firstTimeOpened", 0);
    	Log.i("Utils", "FirstTimeOpened: " + firstTimeOpened );
    	if (firstTimeOpened == 0) {
    		Log.i("Utils", "FirstTimeOpened set to 1");
    		editor.putInt("firstTimeOpened", 1);
        	editor.commit();
    	}
	}
	
	/**
	 * True only when firstTimeOpened is 1 and firstTime is 0. After logFirstTimeInstall has run
	 * and its DOWNLOAD ping has stored 0, this holds on every later call unless setFirstTime
	 * changes the value.
	 */
	public static boolean checkLateRefferal(){
		
		boolean result = false;
		Context context = MyApp.getContext();
		
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    	
    	int firstTimeOpened = storage.getInt("firstTimeOpened", 0);
    	int firstTimeInstall = storage.getInt("firstTime", -1);
    	
    	if (firstTimeOpened == 1 && firstTimeInstall == 0) {
    		Log.i("Utils", "#### It's a late referral !!!" + firstTimeOpened);
        	result = true;
    	}
		
		return result;
	}
	
	/**
	 * Acts only while "firstTime" is still -1: marks the app opened, creates the control
	 * directory, then sends the DOWNLOAD ping, whose URL building stores firstTime 0 so this
	 * branch does not repeat.
	 */
	public static void logFirstTimeInstall() {
		
		Context context = MyApp.getContext();
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    	int firstTimeInstall = storage.getInt("firstTime", -1);
    	if (firstTimeInstall == -1) {
    		Utils.setFirstTimeOpened();
    		createDirectoryControl();
    		Log.i("Utils", "#### It's a Download !!!");
    		Utils.logApp("DOWNLOAD");
 		   	// generateUrl runs synchronously inside logApp and commits firstTime before returning,
 		   	// so this log reads 0.
 		   	Log.d("Utils", "######## After setting it to 0 values is: " + storage.getInt("firstTime", -1));
    	}
	}
	
	public static void setFirstTime(int firstTime) {
		
		Context context = MyApp.getContext();
		
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = storage.edit();
    	
    	editor.putInt("firstTime", firstTime);
    	editor.commit();
	}
	
	/**
	 * Reads the value once. Writing null removes the key, so a second call returns null and also
	 * resets MyApp's copy to null.
	 */
	public static String retrieveNotificationParameter(){
		
		Context context = MyApp.getContext();
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		
		MyApp.setNotificationParameter(storage.getString("notification_url", null));
		Log.i("Utils", "Notification URL: " + MyApp.getNotificationParameter());
		
		//Delete notification url from sharedPreferences
		editor.putString("notification_url", null);
		editor.commit();
		
		return MyApp.getNotificationParameter();
	}
	
	// Maps the SIM operator code to the operator id sent to the server
	public static String getMappedOperatorId(String operator) {
		
		String operatorId = operator;
		
		// A stored operator id always wins. Otherwise "23430" becomes "23431", "23431"/"23432"
		// become "23430", "23433"/"23434" become "23433", and any other code passes through
		// unchanged. operator must be non-null when no operator id is stored.
		if (getStoredOperatorId() != null) {
			operatorId = getStoredOperatorId();
		} 
	    else if (operator.equals("23430")) {
	    		operatorId = "23431";
	    }
	    else if (operator.equals("23431") || operator.equals("23432")) {
	    		operatorId = "23430";
	    }
	    else if (operator.equals("23433") || operator.equals("23434")) {
	    	operatorId = "23433";
	    }
	    
	    return operatorId;
	    
	}
	
	
	
	/**
	 * Static synchronized, so concurrent callers cannot interleave the DOWNLOAD read-and-reset of
	 * firstTime. firstTime is read before the DOWNLOAD override: a DOWNLOAD ping always reports 1
	 * and persists 0 for later pings.
	 */
	public  synchronized static String generateUrl(String pingType) {
		
		   Context context = MyApp.getContext();
		   
		   
		   // Trimming before mapping lets a code with stray spaces still match the mapping table;
		   // getOperator already prefers a stored operator id, as does getMappedOperatorId.
		   String operatorId = getOperator().trim();
		    
		   int firstTime = getFirstTimeReference();
		   
		   if (pingType.equals("DOWNLOAD")) {
			   firstTime = 1;
			   setFirstTime(0);
		   }
		   
		   operatorId = getMappedOperatorId(operatorId);
		   
		   String url = "";
		   
		   // Only "GENERAL" pings go to the base URL; every other ping type, DOWNLOAD included,
		   // goes to the log URL.
		   if (pingType.equals("GENERAL")) {
			   url = getBaseUrl();
		   } else {
			   url = getLogUrl();
		   }

		   // msisdn, version, model, android id, OS version and IP are encoded by their getters;
		   // operator, resource strings, device id, pingType, xid, notification id and language
		   // are appended as they are.
		   url = url + "?msisdn=" + getMsisdn() + "&";
		   url = url + "operator_id=" + operatorId + "&";		   
		   url = url + "source_channel=" + context.getString(R.string.app_channel) + "&";
		   url = url + "source_channel_version=" +getVersion(context) + "&";
		   url = url + "device_info=" + getPhoneType() + "&";
		   url = url + "destChannel=" + context.getString(R.string.destination_channel) + "&";
		   url = url + "deviceId=" + getDeviceId() + "&";
		   url = url + "androidId=" + getAndroidId() + "&";
		   url = url + "osVersion=" + getOsVersion() + "&";
		   url = url + "pingType=" + pingType + "&";
		   url = url + "xid=" + getXid() + "&";
		   // Example: the first DOWNLOAD reports 1; later pings report 0 from the preference or
		   // the control directory, and -1 only when neither applies.
		   url = url + "first_time=" + firstTime + "&";
		   // String concatenation turns a null parameter into the literal text "null" in the URL.
		   url = url + "notification_campaign_id=" + MyApp.getNotificationParameter() + "&";
		   url = url + "ipAddress=" + getIpAddress() + "&";	
		   url = url + "language=" + getLanguage();
		   
		   // Every referral segment starts with "&", so it can follow language directly; on
		   // FileNotFoundException the URL is returned without referral data.
		   try {url = url + getReferral();} catch (FileNotFoundException e) {Log.e("Utils", e.getMessage());}
		   return url;	
	}
	 
	public static String getBaseUrl() {
		return MyApp.getContext().getString(R.string.base_url);
	}
	
	public static String getLogUrl() {
		return MyApp.getContext().getString(R.string.log_url);
	}
	
	public static String getXid() {
		
		return GCMRegistrar.getRegistrationId(MyApp.getContext());
	}
	
	
	
    /**
     * Compares the raw value from getOperator, unmapped and untrimmed, with
     * R.array.operator_array, so a code is supported only if it appears there exactly.
     */
    public static boolean isSupportedOperator() {
       
    	Context context = MyApp.getContext();
    	String[] operatorArray = context.getResources().getStringArray(R.array.operator_array);
    	return Arrays.asList(operatorArray).contains(Utils.getOperator());
    }
    
    
    
    /**
     * True whenever an active network is reported, without checking whether it is actually
     * connected.
     */
    public static Boolean isNetworkAvailable() {
    	
    	    ConnectivityManager connectivityManager 
    	          = (ConnectivityManager) MyApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();   	    
    	    return activeNetworkInfo != null;
    	}
    
    
    /**
     * A stored msisdn is returned as stored, without encoding. Otherwise the SIM line number is
     * URL-encoded, e.g. "+4477..." becomes "%2B4477...". A null number, or one containing
     * "000000", becomes "".
     */
    public static String getMsisdn() {
		
		String msisdn=null;
		Context context = MyApp.getContext();

		if (getStoredMsisdn() != null) {
			msisdn = getStoredMsisdn();
		} else {
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			msisdn = mTelephonyMgr.getLine1Number();
			if (msisdn != null && !msisdn.contains("000000")) {
				msisdn = URLEncoder.encode(msisdn);	 
			} else {
				msisdn = "";
			}
		}
		return msisdn;
	}
	
	
	public static String getAndroidId(){
		Context context = MyApp.getContext();
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		android_id = URLEncoder.encode(android_id);
		return android_id;
	}
	
	/**
	 * Prefers the stored operator id; otherwise returns the SIM's MCC+MNC string from
	 * TelephonyManager.
	 */
	public static String getOperator(){
		
		String operator="";
		Context context = MyApp.getContext();
		
		if (getStoredOperatorId() != null){
			operator = getStoredOperatorId();
		} else {
			 TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			 operator = manager.getSimOperator(); 
		}

		return operator;
	}
	
	public static String getPhoneType() {
		
		String phoneType = "";
		// Falls back to "" when the model is null so the URL never holds the text "null" for it.
		if (android.os.Build.MODEL != null) {
			phoneType = URLEncoder.encode(android.os.Build.MODEL);	
		}
		return phoneType;		
	}
		
    public static String getOsVersion() {
    	
    	String osVersion = "";
		if (android.os.Build.VERSION.RELEASE != null) {
			osVersion = URLEncoder.encode(android.os.Build.VERSION.RELEASE);
		}
		return osVersion;
    }
    
    public static String getDeviceId() {//need permission read phone
    	TelephonyManager manager = (TelephonyManager)MyApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = manager.getDeviceId();
        
        // Falls back from device id to SIM serial to subscriber id; if all three are null,
        // generateUrl appends "null".
        if (deviceId == null) deviceId = manager.getSimSerialNumber();
        if (deviceId == null) deviceId = manager.getSubscriberId();
		return deviceId;
	}
	
	/**
	 * Each UTM value present is appended as "&utm_x=encoded value". When utm_source is absent, the
	 * trimmed R.string.aff_name stands in if it is non-empty. Example: source "ads" and medium
	 * "cpc" with the rest absent give "&utm_source=ads&utm_medium=cpc"; with no data the result is
	 * "".
	 */
	public static String getReferral() throws FileNotFoundException {
		
		String referral = "";

		
		  Context context = MyApp.getContext();
		  
		  Map<String, String> referralParams = ReferralReceiver.retrieveReferralParams(context);
		  
		  String utm_source = referralParams.get("utm_source");
		  String utm_medium = referralParams.get("utm_medium");
		  String utm_campaign = referralParams.get("utm_campaign");
		  String utm_content = referralParams.get("utm_content");
		  String utm_term = referralParams.get("utm_term");
		  
		  if (utm_source != null) {
			  referral = referral + "&utm_source=" + URLEncoder.encode(utm_source);
		  } else {
			  	String affName = context.getString(R.string.aff_name);
			  	affName = affName.trim();
				if (!affName.equals("")) referral = referral + "&utm_source=" + URLEncoder.encode(affName);
		  }	  
		  if (utm_medium != null) referral = referral + "&utm_medium=" + URLEncoder.encode(utm_medium);
		  if (utm_campaign != null) referral = referral + "&utm_campaign=" + URLEncoder.encode(utm_campaign);
		  if (utm_content != null) referral = referral + "&utm_content=" + URLEncoder.encode(utm_content);
		  if (utm_term != null) referral = referral + "&utm_term=" + URLEncoder.encode(utm_term);
		  
		 return referral; 
	}
	
	// Returns the first non-loopback address of the device
	public static String getIpAddress()
	{
		// Returns the first non-loopback address found, which may be IPv6 since getHostAddress is
		// used as is; with no such address, or on SocketException, it returns "".
		try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    String ip = inetAddress.getHostAddress();
	                    return URLEncoder.encode(ip);
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    }
		return "";
	}
	
	/**
	 * Creates the "ringtagzcontrol" folder in the app's external files directory, but only while
	 * external storage is mounted; its presence makes getFirstTimeReference report 0. Errors are
	 * logged rather than thrown.
	 */
	public static void createDirectoryControl(){
		
	 Context context = MyApp.getContext();
	 
	 File output_directory = null;
	 
	 try {
         if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
             output_directory = new File (context.getExternalFilesDir(null).toString() + "/ringtagzcontrol");
             if (!output_directory.exists()) {
            	 output_directory.mkdir();                          
             }       
         }
         } catch (Exception e) {
			Log.e("ReferralReceiver", "Error Creating the directory: " + e.getMessage());
		 }	
	}
	
	/**
	 * Returns false only when storage is mounted and the folder is missing; unmounted storage or
	 * an exception leaves the result true.
	 */
	public static boolean checkDirectoryControl(){
		
	 Context context = MyApp.getContext();	
	 File output_directory = null;
	 
	 boolean result = true;
	 
	 try {
         if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	
             output_directory = new File (context.getExternalFilesDir(null).toString() + "/ringtagzcontrol");
             if (!output_directory.exists()) {
            	 result = false;                        
             }       
         }
         } catch (Exception e) {	
			Log.e("ReferralReceiver", "Error accessing the directory: " + e.getMessage());
		 }
	 return result;	
	}
	
	/**
	 * Returns the stored "firstTime" (-1 if unset), but 0 whenever checkDirectoryControl is true;
	 * e.g. unset preference with unmounted storage still gives 0.
	 */
	public static int getFirstTimeReference() {
		
		
		int firstTime;
		SharedPreferences storage = MyApp.getContext().getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
		
		firstTime = storage.getInt("firstTime", -1);
		 if (checkDirectoryControl()) firstTime = 0;
		 return firstTime;
	}
	
	public static String getLanguage(){
		
		// Returns the default locale's language code, such as "en", without URL encoding.
		return Locale.getDefault().getLanguage();
	}
	
}
