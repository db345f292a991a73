/*
 * Subclasses WeatherRequest without adding any fields of its own.
 */
package events;

public class CollectNowEvent extends WeatherRequest {
}
