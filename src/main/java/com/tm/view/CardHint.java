/*
 * Shows a hint card made of a message and one button, both labelled from layout attributes. A
 * button press is forwarded to a CardSettingsListener if one has been set. hide and show only
 * switch visibility between GONE and VISIBLE.
 */
package com.tm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;

public class CardHint extends FrameLayout {

  @BindView(R.id.btn_action_primary)
  Button button;

  @BindView(R.id.message)
  TextView message;
  private CardHint.CardSettingsListener settingsListener;

  public CardHint(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.custom_card_hint, this);
    ButterKnife.bind(this);

    // Index 1 feeds the message and index 0 the button. If reading fails, the failure is logged
    // and any text not yet set stays unset. The array is recycled in every case.
    TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.CardHint, 0, 0);
    try {
      message.setText(ta.getString(1));
      button.setText(ta.getString(0));
    } catch (Exception e) {
      Log.d("UsageCardHint: ", e.getMessage());
    } finally {
      ta.recycle();
    }
  }

  public void hide() {
    this.setVisibility(GONE);
  }

  public void show() {
    this.setVisibility(VISIBLE);
  }

  @OnClick
  void onClickUsageAccessSettings() {
    // Without a listener the press is ignored.
    if (settingsListener != null) {
      settingsListener.onSettingsClick();
    }
  }

  public void setSettingsButtonListener(CardHint.CardSettingsListener settingsListener) {
    this.settingsListener = settingsListener;
  }

  /**
   * Callback interface for settings button
   */
  public interface CardSettingsListener {

    void onSettingsClick();
  }
}
