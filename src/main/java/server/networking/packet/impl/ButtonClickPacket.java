/*
 * Reads a button name from the client, logs it, and carries out the action tied to that button.
 * Room-join and character-select buttons are matched first, by case-insensitive exact name or by
 * prefix, and each returns at once. Every other name goes to a case-sensitive switch that covers
 * bank vault paging, skins, game rooms, the instance finder screen and wallet linking. A name that
 * matches nothing is only logged.
 */
package server.networking.packet.impl;

import server.event.EventManager;
import server.model.GameRoom;
import server.model.content.GameRoomManager;
import server.model.content.gamemode.GameInstanceManager;
import server.model.content.gamemode.impl.OpenWorldGame;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.model.players.event.RegisterMobileNumber;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

public class ButtonClickPacket implements PacketHandler {

    @Override
    public void processPacket(Player player, Packet packet) {
        // The name comes as an int length followed by that many string bytes.
        int buttonNameLen = packet.getInt();
        String buttonName = packet.getString(buttonNameLen);
        player.getLogging().writeButtonClickLog(buttonName);

        // Players with rights of 4 or more also get each button echoed to the server console.
        if(player.playerRights >= 4) {
            System.out.println(player.name + ": Button pressed: " + buttonName);
        }

        //Room specific buttons
        if(buttonName.equalsIgnoreCase("Join_Room_Solo_Button")) {
            // A gameInstanceId of -1 means the player is in the lobby, so a player already inside
            // an instance cannot join another.
            if(player.gameInstanceId != -1) {
                return;
            }
            player.getPP().sendInterface("InstanceFinderCanvas", 0);
            GameInstanceManager.joinSoloGame(player, GameInstanceManager.GAME_MODE_SIEGEWORLDS);
            return;
        } else if(buttonName.equalsIgnoreCase("Join_Room_Solo_Button_2")) {
            // Hides the finder screen and adds the player to the single shared open-world game by
            // uuid.
            player.getPP().sendInterface("InstanceFinderCanvas", 0);
            OpenWorldGame.getInstance().addPlayer(player.uuid);
            return;

        } else if(buttonName.startsWith("Join_Room_")) {

            // This branch must stay below the two solo checks, since both solo names also start
            // with "Join_Room_" and would otherwise be read as room keys.
            if(player.gameInstanceId != -1) {
                return;
            }
            // Everything after the prefix is the room key, so "Join_Room_abc" asks to join room
            // "abc".
            GameRoomManager.getInstance().joinGameRoom(player.uuid, buttonName.substring("Join_Room_".length()));
            return;
        } else if(buttonName.startsWith("Character_")) {

            String prefix = "Character_";
            String numberString = buttonName.substring(prefix.length());
            int skinIndex = 0;
            try {
                // "Character_12" gives index 12. A suffix that is not a number is logged and falls
                // back to index 0.
                skinIndex = Integer.parseInt(numberString);

            } catch(Exception e) {
                System.out.println("Unexpected button name: " + buttonName + ", tried to parse: " + numberString);
            }


            player.chosenCharacterIndex = skinIndex;
            // Health is set from the newly chosen character index, so chosenCharacterIndex must be
            // assigned first.
            player.getPA().SetPlayerHealth();
            player.skin = player.getPA().getSkin(skinIndex);
            // The flag makes the new skin go out on the next appearance update.
            player.appearenceUpdateRequired = true;
            return;

        }


        //Generic buttons


        switch(buttonName) {
            // Unlike the checks above, these names must match in exact case.
            case "BankVault_Button_Next":
                player.getBankVault().nextPage();
                break;
            case "BankVault_Button_Previous":
                player.getBankVault().previousPage();
                break;
            case "BankVault_DepositAll_Button":
                player.getBankVault().bankAll();
                break;

            case "BankVault_ExitVault_Button":
                // This only clears the flag, which makes item clicks stop depositing. No interface
                // is closed here.
                player.getBankVault().bankVaultOpen = false;
                break;
            case "ChangeSkin_Button":

                player.skin = player.getPA().randomSkin();
                player.appearenceUpdateRequired = true;
                break;

            case "Back_Instance_Button":
                GameRoomManager.getInstance().leaveGameRoom(player.uuid);
                // After leaving, the room list is rebroadcast so other players see the room
                // change.
                PlayerManager.getInstance().broadcastRoomUpdate();
                break;

            case "FindInstances_Button":

                player.getPP().sendInterface("PreGameCanvas", 0);

                // In sendInterface, 0 hides a canvas and 1 shows it. Here the pre-game screen is
                // swapped for the instance finder.
                player.getPP().sendInterface("InstanceFinderCanvas", 1);

                player.getPP().sendFrame("DiviCost_Solo",  "<color=green>Free</color>");
                player.getPP().sendFrame("DiviCost_Duo", "<color=green>Free</color>");
                player.getPP().sendFrame("DiviCost_Squad",  "<color=green>Free</color>");

                // A registered number longer than 3 characters is shown as connected.
                if(player.getWallet().getRegisteredNumber().length() > 3) {
                    player.getPP().sendFrame("Instance_Curret_Number", "<color=green>Connected:</color> " + player.getWallet().getRegisteredNumber());
                } else {
                    player.getPP().sendFrame("Instance_Curret_Number", "<color=red>DiviGo not registered</color> ");
                }
                // The viewing flag is set before the room info is sent.
                player.viewingGameRooms = true;
                player.getPP().sendGameRoomInfo();
                break;
            case "CreateRoom_Duo":
                GameRoomManager.getInstance().createNewGameRoom(GameRoom.DUO, player.uuid);
                break;
            case "CreateRoom_Squad":

                // Squad rooms need a valid mobile number, and without one the player is sent to
                // the registration screen. Duo rooms have no such check.
                if(!player.getWallet().validMobileNumber()) {
                    player.getPP().sendInterface("InstanceFinderCanvas", 0);

                    player.getPP().sendInterface("RegisterMobileCanvas", 1);
                } else {

                    GameRoomManager.getInstance().createNewGameRoom(GameRoom.SQUADS, player.uuid);
                }


                break;

            case "Victory_EndInstance":
                if(player.gameInstanceId != -1) {
                    player.getPP().sendInterface("VictoryOrDefeatCanvas", 0);
                    // This works only inside an instance, and returns the player through the same
                    // path as the /lobby command.
                    player.getCommands().handleCommand("/lobby");
                }
                break;

            case "Connect_DiviGo":
            case "DiviGo_OpenQR":
            case "ConnectWallet_EscapeMenu":
                player.getPP().sendFrame("url", "http://www.game.example/connect_wallet.php?user=" + player.name);
                // Sends the player a wallet-connect URL that carries their name, then queues a
                // RegisterMobileNumber event on the wallet to run after a delay of 100.
                EventManager.getInstance().addEvent(player.getWallet(), new RegisterMobileNumber(player), 100);
                break;

            case "ButtonStats_EscapeMenu":
                player.getPA().sendPlayerStats();
                break;

            case "Exchange_ExitButton":
                // Closing the exchange clears the search filter, so it starts empty when the
                // exchange is next opened.
                player.getPA().exchangeSearchString = "";
                break;

            case "DiviGo_Close":
                player.getPP().sendInterface("DiviGoCanvas", 0);
                break;
        }


    }
}
