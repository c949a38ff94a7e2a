/*
 * Stores and reads game server data in a MongoDB database: player accounts and their full stat
 * records, append-only records of chat, commands, login attempts, button presses, payments and
 * exchanges, team game results, and one shared record of global totals. A lazily created singleton
 * gives callers the manager, but the connected database sits in a static field that init must fill
 * before any other method runs, because every data method fetches its collection from it. Login
 * runs through loadPlayer, which calls authenticatePlayer (creating an account for an unknown,
 * allowed name) and then copies each stored key onto the Player; savePlayer writes the same keys
 * back with a $set matched on username. Every insertOne call catches MongoException and prints it,
 * while the updateOne calls let exceptions reach the caller.
 */
package server.database;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.InsertOneResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.Document;
import org.bson.types.ObjectId;

import server.Config;
import server.model.global.GlobalStats;
import server.model.items.ItemDef;
import server.model.npc.NPC;
import server.model.players.Player;
import server.model.players.PlayerBankVault;
import server.model.players.PlayerEquipment;
import server.model.players.PlayerGameData;
import server.model.players.PlayerInventory;
import server.util.Misc;

public class DatabaseManager {
    /**
     * Set on the first getInstance call and returned unchanged after that.
     */
    private static DatabaseManager instance = null;
    /**
     * Shared by every instance and public; it stays null until init runs, and each data method
     * below dereferences it.
     */
    public static MongoDatabase database;

    public static DatabaseManager getInstance(){ //Singleton pattern
        if(instance == null){
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Each call opens a new client through connect and replaces the shared database reference.
     */
    public void init(){
        database = connect();
    }

    private MongoDatabase connect() {
        // Raises the driver logger's threshold so only WARNING and above from the MongoDB driver
        // reach the log.
        Logger.getLogger( "org.mongodb.driver" ).setLevel(Level.WARNING);
        // The client is kept in a local only; it stays reachable through the returned database,
        // and nothing in this class closes it.
        MongoClient mongoClient = MongoClients.create(Config.MONGODB_URI);
        // The database name is fixed here; collections named in the methods below are created by
        // the server on their first write.
        return mongoClient.getDatabase("siege_worlds");
    }

    /**
     * Inserts a new player record with a fresh ObjectId, storing only the output of
     * Misc.hashPassword and never the given password. It does not check for an existing username;
     * authenticatePlayer calls it only after its lookup found none. On a MongoException the error
     * is printed and the caller gets no signal, which is why authenticatePlayer re-reads the
     * record afterwards.
     */
    public void createNewAccount(String username, String password, String ipAddress) {
        MongoCollection<Document> users = database.getCollection("players");
        try {
            users.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("username", username)
                    .append("password", Misc.hashPassword(password))
                    .append("ip_address", ipAddress)
                    .append("date_created", Misc.dateAndTime()));
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }

    /**
     * Sets code on the player_logins record matching the username using updateOne without upsert,
     * so an existing code is overwritten, and a username with no record gets nothing written and
     * raises no error.
     */
    public void insertPlayerLogin(String playerName, String code) {
        MongoCollection<Document> logins = database.getCollection("player_logins");

        Document query = new Document("username", playerName);

        Document user = new Document();
        user.append("code", code);

        Document update = new Document();
        update.append("$set", user);

        logins.updateOne(query, update);
    }

    /**
     * Scans two whole collections and prints running totals to standard output: for players, each
     * total_divi_earned and the sum so far; for exchange logs, the cumulative amount times price.
     * Documents without the checked key are skipped, and nothing is returned or stored.
     */
    public void printDiviTotals() {
        MongoCollection<Document> users = database.getCollection("players");
        FindIterable<Document> iterable = users.find();
        iterable.forEach(new Consumer<Document>() {
            // The accumulator is a field of the anonymous class, because a lambda cannot reassign
            // a captured local; it starts at 0 for this scan only.
            int totalEarnt = 0;
            @Override
            public void accept(Document document) {
                if (document.containsKey("total_divi_earned")) {
                    // getInteger casts the stored value to Integer, so total_divi_earned must hold
                    // a 32-bit int in every player record that has it.
                    int earnt = document.getInteger("total_divi_earned");
                    totalEarnt+=earnt;
                    System.out.println("username: " + document.getString("username") + ", earnt " + earnt + ". total divi earnt: " + totalEarnt);
                }
            }
        });

        MongoCollection<Document> exchanges = database.getCollection("exchange_logs");
        iterable = exchanges.find();
        iterable.forEach(new Consumer<Document>() {
            // A separate accumulator, so the exchange total does not carry over from the player
            // scan.
            int total = 0;
            @Override
            public void accept(Document document) {
                if (document.containsKey("amount")) {
                    int amount = document.getInteger("amount");
                    // price is read without its own containsKey check; logExchange and
                    // logExchangeAt each write amount and price together, so their records have
                    // both.
                    int price = document.getInteger("price");
                    // For example, a record with amount 3 and price 50 adds 150, and the printed
                    // value is the total over all records read so far.
                    total+=amount*price;
                    System.out.println(total);
                }
            }
        });
    }

    /**
     * Every log method here writes one new document with its own ObjectId, so identical repeated
     * calls create separate records rather than overwriting one.
     */
    public void logChat(String playerName, String ip, String message) {
        // The date comes from Misc.dateAndTime at the moment of the call, not from any time the
        // caller supplies.
        MongoCollection<Document> logs = database.getCollection("chat_logs");
        try {
            logs.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("date", Misc.dateAndTime())
                    .append("player_name", playerName)
                    .append("ip", ip)
                    .append("message", message));
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }
    public void logCommand(String playerName, String ip, String command) {
        MongoCollection<Document> logs = database.getCollection("command_logs");
        try {
            logs.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("date", Misc.dateAndTime())
                    .append("player_name", playerName)
                    .append("ip", ip)
                    .append("command", command));
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }

    /**
     * status is stored exactly as given; no set of allowed values is enforced here.
     */
    public void logLoginAttempt(String playerName, String ip, String status) {
        MongoCollection<Document> logs = database.getCollection("login_attempt_logs");
        try {
            logs.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("date", Misc.dateAndTime())
                    .append("player_name", playerName)
                    .append("ip", ip)
                    .append("status", status));
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }

    public void logButtonPress(String playerName, String ip, String button) {
        MongoCollection<Document> logs = database.getCollection("button_pressed_logs");
        try {
            logs.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("date", Misc.dateAndTime())
                    .append("player_name", playerName)
                    .append("ip", ip)
                    .append("button", button));
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }

    /**
     * amount is stored as a BSON int, matching the getInteger reads used elsewhere in this class
     * for numeric fields.
     */
    public void logDiviPayment(String playerName, String ip, int amount) {
        MongoCollection<Document> logs = database.getCollection("divi_payment_logs");
        try {
            logs.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("date", Misc.dateAndTime())
                    .append("player_name", playerName)
                    .append("ip", ip)
                    .append("amount", amount));
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }

    /**
     * Same document shape as logDiviPayment, but written to its own collection, so the two kinds
     * of record never mix.
     */
    public void logPrizePoolWinner(String playerName, String ip, int amount) {
        MongoCollection<Document> logs = database.getCollection("prize_pool_logs");
        try {
            logs.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("date", Misc.dateAndTime())
                    .append("player_name", playerName)
                    .append("ip", ip)
                    .append("amount", amount));
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }

    /**
     * Writes to exchange_logs, the collection printDiviTotals sums as amount times price.
     */
    public void logExchange(int itemId, String itemName, int amount, int price, String buyer, String seller) {
        MongoCollection<Document> logs = database.getCollection("exchange_logs");
        try {
            logs.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("date", Misc.dateAndTime())
                    .append("item_id", itemId)
                    .append("item_name", itemName)
                    .append("amount", amount)
                    .append("price", price)
                    .append("buyer_name", buyer)
                    .append("seller_name", seller));
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }

    /**
     * Uses the caller's date and time joined by one space instead of the current time, so a trade
     * can be recorded after the fact; neither string is checked for format.
     */
    public void logExchangeAt(String date, String time, int itemId, String itemName, int amount, int price, String buyer, String seller) {
        MongoCollection<Document> logs = database.getCollection("exchange_logs");
        try {
            logs.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("date", date + " " + time)
                    .append("item_id", itemId)
                    .append("item_name", itemName)
                    .append("amount", amount)
                    .append("price", price)
                    .append("buyer_name", buyer)
                    .append("seller_name", seller));
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }
    /**
     * Stores one team game result; the names list keeps the order given, and every record gets the
     * same fixed tournament label under a key that contains a space.
     */
    public void logQuadsData(String[] names, int gameScore, int gameTime, int headshots, int damage, int diviCollected, int bullseyeCount, int deaths) {
        MongoCollection<Document> games = database.getCollection("quads_games");
        try {
            // The result is kept only to print the inserted id below.
            InsertOneResult result = games.insertOne(new Document()
                    .append("_id", new ObjectId())
                    .append("players", Arrays.asList(names))
                    .append("score", gameScore)
                    .append("date_and_time", Misc.dateAndTime())
                    .append("tournament name", "DEC 2022 QUADS")
                    .append("total_game_time", gameTime)
                    .append("total_headshots", headshots)
                    .append("damage", damage)
                    .append("divi_collected", diviCollected)
                    .append("deaths", deaths)
                    .append("bullseye_count", bullseyeCount));
            // The printed id is the ObjectId appended above, as returned by the driver.
            System.out.println("Success! Inserted document id: " + result.getInsertedId());
        } catch (MongoException me) {
            System.err.println("Unable to insert due to an error: " + me);
        }
    }


    /**
     * Builds a single $set document of every persisted field and applies it to the record whose
     * username equals player.name. There is no upsert, so the account must already exist, which
     * authenticatePlayer ensures at login. $set leaves keys it does not name untouched, so
     * password and referral, which are not written here, keep their stored values.
     */
    public void savePlayer(Player player) {
        MongoCollection<Document> users = database.getCollection("players");
        Document query = new Document("username", player.name);
        Document user = new Document();
        PlayerInventory inventory = player.getInventory();
        PlayerEquipment equipment = player.getEquipment();
        PlayerBankVault bankVault = player.getBankVault();
        PlayerGameData data = player.getPGD();

        user.append("username", player.name);
        user.append("player_rights", player.playerRights);
        // loadPlayer does not read last_login_date back; the record keeps whatever value was saved
        // last.
        user.append("last_login_date", player.getPA().lastLoginDate);
        user.append("player_x", player.x);
        user.append("player_y", player.y);
        user.append("player_z", player.z);
        // Saved from npcKills, the same field loadPlayer restores total_kills into.
        user.append("total_kills", player.getPA().npcKills);
        user.append("player_skin", player.skin);
        user.append("chosen_character", player.chosenCharacterIndex);
        user.append("total_minutes_played", player.minutesPlayed);

        //inventory, bank, equipment
        user.append("inventory_item_ids", inventory.getInventoryItemIds());
        user.append("inventory_item_counts", inventory.getInventoryItemCounts());
        user.append("equipment_item_ids", equipment.getEquipmentIds());
        user.append("equipment_item_counts", equipment.getEquipmentCounts());
        user.append("bank_item_ids", bankVault.getBankVaultIds());
        user.append("bank_item_counts", bankVault.getBankVaultCounts());

        user.append("farmyard_invasion_solo_highscore", data.farmyardInvasionSoloHighscore);
        user.append("farmyard_invasion_duo_highscore", data.farmyardInvasionDuoHighscore);
        user.append("farmyard_invasion_quads_highscore", data.farmyardInvasionQuadsHighscore);

        // average_kills, average_damage and total_games come from PlayerGameData getters, and
        // loadPlayer does not restore any of these three keys.
        user.append("average_kills", data.getAverageKillsPerGame());
        user.append("average_damage", data.getAverageDamagePerGame());
        user.append("total_games", data.getAllGamesPlayed());
        user.append("games_won", data.getGamesWon());
        user.append("games_lost", data.getGamesLost());
        user.append("headshot_streak", data.getHighestHeadshotsStreak());
        user.append("total_damage", data.getTotalDamage());
        // Stored under telegramUserId, the key findTelegramIdFromName reads; loadPlayer reads it
        // back with getString, so the registered number must be a String.
        user.append("telegramUserId", player.getWallet().getRegisteredNumber());
        user.append("telegramUserIdConfirmed", player.getWallet().telegramUserIdConfirmed);

        user.append("total_headshots", data.getTotalHeadshots());
        user.append("total_bullseye", data.getTotalBullseye());
        // loadPlayer reads accuracy back with getDouble, so this value must be stored as a double
        // for the round trip to work.
        user.append("accuracy", data.getAccuracy());
        user.append("total_hits", data.getAllHits());
        user.append("total_misses", data.getAllMisses());

        user.append("total_divi_earned", data.getTotalDiviEarned());
        user.append("total_doge_earned", data.getTotalDogeEarned());
        user.append("siege_worlds_solo_highscore", data.siegeWorldsSoloHighScore);
        user.append("siege_worlds_duo_highscore", data.siegeWorldsDuoHighScore);
        user.append("siege_worlds_quads_highscore", data.siegeWorldsSquadsHighScore);

        user.append("total_damage_per_game", player.getHighscoreData().damage_per_game);
        user.append("total_headshots_per_game", player.getHighscoreData().headshots_per_game);
        user.append("total_kills_per_game", player.getHighscoreData().kills_per_game);

        // Only weapons with a positive value get a key, named by item index: weapon 7 with 120
        // damage gives damage_per_weapon_7 set to 120. Because $set removes nothing, a key stored
        // earlier keeps its old value whenever the current value is 0 and no key is written.
        for (int i = 0; i < ItemDef.totalItemsLoaded; i++) {
            if (data.getDamagePerWeapon(i) > 0)
                user.append("damage_per_weapon_" + i, data.getDamagePerWeapon(i));
            if (data.getKillsPerWeapon(i) > 0)
                user.append("kills_per_weapon_" + i, data.getKillsPerWeapon(i));
            if (data.getHeadshotsPerWeapon(i) > 0)
                user.append("headshots_per_weapon_" + i, data.getHeadshotsPerWeapon(i));
            if (data.getHitsPerWeapon(i) > 0)
                user.append("hits_per_weapon_" + i, data.getHitsPerWeapon(i));
            if (data.getMissesPerWeapon(i) > 0)
                user.append("misses_per_weapon_" + i, data.getMissesPerWeapon(i));
        }

        // Unlike the weapon loop, every enemy type index is written, zeros included, so these keys
        // always reflect the current counters.
        for (int i = 0; i < NPC.MAX_ENEMY_TYPES; i++) {
            user.append("kills_enemy_type_" + i, data.getEnemyKills(i));
            user.append("damage_enemy_type_" + i, data.getEnemyDamage(i));
            user.append("hits_enemy_type_" + i, data.getHitsOnTarget(i));
        }

        // Keys use the BodyPart enum's ordinal positions; reordering that enum would map stored
        // hits onto different body parts at the next load.
        for (int i = 0; i < PlayerGameData.BodyPart.values().length; i++) {
            user.append("enemy_body_part_hit_" + i, data.getBodyPartHits(i));
        }

        user.append("rocks_mined", data.rocksMined);
        user.append("fountain_donations", data.fountainDonations);

        Document update = new Document();
        update.append("$set", user);

        // With no upsert, a username that matches no record saves nothing and raises no error.
        users.updateOne(query, update);
    }

    /**
     * Returns 1 after loading and -1 when authentication fails. Each stored key is applied only if
     * present, so for a new account, whose record holds only username, password, ip_address and
     * date_created, every other field keeps the Player's existing value.
     */
    public int loadPlayer(String username, String password, Player player, String ipAddress) {
        boolean authenticated = authenticatePlayer(username, password, ipAddress);
        if (!authenticated) {
            // Sends the client a login response with status byte 1 and zero for every remaining
            // value before giving up.
            player.getPP().sendLoginResponse((byte)1, (short) 0, 0, 0f, 0f, 0f);
            return -1;
        }

        MongoCollection<Document> users = database.getCollection("players");
        BasicDBObject query = new BasicDBObject("username", username);
        // Fetched again because authenticatePlayer returns only a boolean; it found or created
        // this record just before.
        Document user = users.find(query).first();
        PlayerGameData data = player.getPGD();
        // The name is taken from the login argument, and savePlayer later matches the stored
        // record by this value.
        player.name = username;

        if (user.containsKey("player_rights"))
            player.playerRights = user.getInteger("player_rights");
        if (user.containsKey("referral"))
            player.referral = user.getString("referral");
        // Coordinates are read as Double and narrowed to float, so they must be stored as BSON
        // doubles.
        if (user.containsKey("player_x"))
            player.x = user.getDouble("player_x").floatValue();
        if (user.containsKey("player_y"))
            player.y = user.getDouble("player_y").floatValue();
        if (user.containsKey("player_z"))
            player.z = user.getDouble("player_z").floatValue();
        if (user.containsKey("player_skin"))
            player.skin = user.getString("player_skin");
        if (user.containsKey("chosen_character"))
            player.chosenCharacterIndex = user.getInteger("chosen_character");
        // The loaded character's rules set the health, as a new pick does.
        player.getPA().SetPlayerHealth();
        // Health starts full at the maximum just computed rather than at a stored value; this must
        // follow the chosen_character read so the maximum uses the loaded character.
        player.hitPoints = (int) player.getPA().maxHP;

        if (user.containsKey("total_minutes_played"))
            player.minutesPlayed = user.getInteger("total_minutes_played");
        if (user.containsKey("total_kills"))
            player.getPA().npcKills = user.getInteger("total_kills");

        //inventory, bank vault, equipment
        if (user.containsKey("inventory_item_ids") && user.containsKey("inventory_item_counts")) {
            // The driver decodes a BSON array as an ArrayList; the raw cast checks neither element
            // type nor that both lists have equal length.
            ArrayList<Integer> itemIds = (ArrayList) user.get("inventory_item_ids");
            ArrayList<Integer> itemCounts = (ArrayList) user.get("inventory_item_counts");
            player.getInventory().setData(itemIds, itemCounts);
        }

        if (user.containsKey("equipment_item_ids") && user.containsKey("equipment_item_counts")) {
            ArrayList<Integer> itemIds = (ArrayList) user.get("equipment_item_ids");
            ArrayList<Integer> itemCounts = (ArrayList) user.get("equipment_item_counts");
            player.getEquipment().setData(itemIds, itemCounts);
        }

        if (user.containsKey("bank_item_ids") && user.containsKey("bank_item_counts")) {
            ArrayList<Integer> itemIds = (ArrayList) user.get("bank_item_ids");
            ArrayList<Integer> itemCounts = (ArrayList) user.get("bank_item_counts");
            player.getBankVault().setData(itemIds, itemCounts);
        }

        if (user.containsKey("farmyard_invasion_solo_highscore"))
            data.farmyardInvasionSoloHighscore = user.getInteger("farmyard_invasion_solo_highscore");
        if (user.containsKey("farmyard_invasion_duo_highscore"))
            data.farmyardInvasionDuoHighscore = user.getInteger("farmyard_invasion_duo_highscore");
        if (user.containsKey("farmyard_invasion_quads_highscore"))
            data.farmyardInvasionQuadsHighscore = user.getInteger("farmyard_invasion_quads_highscore");
        if (user.containsKey("siege_worlds_solo_highscore"))
            data.siegeWorldsSoloHighScore = user.getInteger("siege_worlds_solo_highscore");
        if (user.containsKey("siege_worlds_duo_highscore"))
            data.siegeWorldsDuoHighScore = user.getInteger("siege_worlds_duo_highscore");
        if (user.containsKey("siege_worlds_quads_highscore"))
            data.siegeWorldsSquadsHighScore = user.getInteger("siege_worlds_quads_highscore");


        if (user.containsKey("games_won"))
            player.getPA().gamesWon = user.getInteger("games_won");
        if (user.containsKey("games_lost"))
            player.getPA().gamesLost = user.getInteger("games_lost");
        if (user.containsKey("headshot_streak"))
            data.headshotStreak = user.getInteger("headshot_streak");

        if (user.containsKey("total_damage"))
            data.totalDamage = user.getInteger("total_damage");
        if (user.containsKey("total_headshots"))
            player.getPA().totalHeadshots = user.getInteger("total_headshots");
        if (user.containsKey("total_bullseye"))
            player.getPA().totalBullseye = user.getInteger("total_bullseye");

        // Read with getDouble, matching the double that savePlayer writes under accuracy.
        if (user.containsKey("accuracy"))
            player.getPA().accuracy = user.getDouble("accuracy");
        if (user.containsKey("total_hits"))
            data.totalHits = user.getInteger("total_hits");
        if (user.containsKey("total_misses"))
            data.totalMisses = user.getInteger("total_misses");
        if (user.containsKey("total_divi_earned"))
            data.totalDiviEarned = user.getInteger("total_divi_earned");
        if (user.containsKey("total_doge_earned"))
            data.totalDogeEarned = user.getInteger("total_doge_earned");

        // getString requires the stored value to be a String.
        if (user.containsKey("telegramUserId"))
            player.getWallet().setRegisteredNumber(user.getString("telegramUserId"));

        // Stored and read as an int rather than a boolean.
        if (user.containsKey("telegramUserIdConfirmed"))
            player.getWallet().telegramUserIdConfirmed = user.getInteger("telegramUserIdConfirmed");

        // Keys are read only for indexes below totalItemsLoaded, so each weapon stats array must
        // hold at least that many entries and stored keys for higher indexes are ignored.
        for (int i = 0; i < ItemDef.totalItemsLoaded; i++) {
            if (user.containsKey("damage_per_weapon_" + i))
                data.weaponDamages[i] = user.getInteger("damage_per_weapon_" + i);
            if (user.containsKey("kills_per_weapon_" + i))
                data.weaponKills[i] = user.getInteger("kills_per_weapon_" + i);
            if (user.containsKey("headshots_per_weapon_" + i))
                data.weaponHeadshots[i] = user.getInteger("headshots_per_weapon_" + i);
            if (user.containsKey("hits_per_weapon_" + i))
                data.weaponHits[i] = user.getInteger("hits_per_weapon_" + i);
            if (user.containsKey("misses_per_weapon_" + i))
                data.weaponMisses[i] = user.getInteger("misses_per_weapon_" + i);
        }

        // Missing keys leave the array entry at its current value; savePlayer writes every index
        // here, so a record saved once has them all.
        for (int i = 0; i < NPC.MAX_ENEMY_TYPES; i++) {
            if (user.containsKey("kills_enemy_type_" + i))
                data.numberOfEnemyTypeKills[i] = user.getInteger("kills_enemy_type_" + i);
            if (user.containsKey("damage_enemy_type_" + i))
                data.damageDoneToEachEnemyType[i] = user.getInteger("damage_enemy_type_" + i);
            if (user.containsKey("hits_enemy_type_" + i))
                data.hitsOnTargetToEachEnemyType[i] = user.getInteger("hits_enemy_type_" + i);
        }

        // Same ordinal mapping as in savePlayer; the array must have one slot per BodyPart value.
        for (int i = 0; i < PlayerGameData.BodyPart.values().length; i++) {
            if (user.containsKey("enemy_body_part_hit_" + i))
                data.bodyPartHits[i] = user.getInteger("enemy_body_part_hit_" + i);
        }

        if (user.containsKey("total_damage_per_game"))
            player.getHighscoreData().damage_per_game = user.getInteger("total_damage_per_game");
        if (user.containsKey("total_headshots_per_game"))
            player.getHighscoreData().headshots_per_game = user.getInteger("total_headshots_per_game");
        if (user.containsKey("total_kills_per_game"))
            player.getHighscoreData().kills_per_game = user.getInteger("total_kills_per_game");

        if (user.containsKey("rocks_mined"))
            data.rocksMined = user.getInteger("rocks_mined");

        if (user.containsKey("fountain_donations"))
            data.fountainDonations = user.getInteger("fountain_donations");

        return 1;
    }

    /**
     * Returns an empty string when no account has this username or the record has no
     * telegramUserId key; otherwise the stored string.
     */
    public String findTelegramIdFromName(String username) {
        String mobileNumber = "";
        MongoCollection<Document> users = database.getCollection("players");
        BasicDBObject query = new BasicDBObject("username", username);
        Document user = users.find(query).first();

        if (user != null && user.containsKey("telegramUserId"))
            mobileNumber = user.getString("telegramUserId");

        return mobileNumber;
    }

    /**
     * Returns false for a null username or password, a disallowed new name, a failed account
     * creation, a record with no password key, or a password that does not match. A new allowed
     * name gets its account created here, so the first login with any password both registers and
     * succeeds.
     */
    private boolean authenticatePlayer(String username, String password, String ipAddress) {
        if (username != null && password != null) {
            System.out.println("User attempting login: " + username);
            MongoCollection<Document> users = database.getCollection("players");
            Document user = users.find(new BasicDBObject("username", username)).first();
            if (user == null) {
                System.out.println("Username " + username + " not found in the database");
                // check username requirements before creating the account
                if (Misc.usernameAllowed(username)) {
                    createNewAccount(username, password, ipAddress);
                    // Re-reads the record instead of trusting createNewAccount, which prints
                    // insert errors without reporting them; a disallowed name skips creation, so
                    // user stays null and the next check refuses it.
                    user = users.find(new BasicDBObject("username", username)).first();
                }
                if (user == null) {
                    System.out.println("Failed to create account for " + username);
                    return false;
                }
            }
            // An existing record without a password can never be logged into.
            if (!user.containsKey("password")) {
                System.out.println("error, the user account file does not contain a password field");
                return false;
            }

            String storedPassword = user.getString("password");
            // Misc.passwordMatches compares the given password against the stored value, whichever
            // format it is in.
            if (!Misc.passwordMatches(password, storedPassword)) {
                System.out.println("Invalid password provided for the account " + username);
                return false;
            }
            // An older account holds an MD5 hex: store the salted hash in its place.
            if (!storedPassword.startsWith("pbkdf2$")) {
                users.updateOne(new BasicDBObject("username", username),
                        new Document("$set", new Document("password", Misc.hashPassword(password))));
            }
            return true;
        } else {
            System.out.println(
                    "ERROR: username and password sent incorrectly from client, no data received in one or the other");
            return false;
        }
    }

    /**
     * Reads the single record matched by global 0, adds the in-memory GlobalStats counters to the
     * stored totals and writes only fields that grew. For example, 100 stored kills plus 5
     * monstersKilled writes 105. Upsert creates the record on first use, with the query's global
     * field included. This method only reads the GlobalStats counters and does not reset them.
     */
    public void updateGlobalStats() {
        MongoCollection<Document> global = database.getCollection("global");
        BasicDBObject query = new BasicDBObject("global", 0);
        Document stats = global.find(query).first();
        // An empty document makes every containsKey check below fail, so each old total starts at
        // 0.
        if (stats == null) {
            stats = new Document();
        }
        int oldMonsterKills = 0;
        int oldDiviEarned = 0;
        int oldFountainDonations = 0;

        if (stats.containsKey("total_monster_kills")) {
            oldMonsterKills = stats.getInteger("total_monster_kills");
        }
        if (stats.containsKey("total_divi_earned")) {
            oldDiviEarned = stats.getInteger("total_divi_earned");
        }
        if (stats.containsKey("fountain_of_fortune_donations")) {
            oldFountainDonations = stats.getInteger("fountain_of_fortune_donations");
        }

        int monsterKills = oldMonsterKills+GlobalStats.monstersKilled;
        int diviEarned = oldDiviEarned+GlobalStats.diviRewarded;
        int fountainDonations = oldFountainDonations+GlobalStats.fountainOfFortuneDonations;
        Document changes = new Document();
        // A field is written only when its counter added a positive amount; a zero or negative
        // counter leaves that field unchanged.
        if (monsterKills > oldMonsterKills)
            changes.append("total_monster_kills", monsterKills);
        if (diviEarned > oldDiviEarned)
            changes.append("total_divi_earned", diviEarned);
        if (fountainDonations > oldFountainDonations)
            changes.append("fountain_of_fortune_donations", fountainDonations);

        Document update = new Document();
        update.append("$set", changes);

        // Nothing is written when no field grew.
        if (!changes.isEmpty()) {
            global.updateOne(query, update, new UpdateOptions().upsert(true));
        }
        // Printed on every call, whether or not anything was written.
        System.out.println("updating global stats.");
    }
}
