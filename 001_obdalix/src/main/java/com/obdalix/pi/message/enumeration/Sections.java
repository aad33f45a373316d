package com.obdalix.pi.message.enumeration;

/**
 * Sections of a PI message body: N the non-repeating block, R a repeating block.
 */
public enum Sections {
	N,
	R
}
