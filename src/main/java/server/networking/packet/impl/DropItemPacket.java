/*
 * Drops an inventory item as a ground item at the player's position.
 */
package server.networking.packet.impl;

import server.model.items.GroundItemManager;
import server.model.items.Item;
import server.model.items.ItemDef;
import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

public class DropItemPacket implements PacketHandler {
    @Override
    public void processPacket(Player player, Packet packet) {
        int itemId = packet.getInt();
        int slot = packet.getInt();

        if(!player.getInventory().playerHasItem(itemId, slot)) {
            return;
        }

        Item i = player.getInventory().inventoryItems[slot];

        // The stack in the slot must still hold the claimed id.
        if(i.id != itemId) {
            return;
        }

        // Only items that can be traded can be dropped.
        if(!ItemDef.getInstance().isTradable(i.id)) {
            player.getPP().sendMessage("You cannot drop this item.");
            return;
        }

        // The whole stack is placed at the player's x and z, cut down to int, and tagged with the
        // player's uuid and instance.
        GroundItemManager.getInstance().addGroundItem(i.id,(int) player.x, (int) player.z, i.amount, player.uuid,
                player.gameInstanceId);


        // The slot is emptied only after the ground item exists.
        player.getInventory().removeItem(slot);

    }
}
