/*
 * Content of a map info window for one incident: a title, a time, and labeled rows for provider,
 * state and ticket count. init inflates custom_map_incident into this view and caches the five
 * children, and the setters only forward text to them. The labeled rows are LabelTextViews, so
 * empty provider or state text hides the whole row.
 */
package com.tm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evnedex.tmplus.R;

/**
 * Info window content for an incident. The setters need init to have run first, otherwise
 * their fields are null.
 */
public class IncidentMapsInfoView extends AbstractMapsInfoView {

    /**
     * Assigned only by init and null until it runs.
     */
    private TextView titleView;
    private TextView dateView;
    private LabelTextView providerView;
    private LabelTextView stateView;
    private LabelTextView ticketsView;

    public IncidentMapsInfoView(Context context) {
        super(context);
    }

    public IncidentMapsInfoView(Context context,
                                AttributeSet attrs) {
        super(context, attrs);
    }

    public IncidentMapsInfoView(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IncidentMapsInfoView(Context context,
                                AttributeSet attrs,
                                int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    void init(Context context, AttributeSet attrs) {
        // Attaching to this makes the layout's children part of this view.
        final View inflated = LayoutInflater.from(context).inflate(R.layout.custom_map_incident, this, true);
        titleView = (TextView) inflated.findViewById(R.id.tv_title);
        dateView = (TextView) inflated.findViewById(R.id.tv_time);
        // These ids must be LabelTextViews in the layout, otherwise the casts throw
        // ClassCastException.
        providerView = (LabelTextView) inflated.findViewById(R.id.ltv_provider);
        stateView = (LabelTextView) inflated.findViewById(R.id.ltv_state);
        ticketsView = (LabelTextView) inflated.findViewById(R.id.ltv_tickets);
    }

    public void setTitle(@NonNull CharSequence title) {
        titleView.setText(title);
    }

    public void setDate(@NonNull CharSequence date) {
        dateView.setText(date);
    }

    public void setProvider(@NonNull CharSequence provider) {
        // An empty string hides the provider row instead of showing a blank value.
        providerView.setText(provider);
    }

    public void setState(@NonNull CharSequence state) {
        stateView.setText(state);
    }

    public void setTicketCount(int tickets) {
        // A count never converts to empty text, so this row stays visible; for example, 0 becomes
        // "0".
        ticketsView.setText(Integer.toString(tickets));
    }
}
