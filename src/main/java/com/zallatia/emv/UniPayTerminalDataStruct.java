/*
 * Groups fixed-length byte buffers into one record that other code fills and reads; it has no
 * logic beyond sizing them.
 */
package com.zallatia.emv;

public class UniPayTerminalDataStruct {
	public byte[] terminalCountryCode;
	public byte[] merchantCategoryCode;
	public byte[] merchantID;
	public byte[] terminalID;
	public byte[] defaultTACDenial;
	public byte[] defaultTACOnline;
	public byte[] defaultTACDefault;
	public byte[] useDefaultTACDefault;
	public byte[] useDefaultTACDenial;
	public byte[] useDefaultTACOnline;
	public byte[] terminalLocation;

	/**
	 * Each field starts zero-filled and non-null; being public and non-final, any field can still
	 * be replaced by an array of another length.
	 */
	public UniPayTerminalDataStruct () {
		terminalCountryCode = new byte[2];
		 merchantCategoryCode = new byte[2];
		 merchantID = new byte[15];
		terminalID = new byte[8];
		defaultTACDenial = new byte[5];
		defaultTACOnline = new byte[5];
		defaultTACDefault = new byte[5];
		useDefaultTACDefault = new byte[1];
		useDefaultTACDenial = new byte[1];
		useDefaultTACOnline = new byte[1];
		terminalLocation = new byte[36];
	}	
}
