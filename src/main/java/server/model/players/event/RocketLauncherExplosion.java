/*
 * Resolves a rocket impact at a fixed point on the event's first run: process stops at once and
 * stop does all the work. It plays the explosion effect and sound for the shooter's instance.
 * Then, only inside an instance, it damages each NPC within the weapon's explosion radius and
 * shakes the camera of nearby players.
 */
package server.model.players.event;

import server.event.Event;
import server.event.EventContainer;
import server.model.items.ItemDef;
import server.model.npc.NPC;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.util.MathUtil;

public class RocketLauncherExplosion extends Event {

  public RocketLauncherExplosion(Player p, float x, float y, float z) {
    this.p = p;
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override
  public void process(EventContainer container) {
    container.stop();
  }

  @Override
  public void stop(EventContainer container) {
    PlayerManager.getInstance().broadcastGfxInstanced("rocket_explosion", x,y,z,-1, p.gameInstanceId);
    PlayerManager.getInstance().broadcastSound3D("rocket_explosion", x,y,z, p.gameInstanceId);
    if(p.gameInstanceId == -1){ return; }
    for(NPC n : p.getGameInstance().npcManager.npcs){
      if(n != null){
        // Distance is measured on the x-z plane, so height does not matter.
        double aoeDistance = MathUtil.distance(n.x, n.z, x,z);
        float maxExplosionRadius = ItemDef.getInstance().getExplosionRadius(p.getEquipment().getPlayerWeapon());
        if(aoeDistance <= maxExplosionRadius) {
          int damageToDeal = p.getPA().ApplyDamageMultiplier(1000);
          // Damage is capped at the NPC's remaining hit points. With 400 left and 1200 after the
          // multiplier, only 400 is dealt and added to the player's damage total, and each NPC hit
          // adds 5 score.
          int calculatedDamage = Math.min(n.hitPoints, damageToDeal);
          n.applyDamage(p, calculatedDamage);
          p.damage += calculatedDamage;
          p.score += 5;
        }
      }
    }
    // Each online player of the shooter's instance feels it: strong within 12, weaker from 12 to 24.
    for(Player other : PlayerManager.getInstance().players){
      if (other != null && other.gameInstanceId == p.gameInstanceId) {
        double playerDistance = MathUtil.distance(other.x, other.z, x,z);
        if(playerDistance <= 12) {
          other.getPP().sendCameraShake(10, 5, .2f, 1);
        } else if(playerDistance > 12 && playerDistance <= 24){
          other.getPP().sendCameraShake(5, 2.5f, .2f, 1);
        }
      }
    }
  }
  float x, y, z;
  private Player p;

}
