/*
 * Draws one horizontal strip of colored bars, one bar per usage element, with each bar's width
 * proportional to its share of the summed values. setAppUsageElements replaces the element list
 * and requests a redraw. onDraw then lays the bars out left to right with a one-dip gap between
 * them, scaled to the view width minus all gaps.
 */
package com.tm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.tm.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HorizontalUsageBarChart extends View {

	/**
	 * Holds a private copy of the caller's list; onDraw reads it on every redraw.
	 */
	private List<UsageElement2>	usages	= new ArrayList<>(6);

	private final Paint			paint	= new Paint();
	private final Rect			rect	= new Rect();

	public HorizontalUsageBarChart(Context context) {
		super(context);
	}

	public HorizontalUsageBarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalUsageBarChart(Context context,
			AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This is the sum of all values. If it is zero, each ratio is 0f/0f, which is NaN, and
		// Math.round(NaN) gives 0, so every bar is drawn empty.
		float offset = getTotalUsage();

		int currentValue = 0;
		for (UsageElement2 usageElement : usages) {
			paint.setColor(usageElement.color);
			paint.setStyle(Paint.Style.FILL);

			// Example: a width of 300 px, a 2 px gap and values 1, 1, 2 give a reduced width of
			// 296, bars of 74, 74 and 148 px, and edges 0–74, 76–150 and 152–300.
			rect.left = currentValue;
			rect.right = barWidth(offset, usageElement) + currentValue;
			rect.bottom = this.getHeight();
			rect.top = 0;

			// Each bar and each gap is rounded separately, which can push the last edge a pixel
			// past the width; this case is only logged.
			if (rect.right > this.getWidth()) {
				Log.w(HorizontalUsageBarChart.class.getSimpleName(),
						"Rectangle is bigger than available area: "
								+ (rect.right - this.getWidth())
								+ " px overdraw");
			}

			currentValue = rect.right + Math.round(getSpaceBetween());

			canvas.drawRect(rect, paint);
		}
	}

	private int barWidth(float offset, UsageElement2 usageElement) {
		float ratio = usageElement.value / offset;
		return Math.round(ratio * getReducedWidth());
	}

	private float getReducedWidth() {
		// Gaps are subtracted so that bars plus gaps fill the width; 3 elements leave 2 gaps.
		return this.getWidth() - (this.usages.size() - 1) * getSpaceBetween();
	}

	private float getSpaceBetween() {
		return DisplayUtils.dipToPixels(this.getContext(), 1f);
	}

	public void setAppUsageElements(List<UsageElement2> elements) {
		Log.d("HorizontalUsageBarChart",
				"setAppUsageElements mElements.size: " + elements.size());
		// Because of the copy, later changes to the caller's list do not reach the chart until
		// this method is called again; the element objects themselves are shared.
		this.usages = new ArrayList<>(elements);
		invalidate();
	}

	private float getTotalUsage() {
		float total = 0;
		for (UsageElement2 u : this.usages) {
			total += u.value;
		}
		return total;
	}

	public static class UsageElement2 {

		/**
		 * The enclosing chart reads these fields directly. Only each value's share of the total
		 * matters, so all values scale together.
		 */
		float					value;
		@ColorInt
		int						color;

		public UsageElement2(float value, @ColorInt int color) {
			this.value = value;
			this.color = color;
		}
	}
}
