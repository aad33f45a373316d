/*
 * Wraps RandomAccessFile for a text file at a fixed path. openReadWrite or openReadOnly must run
 * first, because the other file methods use the handle directly, and close releases it. Most
 * methods rethrow checked IO errors unchanged through sneakyThrow, so callers can receive
 * IOException without it being declared.
 */
package com.obdalix.participantinterface.transport;

import java.io.IOException;
import java.io.RandomAccessFile;

public   class RandomAccessTextFile 
{

	private  RandomAccessFile file;
	private  String path = "";
	public RandomAccessTextFile(String file){
		this.path = file;
	}
	
	public void openReadWrite(){
		 try {
			 this.file = new RandomAccessFile(path, "rw");
		 } catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	public void openReadOnly(){
		 try {
			 this.file = new RandomAccessFile(path, "r");
		 } catch (Throwable e) {
			 throw sneakyThrow(e);
		 }
	}
	
	/**
	 * Truncates the file to zero bytes, then writes the content with no line breaks; on a
	 * read-only handle, setLength throws.
	 */
	public void overwriteContent(String content){
		 try {
			 this.file.setLength(0);
			 writeLine(content,false,false);
		
		 } catch (Throwable e) {
			 throw sneakyThrow(e);
		 }
	}
	
	public String readContent(){
		 try {
			 // Reads the whole file from offset 0 and decodes it with the platform default
			 // charset.
			 byte[] b = new byte[(int)this.file.length()];
			 this.file.seek(0);
			 this.file.readFully(b);
			 return new String(b);
		 } catch (Throwable e) {
			 throw sneakyThrow(e);
		 }
	}
	
	/**
	 * readLine runs count-1 times, so the pointer ends at the start of line count: skipLines(3)
	 * skips two lines, and 1 or less only rewinds.
	 */
	public void skipLines(Integer count) throws IOException{
		 
		 this.file.seek(0);
		 for(Integer i=1; i < count ; i++){
			 this.file.readLine();
		 }
	}
	
	public void seekToEnd() throws IOException{
		this.file.seek(this.file.length());
	}
	
	public void writeLine(String line,Boolean prependNewLine,Boolean appendNewLine) {

		try{
			// writeBytes keeps only the low byte of each char, so non-ASCII text is not stored as
			// given; line breaks are CRLF.
			file.writeBytes((prependNewLine?"\r\n":"") + line + (appendNewLine?"\r\n":""));
			}catch (Throwable e){
				throw sneakyThrow(e);
			}
	}
	
	public void close() {
		try{
			this.file.close();
		}catch (Throwable e){
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Prepends padChar (size minus length) times, so padLeft("7",3,"0") gives "007"; a message
	 * already at or over size comes back unchanged.
	 */
	public String padLeft(String message,Integer size,String padChar){
		String newMessage = "";
		Integer diff = size-message.length();
		for (int i = 0; i < diff; ++i ){
			newMessage += padChar;
		}
		newMessage += message;
		return newMessage;
	}

	// Rethrows any throwable unchanged without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}
}
