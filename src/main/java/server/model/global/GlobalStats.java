package server.model.global;

import server.database.DatabaseManager;

/**
 * This class holds the global stats for the game and periodically calls the
 * query to update them in the database.
 */
public class GlobalStats {

    private static long lastUpdate = System.currentTimeMillis();
    public static int diviRewarded = 0;
    public static int monstersKilled = 0;
    public static int fountainOfFortuneDonations = 0;

    public static void update() {
        long now = System.currentTimeMillis();
        // Pushes at most once per 60000 ms, and only when update() is called.
        if (now - lastUpdate > 1000 * 60) {
            DatabaseManager.getInstance().updateGlobalStats();
            lastUpdate = now;
            // Counters reset after each push, so each push covers one interval.
            // fountainOfFortuneDonations is not reset here.
            diviRewarded = 0;
            monstersKilled = 0;
        }
    }

    /**
     * Pushes at once and leaves lastUpdate unchanged, so the timed push keeps its schedule.
     */
    public static void forceUpdate() {
        DatabaseManager.getInstance().updateGlobalStats();
        diviRewarded = 0;
        monstersKilled = 0;
    }

}
