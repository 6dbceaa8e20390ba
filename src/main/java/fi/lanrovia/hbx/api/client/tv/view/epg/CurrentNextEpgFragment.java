/*
 * Shows current and upcoming programs as a vertical list with one row per channel, each row
 * holding exactly six slots: the first six programs in the channel's list that have not ended,
 * padded with nulls. Channel data comes from the ChannelMediaHolder singleton; the fragment
 * registers with it after the first load in onViewCreated and unregisters in onDestroyView,
 * rebuilding all rows when channels change and refilling them when programs change. While resumed,
 * RefreshHandler refills every row every ten seconds so finished programs drop out. A click on a
 * program slot goes through clickListener to itemClickListener, which by default opens
 * DetailsActivity for that program.
 */
package fi.lanrovia.hbx.api.client.tv.view.epg;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.common.base.Objects;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.adapter.SyncAdapter;
import fi.lanrovia.hbx.api.client.tv.presenter.GridProgramPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.GridRowPresenter;
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.client.util.SpaceDecoration;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CurrentNextEpgFragment extends Fragment implements
        ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener {
    // channel to scroll the list to when the view is created
    private String selectedChannelId;

    /**
     * Outer adapter; holds only ChannelRow items, which refreshPrograms and onViewCreated cast to.
     */
    private ArrayObjectAdapter rowAdapter;
    /**
     * Shared by every row adapter, so it must exist before loadChannels runs in onViewCreated.
     */
    private GridProgramPresenter presenter;

    private RefreshHandler refreshHandler;

    private OnItemViewClickedListener itemClickListener;

    /**
     * Focused view remembered across a pause so onResume can put focus back.
     */
    private View savedFocus;

    public static final String KEY_SELECTED_CHANNEL = "selected_channel";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshHandler = new RefreshHandler(this);

        // Arguments must be set; EpgActivity passes a copy of its intent extras, and a missing key
        // leaves no channel to scroll to.
        selectedChannelId = getArguments().getString(KEY_SELECTED_CHANNEL);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView recyclerView = new RecyclerView(container.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new SpaceDecoration(2, SpaceDecoration.Direction.TOP, SpaceDecoration.Direction.BOTTOM));
        rowAdapter = new ArrayObjectAdapter(new GridRowPresenter());
        recyclerView.setAdapter(new SyncAdapter(rowAdapter));

        presenter = new GridProgramPresenter();
        // Program views report clicks here; clickListener then maps the view back to its program.
        presenter.setOnViewClickedListener(clickListener);

        setOnItemViewClickedListener(new ProgramClickListener());

        // a hack to make sure the first item on first row gets focus when it is set
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && view == recyclerView) {
                    RelativeLayout firstRow = (RelativeLayout) recyclerView.getChildAt(0);
                    if (firstRow != null) {
                        RecyclerView gridList = (RecyclerView) firstRow.findViewById(R.id.grid_row_list);
                        final View firstProgram = gridList.getChildAt(0);
                        if (firstProgram != null) {
                            firstProgram.requestFocus();
                        }
                    }
                }
            }
        });

        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        // Drops the reference into the discarded view hierarchy.
        savedFocus = null;

        // unregister listeners
        ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
        holder.unregisterChannelSetChangedListener(this);
        holder.unregisterProgramSetChangedListener(this);

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        View view = getView();
        if (view != null) {
            savedFocus = view.findFocus();
        }
        // Takes the same lock as refreshPrograms and loadChannels; removing the pending REFRESH
        // ends the refresh loop, because a refresh only reposts itself when it runs.
        synchronized (this) {
            refreshHandler.removeMessages(RefreshHandler.REFRESH);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (savedFocus != null) {
            savedFocus.requestFocus();
        }
        // Starts the loop; the first refresh comes ten seconds after resuming.
        refreshHandler.sendEmptyMessageDelayed(RefreshHandler.REFRESH, RefreshHandler.REFRESH_INTERVAL);
    }

    @Override
    public void onStart() {
        super.onStart();

        // fetch today's program data
        EPGService.runFetchProgramsTodayData(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rows must be filled before searching for the selected channel; if no row matches, the
        // list stays at its start.
        loadChannels();

        if (selectedChannelId != null) {
            for (int i = 0; i < rowAdapter.size(); i++) {
                ChannelRow row = (ChannelRow) rowAdapter.get(i);
                ChannelMedia channelMedia = row.channelMedia;
                if (channelMedia != null) {
                    String channelId = channelMedia.getChannelID();
                    if (channelId != null && channelId.equals(selectedChannelId)) {
                        RecyclerView recyclerView = (RecyclerView) view;
                        recyclerView.scrollToPosition(i);
                        break;
                    }
                }
            }
        }

        ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
        // Registered only after the first load, so updates act on a populated adapter.
        holder.registerChannelSetChangedListener(this);
        holder.registerProgramSetChangedListener(this);
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        itemClickListener = listener;
    }

    final class ProgramClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Object row) {
            // Null padding slots fail this check, so clicking an empty slot does nothing.
            if (item instanceof ProgramMedia) {
                // An ImageView with id logo_dummy must exist in the host activity; it is the
                // shared element named hero for the transition.
                ImageView sharedView = (ImageView) getActivity().findViewById(R.id.logo_dummy);
                ProgramMedia program = (ProgramMedia) item;

                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        sharedView,
                        "hero");
                Bundle bundle = options.toBundle();

                // DetailsActivity receives the mode and the program's resource href, not the
                // program object.
                intent.putExtra("mode", DetailsActivity.Mode.PROGRAM);
                intent.putExtra("mediaItem", program.getResourceHref());

                getActivity().startActivity(intent, bundle);
            }
        }
    }

    private final GridProgramPresenter.OnViewClickedListener clickListener = new GridProgramPresenter.OnViewClickedListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // The clicked view's parent is the row's inner RecyclerView; a position of -1
                // means the view is no longer bound to an item, and the click is dropped.
                RecyclerView listContainer = (RecyclerView) view.getParent();
                int childPosition = listContainer.getChildAdapterPosition(view);
                if (childPosition != -1) {
                    GridProgramPresenter.GridProgramViewHolder holder =
                            (GridProgramPresenter.GridProgramViewHolder) ((ItemBridgeAdapter.ViewHolder) listContainer.findViewHolderForAdapterPosition(childPosition)).getViewHolder();
                    // No row or row view holder is known here, so both are passed as null.
                    itemClickListener.onItemClicked(
                            holder,
                            holder.getProgram(),
                            null,
                            null);
                }
            }
        }
    };

    /**
     * Keeps the channel with its row so a refresh can refill the row without looking the channel
     * up again.
     */
    static final class ChannelRow extends ListRow {
        ChannelMedia channelMedia;

        public ChannelRow(ChannelMedia channelMedia, HeaderItem header, ObjectAdapter adapter) {
            super(header, adapter);

            this.channelMedia = channelMedia;
        }
    }

    static final class RefreshHandler extends Handler {

        private static final int REFRESH = 0;
        /**
         * Milliseconds, so ten seconds between refreshes.
         */
        private static final int REFRESH_INTERVAL = 10000;

        /**
         * Weak so a queued message does not keep the fragment alive.
         */
        private WeakReference fragmentRef;

        public RefreshHandler(CurrentNextEpgFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CurrentNextEpgFragment fragment = (CurrentNextEpgFragment) fragmentRef.get();

            if (msg.what == REFRESH) {
                fragment.refreshPrograms();
                // Reposts itself after each refresh; at most one REFRESH is queued as long as
                // onResume and onPause stay paired.
                fragment.refreshHandler.sendEmptyMessageDelayed(REFRESH, REFRESH_INTERVAL);
            }
        }
    }

    // refill the programs of every ChannelRow
    private synchronized void refreshPrograms() {
        // One timestamp for all rows so every row is judged against the same moment.
        DateTime now = DateTime.now();

        int rowCount = rowAdapter.size();
        for (int i = 0; i < rowCount; i++) {
            ChannelRow row = (ChannelRow) rowAdapter.get(i);
            fillRow(now, row.channelMedia, (ArrayObjectAdapter) row.getAdapter());
        }
    }

    // fill a row with the first 6 programs that have not ended yet, padding with nulls
    private static void fillRow(DateTime now, ChannelMedia channelMedia, ArrayObjectAdapter rowAdapter) {
        List<ProgramMedia> programs = channelMedia.getPrograms();

        List<ProgramMedia> list = new ArrayList<>(6);
        for (ProgramMedia programMedia : programs) {
            if (list.size() >= 6) {
                break;
            }
            // A program counts when it stops after now; for example with stop times 10:00, 10:30
            // and 11:00 and now 10:15, the first is skipped and the next two are kept, in list
            // order.
            boolean present = programMedia != null && now.isBefore(programMedia.mStopTime);
            if (present) {
                list.add(programMedia);
            }
        }
        // With only those two kept, four nulls follow, giving six slots.
        while (list.size() < 6) {
            list.add(null);
        }

        // Updates in place: a slot is replaced only when its value differs (Objects.equal also
        // treats two nulls as equal), and a new empty adapter is grown to six with add, so
        // unchanged slots are not rebound.
        for (int i = 0; i < 6; i++) {
            ProgramMedia program = list.get(i);
            if (rowAdapter.size() > i) {
                if (!Objects.equal(program, rowAdapter.get(i))) {
                    rowAdapter.replace(i, program);
                }
            } else {
                rowAdapter.add(i, program);
            }
        }
    }

    private synchronized void loadChannels() {
        DateTime now = DateTime.now();
        // Rebuilds every row from scratch with new row adapters.
        rowAdapter.clear();
        List<ChannelMedia> channelMediaList = ChannelMediaHolder.getInstance().getChannelMediaList();
        if (!channelMediaList.isEmpty()) {
            for (ChannelMedia channelMedia : channelMediaList) {
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(presenter);
                ChannelRow row = new ChannelRow(channelMedia, new HeaderItem(channelMedia.getName()), listRowAdapter);
                rowAdapter.add(row);

                fillRow(now, channelMedia, listRowAdapter);
            }
        }
    }

    @Override
    public void onChannelsUpdated() {
        // A changed channel set needs new rows; program changes only refill the existing ones.
        loadChannels();
    }

    @Override
    public void onProgramsDeleted() {
        refreshPrograms();
    }

    @Override
    public void onProgramsUpdated() {
        refreshPrograms();
    }
}
