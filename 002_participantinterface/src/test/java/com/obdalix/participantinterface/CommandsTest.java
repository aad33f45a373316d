/*
 * Runs the application's command-line modes through main and checks what they leave behind. run
 * captures standard output while main runs and drops timestamped log lines, leaving only the
 * command's printed text. One test checks that the value Crypto prints is decrypted by
 * ProxyConfigService as the proxy password. The other creates a key and CSR and checks the pfx
 * command's errors. It then issues a certificate for the CSR's key and checks that the resulting
 * PFX holds a matching key.
 */
package com.obdalix.participantinterface;

import static org.assertj.core.api.Assertions.assertThat;

import com.obdalix.participantinterface.api.service.ProxyConfigService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.stream.Collectors;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class CommandsTest {

	private static final String CODE = "TESTCSR01";

	@AfterEach
	void deleteFiles() throws Exception {
		// The commands write into the working directory, so every generated file is removed after
		// each test.
		for (String extension : new String[] { ".key", ".csr", ".cer", ".pfx" }) {
			Files.deleteIfExists(Path.of(CODE + extension));
		}
	}

	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush puts output in the buffer by the time main returns; System.out is restored in
		// the finally even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			ParticipantInterfaceApplication.main(args);
		} finally {
			System.setOut(out);
		}
		// Log lines of programs still running in this JVM are left out.
		return buffer.toString().lines().filter(line -> !line.matches("\\d{4}-\\d\\d-\\d\\dT.*")).collect(Collectors.joining("\n")).trim();
	}

	@Test
	void cryptoValueIsReadBackAsProxyPassword() {
		String output = run("Crypto", "secret");
		assertThat(output).startsWith("Encrypted value : ");
		ProxyConfigService proxy = new ProxyConfigService();
		// The field takes the printed text exactly as Crypto produced it, minus the prefix.
		ReflectionTestUtils.setField(proxy, "proxyPassword", output.substring("Encrypted value : ".length()));
		assertThat(proxy.getProxyPassword()).isEqualTo("secret");
	}

	@Test
	void csrThenPfxOfTheIssuedCertificate() throws Exception {
		run("CSR", CODE);
		PKCS10CertificationRequest csr;
		try (PEMParser parser = new PEMParser(new FileReader(CODE + ".csr"))) {
			csr = (PKCS10CertificationRequest) parser.readObject();
		}
		assertThat(Files.exists(Path.of(CODE + ".key"))).isTrue();
		// A CSR is signed by its own key, so it verifies against the public key it contains; the
		// subject is CN followed by the code.
		assertThat(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))).isTrue();
		assertThat(csr.getSubject().toString()).isEqualTo("CN=" + CODE);

		// No .cer exists yet, so pfx must fail with a single line and leave no file.
		String failed = run("pfx", CODE, "pass");
		assertThat(failed.lines()).singleElement().asString().startsWith("Unable to create PFX");
		assertThat(Files.exists(Path.of(CODE + ".pfx"))).isFalse();
		// Two arguments are too few for pfx.
		assertThat(run("pfx", CODE)).isEqualTo("Invalid arguments for pfx");

		// A freshly generated CA key issues a certificate for the CSR's public key, as an issuer
		// would.
		KeyPair ca = TestKeys.newKeyPair();
		X509Certificate certificate = TestKeys.certificate(CODE, new JcaPKCS10CertificationRequest(csr).getPublicKey(), "TESTCA",
				ca.getPrivate());
		Files.write(Path.of(CODE + ".cer"), certificate.getEncoded());
		run("pfx", CODE, "pass");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(CODE + ".pfx")) {
			keyStore.load(in, "pass".toCharArray());
		}
		// The key entry is expected under the code as its alias, next to the issued certificate.
		assertThat(keyStore.isKeyEntry(CODE)).isTrue();
		assertThat(keyStore.getCertificate(CODE)).isEqualTo(certificate);
		// Signing with the stored key and verifying with the certificate shows that the PFX paired
		// the key with its matching certificate.
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign((PrivateKey) keyStore.getKey(CODE, "pass".toCharArray()));
		signer.update("data".getBytes());
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificate.getPublicKey());
		verifier.update("data".getBytes());
		assertThat(verifier.verify(signature)).isTrue();
	}
}
