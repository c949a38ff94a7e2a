/*
 * Lets a player collect one unit at a time of a fractional coin dropped for them in the current
 * instance. For each of the four token types, a per-player count of units dropped and a count of
 * units collected are kept. The collected count goes up only while it is below the dropped count.
 * The new running total, counted in hundredths, is then sent to that coin's frame.
 */
package server.networking.packet.impl;

import server.model.items.TokenType;
import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

public class CollectFractionalCrypto implements PacketHandler {

    @Override
    public void processPacket(Player player, Packet packet) {


        int targetPlayerAccount = packet.getInt();
        int coinType = packet.getInt();

        //Cannot collect other players currency
        if(targetPlayerAccount != 0) {
            return;
        }

        if(player != null) {

            // All flags are worked out before any counter changes, so one packet collects at most
            // one unit.
            boolean canCollectDivi = player.fractionalDiviDroppedThisInstance > player.fractionalDiviCollectedThisInstance;
            boolean canCollectDoge =  player.fractionalDogeDroppedThisInstance > player.fractionalDogeCollectedThisInstance;
            boolean canCollectCore =  player.fractionalCoreDroppedThisInstance > player.fractionalCoreCollectedThisInstance;
            boolean canCollectFlare =  player.fractionalFlareDroppedThisInstance > player.fractionalFlareCollectedThisInstance;
            float cryptoAmount = 0;
            // The empty default means an unknown coin type, or one with nothing left to collect,
            // sends no update.
            String menuToSendTo = "";
            if (coinType == TokenType.DIVI) {
                if(canCollectDivi) {
                    player.fractionalDiviCollectedThisInstance++;
                    // Counts are in hundredths, so 7 collected units show as 0.07, formatted as
                    // "0.07000".
                    cryptoAmount = player.fractionalDiviCollectedThisInstance / 100f;
                    menuToSendTo = "Collected_Divi_Amount";
                }


            } else if(coinType == TokenType.DOGE) {
                if(canCollectDoge) {
                    player.fractionalDogeCollectedThisInstance++;
                    cryptoAmount = player.fractionalDogeCollectedThisInstance / 100f;
                    menuToSendTo = "Collected_Doge_Amount";
                }

            } else if(coinType == TokenType.CORE) {
                if(canCollectCore) {
                    player.fractionalCoreCollectedThisInstance++;
                    cryptoAmount = player.fractionalCoreCollectedThisInstance / 100f;
                    menuToSendTo = "Collected_Core_Amount";
                }

            } else if(coinType == TokenType.FLARE) {
                if(canCollectFlare) {
                    player.fractionalFlareCollectedThisInstance++;
                    cryptoAmount = player.fractionalFlareCollectedThisInstance / 100f;
                    menuToSendTo = "Collected_Flare_Amount";
                }

            }
            //Only update the frame of the coin that was actually collected
            if(!menuToSendTo.isEmpty()) {
                String formattedAmount = String.format("%.5f", cryptoAmount);
                player.getPP().sendFrame(menuToSendTo, formattedAmount);
            }

        }


    }
}
