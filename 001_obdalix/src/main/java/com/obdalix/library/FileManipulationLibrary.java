/*
 * Wraps java.io.File and java.nio.file for listing, deleting, moving, reading and writing files.
 * Reading and writing turn IOException into UncheckedIOException, while delete and move pass
 * theirs on to the caller. Listing filters by a name part and an extension, then sorts by name.
 * Both write helpers share one private method that creates the file when it is absent.
 */
package com.obdalix.library;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers shared by the modules.
 */
public class FileManipulationLibrary {

	/**
	 * Files of the folder with the given extension, oldest name first. A missing folder gives an
	 * empty array.
	 */
	public static File[] getFilesOfGivenExtensionInGivenPath(String path, String extension) {
		return getFilesOfGivenExtensionAndContainingNameInGivenPath(path, "", extension);
	}

	public static File[] getFilesOfGivenExtensionAndContainingNameInGivenPath(String path, String name, String extension) {
		// listFiles gives null when the path is not a readable folder, which is handled below; an
		// empty name matches every file, and the extension is tested with its dot, so "txt"
		// accepts a.txt but not atxt.
		File[] returnValue = new File(path).listFiles(
				file -> file.isFile() && file.getName().contains(name) && file.getName().endsWith("." + extension));
		if (returnValue == null) {
			return new File[0];
		}
		// Names are compared as text, so b10.txt sorts before b9.txt.
		Arrays.sort(returnValue, Comparator.comparing(File::getName));
		return returnValue;
	}

	public static void checkAndDeleteFile(String fileNameWithPath) throws IOException {
		// A missing file is not an error; the boolean that deleteIfExists returns is dropped.
		Files.deleteIfExists(Paths.get(fileNameWithPath));
	}

	public static void moveFile(String source, String destination) throws IOException {
		// REPLACE_EXISTING overwrites a file already at the destination instead of throwing
		// FileAlreadyExistsException.
		Files.move(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Appends, creating the file when it is absent.
	 */
	public static void writeFile(String fileNameWithPath, String content) {
		write(fileNameWithPath, content, StandardOpenOption.APPEND);
	}

	/**
	 * Replaces the whole content of the file.
	 */
	public static void writeOverrideFile(String fileNameWithPath, String content) {
		write(fileNameWithPath, content, StandardOpenOption.TRUNCATE_EXISTING);
	}

	public static List<String> readFileAsList(String fileNameWithPath) {
		try {
			// readAllLines decodes as UTF-8, matching what write stores, and bytes that are not
			// valid UTF-8 raise an IOException, which is wrapped below.
			return Files.readAllLines(Paths.get(fileNameWithPath));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void write(String fileNameWithPath, String content, StandardOpenOption option) {
		try {
			// CREATE and WRITE open or make the file, and the given option then decides whether
			// the content is appended or the old content is truncated first.
			Files.write(Paths.get(fileNameWithPath), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE, option);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
