/*
 * Writes a line plus the platform line separator, creating parent folders first; append false
 * replaces the file's contents.
 */
package server.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtil {

	/**
	 * Writes one line to the file, creating missing folders.
	 */
	public static void appendLineToFile(String path, String line, boolean append) {
		try {
			Path parent = Paths.get(path).toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			try (Writer writer = new FileWriter(path, append)) {
				writer.write(line + System.lineSeparator());
			}
		} catch (IOException e) {
			// Failures are printed, not thrown, so callers cannot tell whether the line was
			// written.
			System.out.println("Could not write to " + path + ": " + e);
		}
	}
}
