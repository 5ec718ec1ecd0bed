/*
 * Shows the wizard's usage-limit page with a data field and an MB/GB unit choice, plus voice and
 * SMS fields with step buttons when the wizard page is extended. Each widget's listener writes
 * straight into a shared list of limit items taken from the wizard page, through protected getters
 * and setters that a subclass overrides. onResume loads the list, attaches listeners, then
 * refreshes the fields, so the text set during the refresh already flows back through the
 * watchers.
 */
package com.tm.fragments.wizard;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.fragments.BaseWizardFragment;
import com.tm.setup.LimitsPageProvider;
import com.tm.setup.LimitsPageProvider.LimitItem;
import com.tm.util.Logger;
import com.tm.util.font.TypefaceHelper;
import com.tm.util.quota.DataLimitUtils;
import com.tm.util.quota.DataLimitUtils.DataUnit;

import java.util.List;

public class SetupLimitsSimpleFragment extends BaseWizardFragment {

	/**
	 * Re-reads the current text in the newly checked unit, so switching units keeps the number
	 * shown but changes the stored limit; for example, "2" is read as MB and then as GB. With no
	 * unit checked it stores 0.
	 */
	class DataUnitListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			long limit = 0;
			if (checkedId == R.id.rb_data_type_mb)
				limit = DataLimitUtils.parseSize(mEditTextData.getText().toString(),
						DataUnit.MB);
			else if (checkedId == R.id.rb_data_type_gb)
				limit = DataLimitUtils.parseSize(mEditTextData.getText().toString(),
						DataUnit.GB);
			setDataLimit(limit);
		}
	}

	/**
	 * Treats the plus and minus radio buttons as push buttons: each press moves the SMS limit by
	 * 50, and minus applies only from 50 upward. So 120 becomes 70 while 30 stays 30.
	 */
	class SmsStepListener implements OnCheckedChangeListener {

		final int step = 50;

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == -1) {
				return;
			}

			long currentValue = getSmsLimit();
			if (checkedId == R.id.rb_sms_plus) {
				currentValue += step;
			}
			else if (checkedId == R.id.rb_sms_minus) {
				if (currentValue >= step) {
					currentValue -= step;
				}
			}

			// Setting the text fires the SMS watcher, which stores the same value; setSmsLimit
			// then writes it again.
			mEditTextSms.setText(Long.toString(currentValue));
			setSmsLimit(currentValue);
			// Clears the selection so the same button can be pressed again. This re-enters the
			// listener with -1, which the early return ignores.
			group.check(-1);
		}
	}

	/**
	 * Same stepping as SmsStepListener, applied to the voice limit and its field.
	 */
	class VoiceStepListener implements OnCheckedChangeListener {

		final int step = 50;

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == -1) {
				return;
			}

			long currentValue = getVoiceLimit();
			if (checkedId == R.id.rb_voice_plus) {
				currentValue += step;
			}
			else if (checkedId == R.id.rb_voice_minus) {
				if (currentValue >= step) {
					currentValue -= step;
				}
			}

			mEditTextVoice.setText(Long.toString(currentValue));
			setVoiceLimit(currentValue);
			group.check(-1);
		}
	}

	public static SetupLimitsSimpleFragment newInstance( int pos ) {
		// Create new fragment
		SetupLimitsSimpleFragment newFragment = new SetupLimitsSimpleFragment();
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		newFragment.setArguments(args);
		return newFragment;
	}

	/**
	 * Index 0 is data, 1 is voice and 2 is SMS. The list is null until onResume loads it, and the
	 * accessors expect items at those positions.
	 */
	protected List<LimitItem> limits;
	@BindView(R.id.et_data) EditText mEditTextData;
	@BindView(R.id.rg_data_type) RadioGroup mRadioGroupUnits;
	@BindView(R.id.rg_voice) RadioGroup mRadioGroupVoice;
	@BindView(R.id.et_voice) EditText mEditTextVoice;

	@BindView(R.id.rg_sms) RadioGroup mRadioGroupSms;
	@BindView(R.id.et_sms) EditText mEditTextSms;

	@Override
	public boolean isExtended() {
		return false;
	}

	@Override
	public int getTitleResId() {
		return R.string.wizard_title_limits;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View mainView = inflater.inflate(R.layout.fragment_setup_limits_simple, container,
				false);

		unbinder = ButterKnife.bind(this, mainView);

		return mainView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RadioGroup radioGroup = ButterKnife.findById(view,
                R.id.rg_data_type);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
			TypefaceHelper.applyFont((RadioButton) radioGroup.getChildAt(i), getContext(), "Roboto-Condensed");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loaded first because refreshFields reads it, and the listeners attached next write to it
		// as soon as the refresh sets the text.
		limits = ((LimitsPageProvider) wizardPage).getLimits();
		setupListeners( getView());
		refreshFields();
	}

	protected void refreshFields() {
		// A missing list only logs a warning and leaves the fields as laid out.
		if (limits == null) {
			Logger.warn(getClass().getSimpleName(), "Usage Limits is null.");
			return;
		}
		// The threshold 1073741824 is 1024 × 1024 × 1024, so a limit of 1073741823 shows in MB and
		// one of 1073741824 shows in GB.
		long dataLimit = getDataLimit();
		// below 1 GB the limit is shown in MB
		// The unit is checked before the text is set, so the text watcher reads the text in it.
		if (dataLimit < 1073741824L) {
			mRadioGroupUnits.check(R.id.rb_data_type_mb);
			mEditTextData.setText(DataLimitUtils.formatSize(
					dataLimit, DataUnit.MB));
		}
		else {
			mRadioGroupUnits.check(R.id.rb_data_type_gb);
			mEditTextData.setText(DataLimitUtils.formatSize(
					dataLimit, DataUnit.GB));
		}
		// Voice and SMS fields are filled only on extended pages, where setupListeners keeps their
		// wrappers visible.
		if( ((LimitsPageProvider) wizardPage).isExtended()) {
			mEditTextVoice.setText(Long.toString(getVoiceLimit()));
			mEditTextSms.setText(Long.toString(getSmsLimit()));
		}
	}

	/**
	 * Radio-group listeners replace any earlier ones, while each call adds a further watcher to
	 * the text fields.
	 */
	protected void setupListeners( View contentView ) {
		mRadioGroupUnits.setOnCheckedChangeListener(new DataUnitListener());
		mEditTextData.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Parses the text in the checked unit; with neither unit checked, the data limit
				// becomes 0.
				long limit = 0;
				if (mRadioGroupUnits.getCheckedRadioButtonId() == R.id.rb_data_type_mb)
					limit = DataLimitUtils.parseSize(mEditTextData.getText().toString(),
							DataUnit.MB);
				else if (mRadioGroupUnits.getCheckedRadioButtonId() == R.id.rb_data_type_gb)
					limit = DataLimitUtils.parseSize(mEditTextData.getText().toString(),
							DataUnit.GB);
				setDataLimit(limit);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		if( ((LimitsPageProvider) wizardPage).isExtended()) {
			mRadioGroupVoice.setOnCheckedChangeListener(new VoiceStepListener());
			mEditTextVoice.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Empty or non-numeric text stores 0, so clearing the field sets the voice
					// limit to 0.
					try {
						setVoiceLimit(Long.parseLong(s.toString()));
					} catch (NumberFormatException e) {
						setVoiceLimit(0);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			mRadioGroupSms.setOnCheckedChangeListener(new SmsStepListener());
			mEditTextSms.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					try {
						setSmsLimit(Long.parseLong(s.toString()));
					} catch (NumberFormatException e) {
						setSmsLimit(0);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		} else {
			// Non-extended pages hide the voice and SMS sections when the layout has them.
			View mainView = contentView.findViewById( R.id.wrapper_voice);
			if( mainView != null )
				mainView.setVisibility( View.GONE );
			mainView = contentView.findViewById(R.id.wrapper_sms);
			if( mainView != null )
				mainView.setVisibility( View.GONE );
		}
	}

	/**
	 * The accessors read and write fixed positions of the list, so they fail on a list too short
	 * for the index they use.
	 */
	protected void setDataLimit(long limit) {
		limits.get(0).setValue(limit);
	}

	protected long getDataLimit() {
		return limits.get(0).getValue();
	}

	protected void setVoiceLimit(long limit) {
		limits.get(1).setValue(limit);
	}
	protected long getVoiceLimit() {
		return limits.get(1).getValue();
	}
	protected void setSmsLimit(long limit) {
		limits.get(2).setValue(limit);
	}

	protected long getSmsLimit() {
		return limits.get(2).getValue();
	}

}
