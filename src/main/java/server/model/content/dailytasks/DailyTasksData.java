package server.model.content.dailytasks;

/**
 * The descriptions of the daily tasks, indexed by task id. Each ore mined and each exchange
 * purchase is one step of both tasks.
 */
public class DailyTasksData {

	public static final String[] EASY_TASK_DESCRIPTION = { "Mine ore or buy on the exchange 10 times",
			"Mine ore or buy on the exchange 15 times", "Mine ore or buy on the exchange 20 times",
			"Mine ore or buy on the exchange 20 times", "Mine ore or buy on the exchange once",
			"Mine ore or buy on the exchange 5 times" };

	public static final String[] HARD_TASK_DESCRIPTION = { "Mine ore or buy on the exchange 20 times",
			"Mine ore or buy on the exchange once", "Mine ore or buy on the exchange 150 times",
			"Mine ore or buy on the exchange once", "Mine ore or buy on the exchange 5 times" };
}
