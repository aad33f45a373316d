/*
 * Static wrappers over java.io and java.nio file calls for reading property files and whole text
 * files, appending text, creating directories and deleting files. readFile by location and
 * deleteFile log an IOException and carry on. readPropertyFile, the writers and readFile by Path
 * pass it to the caller.
 */
package com.obdalix.participantinterface.library;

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

public class FileManipulationLibrary {
	
	private static final Logger log = LoggerFactory.getLogger( FileManipulationLibrary.class );

	public static Properties readPropertyFile( String path ) throws IOException {

		Properties returnValue = new Properties();
		try ( FileInputStream file = new FileInputStream( path ) ) {

			returnValue.load( file );
		}

		return returnValue;
	}
	
	public static void checkAndCreateDirectory( String directoryLocation ) {
		
		File directory = new File( directoryLocation );
		if (!directory.exists()) {
			   // Creates any missing parent directories too; whether creation succeeded is not
			   // reported.
			   directory.mkdirs();
		}		
	}
	
	public static void writeFile( String location, String content ) throws IOException {
		
		// The file is opened in append mode, so each call adds content to the end rather than
		// replacing the file.
		try ( FileWriter file = new FileWriter( location, true) ) {		
			file.write( content );
			file.flush();			
		}
	}
	
	public static List<String> readFile( String location ) {
		
		Path path = Paths.get( location );
		List<String> fileContent = new ArrayList<>();
		try {
			
			fileContent = Files.readAllLines( path );
		} catch ( IOException e ) {
			
			// On failure the empty list is returned, so callers cannot tell an unreadable file
			// from an empty one.
			log.error( "Error in readFile : " + e.getMessage() );
		}
		
		return fileContent;
	}

	public static void writefile(FileWriter fileWriter, String content) throws IOException {

        fileWriter.write( content );
		fileWriter.flush();

	}

	public static List<String> readFile(Path filePath)throws IOException {

		List<String> fileContent = new ArrayList<>();
		fileContent = Files.readAllLines( filePath );

		return fileContent;
	}
	
	public static FileWriter getFileWriterForFile(String fileWithPath)throws IOException {
		// The caller owns the returned writer and must close it; it appends in the same way as
		// writeFile.
		FileWriter fileWriter = new FileWriter( fileWithPath, true);
		return fileWriter;
	}
	
	public static Path getFilePathForfile(String fileWithPath)throws IOException {
		Path path = Paths.get( fileWithPath );
		return path;
	}
	
	public static void deleteFile(String fileNameWithPath) {
		Path filePath = Paths.get(fileNameWithPath);
		try {
			
			Files.delete(filePath);
		} catch (IOException ioException) {
			log.error("! Error Caught In Deleting File As The File Is Not Present !" + ioException.getMessage());
		}catch (Exception e) {
			log.error("file delete error, {}", e.getMessage());
		}
	}

	public static FileWriter getFileWriterForFile(String fileWithPath, boolean appendMode)throws IOException {
		// With appendMode false, an existing file is truncated on open.
		FileWriter fileWriter = new FileWriter( fileWithPath, appendMode);
		return fileWriter;
	}

}
