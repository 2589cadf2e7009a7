/*
 * Robolectric tests of AddAudioToVideo that run the real ffmpeg on small files in VideoMerge. The
 * setup method makes a two-second test clip and opens the screen on it. pickAudio drives the audio
 * picker and then runs the main looper until the background task reports back; next presses Next
 * and returns the path sent to ShareActivity. One test checks the added track and the new file;
 * the other checks that a failed run leaves the joined video as the one passed on.
 */
package ralveno.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ralveno.videojoiner.Activity.AddAudioToVideo;
import ralveno.videojoiner.Activity.ShareActivity;

/** An audio track picked for the joined video, then on to ShareActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddAudioToVideoTest {

	private File folder;
	private File joined;
	private AddAudioToVideo activity;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder = new File(Environment.getExternalStorageDirectory(), "VideoMerge");
		joined = Media.clip(new File(folder, "1000.mp4"), 2);
		// setup() takes the activity through create, start and resume, so onCreate has already
		// started playback.
		activity = Robolectric.buildActivity(AddAudioToVideo.class, new Intent().putExtra("outputVideo", joined.getPath()))
				.setup().get();
	}

	private void pickAudio(File audio) throws Exception {
		activity.findViewById(R.id.btnAddAudio).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, picker.getData());
		// The toast count and the playing URI are recorded before the result is delivered; the
		// wait ends once either changes, meaning a failure toast or a new file being played.
		int toasts = ShadowToast.shownToastCount();
		String shown = playing();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
		// If neither changes, idleWhile stops after 30 seconds and the assertions that follow
		// fail.
		Media.idleWhile(() -> ShadowToast.shownToastCount() == toasts && shown.equals(playing()));
	}

	private String playing() {
		return shadowOf((VideoView) activity.findViewById(R.id.vvPreview)).getVideoURIString();
	}

	private String next() {
		activity.findViewById(R.id.btnNext).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		return share.getStringExtra("strSavedVideo");
	}

	@Test
	public void pickedAudioBecomesTheSoundTrack() throws Exception {
		File audio = new File(folder, "song.mp3");
		// ffmpeg's lavfi sine source writes a three-second tone to use as the picked audio file.
		Media.run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=duration=3", audio.getPath());
		pickAudio(audio);

		File withAudio = new File(playing());
		assertNotEquals(joined, withAudio);
		assertEquals(folder, withAudio.getParentFile());
		// ffprobe prints one codec_type line per stream, so this requires exactly one video stream
		// followed by one audio stream.
		assertEquals("video\naudio", Media.probe(withAudio, "stream=codec_type"));
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(withAudio)).toUri(0), scan.toUri(0));
		assertEquals(withAudio.getPath(), next());
	}

	@Test
	public void withoutAudioTheJoinedVideoGoesOn() throws Exception {
		assertEquals(joined.getPath(), next());

		File unreadable = new File(folder, "noise.mp3");
		Files.write(unreadable.toPath(), "not audio".getBytes());
		pickAudio(unreadable);

		assertEquals("Could not add the audio...", ShadowToast.getTextOfLatestToast());
		assertEquals(joined.getPath(), next());
		String[] left = folder.list();
		Arrays.sort(left);
		// Only the original clip and the bad input may remain, because the task deletes its
		// partial output when ffmpeg fails.
		assertEquals(Arrays.asList("1000.mp4", "noise.mp3"), Arrays.asList(left));
	}
}
