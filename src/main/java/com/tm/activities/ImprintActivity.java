/*
 * Shows the imprint screen under the settings section, with an up button and the app name filled
 * in on each resume.
 */
package com.tm.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.evnedex.tmplus.R;

public class ImprintActivity extends TMActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableHomeUp();

        ((TextView) findViewById(R.id.tv_appname)).setText(getString(R.string.app_name));
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.SETTINGS;
    }
}
