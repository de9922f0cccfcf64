/*
 * Acts only as a trampoline: on creation it starts MainActivity and finishes itself, so it never
 * shows a screen of its own.
 */
package com.alvotro.ringtagz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class BaseActivity extends ActionBarActivity {
	private Intent startIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startIntent = new Intent(this, MainActivity.class);
		startActivity(startIntent);
		finish();
	}
}
