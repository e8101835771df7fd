package com.zallatia.device;

/**
 * State of the ICC slot.
 */
public class ICCReaderStatusStruct {
	/* A card is seated */
	public boolean cardSeated;
	/* The card is powered */
	public boolean iccPower;
	/* Reply data */
	public byte[] resData;
}
