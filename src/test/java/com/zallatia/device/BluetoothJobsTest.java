package com.zallatia.device;

import static com.zallatia.device.TestSupport.hex;
import static com.zallatia.device.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.stubs.StandInBle;
import com.zallatia.stubs.StandInBluetooth;
import com.zallatia.stubs.StandInReader;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Bluetooth classic (BTPay, BTMag) and BLE (VP3300 BT, NEO2 BT) jobs: connecting on both links, a swipe on BLE, a silent NEO2, the BTMag's MSR settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetooth.Socket.class)
public class BluetoothJobsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final RecordingListener app = new RecordingListener.WithPin();
	private StandInReader reader;
	private IDT_Device dev;

	@After
	public void tearDown() {
		TestSupport.tearDown(dev);
	}

	/** A bonded classic reader of the given type and name, the SDK set to it, listening and linked. */
	private StandInBluetooth connectClassic(DEVICE_TYPE type, String name) {
		reader = new StandInReader(type);
		StandInBluetooth bt = StandInBluetooth.attach(ctx, reader, name);
		dev = new IDT_Device(app, ctx);
		assertTrue(dev.device_setDeviceType(type));
		dev.registerListen();
		assertFalse(dev.device_isConnected());
		bt.connect();
		assertTrue(idleUntil(() -> app.connected == 1, 3000));
		assertTrue(dev.device_isConnected());
		return bt;
	}

	/** A new VP3300 BT reader over BLE (type 2), the SDK set to it, listening and connected. */
	private StandInBle connectBle() {
		return connectBle(new StandInReader(DEVICE_TYPE.DEVICE_VP3300_BT), DEVICE_TYPE.DEVICE_VP3300_BT);
	}

	/** The given reader over BLE (type 2), the SDK set to its type, listening and connected. */
	private StandInBle connectBle(StandInReader bleReader, DEVICE_TYPE type) {
		reader = bleReader;
		dev = new IDT_Device(app, ctx);
		assertTrue(dev.device_setDeviceType(type));
		StandInBle ble = StandInBle.attach(reader, 2);
		dev.registerListen();
		assertTrue(idleUntil(() -> app.connected == 1 && dev.device_isConnected(), 10000));
		return ble;
	}

	/** The reply of the reader to a BTMag get of one function (02 52 F 03 LRC), read straight from it. */
	private String readerSetting(int function) {
		byte[] body = {0x52, (byte) function};
		byte lrc = (byte) (0x02 ^ 0x03 ^ body[0] ^ body[1]);
		return hex(reader.answer(new byte[] {0x02, body[0], body[1], 0x03, lrc}));
	}

	// ---- jobs

	@Test
	public void bluetoothClassicConnectCommandDisconnect() throws Exception {
		StandInBluetooth bt = connectClassic(DEVICE_TYPE.DEVICE_BTPAY, "BTPay 0001");
		assertTrue(dev.device_connect());

		StringBuilder version = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(version));
		assertTrue(version.toString(), version.toString().startsWith("SI-BTPAY"));
		assertTrue(hex(reader.commands.get(reader.commands.size() - 1)).contains("784601"));

		// mistake: another reader type cannot be chosen while this one is connected
		assertFalse(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_UNIPAY));
		assertEquals(DEVICE_TYPE.DEVICE_BTPAY, dev.device_getDeviceType());

		bt.disconnect();
		assertTrue(idleUntil(() -> app.disconnected == 1, 2000));
		assertFalse(dev.device_isConnected());
		assertFalse(dev.device_connect());
	}

	@Test
	public void bleConnectCommandReconnect() throws Exception {
		// a new reader, nothing loaded: the SDK reads its own terminal data on connecting (burst mode off)
		StandInBle ble = connectBle();
		assertFalse(IDT_Device.isBurstModeOn);

		// mistake: no builder for the version
		assertEquals(0x6B00, dev.device_getFirmwareVersion(null));
		StringBuilder version = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(version));
		assertTrue(version.toString(), version.toString().startsWith("SI-VP3300_BT"));
		// wake-up is an empty write, as over USB, and leaves the SDK free
		assertEquals(0, dev.device_wakeup());
		assertFalse(IDT_Device.isCommandRunning);

		ble.disconnect();
		assertTrue(idleUntil(() -> app.disconnected == 1, 3000));
		assertFalse(dev.device_isConnected());
		ble.reconnect();
		assertTrue(idleUntil(() -> app.connected == 2 && dev.device_isConnected(), 5000));
		version.setLength(0);
		assertEquals(0, dev.device_getFirmwareVersion(version));
		assertTrue(version.toString(), version.toString().startsWith("SI-VP3300_BT"));
	}

	@Test
	public void neo2GroupListFromAReaderThatStopsAnsweringEndsWithNoResponse() throws Exception {
		// 0: answers, 1: says nothing, 2: answers the list with "more follows" (status 63) once, then nothing
		int[] mode = {0};
		connectBle(new StandInReader(DEVICE_TYPE.DEVICE_NEO2_BT) {
			@Override
			public synchronized byte[] answer(byte[] received) {
				if (mode[0] == 2) {
					mode[0] = 1;
					return Common.grsiP2Command((byte) 0x03, (byte) 0x63, hex("FFE401019F1A020840"));
				}
				return mode[0] == 1 ? null : super.answer(received);
			}
		}, DEVICE_TYPE.DEVICE_NEO2_BT);
		mode[0] = 1;
		assertEquals(21, dev.ctls_getAllConfigurationGroups(new ResDataStruct()));
		assertFalse(IDT_Device.isCommandRunning);
		// asked on its own thread, so that a list that never ends fails the test instead of hanging it
		mode[0] = 2;
		int[] result = {-1};
		Thread list = new Thread(() -> result[0] = dev.ctls_getAllConfigurationGroups(new ResDataStruct()));
		list.setDaemon(true);
		list.start();
		list.join(20000);
		assertEquals(3, result[0]);
		assertFalse(IDT_Device.isCommandRunning);
	}

	@Test
	public void swipesInARowThenTheAppsTimeout() throws Exception {
		byte[] track = "%B4111111111111111^DOE/JOHN^2512101?".getBytes(StandardCharsets.US_ASCII);
		for (DEVICE_TYPE type : new DEVICE_TYPE[] {DEVICE_TYPE.DEVICE_BTPAY, DEVICE_TYPE.DEVICE_BTMAG}) {
			TestSupport.tearDown(dev);
			app.connected = 0;
			connectClassic(type, type == DEVICE_TYPE.DEVICE_BTPAY ? "BTPay 0001" : "BT MAG 0001");
			for (int n = 0; n < 2; n++) {
				final int swiped = app.swipes.size() + 1;
				assertEquals(0, dev.msr_startMSRSwipe());
				shadowOf(Looper.getMainLooper()).idle();
				reader.swipe(track);
				assertTrue(idleUntil(() -> app.swipes.size() == swiped && IDT_Device.readyForCardSwipe, 5000));
			}
		}
		assertArrayEquals(track, app.swipes.get(3).rawTrackData);

		// with no card, the app's 3 s end the swipe (the link's own default is 100 s); swipes are taken again
		assertEquals(0, dev.msr_startMSRSwipe(3));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(idleUntil(() -> app.timeouts.contains(24) && IDT_Device.readyForCardSwipe, 6000));
		// wake-up is an empty write, as over USB
		int sent = reader.commands.size();
		assertEquals(0, dev.device_wakeup());
		assertEquals(sent, reader.commands.size());
		assertFalse(IDT_Device.isCommandRunning);
	}

	@Test
	public void bleSwipeStartedBeforeTheCard() throws Exception {
		connectBle();
		assertEquals(0, dev.msr_startMSRSwipe());
		// the reader waits for the card
		assertFalse(idleUntil(() -> !app.swipes.isEmpty(), 500));
		byte[] track = "%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?".getBytes(StandardCharsets.US_ASCII);
		reader.swipe(track);
		assertTrue(idleUntil(() -> !app.swipes.isEmpty(), 5000));
		IDTMSRData card = app.swipes.get(0);
		assertFalse(card.isCTLS);
		assertTrue(hex(card.rawTrackData), hex(card.rawTrackData).endsWith(hex(track)));
		assertTrue(app.timeouts.isEmpty());
	}

	@Test
	public void btMagMsrSettingsAreReviewed() throws Exception {
		connectClassic(DEVICE_TYPE.DEVICE_BTMAG, "BT MAG 0001");
		// mistake: no structure to fill
		assertEquals(0x6B00, dev.msr_reviewAllSetting(null));
		// before any set the reader reports its own values
		MSRSettingStruct defaults = new MSRSettingStruct();
		assertEquals(0, dev.msr_reviewAllSetting(defaults));
		assertTrue(defaults.dispExpDateID != 0 && defaults.dispExpDateID != '1');

		assertEquals(0, dev.msr_setTrackSeparator(3, "7C"));
		assertEquals(0, dev.msr_setTerminator(3, "0A"));
		ResDataStruct rd = new ResDataStruct();
		assertEquals(0, dev.device_enableExpDate(rd, true));
		// the reader keeps each setting under its function
		assertTrue(readerSetting(0x17), readerSetting(0x17).startsWith("06027C03"));
		assertTrue(readerSetting(0x21), readerSetting(0x21).startsWith("06020A03"));

		MSRSettingStruct s = new MSRSettingStruct();
		assertEquals(0, dev.msr_reviewAllSetting(s));
		assertEquals((byte) '1', s.dispExpDateID);
		String review = hex(app.lastReply());
		assertTrue(review, review.contains("500131") && review.contains("17017C21010A"));

		// msr_changeToDefault (53 18 first) puts the reader's own values back
		assertEquals(0, dev.msr_changeToDefault());
		s = new MSRSettingStruct();
		assertEquals(0, dev.msr_reviewAllSetting(s));
		assertEquals(defaults.dispExpDateID, s.dispExpDateID);
		assertFalse(hex(app.lastReply()), hex(app.lastReply()).contains("17017C"));

		// the security level review fills the caller's array with the reader's reply
		byte[] level = new byte[4];
		assertEquals(0, dev.msr_reviewSecurityLevel(level));
		assertArrayEquals(Arrays.copyOf(app.lastReply(), 4), level);
	}
}
