package com.obdalix.participantinterface.transport;

/**
 * Process-wide mutable state shared through static fields. Directory values end in '/' so a file
 * name can be concatenated directly.
 */
public class PathConfig 
{
	public static String activeFileName;
	public static boolean isProcessing=false;
	public static boolean isReady=false;
	
	public static String intraDayCsvDir="IntraDay/CSV/";
	public static String intraDayFixDir="IntraDay/FIX/";
	public static String postCloseCsvDir ="PostClose/CSV/";
	public static String postCloseFixDir="PostClose/FIX/";
	
	public static String csvExtension=".csv";
	public static String txtExtension=".txt";
	
	public static String postCloseDir="PostClose/";
	public static RandomAccessTextFile fixSequenceFile;
	public static String prefix="";
	public static String suffix="";
	public static RandomAccessTextFile postCloseFile;
	public static int sequenceNo=0;
	public static String fixSequenceFileName="FIXSequenceNo.txt";
	
	public static RandomAccessTextFile intraDaySequenceFile = null;
}
