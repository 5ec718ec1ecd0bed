/*
 * Draws a pie chart of added slices as filled wedges running clockwise from 12 o'clock, then
 * paints a black circle over the middle so the pie shows as a ring. addSlice adds each value to a
 * running total and recomputes every slice's start and end angle. onSizeChanged sets the square
 * bounds that onDraw fills. Each slice uses its own color if it has one, otherwise the color at
 * its index in a string color array. In the layout editor three equal slices with fixed colors are
 * shown instead of resource data.
 */
package com.tm.apps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tm.res.Arrays;
import com.tm.res.Colors;

import java.util.ArrayList;
import java.util.Iterator;

public class PieChartView extends View
{
	private String[]		sliceColors;

	private RectF			pieBounds	= new RectF();

	/**
	 * Holds PieSlice objects in drawing order. totalValue is the sum of their values, kept by
	 * addSlice and reset by clear.
	 */
	private ArrayList		slices		= new ArrayList();

	private float			totalValue	= 0f;

	private Paint			centerPaint, slicePaint;

	public PieChartView(Context context)
	{
		super(context);

		init();
	}

	public PieChartView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	private void init()
	{
		final Resources resources = getResources();

		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setStyle(Paint.Style.FILL);
		centerPaint.setColor(resources.getColor(android.R.color.black));

		slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		slicePaint.setStyle(Paint.Style.FILL);
		slicePaint.setColor(resources.getColor(Colors.evnedex_cyan));

		if (isInEditMode())
		{
			addSlice(new PieSlice(120));
			addSlice(new PieSlice(120));
			addSlice(new PieSlice(120));

			sliceColors = new String[]
			{ "#FFBA00", "#EC9000", "#D45F00" };
		}
		else
		{
			sliceColors = resources.getStringArray(Arrays.colors_app_usage_2);
		}

		recalculateAngles();
	}

	private void recalculateAngles()
	{
		// Angles count down from 450, and each slice ends where the next one starts. Each span is
		// ceil(value * 360 / total), taken through the float's decimal string. Example: three
		// slices of 120 with a total of 360 give 450→330, 330→210 and 210→90. If every value is
		// zero, NaN casts to a span of 0.
		int angleStart = 450;
		for (final Iterator it = slices.iterator(); it.hasNext();)
		{
			final PieSlice slice = (PieSlice) it.next();
			slice.setStart(angleStart);
			final int angle = (int) Math.ceil(Double.valueOf(Float.toString((slice.getValue() * 360)
					/ totalValue)));
			slice.setEnd(angleStart - angle);
			angleStart = slice.getEnd();
		}
	}

	/**
	 * Empties the slices and the total without redrawing. The next addSlice restarts the sum from
	 * zero.
	 */
	public final void clear()
	{
		slices.clear();
		totalValue = 0;
	}

	public final void addSlice(PieSlice slice)
	{
		slices.add(slice);
		totalValue += slice.getValue();
		recalculateAngles();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		for (int i = 0; i < slices.size(); i++)
		{
			final PieSlice slice = (PieSlice) slices.get(i);
			if (slice.getColor() != null)
			{
				slicePaint.setColor(slice.getColor());
			}
			else
			{
				// A slice with no color of its own takes the array entry at its own index, so the
				// array needs an entry at every such index.
				slicePaint.setColor(Color.parseColor(sliceColors[i]));
			}
			// Converts the stored angles to Canvas degrees, where 0 is 3 o'clock and positive
			// sweeps run clockwise. Start 450 becomes -90, which is 12 o'clock. The sweep is start
			// minus end, so 450→330 draws 120 degrees clockwise from the top.
			canvas.drawArc(pieBounds, 360 - slice.getStart(), slice.getStart() - slice.getEnd(),
					true, slicePaint);
		}

		final RectF oval = new RectF(pieBounds);
		// The negative 0.3 factor pulls each side in by 15% of the pie. For a 200 px pie, height
		// is -60, so top moves down 30 and bottom up 30, leaving a 140 px black circle centered
		// over the slices.
		final float width = (oval.right - oval.left) * -0.3f;
		final float height = (oval.bottom - oval.top) * -0.3f;
		oval.top = oval.top - (height / 2);
		oval.bottom = oval.bottom + (height / 2);
		oval.left = oval.left - (width / 2);
		oval.right = oval.right + (width / 2);
		canvas.drawOval(oval, centerPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Asks only for padding plus the suggested minimum. resolveSize lets an exact or at-most
		// parent spec override that request.
		final int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		final int desiredHeight = getSuggestedMinimumHeight() + getPaddingBottom() + getPaddingTop();

		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh)
	{
		final float xpad = getPaddingLeft() + getPaddingRight();
		final float ypad = getPaddingTop() + getPaddingBottom();

		final float ww = width - xpad;
		final float hh = height - ypad;

		// The pie is the largest square that fits inside the padding, anchored at the top-left
		// padding corner. For example, 300×200 with 10 px padding on every side gives a 180 px
		// square at (10,10).
		final float diameter = Math.min(ww, hh);
		pieBounds = new RectF(0.f, 0.f, diameter, diameter);
		pieBounds.offsetTo(getPaddingLeft(), getPaddingTop());
		recalculateAngles();
	}
}
