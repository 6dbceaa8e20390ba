/*
 * Base for the TV grid screens. onCreate reads the argument bundle (title, filter context, grid
 * style, column count and search switch) and builds the grid presenter from it. onStart attaches
 * the activity background and sizes it to the display. Subclasses supply the item click selector
 * and the search listener, and both are fetched inside this onCreate, so they must not rely on
 * state a subclass sets after super.onCreate returns. The entrance transition is prepared here,
 * and subclasses must start it.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.VerticalGridFragment;
import android.support.v17.leanback.widget.VerticalGridPresenter;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.presenter.CustomGridPresenter;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AbstractGridFragment extends VerticalGridFragment {

    /**
     * These are the argument keys read from getArguments(). GridActivity copies its intent extras
     * under the same strings.
     */
    public static final String KEY_ENABLE_SEARCH = "enableSearch";
    public static final String KEY_COLUMNS = "columns";
    public static final String KEY_TITLE = "title";
    public static final String KEY_STYLE = "style";
    public static final String KEY_FILTER_CONTEXT = "filterContext";

    private BackgroundManager backgroundManager;
    private DisplayMetrics displayMetrics;

    private FilterContext filterContext;

    protected FilterContext getFilterContext() {
        return filterContext;
    }

    protected abstract ClickListenerSelector getItemClickListenerSelector();

    protected abstract View.OnClickListener getOnSearchClickedListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The transition is prepared only on a fresh start. Each subclass calls
        // startEntranceTransition once its content is ready.
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }

        // The arguments bundle is required, because it is dereferenced without a null check.
        Bundle bundle = getArguments();

        // A missing filter context falls back to FilterContext.DEFAULT_CONTEXT, so
        // getFilterContext() returns non-null once onCreate has run.
        this.filterContext = Optional.fromNullable((FilterContext) bundle.getSerializable(KEY_FILTER_CONTEXT))
                .or(FilterContext.DEFAULT_CONTEXT);

        setTitle(bundle.getString(KEY_TITLE));
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.tv_search_icon));
        VerticalGridPresenter gridPresenter;
        // A missing style yields -1, which selects the stock VerticalGridPresenter. Any value of 0
        // or more is passed to CustomGridPresenter.
        int gridStyle = bundle.getInt(KEY_STYLE, -1);
        if (gridStyle >= 0) {
            gridPresenter = new CustomGridPresenter(gridStyle);
        } else {
            gridPresenter = new VerticalGridPresenter();
        }
        gridPresenter.setNumberOfColumns(
                bundle.getInt(KEY_COLUMNS, getResources().getInteger(R.integer.tv_grid_columns)));
        setGridPresenter(gridPresenter);
        setOnItemViewClickedListener(getItemClickListenerSelector());
        // Search is enabled when the key is absent.
        boolean enableSearch = bundle.getBoolean(KEY_ENABLE_SEARCH, true);

        if (enableSearch) {
            setOnSearchClickedListener(getOnSearchClickedListener());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // BackgroundManager is per activity, so the theme drawable and window attach happen only
        // the first time it is found unattached.
        backgroundManager = BackgroundManager.getInstance(getActivity());
        if (backgroundManager != null && !backgroundManager.isAttached()) {
            backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background);
            backgroundManager.attach(getActivity().getWindow());
        }

        // The background is requested at the full display size in pixels.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int defaultBackgroundWidth = displayMetrics.widthPixels;
        int defaultBackgroundHeight = displayMetrics.heightPixels;
        AndroidTvUtil.setBackground(getActivity(), backgroundManager, null, defaultBackgroundWidth, defaultBackgroundHeight);
    }
}
