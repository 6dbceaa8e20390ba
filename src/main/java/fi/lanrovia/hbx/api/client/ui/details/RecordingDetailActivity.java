package fi.lanrovia.hbx.api.client.ui.details;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import fi.lanrovia.hbx.api.client.R;

/**
 * This activity is mostly just a 'shell' activity
 * containing nothing more than a {@link RecordingDetailFragment}.
 */
public class RecordingDetailActivity extends MediaDetailActivityDialog {

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_detail);

        // Show the Up button in the action bar.
        final ActionBar ActionBar = getSupportActionBar();
        // The up button is enabled only from Honeycomb on.
        if (ActionBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {

            // Create the detail fragment and add it to the activity
            // using a fragment transaction.

            Bundle extras = new Bundle();

            // mMediaResource is set only on this first-creation path. After a recreation it is not
            // assigned here.
            final Intent launchIntent = getIntent();

            // Only extras the launch intent actually has are forwarded. A missing key stays absent
            // from the fragment's arguments.
            if (launchIntent.hasExtra(RecordingDetailFragment.ARG_ITEM_URI)) {
                mMediaResource = launchIntent.getStringExtra(RecordingDetailFragment.ARG_ITEM_URI);
                extras.putString(RecordingDetailFragment.ARG_ITEM_URI,
                        launchIntent.getStringExtra(RecordingDetailFragment.ARG_ITEM_URI));
            }

            // The title is passed through unchanged so the fragment can show it before its content
            // loads.
            if (launchIntent.hasExtra("content_title")) {
                extras.putString("content_title",
                        launchIntent.getStringExtra("content_title"));
            }

            RecordingDetailFragment fragment = new RecordingDetailFragment();
            fragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }
}
