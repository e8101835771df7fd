package com.zallatia.device;

import java.util.Map;

/**
 * Result of an EMV transaction stage with its tags, keyed by upper-case hex tag.
 */
public class IDTEMVData {
	/* Result code */
	public int result;
	/* Card data read in the same transaction */
	public IDTMSRData msr_cardData;
	/* Clear tags */
	public Map<String, byte[]> unencryptedTags;
	/* Encrypted tags */
	public Map<String, byte[]> encryptedTags;
	/* Masked tags */
	public Map<String, byte[]> maskedTags;
	/* Card type: 0 contact, 1 contactless */
	public int cardType;
	/* Encryption mode */
	public int encryptionMode;
	/* The transaction has an advice */
	public boolean emv_hasAdvise;
	/* The transaction has a reversal */
	public boolean emv_hasReversal;
}
