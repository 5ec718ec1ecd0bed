/*
 * Connects a BugReportingActivity to its layout. The constructor finds the type spinner and the
 * comment field in the source view, stores them on the activity, and wires the submit button to
 * submitReport. unbind reverses all of this and can succeed only once per binding.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class BugReportingActivity_ViewBinding implements Unbinder {
    private BugReportingActivity target;
    private View viewSubmit;

    @UiThread
    public BugReportingActivity_ViewBinding(final BugReportingActivity target, View source) {
        this.target = target;

        View view;
        target.mSpinnerType = Utils.findRequiredViewAsType(source, R.id.spinner_bug_type, "field 'mSpinnerType'", Spinner.class);
        target.mTextViewComment = Utils.findRequiredViewAsType(source, R.id.et_bug_comment, "field 'mTextViewComment'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btn_bug_submit, "method 'submitReport'");
        viewSubmit = view;
        // DebouncingOnClickListener filters rapid repeat clicks before doClick forwards to
        // submitReport.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.submitReport();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        BugReportingActivity target = this.target;
        // unbind sets target to null, so a second call throws here instead of reaching the
        // already-cleared viewSubmit reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSpinnerType = null;
        target.mTextViewComment = null;

        viewSubmit.setOnClickListener(null);
        viewSubmit = null;
    }
}
