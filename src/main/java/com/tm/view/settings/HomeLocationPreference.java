/*
 * Dialog preference whose summary is the name of the stored HOME place, read from LocationStore
 * each time it is shown, or a not-configured string when there is none. Constructors chain to the
 * four-argument DialogPreference constructor with preferenceStyle and no style resource.
 */
package com.tm.view.settings;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.evnedex.tmplus.R;
import com.tm.model.Place;
import com.tm.monitoring.LocationStore;

public class HomeLocationPreference extends DialogPreference {

    public HomeLocationPreference(Context context) {
        this(context, null);
    }

    public HomeLocationPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public HomeLocationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HomeLocationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public CharSequence getSummary() {
        // Overriding getSummary means any summary set on the preference is never shown; the text
        // always reflects the current store.
        return getLocationSummary(getContext());
    }

    static String getLocationSummary(Context context) {
        LocationStore locationStore = LocationStore.getInstance();
        // Guards against getInstance returning null. getPlace is only reached after hasPlace
        // confirms a HOME entry, so its result is dereferenced for the name.
        if ((locationStore != null) && (locationStore.hasPlace(Place.PlaceType.HOME))) {
            return locationStore.getPlace(Place.PlaceType.HOME).name;
        } else {
            return context.getResources().getString(R.string.preferences_location_not_configured);
        }
    }
}
