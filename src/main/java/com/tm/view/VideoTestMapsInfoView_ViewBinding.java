/*
 * Fills the six child-view fields of a VideoTestMapsInfoView from a source view by id and type,
 * and sets them back to null in unbind(). Each lookup goes through Utils.findRequiredViewAsType,
 * which throws if the id is missing or the view is not of the named class; the quoted field name
 * appears in that error.
 */
package com.tm.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class VideoTestMapsInfoView_ViewBinding implements Unbinder {
	private VideoTestMapsInfoView target;

	@UiThread
	public VideoTestMapsInfoView_ViewBinding(VideoTestMapsInfoView target, View source) {
		this.target = target;

		target.mNetworkType = Utils.findRequiredViewAsType(source, R.id.ncv_network_type, "field 'mNetworkType'", NetworkCircleView.class);
		target.mNetwork = Utils.findRequiredViewAsType(source, R.id.network, "field 'mNetwork'", TextView.class);
		target.mTimestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimestamp'", TextView.class);
		target.experience = Utils.findRequiredViewAsType(source, R.id.experience, "field 'experience'", FeedbackIconView.class);
		target.loadTime = Utils.findRequiredViewAsType(source, R.id.load_time, "field 'loadTime'", FeedbackIconView.class);
		target.throughput = Utils.findRequiredViewAsType(source, R.id.throughput, "field 'throughput'", FeedbackIconView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		VideoTestMapsInfoView target = this.target;
		// A second unbind() throws, because target is set to null before the fields are cleared.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mNetworkType = null;
		target.mNetwork = null;
		target.mTimestamp = null;
		target.experience = null;
		target.loadTime = null;
		target.throughput = null;
	}
}
