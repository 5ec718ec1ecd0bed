/*
 * Holds one What's New row as optional fields; any field left null makes the adapter hide that
 * part of the row.
 */
package com.tm.util;

import android.content.Intent;

public class WhatsNew_Entry {
	
	String title = null, summary = null, sectionName = null;
	Integer imageResource = null;
    Intent action = null;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Integer getImageResource() {
        return imageResource;
    }
    /**
     * Takes an int but stores it boxed, so an entry never given an image keeps null, which the
     * adapter checks.
     */
    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }
    
    public Intent getAction() {
		return action;
	}
	/**
	 * Changes the passed Intent in place, adding NEW_TASK so it can be started from the
	 * application context, and NO_ANIMATION.
	 */
	public void setAction(Intent action) {
		this.action = action;
		if(this.action != null)
		{
			this.action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	this.action.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
	}

	public String getSectionName() {
		return sectionName;
	}
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}
}
