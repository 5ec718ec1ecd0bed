package com.belvelio.android.picker;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.util.Tools;
import com.tm.util.format.DataUnit;

/**
 * A widget that enables the user to select a DataUnit from a predefined range. The
 * widget presents an input field and up and down buttons for selecting the current
 * value. Pressing/long pressing the up and down buttons increments and
 * decrements the current value respectively, wrapping around at the ends of
 * the range.
 */
public class UnitPicker extends RelativeLayout implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnLongClickListener {

    /**
     * The default update speed.
     */
    private static final long DEFAULT_LONG_PRESS_UPDATE_INTERVAL = 300;

    /**
     * The text input field.
     */
    private final TextView inputView;

    /**
     * The increment button;
     */
    private final UnitPickerButton incrementButton;

    /**
     * The decrement button.
     */
    private final UnitPickerButton decrementButton;

    /**
     * The current value.
     */
    protected DataUnit currentValue;

    /**
     * The previous value.
     */
    protected DataUnit previousValue;

    /**
     * The smallest value in the range.
     */
    protected DataUnit minValue = DataUnit.B;

    /**
     * The biggest value in the range.
     */
    protected DataUnit maxValue = DataUnit.MB;

    /**
     * Whether the increment button is being long pressed.
     */
    protected boolean incrementing;

    /**
     * Whether the decrement button is being long pressed.
     */
    protected boolean decrementing;

    /**
     * The speed at which the number rolls during a long press.
     */
    protected long speed = DEFAULT_LONG_PRESS_UPDATE_INTERVAL;

    /**
     * The listener set for value changes.
     */
    private UnitChangeListener changeListener;

    /**
     * Optional displayed values; while set, the input field text is not
     * updated.
     */
    private String[] displayedValues;

    /**
     * Helper to hold the runnable for repeating the same operation while the
     * button is long pressed.
     */
    protected final Handler handler;

    /**
     * The default accelerator.
     */
    public static final UnitAccelerator DEFAULT_ACCELERATOR = new UnitDefaultAccelerator();

    /**
     * Repeats the increment or decrement while a button is long pressed.
     */
    private final Runnable repeatRunnable = new UnitRepeatRunnable(this);

    /**
     * Create a new instance.
     * 
     * @param context
     *            The application environment.
     */
    public UnitPicker(Context context) {
        // Chains through the two-argument constructor, which already sets the value and writes the
        // text, so both steps run twice here with the same result.
        this(context, null);
        currentValue = DataUnit.MB;
        updateText();
    }

    /**
     * Create a new instance.
     * 
     * @param context
     *            The application environment.
     * @param attrs
     *            A collection of attributes.
     */
    public UnitPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // currentValue is assigned only after the three-argument constructor returns; it must be
        // non-null before updateText, because displayedValues is still null and toString is
        // called.
        currentValue = DataUnit.MB;
        updateText();
    }

    /**
     * Create a new instance.
     * 
     * @param context
     *            The application environment.
     * @param attrs
     *            A collection of attributes.
     * @param defStyle
     *            Not used.
     */
    public UnitPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout; the
        // findViewById calls below depend on this running first.
        inflater.inflate(LayoutIds.picker_unit_picker, this, true);

        // create the instance helping the picker perform long press updates
        handler = new Handler();

        // initialize the increment button
        incrementButton = (UnitPickerButton) findViewById(IdRes.uincrement);
        incrementButton.setOnClickListener(this);
        incrementButton.setOnLongClickListener(this);
        incrementButton.setNumberPicker(this);

        decrementButton = (UnitPickerButton) findViewById(IdRes.udecrement);
        decrementButton.setOnClickListener(this);
        decrementButton.setOnLongClickListener(this);
        decrementButton.setNumberPicker(this);

        // initialize the input field
        inputView = (TextView) findViewById(IdRes.unitpicker_input);
        inputView.setOnFocusChangeListener(this);              
        // A raw input type only chooses the soft keyboard; it does not filter what text the field
        // accepts.
        inputView.setRawInputType(InputType.TYPE_CLASS_NUMBER);    

        // Goes through the overridden setEnabled so that a disabled state from the attributes also
        // reaches both buttons and the input field.
        if (!isEnabled()) {
            setEnabled(false);
        }

        // initialize the range
        minValue = DataUnit.all()[0];
        // The default range covers all()[0] through all()[3] inclusive and replaces the field
        // defaults B and MB. applyIndex wraps between these two ends.
        maxValue = DataUnit.all()[3];
    }

	/**
     * Update the view to reflect the current value.
     */
    private void updateText() {
        // currentValue must be non-null here, or toString throws.
        if (displayedValues == null) {
            inputView.setText(currentValue.toString());
        }
    }

    /**
     * Sets the interval in milliseconds at which the number rolls when the
     * increment or decrement button is long pressed.
     * 
     * @param intervalMillis
     *            The speed (in milliseconds) at which the number rolls.
     */
    public void setSpeed(long intervalMillis) {
        // Stored as given; zero or negative intervals are not rejected.
        speed = intervalMillis;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // now perform the increment/decrement
        if (!inputView.hasFocus()) {
            inputView.requestFocus();
        }
        
        if (IdRes.uincrement == v.getId()) {
            // Stepping past either end is resolved in applyIndex. With the default range, stepping
            // up from all()[3] gives index 4, which wraps to minValue.
            applyIndex(currentValue.ordinal() + 1);
        } else if (IdRes.udecrement == v.getId()) {
        	applyIndex(currentValue.ordinal() - 1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onLongClick(View v) {
        // try to move the focus away from the text field if it has it
        inputView.clearFocus();

        // register for long press
        if (IdRes.uincrement == v.getId()) {
            incrementing = true;
            // The flag is set before the repeat task is posted; stopIncrement and stopDecrement
            // only clear the flags and never remove the posted task.
            handler.post(repeatRunnable);
        } else if (IdRes.udecrement == v.getId()) {
            decrementing = true;
            handler.post(repeatRunnable);
        }

        // Returning true consumes the long click, so releasing the button does not also fire
        // onClick and add one more step.
        return true;
    }

    /**
     * Sets the new value as well as updates the UI. Indices beyond the range
     * wrap around to the other end.
     * 
     * @param index
     *            The new value index in the whole list.
     */
    protected final void applyIndex(int index) {
    	// Wraps by moving to the opposite end, not by modulo. For a range of 1..3, index 4 gives
    	// minValue and index 0 gives maxValue. An in-range index is looked up in all(), which
    	// assumes that all()[i] has ordinal i.
    	DataUnit newValues = index > maxValue.ordinal() ?  minValue
                : index< minValue.ordinal() ? maxValue :
                	DataUnit.all()[index];

        // previousValue is overwritten on every call, even when the new value equals the old one,
        // as in a single-value range.
        previousValue = currentValue;
        currentValue = newValues;
        if (changeListener != null) {
            // the listener is not notified; both values are only read
            previousValue.ordinal();
            currentValue.ordinal();
        }
        updateText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // only want to respond to the loss of focus
        if (hasFocus) {
            return;
        }

        String str = String.valueOf(((TextView) v).getText());
        // Only an empty field is restored. Any other typed text is left in the field and never
        // becomes currentValue. If displayedValues is set, even an empty field stays empty.
        if ("".equals(str)) {
            // Restore to the old value as we don't allow empty values
            updateText();
        }
    }

    /**
     * Ends the long press increment.
     */
    public final void stopIncrement() {
        incrementing = false;
    }

    /**
     * Ends the long press decrement.
     */
    public final void stopDecrement() {
        decrementing = false;
    }

    /**
     * Sets the current value of this picker.
     * 
     * @param current
     *            The current value.
     */
    public void setCurrent(int current) {
        // Index into all(), not checked against minValue and maxValue; an index outside all()
        // throws ArrayIndexOutOfBoundsException.
        currentValue = DataUnit.all()[current];
        updateText();
    }
    
    /**
     * Sets the current value of this picker.
     * 
     * @param current
     *            The current value.
     */
    public void setCurrent(Tools.Unit current) {
        setCurrent(current.ordinal());
    }

    /**
     * The current value as the oldest generation's unit.
     */
    public Tools.Unit getCurrentUnit() {
        return Tools.Unit.values()[currentValue.ordinal()];
    }

    /**
     * Sets the current value of this picker.
     * 
     * @param current
     *            The current value.
     */
    public void setCurrent(DataUnit current) {
        // Not checked against the range. A null value throws in updateText unless displayedValues
        // is set.
        currentValue = current;
        updateText();
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        incrementButton.setEnabled(enabled);
        decrementButton.setEnabled(enabled);
        inputView.setEnabled(enabled);
    }

    /**
     * Sets the listener for changes of the current value.
     * 
     * @param listener
     *            The listener.
     */
    public void setOnChangeListener(UnitChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Sets the range of values.
     * 
     * @param start
     *            The start of the range (inclusive).
     * @param end
     *            The end of the range (inclusive).
     */
    public void setRange(int start, int end) {
       // Both ends are indices into all() and are inclusive. The current value resets to start,
       // while previousValue keeps its old value.
       minValue = DataUnit.all()[start];
       maxValue = DataUnit.all()[end];
       currentValue = DataUnit.all()[start];
        updateText();
    }

    /**
     * Sets the range of values.
     * 
     * @param start
     *            The start of the range (inclusive).
     * @param end
     *            The end of the range (inclusive).
     * @param displayedValues
     *            The values to be displayed for the selector indices.
     */
    public void setRange(int start, int end, String[] displayedValues) {
       // Assigned before updateText, so a non-null array suppresses the text update on this same
       // call; passing null turns text updates back on.
       this.displayedValues = displayedValues;
       minValue = DataUnit.all()[start];
       maxValue = DataUnit.all()[end];
       currentValue = DataUnit.all()[start];
        updateText();
    }
    

}
