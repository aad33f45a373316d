package com.obdalix.participantinterface;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test keys made on the fly: RSA-2048 pairs, certificates, and the PFX and CER files the program
 * reads.
 */
public class TestKeys {

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate of CN=subject for the public key, signed by the issuer's key. */
	public static X509Certificate certificate(String subject, PublicKey publicKey, String issuer, PrivateKey issuerKey) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=" + subject), publicKey)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	/** Writes folder/code.pfx (PKCS12, alias code) and folder/code.cer (DER) of a new key pair. */
	public static KeyPair write(Path folder, String code, String password) throws Exception {
		KeyPair keyPair = newKeyPair();
		X509Certificate certificate = certificate(code, keyPair.getPublic(), code, keyPair.getPrivate());
		Files.createDirectories(folder);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry(code, keyPair.getPrivate(), password.toCharArray(), new Certificate[] { certificate });
		try (OutputStream out = Files.newOutputStream(folder.resolve(code + ".pfx"))) {
			keyStore.store(out, password.toCharArray());
		}
		Files.write(folder.resolve(code + ".cer"), certificate.getEncoded());
		return keyPair;
	}
}
