/*
 * ButterKnife binding for the data-used dialog. It looks up the EditText and RadioGroup by id in
 * the given view, assigns them to the dialog's fields, and sets those fields back to null on
 * unbind.
 */
package com.tm.view.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class DataUsedPreferenceCompatDialog_ViewBinding implements Unbinder {
    private DataUsedPreferenceCompatDialog target;

    @UiThread
    public DataUsedPreferenceCompatDialog_ViewBinding(
            DataUsedPreferenceCompatDialog target, View source) {
        this.target = target;
        // The lookup fails if the id is missing or the view has another type. The quoted field
        // name is used in that failure's message.
        target.dataUsed = Utils.findRequiredViewAsType(source, R.id.et_data, "field 'dataUsed'", EditText.class);
        target.dataUnit = Utils.findRequiredViewAsType(source, R.id.rg_data_type, "field 'dataUnit'", RadioGroup.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DataUsedPreferenceCompatDialog target = this.target;
        // target is cleared on the first unbind, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.dataUsed = null;
        target.dataUnit = null;
    }
}
