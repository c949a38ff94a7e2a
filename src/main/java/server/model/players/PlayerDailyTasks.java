package server.model.players;

import java.time.LocalDate;

import server.model.content.dailytasks.DailyTasksData;
import server.util.Misc;

/**
 * Class for managing the daily tasks.
 */
public class PlayerDailyTasks {

	/**
	 * Player instance.
	 */
	private Player p;

	/**
	 * The local date of the last task set.
	 */
	private LocalDate lastTaskDate;

	/**
	 * The current task IDs, their progress, and whether each has been completed.
	 */
	public int easyTaskId;
	public int hardTaskId;

	public float easyTaskProgress;
	public float hardTaskProgress;

	public boolean easyTaskComplete = false;
	public boolean hardTaskComplete = false;

	/**
	 * Create a new player daily tasks module.
	 * 
	 * @param p
	 *            the player who we are tracking the tasks for.
	 */
	public PlayerDailyTasks(Player p) {
		this.p = p;
	}

	/**
	 * Refresh the tasks for the player at hand, only if the date has changed since the last task date.
	 * 
	 * @return true if we change the daily tasks.
	 */
	public boolean refreshTasks() {
		// If our last task date is null, the player is a new player. Assign the current date.
		if (lastTaskDate == null) {
			lastTaskDate = LocalDate.now();
			setNewTasks();
			return true;
		}

		// Grab the current date.
		LocalDate today = LocalDate.now();

		// If the last task date differs from today then we need to reset the tasks and assign the last
		// task date to the today date.
		if (!lastTaskDate.equals(today)) {
			// LocalDate.now() uses the server's default time zone, so the reset happens at the
			// server's local midnight.
			p.getPP().sendMessage("Your daily tasks have been reset.");
			lastTaskDate = today;
			setNewTasks();
			return true;
		}
		return false;
	}

	/**
	 * Set the new tasks to the player instance.
	 */
	public void setNewTasks() {
		// The ids index the description arrays, and progress restarts at 0, not yet complete.
		easyTaskId = Misc.random(DailyTasksData.EASY_TASK_DESCRIPTION.length);
		hardTaskId = Misc.random(DailyTasksData.HARD_TASK_DESCRIPTION.length);
		easyTaskProgress = 0f;
		hardTaskProgress = 0f;
		easyTaskComplete = false;
		hardTaskComplete = false;
	}

	/**
	 * Advances the progress of unfinished tasks and rewards any that are completed.
	 */
	public void processTasks() {
		// First we want to determine whether we have easy task completed or not.
		if (!easyTaskComplete) {
			// Each call adds one step. Completion is checked after the steps, so a task can finish
			// in the same call.
			processEasyTasks();
		}

		if (!hardTaskComplete) {
			processHardTasks();
		}

		// Lastly we want to check to see if we've completed any tasks.
		if (!easyTaskComplete && easyTaskProgress >= 100.0f) {
			easyTaskComplete = true;
			p.getPP().sendMessage("You have completed your easy task.");
			p.getPP().sendMessage("1 chest key has been added to your bank vault.");

			// Item 152 is the chest key. depositItem moves one unit from the inventory per call, so
			// each key is put in the inventory first, and the hard reward does this three times.
			p.getInventory().addItem(152);
			p.getBankVault().depositItem(152);
		}

		if (!hardTaskComplete && hardTaskProgress >= 100f) {
			hardTaskComplete = true;

			p.getPP().sendMessage("You have completed your hard task.");
			p.getPP().sendMessage("3 chest keys have been added to your bank vault.");
			p.getInventory().addItem(152);
			p.getBankVault().depositItem(152);
			p.getInventory().addItem(152);
			p.getBankVault().depositItem(152);
			p.getInventory().addItem(152);
			p.getBankVault().depositItem(152);
		}
	}

	/**
	 * Process the easy tasks, all are incremented based on how many times they pass through the cycle.
	 */
	private void processEasyTasks() {
		// Calls needed to reach 100: task 0 needs ten, 1 about fifteen, 2 and 3 twenty, and 5
		// five, while 4 completes at once. Unlisted ids leave progress unchanged.
		switch (easyTaskId) {
		case 0:
			easyTaskProgress += 10f;
			break;

		case 1:
			easyTaskProgress += 20f / 3f;
			break;

		case 2:
			easyTaskProgress += 5.f;
			break;

		case 3:
			easyTaskProgress += 5f;
			break;

		// Instant completion.
		case 4:
			easyTaskProgress = 100f;
			break;

		case 5:
			easyTaskProgress += 20f;
			break;

		}
	}

	/**
	 * Process the hard tasks, incremented based on how many times they pass through the cycle.
	 */
	public void processHardTasks() {
		// Calls needed to reach 100: task 0 needs twenty, 2 about 150, and 4 five, while 1 and 3
		// complete at once.
		switch (hardTaskId) {
		case 0:
			hardTaskProgress += 5f;
			break;

		// Instant completion.
		case 1:
			hardTaskProgress = 100.0f;
			break;

		case 2:
			hardTaskProgress += 100.0f / 150.0f;
			break;

		// Instant completion.
		case 3:
			hardTaskProgress = 100.0f;
			break;

		case 4:
			hardTaskProgress += 20f;
			break;

		}
	}
}
