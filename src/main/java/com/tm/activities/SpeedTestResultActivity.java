/*
 * Shows one stored speed test result and lets the user share it as text, restart, or open the
 * history. The launching intent carries the result's timestamp as a long extra. onCreate looks the
 * result up in SpeedTestResultStore by that timestamp and keeps it in a field, and onResume fills
 * the bound views from it when a result was found. The share menu item builds a plain-text body
 * from the same field and offers matching apps in a bottom sheet. Every path that reads the field
 * either checks it for null or is only reached after such a check.
 */
package com.tm.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.evnedex.tmplus.R;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.NetworkFeedback;
import com.tm.util.TrafficFormat;
import com.tm.util.TimeFormat;
import com.tm.view.NetworkCircleView;

import java.util.Comparator;

public class SpeedTestResultActivity extends TMActivity {

    @BindView(R.id.ncv_network)
    NetworkCircleView mNcvNetwork;
    @BindView(R.id.network_name)
    TextView mTvNetworkName;
    @BindView(R.id.timestamp)
    TextView mTvTimestamp;
    @BindView(R.id.iv_fb_download)
    ImageView mIvFbDownload;
    @BindView(R.id.tv_download_speed)
    TextView mTvDownloadSpeed;
    @BindView(R.id.tv_feedback_dl)
    TextView mTvFeedbackDl;
    @BindView(R.id.iv_fb_upload)
    ImageView mIvFbUpload;
    @BindView(R.id.tv_upload_speed)
    TextView mTvUploadSpeed;
    @BindView(R.id.tv_feedback_ul)
    TextView mTvFeedbackUl;
    @BindView(R.id.iv_fb_ping)
    ImageView mIvFbPing;
    @BindView(R.id.tv_ping_speed)
    TextView mTvPingSpeed;
    @BindView(R.id.tv_feedback_ping)
    TextView mTvFeedbackPing;
    @BindView(R.id.bottomsheet)
    BottomSheetLayout mBottomSheet;

    /**
     * Set once in onCreate. It stays null when no stored result matches the timestamp; then no
     * values are filled in and sharing does nothing.
     */
    private NetworkType result;

    /**
     * Creates an intent to start this activity with
     *
     * @param context a context to create the intent with
     * @param timestamp the timestamp of the test result
     * @return an intent that contains the extra value
     */
    public static Intent createIntent(Context context, long timestamp) {
        Intent intent = new Intent(context, SpeedTestResultActivity.class);
        // This key must match the one read in getTimestamp.
        intent.putExtra("EXTRA_ST_TIMESTAMP", timestamp);
        return intent;
    }

    private static long getTimestamp(Intent intent) {
        // Returns -1 when the extra is absent, for example when the activity was started without
        // createIntent; that -1 is passed to the store lookup as it is.
        return intent.getLongExtra("EXTRA_ST_TIMESTAMP", -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test_result);
        // Binding must follow setContentView so the bound ids exist in the inflated layout.
        ButterKnife.bind(this);

        // The lookup runs once per creation, so a result stored after this point is not picked up
        // on later resumes.
        result = SpeedTestResultStore.find(getTimestamp(getIntent()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before the result check, so the up arrow appears even when no result was found.
        enableHomeUp();

        if (result != null) {
            showResult(result);
        }
    }

    /**
     * Each of the three metrics follows the same pattern. Its value text is always set; when
     * NetworkFeedback returns no icon for the value and its quality, both the icon and the
     * feedback text are hidden.
     */
    private void showResult(NetworkType result) {
        NetworkFeedback.showNetworkStatus(mNcvNetwork, result);
        mTvNetworkName.setText(NetworkFeedback.getNetworkLabel(result));
        mTvTimestamp.setText(TimeFormat.formatDateAndTime(result.getTimestamp()));

        // Uses the same formatting call and argument 2 as the share text, so the screen and the
        // shared message show the same figure.
        mTvDownloadSpeed.setText(TrafficFormat.formatBytes(this, result.getDownloadSpeed(), 2));
        Drawable downloadIcon = NetworkFeedback.getDownloadIcon(this, result.getDownloadSpeed(), result.getDownloadQuality());
        if (downloadIcon != null) {
            mIvFbDownload.setImageDrawable(downloadIcon);
            mTvFeedbackDl.setText(NetworkFeedback.getDownloadFeedback(this, result.getDownloadSpeed(), result.getDownloadQuality()));
        } else {
            // GONE rather than INVISIBLE, so the row takes no space; nothing in this class makes
            // these views visible again.
            mIvFbDownload.setVisibility(View.GONE);
            mTvFeedbackDl.setVisibility(View.GONE);
        }

        mTvUploadSpeed.setText(TrafficFormat.formatBytes(this, result.getUploadSpeed(), 2));
        Drawable uploadIcon = NetworkFeedback.getDownloadIcon(this, result.getUploadSpeed(), result.getUploadQuality());
        if (uploadIcon != null) {
            mIvFbUpload.setImageDrawable(uploadIcon);
            mTvFeedbackUl.setText(NetworkFeedback.getUploadFeedback(this, result.getUploadSpeed(), result.getUploadQuality()));
        } else {
            mIvFbUpload.setVisibility(View.GONE);
            mTvFeedbackUl.setVisibility(View.GONE);
        }

        mTvPingSpeed.setText(TrafficFormat.formatMillis(this, result.getPing()));
        // The ping is narrowed to int for the icon and feedback lookups, while the displayed text
        // uses the unconverted value.
        Drawable pingIcon = NetworkFeedback.getPingIcon(this, (int) result.getPing(), result.getPingQuality());
        if (pingIcon != null) {
            mIvFbPing.setImageDrawable(pingIcon);
            mTvFeedbackPing.setText(NetworkFeedback.getPingFeedback(this, (int) result.getPing(), result.getPingQuality()));
        } else {
            mIvFbPing.setVisibility(View.GONE);
            mTvFeedbackPing.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.btn_restart_test)
    public void restartTest() {
        // Finishing returns to the activity below this one in the back stack; nothing is started
        // from here.
        finish();
    }

    @OnClick(R.id.btn_show_history)
    public void showHistory() {
        startActivity(new Intent(this, SpeedTestHistoryActivity.class));
        // Finishing after starting the history keeps this screen out of the back stack, so going
        // back from the history skips it.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_speed_test_result, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The item is consumed (returns true) even when there is no result to share.
        if (id == R.id.menu_result_share) {
            if (result != null) {
                showPlaybackStarted();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an ACTION_SEND plain-text intent and lists the apps that handle it in the bound
     * bottom sheet instead of a system chooser; the picked app is started with a concrete copy of
     * that same intent.
     */
    private void showPlaybackStarted() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        String shareBody = showTransferDone();
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        intent.setType("text/plain");

        IntentPickerSheetView intentPickerSheet = new IntentPickerSheetView(this, intent, getString(R.string.share_with), new IntentPickerSheetView.OnIntentPickedListener() {
            @Override
            public void onIntentPicked(IntentPickerSheetView.ActivityInfo activityInfo) {
                // The sheet is dismissed before launching, so it is not still open when the user
                // comes back.
                mBottomSheet.dismissSheet();
                startActivity(activityInfo.getConcreteIntent(intent));
            }
        });

        // Filter out built in Android activities
        intentPickerSheet.setFilter(new IntentPickerSheetView.Filter() {
            @Override
            public boolean include(IntentPickerSheetView.ActivityInfo info) {
                // Excludes every app whose package name begins with "com.android".
                return !info.componentName.getPackageName().startsWith("com.android");

            }
        });

        // Sort activities in reverse order (so "Messenger" appears in front of "Messages")
        intentPickerSheet.setSortMethod(new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItems((IntentPickerSheetView.ActivityInfo) lhs, (IntentPickerSheetView.ActivityInfo) rhs);
            }
            public int compareItems(IntentPickerSheetView.ActivityInfo lhs, IntentPickerSheetView.ActivityInfo rhs) {
                // Sort by reverse alphabetical order
                return rhs.label.compareTo(lhs.label);
            }
        });

        // Add the picker sheet view to the bottom sheet
        mBottomSheet.showWithSheetView(intentPickerSheet);
    }
    /**
     * Fills the st_feedback_share_general format string with three arguments in order: network
     * name, formatted download speed, formatted upload speed. It reads the result field without a
     * null check, so it must only be called once result is known to be set.
     */
    private String showTransferDone() {

        String text = getString(R.string.st_feedback_share_general);
        String dl = TrafficFormat.formatBytes(this, result.getDownloadSpeed(), 2);
        String ul = TrafficFormat.formatBytes(this, result.getUploadSpeed(), 2);

        return String.format(text, result.getNetworkName(), dl, ul);
    }

    @Override
    public Section getSection() {
        // Identifies this screen as part of the speed section.
        return Section.SPEED;
    }
}
