package appinfo;

/**
 * The build's constants, as the Android build would generate them; ACRA reads them into each report.
 */
public final class BuildConfig {
	public static final String APPLICATION_ID = "com.signage.lab";
	public static final String VERSION_NAME = "1.0";
	public static final int VERSION_CODE = 1;
}
