package com.tm.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;
import com.tm.ReadyUser;
import com.tm.collection.DataCollectionToggle;
import com.tm.monitoring.FreshCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After an update the start shows what's new, item by item, and then the usage page.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {

	@Before
	public void setUp() {
		DataCollectionToggle.updateState(RuntimeEnvironment.getApplication());
		ReadyUser.ready();
		PreferenceStore.setShowWhatsNew(true);
	}

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	private static Intent next(Activity activity) {
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void whatsNewListsTheNewsThenOpensTheUsagePage() {
		Intent startup = next(Robolectric.buildActivity(UsageActivity.class).setup().get());
		assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
		StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, startup).setup().get();
		assertFalse(PreferenceStore.getShowWhatsNew());

		RecyclerView list = activity.findViewById(R.id.recyclerview);
		assertEquals(activity.getString(R.string.startup_minor_update_title, "8.6.0"),
				((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
		// the entry about the new speed test leads there
		list.scrollToPosition(11);
		ShadowLooper.idleMainLooper();
		RecyclerView.ViewHolder speed = list.findViewHolderForAdapterPosition(11);
		assertEquals(activity.getString(R.string.startup_whatsnew_ui),
				((TextView) speed.itemView.findViewById(R.id.tv_summary)).getText().toString());
		speed.itemView.findViewById(R.id.tv_action).performClick();
		assertEquals(SpeedTestActivity.class.getName(), next(activity).getComponent().getClassName());

		activity.findViewById(R.id.btn_next).performClick();
		assertEquals(UsageActivity.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
