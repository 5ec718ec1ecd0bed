/*
 * Header for the usage cards: an icon and a title taken from layout attributes. Construction
 * inflates the layout, finds both children and reads the attributes. setTitle and setDrawable may
 * be called later to replace what the attributes set.
 */
package com.tm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;

/**
 * Header view for the usage cards
 */

public class UsageCardHeader extends FrameLayout {

  private ImageView icon;
  private TextView titleView;

  public UsageCardHeader(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UsageCardHeader(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    LayoutInflater.from(context).inflate(R.layout.custom_usage_card_header, this);
    titleView = findViewById(R.id.text);
    icon = findViewById(R.id.icon);
    TypedArray typedArray = context.getTheme()
        .obtainStyledAttributes(attrs, AppStyleables.UsageCardHeader, 0, 0);
    // drawableId -1 marks that no icon resource is known. getResourceId also returns -1 when index
    // 0 is unset.
    String title = "";
    int drawableId = -1;
    try {
      title = typedArray.getString(2);
      drawableId = typedArray.getResourceId(0, -1);
      // Colours are applied only when their attribute is present, so an unset one leaves the
      // layout's own text colour or an untinted icon.
      if (typedArray.hasValue(3)) {
        int textColor = typedArray.getColor(
            3, Color.WHITE);
        titleView.setTextColor(textColor);
      }
      if (typedArray.hasValue(1)) {
        int iconTint = typedArray.getColor(
            1, ContextCompat.getColor(context, R.color.white));
        icon.setColorFilter(iconTint);
      }

    } catch (Exception e) {
      // A read failure is only logged. Any title or drawable id read before the failure is still
      // applied after the finally block.
      Log.e("UsageCardHeader", e.getMessage());
    } finally {
      typedArray.recycle();
    }
    setTitle(title);
    // Skips the -1 default, so setImageResource is called only with a resource id that was
    // actually read.
    if (drawableId >= 0) {
      setDrawable(drawableId);
    }
  }

  public void setDrawable(int drawableId) {
    icon.setImageResource(drawableId);
  }

  public void setTitle(String title) {
    titleView.setText(title);

  }
}
