package ralveno.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Real media files made with ffmpeg, and a wait for the app's background ffmpeg runs. */
class Media {

	static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes()).trim();
		assertEquals(Arrays.toString(command) + "\n" + output, 0, process.waitFor());
		return output;
	}

	/** A test-pattern clip, 80x60 at 10 frames a second. */
	static File clip(File file, double seconds) throws Exception {
		file.getParentFile().mkdirs();
		run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=80x60:rate=10", "-c:v", "mpeg4",
				file.getPath());
		return file;
	}

	/** What ffprobe shows of the entries, e.g. "format=duration" or "stream=codec_type" (a line a stream). */
	static String probe(File file, String entries) throws Exception {
		return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", file.getPath());
	}

	/** Runs the main looper, where the background task's results arrive, while the condition holds. */
	static void idleWhile(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
