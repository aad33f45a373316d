/*
 * Writes FX retail trade records to disk as delimited CSV lines and as FIX messages, in an
 * intraday mode and a post-close mode. For each intraday trade, processTrade picks one of three
 * record layouts and writes one CSV file and one FIX text file per trade, under a folder for the
 * trade's date. The layout depends on the trade's PROP flag and on whether its customer code
 * equals the configured participant. Post-close trades arrive in batches through
 * writePostCloseTrades, which keeps them as JSON lines in a dated data file; on the last batch it
 * reads them back and builds one consolidated CSV file and one FIX file. State shared between
 * calls lives in static fields of PathConfig: the open data file and its name, the in-progress
 * flag, and the FIX sequence counter with its persisted file. checkEndOfDay reloads that counter
 * and resumes or finishes an interrupted post-close run, so calling it before any number is drawn
 * lets numbering continue from the persisted value.
 */
package com.obdalix.participantinterface.service;

import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.fix.services.FixMessagesService;
import com.obdalix.participantinterface.transport.DateTimeUtils;
import com.obdalix.participantinterface.transport.FileUtils;
import com.obdalix.participantinterface.transport.PathConfig;
import com.obdalix.participantinterface.transport.RandomAccessTextFile;
import com.obdalix.service.dto.TradeResponseDTO;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import lombok.Lombok;
import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TradeMessageHandling {

    private Logger logger = LoggerFactory.getLogger(TradeMessageHandling.class);

    /**
     * Supplies the participant code that separates customer-to-customer trades from other customer
     * trades, and the message log root under which every file this class writes is placed.
     */
    @Inject
    private ConfigurationValuesService configurationValues;

    /**
     * Writes each post-close trade as one JSON line and reads those lines back into
     * TradeResponseDTO objects, so both directions must agree on the DTO's shape.
     */
    @Inject
    private ObjectMapper objectMapper;

    /**
     * Built directly rather than injected; it forms every FIX message and also the event text
     * column of the CSV records.
     */
    private FixMessagesService fixMessages = new FixMessagesService();

    public static final String FORWARD_TYPE = "FORWARD";
    public static final Integer DEFAULT_SCALE = 4;

    /**
     * Process trade - writes PROP, customer, or customer-to-customer records.
     */
    public void processTrade(TradeResponseDTO tradeResponseDTO) {
        try {
            // Calling toString on both sequence numbers means a trade missing either one fails
            // here, before any file is written or any sequence number is drawn.
            logger.info("Intraday Trade - Order No. {}, Trade No. {}", tradeResponseDTO.getOrderSequenceNumber().toString(), tradeResponseDTO.getTradeSequenceNumber().toString());
            // PROP is tested first, so a PROP trade never reaches the customer-code comparison; on
            // a non-PROP trade, a null customer code throws at the next test.
            if (tradeResponseDTO.isPROPCustomer()) {
                writePropTrade(tradeResponseDTO);
            } else if (tradeResponseDTO.getCustomerCode().equals(configurationValues.getParticipant())) {
                writeTradeToCustomer(tradeResponseDTO);
            } else {
                writeCustomerTrade(tradeResponseDTO);
            }
        } catch (Exception ex) {
            // Any failure, including a null field, goes on to the caller, so it can tell that the
            // files were not written.
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Writes one PROP record to a CSV file and one FIX message to a text file, both filed under
     * the trade's branch code. The FIX sequence number is drawn and persisted before either file
     * is written, so a failure while writing still leaves the counter advanced.
     */
    private void writePropTrade(TradeResponseDTO tradeResponseDTO) {
        String csvContent = buildPropTradeRecord(tradeResponseDTO);
        String fixContent = fixMessages.formFIXPROPTradeToBranchFile(tradeResponseDTO, nextSequenceNumber());
        String tradeDate = getTradeDate(tradeResponseDTO);
        writeBranchFile(tradeDate, tradeResponseDTO.getBranchCode(), tradeResponseDTO.getTradeSequenceNumber().toString(), tradeResponseDTO.getBuySellIndicator(), csvContent);
        writeCustomerFile(tradeDate, tradeResponseDTO.getBranchCode(), tradeResponseDTO.getTradeSequenceNumber().toString(), tradeResponseDTO.getBuySellIndicator(), fixContent);
        logger.info("WritePROPTradeToBranchFile");
    }

    /**
     * Passes tradeTime's toString as text in timestampWithNanosPattern and keeps the compact date.
     * The folder and file prefix are therefore the trade's own date, not the day the file is
     * written.
     */
    private String getTradeDate(TradeResponseDTO tradeResponseDTO) {
        return DateTimeUtils.reformatDateTime(tradeResponseDTO.getTradeTime().toString(), DateTimeUtils.timestampWithNanosPattern, DateTimeUtils.compactDatePattern);
    }

    /**
     * Writes two CSV lines, the markup record and then the trade record, and two FIX messages, the
     * customer leg and then the HO leg, all under the customer code. The legs take consecutive
     * sequence numbers: with the counter at 10 they get 11 and 12.
     */
    private void writeCustomerTrade(TradeResponseDTO tradeResponseDTO) {
        String csvContent = buildCustomerMarkupRecord(tradeResponseDTO);
        csvContent += buildCustomerTradeRecord(tradeResponseDTO);
        String fixContent = fixMessages.formFIXCustomerTradeToBranchFile(tradeResponseDTO, nextSequenceNumber());
        fixContent += fixMessages.formFIXHOTradeToBranchFile(tradeResponseDTO, nextSequenceNumber());
        String tradeDate = getTradeDate(tradeResponseDTO);
        writeBranchFile(tradeDate, tradeResponseDTO.getCustomerCode(), tradeResponseDTO.getTradeSequenceNumber().toString(), tradeResponseDTO.getBuySellIndicator(), csvContent);
        writeCustomerFile(tradeDate, tradeResponseDTO.getCustomerCode(), tradeResponseDTO.getTradeSequenceNumber().toString(), tradeResponseDTO.getBuySellIndicator(), fixContent);
        logger.info("WriteCustomerTradeToBranchFile");
    }

    /**
     * Taken when the customer code equals the participant: a single customer-to-customer CSV
     * record and one FIX message, both filed under the customer code.
     */
    private void writeTradeToCustomer(TradeResponseDTO tradeResponseDTO) {
        String csvContent = buildCustomerToCustomerRecord(tradeResponseDTO);
        String fixContent = fixMessages.formFIXCustomerTradeToCustomerFile(tradeResponseDTO, nextSequenceNumber());
        String tradeDate = getTradeDate(tradeResponseDTO);
        writeBranchFile(tradeDate, tradeResponseDTO.getCustomerCode(), tradeResponseDTO.getTradeSequenceNumber().toString(), tradeResponseDTO.getBuySellIndicator(), csvContent);
        writeCustomerFile(tradeDate, tradeResponseDTO.getCustomerCode(), tradeResponseDTO.getTradeSequenceNumber().toString(), tradeResponseDTO.getBuySellIndicator(), fixContent);
        logger.info("WriteTradeToCustomerFile");
    }

    /**
     * Opens with isCsv true, so this writes the CSV copy under the intraday CSV folder; the file
     * is recreated and closed on every call.
     */
    private void writeBranchFile(String tradeDate, String fileSubFolder, String tradeSequenceNumber, String buySellIndicator, String content) {
        RandomAccessTextFile branchFile = openTradeFile(tradeDate, fileSubFolder, tradeSequenceNumber, buySellIndicator, true);
        branchFile.writeLine(content, false, false);
        branchFile.close();
    }

    /**
     * Opens with isCsv false, so this writes the FIX copy, with the text extension, under the
     * intraday FIX folder.
     */
    private void writeCustomerFile(String tradeDate, String fileSubFolder, String tradeSequenceNumber, String buySellIndicator, String content) {
        RandomAccessTextFile customerFile = openTradeFile(tradeDate, fileSubFolder, tradeSequenceNumber, buySellIndicator, false);
        customerFile.writeLine(content, false, false);
        customerFile.close();
    }

    /**
     * Builds the path from the log root, the trade date folder, the CSV or FIX subdirectory, the
     * name from buildFileName and the extension. It returns the file opened for reading and
     * writing; the caller must close it.
     */
    private RandomAccessTextFile openTradeFile(String tradeDate, String fileSubFolder, String tradeSequenceNumber, String buySellIndicator, boolean isCsv) {
        try {
            String filePath = configurationValues.getMessageLogLocation() + "/" + tradeDate + "/";
            String fileName;
            if (isCsv) {
                filePath += PathConfig.intraDayCsvDir;
                fileName = filePath + buildFileName(tradeDate, fileSubFolder, tradeSequenceNumber, buySellIndicator) + PathConfig.csvExtension;
            } else {
                filePath += PathConfig.intraDayFixDir;
                fileName = filePath + buildFileName(tradeDate, fileSubFolder, tradeSequenceNumber, buySellIndicator) + PathConfig.txtExtension;
            }
            // Deleting first means a second write for the same date, subfolder, trade number and
            // side replaces the earlier file instead of adding to it.
            Files.deleteIfExists(Paths.get(fileName));
            // The directory is created after the delete; deleteIfExists simply returns false when
            // neither the file nor its folder exists yet.
            FileUtils.createDirectory(filePath);
            RandomAccessTextFile file = new RandomAccessTextFile(fileName);
            file.openReadWrite();
            return file;
        } catch (Exception ex) {
            // Checked I/O exceptions from Files leave unchecked, so callers need no throws clause
            // and still see the failure.
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Opens today's post-close data file and records its name in
     * PathConfig.postCloseTradeFileName. The caller keeps the returned handle open across batches.
     */
    private RandomAccessTextFile openPostCloseFile(boolean deleteExisting) {
        try {
            String filePath = buildTradeDataPath();
            PathConfig.postCloseTradeFileName = buildTradeDataFileName(filePath);
            // True only when a new post-close run starts. The recovery path passes false to keep
            // the batches already written. The opened name is stored in
            // PathConfig.postCloseTradeFileName, where the steps of the last batch read and delete
            // it, even after midnight.
            if (deleteExisting) {
                Files.deleteIfExists(Paths.get(PathConfig.postCloseTradeFileName));
            }
            FileUtils.createDirectory(filePath);
            RandomAccessTextFile file = new RandomAccessTextFile(PathConfig.postCloseTradeFileName);
            file.openReadWrite();
            // Moving to the end makes later writes append, which matters when deleteExisting is
            // false and earlier batches are already on disk.
            file.seekToEnd();
            return file;
        } catch (Exception ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Opens, read-only, whatever file PathConfig.postCloseTradeFileName names. That name must
     * already have been set by openPostCloseFile or tradeDataFileExists.
     */
    private RandomAccessTextFile openTradeDataFile() {
        RandomAccessTextFile file = new RandomAccessTextFile(PathConfig.postCloseTradeFileName);
        file.openReadOnly();
        return file;
    }

    /**
     * Uses the current date, not a trade date, so the data file belongs to the day the batches are
     * written.
     */
    private String buildTradeDataPath() {
        return configurationValues.getMessageLogLocation() + "/" + DateTimeUtils.formatCompactDate(DateTimeUtils.now()) + "/" + PathConfig.postCloseDir;
    }

    /**
     * The data file sits in the post-close folder and repeats today's compact date at the start of
     * its name.
     */
    private String buildTradeDataFileName(String filePath) {
        return filePath + DateTimeUtils.formatCompactDate(DateTimeUtils.now()) + "_FXRETAIL_TRADES.txt";
    }

    /**
     * Opens the consolidated post-close CSV or FIX file for one trade date, one file of each kind
     * per date. Any earlier copy is deleted first, so regenerating replaces it rather than
     * appending.
     */
    private RandomAccessTextFile openRetailTradesFile(String tradeDate, boolean isCsv) {
        try {
            String filePath = configurationValues.getMessageLogLocation() + "/" + tradeDate + "/";
            String fileName;
            if (isCsv) {
                filePath += PathConfig.postCloseCsvDir;
                fileName = filePath + tradeDate + "_FXRETAIL_TRADES" + PathConfig.csvExtension;
            } else {
                filePath += PathConfig.postCloseFixDir;
                fileName = filePath + tradeDate + "_FXRETAIL_TRADES" + PathConfig.txtExtension;
            }
            Files.deleteIfExists(Paths.get(fileName));
            FileUtils.createDirectory(filePath);
            RandomAccessTextFile file = new RandomAccessTextFile(fileName);
            file.openReadWrite();
            return file;
        } catch (Exception ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Returns tradeDate, subfolder, FXRETAIL, trade number and a side letter joined by
     * underscores. For a buy, the side letter is BuyIndicator_B. Every other indicator value, not
     * only the sell one, gets SellIndicator_S, and a null indicator throws NullPointerException.
     */
    private String buildFileName(String tradeDate, String fileSubFolder, String tradeSequenceNumber, String buySellIndicator) {
        String buySellText;
        if (buySellIndicator.equals(GlobalVariables.BuyIndicator_Buyy)) {
            buySellText = GlobalVariables.BuyIndicator_B;
        } else {
            buySellText = GlobalVariables.SellIndicator_S;
        }
        return tradeDate + "_" + fileSubFolder + "_FXRETAIL_" + tradeSequenceNumber + "_" + buySellText;
    }

    /**
     * Only the forward instrument code is shortened, to FRWDInstrumentCode; every other code is
     * written unchanged.
     */
    private String abbreviateInstrumentCode(String instrumentCode) {
        if (instrumentCode.equals(GlobalVariables.FORWARDInstrumentCode)) {
            return GlobalVariables.FRWDInstrumentCode;
        }
        return instrumentCode;
    }

    private String getEventTextField(long eventTypeId, long settlementLegId, Long sourceTradeNumber, LocalDate sourceTradeDate) {
        if (eventTypeId != GlobalVariables.BookingId) {
            return fixMessages.getTextFieldValue(eventTypeId, settlementLegId, sourceTradeNumber, sourceTradeDate);
        }
        return GlobalVariables.blankSpace;
    }

    /**
     * Builds one delimited CSV line for a PROP trade, ending in the line separator and carrying
     * bank and branch identity columns. The amount is rounded HALF_UP to amountDecimal and the
     * rates to rateDecimal; the net traded value is written as stored, without rounding.
     */
    private String buildPropTradeRecord(TradeResponseDTO tradeResponseDTO) {
        String spreadUsed = GlobalVariables.blankSpace;
        // The spread column stays blank for SPOT, compared without regard to case, and also when
        // no spread is given.
        if (!tradeResponseDTO.getInstrumentCode().equalsIgnoreCase(GlobalVariables.SPOTInstrumentCode) && tradeResponseDTO.getSpreadUsed() != null) {
            spreadUsed = tradeResponseDTO.getSpreadUsed().toString();
        }
        String buySell;
        String tradeRef;
        // Side and reference follow the trade's own indicator. The reference is the trade number,
        // then the side letter, then HOIndicator.
        if (tradeResponseDTO.getBuySellIndicator().equals(GlobalVariables.BuyIndicator_Buyy)) {
            buySell = GlobalVariables.BuyIndicator_Buy;
            tradeRef = tradeResponseDTO.getTradeSequenceNumber().toString() + GlobalVariables.BuyIndicator_B + GlobalVariables.HOIndicator;
        } else {
            buySell = GlobalVariables.SellIndicator_Sell;
            tradeRef = tradeResponseDTO.getTradeSequenceNumber().toString() + GlobalVariables.SellIndicator_S + GlobalVariables.HOIndicator;
        }
        return GlobalVariables.TradeIndicator + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getNgCode() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getBankName() + GlobalVariables.defaultDelimeter +
            Integer.toString(tradeResponseDTO.getBankMemberNumber()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getPID() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getBranchCode() + GlobalVariables.defaultDelimeter +
            abbreviateInstrumentCode(tradeResponseDTO.getInstrumentCode()) + GlobalVariables.defaultDelimeter +
            GlobalVariables.baseCurrency + GlobalVariables.defaultDelimeter +
            GlobalVariables.counterCurrency + GlobalVariables.defaultDelimeter +
            buySell + GlobalVariables.defaultDelimeter +
            tradeRef + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getOrderSequenceNumber().toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getTradedAmount().setScale(GlobalVariables.amountDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            spreadUsed + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getTradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getNetTradedValue().toString() + GlobalVariables.defaultDelimeter +
            DateTimeUtils.formatDateTime(DateTimeUtils.dashedDatePattern, tradeResponseDTO.getSettlementDate().atStartOfDay()) + GlobalVariables.defaultDelimeter +
            DateTimeUtils.reformatDateTime(tradeResponseDTO.getTradeTime().toString(), DateTimeUtils.timestampWithNanosPattern, DateTimeUtils.dashedDateTimePattern) + GlobalVariables.defaultDelimeter +
            GlobalVariables.blankSpace + GlobalVariables.defaultDelimeter +
            GlobalVariables.blankSpace + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getSPOTtradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            GlobalVariables.blankSpace + GlobalVariables.defaultDelimeter +
            getEventTextField(tradeResponseDTO.getEventTypeId().intValue(), tradeResponseDTO.getSettlementLegId() == null ? 0 : tradeResponseDTO.getSettlementLegId().intValue(), tradeResponseDTO.getSourceTradeNumber(), tradeResponseDTO.getSourceTradeDate()) + GlobalVariables.defaultDelimeter +
            GlobalVariables.blankSpace + GlobalVariables.defaultDelimeter +
            getExposureTypeValue(tradeResponseDTO.getInstrumentCode(), tradeResponseDTO.getExposureTypeName()) + GlobalVariables.defaultDelimeter +

            getExposureSubTypeValue(tradeResponseDTO.getInstrumentCode(), tradeResponseDTO.getExposureSubTypeName()) + GlobalVariables.defaultDelimeter +
            formatDate(tradeResponseDTO.getTradeSettlementDateFrom()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getRemarks5FieldValue(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getRemarks2()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getRemarks6FieldValue(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getRemarks3()) + GlobalVariables.defaultDelimeter +
            (tradeResponseDTO.getRemarks4() == null ? "" : tradeResponseDTO.getRemarks4()) +
            GlobalVariables.nextLineCharacter;
    }

    /**
     * Same column layout and HO reference as the PROP record, except the value column. Here it is
     * the traded value rounded HALF_UP to amountDecimal, not the unrounded net traded value. The
     * customer path writes this line after the markup line.
     */
    private String buildCustomerTradeRecord(TradeResponseDTO tradeResponseDTO) {
        String spreadUsed = GlobalVariables.blankSpace;
        if (!tradeResponseDTO.getInstrumentCode().equalsIgnoreCase(GlobalVariables.SPOTInstrumentCode) && tradeResponseDTO.getSpreadUsed() != null) {
            spreadUsed = tradeResponseDTO.getSpreadUsed().toString();
        }
        String buySell;
        String tradeRef;
        if (tradeResponseDTO.getBuySellIndicator().equals(GlobalVariables.BuyIndicator_Buyy)) {
            buySell = GlobalVariables.BuyIndicator_Buy;
            tradeRef = tradeResponseDTO.getTradeSequenceNumber().toString() + GlobalVariables.BuyIndicator_B + GlobalVariables.HOIndicator;
        } else {
            buySell = GlobalVariables.SellIndicator_Sell;
            tradeRef = tradeResponseDTO.getTradeSequenceNumber().toString() + GlobalVariables.SellIndicator_S + GlobalVariables.HOIndicator;
        }
        return GlobalVariables.TradeIndicator + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getNgCode() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getBankName() + GlobalVariables.defaultDelimeter +
            Integer.toString(tradeResponseDTO.getBankMemberNumber()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getPID() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getBranchCode() + GlobalVariables.defaultDelimeter +
            abbreviateInstrumentCode(tradeResponseDTO.getInstrumentCode()) + GlobalVariables.defaultDelimeter +
            GlobalVariables.baseCurrency + GlobalVariables.defaultDelimeter +
            GlobalVariables.counterCurrency + GlobalVariables.defaultDelimeter +
            buySell + GlobalVariables.defaultDelimeter +
            tradeRef + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getOrderSequenceNumber().toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getTradedAmount().setScale(GlobalVariables.amountDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            spreadUsed + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getTradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getTradedValue().setScale(GlobalVariables.amountDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            DateTimeUtils.formatDateTime(DateTimeUtils.dashedDatePattern, tradeResponseDTO.getSettlementDate().atStartOfDay()) + GlobalVariables.defaultDelimeter +
            DateTimeUtils.reformatDateTime(tradeResponseDTO.getTradeTime().toString(), DateTimeUtils.timestampWithNanosPattern, DateTimeUtils.dashedDateTimePattern) + GlobalVariables.defaultDelimeter +
            GlobalVariables.blankSpace + GlobalVariables.defaultDelimeter +
            GlobalVariables.blankSpace + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getSPOTtradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            GlobalVariables.blankSpace + GlobalVariables.defaultDelimeter +
            getEventTextField(tradeResponseDTO.getEventTypeId().intValue(), tradeResponseDTO.getSettlementLegId() == null ? 0 : tradeResponseDTO.getSettlementLegId().intValue(), tradeResponseDTO.getSourceTradeNumber(), tradeResponseDTO.getSourceTradeDate()) + GlobalVariables.defaultDelimeter +
            GlobalVariables.blankSpace + GlobalVariables.defaultDelimeter +

            getExposureTypeValue(tradeResponseDTO.getInstrumentCode(), tradeResponseDTO.getExposureTypeName()) + GlobalVariables.defaultDelimeter +
            getExposureSubTypeValue(tradeResponseDTO.getInstrumentCode(), tradeResponseDTO.getExposureSubTypeName()) + GlobalVariables.defaultDelimeter +

            formatDate(tradeResponseDTO.getTradeSettlementDateFrom()) + GlobalVariables.defaultDelimeter
            + tradeResponseDTO.getRemarks5FieldValue(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getRemarks2()) + GlobalVariables.defaultDelimeter
            + tradeResponseDTO.getRemarks6FieldValue(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getRemarks3()) + GlobalVariables.defaultDelimeter
            + (tradeResponseDTO.getRemarks4() == null ? "" : tradeResponseDTO.getRemarks4())
            + GlobalVariables.nextLineCharacter;
    }

    /**
     * Builds the customer-facing line of a customer trade. Where the other layouts carry bank
     * identity, it names the customer through customerCounterMemberCode, customer name and
     * customer code, and it adds account, IFSC, markup and PAN columns.
     */
    private String buildCustomerMarkupRecord(TradeResponseDTO tradeResponseDTO) {
        String spreadUsed = GlobalVariables.blankSpace;
        if (!tradeResponseDTO.getInstrumentCode().equalsIgnoreCase(GlobalVariables.SPOTInstrumentCode) && tradeResponseDTO.getSpreadUsed() != null) {
            spreadUsed = tradeResponseDTO.getSpreadUsed().toString();
        }
        String buySell;
        String tradeRef;
        BigDecimal exchangeRate;
        // The side is reversed: a buy trade yields a sell line and a sell trade yields a buy line.
        // The reference ends in CustomerIndicator rather than HOIndicator.
        if (tradeResponseDTO.getBuySellIndicator().equals(GlobalVariables.BuyIndicator_Buyy)) {
            buySell = GlobalVariables.SellIndicator_Sell;
            tradeRef = tradeResponseDTO.getTradeSequenceNumber().toString() + GlobalVariables.SellIndicator_S + GlobalVariables.CustomerIndicator;
            // The markup is applied after rounding. If rateDecimal were 4, a traded rate of
            // 83.12345 would round HALF_UP to 83.1235, and a buy with markup 0.0500 would write
            // 83.1735. BigDecimal.add keeps the larger scale, so a markup with more decimals than
            // rateDecimal gives a longer rate.
            exchangeRate = tradeResponseDTO.getTradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP).add(tradeResponseDTO.getMarkupValue());
        } else {
            buySell = GlobalVariables.BuyIndicator_Buy;
            tradeRef = tradeResponseDTO.getTradeSequenceNumber().toString() + GlobalVariables.BuyIndicator_B + GlobalVariables.CustomerIndicator;
            // For a sell trade the markup is subtracted: in the same example, 83.1235 less 0.0500
            // gives 83.0735.
            exchangeRate = tradeResponseDTO.getTradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP).subtract(tradeResponseDTO.getMarkupValue());
        }
        return GlobalVariables.TradeIndicator + GlobalVariables.defaultDelimeter +
            GlobalVariables.customerCounterMemberCode + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getCustomerName() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getCustomerCode() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getPID() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getBranchCode() + GlobalVariables.defaultDelimeter +
            abbreviateInstrumentCode(tradeResponseDTO.getInstrumentCode()) + GlobalVariables.defaultDelimeter +
            GlobalVariables.baseCurrency + GlobalVariables.defaultDelimeter +
            GlobalVariables.counterCurrency + GlobalVariables.defaultDelimeter +
            buySell + GlobalVariables.defaultDelimeter +
            tradeRef + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getOrderSequenceNumber().toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getTradedAmount().setScale(GlobalVariables.amountDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            spreadUsed + GlobalVariables.defaultDelimeter +
            exchangeRate.toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getNetTradedValue().toString() + GlobalVariables.defaultDelimeter +
            DateTimeUtils.formatDateTime(DateTimeUtils.dashedDatePattern, tradeResponseDTO.getSettlementDate().atStartOfDay()) + GlobalVariables.defaultDelimeter +
            DateTimeUtils.reformatDateTime(tradeResponseDTO.getTradeTime().toString(), DateTimeUtils.timestampWithNanosPattern, DateTimeUtils.dashedDateTimePattern) + GlobalVariables.defaultDelimeter +
            (tradeResponseDTO.getBankAccountNumber() == null ? "" : tradeResponseDTO.getBankAccountNumber()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getSettlementIFSC(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getSettlementIFSCCode()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getSPOTtradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getMarkupValue().toString() + GlobalVariables.defaultDelimeter +
            getEventTextField(tradeResponseDTO.getEventTypeId().intValue(), tradeResponseDTO.getSettlementLegId() == null ? 0 : tradeResponseDTO.getSettlementLegId().intValue(), tradeResponseDTO.getSourceTradeNumber(), tradeResponseDTO.getSourceTradeDate()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getPanForNPCICustomer(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getUserRemarks()) + GlobalVariables.defaultDelimeter +

            getExposureTypeValue(tradeResponseDTO.getInstrumentCode(), tradeResponseDTO.getExposureTypeName()) + GlobalVariables.defaultDelimeter +

            getExposureSubTypeValue(tradeResponseDTO.getInstrumentCode(), tradeResponseDTO.getExposureSubTypeName()) + GlobalVariables.defaultDelimeter +
            formatDate(tradeResponseDTO.getTradeSettlementDateFrom()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getRemarks5FieldValue(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getRemarks2()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getRemarks6FieldValue(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getRemarks3()) + GlobalVariables.defaultDelimeter +
            (tradeResponseDTO.getRemarks4() == null ? "" : tradeResponseDTO.getRemarks4()) +
            GlobalVariables.nextLineCharacter;
    }

    /**
     * Builds the single CSV line used when the customer code equals the participant. The side
     * follows the trade's indicator, the branch column holds the customer code, and the reference
     * column is the bare trade number with no side letter or suffix.
     */
    private String buildCustomerToCustomerRecord(TradeResponseDTO tradeResponseDTO) {
        String spreadUsed = GlobalVariables.blankSpace;
        if (!tradeResponseDTO.getInstrumentCode().equalsIgnoreCase(GlobalVariables.SPOTInstrumentCode) && tradeResponseDTO.getSpreadUsed() != null) {
            spreadUsed = tradeResponseDTO.getSpreadUsed().toString();
        }
        String buySell;
        BigDecimal exchangeRate;
        if (tradeResponseDTO.getBuySellIndicator().equals(GlobalVariables.BuyIndicator_Buyy)) {
            buySell = GlobalVariables.BuyIndicator_Buy;
            // The markup is added on a buy and subtracted on a sell, the same direction as in the
            // markup record, even though this layout does not reverse the side.
            exchangeRate = tradeResponseDTO.getTradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP).add(tradeResponseDTO.getMarkupValue());
        } else {
            buySell = GlobalVariables.SellIndicator_Sell;
            exchangeRate = tradeResponseDTO.getTradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP).subtract(tradeResponseDTO.getMarkupValue());
        }
        return GlobalVariables.TradeIndicator + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getNgCode() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getBankName() + GlobalVariables.defaultDelimeter +
            Integer.toString(tradeResponseDTO.getBankMemberNumber()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getPID() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getCustomerCode() + GlobalVariables.defaultDelimeter +
            abbreviateInstrumentCode(tradeResponseDTO.getInstrumentCode()) + GlobalVariables.defaultDelimeter +
            GlobalVariables.baseCurrency + GlobalVariables.defaultDelimeter +
            GlobalVariables.counterCurrency + GlobalVariables.defaultDelimeter +
            buySell + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getTradeSequenceNumber().toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getOrderSequenceNumber().toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getTradedAmount().setScale(GlobalVariables.amountDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            spreadUsed + GlobalVariables.defaultDelimeter +
            exchangeRate.toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getNetTradedValue().toString() + GlobalVariables.defaultDelimeter +
            DateTimeUtils.formatDateTime(DateTimeUtils.dashedDatePattern, tradeResponseDTO.getSettlementDate().atStartOfDay()) + GlobalVariables.defaultDelimeter +
            DateTimeUtils.reformatDateTime(tradeResponseDTO.getTradeTime().toString(), DateTimeUtils.timestampWithNanosPattern, DateTimeUtils.dashedDateTimePattern) + GlobalVariables.defaultDelimeter +
            (tradeResponseDTO.getBankAccountNumber() == null ? "" : tradeResponseDTO.getBankAccountNumber()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getSettlementIFSC(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getSettlementIFSCCode()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getSPOTtradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP).toString() + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getMarkupValue().toString() + GlobalVariables.defaultDelimeter +
            getEventTextField(tradeResponseDTO.getEventTypeId().intValue(), tradeResponseDTO.getSettlementLegId() == null ? 0 : tradeResponseDTO.getSettlementLegId().intValue(), tradeResponseDTO.getSourceTradeNumber(), tradeResponseDTO.getSourceTradeDate()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getPanForNPCICustomer(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getUserRemarks()) + GlobalVariables.defaultDelimeter +
            getExposureTypeValue(tradeResponseDTO.getInstrumentCode(), tradeResponseDTO.getExposureTypeName()) + GlobalVariables.defaultDelimeter +

            getExposureSubTypeValue(tradeResponseDTO.getInstrumentCode(), tradeResponseDTO.getExposureSubTypeName()) + GlobalVariables.defaultDelimeter +

            formatDate(tradeResponseDTO.getTradeSettlementDateFrom()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getRemarks5FieldValue(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getRemarks2()) + GlobalVariables.defaultDelimeter +
            tradeResponseDTO.getRemarks6FieldValue(tradeResponseDTO.getSourceAppId(), tradeResponseDTO.getRemarks3()) + GlobalVariables.defaultDelimeter +
            (tradeResponseDTO.getRemarks4() == null ? "" : tradeResponseDTO.getRemarks4()) +
            GlobalVariables.nextLineCharacter;
    }

    /**
     * Post-close trades arrive in batches. Each batch is appended as JSON lines to a data file
     * named by today's date, and that file stays open across calls in
     * PathConfig.postCloseTradeFile. Only the first batch, seen while tradeFileWritingInProgress is
     * false, truncates the file. The last batch appends the endOfFile marker and closes the file
     * before the consolidated CSV and FIX files are built, so checkEndOfDay can tell a finished day
     * from a partial one. The sequence file is deleted and the counter reset only after
     * generation, because generation itself draws sequence numbers.
     */
    public void writePostCloseTrades(List<TradeResponseDTO> tradeResponseDTOList, boolean lastBatchFlag) {
        try {
            logger.info("WritePostCloseTradeFile tradeResponseDTOList Size - {}", tradeResponseDTOList.size());
            // The content is serialized before any file is opened. A serialization failure on the
            // first batch therefore leaves an existing data file untruncated.
            String postCloseContent = buildPostCloseContent(tradeResponseDTOList);
            // The flag is false for the first batch of a run and after a finished run, so this
            // branch truncates or creates the data file; later batches reuse the open handle.
            if (!PathConfig.tradeFileWritingInProgress) {
                PathConfig.postCloseTradeFile = openPostCloseFile(true);
                PathConfig.tradeFileWritingInProgress = true;
            }
            // Each JSON line already ends in the line separator, so consecutive batches join into
            // one line per trade.
            PathConfig.postCloseTradeFile.writeLine(postCloseContent, false, false);
            logger.info("WritePostCloseTradeFile PostCloseTradeDataFile Written");
            if (lastBatchFlag) {
                logger.info("lastBatchFlag - TRUE");
                // The marker follows the separator of the last JSON line, so it sits on its own
                // line, where isLastBatchWritten looks for it as the final element.
                PathConfig.postCloseTradeFile.writeLine(GlobalVariables.endOfFile, false, false);
                // Closing the file and clearing the flag come before generation. If generation
                // then fails, the data file keeps its marker and checkEndOfDay generates again at
                // the next start; a new batch arriving first would instead truncate the file.
                PathConfig.postCloseTradeFile.close();
                PathConfig.tradeFileWritingInProgress = false;
                generatePostCloseFiles();
                deleteSequenceFile();
                resetSequenceState();
                logger.info("Resetting of FIXSequenceNumberFileDetails - Completed");
            }
        } catch (Exception ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Returns one JSON object per line, each followed by the line separator. An empty list gives
     * an empty string, so that batch adds no trades.
     */
    private String buildPostCloseContent(List<TradeResponseDTO> tradeResponseDTOList) {
        String content = "";
        for (TradeResponseDTO tradeResponseDTO : tradeResponseDTOList) {
            content += serializeTrade(tradeResponseDTO) + GlobalVariables.nextLineCharacter;
        }
        return content;
    }

    /**
     * Lets Jackson's checked exception escape unchecked; writePostCloseTrades passes it on to its
     * caller.
     */
    @SneakyThrows
    private String serializeTrade(TradeResponseDTO tradeResponseDTO) {
        return objectMapper.writeValueAsString(tradeResponseDTO);
    }

    /**
     * The data file is deleted only after both outputs are written, so a failure in either one
     * leaves the trades on disk for recovery.
     */
    private void generatePostCloseFiles() {
        List<TradeResponseDTO> tradeResponseDTOList = readTradeDataFile();
        writePostCloseCsv(tradeResponseDTOList);
        writePostCloseFix(tradeResponseDTOList);
        deleteTradeDataFile();
    }

    private void deleteTradeDataFile() {
        try {
            Files.deleteIfExists(Paths.get(PathConfig.postCloseTradeFileName));
            logger.info("Trade Data File - Deleted Successfully ");
        } catch (Exception ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Reads the whole data file and turns each JSON line back into a trade, in file order. Lines
     * that are blank after trimming are skipped, and so is the end marker, matched after trimming
     * and without regard to case.
     */
    @SneakyThrows
    private List<TradeResponseDTO> readTradeDataFile() {
        List<TradeResponseDTO> tradeResponseDTOList = new ArrayList<>();
        RandomAccessTextFile dataFile = openTradeDataFile();
        String fileContents = dataFile.readContent();
        dataFile.close();
        String[] tradeTextArray = fileContents.split(GlobalVariables.nextLineCharacter);
        for (String tradeTextRow : tradeTextArray) {
            if (!tradeTextRow.trim().isEmpty() && !tradeTextRow.trim().equalsIgnoreCase(GlobalVariables.endOfFile)) {
                tradeResponseDTOList.add(objectMapper.readValue(tradeTextRow, TradeResponseDTO.class));
            }
        }
        return tradeResponseDTOList;
    }

    /**
     * An empty list writes nothing, so no consolidated file is created. Otherwise every row goes
     * into one file named by the first trade's date, even when later trades carry other dates.
     */
    private void writePostCloseCsv(List<TradeResponseDTO> tradeResponseDTOList) {
        if (tradeResponseDTOList.size() > 0) {
            String csvContent = buildPostCloseCsvContent(tradeResponseDTOList);
            RandomAccessTextFile file = openRetailTradesFile(getTradeDate(tradeResponseDTOList.get(0)), true);
            file.writeLine(csvContent, false, false);
            file.close();
            logger.info("PostClose CSV TradeFile generated.");
        }
    }

    /**
     * Same rule as the CSV output: no file for an empty list, and otherwise one file named by the
     * first trade's date.
     */
    private void writePostCloseFix(List<TradeResponseDTO> tradeResponseDTOList) {
        if (tradeResponseDTOList.size() > 0) {
            String fixContent = buildPostCloseFixContent(tradeResponseDTOList);
            RandomAccessTextFile file = openRetailTradesFile(getTradeDate(tradeResponseDTOList.get(0)), false);
            file.writeLine(fixContent, false, false);
            file.close();
            logger.info("PostClose FIX TradeFile generated.");
        }
    }

    private String buildPostCloseCsvContent(List<TradeResponseDTO> tradeResponseDTOList) {
        // Lines are concatenated in the order read from the data file, which is the order the
        // batches arrived.
        String csvContent = "";
        // Each row is classified as in processTrade: a PROP record, a customer-to-customer record
        // when the customer code equals the participant, or else a markup plus trade pair.
        for (TradeResponseDTO tradeResponseDTO : tradeResponseDTOList) {
            if (tradeResponseDTO.isPROPCustomer()) {
                csvContent += buildPropTradeRecord(tradeResponseDTO);
            } else if (tradeResponseDTO.getCustomerCode().equals(configurationValues.getParticipant())) {
                csvContent += buildCustomerToCustomerRecord(tradeResponseDTO);
            } else {
                csvContent += buildCustomerMarkupRecord(tradeResponseDTO);
                csvContent += buildCustomerTradeRecord(tradeResponseDTO);
            }
        }
        return csvContent;
    }

    private String buildPostCloseFixContent(List<TradeResponseDTO> tradeResponseDTOList) {
        String fixContent = "";
        // Uses the same classification of each row as the CSV content. Sequence numbers are drawn
        // in row order, and a customer trade takes two consecutive numbers: the customer leg
        // first, then the HO leg. A line separator follows each trade, so the two legs of one
        // trade share a line group.
        for (TradeResponseDTO tradeResponseDTO : tradeResponseDTOList) {
            if (tradeResponseDTO.isPROPCustomer()) {
                fixContent += fixMessages.formFIXPROPTradeToBranchFile(tradeResponseDTO, nextSequenceNumber());
            } else if (tradeResponseDTO.getCustomerCode().equals(configurationValues.getParticipant())) {
                fixContent += fixMessages.formFIXCustomerTradeToCustomerFile(tradeResponseDTO, nextSequenceNumber());
            } else {
                fixContent += fixMessages.formFIXCustomerTradeToBranchFile(tradeResponseDTO, nextSequenceNumber());
                fixContent += fixMessages.formFIXHOTradeToBranchFile(tradeResponseDTO, nextSequenceNumber());
            }
            fixContent += GlobalVariables.nextLineCharacter;
        }
        return fixContent;
    }

    /**
     * Recovers post-close state at startup. The sequence counter is reloaded first so that any
     * numbers drawn below continue from the persisted value. If today's data file still exists and
     * ends with the endOfFile marker, the last batch was written but the file was never deleted,
     * so generation, sequence-file deletion and reset run again. Otherwise the file is reopened
     * without truncation and tradeFileWritingInProgress is set, so the next writePostCloseTrades call
     * appends to the batches already on disk.
     */
    public void checkEndOfDay() {
        loadSequenceNumber();
        if (tradeDataFileExists()) {
            if (isLastBatchWritten()) {
                // The data file is read, not reopened, on this path. Clearing the flag means a
                // batch arriving later starts a fresh file.
                PathConfig.tradeFileWritingInProgress = false;
                generatePostCloseFiles();
                deleteSequenceFile();
                resetSequenceState();
                logger.info("Resetting of FIXSequenceNumberFileDetails - Completed");
            } else {
                PathConfig.postCloseTradeFile = openPostCloseFile(false);
                PathConfig.tradeFileWritingInProgress = true;
            }
        } else {
            // No data file exists for today, so the next batch must create a new one with
            // truncation.
            PathConfig.tradeFileWritingInProgress = false;
        }
    }

    private boolean tradeDataFileExists() {
        // Today's data file is the one that the recovery steps read and delete.
        PathConfig.postCloseTradeFileName = buildTradeDataFileName(buildTradeDataPath());
        return new File(PathConfig.postCloseTradeFileName).exists();
    }

    /**
     * Depends on the name set by tradeDataFileExists, which checkEndOfDay calls first. Only the
     * last line is compared against the marker, exactly and without trimming.
     */
    private boolean isLastBatchWritten() {
        RandomAccessTextFile dataFile = openTradeDataFile();
        String fileContents = dataFile.readContent();
        dataFile.close();
        String[] tradeTextArray = fileContents.split(GlobalVariables.nextLineCharacter);
        // split drops trailing empty strings, so a separator after the marker does not hide it. A
        // file holding only separators gives an empty array and counts as unfinished; an empty
        // file gives one empty element, which also fails the match.
        if (tradeTextArray.length != 0) {
            if (tradeTextArray[tradeTextArray.length - 1].equals(GlobalVariables.endOfFile)) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Increments the FIX sequence number and persists it to the sequence file.
    private int nextSequenceNumber() {
        // The counter is incremented before it is written, so after a reset the first number drawn
        // is 1. With the counter at 5, the call stores and returns 6.
        PathConfig.fixSequenceNumber++;
        // The file is opened once and kept open in PathConfig until deleteSequenceFile closes it.
        if (PathConfig.fixSequenceNumberFile == null) {
            PathConfig.fixSequenceNumberFile = openSequenceNumberFile();
        }
        // Overwriting keeps exactly the last number drawn in the file, which is the value
        // loadSequenceNumber parses back after a restart.
        PathConfig.fixSequenceNumberFile.overwriteContent(Integer.toString(PathConfig.fixSequenceNumber));
        return PathConfig.fixSequenceNumber;
    }

    /**
     * The sequence file lives under SequenceNo in the message log root, a path not tied to any
     * date, so the count carries on across days until a post-close run resets it.
     */
    private RandomAccessTextFile openSequenceNumberFile() {
        String filePath = getSequenceDirectory();
        String fileName = getSequenceFileName(filePath);
        FileUtils.createDirectory(filePath);
        RandomAccessTextFile sequenceFile = new RandomAccessTextFile(fileName);
        sequenceFile.openReadWrite();
        return sequenceFile;
    }

    /**
     * Restores the counter from the sequence file when it exists; otherwise the counter keeps its
     * current value. Content that is not a plain integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void loadSequenceNumber() {
        String fileName = getSequenceFileName(getSequenceDirectory());
        if (new File(fileName).exists()) {
            RandomAccessTextFile file = new RandomAccessTextFile(fileName);
            file.openReadWrite();
            PathConfig.fixSequenceNumber = Integer.parseInt(file.readContent());
            file.close();
        }
    }

    private void deleteSequenceFile() {
        try {
            // The sequence file is open only when nextSequenceNumber ran earlier in this run.
            if (PathConfig.fixSequenceNumberFile != null) {
                PathConfig.fixSequenceNumberFile.close();
            }
            // Deletion goes by path, so a file left by an earlier run is removed even when this
            // run never opened it.
            Files.deleteIfExists(Paths.get(getSequenceFileName(getSequenceDirectory())));
        } catch (Exception ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Clearing the handle makes the next draw reopen, and so recreate, the sequence file. With the
     * counter back at 0, that draw returns 1.
     */
    private void resetSequenceState() {
        PathConfig.fixSequenceNumber = 0;
        PathConfig.fixSequenceNumberFile = null;
    }

    private String getSequenceDirectory() {
        return configurationValues.getMessageLogLocation() + "/SequenceNo/";
    }

    private String getSequenceFileName(String filePath) {
        return filePath + PathConfig.fixSequenceFileName;
    }

    /**
     * Parses the text as a local date-time, reads it in the JVM's default zone and moves it to the
     * same instant in GMT. With a default zone of UTC+05:30, 10:00 local becomes 04:30 GMT, while
     * 02:00 becomes 20:30 on the previous day.
     */
    public static String formatGmtDate(String dateTimeString, String inputPattern, String outputPattern) {
        ZonedDateTime zonedDateTime = DateTimeUtils.parseDateTime(dateTimeString, inputPattern)
            .atZone(ZoneId.systemDefault())
            .withZoneSameInstant(ZoneId.of("GMT"));
        return DateTimeFormatter.ofPattern(outputPattern).format(zonedDateTime);
    }

    /**
     * Applies the same conversion to an already parsed LocalDateTime, from the default zone to
     * GMT, then formats it with outputPattern.
     */
    public static String formatGmtDateTime(LocalDateTime dateTime, String outputPattern) {
        ZonedDateTime zonedDateTime = dateTime.atZone(ZoneId.systemDefault())
            .withZoneSameInstant(ZoneId.of("GMT"));
        return DateTimeFormatter.ofPattern(outputPattern).format(zonedDateTime);
    }

    /**
     * Only forward trades carry an exposure type, and a null name becomes empty. Every other
     * instrument gets an empty column, and a null instrument code throws NullPointerException at
     * the switch.
     */
    private String getExposureTypeValue(String instrumentCode, String exposureTypeName) {
        String exposureTypeValue = "";
        switch (instrumentCode) {
            case GlobalVariables.FORWARDInstrumentCode:
                exposureTypeValue = exposureTypeName == null ? "" : exposureTypeName;
                break;
        }
        return exposureTypeValue;
    }

    /**
     * The exposure subtype follows the same rule: a value only for forward trades, with a null
     * name written as empty.
     */
    private String getExposureSubTypeValue(String instrumentCode, String exposureSubTypeName) {
        String exposureSubTypeValue = "";
        switch (instrumentCode) {
            case GlobalVariables.FORWARDInstrumentCode:
                exposureSubTypeValue = exposureSubTypeName == null ? "" : exposureSubTypeName;
                break;
        }
        return exposureSubTypeValue;
    }

    /**
     * A missing date gives an empty column; otherwise the date is written in the dashed date
     * pattern used for the settlement date.
     */
    private String formatDate(LocalDate date) {
        if (date != null) {
            return DateTimeUtils.formatDateTime(DateTimeUtils.dashedDatePattern, date.atStartOfDay());
        }
        return "";
    }

}
