/*
 * Hosts a ProgramsFragment and passes the launching intent's filter context and title extras to it
 * as fragment arguments.
 */
package fi.lanrovia.hbx.api.client.tv.view.programs;

import android.app.Fragment;
import android.os.Bundle;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

public class ProgramsActivity extends TVDataAccessActivity {
    public static final String KEY_FILTER_CONTEXT = "filterContext";
    public static final String KEY_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_programs);

        Fragment fragment = new ProgramsFragment();

        Bundle args = new Bundle();
        // A missing extra is stored as null here, and the fragment then falls back to its default
        // filter context.
        args.putSerializable(ProgramsFragment.KEY_FILTER_CONTEXT, getIntent().getSerializableExtra(KEY_FILTER_CONTEXT));
        args.putString(ProgramsFragment.KEY_TITLE, getIntent().getStringExtra(KEY_TITLE));
        fragment.setArguments(args);

        // On recreation the fragment manager restores the fragment it already had, so the new
        // instance built above is only added on first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.programs_fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void initData() {
        // Not used.
    }
}
