/*
 * Runs one shared open-world game session that players join on request. `init` must be called
 * before `addPlayer`, because it creates the session that `addPlayer` uses. `addPlayer` looks up
 * the player, asks the session to admit them, then tags the player with the session id and moves
 * them to a spawn area.
 */
package server.model.content.gamemode.impl;

import server.model.GameObject;
import server.model.content.gamemode.GameInstance;
import server.model.content.gamemode.GameInstanceManager;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.util.Misc;

public class OpenWorldGame implements GameObject {
    
    public static OpenWorldGame getInstance() {
        return instance;
    }
    /**
     * Created eagerly when the class loads, so `getInstance` never returns null, though
     * `gameInstance` stays null until `init` runs.
     */
    private static OpenWorldGame instance = new OpenWorldGame();
    
    private GameInstance gameInstance;
    
    @Override
    public void init() {
        gameInstance = GameInstanceManager.createInstance(GameInstanceManager.GAME_MODE_OPENWORLD, 20);
        // Marks the instance static on the `GameInstance`, a flag that code outside this class
        // reads.
        gameInstance.isStatic = true;
    }

    @Override
    public void update() {

    }

    @Override
    public void destruct() {

    }
    
    /**
     * Unknown ids are ignored without a message; only a refused admission tells the player
     * anything.
     */
    public void addPlayer(int playerId) {
        Player p = PlayerManager.getInstance().getPlayerWithId(playerId);
        if(p != null) {
            if(gameInstance.addPlayer(playerId)) {
                // The player's `gameInstanceId` is set only after admission succeeds, so a
                // rejected player keeps their previous instance.
                p.gameInstanceId = gameInstance.instanceId;
                p.appearenceUpdateRequired = true;
                // Spawns at 488 and 744 plus a separate `Misc.random(20)` offset on each axis,
                // which spreads arrivals over an area instead of stacking them on one tile.
                p.getPA().teleport(488 + Misc.random(20),744 + Misc.random(20));
            } else {
                p.getPP().sendMessage("The game is currently full.");
            }
        }
    }
    
}
