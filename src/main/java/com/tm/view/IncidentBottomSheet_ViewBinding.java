/*
 * Connects an IncidentBottomSheet's annotated fields to views found under a source view, and
 * undoes that on unbind. The constructor looks up each id, checks its type, stores it in the
 * matching field and builds the two view lists. It also attaches a click handler to the refresh
 * icon that calls updateLocation. unbind clears all of these so the sheet no longer refers to the
 * views.
 */
package com.tm.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class IncidentBottomSheet_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private IncidentBottomSheet target;

  /**
   * Kept only so that unbind can remove the click listener installed below.
   */
  private View refreshLocationView;

  @UiThread
  public IncidentBottomSheet_ViewBinding(final IncidentBottomSheet target, View source) {
    this.target = target;

    View view;
    // The required lookups throw if an id is missing from the source view or the view has another
    // type. The description string names the field in that error.
    target.mBtnLocationSettings = Utils.findRequiredViewAsType(source, R.id.btn_location_settings, "field 'mBtnLocationSettings'", Button.class);
    target.mEtLocation = Utils.findRequiredViewAsType(source, R.id.et_location, "field 'mEtLocation'", EditText.class);
    // This view backs both a field and a click method, so it is looked up once and then cast.
    view = Utils.findRequiredView(source, R.id.iv_refresh_location, "field 'mIvRefreshLocation' and method 'updateLocation'");
    target.mIvRefreshLocation = Utils.castView(view, R.id.iv_refresh_location, "field 'mIvRefreshLocation'", ImageView.class);
    refreshLocationView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so one tap triggers
    // one refresh.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.updateLocation();
      }
    });
    target.mEtProvider = Utils.findRequiredViewAsType(source, R.id.et_provider, "field 'mEtProvider'", EditText.class);
    target.mEtBegin = Utils.findRequiredViewAsType(source, R.id.et_date, "field 'mEtBegin'", EditText.class);
    target.mEtExpiry = Utils.findRequiredViewAsType(source, R.id.et_expiry, "field 'mEtExpiry'", EditText.class);
    target.mSpinnerType = Utils.findRequiredViewAsType(source, R.id.spinner_type, "field 'mSpinnerType'", Spinner.class);
    target.mEtComment = Utils.findRequiredViewAsType(source, R.id.et_comment, "field 'mEtComment'", EditText.class);
    target.mIvClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'mIvClose'", ImageView.class);
    target.mIvDone = Utils.findRequiredViewAsType(source, R.id.iv_done, "field 'mIvDone'", ImageView.class);
    target.mTvHeader = Utils.findRequiredViewAsType(source, R.id.tv_sheet_header, "field 'mTvHeader'", TextView.class);
    // These are the same views as the single fields, in annotation order; DISABLE_VIEW is applied
    // to this list.
    target.fixedViews = Utils.listOf(
        Utils.findRequiredView(source, R.id.et_location, "field 'fixedViews'"), 
        Utils.findRequiredView(source, R.id.et_provider, "field 'fixedViews'"), 
        Utils.findRequiredView(source, R.id.et_date, "field 'fixedViews'"), 
        Utils.findRequiredView(source, R.id.et_expiry, "field 'fixedViews'"));
    target.userViews = Utils.listOf(
        Utils.findRequiredView(source, R.id.et_comment, "field 'userViews'"), 
        Utils.findRequiredView(source, R.id.spinner_type, "field 'userViews'"));
  }

  @Override
  @CallSuper
  public void unbind() {
    IncidentBottomSheet target = this.target;
    // Clearing the bindings twice is an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the sheet's fields are null, which showLocation checks before touching any view.
    target.mBtnLocationSettings = null;
    target.mEtLocation = null;
    target.mIvRefreshLocation = null;
    target.mEtProvider = null;
    target.mEtBegin = null;
    target.mEtExpiry = null;
    target.mSpinnerType = null;
    target.mEtComment = null;
    target.mIvClose = null;
    target.mIvDone = null;
    target.mTvHeader = null;
    target.fixedViews = null;
    target.userViews = null;

    // Removes the handler so the view no longer holds a reference to the sheet.
    refreshLocationView.setOnClickListener(null);
    refreshLocationView = null;
  }
}
