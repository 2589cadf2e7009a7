/*
 * Plays the video named by the "outputVideo" extra, lets the user pick an audio track from the
 * media store, and passes the current video path on to ShareActivity. The picker's result comes
 * back through onActivityResult, which resolves the Uri to a file path and starts AddAudioTask.
 * That task runs the ffmpeg command from the inherited buildAddAudioCommand off the main thread.
 * On success onPostExecute replaces videoPath and plays it, so a later Next sends the new file; on
 * failure videoPath keeps its old value.
 */
package ralveno.videojoiner.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;

import ralveno.videojoiner.FfmpegAndroid;
import ralveno.videojoiner.FileUtils;
import ralveno.videojoiner.R;

/**
 * Previews the joined video ("outputVideo"), puts a picked audio file on it as its sound track and
 * hands the current video on to ShareActivity.
 */
public class AddAudioToVideo extends FfmpegAndroid implements View.OnClickListener {

	/**
	 * Request code that links the picker's answer to onActivityResult; results for any other
	 * request are ignored there.
	 */
	private static final int PICK_AUDIO = 200;
	/**
	 * Starts as the intent extra and changes only after a successful AddAudioTask, so a second
	 * pick takes its video from the latest result and replaces that result's sound.
	 */
	private String videoPath;
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_audio);
		videoPath = getIntent().getStringExtra("outputVideo");
		videoView = findViewById(R.id.vvPreview);
		findViewById(R.id.btnAddAudio).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		playVideo();
	}

	private void playVideo() {
		videoView.setVideoURI(Uri.parse(videoPath));
		videoView.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnAddAudio) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI),
					PICK_AUDIO);
		} else {
			startActivity(new Intent(this, ShareActivity.class).putExtra("strSavedVideo", videoPath));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_AUDIO && resultCode == RESULT_OK && data != null) {
			new AddAudioTask().execute(FileUtils.getPathFromUri(this, data.getData()));
		}
	}

	private class AddAudioTask extends AsyncTask<String, Void, String> {

		/** Returns the new file, or null when ffmpeg failed; then its partial output is deleted. */
		@Override
		protected String doInBackground(String... audioPath) {
			// The name is the current time in milliseconds plus the source's extension, so a
			// source ending in .3gp gives a name of the form <millis>.3gp in VideoMerge.
			String outputPath = Environment.getExternalStorageDirectory() + "/VideoMerge/" + System.currentTimeMillis()
					+ videoPath.substring(videoPath.lastIndexOf('.'));
			try {
				Process process = new ProcessBuilder(buildAddAudioCommand(videoPath, audioPath[0], outputPath))
						.redirectErrorStream(true).start();
				// ffmpeg blocks once its output pipe fills, so it is drained before waitFor.
				InputStream output = process.getInputStream();
				byte[] buffer = new byte[4096];
				while (output.read(buffer) != -1) {
				}
				if (process.waitFor() == 0) {
					return outputPath;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			new File(outputPath).delete();
			return null;
		}

		@Override
		protected void onPostExecute(String outputPath) {
			if (outputPath == null) {
				Toast.makeText(AddAudioToVideo.this, "Could not add the audio...", Toast.LENGTH_SHORT).show();
				return;
			}
			// The scan broadcast asks the media scanner to index the new file, so media-store
			// queries can find it.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath))));
			videoPath = outputPath;
			playVideo();
		}
	}
}
