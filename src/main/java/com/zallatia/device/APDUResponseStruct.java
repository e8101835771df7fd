package com.zallatia.device;

/**
 * Reply to an APDU exchanged with the ICC.
 */
public class APDUResponseStruct {
	/* Status word bytes */
	public byte SW1;
	public byte SW2;
	/* Response data */
	public byte[] response;
	/* KSN of encrypted response data */
	public byte[] ksn;
	public boolean hasKSN;
	public boolean hasEncryption;
}
