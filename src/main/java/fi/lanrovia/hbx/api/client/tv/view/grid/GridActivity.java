/*
 * Hosts the TV grids. onCreate reads a Mode from the intent extras, picks the matching grid
 * fragment and copies only the extras that fragment reads into its argument bundle. The title is
 * always passed. Channel mode adds the filtered-list flag. VOD, recording, program, category and
 * provider modes pass the filter context. VOD, recording and program also pass the bucket link,
 * and VOD adds the unlock form link.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

public class GridActivity extends TVDataAccessActivity {

    /**
     * These keys share their strings with the constants in AbstractGridFragment,
     * PaginatedGridFragment and ChannelGridFragment, so values copied into the bundle are read
     * under the same keys.
     */
    public static final String KEY_FILTERED_CHANNEL_LIST = "useFilteredChannelList";
    public static final String KEY_FILTER_CONTEXT = "filterContext";

    public static final String KEY_MODE = "mode";
    public static final String KEY_BUCKET_LINK = "bucketLink";
    public static final String KEY_UNLOCK_FORM_LINK = "unlockFormLink";
    public static final String KEY_TITLE = "title";

    @Override
    protected void initData() {
        // No default initialisation with this activity.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_grid);

        Optional<Bundle> extras = Optional.fromNullable(getIntent().getExtras());
        // CHANNEL is the fallback when there are no extras, or when the mode extra is missing or
        // not a Mode. For example, a String "VOD" still yields CHANNEL.
        Mode mode = Mode.CHANNEL;
        if (extras.isPresent()) {
            Object modeValue = extras.get().get(KEY_MODE);
            if (modeValue instanceof Mode) {
                mode = (Mode) modeValue;
            }
        }

        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE,
                         intent.getStringExtra(KEY_TITLE));

        Fragment fragment;
        switch (mode) {

            case CHANNEL:
                bundle.putBoolean(KEY_FILTERED_CHANNEL_LIST,
                                  intent.getBooleanExtra(KEY_FILTERED_CHANNEL_LIST, false));

                fragment = new ChannelGridFragment();
                break;
            case VOD:
                bundle.putSerializable(KEY_FILTER_CONTEXT,
                        intent.getSerializableExtra(KEY_FILTER_CONTEXT));

                bundle.putString(KEY_BUCKET_LINK,
                        intent.getStringExtra(KEY_BUCKET_LINK));

                bundle.putString(KEY_UNLOCK_FORM_LINK,
                        intent.getStringExtra(KEY_UNLOCK_FORM_LINK));

                fragment = new VodGridFragment();
                break;
            case RECORDING:
                bundle.putString(KEY_BUCKET_LINK,
                                 intent.getStringExtra(KEY_BUCKET_LINK));
                bundle.putSerializable(KEY_FILTER_CONTEXT,
                                 intent.getSerializableExtra(KEY_FILTER_CONTEXT));

                fragment = new RecordingGridFragment();
                break;
            case PROGRAM:
                bundle.putString(KEY_BUCKET_LINK,
                        intent.getStringExtra(KEY_BUCKET_LINK));
                bundle.putSerializable(KEY_FILTER_CONTEXT,
                        intent.getSerializableExtra(KEY_FILTER_CONTEXT));

                fragment = new ProgramGridFragment();
                break;
            case CATEGORY:
                bundle.putSerializable(KEY_FILTER_CONTEXT,
                        intent.getSerializableExtra(KEY_FILTER_CONTEXT));

                fragment = new CategoryGridFragment();
                break;
            case PROVIDER:
                bundle.putSerializable(KEY_FILTER_CONTEXT,
                        intent.getSerializableExtra(KEY_FILTER_CONTEXT));

                fragment = new ProviderGridFragment();
                break;
            // Every current Mode has a case, so only a constant added without one reaches this
            // throw.
            default:
                throw new IllegalArgumentException("Unsupported mode: " + mode);
        }

        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();

        // On recreation the fragment manager restores the earlier fragment. The one built above is
        // then dropped rather than added a second time.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.grid_fragment_container, fragment)
                    .commit();
        }
    }

    public enum Mode {
        CHANNEL,
        VOD,
        RECORDING,
        CATEGORY,
        PROVIDER,
        PROGRAM,
    }
}
