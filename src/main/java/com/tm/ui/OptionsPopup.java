package com.tm.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A menu of options that drops down from an anchor view; choosing one closes it and runs it.
 */
public class OptionsPopup {

	private final Activity activity;
	private final View anchor;
	private PopupWindow window;

	public OptionsPopup(Activity activity, View anchor) {
		this.activity = activity;
		this.anchor = anchor;
	}

	public boolean isShowing() {
		return window != null && window.isShowing();
	}

	public void show(List items) {
		final LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(0xFF424242);
		for (Object entry : items) {
			final OptionsItem item = (OptionsItem) entry;
			final TextView row = new TextView(activity);
			row.setText(item.title);
			row.setTextColor(0xFFFFFFFF);
			row.setPadding(24, 24, 24, 24);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
					item.action.run();
				}
			});
			list.addView(row);
		}
		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (window != null) {
			window.dismiss();
		}
	}
}
