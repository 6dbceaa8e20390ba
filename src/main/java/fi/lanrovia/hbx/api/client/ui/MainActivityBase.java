/*
 * The main screen. onCreate chooses the finishing layout when casting is enabled but no cast
 * context exists; otherwise it uses the main layout with a MainFragment. After login, onPostCreate
 * runs initData, which loads the HAL media content from the service URL, fetches channel and
 * now-playing data, and initialises the main fragment. PlaceholderFragment is a simple section
 * fragment whose label, and the activity's section title, come from the "name" property of its
 * loaded HAL content.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.SearchUtil;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

public class MainActivityBase extends DataAccessActivity
{
	private static final String className = MainActivityBase.class.getSimpleName();
	
    /**
     * Stays null on the finishing layout path, which initData uses to decide between initialising
     * the fragment and enabling Up.
     */
    private MainFragment mainFragment = null;
    private AsyncHALContentTask contentTask = null;
    private boolean contentLoaded = false;

    @Override
    protected void initData()
    {
        // fetch channel categories and channels
        contentTask = new AsyncHALContentTask((Context) this, 0);
        // Request id 0 is given to the task, which receives the service URL and the hal_media
        // string as its two parameters.
        contentTask.execute(HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media));
    
        EPGService.runFetchChannelData(this);
        EPGService.runFetchProgramsNowData(this);

        // Without a main fragment, Up is enabled on the platform action bar, which may be null.
        if (mainFragment != null) {
            mainFragment.init();
        }
        else
        {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * ContentLoaded
     */
    @Override
    public boolean onAsyncHALContentTaskDone(int requestId, ReadableRepresentationAdapter adapter, ReadableRepresentation contentRepresentation)
    {
        boolean retValue = super.onAsyncHALContentTaskDone(requestId, (ReadableRepresentationAdapter)adapter, contentRepresentation);
        return retValue;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Window features must be requested before super.onCreate and setContentView install the
        // content.
        if(getResources().getBoolean(R.bool.uses_fadein_actionbar)) {
            supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        }

		super.onCreate(savedInstanceState);

        // With casting enabled but no cast context, the finishing layout is shown, mainFragment
        // stays null and showWaitSpinner is left unset.
        if(getResources().getBoolean(R.bool.enable_cast) && mCastContext == null) {
            setContentView(R.layout.activity_main_finishing);
        }
        else {
            showWaitSpinner = true;

            setContentView(R.layout.activity_main);

            // The fragment in fragmentContainer must be a MainFragment, or this cast fails.
            mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The search menu is added only when a cast context exists.
        if(mCastContext != null)
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.search_menu, menu);
            SearchUtil.SetupSearch(this, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onNewIntent(Intent intent)
    {
		super.onNewIntent(intent);
	}
    
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);		
		// initData runs here only when the user is already logged in.
		if(isLoggedIn()) {
            initData();
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();		
	}

	/**
	* A placeholder fragment containing a simple view.
	*/
    public static class PlaceholderFragment extends DataAccessFragment
    {
        /**
         * The fragment argument holding the section link href.
         */
        private static final String ARG_SECTION_NUMBER = "section_rel";


        /**
        * Returns a new instance of this fragment for the given section
        * link.
        */
        public static PlaceholderFragment newInstance(Link link)
        {
            // The link's href is stored under the section_rel key, so link must be non-null.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString(ARG_SECTION_NUMBER, link.getHref());
            fragment.setArguments(args);
            return fragment;
     	}

        /**
        * Content in this fragment is loaded to placeholder
        */
        @Override
        public boolean onAsyncHALContentTaskDone(int requestId, ReadableRepresentationAdapter adapter, ReadableRepresentation contentRepresentation)
        {
            // A null representation returns false at once, without updating the label or calling
            // the base handler.
            if(contentRepresentation == null)
            {
                return false;
            }

            // Needs the view from onCreateView, and fragment_main must contain section_label. The
            // name is set only when mFragmentRR is non-null, and the host must be a
            // MainActivityBase for the section title call.
            TextView textView = (TextView) getView().findViewById(R.id.section_label);
            if(mFragmentRR != null)
            {
                textView.setText((String)mFragmentRR.getProperties().get("name"));
                ((MainActivityBase)getActivity()).onSectionAttached((String)mFragmentRR.getProperties().get("name"));
            }
            // The base handling runs after the label is updated, and its result is returned
            // unchanged.
            boolean retValue = super.onAsyncHALContentTaskDone(requestId, (ReadableRepresentationAdapter)adapter, contentRepresentation);
            return retValue;	
        }

 		@Override
		public void onAttach(Context context)
		{
			super.onAttach(context);
		}

		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
	}
}
