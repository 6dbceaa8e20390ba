/*
 * Declares an abstract data-access fragment base whose subclasses must supply an init hook.
 */
package fi.lanrovia.hbx.api.client.ui;

import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

public abstract class MainFragment extends DataAccessFragment {

	public abstract void init();

}
