package events;

public class SwitchMediaEvent {
}
