/*
 * Hosts a single category screen chosen by a mode extra. onCreate reads the mode from the
 * launching intent and falls back to CHANNEL if none is given. It then passes the intent's title
 * on to a ChannelCategoryFragment placed in the category container.
 */
package fi.lanrovia.hbx.api.client.tv.view.category;

import android.app.Fragment;
import android.os.Bundle;

import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

public class CategoryActivity extends TVDataAccessActivity {

    public enum Mode {
        CHANNEL
    }

    public static final String KEY_MODE = "mode";
    public static final String KEY_TITLE = "title";

    /**
     * Left empty, because the fragment reads ChannelMediaHolder itself when it builds its rows.
     */
    @Override
    protected void initData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        Optional<Bundle> bundle = Optional.fromNullable(getIntent().getExtras());
        Mode mode = Mode.CHANNEL;
        if (bundle.isPresent()) {
            // If the extras bundle is missing, or the mode value is of any other type, the default
            // CHANNEL stays in place.
            Object modeObj = bundle.get().get(KEY_MODE);
            if (modeObj instanceof Mode) {
                mode = (Mode) modeObj;
            }
        }

        Bundle args = new Bundle();

        switch (mode) {
            case CHANNEL:
                // The title travels under the same key that ChannelCategoryFragment reads in
                // onCreate. A missing extra passes null on as the title.
                String title = getIntent().getStringExtra(KEY_TITLE);
                args.putString(KEY_TITLE, title);

                Fragment channelCategoryFragment = new ChannelCategoryFragment();
                channelCategoryFragment.setArguments(args);

                // A recreated activity keeps the fragment restored from its saved state.
                if (savedInstanceState == null) {
                    getFragmentManager().beginTransaction()
                            .add(R.id.category_fragment_container, channelCategoryFragment)
                            .commit();
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported mode: " + mode);

        }
    }
}
