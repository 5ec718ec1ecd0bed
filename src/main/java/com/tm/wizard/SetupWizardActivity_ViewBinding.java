/*
 * Wires the btnRight and btnLeft views found in the given source view to the target activity's
 * onButtonRight and onButtonLeft methods, then detaches those listeners on unbind. The constructor
 * sets up all bindings, and unbind may run only once.
 */
package com.tm.wizard;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public final class SetupWizardActivity_ViewBinding implements Unbinder {
    private SetupWizardActivity target;

    private View viewBtnRight;
    private View viewBtnLeft;

    public SetupWizardActivity_ViewBinding(final SetupWizardActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails if source lacks this id, and the string names the bound method in
        // that error.
        view = Utils.findRequiredView(source, R.id.btnRight, "method 'onButtonRight'");
        viewBtnRight = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onButtonRight();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnLeft, "method 'onButtonLeft'");
        viewBtnLeft = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onButtonLeft();
            }
        });
    }

    @Override
    public void unbind() {
        // A null target means unbind already ran, so a second call throws rather than touching the
        // nulled views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        viewBtnRight.setOnClickListener(null);
        viewBtnRight = null;
        viewBtnLeft.setOnClickListener(null);
        viewBtnLeft = null;
    }
}
