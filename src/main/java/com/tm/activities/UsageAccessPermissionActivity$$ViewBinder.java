/*
 * Connects two buttons in the activity's layout to its methods: btn_next calls openSettings and
 * btn_skip calls openNext. Each uses a debouncing click listener, so rapid repeated taps do not
 * fire the method several times. No view references are stored on the target.
 */
package com.tm.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evnedex.tmplus.R;

/**
 * ViewBinder for {@link UsageAccessPermissionActivity}.
 */
public class UsageAccessPermissionActivity$$ViewBinder<T extends UsageAccessPermissionActivity> implements ButterKnife.ViewBinder<T> {
        @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
            View view;
            // The description string names the bound method in the error ButterKnife raises when
            // the layout lacks this view.
            view = finder.findRequiredView(source, R.id.btn_next, "method 'openSettings'");
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.openSettings();
                }
            });
            view = finder.findRequiredView(source, R.id.btn_skip, "method 'openNext'");
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.openNext();
                }
            });
        }

        /**
         * Nothing to clear, because bind only sets listeners and stores no fields on the target.
         */
        @Override public void unbind(T target) {
        }
    }
