/*
 * Holds an old and a new storage location string, both mutable and unset at first.
 */
package events;

public class StoragePathChangedEvent {
	public String oldLocation;
	public String newLocation;
}
