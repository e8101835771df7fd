package com.zallatia.device;

/**
 * Reply of a reader command: the data and the values some commands pick out of it.
 */
public class ResDataStruct {
	/* Reply data (or the payload after convertIDG) */
	public byte[] resData;
	/* IDG status byte of the reply */
	public int statusCode;
	/* Start of each frame in a multi-frame reply */
	public int[] responseIdxes;
	/* Result code */
	public int ret;
	/* Setting value of an LCD message */
	public byte settingValue;
	/* Text lines of the reply */
	public String[] stringArray;
	/* Timeout read from the reply */
	public int timeout;
	/* Encryption option read from the reply */
	public byte encryptionOption;
	/* Function status read from the reply */
	public byte functionStatus;
	/* Key type read from the reply */
	public byte keyType;
}
