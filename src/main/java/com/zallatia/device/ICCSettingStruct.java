package com.zallatia.device;

/**
 * ICC settings read from a reader reply.
 */
public class ICCSettingStruct {
	/* Copy of the reply */
	public byte[] resData;
	public byte mainCardTypeOption;
	public byte timeout;
	public byte readingCharacteristics;
	public byte prePANIDLen;
	public byte postPANIDLen;
	public byte maskCharWithASCII;
	public byte maskCharWithBCD;
	public byte CTL2Interval;
}
