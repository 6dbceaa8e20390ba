/*
 * Inflates a row of drop targets, one per device of the media given through setMedia, and gives
 * each target a drag listener that pushes to that device's push link. setMedia must run before the
 * view is created. Without media or devices, the row is made invisible but keeps its space.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.listener.IntentPushEventListener;
import fi.lanrovia.hbx.api.hal.datastructures.DeviceResource;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

import java.util.List;

/**
 * Fragment that manages the target views onto which Media can be dragged
 * to push it to a device.
 */
public class PushIntentFragment extends Fragment {

    private static final String logTag = PushIntentFragment.class.getSimpleName();
    private Media media;

    public PushIntentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_intent, container, false);
        LinearLayout dropTargets = (LinearLayout) view.findViewById(R.id.drop_targets);
        if (null != media) {
            view.setVisibility(View.VISIBLE);
            List<DeviceResource> deviceResources = media.getDeviceList();
            // The weight sum equals the device count and each target has weight 1, so with three
            // devices each gets a third of the row.
            dropTargets.setWeightSum(deviceResources.size());
            for (DeviceResource deviceResource : deviceResources) {
                View dropTarget = inflater.inflate(R.layout.device_drop_target, dropTargets, false);
                TextView targetName = (TextView) dropTarget.findViewById(R.id.tv_device_name);
                targetName.setText(deviceResource.getName());
                // The cast requires the host activity to be a DataAccessActivity.
                dropTarget.setOnDragListener(new IntentPushEventListener(
                        (DataAccessActivity) getActivity(),
                        deviceResource.getPushLink()
                        ));
                dropTargets.addView(dropTarget, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1.0f
                        ));
            }
        }
        // Covers both a null media and an empty device list.
        if (dropTargets.getChildCount() == 0) {
            view.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Read only in onCreateView, so calling it later doesn't change an existing view.
     */
    public void setMedia(Media media) {
        this.media = media;
    }
}
