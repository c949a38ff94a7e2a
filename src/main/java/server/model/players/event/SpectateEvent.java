/*
 * Times a pause for the owning player. At tick 50 a player in a multi-player instance starts
 * watching someone the instance picks, and at tick 90 the event stops. On stop, a vanished
 * instance sends the player to the lobby. An instance whose getMaxDeathsAllowed() is -1 pays out
 * the DIVI hundredths collected there, clears the per-instance counters and sends the player to
 * the lobby, and any other instance respawns the player.
 */
package server.model.players.event;

import server.event.Event;
import server.event.EventContainer;
import server.model.content.gamemode.GameInstanceManager;
import server.model.items.TokenType;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.util.Vector2;

public class SpectateEvent extends Event {

  public SpectateEvent(Player p) {
    this.p = p;
  }

  @Override
  public void process(EventContainer container) {
    // This p is the container's owner and hides the field, while stop uses the player passed to
    // the constructor.
    Player p = (Player)container.getOwner();
    ticks++;
    if(ticks == 50) {
      if(p.getGameInstance() != null) {
        if(p.getGameInstance().maxPlayers > 1) {
          int playerToSpectate = p.getGameInstance().findPlayerToSpectate(p);
          // A result of -1 leaves the player not spectating anyone.
          if(playerToSpectate != -1){
            p.getPP().sendSpectate(playerToSpectate);
            p.getPP().sendFrame("Spectating_Name", PlayerManager.getInstance().getPlayerWithId(playerToSpectate).name);
          }
        }
      }
    }
    if(ticks == 90) {
      container.stop();
    }
  }

  @Override
  public void stop(EventContainer container) {
    if (GameInstanceManager.getInstance(p.gameInstanceId) == null){
      p.getCommands().handleCommand("/lobby");
    } else if (GameInstanceManager.getInstance(p.gameInstanceId).getMaxDeathsAllowed() == -1){
      // fractionalDiviCollectedThisInstance is in hundredths, which processMicroReward converts
      // before sending.
      p.getWallet().processMicroReward(TokenType.DIVI, p.fractionalDiviCollectedThisInstance);
      p.fractionalDiviCollectedThisInstance = 0;
      p.fractionalDogeCollectedThisInstance = 0;
      p.fractionalDiviDroppedThisInstance = 0;
      p.getCommands().handleCommand("/lobby");
    } else {
      Vector2<Integer> pos = p.getPA().findRespawnLocation();
      p.getPA().giveLife(pos.x, pos.y);
    }
  }

  private Player p;
  int ticks = 0;
}
