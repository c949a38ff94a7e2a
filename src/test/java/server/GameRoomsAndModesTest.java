/*
 * Drives the live server through WebSocket clients to check game rooms and modes: duo and squad
 * rooms built from lobby buttons, the solo wave game, the undead game and the open world. Tests
 * log clients in through user or play, so the keep-alive thread started in start reports a
 * position for each of them once a second. logOut then logs every listed client out after each
 * test. Helpers parse room lists and join messages from a client's inbox, then look up server
 * state through PlayerManager and GameInstanceManager to check which instance a player is in.
 */
package server;

import static org.junit.jupiter.api.Assertions.*;
import static server.model.players.PlayerPackets.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.TestServer.Msg;
import server.TestServer.TestClient;
import server.model.content.gamemode.GameInstance;
import server.model.content.gamemode.GameInstanceManager;
import server.model.content.gamemode.WaveGame;
import server.model.content.gamemode.impl.DawnUndeadGame;
import server.model.content.gamemode.impl.OpenWorld;
import server.model.content.gamemode.impl.SiegeWorldsGame;
import server.model.npc.NPC;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.util.Misc;

class GameRoomsAndModesTest {

	/**
	 * Clients in play: each reports standing above the water once a second, which also keeps it
	 * connected.
	 */
	static final List<TestClient> clients = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		// The loop runs for the life of the test JVM. A failed send, such as one to a socket that
		// has already closed, is swallowed so that one dead client cannot end the loop.
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(1000);
					// Going through send takes the client's lock, so this report never interleaves
					// with a test's own send on the same WebSocket.
					clients.forEach(c -> send(c, "!43 f:500 f:40 f:750 f:0 f:0 f:0 f:0 f:0 b:0 b:0 b:0 b:1 f:0 s:Idle s:Idle"));
				} catch (Exception e) {
				}
			}
		});
		// As a daemon the thread does not keep the JVM alive once the tests end.
		t.setDaemon(true);
		t.start();
	}

	@AfterEach
	void logOut() {
		// "!2" logs a client out. Emptying the list afterwards stops the keep-alive thread from
		// writing to closed sockets during the next test.
		clients.forEach(c -> send(c, "!2"));
		clients.clear();
	}

	static void send(TestClient c, String line) {
		// Both the keep-alive thread and the test thread send on the same client, so sends are
		// serialized per client. Checked exceptions are wrapped so this method fits inside forEach
		// lambdas.
		synchronized (c) {
			try {
				c.send(line);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	static TestClient play(TestClient c) {
		clients.add(c);
		return c;
	}

	static TestClient user() throws Exception {
		return play(TestClient.login(TestServer.newName()));
	}

	static Player player(TestClient c) {
		return PlayerManager.getInstance().getPlayerWithId(c.uuid);
	}

	/**
	 * The game the client has joined; the messages before are dropped.
	 */
	static GameInstance game(TestClient c) throws Exception {
		// Waits for a JOINED_INSTANCE whose first byte is 1. clear then drops every queued
		// message, including any that came after the join, so later awaits see only newer traffic.
		// The instance itself is looked up from the server-side Player, not from the message.
		c.await(JOINED_INSTANCE, m -> m.fields().get() == 1);
		c.clear();
		return GameInstanceManager.getInstance(player(c).gameInstanceId);
	}

	static int opened(Msg m) {
		ByteBuffer b = m.fields();
		// Skips the interface name; the byte after it is 1 when the interface was opened, as the
		// tests expect.
		Msg.str(b);
		return b.get();
	}

	/**
	 * The type, players and capacity of the owner's room in a room list, or null.
	 */
	static int[] room(Msg m, String owner) {
		ByteBuffer b = m.fields();
		// Layout: a count byte, then for each room a length-prefixed owner name and three bytes
		// for type, players and capacity. All three bytes are read even for other owners, so the
		// buffer stays aligned on the next entry. A duo room made by a with one player reads {0,
		// 1, 2}.
		for (int n = b.get(); n > 0; n--) {
			boolean his = Msg.str(b).equals(owner);
			int[] r = { b.get(), b.get(), b.get() };
			if (his) {
				return r;
			}
		}
		return null;
	}

	static int[] awaitRoom(TestClient c, String owner, int players) throws Exception {
		// The predicate parses fresh duplicates of the body, so calling room twice consumes
		// nothing. The matched message is parsed once more to return its triple.
		return room(c.await(GAME_ROOMS, m -> room(m, owner) != null && room(m, owner)[1] == players), owner);
	}

	@Test
	void duoRoomStartsOneGameForBothWithAVoiceChannel() throws Exception {
		TestClient a = user(), b = user(), c = user();
		// b presses FindInstances_Button before a creates the room, and awaitRoom then reads the
		// room lists that reach b.
		send(b, "!6 S:FindInstances_Button");
		send(a, "!6 S:CreateRoom_Duo");
		assertArrayEquals(new int[] { 0, 1, 2 }, awaitRoom(b, a.name, 1));
		send(b, "!6 S:Join_Room_" + a.name);
		for (TestClient x : List.of(a, b)) {
			// Each player must get a VOICE_CHANNEL message whose first byte is 1. The next byte is
			// skipped, and the channel name must be "room_" followed by that player's game
			// instance id.
			ByteBuffer v = x.await(VOICE_CHANNEL, m -> m.fields().get() == 1).fields();
			v.get();
			assertEquals("room_" + player(x).gameInstanceId, Msg.str(v));
		}
		GameInstance g = game(a);
		assertSame(g, game(b));
		assertTrue(g instanceof SiegeWorldsGame && g.maxPlayers == 2 && g.containsPlayer(b.uuid));
		// Once the game has started, a repeated join from b and a join from c change nothing: c
		// gets no JOINED_INSTANCE within a second, and b is in exactly one instance.
		send(b, "!6 S:Join_Room_" + a.name);
		send(c, "!6 S:Join_Room_" + a.name);
		assertTrue(c.none(JOINED_INSTANCE, m -> true, 1000));
		assertEquals(1, Arrays.stream(GameInstanceManager.gameInstances).filter(i -> i != null && i.containsPlayer(b.uuid)).count());
	}

	@Test
	void squadNeedsAWalletNumberAndClosesWhenItsOwnerLeaves() throws Exception {
		TestClient c = user();
		send(c, "!6 S:FindInstances_Button");
		send(c, "!6 S:CreateRoom_Squad");
		// c has no telegramUserId stored, so the squad button opens RegisterMobileCanvas instead
		// of making a room.
		assertEquals(1, opened(c.awaitInterface("RegisterMobileCanvas")));
		String owner = TestServer.newName();
		// The owner is inserted directly with a telegramUserId and an MD5 of "secret", so
		// TestClient.login's default password works for it.
		TestServer.players().insertOne(new Document("username", owner).append("password", Misc.MD5("secret"))
				.append("player_rights", 0).append("telegramUserId", "447700900123"));
		TestClient d = play(TestClient.login(owner));
		send(d, "!6 S:CreateRoom_Squad");
		// A squad room reads type 1, one player, capacity 4.
		assertArrayEquals(new int[] { 1, 1, 4 }, awaitRoom(c, owner, 1));
		send(c, "!6 S:Join_Room_" + owner);
		awaitRoom(c, owner, 2);
		// Back_Instance_Button takes c out of the room, so the count drops from 2 to 1.
		send(c, "!6 S:Back_Instance_Button");
		awaitRoom(c, owner, 1);
		send(c, "!6 S:Join_Room_" + owner);
		awaitRoom(c, owner, 2);
		// Clearing matters here: room lists sent before the room existed also lack it and would
		// satisfy the null wait at once.
		c.clear();
		send(d, "!6 S:Back_Instance_Button");
		c.await(GAME_ROOMS, m -> room(m, owner) == null);
		send(d, "!6 S:CreateRoom_Squad");
		awaitRoom(c, owner, 1);
		c.clear();
		// d leaves the list before it logs out, so logOut does not send to its closed socket
		// again.
		clients.remove(d);
		send(d, "!2");
		c.await(GAME_ROOMS, m -> room(m, owner) == null);
		assertNull(player(c).getGameInstance());
	}

	@Test
	void soloGameIsWonOnceWhenTheLastWaveIsCleared() throws Exception {
		TestClient a = play(TestClient.admin());
		// Interacting with instancing_portal opens PreGameCanvas, and the solo button in it starts
		// a wave game.
		send(a, "!41 s:instancing_portal i:0 i:0");
		assertEquals(1, opened(a.awaitInterface("PreGameCanvas")));
		send(a, "!6 S:Join_Room_Solo_Button");
		WaveGame g = (WaveGame) game(a);
		assertEquals("WAVE 1 OF 10", a.awaitFrame("waveinfo_message_1"));
		assertEquals("2 enemies are coming!", a.awaitFrame("waveinfo_message_2"));
		send(a, "/killall");
		assertEquals("WAVE 2 OF 10", a.awaitFrame("waveinfo_message_1"));
		// Setting the counter to 9 directly means the next clear announces wave 10, the last,
		// without fighting the waves in between.
		g.currentWave = 9;
		send(a, "/killall");
		assertEquals("WAVE 10 OF 10", a.awaitFrame("waveinfo_message_1"));
		send(a, "/killall");
		a.awaitInterface("VictoryOrDefeatCanvas");
		assertEquals("VICTORY", a.awaitFrame("Win_Or_Lose"));
		assertEquals(a.name, a.awaitFrame("PlayerName1"));
		assertTrue(a.awaitFrame("PlayerReward1").endsWith(" DIVI"));
		send(a, "/showgamestats");
		ByteBuffer stats = a.await(GAME_STATS, m -> true).fields();
		assertArrayEquals(new int[] { 1, 10, 1 }, new int[] { stats.getInt(), stats.getInt(), stats.getInt() });
		// For three seconds no further result frame or wave announcement arrives, and gamesWon
		// below is 1, so the win is counted once.
		assertTrue(a.none(FRAME, m -> m.text().matches("Win_Or_Lose|waveinfo_message_1"), 3000));
		assertEquals(1, player(a).getPA().gamesWon);
		send(a, "!6 S:Victory_EndInstance");
		a.await(JOINED_LOBBY, m -> true);
		// After Victory_EndInstance returns a to the lobby, the instance is gone from the manager.
		assertNull(GameInstanceManager.getInstance(g.instanceId));
	}

	@Test
	void undeadGameIsLostWhenTheLivesRunOutAndNeverWon() throws Exception {
		TestClient a = play(TestClient.admin());
		send(a, "/du");
		GameInstance g = game(a);
		assertTrue(g instanceof DawnUndeadGame);
		// Reads the int at absolute byte 8 of each NPC update until one is a zombie.
		a.await(NPC_UPDATE, m -> m.fields().getInt(8) == NPC.ZOMBIE);
		assertEquals("WAVE 1 OF 10", a.awaitFrame("waveinfo_message_1"));
		send(a, "/die");
		assertEquals("you Died!", a.awaitFrame("player_death_message"));
		// Polls for up to 15 s (30 × 500 ms) for the player to respawn before the second death.
		for (int i = 0; i < 30 && !player(a).isAlive(); i++) {
			Thread.sleep(500);
		}
		send(a, "/die");
		// In this game the second death ends it with DEFEAT.
		assertEquals("DEFEAT", a.awaitFrame("Win_Or_Lose"));
		// Clearing the enemies after the defeat must bring neither a victory frame nor a new wave,
		// and the counters show one loss and no win.
		send(a, "/killall");
		assertTrue(a.none(FRAME, m -> m.text().matches("Win_Or_Lose|waveinfo_message_1"), 3000));
		assertFalse(g.winFlag);
		assertEquals(0, player(a).getPA().gamesWon);
		assertEquals(1, player(a).getPA().gamesLost);
		send(a, "/lobby");
		a.await(JOINED_LOBBY, m -> true);
		assertNull(GameInstanceManager.getInstance(g.instanceId));
	}

	@Test
	void openWorldTakesPlayersWithRoamingEnemiesUntilFull() throws Exception {
		TestClient a = user(), b = play(TestClient.admin()), c = user();
		send(a, "!6 S:Join_Room_Solo_Button_2");
		// Waiting for an NPC update confirms that the open world has enemies before it is fetched.
		a.await(NPC_UPDATE, m -> true);
		OpenWorld w = (OpenWorld) GameInstanceManager.getInstance(player(a).gameInstanceId);
		a.clear();
		send(b, "/horde");
		// a sees b's player update once b enters the same world with /horde.
		a.await(PLAYER_UPDATE, m -> m.fields().getInt() == b.uuid);
		assertTrue(w.containsPlayer(b.uuid));
		// Server-side slots are filled with made-up ids from 100000 upward until isOpen reports
		// the world full.
		for (int id = 100000; w.isOpen(); id++) {
			w.addPlayer(id);
		}
		send(c, "/owg");
		c.awaitMessage("The game is currently full.");
		// Ids 100000 to 100019 are removed again. The full world refused c, so c's gameInstanceId
		// stays -1.
		for (int id = 100000; id < 100020; id++) {
			w.removePlayer(id);
		}
		assertEquals(-1, player(c).gameInstanceId);
		// Dying in the open world sends a back to the lobby and removes it from the world.
		send(a, "/die");
		a.await(JOINED_LOBBY, m -> true);
		assertFalse(w.containsPlayer(a.uuid));
	}
}
