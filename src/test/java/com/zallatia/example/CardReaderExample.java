package com.zallatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.stubs.StandInReader;
import com.zallatia.stubs.StandInUsb;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What an app does with the SDK: create IDT_Device with a listener, select a USB reader, connect,
 * read the firmware version and take a card swipe. Here the reader is the stand-in on a
 * Robolectric USB link. Run it with: mvn -B test -Dtest=CardReaderExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.class)
public class CardReaderExample {

	private IDT_Device device;

	/** The app's listener: the SDK calls it on the main thread. */
	private final OnReceiverListener listener = new OnReceiverListener() {
		public void deviceConnected() { System.out.println("Reader connected"); }
		public void deviceDisconnected() { System.out.println("Reader disconnected"); }
		public void swipeMSRData(IDTMSRData card) {
			System.out.println("Card swiped: " + new String(card.rawTrackData, StandardCharsets.US_ASCII));
			swiped = true;
		}
		public void timeout(int errorCode) { System.out.println("Timeout: " + errorCode); }
		public void emvTransactionData(IDTEMVData emvData) {}
		public void dataInOutMonitor(byte[] data, boolean isIncoming) {}
		public void lcdDisplay(byte mode, String[] lines, int timeout) {}
		public void lcdDisplay(byte mode, String[] lines, int timeout, byte[] languages, byte settingValue) {}
		public void ICCNotifyInfo(byte[] data, String message) {}
		public void msgAudioVolumeAjustFailed() {}
		public void msgToConnectDevice() {}
		public void msgRKICompleted(String macKSN) {}
		public void autoConfigCompleted(StructConfigParameters profile) {}
	};
	private volatile boolean swiped;

	@Test
	public void swipeACard() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// the stand-in reader, plugged into USB with the app's permission (a real app has a real reader here)
		StandInReader reader = new StandInReader(DEVICE_TYPE.DEVICE_UNIPAY_USB);
		StandInUsb.attach(context, reader, 0x3110);

		device = new IDT_Device(listener, context);
		device.device_setDeviceType(DEVICE_TYPE.DEVICE_UNIPAY_USB);
		device.registerListen();
		waitUntil(() -> device.device_isConnected());

		StringBuilder version = new StringBuilder();
		int rc = device.device_getFirmwareVersion(version);
		System.out.println("Firmware version: " + version + " (result " + rc + ")");

		rc = device.msr_startMSRSwipe();
		System.out.println("Swipe started (result " + rc + "), swiping a card");
		reader.swipe("%B4111111111111111^DOE/JANE^2812101?;4111111111111111=2812101?".getBytes(StandardCharsets.US_ASCII));
		waitUntil(() -> swiped);
	}

	@After
	public void tearDown() {
		device.unregisterListen();
		device.release();
		StandInUsb.detach();
	}

	/** Runs the main thread's queued callbacks until the condition holds, for at most 5 s. */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
