// Stands in for the reader's USB HID link under Robolectric: a UsbDeviceConnection shadow whose bulk transfers
// reach a StandInReader, plus the UsbDevice that the SDK finds. Tests use @Config(shadows = StandInUsb.class).
package com.zallatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.zallatia.device.usb.UsbController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class StandInUsb extends ShadowUsbDeviceConnection {
	/** Vendor ID of every reader. */
	public static final int VID = 0x0ACD;
	/** Product ID of the VP8800, whose OUT reports carry 01/02/03/04 headers instead of counts. */
	public static final int PID_VP8800 = 0x4210;
	private static final String ACTION_USB_PERMISSION = "com.zallatia.usbhid.USB_PERMISSION";

	// One reader at a time; the SDK opens a new connection on every init().
	private static StandInReader reader;
	private static boolean vp8800;
	private static final ArrayDeque<byte[]> inReports = new ArrayDeque<>();
	private static final ByteArrayOutputStream outFrame = new ByteArrayOutputStream();
	// How many times a reader was plugged in; a connection opened before the last plug-in reaches nothing,
	// as one to a device since unplugged does.
	private static volatile int plugIns;
	private final int plugIn = plugIns;

	/**
	 * Plugs in a reader with the given product ID (permission already granted) and routes its
	 * transfers to the stand-in reader.
	 *
	 * @return the device, as UsbManager lists it
	 */
	public static UsbDevice attach(Context ctx, StandInReader r, int pid) {
		detach();
		synchronized (inReports) {
			reader = r;
			vp8800 = pid == PID_VP8800;
			plugIns++;
		}
		UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
		UsbInterface hid = new UsbInterface(0, 0, "HID", 3, 0, 0);
		hid.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1) });
		cfg.setInterfaces(new Parcelable[] { hid });
		UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", VID, pid, 0, 0, 0, "maker", "reader", "1.0",
				new UsbConfiguration[] { cfg }, "SN1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf(ctx.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dev, true);
		return dev;
	}

	/** Sends the granted-permission broadcast for the device and runs the main looper. Call from the test thread. */
	public static void grantPermission(Context ctx, UsbDevice dev) {
		ctx.sendBroadcast(new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, dev)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Unplugs the device: removes it from UsbManager, broadcasts DETACHED and runs the main looper. */
	public static void unplug(Context ctx, UsbDevice dev) {
		shadowOf(ctx.getSystemService(UsbManager.class)).removeUsbDevice(dev);
		ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Forgets the reader and any queued reports, and clears UsbController's static loop flag. */
	public static void detach() {
		synchronized (inReports) {
			reader = null;
			inReports.clear();
			outFrame.reset();
		}
		ReflectionHelpers.setStaticField(UsbController.class, "_inThreadLoop", false);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint ep, byte[] b, int len, int timeout) {
		return bulkTransfer(ep, b, 0, len, timeout);
	}

	/**
	 * IN: the next 64-byte report, or (when len is 128 or more) all reports of the next frame; -1 when
	 * nothing comes within the timeout. OUT: one report handed to the reader; an empty write returns 0.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint ep, byte[] b, int off, int len, int timeout) {
		if (plugIn != plugIns) {
			return -1;
		}
		if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
			return readIn(b, off, len, timeout);
		}
		if (b == null || len <= 0) {
			return 0;
		}
		writeOut(Arrays.copyOfRange(b, off, off + Math.min(len, b.length - off)));
		return len;
	}

	private static int readIn(byte[] b, int off, int len, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (inReports) {
			while (true) {
				if (inReports.isEmpty() && reader != null) {
					queueReply(reader.nextUnsolicited());
				}
				if (!inReports.isEmpty()) {
					break;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return -1;
				}
				try {
					inReports.wait(Math.min(left, 20));
				} catch (InterruptedException e) {
					return -1;
				}
			}
			int n = 0;
			do {
				byte[] rep = inReports.peek();
				if (n + rep.length > len) {
					break;
				}
				inReports.poll();
				System.arraycopy(rep, 0, b, off + n, rep.length);
				n += rep.length;
				if (rep[0] != (byte) 0xBF) {
					break; // last report of the frame
				}
			} while (len >= 128 && !inReports.isEmpty());
			return n;
		}
	}

	private static void writeOut(byte[] rep) {
		byte[] cmd = null;
		StandInReader r;
		synchronized (inReports) {
			r = reader;
			int h = rep[0] & 0xFF;
			if (vp8800) {
				if (h == 1 || h == 2) {
					outFrame.reset();
				}
				outFrame.write(rep, 1, Math.min(63, rep.length - 1));
				if (h == 1 || h == 4) {
					cmd = outFrame.toByteArray();
					int end = frameEnd(cmd, cmd.length);
					cmd = Arrays.copyOf(cmd, end > 0 ? Math.min(end, cmd.length) : cmd.length);
				}
			} else if (h == 0xBF) {
				outFrame.write(rep, 1, Math.min(63, rep.length - 1));
			} else {
				outFrame.write(rep, 1, Math.min(h, rep.length - 1));
				cmd = outFrame.toByteArray();
			}
			if (cmd != null) {
				outFrame.reset();
			}
		}
		if (cmd != null && r != null) {
			byte[] reply = r.answer(cmd);
			synchronized (inReports) {
				queueReply(reply);
			}
		}
	}

	// Splits a reply into 64-byte reports: [BF][63 bytes] while more follow, then [n][n bytes][zero pad].
	private static void queueReply(byte[] frame) {
		if (frame == null || frame.length == 0) {
			return;
		}
		for (int i = 0; i < frame.length; i += 63) {
			int n = Math.min(63, frame.length - i);
			byte[] rep = new byte[64];
			rep[0] = frame.length - i > 63 ? (byte) 0xBF : (byte) n;
			System.arraycopy(frame, i, rep, 1, n);
			inReports.add(rep);
		}
		inReports.notifyAll();
	}

	/**
	 * Where the first frame in b[0..n) ends (possibly beyond n): an IDG frame ("ViVO…") is 16 + its
	 * big-endian length at [12..13], an NGA frame (02 LL LH …) is 6 + its little-endian length; -1 when
	 * no frame header is found.
	 */
	static int frameEnd(byte[] b, int n) {
		for (int s = 0; s < n; s++) {
			int end = -1;
			if (s + 14 <= n && b[s] == 0x56 && b[s + 1] == 0x69 && b[s + 2] == 0x56 && b[s + 3] == 0x4F) {
				end = s + 16 + (((b[s + 12] & 0xFF) << 8) | (b[s + 13] & 0xFF));
			} else if (s + 3 <= n && b[s] == 0x02) {
				end = s + 6 + ((b[s + 1] & 0xFF) | ((b[s + 2] & 0xFF) << 8));
			}
			if (end >= 0) {
				return end;
			}
		}
		return -1;
	}
}
