/*
 * Process-wide mutable settings and handles kept as public static fields. They hold relative
 * folder paths, file extensions, post-close file names with their RandomAccessFileLibrary handles,
 * the FIX sequence counter and its file, and two flags marking trade or customer file writing in
 * progress.
 */
package com.obdalix.participantinterface.library;

/**
 * 
	Class containing global variables used in the entire application.
 * 		

 */
public class PIGlobalVariables {

	public static String participantID;
	public static boolean tradefileWritingInProgress = false;
	public static boolean customerfileWrittingInProgress = false;
	/**
	 * Each path ends in a slash, so a file name can be appended directly.
	 */
	public static String intraDayCSVPath = "IntraDay/CSV/";
	public static String intraDayFIXPath = "IntraDay/FIX/";
	public static String postCloseCSVPath = "PostClose/CSV/";
	public static String postCloseFIXPath = "PostClose/FIX/";
	public static String csvFileExtension = ".csv";
	public static String fixFileExtension = ".txt";
	public static String postClosePath = "PostClose/";
	public static RandomAccessFileLibrary postCloseTradeFile;
	public static String postCloseTradeFileName = "";
	public static String postCloseCustomerOnBoardFileName = "";
	public static RandomAccessFileLibrary postCloseCustomerOnBoardFile;
	public static int fixSequenceNumber = 0;
	public static String fixSequenceNumberFileName = "FIXSequenceNo.txt";
	public static RandomAccessFileLibrary	fixSequenceNumberFile = null;
	
}
