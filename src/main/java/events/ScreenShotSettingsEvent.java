/*
 * Carries nothing beyond its type, which is the whole of its signal.
 */
package events;

public class ScreenShotSettingsEvent {
}
