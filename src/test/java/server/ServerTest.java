/*
 * Runs two server checks: a logged-in client keeps receiving MAIN_PLAYER messages, and /update
 * counts down, saves players and stops the server. The countdown runs in a separate JVM on the
 * next port, so the shared server the other tests use keeps running.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.model.Filters;

import server.TestServer.TestClient;
import server.model.players.PlayerPackets;

class ServerTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void acceptsAConnectionAndTicks() throws Exception {
		TestClient c = TestClient.login(TestServer.newName());
		c.await(PlayerPackets.MAIN_PLAYER, m -> true);
		// After clear, two more MAIN_PLAYER messages show that the server keeps sending them after
		// login.
		c.clear();
		c.await(PlayerPackets.MAIN_PLAYER, m -> true);
		c.await(PlayerPackets.MAIN_PLAYER, m -> true);
	}

	/**
	 * /update counts down 1200 ticks, so this runs a server of its own for two minutes.
	 */
	@Test
	void updateCountdownSavesEveryPlayerAndStops() throws Exception {
		int port = Config.SERVER_PORT + 1;
		// The child runs server.Server on the test classpath with its output discarded, and takes
		// its port from SERVER_PORT.
		ProcessBuilder builder = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"server.Server").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		builder.environment().put("SERVER_PORT", "" + port);
		Process server = builder.start();
		try {
			String name = TestServer.newName();
			TestServer.createAccount(name, "secret", 4);
			TestClient c = null;
			// Retries the login every 500 ms while the child starts, rethrowing once more than 60
			// tries have failed.
			for (int tries = 0; c == null; tries++) {
				try {
					c = TestClient.login(name, "secret", port);
				} catch (Exception e) {
					if (tries > 60) {
						throw e;
					}
					Thread.sleep(500);
				}
			}
			c.moveTo(123, 45, 678);
			c.send("/update");
			c.await(PlayerPackets.FRAME, m -> m.text().equals("update_text") && m.text2().equals("SYSTEM UPDATE: 120"));
			c.await(PlayerPackets.FRAME, m -> m.text2().equals("PLEASE END YOUR GAME AND LOG OUT"));
			// Allows 150 s, more than the 120 s countdown, for the process to exit on its own.
			assertTrue(server.waitFor(150, TimeUnit.SECONDS), "the server stops at the end of the countdown");
			Document saved = TestServer.players().find(Filters.eq("username", name)).first();
			assertEquals(123.0, saved.getDouble("player_x"));
			assertEquals(678.0, saved.getDouble("player_z"));
		} finally {
			// The child is killed even when an assertion fails.
			server.destroyForcibly();
		}
	}
}
