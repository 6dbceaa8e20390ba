/*
 * Opens the details screen and picks its fragment from the Mode extra: program, recording or, by
 * default, VOD. The fragment is added to the container only on a fresh start.
 */
package fi.lanrovia.hbx.api.client.tv.view.details;

import android.os.Bundle;

import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

public class DetailsActivity extends TVDataAccessActivity
{
    public static final String MEDIA_ITEM = "mediaItem";
    public static final String SHARED_ELEMENT_NAME = "hero";
    public static final String MODE = "mode";

    public enum Mode
    {
        VOD,
        RECORDING,
        PROGRAM;
    }

    /**
     * Left empty; the fragments load their own data.
     */
    @Override
    protected void initData()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Optional<Bundle> extras = Optional.fromNullable(getIntent().getExtras());
        // VOD is used when the intent has no extras or its "mode" value is not a Mode.
        Mode mode = Mode.VOD;

        if (extras.isPresent())
        {
            Object obj = extras.get().get(MODE);
            // The instanceof check also covers a missing key, since get then returns null.
            if (obj instanceof Mode)
            {
                mode = (Mode)obj;
            }
        }

        AbstractDetailsFragment fragment = null;
        switch (mode)
        {
            case PROGRAM:
                fragment = new ProgramDetailsFragment();
                break;
            case RECORDING:
                fragment = new RecordingDetailsFragment();
                break;
            default:
                fragment = new VodDetailsFragment();
        }

        setContentView(R.layout.activity_details);
        // The fragment is added only on a fresh onCreate; a restored one is kept.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .add(R.id.details_container, fragment)
                    .commit();
        }
    }
}
