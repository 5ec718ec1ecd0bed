/*
 * Base for setup wizard pages that share one options menu for switching between a simple and an
 * extended mode. onCreate looks up its page entry from the hosting SetupWizardActivity by the
 * "pos" argument and records the page's enabled flag. A menu choice writes the new flag to that
 * page entry and tells the activity through its Callback.
 */
package com.tm.fragments;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import butterknife.Unbinder;

import com.evnedex.tmplus.R;
import com.tm.activities.SetupWizardActivity;
import com.tm.monitoring.CoreMediator;
import com.tm.setup.PageProvider;
import com.tm.util.Logger;
import com.tm.util.quota.Callback;

public abstract class BaseWizardFragment extends Fragment {
    /**
     * Set by subclasses when they bind views, and released in onDestroyView.
     */
    protected Unbinder unbinder;
    protected int position;
    protected PageProvider wizardPage;
    private boolean pageEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires arguments and a SetupWizardActivity host; neither is checked before use.
        position = getArguments().getInt("pos", 0);
        wizardPage = ((SetupWizardActivity) getActivity()).getEntry(position);
        // The mode this page was built for, so the pager can tell when it flipped.
        pageEnabled = wizardPage.isEnabled();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu appears only when the client config is enabled. Subclasses decide through
        // isExtended which of the two toggle menus is inflated.
        if (CoreMediator.getClientConfig().isEnabled()) {
            if (isExtended()) {
                inflater.inflate(R.menu.menu_setup_wizard_extended, menu);
            } else {
                inflater.inflate(R.menu.menu_setup_wizard_simple, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_wizard_extended:
                applyMode(true);
                break;
            case R.id.menu_wizard_simple:
                applyMode(false);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Writes the flag to the page entry first, then notifies the host. A host that is not a
     * Callback only produces a logged warning.
     */
    public void applyMode(boolean isEnabled) {
        this.wizardPage.setEnabled(isEnabled);
        try {
            ((Callback) getActivity()).onComplete();
        } catch (ClassCastException e) {
            Logger.warn(getClass().getSimpleName(), e.getMessage());
        }
    }

    public abstract boolean isExtended();

    @StringRes public abstract int getTitleResId();

    public int getPosition() {
        return position;
    }

    /**
     * Returns the flag captured in onCreate, which applyMode does not update.
     */
    public boolean isPageEnabled() {
        return pageEnabled;
    }
}
