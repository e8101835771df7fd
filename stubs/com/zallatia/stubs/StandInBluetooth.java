// Stands in for the reader's Bluetooth classic (RFCOMM) link under Robolectric: a bonded, enabled device whose
// socket streams reach a StandInReader.
package com.zallatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zallatia.device.bluetooth.BluetoothController;

import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;

/**
 * The SDK's socket streams are replaced by in-memory ones at {@link #connect(Object)}: a piped stream fails
 * with "Read end dead" once the SDK thread that last read it has ended (a swipe thread, for one), and nothing
 * can revive it. Each write from the SDK is one command; each reply or queued swipe is read as one chunk.
 */
public class StandInBluetooth {
	/** Address of the stand-in device. */
	public static final String ADDRESS = "00:11:22:33:44:55";

	private static StandInBluetooth current;

	private final Context ctx;
	private final StandInReader reader;
	private final BluetoothDevice device;
	private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
	private int headPos;

	private StandInBluetooth(Context ctx, StandInReader reader, BluetoothDevice device) {
		this.ctx = ctx;
		this.reader = reader;
		this.device = device;
	}

	/**
	 * Enables the default adapter and bonds a device with the given name ("BTPay…" for BTPAY, "BT MAG…" for
	 * BTMAG). Then the test calls the SDK's registerListen() and {@link #connect(Object)}.
	 */
	public static StandInBluetooth attach(Context ctx, StandInReader reader, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice dev = adapter.getRemoteDevice(ADDRESS);
		shadowOf(dev).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(dev));
		current = new StandInBluetooth(ctx, reader, dev);
		return current;
	}

	/**
	 * Routes the SDK's streams to the reader and broadcasts ACL_CONNECTED, then runs the main looper. Call from
	 * the test thread after registerListen(). {@code sdk} is the IDT_Device, its IDTechBluetooth or the
	 * BluetoothController.
	 */
	public void connect(Object sdk) {
		Object ctl = sdk;
		while (!(ctl instanceof BluetoothController)) {
			ctl = ReflectionHelpers.getField(ctl, "_bt");
		}
		ReflectionHelpers.setField(ctl, "is", new Input());
		ReflectionHelpers.setField(ctl, "os", new Output());
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
	}

	/** Broadcasts ACL_DISCONNECTED and runs the main looper. */
	public void disconnect() {
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	}

	/** Clears BluetoothController's static connection flag and listener. */
	public static void detach() {
		current = null;
		ReflectionHelpers.setStaticField(BluetoothController.class, "connection", false);
		ReflectionHelpers.setStaticField(BluetoothController.class, "_msg", null);
	}

	private void broadcast(String action) {
		ctx.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Takes queued swipes when nothing else is waiting; call with chunks locked.
	private void pull() {
		if (chunks.isEmpty()) {
			byte[] u = reader.nextUnsolicited();
			if (u != null && u.length > 0) {
				chunks.add(u);
			}
		}
	}

	/** What the SDK reads: replies and swipes, one chunk per read. */
	private class Input extends InputStream {
		@Override
		public int available() {
			synchronized (chunks) {
				pull();
				return chunks.isEmpty() ? 0 : chunks.peek().length - headPos;
			}
		}

		@Override
		public int read() {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (len == 0) {
				return 0;
			}
			synchronized (chunks) {
				pull();
				while (chunks.isEmpty()) {
					try {
						chunks.wait(50);
					} catch (InterruptedException e) {
						return -1;
					}
					pull();
				}
				byte[] head = chunks.peek();
				int n = Math.min(len, head.length - headPos);
				System.arraycopy(head, headPos, b, off, n);
				headPos += n;
				if (headPos == head.length) {
					chunks.poll();
					headPos = 0;
				}
				return n;
			}
		}
	}

	/** What the SDK writes: each write is one command for the reader. */
	private class Output extends OutputStream {
		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			byte[] reply = reader.answer(Arrays.copyOfRange(b, off, off + len));
			if (reply != null && reply.length > 0) {
				synchronized (chunks) {
					chunks.add(reply);
					chunks.notifyAll();
				}
			}
		}
	}
}
