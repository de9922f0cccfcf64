/*
 * Takes DebugActivity through a save and reload. Checking mockSim shows the sub-options, and
 * Continue stores the msisdn, operator and environment URLs, then starts MainActivity. A new
 * DebugActivity restores those values. Unchecking mockSim then clears the mocked identity but
 * keeps the environment.
 */
package com.alvotro.ringtagz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The debug screen, from a fresh install. */
public class DebugScreenTest extends DeviceTest {

	@Test
	public void savesOptionsAndShowsThemAgain() {
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		CheckBox mockSim = debug.findViewById(R.id.mockSim);
		assertEquals(View.GONE, debug.findViewById(R.id.subOptions).getVisibility());
		mockSim.performClick();
		assertEquals(View.VISIBLE, debug.findViewById(R.id.subOptions).getVisibility());
		((EditText) debug.findViewById(R.id.msisdn)).setText("351910000000");
		((Spinner) debug.findViewById(R.id.environmentSelector)).setSelection(1);
		debug.findViewById(R.id.buttonContinue).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(debug).getNextStartedActivity().getComponent().getClassName());

		// The prefs file name comes from a string resource, so it is not ReferralParamsFile.
		SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.prefs_file_name), 0);
		assertEquals("351910000000", prefs.getString("msisdn", null));
		// The operator spinner was left on its first item, which stores 23430.
		assertEquals("23430", prefs.getString("operator_id", null));
		assertTrue(prefs.getBoolean("mockMsisdn", false));
		// Environment item 1 stores the port 8081 URLs.
		assertEquals("http://localhost:8081/ringtagz/", prefs.getString("baseUrl", null));
		assertEquals("http://localhost:8081/ringtagz/log", prefs.getString("logUrl", null));

		DebugActivity reopened = Robolectric.buildActivity(DebugActivity.class).setup().get();
		mockSim = reopened.findViewById(R.id.mockSim);
		assertTrue(mockSim.isChecked());
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.subOptions).getVisibility());
		assertEquals("351910000000", ((EditText) reopened.findViewById(R.id.msisdn)).getText().toString());
		assertEquals(0, ((Spinner) reopened.findViewById(R.id.operatorSelector)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) reopened.findViewById(R.id.environmentSelector)).getSelectedItemPosition());

		((Spinner) reopened.findViewById(R.id.operatorSelector)).setSelection(3);
		mockSim.performClick();
		assertEquals(View.GONE, reopened.findViewById(R.id.subOptions).getVisibility());
		reopened.findViewById(R.id.buttonContinue).performClick();
		// Saving with mockSim off removes msisdn and operator_id, even though the operator spinner
		// was moved to item 3.
		assertFalse(prefs.contains("msisdn") || prefs.contains("operator_id"));
		assertFalse(prefs.getBoolean("mockMsisdn", true));
		// The environment is saved whether or not mockSim is checked.
		assertEquals("http://localhost:8081/ringtagz/", prefs.getString("baseUrl", null));
	}
}
