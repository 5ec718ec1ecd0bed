package com.tm.prefs.local.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public abstract class SingleCategoryPreference extends TMDialogPreference implements SeekBar.OnSeekBarChangeListener
{
	public final int	maxValue;
	
	public SingleCategoryPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Fixed at 25 for every subclass.
		maxValue = 25;
	}
}
