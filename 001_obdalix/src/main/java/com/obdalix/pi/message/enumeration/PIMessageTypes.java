package com.obdalix.pi.message.enumeration;

/**
 * PI message types: admin messages AD01-AD03 and the FX messages FX01-FX07.
 */
public enum PIMessageTypes {
	AD01,
	AD02,
	AD03,
	FX01,
	FX02,
	FX03,
	FX04,
	FX05,
	FX06,
	FX07
}
