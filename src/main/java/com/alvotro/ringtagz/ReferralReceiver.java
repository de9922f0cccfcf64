/*
 * Saves the utm_* campaign values from the Play Store install referral broadcast in the private
 * prefs file ReferralParamsFile and reads them back for other code. onReceive decodes the
 * referrer, keeps only the five known keys it finds, and re-sends the DOWNLOAD ping if Utils
 * reports the first one already went out.
 */
package com.alvotro.ringtagz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the utm_* values of the store's INSTALL_REFERRER broadcast in "ReferralParamsFile".
 */
public class ReferralReceiver extends BroadcastReceiver {

	private static final String[] KEYS = { "utm_source", "utm_medium", "utm_campaign",
			"utm_content", "utm_term" };

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Log.i("ReferralReceiver", "Referrer: " + referrer);
		if (referrer == null) return;

		// Decoding turns utm_source%3Dnews into utm_source=news; the leading ? makes Uri read the
		// whole string as a query.
		Uri params = Uri.parse("?" + URLDecoder.decode(referrer));
		SharedPreferences.Editor editor = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).edit();
		for (String key : KEYS) {
			String value = params.getQueryParameter(key);
			if (value != null) editor.putString(key, value);
		}
		// commit is synchronous, so the values are stored before the DOWNLOAD ping below is built.
		editor.commit();

		// The DOWNLOAD ping went out without this referral: send it again
		if (Utils.checkLateRefferal()) Utils.logApp("DOWNLOAD");
	}

	/**
	 * Keys never stored are left out, so an empty map means no referral arrived.
	 */
	public static Map<String, String> retrieveReferralParams(Context context) {
		SharedPreferences storage = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<String, String>();
		for (String key : KEYS) {
			String value = storage.getString(key, null);
			if (value != null) params.put(key, value);
		}
		return params;
	}
}
