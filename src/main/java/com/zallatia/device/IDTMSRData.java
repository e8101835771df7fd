package com.zallatia.device;

/**
 * Card data read by a swipe, a contactless tap or a fast EMV transaction.
 */
public class IDTMSRData {
	/* The card data as received (the TLV after the attribute byte for contactless) */
	public byte[] cardData;
	/* Fast EMV data */
	public String fastEMV;
	/* A card is inserted in the ICC slot */
	public boolean iccPresent;
	/* Data came from a contactless read */
	public boolean isCTLS;
	/* Track data between the frame header and the checksum */
	public byte[] rawTrackData;
	/* Result code */
	public int result;
}
