/*
 * Binds tv_privacy to PrivacyActivity.privacyText when ButterKnife.bind runs on the activity,
 * failing with an error naming the field if the view is missing or not a TextView. unbind clears
 * the field so the target no longer holds the view.
 */
package com.tm.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evnedex.tmplus.R;

public class PrivacyActivity$$ViewBinder<T extends com.tm.activities.PrivacyActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_privacy, "field 'privacyText'");
    target.privacyText = (TextView) finder.castView(view, R.id.tv_privacy, "field 'privacyText'");
  }

  @Override
  public void unbind(T target) {
    target.privacyText = null;
  }
}
