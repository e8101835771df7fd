package com.zallatia.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.stubs.StandInAudio;
import com.zallatia.stubs.StandInBle;
import com.zallatia.stubs.StandInBluetooth;
import com.zallatia.stubs.StandInReader;
import com.zallatia.stubs.StandInUsb;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The waits, connects and resets the job tests share. */
final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Runs the main looper (which the tests keep paused) until the condition holds or ms pass, then once more;
	 * returns the condition.
	 */
	static boolean idleUntil(BooleanSupplier c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return c.getAsBoolean();
	}

	/** idleUntil that fails the test when the time runs out. */
	static void waitFor(BooleanSupplier c, long ms) {
		assertTrue("timed out", idleUntil(c, ms));
	}

	/** Plugs something into the headset jack (state 1) or pulls it out (0), and delivers the broadcast. */
	static void plug(Context ctx, int state) {
		ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Selects the type on the SDK object (a NEO2 with its product ID), plugs the stand-in reader in over USB,
	 * registers, grants the permission and waits up to ms for deviceConnected; returns the plugged-in device.
	 */
	static UsbDevice connectUsb(IDT_Device dev, RecordingListener app, StandInReader reader, DEVICE_TYPE type, int pid,
			long ms) {
		assertTrue(type == DEVICE_TYPE.DEVICE_NEO2_USB ? dev.device_setDeviceType(type, pid) : dev.device_setDeviceType(type));
		return plugInUsb(dev, app, reader, pid, ms);
	}

	/** Plugs the stand-in reader in over USB for the type already selected, registers, grants the permission and waits as connectUsb does. */
	static UsbDevice plugInUsb(IDT_Device dev, RecordingListener app, StandInReader reader, int pid, long ms) {
		Context ctx = RuntimeEnvironment.getApplication();
		UsbDevice usb = StandInUsb.attach(ctx, reader, pid);
		dev.registerListen();
		StandInUsb.grantPermission(ctx, usb);
		waitFor(() -> app.connected > 0 && dev.device_isConnected(), ms);
		return usb;
	}

	/** Lets the SDK object go (null: none), stopping a task it left waiting so that it reports into no later test. */
	static void release(IDT_Device dev) {
		if (dev != null) {
			dev.stopWaitingTask();
			dev.unregisterListen();
			dev.release();
		}
	}

	/** Lets the SDK object go, detaches every stand-in link and resets the static state. */
	static void tearDown(IDT_Device dev) {
		release(dev);
		StandInUsb.detach();
		StandInAudio.detach();
		StandInBluetooth.detach();
		StandInBle.detach();
		resetStatics();
	}

	/** Puts back the defaults of the static flags and listeners a test leaves set (a cancel, a mode, a type). */
	static void resetStatics() {
		IDT_Device.cancelTransaction = false;
		IDT_Device.emvCancelTransaction = false;
		IDT_Device.emv_setAutoAuthenticateTransaction(true);
		IDT_Device.emv_setAutoCompleteTransaction(false);
		IDT_Device._isFastEMV = false;
		IDT_Device.allowReceiverCallback = false;
		IDT_Device.isCommandRunning = false;
		IDT_Device.readyForCardSwipe = true;
		IDT_Device.isBurstModeOn = false;
		IDT_Device.isAutoPollOn = false;
		IDT_Device.isNotificationOn = false;
		IDT_Device.audioUnplugged = false;
		IOManager.setEMVListener(null);
		Common.setEMVListener(null);
		Common.setDeviceType(DEVICE_TYPE.DEVICE_UNKNOWN);
		Common.commandTime = 5;
	}

	static byte[] hex(String s) {
		return Common.getBytesFromHexString(s);
	}

	static String hex(byte[] b) {
		return Common.getHexStringFromBytes(b);
	}
}
