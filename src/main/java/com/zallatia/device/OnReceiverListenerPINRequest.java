package com.zallatia.device;

/**
 * PIN request sent by a NEO2 reader. ksn and pan are null for PIN block format 0x00; language is two ASCII characters.
 */
public interface OnReceiverListenerPINRequest {
	void pinRequest(byte mode, byte[] ksn, byte[] pan, int timeoutS, int timeoutM, String language);
}
