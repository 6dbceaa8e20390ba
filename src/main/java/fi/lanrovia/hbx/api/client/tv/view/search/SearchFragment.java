/*
 * Leanback search screen that shows one result row per filter context. On creation it starts
 * loader 0, which requests the service root and follows the media link. When the response arrives,
 * it reads the query-form link and, for each context with a known profile, adds a view-less child
 * PaginatedAdapterFragment whose adapter becomes a ListRow in resultsAdapter. The rows, the
 * fragments set and the clickListenerSelectors map are cleared and rebuilt together. A submitted
 * query reloads every child with its context plus the query text, and row clicks go to the
 * selector stored for the clicked row's adapter.
 */
package fi.lanrovia.hbx.api.client.tv.view.search;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.util.DisplayMetrics;
import android.util.Log;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.main.PaginatedAdapterFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.ProgramAdapterFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.RecordingAdapterFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.VodAdapterFragment;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;
import fi.lanrovia.hbx.api.client.util.AndroidUtil;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.Transform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SearchFragment extends android.support.v17.leanback.app.SearchFragment
        implements android.support.v17.leanback.app.SearchFragment.SearchResultProvider,
                   LoaderManager.LoaderCallbacks {

    private static final String TAG = SearchFragment.class.getSimpleName();

    public static final String KEY_TITLE = "title";

    public static final String KEY_CONTEXTS = "contexts";

    /**
     * Taken from the arguments; its order sets the order of the rows built in onLoadFinished.
     */
    private List<FilterContext> filterContexts;

    /**
     * Child fragments, one per built row; hasResults and onQueryTextSubmit iterate over them.
     */
    private Set<PaginatedAdapterFragment> fragments;

    /**
     * Keyed by each row's item adapter, so the click listener can find the right selector from the
     * clicked row alone.
     */
    private Map<ObjectAdapter, ClickListenerSelector> clickListenerSelectors;

    /**
     * Holds one ListRow per child fragment; leanback reads it through getResultsAdapter.
     */
    private ArrayObjectAdapter resultsAdapter;

    private BackgroundManager backgroundManager;

    private DisplayMetrics displayMetrics;

    /**
     * Href of the query-form link from the last response, passed to each child under
     * "mediaQueryLink".
     */
    private String queryFormLink;


    /*
     * (non-Javadoc)
     * @see
     * android.support.v17.leanback.app.SearchFragment.SearchResultProvider#
     * getResultsAdapter()
     */
    @Override
    public ArrayObjectAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    /**
     * Returns true as soon as any child adapter has at least one item. With no children, for
     * example before the loader has delivered, it returns false.
     */
    public boolean hasResults() {
        for (final PaginatedAdapterFragment fragment : fragments) {
            if (fragment.getAdapter().size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Request code 0 is the one used by the speech callback in onCreate. A recognized result is
     * passed on with submit set to true, so the query runs at once; a cancel or any other code is
     * ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setSearchQuery(data, true);
                        break;
                    case Activity.RESULT_CANCELED:
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clickListenerSelectors = new HashMap<ObjectAdapter, ClickListenerSelector>();
        fragments = new HashSet<PaginatedAdapterFragment>();

        final Bundle arguments = getArguments();

        // The cast is unchecked; the extra must be a list of FilterContext, because onLoadFinished
        // iterates over it.
        filterContexts = (List<FilterContext>) arguments
                .getSerializable(KEY_CONTEXTS);

        // A missing title falls back to an empty string.
        setTitle(arguments.getString(KEY_TITLE, ""));

        resultsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        setSearchResultProvider(this);

        setOnItemViewClickedListener(new RowClickListener());

        // Without RECORD_AUDIO, voice input goes through the system recognizer activity, and its
        // answer comes back in onActivityResult with request code 0. With the permission, no
        // callback is set and leanback's own recognition is left in place.
        if (!AndroidUtil
            .hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public final void recognizeSpeech() {
                    try {
                        startActivityForResult(getRecognizerIntent(), 0);
                    } catch (final ActivityNotFoundException e) {
                        Log.e(TAG,
                            "Cannot find activity for speech recognizer", e);
                    }
                }

            });
        }

        // Id 0 must match the case handled in onCreateLoader and onLoadFinished; no arguments are
        // passed.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public HalLoader onCreateLoader(final int id, final Bundle args) {
        HalLoader loader = null;

        switch (id) {
            case 0:
                // A GET on the service URL with no transform, chained to opening the link named
                // "xrtv:" followed by the hal_media string.
                final HalRequest request =
                        HalRequest.builder().method(HalRequest.Method.GET)
                            .path(HttpClientHelper.getServiceUrl(getActivity()))
                            .transform(Transform.TRANSFORM_NOOP)
                            .then(HalRequest.thenOpenLinkByName(
                                "xrtv:" + getString(R.string.hal_media)))
                            .build();
                loader = request.toLoader(getActivity());
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The untyped callback casts the data and forwards it to the typed overload below.
        onLoadFinished(loader, (HalResponse) data);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        Log.v(TAG, "Loader is reset for loader id: " + loader.getId());
    }

    public void onLoadFinished(final Loader loader,
            final HalResponse response) {
        // A null response or a reset loader is ignored, so the existing rows stay as they are.
        if (response == null || loader.isReset()) {
            return;
        }

        switch (loader.getId()) {
            case 0:
                Log.v(TAG, "Got loader result for id:" + loader.getId());

                if (response.getBody().isPresent()) {
                    final ReadableRepresentation body =
                            (ReadableRepresentation) response.getBody().get();

                    // The rows, fragments and selectors are cleared together so they stay in step;
                    // a repeated delivery then rebuilds the rows instead of adding duplicates.
                    resultsAdapter.clear();

                    fragments.clear();

                    clickListenerSelectors.clear();

                    final Link queryFormLink =
                            body.getLinkByRel(getString(R.string.xrtv_query_form));

                    // Without a query-form link no rows are built, and the results stay empty.
                    if (queryFormLink != null) {
                        this.queryFormLink = queryFormLink.getHref();

                        for (final FilterContext context : filterContexts) {
                            // This check only logs a warning; the loop still builds the row.
                            if (isDetached() || isRemoving()) {
                                Log.w(TAG, "Running fragment is "
                                        + (isDetached() ? "detached"
                                                : "removed"));
                            }

                            final Bundle fragmentArgs = new Bundle();
                            final PaginatedAdapterFragment adapterFragment;
                            // Only the VOD, RECORDING and PROGRAM profiles get a child fragment.
                            // Any other profile hits continue and gets no row, so later rows move
                            // up.
                            switch (context.getProfile()) {
                                case VOD:
                                    adapterFragment =
                                            new VodAdapterFragment();
                                    break;
                                case RECORDING:
                                    adapterFragment =
                                            new RecordingAdapterFragment();
                                    break;
                                case PROGRAM:
                                    adapterFragment =
                                            new ProgramAdapterFragment();
                                    break;
                                default:
                                    continue;
                            }
                            fragmentArgs.putSerializable(
                                "filterContext",
                                context);

                            fragmentArgs.putString(
                                "mediaQueryLink",
                                this.queryFormLink);

                            fragmentArgs.putBoolean(
                                "postpone", true);

                            adapterFragment.setArguments(fragmentArgs);

                            // The child is added without a container, so it has no view of its
                            // own; its adapter is shown in this fragment's row.
                            getChildFragmentManager().beginTransaction()
                                .add(adapterFragment, null).commit();

                            // Runs the commit now, so the child is attached before its adapter and
                            // click selector are read below.
                            getChildFragmentManager().executePendingTransactions();

                            final ObjectAdapter itemsAdapter =
                                    adapterFragment.getAdapter();

                            final ClickListenerSelector clickListenerSelector =
                                    adapterFragment.getClickListenerSelector();

                            clickListenerSelectors.put(itemsAdapter,
                                clickListenerSelector);

                            fragments.add(adapterFragment);

                            // The row header shows the context title. Example: contexts VOD and
                            // PROGRAM give two rows in that order, each backed by its own child's
                            // adapter.
                            resultsAdapter.add(new ListRow(new HeaderItem(
                                    context.getTitle()), itemsAdapter));
                        }
                    }
                }

            // Case 0 has no break and falls through to here; this break ends both cases.
            default:
                break;
        }
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Returning false means typing alone starts no search; only a submitted query reloads the
        // rows.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Each child reloads with a context built from its current one with the query set.
        // Example: with VOD and PROGRAM rows, submitting "news" reloads both rows for "news".
        for (final PaginatedAdapterFragment fragment : fragments) {
            fragment.reloadWithContext(fragment.getFilterContext()
                .buildUpon().query(query).build());
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The background manager is taken for the host activity and attached to its window only if
        // it is not attached yet.
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager
            .setThemeDrawableResourceId(R.drawable.tv_default_background);

        if (!backgroundManager.isAttached()) {
            backgroundManager.attach(getActivity().getWindow());
        }

        // The full display size is read and passed to setBackground with a null third argument.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
            .getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;

        AndroidTvUtil.setBackground(getActivity(), backgroundManager, null,
            width, height);
    }

    @Override
    public void onStop() {
        // Released before super.onStop; onStart gets it and attaches it again.
        backgroundManager.release();

        super.onStop();
    }

    /**
     * Only ListRows whose adapter has a stored selector forward the click; clicks in any other row
     * are ignored.
     */
    final class RowClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(final Presenter.ViewHolder itemViewHolder,
                final Object item, final RowPresenter.ViewHolder rowViewHolder, final Row row) {
            final ClickListenerSelector clickListenerSelector;
            if (row instanceof ListRow
                    && (clickListenerSelector =
                            clickListenerSelectors
                                .get(((ListRow) row).getAdapter())) != null) {
                clickListenerSelector.onItemClicked(itemViewHolder, item,
                    rowViewHolder, row);
            }
        }
    }
}
