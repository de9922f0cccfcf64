// Stand-in for the MobileAppTracker ad-attribution SDK, which no registry serves: it only logs
// the actions that the app tracks.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
	private final String advertiserId;

	public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
	}

	public void trackAction(String action) {
		Log.i("MobileAppTracker", "trackAction " + action + " for " + advertiserId);
	}
}
