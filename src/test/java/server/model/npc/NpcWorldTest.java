/*
 * Exercises NPCs and world logic, partly through test clients in solo instances and partly by
 * calling the world, path-finding, map-loading, player-search and drop code directly. solo joins a
 * client to a solo room and schedules a once-a-second ping on one shared executor, which keeps
 * pinging for the rest of the run. Tests that change shared state, such as the loaded path map or
 * temporary instances, restore the map or destroy the instance at the end. setClipping with false
 * blocks a tile, and getClipping returns true for a walkable one.
 */
package server.model.npc;

import static org.junit.jupiter.api.Assertions.*;
import static server.model.players.PlayerPackets.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.TestServer;
import server.TestServer.Msg;
import server.TestServer.TestClient;
import server.model.content.drops.DropTableManager;
import server.model.content.gamemode.GameInstance;
import server.model.content.gamemode.GameInstanceManager;
import server.model.items.GroundItemManager;
import server.model.npc.impl.Zombie;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.model.world.PathFileLoader;
import server.model.world.PathFinder;
import server.model.world.World;
import server.util.MathUtil;
import server.util.Vector2;

class NpcWorldTest {

	static World world = World.getInstance();
	/**
	 * A single thread sends the pings of every solo client. If a send throws, the executor stops
	 * that client's schedule without affecting the others.
	 */
	static ScheduledExecutorService pings = Executors.newSingleThreadScheduledExecutor();

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static TestClient solo(TestClient c) throws Exception {
		c.button("Join_Room_Solo_Button");
		c.await(JOINED_INSTANCE, m -> true);
		pings.scheduleAtFixedRate(() -> {
			try {
				c.send("!48");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 1, 1, TimeUnit.SECONDS);
		return c;
	}

	static Player player(TestClient c) {
		return PlayerManager.getInstance().getPlayerWithId(c.uuid);
	}

	static GameInstance instance(int players) {
		return GameInstanceManager.createInstance(GameInstanceManager.GAME_MODE_SIEGEWORLDS, players);
	}

	@Test
	void spawnCommandsPutEachTypeInTheInstance() throws Exception {
		TestClient a = solo(TestClient.admin()), lobby = TestClient.login(TestServer.newName());
		String[] commands = { "/demon", "/boss", "/knight", "/redtroll", "/greengrunt", "/mushroomgrunt", "/greentroll",
				"/golem", "/mech", "/mutant", "/pigman", "/pigs" };
		// Paired by index with commands; the type read back from each NPC_UPDATE must match.
		int[] types = { 0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13 };
		for (int i = 0; i < types.length; i++) {
			a.send(commands[i]);
			int type = types[i];
			// Reads the type at byte 8 of an NPC_UPDATE and the id from its first int, then waits
			// for an NPC_INIT carrying that id.
			int id = a.await(NPC_UPDATE, m -> m.fields().getInt(8) == type).fields().getInt();
			a.await(NPC_INIT, m -> m.fields().getInt() == id);
		}
		a.send("/npccount");
		a.awaitMessage("NPC count: 211");
		// A client in the lobby, outside the instance, must see no NPC_UPDATE within 300 ms.
		assertTrue(lobby.none(NPC_UPDATE, m -> true, 300));
		a.send("!2");
	}

	@Test
	void chasesAroundAWallThenStrikesAndFires() throws Exception {
		TestClient a = solo(TestClient.admin());
		// Blocks 11 tiles, x 508 to 518 at z 706, in this client's instance only.
		for (int x = 508; x <= 518; x++) {
			world.setClipping(player(a).gameInstanceId, x, 706, false);
		}
		a.moveTo(513, 40, 710);
		a.send("/mech");
		// The projectile payload holds the shooter's id, the target's uuid and the projectile
		// name, in that order.
		ByteBuffer shot = a.await(NPC_PROJECTILE, m -> true).fields();
		int mech = shot.getInt();
		assertEquals(a.uuid, shot.getInt());
		assertEquals("mech_rocket", Msg.str(shot));
		a.send("!22 i:" + mech);
		a.await(SOUND, m -> m.text().equals("player_hit"));
		a.await(NPC_UPDATE, m -> {
			ByteBuffer b = m.fields();
			// The ints at bytes 12 and 16 are x and z in hundredths; this waits until the mech is
			// within 2 tiles of the player at 513,710.
			return b.getInt() == mech && MathUtil.distance(b.getInt(12) / 100f, b.getInt(16) / 100f, 513f, 710f) < 2;
		});
		a.moveTo(513, 30, 710);
		// The animation name starts at byte 4, after the NPC id.
		a.await(NPC_ANIMATION, m -> m.fields().getInt() == mech && Msg.str(m.fields().position(4)).equals("Swipe"));
		a.await(SOUND, m -> m.text().equals("player_hit"));
		a.send("!2");
	}

	@Test
	void killsScoreAndDropDiviAndItemsThenTheDeadGo() throws Exception {
		TestClient a = solo(TestClient.admin());
		a.moveTo(600, 40, 740);
		a.send("/pigs");
		a.await(NPC_UPDATE, m -> true);
		a.send("/killall");
		a.await(MAIN_PLAYER, m -> {
			ByteBuffer b = m.fields().position(20);
			Msg.str(b);
			// Skips the string at byte 20 and waits until the following int equals 200 times a
			// quarter of the zombie base HP, so a base of 100 would give 5000.
			return b.getInt() == 200 * (Zombie.BASE_HP / 4);
		});
		a.await(GFX, m -> m.text().equals("Fractional_DiviDrop"));
		a.send("!20 i:0 i:0");
		a.await(FRAME, m -> m.text().equals("Collected_Divi_Amount") && m.text2().equals("0.01000"));
		// A GROUND_ITEMS payload starts with an item count, followed per item by id, x and z.
		ByteBuffer items = a.await(GROUND_ITEMS, m -> m.fields().getInt() > 0).fields().position(4);
		int id = items.getInt(), x = items.getInt(), z = items.getInt();
		a.moveTo(x, 40, z);
		a.send("!46 i:" + id + " i:" + x + " i:" + z);
		a.awaitMessage("picked up");
		// Gives the dead NPCs time to be removed; after clear, no zombie update may arrive within
		// 500 ms.
		Thread.sleep(3500);
		a.clear();
		assertTrue(a.none(NPC_UPDATE, m -> m.fields().getInt(8) == NPC.ZOMBIE, 500));
		a.send("!2");
	}

	@Test
	void getClippingAnswersFromTheInstanceMap() throws Exception {
		TestClient a = solo(TestClient.admin()), b = solo(TestClient.admin());
		// The blocked tile exists only in a's instance, so b, in its own instance, still gets true
		// for the same tile.
		world.setClipping(player(a).gameInstanceId, 300, 300, false);
		a.send("/getclipping 300 300");
		a.await(MESSAGE, m -> m.text().equals("false"));
		b.send("/getclipping 300 300");
		b.await(MESSAGE, m -> m.text().equals("true"));
	}

	@Test
	void lightingCommandsReachEveryPlayer() throws Exception {
		// a stays in the lobby and b is in an instance; both must receive every setting.
		TestClient a = TestClient.login(TestServer.newName()), b = solo(TestClient.login(TestServer.newName()));
		String[] commands = { "/night", "/red", "/day" };
		float[][] values = { { .03f, .39f, .29f, .32f, .4f, .3f, .3f, .3f, .1f, .72f, .6f, .6f },
				{ .03f, .43f, 0, 0, .3f, .3f, .3f, .3f, .1f, .92f, .6f, .6f },
				{ .018f, .5f, .5f, .5f, .8f, .8f, .8f, .8f, 1, 1, .95f, .9f } };
		for (int i = 0; i < commands.length; i++) {
			a.send(commands[i]);
			float[] expected = values[i];
			for (TestClient c : new TestClient[] { a, b }) {
				c.await(RENDER_SETTINGS, m -> {
					ByteBuffer f = m.fields();
					for (float v : expected) {
						// Compares the twelve ints in order against each expected value times 100,
						// truncated to an int.
						if (f.getInt() != (int) (v * 100)) {
							return false;
						}
					}
					return true;
				});
			}
		}
	}

	@Test
	void routesGoRoundABlockedTileAndNeverThroughOne() {
		GameInstance gi = instance(1);
		NPC npc = NPC.create(100, 0, 100, NPC.ZOMBIE, 1);
		npc.gameInstanceId = gi.instanceId;
		// Blocking 102,100 lies straight across the route from 100,100 to 104,100, so the path
		// must step around it.
		world.setClipping(gi.instanceId, 102, 100, false);
		PathFinder.findRoute(npc, 104, 100, false, 1, 1);
		Vector2<Integer> at = new Vector2<>(100, 100);
		for (Vector2<Integer> step : npc.walkingQueue) {
			assertTrue(world.getClipping(gi.instanceId, step.x, step.y));
			// Every step stays within one tile in x and y of the one before it, starting from the
			// NPC at 100,100.
			assertTrue(Math.abs(step.x - at.x) <= 1 && Math.abs(step.y - at.y) <= 1);
			at = step;
		}
		assertEquals("104,100", at.x + "," + at.y);
		// Blocks a wall of 81 tiles at x 102, z 60 to 140. Without the flag there is no route;
		// with it, the queue holds only 101,100, the tile just before the wall.
		for (int z = 60; z <= 140; z++) {
			world.setClipping(gi.instanceId, 102, z, false);
		}
		PathFinder.findRoute(npc, 104, 100, false, 1, 1);
		assertTrue(npc.walkingQueue.isEmpty());
		PathFinder.findRoute(npc, 104, 100, true, 1, 1);
		assertEquals(List.of("101,100"), new ArrayList<>(npc.walkingQueue).stream().map(v -> v.x + "," + v.y).toList());
		GameInstanceManager.destroyInstance(gi.instanceId);
	}

	@Test
	void aMapWiderThanHighIsReadRowByRowAndHalved() throws Exception {
		// 4 wide and 2 high: the last tile of the first row is blocked.
		ByteBuffer b = ByteBuffer.allocate(40).putInt(4).putInt(2);
		// The 40 bytes hold the width and height ints, then 8 tile ints in row order. A 1 becomes
		// false in mapData, and halving the 4 by 2 map yields one row of 2 cells, the second false
		// because it contains the blocked tile.
		for (int v : new int[] { 0, 0, 0, 1, 0, 0, 0, 0 }) {
			b.putInt(v);
		}
		File map = File.createTempFile("map", ".astar");
		Files.write(map.toPath(), b.array());
		try {
			PathFileLoader.loadPathFile(map.getPath());
			PathFileLoader.generateHalfMapData();
			assertFalse(PathFileLoader.mapData[0][3]);
			assertTrue(PathFileLoader.mapData[1][3]);
			assertArrayEquals(new boolean[][] { { true, false } }, PathFileLoader.halfMapData);
		} finally {
			map.delete();
			// Reloads the server's own map, its half map and its padding, so later tests path on
			// the real map.
			PathFileLoader.loadPathFile("cache/.astar");
			PathFileLoader.generateHalfMapData();
			PathFileLoader.addPadding();
		}
	}

	@Test
	void theNearestLivingPlayerIsChosenFromTheInstancesOwnPlayers() throws Exception {
		Player outsider = player(TestClient.login(TestServer.newName()));
		Player far = player(TestClient.login(TestServer.newName())), near = player(TestClient.login(TestServer.newName()));
		GameInstance gi = instance(2);
		for (Player p : new Player[] { far, near }) {
			gi.addPlayer(p.uuid);
			p.gameInstanceId = gi.instanceId;
			// From 100,100, near at 110 is closer than far at 150. The outsider stands exactly at
			// 100,100 but is not in the instance, so it is never chosen.
			p.x = p == far ? 150 : 110;
			p.z = 100;
		}
		outsider.x = 100;
		outsider.z = 100;
		assertEquals(near.uuid, PlayerManager.getInstance().findClosePlayer(100, 100, gi.instanceId));
		// A player with 0 hit points is skipped, so far is chosen instead.
		near.hitPoints = 0;
		assertEquals(far.uuid, PlayerManager.getInstance().findClosePlayer(100, 100, gi.instanceId));
		near.hitPoints = 100;
		// Detaches both players before the instance is destroyed.
		far.gameInstanceId = near.gameInstanceId = -1;
		GameInstanceManager.destroyInstance(gi.instanceId);
	}

	@Test
	void dropsAreRolledFromTheTableOfTheType() throws Exception {
		int killer = TestClient.login(TestServer.newName()).uuid;
		GameInstance gi = instance(1);
		DropTableManager drops = DropTableManager.getInstance();
		GroundItemManager ground = GroundItemManager.getInstance();
		// Rolls 300 drops for each type at separate tiles while holding the player manager's lock.
		// Item 152 may appear only at the demon boss's tile, 22 only at the zombie's tile, and 8
		// never at the troll's tile.
		synchronized (PlayerManager.getInstance()) {
			for (int i = 0; i < 300; i++) {
				drops.handleNPCDrop(NPC.DEMON_BOSS, 10, 10, killer, gi.instanceId);
				drops.handleNPCDrop(NPC.ZOMBIE, 20, 20, killer, gi.instanceId);
				drops.handleNPCDrop(NPC.TROLL, 30, 30, killer, gi.instanceId);
			}
			assertTrue(ground.itemExists(152, 10, 10) && !ground.itemExists(22, 10, 10));
			assertTrue(ground.itemExists(22, 20, 20) && !ground.itemExists(152, 20, 20));
			assertFalse(ground.itemExists(8, 30, 30));
			GameInstanceManager.destroyInstance(gi.instanceId);
		}
	}
}
