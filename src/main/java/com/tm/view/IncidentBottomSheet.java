/*
 * Bottom sheet that shows one incident ticket as a form: editable when reporting, read-only for
 * the user's own ticket. showWithSheetView must run first; it adds the sheet view, binds the
 * annotated fields to views inside it, and attaches a listener that expands a peeked sheet.
 * showIncidentDetails fills the form and wires done to copy the chosen type and comment into the
 * ticket, then report it through onIncidentSelected. showOwnIncident disables the inputs, shows
 * the remaining lifetime and may offer a resolve button that reports through onIncidentAdded.
 * updateLocation can refresh the location text later.
 */
package com.tm.view;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.evnedex.tmplus.R;
import com.tm.adapter.SelectableSpinnerAdapter;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.util.LocationFormat;
import com.tm.util.Logger;
import com.tm.util.TimeFormat;
import com.tm.util.incident.IncidentView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class IncidentBottomSheet extends BottomSheetLayout {
    /**
     * Shared action for ButterKnife.apply that disables each view in a bound list, making it
     * display-only.
     */
    static final ButterKnife.Action<View> DISABLE_VIEW = new ButterKnife.Action<View>() {
        @Override
        public void apply(@NonNull View view, int index) {
            view.setEnabled(false);
        }
    };

    private final String TAG = "IncidentBottomSheet";
    /**
     * The ticket currently shown. The show methods set it, and the done and resolve handlers
     * change it in place.
     */
    protected IncidentTicket incident;
    /**
     * May stay null; every callback checks it before use.
     */
    protected IncidentView listener;
    /**
     * Keeps the state listener from being added again each time a sheet view is shown.
     */
    private boolean peekListenerAttached;

    /**
     * These fields are filled from the ticket, and setGeneralValues always disables them.
     */
    @BindViews({
            R.id.et_location,
            R.id.et_provider,
            R.id.et_date,
            R.id.et_expiry
    })
    List<View> fixedViews;

    /**
     * Inputs the user may edit; they are disabled only when showing the user's own incident.
     */
    @BindViews({
            R.id.et_comment,
            R.id.spinner_type
    })
    List<View> userViews;

    @BindView(R.id.et_comment)
    EditText mEtComment;

    @BindView(R.id.et_date)
    EditText mEtBegin;

    @BindView(R.id.et_expiry)
    EditText mEtExpiry;

    @BindView(R.id.et_location)
    EditText mEtLocation;

    @BindView(R.id.et_provider)
    EditText mEtProvider;

    @BindView(R.id.btn_location_settings)
    Button mBtnLocationSettings;

    @BindView(R.id.iv_refresh_location)
    ImageView mIvRefreshLocation;

    @BindView(R.id.iv_close)
    ImageView mIvClose;

    @BindView(R.id.iv_done)
    ImageView mIvDone;

    @BindView(R.id.spinner_type)
    Spinner mSpinnerType;

    @BindView(R.id.tv_sheet_header)
    TextView mTvHeader;

    public IncidentBottomSheet(Context context) {
        super(context);
    }

    public IncidentBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncidentBottomSheet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void showWithSheetView(@NonNull View sheetView, com.flipboard.bottomsheet.OnSheetDismissedListener listener) {
        super.showWithSheetView(sheetView, listener);
        // Binding must come after super, because the ids are looked up inside the sheet view that
        // super has just added to this layout.
        ButterKnife.bind(IncidentBottomSheet.this, IncidentBottomSheet.this);
        attachPeekListener();
    }

    public void showSheetView(@NonNull View sheetView) {
        showWithSheetView(sheetView, null);
    }

    /**
     * userSelectableTypes must not be empty, because setupSpinner preselects its first entry.
     */
    public void showIncidentDetails(@NonNull final IncidentTicket incident, List<Integer> userSelectableTypes) {
        try {
            this.incident = incident;
            bindButtons();
            setGeneralValues(incident);
            setupSpinner(userSelectableTypes);
            // When location is off, a button appears that opens the system location settings
            // screen.
            if (!LocationFormat.isLocationEnabled()) {
                View s = ButterKnife.findById(this, R.id.btn_location_settings);
                s.setVisibility(VISIBLE);
                s.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext()
                                .startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void showOwnIncident(@NonNull final IncidentTicket incident) {
        try {
            this.incident = incident;
            bindReadOnlyButtons();
            setGeneralValues(incident);
            // The spinner is limited to the ticket's own type, so it offers and preselects only
            // that entry.
            setupSpinner(Arrays.asList(incident.getType()));
            mEtComment.setText(incident.getComment());
            // The ticket's lifetime ends at its timestamp plus 24 h (86,400,000 ms, which fits in
            // an int). The duration from now to that end is formatted and followed by the short
            // hour unit.
            mEtExpiry.setText(TimeFormat.formatDuration(new Date(System.currentTimeMillis()),
                    new Date(incident.getTimestamp() + 24 * 3600 * 1000)) + " " + getResources()
                    .getString(R.string.incident_short_hour));
            ((View) mEtExpiry.getParent()).setVisibility(VISIBLE);
            ButterKnife.apply(userViews, DISABLE_VIEW);
            mIvRefreshLocation.setVisibility(View.GONE);
        } catch (NullPointerException e) {
            Logger.error(TAG, e.getMessage());
        }
        // This block runs outside the try, so the resolve button is offered whenever status is not
        // 1, even if filling the form failed.
        if (this.incident.getStatus() != 1) {
            Button s = ButterKnife.findById(this, R.id.btn_resolve);
            s.setVisibility(VISIBLE);
            s.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting status 1 is the same value that hides this button on later calls.
                    // The changed ticket goes back through onIncidentAdded before the sheet
                    // closes.
                    IncidentBottomSheet.this.incident.setStatus(1);
                    if (listener != null) {
                        listener.onIncidentAdded(incident);
                    }
                    dismissSheet();
                }
            });
        }
    }

    private void setGeneralValues(@NonNull IncidentTicket incident) {
        showLocation(incident.getLatitude(), incident.getLongitude());
        // The provider field shows the tag when it is non-empty, otherwise the summary.
        mEtProvider.setText(incident.getTag() != null && incident.getTag().length() > 0 ? incident.getTag() : incident
                .getSummary());
        // Uses short date and time styles in the default locale, taken from the ticket timestamp
        // rather than the current time.
        String dateTimeNow = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(incident.getTimestamp()));
        mEtBegin.setText(dateTimeNow);
        ButterKnife.apply(fixedViews, DISABLE_VIEW);
    }

    private void attachPeekListener() {
        if (peekListenerAttached) {
            return;
        }
        peekListenerAttached = true;
        addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
            @Override
            public void onSheetStateChanged(@NonNull BottomSheetLayout.State state) {
                // Every transition to PEEKED immediately expands the sheet, so the sheet never
                // rests half open.
                switch (state) {
                    case PEEKED:
                        IncidentBottomSheet.this.expandSheet();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void setupSpinner(List<Integer> userSelectableTypes) {
        mSpinnerType.setAdapter(new SelectableSpinnerAdapter(getContext(), android.R.layout
                .simple_spinner_dropdown_item, getResources().getStringArray(R.array.incident_types),
                userSelectableTypes));
        // The first entry is used as a position in the incident_types array. applyInput stores the
        // selected position back as the type, so type codes and array positions coincide.
        mSpinnerType.setSelection(userSelectableTypes.get(0));
    }

    private void bindButtons() {
        mIvClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        mIvDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is copied into the ticket before the sheet is dismissed and before the
                // listener sees the ticket.
                applyInput(incident);
                dismissSheet();
                if (listener != null) {
                    listener.onIncidentSelected(incident);
                }
            }
        });
    }

    private void bindReadOnlyButtons() {
        try {
            // Read-only mode has no done action; only close remains.
            mIvDone.setVisibility(View.GONE);
            mIvClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });
            mTvHeader.setText(R.string.incident_my_incident);
        } catch (NullPointerException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Overridable step that copies the spinner position and the comment text into the given
     * ticket.
     */
    protected void applyInput(@NonNull IncidentTicket incident) {
        incident.setType(mSpinnerType.getSelectedItemPosition());
        incident.setComment(mEtComment.getText().toString());
    }

    public void setListener(IncidentView listener) {
        this.listener = listener;
    }

    /**
     * The binding class wires this method up as the refresh icon's click handler.
     */
    @OnClick(R.id.iv_refresh_location)
    public void updateLocation() {
        // May return a location immediately, and the listener also receives later fixes.
        final Location location = LocationFormat.requestLocation(getContext(), new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location location) {
                // Later fixes update the text only while the sheet is fully expanded.
                if (location != null && getState() == BottomSheetLayout.State.EXPANDED) {
                    showLocation(location.getLatitude(), location.getLongitude());
                }
            }
        });
        if (location != null) {
            showLocation(location.getLatitude(), location.getLongitude());
        }
    }

    private void showLocation(double latitude, double longitude) {
        // A null field means the views are not bound. In that case the location field, if present,
        // shows the unknown-location text.
        if (mEtLocation == null || mBtnLocationSettings == null) {
            if (mEtLocation != null) {
                mEtLocation.setText(getResources().getString(R.string.incident_unknown_location));
            }
            return;
        }
        // Coordinates 0,0 count as no fix, so the text and the settings button are left unchanged.
        // Any other pair is written through LocationFormat.format with ", " as separator, and the
        // settings button is hidden.
        if (latitude != 0 || longitude != 0) {
            mEtLocation.setText(LocationFormat.format(latitude, longitude, ", "));
            mBtnLocationSettings.setVisibility(View.GONE);
        }
    }
}
