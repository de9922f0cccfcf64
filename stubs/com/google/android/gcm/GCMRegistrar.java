// Stand-in for the old GCM client library, which no registry serves: the device has never
// registered for push, so its registration id is "".
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	public static String getRegistrationId(Context context) {
		// The library returns the stored registration id.
		return "";
	}
}
