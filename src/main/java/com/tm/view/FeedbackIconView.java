/*
 * A frame holding a label and an icon, both filled from styled XML attributes when the view is
 * inflated. Both constructors need an AttributeSet, because the attributes are read from it.
 * setText and setIcon change the children afterwards. showIcon also hides the icon when it is
 * given no drawable.
 */
package com.tm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;

public class FeedbackIconView extends FrameLayout {

	private TextView textView;
	private ImageView iconView;

	public FeedbackIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context, attrs);
	}

	public FeedbackIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		// Attribute indices are 0 for the icon, 1 for the text and 2 for the text color, which
		// defaults to text_gray.
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				AppStyleables.IconViewStyleable.IconView,
				0, 0);

		String text;
		Drawable icon;
		int textColor;

		try {
			text = a.getString(1);
			icon = a.getDrawable(0);
			textColor = a.getColor(2,
					getResources().getColor(R.color.text_gray));
		} finally {
			// The TypedArray is recycled even if reading a value throws.
			a.recycle();
		}

		final View root = LayoutInflater.from(context).inflate(R.layout.custom_feedback_view, this, true);
		// The layout must give its children the support library ids text and icon, or these
		// lookups return null.
		textView = (TextView) root.findViewById(android.support.v4.R.id.text);
		textView.setTextColor(textColor);
		iconView = (ImageView) root.findViewById(android.support.v4.R.id.icon);

		setText(text);
		setIcon(icon);
	}

	/**
	 * The ImageView is returned so callers can adjust it further.
	 */
	public ImageView showIcon(Drawable drawable) {
		iconView.setVisibility(drawable == null ? GONE : VISIBLE);
		setIcon(drawable);
		return iconView;
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setIcon(Drawable drawable) {
		iconView.setImageDrawable(drawable);
	}

	public String getText() {
		return textView.getText().toString();
	}
}
