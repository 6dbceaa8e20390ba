/*
 * Shows the result pages for a search intent. The SearchManager.QUERY text is kept in a field, and
 * initData fills the pager with a new SearchPagerAdapter built from that query and the media query
 * URL. onNewIntent replaces the query and rebuilds the pager right away when the user is logged
 * in. initData overrides a RecordingsListActivity method.
 */
package fi.lanrovia.hbx.api.client.ui.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.SearchPagerAdapter;
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity;
import fi.lanrovia.hbx.api.client.ui.vod.MediaGridFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.datastructures.Media;

/**
 * The searchable activity of the home screen's search menu: SearchPagerAdapter's pages (movies,
 * recordings, programs) for the query of a search intent. Recordings and programs are handled as
 * on the recordings screen; the movie grid opens its own details.
 */
public class SearchResultsActivity extends RecordingsListActivity implements MediaGridFragment.Callbacks
{
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the catch-up layout; initData expects its R.id.pager.
        setContentView(R.layout.activity_catchup);
        // Null when the intent carries no query.
        query = getIntent().getStringExtra(SearchManager.QUERY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        query = intent.getStringExtra(SearchManager.QUERY);
        // When logged out there is no reload here, but the new query is already stored in the
        // field.
        if (isLoggedIn()) {
            initData();
        }
    }

    @Override
    protected void initData() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A new adapter is set on every call, so each query rebuilds all pages. The activity
        // itself is passed in three places of the constructor.
        pager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager(), this,
                HttpClientHelper.getMediaQueryUrl(this), query, this, this));
    }

    /**
     * Empty: picking a movie in the search grid does nothing at the activity level.
     */
    @Override
    public void onItemDetailsSelected(Media selected) {
    }
}
