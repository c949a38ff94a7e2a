// STAND-IN launcher: starts the stand-in database (standin.Database) and the stand-in web services
// (standin.Services) together, prints the settings to give the game server, and runs until killed.
// Not part of the real deployment.
package standin;

import de.bwaldvogel.mongo.MongoServer;

public class StandIns {

    /** Environment variable, or the default when unset or empty. */
    static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public static void main(String[] args) throws Exception {
        MongoServer db = Database.start(Integer.parseInt(env("STANDIN_MONGO_PORT", "27017")));
        Services services = Services.start(Integer.parseInt(env("STANDIN_SERVICES_PORT", "8089")),
                env("STANDIN_DIVI_PRICE", "0.01"));
        System.out.println("Stand-ins running. Give the server these settings:");
        System.out.println("MONGODB_URI=" + Database.uri(db));
        services.printSettings();
        Thread.currentThread().join(); // until killed
    }
}
