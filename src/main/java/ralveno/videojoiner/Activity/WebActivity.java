/*
 * Shows the privacy policy page from AppConfig in a WebView with JavaScript on, keeping http and
 * https links inside the view and handing other schemes to the system. Load errors appear as a
 * toast with the error description.
 */
package ralveno.videojoiner.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ralveno.videojoiner.R;
import ralveno.videojoiner.config.AppConfig;

public class WebActivity extends AppCompatActivity {

	private WebView webView;

	/**
	 * Back closes the screen rather than stepping back through the page history.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		webView = findViewById(R.id.wvPrivacyPolicy);
		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(WebActivity.this, description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links that are not http(s), such as mailto:, go to the system as ACTION_VIEW, and
				// are dropped when no app takes them. Returning true keeps the WebView from loading them.
				if (!url.startsWith("http:") && !url.startsWith("https:")) {

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
				// Returning false lets the WebView load http and https links itself.
				return false;
			}
		});

		webView.loadUrl(AppConfig.privacyPolicyUrl);
	}

}
