package com.zallatia.device.bluetooth;

/**
 * Attach and detach events of the Bluetooth controllers.
 */
public interface BluetoothControllerMsg {
	void onDeviceAttached();

	void onDeviceDetached();

	void onDeviceNotFound();
}
