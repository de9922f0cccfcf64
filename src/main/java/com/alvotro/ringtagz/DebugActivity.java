/*
 * Lets a tester choose a mock phone number, operator and server environment, then saves them as
 * preferences and starts MainActivity. On creation the sub-options panel is shown and filled from
 * stored values only when the mockMsisdn preference is set, and toggling the checkbox refills and
 * shows it or hides it. Pressing continue writes the choices through Utils before launching, so
 * MainActivity reads the new values. Spinner positions index parallel string-array resources, so
 * those arrays must keep the same order and length.
 */
package com.alvotro.ringtagz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Arrays;

public class DebugActivity extends ActionBarActivity {
	final static String TAG = "DEBUG_ACTIVITY";

	private Spinner environmentSelector;
	private EditText txtMsisdn;
	private Spinner operatorSelector;
	private String operatorId;
	private String msisdn;
	private CheckBox mockMsisdn;
	private LinearLayout subOptions;
	private String baseUrl;
	private String logUrl;
	private Context mContext;
	private String[] operatorCodes;
	private Button continueButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		mContext = this;

		// Find views
		mockMsisdn = (CheckBox) findViewById(R.id.mockSim);
		subOptions = (LinearLayout) findViewById(R.id.subOptions);
		txtMsisdn = (EditText) findViewById(R.id.msisdn);
		operatorSelector = (Spinner) findViewById(R.id.operatorSelector);
		environmentSelector = (Spinner) findViewById(R.id.environmentSelector);
		continueButton = (Button) findViewById(R.id.buttonContinue);

		// Load the operator codes
		operatorCodes = getResources().getStringArray(R.array.operator_code_array);

		// Restores the panel from the last save so reopening the screen keeps the mock enabled.
		if (Utils.getStoredBooleanPreference("mockMsisdn")) {
			subOptions.setVisibility(View.VISIBLE);
			mockMsisdn.setChecked(true);
			loadSavedValues();
		}

		/**
		 * Listen to mockSIM checkbox event
		 */
		mockMsisdn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Reloading on every check replaces any unsaved edits in the field and
							// spinners with the stored values.
							loadSavedValues();
							subOptions.setVisibility(View.VISIBLE);
						} else {
							subOptions.setVisibility(View.GONE);
						}
					}
				});

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveOptions();
				// This activity is not finished, so going back from MainActivity returns here.
				Intent mainActivityIntent = new Intent (getApplicationContext(),MainActivity.class);
				startActivity(mainActivityIntent);
			}
		});

	}

	/**
	 * Load the saved values in shared preferences and populate the layout
	 */

	private void loadSavedValues() {
		String[] operators = getResources().getStringArray(
				R.array.operator_code_array);
		String[] baseUrls = getResources().getStringArray(
				R.array.environment_array_values_base_url);

		txtMsisdn.setText(Utils.getStoredStringPreference("msisdn"));
		// indexOf gives -1 when the stored value is absent; Math.max turns that into the first
		// item, e.g. an operator id not in the array selects position 0.
		operatorSelector.setSelection(Math.max(0, Arrays.asList(operators).indexOf(
				Utils.getStoredStringPreference("operator_id"))));
		environmentSelector.setSelection(Math.max(0, Arrays.asList(baseUrls).indexOf(
				Utils.getStoredStringPreference("baseUrl"))));
	}

	private void saveOptions() {
		msisdn = txtMsisdn.getText().toString();
		// The position indexes operator_test_array_values, while the selection is restored from
		// operator_code_array, so both arrays need matching order.
		operatorId = getResources().getStringArray(
				R.array.operator_test_array_values)[operatorSelector
				.getSelectedItemPosition()];
		// Base and log URLs share the environment spinner position, so position 1 picks the second
		// entry of both arrays.
		baseUrl = getResources().getStringArray(
				R.array.environment_array_values_base_url)[environmentSelector
				.getSelectedItemPosition()];
		logUrl = getResources().getStringArray(
				R.array.environment_array_values_log_url)[environmentSelector
				.getSelectedItemPosition()];

		if (mockMsisdn.isChecked()) {
			Log.i(TAG, "Msisdn:" + msisdn);
			Log.i(TAG, "OperatorId:" + operatorId);

			Utils.storeStringPreference("msisdn", msisdn);
			Utils.storeStringPreference("operator_id", operatorId);

		} else {
			// Turning the mock off clears the stored number and operator by writing null.
			Utils.storeStringPreference("msisdn", null);
			Utils.storeStringPreference("operator_id", null);
		}

		Utils.storeBooleanPreference("mockMsisdn", mockMsisdn.isChecked());
		// Environment URLs are saved whether or not the mock is on.
		Utils.storeStringPreference("baseUrl", baseUrl);
		Utils.storeStringPreference("logUrl", logUrl);
	}


}
