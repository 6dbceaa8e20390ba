/*
 * Clears the title first, then lets the base class set it from the calling intent.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Intent;

public class MainActivity extends MainActivityBase
{
	@Override
	protected void setActivityTitle(Intent callIntent)
	{
        setTitle("");
		super.setActivityTitle(callIntent);
	}
}
