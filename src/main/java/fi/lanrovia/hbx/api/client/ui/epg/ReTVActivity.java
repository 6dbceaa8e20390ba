/*
 * Runs the catchup screen with mMode 2, set after super.onCreate and before onPostCreate builds
 * the pager.
 */
package fi.lanrovia.hbx.api.client.ui.epg;

import android.os.Bundle;

public class ReTVActivity
        extends CatchupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = 2;
    }
}
