package ralveno.videojoiner;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity of the screens that run ffmpeg as an external process: builds its command lines.
 */
public class FfmpegAndroid extends AppCompatActivity {

	private static final String FFMPEG = "ffmpeg";

	/**
	 * Joins the clips named in a concat list, copying their streams. -safe 0 allows the list's
	 * absolute paths; -y overwrites without asking, as nobody answers ffmpeg's prompt.
	 */
	public String[] buildConcatCommand(String listPath, String outputPath) {
		return new String[] { FFMPEG, "-y", "-f", "concat", "-safe", "0", "-i", listPath, "-c", "copy", outputPath };
	}

	/**
	 * Copies the video stream and puts the audio on it as its only sound, cut to the shorter of the two.
	 */
	public String[] buildAddAudioCommand(String videoPath, String audioPath, String outputPath) {
		return new String[] { FFMPEG, "-y", "-i", videoPath, "-i", audioPath, "-map", "0:v", "-map", "1:a",
				"-c:v", "copy", "-c:a", "aac", "-shortest", outputPath };
	}
}
