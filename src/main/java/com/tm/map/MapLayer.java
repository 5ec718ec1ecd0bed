package com.tm.map;

import android.view.View;

/**
 * An entry of the map's layer bar: icon, title and what a tap on it does.
 */
public class MapLayer {

	String title;
	int icon;
	View.OnClickListener listener;
	/** Colour of the title; 0 keeps the text view's own. */
	int textColor;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(int drawableId) {
		this.icon = drawableId;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setListener(View.OnClickListener listener) {
		setOnClickListener(listener);
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}
}
