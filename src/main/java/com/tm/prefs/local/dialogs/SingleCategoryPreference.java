/*
 * Abstract dialog preference that adds a timing row, a seek bar and a number field, to
 * TMDialogPreference's common body. It inflates that row into the body's dialog_anchor view.
 * Dragging the seek bar copies its value into the field.
 */
package com.tm.prefs.local.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.tm.res.IdRes;
import com.tm.res.LayoutIds;

public abstract class SingleCategoryPreference extends TMDialogPreference implements SeekBar.OnSeekBarChangeListener
{
	public final int	maxValue;
	
	public SingleCategoryPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Fixed at 25 for every instance.
		maxValue = 25;
	}

	/**
	 * The dialog's body with the timing row, hidden until a subclass shows it; the seek bar
	 * writes its value into the timing field.
	 */
	@Override
	protected View onCreateDialogView()
	{
		final View view = super.onCreateDialogView();
		LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_single_category,
				(ViewGroup) view.findViewById(IdRes.dialog_anchor));
		getTimingSeekBar().setOnSeekBarChangeListener(this);
		return view;
	}

	public View getDialogContentView()
	{
		return getDialogView();
	}

	public SeekBar getTimingSeekBar()
	{
		// Looked up on each call, so these accessors work only after onCreateDialogView has stored
		// the dialog view.
		return (SeekBar) getDialogView().findViewById(IdRes.timing_seekbar);
	}

	public EditText getTimingEditText()
	{
		return (EditText) getDialogView().findViewById(IdRes.timing_edittext);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user drags are mirrored, so progress set from code leaves the field's text alone;
		// dragging to 12 writes "12".
		if (fromUser)
			getTimingEditText().setText(Integer.toString(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
