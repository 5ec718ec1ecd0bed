package com.tm.prefs.local.dialogs;

import android.view.View;
import android.widget.AdapterView;

/**
 * Opens or closes the answer of the tapped FAQ question.
 */
class FaqItemClickListener implements AdapterView.OnItemClickListener {

	private final FAQDialog dialog;

	FaqItemClickListener(FAQDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final FaqItem item = dialog.faqAdapter.getItem(position);
		item.expanded = !item.expanded;
		dialog.faqAdapter.notifyDataSetChanged();
	}
}
