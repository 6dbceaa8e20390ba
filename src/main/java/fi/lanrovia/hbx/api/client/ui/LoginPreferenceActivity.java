/*
 * A preference screen activity that accepts every fragment name it is asked to validate.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.preference.PreferenceActivity;

public class LoginPreferenceActivity extends PreferenceActivity
{
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }
}
