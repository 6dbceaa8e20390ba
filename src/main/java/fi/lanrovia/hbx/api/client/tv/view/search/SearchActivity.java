/*
 * Hosts the TV search screen. It copies the title and filter contexts from the launching intent
 * into the arguments of a SearchFragment, adds that fragment on first creation and finds it again
 * after recreation. The search key either launches the same intent again or starts voice
 * recognition in the fragment.
 */
package fi.lanrovia.hbx.api.client.tv.view.search;

import android.os.Bundle;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

public class SearchActivity extends TVDataAccessActivity {
    public static final String KEY_TITLE = "title";

    public static final String KEY_CONTEXTS = "contexts";

    private SearchFragment searchFragment;

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // The bundle is built on every creation but is used only on a fresh start. After
        // recreation, the fragment manager restores the fragment with its earlier arguments.
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, getIntent().getStringExtra(KEY_TITLE));
        bundle.putSerializable(KEY_CONTEXTS,
                getIntent().getSerializableExtra(KEY_CONTEXTS));

        // After recreation the fragment manager has already re-added the fragment, so only the
        // reference is recovered; adding another here would stack a second one.
        if (savedInstanceState != null) {
            searchFragment = (SearchFragment) getFragmentManager()
                .findFragmentById(R.id.search_fragment_container);
            return;
        }

        searchFragment = new SearchFragment();
        searchFragment.setArguments(bundle);

        getFragmentManager()
            .beginTransaction()
            .add(R.id.search_fragment_container, searchFragment)
            .commit();
    }

    @Override
    public boolean onSearchRequested() {
        // When any row already holds items, the same intent is launched again, opening a new
        // search screen with the same title and contexts. Otherwise voice input is started on the
        // current screen.
        if (searchFragment.hasResults()) {
            startActivity(getIntent());
        } else {
            searchFragment.startRecognition();
        }

        // Returning true reports the search request as handled.
        return true;
    }
}
