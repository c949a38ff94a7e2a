package server.event;

import java.util.ArrayList;
import java.util.List;

import server.Server;

/**
 * Runs every event once per server tick, on the tick thread.
 */
public class EventManager {

	private static final EventManager instance = new EventManager();

	public static EventManager getInstance() {
		return instance;
	}

	private final List<EventContainer> events = new ArrayList<>();

	/**
	 * event.process runs every ticks server ticks until its container is stopped.
	 */
	public synchronized void addEvent(Object owner, Event event, int ticks) {
		events.add(new EventContainer(owner, event, ticks));
	}

	public synchronized void stopEvents(Object owner) {
		for (EventContainer c : new ArrayList<>(events)) {
			if (c.getOwner() == owner) {
				c.stop();
			}
		}
	}

	public synchronized void update() {
		// Events added while this tick runs wait for the next tick.
		for (EventContainer c : new ArrayList<>(events)) {
			try {
				c.tick();
			} catch (Exception e) {
				Server.logger.warning("Event of " + c.getOwner() + " failed: " + e);
				e.printStackTrace();
			}
		}
		events.removeIf(c -> !c.isRunning());
	}
}
