/*
 * Launches the program as a separate JVM with the test class path, PI protocol NONE and folders
 * under a temporary directory, with all output written to a file. A TestAPIServer waits for the
 * registration and then sends either a NACK with reason NotReady or a transaction frame whose last
 * byte is altered. The test waits for the process to exit and checks the printed reason.
 */
package com.obdalix.participantinterface;

import static com.obdalix.participantinterface.TestMessages.freePort;
import static com.obdalix.participantinterface.TestMessages.member;
import static org.assertj.core.api.Assertions.assertThat;

import com.obdalix.api.message.AcknowledgeMessage;
import com.obdalix.api.message.Header;
import com.obdalix.api.message.MessageType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program, started as its own process, stops on a NACK and on a frame with a bad signature.
 */
class ShutdownTest {

	/**
	 * Both runs in the one test share this folder, so the second run finds the keys, log and queue
	 * left by the first.
	 */
	@TempDir
	Path base;

	/** Starts the program, lets the server answer its registration, and gives what it printed. */
	String runUntilStopped(boolean nack) throws Exception {
		Path keys = base.resolve("keys");
		TestKeys.write(keys, member, "pass");
		int port = freePort();
		TestAPIServer api = new TestAPIServer(port, TestKeys.write(keys, "APS", "pass").getPrivate());
		api.start();
		Path output = base.resolve("output.txt");
		// The JVM of the running test and its class path are reused, and --server.port=0 avoids a
		// clash with any fixed port.
		Process program = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), ParticipantInterfaceApplication.class.getName(),
				"--server.port=0", "--ccilfx.pi.protocol=NONE", "--ccilfx.apisocket.port=" + port,
				"--ccilfx.apisocket.PFXDirectory=" + keys, "--ccilfx.apisocket.CERDirectory=" + keys,
				"--ccilfx.apisocket.PFXPassword=pass", "--ccilfx.apisocket.messageLogLocation=" + base.resolve("log"),
				"--ccilfx.pi.queuedMessageLocation=" + base.resolve("queue")).redirectErrorStream(true)
				.redirectOutput(output.toFile()).start();
		try {
			// 30 s allows for the new JVM to start before it registers.
			assertThat(api.next(MessageType.Registration, 30000)).isNotNull();
			if (nack) {
				AcknowledgeMessage message = new AcknowledgeMessage();
				Header header = message.getACKMessageHeader(member);
				header.setmessageType(header.getMessageTypeForMessageClassName(MessageType.NegativeAcknowledge));
				api.send(header, message.getAckMessageBody("", "NotReady"));
			} else {
				byte[] frame = api.sendTransaction("APSBAD", "NoTradesOnEOD", "x", true);
				// Flipping the lowest bit of the last byte changes the frame after signing, so its
				// signature no longer verifies.
				frame[frame.length - 1] ^= 1;
				api.sendFrame(frame);
			}
			// waitFor returns true only if the process exited on its own within 30 s.
			assertThat(program.waitFor(30, TimeUnit.SECONDS)).isTrue();
			return Files.readString(output, StandardCharsets.UTF_8);
		} finally {
			// This runs even when an assertion fails, so a program that did not stop is killed and
			// the API server's port is released.
			program.destroyForcibly();
			api.stop();
		}
	}

	@Test
	void stopsOnNackAndOnBadSignature() throws Exception {
		assertThat(runUntilStopped(true)).contains("Shutting down due to NotReady");
		assertThat(runUntilStopped(false)).contains("Shutting down due to InvalidDigitalSignature");
	}
}
