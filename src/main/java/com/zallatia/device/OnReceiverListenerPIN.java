package com.zallatia.device;

/**
 * PIN pad data listener; the main listener implements it too.
 */
public interface OnReceiverListenerPIN {
	void pinpadData(byte[] data);
}
