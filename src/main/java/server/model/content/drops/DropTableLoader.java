/*
 * Builds a DropTable by having Gson map the named JSON file onto it; a missing or unreadable file
 * fails with an unchecked exception naming the table.
 */
package server.model.content.drops;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import com.google.gson.Gson;

/**
 * Reads a drop table from data/drops/<name>.json.
 */
public class DropTableLoader {

	public static DropTable load(String name) {
		try (Reader reader = new FileReader("data/drops/" + name + ".json")) {
			return new Gson().fromJson(reader, DropTable.class);
		} catch (IOException e) {
			throw new IllegalStateException("Could not load drop table " + name, e);
		}
	}
}
