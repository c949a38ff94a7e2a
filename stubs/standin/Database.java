// STAND-IN for the MongoDB server the game server uses (database siege_worlds).
// Not the real database: an in-memory de.bwaldvogel mongo-java-server, for local runs and tests only.
// It starts empty except for the documents of stubs/global.json, inserted into siege_worlds.global.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bson.Document;

public class Database {

    /** Seed file, relative to the working directory (the repository root under Maven). */
    static final Path SEED = Path.of("stubs", "global.json");

    /** Starts the in-memory MongoDB on 127.0.0.1 (port 0 = any free port) and seeds siege_worlds.global. */
    public static MongoServer start(int port) throws Exception {
        List<Document> docs = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(SEED)).getAsJsonArray()) {
            docs.add(Document.parse(e.toString()));
        }
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        try (MongoClient client = MongoClients.create(uri(server))) {
            client.getDatabase("siege_worlds").getCollection("global").insertMany(docs);
        }
        return server;
    }

    public static String uri(MongoServer server) {
        return "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        MongoServer server = start(Integer.parseInt(StandIns.env("STANDIN_MONGO_PORT", "27017")));
        System.out.println("MONGODB_URI=" + uri(server));
        Thread.currentThread().join();
    }
}
