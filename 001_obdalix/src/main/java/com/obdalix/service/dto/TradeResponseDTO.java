/*
 * Carries one trade's fields, with Lombok making the accessors. The four NPCI accessors ignore the
 * DTO's own fields. Each takes a source application id and a value and passes the value through
 * only for NPCI trades. For example, getSettlementIFSC(2L, "X") gives "X", while
 * getSettlementIFSC(1L, "X") and getSettlementIFSC(2L, null) both give "".
 */
package com.obdalix.service.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * One trade as the API server sends it.
 */
@Data
public class TradeResponseDTO {

	/** Source application id of trades made through NPCI. */
	public static final Long NPCI_SOURCE_APP_ID = 2L;

	private String ngCode;
	private String bankName;
	private int bankMemberNumber;
	private String PID;
	private String branchCode;
	private String customerCode;
	private String customerName;
	private boolean PROPCustomer;
	private String instrumentCode;
	private String buySellIndicator;
	private String typeOfOrder;
	private Long tradeSequenceNumber;
	private Long orderSequenceNumber;
	private BigDecimal tradedAmount;
	private BigDecimal spreadUsed;
	private BigDecimal tradedExchangeRate;
	private BigDecimal SPOTtradedExchangeRate;
	private BigDecimal markupValue;
	private BigDecimal tradedValue;
	private BigDecimal netTradedValue;
	/** yyyyMMddHHmmss.nnnnnnnnn */
	private BigDecimal tradeTime;
	private LocalDate settlementDate;
	private LocalDate tradeSettlementDateFrom;
	private String bankAccountNumber;
	private String settlementIFSCCode;
	private Long eventTypeId;
	private Long settlementLegId;
	private Long sourceTradeNumber;
	private LocalDate sourceTradeDate;
	private Long sourceAppId;
	private String userRemarks;
	private String exposureTypeName;
	private String exposureSubTypeName;
	private String remarks2;
	private String remarks3;
	private String remarks4;

	/**
	 * The caller supplies both the application id and the value; nothing is read from this object.
	 */
	public String getPanForNPCICustomer(Long sourceAppId, String value) {
		return getNPCIFieldValue(sourceAppId, value);
	}

	public String getSettlementIFSC(Long sourceAppId, String value) {
		return getNPCIFieldValue(sourceAppId, value);
	}

	public String getRemarks5FieldValue(Long sourceAppId, String value) {
		return getNPCIFieldValue(sourceAppId, value);
	}

	public String getRemarks6FieldValue(Long sourceAppId, String value) {
		return getNPCIFieldValue(sourceAppId, value);
	}

	/**
	 * These columns are filled only for trades of the NPCI source application.
	 */
	private String getNPCIFieldValue(Long sourceAppId, String value) {
		// Calling equals on the constant lets a null sourceAppId count as non-NPCI instead of
		// throwing.
		if (NPCI_SOURCE_APP_ID.equals(sourceAppId)) {
			// A null value still gives "", so the column written from it is never null.
			return value == null ? "" : value;
		}
		return "";
	}
}
