package server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.bson.Document;

import com.google.gson.JsonObject;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import server.model.players.PlayerPackets;
import server.util.Misc;
import standin.Client;
import standin.Database;
import standin.Services;

/**
 * Starts the database and services stand-ins and the real server once per test JVM, on the ports
 * of the environment that the pom gives the tests, and talks to it as a WebSocket client.
 */
public class TestServer {

	public static Services services;
	private static boolean started;

	/**
	 * The services stand-in, whose bills a test may mark as paid.
	 */
	public static class PayingServices extends Services {
		public static volatile boolean paid;

		@Override
		protected String check(JsonObject body) {
			return paid ? "\"paid\"" : super.check(body);
		}
	}

	public static synchronized void start() throws Exception {
		if (!started) {
			Database.start(Integer.parseInt(System.getenv("STANDIN_MONGO_PORT")));
			services = new PayingServices().listen(Integer.parseInt(System.getenv("STANDIN_SERVICES_PORT")));
			Server.start(Config.SERVER_PORT);
			started = true;
		}
	}

	public static MongoCollection<Document> players() {
		return MongoClients.create(Config.MONGODB_URI).getDatabase("siege_worlds").getCollection("players");
	}

	/**
	 * An account made before its first login, with the given rights.
	 */
	public static void createAccount(String name, String password, int rights) {
		players().insertOne(new Document("username", name).append("password", Misc.MD5(password))
				.append("player_rights", rights));
	}

	private static int names;

	public static synchronized String newName() {
		return "t" + System.nanoTime() % 100000 + "x" + names++;
	}

	/**
	 * One server message: its opcode and fields, read in order.
	 */
	public static class Msg {
		public final int opcode;
		private final ByteBuffer body;

		Msg(int opcode, ByteBuffer body) {
			this.opcode = opcode;
			this.body = body;
		}

		public ByteBuffer fields() {
			return body.duplicate();
		}

		public static String str(ByteBuffer b) {
			byte[] bytes = new byte[b.get() & 0xFF];
			b.get(bytes);
			return new String(bytes, StandardCharsets.US_ASCII);
		}

		/**
		 * The first string field: the text of a message, the name of a frame or interface.
		 */
		public String text() {
			return str(fields());
		}

		/**
		 * The second string field: the text of a frame.
		 */
		public String text2() {
			ByteBuffer b = fields();
			str(b);
			return str(b);
		}

		/**
		 * The item ids of an inventory or bank message.
		 */
		public List<Integer> itemIds() {
			ByteBuffer b = fields();
			List<Integer> ids = new ArrayList<>();
			for (int i = b.get(); i > 0; i--) {
				ids.add(b.getInt());
				b.getInt();
			}
			return ids;
		}
	}

	public static class TestClient implements WebSocket.Listener {
		private final List<Msg> inbox = new ArrayList<>();
		private final java.io.ByteArrayOutputStream partial = new java.io.ByteArrayOutputStream();
		private WebSocket ws;
		public volatile boolean closed;
		public int uuid;
		public final String name;

		private TestClient(String name) {
			this.name = name;
		}

		public static TestClient connect(String name, String password, int port) throws Exception {
			TestClient c = new TestClient(name);
			c.ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), c).get(10, TimeUnit.SECONDS);
			java.io.ByteArrayOutputStream login = new java.io.ByteArrayOutputStream();
			login.write(5);
			login.writeBytes(new byte[] { 0, 0, 0, 1 });
			for (String s : new String[] { "test", name, password }) {
				login.write(s.length());
				login.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
			}
			c.ws.sendBinary(ByteBuffer.wrap(login.toByteArray()), true).get(10, TimeUnit.SECONDS);
			return c;
		}

		/**
		 * Logs in and waits for the welcome message, when the lobby has been sent.
		 */
		public static TestClient login(String name, String password, int port) throws Exception {
			TestClient c = connect(name, password, port);
			ByteBuffer response = c.await(PlayerPackets.LOGIN_RESPONSE, m -> true).fields();
			if (response.get() != 0) {
				throw new AssertionError("login refused for " + name);
			}
			c.uuid = response.getShort();
			c.awaitMessage(Config.WELCOME_MESSAGE);
			return c;
		}

		public static TestClient login(String name, String password) throws Exception {
			return login(name, password, Config.SERVER_PORT);
		}

		public static TestClient login(String name) throws Exception {
			return login(name, "secret");
		}

		public static TestClient admin() throws Exception {
			String name = newName();
			createAccount(name, "secret", 4);
			return login(name);
		}

		/**
		 * A line as the client stand-in takes it: chat, or "!type field ...".
		 */
		public void send(String line) throws Exception {
			ws.sendBinary(ByteBuffer.wrap(Client.encode(line)), true).get(10, TimeUnit.SECONDS);
		}

		/**
		 * Pushes a button.
		 */
		public void button(String name) throws Exception {
			send("!6 S:" + name);
		}

		/**
		 * Reports the player standing at x, y, z.
		 */
		public void moveTo(float x, float y, float z) throws Exception {
			send("!43 f:" + x + " f:" + y + " f:" + z + " f:0 f:0 f:0 f:0 f:0 b:0 b:0 b:0 b:1 f:0 s:Idle s:Idle");
		}

		/**
		 * Waits for, and takes, the first message of that opcode which matches; the messages
		 * before it stay for later awaits.
		 */
		public Msg await(int opcode, Predicate<Msg> match) throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			synchronized (inbox) {
				while (true) {
					for (Msg m : inbox) {
						if (m.opcode == opcode && match.test(m)) {
							inbox.remove(m);
							return m;
						}
					}
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						throw new AssertionError(name + " got no message " + opcode);
					}
					inbox.wait(left);
				}
			}
		}

		public Msg awaitMessage(String contains) throws InterruptedException {
			return await(PlayerPackets.MESSAGE, m -> m.text().contains(contains));
		}

		public String awaitFrame(String frame) throws InterruptedException {
			return await(PlayerPackets.FRAME, m -> m.text().equals(frame)).text2();
		}

		public Msg awaitInterface(String name) throws InterruptedException {
			return await(PlayerPackets.INTERFACE, m -> m.text().equals(name));
		}

		/**
		 * Waits up to ten seconds for the server to close the connection. The HTTP client can miss
		 * an end of stream that comes while a message is being handed over, so it also pings: a
		 * ping fails once the server's side is gone.
		 */
		public boolean awaitClosed() throws InterruptedException {
			for (int i = 0; !closed && i < 100; i++) {
				Thread.sleep(100);
				try {
					ws.sendPing(ByteBuffer.allocate(0)).join();
				} catch (java.util.concurrent.CompletionException e) {
					closed = true;
				}
			}
			return closed;
		}

		/**
		 * Forgets every message received so far.
		 */
		public void clear() {
			synchronized (inbox) {
				inbox.clear();
			}
		}

		/**
		 * True when no message of that opcode which matches arrives within the time.
		 */
		public boolean none(int opcode, Predicate<Msg> match, long millis) throws InterruptedException {
			Thread.sleep(millis);
			synchronized (inbox) {
				return inbox.stream().noneMatch(m -> m.opcode == opcode && match.test(m));
			}
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			partial.writeBytes(toArray(data));
			if (last) {
				ByteBuffer frame = ByteBuffer.wrap(partial.toByteArray());
				partial.reset();
				synchronized (inbox) {
					while (frame.remaining() >= 3) {
						int length = frame.getShort() & 0xFFFF;
						ByteBuffer body = frame.slice(frame.position() + 1, length - 3);
						inbox.add(new Msg(frame.get() & 0xFF, body));
						frame.position(frame.position() + length - 3);
					}
					inbox.notifyAll();
				}
			}
			webSocket.request(1);
			return null;
		}

		private static byte[] toArray(ByteBuffer data) {
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			return bytes;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			closed = true;
			return null;
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			closed = true;
		}
	}
}
