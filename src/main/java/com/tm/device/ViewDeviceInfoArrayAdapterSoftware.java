package com.tm.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Array adapter to display software information on the running android
 * device.
 *
 *
 */
public class ViewDeviceInfoArrayAdapterSoftware extends ViewDeviceInfoArrayAdapter {

    public static final int ID_APPLICATION_INFO_LIST		= 101;
    public static final int ID_PACKAGE_INFO_LIST			= 102;
    public static final int ID_LOCALE_INFO					= 103;
    public static final int ID_SYSTEM_TIME					= 104;

	/**
	 * Default constructor.
	 *
	 * @param _context
	 * @param _viewResourceId
	 * @param _objects
	 */
	public ViewDeviceInfoArrayAdapterSoftware(Context _context, int _viewResourceId, List<Integer> _objects) {
		super(_context, _viewResourceId, _objects);
	}

	/**
	 * Called either to recycle an existing view or to create a new view (incl. various
	 * subviews such as text fields, buttons, etc.). The returned view is displayed in
	 * the ListView control.
	 *
	 * The method first determines the row layout ID. It then retrieves the
	 * details of the row item from the ListView model and fills the table
	 * of the row with the matching software information.
	 *
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		/*
		 * This is the outer most layout, which defines the layout ID for this
		 * row in the list view
		 */
		RelativeLayout newView;

		/*
		 * If a view to recycle has not been handed over, create a new view
		 */
		if (convertView == null) {
			newView = new RelativeLayout(getContext());
			String inflater = "layout_inflater";
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(myResourceId, newView, true);

			/*
			 * If a view to recycle has been handed over, use that instead
			 */
		} else {
			newView = (RelativeLayout) convertView;
		}

		/*
		 * Retrieve the current item.
		 */
        Integer currentId = getItem(position);

		/*
		 * Find TextView and TableLayout in the row layout
		 */
		TextView pName = (TextView) newView.findViewById(R.id.Name);
		TableLayout tl = (TableLayout) newView.findViewById(R.id.Table);

		/*
		 * Ensure sufficient size of the textfield with the longer texts
		 */
		pName.setTextSize(16);
		// A recycled row still holds the rows of its previous item, so they are cleared first.
		tl.removeAllViews();

		PackageManager pm = myContext.getPackageManager();

		switch (currentId) {
		case ID_APPLICATION_INFO_LIST:
			pName.setText("Installed Applications");
			List<ApplicationInfo> apps = pm.getInstalledApplications(
					PackageManager.GET_META_DATA
			);
            addRow(tl, "No. Apps:", String.valueOf(apps.size()));
            addRow(tl, "", "");
            addRow(tl, "-------------");

            // This header shows the order of the fields that each app entry below repeats, ending
            // with a separator line.
            addRow(tl, "ApplicationLabel");
            addRow(tl, "ClassName");
            addRow(tl, "ProcessName");
            addRow(tl, "target SDK", "x");
            addRow(tl, "-------------");

            for (ApplicationInfo ai : apps) {
                addRow(tl, String.valueOf(pm.getApplicationLabel(ai)));
                addRow(tl, ai.className);
                addRow(tl, ai.processName);
                addRow(tl, "target SDK", String.valueOf(ai.targetSdkVersion));

                addRow(tl, "-------------");
            }
            break;

		case ID_PACKAGE_INFO_LIST:
			pName.setText("Installed Packages");
			List<PackageInfo> pcks = pm.getInstalledPackages(
	               PackageManager.GET_META_DATA
	        );

            if (pcks != null) {
                addRow(tl, "No. Packages:", String.valueOf(pcks.size()));
                addRow(tl, "", "");

                for (PackageInfo pi : pcks) {
                    addRow(tl, pi.packageName);
                    // A package without a version name shows "vn=null".
                    addRow(tl, "vn=" + pi.versionName + ", vc=" + pi.versionCode);
                    if (pi.permissions != null) {
                        addRow(tl, "No. permissions=" + pi.permissions.length);
                    }

                    if (pi.requestedPermissions != null) {
                        addRow(tl, "No. req. permissions=" + pi.requestedPermissions.length);
                    }

                    addRow(tl, "sharedUserId=" + pi.sharedUserId + ", Label=" + pi.sharedUserLabel);

                    try {
                        // Throws if the package cannot be found by name. The exception message is
                        // shown instead, and the separator is still added.
                        ApplicationInfo ai = pm.getApplicationInfo(pi.packageName, PackageManager.GET_META_DATA);
                        addRow(tl, String.valueOf(pm.getApplicationLabel(ai)));
                        addRow(tl, ai.className);
                        addRow(tl, ai.processName);
                        addRow(tl, "target SDK", String.valueOf(ai.targetSdkVersion));

                    } catch (Exception e) {
                        addRow(tl, "appInfo: " + e.getMessage());
                    }
                    addRow(tl, "-------------");
                }

            }
            break;

		case ID_LOCALE_INFO:
			pName.setText("Locale");
	        // The locale of the app's resources may differ from the JVM default shown further
	        // down.
	        Locale loc = myContext.getResources().getConfiguration().locale;
	        addRow(
	        		tl,
	        		"current locale",
	        		loc.toString()
	        );
	        addRow(
	        		tl,
	        		"Country",
	        		loc.getCountry()
	        );
	        addRow(
	        		tl,
	        		"DisplayCountry",
	        		loc.getDisplayCountry()
	        );
	        addRow(
	        		tl,
	        		"DisplayLang",
	        		loc.getDisplayLanguage()

	        );
	        addRow(
	        		tl,
	        		"DisplayName",
	        		loc.getDisplayName()
	        );
	        addRow(
	        		tl,
	        		"DisplayVariant",
	        		loc.getDisplayVariant()
	        );
	        addRow(
	        		tl,
	        		"ISO3Country",
	        		loc.getISO3Country()
	        );
	        addRow(
	        		tl,
	        		"ISO3Language",
	        		loc.getISO3Language()
	        );
	        addRow(
	        		tl,
	        		"Language",
	        		loc.getLanguage()
	        );
	        addRow(
	        		tl,
	        		"Variant",
	        		loc.getVariant()
	        );
	        addRow(
	        		tl,
	        		"default locale",
	        		Locale.getDefault().toString()
	        );
	        addRow(
	        		tl,
	        		"no. locales",
	        		String.valueOf(Locale.getAvailableLocales().length)
	        );
	        addRow(
	        		tl,
	        		"no. ISO countries",
	        		String.valueOf(Locale.getISOCountries().length)
	        );
	        addRow(
	        		tl,
	        		"no. ISO languages",
	        		String.valueOf(Locale.getISOLanguages().length)
	        );
			break;

		case ID_SYSTEM_TIME:
			pName.setText("System Status");

			long elapsedRealtime = SystemClock.elapsedRealtime();
			long upTime = SystemClock.uptimeMillis();

			// Durations are wrapped in Dates only so that sdf1 can print their hours and minutes
			// within the day.
			Date dtRealTime = new Date(elapsedRealtime);
			Date dtUpTime = new Date(upTime);

			// Gives 86,400,000 ms, which fits in an int before being widened to long.
			long MilliSecondsPerDay = 24 * 3600 * 1000;
			SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
			// sdf1 formats durations, so it must not shift them by the local time zone
			sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
			// sdf2 formats real points in time, so it uses the device's time zone.
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd HH:mm");


			Date dtNow = new Date();
			// The boot time is estimated as now minus elapsedRealtime, which counts deep sleep as
			// well.
			Date dtBoot = new Date(dtNow.getTime() - elapsedRealtime);

			addRow(
					tl,
					"date",
					sdf2.format(dtNow)
			);
			addRow(
					tl,
					"last boot (est)",
					sdf2.format(dtBoot)
			);
			// Whole days plus the remaining hours and minutes, e.g. 90,061,000 ms gives "1d
			// 01:01".
			addRow(
					tl,
					"uptime",
					(elapsedRealtime / MilliSecondsPerDay) + "d " + sdf1.format(dtRealTime)
			);
			// uptimeMillis stops during deep sleep, so waketime never exceeds uptime.
			addRow(
					tl,
					"waketime",
					(upTime / MilliSecondsPerDay) + "d " + sdf1.format(dtUpTime)
			);
			break;
		}

		// Every item ends with a blank spacer row.
		addRow(tl, " ", " ");

		return newView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

}
