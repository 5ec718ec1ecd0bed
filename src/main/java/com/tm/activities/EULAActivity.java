/*
 * Shows the licence text and reports the user's choice back to the calling screen. Loading and the
 * accept and refuse decisions go through an EulaContract presenter, which calls back into the view
 * methods here. The text is loaded again on each resume from the app's assets.
 */
package com.tm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.speedtest.EulaContract;
import com.tm.speedtest.EulaPresenter;

public class EULAActivity extends AppCompatActivity implements EulaContract.View {
    @BindView(R.id.tv_eula)
    TextView mTextViewEula;

    /**
     * Created in onCreate after binding, so presenter callbacks can already reach mTextViewEula.
     */
    private EulaContract.Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        ButterKnife.bind(this);

        presenter = new EulaPresenter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the text is set again after the activity returns to the front.
        presenter.onLoadEula(getResources().getAssets());
    }

    @OnClick(R.id.btn_accept)
    protected void onEulaAccept() {
        presenter.onAccept();
    }

    @OnClick(R.id.btn_refuse)
    protected void onEulaRefuse() {
        presenter.onDecline();
    }

    @Override
    public void showEulaText(CharSequence eulaText) {
        mTextViewEula.setText(eulaText);
    }

    @Override
    public void setAcceptEnabled(boolean accepted) {
        if (accepted) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void onEulaAccepted() {
        // Opens UsageActivity on top; this method alone does not finish the licence screen.
        startActivity(new Intent(this, UsageActivity.class));
    }
}
