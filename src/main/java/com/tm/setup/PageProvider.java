/*
 * Base class for one setup step: subclasses return a page fragment for a position and use the
 * mEnabled flag, off by default, to choose the extended page over the simple one.
 */
package com.tm.setup;

import android.support.v4.app.Fragment;

public abstract class PageProvider {

    protected boolean mEnabled = false;

    public abstract Fragment getFragment(int position);

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean value) {
        mEnabled = value;
    }

}
