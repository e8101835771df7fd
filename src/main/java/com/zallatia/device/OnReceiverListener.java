package com.zallatia.device;

/**
 * Events of the SDK delivered to the app.
 */
public interface OnReceiverListener {
	/* A command or transaction ended without data; errorCode says why */
	void timeout(int errorCode);

	void emvTransactionData(IDTEMVData emvData);

	void swipeMSRData(IDTMSRData card);

	/* Bytes sent to (isIncoming false) or received from the reader; data may be null */
	void dataInOutMonitor(byte[] data, boolean isIncoming);

	void deviceConnected();

	void deviceDisconnected();

	void lcdDisplay(byte mode, String[] lines, int timeout);

	void lcdDisplay(byte mode, String[] lines, int timeout, byte[] languages, byte settingValue);

	void ICCNotifyInfo(byte[] data, String message);

	/* The audio volume could not be raised */
	void msgAudioVolumeAjustFailed();

	/* Asks the user to attach the reader */
	void msgToConnectDevice();

	void msgRKICompleted(String macKSN);

	/* Result of a successful auto-config; a failed one reports timeout(21) */
	void autoConfigCompleted(StructConfigParameters profile);
}
