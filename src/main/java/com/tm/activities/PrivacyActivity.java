/*
 * Settings-section screen that shows the privacy text. The text is read from the Privacy.txt asset
 * on every onResume and parsed as a JSON object. Its "privacy" string is then put into the
 * TextView bound in onCreate.
 */
package com.tm.activities;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.util.Logger;
import com.tm.util.Utils2;

import org.json.JSONObject;

public class PrivacyActivity extends TMActivity {

    @BindView(R.id.tv_privacy)
    TextView privacyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_privacy);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableHomeUp();
        loadPrivacyText();
    }

    private void loadPrivacyText() {
        CharSequence json = Utils2.readAssetFile(getAssets(),
                "Privacy.txt");
        try {
            JSONObject jsonObject = new JSONObject(json.toString());

            // Without a "privacy" key the view keeps its previous text; any parse error, including
            // a null asset result reaching toString, is only logged.
            if (jsonObject.has("privacy")) {
                final String message = jsonObject.optString("privacy", "");
                privacyText.setText(message);
            }
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
    }

    @Override
    public SectionHost.Section getSection() {
        // Part of the settings section.
        return SectionHost.Section.SETTINGS;
    }
}
