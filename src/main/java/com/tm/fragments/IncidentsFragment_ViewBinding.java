/*
 * Connects IncidentsFragment's view fields to views found by id in the given root view. Both FABs
 * get debouncing click listeners that call reportIncident and toggleFabSecondary. Each lookup is
 * required, so a missing id or wrong type throws with the quoted field description. unbind clears
 * the fields, removes the two listeners and throws if it is called a second time.
 */
package com.tm.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ViewSwitcher;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.CheckableFAB;
import com.tm.view.IncidentMapsInfoView;

public class IncidentsFragment_ViewBinding implements Unbinder {
  private IncidentsFragment target;

  /**
   * Kept only so that unbind can remove the click listeners.
   */
  private View fabFirstView;
  private View fabSecondView;

  @UiThread
  public IncidentsFragment_ViewBinding(final IncidentsFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.fab_first, "field 'mFabFirst' and method 'reportIncident'");
    target.mFabFirst = Utils.castView(view, R.id.fab_first, "field 'mFabFirst'", FloatingActionButton.class);
    fabFirstView = view;
    // The debouncing listener ignores extra clicks until the first one has been handled, so a
    // double tap cannot open two report sheets.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.reportIncident();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_second, "field 'mFabSecond' and method 'toggleFabSecondary'");
    target.mFabSecond = Utils.castView(view, R.id.fab_second, "field 'mFabSecond'", CheckableFAB.class);
    fabSecondView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.toggleFabSecondary();
      }
    });
    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.root, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mViewSwitcher = Utils.findRequiredViewAsType(source, R.id.view_switcher, "field 'mViewSwitcher'", ViewSwitcher.class);
    target.mMapInfoView = Utils.findRequiredViewAsType(source, R.id.incident_details, "field 'mMapInfoView'", IncidentMapsInfoView.class);
    target.mMyIncidents = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mMyIncidents'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IncidentsFragment target = this.target;
    // target doubles as the bound flag, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFabFirst = null;
    target.mFabSecond = null;
    target.mCoordinatorLayout = null;
    target.mViewSwitcher = null;
    target.mMapInfoView = null;
    target.mMyIncidents = null;

    // Removing the listeners stops the views from keeping the fragment reachable through the
    // anonymous listeners.
    fabFirstView.setOnClickListener(null);
    fabFirstView = null;
    fabSecondView.setOnClickListener(null);
    fabSecondView = null;
  }
}
