package server.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Background threads for slow work such as web requests.
 */
public class Scheduler {

	private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(4, r -> {
		Thread t = new Thread(r, "scheduler");
		t.setDaemon(true);
		return t;
	});

	public static ScheduledExecutorService getScheduler() {
		return SCHEDULER;
	}
}
