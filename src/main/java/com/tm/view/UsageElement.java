/*
 * Inflates a layout with a title, a summary and a progress bar into this RelativeLayout and lets
 * callers set each of them. Every constructor runs applyAttributes, which takes the initial text
 * and progress from XML attributes and hides the bar when no progress is given. The setters then
 * update the same three child views.
 */
package com.tm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.IntRange;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.AppResources;

public class UsageElement extends RelativeLayout {
	private ProgressBar progressBar;
	private TextView titleView;
	private TextView summaryView;

	public UsageElement(Context context) {
		super(context);
		applyAttributes(context, null);
	}

	public UsageElement(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public UsageElement(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public UsageElement(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		applyAttributes(context, attrs);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		// attrs is null from the one-argument constructor; the styleable is still read, so each
		// value falls back to its default.
		TypedArray typedArray = context.getTheme()
				.obtainStyledAttributes(attrs, AppResources.Styleables.UsageElement, 0, 0);

		String title;
		String summary;
		int progress;

		try {
			title = typedArray.getString(2);
			summary = typedArray.getString(1);
			// Index 2 is the title, index 1 the summary and index 0 the progress, where -1 marks
			// progress as unset.
			progress = typedArray.getInt(0, -1);
		} finally {
			typedArray.recycle();
		}

		// Child lookups must follow this inflate, since the views exist only once the layout is
		// attached to this view.
		LayoutInflater.from(context).inflate(R.layout.custom_usage_element, this);
		titleView = (TextView) findViewById(R.id.tv_title);
		summaryView = (TextView) findViewById(R.id.tv_summary);
		progressBar = (ProgressBar) findViewById(R.id.progress);

		if (!TextUtils.isEmpty(title))
			titleView.setText(title);

		if (!TextUtils.isEmpty(summary))
			summaryView.setText(summary);

		if (progress >= 0)
			progressBar.setProgress(progress);
		else
			setProgressVisible(false);
	}

	public void setSummary(CharSequence summary) {
		summaryView.setText(summary);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setProgress(@IntRange(from = -1, to = 100) int progress) {
		progressBar.setProgress(progress);
		// -1 hides the bar and any value from 0 to 100 shows it; hiding uses GONE, so the bar
		// takes no space.
		setProgressVisible(progress >= 0);
	}

	public void setProgressVisible(boolean visible) {
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
