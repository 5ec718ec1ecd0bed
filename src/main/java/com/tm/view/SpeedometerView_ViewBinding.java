/*
 * Connects a SpeedometerView's five child-view fields to views found in a source view by id, and
 * clears them again. The constructor looks each one up with Utils.findRequiredViewAsType, which
 * throws if an id is absent or the view has the wrong type, and unbind() sets the same fields back
 * to null.
 */
package com.tm.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class SpeedometerView_ViewBinding implements Unbinder {
	private SpeedometerView target;

	@UiThread
	public SpeedometerView_ViewBinding(SpeedometerView target, View source) {
		this.target = target;

		target.mValue = Utils.findRequiredViewAsType(source, R.id.tv_speedo_value, "field 'mValue'", TextView.class);
		target.mUnit = Utils.findRequiredViewAsType(source, R.id.tv_speedo_unit, "field 'mUnit'", TextView.class);
		target.mState = Utils.findRequiredViewAsType(source, R.id.tv_speedo_state, "field 'mState'", TextView.class);
		target.mSpeedoCanvas = Utils.findRequiredViewAsType(source, R.id.speedocanvas, "field 'mSpeedoCanvas'", SpeedoCanvas.class);
		target.mSpeedoScaleLabels = Utils.findRequiredViewAsType(source, R.id.iv_speedo_scale, "field 'mSpeedoScaleLabels'", ImageView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		SpeedometerView target = this.target;
		// unbind() may run only once: target is cleared first, so a second call finds null and
		// throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mValue = null;
		target.mUnit = null;
		target.mState = null;
		target.mSpeedoCanvas = null;
		target.mSpeedoScaleLabels = null;
	}
}
