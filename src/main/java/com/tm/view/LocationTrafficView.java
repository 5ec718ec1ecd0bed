/*
 * Shows data usage split into general, home and work shares, each as a percent label and a
 * progress bar, plus an indicator marking the current location type. setModel pushes a
 * LocationModel into these views. updateOptInState switches between an opt-in prompt and the
 * active group. A settings press is forwarded to a LocationSettingsListener when one is set. The
 * children are bound during construction, so they are usable as soon as the constructor returns.
 */
package com.tm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.usage.LocationMode;
import com.tm.traffic.LocationTraffic.LocationType;

import java.util.List;
import java.util.Locale;

/**
 * Location based traffic custom view.
 */

public class LocationTrafficView extends FrameLayout {

  /**
   * Order matters here. setModel picks an entry by the location type's ordinal, so ordinal 0 maps
   * to the first id, 1 to the second and 2 to the third.
   */
  @BindViews({R.id.currentIndicatorOut, R.id.currentIndicatorHome, R.id.currentIndicatorWork})
  List<View> locationIndicators;
  @BindView(R.id.progressGeneral)
  ProgressBar progressGeneral;
  @BindView(R.id.progressHome)
  ProgressBar progressHome;
  @BindView(R.id.progressWork)
  ProgressBar progressWork;
  @BindView(R.id.textValueGeneral)
  TextView textGeneral;
  @BindView(R.id.textValueHome)
  TextView textHome;
  @BindView(R.id.textValueWork)
  TextView textWork;
  /**
   * Applied to every indicator before one is shown again, so at most one is visible after
   * setModel.
   */
  private final ButterKnife.Action<View> hideIndicator = (view, index) -> view.setVisibility(GONE);
  private LocationSettingsListener settingsListener;

  public LocationTrafficView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  private static String formatPercent(int value) {
    // Locale.ROOT keeps ASCII digits whatever the device locale. For 42 this yields "42%".
    return String.format(Locale.ROOT, "%d", value) + '%';
  }

  private void init(Context context, AttributeSet set, int defStyleAttr) {
    LayoutInflater.from(context).inflate(R.layout.custom_usage_loctraffic, this);
    ButterKnife.bind(this);
  }

  public void updateOptInState(boolean optin, LocationMode mode) {
    if (optin) {
      findViewById(R.id.locationTrafficOptIn).setVisibility(View.GONE);
      findViewById(R.id.group_active).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.locationTrafficOptIn).setVisibility(View.VISIBLE);
      // Each call with opt-in false sets the listener again, replacing the previous one, so the
      // mode from the latest call receives the click.
      findViewById(R.id.locationTrafficOptIn)
          .setOnClickListener(view -> mode.onOptInClicked()
          );
      findViewById(R.id.group_active).setVisibility(View.GONE);
    }
  }

  @OnClick
  void onLocationSettingsClicked() {
    if (settingsListener != null) {
      settingsListener.onLocationSettingsClick();
    }
  }

  public void setModel(LocationModel model) {
    ButterKnife.apply(locationIndicators, hideIndicator);

    // An ordinal of 3 or more shows no indicator, since all of them were hidden just before.
    if (model.locationType.ordinal() < locationIndicators.size()) {
      locationIndicators.get(model.locationType.ordinal()).setVisibility(VISIBLE);
    }

    textGeneral.setText(formatPercent(model.generalPercent));
    textHome.setText(formatPercent(model.homePercent));
    textWork.setText(formatPercent(model.workPercent));

    // ProgressBar clamps progress to its range, so an out-of-range percent shows as an empty or
    // full bar while the label still prints the raw number.
    progressGeneral.setProgress(model.generalPercent);
    progressHome.setProgress(model.homePercent);
    progressWork.setProgress(model.workPercent);
  }

  public void setSettingsButtonListener(LocationSettingsListener settingsListener) {
    this.settingsListener = settingsListener;
  }

  /**
   * Callback interface for settings button
   */
  public interface LocationSettingsListener {

    void onLocationSettingsClick();
  }

  public static class LocationModel {

    LocationType locationType;
    int generalPercent;
    int homePercent;
    int workPercent;

    public LocationModel(LocationType locationType, int generalPercent, int homePercent,
        int workPercent) {
      this.locationType = locationType;
      this.generalPercent = generalPercent;
      this.homePercent = homePercent;
      this.workPercent = workPercent;
    }
  }

}
