package com.tm.activities;

import android.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;
import com.tm.util.settings.LicenseList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenSourceLicensesActivityTest {

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	private static String asset(OpenSourceLicensesActivity activity, String name) throws Exception {
		try (InputStream in = activity.getAssets().open("licenses/" + name)) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void eachLicenceOpensItsText() throws Exception {
		ReadyUser.ready();
		ActivityController<OpenSourceLicensesActivity> controller = Robolectric.buildActivity(OpenSourceLicensesActivity.class).setup();
		OpenSourceLicensesActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.list);
		int count = list.getAdapter().getCount();
		assertEquals(LicenseList.getLicenses().size(), count);
		for (int i = 0; i < count; i++) {
			list.performItemClick(null, i, 0);
			ShadowLooper.idleMainLooper();
			Fragment content = activity.getFragmentManager().findFragmentByTag("content");
			TextView title = content.getView().findViewById(R.id.tv_title);
			TextView text = content.getView().findViewById(R.id.tv_content);
			assertEquals(LicenseList.getLicenses().get(i).getName(), title.getText().toString());
			String expected = asset(activity, LicenseList.getLicenses().get(i).getLicenseText());
			assertFalse(title.getText().toString(), expected.trim().isEmpty());
			assertEquals(expected.trim(), text.getText().toString().trim());
			activity.onBackPressed();
			ShadowLooper.idleMainLooper();
			assertNull(activity.getFragmentManager().findFragmentByTag("content"));
		}
		assertTrue(asset(activity, "apache2_0.txt").contains("Apache License"));

		// a text shown when the screen is left stays on top when it comes back
		list.performItemClick(null, 0, 0);
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		List<Fragment> shown = activity.getFragmentManager().getFragments();
		assertEquals("content", shown.get(shown.size() - 1).getTag());
		int lists = 0;
		for (Fragment fragment : shown) {
			lists += "list".equals(fragment.getTag()) ? 1 : 0;
		}
		assertEquals(1, lists);
	}
}
