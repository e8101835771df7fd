package com.zallatia.device;

/**
 * Receives the raw USB traffic in bypass mode.
 */
public interface USBBypassListener {
	/* A reader is attached and may be opened */
	void connectToDevice();

	/* A report from the reader; null for a zero-length packet */
	void usbBypassData(byte[] data);
}
