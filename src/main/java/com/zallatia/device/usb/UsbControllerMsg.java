package com.zallatia.device.usb;

/**
 * Attach and detach events of the USB controller.
 */
public interface UsbControllerMsg {
	/* A matching reader is attached or its permission was granted */
	void onDeviceAttached();

	/* The reader was unplugged */
	void onDeviceDetached();

	/* No matching reader could be opened */
	void onDeviceNotFound();
}
