/*
 * Runs the app once under Robolectric with native graphics so it can be inspected by hand, and
 * asserts nothing. System properties set the SIM operator and can remove the network; the SIM ids
 * are fixed. It launches the launcher or DebugActivity and follows BaseActivity's forward. It
 * prints the activity and the loaded URL, then saves a PNG of the visible screen under target.
 */
package com.alvotro.ringtagz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the device's part and no more. -Dsim=OPERATOR (default 23430),
 * -Dnetwork=false, -Dscreen=debug.
 * mvn -q test -Dtest=StartApp -Dsim=23430
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Sends all Android log output to the console.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
		// Only the operator code can be changed; the other ids match DeviceTest's device.
		sim.setSimOperator(System.getProperty("sim", "23430"));
		sim.setSubscriberId("268010123456789");
		sim.setLine1Number("+351911111111");
		sim.setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		if ("false".equals(System.getProperty("network"))) {
			shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		}

		Intent intent = "debug".equals(System.getProperty("screen"))
				? new Intent(app, DebugActivity.class)
				: app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(intent);
		// The launcher only forwards, so the intent it started is launched by hand to reach the
		// real screen.
		if (activity instanceof BaseActivity) {
			activity = launch(shadowOf(activity).getNextStartedActivity());
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started: " + activity.getClass().getName());
		WebView webView = activity.findViewById(100);
		if (webView != null) {
			System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog, such as the splash, covers the activity, so its window is drawn
		// instead.
		View screen = dialog != null && dialog.isShowing()
				? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		// setup lays out the views and gives them a size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target", activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		// Builds the class named in the intent's component, so only explicit intents work here.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
