/*
 * Shared no-op action handler; tapping a Snackbar action still closes it.
 */
package com.tm.coverage

import android.view.View

internal object DismissClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
