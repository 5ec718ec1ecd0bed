package com.tm.prefs.local.dialogs;

/**
 * One question of the FAQ dialog and its answer, shown once the question is tapped.
 */
class FaqItem {

	final String question;
	final String answer;
	boolean expanded;

	FaqItem(FAQDialog dialog, String question, String answer) {
		this.question = question;
		this.answer = answer;
	}
}
