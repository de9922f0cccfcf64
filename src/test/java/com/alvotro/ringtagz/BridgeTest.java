/*
 * Tests the CustomNativeAccess object that MainActivity exposes to its page. Each test takes the
 * object from the Robolectric web view shadow under that JavaScript name and calls it directly, as
 * the page would. It then checks one effect: a log line, the loaded URL, a started intent or a
 * returned string.
 */
package com.alvotro.ringtagz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Locale;

/** The page's calls through the bridge that MainActivity binds to its web view. */
public class BridgeTest extends DeviceTest {

	private CustomNativeAccess bridge(MainActivity main) {
		return (CustomNativeAccess) shadowOf(webView(main)).getJavascriptInterface("CustomNativeAccess");
	}

	@Test
	public void trackActionReachesTracker() {
		bridge(startMain()).trackAction("play");
		assertTrue(logged("MobileAppTracker", "trackAction play"));
	}

	@Test
	public void callUrlLoadsPageInApp() {
		MainActivity main = startMain();
		bridge(main).callUrl("http://localhost:8080/ringtagz/tones.html");
		assertEquals("http://localhost:8080/ringtagz/tones.html", loadedUrl(main));
	}

	@Test
	public void storedIdentityHoldsForItsSimOnly() {
		// 26801 is the SIM code these tests treat as unsupported; storing a supported operator id
		// makes the bridge report support.
		sim.setSimOperator("26801");
		CustomNativeAccess bridge = bridge(startMain());
		assertFalse(bridge.isSupportedOperator());
		bridge.setStoredMsisdn("351912345678");
		bridge.setStoredOperatorId("23433");
		assertTrue(bridge.isSupportedOperator());
		// The stored msisdn and operator id replace the SIM's line number and mapped operator in
		// the URL.
		assertTrue(bridge.generateUrl("GENERAL").startsWith(BASE_URL + "msisdn=351912345678&operator_id=23433&"));

		// A different subscriber id makes the stored identity stop applying, so support and the
		// URL fall back to the SIM's own values, with + encoded as %2B.
		sim.setSubscriberId("268019999999999");
		assertFalse(bridge.isSupportedOperator());
		assertTrue(bridge.generateUrl("GENERAL").startsWith(BASE_URL + "msisdn=%2B351911111111&operator_id=26801&"));
	}

	@Test
	public void answersNetworkUrlsAndLanguage() {
		CustomNativeAccess bridge = bridge(startMain());
		assertEquals("true", bridge.isNetworkAvailable());
		assertTrue(bridge.generateUrl("GENERAL").startsWith(BASE_URL));
		String click = bridge.generateUrl("CLICK");
		assertTrue(click, click.startsWith(LOG_URL) && click.contains("&pingType=CLICK&"));
		assertEquals(Locale.getDefault().getLanguage(), bridge.getLanguage());
		// With no active network the bridge answers the string false, not a boolean.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("false", bridge.isNetworkAvailable());
	}

	@Test
	public void customerAppOpensWhenInstalled() {
		ComponentName customer = new ComponentName("com.example.customerservice", "com.example.customerservice.Home");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(customer);
		// A launcher intent filter lets the package manager resolve a launch intent for the
		// customer app.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(customer, launcher);
		bridge(startMain()).openOptimusCustomerApp();
		assertEquals(customer, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void storePageOpensWithoutCustomerAppAndForOpinion() {
		CustomNativeAccess bridge = bridge(startMain());
		bridge.openOptimusCustomerApp();
		bridge.optimusGiveOpinion();
		// With the customer app absent, both calls open the same store page, so two identical
		// intents are expected in order.
		for (int i = 0; i < 2; i++) {
			Intent store = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("http://play.google.com/store/apps/details?id=com.example.customerservice", store.getDataString());
			assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
	}
}
