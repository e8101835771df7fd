package com.zallatia.device;

import static com.zallatia.device.TestSupport.idleUntil;
import static com.zallatia.device.TestSupport.plug;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ReaderInfo.SupportStatus;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.stubs.StandInAudio;
import com.zallatia.stubs.StandInReader;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio-jack jobs (connecting, setup and auto-config, swipes) and the task rules they rest on, against StandInAudio in real time. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

	private static final byte[] TRACKS = "%B4111111111111111^TEST/CARD^2512101?;4111111111111111=2512101?"
			.getBytes(StandardCharsets.US_ASCII);

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final RecordingListener app = new RecordingListener();
	private StandInReader reader;
	private IDT_Device dev;

	@After
	public void tearDown() {
		TestSupport.tearDown(dev);
	}

	/** A reader of the given type on the jack at 48000 Hz / 9600 baud, the SDK set to it and listening. */
	private void setUp(DEVICE_TYPE type, int baud) {
		reader = new StandInReader(type);
		StandInAudio.attach(reader, 48000, baud);
		dev = new IDT_Device(app, ctx);
		assertTrue(dev.device_setDeviceType(type));
		dev.registerListen();
	}

	/** setUp, the default profile (48000/48000 Hz, 9600 baud), plug in and wait for deviceConnected. */
	private void connect(DEVICE_TYPE type) {
		setUp(type, 9600);
		// the reader is not plugged in yet, so this only sets the profile
		assertFalse(dev.device_connectWithProfile(new StructConfigParameters()));
		plug(ctx, 1);
		assertTrue(idleUntil(() -> app.connected == 1, 8000));
	}

	private boolean sent(String hexPayload) {
		synchronized (reader.commands) {
			for (byte[] c : reader.commands) {
				if (Common.getHexStringFromBytes(c).contains(hexPayload)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The shipped reader_config.xml, copied to a file as an app would keep it. */
	private File shippedXml() throws Exception {
		File f = new File(ctx.getFilesDir(), "reader_config_copy.xml");
		try (InputStream in = getClass().getResourceAsStream("/com/zallatia/device/audiojack/config/reader_config.xml")) {
			assertNotNull(in);
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	// ---- jobs

	@Test
	public void audioPlugConnectCommandDisconnect() throws Exception {
		setUp(DEVICE_TYPE.DEVICE_UNIPAY, 9600);
		// mistake: plugged in before any profile is set; the plug's connect stops at NO_CONFIG
		plug(ctx, 1);
		assertFalse(dev.device_connect());
		assertEquals(0, app.toConnect);
		assertFalse(dev.device_isConnected());

		assertTrue(dev.device_connectWithProfile(new StructConfigParameters()));
		assertEquals(1, app.toConnect);
		assertTrue(idleUntil(() -> app.connected == 1, 8000));
		assertTrue(dev.device_isConnected());
		// the connect task proved the reader with its identity probe
		assertTrue(sent("7831"));

		StringBuilder version = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(version));
		assertTrue(version.toString(), version.toString().startsWith("SI-UNIPAY"));
		assertTrue(sent("784601"));

		dev.device_disconnect();
		assertEquals(1, app.disconnected);
		assertFalse(dev.device_isConnected());
		assertTrue(dev.device_connect());
		assertTrue(idleUntil(() -> app.connected == 2, 8000));

		plug(ctx, 0);
		assertEquals(2, app.disconnected);
		assertFalse(dev.device_isConnected());
	}

	@Test
	public void audioSetupAutoConfigFindsTheTemplateThatWorks() throws Exception {
		// the reader answers at 4800 baud: the shipped file's second template, not the default entry
		setUp(DEVICE_TYPE.DEVICE_UNIPAY, 4800);
		assertEquals(Build.MANUFACTURER, dev.phone_getInfoManufacture());
		assertEquals(Build.MODEL, dev.phone_getInfoModel());
		assertEquals(SupportStatus.UNSUPPORTED, dev.getSupportStatus(DEVICE_TYPE.DEVICE_UNIPAY));
		assertNull(dev.config_getXMLVersionInfo());
		// plugged in with no profile: attached, not connected
		plug(ctx, 1);

		File xml = shippedXml();
		dev.config_setXMLFileNameWithPath(xml.getPath());
		assertTrue(dev.config_loadingConfigurationXMLFile(false));
		assertEquals("1.0", dev.config_getXMLVersionInfo());
		assertEquals(SupportStatus.SUPPORTED, dev.getSupportStatus(DEVICE_TYPE.DEVICE_UNIPAY));
		assertEquals(SupportStatus.UNSUPPORTED, dev.getSupportStatus(DEVICE_TYPE.DEVICE_BTPAY));

		// mistake: a file that does not exist gives no templates, so auto-config fails at once
		assertEquals(0, dev.autoConfig_start(new File(ctx.getFilesDir(), "missing.xml").getPath()));
		assertTrue(idleUntil(() -> app.timeouts.size() == 1, 3000));
		assertEquals(21, (int) app.timeouts.get(0));
		assertTrue(app.profiles.isEmpty());

		assertEquals(0, dev.autoConfig_start(xml.getPath()));
		assertTrue(idleUntil(() -> app.profiles.size() == 1, 15000));
		StructConfigParameters found = app.profiles.get(0);
		assertEquals("48K 48K 4800", found.getModelNumber());
		assertEquals(4800, found.getBaudRate());
		assertEquals(48000, found.getFrequenceInput());
		assertEquals(1, app.timeouts.size());
		assertEquals(0, app.connected);

		// a second run stopped at once reports nothing, and the profile found connects
		assertEquals(0, dev.autoConfig_start(xml.getPath()));
		dev.autoConfig_stop();
		assertTrue(dev.device_connectWithProfile(found));
		assertTrue(idleUntil(() -> app.connected == 1, 8000));
		assertEquals(1, app.profiles.size());
		assertEquals(1, app.timeouts.size());
		StringBuilder version = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(version));
		assertTrue(version.toString(), version.toString().startsWith("SI-UNIPAY"));
	}

	@Test
	public void audioSwipe() throws Exception {
		connect(DEVICE_TYPE.DEVICE_UNIPAY);
		// mistake: below the 5 s minimum
		assertFalse(dev.setWaitingMSRResponseTimeout(4));

		assertEquals(0, dev.msr_startMSRSwipe());
		// the UniPay is told to arm its MSR first
		assertTrue(sent("734651"));
		assertTrue(idleUntil(() -> dev.msr_isSwipeCardRunning(), 3000));
		Thread.sleep(100);
		reader.swipe(TRACKS);
		assertTrue(idleUntil(() -> app.swipes.size() == 1, 5000));
		assertArrayEquals(TRACKS, app.swipes.get(0).rawTrackData);
		assertTrue(app.timeouts.isEmpty());
		assertFalse(dev.msr_isSwipeCardRunning());

		// swiping is armed again: the next command is accepted
		StringBuilder version = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(version));
	}

	// ---- rules

	@Test
	public void taskPreconditionsNoReaderThenBusyWhileATaskRuns() throws Exception {
		setUp(DEVICE_TYPE.DEVICE_UNIPAY, 9600);
		// no reader on the jack
		assertEquals(18, dev.autoConfig_start(null));
		assertFalse(dev.device_connectWithProfile(new StructConfigParameters()));
		assertEquals(0, app.toConnect);

		// the plug starts the connect task; until it ends the SDK is busy
		plug(ctx, 1);
		assertEquals(1, app.toConnect);
		assertEquals(19, dev.autoConfig_start(null));
		assertEquals(TaskManager.TaskStartRet.SDK_BUSY, dev.sendAudioCommand_helper("7831", 1, new ResDataStruct()));
		assertFalse(dev.device_connect());
		assertEquals(1, app.toConnect);
		assertTrue(idleUntil(() -> app.connected == 1, 8000));

		// a running swipe makes the gated commands answer busy (0x7400) and the task start SDK_BUSY
		assertEquals(0, dev.msr_startMSRSwipe());
		assertTrue(idleUntil(() -> dev.msr_isSwipeCardRunning(), 3000));
		assertEquals(0x7400, dev.msr_startMSRSwipe());
		assertEquals(0x7400, dev.device_getFirmwareVersion(new StringBuilder()));
		assertEquals(0x7400, dev.autoConfig_start(null));
		assertEquals(TaskManager.TaskStartRet.SDK_BUSY, dev.sendAudioCommand_helper("7831", 1, new ResDataStruct()));

		// a cancelled swipe reports nothing and frees the SDK
		assertEquals(0, dev.msr_cancelMSRSwipe());
		assertTrue(sent("734619"));
		assertFalse(idleUntil(() -> !app.timeouts.isEmpty() || !app.swipes.isEmpty(), 300));
		assertEquals(0, dev.device_getFirmwareVersion(new StringBuilder()));
	}

	@Test
	public void unplugDuringASwipeEndsItSilentlyAndAReplugReconnects() throws Exception {
		connect(DEVICE_TYPE.DEVICE_UNIPAY);
		assertEquals(0, dev.msr_startMSRSwipe());
		assertTrue(idleUntil(() -> dev.msr_isSwipeCardRunning(), 3000));

		plug(ctx, 0);
		assertEquals(1, app.disconnected);
		assertFalse(dev.msr_isSwipeCardRunning());
		assertFalse(app.timeouts.toString(), idleUntil(() -> !app.timeouts.isEmpty(), 300));

		// the profile is kept: plugging in again connects, and a swipe can start
		plug(ctx, 1);
		assertTrue(idleUntil(() -> app.connected == 2, 8000));
		assertEquals(0, dev.msr_startMSRSwipe());
		assertTrue(idleUntil(() -> dev.msr_isSwipeCardRunning(), 3000));
	}

	@Test
	public void vp3300AjInBurstAndAutoPollModeHandsUnsolicitedCardDataOn() throws Exception {
		reader = new StandInReader(DEVICE_TYPE.DEVICE_VP3300_AJ);
		// the reader's terminal data: burst mode (FFF7 01) and auto poll (DF891B 00)
		reader.answer(Common.grsiP2Command((byte) 0x04, (byte) 0x00, Common.getBytesFromHexString("FFF70101DF891B0100")));
		StandInAudio.attach(reader, 48000, 9600);
		dev = new IDT_Device(app, ctx);
		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_AJ));
		dev.registerListen();
		assertFalse(dev.device_connectWithProfile(new StructConfigParameters()));
		plug(ctx, 1);
		assertTrue(idleUntil(() -> app.connected == 1, 8000));
		// the connection read the terminal data and set both modes
		assertTrue(IDT_Device.isBurstModeOn);
		assertTrue(IDT_Device.isAutoPollOn);

		// with auto poll on, a swipe is not started by the SDK; the reader sends the card on its own
		assertEquals(27137, dev.msr_startMSRSwipe());
		reader.swipe(TRACKS);
		assertTrue(idleUntil(() -> app.swipes.size() == 1, 5000));
		IDTMSRData card = app.swipes.get(0);
		assertTrue(card.isCTLS);
		assertTrue(Common.getHexStringFromBytes(card.cardData).contains(Common.getHexStringFromBytes(TRACKS)));

		plug(ctx, 0);
		assertEquals(1, app.disconnected);
	}

	@Test
	public void uniMagSwipeEndsInTimeout24OrTimeout10ForDataItCannotRead() throws Exception {
		connect(DEVICE_TYPE.DEVICE_UNIMAG);
		assertTrue(dev.setWaitingMSRResponseTimeout(5));

		// no swipe within 5 s
		long t0 = System.currentTimeMillis();
		assertEquals(0, dev.msr_startMSRSwipe());
		assertTrue(idleUntil(() -> !app.timeouts.isEmpty(), 9000));
		assertEquals(24, (int) app.timeouts.get(0));
		assertTrue(System.currentTimeMillis() - t0 >= 5000);

		// a frame too short for card data
		assertEquals(0, dev.msr_startMSRSwipe());
		assertTrue(idleUntil(() -> dev.msr_isSwipeCardRunning(), 3000));
		Thread.sleep(100);
		reader.swipe(new byte[] {0x25, 0x42, 0x3F});
		assertTrue(idleUntil(() -> app.timeouts.size() == 2, 4000));
		assertEquals(10, (int) app.timeouts.get(1));
		assertTrue(app.swipes.isEmpty());

		// and a good swipe still works afterwards
		assertEquals(0, dev.msr_startMSRSwipe());
		assertTrue(idleUntil(() -> dev.msr_isSwipeCardRunning(), 3000));
		Thread.sleep(100);
		reader.swipe(TRACKS);
		assertTrue(idleUntil(() -> app.swipes.size() == 1, 4000));
		assertArrayEquals(TRACKS, app.swipes.get(0).rawTrackData);
	}
}
