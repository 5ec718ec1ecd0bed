package com.tm.engineering.autospeed;

import android.view.View;
import android.widget.AdapterView;

import com.tm.prefs.local.Prefs;

/**
 * Stores the row of the website list chosen for the website test.
 */
final class WebsiteSelectListener implements AdapterView.OnItemSelectedListener {

    WebsiteSelectListener(AutomaticSpeedTestActivity activity) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Prefs.setWebsitePage(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
