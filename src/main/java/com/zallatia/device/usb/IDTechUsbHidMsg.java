package com.zallatia.device.usb;

import com.zallatia.device.IDTMSRData;

/**
 * Events of the USB HID transport, delivered to the device.
 */
public interface IDTechUsbHidMsg {
	/* The reader is opened and ready for commands */
	void usb_onReceiveMsgConnected();

	void usb_onReceiveMsgDisconnected();

	/* Card data from a swipe or an auto-poll read; result 61092 (0xEEA4) is the auto-poll tick */
	void usb_onReceiveMsgCardData(IDTMSRData msrData);

	void usb_onReceiveMsgSwipeTimeout();

	/* A reply read from the reader */
	void usb_onReceiveMsgGetResponse(byte[] resData);

	/* An ICC notification: 4E 20 00 00 card removed, 4E 20 00 01 card seated */
	void usb_onReceiveMsgGetICCNotifyInfo(byte[] resData);
}
