/*
 * Composite view that shows an icon and a caption from the custom_icon_view layout. Every
 * constructor ends in readAttributes, which reads the drawable, text and text color from XML
 * attributes, inflates the layout, caches both children and applies the values. setText and
 * setIcon then just forward to those children.
 */
package com.tm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;

/**
 * A custom view, combining an {@link ImageView} representing the icon and a
 * {@link TextView} representing an additional description
 */
public class IconView extends FrameLayout {

	private ImageView	icon;
	private TextView	label;

	/**
	 * This constructor inflates the layout with default attribute values, so setText and setIcon
	 * can be called right away.
	 */
	public IconView(Context context) {
		super(context);
		readAttributes(context, null);
	}

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public IconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// The indices below are positions in the AppStyleables IconView array: 0 is the drawable,
		// 1 the text and 2 the text color. With a null attribute set, all three fall back to null
		// or the default.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.IconViewStyleable.IconView, 0, 0);
		String str = null;
		Drawable d = null;
		int color = 0;
		try {
			str = ta.getString(1);
			d = ta.getDrawable(0);
			// The text color falls back to the text_gray resource when the attribute is absent.
			color = ta.getColor(2, getResources().getColor(R.color.text_gray));
		} finally {
			// Recycling in finally releases the TypedArray even if a read throws, so every value
			// is copied out first.
			ta.recycle();
		}
		// Attaching to this places the layout's children under this FrameLayout. label and icon
		// must be looked up before setText and setIcon run, because both dereference them.
		View inflated = LayoutInflater.from(context).inflate(R.layout.custom_icon_view, this, true);
		label = (TextView) inflated.findViewById(R.id.text);
		label.setTextColor(color);
		icon = (ImageView) inflated.findViewById(R.id.icon);
		setText(str);
		setIcon(d);
	}

	public void setText(String text) {
		label.setText(text);
	}

	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}
}
