/*
 * Tracks which wallet numbers have had a starter by appending them to a text file and rereading
 * the whole file on each check; the class lock keeps reads and appends apart.
 */
package server.model.content;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import server.util.FileUtil;

/**
 * The wallet numbers that have had their starter, one a line in data/starters.txt.
 */
public class Starters {

	public static final String STARTER_FILE = "data/starters.txt";

	public static synchronized boolean hasRecieved1stStarter(String number) {
		Path file = Paths.get(STARTER_FILE);
		try {
			// A missing file means nobody has had one yet; a number matches only a whole line with
			// the same case.
			return Files.exists(file) && Files.readAllLines(file).contains(number);
		} catch (IOException e) {
			throw new IllegalStateException("Could not read " + STARTER_FILE, e);
		}
	}

	public static synchronized void addIpToStarterList(String number) {
		FileUtil.appendLineToFile(STARTER_FILE, number, true);
	}
}
