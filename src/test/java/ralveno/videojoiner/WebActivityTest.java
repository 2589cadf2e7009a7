/*
 * Checks the privacy-policy screen: the WebView loads AppConfig.privacyPolicyUrl with JavaScript
 * enabled, and the asset behind that URL contains the policy title. The test also expects the
 * WebViewClient to let web links load in place, hand other schemes to the system as ACTION_VIEW,
 * show load errors as toasts, and finish the screen on back.
 */
package ralveno.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import ralveno.videojoiner.Activity.WebActivity;
import ralveno.videojoiner.config.AppConfig;

/** The privacy policy page shipped in the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void showsThePolicyAndSendsOtherLinksToTheSystem() throws Exception {
		WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.wvPrivacyPolicy);
		assertEquals(AppConfig.privacyPolicyUrl, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		String asset = AppConfig.privacyPolicyUrl.replace("file:///android_asset/", "");
		try (InputStream page = activity.getAssets().open(asset)) {
			assertTrue(new String(page.readAllBytes()).contains("Privacy Policy"));
		}

		WebViewClient client = shadowOf(web).getWebViewClient();
		// false means the WebView loads the https link itself; true means the client handled the
		// link.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/"));
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:privacy@videojoiner.example"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals(Uri.parse("mailto:privacy@videojoiner.example"), mail.getData());
		// With no app for the scheme the link is dropped, and the page stays.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:privacy@videojoiner.example"));

		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://example.org/");
		assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
