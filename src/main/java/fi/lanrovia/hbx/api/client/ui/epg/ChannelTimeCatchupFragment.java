/*
 * Displays one static layout whose resource id arrives in the arguments. onCreate reads the id,
 * throwing IllegalStateException when no arguments were set. onCreateView inflates the layout on
 * its first call and returns that same view on every later call.
 */
package fi.lanrovia.hbx.api.client.ui.epg;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

public class ChannelTimeCatchupFragment extends DataAccessFragment {

    private int layoutResId;
    /**
     * Inflated without a parent and kept for the fragment's lifetime, so a recreated view reuses
     * the same instance and whatever state it holds.
     */
    private View cachedView;

    /**
     * Builds a ChannelTimeCatchupFragment and passes the layout id under "item_layout".
     */
    public static ChannelTimeCatchupFragment newInstance(int layoutResId) {
        ChannelTimeCatchupFragment fragment = new ChannelTimeCatchupFragment();
        Bundle args = new Bundle();
        args.putInt("item_layout", layoutResId);
        fragment.setArguments(args);
        return fragment;
    }



    public ChannelTimeCatchupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Fragment needs to be initialized through the newInstance method");
        }
        // Bundle.getInt returns 0 when the key is absent.
        layoutResId = args.getInt("item_layout");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v;
        if (cachedView != null) {
            v = cachedView;
        } else {
            v = cachedView = inflater.inflate(layoutResId, null, false);
        }
        return v;
    }
}
