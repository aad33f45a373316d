/*
 * Global mutable static state shared across the participant interface. It holds relative directory
 * names and file extensions, the in-progress flags for post-close trade and customer file writing,
 * and the open post-close and FIX-sequence file handles with the FIX sequence counter.
 */
package com.obdalix.participantinterface.transport;

public class PathConfig 
{
	public static String postCloseTradeFileName;
	public static boolean tradeFileWritingInProgress=false;
	public static boolean customerFileWritingInProgress=false;
	
	public static String intraDayCsvDir="IntraDay/CSV/";
	public static String intraDayFixDir="IntraDay/FIX/";
	public static String postCloseCsvDir ="PostClose/CSV/";
	public static String postCloseFixDir="PostClose/FIX/";
	
	public static String csvExtension=".csv";
	public static String txtExtension=".txt";
	
	public static String postCloseDir="PostClose/";
	/**
	 * The file handle fields start out null, so code that uses them must assign and open them
	 * first.
	 */
	public static RandomAccessTextFile postCloseTradeFile;
	public static String prefix="";
	public static String postCloseCustomerOnBoardFileName="";
	public static RandomAccessTextFile postCloseCustomerOnBoardFile;
	public static int fixSequenceNumber=0;
	public static String fixSequenceFileName="FIXSequenceNo.txt";
	
	public static RandomAccessTextFile fixSequenceNumberFile = null;
}
