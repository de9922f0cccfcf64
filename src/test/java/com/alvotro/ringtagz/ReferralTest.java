/*
 * Checks where a Play Store referral broadcast ends up. The broadcast is sent to the app's own
 * package and delivered by idling the main looper. Its values must reach the DOWNLOAD ping and the
 * page URLs whether it arrives before or after the first start. Also checks that a stored
 * notification parameter moves into the URL.
 */
package com.alvotro.ringtagz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;

import java.util.Locale;

/** The store's install referral and the notification parameter. */
public class ReferralTest extends DeviceTest {
	/**
	 * URL-encoded as the receiver expects; REFERRAL is the suffix those five values should add to
	 * every URL.
	 */
	static final String REFERRER = "utm_source%3Dnews%26utm_medium%3Demail%26utm_campaign%3Dspring%26utm_content%3Dbanner%26utm_term%3Dtones";
	static final String REFERRAL = "&utm_source=news&utm_medium=email&utm_campaign=spring&utm_content=banner&utm_term=tones";

	private void refer(String referrer) {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(app.getPackageName()).putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void referralBeforeFirstStartGoesWithEveryUrl() throws Exception {
		refer(REFERRER);
		MainActivity main = startMain();
		String ping = nextPing();
		assertTrue(ping, ping.contains("&pingType=DOWNLOAD&") && ping.endsWith(REFERRAL));
		assertTrue(loadedUrl(main).endsWith(REFERRAL));
	}

	@Test
	public void missingSourceFallsBackToAffiliateName() {
		// Without utm_source the URL uses direct, followed by the received utm_medium.
		refer("utm_medium%3Demail");
		assertTrue(Utils.generateUrl("GENERAL").endsWith(
				"&language=" + Locale.getDefault().getLanguage() + "&utm_source=direct&utm_medium=email"));
	}

	@Test
	public void lateReferralSendsDownloadPingAgain() throws Exception {
		startMain();
		// The first ping goes out before any referral.
		assertTrue(nextPing().endsWith("&utm_source=direct"));
		refer(REFERRER);
		// The install is already logged, so the receiver re-sends DOWNLOAD with first_time=1 and
		// the referral.
		String again = nextPing();
		assertTrue(again, again.contains("&pingType=DOWNLOAD&") && again.contains("&first_time=1&")
				&& again.endsWith(REFERRAL));
	}

	@Test
	public void notificationParameterMovesIntoUrl() {
		SharedPreferences prefs = app.getSharedPreferences("ReferralParamsFile", 0);
		prefs.edit().putString("notification_url", "spring42").commit();
		// Reading the parameter also deletes it from the prefs file, so it is used only once.
		assertEquals("spring42", Utils.retrieveNotificationParameter());
		assertFalse(prefs.contains("notification_url"));
		assertTrue(Utils.generateUrl("GENERAL").contains("&notification_campaign_id=spring42&"));
	}
}
