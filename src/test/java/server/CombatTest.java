/*
 * Combat tests that put admin clients into solo or duo rooms, spawn NPCs by command, send raw
 * shoot, melee, throw and hit packets, and read the replies. Main-player updates are read as ints
 * at fixed byte offsets and the score as the int eight bytes before the end. A silent client is
 * logged out, so long waits go through alive, which keeps the named clients pinging.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.model.Filters;

import server.TestServer.Msg;
import server.TestServer.TestClient;
import server.model.players.PlayerPackets;

class CombatTest {

	static final int MAIN = PlayerPackets.MAIN_PLAYER, FRAME = PlayerPackets.FRAME;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/** An admin in a solo game at the NPC spawn, above the ground at 30 and out of the NPCs' reach. */
	static TestClient game() throws Exception {
		TestClient c = TestClient.admin();
		c.button("Join_Room_Solo_Button");
		c.await(PlayerPackets.JOINED_INSTANCE, m -> true);
		c.moveTo(513, 40, 703);
		return c;
	}

	static int npc(TestClient c, String command) throws Exception {
		c.clear();
		c.send(command);
		// Clearing first keeps an older NPC_INIT from being taken as this spawn's id.
		return c.await(PlayerPackets.NPC_INIT, m -> true).fields().getInt();
	}

	/** Int field i of a main player update: 0 reload time, 2 rockets, 3 ammo, 4 hit points. */
	static int main(Msg m, int i) {
		// Field i starts at byte i * 4, so hit points are read at byte 16.
		return m.fields().getInt(i * 4);
	}

	static int score(Msg m) {
		return m.fields().getInt(m.fields().limit() - 8);
	}

	/** Awaits a message while every client keeps pinging, as a silent client is logged out. */
	static Msg alive(TestClient c, int op, Predicate<Msg> match, TestClient... all) throws Exception {
		// Up to 15 one-second rounds: check without waiting, ping from every given client or c
		// alone, then sleep; the final await still fails if nothing arrived.
		for (int i = 0; i < 15 && c.none(op, match, 0); i++) {
			for (TestClient t : all.length > 0 ? all : new TestClient[] { c }) {
				t.send("!48");
			}
			Thread.sleep(1000);
		}
		return c.await(op, match);
	}

	static void hp(TestClient c, int hp, TestClient... all) throws Exception {
		alive(c, MAIN, m -> main(m, 4) == hp, all);
	}

	static void frame(TestClient c, String name, String text) throws Exception {
		alive(c, FRAME, m -> m.text().equals(name) && m.text2().equals(text));
	}

	static void shoot(TestClient c, int hitFlag, int npcId, int z) throws Exception {
		// A fixed shot from 513, 30, 703 aimed along z at the named npc; only hitFlag, the npc id
		// and the hit point's z vary.
		c.send("!54 f:513 f:30 f:703 f:0 f:0 f:1 b:1 i:" + hitFlag + " f:513 f:30 f:" + z + " s:npc i:" + npcId + " i:0");
	}

	@Test
	void shootingUsesAmmoReloadsHurtsAndScores() throws Exception {
		TestClient c = game();
		// The clip starts empty, so the first shot loads 12 from the reserve of 100 and shows
		// 12/88 while a reload time of 20 runs.
		frame(c, "Ammo_Amount", "0/100");
		int id = npc(c, "/demon");
		shoot(c, 100, id, 703);
		frame(c, "Ammo_Amount", "12/88");
		c.await(MAIN, m -> main(m, 0) == 20);
		// A shot during the reload fires nothing: the clip still holds 12 once the reload time
		// reaches 0.
		shoot(c, 100, id, 703);
		c.clear();
		assertEquals(12, main(c.await(MAIN, m -> main(m, 0) == 0), 3));
		// This shot fires (11/88), counts as a headshot, adds 20 score and leaves the demon's
		// health field at 74.
		shoot(c, 100, id, 703);
		frame(c, "Ammo_Amount", "11/88");
		c.await(PlayerPackets.FANFARE, m -> m.text().equals("HEADSHOT!"));
		c.await(MAIN, m -> score(m) == 20);
		c.await(PlayerPackets.NPC_UPDATE, m -> m.fields().getInt(0) == id && m.fields().getInt(28) == 74);
		// A larger hit value lowers it only to 23 and leaves 10 in the clip, so /reload takes 2
		// from the reserve: 12/86.
		shoot(c, 10000, id, 703);
		assertEquals(23, c.await(PlayerPackets.NPC_UPDATE, m -> m.fields().getInt(0) == id && m.fields().getInt(28) < 74).fields().getInt(28));
		c.send("/reload");
		frame(c, "Ammo_Amount", "12/86");
		c.button("ButtonStats_EscapeMenu");
		c.awaitInterface("PlayerStatsCanvas");
		assertEquals("1", c.awaitFrame("Stats_Headshots"));
		assertEquals("100.0%", c.awaitFrame("Stats_Accuracy"));
		c.send("/item 14");
		c.send("!45 i:14 i:0");
		c.send("/ammo");
		// From 40 further away, a shot with hitFlag 1 while holding item 14 must cause a rocket
		// explosion and an NPC animation.
		c.moveTo(513, 40, 663);
		shoot(c, 1, id, 703);
		c.await(PlayerPackets.GFX, m -> m.text().equals("rocket_explosion"));
		c.await(PlayerPackets.NPC_ANIMATION, m -> m.fields().getInt(0) == id);
	}

	@Test
	void meleeAndGrenadesHurtTheNpcsInRange() throws Exception {
		TestClient c = game();
		int id = npc(c, "/demon");
		// Melee from the spawn point does 45 and reports 115 left.
		c.send("!49 i:0 i:" + id);
		c.awaitMessage("Damage given: 45 npc hp: 115");
		c.await(PlayerPackets.NPC_UPDATE, m -> m.fields().getInt(0) == id && m.fields().getInt(28) < 100);
		// From 100 away melee does nothing, and the explosion packet at 513, 0, 703 gives no
		// explosion without a thrown grenade.
		c.moveTo(513, 40, 603);
		c.send("!49 i:0 i:" + id);
		c.send("!51 f:513 f:0 f:703");
		assertTrue(c.none(PlayerPackets.MESSAGE, m -> m.text().startsWith("Damage given"), 300));
		assertTrue(c.none(PlayerPackets.GFX, m -> m.text().equals("rocket_explosion"), 0));
		c.moveTo(513, 40, 703);
		c.send("/item 23");
		c.send("!45 i:23 i:0");
		// With grenade 23 equipped and thrown, an explosion at x 613 is too far to animate the
		// NPC, while one at 513 reaches it.
		c.send("!50 f:0 f:0 f:1");
		c.send("!51 f:613 f:0 f:703");
		c.await(PlayerPackets.GFX, m -> m.text().equals("rocket_explosion"));
		assertTrue(c.none(PlayerPackets.NPC_ANIMATION, m -> m.fields().getInt(0) == id, 300));
		c.send("/item 23");
		c.send("!50 f:0 f:0 f:1");
		c.send("!51 f:513 f:0 f:703");
		c.await(PlayerPackets.NPC_ANIMATION, m -> m.fields().getInt(0) == id);
	}

	/** a opens a duo room, b joins it, and both stand at 513, 40, 703. */
	static void duo(TestClient a, TestClient b) throws Exception {
		a.button("CreateRoom_Duo");
		a.send("/players");
		a.awaitMessage("players online");
		b.button("Join_Room_" + a.name);
		for (TestClient t : new TestClient[] { a, b }) {
			t.await(PlayerPackets.JOINED_INSTANCE, m -> true);
			t.moveTo(513, 40, 703);
		}
	}

	@Test
	void othersHearAShotOnce() throws Exception {
		TestClient a = TestClient.admin(), b = TestClient.admin(), c = TestClient.admin();
		duo(a, b);
		// The first shot only loads the clip; after the reload ends, b must hear the second shot
		// exactly once, and c outside the room never.
		shoot(a, 0, -1, 703);
		frame(a, "Ammo_Amount", "12/88");
		a.clear();
		a.await(MAIN, m -> main(m, 0) == 0);
		b.clear();
		shoot(a, 0, -1, 703);
		b.await(PlayerPackets.SOUND_3D, m -> true);
		assertTrue(b.none(PlayerPackets.SOUND_3D, m -> true, 300) && c.none(PlayerPackets.SOUND_3D, m -> true, 0));
	}

	@Test
	void aThrownEquippedGrenadeReachesOthersAsAGrenade() throws Exception {
		TestClient c = TestClient.admin(), other = TestClient.admin();
		c.send("/item 23");
		c.send("!45 i:23 i:0");
		c.send("!50 f:0 f:0.5 f:1");
		other.await(PlayerPackets.PROJECTILE_FIRE, m -> m.fields().getInt() == c.uuid && Msg.str(m.fields().position(16)).equals("grenade"));
	}

	@Test
	void hitsHurtWithAFlashUnlessInGodMode() throws Exception {
		TestClient c = game();
		npc(c, "/demon");
		c.moveTo(513, 30, 703);
		// Standing at ground height 30 near the demon drops hit points to 750.
		hp(c, 750);
		c.moveTo(513, 40, 703);
		c.awaitInterface("ScreenFlash");
		// This hit takes 750 to 500; a projectile hit naming the spawned mech then takes 500 to
		// 350.
		c.send("!23 i:0");
		hp(c, 500);
		c.send("!22 i:" + npc(c, "/mech"));
		hp(c, 350);
		c.send("/godmode");
		c.send("!23 i:0");
		c.send("/die");
		// In god mode neither a hit nor /die takes hit points below 350 within 500 ms.
		assertTrue(c.none(MAIN, m -> main(m, 4) < 350, 500));
	}

	@Test
	void deathSpectatesRespawnsAndEndsTheGameOnce() throws Exception {
		TestClient a = TestClient.admin(), b = TestClient.admin();
		// c is a rights-4 account linked to a unique number, so the divi it collects can be
		// checked through the services balance.
		String name = TestServer.newName(), number = "44" + System.nanoTime() % 1000000;
		TestServer.createAccount(name, "secret", 4);
		TestServer.players().updateOne(Filters.eq("username", name), new Document("$set", new Document("telegramUserId", number)));
		TestClient c = TestClient.login(name);
		duo(a, b);
		a.send("/demon");
		a.send("/killall");
		// c plays a separate solo room, kills the pigs and sends three collect packets, reaching
		// 0.03.
		c.button("Join_Room_Solo_Button_2");
		c.moveTo(500, 40, 750);
		c.send("/pigs");
		c.send("/killall");
		for (int i = 0; i < 3; i++) {
			c.send("!20 i:0 i:0");
		}
		frame(c, "Collected_Divi_Amount", "0.03000");
		c.clear();
		a.send("/allah akbar");
		c.send("/die");
		hp(a, 0);
		frame(a, "player_death_message", "you Died!");
		frame(b, "player_death_message", a.name + " Has Died!");
		a.send("/die");
		// A second /die while dead sends no new death message.
		assertTrue(a.none(FRAME, m -> m.text().equals("player_death_message"), 500));
		// a then spectates its living teammate b, with all three pinging while they wait.
		assertEquals(b.uuid, alive(a, PlayerPackets.SPECTATE, m -> true, a, b, c).fields().getInt());
		frame(a, "Spectating_Name", b.name);
		a.clear();
		// a respawns with 1000 hit points, and c, dead in its solo room, returns to the lobby.
		hp(a, 1000, a, b, c);
		alive(c, PlayerPackets.JOINED_LOBBY, m -> true, a, b, c);
		a.send("/die");
		b.send("/die");
		// With both duo players dead the game ends as a defeat, counted once in a's stats and
		// saved with a duo high score of 40.
		frame(a, "Win_Or_Lose", "DEFEAT");
		frame(b, "Win_Or_Lose", "DEFEAT");
		a.button("ButtonStats_EscapeMenu");
		frame(a, "Stats_Games", "0 won, 1 lost");
		Document saved = TestServer.players().find(Filters.eq("username", a.name)).first();
		assertEquals(40, saved.getInteger("siege_worlds_duo_highscore"));
		// c's 0.03 reaches its number once; a second solo run that collects nothing leaves the
		// balance unchanged.
		assertEquals(0.03, TestServer.services.balance(number, "divi"));
		c.clear();
		c.button("Join_Room_Solo_Button_2");
		c.moveTo(500, 40, 750);
		c.send("/die");
		alive(c, PlayerPackets.JOINED_LOBBY, m -> true);
		Thread.sleep(300);
		assertEquals(0.03, TestServer.services.balance(number, "divi"));
	}

	@Test
	void charactersPickSkinsAndRules() throws Exception {
		TestClient c = TestClient.admin();
		c.button("Character_3");
		// A first int of -1 marks the player's own appearance; the character index sits 29 bytes
		// before the end and the skin name at byte 4.
		Msg look = c.await(PlayerPackets.APPEARANCE, m -> m.fields().getInt() == -1 && m.fields().getInt(m.fields().limit() - 29) == 3);
		assertEquals("Character_3", Msg.str(look.fields().position(4)));
		// Sending !2 closes the connection, and logging in again keeps character 3.
		c.send("!2");
		assertTrue(c.awaitClosed(), "closed");
		c = TestClient.login(c.name);
		c.await(PlayerPackets.APPEARANCE, m -> m.fields().getInt() == -1 && m.fields().getInt(m.fields().limit() - 29) == 3);
		c.send("/die");
		hp(c, 1500);
		c.clear();
		for (String pick : new String[] { "!6 S:ChangeSkin_Button", "/skin" }) {
			c.send(pick);
			c.await(PlayerPackets.APPEARANCE, m -> m.fields().getInt() == -1 && Msg.str(m.fields().position(4)).startsWith("Character_"));
		}
	}

	@Test
	void ammoCrateAndCommands() throws Exception {
		TestClient c = TestClient.admin();
		shoot(c, 0, -1, 703);
		shoot(c, 0, -1, 703);
		c.send("/reload");
		c.send("!41 s:ammo_crate i:0 i:0");
		// With no score the crate is refused and the ammo display never shows a negative count.
		c.awaitMessage("You Cannot afford to buy ammo.");
		assertTrue(c.none(FRAME, m -> m.text().equals("Ammo_Amount") && m.text2().contains("-"), 0));
		c.send("/points");
		c.await(MAIN, m -> score(m) == 10000);
		c.send("!41 s:ammo_crate i:0 i:0");
		// With 10000 score, 32 rounds cost 350, leaving 9650.
		c.awaitMessage("You have purchased 32 ammo.");
		frame(c, "Ammo_Amount", "12/20");
		c.await(MAIN, m -> score(m) == 9650);
		c.send("/ammo");
		frame(c, "Ammo_Amount", "12/10000");
		c.send("/meleeswing");
		c.await(MAIN, m -> Msg.str(m.fields().position(20)).startsWith("Attack"));
		c.send("/teleport 100 200");
		// Teleport sets x and z; x 100 arrives as 10000 and /position reports y at -500.
		c.await(PlayerPackets.PLAYER_UPDATE, m -> m.fields().getInt() == -1 && m.fields().getInt(4) == 10000);
		c.send("/position");
		c.awaitMessage("Your player position x: 100.0 y: -500.0 z: 200.0");
		c.send("/noclip");
		c.awaitMessage("Godmode: true");
		assertEquals(1, c.await(PlayerPackets.NO_CLIP, m -> true).fields().get());
	}
}
