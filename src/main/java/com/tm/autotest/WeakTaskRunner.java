/*
 * Runs a call task through a CallGenerator kept in the inherited reference field by way of a weak
 * reference.
 */
package com.tm.autotest;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

class WeakTaskRunner
  extends TaskHandle
{
  WeakTaskRunner(@NonNull AutoTestListener listener, @NonNull AutoTestTask task, @NonNull CallEventListener logger)
  {
    super(listener, task);
    reference = new WeakReference<>(new CallGenerator(listener, task, logger));
  }
}
