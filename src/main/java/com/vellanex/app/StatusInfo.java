package com.vellanex.app;

/**
 * What the last packets said, filled in by ConnectionTask and published to the UI.
 */
class StatusInfo implements Cloneable {
	enum PacketKind { LCD, STATUS, CONTROL, MSG }

	PacketKind kind;
	String statusText;
	String statusLine;
	String line1, line2, line3, line4, line5;
	String message;

	// From the LCD flag bytes
	char spacing;
	char modeBits;
	boolean flagsABit3;
	boolean flagsBBit0, flagsBBit1, flagsBBit2, flagsBBit3, flagsBBit4, flagsBBit5, flagsBBit6;

	// From a status packet
	char statusCode;
	boolean flagOne;
	boolean flagTwo;
	short value1, value2, value3;
	char levelR, levelG, levelB;
	int counter;
	char extra;

	// From a control packet
	boolean controlOn;

	// A snapshot for the UI thread: the session goes on changing the original.
	StatusInfo copy() {
		try {
			return (StatusInfo) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
