/*
 * Runs the TV main screen. onCreate picks the leanback layout on television devices and a plain
 * list layout elsewhere. onPostCreate calls initData when the user is logged in, and a successful
 * result for request 0x3e8 calls it again. initData starts the HAL content task for the media link
 * and the EPGService channel and program fetches, then forwards to any MainFragment found in
 * main_frame.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.app.Fragment;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.MainActivityBase;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

public class TVMainActivityBase extends TVDataAccessActivity
{
    /**
     * A DataAccessFragment for one section. newInstance stores the link's href under
     * "section_rel". A null representation ends the content callback with false, without calling
     * the superclass.
     */
    public static class PlaceholderFragment extends DataAccessFragment
    {

        public static PlaceholderFragment newInstance(Link link)
        {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString("section_rel", link.getHref());
            fragment.setArguments(args);
            return fragment;
        }

        public boolean onAsyncHALContentTaskDone(int resultCode, ReadableRepresentationAdapter reprAdapter, ReadableRepresentation repr)
        {
            if (repr != null) {
                return super.onAsyncHALContentTaskDone(resultCode, reprAdapter, repr);
            } else {
                return false;
            }
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.fragment_main, container, false);
        }

    }

    // ACTIVITY IDs
    public static final int ACTIVITY_LOGOUT = 0x00;
    private static final String logTag = MainActivityBase.class.getSimpleName();
    private AsyncHALContentTask contentTask;

    public TVMainActivityBase()
    {
        contentTask = null;
    }

    /**
     * Each call creates a new content task and replaces the earlier reference. On the non-TV
     * layout main_frame may be absent; findFragmentById then returns null and the forwarding is
     * skipped.
     */
    protected void initData()
    {
        contentTask = new AsyncHALContentTask((Context) this, 0);
        contentTask.execute(new String[]
                            {
                                HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media)
                            });
        EPGService.runFetchChannelData(this);
        EPGService.runFetchProgramsNowData(this);
        Fragment mainFragment = getFragmentManager().findFragmentById(R.id.main_frame);
        if (mainFragment != null && (mainFragment instanceof MainFragment))
            ((MainFragment) mainFragment).initData();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // -1 is Activity.RESULT_OK; any other request code, or a cancelled result, leaves the
        // loaded data as it is.
        if (requestCode == 0x3e8 && resultCode == -1)
            initData();
    }

    public boolean onAsyncHALContentTaskDone(int resultCode, ReadableRepresentationAdapter reprAdapter, ReadableRepresentation repr)
    {
        return super.onAsyncHALContentTaskDone(resultCode, reprAdapter, repr);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        showWaitSpinner = true;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // UI_MODE_TYPE_TELEVISION selects activity_main; every other mode type uses the platform
        // list_content layout.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            setContentView(R.layout.activity_main);
        else
            setContentView(android.R.layout.list_content);
    }

    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has set the content view, so initData can look up main_frame.
        // Without a login, no data is loaded here.
        if (isLoggedIn())
            initData();
    }

    protected void onStop()
    {
        super.onStop();
    }
}
