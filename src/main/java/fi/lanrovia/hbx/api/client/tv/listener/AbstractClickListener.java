/*
 * Base for the item click listeners: it holds a fragment, checked non-null at construction, whose
 * activity the subclasses use to start their screens.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.app.Fragment;

import com.google.common.base.Preconditions;

/**
 * Abstract clicklistener.
 *
 */
public abstract class AbstractClickListener implements ClickListener {

    private final Fragment fragment;

    public AbstractClickListener(Fragment theFragment) {
        fragment = Preconditions.checkNotNull(theFragment);
    }

    public Fragment getFragment() {
        return fragment;
    }

}
