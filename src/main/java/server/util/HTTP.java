/*
 * Sends GET or JSON POST requests through one shared client and blocks until the body arrives as a
 * string.
 */
package server.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Blocking HTTP calls. A failed request prints why and returns an empty body.
 */
public class HTTP {

	/**
	 * The connect limit is set once here; send adds a 20 second limit to each whole request.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public static String sendPostRequest(String url, String jsonBody) {
		return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(jsonBody)));
	}

	public static String sendGetRequest(String url) {
		return send(HttpRequest.newBuilder(URI.create(url)).GET());
	}

	private static String send(HttpRequest.Builder request) {
		try {
			// An error status still returns its body; only a thrown failure such as a timeout
			// gives the empty string, which callers cannot tell from an empty reply.
			return CLIENT.send(request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString())
					.body();
		} catch (Exception e) {
			System.out.println("HTTP request failed: " + e);
			return "";
		}
	}
}
