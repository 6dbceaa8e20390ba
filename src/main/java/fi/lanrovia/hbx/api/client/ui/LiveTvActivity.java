/*
 * Shows the live TV list layout with an Up button and starts fetching the programs now on air, but
 * only once the user is logged in.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

public class LiveTvActivity extends DataAccessActivity
{
    @Override
    protected void initData()
    {
        // The hook the DataAccessActivity base uses for loading; here it only asks EPGService for
        // the current programs.
        EPGService.runFetchProgramsNowData(this);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_tv_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // When not logged in, loading waits for the login request to return OK.
        if (isLoggedIn())
        {
            initData();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        boolean isUp = super.onSupportNavigateUp();
        // Up always finishes with RESULT_CANCELED, whatever the base handling returned; that value
        // is still passed back.
        setResult(Activity.RESULT_CANCELED);
        finish();
        return isUp;
    }
}
