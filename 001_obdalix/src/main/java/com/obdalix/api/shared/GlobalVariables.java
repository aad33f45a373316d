package com.obdalix.api.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common Variables that are used across the project.
 *
 */
public class GlobalVariables {
		
	/** The api message file extension. */
	public static String apiMessageFileExtension = "fxm";
	
	/** The short size. */
	public static int shortSize = 4;
	
	/** The integer size. */
	public static int integerSize = 4;
	
	/** The char size. */
	public static int charSize = 1;
	
	/** The common string size. */
	public static int commonStringSize = 20;
	
	/** The default start location. */
	public static int defaultStartLocation = 0;
	
	/** The random key length. */
	public static int randomKeyLength = 32;
	
	/** The p source. */
	public static String p_Source = "";
	
	/** The header size. */
	public static Integer headerSize = 59;
	
	/** The message size start position. */
	public static Integer messageSizeStartPosition = 0;
	
	/** The message size length. */
	public static Integer messageSizeLength = 4;
	
	/** The digital signature length. */
	public static int digitalSignatureLength = 256;
	
	/** The user PID details map */
	private static Map<Long, String> userPIDDetails = new HashMap<>();

	/** The processed MRN list file name */
	public static String piProcessedMRNFileName = "PI_Processed_MRN.txt";	
	
	/** The bank participants list. */
	public static List<String> bankParticipantsList = new ArrayList<String>();

	/**
	 * Gets the user PID details map
	 * @return Map containing user PID details
	 */
	public static Map<Long, String> getUserPIDDetails(){
		// Returns the shared static map itself, so changes made by a caller are seen everywhere.
		// HashMap is not synchronized.
		return GlobalVariables.userPIDDetails;
	}
	
	/**
	 * Sets new user and it's PID detail to local object
	 * @param userID ID of user
	 * @param PID PID of user
	 */
	public static void setUserPIDDetails(long userID, String PID){
		// put replaces any PID already stored for the same user ID.
		GlobalVariables.userPIDDetails.put(userID, PID);
	}

	/**
	 * Constants
	 * **/
	/** B */
	public static String BuyIndicator_B = "B";

	/** S */
	public static String SellIndicator_S = "S";

	/** BUY */
	public static String BuyIndicator_Buy = "BUY";

	/** SELL */
	public static String SellIndicator_Sell = "SELL";

	/** BUYY */
	public static String BuyIndicator_Buyy = "BUYY";

	/** H */
	public static String HOIndicator = "H";

	/** C */
	public static String CustomerIndicator = "C";

	/** tradeIndicator */
	public static String TradeIndicator = "COM";

	/** defaultDelimeter */
	public static String defaultDelimeter = ",";

	/** blankSpace */
	public static String blankSpace = "";

	/** baseCurrency */
	public static String baseCurrency = "USD";

	/** counterCurrency */
	public static String counterCurrency = "INR";

	/** customerCounterMemberCode */
	public static String customerCounterMemberCode = "CUST";

	/** nextLineCharacter */
	public static String nextLineCharacter = "\r\n";

	/** end of file characters */
	public static String endOfFile = "EOF";

	/** symbol */
	public static String symbol = "USD/INR";

	/** securityIdSource */
	public static String securityIdSource = "8";

	/** defaultValueZero */
	public static String defaultValueZero = "0";

	/** defaultFloatValueZero */
	public static String defaultFloatValueZero = "0.0000";

	/** execType */
	public static String execType = "F";

	/** orderStatus_PartiallyFilled */
	public static int orderStatus_PartiallyFilled = 1;

	/** orderStatus_Filled */
	public static int orderStatus_Filled = 2;

	/** fix_BuyIndicator */
	public static int fix_BuyIndicator = 1;

	/** fix_SellIndicator */
	public static int fix_SellIndicator = 2;

	/** orderType_Limit */
	public static int orderType_Limit = 2;

	/** yes */
	public static String yes = "Y";

	/** typeOfOrder */
	public static final String typeOfOrder_DAYY = "DAYY";
	/**
	 * These order type texts are final, unlike the FIX numbers below, which any code can reassign.
	 */
	public static final  String typeOfOrder_IOCC = "IOCC";
	public static final  String typeOfOrder_GTTC = "GTTC";
	public static final  String typeOfOrder_GTTM = "GTTM";

	/** typeOfOrder_FIX */
	public static int typeOfOrder_DAYY_FIX = 0;
	public static int typeOfOrder_IOCC_FIX = 3;
	public static int typeOfOrder_GTTC_FIX = 6;
	/**
	 * GTTC and GTTM both map to 6, so the FIX value alone cannot tell them apart.
	 */
	public static int typeOfOrder_GTTM_FIX = 6;

	/** instrumentCode */
	public static final  String CASHInstrumentCode = "CASH";
	public static final  String TOMInstrumentCode = "TOM";
	public static final  String SPOTInstrumentCode = "SPOT";
	/**
	 * FORWARD is the mixed-case text "Forward" and is a different string from FRWD. Only FRWD has
	 * a FIX number below.
	 */
	public static final  String FORWARDInstrumentCode = "Forward";
	public static final  String FRWDInstrumentCode = "FRWD";

	/** instrumentCode_FIX */
	public static int CASHInstrumentCode_FIX = 1;
	/**
	 * FIX numbers run 1 to 4 in the order CASH, TOM, SPOT, FRWD.
	 */
	public static int TOMInstrumentCode_FIX = 2;
	public static int SPOTInstrumentCode_FIX = 3;
	public static int FRWDInstrumentCode_FIX = 4;

	/** tradeType Id */
	public static int BookingId = 1;
	/**
	 * Ids do not follow declaration order: Booking 1, Rollover 2, EarlyDelivery 3,
	 * ContractCancellation 4.
	 */
	public static int ContractCancellationId = 4;
	public static int RolloverId = 2;
	public static int EarlyDeliveryId = 3;

	/** settlement leg Id */
	public static int CancellationSettlementLegId = 1;
	public static int RebookingSettlementLegId = 2;

	/** decimal value for Amount */
	public static int amountDecimal = 2;

	/** decimal value for Rate */
	public static int rateDecimal = 4;

	/** Fix Sequence number */
	public static int fixSequenceNumber = 0;

	/**
	 * The in-memory fixSequenceNumber starts at 0 whatever this file holds.
	 */
	public static String fixSequenceNumberFileName = "FIXSequenceNo.txt";
	
}
