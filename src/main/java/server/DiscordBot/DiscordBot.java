/*
 * Posts messages to the configured webhook as a JSON body with a single content field; nothing is
 * sent when no webhook is set.
 */
package server.DiscordBot;

import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import server.Config;
import server.util.HTTP;
import server.util.Scheduler;

/**
 * Posts updates to the Discord webhook of DISCORD_WEBHOOK_URL.
 */
public class DiscordBot {

	private static DiscordBot instance = new DiscordBot();

	public static DiscordBot getInstance() {
		return instance;
	}

	public void sendUpdate(String message) {
		if (Config.DISCORD_WEBHOOK_URL.isEmpty()) {
			return;
		}
		JsonObject body = new JsonObject();
		body.addProperty("content", message);
		// With zero delay the request runs at once on the scheduler's thread, so the caller never
		// waits on the network.
		Scheduler.getScheduler().schedule(() -> HTTP.sendPostRequest(Config.DISCORD_WEBHOOK_URL, body.toString()), 0,
				TimeUnit.SECONDS);
	}
}
