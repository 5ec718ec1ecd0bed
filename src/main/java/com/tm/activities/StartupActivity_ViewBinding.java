/*
 * Connects StartupActivity's pager and previous-button fields and its two click handlers to the
 * views of the inflated layout, and undoes this in unbind. The previous button is both a field and
 * a click target, so it is found once and then cast; the next button only gets a listener. Any id
 * missing from the layout makes construction throw.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.NonSwipeableViewPager;

public class StartupActivity_ViewBinding implements Unbinder {
	private StartupActivity target;

	private View previousButton;
	private View nextButton;

	@UiThread
	public StartupActivity_ViewBinding(final StartupActivity target, View source) {
		this.target = target;

		View view;
		target.mPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mPager'", NonSwipeableViewPager.class);
		view = Utils.findRequiredView(source, R.id.btn_previous, "field 'buttonPrevious' and method 'onButtonPrevious'");
		// castView throws if the view under btn_previous is not a Button.
		target.buttonPrevious = Utils.castView(view, R.id.btn_previous, "field 'buttonPrevious'", Button.class);
		previousButton = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onButtonPrevious();
			}
		});
		view = Utils.findRequiredView(source, R.id.btn_next, "method 'onButtonNext'");
		nextButton = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onButtonNext();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		StartupActivity target = this.target;
		// A second unbind throws, because target was cleared on the first.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mPager = null;
		target.buttonPrevious = null;

		previousButton.setOnClickListener(null);
		previousButton = null;
		nextButton.setOnClickListener(null);
		nextButton = null;
	}
}
