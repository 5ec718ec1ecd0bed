/*
 * Legend entry made of a color swatch, a name and a value, inflated from custom_legend_view. The
 * constructors inflate the layout, bind the three fields with ButterKnife, then apply the color,
 * name and value attributes. The setters change those parts later, and setNumericValue renders a
 * number as a whole percentage.
 */
package com.tm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;

import java.util.Locale;

public class LegendView extends FrameLayout {

	private static final String TAG = "LegendView";

	@BindView(R.id.legend_color)
	View color;
	@BindView(R.id.legend_name)
	TextView name;
	@BindView(R.id.legend_value)
	TextView value;

	public LegendView(Context context) {
		// Delegates with no attributes, so the swatch gets the white default and the name and
		// value are null.
		this(context, null);
	}

	public LegendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindViews(context, attrs);
	}

	private void bindViews(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View inflated = inflater.inflate(R.layout.custom_legend_view, this, true);
		// Binding must come after inflation and before readAttributes, which writes to the bound
		// fields.
		ButterKnife.bind(this, inflated);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context,
			AttributeSet attributeSet) {
		// In the AppStyleables array, index 0 is the swatch color, 1 the name and 2 the value.
		TypedArray array = context.getTheme()
				.obtainStyledAttributes(attributeSet, AppStyleables.IconViewStyleable.LegendView, 0, 0);
		try {
			int defaultColor = ContextCompat.getColor(context, R.color.white);
			int color = array.getColor(0, defaultColor);
			String name = array.getString(1);
			String value = array.getString(2);
			this.color.setBackgroundColor(color);
			this.name.setText(name);
			this.value.setText(value);
		} catch (Exception e) {
			Log.e(TAG, "getAttributes: ", e);
		} finally {
			array.recycle();
		}
	}

	public void setNumericValue(double value) {
		String newValue;
				/*
				 * If the specified double value is the NaN
				 * (Not-a-Number)-constant, the value "-" will be set.
				 */
		if (!Double.isNaN(value)) {
			// Locale.ROOT gives the same digits on every device. The number is printed as is with
			// no scaling, so 42.6 becomes "43%" and 0.43 becomes "0%".
			newValue = String.format(Locale.ROOT, "%.0f%%", value);
		}
		else {
			newValue = "-";
		}
		this.value.setText(newValue);
	}

	public void setValue(CharSequence value) {
		this.value.setText(value);
	}

	public void setName(CharSequence name) {
		this.name.setText(name);
	}

	public void setColor(@ColorInt int color) {
		this.color.setBackgroundColor(color);
	}
}
