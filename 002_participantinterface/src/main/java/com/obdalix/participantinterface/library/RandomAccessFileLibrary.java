/*
 * Wraps one RandomAccessFile for a path given at construction. initialiseAsRead or
 * initialiseAsReadWrite must run first to open it, and closeFile releases it. Writes go at the
 * current pointer, which the move methods position.
 */
package com.obdalix.participantinterface.library;

import java.io.RandomAccessFile;

public class RandomAccessFileLibrary {

	private RandomAccessFile rAF;
	private String fileNameWithFullPath = "";
	
	public RandomAccessFileLibrary( String fileNameWithFullPath ) {
		
		this.fileNameWithFullPath = fileNameWithFullPath;
	}
	
	public void initialiseAsReadWrite() throws Exception {
		
		rAF = new RandomAccessFile( this.fileNameWithFullPath, "rw" );
	}
	
	public void initialiseAsRead() throws Exception {
		
		rAF = new RandomAccessFile( this.fileNameWithFullPath, "r" );
	}
	
	public void overrideGivenString( String stringToWrite ) throws Exception {
		
		// Truncating pulls the pointer back to 0, so the new text replaces the whole file.
		rAF.setLength( 0L );		
        writeGivenString( stringToWrite, false, false );
	}
	
	public String readFileContent() throws Exception {
		
		// Reads the whole file into memory; the length is cast to int.
		byte[] fileContent = new byte[( int ) rAF.length()];		
		rAF.seek( 0L );		
		rAF.readFully( fileContent );		
		return new String( fileContent );
	}
	
	public void moveToGivenLineNumber( Integer seekToLine ) throws Exception {
		
		rAF.seek( 0L );		
		// Leaves the pointer at the start of line seekToLine; a value of 1 or less stays at the
		// start of the file.
		for ( Integer rowCount = 1; rowCount < seekToLine; rowCount++ ) {
			
			rAF.readLine();
		}
	}
	
	public void moveToLastLine() throws Exception {
		
		rAF.seek ( rAF.length() );
	}
	
	public void writeGivenString( String stringToWrite, Boolean startInNewLine, Boolean endInNewLine ) throws Exception {
		
		// writeBytes keeps only the low byte of each char, and line breaks are written as CRLF.
		rAF.writeBytes( ( startInNewLine ? "\r\n" : "" ) + stringToWrite + ( endInNewLine ? "\r\n" : "" ) );
	}
	
	public void closeFile() throws Exception {
		
		rAF.close();		
	}
	
	public String padLeft( String content, Integer totalLength, String padValue ) {
		
		String returnValue = "";
		// A negative gap adds nothing; padLeft("7", 3, "0") pads twice to give "007".
		Integer padLength = totalLength - content.length();
		
		for( int i = 0; i < padLength; i++ ) {
			
			returnValue += padValue;
		}
		
		returnValue += content;		
		return returnValue;		
	}
}
