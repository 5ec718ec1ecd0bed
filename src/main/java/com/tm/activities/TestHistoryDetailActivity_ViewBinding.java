package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.NetworkCircleView;

/**
 * Binds the views that both test detail screens share; their bindings add their own on top.
 */
public class TestHistoryDetailActivity_ViewBinding implements Unbinder {
  private TestHistoryDetailActivity target;

  @UiThread
  public TestHistoryDetailActivity_ViewBinding(TestHistoryDetailActivity target, View source) {
    this.target = target;

    target.mNcvNetwork = Utils.findRequiredViewAsType(source, R.id.ncv_network, "field 'mNcvNetwork'", NetworkCircleView.class);
    target.mTvNetworkName = Utils.findRequiredViewAsType(source, R.id.network_name, "field 'mTvNetworkName'", TextView.class);
    target.mTvTimestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTvTimestamp'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TestHistoryDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNcvNetwork = null;
    target.mTvNetworkName = null;
    target.mTvTimestamp = null;
  }
}
