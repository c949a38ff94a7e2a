/*
 * Mines a rock with the pickaxe in hand. The rock id must be a valid ore index and within the
 * pickaxe's tier. Each swing raises a mining effort counter. Once a random roll plus that effort
 * passes 50, the player gets the ore, the effort resets to 0, and the mining count and task
 * progress are updated.
 */
package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;
import server.util.Misc;

public class MineRock implements PacketHandler {

    public static final int[] ORE_ITEM_IDS = {160,161,162,163,164,165
    ,166,167};

    @Override
    public void processPacket(Player player, Packet packet) {

        int rockId = packet.getInt();
        System.out.println("Rock id: " + rockId);

        int weaponId = player.getEquipment().getPlayerWeapon();



        // The pickaxe tier is the weapon id minus 153. Weapon 155 is tier 2 and can mine rocks 0
        // to 2.
        if(rockId < 0 || rockId >= ORE_ITEM_IDS.length || (weaponId - 153) < rockId) {
            player.getPP().sendMessage("You need a better pickaxe to mine this rock.");
            return;
        }
        player.getPA().miningEffort++;

        // With an effort of 30, a roll above 20 succeeds, so later swings succeed more easily.
        if(Misc.random(50) + player.getPA().miningEffort > 50) {
            player.getPA().miningEffort = 0;
            // Ore ids are counted from the first entry, so ORE_ITEM_IDS must stay in consecutive
            // order.
            player.getInventory().addItemReverse(ORE_ITEM_IDS[0] + rockId);
            player.getPP().sendMessage("You get some ore.");
            player.getPP().sendSound("PickUp_Item");
            player.getPGD().rocksMined++;
            player.getTasks().processTasks();
        }

    }
}
