/*
 * A test implementation of the SDK's receiver listener. It counts connection events and appends
 * the other callbacks' data to synchronized lists, which tests poll while the callbacks arrive
 * from SDK threads.
 */
package com.zallatia.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An app's listener for the tests: records the callbacks they read. */
class RecordingListener implements OnReceiverListener {
	/**
	 * Volatile so that the polling test thread sees the latest count.
	 */
	volatile int connected, disconnected, toConnect;
	final List<Integer> timeouts = Collections.synchronizedList(new ArrayList<Integer>());
	final List<IDTEMVData> emv = Collections.synchronizedList(new ArrayList<IDTEMVData>());
	final List<IDTMSRData> swipes = Collections.synchronizedList(new ArrayList<IDTMSRData>());
	final List<StructConfigParameters> profiles = Collections.synchronizedList(new ArrayList<StructConfigParameters>());
	final List<String> rki = Collections.synchronizedList(new ArrayList<String>());
	final List<String> iccNotices = Collections.synchronizedList(new ArrayList<String>());
	/** What dataInOutMonitor showed, by direction. */
	final List<byte[]> incoming = Collections.synchronizedList(new ArrayList<byte[]>());
	final List<byte[]> outgoing = Collections.synchronizedList(new ArrayList<byte[]>());

	public void timeout(int errorCode) { timeouts.add(errorCode); }
	public void emvTransactionData(IDTEMVData emvData) { emv.add(emvData); }
	public void swipeMSRData(IDTMSRData card) { swipes.add(card); }
	/**
	 * A copy is stored so later changes to the caller's array can't alter what was recorded, and
	 * null frames are skipped.
	 */
	public void dataInOutMonitor(byte[] data, boolean isIncoming) {
		if (data != null) {
			(isIncoming ? incoming : outgoing).add(data.clone());
		}
	}
	public void deviceConnected() { connected++; }
	public void deviceDisconnected() { disconnected++; }
	public void lcdDisplay(byte mode, String[] lines, int timeout) {}
	public void lcdDisplay(byte mode, String[] lines, int timeout, byte[] languages, byte settingValue) {}
	public void ICCNotifyInfo(byte[] data, String message) { iccNotices.add(message); }
	public void msgAudioVolumeAjustFailed() {}
	public void msgToConnectDevice() { toConnect++; }
	public void msgRKICompleted(String macKSN) { rki.add(macKSN); }
	public void autoConfigCompleted(StructConfigParameters profile) { profiles.add(profile); }

	/** The last frame the monitor showed as received. */
	byte[] lastReply() {
		// Throws if nothing has been received yet, since the index is then -1.
		return incoming.get(incoming.size() - 1);
	}

	/** The same listener that is a PIN listener too, as a NEO2 reader needs when no PIN listener is given apart. */
	static class WithPin extends RecordingListener implements OnReceiverListenerPIN {
		final List<byte[]> pinpad = Collections.synchronizedList(new ArrayList<byte[]>());

		public void pinpadData(byte[] data) { pinpad.add(data); }
	}
}
