/*
 * End-to-end tests that log clients into the running test server, drive them with chat lines and
 * "!"-prefixed raw packets, and wait for what the server sends back. player() logs in under a
 * fresh name and stays in the lobby; inGame() also sends /du and returns only after the
 * joined-instance reply, so tests can compare players inside and outside an instance.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.model.players.PlayerPackets.*;

import java.nio.ByteBuffer;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.TestServer.Msg;
import server.TestServer.TestClient;

class ChatMovementTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static TestClient player() throws Exception {
		return TestClient.login(TestServer.newName());
	}

	static TestClient inGame() throws Exception {
		TestClient c = player();
		c.send("/du");
		c.await(JOINED_INSTANCE, m -> m.fields().get() == 1);
		return c;
	}

	@Test
	void chatReachesItsInstanceAndIsLoggedAndCommandsRun() throws Exception {
		// a and b stay in the lobby while c is in an instance, so the chat must reach b and stay
		// away from c for 500 ms.
		TestClient a = player(), b = player(), c = inGame();
		a.send("hello there");
		b.awaitMessage(a.name + ": hello there");
		assertTrue(c.none(MESSAGE, m -> m.text().contains("hello there"), 500));
		// The line is also stored in the chat_logs collection under the sender's name.
		assertNotNull(LoginTest.logs("chat_logs").find(new Document("player_name", a.name)
				.append("message", "hello there")).first());
		a.send("/players");
		a.awaitMessage("players online.");
	}

	@Test
	void movesAnimationsAndVoiceReachTheInstanceAndWaterFollowsHeight() throws Exception {
		TestClient a = player(), b = player();
		// The voice id goes first so it is already set when the update is broadcast; it ends the
		// copy b receives.
		a.send("!19 s:voice7");
		// Fields in the order PlayerUpdatePacket reads them: position, rotation, look angle,
		// animation x and z, magnitude, flags, three bytes, fall distance, then two strings.
		a.send("!43 f:11.5 f:22 f:33 f:90 f:10 f:0.5 f:-0.25 f:1 b:3 b:1 b:0 b:1 f:0 s:Fps s:Run3rd");
		ByteBuffer u = b.await(PLAYER_UPDATE, m -> m.fields().getInt() == a.uuid && m.fields().getInt(4) == 1150)
				.fields();
		// Floats travel as ints times 100: x 11.5 gives 1150, rotation 90 gives 9000, look angle
		// 10 gives 1000.
		int[] expected = { a.uuid, 1150, 2200, 3300, 9000, 1000 };
		for (int value : expected) {
			assertEquals(value, u.getInt());
		}
		u.getInt();
		assertEquals(a.name, Msg.str(u));
		assertEquals(List.of(50, -25, 100), List.of(u.getInt(), u.getInt(), u.getInt()));
		// Another player's copy has no first-person animation; the flags byte is followed directly
		// by the third-person one.
		assertEquals(3, u.get());
		assertEquals("Run3rd", Msg.str(u));
		assertEquals("voice7", Msg.str(u));

		TestClient c = inGame();
		c.moveTo(500, 50, 750);
		b.moveTo(93, 5, 317);
		// The pause and clear drop messages caused by the earlier moves, so only the drop to
		// height 5 can produce UNDER_WATER.
		Thread.sleep(300);
		c.clear();
		assertTrue(c.none(UNDER_WATER, m -> true, 500));
		c.moveTo(500, 5, 750);
		assertEquals(10, c.await(UNDER_WATER, m -> true).fields().getInt());
		// b, at height 5 but outside an instance, gets no water message, and only lobby players
		// see a's updates.
		assertTrue(b.none(UNDER_WATER, m -> true, 0));
		assertFalse(b.none(PLAYER_UPDATE, m -> m.fields().getInt() == a.uuid, 0));
		assertTrue(c.none(PLAYER_UPDATE, m -> m.fields().getInt() == a.uuid, 0));
	}

	@Test
	void forgeTrackerAndPlacingAnItem() throws Exception {
		TestClient a = TestClient.admin();
		a.send("!21 i:35 b:1");
		a.send("/forge 35");
		a.awaitMessage("waiting to be claimed");
		a.send("!21 i:35 b:0");
		a.send("/forge 35");
		a.awaitMessage("You need 4 of this item");
		a.send("/item 151");
		a.send("/item 12");
		a.await(INVENTORY, m -> m.itemIds().subList(0, 2).equals(List.of(151, 12)));
		a.send("!52 i:151 i:0 f:100 f:200");
		a.awaitMessage("You need to equip a hammer");
		a.send("!45 i:12 i:1");
		a.send("!52 i:151 i:0 f:100 f:200");
		a.await(INVENTORY, m -> m.itemIds().get(0) == -1);
		a.await(GROUND_ITEMS, m -> {
			ByteBuffer f = m.fields();
			for (int i = f.getInt(); i > 0; i--) {
				// Single & keeps all four reads of an entry running even when the first comparison
				// fails, so the next entry starts at its own first int.
				if (f.getInt() == 151 & f.getInt() == 100 & f.getInt() == 200 & f.getInt() == 1) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	void remainingCommandsAndButtons() throws Exception {
		TestClient a = TestClient.admin(), b = player();
		a.send("/interface Shop");
		a.awaitInterface("Shop");
		a.send("/sendframe Title Hi");
		assertEquals("Hi", a.awaitFrame("Title"));
		a.send("/flash");
		a.awaitInterface("ScreenFlash");
		a.send("/sound 1 2 3");
		a.send("/setrights " + b.name + " 3");
		a.awaitMessage("Command success");
		b.awaitMessage(a.name + " has given you rights of 3");
		b.send("/allah akbar");
		for (TestClient c : new TestClient[] { a, b }) {
			c.await(SOUND_3D, m -> m.text().equals("sniper_reload"));
			c.await(GFX, m -> m.text().equals("rocket_explosion"));
		}
		a.send("/getmobile");
		a.awaitMessage("Your registered number is");
		a.send("/playernumber_" + b.name);
		a.awaitMessage(b.name + " mobile number not set");
		a.send("/trophyroom");
		// A first int of -1 marks the player's own update; offsets 4 and 12 are x and z, putting
		// the player at 121, 358.
		a.await(PLAYER_UPDATE, m -> m.fields().getInt() == -1 && m.fields().getInt(4) == 12100
				&& m.fields().getInt(12) == 35800);
		a.clear();
		a.send("/lobby");
		a.await(JOINED_LOBBY, m -> true);
		for (String line : new String[] { "/request", "/apitest", "/closeexchange", "!6 S:Exchange_ExitButton",
				"!6 S:DiviGo_Close" }) {
			a.send(line);
		}
		a.await(INTERFACE, m -> {
			ByteBuffer f = m.fields();
			return Msg.str(f).equals("DiviGoCanvas") && f.get() == 0;
		});
		a.send("/item 8");
		// Opens the vault through vault_trigger and closes it once by command and once by button;
		// after each, using item 8 from slot 0 must reach its health reply.
		for (String close : new String[] { "/closeVault", "!6 S:BankVault_ExitVault_Button" }) {
			a.send("!41 s:vault_trigger i:0 i:0");
			a.awaitInterface("BankVaultCanvas");
			a.send(close);
			a.send("!45 i:8 i:0");
			a.awaitMessage("Your health is already full.");
		}
	}

	@Test
	void aNumberIsShownToItsOwnerAndRightsGoNoHigherThanTheGiversOwn() throws Exception {
		TestClient a = player(), b = player();
		String number = "" + System.currentTimeMillis();
		a.send("/register +" + number);
		a.send("/playernumber_" + a.name);
		a.awaitMessage(a.name + " mobile number " + number);
		b.send("/playernumber_" + a.name);
		b.send("/playernumber_" + b.name);
		b.awaitMessage(b.name + " mobile number not set");
		assertTrue(b.none(MESSAGE, m -> m.text().startsWith(a.name), 0));
		String name = TestServer.newName();
		// An account with rights 3 cannot raise itself to 4, but may set 3.
		TestServer.createAccount(name, "secret", 3);
		TestClient c = TestClient.login(name);
		c.send("/setrights " + name + " 4");
		c.send("/setrights " + name + " 3");
		c.awaitMessage(name + " has given you rights of 3");
		assertTrue(c.none(MESSAGE, m -> m.text().endsWith("rights of 4"), 0));
	}
}
