/*
 * Extends the simple limits page with an unlimited checkbox for each of the data, voice and SMS
 * limits, and with two fields for the voice billing increments. The limit list is indexed 0 for
 * data, 1 for voice and 2 for SMS. onResume reloads the list, attaches listeners and refreshes the
 * fields, in that order. The overridden setters keep each checkbox checked exactly when its limit
 * is 0, while checking a box writes 0 back through the field and the limit.
 */
package com.tm.fragments.wizard;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.calls.billing.CallBilling;
import com.tm.setup.LimitsPageProvider;
import com.tm.setup.LimitsPageProvider.LimitItem;
import com.tm.util.font.TypefaceHelper;

public class SetupLimitsExtendedFragment extends SetupLimitsSimpleFragment {

	/**
	 * Writes the parsed text of one increment field into the voice limit's billing counter: index
	 * 0 sets the first increment, 1 sets the second, and any other index changes nothing. Empty or
	 * non-numeric text is reported and leaves the increment as it was; for example, typing "60" in
	 * the first field sets the first increment to 60.
	 */
	class BillingIncrementWatcher implements TextWatcher {
		int digitIndex;
		LimitItem limit;

		public BillingIncrementWatcher( LimitItem limit, int digitIndex ) {
			this.limit = limit;
			this.digitIndex = digitIndex;
		}

		@Override
		public void afterTextChanged(Editable s) {
			CallBilling billing = limit.getCounter();
			try {
				if( digitIndex == 0 )
					billing.setFirstIncrement(Integer.parseInt(s.toString()));
				else if( digitIndex == 1 )
					billing.setSecondIncrement(Integer.parseInt(s.toString()));
			} catch (NumberFormatException e) {
				CoreMediator.reportException( e );
			}
			// Runs even after a parse failure, storing the counter back on the limit.
			limit.setCounter(billing);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	/**
	 * Checking the box sets both the field and the limit to 0; a cleared field stays empty, so the
	 * user can type a new value. Unchecking does nothing, so the earlier value is not restored.
	 */
	class UnlimitedToggleListener implements OnCheckedChangeListener {
		EditText editText;
		LimitItem limit;

		public UnlimitedToggleListener( EditText editText, LimitItem limit ) {
			this.editText = editText;
			this.limit = limit;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Setting the text fires the field's own watcher, which stores the parsed value
			// through the setters.
			if( isChecked ) {
				if( editText.length() > 0 )
					editText.setText("0");
				limit.setValue(0);
			}
		}
	}

	/**
	 * Stores pos under the key "pos" in the arguments, as newInstance does for the simple page.
	 */
	public static SetupLimitsExtendedFragment newInstance2( int pos ) {
		// Create new fragment
		SetupLimitsExtendedFragment newFragment = new SetupLimitsExtendedFragment();
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		newFragment.setArguments(args);
		return newFragment;
	}

	@BindView(R.id.cb_data_unlimited) CheckBox mCbDataUnlimited;
	@BindView(R.id.cb_sms_unlimited) CheckBox mCbSmsUnlimited;
	@BindView(R.id.cb_voice_unlimited) CheckBox mCbVoiceUnlimited;
	@BindView(R.id.tv_voice_billing_increment_1) EditText mEditTextVoiceBillingIncrement1;

	@BindView(R.id.tv_voice_billing_increment_2) EditText mEditTextVoiceBillingIncrement2;

	@Override
	public boolean isExtended() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View mainView = inflater.inflate(R.layout.fragment_setup_limits_extended,
				container, false);

		unbinder = ButterKnife.bind(this, mainView);

		return mainView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RadioGroup radioGroup = ButterKnife.findById(view,
                R.id.rg_data_type);
		for (int i = 0; i < radioGroup.getChildCount(); i++)
			TypefaceHelper.applyFont((RadioButton) radioGroup.getChildAt(i), getContext(), "Roboto-Condensed");
	}

    @Override
	public void onResume() {
		super.onResume();

		limits = ((LimitsPageProvider) wizardPage).getLimits();
		setupListeners( getView());
		refreshFields();
	}

	/**
	 * Data always gets its checkbox listener. The voice, SMS and increment listeners depend on the
	 * wizard page's isExtended, not on this fragment's own override.
	 */
	@Override
	protected void setupListeners( View contentView ) {
		super.setupListeners(contentView);
		mCbDataUnlimited.setOnCheckedChangeListener(new UnlimitedToggleListener(
				mEditTextData, limits.get(0)));

		if( ((LimitsPageProvider) wizardPage).isExtended()) {
			mCbVoiceUnlimited.setOnCheckedChangeListener(new UnlimitedToggleListener(
					mEditTextVoice, limits.get(1)));
			mCbSmsUnlimited.setOnCheckedChangeListener(new UnlimitedToggleListener(mEditTextSms,
					limits.get(2)));
			mEditTextVoiceBillingIncrement1.addTextChangedListener(new BillingIncrementWatcher(
					limits.get(1), 0));
			mEditTextVoiceBillingIncrement2.addTextChangedListener(new BillingIncrementWatcher(
					limits.get(1), 1));
		}
	}

	@Override
	protected void refreshFields() {
		super.refreshFields();

		mCbDataUnlimited.setChecked(getDataLimit() == 0);
		if( ((LimitsPageProvider) wizardPage).isExtended()) {
			mCbVoiceUnlimited.setChecked(getVoiceLimit() == 0);
			// Concatenating with "" turns the increments into text. Setting the text fires the
			// increment watchers attached just before in onResume, which store the same values
			// back.
			mEditTextVoiceBillingIncrement1.setText(limits.get(1).getCounter().getFirstIncrement() + "");
			mEditTextVoiceBillingIncrement2.setText(limits.get(1).getCounter().getSecondIncrement() + "");
			mCbSmsUnlimited.setChecked(getSmsLimit() == 0);
		}
	}

	/**
	 * setChecked notifies the listener only when the state changes, so checking the box here
	 * triggers at most one write of "0", and the chain stops on the next call. For example, typing
	 * 0 checks the box and typing 5 clears it.
	 */
	@Override
	protected void setDataLimit(long limit) {
		super.setDataLimit(limit);
		mCbDataUnlimited.setChecked(limit == 0);
	}

	@Override
	protected void setSmsLimit(long limit) {
		super.setSmsLimit(limit);
		mCbSmsUnlimited.setChecked(limit == 0);

	}

	@Override
	protected void setVoiceLimit(long limit) {
		super.setVoiceLimit(limit);
		mCbVoiceUnlimited.setChecked(limit == 0);
	}

	@Override
	public int getTitleResId() {
		return R.string.wizard_title_limits;
	}

}
