package com.tm.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RatingBar;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every 20th resume of a screen asks for a rating: a low one opens the bug report and asks again
 * 20 resumes later, a high one opens the store and ends the prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

	@After
	public void tearDown() {
		FreshCore.drop();
	}

	@Test
	public void everyTwentiethResumeAsksForARating() {
		ReadyUser.ready();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		// the count starts at 2 on a fresh install, and the first resume was the 3rd
		assertEquals(17, resumesUntilPrompt(controller));
		answer(2);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(BugReportingActivity.class.getName(), next.getComponent().getClassName());

		assertEquals(20, resumesUntilPrompt(controller));
		answer(5);
		next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(controller.get().getString(R.string.play_store_url), next.getDataString());

		for (int i = 0; i < 40; i++) {
			controller.pause().resume();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static int resumesUntilPrompt(ActivityController<?> controller) {
		ShadowAlertDialog.reset();
		int resumes = 0;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && resumes < 100) {
			controller.pause().resume();
			resumes++;
		}
		return resumes;
	}

	private static void answer(int stars) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.dialog_rating)).setRating(stars);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.reset();
	}
}
