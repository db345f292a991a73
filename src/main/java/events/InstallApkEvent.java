/*
 * Carries an APK location and its version code; they are null and 0 until set.
 */
package events;

public class InstallApkEvent {
	public String apkLocation;
	public int apkVersionCode;
}
