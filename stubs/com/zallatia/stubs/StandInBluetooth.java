// Stands in for the reader's Bluetooth classic (RFCOMM) link under Robolectric: a bonded, enabled device and a
// BluetoothSocket shadow whose streams reach a StandInReader.
// Tests use @Config(shadows = StandInBluetooth.Socket.class).
package com.zallatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zallatia.device.bluetooth.BluetoothController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;

/** The bonded reader: the SDK finds it by name, opens its socket ({@link Socket}) and waits for ACL_CONNECTED. */
public class StandInBluetooth {
	/** Address of the stand-in device. */
	public static final String ADDRESS = "00:11:22:33:44:55";

	// One reader at a time; the SDK opens its socket on its own thread after registerListen().
	private static volatile StandInBluetooth current;

	private final Context ctx;
	private final StandInReader reader;
	private final BluetoothDevice device;
	private volatile boolean opened;

	private StandInBluetooth(Context ctx, StandInReader reader, BluetoothDevice device) {
		this.ctx = ctx;
		this.reader = reader;
		this.device = device;
	}

	/**
	 * Enables the default adapter and bonds a device with the given name ("BTPay…" for BTPAY, "BT MAG…" for
	 * BTMAG). Then the test calls the SDK's registerListen() and {@link #connect()}.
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
	 * Broadcasts ACL_CONNECTED and runs the main looper, once the SDK has taken its socket's streams (within
	 * 5 s), as the link comes up when its socket connects. Call from the test thread after registerListen().
	 */
	public void connect() {
		long end = System.currentTimeMillis() + 5000;
		while (!opened && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
	}

	/** Broadcasts ACL_DISCONNECTED and runs the main looper. */
	public void disconnect() {
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	}

	/** Forgets the reader and clears BluetoothController's static connection flag and listener. */
	public static void detach() {
		current = null;
		ReflectionHelpers.setStaticField(BluetoothController.class, "connection", false);
		ReflectionHelpers.setStaticField(BluetoothController.class, "_msg", null);
	}

	private void broadcast(String action) {
		ctx.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The socket the SDK opens hands it in-memory streams instead of the shadow's piped ones: a piped stream
	 * fails with "Read end dead" once the SDK thread that last read it has ended (a swipe thread, for one),
	 * and nothing can revive it. Each write from the SDK is one command; each reply or queued swipe is read
	 * as one chunk.
	 */
	@Implements(BluetoothSocket.class)
	public static class Socket extends ShadowBluetoothSocket {
		private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
		private int headPos;

		/** What the SDK reads: the reader's replies and swipes. */
		@Implementation
		@Override
		protected InputStream getInputStream() {
			return new Input();
		}

		/** What the SDK writes: commands for the reader. The SDK takes this stream last. */
		@Implementation
		@Override
		protected OutputStream getOutputStream() {
			StandInBluetooth link = current;
			if (link != null) {
				link.opened = true;
			}
			return new Output();
		}

		// Takes queued swipes when nothing else is waiting; call with chunks locked.
		private void pull() {
			StandInBluetooth link = current;
			if (chunks.isEmpty() && link != null) {
				byte[] u = link.reader.nextUnsolicited();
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
				StandInBluetooth link = current;
				byte[] reply = link == null ? null : link.reader.answer(Arrays.copyOfRange(b, off, off + len));
				if (reply != null && reply.length > 0) {
					synchronized (chunks) {
						chunks.add(reply);
						chunks.notifyAll();
					}
				}
			}
		}
	}
}
