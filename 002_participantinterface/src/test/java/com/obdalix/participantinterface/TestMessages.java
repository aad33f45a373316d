package com.obdalix.participantinterface;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * PI message texts and small waits for the tests.
 */
public class TestMessages {

	public static final String member = "OBDALIXBNK01";

	public static final String customer = "{01:\r\n30^1\r\n31^C001\r\n32^Asha Rao\r\n33^IND\r\n34^ABCDE1234F\r\n35^OBDX0000001\r\n36^1234567890\r\n37^asha@example.com\r\n38^9876543210\r\n}\r\n";

	/** An MRN of the HUB of today. */
	public static String mrn(int sequence) {
		return member + "B" + new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%06d", sequence);
	}

	/** A whole PI text with a correct length. */
	public static String piText(String type, String mrn, String timestamp, String body) {
		return "{H:" + String.format("%05d", 56 + body.length()) + "01" + type + mrn + timestamp + "}\r\n" + body;
	}

	/** An FX body with the bank's non-repeating tags and the given blocks. */
	public static String fxBody(String numberOfRecords, String blocks) {
		return "{B:\r\n{00:\r\n20^20261217\r\n21^" + member + "\r\n22^" + numberOfRecords + "\r\n}\r\n" + blocks + "}";
	}

	public static String fx01(String mrn, String numberOfRecords, String blocks) {
		return piText("FX01", mrn, "20261217101530", fxBody(numberOfRecords, blocks));
	}

	/** The value of a tag line in a PI text, null when absent. */
	public static String tag(String text, String tag) {
		for (String line : text.split("\r\n")) {
			if (line.startsWith(tag + "^")) {
				return line.substring(tag.length() + 1);
			}
		}
		return null;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** True once the condition holds within the time. */
	public static boolean await(BooleanSupplier condition, long timeoutInMilliSec) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutInMilliSec;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}
