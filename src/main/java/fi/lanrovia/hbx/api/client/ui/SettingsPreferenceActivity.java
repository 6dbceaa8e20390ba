/*
 * Activity that shows the settings layout with an Up button in the action bar; it loads no remote
 * data.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

public class SettingsPreferenceActivity extends DataAccessActivity {

	@SuppressWarnings("unused")
	private static final String logTag = SettingsPreferenceActivity.class.getSimpleName();

	/**
	 * Async tasks
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private AsyncHALContentTask contentTask = null;

	/**
	 * This screen loads no remote data.
	 */
	@Override
	protected void initData() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		// The support action bar is null when the theme has none, so the Up button is enabled only
		// if it exists.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up finishes with a cancelled result rather than navigating to a parent activity.
			setResult(RESULT_CANCELED);
			// The activity that started this screen gets RESULT_CANCELED when the user goes Up.
			finish();
			return true;
		}
		// Menu items other than Up are left to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
