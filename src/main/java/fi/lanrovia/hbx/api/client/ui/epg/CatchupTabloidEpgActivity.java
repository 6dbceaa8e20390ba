/*
 * Runs the inherited tabloid guide with mMode set to 1 after the parent's onCreate.
 */
package fi.lanrovia.hbx.api.client.ui.epg;

import android.os.Bundle;

public class CatchupTabloidEpgActivity
        extends TabloidEpgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = 1;
    }
}
