/*
 * Checks MainActivity's start against DeviceTest's device. The launcher activity forwards and
 * finishes, and startup binds the bridge, starts push and shows a splash for 10 seconds. The first
 * page depends on network, operator and load errors. Also checks Utils' operator-code mapping and
 * the once-only first-install ping with its late-referral marker.
 */
package com.alvotro.ringtagz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Locale;

/** The launcher, the main screen's start and a page that fails to load. */
public class MainScreenTest extends DeviceTest {
	static final String NO_CONNECTION = "file:///android_asset/www/noConnection.html";

	@Test
	public void launcherOpensMainScreenAndFinishes() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		BaseActivity launcher = Robolectric.buildActivity(BaseActivity.class, launch).setup().get();
		assertEquals(BaseActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(MainActivity.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void startBindsBridgeStartsPushAndShowsSplash() {
		MainActivity main = startMain();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertTrue(shadowOf(webView(main)).getJavascriptInterface("CustomNativeAccess") instanceof CustomNativeAccess);
		assertTrue(logged("PushManager", "onStartup"));

		Dialog splash = ShadowDialog.getLatestDialog();
		View image = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.splash, shadowOf(image.getBackground()).getCreatedFromResId());
		// The splash is still showing at 9999 ms and gone at 10000 ms, which pins its delay
		// exactly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(splash.isShowing());
	}

	@Test
	public void withoutNetworkShowsNoConnectionPageAndSendsNoPing() throws Exception {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(NO_CONNECTION, loadedUrl(startMain()));
		// nextPing waits 3 seconds and returns null, so no DOWNLOAD ping was sent offline.
		assertNull(nextPing());
	}

	@Test
	public void unsupportedOperatorShowsOtherOperatorPage() {
		sim.setSimOperator("26801");
		assertEquals("file:///android_asset/www/otherOperator.html", loadedUrl(startMain()));
	}

	@Test
	public void supportedSimPingsDownloadOnceAndLoadsBaseUrl() throws Exception {
		MainActivity main = startMain();
		String ping = nextPing();
		// The first start pings DOWNLOAD with first_time=1, while the page URL below carries
		// first_time=0.
		assertTrue(ping, ping.contains("&pingType=DOWNLOAD&") && ping.contains("&first_time=1&"));
		// SIM code 23430 maps to operator_id 23431, the + of the line number becomes %2B, and with
		// no referral utm_source is direct.
		assertEquals(BASE_URL + "msisdn=%2B351911111111&operator_id=23431&source_channel=android"
				+ "&source_channel_version=3.0&device_info=robolectric&destChannel=web"
				+ "&deviceId=356938035643809&androidId=9774d56d682e549c&osVersion=15&pingType=GENERAL"
				+ "&xid=&first_time=0&notification_campaign_id=&ipAddress=" + Utils.getIpAddress()
				+ "&language=" + Locale.getDefault().getLanguage() + "&utm_source=direct", loadedUrl(main));
		// A second start sends no ping because the first install is already recorded.
		startMain();
		assertNull(nextPing());
	}

	@Test
	public void pageErrorShowsNoConnectionPage() {
		MainActivity main = startMain();
		WebView view = webView(main);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Calling the client's callbacks by hand simulates a failed host lookup on the base URL.
		client.onPageStarted(view, BASE_URL, null);
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", BASE_URL);
		assertEquals(NO_CONNECTION, loadedUrl(main));
	}

	@Test
	public void operatorCodesMapToOperatorIds() {
		// 23430 and 23431 swap, 23432 goes to 23430, 23434 to 23433, and 23433 and 26801 map to
		// themselves.
		String[][] mapping = { { "23430", "23431" }, { "23431", "23430" }, { "23432", "23430" },
				{ "23433", "23433" }, { "23434", "23433" }, { "26801", "26801" } };
		for (String[] codes : mapping) {
			assertEquals(codes[1], Utils.getMappedOperatorId(codes[0]));
		}
		// A stored operator id overrides the mapping for any code.
		Utils.setStoredOperatorId("23433");
		assertEquals("23433", Utils.getMappedOperatorId("23430"));
	}

	@Test
	public void firstInstallIsLoggedOnceAndMarksLaterReferrals() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With external storage mounted, the reference reads -1 before the first install is logged
		// and 0 after it.
		assertEquals(-1, Utils.getFirstTimeReference());
		assertFalse(Utils.checkLateRefferal());
		Utils.logFirstTimeInstall();
		assertTrue(nextPing().contains("&first_time=1&"));
		assertEquals(0, Utils.getFirstTimeReference());
		// Once the install is logged, any referral that arrives later counts as late.
		assertTrue(Utils.checkLateRefferal());
		Utils.logFirstTimeInstall();
		assertNull(nextPing());
	}
}
