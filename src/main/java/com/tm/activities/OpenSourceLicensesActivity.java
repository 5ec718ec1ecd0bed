/*
 * Shows a list of open-source licences and, when one is picked, that licence's text on top of the
 * list. Both fragments share one container, and the text is added over the list with a back-stack
 * entry. Back and the up arrow pop that entry while contentShown is true and otherwise act as
 * normal.
 */
package com.tm.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.evnedex.tmplus.R;
import com.tm.fragments.LicenseSelectListener;
import com.tm.fragments.OpenSourceContentFragment;
import com.tm.fragments.OpenSourceListFragment;

public class OpenSourceLicensesActivity extends TMActivity implements LicenseSelectListener {

    /**
     * True while a licence text fragment sits on the back stack; it decides whether back or up
     * pops the text or leaves the screen.
     */
    private boolean contentShown = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_licenses);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableHomeUp();
        showLicenseList();
    }

    private void showLicenseList() {
        // Added once; a later resume would otherwise stack another list over a shown text.
        if (getFragmentManager().findFragmentByTag("list") != null) {
            return;
        }
        OpenSourceListFragment openSourceListFragment = new OpenSourceListFragment();
        // Tagged "list" so the check above finds it on later resumes.
        getFragmentManager().beginTransaction().add(R.id.fragment_container,openSourceListFragment,"list").commit();
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.SETTINGS;
    }

    @Override
    public void onLicenseSelected(String title, String fileName) {
        OpenSourceContentFragment openSourceContentFragment = OpenSourceContentFragment.newInstance(title,fileName);
        // The text is added over the list rather than replacing it, and the back-stack entry lets
        // a pop remove only the text.
        getFragmentManager().beginTransaction().add(R.id.fragment_container,openSourceContentFragment,"content").addToBackStack(null).commit();
        contentShown = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // With no text shown, the up arrow falls through to the parent's handling.
        if (id == android.R.id.home) {
            if (contentShown) {
                hideLicenseContent();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void hideLicenseContent() {
        // The pop runs at once, so the list is visible again before the flag is reset.
        getFragmentManager().popBackStackImmediate();
        contentShown = false;
    }

    @Override
    public void onBackPressed() {
        if (contentShown)
            hideLicenseContent();
        else
            super.onBackPressed();
    }
}
