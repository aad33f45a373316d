/*
 * Static helpers that turn strings into LocalDateTime or LocalDate values and back, using either
 * the fixed patterns declared below or a pattern the caller gives. Every string-to-LocalDateTime
 * path ends in parseAndGetDateFromGivenStringAndFormat, which turns a parse failure into null.
 * Formatting and getSettlementDateFromString throw instead.
 */
package com.obdalix.participantinterface.library;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateLibrary {

	/**
	 * The nine n letters print nano-of-second zero-padded to nine digits, so 5 ns gives a fraction
	 * of .000000005.
	 */
	public static final String timeStampFormat = "yyyyMMddHHmmss.nnnnnnnnn";
	public static final String expiryTimeStampFormat = "yyyyMMddHHmmss";
	public static final String settlementTimeStampFormat = "yyyyMMdd";
	public static final String timeStampFormat_ddMMyyyy = "ddMMyyyy";
	public static final String timeStampFormat_dd_MMM_yyyy = "dd-MMM-yyyy";
	public static final String timeStampFormat_dd_MMM_yyyy_HH_mm_ss = "dd-MMM-yyyy HH:mm:ss";
	
	public static LocalDateTime parseAndGetDateFromGivenStringAndFormat( String value, String format ) {
		
		LocalDateTime returnValue = null;
		// An invalid pattern throws here, outside the try, so that error is not turned into null.
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern( format );
		
		try {
			
			// A null value fails at trim inside the try, so it also returns null.
			returnValue = LocalDateTime.parse( value.trim(), dateFormat );
		} catch ( Exception ex ) {
			
			returnValue = null;
		}
		
		return returnValue;
	}
	
	public static String getDateStringInGivenFormat( String format, LocalDateTime inputDate ) {
		
		String returnValue = null;
		
		DateTimeFormatter df = DateTimeFormatter.ofPattern( format );
		returnValue = df.format( inputDate );
		return returnValue;
	}
	
	public static LocalDateTime getLocalDateTimeFromGivenDate( Date inputDate ) {
		
		ZoneId defaultZoneId = ZoneId.systemDefault();		
		// Uses the host's default zone, so the same Date gives different local times on hosts in
		// different zones.
		return inputDate.toInstant().atZone( defaultZoneId ).toLocalDateTime();
	}
	
	public static LocalDateTime getCurrentLocalDateTime() {
		
		return LocalDateTime.now();
	}
	
	public static String getStringFromTimestamp( LocalDateTime timestamp ) {
		
		return DateLibrary.getDateStringInGivenFormat( timeStampFormat, timestamp );
	}
	
	public static String getStringFromExpiryTimestamp( LocalDateTime timestamp ) {
		
		return DateLibrary.getDateStringInGivenFormat( expiryTimeStampFormat, timestamp );
	}
	
	public static String getStringFromSettlementTimestamp( LocalDateTime timestamp ) {
		
		return DateLibrary.getDateStringInGivenFormat( settlementTimeStampFormat, timestamp );
	}
	
	public static LocalDateTime getTimestampFromString( String timeStampString ) {
		
		// Unlike the helper, a null string throws here, because trim runs before the guarded call.
		return DateLibrary.parseAndGetDateFromGivenStringAndFormat( timeStampString.trim(), timeStampFormat );
	}
	
	public static LocalDateTime getExpiryTimestampFromString( String timeStampString ) {
		
		return DateLibrary.parseAndGetDateFromGivenStringAndFormat( timeStampString.trim(), expiryTimeStampFormat );
	}
	
	public static LocalDateTime getSettlementTimestampFromString( String timeStampString ) {
		
		// A date alone parses to no LocalDateTime, so it is read at the start of its day
		return DateLibrary.getExpiryTimestampFromString( timeStampString.trim() + "000000" );
	}
	
	public static LocalDate getSettlementDateFromString( String timeStampString ) {
		
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern( settlementTimeStampFormat );
		// Throws DateTimeParseException on bad input instead of returning null.
		return LocalDate.parse( timeStampString.trim(), dateFormat );
	}
	
	public static String convertDateTimeFromOneStringToAnotherString( String value, String fromFormat, String toFormat ) {
		
		// When parsing fails, the null goes on to formatting, which then throws.
		LocalDateTime dateWithTime = parseAndGetDateFromGivenStringAndFormat( value, fromFormat );
		return convertDateTimeToString( dateWithTime, toFormat );
	}
	
	public static String convertDateTimeToString( LocalDateTime value, String format ) {
		
		return DateTimeFormatter.ofPattern( format ).format( value );
	}
}
