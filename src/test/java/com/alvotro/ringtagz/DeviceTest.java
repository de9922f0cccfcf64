/*
 * Base class for the Robolectric tests. Before each test it gives the shadow telephony a supported
 * SIM and fixed ids, clears the notification parameter and opens a server on loopback port 8080
 * that records each request to /ringtagz/log. After each test it closes the activities it started,
 * waits for queued pings and stops the server. Helpers start MainActivity, read pings, search logs
 * and read the web view's last URL.
 */
package com.alvotro.ringtagz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The device under the tests: a supported SIM, a network, and log_url's server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
	static final String BASE_URL = "http://localhost:8080/ringtagz/?";
	static final String LOG_URL = "http://localhost:8080/ringtagz/log?";

	MyApp app;
	ShadowTelephonyManager sim;
	/**
	 * Filled on the server's thread and drained by nextPing, so it must be a thread-safe queue.
	 */
	private final BlockingQueue<String> pings = new LinkedBlockingQueue<>();
	private HttpServer logServer;
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	@Before
	public void setUpDevice() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		sim = shadowOf(app.getSystemService(TelephonyManager.class));
		sim.setSimOperator("23430");
		sim.setSubscriberId("268010123456789");
		sim.setLine1Number("+351911111111");
		sim.setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// MyApp keeps this value statically, so each test resets it.
		MyApp.setNotificationParameter(null);

		// Port 8080 matches the host in BASE_URL and LOG_URL; binding fails if an earlier server
		// were still up.
		logServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		logServer.createContext("/ringtagz/log", exchange -> {
			pings.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		logServer.start();
	}

	@After
	public void tearDownDevice() throws Exception {
		started.forEach(ActivityController::close);
		// Pings run one after another: wait for this test's to reach this test's server
		FutureTask<Void> pingsSent = new FutureTask<>(() -> null);
		// A no-op task on the serial executor finishes only after every earlier AsyncTask; the 5
		// second limit keeps a stuck request from hanging the suite.
		AsyncTask.SERIAL_EXECUTOR.execute(pingsSent);
		pingsSent.get(5, TimeUnit.SECONDS);
		logServer.stop(0);
	}

	/** The next request that reached log_url, or null after a wait. */
	String nextPing() throws InterruptedException {
		return pings.poll(3, TimeUnit.SECONDS);
	}

	MainActivity startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(controller);
		// Idling runs posted main-thread work, such as the first page load, before the test
		// inspects anything.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	static WebView webView(Activity activity) {
		// MainActivity's web view has id 100.
		return activity.findViewById(100);
	}

	static String loadedUrl(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}
}
