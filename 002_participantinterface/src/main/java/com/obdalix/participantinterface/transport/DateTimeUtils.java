/*
 * Collects shared date-time patterns and static helpers that format LocalDateTime values and parse
 * text back. Each helper builds a DateTimeFormatter from its pattern on every call.
 */
package com.obdalix.participantinterface.transport;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateTimeUtils {
    
    /**
     * The letter n is nano-of-second, so nine of them print all nine fraction digits after the
     * dot.
     */
    public static final String timestampWithNanosPattern = "yyyyMMddHHmmss.nnnnnnnnn";    
    public static final String compactDateTimePattern = "yyyyMMddHHmmss";
    public static final String compactDatePattern = "yyyyMMdd";
    public static final String dayMonthYearPattern = "ddMMyyyy";
    public static final String dashedDatePattern = "dd-MMM-yyyy";
    public static final String dashedDateTimePattern = "dd-MMM-yyyy HH:mm:ss";
    
    /**
     * Any parse failure, including null text, yields null instead of an exception; only an invalid
     * pattern throws, because the formatter is built before the try.
     */
    public static LocalDateTime parseDateTime(String dateTimeString, String formatPattern) {
        LocalDateTime result = null;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatPattern);
        try {
            result = LocalDateTime.parse(dateTimeString.trim(), formatter);
        }
        catch (Exception ex) {
        	result = null;
        }
        return result;
    }
    
    public static String formatDateTime(String formatPattern, LocalDateTime dateTime) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatPattern);
        return formatter.format(dateTime);
    }
    
    /**
     * The instant is read in the JVM default zone, so the same Date can give different local times
     * on hosts set to different zones.
     */
    public static LocalDateTime toLocalDateTime(Date dateToConvert) {
        return dateToConvert.toInstant()
          .atZone(ZoneId.systemDefault())
          .toLocalDateTime();
    }
    
    public static LocalDateTime now() {
        return LocalDateTime.now();
    }
    
    public static String formatFixTimestamp(LocalDateTime dateTime) {
        return formatDateTime(timestampWithNanosPattern, dateTime);
    }
    
    public static String formatCompactDateTime(LocalDateTime dateTime) {
        return formatDateTime(compactDateTimePattern, dateTime);
    }
    
    public static String formatCompactDate(LocalDateTime dateTime) {
        return formatDateTime(compactDatePattern, dateTime);
    }
    
    public static LocalDateTime parseFixTimestamp(String dateTimeString) {
        return parseDateTime(dateTimeString.trim(), timestampWithNanosPattern);
    }
    
    public static LocalDateTime parseCompactDateTime(String dateTimeString) {
        return parseDateTime(dateTimeString.trim(), compactDateTimePattern);
    }    
    
    public static LocalDateTime parseCompactDate(String dateTimeString) {
        // A date alone parses to no LocalDateTime, so it is read at the start of its day
        return parseCompactDateTime(dateTimeString.trim() + "000000");
    }
    
    /**
     * Unlike the LocalDateTime parsers, a bad string here throws DateTimeParseException instead of
     * returning null.
     */
    public static LocalDate parseLocalDate(String dateTimeString) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(compactDatePattern);
        return LocalDate.parse(dateTimeString.trim(), formatter);
    }
    
    /**
     * Parses with one pattern and prints with another, for instance from compactDateTimePattern to
     * dashedDateTimePattern.
     */
    public static String reformatDateTime(String dateTimeString, String fromPattern, String toPattern) {
        LocalDateTime dateTime = parseDateTime(dateTimeString, fromPattern);
        return formatDateTime(dateTime, toPattern);
    }
    
    /**
     * Gives the same result as the pattern-first overload above, with the arguments in the other
     * order.
     */
    public static String formatDateTime(LocalDateTime dateTime, String formatPattern) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatPattern);
        return formatter.format(dateTime);
    }
}
