package com.tm.util;

import android.view.View;

/**
 * What a dialog of {@link DialogHelper} shows: theme, title, message and a view below them.
 */
public class DialogParams {

    int style;
    String title;
    String message;
    View content;

    /**
     * @param style theme resource of the dialog, 0 for the activity's dialog theme
     */
    public void setStyle(int style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
