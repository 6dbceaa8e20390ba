/*
 * Preference fragment that fills its screen from the preferences_server XML resource when it is
 * created.
 */
package fi.lanrovia.hbx.api.app;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import fi.lanrovia.kled.R;

public class ServicePreferences extends PreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_server);
  }
}
