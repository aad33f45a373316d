/*
 * Reads key material at startup into the shared participantCertificates map and two fields. Each
 * .cer file in the certificate folder adds an entry holding only a public key, keyed by the file
 * name without its extension. The participant's own PFX then adds the entry under the participant
 * code, with both its public and private key. When signing is on, it also loads the PI private key
 * and the HUB public key, which MessageProcessingService uses to sign outgoing and check incoming
 * PI messages.
 */
package com.obdalix.participantinterface.service;

import com.obdalix.api.services.dto.CertificateDTO;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.library.FileManipulationLibrary;
import com.obdalix.pi.shared.PISharedValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Loads the keys: the participant's own key pair from its PFX file and the public key of every
 * certificate in the certificate folder, named by the file. When PI messages are signed, also the
 * PI's signing key and the HUB's certificate.
 */
@Service
public class LookupService {

	private Logger log = LoggerFactory.getLogger(LookupService.class);

	@Inject
	private ConfigurationValuesService configurationValuesService;

	private PrivateKey piPrivateKey;

	private PublicKey hubPublicKey;

	public void load() {
		// A new map on each call, so a reload drops entries whose certificate files are gone.
		SharedValues.participantCertificates = new HashMap<>();
		String participant = configurationValuesService.getParticipant();
		try {
			for (File certificate : FileManipulationLibrary
					.getFilesOfGivenExtensionInGivenPath(configurationValuesService.getCerLocation(), "cer")) {
				// A file BNK01.cer is stored under BNK01; a null private key marks a peer that is
				// known only by its certificate.
				SharedValues.participantCertificates.put(FilenameUtils.removeExtension(certificate.getName()),
						new CertificateDTO(readPublicKey(certificate.getPath()), null));
			}
			KeyStore.PrivateKeyEntry ownKey = readPrivateKeyEntry(
					configurationValuesService.getPfxLocation() + "/" + participant + ".pfx",
					configurationValuesService.getPfxPassword());
			// Put after the loop, so a .cer named after the participant is replaced by the entry
			// that carries the private key.
			SharedValues.participantCertificates.put(participant,
					new CertificateDTO(ownKey.getCertificate().getPublicKey(), ownKey.getPrivateKey()));
			if (configurationValuesService.getEncryptionRequired()) {
				piPrivateKey = readPrivateKeyEntry(configurationValuesService.getPiPfxLocation() + "/" + participant + ".pfx",
						configurationValuesService.getPiPfxPassword()).getPrivateKey();
				// The HUB certificate file is named after the configured destination, with .cer
				// appended, in the PI certificate folder.
				hubPublicKey = readPublicKey(configurationValuesService.getPiCerLocation() + "/" + PISharedValues.p_Destination + ".cer");
			}
			log.info("Keys loaded for " + SharedValues.participantCertificates.keySet());
		} catch (Exception e) {
			log.error("Unable to load keys - " + e);
		}
	}

	public PrivateKey getPiPrivateKey() {
		return piPrivateKey;
	}

	public PublicKey getHubPublicKey() {
		return hubPublicKey;
	}

	private PublicKey readPublicKey(String fileName) throws Exception {
		try (InputStream in = new FileInputStream(fileName)) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
	}

	/**
	 * The first key entry of the PKCS12 file.
	 */
	private KeyStore.PrivateKeyEntry readPrivateKeyEntry(String fileName, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(fileName)) {
			keyStore.load(in, password.toCharArray());
		}
		// Aliases are walked in the keystore's order and entries holding only a certificate are
		// skipped; the same password unlocks the store and the key.
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
			}
		}
		// Reached when the PFX holds only certificates; load then logs the failure.
		throw new IllegalStateException("No key in " + fileName);
	}
}
