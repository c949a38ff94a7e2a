/*
 * Keeps the divi price in `CryptoPriceManager` current by posting a price request to
 * `Config.PRICE_API_URL` and storing the parsed float reply. The constructor fetches once straight
 * away, and each `process` call fetches again. Both hand the blocking HTTP call to the shared
 * `Scheduler` with zero delay, so the caller does not wait on the network.
 */
package server.model.global.event;

import java.util.concurrent.TimeUnit;

import server.Config;
import server.event.Event;
import server.event.EventContainer;
import server.model.global.CryptoPriceManager;
import server.util.HTTP;
import server.util.Scheduler;

public class PriceCheckEvent extends Event {

    public PriceCheckEvent() {
        Scheduler.getScheduler().schedule(() -> {
            String response = HTTP.sendPostRequest(Config.PRICE_API_URL, "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"price\", \"coin\": \"divi\"}");
            // The response body must be a bare number, since it is passed directly to
            // `Float.parseFloat`.
            CryptoPriceManager.getInstance().setDiviPrice(Float.parseFloat(response));

        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public void process(EventContainer c) {
        // Same request as the constructor, so the price refreshes as often as the event container
        // calls `process`.
        Scheduler.getScheduler().schedule(() -> {
            String response = HTTP.sendPostRequest(Config.PRICE_API_URL, "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"price\", \"coin\": \"divi\"}");
            CryptoPriceManager.getInstance().setDiviPrice(Float.parseFloat(response));

        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public void stop(EventContainer c) {
    }
}
