package com.zallatia.device.bluetooth;

import com.zallatia.device.IDTMSRData;

/**
 * Events of the Bluetooth classic and BLE transports, delivered to the device.
 */
public interface IDTechBluetoothMsg {
	void bt_onReceiveMsgConnected();

	void bt_onReceiveMsgDisconnected();

	/* Card data from a swipe or an auto-poll read; result 61092 (0xEEA4) is the auto-poll tick */
	void bt_onReceiveMsgCardData(IDTMSRData msrData);

	void bt_onReceiveMsgSwipeTimeout();

	/* A reply read from the reader */
	void bt_onReceiveMsgGetResponse(byte[] dataBuf);
}
