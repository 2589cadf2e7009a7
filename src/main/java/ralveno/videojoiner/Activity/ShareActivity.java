/*
 * Shows the just-saved video (its path comes from the "strSavedVideo" extra) playing in a
 * VideoView, with a popup of share targets and a button to the saved-videos screen. onCreate
 * inflates the popup and reads the path before it runs initViews, which binds the popup's buttons
 * and starts playback, so that order must hold. Every button click goes through onClick, which
 * builds an ACTION_SEND video intent and either narrows it to a fixed app package or wraps it in a
 * chooser. The container's touch listener is attached while the popup is open and removed when it
 * closes, so a tap outside dismisses it. A Google Mobile Ads interstitial is loaded at start and
 * shown when leaving for the album.
 */
package ralveno.videojoiner.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import ralveno.videojoiner.R;
import ralveno.videojoiner.config.AppConfig;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener,
		View.OnTouchListener {

	private LinearLayout facebookButton;
	private LinearLayout whatsappButton;
	private LinearLayout hikeButton;
	private LinearLayout instagramButton;
	private LinearLayout moreButton;
	private LinearLayout closeButton;
	/**
	 * Plain file path, not a URI string: it is parsed as a URI for playback and wrapped in a File
	 * for the share stream.
	 */
	private String videoPath;
	private TextView pathText;
	private VideoView videoView;
	private TextView albumButton;
	private View popupView;
	private PopupWindow popupMenu;

	private LinearLayout container;
	private InterstitialAd interstitialAd;

	/**
	 * The share buttons live in the popup layout, so they are looked up through popupView;
	 * popupView and videoPath must already be set when this runs.
	 */
	private void initViews() {

		facebookButton = popupView.findViewById(R.id.llFacebook);
		facebookButton.setOnClickListener(this);

		whatsappButton = popupView.findViewById(R.id.llWhatsapp);
		whatsappButton.setOnClickListener(this);

		hikeButton = popupView.findViewById(R.id.llHike);
		hikeButton.setOnClickListener(this);

		instagramButton = popupView.findViewById(R.id.llInstagram);
		instagramButton.setOnClickListener(this);

		moreButton = popupView.findViewById(R.id.llMore);
		moreButton.setOnClickListener(this);

		closeButton = popupView.findViewById(R.id.llClose);
		closeButton.setOnClickListener(this);

		pathText = findViewById(R.id.ic_path);
		pathText.setText(videoPath);

		videoView = findViewById(R.id.vvCreatedVideo);
		videoView.setVideoURI(Uri.parse(videoPath));

		// The controller is anchored to the video view so its play and seek bar appear over it;
		// playback starts at once without user action.
		MediaController mc = new MediaController(this);
		mc.setAnchorView(videoView);
		mc.setMediaPlayer(videoView);
		videoView.setMediaController(mc);
		videoView.start();

		albumButton = findViewById(R.id.album_btn);
		albumButton.setOnClickListener(this);

	}

	/**
	 * onAdClosed requests a new ad so one can be ready for the next show; showInterstitialIfReady
	 * shows an ad only once one has loaded.
	 */
	private InterstitialAd createInterstitialAd() {

		InterstitialAd interstitialAd = new InterstitialAd(this);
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
	 * Needs interstitialAd to be assigned first, which onCreate does before the first request.
	 */
	private void requestAd() {
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	private void showInterstitialIfReady() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	@Override
	public void onClick(View v) {

		// Facebook app package name is : com.facebook.katana
		// WhatsApp app package name is : com.whatsapp
		// HIKE app package name is : com.bsb.hike
		// Instagram app package name is : com.instagram.android

		Intent intent = new Intent(Intent.ACTION_SEND);
		// One intent serves every per-app case, where only the target package differs; the album
		// and close cases ignore it.
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_TEXT, AppConfig.appName + " Created By : " + AppConfig.createdBy);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));

		switch (v.getId()) {
		case R.id.album_btn:
			// NEW_TASK with CLEAR_TASK drops the existing back stack so the creations screen
			// becomes the root and Back from it does not return here; this activity also finishes.
			startActivity(new Intent(this, MyCreationActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			showInterstitialIfReady();
			finish();
			break;

		case R.id.llFacebook:
			try {
				// With a package set, startActivity throws when that app is not installed; the
				// catch turns that into a toast instead of a crash.
				intent.setPackage("com.facebook.katana");
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(ShareActivity.this, "Facebook doesn't installed", Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.llWhatsapp:
			try {
				intent.setPackage("com.whatsapp");
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(ShareActivity.this, "WhatsApp doesn't installed", Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.llHike:
			try {
				intent.setPackage("com.bsb.hike");
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(ShareActivity.this, "Hike doesn't installed", Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.llInstagram:
			try {
				intent.setPackage("com.instagram.android");
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(ShareActivity.this, "Instagram doesn't installed", Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.llMore:
			// Builds its own intent with no package, so the system chooser lists every app that
			// accepts a video.
			Intent moreIntent = new Intent(Intent.ACTION_SEND);
			moreIntent.setType("video/*");
			moreIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.appName + " Create By : " + AppConfig.createdBy);
			moreIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
			startActivity(Intent.createChooser(moreIntent, "Share Video using"));
			break;

		case R.id.llClose:
			if (popupMenu.isShowing()) {
				// hide
				popupMenu.dismiss();
				// Removing the listener matches onTouch, so the container stops intercepting
				// touches once the popup is gone.
				container.setOnTouchListener(null);

			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		interstitialAd = createInterstitialAd();
		requestAd();

		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(R.layout.popup, null);
		popupMenu = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		container = findViewById(R.id.llContainer);
		container.setOnTouchListener(this);

		ImageView popup = findViewById(R.id.ivPopupMenu);
		popup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing first means a second tap re-anchors the popup rather than opening
				// another; it drops 50 px right of and 30 px up from the icon.
				if (popupMenu.isShowing()) {
					// hide
					popupMenu.dismiss();
				}
				// show
				popupMenu.showAsDropDown(v, 50, -30);
				// Set again on every open because closing the popup removes it.
				container.setOnTouchListener(ShareActivity.this);

			}
		});

		// Read before initViews, which displays and plays this path.
		videoPath = getIntent().getStringExtra("strSavedVideo");

		initViews();

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
		albumButton.startAnimation(animation);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.popup, menu);
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Consumes the touch only when it closes the popup; returning false otherwise lets the
		// container handle the touch as usual.
		if (popupMenu.isShowing()) {
			// hide
			popupMenu.dismiss();
			container.setOnTouchListener(null);
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// An open popup would leak its window once the activity is gone.
		popupMenu.dismiss();
		super.onDestroy();
	}

}
