package com.tm.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnedex.tmplus.R;

public class NetworkCircleView extends FrameLayout {

    private ImageView icon;
    private TextView label;


    public NetworkCircleView(Context context) {
        super(context);
        init(context, null);
    }

    public NetworkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NetworkCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // attachToRoot is true, so the inflated children become children of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.custom_network_circle, this, true);

        // These lookups depend on custom_network_circle using these ids. A missing id leaves the
        // field null, and every setter below would then throw.
        icon = (ImageView) findViewById(R.id.icon);
        label = (TextView) findViewById(R.id.text);
    }

    /**
     * Setting icon hides the text (if any).
     *
     * @param drawable icon
     */
    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        label.setVisibility(View.GONE);
    }

    /**
     * Setting text removes the icon
     *
     * @param cs text
     */
    public void setText(CharSequence cs) {
        label.setText(cs);
        label.setVisibility(View.VISIBLE);
        icon.setImageDrawable(null);
    }

    /**
     * Set the background drawable of the icon
     */
    @Override
    public void setBackground(Drawable background) {
        // The drawable goes to the icon only. This view's own background is changed through this
        // method only while the base constructor runs, before the icon exists.
        if (icon == null) {
            super.setBackground(background);
            return;
        }
        icon.setBackground(background);
    }
}
