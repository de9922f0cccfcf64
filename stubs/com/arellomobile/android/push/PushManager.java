// Stand-in for the push service's client, which no registry serves: there is no push service
// to register with here, so onStartup only logs that.
package com.arellomobile.android.push;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private final String appId;

	public PushManager(Context context, String appId, String senderId) {
		this.appId = appId;
	}

	public void onStartup(Context context) {
		Log.i("PushManager", "onStartup " + appId + ": no push service is reachable here");
	}
}
