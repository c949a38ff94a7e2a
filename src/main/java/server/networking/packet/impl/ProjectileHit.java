package server.networking.packet.impl;

import server.model.npc.NPC;
import server.model.npc.impl.SteamMech;
import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * The client's word that the projectile of an NPC (by its id) hit the player.
 */
public class ProjectileHit implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
		int npcId = packet.getInt();
		if (player.getGameInstance() == null) {
			return;
		}
		for (NPC n : player.getGameInstance().npcManager.npcs) {
			if (n instanceof SteamMech && n.id == npcId) {
				player.getPP().sendInterface("ScreenFlash", 1);
				player.getPP().sendSound("player_hit");
				player.getPA().dealDamage(SteamMech.PROJECTILE_DAMAGE);
			}
		}
	}
}
