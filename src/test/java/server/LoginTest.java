/*
 * Checks logging in and saving: account creation on first login, refused passwords and names, the
 * login attempt log, lobby visibility between two players, and saving on logout or a dropped
 * connection followed by a restore on the next login. Results are read straight from MongoDB, the
 * players collection through TestServer.players and the logs through logs.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.model.players.PlayerPackets.*;

import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import server.TestServer.Msg;
import server.TestServer.TestClient;
import server.util.Misc;

class LoginTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static MongoCollection<Document> logs(String name) {
		// A new MongoClient is created on every call, reading the siege_worlds database.
		return MongoClients.create(Config.MONGODB_URI).getDatabase("siege_worlds").getCollection(name);
	}

	/** Status, uuid, rights, x, y, z of the login response. */
	static ByteBuffer response(String name, String password) throws Exception {
		return TestClient.connect(name, password, Config.SERVER_PORT).await(LOGIN_RESPONSE, m -> true).fields();
	}

	static Document saved(String name) {
		return TestServer.players().find(Filters.eq("username", name)).first();
	}

	@Test
	void newAccountRightPasswordWrongPasswordAndRefusedName() throws Exception {
		String name = TestServer.newName();
		TestClient.login(name).await(JOINED_LOBBY, m -> true);
		// An unknown name creates the account at login, and the stored password is not the plain
		// MD5 of the password.
		assertNotEquals(Misc.MD5("secret"), saved(name).getString("password"), "a salted hash");
		TestClient.login(name);
		TestClient wrong = TestClient.connect(name, "wrong", Config.SERVER_PORT);
		// A wrong password gets status 1 and the server closes the socket.
		assertEquals(1, wrong.await(LOGIN_RESPONSE, m -> true).fields().get());
		assertTrue(wrong.awaitClosed(), "closed");
		// A name with a space and a 13-character name are both refused, and neither is saved.
		for (String refused : new String[] { "no spaces", "thirteenchars" }) {
			assertEquals(1, response(refused, "secret").get());
			assertNull(saved(refused));
		}
		List<String> attempts = logs("login_attempt_logs").find(Filters.eq("player_name", name))
				.map(d -> d.getString("status")).into(new java.util.ArrayList<>());
		// The log for this name holds the two good logins and the wrong password, in that order.
		assertEquals(List.of("success", "success", "refused"), attempts);
	}

	@Test
	void twoPlayersInTheLobbySeeEachOther() throws Exception {
		TestClient a = TestClient.login(TestServer.newName()), b = TestClient.login(TestServer.newName());
		for (TestClient[] pair : new TestClient[][] { { a, b }, { b, a } }) {
			// A uuid is a slot that an earlier player may have left, so the update is matched by name too.
			pair[0].await(PLAYER_UPDATE, m -> m.fields().getInt() == pair[1].uuid
					&& pair[1].name.equals(Msg.str(m.fields().position(28))));
			pair[0].await(APPEARANCE, m -> m.fields().getInt() == pair[1].uuid);
		}
	}

	@Test
	void logoutOrDroppedConnectionSavesAndLoginRestores() throws Exception {
		String name = TestServer.newName();
		TestServer.createAccount(name, "secret", 4);
		// Each listed key gets the value i + 1, so every field is distinct and a swapped field
		// would fail.
		Document stats = new Document("accuracy", 0.25).append("player_skin", "Character_5");
		String[] keys = { "total_kills", "games_won", "games_lost", "headshot_streak", "total_damage",
				"total_headshots", "total_bullseye", "total_hits", "total_misses", "total_divi_earned",
				"total_doge_earned", "farmyard_invasion_solo_highscore", "farmyard_invasion_duo_highscore",
				"farmyard_invasion_quads_highscore", "siege_worlds_solo_highscore", "siege_worlds_duo_highscore",
				"siege_worlds_quads_highscore", "total_damage_per_game", "total_headshots_per_game",
				"total_kills_per_game", "damage_per_weapon_3", "kills_per_weapon_3", "headshots_per_weapon_3",
				"hits_per_weapon_3", "misses_per_weapon_3", "kills_enemy_type_2", "damage_enemy_type_2",
				"hits_enemy_type_2", "enemy_body_part_hit_1", "rocks_mined", "fountain_donations",
				"telegramUserIdConfirmed" };
		for (int i = 0; i < keys.length; i++) {
			stats.append(keys[i], i + 1);
		}
		// $set keeps the password and rights that createAccount stored.
		TestServer.players().updateOne(Filters.eq("username", name), new Document("$set", new Document(stats)
				.append("inventory_item_ids", List.of(22)).append("inventory_item_counts", List.of(1))
				.append("bank_item_ids", List.of(5, 7)).append("bank_item_counts", List.of(1, 1))
				.append("equipment_item_ids", List.of(12, 30)).append("equipment_item_counts", List.of(1, 1))));

		TestClient c = TestClient.login(name);
		// Item 8 is added live, so the saved inventory must hold state changed during the session,
		// not only what was loaded.
		c.send("/item 8");
		c.await(INVENTORY, m -> m.itemIds().containsAll(List.of(22, 8)));
		c.moveTo(123, 45, 678);
		c.send("!2");
		assertTrue(c.awaitClosed(), "closed");
		Document doc = saved(name);
		// The account was created with a plain MD5, and logging in replaced that value.
		assertNotEquals(Misc.MD5("secret"), doc.getString("password"), "the MD5 record is hashed anew");
		stats.forEach((key, value) -> assertEquals(value, doc.get(key), key));
		assertEquals(123.0, doc.getDouble("player_x"));

		c = TestClient.connect(name, "secret", Config.SERVER_PORT);
		ByteBuffer r = c.await(LOGIN_RESPONSE, m -> true).fields();
		assertEquals(0, r.get());
		// Skips the uuid short. The next int is the rights, 4, and the position ints are divided
		// by 100 to compare with 123, 45, 678.
		r.getShort();
		assertEquals(4, r.getInt());
		assertEquals(List.of(123, 45, 678), List.of(r.getInt() / 100, r.getInt() / 100, r.getInt() / 100));
		c.await(INVENTORY, m -> m.itemIds().containsAll(List.of(22, 8)));
		c.await(BANK, m -> m.itemIds().subList(0, 2).equals(List.of(5, 7)));
		ByteBuffer look = c.await(APPEARANCE, m -> m.fields().getInt() == -1).fields();
		// Own appearance: the -1 id, the skin string, an int and a byte, then the equipment ids 12
		// and 30.
		look.getInt();
		assertEquals("Character_5", Msg.str(look));
		look.getInt();
		look.get();
		assertEquals(List.of(12, 30), List.of(look.getInt(), look.getInt()));

		c.awaitMessage(Config.WELCOME_MESSAGE);
		c.moveTo(200, 30, 300);
		c.send("/players");
		c.awaitMessage("players online");
		// The socket field is private, so it is read by reflection. abort drops the connection
		// with no close handshake.
		java.lang.reflect.Field ws = TestClient.class.getDeclaredField("ws");
		ws.setAccessible(true);
		((WebSocket) ws.get(c)).abort();
		// Polls for up to 10 s (100 × 100 ms) until the save from the dropped connection holds x
		// 200.
		for (int i = 0; i < 100 && saved(name).getDouble("player_x") != 200.0; i++) {
			Thread.sleep(100);
		}
		Document dropped = saved(name);
		assertEquals(200.0, dropped.getDouble("player_x"));
		stats.forEach((key, value) -> assertEquals(value, dropped.get(key), key));
		assertNotNull(dropped.get("last_login_date"));
	}
}
