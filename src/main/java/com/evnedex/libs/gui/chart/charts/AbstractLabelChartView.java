/*
 * Vertical LinearLayout that inflates a layout chosen by the subclass as its first child. On
 * setLabels it appends, beneath that layout, a single-row table of text labels whose columns are
 * stretched to equal widths.
 */
package com.evnedex.libs.gui.chart.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.utils.Utils;
import com.evnedex.libs.gui.ResourceIds;

import java.util.List;

abstract class AbstractLabelChartView extends LinearLayout {

  public AbstractLabelChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setOrientation(LinearLayout.VERTICAL);

    // getLayoutId runs during this constructor, before subclass fields are initialized, so
    // implementations must not depend on those fields.
    inflate(getContext(), getLayoutId(), this);
  }

  protected abstract int getLayoutId();

  public void setLabels(List<String> labels) {
    // Index 1 holds the table from an earlier call and index 0 the inflated layout; removing index
    // 1 keeps repeated calls from stacking rows.
    if (getChildCount() > 1 && getChildAt(1) instanceof TableLayout
            ) {
      removeViewAt(1);
    }

    final TableLayout tableLayout = new TableLayout(getContext());
    tableLayout.setStretchAllColumns(true);

    final TableLayout.LayoutParams labelsTableLayoutParams =
            new TableLayout.LayoutParams();
    final int paddingTopPixels = (int) Utils.convertDpToPixel(2.0f);

    tableLayout.setPadding(0, paddingTopPixels, 0, 0);
    tableLayout.setLayoutParams(labelsTableLayoutParams);
    final TableRow tableRow = new TableRow(getContext());
    final LayoutInflater inflater = LayoutInflater.from(getContext());

    for (int i = 0; i < labels.size(); i++) {
      // Inflated with tableRow as parent only to get layout params (attach is false), then added
      // explicitly. A null list throws on size().
      final TextView label = (TextView) inflater.inflate(ResourceIds
              .LayoutIds.cl_weekly_day, tableRow, false);

      label.setText(labels.get(i));

      tableRow.addView(label);
    }

    tableLayout.addView(tableRow);
    addView(tableLayout);
  }
}
