/*
 * Shows two single-column pick lists, one of channels and one of days, next to a program or
 * recording grid hosted as a child fragment. onCreate resolves the filter context and the empty
 * selections, onCreateView builds both lists and adds the grid, and onActivityCreated fills the
 * channel list and restarts the grid. A click in either list updates selectedChannel or
 * selectedDate and calls restartGridWithParameters. That method rewrites the grid's filter context
 * to the chosen day range and channel terms, then re-adds the same grid fragment. The fragment
 * listens to ChannelMediaHolder while it exists and reloads the channel list whenever the channel
 * set changes.
 */
package fi.lanrovia.hbx.api.client.tv.view.programs;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.BaseGridView;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.VerticalGridPresenter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.presenter.AbstractSelectionPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.CustomGridPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.SelectableViewHolder;
import fi.lanrovia.hbx.api.client.tv.presenter.TextPresenter;
import fi.lanrovia.hbx.api.client.tv.view.grid.AbstractGridFragment;
import fi.lanrovia.hbx.api.client.tv.view.grid.ProgramGridFragment;
import fi.lanrovia.hbx.api.client.tv.view.grid.RecordingGridFragment;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * A fragment for browsing programs.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ProgramsFragment extends Fragment implements ChannelMediaHolder.ChannelSetChangedListener {
    /** FilterContext instance specified with this key will be used by the grids. */
    public static final String KEY_FILTER_CONTEXT = "filterContext";

    /** A human-readable title for the section. */
    public static final String KEY_TITLE = "title";

    /**
     * Set in onCreate from the arguments, or the default context. Its channel type picks the
     * channel list and day count, and its profile picks the grid fragment and the date direction.
     */
    private FilterContext filterContext;
    private DisplayMetrics displayMetrics;
    private BackgroundManager backgroundManager;

    private AbstractSelectionPresenter.SelectionProvider selectionProvider;
    private AbstractSelectionPresenter.SelectionReceiver selectionReceiver;

    private ArrayObjectAdapter channelAdapter;
    private ArrayObjectAdapter dateAdapter;

    /**
     * NONE means no selection; otherwise holder is the view that is deselected when another item
     * in the same list is clicked.
     */
    private SelectionState selectedChannel;
    private SelectionState selectedDate;

    /**
     * Turns DateTime items into text for the date list using DateFormatHelper's format; null or
     * any other type becomes an empty string.
     */
    private static final Function dateFormatter = new Function() {
        @Nullable
        @Override
        public final Object apply(@Nullable Object dateTime) {
            return dateTime instanceof DateTime ? ((DateTime) dateTime).toString(DateFormatHelper.getDateFormat()) : "";
        }
    };

    /**
     * Maps a ChannelMedia to its channel term for the grid filter, and null to an empty string;
     * any other non-null type fails the cast.
     */
    private static final Function channelTermFunction = new Function() {
        @Nullable
        @Override
        public final Object apply(@Nullable Object input) {
            ChannelMedia channelMedia = (ChannelMedia) input;
            return channelMedia == null ? "" : channelMedia.getChannelTerm();
        }
    };

    /*
        Reloads the channel list, clears the channel selection and restarts the grid
     */
    private void reloadGrids() {
        channelAdapter.clear();
        channelAdapter.addAll(0, getChannelMediaForType());
        selectedChannel = SelectionState.NONE;
        // The date selection is kept, and the null channel makes the grid use every channel of the
        // current type.
        restartGridForSelection(null, (DateTime)selectedDate.value);
    }

    private void restartGridForSelection(final ChannelMedia selectedChannelMedia, final DateTime selectedDate) {

        // With no date selected, both time bounds are passed as null.
        if (selectedDate == null) {
            restartGridWithParameters(selectedChannelMedia, null, null);
        } else {
            // A selected value at 15:30 on some day gives after = that day at 00:00 and before =
            // the next day at 00:00, whatever time of day the list item carries.
            DateTime after  = selectedDate.withTimeAtStartOfDay();          // 00:00
            DateTime before = selectedDate.plusDays(1).withTimeAtStartOfDay();   // 24:00
            restartGridWithParameters(selectedChannelMedia, after, before);
        }
    }

    /**
     * The list follows the filter context's channel type; ANY and any type not listed both use the
     * full channel list.
     */
    private List getChannelMediaForType() {
        List result = null;

        final ChannelMediaHolder channelMediaHolder = ChannelMediaHolder.getInstance();

        switch (filterContext.getChannelType()) {
            case CATCHUP:
                result = channelMediaHolder.getChannelMediaListCatchup();
                break;
            case RETV:
                result = channelMediaHolder.getChannelMediaListReTV();
                break;
            case ANY:
            default:
                result = channelMediaHolder.getChannelMediaList();
                break;
        }

        return result;
    }
    //-------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so channelAdapter already exists here; if the grid fragment
        // cannot yet be found by its tag, the restart does nothing.
        reloadGrids();

        final ChannelMediaHolder cmHolder = ChannelMediaHolder.getInstance();
        // Listener stays registered until onDestroy, and each channel-set change calls
        // reloadGrids.
        cmHolder.registerChannelSetChangedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // A missing or null filter context argument falls back to FilterContext.DEFAULT_CONTEXT.
        filterContext = Optional.fromNullable((FilterContext) args.getSerializable(KEY_FILTER_CONTEXT))
                .or(FilterContext.DEFAULT_CONTEXT);

        selectedChannel = SelectionState.NONE;
        selectedDate = SelectionState.NONE;
        // Both presenters share these objects, so they must exist before onCreateView, which the
        // fragment lifecycle runs after onCreate.
        selectionProvider = new ChannelSelectionProvider();
        selectionReceiver = new ViewHolderSelectionReceiver();
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_programs, container, false);

        // One presenter builds both the channel grid and the date grid, each with its own view
        // holder; its click listener handles clicks from both lists.
        VerticalGridPresenter gridPresenter = new CustomGridPresenter(R.style.Lanrovia_VerticalGridView, 2, false);
        gridPresenter.setNumberOfColumns(1);
        gridPresenter.setOnItemViewClickedListener(new ItemClickListener());

        // channel
        ChannelPresenter channelPresenter = new ChannelPresenter(ChannelPresenter.Style.PLAIN);
        channelPresenter.setSelectionProvider(selectionProvider);
        channelPresenter.setSelectionReceiver(selectionReceiver);
        channelAdapter = new ArrayObjectAdapter(channelPresenter);

        ViewGroup channelContainer = (ViewGroup)rootView.findViewById(R.id.programs_channel_container);
        VerticalGridPresenter.ViewHolder gridHolder = gridPresenter.onCreateViewHolder(channelContainer);
        // Focus-driven scrolling brings the focused item into view.
        gridHolder.getGridView().setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM);
        channelContainer.addView(gridHolder.view);
        gridPresenter.onBindViewHolder(gridHolder, channelAdapter);

        // date
        TextPresenter datePresenter = new TextPresenter(dateFormatter);
        datePresenter.setSelectionProvider(selectionProvider);
        datePresenter.setSelectionReceiver(selectionReceiver);
        dateAdapter = new ArrayObjectAdapter(datePresenter);

        ViewGroup dateContainer = (ViewGroup)rootView.findViewById(R.id.programs_date_container);
        gridHolder = gridPresenter.onCreateViewHolder(dateContainer);
        gridHolder.getGridView().setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM);
        dateContainer.addView(gridHolder.view);
        gridPresenter.onBindViewHolder(gridHolder, dateAdapter);

        // The list is emptied before the day entries are added.
        dateAdapter.clear();

        // The number of days comes from a resource chosen by channel type; a type not listed
        // leaves 0, so the date list stays empty.
        int numDays = 0;
        switch (filterContext.getChannelType()) {
            case CATCHUP:
                numDays = getResources().getInteger(R.integer.num_catchup_days);
                break;
            case RETV:
                numDays = getResources().getInteger(R.integer.num_retv_days);
                break;
            case ANY:
                numDays = getResources().getInteger(R.integer.num_epg_days);
                break;
            default:
                // Nothing.
                break;
        }

        final List days = new ArrayList(numDays);

        // Recordings go back in time, other profiles go forward
        DateTime dateTime = DateTime.now();
        for (int i = 0; i < numDays; i++) {
            days.add(dateTime);

            if (filterContext.getProfile() == FilterContext.Profile.RECORDING) {
                dateTime = dateTime.minusDays(1);
            } else {
                dateTime = dateTime.plusDays(1);
            }
        }

        dateAdapter.addAll(0, days);

        // grid
        Bundle args = new Bundle();
        // These literal keys have the same values as KEY_TITLE and KEY_FILTER_CONTEXT. The grid
        // shows 3 columns and has search turned off.
        args.putString("title", getArguments().getString(KEY_TITLE, ""));
        args.putSerializable("filterContext", filterContext);
        args.putInt("columns", 3);
        args.putBoolean("enableSearch", false);
        args.putInt("style", R.style.Lanrovia_VerticalGridView);

        AbstractGridFragment fragment;

        // Only PROGRAM and RECORDING have a grid; any other profile throws, so the view cannot be
        // built.
        switch (filterContext.getProfile()) {
            case PROGRAM:
                fragment = new ProgramGridFragment();
                break;
            case RECORDING:
                fragment = new RecordingGridFragment();
                break;
            default:
                throw new IllegalArgumentException(
                        String.format("Unsupported profile: %s", filterContext.getProfile().toString()));
        }

        fragment.setArguments(args);

        // The progress bar is optional in the layout and is handed to the grid only if it is
        // present.
        View progressBarView = rootView.findViewById(R.id.programs_progress_bar);
        if (progressBarView != null) {
            fragment.getProgressBarManager().setProgressBarView(progressBarView);
        }

        // The same tag is used for both grid kinds, and restartGridWithParameters looks the grid
        // up by this tag.
        getChildFragmentManager().beginTransaction()
                .add(R.id.programs_grid_container, fragment, "recordingGridFragment")
                .commit();

        return rootView;
    }

    @Override
    public void onDestroy() {
        final ChannelMediaHolder cmHolder = ChannelMediaHolder.getInstance();
        // Unregisters so that later channel changes no longer reach this fragment.
        cmHolder.unregisterChannelSetChangedListener(this);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the window background is set again each time the fragment
        // becomes visible.
        prepareBackgroundManager();
    }

    /**
     * Edits the arguments of the existing grid fragment in place. The channel filter becomes the
     * single selected channel's term, or the terms of every channel of the current type when none
     * is selected, and after and before become the time bounds. Nothing happens if the grid or its
     * filter context is absent.
     */
    public void restartGridWithParameters(ChannelMedia selectedChannelMedia, DateTime after, DateTime before) {
        AbstractGridFragment existingFragment = (AbstractGridFragment) getChildFragmentManager().findFragmentByTag("recordingGridFragment");
        if (existingFragment != null) {
            Bundle args = existingFragment.getArguments();

            FilterContext filterContextDubugging = (FilterContext)args.getSerializable("filterContext");

            if (filterContextDubugging != null) {
                Collection channels;
                if (selectedChannelMedia == null) {
                    // Collections2.transform returns a transformed view over the channel list
                    // instead of a new list.
                    channels = Collections2.transform(getChannelMediaForType(), channelTermFunction);
                } else {
                    channels = ImmutableList.of(selectedChannelMedia.getChannelTerm());
                }

                // buildUpon keeps the other fields of the stored context and replaces only the
                // time bounds and channels.
                args.putSerializable("filterContext",
                        filterContextDubugging.buildUpon().after(after).before(before).channels(channels).build());

                // Re-add the fragment so it picks up the updated arguments
                getChildFragmentManager().beginTransaction().remove(existingFragment).commit();
                // Each transaction runs at once, so the removal is complete before the same
                // instance is added back and rebuilt from its new arguments.
                getChildFragmentManager().executePendingTransactions();
                getChildFragmentManager().beginTransaction().add(R.id.programs_grid_container, existingFragment, "recordingGridFragment").commit();
                getChildFragmentManager().executePendingTransactions();
            }
        }
    }
    //-------------------

    @Override
    public void onChannelsUpdated() {
        reloadGrids();
    }

    private void prepareBackgroundManager() {
        backgroundManager = BackgroundManager.getInstance(getActivity());
        // The background manager is attached to the window only once; later starts reuse it as it
        // is.
        if (backgroundManager != null && !backgroundManager.isAttached()) {
            backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background);
            backgroundManager.attach(getActivity().getWindow());
        }

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Passes the screen size in pixels, measured just above, when setting the background.
        AndroidTvUtil.setBackground(getActivity(), backgroundManager, null, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
    //-------------------

    static final class SelectionState {

        /**
         * Shared empty selection with both fields null.
         */
        static final SelectionState NONE = new SelectionState(null, null);

        final SelectableViewHolder holder;
        final Object value;

        SelectionState(SelectableViewHolder holder, Object value) {
            // Holder and value must be both null or both non-null; a mixed pair throws
            // IllegalStateException.
            if (holder == null && value != null || holder != null && value == null) {
                throw new IllegalStateException("Not a valid selection");
            }

            this.holder = holder;
            this.value = value;
        }

        @Override
        public final boolean equals(Object object) {
            boolean result = false;

            if (object instanceof SelectionState) {
                SelectionState other = (SelectionState) object;
                // Equality compares only the selected values and ignores the holders.
                result = Objects.equal(this.value, other.value);
            }

            return result;
        }
    }
    //-------------------

    /** {@link OnItemViewClickedListener} implementation. Maintains the selection state. */
    final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                        Object item,
                                        RowPresenter.ViewHolder rowViewHolder,
                                        Object row) {
            // Clicks on views that cannot show a selection are ignored.
            if (itemViewHolder instanceof SelectableViewHolder) {
                SelectableViewHolder viewHolder = (SelectableViewHolder)itemViewHolder;

                SelectionState state;

                if (item instanceof ChannelMedia) {
                    // Clicking a channel other than the selected one moves the highlight to it.
                    // Otherwise the click toggles: with channel A selected, clicking B selects B
                    // and deselects A, and clicking B again clears the selection to NONE.
                    if (selectedChannel.value != null && !selectedChannel.value.equals(item)) {
                        selectedChannel.holder.setSelected(false);
                        viewHolder.setSelected(true);
                        state = new SelectionState(viewHolder, item);
                    } else {
                        viewHolder.setSelected(!viewHolder.isSelected());
                        state = viewHolder.isSelected() ? new SelectionState(viewHolder, item) : SelectionState.NONE;
                    }

                    selectedChannel = state;
                    // The grid is rebuilt with the new channel selection and the current date
                    // selection.
                    restartGridForSelection((ChannelMedia)selectedChannel.value, (DateTime)selectedDate.value);

                } else if (item instanceof DateTime) {
                    // Same move-or-toggle rule as for channels, applied to the day list.
                    if (selectedDate.value != null && !selectedDate.value.equals(item)) {
                        selectedDate.holder.setSelected(false);
                        viewHolder.setSelected(true);
                        state = new SelectionState(viewHolder, item);
                    } else {
                        viewHolder.setSelected(!viewHolder.isSelected());
                        state = viewHolder.isSelected() ? new SelectionState(viewHolder, item) : SelectionState.NONE;
                    }

                    selectedDate = state;
                    // The grid is rebuilt with the current channel selection and the new day.
                    restartGridForSelection((ChannelMedia)selectedChannel.value, (DateTime)selectedDate.value);
                }
            }
        }
    }
    //-------------------

    /** Interface implementation for {@link AbstractSelectionPresenter.SelectionProvider} */
    final class ChannelSelectionProvider implements AbstractSelectionPresenter.SelectionProvider {
        @Override
        public final boolean isSelected(Object object) {
            boolean result = false;

            if (object instanceof ChannelMedia) {
                // Lets the presenters ask whether an item is the currently selected channel or
                // day; items of other types are never selected.
                result = object.equals(selectedChannel.value);
            } else if (object instanceof DateTime) {
                result = object.equals(selectedDate.value);
            }

            return result;
        }
    }
    //-------------------

    /** Interface implementation for {@link AbstractSelectionPresenter.SelectionReceiver} */
    final class ViewHolderSelectionReceiver implements AbstractSelectionPresenter.SelectionReceiver {
        @Override
        public final void onSelectViewHolder(Presenter.ViewHolder viewHolder, Object item, boolean isSelected) {
            // Applies the selected flag the presenters pass in; holders that cannot show a
            // selection are ignored.
            if (viewHolder instanceof SelectableViewHolder) {
                SelectableViewHolder vh = (SelectableViewHolder) viewHolder;
                vh.setSelected(isSelected);
            }
        }
    }
}
