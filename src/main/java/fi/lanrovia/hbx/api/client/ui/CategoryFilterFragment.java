/*
 * Shows the channel categories held by the ChannelMediaHolder singleton as check box rows in a
 * horizontal list or a grid, and scrolls to the category that is checked. newInstance stores the
 * options as arguments, onCreate reads them into flags, and onCreateView builds the RecyclerView
 * and its layout manager before filling the adapter. While the fragment is attached it listens for
 * category and channel changes in the holder. On each change it either rebuilds the adapter from
 * scratch or rebinds the existing rows.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelCategoryRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory;

public class CategoryFilterFragment extends Fragment implements ChannelMediaHolder.CategorySetChangedListener,
                                                                 ChannelMediaHolder.ChannelSetChangedListener
{
	private static final String className = CategoryFilterFragment.class.getSimpleName();
    private RecyclerView        recyclerView;
    private LinearLayoutManager layoutManager;
    private ChannelCategoryRVAdapter categoryAdapter;

    /**
     * Set from the arguments in onCreate and read only in onCreateView, so calling the setter
     * after the view exists does not change the current layout.
     */
    boolean useGridLayoutManager;

    /**
     * These mode flags are checked by populateAdapter in this order: the selected-only flag wins
     * over both filter flags, and the catchup flag wins over the retv flag.
     */
    private boolean containsOnlySelectedCategories;
    private boolean filterEmptyAndNonCatchup;
    private boolean filterEmptyAndNonRetv;
    private int     itemLayout;
    private int activatedPosition = ListView.INVALID_POSITION;

    /**
     * Scroll to the currently checked category item (if available)
     */
    private void scrollToCheckedCategory()
    {
        // categoryAdapter stays null until populateAdapter runs with category filters enabled, so
        // before the view is built, or when filters are off, this does nothing.
        if (categoryAdapter == null) return;
        // The scan stops at the first checked item. With five items and only item 3 in the checked
        // set, the list scrolls to position 3. With nothing checked, the position stays where it
        // was.
        for(int i=0; i<categoryAdapter.getItemCount(); i++)
        {
            if (ChannelMediaHolder.getInstance().mCheckedChannelCategorySet.contains(categoryAdapter.getItem(i)))
            {
                layoutManager.scrollToPosition(i);
                break;
            }
        }
    }

    /**
     * Always builds a new adapter instead of editing the current one, then swaps it in. withNotify
     * is passed to swapAdapter as its second argument, which decides whether views made by the old
     * adapter are removed and recycled.
     */
    private void populateAdapter(boolean withNotify)
    {
        // With the resource flag off, nothing is built, categoryAdapter stays null, and every
        // listener callback returns early.
        if (getResources().getBoolean(R.bool.uses_channel_category_filters))
        {
            ChannelCategoryRVAdapter adapter = new ChannelCategoryRVAdapter(getActivity());
            adapter.initAdapter(new MediaLayoutSelector().addClassView(ChannelCategory.class, R.layout.channel_category_check_box), null);
            if (containsOnlySelectedCategories)
            {
                adapter.setCategoryList(ChannelMediaHolder.getInstance().getCheckedChannelCategoriesList());
            }
            else
            {
                if (filterEmptyAndNonCatchup)
                {
                    adapter.setCategoryList(ChannelMediaHolder.getInstance().getChannelCategoryContainingCatchupChannels());
                }
                else
                {
                    if (filterEmptyAndNonRetv)
                    {
                        adapter.setCategoryList(ChannelMediaHolder.getInstance().getChannelCategoryContainingRetvChannels());
                    }
                    else
                    {
                        adapter.setCategoryList(ChannelMediaHolder.getInstance().getChannelCategoryListFilterEmpty());
                    }
                }
            }
            categoryAdapter = adapter;
            recyclerView.swapAdapter(categoryAdapter, withNotify);
            // With 0 or 1 categories the list is set GONE, and with 2 or more it is set VISIBLE,
            // so a later rebuild that adds categories shows a hidden list again.
            if(1 >= categoryAdapter.getItemCount())
            {
                recyclerView.setVisibility(View.GONE);
            }
            else
            {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment. All
     * configuration travels through the arguments set in newInstance.
     */
    public CategoryFilterFragment() {
    }


    /**
     * canFilterEmptyAndNonCategoryID picks at most one filter. A value of 1 stores the catchup
     * flag, 2 stores the retv flag, and any other value stores neither, which onCreate reads back
     * as false. For example, newInstance(false, layout, false, 2) gives a horizontal list of the
     * categories that contain retv channels.
     */
    public static CategoryFilterFragment newInstance(boolean useGridLayoutManager, int item_layout,
                                                     boolean containsOnlySelectedCategories, int canFilterEmptyAndNonCategoryID)
    {
        CategoryFilterFragment fragment = new CategoryFilterFragment();
        Bundle args = new Bundle();
        args.putBoolean("use_grid_layout_manager", useGridLayoutManager);
        args.putInt("item_layout", item_layout);
        args.putBoolean("contains_only_selected_categories", containsOnlySelectedCategories);
        if (canFilterEmptyAndNonCategoryID == 1) {
            args.putBoolean("filter_empty_and_non_catchup", true);
        }
        if (canFilterEmptyAndNonCategoryID == 2) {
            args.putBoolean("filter_empty_and_non_retv", true);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public void notifyDataSetChanged() {
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Listeners are registered here and removed in onDetach, so callbacks can arrive before
        // onCreateView; that is why each callback checks for a null adapter.
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
        ChannelMediaHolder.getInstance().registerCategorySetChangedListener(this);
    }

	@Override
	public void onCategoriesUpdated() 
	{
	    if (categoryAdapter == null) return;
	    // Rebuilds only when the adapter's count differs from the size of the full category list.
	    // When the adapter holds a filtered subset, the counts differ and every update rebuilds
	    // it.
	    if (categoryAdapter.getItemCount() != ChannelMediaHolder.getInstance().getChannelCategoryList().size())
	    {
	        populateAdapter(true);
	    }
	}

    @Override
    public void onChannelsUpdated()
    {
        if (categoryAdapter == null) return;
        // The selected-only list comes from the checked set, which channel updates can change, so
        // it is always rebuilt.
        if (containsOnlySelectedCategories)
        {
            populateAdapter(true);
        }
        else
        {
            if (categoryAdapter.getItemCount() != ChannelMediaHolder.getInstance().getChannelCategoryList().size())
            {
                populateAdapter(true);
            }
            else
            {
                // When the count is unchanged, the adapter is kept and only its rows are rebound.
                categoryAdapter.notifyDataSetChanged();
            }
        }
        scrollToCheckedCategory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            useGridLayoutManager = args.getBoolean("use_grid_layout_manager");
            setUseGridLayoutManager(useGridLayoutManager);
            itemLayout = args.getInt("item_layout");
            containsOnlySelectedCategories = args.getBoolean("contains_only_selected_categories");
            filterEmptyAndNonCatchup = args.getBoolean("filter_empty_and_non_catchup");
            filterEmptyAndNonRetv = args.getBoolean("filter_empty_and_non_retv");
        }
        else{
            // itemLayout and the mode flags come only from the arguments, so a fragment created
            // with the plain constructor is rejected here rather than running with itemLayout 0.
            throw new IllegalStateException("Fragment should be initialized through the newInstance method");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // itemLayout must have a RecyclerView as its root; any other root fails this cast.
        recyclerView = (RecyclerView) inflater.inflate(itemLayout, container, false);
        recyclerView.setHasFixedSize(true);
        if (useGridLayoutManager) {
            // GridLayoutManager extends LinearLayoutManager, so either one fits the field. The
            // grid takes its column count from the tabloid_columns resource; otherwise the list
            // scrolls horizontally.
            layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.tabloid_columns));
        }
        else {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        }
        recyclerView.setLayoutManager(layoutManager);
        // The layout manager is set first because scrollToCheckedCategory uses it as soon as an
        // adapter exists. false is passed because a freshly inflated RecyclerView has no old views
        // to recycle.
        populateAdapter(false);

        return recyclerView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
        ChannelMediaHolder.getInstance().unregisterCategorySetChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist selected channel category to activity state.
            outState.putInt("activated_position", activatedPosition);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // By onStart the view and adapter exist, so the checked category can be brought into view.
        scrollToCheckedCategory();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.containsKey("activated_position");
        }
    }

    public void setContentAdapter(ChannelCategoryRVAdapter adapter, boolean notify)
    {
        categoryAdapter = adapter;
    }

    public void setUseGridLayoutManager(boolean useGridLayoutManager)
    {
        this.useGridLayoutManager = useGridLayoutManager;
    }

}
