/*
 * Handles a client's shot: it reads the shot origin, direction and a list of hit records, damages
 * the NPCs named in those records, and records hits and misses in the player's game data. A
 * rocket-launcher weapon schedules a RocketLauncherExplosion at each impact point instead of
 * dealing direct damage. After the loop, if the weapon could fire, the projectile is sent to the
 * other players and the fire sound is played in the shooter's instance. Whether the weapon may
 * fire is checked before processShot runs for it.
 */
package server.networking.packet.impl;

import server.event.EventManager;
import server.model.items.ItemDef;
import server.model.npc.NPC;
import server.model.players.Player;
import server.model.players.PlayerGameData;
import server.model.players.PlayerManager;
import server.model.players.event.RocketLauncherExplosion;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;
import server.util.MathUtil;
import server.util.Vector3;

public class ShootPacket implements PacketHandler {
	@Override
	public void processPacket(Player player, Packet packet) {
		
		// When false, every hit record is still read but none is applied, and the closing
		// broadcasts are skipped.
		boolean canShoot = true;
		//Bullseye
		boolean bullseye = false;
		
		if(!player.getPA().canShoot(player.getEquipment().getPlayerWeapon()))
			canShoot = false;
		
		//Process the shot for the current weapon
		player.getPA().processShot(player.getEquipment().getPlayerWeapon());
		
		Vector3<Float> origin = new Vector3<Float>();
		Vector3<Float> direction = new Vector3<Float>();
		origin.x = packet.getFloat();
		origin.y = packet.getFloat();
		origin.z = packet.getFloat();
		direction.x = packet.getFloat();
		direction.y = packet.getFloat();
		direction.z = packet.getFloat();
		// Each record has a fixed layout: an int flag, three floats, a length-prefixed string, an
		// entity id and a shield value. Every field is read even when the shot is ignored, so that
		// the next record starts in the right place.
		final int shotCount = packet.get();
		for(int i = 0; i < shotCount; i++){
			int hitFlag = packet.getInt();
			float x = packet.getFloat();
			float y = packet.getFloat();
			float z = packet.getFloat();
			byte sz = packet.get();
			// The string is read only to move past it; its value is not used.
			packet.getString(sz);
			int entityHitId = packet.getInt();
			int hitShield = packet.getInt();
			if(!canShoot)
				continue;
			PlayerGameData data = player.getPGD();
			player.getFanfair().checkShot(hitFlag);
			
			if(ItemDef.getInstance().isRocketLauncher(player.getEquipment().getPlayerWeapon())){
				
				// The impact distance is truncated to whole units, and the delay is a tenth of it
				// in integer division. An impact 35 units away gives a delay of 3, and anything
				// under 10 units gives 0.
				int impactDistance = (int) MathUtil.distance3D(player.x, player.y, player.z, x, y, z);	
				EventManager.getInstance().addEvent(player, new RocketLauncherExplosion(player, x, y, z), impactDistance/10);
				
			}else if(hitFlag >= 1) {
				for(NPC n : player.getGameInstance().npcManager.npcs){
					if(n != null && n.id == entityHitId) {
						// A flag of 200 plays the bullseye sound at most once per packet, however
						// many records carry it.
						if(hitFlag == 200 && bullseye == false) {
							bullseye = true;
							player.getPP().sendSound("bullseye1");
						}
						if(player.gameInstanceId != -1) {
						
							// The server's own positions, and no more than a bullseye's double damage.
							double distance = MathUtil.distance(player.x, player.z, n.x, n.z);
							int maxDamage = ItemDef.getInstance().getMaxDamage(player.getEquipment().getPlayerWeapon());
							int effectiveRange = ItemDef.getInstance().getEffectiveRange(player.getEquipment().getPlayerWeapon());
							// With an effectiveRange of 50 and the target at distance 0,
							// calcDamage returns log10(10) = 1, so the hit is worth maxDamage. At
							// distance 40 it returns log10(2), about 0.3.
							float damage = maxDamage * MathUtil.calcDamage(effectiveRange, (int) distance, maxDamage);
							// The flag scales the damage as a percentage capped at 200: a flag of
							// 100 keeps the damage, 150 gives 1.5 times and 300 gives 2 times.
							damage *= Math.min(hitFlag, 200)/100f;
							
		
							int damageToDeal = player.getPA().ApplyDamageMultiplier((int)damage);
							// The damage is capped at the NPC's remaining hit points before one is
							// added.
							int calculatedDamage = Math.min(n.hitPoints, damageToDeal) + 1;
							
							if(calculatedDamage > 0){
								int currentWeapon = player.getEquipment().getPlayerWeapon();
		
								n.applyDamage(player, calculatedDamage);
								player.hitFlag = hitFlag;
								player.damage += calculatedDamage;
								// A flag of exactly 100 scores 20; every other hit scores 10.
								player.score += hitFlag == 100 ? 20 : 10;
								player.overallScore += hitFlag == 100 ? 20 : 10;
								
								// Angle in degrees from the impact point toward the shooter, used
								// to orient the blood splat.
								float yRot = (float) MathUtil.turnToFace(x, z, player.x, player.z);
								// The splat and the per-weapon damage record use the damage before
								// the multiplier and the hit-point cap.
								PlayerManager.getInstance().broadcastBloodSplatEffectInstanced(yRot, 
										entityHitId, 
										n.npcType, 
										(int)damage, 
										player.uuid, 
										hitShield, 
										player.gameInstanceId);
								
								// Per-hit statistics are recorded only while the player belongs to
								// a game instance.
								if(player.getGameInstance() != null) {
									data.recordEnemyDamage(n.npcType, calculatedDamage);
									data.recordBodyPartHit(hitFlag);
									data.recordHitsOnTarget(n.npcType);
									data.recordDamageDonePerWeapon(currentWeapon, (int)damage);
									data.recordHeadshotsPerWeapon(currentWeapon, hitFlag);
									data.recordAmountOfHeadshotsInARow();
									data.recordHeadshot(hitFlag);
									data.recordBullseye(hitFlag);
									data.recordAllHits();
									data.recordHitsPerWeapon(currentWeapon);
								}
								
							}
						}
					}		
				}
			} else {
				// Records with a flag below 1 count as misses.
				if(player.getGameInstance() != null) {
					data.recordAllMisses();
					data.recordMissesPerWeapon(player.getEquipment().getPlayerWeapon());
				} 	
			}
		}
		
		if(canShoot == false)
			return;
		
		int weapon = player.getEquipment().getPlayerWeapon();
		
		String projectile = ItemDef.getInstance().getProjectile(weapon);
		//Broadcast fire to all other players
		for(int i = 0; i < PlayerManager.getInstance().players.length; i++) {
			if(PlayerManager.getInstance().players[i] != null) {
				// Players in every instance receive the projectile, except the shooter.
				if(PlayerManager.getInstance().players[i].uuid != player.uuid) {
					PlayerManager.getInstance().players[i].getPP().sendProjectileFire(player.uuid, direction.x, direction.y, direction.z, projectile);
				}
			}
		}
		
		String sound = ItemDef.getInstance().getFireSound(player.getEquipment().getPlayerWeapon());
		
		// Unlike the projectile, the sound is scoped to the shooter's game instance.
		PlayerManager.getInstance().broadcastSound3D(sound, 
				player.x, player.y, player.z, player.uuid, player.gameInstanceId);
	}

}
