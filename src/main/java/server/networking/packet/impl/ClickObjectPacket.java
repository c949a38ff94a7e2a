/*
 * Handles a click on a world object. It reads the object's name and the click coordinates, tells
 * the quest manager of every click, and then acts on the name in lower case. Depending on the
 * name, it opens the forge, exchange, vault or pre-game screens, hands out a ray gun, sells ammo
 * for score, or opens the prize chest.
 */
package server.networking.packet.impl;

import server.model.content.minigames.PrizeChest;
import server.model.content.quests.QuestManager;
import server.model.content.trading.ListingManager;
import server.model.players.Player;
import server.model.players.PlayerAssistant;
import server.model.players.PlayerPackets;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;
import server.util.MathUtil;

public class ClickObjectPacket implements PacketHandler {
    @Override
    public void processPacket(Player player, Packet packet) {

        // The name length is a single signed byte.
        byte nameSize = packet.get();
        String objectName = packet.getString(nameSize);

        int x = packet.getInt();
        int y = packet.getInt();

        QuestManager.getInstance().objectClicked(player, objectName, x, y);

        PlayerPackets playerPackets = player.getPP();

        // Names are lowercased, so every case label here must be written in lower case.
        switch(objectName.toLowerCase()) {

            case "open_forge":
                playerPackets.sendSound("Open_Forge");
                playerPackets.sendInterface("ForgeCanvas", 1);
                playerPackets.sendInterface("Inventory", 1);
                break;

            case "open_exchange":
                ListingManager.getInstance().sendSellingList(player);
                // The search filter is cleared before the buying list is sent with an empty
                // search.
                player.getPA().exchangeSearchString = "";
                ListingManager.getInstance().sendBuyingList("", player);
                playerPackets.sendSound("Open_Exchange");
                playerPackets.sendInterface("WeaponExchangeCanvas", 1);
                playerPackets.sendInterface("Inventory", 1);
                break;
            // The packet's y is the ground-plane coordinate and is compared against player.z.
            case "raygun_crate":
                // Only at the crate, and only to a player who holds no ray gun.
                if(MathUtil.distance(player.x, player.z, x, y) > 3 || player.getInventory().playerHasItem(7)
                        || player.getEquipment().getPlayerWeapon() == 7) {
                    break;
                }
                playerPackets.sendMessage("you get a ray gun!");
                player.getInventory().addItem(7);
                break;
            case "ammo_crate":
                PlayerAssistant playerAssistant = player.getPA();
                // Ammo costs 350 score, and a score of exactly 350 is enough.
                if(player.score >= 350) {
                    player.score -= 350;

                    int ammoGiven = 32;
                    playerAssistant.ammoStored += ammoGiven;
                    playerAssistant.refreshAmmoInterface();
                    playerPackets.sendMessage("You have purchased 32 ammo.");
                    playerPackets.sendSound("buy");

                    // Reloads on its own when the clip is empty.
                    if(player.getPA().ammoInWeapon == 0) {
                        player.getCommands().handleCommand("/reload");
                    }

                } else {
                    playerPackets.sendMessage("You Cannot afford to buy ammo.");

                }

                break;
            case "vault_trigger":
                playerPackets.sendSound("Vault_Open");
                // While this flag is set, item clicks deposit into the vault instead of using the
                // item. The vault exit button clears it.
                player.getBankVault().bankVaultOpen = true;
                playerPackets.sendInterface("BankVaultCanvas", 1);
                playerPackets.sendInterface("Inventory", 1);
                break;
            case "instancing_portal":
                playerPackets.sendSound("teleport");
                playerPackets.sendInterface("PreGameCanvas", 1);
                break;
            case "prizechest":
                PrizeChest.openChestForPlayer(player);
                break;
        }


    }
}
