/*
 * On-screen overlay that holds a grid of playback options and closes after the 5000 ms timeout it
 * reports. onCreateView creates a VerticalGridFragment with the column count from tv_grid_columns
 * and adds it as a child into the playback_options_grid container. Callers then supply the grid's
 * items through setAdapter.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v17.leanback.app.VerticalGridFragment;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.VerticalGridPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import fi.lanrovia.hbx.api.client.R;

@TargetApi(21)
public class PlaybackOptionsFragment extends AbstractOSDFragment {

    /**
     * Only valid after onCreateView, which creates optionsGrid. An earlier call finds a null field
     * and throws.
     */
    public void setAdapter(ObjectAdapter adapter) {
        this.optionsGrid.setAdapter(adapter);
    }

    @Override
    protected Animation getEntranceAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
    }

    @Override
    protected Animation getExitAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    }

    @Override
    protected long getTimeout() {
        return 5000L;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback_options, container, false);

        // A new grid fragment is created and added each time the view is created.
        optionsGrid = new VerticalGridFragment();
        optionsGrid.setTitle(getString(R.string.general_options));
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(getResources().getInteger(R.integer.tv_grid_columns));
        optionsGrid.setGridPresenter(gridPresenter);

        getChildFragmentManager().beginTransaction().add(R.id.playback_options_grid, optionsGrid).commit();
        // Runs the add at once, so the grid is attached before the view is returned and setAdapter
        // can be called right after.
        getChildFragmentManager().executePendingTransactions();

        return view;
    }

    private VerticalGridFragment optionsGrid;

}
