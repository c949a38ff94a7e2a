package server.event;

/**
 * Holds one event, its owner and its interval in ticks.
 */
public class EventContainer {

	private final Object owner;
	private final Event event;
	private final int ticks;
	private int elapsed;
	private boolean running = true;

	EventContainer(Object owner, Event event, int ticks) {
		this.owner = owner;
		this.event = event;
		this.ticks = Math.max(ticks, 1);
	}

	public Object getOwner() {
		return owner;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Stops the event; its stop runs once.
	 */
	public void stop() {
		if (running) {
			running = false;
			event.stop(this);
		}
	}

	void tick() {
		if (running && ++elapsed >= ticks) {
			elapsed = 0;
			event.process(this);
		}
	}
}
