/*
 * A settings entry that opens a dialog for one of eight voice-usage values, picked by the
 * preference's key. onCreateDialogView loads the stored value for that key into the matching
 * picker and, for the limit keys, also sets the title and info text. onBindDialogView wires the
 * layout's own ok and cancel buttons, and ok reads the same picker back and commits it under the
 * same key. Both methods must agree on keys, picker ids and stored types: int for the start-day
 * and number-of-days keys, long for the limits. SharedPreferences.getInt or getLong throws
 * ClassCastException when the stored value has the other type.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvelio.android.picker.DayPicker;
import com.belvelio.android.picker.NumberPicker;
import com.tm.util.LOG;
import com.tm.view.R;

public class ConfigurationDialogVoice extends DialogPreference {

	/**
	 * Kept from the constructor and used only to look up string resources in onCreateDialogView.
	 */
	Context _ctx;
	public final String TAG = "ConfigurationDialogVoice";

	public ConfigurationDialogVoice(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;

	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		/*
		 * clear the standard title and buttons; the dialog layout brings its
		 * own
		 */
		builder.setTitle("");
		// Null text drops the builder's default buttons, so the layout's ok button is the only
		// path that writes a value.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onBindDialogView(final View view) {

		/*
		 * Wire the layout's own cancel and ok buttons; ok stores the picked
		 * value under this preference's key
		 */
		final Button cancelBtn = (Button) view.findViewById(R.id.info_cancel);

		// Cancel closes the dialog without touching the preferences.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		final Button okBtn = (Button) view.findViewById(R.id.info_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// A null key would throw here; the catch below logs it and the dialog still
					// closes, saving nothing.
					String key = getKey();
					SharedPreferences mSharedPrefs = getSharedPreferences();
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					// Pickers are looked up through getDialog() rather than the bound view; the ok
					// handler only runs while the dialog is shown, so they are the same views.
					if (key.equals("PREF_STARTDAY_MONTH_VOICE")) {
						final NumberPicker startday_picker = (NumberPicker) getDialog()
								.findViewById(R.id.start_day);
						startday_picker.getCurrent();
						editor.putInt("PREF_STARTDAY_MONTH_VOICE",
								startday_picker.getCurrent());
					} else if (key.equals("PREF_VOICELIMIT_MONTH")) {
						// The picker's int is widened to long because onCreateDialogView reads
						// this key back with getLong.
						editor.putLong(
								"PREF_VOICELIMIT_MONTH",
								(long) ((NumberPicker) getDialog()
										.findViewById(R.id.number_picker))
										.getCurrent());
					}
					else if (key.equals("PREF_VOICELIMIT_DAY")) {
						editor.putLong(
								"PREF_VOICELIMIT_DAY",
								(long) ((NumberPicker) getDialog().findViewById(
										R.id.number_picker)).getCurrent());
					}
					else if (key.equals("PREF_STARTDAY_WEEK_VOICE")) {
						// The weekly start day comes from a DayPicker with its own id, unlike the
						// monthly and custom start days, which use a NumberPicker.
						final DayPicker startday_picker = (DayPicker) getDialog()
								.findViewById(R.id.start_dayofweek);
						startday_picker.getCurrent();
						editor.putInt("PREF_STARTDAY_WEEK_VOICE",
								startday_picker.getCurrent());
					} else if (key.equals("PREF_VOICELIMIT_WEEK")) {
						editor.putLong(
								"PREF_VOICELIMIT_WEEK",
								(long) ((NumberPicker) getDialog().findViewById(
										R.id.number_picker)).getCurrent());
					} else if (key.equals("PREF_STARTDAY_CUSTOM_VOICE")) {
						// Both this key and the number-of-days key read the start_day picker, so
						// their layout must contain a NumberPicker with that id.
						editor.putInt("PREF_STARTDAY_CUSTOM_VOICE",
								((NumberPicker) getDialog().findViewById(
										R.id.start_day)).getCurrent());
					}
					else if (key.equals("PREF_VOICELIMIT_CUSTOM")) {
						editor.putLong(
								"PREF_VOICELIMIT_CUSTOM",
								(long) ((NumberPicker) getDialog().findViewById(
										R.id.number_picker)).getCurrent());
					} else if (key.equals("PREF_NUMBERDAY_CUSTOM_VOICE")) {
						editor.putInt("PREF_NUMBERDAY_CUSTOM_VOICE",
								((NumberPicker) getDialog().findViewById(
										R.id.start_day)).getCurrent());
					}
					// If the key matches no branch, nothing was put and commit writes no change;
					// the dialog still closes.
					editor.commit();

				} catch (Exception e) {
					// A wrong picker type (ClassCastException) or a missing view
					// (NullPointerException) ends up here, before commit, so the old stored value
					// stays.
					LOG.stackTrace(TAG, e);
				}
				// This runs after both success and failure, so the dialog always closes once ok is
				// pressed.
				getDialog().dismiss();
			}
		});
		super.onBindDialogView(view);
	}

	@Override
	protected View onCreateDialogView() {
		// Super inflates the dialog layout; onBindDialogView later receives this same view and
		// wires its buttons.
		View view = super.onCreateDialogView();

		/*
		 * Fill the fields for this preference's key with the stored values
		 */
		SharedPreferences mSharedPrefs = getSharedPreferences();

		String key = getKey();
		if (key.equals("PREF_STARTDAY_MONTH_VOICE")) {
			NumberPicker startday = (NumberPicker) view
					.findViewById(R.id.start_day);

			// With nothing stored yet, the picker starts at 0.
			int day = mSharedPrefs.getInt("PREF_STARTDAY_MONTH_VOICE", 0);
			startday.setCurrent(day);
		} else if (key.equals("PREF_VOICELIMIT_MONTH")) {
			TextView tv = (TextView) view.findViewById(R.id.title);
			tv.setText(_ctx.getString(R.string.evnedex_config_voicelimit_month_t));
			TextView tv_txt = (TextView) view.findViewById(R.id.info_txt);
			tv_txt.setText(_ctx.getString(R.string.evnedex_voice_alarm_limit_d));
			NumberPicker voice_number = (NumberPicker) view
					.findViewById(R.id.number_picker);
			long voicelimit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
			// The stored long is narrowed to int for the picker, so a value past the int range
			// wraps. For example, 4294967296L becomes 0.
			voice_number.setCurrent((int) voicelimit);
		}
		else if (key.equals("PREF_VOICELIMIT_DAY")) {
			TextView tv = (TextView) view.findViewById(R.id.title);
			tv.setText(_ctx.getString(R.string.evnedex_config_voicelimit_day_t));
			TextView tv_txt = (TextView) view.findViewById(R.id.info_txt);
			tv_txt.setText(_ctx.getString(R.string.evnedex_voice_alarm_limit_d));
			NumberPicker voice_number = (NumberPicker) view
					.findViewById(R.id.number_picker);
			long voicelimit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
			voice_number.setCurrent((int) voicelimit);
		}
		else if (key.equals("PREF_STARTDAY_WEEK_VOICE")) {
			final DayPicker startday = (DayPicker) view
					.findViewById(R.id.start_dayofweek);

			// The DayPicker receives the stored int directly, so it must use the same numbering
			// that its getCurrent returns on ok.
			int day = mSharedPrefs.getInt("PREF_STARTDAY_WEEK_VOICE", 0);
			startday.setCurrent(day);
		} else if (key.equals("PREF_VOICELIMIT_WEEK")) {
			TextView tv = (TextView) view.findViewById(R.id.title);
			tv.setText(_ctx.getString(R.string.evnedex_config_voicelimit_week_t));
			TextView tv_txt = (TextView) view.findViewById(R.id.info_txt);
			tv_txt.setText(_ctx.getString(R.string.evnedex_voice_alarm_limit_d));
			NumberPicker voice_number = (NumberPicker) view
					.findViewById(R.id.number_picker);
			long voicelimit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0);
			voice_number.setCurrent((int) voicelimit);
		} else if (key.equals("PREF_STARTDAY_CUSTOM_VOICE")) {
			NumberPicker startday = (NumberPicker) view
					.findViewById(R.id.start_day);
			int day = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_VOICE", 0);
			startday.setCurrent(day);
		}
		else if (key.equals("PREF_VOICELIMIT_CUSTOM")) {
			TextView tv = (TextView) view.findViewById(R.id.title);
			tv.setText(_ctx.getString(R.string.evnedex_config_trafficlimit_custom_t));
			TextView tv_txt = (TextView) view.findViewById(R.id.info_txt);
			tv_txt.setText(_ctx.getString(R.string.evnedex_voice_alarm_limit_d));
			NumberPicker voice_number = (NumberPicker) view
					.findViewById(R.id.number_picker);
			long voicelimit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
			voice_number.setCurrent((int) voicelimit);
		} else if (key.equals("PREF_NUMBERDAY_CUSTOM_VOICE")) {
			NumberPicker startday = (NumberPicker) view
					.findViewById(R.id.start_day);
			int day = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0);
			startday.setCurrent(day);
		}
		// Keys that match no branch get the inflated layout unchanged, with the pickers at their
		// own defaults.
		return view;
	}
}
