/*
 * Handles the slash-commands a player types. Each command is a separate if-block, and every block
 * is tested in turn against the raw command string. Blocks are gated by the player's rights value,
 * or by their name, and act on that player's inventory, wallet or game instance, or on server-wide
 * singletons such as the prize pool, listing manager and render settings. Blocks are not
 * exclusive: a command that matches several tests runs each matching block in order, and only an
 * early return stops the later ones. The trade commands go through ListingManager, while /buy and
 * /fountain hand off to delayed payment events through EventManager.
 */
package server.model.players;

import server.Config;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import server.Server;
import server.event.EventManager;
import server.model.content.MysteryBox;
import server.model.content.Starters;
import server.model.content.gamemode.GameInstance;
import server.model.content.gamemode.GameInstanceManager;
import server.model.content.gamemode.impl.OpenWorldGame;
import server.model.content.trading.ListingManager;
import server.model.content.trading.TradeListing;
import server.model.global.PrizePool;
import server.model.items.ItemDef;
import server.model.items.TokenType;
import server.model.npc.NPC;
import server.model.players.event.RequestFountainPayment;
import server.model.players.event.RequestTradeListingPayment;
import server.model.world.RenderSettings;
import server.model.world.World;
import server.util.HTTP;
import server.util.Misc;
import server.util.Scheduler;

public class PlayerCommands {
    /**
     * The player whose commands this instance handles; every block reads this player's rights and
     * name and acts on this player unless it looks up another one.
     */
    private Player p;

    public PlayerCommands(Player p) {
        this.p = p;
    }

    /**
     * Blocks match in different ways: some use equalsIgnoreCase, some lowercase the text and test
     * startsWith, some test startsWith case-sensitively, and some use contains. For example,
     * "/ITEMN 5 3" passes the lowercased "/item" and "/itemn" tests but would fail a
     * case-sensitive one.
     */
    public void handleCommand(String command) {
        // The command is logged before any rights check, so refused and malformed commands are
        // recorded too.
        p.getLogging().writeCommandLog(command);

        if(command.toLowerCase().startsWith("/setrights") && p.playerRights >= 3) {
            String[] args = command.split(" ");
            try {
                String username = args[1];
                int rights = Integer.parseInt(args[2]);
                for(int i = 0; i < PlayerManager.getInstance().players.length; i++) {
                    Player other = PlayerManager.getInstance().players[i] ;
                    if(other != null && other.name.equalsIgnoreCase(username) && rights <= p.playerRights) {
                        other.playerRights = rights;
                        p.getPP().sendMessage("Command success");
                        other.getPP().sendMessage(p.name+" has given you rights of "+rights);
                    }
                }
            } catch(Exception e) {
                // Reached when the name or the rights value is missing (array index out of bounds)
                // or when the rights value is not a number.
                p.getPP().sendMessage("Invalid command, use as /setrights name rights");
            }
        }

        // Needs rights of exactly 4, unlike /owg further down, which adds the player to the same
        // open-world game with no check.
        if(command.equalsIgnoreCase("/horde") && p.playerRights==4) {
            OpenWorldGame.getInstance().addPlayer(p.uuid);
        }

        // Gated by player name, compared without case, while the command prefix itself is matched
        // with case. A missing or non-numeric amount is ignored silently.
        if(command.startsWith("/payme") && p.name.equalsIgnoreCase("operator")) {
            try {
                int amount = Integer.parseInt(command.split(" ")[1]);
                p.getWallet().processReward(TokenType.DIVI, amount);
            }catch(Exception e) {

            }
        }

        if(command.equalsIgnoreCase("/trophyroom")) {
            p.getPA().teleport(121,358);
        }

        // Needs the same name gate as /payme.
        if(command.equalsIgnoreCase("/prizepool") && p.name.equalsIgnoreCase("operator")) {
            p.getPP().sendMessage("Current prize pool: "+ PrizePool.getInstance().getPrizePool());
        }

        // Overwrites the prize pool with the parsed value. A parse failure only prints a stack
        // trace, so the caller gets no reply.
        if(command.toLowerCase().startsWith("/setprize") && p.name.equalsIgnoreCase("operator")) {
            String[] args = command.split(" ");
            try {
                int prize = Integer.parseInt(args[1]);
                PrizePool.getInstance().setPrizePool(prize);
                p.getPP().sendMessage("Prize pool set to " +prize);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(command.toLowerCase().startsWith("/request")) {

            // Posts a fixed JSON body to the wallet API. The amount and fields are written into
            // the string rather than taken from the command, and the response is discarded.
            HTTP.sendPostRequest(Config.WALLET_API_URL + "/api","{\"secret\": \"YOUR_API_SECRET\", \"method\": \"request\", \"coin\": \"divi\", \"username\": \"440000000000\", \"amount\": 100, \"destination\": \"examplegame\", \"company\": \"Example Game\", \"subject\": \"Quads Game Mode\" }");
        }

        if(command.toLowerCase().startsWith("/register")) {
            // substring(10) skips the ten characters of "/register " so the remaining text starts
            // at the phone number.
            String args = command.substring(10);
            StringBuilder number = new StringBuilder(args);
            // Removes every non-digit character. The i-- is needed because deleteCharAt shifts the
            // next character into index i, which would otherwise be skipped. For example, "+44 (0)
            // 12" becomes "44012".
            for(int i = 0; i < number.length(); i++) {
                if(!Character.isDigit(number.charAt(i))) {
                    number.deleteCharAt(i);
                    i--;
                }
            }

            // The number is stored before payment, and a 1 divi payment request is then used to
            // verify it.
            p.getWallet().setRegisteredNumber(number.toString());
            p.getPP().sendInterface("RegisterMobileCanvas", 0);

            p.getWallet().requestDiviPayment(1, "Account verification");
            p.getPP().sendMessage("You must pay 1 divi to verify your account.");
        }

        if(command.toLowerCase().startsWith("/getmobile") && p.playerRights==4) {
            String number = p.getWallet().getRegisteredNumber();
            p.getPP().sendMessage("Your registered number is "+number);
        }

        if(command.toLowerCase().startsWith("/playernumber")) {
            // Splits on an underscore, not a space, so it is used as "/playernumber_bob". Another
            // player's number is shown only when the caller has rights of 4; without them, only
            // the caller's own entry can match.
            String[] args = command.split("_");
            try {
                String name = args[1];
                for(Player p2 : PlayerManager.getInstance().players) {
                    if(p2 != null) {
                        if(p2.name.equalsIgnoreCase(name) && (p2 == p || p.playerRights == 4)) {
                            // Null and empty numbers both count as not set.
                            if(p2.getWallet().getRegisteredNumber() != null && !p2.getWallet().getRegisteredNumber().isEmpty())
                                p.getPP().sendMessage(name + " mobile number " + p2.getWallet().getRegisteredNumber());
                            else
                                p.getPP().sendMessage(name +" mobile number not set");
                        }
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Has no try block and no rights check; it parses three floats and plays the sound at that
        // point for players in the caller's game instance.
        if(command.toLowerCase().startsWith("/sound")) {
            String[] args = command.split(" ");
            float x = Float.parseFloat(args[1]);
            float y = Float.parseFloat(args[2]);
            float z = Float.parseFloat(args[3]);

            PlayerManager.getInstance().broadcastSound3D("sniper_reload", x,y,z, p.gameInstanceId);
        }


        if(command.toLowerCase().equals("/update") && p.playerRights == 4) {
            // Sets the server update countdown to 20 * 60 = 1200 ticks.
            Server.updateTicks = 20 * 60;
        }

        if(command.toLowerCase().startsWith("/item") && p.playerRights == 4) {
            try {
                int id = Integer.parseInt(command.split(" ")[1]);
                // Accepts only ids from 0 up to one below the number of loaded item definitions.
                if(id > -1 && id < ItemDef.totalItemsLoaded) {
                    p.getInventory().addItem(id);
                }
            }catch(Exception e) {

            }
        }

        if(command.toLowerCase().startsWith("/itemn") && p.playerRights == 4) {
            try {
                int id = Integer.parseInt(command.split(" ")[1]);
                int amount = Integer.parseInt(command.split(" ")[2]);
                if(id > -1 && id < ItemDef.totalItemsLoaded) {
                    // "/item" above also matches and has already added one
                    for(int i = 0; i < amount-1; i++) {
                        p.getInventory().addItem(id);
                    }

                }
            }catch(Exception e) {

            }
        }

        if(command.toLowerCase().startsWith("/sell")) {
            // A registered number shorter than five characters blocks selling. The return exits
            // handleCommand as a whole, so no later block runs.
            if(p.getWallet().getRegisteredNumber().length() < 5) {
                p.getPP().sendMessage("You can't sell until you've registered with divi go.");
                return;
            }
            try {
                // Expects "/sell id amount price", with the price per unit, as the /listings
                // output shows.
                int id = Integer.parseInt(command.split(" ")[1]);
                int amount = Integer.parseInt(command.split(" ")[2]);
                int price = Integer.parseInt(command.split(" ")[3]);

                // Item id 32 is refused outright.
                if(id == 32) {
                    p.getPP().sendMessage("You cannot sell this item.");
                    return;
                }

                // Together with the next check, this allows only prices from 1 to 99999.
                if(price <= 0) {
                    p.getPP().sendMessage("Price cannot be 0 or below.");
                    return;
                }

                if(price >= 100000) {
                    p.getPP().sendMessage("You cannot sell for more than 100,000 divi.");
                    return;
                }
                // The items are taken out of the inventory before the listing is added, so the
                // listing holds them. If the player lacks the amount, no listing is made, but the
                // selling list is still sent.
                if(p.getInventory().playerHasItemCount(id, amount)) {
                    p.getInventory().removeItemIdAmount(id, amount);
                    ListingManager.getInstance().addListing(new TradeListing(p.name, id, amount, price));
                }

                ListingManager.getInstance().sendSellingList(p);


            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(command.toLowerCase().startsWith("/listings") && p.playerRights == 4) {
            try {
                // Reloads the listings before printing them, so the output reflects what
                // readListings loads rather than only what is in memory.
                ListingManager.getInstance().readListings();
                for(TradeListing l : ListingManager.getInstance().listings) {
                    p.getPP().sendMessage(l.amount+"x item "+l.itemId+" sold by "+l.sellerName+" for "+l.price+" each.");
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        // "/searchitem" also passes this prefix test, so it runs this name search with the id text
        // as well.
        if(command.toLowerCase().startsWith("/search")) {
            try {
                String name = command.split(" ")[1];
                p.getPA().exchangeSearchString = name;
                ListingManager.getInstance().sendBuyingList(name, p);
            }catch(Exception e) {
                p.getPA().exchangeSearchString = "";
                ListingManager.getInstance().sendBuyingList("", p);
            }
        }

        if(command.toLowerCase().startsWith("/searchitem") && p.playerRights == 4) {
            try {
                int id = Integer.parseInt(command.split(" ")[1]);
                ArrayList<TradeListing> listings = ListingManager.getInstance().search(id);
                for(TradeListing l : listings) {
                    p.getPP().sendMessage(l.amount+"x item "+l.itemId+" sold by "+l.sellerName+" for "+l.price+" each.");
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Expects "/buy seller id amount price". The same five-character registration check as
        // /sell applies, and it ends the whole command on failure.
        if(command.toLowerCase().startsWith("/buy")) {
            System.out.println("buy command");
            if(p.getWallet().getRegisteredNumber().length() < 5) {
                p.getPP().sendMessage("You can't sell until you've registered with divi go.");
                return;
            }

            try {

                String seller = command.split(" ")[1];
                int id = Integer.parseInt(command.split(" ")[2]);
                int amount = Integer.parseInt(command.split(" ")[3]);
                int price = Integer.parseInt(command.split(" ")[4]);

                // Space is checked for the full amount before the order is tested.
                if(!p.getInventory().hasSpace(amount)) {
                    p.getPP().sendMessage("You don't have enough inventory space!");
                    return;
                }

                // A TradeListing built from the arguments is used to check whether the order can
                // be filled. stopEvents clears the player's pending events first, so only the
                // newest payment request stays queued, scheduled with a delay of 50.
                if(ListingManager.getInstance().canFillOrder(new TradeListing(seller, id, amount, price))) {
                    EventManager.getInstance().stopEvents(p);
                    EventManager.getInstance().addEvent(p, new RequestTradeListingPayment(p, new TradeListing(seller, id, amount, price)), 50);
                } else {
                    p.getPP().sendMessage("This order cannot be filled.");
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Clears the stored search term that /search sets.
        if(command.equalsIgnoreCase("/closeexchange")) {
            p.getPA().exchangeSearchString = "";
        }

        // Expects "/delist id amount price" and always acts on the caller's own name, so only the
        // caller's listings can match.
        if(command.toLowerCase().startsWith("/delist")) {
            try {
                int id = Integer.parseInt(command.split(" ")[1]);
                int amount = Integer.parseInt(command.split(" ")[2]);
                int price = Integer.parseInt(command.split(" ")[3]);

                if(!p.getInventory().hasSpace(amount)) {
                    p.getPP().sendMessage("You don't have enough inventory space!");
                    return;
                }

                // Items are returned only when the listing was actually cancelled, one addItem
                // call per unit; the selling list is refreshed either way.
                if(ListingManager.getInstance().cancelListing(new TradeListing(p.name, id, amount, price))) {
                    for(int i = 0; i < amount; i++) {
                        p.getInventory().addItem(id);
                    }
                }
                ListingManager.getInstance().sendSellingList(p);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(command.startsWith("/apitest") && p.playerRights == 4) {
            p.getWallet().checkForRegisteredNumber();
        }

        // Starters are tracked by registered phone number rather than by account, so several
        // accounts sharing one number get a single starter.
        if(command.equalsIgnoreCase("/starter")) {
            if(p.getWallet().getRegisteredNumber().length() < 5) {
                p.getPP().sendMessage("You must gave a divigo wallet linked to your account.");
                return;
            }
            if(Starters.hasRecieved1stStarter(p.getWallet().getRegisteredNumber())) {
                p.getPP().sendMessage("You've already received a starter!");
                return;
            }
            // The number is recorded only when the mystery box opened, so a failed open leaves the
            // starter claimable again.
            if(MysteryBox.open(p)) {
                Starters.addIpToStarterList(p.getWallet().getRegisteredNumber());
            }
        }

        // Expects "/giveitem itemid user amount"; note that the item id comes before the user
        // name.
        if(command.startsWith("/giveitem") && p.playerRights == 4) {
            try {
                String[] args = command.split(" ");
                int itemid = Integer.parseInt(args[1]);
                String user = args[2];
                int amount = Integer.parseInt(args[3]);

                Player other = PlayerManager.getInstance().getPlayerWithName(user);
                if(other == null) {
                    p.getPP().sendMessage("Error: Could not find player: "+user);
                    return;
                }
                // Space is checked before each unit, so a full inventory stops the loop partway
                // and the units already added are kept. "Success." is sent once per unit added.
                for(int i = 0; i < amount; i++) {
                    if(!other.getInventory().hasSpace(1)) {
                        p.getPP().sendMessage("Error: User does not have enough space");
                        return;
                    }
                    other.getInventory().addItem(itemid);
                    p.getPP().sendMessage("Success.");
                }
                
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(command.toLowerCase().startsWith("/forge")) {
            try {
                // substring(7) skips "/forge " and parses the rest as the item id to forge.
                int itemId = Integer.parseInt(command.substring(7));
                p.getForging().forgeItem(itemId);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(command.toLowerCase().startsWith("/dropall") && p.playerRights == 4) {
            // Calls removeItem for indexes 0 through 9 only.
            for(int i = 0; i < 10; i++) {
                p.getInventory().removeItem(i);
            }
        }

        if (command.equalsIgnoreCase("/position") && p.playerRights == 4) {
            p.getPP().sendMessage("Your player position x: " + p.x +" y: " +p.y +" z: " +p.z);
        }

        if (command.equalsIgnoreCase("/players")) {
            int count = 0;
            // Counts the non-null slots in the player array.
            for(int i = 0; i < PlayerManager.getInstance().players.length; i++) {
                if(PlayerManager.getInstance().players[i] != null) {
                    count++;
                }
            }
            p.getPP().sendMessage("There are "+count+" players online.");
        }

        // Uses contains, so "/teleport" anywhere in the text matches. The height is forced to -500
        // and only x and z come from the arguments, after which the new position is pushed to the
        // client.
        if (command.toLowerCase().contains("/teleport") && p.playerRights == 4) {
            String[] args = command.split(" ");
            if (args.length < 3) {
                p.getPP().sendMessage("Invalid command, use as /teleport x z");
            } else {
                p.x = Float.parseFloat(args[1]);
                p.y = -500;
                p.z = Float.parseFloat(args[2]);

                p.getPP().sendPlayerUpdate(-1, p.x, p.y, p.z, p.rotationY, p.lookAngle, p.hitPoints, p.name, 0, 0, 0, p.flags, "", p.voiceChatID);
            }
        }
        if(command.toLowerCase().contains("/getclipping") && p.playerRights == 4) {
            String[] args = command.split(" ");
            if (args.length < 3) {
                p.getPP().sendMessage("Invalid command, use as /getclipping x z");
            } else {
                // The second argument is read into y but is the z value named in the usage
                // message; both arguments are parsed as integers here, unlike /teleport.
                int x = Integer.parseInt(args[1]);
                int y = Integer.parseInt(args[2]);
                boolean clipped = World.getInstance().getClipping(p.gameInstanceId, x, y);
                p.getPP().sendMessage(clipped ? "true" : "false");
            }

        }
        if (command.equalsIgnoreCase("/day")) {
            // /day rebuilds the settings through init, applies its fog, and then sets
            // updateRequired.
            RenderSettings.getInstance().init();
            RenderSettings.getInstance().setFog(0.018f,0.5f,0.5f,0.5f);
            RenderSettings.getInstance().updateRequired = true;
        }
        if (command.equalsIgnoreCase("/night")) {
            RenderSettings.getInstance().setAmbientLighting(0.4f, 0.3f,0.3f,0.3f);
            RenderSettings.getInstance().setDirectionalLighting(0.1f,0.72f,0.6f,0.6f);
            RenderSettings.getInstance().setFog(0.03f,0.39f,0.29f,0.32f);
        }
        if (command.equalsIgnoreCase("/red")) {
            RenderSettings.getInstance().setAmbientLighting(0.3f, 0.3f,0.3f,0.3f);
            RenderSettings.getInstance().setDirectionalLighting(0.1f,0.92f,0.6f,0.6f);
            RenderSettings.getInstance().setFog(0.03f,0.43f,0,0);
        }
        if(command.equalsIgnoreCase("/lobby")) {
            PlayerPackets playerPackets = p.getPP();
            PlayerAssistant playerAssistant = p.getPA();

            // The player is placed at spawn (93, 317) with y set to -5000, after leaving their
            // game instance and before the lobby frames are sent. Both scores reset to 0, and the
            // appearance flag makes the change visible.
            int spawnX = 93;
            p.y = -5000;
            int spawnZ = 317;

            GameInstanceManager.leaveInstance(p);

            playerPackets.sendJoinedLobby();
            playerPackets.sendFrame("Collected_Divi_Amount", "0");

            playerAssistant.giveLife(spawnX, spawnZ);
            p.score = 0;
            p.overallScore = 0;
            p.appearenceUpdateRequired = true;
        }
        if(command.equalsIgnoreCase("/points") && p.playerRights >= 4) {
            // Adds 10000 to the current score each time it is used.
            p.score += 10000;
        }

        if(command.toLowerCase().contains("/showgamestats")) {

            PlayerPackets playerPackets = p.getPP();
            playerPackets.sendInterface("InGameStatsCanvas", 1);

            // The instance is looked up by the player's instance id, and its player array may hold
            // null slots.
            GameInstance gameInstance = GameInstanceManager.getInstance(p.gameInstanceId);
            Player[] supposedPlayersInInstance = GameInstanceManager.getInstance(p.gameInstanceId).getPlayers();

            ArrayList<Player> actualPlayersInInstance = new ArrayList<>();
            ArrayList<String> namesList = new ArrayList<>();
            ArrayList<Integer> damagesList = new ArrayList<>();
            ArrayList<Integer> headshotsList = new ArrayList<>();
            ArrayList<Integer> killsList = new ArrayList<>();

            // Only non-null slots are copied, so the four lists stay in step: index i in names,
            // damages, headshots and kills always refers to the same player. The count sent is the
            // size of this compacted list, not of the raw array.
            for(Player player : supposedPlayersInInstance) {
                if(player != null) {
                    PlayerGameData playerGameData = player.getPGD();
                    actualPlayersInInstance.add(player);
                    namesList.add(player.name);
                    damagesList.add(player.damage);
                    headshotsList.add(playerGameData.totalHeadshotsPerGame);
                    killsList.add(playerGameData.totalKillsPerGame);
                }
            }
            String[] names = namesList.toArray(new String[0]);
            int[] damages = damagesList.stream().mapToInt(Integer::intValue).toArray();
            int[] headshots = headshotsList.stream().mapToInt(Integer::intValue).toArray();
            int[] kills = killsList.stream().mapToInt(Integer::intValue).toArray();

            int remainingLives = gameInstance.GetRemainingLives();
            playerPackets.sendInstantiateGameStats(actualPlayersInInstance.size(), p.currentWave, remainingLives, names, damages, headshots, kills);
        }
        if (command.toLowerCase().contains("/interface") && p.playerRights == 4) {
            String[] args = command.split(" ");
            if (args.length < 2) {
                p.getPP().sendMessage("Invalid command, use as /interface name");
            } else {
                // Opens the named interface on the caller's client with a state value of 1.
                p.getPP().sendInterface(args[1], 1);
            }
        }
        if(command.toLowerCase().contains("/sendframe") && p.playerRights == 4) {
            String[] args = command.split(" ");
            if (args.length < 3) {
                p.getPP().sendMessage("Invalid command, use as /sendframe interface message");
            } else {
                // Sends args[2] as the frame text; because the command is split on spaces, only
                // the first word of a message is sent.
                p.getPP().sendFrame(args[1], args[2]);
            }
        }

        if (command.equalsIgnoreCase("/clearinventory") && p.playerRights == 4) {
            p.getInventory().clear();
        }
        if (command.equalsIgnoreCase("/clearbank") && p.playerRights == 4) {
            p.getBankVault().clear();
        }
        if (command.equalsIgnoreCase("/clearequipment") && p.playerRights == 4) {
            p.getEquipment().clear();
        }
        // Clears equipment, inventory and bank together.
        if (command.equalsIgnoreCase("/clearall") && p.playerRights == 4) {
            p.getEquipment().clear();
            p.getInventory().clear();
            p.getBankVault().clear();
        }
        // The instance id check keeps this from running when the player is in no instance. Damage
        // is capped at min(hitPoints, 6000): an NPC with 200 hit points takes 200, and one with
        // 9000 takes 6000.
        if (command.equalsIgnoreCase("/killall") && p.playerRights == 4 && p.gameInstanceId != -1) {
            for(NPC n : GameInstanceManager.getInstance(p.gameInstanceId).npcManager.npcs) {
                if(n != null) {
                    n.applyDamage(p, Math.min(n.hitPoints, 6000));
                }
            }
        }
        if (command.equalsIgnoreCase("/pigman") && p.playerRights == 4) {
            // This block and each single-spawn block after it add one NPC of the named type to the
            // caller's current game instance, all using the same fixed arguments (513, 37, 703,
            // type, 1).
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.PIG_MAN, 1));
        }

        if (command.equalsIgnoreCase("/pigs") && p.playerRights == 4) {
            // Adds 200 zombies, with the first argument running from 513 to 712.
            for(int i = 0; i < 200; i++) {
                p.getGameInstance().npcManager.addNPC(NPC.create(513 + i, 37, 703, NPC.ZOMBIE, 1));
            }
        }

        if (command.equalsIgnoreCase("/mech") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.STEAM_MECH, 1));
        }
        if (command.equalsIgnoreCase("/mutant") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.MUTANT, 1));
        }
        if (command.equalsIgnoreCase("/knight") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.SLAYER_KNIGHT, 1));
        }
        if (command.equalsIgnoreCase("/golem") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.GOLEM, 1));
        }
        if (command.equalsIgnoreCase("/demon") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.RED_DEMON, 1));
        }
        if (command.equalsIgnoreCase("/boss") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.DEMON_BOSS, 1));
        }
        if (command.equalsIgnoreCase("/greentroll") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.GREEN_TROLL, 1));
        }
        if (command.equalsIgnoreCase("/greengrunt") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.GREEN_TROLL_GRUNT, 1));
        }
        if (command.equalsIgnoreCase("/redtroll") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.RED_TROLL, 1));
        }
        if (command.equalsIgnoreCase("/mushroomgrunt") && p.playerRights == 4) {
            p.getGameInstance().npcManager.addNPC(NPC.create(513, 37, 703, NPC.MUSHROOM_GRUNT, 1));
        }

        if (command.equalsIgnoreCase("/flash") && p.playerRights == 4) {
            p.getPP().sendInterface("ScreenFlash",1);
        }

        if (command.equalsIgnoreCase("/npccount") && p.playerRights == 4) {
            p.getPP().sendMessage("NPC count: " + p.getGameInstance().npcManager.getNpcCount());
        }
        if (command.equalsIgnoreCase("/skin")) {
            // Picks a new random skin, and the appearance flag sends it to other clients.
            p.skin = p.getPA().randomSkin();
            p.appearenceUpdateRequired = true;
        }
        if (command.equalsIgnoreCase("/reload")) {
            p.getPA().reload();
        }

        if (command.equalsIgnoreCase("/meleeswing")) {
            // Plays one of two attack animations, chosen by whether Misc.random(2) returns 0.
            p.getPA().forceAnimation(Misc.random(2)==0 ? "Attack" : "Attack1");
        }

        if (command.equalsIgnoreCase("/closeVault")) {
            p.getBankVault().bankVaultOpen = false;
        }
        if (command.equalsIgnoreCase("/die")) {
            // Deals damage equal to the player's maximum HP, cast to an int.
            p.getPA().dealDamage((int)p.getPA().maxHP);
        }

        if (command.equalsIgnoreCase("/godmode") && p.playerRights >= 3) {
            // Needs rights of 3 or more and toggles on each use.
            p.godMode = !p.godMode;
            p.getPP().sendMessage("Godmode: " + p.godMode);
        }
        if (command.equalsIgnoreCase("/noclip") && p.playerRights >= 3) {
            p.noClip = !p.noClip;
            // Godmode is set to match noclip, so turning noclip off also turns godmode off, even
            // if it was on before.
            p.godMode = p.noClip;
            p.getPP().sendMessage("NoClip: " + p.noClip);
            p.getPP().sendMessage("Godmode: " + p.godMode);
            p.getPP().sendNoClip(p.noClip ? 1 : 0);
        }
        if (command.equalsIgnoreCase("/allah akbar") && p.playerRights >= 3) {
            // Deals ten thousand times the maximum HP as damage, then broadcasts an explosion
            // graphic at the player's position within their instance.
            p.getPA().dealDamage((int)p.getPA().maxHP * 10000);
            PlayerManager.getInstance().broadcastGfxInstanced("rocket_explosion", p.x, p.y, p.z, -1,p.gameInstanceId);
        }
        if (command.equalsIgnoreCase("/ammo") && p.playerRights == 4) {
            // Fills the loaded clip to the equipped weapon's maximum capacity and sets the stored
            // ammo and rockets to fixed large values before refreshing the ammo display.
            p.getPA().ammoInWeapon = ItemDef.getInstance().getMaxClipCapacity(p.getEquipment().getPlayerWeapon());
            p.getPA().ammoStored = 10000;

            p.getPA().rocketsStored = 1000;
            p.getPA().rocketInWeapon = 1000;

            p.getPA().refreshAmmoInterface();
        }
        if(command.equalsIgnoreCase("/du")) {
            // Starts a solo game in the named game mode for this player.
            GameInstanceManager.joinSoloGame(p, GameInstanceManager.GAME_MODE_DAWN_UNDEAD);
        }
        if(command.equalsIgnoreCase("/owg")) {
            OpenWorldGame.getInstance().addPlayer(p.uuid);
        }

        if(command.equalsIgnoreCase("/givemecore") && p.playerRights == 4) {
            // Credits ten CORE through the micro-reward path; /givemedivi below credits fifty DIVI
            // the same way.
            p.getWallet().processMicroReward(TokenType.CORE, 10);
            p.getPP().sendMessage("here is some core.");
        }
        if(command.equalsIgnoreCase("/givemedivi") && p.playerRights == 4) {
            p.getWallet().processMicroReward(TokenType.DIVI, 50);
            p.getPP().sendMessage("here is some core.");
        }

        if(command.equalsIgnoreCase("/divibalance")) {

            // The balance request is queued on the Scheduler with zero delay instead of being sent
            // inline, and the raw response text is then sent to the player as a chat message.
            Scheduler.getScheduler().schedule(() -> {
                String response =
                        HTTP.sendPostRequest(Config.WALLET_API_URL + "/api","{\"secret\": \"YOUR_API_SECRET\", \"method\": \"balance\", \"route\": \"whatsapp\", \"coin\": \"DIVI\", \"number\": \"examplegame\"}");
                p.getPP().sendMessage(response);
            }, 0L, TimeUnit.SECONDS);

        }

        if(command.equalsIgnoreCase("/balance")) {
            // Delegates to the wallet, which handles any reply to the player.
            p.getWallet().getDiviBalance();
        }

        if(command.equalsIgnoreCase("/corebalance")) {
            // Same as /divibalance, but the JSON body asks for the CORE balance.
            Scheduler.getScheduler().schedule(() -> {
                String response =
                        HTTP.sendPostRequest(Config.WALLET_API_URL + "/api","{\"secret\": \"YOUR_API_SECRET\", \"method\": \"balance\", \"route\": \"whatsapp\", \"coin\": \"CORE\", \"number\": \"examplegame\"}");
                p.getPP().sendMessage(response);
            }, 0L, TimeUnit.SECONDS);
        }

        // Matches with case, like /payme. Pending events are stopped before the fountain payment
        // request is queued with a delay of 50, so repeated use replaces the earlier request; a
        // missing or non-numeric amount only prints a stack trace.
        if(command.startsWith("/fountain")) {
            try {
                int amount = Integer.parseInt(command.split(" ")[1]);
                System.out.println("Fountain of Fortune request: "+amount);
                EventManager.getInstance().stopEvents(p);
                EventManager.getInstance().addEvent(p, new RequestFountainPayment(p, amount), 50);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

    }
}
