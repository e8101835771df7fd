package com.zallatia.device.audiojack.io;

/** Continuous tones the player can send to the reader */
public enum ToneType {
	/** The idle carrier (a square wave at the baud rate) that powers the reader */
	POWER
}
