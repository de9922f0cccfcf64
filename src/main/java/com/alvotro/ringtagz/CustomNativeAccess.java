/*
 * Bridges the web page running in the Cordova view to native code: MainActivity registers one
 * instance as a JavaScript interface, and the annotated methods become callable from page scripts.
 * Most calls forward to static Utils methods for stored preferences, network and operator checks
 * and URL building. The others drive the hosting activity or the tracker, or launch other apps
 * through the application context held by MyApp. The tracker is created once in the constructor
 * from ids kept in string resources.
 */
package com.alvotro.ringtagz;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.mobileapptracker.MobileAppTracker;

import org.apache.cordova.CordovaActivity;

public class CustomNativeAccess {

	public MobileAppTracker mobileAppTracker = null;
	CordovaActivity cordovaActivity;

	/**
	 * Instantiate the JavaScript interface.
	 */
	public CustomNativeAccess(CordovaActivity activity) {
		cordovaActivity = activity;
		// The id and key come from string resources through the application context, so MyApp must
		// already be constructed when this runs.
		mobileAppTracker = new MobileAppTracker(MyApp.getContext(), MyApp
				.getContext().getString(R.string.MobileAppTracker_id), MyApp
				.getContext().getString(R.string.MobileAppTracker_key));
	}

	public MobileAppTracker getMobileAppTracker() {
		return mobileAppTracker;
	}

	/**
	 * Call the trackers to record user actions
	 */
	@JavascriptInterface
	public void trackAction(String action) {
		mobileAppTracker.trackAction(action);
	}

	@JavascriptInterface
	public void callUrl(String url) {
		try {
			// Loads the given address into the hosting Cordova view; failures are only logged, so
			// the calling script gets no error back.
			cordovaActivity.loadUrl(url);
		} catch (Exception e) {
			Log.e("CustomNativeAccess", "Error opening the URL:"
					+ e.getMessage());
		}
	}

	@JavascriptInterface
	public void setStoredMsisdn(String msisdn) {
		Utils.setStoredMsisdn(msisdn);
		Log.i("CustomNativeAccess", "Saving Msisdn:" + msisdn);
	}

	@JavascriptInterface
	public void setStoredOperatorId(String operatorId) {
		Utils.setStoredOperatorId(operatorId);
		Log.i("CustomNativeAccess", "Saving operatorId:" + operatorId);
	}

	@JavascriptInterface
	public String isNetworkAvailable() {
		// Returns a string rather than a boolean, so page scripts must compare the result against
		// "true".
		return (Utils.isNetworkAvailable() ? "true" : "false");
	}

	public boolean isSupportedOperator() {
		return Utils.isSupportedOperator();
	}

	@JavascriptInterface
	public String generateUrl(String page) {
		return Utils.generateUrl(page);
	}

	@JavascriptInterface
	public String getLanguage() {
		return Utils.getLanguage();
	}

	@JavascriptInterface
	public void openOptimusCustomerApp() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PackageManager manager = MyApp.getContext().getPackageManager();
		
		try {
			  // getLaunchIntentForPackage returns null when the package is not installed, so
			  // addCategory then throws and the catch block opens the store listing instead.
			  intent =  manager.getLaunchIntentForPackage(MyApp
					.getContext().getString(R.string.customer_service_package_name));
			 
			  intent.addCategory(Intent.CATEGORY_LAUNCHER);
			  MyApp.getContext().startActivity(intent);
			  
		} catch (Exception e) {
			Log.d("CustomNativeAccess", "Exception:" + e.getMessage());
			Intent browserIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ MyApp.getContext().getString(
									R.string.customer_service_package_name)));
			// NEW_TASK is needed because the activity is started from the application context
			// rather than from an activity.
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MyApp.getContext().startActivity(browserIntent);

		}

	}

	@JavascriptInterface
	public void optimusGiveOpinion() {
		// Always opens the store listing for the package named in customer_service_package_name,
		// without first trying to launch that app.
		Intent browserIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id="
						+ MyApp.getContext().getString(
								R.string.customer_service_package_name)));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MyApp.getContext().startActivity(browserIntent);
	}
}
