package events;

public class StatusRequestEvent {
}
