/*
 * Declares three node constants, Zero, Primary and Secondary, without fields or behaviour.
 */
package com.obdalix.participantinterface.enumeration;

public enum Nodes {
	Zero,
	Primary,
	Secondary
}
