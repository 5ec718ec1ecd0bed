package com.tm.activities;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.monitoring.ErrorLogger;
import com.tm.util.AssetReader;

import org.json.JSONObject;

public class PrivacyActivity extends TMActivity {

    @Bind(R.id.tv_privacy)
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
        // The text is reloaded from assets on every resume, not only on creation.
        refreshScreen();
        loadPrivacyText();
    }

    private void loadPrivacyText() {
        // Privacy.txt holds JSON with a privacy key, not plain text.
        CharSequence json = AssetReader.readAsset(getAssets(),
                "Privacy.txt");
        try {
            JSONObject jsonObject = new JSONObject(json.toString());

            // A missing key leaves the current text in place. Read or parse failures are logged,
            // not thrown.
            if (jsonObject.has("privacy")) {
                final String message = jsonObject.optString("privacy", "");
                privacyText.setText(message);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public ScreenTracker.ScreenType getScreenType() {
        // Tracked under the settings screen type.
        return ScreenTracker.ScreenType.SETTINGS;
    }
}
