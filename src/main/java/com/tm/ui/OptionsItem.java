package com.tm.ui;

/**
 * An entry of an {@link OptionsPopup}: its title and what choosing it does.
 */
public class OptionsItem {

	String title;
	Runnable action;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAction(Runnable action) {
		this.action = action;
	}
}
