/*
 * Writes customer onboarding records to files under the message log location. For intraday
 * requests, each customer gets its own CSV file and FIX file. For post-close, each batch is
 * appended as JSON lines to a dated staging file; on the last batch that file is read back, turned
 * into one CSV file and one FIX file for all customers, and then deleted. FIX sequence numbers
 * come from a counter that is saved to a file after every increment and reset after a completed
 * post-close run. The staging file handle, its name, the in-progress flag, the counter and the
 * counter file are static fields on PathConfig that every call shares.
 */
package com.obdalix.participantinterface.service;

import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.fix.services.FixMessagesService;
import com.obdalix.participantinterface.transport.DateTimeUtils;
import com.obdalix.participantinterface.transport.FileUtils;
import com.obdalix.participantinterface.transport.PathConfig;
import com.obdalix.participantinterface.transport.RandomAccessTextFile;
import com.obdalix.service.dto.CustomerOnBoardingDTO;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CustomerOnBoardingMessageHandling {

	private Logger log = LoggerFactory.getLogger(CustomerOnBoardingMessageHandling.class);
	
	@Inject
	private ConfigurationValuesService configurationValuesService;

	@Inject
	private ObjectMapper objectMapper;
	
	private FixMessagesService fixMessagesService = new FixMessagesService();
	
	/**
	 * Each batch is appended to today's staging file, one JSON object per line. The file is opened
	 * only while PathConfig.customerFileWritingInProgress is false, which deletes any existing
	 * staging file. On lastBatchFlag the end marker is written and the outputs are built.
	 */
	public void writePostCloseCustomerFile(List<CustomerOnBoardingDTO> customerOnBoardingDTOList,Boolean lastBatchFlag) throws IOException {


		try {
			// A null list throws NullPointerException here, before anything is written.
			log.info("WritePostCloseCustomerOnBoardingFile customerOnBoardingDTOList Size - {}", customerOnBoardingDTOList.size());
			
			// The JSON is built before the file is opened, so a serialisation failure leaves the
			// staging file unchanged.
			String json = buildJsonContent(customerOnBoardingDTOList);

			// Example: batches of 3, 2 and 4 customers, with lastBatchFlag set only on the third,
			// give a staging file of 9 JSON lines followed by the end marker.
			if (!PathConfig.customerFileWritingInProgress) {
				PathConfig.postCloseCustomerOnBoardFile = openCustomerDataFileForWrite(true);
				PathConfig.customerFileWritingInProgress = true;
			}

			// Each record in json already ends in nextLineCharacter, and an empty list writes an
			// empty string.
			PathConfig.postCloseCustomerOnBoardFile.writeLine(json, false, false);

			log.info("WritePostCloseCustomerFile PostCloseCloseCustomerFile Written");

			if (lastBatchFlag) {
				log.info("lastBatchFlag - TRUE");

				PathConfig.postCloseCustomerOnBoardFile.writeLine(GlobalVariables.endOfFile, false, false);
				PathConfig.postCloseCustomerOnBoardFile.close();
				// The flag is cleared before the outputs are built, so the next batch opens a new
				// staging file even if building fails.
				PathConfig.customerFileWritingInProgress = false;
				
				writePostCloseCustomerFiles();
				
				// The counter is closed and reset only after both outputs succeed. If building
				// fails, the counter and its file are left as they were.
				closeSequenceFile();
				
				resetSequence();

				log.info("Resetting of FIXSequenceNumberFileDetails - Completed");

			}

		} catch (Exception e) {
			// Any failure goes on to the caller.
			throw e;
		}

	}
	
	private void writePostCloseCustomerFiles() throws IOException {
		
		// Reads back every batch written since the staging file was opened, not only the last
		// batch.
		List<CustomerOnBoardingDTO> readCustomerDTOList = readCustomerDtos();

		writePostCloseCsvFile(readCustomerDTOList);

		writePostCloseFixFile(readCustomerDTOList);

		// The delete comes last, so if either output fails the staging file stays on disk.
		deleteCustomerDataFile();
		
	}
	
	private void writePostCloseFixFile(List<CustomerOnBoardingDTO> customerOnBoardingDTOList) throws IOException {
		// An empty list writes no FIX file and uses no sequence numbers.
		if(customerOnBoardingDTOList.size()>0){

			// Messages take sequence numbers in list order. Example: with the counter at 0, three
			// customers get 1, 2 and 3.
			String fixMsgList=buildFixMessages(customerOnBoardingDTOList);
			String date = formatDate(LocalDate.now());
			RandomAccessTextFile postCloseCustOnBoardingFixFile = createPostCloseFile(date, false);
			postCloseCustOnBoardingFixFile.writeLine(fixMsgList, false, false);
			postCloseCustOnBoardingFixFile.close();
			log.info("PostClose FIX CustomerOnBoarding File generated.");
		}
		
	}
	
	private void writeIntradayFixFile(CustomerOnBoardingDTO customerOnBoardingDTO) throws IOException {

		// Takes the next number from the same counter that the post-close FIX file uses, so
		// intraday and post-close numbers share one sequence until it is reset.
		String fix = fixMessagesService.formFIXCustomerOnboarding(customerOnBoardingDTO,nextSequenceNumber());
		String date = formatDate(LocalDate.now());
		RandomAccessTextFile intraDayCustOnBoardingFixFile = createIntradayFile(date, customerOnBoardingDTO.getCustomerCode(), false);
		intraDayCustOnBoardingFixFile.writeLine(fix, false, false);
		intraDayCustOnBoardingFixFile.close();
		log.info("IntraDay FIX CustomerOnBoarding File generated.");

	}
	
	private String buildFixMessages(List<CustomerOnBoardingDTO> customerOnBoardingDTOList) {
		String data = "";

		for (CustomerOnBoardingDTO customer : customerOnBoardingDTOList) {

			String fix = fixMessagesService.formFIXCustomerOnboarding(customer,nextSequenceNumber());
			// A newline follows every message, so the file has one FIX message per line.
			fix += "\n";
			data += fix;
		}

		return data;

	}
	
	private void deleteCustomerDataFile() throws IOException {
		// The staging file opened for the first batch is deleted, even after midnight.
		Files.deleteIfExists(Paths.get(PathConfig.postCloseCustomerOnBoardFileName));
		log.info("Customer Data File - Deleted Successfully ");

	}
	
	private void writePostCloseCsvFile(List<CustomerOnBoardingDTO> readCustomerDTOList) throws IOException {
		if(readCustomerDTOList.size()>0){

			String csvContent=buildCsvContent(readCustomerDTOList);
			String date = formatDate(LocalDate.now());
			RandomAccessTextFile postCloseCustOnBoardingCsvFile = createPostCloseFile(date, true);
			postCloseCustOnBoardingCsvFile.writeLine(csvContent, false, false);
			postCloseCustOnBoardingCsvFile.close();
			log.info("PostClose CSV CustomerOnBoardingFile generated.");
		}

	}

	public void writeIntradayCustomerOnboarding(CustomerOnBoardingDTO customerOnBoardingDTO) throws IOException {

		try {
			// A null request reference number throws NullPointerException on toString, before any
			// file is written.
			log.info("Intraday customer request Reference Number . {}, customer Code. {}",customerOnBoardingDTO.getRequestReferenceNumber().toString(),
					customerOnBoardingDTO.getCustomerCode());
			
			// The CSV is written before the FIX file. If the FIX write fails, the CSV file already
			// exists and the exception is rethrown after logging.
			writeIntradayCsvFile(customerOnBoardingDTO);

			writeIntradayFixFile(customerOnBoardingDTO);

		} catch (Exception e) {
			log.info("write IntraDay Customer Onboarding failed customer Code. {} ",
					customerOnBoardingDTO.getCustomerCode());
			throw e;
		}

	}
	
	private void writeIntradayCsvFile(CustomerOnBoardingDTO customerOnBoardingDTO) throws IOException {
		String csvContent=formatCsvLine(customerOnBoardingDTO);
		String date = formatDate(LocalDate.now());
		RandomAccessTextFile intraDayCustOnBoardingCsvFile = createIntradayFile(date, customerOnBoardingDTO.getCustomerCode(), true);
		intraDayCustOnBoardingCsvFile.writeLine(csvContent, false, false);
		intraDayCustOnBoardingCsvFile.close();
		log.info(" IntraDay CSV Customer Onboarding File generated.");
		
	}
	
	/**
	 * Any file of the same name is deleted first, so running again on the same day replaces that
	 * day's output. The path is the log location, then a folder named by the date plus
	 * _Customer_Onboarded_Details, then the PathConfig sub-folder, then a file named by the date
	 * plus _FXRETAIL_CUSTOMER_ONBOARDED_DETAILS with the CSV or text extension.
	 */
	private RandomAccessTextFile createPostCloseFile(String date, boolean isCSV) throws IOException {

		String filePathName = "";
		String directoryPath;
		String streamPath = configurationValuesService.getMessageLogLocation() + "/" + date
				+ "_Customer_Onboarded_Details/";
		if (isCSV) {

			directoryPath = streamPath + PathConfig.postCloseCsvDir;
			filePathName = directoryPath + date + "_FXRETAIL_CUSTOMER_ONBOARDED_DETAILS" + PathConfig.csvExtension;
		} else {

			directoryPath = streamPath + PathConfig.postCloseFixDir;
			filePathName = directoryPath + date + "_FXRETAIL_CUSTOMER_ONBOARDED_DETAILS" + PathConfig.txtExtension;
		}

		Files.deleteIfExists(Paths.get(filePathName));
		FileUtils.createDirectory(directoryPath);
		RandomAccessTextFile outputFile = new RandomAccessTextFile(filePathName);
		outputFile.openReadWrite();
		return outputFile;

	}
	
	private RandomAccessTextFile createIntradayFile(String date, String customerCode, boolean isCSV) throws IOException {

		String filePathName = "";
		String directoryPath;
		String streamPath = configurationValuesService.getMessageLogLocation() + "/" + date
				+ "_Customer_Onboarded_Details/";
		if (isCSV) {

			directoryPath = streamPath + PathConfig.intraDayCsvDir;
			filePathName = directoryPath + date + "_FXRETAIL_CUSTOMER_ONBOARDED_DETAILS_" + customerCode + PathConfig.csvExtension;
		} else {

			directoryPath = streamPath + PathConfig.intraDayFixDir;
			filePathName = directoryPath + date + "_FXRETAIL_CUSTOMER_ONBOARDED_DETAILS_" + customerCode + PathConfig.txtExtension;
		}

		// The customer code becomes part of the file name, so the resolved file must sit directly
		// in the target folder. Example: a code of a/b puts the file in a sub-folder, its parent
		// differs, and an IOException is thrown.
		Path directory = Paths.get(directoryPath).toAbsolutePath().normalize();
		Path file = Paths.get(filePathName).toAbsolutePath().normalize();
		if (!directory.equals(file.getParent())) {
			throw new IOException("Invalid customer code for file name: " + customerCode);
		}

		// The check runs before the delete and the folder creation, so a refused code touches no
		// file.
		Files.deleteIfExists(Paths.get(filePathName));
		FileUtils.createDirectory(directoryPath);
		RandomAccessTextFile outputFile = new RandomAccessTextFile(filePathName);
		outputFile.openReadWrite();
		return outputFile;

	}
	
	private String formatDate(LocalDate date) {
		return date.format(DateTimeFormatter.ofPattern(DateTimeUtils.compactDatePattern));
	}
	
	private String buildCsvContent(List<CustomerOnBoardingDTO> customerOnBoardingDTOList) {
		String csvList = "";
		if (customerOnBoardingDTOList.size() > 0) {

			// Each line from formatCsvLine already ends in nextLineCharacter, so the lines are
			// simply joined. An empty list gives an empty string.
			for (CustomerOnBoardingDTO dto : customerOnBoardingDTOList) {
				csvList+=formatCsvLine(dto);

			}
		}
		return csvList;
	}	
	private String formatCsvLine(CustomerOnBoardingDTO dto) {
		// Field order: reference number, bank, customer name, code, type, home branch IFSC,
		// account number, PAN, source app, email, mobile. A null field appears as the text null.
		return dto.getRequestReferenceNumber() + GlobalVariables.defaultDelimeter 
				
				+ dto.getBankName() + GlobalVariables.defaultDelimeter 
				
				+ dto.getCustomerName() + GlobalVariables.defaultDelimeter
				
				+ dto.getCustomerCode() + GlobalVariables.defaultDelimeter 
				
				+ dto.getCustomerType() + GlobalVariables.defaultDelimeter
				
				+ dto.getHomeBranchIFSC() + GlobalVariables.defaultDelimeter 
				
				+ dto.getBankAccountNumber() + GlobalVariables.defaultDelimeter
				
				+ dto.getPanNumber() + GlobalVariables.defaultDelimeter 
				
				+ dto.getSourceAppName() + GlobalVariables.defaultDelimeter 
				
				+ dto.getUserEmail() + GlobalVariables.defaultDelimeter 
				
				+ dto.getUserMobile() + GlobalVariables.nextLineCharacter;

	}
	
	private List<CustomerOnBoardingDTO> readCustomerDtos() throws IOException {
		List<CustomerOnBoardingDTO> customerOnBoardingDtos = new ArrayList<CustomerOnBoardingDTO>();
		RandomAccessTextFile customerDataFileForRead = openCustomerDataFileForRead();
		String content = customerDataFileForRead.readContent();
		customerDataFileForRead.close();
		// Splitting on nextLineCharacter reverses buildJsonContent. Blank lines and the endOfFile
		// marker, in any case, are skipped, and every other line must be a full
		// CustomerOnBoardingDTO JSON or readValue throws.
		String[] split = content.split(GlobalVariables.nextLineCharacter);

		for(String json : split) {

			if(!json.trim().isEmpty() && !json.trim().equalsIgnoreCase(GlobalVariables.endOfFile)) {
				customerOnBoardingDtos.add(objectMapper.readValue(json, CustomerOnBoardingDTO.class));
			}	  
		}

		return customerOnBoardingDtos;
	}

	private RandomAccessTextFile openCustomerDataFileForRead() {
		// PathConfig.postCloseCustomerOnBoardFileName is the staging file opened for the first batch,
		// even after midnight.
		RandomAccessTextFile file = new RandomAccessTextFile(PathConfig.postCloseCustomerOnBoardFileName);
		file.openReadOnly();
		return file;
	}
	
	/**
	 * The name is stored in PathConfig before the file is opened, so later reads and the delete
	 * use this exact file. createNew deletes any existing file of today's name, so each post-close
	 * run starts empty.
	 */
	private RandomAccessTextFile openCustomerDataFileForWrite(boolean createNew) throws IOException {
		String directory = getCustomerDataDirectory();
		PathConfig.postCloseCustomerOnBoardFileName = buildCustomerDataFileName(directory);
		if (createNew) {
			Files.deleteIfExists(Paths.get(PathConfig.postCloseCustomerOnBoardFileName));
		}

		FileUtils.createDirectory(directory);

		RandomAccessTextFile file = new RandomAccessTextFile(PathConfig.postCloseCustomerOnBoardFileName);
		file.openReadWrite();
		return file;
	}
	
	private String buildCustomerDataFileName(String directory) {
		// The staging file is named ON_BOARD_DETAILS, unlike the ONBOARDED_DETAILS outputs, and it
		// sits in the log location under a folder named by the compact date and then postCloseDir.
		return directory + DateTimeUtils.formatCompactDate(DateTimeUtils.now())
		+ "_FXRETAIL_CUSTOMER_ON_BOARD_DETAILS.txt";
	}
	
	private String getCustomerDataDirectory() {

		return configurationValuesService.getMessageLogLocation() + "/"
				+ DateTimeUtils.formatCompactDate(DateTimeUtils.now())
				+ "/" + PathConfig.postCloseDir;
	}
	
	private String buildJsonContent(List<CustomerOnBoardingDTO> customerOnBoardingDTOList) throws IOException {

		String json = "";
		for (CustomerOnBoardingDTO customerOnBoardingDTO : customerOnBoardingDTOList) {

			// Each record becomes one line, which readCustomerDtos relies on when it splits the
			// file.
			json += toJson(customerOnBoardingDTO) + GlobalVariables.nextLineCharacter;
		}
		return json;
	}
	
	private String toJson(final CustomerOnBoardingDTO value) throws IOException {
		return this.objectMapper.writeValueAsString(value);
	}
	
	private int nextSequenceNumber() {
		// The counter is incremented before it is saved, so the first number after a reset is 1.
		// The saved text is overwritten each time; for example, after three calls the file holds
		// 3.
		PathConfig.fixSequenceNumber++;
		
		if (PathConfig.fixSequenceNumberFile == null) {
			PathConfig.fixSequenceNumberFile = openSequenceFile();
		}

		PathConfig.fixSequenceNumberFile.overwriteContent(Integer.toString(PathConfig.fixSequenceNumber));
		
		return PathConfig.fixSequenceNumber;
	}
	
	private RandomAccessTextFile openSequenceFile() {

		String directory = getSequenceDirectory();

		String fileName = getSequenceFileName(directory);

		FileUtils.createDirectory(directory);

		RandomAccessTextFile file = new RandomAccessTextFile(fileName);
		
		file.openReadWrite();
		
		return file;

	}
	
	private String getSequenceDirectory() {

		return configurationValuesService.getMessageLogLocation() 
				+ "/SequenceNo/";
	}
	
	private String getSequenceFileName(String directory) {

		return directory + PathConfig.fixSequenceFileName;
	}
	
	/**
	 * The sequence file is open only when nextSequenceNumber ran earlier. Closing it also deletes
	 * the saved counter.
	 */
	private void closeSequenceFile() throws IOException {

		if (PathConfig.fixSequenceNumberFile != null) {
			PathConfig.fixSequenceNumberFile.close();
		}
		// The delete runs even when no file was open, which removes any counter file left on disk.
		Files.deleteIfExists(Paths.get(getSequenceFileName(getSequenceDirectory())));
	}
	
	private void resetSequence() {
		// Clearing the handle makes the next nextSequenceNumber call reopen the file that was just
		// deleted, so numbering restarts at 1.
		PathConfig.fixSequenceNumber = 0;
		PathConfig.fixSequenceNumberFile = null;
	}
}
