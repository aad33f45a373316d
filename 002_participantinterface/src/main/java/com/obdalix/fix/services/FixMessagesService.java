/*
 * Turns trade and customer onboarding records into FIX ExecutionReport strings. Each public trade
 * method picks the account, trade reference, side and rate for one leg and hands them to
 * formTradeLeg. formTradeLeg sets the fixed and trade-derived fields, and adds TimeInForce,
 * SettlType and Text only when they have a value. Every message starts from newMessage, which sets
 * the type, both comp IDs and the sequence number passed in. HO and PROP legs use the rounded
 * traded rate; customer legs apply the markup to it.
 */
package com.obdalix.fix.services;

import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.participantinterface.FIX.Enumeration.MsgBlocks;
import com.obdalix.participantinterface.FIX.Enumeration.MsgType;
import com.obdalix.participantinterface.FIX.Enumeration.Tag;
import com.obdalix.participantinterface.service.TradeMessageHandling;
import com.obdalix.participantinterface.transport.DateTimeUtils;
import com.obdalix.participantinterface.transport.FixMessage;
import com.obdalix.participantinterface.transport.TimestampFormat;
import com.obdalix.service.dto.CustomerOnBoardingDTO;
import com.obdalix.service.dto.TradeResponseDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;

/**
 * Forms the FIX ExecutionReport lines of the trade and customer onboarding files. Each trade leg
 * carries the same values as its CSV record.
 */
public class FixMessagesService {

	/**
	 * Every body field goes to the non-repeating block; only MsgSeqNum goes to the header block.
	 */
	private static final Integer body = MsgBlocks.NONREPEATING.getCode();

	/**
	 * The request reference number must be non-null, since toString is called on it.
	 */
	public String formFIXCustomerOnboarding(CustomerOnBoardingDTO customerOnBoardingDTO, int sequenceNumber) {
		return newMessage(sequenceNumber).setField(body, Tag.ACCOUNT, customerOnBoardingDTO.getCustomerCode())
				.setField(body, Tag.CLORDID, customerOnBoardingDTO.getRequestReferenceNumber().toString())
				.setField(body, Tag.TEXT, customerOnBoardingDTO.getCustomerName()).toFixString();
	}

	/**
	 * The PROP trade, booked on the branch at the traded rate.
	 */
	public String formFIXPROPTradeToBranchFile(TradeResponseDTO tradeResponseDTO, int sequenceNumber) {
		// Forms the same leg as the HO leg of a customer trade; only the caller tells them apart.
		return formHOLeg(tradeResponseDTO, sequenceNumber);
	}

	/**
	 * The HO leg of a customer trade, booked on the branch at the traded rate.
	 */
	public String formFIXHOTradeToBranchFile(TradeResponseDTO tradeResponseDTO, int sequenceNumber) {
		return formHOLeg(tradeResponseDTO, sequenceNumber);
	}

	/**
	 * The customer leg of a customer trade: the side inverted, the markup added for a buy and
	 * subtracted for a sell.
	 */
	public String formFIXCustomerTradeToBranchFile(TradeResponseDTO tradeResponseDTO, int sequenceNumber) {
		boolean isBuy = isBuy(tradeResponseDTO);
		// The reference uses the letter of the side opposite the trade plus the customer
		// indicator, while the HO leg of the same trade uses the trade's own side, so the two
		// references differ.
		String tradeReference = tradeResponseDTO.getTradeSequenceNumber()
				+ (isBuy ? GlobalVariables.SellIndicator_S : GlobalVariables.BuyIndicator_B) + GlobalVariables.CustomerIndicator;
		// !isBuy puts the customer on the side opposite the bank's HO leg.
		return formTradeLeg(tradeResponseDTO, sequenceNumber, tradeResponseDTO.getCustomerCode(), tradeReference, !isBuy,
				getMarkedUpRate(tradeResponseDTO));
	}

	/**
	 * A trade between two customers: the trade's own side, with the markup as in the customer leg.
	 */
	public String formFIXCustomerTradeToCustomerFile(TradeResponseDTO tradeResponseDTO, int sequenceNumber) {
		return formTradeLeg(tradeResponseDTO, sequenceNumber, tradeResponseDTO.getCustomerCode(),
				tradeResponseDTO.getTradeSequenceNumber().toString(), isBuy(tradeResponseDTO), getMarkedUpRate(tradeResponseDTO));
	}

	/**
	 * The text of a trade that changes an earlier one, e.g. "Rollover Cancellation of Trade No. 123
	 * dated 17-Dec-2026"; "" for any other event.
	 */
	public String getTextFieldValue(long eventTypeId, long settlementLegId, Long sourceTradeNumber, LocalDate sourceTradeDate) {
		String event;
		// A contract cancellation needs no settlement leg. Rollover and early delivery need a
		// cancellation or rebooking leg, or else no text is given.
		if (eventTypeId == GlobalVariables.ContractCancellationId) {
			event = "Contract Cancellation";
		} else if (eventTypeId == GlobalVariables.RolloverId || eventTypeId == GlobalVariables.EarlyDeliveryId) {
			String eventName = eventTypeId == GlobalVariables.RolloverId ? "Rollover " : "Early Delivery ";
			if (settlementLegId == GlobalVariables.CancellationSettlementLegId) {
				event = eventName + "Cancellation";
			} else if (settlementLegId == GlobalVariables.RebookingSettlementLegId) {
				event = eventName + "Rebooking";
			} else {
				return "";
			}
		} else {
			return "";
		}
		// sourceTradeDate must be non-null for these events; it is read only when an event text
		// was chosen.
		return event + " of Trade No. " + sourceTradeNumber + " dated "
				+ DateTimeUtils.formatDateTime(DateTimeUtils.dashedDatePattern, sourceTradeDate.atStartOfDay());
	}

	private String formHOLeg(TradeResponseDTO tradeResponseDTO, int sequenceNumber) {
		boolean isBuy = isBuy(tradeResponseDTO);
		// For a buy of trade 123, the reference is "123" + BuyIndicator_B + HOIndicator.
		String tradeReference = tradeResponseDTO.getTradeSequenceNumber()
				+ (isBuy ? GlobalVariables.BuyIndicator_B : GlobalVariables.SellIndicator_S) + GlobalVariables.HOIndicator;
		// Books on the branch code at the traded rate, rounded HALF_UP to rateDecimal places.
		return formTradeLeg(tradeResponseDTO, sequenceNumber, tradeResponseDTO.getBranchCode(), tradeReference, isBuy,
				tradeResponseDTO.getTradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP));
	}

	private String formTradeLeg(TradeResponseDTO tradeResponseDTO, int sequenceNumber, String account, String tradeReference,
			boolean isBuy, BigDecimal rate) {
		// The order sequence number, traded amount, settlement date and trade time must be
		// non-null. The amount is rounded HALF_UP to amountDecimal places, and the trade time is
		// converted from its nanosecond form by formatGmtDate.
		FixMessage message = newMessage(sequenceNumber).setField(body, Tag.ACCOUNT, account)
				.setField(body, Tag.EXECID, tradeReference)
				.setField(body, Tag.ORDERID, tradeResponseDTO.getOrderSequenceNumber().toString())
				.setField(body, Tag.EXECTYPE, GlobalVariables.execType)
				.setField(body, Tag.ORDSTATUS, GlobalVariables.orderStatus_Filled)
				.setField(body, Tag.SYMBOL, GlobalVariables.symbol)
				.setField(body, Tag.SECURITYIDSOURCE, GlobalVariables.securityIdSource)
				.setField(body, Tag.SIDE, isBuy ? GlobalVariables.fix_BuyIndicator : GlobalVariables.fix_SellIndicator)
				.setField(body, Tag.ORDTYPE, GlobalVariables.orderType_Limit)
				.setField(body, Tag.CURRENCY, GlobalVariables.baseCurrency)
				.setField(body, Tag.LASTQTY, tradeResponseDTO.getTradedAmount().setScale(GlobalVariables.amountDecimal, RoundingMode.HALF_UP))
				.setField(body, Tag.LASTPX, rate)
				.setField(body, Tag.SETTLDATE, DateTimeUtils.formatDateTime(DateTimeUtils.compactDatePattern,
						tradeResponseDTO.getSettlementDate().atStartOfDay()))
				.setField(body, Tag.TRANSACTTIME, TradeMessageHandling.formatGmtDate(tradeResponseDTO.getTradeTime().toString(),
						DateTimeUtils.timestampWithNanosPattern, TimestampFormat.timestampPattern));
		// An unknown or null order type leaves TimeInForce out.
		Integer timeInForce = getTimeInForce(tradeResponseDTO.getTypeOfOrder());
		if (timeInForce != null) {
			message.setField(body, Tag.TIMEINFORCE, timeInForce);
		}
		Integer settlementType = getSettlementType(tradeResponseDTO.getInstrumentCode());
		if (settlementType != null) {
			message.setField(body, Tag.SETTLTYPE, settlementType);
		}
		// The settlement leg id is passed as 0 when it is null, because the parameter is a
		// primitive long; eventTypeId is unboxed directly and so must be non-null.
		String text = getTextFieldValue(tradeResponseDTO.getEventTypeId(),
				tradeResponseDTO.getSettlementLegId() == null ? 0 : tradeResponseDTO.getSettlementLegId(),
				tradeResponseDTO.getSourceTradeNumber(), tradeResponseDTO.getSourceTradeDate());
		// An empty text means the trade does not change an earlier one, and tag 58 is then left
		// out.
		if (!text.isEmpty()) {
			message.setField(body, Tag.TEXT, text);
		}
		return message.toFixString();
	}

	private FixMessage newMessage(int sequenceNumber) {
		// Sender and target are both "CCIL"; the sequence number is whatever the caller passes.
		return new FixMessage(MsgType.TRADE, "CCIL", "CCIL").setField(MsgBlocks.HEADER.getCode(), Tag.MSGSEQNO, sequenceNumber);
	}

	private boolean isBuy(TradeResponseDTO tradeResponseDTO) {
		// Only the exact BuyIndicator_Buyy value counts as a buy; any other indicator is a sell,
		// and a null indicator throws.
		return tradeResponseDTO.getBuySellIndicator().equals(GlobalVariables.BuyIndicator_Buyy);
	}

	private BigDecimal getMarkedUpRate(TradeResponseDTO tradeResponseDTO) {
		// Example: if rateDecimal were 4, a rate of 83.12345 becomes 83.1235, and a markup of 0.05
		// gives 83.1735 for a buy or 83.0735 for a sell. The markup is not rounded, so the result
		// takes the larger scale.
		BigDecimal rate = tradeResponseDTO.getTradedExchangeRate().setScale(GlobalVariables.rateDecimal, RoundingMode.HALF_UP);
		return isBuy(tradeResponseDTO) ? rate.add(tradeResponseDTO.getMarkupValue()) : rate.subtract(tradeResponseDTO.getMarkupValue());
	}

	private Integer getTimeInForce(String typeOfOrder) {
		// Checked before the switch, because switching on a null String throws
		// NullPointerException.
		if (typeOfOrder == null) {
			return null;
		}
		switch (typeOfOrder) {
		case GlobalVariables.typeOfOrder_DAYY:
			return GlobalVariables.typeOfOrder_DAYY_FIX;
		case GlobalVariables.typeOfOrder_IOCC:
			return GlobalVariables.typeOfOrder_IOCC_FIX;
		case GlobalVariables.typeOfOrder_GTTC:
			return GlobalVariables.typeOfOrder_GTTC_FIX;
		case GlobalVariables.typeOfOrder_GTTM:
			return GlobalVariables.typeOfOrder_GTTM_FIX;
		default:
			return null;
		}
	}

	/**
	 * "Forward" counts as FRWD.
	 */
	private Integer getSettlementType(String instrumentCode) {
		// There is no null check here, so instrumentCode must be non-null, or the switch throws.
		switch (instrumentCode) {
		case GlobalVariables.CASHInstrumentCode:
			return GlobalVariables.CASHInstrumentCode_FIX;
		case GlobalVariables.TOMInstrumentCode:
			return GlobalVariables.TOMInstrumentCode_FIX;
		case GlobalVariables.SPOTInstrumentCode:
			return GlobalVariables.SPOTInstrumentCode_FIX;
		// Falls through so that FORWARD and FRWD both map to the FRWD FIX code.
		case GlobalVariables.FORWARDInstrumentCode:
		case GlobalVariables.FRWDInstrumentCode:
			return GlobalVariables.FRWDInstrumentCode_FIX;
		default:
			return null;
		}
	}
}
