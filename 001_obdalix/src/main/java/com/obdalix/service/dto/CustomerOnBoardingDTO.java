package com.obdalix.service.dto;

import lombok.Data;

/**
 * One customer onboarding as the API server sends it.
 */
@Data
public class CustomerOnBoardingDTO {
	private Long requestReferenceNumber;
	private String bankName;
	private String customerName;
	private String customerCode;
	private String customerType;
	private String homeBranchIFSC;
	private String bankAccountNumber;
	private String panNumber;
	private String sourceAppName;
	private String userEmail;
	private String userMobile;
}
