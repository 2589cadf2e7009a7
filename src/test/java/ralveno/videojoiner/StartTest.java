/*
 * Finds the app's launch activity through the package manager, starts it under Robolectric, prints
 * a text outline of its screen and then checks that outline. show walks the view tree depth-first
 * and records visible text, the resource names of image views that have ids, and the grid's clip
 * count.
 */
package ralveno.videojoiner;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's start command: starts the activity of the package's launch intent and prints
 * what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheJoinScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ralveno.videojoiner");
		// Class.forName with asSubclass turns the launch intent's class name into an Activity
		// type; a class that is not an activity would throw ClassCastException.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		List<String> screen = new ArrayList<>();
		screen.add(launcher.getSimpleName());
		show(activity.getWindow().getDecorView(), screen);
		screen.add("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println(String.join("\n", screen));

		assertEquals(Arrays.asList("ShowVideoInGrid", "[ivBack]", "Back", "[gallery]", "Add", "[done]", "Join",
				"grid: 0 clips", "toast: Select minimum 2 videos to Merge"), screen);
	}

	private static void show(View view, List<String> screen) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			screen.add(((TextView) view).getText().toString());
		} else if (view instanceof ImageView && view.getId() != View.NO_ID) {
			screen.add("[" + view.getResources().getResourceEntryName(view.getId()) + "]");
		} else if (view instanceof GridView) {
			GridView grid = (GridView) view;
			screen.add("grid: " + (grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()) + " clips");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
