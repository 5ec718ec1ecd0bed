package com.tm.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What's new leads to the bug report, which hands the typed text to a mail app as a feedback
 * e-mail; an empty report is sent as well, with the device details only.
 */
@RunWith(RobolectricTestRunner.class)
public class BugReportingActivityTest {

	@After
	public void tearDown() {
		FreshCore.drop();
	}

	@Test
	public void whatsNewFeedbackSendsTheTypedText() {
		ReadyUser.ready();
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		RecyclerView list = startup.findViewById(R.id.recyclerview);
		int feedback = list.getAdapter().getItemCount() - 1;
		list.scrollToPosition(feedback);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		list.findViewHolderForAdapterPosition(feedback).itemView.findViewById(R.id.tv_action).performClick();
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(BugReportingActivity.class.getName(), next.getComponent().getClassName());

		BugReportingActivity report = Robolectric.buildActivity(BugReportingActivity.class, next).setup().get();
		report.findViewById(R.id.btn_bug_submit).performClick();
		ShadowLooper.idleMainLooper();
		Intent empty = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(empty.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n------------------\n"));

		((Spinner) report.findViewById(R.id.spinner_bug_type)).setSelection(1);
		((EditText) report.findViewById(R.id.et_bug_comment)).setText("The widget stays empty.");
		report.findViewById(R.id.btn_bug_submit).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@feedback.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("[Improvement] [" + report.getString(R.string.app_name) + " 8.6.0] ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The widget stays empty.\n\n------------------\n"));
	}
}
