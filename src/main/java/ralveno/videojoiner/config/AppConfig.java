package ralveno.videojoiner.config;

public class AppConfig {

	public static final String appName = "Video Joiner";
	public static final String createdBy = "Ralveno";
	/** The policy ships in the app's assets. */
	public static final String privacyPolicyUrl = "file:///android_asset/privacy_policy.html";
}
