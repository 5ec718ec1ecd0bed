/*
 * Vertical pair of text views, a label above a value, inflated from custom_label_textview.
 * readAttributes takes the initial label and value from XML attributes. setText hides the whole
 * view for empty text and shows it again for non-empty text.
 */
package com.tm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;

/**
 * Small view for showing a label TextView above a longer field. Useful e.g. in
 * an info window
 */
public class LabelTextView extends LinearLayout {

	private TextView	labelView;
	private TextView	textView;

	/**
	 * This constructor does not call readAttributes, so the label and text children are not looked
	 * up here.
	 */
	public LabelTextView(Context context) {
		super(context);
	}

	public LabelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public LabelTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LabelTextView(Context context,
			AttributeSet attrs,
			int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
				AppStyleables.IconViewStyleable.LabelTextView, 0, 0);
		String label = null;
		String str = null;
		try {
			// In the AppStyleables array, index 1 is the label and index 0 the value text.
			label = ta.getString(1);
			str = ta.getString(0);
		} finally {
			ta.recycle();
		}

		// Inflating with this as root attaches the children directly to this layout.
		LayoutInflater.from(context).inflate(R.layout.custom_label_textview,
				this);
		// Vertical orientation stacks the label above the value.
		setOrientation(VERTICAL);
		labelView = (TextView) findViewById(R.id.label);
		textView = (TextView) findViewById(R.id.text);
		setLabel(label);
		setText(str);
	}

	public CharSequence getLabel() {
		return labelView.getText();
	}

	public void setLabel(CharSequence label) {
		labelView.setText(label);
	}

	public CharSequence getText() {
		return textView.getText();
	}

	public void setText(CharSequence text) {
		// Null or empty text hides the view but keeps the previous text, so getText can still
		// return it afterwards.
		if (!TextUtils.isEmpty(text)) {
			textView.setText(text);
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
	}
}
