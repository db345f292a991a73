package events;

public class MemoryCriticalEvent {
}
