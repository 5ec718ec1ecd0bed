/*
 * Lets the user pick a usage period type from a spinner and step to the previous or next period
 * with two arrow icons. The adapter holds the names from the usage_periods array. When the day
 * entry is hidden, the adapter skips the first name, and mapPosition shifts each spinner position
 * up by one before it becomes a UsagePeriod. Choosing a type or pressing an arrow reports a
 * UsagePeriod to the PeriodListener. The closed spinner shows a separate state label, which
 * callers can overwrite.
 */
package com.tm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.usage.UsagePeriod;

import java.util.Arrays;
import java.util.List;

/**
 * Custom view for the period selector Holds the {@link PeriodAdapter} and handles the click on the
 * arrows.
 */
public class PeriodSelectorView extends ConstraintLayout {

  @BindView(R.id.iv_next_period)
  ImageView nextPeriod;
  @BindView(R.id.spinner_period_type)
  Spinner periodTypeSpinner;
  @BindView(R.id.iv_previous_period)
  ImageView previousPeriod;
  private PeriodListener listener;
  private PeriodAdapter adapter;
  /**
   * When true, index 0 of the period array is skipped. mapPosition and the adapter's getCount both
   * read this flag, so they change together.
   */
  private boolean hideDayPeriod = false;
  AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      onPeriodSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
  };

  public PeriodSelectorView(Context context, AttributeSet attrs) {
    this(context, attrs, -1);
  }

  /**
   * Maps the correct position in the data set of periods
   *
   * @param position The position of the adapters regarding the data
   * @return the data position
   */
  private int mapPosition(int position) {
    // With the day entry hidden, spinner position 0 maps to data index 1 and position 2 maps to 3.
    // Otherwise positions pass through unchanged.
    return hideDayPeriod ? position + 1 : position;
  }

  public PeriodSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    LayoutInflater.from(context).inflate(R.layout.custom_period_selector, this, true);
    ButterKnife.bind(this);

    adapter = new PeriodAdapter(Arrays.asList(getResources().getStringArray(R.array.usage_periods)));
    periodTypeSpinner.setAdapter(adapter);
    resetSelection();
  }

  private void resetSelection() {
    // Selects the last entry of the list as it is currently shown, so calling this after
    // setHideDayPeriod stays within the shortened count.
    adapter.setStateFromPosition(adapter.getCount() - 1);
    // The listener is absent while setSelection runs, so this programmatic move does not reach
    // onPeriodSelected at this call.
    periodTypeSpinner.setOnItemSelectedListener(null);
    periodTypeSpinner.setSelected(false);
    periodTypeSpinner.setSelection(adapter.getCount() - 1, false);
    periodTypeSpinner.setOnItemSelectedListener(itemSelectedListener);
  }

  private void onPeriodSelected(int position) {
    // With no listener set, no callback is made and the state label is not updated either.
    if (listener != null) {
      listener.onPeriodChanged(UsagePeriod.fromIndex(mapPosition(position)));
      adapter.setStateFromPosition(position);
    }
  }

  public void setStateLabel(String formattedLabel) {
    adapter.setStateText(formattedLabel);
  }

  public void setListener(PeriodListener listener) {
    this.listener = listener;
  }

  public void setHideDayPeriod(boolean hide) {
    hideDayPeriod = hide;
    resetSelection();
  }

  @OnClick
  void showNext() {
    if (listener != null) {
      // Maps the spinner's current position the same way a selection is mapped, so the listener
      // gets the same UsagePeriod a selection would report.
      listener.onNextPeriod(UsagePeriod.fromIndex(mapPosition(periodTypeSpinner.getSelectedItemPosition())));
    }
  }

  @OnClick
  void showPrevious() {
    if (listener != null) {
      listener.onPreviousPeriod(UsagePeriod.fromIndex(mapPosition(periodTypeSpinner.getSelectedItemPosition())));
    }
  }

  public void setNextVisible(boolean visible) {
    nextPeriod.setVisibility(visible ? VISIBLE : INVISIBLE);
  }

  public void setPreviousVisible(boolean visible) {
    previousPeriod.setVisibility(visible ? VISIBLE : INVISIBLE);
  }

  public void updateState() {
    // Resets the state label to the plain name of the selected type, replacing any text set
    // through setStateLabel.
    adapter.setStateFromPosition(periodTypeSpinner.getSelectedItemPosition());
  }

  private class PeriodAdapter extends BaseAdapter {

    private List<String> periods;
    private String stateText;

    PeriodAdapter(List<String> periods) {
      this.periods = periods;
    }

    @Override
    public String getItem(int position) {
      // Positions here are spinner positions that mapPosition converts. With the day entry hidden,
      // periods.get(0) is never returned.
      return periods.get(mapPosition(position));
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Used for setting the period string from outside the adapter
     *
     * @param position the position from the spinner
     */
    void setStateFromPosition(int position) {
      // Because getItem applies mapPosition, callers must pass the raw spinner position, not an
      // index that is already mapped.
      setStateText(getItem(position));
    }

    void setStateText(String text) {
      stateText = text;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return hideDayPeriod ? periods.size() - 1 : periods.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        v = inflater.inflate(R.layout.period_dropdown, parent, false);
      }
      ((TextView) v.findViewById(R.id.dropdown_text)).setText(getItem(position));
      return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        v = inflater.inflate(R.layout.period_state, parent, false);
      }
      ((TextView) v.findViewById(R.id.tv_period_state)).setText(stateText);
      return v;
    }
  }

  /**
   * Interface for receiving events from the period adapter buttons
   */
  public interface PeriodListener {

    void onPeriodChanged(UsagePeriod newPeriod);

    void onPreviousPeriod(UsagePeriod period);

    void onNextPeriod(UsagePeriod period);
  }
}
