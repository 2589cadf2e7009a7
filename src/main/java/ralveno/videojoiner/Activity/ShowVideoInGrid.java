/*
 * Lets the user pick videos one at a time from the gallery, shows them as a thumbnail grid, and
 * joins them with an ffmpeg concat run into one file under VideoMerge on external storage. Each
 * accepted pick in onActivityResult appends to selectedVideoPaths and thumbnails in the same order
 * and adds its whole-second length to totalDuration. The Done button starts MergeTask, which
 * writes the concat list, runs the command built by the superclass, turns ffmpeg's time stamps
 * into percent against totalDuration, and on success opens AddAudioToVideo with the output path.
 * canPick and the gallery button are cleared on each pick and reset in onResume, so a second tap
 * cannot open another picker before this screen resumes.
 */
package ralveno.videojoiner.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

import ralveno.videojoiner.FfmpegAndroid;
import ralveno.videojoiner.FileUtils;
import ralveno.videojoiner.R;
import ralveno.videojoiner.Thumbnail;
import ralveno.videojoiner.ThumbnailAdapter;

public class ShowVideoInGrid extends FfmpegAndroid implements View.OnClickListener {

	private ImageView galleryButton;
	private ImageView doneButton;
	/**
	 * Clips are appended in pick order, which is also the order written to the concat list.
	 */
	public ArrayList<String> selectedVideoPaths = new ArrayList<>();
	private GridView gridView;
	Display display;
	/**
	 * Taken by each merge, so a later merge from this instance does not overwrite an earlier one.
	 * mergeVideos appends the extension.
	 */
	private String tempOutputPath;
	private int screenHeight;
	private int screenWidth;
	private Context context;
	private com.google.android.gms.ads.InterstitialAd admobInterstitial;
	private long duration;
	/**
	 * Path of the most recent pick; its extension also sets the merged file's extension.
	 */
	private String videoPath;
	private String durationText;
	private int durationSeconds;
	private Uri videoUri;
	private Bitmap thumbnail;
	/**
	 * Matched again in onActivityResult to recognise the picker's result.
	 */
	private int pickRequestCode = 100;
	/**
	 * Counts accepted picks in step with selectedVideoPaths; Done needs more than one.
	 */
	private int selectedCount = 0;
	private int sdkVersion;
	private boolean canPick = true;
	/**
	 * Path of the concat list: set by writeConcatList, null after a failed write, and the file is
	 * deleted after a successful merge.
	 */
	private String listFilePath;
	/**
	 * Sum of the whole-second lengths of the accepted clips; it is the denominator for the merge
	 * progress percent.
	 */
	private int totalDuration;
	private ImageView backButton;

	private InterstitialAd fbInterstitial;

	/**
	 * Asks for video content only and, from Honeycomb on, local files only; the result arrives in
	 * onActivityResult under pickRequestCode. The Facebook interstitial is shown right after the
	 * picker launches if one has loaded.
	 */
	private void pickVideo() {

		Intent pickIntent;

		pickIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickIntent.setType("video/*");

		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}

		startActivityForResult(pickIntent, pickRequestCode);
		showFbInterstitial();
	}

	/**
	 * Broadcasts a scan request so the merged file appears in the media store and gallery apps.
	 */
	private void scanMediaFile(String path) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(path);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		ShowVideoInGrid.this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * onAdClosed requests a new ad so one can be ready for the next show.
	 */
	private com.google.android.gms.ads.InterstitialAd createInterstitialAd() {

		com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestAd();
			}

			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdOpened() {
			}
		});

		return interstitialAd;
	}

	/**
	 * Needs admobInterstitial to be assigned first, which onCreate does before calling this.
	 */
	private void requestAd() {
		admobInterstitial.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Creates a new ad object on each call (onResume calls it) and reloads after each dismissal so
	 * the next show has one ready.
	 */
	private void loadFbInterstitial() {

		fbInterstitial = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));

		fbInterstitial.setAdListener(new InterstitialAdListener() {

			@Override
			public void onAdLoaded(Ad ad) {
			}

			@Override
			public void onError(Ad ad, AdError error) {
			}

			@Override
			public void onAdClicked(Ad ad) {
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				fbInterstitial.loadAd();
			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		});

		fbInterstitial.loadAd();

	}

	private void showFbInterstitial() {
		if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {
			fbInterstitial.show();
		}
	}

	/**
	 * Prepares a MediaPlayer synchronously to read the length in milliseconds and truncates it to
	 * whole seconds, e.g. 12900 ms gives 12; an IOException yields 0, and the player is released
	 * either way.
	 */
	public int getVideoDuration(final String video) {
		final MediaPlayer mp = new MediaPlayer();
		int seconds = 0;
		try {
			mp.setDataSource(video);
			mp.prepare();
			seconds = mp.getDuration() / 1000;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			mp.release();
		}
		return seconds;
	}

	/**
	 * Raw AsyncTask: doInBackground runs mergeVideos off the UI thread, publishProgress feeds the
	 * dialog's bar, and onPostExecute passes the output path, or null on failure, to handleResult.
	 */
	public class MergeTask extends AsyncTask {

		private Dialog progressDialog;
		private NumberProgressBar progressBar;
		private TextView headingText;
		Process process;

		/**
		 * Reading the stream to its end before waitFor keeps the process from stalling on a full
		 * pipe; each line goes to parseProgress as it arrives, and the whole output is logged once
		 * at the end.
		 */
		private void readProcessOutput(InputStream inputStream) {
			StringBuilder output = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

				String line = "";

				while ((line = reader.readLine()) != null) {
					output.append(line).append("\n");
					parseProgress(line);
				}

				reader.close();
				inputStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Log.i("process_data_info >>>", output.toString());
		}

		// ffmpeg reports its position as time=hh:mm:ss.xx
		private void parseProgress(String line) {
			// The lookbehind takes the digits after each time=, e.g. time=00:01:30.50 gives 0 h, 1
			// min and 30.50 s, so pos is 90.5; with totalDuration 180 the percent is (int) 50.27 =
			// 50. A line that fails to parse is caught and skipped.
			Scanner sc;
			try {
				sc = new Scanner(line);
				double total = totalDuration;
				Pattern p = Pattern.compile("(?<=time=)[\\d:.]*");
				String match;
				while ((match = sc.findWithinHorizon(p, 0)) != null) {
					String[] splits = match.split(":");
					int i = Integer.parseInt(splits[0]) * 60 * 60 + Integer.parseInt(splits[1]) * 60;
					double pos = i + Double.parseDouble(splits[2]);
					int percent = (int) ((pos / total) * 100);
					// An Integer[] is passed so that the cast in onProgressUpdate holds.
					publishProgress(new Integer[] { percent });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the background thread. The output is named with a millisecond timestamp plus the
		 * extension of the last picked clip; the path is returned on success and null on any
		 * failure.
		 */
		protected String mergeVideos(String... params) {

			String ext = null;

			if (videoPath.endsWith(".mp4") || videoPath.endsWith(".MP4")) {
				ext = ".mp4";
			}

			if (videoPath.endsWith(".3gp") || videoPath.endsWith(".3GP")) {
				ext = ".3gp";
			}

			tempOutputPath = Environment.getExternalStorageDirectory() + "/VideoMerge/" + System.currentTimeMillis();
			String outputPath = tempOutputPath + ext;

			// Starts non-zero so that an interrupted waitFor counts as a failure.
			int result = 1;

			try {
				// Sets listFilePath only when the list was written to mounted storage. The command
				// below reads the list from the same fixed path.
				writeConcatList(context, "myFile.txt");
				if (listFilePath != null) {
					ProcessBuilder processBuilder = new ProcessBuilder().command(
							buildConcatCommand(Environment.getExternalStorageDirectory() + "/VideoMerge/myFile.txt",
									outputPath));
					process = processBuilder.start();
					// ffmpeg writes its progress to the error stream, so that is the stream read
					// here.
					readProcessOutput(process.getErrorStream());
					try {
						result = process.waitFor();
					} catch (Exception e) {
					}
					if (result != 0) {
						// merge failed: remove the partial output
						deleteFile(outputPath);
						return null;
					}
				} else {
					// A toast must be posted to the UI thread from the background thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Error occoured...", Toast.LENGTH_SHORT).show();
						}
					});
					return null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			return outputPath;
		}

		/**
		 * Errors are printed, not thrown, so a failed delete does not change the task's result.
		 */
		public void deleteFile(String videoPath) {
			try {
				File file = new File(videoPath);
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the UI thread; progress[0] is the 0–100 percent from parseProgress.
		 */
		protected void updateProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			progressBar.setProgress(progress[0]);
		}

		/**
		 * On success the dialog closes, the file is scanned into the media store, the next screen
		 * gets it as the outputVideo extra and the concat list is deleted; on null only a toast is
		 * shown.
		 */
		protected void handleResult(final String outputPath) {
			if (outputPath != null) {
				progressDialog.dismiss();
				scanMediaFile(outputPath);
				Intent moveToPreviewInterface = new Intent(context, AddAudioToVideo.class);
				moveToPreviewInterface.putExtra("outputVideo", outputPath);
				startActivity(moveToPreviewInterface);
				showFbInterstitial();

				try {
					File listFile = new File(listFilePath);
					listFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				progressDialog.dismiss();
				Toast.makeText(context, "Opps!! something went wrong...Please try again", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(outputPath);
		}

		/**
		 * Shows a dialog that cannot be cancelled, with a bar from 0 to 100, so the user cannot
		 * leave it while the merge runs.
		 */
		@Override
		protected void onPreExecute() {

			progressDialog = new Dialog(context);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			progressDialog.setContentView(R.layout.ad_app_install_popup_progress);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			progressBar = progressDialog.findViewById(R.id.progressbar);

			headingText = progressDialog.findViewById(R.id.progressDialogHeadingText);
			headingText.setText(R.string.merging_video);

			progressBar.setProgress(0);
			progressBar.setMax(100);

			progressDialog.show();

			super.onPreExecute();
		}

		/**
		 * execute is called with a String[], so the cast holds; mergeVideos does not read these
		 * params.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return mergeVideos((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Integer[]) values);
		}
	}

	/**
	 * Writes an ffmpeg concat list: a leading blank line, then one line file '<path>' per clip in
	 * pick order. listFilePath is set before writing and cleared if anything throws; nothing is
	 * written when isSdReadable returns false.
	 */
	public void writeConcatList(Context context, String filename) {
		try {
			if (isSdReadable()) {
				File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
						+ "/VideoMerge/" + filename);
				listFilePath = f.toString();
				OutputStream out = new FileOutputStream(f);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
				outputStreamWriter.append('\n');
				for (int i = 0; i < selectedVideoPaths.size(); i++) {
					outputStreamWriter.append("file '" + selectedVideoPaths.get(i) + "'");
					outputStreamWriter.append('\n');
				}
				outputStreamWriter.close();
				out.close();
			}
		} catch (Exception e) {
			listFilePath = null;
		}
	}

	/**
	 * True for mounted or mounted read-only storage, false for any other state or if the query
	 * throws.
	 */
	public boolean isSdReadable() {
		try {
			String extStorageState = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
				Log.i("isSdReadable", "External storage card is readable.");
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
				Log.i("isSdReadable", "External storage card is readable.");
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Handles the picker's result by resolving the URI to a file path and reading its length; the
	 * clip is accepted only if it is at least one second long and its path ends in mp4 or 3gp in
	 * either case. The two SDK branches run the same steps.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			videoUri = data.getData();

			if (requestCode == pickRequestCode && data != null) {

				videoUri = data.getData();

				if (sdkVersion >= Build.VERSION_CODES.KITKAT) {

					try {
						videoPath = FileUtils.getPathFromUri(context, videoUri);

						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						retriever.setDataSource(videoPath);

						durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						retriever.release();

						// METADATA_KEY_DURATION is milliseconds as text, e.g. "2500" gives 2
						// seconds, while "800" gives 0 and is rejected below.
						duration = Integer.parseInt(durationText);

						durationSeconds = (int) (duration / 1000);

						if (durationSeconds == 0) {
							Toast.makeText(getApplicationContext(),
									"Supports mp4 and 3gp videos only...", Toast.LENGTH_SHORT).show();

						} else {
							if (videoPath.endsWith("mp4") || videoPath.endsWith("MP4")
									|| videoPath.endsWith("3gp")
									|| videoPath.endsWith("3GP")) {

								// The grid adapter is rebuilt over the whole thumbnail list on
								// each pick; thumbnails and selectedVideoPaths grow together, so
								// the grid order matches the merge order.
								thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
										MediaStore.Images.Thumbnails.MICRO_KIND);

								thumbnails.add(new Thumbnail(thumbnail));
								gridAdapter = new ThumbnailAdapter(this, R.layout.row_grid, thumbnails);
								gridView.setAdapter(gridAdapter);

								selectedVideoPaths.add(videoPath);
								selectedCount++;
								// Adds the clip's length as measured by MediaPlayer, which feeds
								// the progress denominator.
								totalDuration += getVideoDuration(videoPath);

							} else {
								Toast.makeText(getApplicationContext(),
										"Supports mp4 and 3gp videos only...", Toast.LENGTH_SHORT).show();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Any failure to resolve or read the file, including a duration that
						// cannot be parsed, ends here without adding the clip.
						Toast.makeText(getApplicationContext(), "Corroupted file...", Toast.LENGTH_SHORT).show();
					}
				} else if (sdkVersion < Build.VERSION_CODES.KITKAT) {

					try {
						videoPath = FileUtils.getPathFromUri(context, videoUri);

						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						retriever.setDataSource(videoPath);

						durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						retriever.release();

						duration = Integer.parseInt(durationText);

						durationSeconds = (int) (duration / 1000);

						if (durationSeconds == 0) {
							Toast.makeText(getApplicationContext(), "Supports mp4 and 3gp videos only...",
									Toast.LENGTH_SHORT).show();

						} else {
							if (videoPath.endsWith("mp4") || videoPath.endsWith("MP4")
									|| videoPath.endsWith("3gp")
									|| videoPath.endsWith("3GP")) {

								thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
										MediaStore.Images.Thumbnails.MICRO_KIND);

								thumbnails.add(new Thumbnail(thumbnail));
								gridAdapter = new ThumbnailAdapter(this, R.layout.row_grid, thumbnails);
								gridView.setAdapter(gridAdapter);

								selectedVideoPaths.add(videoPath);
								selectedCount++;
								totalDuration += getVideoDuration(videoPath);

							} else {
								Toast.makeText(getApplicationContext(),
										"Supports mp4 and 3gp videos only...", Toast.LENGTH_SHORT).show();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "Corroupted file...", Toast.LENGTH_SHORT).show();
					}
				}
			}
			gridView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Parallel to selectedVideoPaths: one thumbnail per accepted clip, in the same order.
	 */
	ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
	ThumbnailAdapter gridAdapter;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gallery:
			// Blocks repeat taps until onResume re-enables the button after the picker closes.
			if (canPick) {
				canPick = false;
				galleryButton.setEnabled(false);
				pickVideo();
				canPick = false;
			}
			break;

		case R.id.done:
			// At least two clips are needed to merge.
			if (selectedCount > 1) {
				MergeTask mergeTask = new MergeTask();
				// Each tap starts a new task; the dialog it shows cannot be cancelled and covers
				// the screen while the task runs.
				mergeTask.execute(new String[0]);
			} else {
				Toast.makeText(getApplicationContext(), "Please select atleast 2 video...", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.show_video_in_grid);

		Toast.makeText(this, "Select minimum 2 videos to Merge", Toast.LENGTH_SHORT).show();

		admobInterstitial = createInterstitialAd();
		requestAd();

		display = getWindowManager().getDefaultDisplay();

		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		// Merged files and the concat list are written here; mkdir creates only this last
		// directory level.
		File dir = new File(Environment.getExternalStorageDirectory() + "/VideoMerge/");
		if (!dir.exists()) {
			dir.mkdir();
		}

		backButton = findViewById(R.id.ivBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		sdkVersion = Build.VERSION.SDK_INT;

		// Serves as the activity context for MergeTask and for resolving picked URIs.
		context = this;

		galleryButton = findViewById(R.id.gallery);
		doneButton = findViewById(R.id.done);

		gridView = findViewById(R.id.gridView1);

		galleryButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);

	}

	/**
	 * Runs after onActivityResult when the picker returns, so picking is enabled again then; a new
	 * Facebook interstitial is loaded on every resume.
	 */
	@Override
	protected void onResume() {
		loadFbInterstitial();
		galleryButton.setEnabled(true);
		canPick = true;
		super.onResume();
	}
}
