package com.obdalix.participantinterface;

import com.obdalix.participantinterface.api.service.APIWebSocketService;
import com.obdalix.participantinterface.service.LookupService;
import com.obdalix.participantinterface.service.StartupService;
import com.obdalix.participantinterface.service.TradeMessageHandling;
import com.obdalix.service.EncodingService;
import com.obdalix.service.EncryptionService;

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
        // This is a plain string comparison, character by character, not a numeric version check.
        // For example, "1.8.0_202" sorts before "1.8.0_211" and is rejected.
        if (javaVersion.compareTo(validJavaVersion) < 0) {
            System.out.println("Unsupported java version. Minimum required version is " + validJavaVersion + ".");
        } else if (args.length > 0 && args[0].equalsIgnoreCase("CSR")) {
            runCsrCommand(args);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("pfx")) {
            runPfxCommand(args);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("Crypto")) {
            runCryptoCommand(args);
        } else {
            startApplication(args);
        }
    }
    
    private static void runCryptoCommand(String[] args) {
        // Exactly two arguments are expected: the mode word and the plain text to encrypt.
        if (args.length == 2) {
            EncodingService encoding = new EncodingService();
            String value = encoding.encodeByteArrayToString(EncryptionService.encryptString(args[1]));
            System.out.println("Encrypted value : " + value);
        } else {
            System.out.println("Invalid arguments for crypto");
        }
    }
    
    private static void runCsrCommand(String[] args) {
    }
    
    private static void runPfxCommand(String[] args) {
    }
    
    private static void startApplication(String[] args) {
        // start() is called only after preparation, lookup loading, the end-of-day check and
        // websocket setup have all run, in that order.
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
