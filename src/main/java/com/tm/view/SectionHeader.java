/*
 * Builds a header from a title and an optional icon taken from layout attributes, inflating its
 * own layout and filling the two child views once. The text and drawable are read from the
 * styleable first, then the layout is inflated and the children looked up, so both values are
 * ready when the views exist. Only the constructors that take an AttributeSet run this setup.
 */
package com.tm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;

public class SectionHeader extends FrameLayout {

    private TextView title;
    private ImageView icon;

    public SectionHeader(Context context) {
        super(context);
    }

    public SectionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SectionHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SectionHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        String text = "";
        Drawable iconDrawable = null;

        // Reads only what the layout sets, with no default style attribute or resource.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.IconViewStyleable
                .SectionHeader, 0, 0);

        try {
            // Index 1 holds the title and index 0 the icon; a missing entry yields null.
            text = typedArray.getString(1);
            iconDrawable = typedArray.getDrawable(0);
        } catch (Exception e) {
            Log.e("SectionHeader", e.getMessage());
        } finally {
            // The TypedArray is returned even after an error, since it must be recycled after use.
            typedArray.recycle();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.custom_section_header, this);
        title = (TextView) findViewById(android.support.v4.R.id.text);
        icon = (ImageView) findViewById(android.support.v4.R.id.icon);

        title.setText(text);

        // Without an icon attribute the layout's own image stays in place.
        if (iconDrawable != null) {
            icon.setImageDrawable(iconDrawable);
        }
    }
}
