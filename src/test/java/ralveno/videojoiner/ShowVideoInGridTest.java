/*
 * Robolectric tests of ShowVideoInGrid, the join screen, using clips made by ffmpeg on the host.
 * decodable registers a clip's duration, size, a middle frame and a media player entry with
 * Robolectric's shadows. pick presses the gallery button and delivers the picker's result between
 * stop and resume. The tests cover picks by file and by media-store Uri, refused picks, a join
 * done twice, a join with storage unmounted, and the two-clip minimum.
 */
package ralveno.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ralveno.videojoiner.Activity.AddAudioToVideo;
import ralveno.videojoiner.Activity.ShowVideoInGrid;

/** Clips picked from the gallery into the grid, then joined by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class ShowVideoInGridTest {

	private ActivityController<ShowVideoInGrid> controller;
	private File storage;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		// setup() leaves the activity resumed; later lifecycle steps are driven through this
		// controller.
		controller = Robolectric.buildActivity(ShowVideoInGrid.class).setup();
	}

	/** Tells the host's decoders, the device's stand-ins, the clip's length and a frame for its thumbnail. */
	private static File decodable(File clip, long ms) {
		// The duration is stored as a string of milliseconds, the form MediaMetadataRetriever
		// returns.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "80");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "60");
		// Frames are keyed by time in microseconds, so ms * 1000 / 2 is the middle of the clip: a
		// 2000 ms clip gets its frame at 1000000.
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), ms * 1000 / 2,
				Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));
		// MediaInfo takes the duration in milliseconds and a preparation delay, here 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
		return clip;
	}

	private File clip(String name, double seconds) throws Exception {
		// Seconds become whole milliseconds: 0.5 gives 500, and 1.5 gives 1500.
		return decodable(Media.clip(new File(storage, name), seconds), (long) (seconds * 1000));
	}

	/** Presses the gallery button and answers the picker as a device does, the app paused meanwhile. */
	private void pick(File clip) {
		pick(Uri.fromFile(clip));
	}

	private void pick(Uri picked) {
		ShowVideoInGrid activity = controller.get();
		activity.findViewById(R.id.gallery).performClick();
		// The gallery button must be disabled while the picker is open; pickedClipsFillTheGrid
		// checks that it is enabled again afterwards.
		assertFalse(activity.findViewById(R.id.gallery).isEnabled());
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals("video/*", picker.getType());
		// Pausing, stopping and restarting before the result arrives imitates leaving the app for
		// the picker; Android delivers the result before resume, in this order.
		controller.pause().stop();
		controller.restart();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		controller.resume();
	}

	private GridView grid() {
		return controller.get().findViewById(R.id.gridView1);
	}

	@Test
	public void pickedClipsFillTheGrid() throws Exception {
		File first = clip("a.mp4", 2);
		// The media picker answers with a media store Uri, whose data column names the file.
		ContentValues media = new ContentValues();
		media.put(MediaStore.MediaColumns.DISPLAY_NAME, "b.3gp");
		media.put(MediaStore.MediaColumns.MIME_TYPE, "video/3gpp");
		// Inserting into Robolectric's media store returns a content Uri, and the row's data
		// column gives the path the clip is written to.
		Uri picked = controller.get().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media);
		File second;
		try (Cursor row = controller.get().getContentResolver().query(picked, null, null, null, null)) {
			row.moveToFirst();
			second = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
		}
		decodable(Media.clip(second, 1.5), 1500);
		pick(first);
		pick(picked);

		// selectedVideoPaths must hold file paths in pick order, so the content Uri must be
		// resolved to its data-column path.
		assertEquals(Arrays.asList(first.getPath(), second.getPath()), controller.get().selectedVideoPaths);
		assertEquals(2, grid().getAdapter().getCount());
		// getView with a null convertView inflates a new row; a non-null drawable shows that the
		// thumbnail bitmap was set.
		ImageView row = (ImageView) grid().getAdapter().getView(1, null, grid());
		assertTrue(row.getDrawable() != null);
		assertTrue(controller.get().findViewById(R.id.gallery).isEnabled());
	}

	@Test
	public void badPicksAreRefused() throws Exception {
		// A half-second clip and an .mkv file both get the format toast; a file whose contents are
		// not video gets the corrupted-file toast.
		pick(clip("short.mp4", 0.5));
		assertEquals("Supports mp4 and 3gp videos only...", ShadowToast.getTextOfLatestToast());
		pick(clip("other.mkv", 2));
		assertEquals("Supports mp4 and 3gp videos only...", ShadowToast.getTextOfLatestToast());
		File unreadable = new File(storage, "broken.mp4");
		Files.write(unreadable.toPath(), "not a video".getBytes());
		pick(unreadable);
		assertEquals("Corroupted file...", ShadowToast.getTextOfLatestToast());

		assertTrue(controller.get().selectedVideoPaths.isEmpty());
		assertEquals(null, grid().getAdapter());
	}

	@Test
	public void doneJoinsTheClips() throws Exception {
		pick(clip("a.mp4", 2));
		pick(clip("b.mp4", 2));
		controller.get().findViewById(R.id.done).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Merging video...",
				((TextView) dialog.findViewById(R.id.progressDialogHeadingText)).getText().toString());
		NumberProgressBar bar = dialog.findViewById(R.id.progressbar);
		// idleWhile runs the main looper until the dialog closes or 30 seconds pass, applying the
		// background join's progress updates and result.
		Media.idleWhile(dialog::isShowing);

		assertTrue("progress " + bar.getProgress(), bar.getProgress() >= 50);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(AddAudioToVideo.class.getName(), next.getComponent().getClassName());
		File joined = new File(next.getStringExtra("outputVideo"));
		assertEquals(new File(storage, "VideoMerge"), joined.getParentFile());
		// Two two-second clips joined give about four seconds; the 0.2 tolerance allows for
		// container rounding.
		assertEquals(4.0, Double.parseDouble(Media.probe(joined, "format=duration")), 0.2);
		// myFile.txt, expected as the concat list's name, must be removed after a successful join.
		assertFalse(new File(storage, "VideoMerge/myFile.txt").exists());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(joined), scan.getData());

		// Joining again from the same screen writes a new file and keeps the first.
		controller.get().findViewById(R.id.done).performClick();
		Media.idleWhile(ShadowDialog.getLatestDialog()::isShowing);
		// The second join must produce a different path, and the first file must keep its
		// four-second duration, so the first result is not overwritten.
		assertFalse(joined.getPath().equals(shadowOf(controller.get()).getNextStartedActivity().getStringExtra("outputVideo")));
		assertEquals(4.0, Double.parseDouble(Media.probe(joined, "format=duration")), 0.2);

		// The screen opened again starts with no clips.
		assertTrue(Robolectric.buildActivity(ShowVideoInGrid.class).setup().get().selectedVideoPaths.isEmpty());
	}

	@Test
	public void joinFailsWithoutStorage() throws Exception {
		pick(clip("a.mp4", 2));
		pick(clip("b.mp4", 2));
		// Unmounting storage after the picks makes only the join fail, which must end with the
		// error toast and no next screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		controller.get().findViewById(R.id.done).performClick();
		Media.idleWhile(ShadowDialog.getLatestDialog()::isShowing);

		assertEquals("Opps!! something went wrong...Please try again", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void joinNeedsTwoReadableClips() throws Exception {
		File unreadable = new File(storage, "broken.mp4");
		Files.write(unreadable.toPath(), "not a video".getBytes());
		// The broken file is given metadata so the pick is accepted, but ffmpeg still cannot read
		// it.
		pick(decodable(unreadable, 2000));
		controller.get().findViewById(R.id.done).performClick();
		// A single clip is refused before any ffmpeg run.
		assertEquals("Please select atleast 2 video...", ShadowToast.getTextOfLatestToast());

		pick(clip("a.mp4", 2));
		controller.get().findViewById(R.id.done).performClick();
		Media.idleWhile(ShadowDialog.getLatestDialog()::isShowing);

		assertEquals("Opps!! something went wrong...Please try again", ShadowToast.getTextOfLatestToast());
		// After the failed join, only the concat list remains in VideoMerge; no partial output is
		// left.
		assertEquals(Arrays.asList("myFile.txt"), Arrays.asList(new File(storage, "VideoMerge").list()));
	}
}
