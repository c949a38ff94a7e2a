package server.event;

/**
 * Work that runs every few ticks until its container is stopped.
 */
public abstract class Event {

	public abstract void process(EventContainer container);

	public abstract void stop(EventContainer container);
}
