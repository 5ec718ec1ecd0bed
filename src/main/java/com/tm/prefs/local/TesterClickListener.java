package com.tm.prefs.local;

import android.content.Context;

/**
 * The testers entry writes to the support, as the translators entry does.
 */
final class TesterClickListener extends TranslatorsClickListener {

	TesterClickListener(Context context) {
		super(context);
	}
}
