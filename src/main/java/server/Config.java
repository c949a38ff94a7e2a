package server;

/**
 * Server settings. Each one can be set by the environment variable of the same name.
 */
public class Config {

	public static final String WELCOME_MESSAGE = "Welcome to Siege Worlds!";

	/**
	 * Length of one server tick in milliseconds.
	 */
	public static final int SERVER_TICK_RATE = 100;

	public static final int SERVER_PORT = Integer.parseInt(setting("SERVER_PORT", "5555"));

	public static final String MONGODB_URI = setting("MONGODB_URI",
			"mongodb+srv://<username>:<password>@db-cluster.example/siege_worlds?ssl=true&retryWrites=true&w=majority");

	public static final String WALLET_API_URL = setting("WALLET_API_URL", "https://lg.cr");

	public static final String PRICE_API_URL = setting("PRICE_API_URL", "https://prices.example/api");

	public static final String DISCORD_WEBHOOK_URL = setting("DISCORD_WEBHOOK_URL", "");

	private static String setting(String name, String defaultValue) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? defaultValue : value;
	}
}
