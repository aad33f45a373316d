/*
 * Static file helpers used by the participant interface: loading properties, making directories,
 * appending, reading lines, opening writers, deleting files and cleaning file names. readFileLines
 * and deleteFile log IO failures and carry on. The other IO methods pass IOException to the
 * caller.
 */
package com.obdalix.participantinterface.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
	private final static Logger logger = LoggerFactory.getLogger(FileUtils.class);
    
	public static Properties loadProperties(String propertiesFilePath) throws IOException {
		Properties loadedProperties = new Properties();
		try (FileInputStream in = new FileInputStream(propertiesFilePath)) {
			loadedProperties.load(in);
		}
		return loadedProperties;
	}

	/**
	 * mkdirs also creates missing parent directories; an existing path, even a plain file, is left
	 * alone.
	 */
	public static void createDirectory(String dirPath) {
		File file = new File(dirPath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Opens, appends and closes on each call, creating the file if it is absent; the text is
	 * encoded with the platform default charset.
	 */
	public static void appendToFile(String filePath, String data) throws IOException {
		try (FileWriter fw = new FileWriter(filePath, true)){
			fw.write(data);
			fw.flush();
		};
	}
	
	/**
	 * Returns an empty list when the file cannot be read, so an unreadable file looks the same as
	 * an empty one.
	 */
	public static List<String> readFileLines(String filePath) {
		Path file=Paths.get(filePath);
		List<String> result = new ArrayList<String>();
		try {
			result = Files.readAllLines(file);
		} catch (IOException ex) {
			logger.error("Error in readFile : "+ex.getMessage());			
		}
		return result;
	}

	/**
	 * The caller keeps ownership of the writer; flushing makes each write reach the file before
	 * the writer is closed.
	 */
	public static void writeAndFlush(FileWriter fileWriter, String data) throws IOException {
		fileWriter.write(data);
		fileWriter.flush();
	}

	/**
	 * Files.readAllLines decodes as UTF-8, so other encodings can fail with
	 * MalformedInputException, which is rethrown unchanged.
	 */
	public static List<String> readLines(Path filePath) throws IOException {
		List<String> fileLines = new ArrayList<String>();
		try {
			fileLines = Files.readAllLines(filePath);
		} catch (IOException e) {
			throw e;
		}
		return fileLines;
	}
	
	public static FileWriter openAppendWriter(String filePath) throws IOException {
		return new FileWriter(filePath, true);
	}
	
	public static Path toPath(String filePath) {
		return Paths.get(filePath);
	}
	
	/**
	 * Exceptions from the delete, such as NoSuchFileException for a missing file, are only logged.
	 */
	public static void deleteFile(String filePath) {
		Path fileName=Paths.get(filePath);
		try {
			Files.delete(fileName);
		} catch(IOException e) {
	    	logger.error("! Error Caught In Deleting File As The File Is Not Present !"+e.getMessage());
		} catch (Exception ae) {
			logger.error("file delete error, {}", ae.getMessage());
		}
	}
	
	public static FileWriter openFileWriter(String filePath, boolean append) throws IOException {
		return new FileWriter(filePath, append);
	}
	
	/**
	 * Each character other than a letter, digit, hyphen or underscore becomes an underscore, so "a
	 * b.csv" gives "a_b_csv"; null gives "".
	 */
	public static String sanitizeFileName(String fileName) {
		if (fileName == null)
			return "";
		return fileName.replaceAll("[^a-zA-Z0-9-_]", "_");
	}
}
