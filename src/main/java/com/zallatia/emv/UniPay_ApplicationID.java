/*
 * Bundles fixed-length byte buffers into one mutable record, sized in the constructor and
 * otherwise read and written directly by other code.
 */
package com.zallatia.emv;

public class UniPay_ApplicationID {
	
	public byte[] acquirerIdentifier;
	public byte[] aid;
	public byte[] aidLen;
    public byte[] applicationVersionNumber;
	public byte[] tacDefault;
	public byte[] tacDenial;
    public byte[] tacOnline;
	public byte[] transactionCurrencyCode;
	public byte[] transactionCurrencyExponent;
    public byte[] useTACDefault;
    public byte[] useTACDenial;
    public byte[] useTACOnline;
    public byte[] applicationSelectionIndicator;

	/**
	 * Every buffer is allocated zero-filled, so a new instance has no null fields; writing past a
	 * buffer's length by index throws ArrayIndexOutOfBoundsException.
	 */
	public UniPay_ApplicationID () {
		acquirerIdentifier = new byte[6]; 
		aid = new byte[16]; 
		aidLen = new byte[1];
		applicationVersionNumber = new byte[2];
		tacDefault = new byte[5];
		tacDenial = new byte[5];
		tacOnline = new byte[5];
		transactionCurrencyCode = new byte[2];
		transactionCurrencyExponent = new byte[1];
		useTACDefault = new byte[1];
		useTACDenial = new byte[1];
		useTACOnline = new byte[1];
		applicationSelectionIndicator = new byte[1];
	}	
}
