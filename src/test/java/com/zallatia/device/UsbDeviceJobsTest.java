package com.zallatia.device;

import static com.zallatia.device.TestSupport.connectUsb;
import static com.zallatia.device.TestSupport.hex;
import static com.zallatia.device.TestSupport.idleUntil;
import static com.zallatia.device.TestSupport.plugInUsb;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.stubs.StandInReader;
import com.zallatia.stubs.StandInUsb;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device jobs over USB: connect, identity, power, clock, indicators, keys, raw commands, modes, merchant records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.class)
public class UsbDeviceJobsTest {

	private static final int PID_VP3300_USB = 0x3530;
	private static final int PID_AUGUSTA = 0x3820;
	private static final int PID_MINISMART_II = 0x3410;
	private static final int PID_KIOSK_III = 0x3710;
	private static final int PID_NEO2 = 0x4480;

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final RecordingListener app = new RecordingListener.WithPin();
	private IDT_Device dev;
	private StandInReader reader;
	private UsbDevice usb;

	@After
	public void tearDown() {
		TestSupport.tearDown(dev);
	}

	/**
	 * Selects the type, plugs in a stand-in reader with the product ID and waits for deviceConnected;
	 * a reader connected before is let go first.
	 */
	private void connect(DEVICE_TYPE type, int pid) {
		TestSupport.release(dev);
		StandInUsb.detach();
		app.connected = 0;
		reader = new StandInReader(type);
		dev = new IDT_Device(app, ctx);
		usb = connectUsb(dev, app, reader, type, pid, 5000);
	}

	/** The data of an IDG reply frame (after the 14-byte header, before the CRC). */
	private static byte[] idgData(byte[] frame) {
		int len = (frame[12] & 0xFF) << 8 | (frame[13] & 0xFF);
		return Arrays.copyOfRange(frame, 14, 14 + len);
	}

	/** The data of an NGA reply frame 02 LL LH 06 data LRC SUM 03 (after the ACK byte). */
	private static byte[] ngaData(byte[] frame) {
		return Arrays.copyOfRange(frame, 4, frame.length - 3);
	}

	/** Asserts that the last command the reader received ends with the given frame. */
	private void assertLastCommand(byte[] frame) {
		byte[] last = reader.commands.get(reader.commands.size() - 1);
		assertTrue(last.length >= frame.length);
		assertArrayEquals(frame, Arrays.copyOfRange(last, last.length - frame.length, last.length));
	}

	private static byte[] idg(int cmd, int sub, byte[] data) {
		return Common.grsiP2Command((byte) cmd, (byte) sub, data);
	}

	private static String ascii(byte[] b) {
		return new String(b, StandardCharsets.US_ASCII);
	}

	// ---- Select reader type and connect / disconnect

	@Test
	public void selectUsbTypeConnectAndUnplug() {
		dev = new IDT_Device(app, ctx);
		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_USB));
		assertEquals(DEVICE_TYPE.DEVICE_VP3300_USB, dev.device_getDeviceType());
		// the mistake: a command before the reader is connected
		assertEquals(1, dev.device_getFirmwareVersion(new StringBuilder()));
		assertFalse(dev.device_isConnected());

		reader = new StandInReader(DEVICE_TYPE.DEVICE_VP3300_USB);
		usb = StandInUsb.attach(ctx, reader, PID_VP3300_USB);
		dev.registerListen();
		// the permission broadcast connects the reader (the stand-in's device is already permitted,
		// so registering found it too)
		int before = app.connected;
		StandInUsb.grantPermission(ctx, usb);
		idleUntil(() -> app.connected > before, 5000);
		assertEquals(before + 1, app.connected);
		assertTrue(dev.device_isConnected());
		assertTrue(dev.device_connect());
		// switching the type is refused while connected; selecting the same type is fine
		assertFalse(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_AUGUSTA));
		assertEquals(DEVICE_TYPE.DEVICE_VP3300_USB, dev.device_getDeviceType());
		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_USB));

		StandInUsb.unplug(ctx, usb);
		idleUntil(() -> app.disconnected > 0, 5000);
		assertEquals(1, app.disconnected);
		assertFalse(dev.device_isConnected());
		assertEquals(1, dev.device_getFirmwareVersion(new StringBuilder()));
		// once disconnected, another type may be selected
		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_AUGUSTA));
		assertEquals(DEVICE_TYPE.DEVICE_AUGUSTA, dev.device_getDeviceType());
		// plugged back in, the reader is found by the SDK's reconnect watcher, which then ends
		StandInUsb.attach(ctx, reader, PID_VP3300_USB);
	}

	/** The four-argument selection keeps the Thales choice, so the Thales Augusta's own product ID is found. */
	@Test
	public void thalesAugustaIsSelectedAndFound() {
		dev = new IDT_Device(app, ctx);
		reader = new StandInReader(DEVICE_TYPE.DEVICE_AUGUSTA);
		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_AUGUSTA, false, false, true));
		usb = plugInUsb(dev, app, reader, 0x4410, 5000);
		assertTrue(dev.device_isConnected());
	}

	// ---- Reader identity, status and self-test

	@Test
	public void identityAndStatus() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		StringBuilder fw = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(fw));
		assertLastCommand(idg(0x29, 0x00, new byte[0]));
		assertTrue(fw.length() > 0);
		assertEquals(ascii(idgData(app.lastReply())), fw.toString());
		// test-kit firmware tells the same version behind two bytes and its length
		reader.ttk = true;
		assertEquals(fw.toString(), ascii(dev.getFirmwareVersionForTTK()));
		reader.ttk = false;
		StringBuilder serial = new StringBuilder();
		assertEquals(0, dev.config_getSerialNumber(serial));
		assertEquals(ascii(idgData(app.lastReply())), serial.toString());
		assertEquals(0, dev.device_pingDevice());
		assertLastCommand(idg(0x18, 0x01, new byte[0]));
		// the mistake: the model number is a legacy-reader command
		assertEquals(20, dev.config_getModelNumber(new StringBuilder()));
		assertFalse(dev.device_getResponseCodeString(20).isEmpty());

		connect(DEVICE_TYPE.DEVICE_AUGUSTA, PID_AUGUSTA);
		StringBuilder model = new StringBuilder();
		assertEquals(0, dev.config_getModelNumber(model));
		assertLastCommand(Common.makeCommand("784620"));
		assertTrue(model.length() > 0);
		assertEquals(ascii(ngaData(app.lastReply())), model.toString());
		StringBuilder augustaFw = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(augustaFw));
		assertEquals(ascii(ngaData(app.lastReply())), augustaFw.toString());

		// the UniPay's battery voltage, as the reader measures it
		connect(DEVICE_TYPE.DEVICE_UNIPAY_USB, 0x3110);
		StringBuilder volts = new StringBuilder();
		assertEquals(0, dev.device_getBatteryVoltage(volts));
		assertTrue(volts.toString(), volts.toString().matches("\\d\\.\\d\\d"));
	}

	// ---- Power, sleep/wake and reboot

	@Test
	public void powerWakeRebootPmcAndShutOff() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		int before = reader.commands.size();
		// wake-up is an empty write, no command
		assertEquals(0, dev.device_wakeup());
		assertEquals(before, reader.commands.size());
		ResDataStruct set = new ResDataStruct();
		assertEquals(0, dev.device_setPMCStatus(hex("0132"), set));
		assertEquals(0, set.statusCode);
		ResDataStruct get = new ResDataStruct();
		assertEquals(0, dev.device_getPMCStatus(get));
		assertArrayEquals(hex("0132"), idgData(get.resData));
		// the mistake: a reboot this reader type does not take
		assertEquals(20, dev.device_rebootDevice());
		ResDataStruct off = new ResDataStruct();
		assertEquals(0, dev.device_shutOffPower(off));
		assertLastCommand(idg(0xF0, 0x0F, new byte[0]));

		connect(DEVICE_TYPE.DEVICE_AUGUSTA, PID_AUGUSTA);
		assertEquals(0, dev.device_rebootDevice());
		assertLastCommand(Common.makeCommand("784649"));
	}

	// ---- Reader clock

	@Test
	public void readerClock() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		byte[] when = hex("240517103045");
		assertEquals(0, dev.device_setRTCDateTime(when));
		byte[] read = new byte[6];
		assertEquals(0, dev.device_getRTCDateTime(read));
		assertArrayEquals(when, read);
		// the mistake: five bytes
		assertEquals(0x6B00, dev.device_setRTCDateTime(Arrays.copyOf(when, 5)));

		connect(DEVICE_TYPE.DEVICE_AUGUSTA, PID_AUGUSTA);
		byte[] gps = new byte[30];
		for (int i = 0; i < gps.length; i++) {
			gps[i] = (byte) (0xA0 + i);
		}
		assertEquals(0, dev.device_setDateTime(gps));
		StringBuilder dateTime = new StringBuilder();
		assertEquals(0, dev.config_getDateTime(dateTime));
		// the stored value: 06, yyMMddHHmmss of the phone's clock, the GPS data
		String stored = dateTime.toString();
		assertTrue(stored, stored.startsWith("06"));
		assertTrue(stored, stored.endsWith(Common.getHexStringFromBytes(gps).toLowerCase()));
		assertEquals(2 + 12 + 60, stored.length());
	}

	// ---- Beeper, LEDs, indicators and idle display

	@Test
	public void beeperAndLedControllers() {
		connect(DEVICE_TYPE.DEVICE_AUGUSTA, PID_AUGUSTA);
		ResDataStruct beeper = new ResDataStruct();
		assertEquals(0, dev.config_setBeeperController(false));
		assertEquals(0, dev.config_getBeeperControl(beeper));
		assertArrayEquals(hex("5201120401000000"), beeper.resData);
		assertEquals(0, dev.config_setBeeperController(true));
		assertEquals(0, dev.config_getBeeperControl(beeper));
		assertArrayEquals(hex("5201120400000000"), beeper.resData);
		ResDataStruct led = new ResDataStruct();
		assertEquals(0, dev.config_setLEDController(true, false));
		assertEquals(0, dev.config_getLEDController(led));
		assertArrayEquals(hex("520111080001000000000000"), led.resData);
		assertEquals(0, led.statusCode);

		connect(DEVICE_TYPE.DEVICE_KIOSK_III, PID_KIOSK_III);
		assertEquals(0, dev.device_controlUserInterface(hex("01000201")));
		assertLastCommand(idg(0x01, 0x02, hex("01000201")));
		// the mistake: three control bytes
		assertEquals(0x6B00, dev.device_controlUserInterface(hex("010002")));
	}

	// ---- Encryption, DUKPT keys and key status

	@Test
	public void ksnKeyStatusAndEncryptionControl() {
		connect(DEVICE_TYPE.DEVICE_MINISMART_II, PID_MINISMART_II);
		ResDataStruct ksn = new ResDataStruct();
		assertEquals(0, dev.device_getKSN(ksn));
		assertEquals(10, ksn.resData.length);
		assertArrayEquals(ngaData(app.lastReply()), ksn.resData);

		connect(DEVICE_TYPE.DEVICE_AUGUSTA, PID_AUGUSTA);
		// the mistake: Augusta has no plain KSN command
		assertEquals(20, dev.device_getKSN(ksn));
		assertEquals(20, ksn.statusCode);
		ResDataStruct keys = new ResDataStruct();
		assertEquals(0, dev.device_getKeyStatus(keys));
		assertLastCommand(Common.makeCommand("784630"));
		assertTrue(keys.resData.length > 0);
		assertArrayEquals(ngaData(app.lastReply()), keys.resData);
		// the KSN of a key slot: 10 bytes from offset 9 of the reply
		ResDataStruct slotKsn = new ResDataStruct();
		assertEquals(0, dev.icc_getAPDU_KSN((byte) 1, hex("0001"), slotKsn));
		assertArrayEquals(Arrays.copyOfRange(app.lastReply(), 9, 19), slotKsn.resData);
		assertFalse(Arrays.equals(new byte[10], slotKsn.resData));
		ResDataStruct enc = new ResDataStruct();
		assertEquals(0, dev.config_setEncryptionControl(true, true));
		assertEquals(0, dev.config_getEncryptionControl(enc));
		assertEquals(3, enc.encryptionOption);
		assertEquals(0, dev.config_setEncryptionControl((byte) 0x02));
		assertEquals(0, dev.config_getEncryptionControl(enc));
		assertEquals(2, enc.encryptionOption);

		// an Augusta S TTK (its own product ID) is asked with 78 46 25
		TestSupport.release(dev);
		StandInUsb.detach();
		dev = new IDT_Device(app, ctx);
		reader = new StandInReader(DEVICE_TYPE.DEVICE_AUGUSTA);
		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_AUGUSTA, true, false));
		usb = plugInUsb(dev, app, reader, 0x3830, 5000);
		keys = new ResDataStruct();
		assertEquals(0, dev.device_getKeyStatus(keys));
		assertLastCommand(Common.makeCommand("784625"));
		assertArrayEquals(ngaData(app.lastReply()), keys.resData);
		assertTrue(keys.resData.length > 0);
	}

	// ---- Raw / pass-through commands and command control

	@Test
	public void rawCommandsAndCommandControl() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		// IDG readers take command and sub-command from the data, the payload from binary
		ResDataStruct resp = new ResDataStruct();
		assertEquals(0, dev.device_sendDataCommand("0411", false, "03" + "01" + "4142", resp));
		assertArrayEquals(new byte[0], resp.resData);
		assertEquals(0, dev.device_sendDataCommand("0311", false, "03", resp, 3));
		assertArrayEquals(hex("03014142"), resp.resData);
		// the mistake: no data
		assertEquals(0x6B00, dev.device_sendDataCommand(null, false, "", resp));
		// no audio command runs: cancelling leaves the next command alone
		dev.cancelCurrentCommand();
		assertEquals(0, dev.device_pingDevice());
		// the waiting timeouts keep to their ranges
		assertFalse(dev.setWaitingMSRResponseTimeout(4));
		assertTrue(dev.setWaitingMSRResponseTimeout(3600));
		assertFalse(dev.setWaitingPINResponseTimeout(61));
		assertTrue(dev.setWaitingPINResponseTimeout(30));
		assertFalse(dev.setWaitingExchangeAPDUResponseTimeout(4));
		assertTrue(dev.setWaitingExchangeAPDUResponseTimeout(10));

		connect(DEVICE_TYPE.DEVICE_AUGUSTA, PID_AUGUSTA);
		// legacy readers: the command is sent as written, spaces dropped, framed by the SDK
		ResDataStruct direct = new ResDataStruct();
		assertEquals(0, dev.device_sendCommandDirectIO("72 46 87 03 31 32 33 34", direct));
		assertLastCommand(Common.makeCommand("7246870331323334"));
		assertEquals(0, dev.device_sendCommandDirectIO("72468701", direct));
		assertArrayEquals(hex("31323334"), ngaData(direct.resData));
		// sendDataCommand without lrc wants a whole 02 … 03 frame
		assertEquals(27136, dev.device_sendDataCommand("72468701", false, "", resp));
		assertEquals(0, dev.device_sendDataCommand(Common.getHexStringFromBytes(Common.makeCommand("72468701")), false, "", resp));
		assertArrayEquals(hex("31323334"), resp.resData);
	}

	// ---- Reader operating modes and radio settings

	@Test
	public void burstPollAndSource() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		assertFalse(IDT_Device.isBurstModeOn);
		assertEquals(0, dev.device_setBurstMode((byte) 1));
		assertTrue(IDT_Device.isBurstModeOn);
		// the reader keeps it in its terminal data, where the next connection finds it
		IDT_Device.isBurstModeOn = false;
		StandInUsb.unplug(ctx, usb);
		usb = StandInUsb.attach(ctx, reader, PID_VP3300_USB);
		app.connected = 0;
		StandInUsb.grantPermission(ctx, usb);
		idleUntil(() -> app.connected > 0, 5000);
		assertTrue(IDT_Device.isBurstModeOn);
		assertEquals(0, dev.device_setBurstMode((byte) 0));
		assertFalse(IDT_Device.isBurstModeOn);
		assertEquals(0, dev.device_setPollMode((byte) 0));
		assertLastCommand(idg(0x01, 0x01, new byte[] {0}));
		assertTrue(IDT_Device.isAutoPollOn);
		assertEquals(0, dev.device_setPollMode((byte) 1));
		assertFalse(IDT_Device.isAutoPollOn);
		// the mistake: the source is a NEO2 setting
		assertEquals(20, dev.device_setSource(hex("0102")));

		connect(DEVICE_TYPE.DEVICE_NEO2_USB, PID_NEO2);
		assertEquals(0, dev.device_setSource(hex("0102")));
		byte[] source = new byte[2];
		assertEquals(0, dev.device_getSource(source));
		assertArrayEquals(hex("0102"), source);
	}

	// ---- Merchant records (NFC)

	@Test
	public void merchantRecords() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		String url = "https://pay.example/m1";
		assertEquals(0, dev.device_setMerchantRecord(1, true, "MERCHANT-ONE", url));
		assertEquals(0, dev.device_setMerchantRecord(2, false, "MERCHANT-TWO", null));
		ResDataStruct one = new ResDataStruct();
		assertEquals(0, dev.device_getMerchantRecord(1, one));
		assertEquals(99, one.resData.length);
		assertEquals(1, one.resData[0]);
		assertEquals(1, one.resData[1]);
		assertArrayEquals(Common.getHash("MERCHANT-ONE"), Arrays.copyOfRange(one.resData, 2, 34));
		assertEquals(url.length(), one.resData[34]);
		assertEquals(url, ascii(Arrays.copyOfRange(one.resData, 35, 35 + url.length())));
		ResDataStruct two = new ResDataStruct();
		assertEquals(0, dev.device_getMerchantRecord(2, two));
		assertEquals(2, two.resData[0]);
		assertEquals(0, two.resData[1]);
		assertArrayEquals(Common.getHash("MERCHANT-TWO"), Arrays.copyOfRange(two.resData, 2, 34));
		assertArrayEquals(new byte[65], Arrays.copyOfRange(two.resData, 34, 99));
		// the mistake: record 7 (records run from 1 to 6)
		assertEquals(0x6B00, dev.device_setMerchantRecord(7, true, "MERCHANT-ONE", url));
	}

	// ---- rules the jobs rest on

	@Test
	public void notConnectedGivesOneAndWrongTypeTwentyInTheOrderEachMethodChecks() {
		reader = new StandInReader(DEVICE_TYPE.DEVICE_AUGUSTA);
		dev = new IDT_Device(app, ctx);
		// plugged in but never registered: the SDK is not connected
		usb = StandInUsb.attach(ctx, reader, 0x3830);
		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_USB));
		ResDataStruct resp = new ResDataStruct();
		assertEquals(1, dev.device_getFirmwareVersion(new StringBuilder()));
		assertEquals(1, dev.config_getSerialNumber(new StringBuilder()));
		assertEquals(1, dev.device_pingDevice());
		assertEquals(1, dev.device_setRTCDateTime(new byte[6]));
		assertEquals(1, dev.device_getPMCStatus(resp));
		assertEquals(1, resp.statusCode);
		assertEquals(1, dev.device_sendDataCommand("2900", false, "", resp));
		assertEquals(1, dev.device_setMerchantRecord(1, true, "M", null));
		assertEquals(1, dev.device_wakeup());
		// these check the type first
		assertEquals(20, dev.config_getDateTime(new StringBuilder()));
		assertEquals(20, dev.config_getBeeperControl(resp));

		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_AUGUSTA));
		assertEquals(20, dev.device_pingDevice());
		assertEquals(20, dev.device_setMerchantRecord(1, true, "M", null));
		assertEquals(20, dev.device_setBurstMode((byte) 1));
		// these check the connection first
		assertEquals(1, dev.device_getKeyStatus(resp));
		assertEquals(1, dev.device_getRTCDateTime(new byte[6]));
		assertEquals(1, dev.device_sendCommandDirectIO("784601", resp));
		assertEquals(1, dev.config_getDateTime(new StringBuilder()));
		// a null out-argument is refused before anything else
		assertEquals(0x6B00, dev.device_getKSN(null));
		assertEquals(0x6B00, dev.config_getDateTime(null));
		assertTrue(reader.commands.isEmpty());
	}

	@Test
	public void commandsAreBusyWhileASwipeWaitsAndFreeAfterTheCancel() {
		connect(DEVICE_TYPE.DEVICE_AUGUSTA, PID_AUGUSTA);
		// the swipe is claimed at once; its polling (posted to the main thread) is not run here
		assertEquals(0, dev.msr_startMSRSwipe());
		assertFalse(IDT_Device.readyForCardSwipe);
		int sent = reader.commands.size();
		assertEquals(0x7400, dev.device_getFirmwareVersion(new StringBuilder()));
		assertEquals(0x7400, dev.config_getSerialNumber(new StringBuilder()));
		assertEquals(0x7400, dev.config_getDateTime(new StringBuilder()));
		assertEquals(0x7400, dev.device_sendCommandDirectIO("784601", new ResDataStruct()));
		assertEquals(0x7400, dev.msr_startMSRSwipe());
		assertEquals(sent, reader.commands.size());
		assertEquals(0, dev.msr_cancelMSRSwipe());
		assertTrue(IDT_Device.readyForCardSwipe);
		StringBuilder fw = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(fw));
		assertTrue(fw.length() > 0);
	}

	@Test
	public void readerErrorsBecomeResultCodes() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		// IDG: a nonzero status byte gives 0xEE00 | status (0x60: not found)
		ResDataStruct missing = new ResDataStruct();
		assertEquals(0xEE60, dev.device_getMerchantRecord(3, missing));
		assertEquals(0xEE60, missing.statusCode);
		assertEquals(0xEE60, dev.device_sendDataCommand("0311", false, "04", missing));
		assertEquals(0xEE60, missing.statusCode);
		assertFalse(dev.device_getResponseCodeString(0xEE60).isEmpty());

		connect(DEVICE_TYPE.DEVICE_AUGUSTA, PID_AUGUSTA);
		// NGA: a NAK's code, high byte first
		ResDataStruct nak = new ResDataStruct();
		assertEquals(0x0060, dev.device_sendCommandDirectIO("72468601", nak));
		assertEquals(0x0060, nak.statusCode);
		assertEquals(0x15, nak.resData[3]);
		assertEquals(0x0060, dev.device_sendDataCommand("72468601", true, "", nak));
	}
}
