/*
 * Robolectric tests of ShareActivity and MyCreationActivity on a one-second clip, 2000.mp4, made
 * with ffmpeg in VideoMerge. openPopup clicks the menu icon and fetches the application's latest
 * popup window; share clicks one of the popup's rows and returns the intent started from it. The
 * tests check playback and the share intents, the two ways the popup closes, and the album
 * button's jump to the saved-video list.
 */
package ralveno.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import ralveno.videojoiner.Activity.MyCreationActivity;
import ralveno.videojoiner.Activity.ShareActivity;

/** A saved video played and shared, and the list of saved videos. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	private File folder;
	private File saved;
	private ShareActivity activity;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder = new File(Environment.getExternalStorageDirectory(), "VideoMerge");
		saved = Media.clip(new File(folder, "2000.mp4"), 1);
		activity = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("strSavedVideo", saved.getPath()))
				.setup().get();
	}

	private PopupWindow openPopup() {
		activity.findViewById(R.id.ivPopupMenu).performClick();
		// The popup is found through the application's shadow, which records each PopupWindow
		// shown, not through the activity's view tree.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	private Intent share(int row) {
		openPopup().getContentView().findViewById(row).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void playsAndSharesTheVideo() {
		assertEquals(saved.getPath(), ((TextView) activity.findViewById(R.id.ic_path)).getText().toString());
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.vvCreatedVideo));
		assertEquals(saved.getPath(), video.getVideoURIString());
		// START records that the VideoView was told to play; no media is decoded under
		// Robolectric.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertNotNull(activity.findViewById(R.id.album_btn).getAnimation());

		// rows and apps are parallel arrays: each share row must send ACTION_SEND directly to the
		// package at the same index, with the video as a file Uri and the app's credit text.
		int[] rows = { R.id.llFacebook, R.id.llWhatsapp, R.id.llHike, R.id.llInstagram };
		String[] apps = { "com.facebook.katana", "com.whatsapp", "com.bsb.hike", "com.instagram.android" };
		for (int i = 0; i < rows.length; i++) {
			Intent send = share(rows[i]);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(apps[i], send.getPackage());
			assertEquals("video/*", send.getType());
			assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertEquals("Video Joiner Created By : Ralveno", send.getStringExtra(Intent.EXTRA_TEXT));
		}
		Intent chooser = share(R.id.llMore);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Video using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// checkActivities(true) makes startActivity throw when no activity resolves the intent;
		// the row is then expected to show a toast about the missing app instead of crashing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		share(R.id.llWhatsapp);
		assertEquals("WhatsApp doesn't installed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closeOrATouchClosesThePopup() {
		PopupWindow popup = openPopup();
		popup.getContentView().findViewById(R.id.llClose).performClick();
		assertFalse(popup.isShowing());

		popup = openPopup();
		long now = SystemClock.uptimeMillis();
		// A down event on the container behind the popup, at x 300 and y 10, must dismiss it.
		activity.findViewById(R.id.llContainer)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
		assertFalse(popup.isShowing());
	}

	@Test
	public void albumListsTheSavedVideos() throws Exception {
		File newer = Media.clip(new File(folder, "3000.3gp"), 1);
		// A text file placed beside the clips checks that the list keeps only .mp4 and .3gp names.
		Files.write(new File(folder, "myFile.txt").toPath(), "file 'a.mp4'".getBytes());

		activity.findViewById(R.id.album_btn).performClick();
		Intent album = shadowOf(activity).getNextStartedActivity();
		// The album opens as a new task that clears the old one, and ShareActivity must be
		// finishing.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, album.getFlags());
		assertTrue(activity.isFinishing());

		// The album intent is reused to start MyCreationActivity, which reads the folder in
		// onCreate.
		MyCreationActivity creations = Robolectric.buildActivity(MyCreationActivity.class, album).setup().get();
		ListView list = creations.findViewById(R.id.lvVideos);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("3000.3gp", list.getAdapter().getItem(0));
		assertEquals("2000.mp4", list.getAdapter().getItem(1));

		// Position 0 holds the newest name, so the tap must open 3000.3gp.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(creations).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(newer.getPath(), open.getStringExtra("strSavedVideo"));
	}
}
