package events;

public class CollectNowEvent {
}
