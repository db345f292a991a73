/*
 * Marker interface that the hosting activity must implement for the password dialog.
 */
package app.scheduling;

public interface ScreenCallback {
}
