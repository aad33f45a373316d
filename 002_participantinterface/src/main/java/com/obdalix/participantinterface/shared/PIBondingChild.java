/*
 * Supplies bank settings and a per-day message reference number (MRN) sequence to shared PI code
 * through IPIBondingChild. updateAndGetMRNSequence builds today's counter file name. If that file
 * is missing, checkAndResetMRNCounter clears the currentMRN cache and deletes older counter files.
 * The method then seeds the count for a code from the file, or from zero, and increments, writes
 * and returns it. currentMRN is shared state keyed by code, while the file holds only one number:
 * the value of the code incremented last.
 */
package com.obdalix.participantinterface.shared;

import com.obdalix.library.FileManipulationLibrary;
import com.obdalix.participantinterface.service.ConfigurationValuesService;
import com.obdalix.pi.message.shared.MessageValues;
import com.obdalix.pi.shared.IPIBondingChild;
import com.obdalix.pi.shared.PISharedFunctions;
import com.obdalix.pi.shared.PISharedValues;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PIBondingChild implements IPIBondingChild {
	private Logger log = LoggerFactory.getLogger(PIBondingChild.class);
	private ConfigurationValuesService configurationValuesService;
	public PIBondingChild(ConfigurationValuesService configurationValuesService){
		this.configurationValuesService = configurationValuesService;
	}
	@Override
	public String getBankMembershipID() {
		return PISharedValues.membershipId;
	}

	@Override
	public void logError(Exception exception) {
		log.error(ExceptionUtils.getFullStackTrace(exception));
	}

	@Override
	public String getProcessedMRNFileName() {
		return configurationValuesService.getPiProcessedMRNFileName();
	}

	@Override
	public Integer getMessageReferenceNoSequenceLength() {
		return MessageValues.messageSequenceNoLength;
	}

	@Override
	public String getMessageReferenceNoSourceIdentiferTag() {
		return "P";
	}
	
	@Override
	public Long updateAndGetMRNSequence(String bisCode) {

		// The counter file is per day: today's date, an underscore, then the counter file name, so
		// a new date starts a new file.
		String PICounterTXTFileName = PISharedFunctions
				.getDateStringInGivenFormat(MessageValues.sDateFormat)
				+ "_" + configurationValuesService.getPiCounterFileName();

		try {
			checkAndResetMRNCounter(bisCode, PICounterTXTFileName);

			// Only a code with no cached value reads the file, and a missing file gives 0. So on a
			// new day the first call for a code returns 1 and writes "1".
			if (PISharedValues.currentMRN.containsKey(bisCode) == false) {
				PISharedValues.currentMRN.put(bisCode, checkAndGetMRNCounter(PICounterTXTFileName));
			}
			// The increment comes before the write, so the file always holds the last number
			// handed out, not the next one.
			PISharedValues.currentMRN.put(bisCode, (PISharedValues.currentMRN.get(bisCode)) + 1L);
			FileManipulationLibrary.writeOverrideFile(PICounterTXTFileName, PISharedValues.currentMRN.get(bisCode).toString());

		} catch (Exception e) {
			log.error("Error which getting MRN counter for "+bisCode+" - "+ExceptionUtils.getFullStackTrace(e));
		}

        return PISharedValues.currentMRN.get(bisCode);
	}
	
	// When today's counter file does not exist yet, drop the cached counters of every code and delete older counter files.
	private void checkAndResetMRNCounter(String bisCode,
			String PICounterTXTFileName) {
		try {
			if (!Files.exists(Paths.get(PICounterTXTFileName))) {
				PISharedValues.currentMRN.clear();
				// Searches the working directory for txt files whose names contain the counter
				// file name without its extension, which matches the date-prefixed files of
				// earlier days.
				File PICounterFiles[] = FileManipulationLibrary
						.getFilesOfGivenExtensionAndContainingNameInGivenPath(
								System.getProperty("user.dir"),
								FilenameUtils.removeExtension(configurationValuesService
										.getPiCounterFileName()), "txt");
				for (File checkAndDeleteFile : PICounterFiles) {
					FileManipulationLibrary
							.checkAndDeleteFile(checkAndDeleteFile
									.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			log.error("Error on reset MRN counter - "+ExceptionUtils.getFullStackTrace(e));
		}

	}
	
	public Long checkAndGetMRNCounter(String PICounterTXTFileName) {
		Long returnValue = 0L;
		if (Files.exists(Paths.get(PICounterTXTFileName))) {
			// Only the first line is read, parsed as an int and widened to long. A file holding 41
			// gives 41, so the caller returns 42.
			returnValue = (long) Integer.parseInt(FileManipulationLibrary
					.readFileAsList(PICounterTXTFileName).get(0));
		}
		return returnValue;
	}

	@Override
	public Boolean isValidateMRN() {
		// Returns true with no check.
		return true;
	}

}
