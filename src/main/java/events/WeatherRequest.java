package events;

/**
 * Asks for an XMDS service run.
 */
public class WeatherRequest {
}
