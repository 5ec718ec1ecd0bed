package com.tm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import stubs.server.LocalTestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in Robolectric as a user opening it (README: "Start the program").
 * -Dstart=&lt;activity class&gt; opens another activity of the app instead of the launcher;
 * the screens it is routed through are followed until one stays. -Dready=true starts as a user
 * who has accepted the EULA, granted the permissions and finished the wizard and what's new.
 * The local test server runs meanwhile. Prints the activity shown and its visible texts, and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

	@Test
	public void start() throws Exception {
		LocalTestServer server = new LocalTestServer();
		server.start();
		try {
			if (Boolean.getBoolean("ready"))
				ReadyUser.ready();
			show();
		} finally {
			server.stop();
		}
	}

	private void show() throws Exception {
		String name = System.getProperty("start", "");
		Intent intent = name.isEmpty()
				? RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
				: new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
		Activity activity = null;
		for (int hop = 0; intent != null && hop < 10; hop++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("opening " + cls.getName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			ShadowLooper.idleMainLooper();
			activity = controller.get();
			intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null && intent.getComponent() == null) {
				System.out.println("leaves the app with " + intent);
				intent = null;
			}
		}
		System.out.println("shown: " + activity.getClass().getName());
		printTexts(activity.getWindow().getDecorView());
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/screen.png");
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
