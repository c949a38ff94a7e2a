/*
 * Handles the detonation of a thrown explosive at a point the client sends. It consumes one
 * grenade counted by ThrowItemPacket and broadcasts the explosion effect and sound. It then
 * damages NPCs in the thrower's instance within 6 units, and shakes the camera of players in that
 * instance within 12 units.
 */
package server.networking.packet.impl;

import server.model.npc.NPC;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;
import server.util.MathUtil;

public class ThrowableExplosionPacket implements PacketHandler {
	@Override
	public void processPacket(Player player, Packet packet) {
		float x = packet.getFloat();
		float y = packet.getFloat();
		float z = packet.getFloat();
		
		// One explosion for each grenade thrown.
		if(player.getPA().grenadesInFlight == 0)
			return;
		player.getPA().grenadesInFlight--;
		
		//Play an effect
		PlayerManager.getInstance().broadcastGfxInstanced("rocket_explosion", x, y, z, -1, player.gameInstanceId);
		PlayerManager.getInstance().broadcastSound3D("rocket_explosion", x, y, z, player.gameInstanceId);
		
		// The effects play outside an instance too, but damage and camera shake need one.
		if(player.gameInstanceId == -1)
			return;
		
		for(NPC n : player.getGameInstance().npcManager.npcs){
			if(n != null) {
				
				// Distance is measured on x and z only, so height is ignored.
				double aoeDistance = MathUtil.distance(n.x, n.z, x, z);
				if(aoeDistance <= 6.0) {
					// Each NPC in range takes 400 passed through the multiplier and capped at its
					// hit points. It adds 10 score however much damage was dealt.
					int damageToDeal = player.getPA().ApplyDamageMultiplier(400);
					int calculatedDamage = CalculateDamageToKill(n, damageToDeal);
					n.applyDamage(player, calculatedDamage);
					player.damage += calculatedDamage;
					player.score += 10;
				}
			}
		}
		
		//Send clientside effect to players of this instance within 12 units
		for(Player p : PlayerManager.getInstance().players) {
			if(p != null && p.gameInstanceId == player.gameInstanceId) {
				double playerDistance = MathUtil.distance(p.x, p.z, x, z);
				if(playerDistance <= 12) {
					p.getPP().sendCameraShake(7.0f, 5.0f, 0.5f, 1.5f);
				}
			}
		}
	}
	
	/**
	 * Caps the damage at the NPC's hit points and truncates it to an int.
	 */
	private int CalculateDamageToKill(NPC n, float damage) {
		return (int) Math.min(n.hitPoints, damage);
	}
}
