/*
 * Serves as the program's entry point and picks its work from the first argument, compared without
 * regard to case. Three one-shot console commands create an RSA key and certificate request,
 * bundle a key and its issued certificate into a PKCS12 file, or print an encrypted value; any
 * other argument boots the Spring application and runs its startup steps. Each command checks its
 * own argument count and prints a message instead of throwing. Nothing at all runs when the Java
 * version check fails.
 */
package com.obdalix.participantinterface;

import com.obdalix.participantinterface.api.service.APIWebSocketService;
import com.obdalix.participantinterface.service.LookupService;
import com.obdalix.participantinterface.service.StartupService;
import com.obdalix.participantinterface.service.TradeMessageHandling;
import com.obdalix.service.EncodingService;
import com.obdalix.service.EncryptionService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Component and entity scanning start at com.obdalix, not this package, so beans such as those under
 * com.obdalix.service are picked up too.
 */
@SpringBootApplication
@ComponentScan("com.obdalix")
@EnableScheduling
@EnableAsync
@EntityScan(basePackages = { "com.obdalix.domain", "com.obdalix" })
public class ParticipantInterfaceApplication {
    public static void main(String[] args) {
        String validJavaVersion = "1.8.0_211";
        String javaVersion = System.getProperty("java.version");
        // The two version strings are compared as plain text; when the running one sorts before
        // the minimum, only the message is printed and nothing starts.
        if (javaVersion.compareTo(validJavaVersion) < 0) {
            System.out.println("Unsupported java version. Minimum required version is " + validJavaVersion + ".");
        } else if (args.length > 0 && args[0].equalsIgnoreCase("CSR")) {
            runCsrCommand(args);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("pfx")) {
            runPfxCommand(args);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("Crypto")) {
            runCryptoCommand(args);
        } else {
            // Any other first argument, or none at all, starts the server.
            startApplication(args);
        }
    }
    
    private static void runCryptoCommand(String[] args) {
        // Needs exactly the command word and one plaintext value; the value is encrypted, the
        // encoding service turns the resulting bytes into printable text, and that text is
        // printed.
        if (args.length == 2) {
            EncodingService encoding = new EncodingService();
            String value = encoding.encodeByteArrayToString(EncryptionService.encryptString(args[1]));
            System.out.println("Encrypted value : " + value);
        } else {
            System.out.println("Invalid arguments for crypto");
        }
    }
    
    /**
     * CSR code: writes code.key (a new RSA-2048 key, PKCS#8 PEM) and code.csr (PKCS#10 PEM, CN=code).
     */
    private static void runCsrCommand(String[] args) {
        if (args.length == 2) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair keyPair = generator.generateKeyPair();
                // The request carries the new public key and is signed with its own private key
                // using SHA-256 with RSA, which shows the issuer that the requester holds the key.
                PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + args[1]),
                        keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
                // Existing files with these names are overwritten; any failure in generating,
                // signing or writing is caught below and printed.
                writePem(args[1] + ".key", new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
                writePem(args[1] + ".csr", new PemObject("CERTIFICATE REQUEST", request.getEncoded()));
                System.out.println("Written " + args[1] + ".key and " + args[1] + ".csr");
            } catch (Exception e) {
                System.out.println("Unable to create CSR : " + e);
            }
        } else {
            System.out.println("Invalid arguments for CSR");
        }
    }
    
    /**
     * pfx code password: joins code.key and the issued code.cer into code.pfx (PKCS12, alias code).
     */
    private static void runPfxCommand(String[] args) {
        if (args.length == 3) {
            try (PEMParser keyParser = new PEMParser(new FileReader(args[1] + ".key"));
                    FileInputStream certificateFile = new FileInputStream(args[1] + ".cer")) {
                // The cast expects the PKCS#8 PRIVATE KEY PEM that the CSR command writes; another
                // PEM type fails the cast and lands in the catch below.
                PrivateKey privateKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) keyParser.readObject());
                Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(certificateFile);
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                // A new KeyStore must be loaded before use, and loading from null creates an empty
                // store.
                keyStore.load(null, null);
                // The same password protects both the key entry and the whole file, and the chain
                // holds only the issued certificate.
                keyStore.setKeyEntry(args[1], privateKey, args[2].toCharArray(), new Certificate[] { certificate });
                try (FileOutputStream pfxFile = new FileOutputStream(args[1] + ".pfx")) {
                    keyStore.store(pfxFile, args[2].toCharArray());
                }
                System.out.println("Written " + args[1] + ".pfx");
            } catch (Exception e) {
                System.out.println("Unable to create PFX : " + e);
            }
        } else {
            System.out.println("Invalid arguments for pfx");
        }
    }
    
    // Closing the PemWriter through try-with-resources flushes and closes the underlying
    // FileWriter, so the PEM text reaches the file.
    private static void writePem(String fileName, PemObject pemObject) throws IOException {
        try (PemWriter writer = new PemWriter(new FileWriter(fileName))) {
            writer.writeObject(pemObject);
        }
    }
    
    private static void startApplication(String[] args) {
        // The Spring context starts first; the beans are then driven in order, with prepare,
        // lookup load, the end-of-day check and WebSocket setup all done before start is called
        // last.
        ApplicationContext context = SpringApplication.run(ParticipantInterfaceApplication.class, args);
        StartupService startupService = context.getBean(StartupService.class);
        startupService.prepare();
        LookupService lookupService = context.getBean(LookupService.class);
        lookupService.load();
        
        TradeMessageHandling tradeMessageHandling = context.getBean(TradeMessageHandling.class);
        tradeMessageHandling.checkEndOfDay();
        
        APIWebSocketService apiWebSocketService = context.getBean(APIWebSocketService.class);
        apiWebSocketService.initialiseWebSocket();
        
        context.getBean(StartupService.class).start();
    }
}
