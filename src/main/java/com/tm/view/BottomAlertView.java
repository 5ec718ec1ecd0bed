/*
 * Shows a bottom banner with a title, a message and one action button, all three texts taken from
 * layout attributes. Construction inflates the layout into this frame, binds the children, copies
 * in the attribute strings and then hides the view. Callers later call show or showWithCallback. A
 * press on the button goes to the stored ActionListener if one is set. Touches that reach the
 * frame itself are all consumed.
 */
package com.tm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;

public class BottomAlertView extends FrameLayout {

  @BindView(R.id.btn_alert_action)
  Button alertAction;
  @BindView(R.id.tv_alert_message)
  TextView alertMessage;
  @BindView(R.id.tv_alert_title)
  TextView alertTitle;

  private ActionListener callback;

  public BottomAlertView(Context context, AttributeSet attrs) {
    // Passes a style attribute of -1, so setupViews runs inside the three-argument constructor for
    // both entry points.
    this(context, attrs, -1);
  }

  private void setupViews(Context context, AttributeSet attrs) {
    LayoutInflater.from(context).inflate(R.layout.custom_bottom_alert_view, this, true);
    ButterKnife.bind(this);

    // Indices 2, 1 and 0 of the array feed the title, message and button text. The array is
    // recycled in finally even if a read throws.
    TypedArray ta = context.getTheme()
        .obtainStyledAttributes(attrs, AppStyleables.BottomAlertView, 0, 0);

    String actionText;
    String messageText;
    String titleText;
    try {
      titleText = ta.getString(2);
      messageText = ta.getString(1);
      actionText = ta.getString(0);
    } finally {
      ta.recycle();
    }

    alertTitle.setText(titleText);
    alertMessage.setText(messageText);
    alertAction.setText(actionText);
    // The view starts hidden, so a freshly inflated alert takes no space until show is called.
    hide();
  }

  public void hide() {
    setVisibility(GONE);
  }

  public void show() {
    Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_in_bottom);
    // Each call restarts the slide-in animation, even when the view is already visible.
    startAnimation(animation);
    setVisibility(VISIBLE);
  }

  public void showWithCallback(BottomAlertView.ActionListener actionListener) {
    setCallback(actionListener);
    show();
  }

  @OnClick(R.id.btn_alert_action)
  void onActionClick() {
    if (callback != null) {
      callback.onAction();
    }
  }

  public void setCallback(BottomAlertView.ActionListener callback) {
    this.callback = callback;
  }

  public interface ActionListener {

    void onAction();
  }

  public BottomAlertView(
      Context context,
      AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setupViews(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Returning true claims every touch that reaches this frame rather than a child, so it is not
    // passed to views beneath the banner.
    return true;
  }
}
