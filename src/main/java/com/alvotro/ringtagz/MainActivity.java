/*
 * Hosts the app's web content in a Cordova view and decides which page to show at start. After
 * Cordova init it locks portrait, exposes the native bridge to scripts, starts push registration
 * and shows the splash screen. It then picks a page: the bundled offline page without network, the
 * bundled other-operator page for an unsupported operator, and otherwise the remote page Utils
 * builds for GENERAL, after logging the first install. Any later load error falls back to the
 * offline page.
 */
package com.alvotro.ringtagz;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.arellomobile.android.push.PushManager;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	private String NO_NETWORK_PAGE = "file:///android_asset/www/noConnection.html";
	private String UNSUPPORTED_OPERATOR_PAGE = "file:///android_asset/www/otherOperator.html";
	private CustomNativeAccess customNative;
	/**
	 * In milliseconds, so the splash stays up to ten seconds.
	 */
	private int SPLASH_SCREEN_DELAY = 10000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init runs before the bridge is registered because that step adds an interface to
		// appView.
		super.init();

		setOrientationPortrait();
		initialiseCustomNativeClass();
		initialisePushWoosh();
		setSplashScreen();
		String url;

		// Check if network is available
		if (!Utils.isNetworkAvailable()) { // Load the No Connection Page
			loadUrl(NO_NETWORK_PAGE);
		} else {
			// Check if on a supported operator
			if (!Utils.isSupportedOperator()) { // Load the Other Operator Page
				loadUrl(UNSUPPORTED_OPERATOR_PAGE);

			} else { // Load the main page

				// Log first time installation
				Utils.logFirstTimeInstall();

				// Load the main page
				url = Utils.generateUrl("GENERAL");
				Log.d("URL", url);
				loadUrl(url);

			}
		}

	}

	/**
	 * Expose a Class that will be used to allow JS to access to the native
	 * functionality
	 */
	private void initialiseCustomNativeClass() {
		customNative = new CustomNativeAccess(this);
		// Scripts reach the bridge as the global CustomNativeAccess object.
		appView.addJavascriptInterface(customNative, "CustomNativeAccess");
	}

	/**
	 * Initialise PushWoosh notifications
	 */
	private void initialisePushWoosh() {
        PushManager pushManager = new PushManager(this, getString(R.string.pushwoosh_app_id), getString(R.string.pushwoosh_sender_id));
        pushManager.onStartup(this);
	}

	private void setOrientationPortrait() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	/**
	 * Sets the splash screen
	 */
	private void setSplashScreen() {
		// The drawable is set on the inherited field before showSplashScreen reads it.
		splashscreen = R.drawable.splash;
		showSplashScreen(SPLASH_SCREEN_DELAY);
	}

	@Override
	public void onReceivedError(int errorCode, String description,
			String failingUrl) {
		// Every load error, whatever its code, shows the offline page, even when the network is
		// up.
		loadUrl(NO_NETWORK_PAGE);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}


}
