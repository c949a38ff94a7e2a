/*
 * Starts the game: it loads the database, item definitions, world, drop tables and open world,
 * then accepts client connections and runs the tick on one thread. Each tick updates players, game
 * instances, events and global stats in that order, then advances a pending update countdown,
 * which saves every player and exits the process when it ends.
 */
package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import server.database.DatabaseManager;
import server.event.EventManager;
import server.model.content.drops.DropTableManager;
import server.model.content.gamemode.GameInstanceManager;
import server.model.content.gamemode.impl.OpenWorldGame;
import server.model.global.GlobalStats;
import server.model.global.event.PriceCheckEvent;
import server.model.items.ItemDef;
import server.model.players.PlayerManager;
import server.model.world.World;
import server.networking.ConnectionHandler;

/**
 * The start: loads the world, listens for clients and runs the server tick.
 */
public class Server {

	public static final Logger logger = Logger.getLogger("server");

	/**
	 * Ticks left before the server saves everyone and stops; -1 when no update is pending.
	 */
	public static int updateTicks = -1;

	/**
	 * The price check runs every ten minutes.
	 */
	private static final int PRICE_CHECK_TICKS = 10 * 60 * 1000 / Config.SERVER_TICK_RATE;

	private static NioSocketAcceptor acceptor;
	private static ScheduledExecutorService tickExecutor;

	public static void main(String[] args) throws IOException {
		start(Config.SERVER_PORT);
	}

	public static synchronized void start(int port) throws IOException {
		DatabaseManager.getInstance().init();
		// The call forces ItemDef to build its singleton, which loads the item file, before any
		// client connects.
		ItemDef.getInstance();
		World.getInstance().init();
		DropTableManager.getInstance().init();
		OpenWorldGame.getInstance().init();
		// With a 100 ms tick this is 600000 / 100 = 6000 ticks.
		EventManager.getInstance().addEvent(Server.class, new PriceCheckEvent(), PRICE_CHECK_TICKS);

		acceptor = new NioSocketAcceptor();
		acceptor.setHandler(new ConnectionHandler());
		acceptor.setReuseAddress(true);
		acceptor.bind(new InetSocketAddress(port));
		// getPort reads the address that was actually bound, so a requested port of 0 logs the
		// free port the system chose.
		logger.info("Listening on port " + getPort());

		tickExecutor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "tick"));
		// Ticks run one at a time on this thread; if one runs long, the next starts late rather
		// than overlapping it.
		tickExecutor.scheduleAtFixedRate(Server::tick, 0, Config.SERVER_TICK_RATE, TimeUnit.MILLISECONDS);
	}

	public static int getPort() {
		return ((InetSocketAddress) acceptor.getLocalAddress()).getPort();
	}

	/**
	 * Stops listening and ticking, for tests that start the server in-process.
	 */
	public static synchronized void stop() {
		tickExecutor.shutdownNow();
		acceptor.dispose(true);
	}

	private static void tick() {
		try {
			PlayerManager.getInstance().update();
			GameInstanceManager.update();
			EventManager.getInstance().update();
			GlobalStats.update();
			// Set to 3, the countdown goes to 2, 1 and 0, and the process exits on the fourth
			// tick.
			if (updateTicks > 0) {
				updateTicks--;
			} else if (updateTicks == 0) {
				logger.info("Update countdown finished, saving every player.");
				PlayerManager.getInstance().destruct();
				GlobalStats.forceUpdate();
				System.exit(0);
			}
		} catch (Throwable t) {
			logger.severe("Tick failed: " + t);
			t.printStackTrace();
		}
	}
}
