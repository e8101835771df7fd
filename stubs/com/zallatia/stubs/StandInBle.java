// Stands in for the reader's Bluetooth LE link under Robolectric: a GATT peripheral with the SDK's services whose
// written slices reach a StandInReader and whose replies and swipes come back as notifications.
package com.zallatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.bluetooth.BluetoothLEController;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class StandInBle {
	/** Address of the stand-in device. */
	public static final String ADDRESS = "00:11:22:33:44:66";
	private static final UUID SPS_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
	// A command is answered this long after its last slice once its frame length is reached (the SDK clears
	// its reply flag only after its own post-write pause), or after QUIET_MS without a frame length.
	private static final long ANSWER_MS = 120;
	private static final long QUIET_MS = 200;

	private static StandInBle current;

	private final StandInReader reader;
	private final int bleType;
	private final BluetoothDevice device;
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private long lastWrite;
	private volatile boolean present = true;
	private volatile boolean running = true;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback sdkCallback;
	private volatile BluetoothGattCharacteristic notifier;
	private volatile boolean linked;

	private StandInBle(StandInReader reader, int bleType, BluetoothDevice device) {
		this.reader = reader;
		this.bleType = bleType;
		this.device = device;
	}

	/**
	 * Sets BluetoothLEController.device_BLE_Type (1 = SPS characteristic, 2 = proprietary service pair), hands the
	 * device to BluetoothLEController.setBluetoothDevice and sets IDT_Device.btleFirstConnect. The SDK's
	 * connectGatt is answered 100 ms later with a connection, while the device is present.
	 */
	public static StandInBle attach(StandInReader reader, int bleType) {
		if (current != null) {
			current.running = false;
			current.present = false;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice dev = adapter.getRemoteDevice(ADDRESS);
		StandInBle s = new StandInBle(reader, bleType, dev);
		shadowOf(dev).setGattConnectionInterceptor(s::onNewGatt);
		BluetoothLEController.device_BLE_Type = bleType;
		BluetoothLEController.setBluetoothDevice(dev);
		IDT_Device.btleFirstConnect = true;
		current = s;
		Thread t = new Thread(s::serve, "StandInBle");
		t.setDaemon(true);
		t.start();
		return s;
	}

	/** Drops the link; the SDK's reconnect attempt stays pending until {@link #reconnect()}. */
	public void disconnect() {
		present = false;
		linked = false;
		BluetoothGatt g = gatt;
		if (g != null) {
			shadowOf(g).notifyDisconnection(ADDRESS);
		}
	}

	/** Brings the device back: the pending GATT connection completes. */
	public void reconnect() {
		present = true;
		BluetoothGatt g = gatt;
		if (g != null) {
			linked = true;
			shadowOf(g).notifyConnection(ADDRESS);
		}
	}

	/** Stops the worker and clears BluetoothLEController's and IDT_Device's static BLE state. */
	public static void detach() {
		if (current != null) {
			current.running = false;
			current.present = false;
			current = null;
		}
		ReflectionHelpers.setStaticField(BluetoothLEController.class, "connection", false);
		ReflectionHelpers.setStaticField(BluetoothLEController.class, "btleDevice", null);
		ReflectionHelpers.setStaticField(BluetoothLEController.class, "_msg", null);
		IDT_Device.btleFirstConnect = false;
		IDT_Device.btleReConnect = false;
	}

	// Runs inside connectGatt, before the SDK stores the gatt: offer the services, wrap the callback, and
	// report the connection later from another thread.
	private void onNewGatt(BluetoothGatt g) {
		ShadowBluetoothGatt sg = shadowOf(g);
		BluetoothGattService svc;
		BluetoothGattCharacteristic rx;
		if (bleType == 1) {
			svc = new BluetoothGattService(SPS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			rx = characteristic(BluetoothLEController.SPS_CHARAC, BluetoothGattCharacteristic.PROPERTY_NOTIFY
					| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
			svc.addCharacteristic(rx);
		} else {
			svc = new BluetoothGattService(BluetoothLEController.SERVICE_ISSC_PROPRIETARY,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			rx = characteristic(BluetoothLEController.CHR_ISSC_READ,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
			svc.addCharacteristic(rx);
			svc.addCharacteristic(characteristic(BluetoothLEController.CHR_ISSC_WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
		}
		sg.addDiscoverableService(svc);
		sg.allowCharacteristicNotification(rx);
		// A separate object for notifications, so the SDK's own writes never change a notified value.
		notifier = new BluetoothGattCharacteristic(rx.getUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		BluetoothGattCallback sdk = sg.getGattCallback();
		sdkCallback = sdk;
		sg.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				sdk.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				sdk.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				sdk.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] v = c.getValue();
				synchronized (written) {
					written.write(v, 0, v.length);
					lastWrite = System.currentTimeMillis();
					written.notifyAll();
				}
				sdk.onCharacteristicWrite(g, c, status);
			}
		});
		gatt = g;
		linked = false;
		if (present) {
			Thread t = new Thread(() -> {
				sleep(100);
				if (present && gatt == g) {
					linked = true;
					shadowOf(g).notifyConnection(ADDRESS);
				}
			}, "StandInBle-connect");
			t.setDaemon(true);
			t.start();
		}
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int props) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(BluetoothLEController.CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	// The one worker: gathers written slices into commands, answers them, and notifies queued swipes.
	private void serve() {
		while (running) {
			byte[] cmd = null;
			synchronized (written) {
				int n = written.size();
				if (n > 0) {
					byte[] b = written.toByteArray();
					int end = StandInUsb.frameEnd(b, n);
					long quiet = System.currentTimeMillis() - lastWrite;
					if ((end > 0 && end <= n && quiet >= ANSWER_MS) || quiet >= QUIET_MS) {
						cmd = b;
						written.reset();
					}
				}
				if (cmd == null) {
					try {
						written.wait(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			if (cmd != null) {
				notifyChunks(reader.answer(cmd));
			} else if (linked) {
				notifyChunks(reader.nextUnsolicited());
			}
		}
	}

	// Sends data as notifications of at most 20 (type 1) or 150 (type 2) bytes, none shorter than 3.
	private void notifyChunks(byte[] data) {
		if (data == null || data.length == 0 || !linked) {
			return;
		}
		int max = bleType == 1 ? 20 : 150;
		for (int i = 0; i < data.length;) {
			int n = Math.min(max, data.length - i);
			int rest = data.length - i - n;
			if (rest > 0 && rest < 3) {
				n -= 3 - rest;
			}
			notifier.setValue(Arrays.copyOfRange(data, i, i + n));
			sdkCallback.onCharacteristicChanged(gatt, notifier);
			i += n;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
