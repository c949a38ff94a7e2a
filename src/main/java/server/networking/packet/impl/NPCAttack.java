/*
 * When the client reports that an NPC has hit the player, flashes the screen, plays a hit sound
 * and deals a fixed 250 damage.
 */
package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

public class NPCAttack implements PacketHandler {
    @Override
    public void processPacket(Player player, Packet packet) {
        int npcIndex = packet.getInt();
        player.getPP().sendInterface("ScreenFlash", 1);
        player.getPP().sendSound("player_hit");
        player.getPA().dealDamage(250);
    }
}
