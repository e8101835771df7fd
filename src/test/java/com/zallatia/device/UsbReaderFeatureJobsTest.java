package com.zallatia.device;

import static com.zallatia.device.TestSupport.connectUsb;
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
import com.zallatia.stubs.StandInReader;
import com.zallatia.stubs.StandInUsb;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The reader-feature jobs over USB: file system, MSR swipe and settings, PIN pad, FeliCa, LCD, certificates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.class)
public class UsbReaderFeatureJobsTest {

	private static final int NEO2_PID = 0x4820;

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final RecordingListener.WithPin app = new RecordingListener.WithPin();
	private IDT_Device dev;
	private StandInReader reader;

	@After
	public void tearDown() {
		TestSupport.tearDown(dev);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The data of the last command the reader received (an IDG frame's data field). */
	private byte[] lastData() {
		byte[] f = reader.commands.get(reader.commands.size() - 1);
		int at = 0;
		while (f[at] != 0x56 || f[at + 1] != 0x69) {
			at++; // "Vi" of "ViVOtech2"
		}
		int len = (f[at + 12] & 0xFF) << 8 | (f[at + 13] & 0xFF);
		return Arrays.copyOfRange(f, at + 14, at + 14 + len);
	}

	/** Plugs in a stand-in reader of the type and connects the SDK to it over USB. */
	private void connect(DEVICE_TYPE type, int pid) {
		reader = new StandInReader(type);
		dev = new IDT_Device(app, ctx);
		connectUsb(dev, app, reader, type, pid, 5000);
	}

	// ---- Reader file system

	@Test
	public void fileSystem() {
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		assertEquals(27392, dev.device_createDirectory(""));
		assertEquals(0, dev.device_createDirectory("logs"));
		assertEquals(0, dev.device_createDirectory("keys"));
		StringBuilder list = new StringBuilder();
		assertEquals(0, dev.device_listDirectory("", false, false, list));
		assertEquals("logs\0keys\0", list.toString());

		StringBuilder free = new StringBuilder();
		StringBuilder used = new StringBuilder();
		assertEquals(0, dev.device_getDriveFreeSpace(free, used));
		assertEquals(1 << 20, Integer.parseInt(free.toString()) + Integer.parseInt(used.toString()));
		int usedBefore = Integer.parseInt(used.toString());

		assertEquals(0, dev.device_deleteDirectory("logs"));
		list.setLength(0);
		assertEquals(0, dev.device_listDirectory("", false, false, list));
		assertEquals("keys\0", list.toString());
		free.setLength(0);
		used.setLength(0);
		assertEquals(0, dev.device_getDriveFreeSpace(free, used));
		assertEquals(usedBefore - "logs\0".length(), Integer.parseInt(used.toString()));

		// the reader has no such file: its "not found" status comes back as 0xEE00 | status
		assertEquals(0xEE60, dev.device_deleteFile("a.txt"));
		assertArrayEquals(ascii("a.txt\0"), lastData());
	}

	// ---- Swipe a card with the MSR

	@Test
	public void msrSwipeOnAugusta() {
		connect(DEVICE_TYPE.DEVICE_AUGUSTA, 0x3820);
		assertEquals(27392, dev.msr_startMSRSwipeWithDisplay("", "", ""));
		// the swipe task belongs to the audio readers: over USB none runs
		assertFalse(dev.msr_isSwipeCardRunning());

		// a swipe timeout of 0 s polls the reader 6 times, then reports timeout 24 and takes commands again
		assertEquals(0, dev.msr_startMSRSwipe(0));
		idleUntil(() -> !app.timeouts.isEmpty() && IDT_Device.readyForCardSwipe, 8000);
		assertEquals(Arrays.asList(24), app.timeouts);
		assertEquals(0, dev.device_getFirmwareVersion(new StringBuilder()));

		byte[] track = ascii("%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?");
		assertEquals(0, dev.msr_startMSRSwipe(20));
		shadowOf(Looper.getMainLooper()).idle();
		reader.swipe(track);
		idleUntil(() -> !app.swipes.isEmpty(), 8000);
		assertEquals(1, app.swipes.size());
		assertArrayEquals(track, app.swipes.get(0).rawTrackData);
		assertFalse(app.swipes.get(0).iccPresent);

		// a swipe cancelled while the SDK polls: no card data, no timeout, the reader's MSR is off
		idleUntil(() -> IDT_Device.readyForCardSwipe, 3000);
		assertEquals(0, dev.msr_startMSRSwipe(20));
		shadowOf(Looper.getMainLooper()).idle();
		int from = reader.commands.size();
		assertEquals(0, dev.msr_cancelMSRSwipe());
		List<String> sent = new ArrayList<String>();
		for (byte[] c : reader.commands.subList(from, reader.commands.size())) {
			sent.add(Common.getHexStringFromBytes(ngaPayload(c)));
		}
		assertTrue(sent.contains("7353011A0130"));
		idleUntil(() -> false, 1000);
		assertEquals(1, app.swipes.size());
		assertEquals(1, app.timeouts.size());
	}

	@Test
	public void msrSwipeOnVp3300UsbTimesOutWithoutACard() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, 0x3530);
		long start = System.currentTimeMillis();
		assertEquals(0, dev.msr_startMSRSwipe(1));
		// the reader answers when the command's second has run out, with its timeout status
		idleUntil(() -> !app.timeouts.isEmpty(), 5000);
		assertEquals(Arrays.asList(24), app.timeouts);
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertTrue(app.swipes.isEmpty());
	}

	/** The payload of an NGA frame (02 LL LH payload LRC SUM 03) found in the data. */
	private static byte[] ngaPayload(byte[] f) {
		for (int i = 0; i + 3 < f.length; i++) {
			if (f[i] == 0x02) {
				int len = (f[i + 1] & 0xFF) | (f[i + 2] & 0xFF) << 8;
				if (i + 6 + len <= f.length && f[i + 5 + len] == 0x03) {
					return Arrays.copyOfRange(f, i + 3, i + 3 + len);
				}
			}
		}
		return null;
	}

	// ---- Configure the MSR

	@Test
	public void msrSettingsOnUniPayUsbAndAugusta() {
		connect(DEVICE_TYPE.DEVICE_UNIPAY_USB, 0x3110);
		// before any set the reader reports its own value, not the frame's LRC
		byte[] v = new byte[1];
		assertEquals(0, dev.msr_getSingleSetting((byte) 0x4C, v));
		assertEquals("0652014C01" + hex(v), hex(ngaPayload(app.lastReply())));
		byte encryptionType = v[0];
		assertEquals(0, dev.msr_setSingleSetting((byte) 0x4C, (byte) 0x02));
		assertEquals(0, dev.msr_setSingleSetting((byte) 0x50, (byte) 0x31));
		assertEquals(4, dev.msr_setSingleSetting((byte) 0x10, (byte) 0x01));
		assertEquals(0, dev.msr_getSingleSetting((byte) 0x4C, v));
		assertEquals(0x02, v[0]);
		assertEquals(0, dev.msr_getSingleSetting((byte) 0x50, v));
		assertEquals(0x31, v[0]);

		MSRSettingStruct all = new MSRSettingStruct();
		assertEquals(0, dev.msr_reviewAllSetting(all));
		assertEquals(0x02, all.EncryptionType);
		assertEquals(0x31, all.dispExpDateID);

		// the defaults: the reader goes back to its own values
		assertEquals(0, dev.msr_defaultAllSetting());
		all = new MSRSettingStruct();
		assertEquals(0, dev.msr_reviewAllSetting(all));
		assertEquals(encryptionType, all.EncryptionType);
		assertTrue(all.dispExpDateID != 0 && all.dispExpDateID != 0x31);
		// msr_setSetting is for UniPay and Augusta only
		assertEquals(20, dev.msr_setSetting((byte) 0x4C, (byte) 0x01));

		// Augusta's getters read the value of settings never set
		TestSupport.release(dev);
		StandInUsb.detach();
		connect(DEVICE_TYPE.DEVICE_AUGUSTA, 0x3820);
		ResDataStruct r = new ResDataStruct();
		assertEquals(0, dev.msr_getSwipeEncryption(r));
		assertEquals(ngaPayload(app.lastReply())[5], r.settingValue);
		assertEquals(0, dev.msr_getExpirationMask(r));
		assertEquals(ngaPayload(app.lastReply())[5], r.settingValue);
		assertEquals(0, dev.msr_getSetting((byte) 0x4A, r));
		assertEquals(ngaPayload(app.lastReply())[5], r.settingValue);
	}

	// ---- PIN pad

	@Test
	public void pinPadOnVp8800() {
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		assertEquals(0, dev.pin_getPAN(1, 300));
		assertArrayEquals(hex("012C0200"), lastData());
		ResDataStruct resp = new ResDataStruct();
		assertEquals(27392, dev.pin_promptCreditDebit((byte) '$', "12.50", 1, resp));
		assertEquals(0, dev.pin_promptCreditDebit((byte) '$', "12.50", 10, resp));
		assertArrayEquals(hex("0A2400" + "31322E3530" + "00"), lastData());
		assertEquals(0, dev.pin_getEncryptedOnlinePIN(2, 30));
		assertArrayEquals(hex("1E0200"), lastData());
	}

	@Test
	public void pinEntryOnNeo2() {
		connect(DEVICE_TYPE.DEVICE_NEO2_USB, NEO2_PID);
		assertEquals(27392, dev.pin_getFunctionKey(null));
		ResDataStruct resp = new ResDataStruct();
		assertEquals(0, dev.pin_displayMessageGetNumericKey((byte) 1, (byte) 6, (byte) 4, ascii("PIN?"), ascii("ok"),
				resp));
		assertArrayEquals(hex("010604" + "50494E3F" + "6F6B"), lastData());
		// the SDK now waits for the PIN pad data until the user types the keys
		assertTrue(IDT_Device.isCommandRunning);
		reader.enterKeys("123456");
		idleUntil(() -> !app.pinpad.isEmpty(), 5000);
		assertArrayEquals(ascii("123456"), app.pinpad.get(0));
		assertFalse(IDT_Device.isCommandRunning);
	}

	// ---- FeliCa card commands

	@Test
	public void feliCaOnNeo2() {
		connect(DEVICE_TYPE.DEVICE_NEO2_USB, NEO2_PID);
		ResDataStruct resp = new ResDataStruct();
		assertEquals(27392, dev.felica_poll(hex("12FC"), resp));
		assertEquals(0, dev.felica_poll(hex("FFFF"), resp));
		assertEquals(0x01, resp.resData[0]);
		byte[] idm = Arrays.copyOfRange(resp.resData, 1, 9);

		byte[] service = hex("0B00");
		byte[] block = new byte[16];
		for (int i = 0; i < 16; i++) {
			block[i] = (byte) (0xA0 + i);
		}
		assertEquals(0, dev.felica_write(service, 1, hex("8001"), block, resp));
		assertArrayEquals(concat(new byte[] {0x09}, idm, new byte[2]), resp.resData);

		// blocks 1 (written) and 2 (blank) read back
		assertEquals(0, dev.felica_read(service, 2, hex("80018002"), resp));
		assertArrayEquals(concat(new byte[] {0x07}, idm, new byte[] {0, 0, 2}, block, new byte[16]), resp.resData);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	// ---- VP8800 LCD touch-screen commands

	@Test
	public void lcdOnVp8800() {
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		ResDataStruct resp = new ResDataStruct();
		assertEquals(0, dev.lcd_displayText(10, 20, 200, 40, 1, 2, 0, "Welcome", resp));
		assertArrayEquals(ascii("10\0" + "20\0" + "200\0" + "40\0" + "1\0" + "2\0" + "0\0" + "Welcome\0"), lastData());

		assertEquals(0, dev.lcd_createList(0, 100, 270, 40, 1, 3, true, false, false, false, true, resp));
		assertArrayEquals(concat(ascii("0\0" + "100\0" + "270\0" + "40\0" + "1\0" + "3\0"), hex("00000011")), lastData());
		byte[] list = hex("00000001");
		assertEquals(0x6B00, dev.lcd_addItemToList(list, "", "cmd1", false));
		assertEquals(0, dev.lcd_addItemToList(list, "Credit", "cmd1", false));
		assertArrayEquals(concat(list, ascii("Credit\0cmd1\0"), hex("00000000")), lastData());
		assertEquals(0, dev.lcd_addItemToList(list, "Debit", "cmd2", true));
		assertArrayEquals(concat(list, ascii("Debit\0cmd2\0"), hex("00000001")), lastData());

		assertEquals(0, dev.lcd_getSelectedListItem(list, "list1", resp));
		assertArrayEquals(list, lastData());
		assertEquals(0, dev.lcd_clearDisplay());
	}

	// ---- SSL certificates / CSR on the reader

	@Test
	public void sslCertificatesOnVp8800() {
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		// the signing request: six strings, the first the reader's name (its serial number)
		ResDataStruct csr = new ResDataStruct();
		assertEquals(0, dev.ws_requestCSR(csr));
		StringBuilder serial = new StringBuilder();
		assertEquals(0, dev.config_getSerialNumber(serial));
		assertEquals(serial.toString(), csr.stringArray[0]);
		for (String part : csr.stringArray) {
			assertFalse(part.isEmpty());
		}
		String der = "0\u0082\u0001\u0010" + "certificate body";
		assertEquals(27392, dev.ws_loadSSLCert("", der));
		ResDataStruct resp = new ResDataStruct();
		assertEquals(0, dev.ws_getCertChainType(resp));
		assertEquals(0, resp.ret);

		assertEquals(0, dev.ws_loadSSLCert("dev", der));
		assertArrayEquals(concat(hex("0300"), ascii("dev"), new byte[] {(byte) der.length(), 0}, ascii(der)), lastData());
		assertEquals(0, dev.ws_getCertChainType(resp));
		assertEquals(1, resp.ret);

		assertEquals(0, dev.ws_revokeSSLCert("dev"));
		assertEquals(0, dev.ws_getCertChainType(resp));
		assertEquals(0, resp.ret);
		assertEquals(0, dev.ws_loadSSLCert("dev", der));
		assertEquals(0, dev.ws_deleteSSLCert("dev"));
		assertEquals(0, dev.ws_getCertChainType(resp));
		assertEquals(0, resp.ret);
	}

	// ---- rules

	/** UsbController hands on swipe data whole, however the reader frames it and however long it is. */
	@Test
	public void swipeDataFormsOverUsb() {
		connect(DEVICE_TYPE.DEVICE_UNIPAY_USB, 0x3110);
		byte[] clear = ascii("%B5413330089010434^TEST/CARD^2512201?;5413330089010434=2512201?");
		byte[] encrypted = concat(hex("80"), new byte[40]);
		byte[] longEncrypted = concat(hex("C0"), new byte[150]);
		for (int i = 1; i < longEncrypted.length; i++) {
			longEncrypted[i] = (byte) i;
		}
		byte[][] tracks = {clear, encrypted, longEncrypted};
		for (int i = 0; i < tracks.length; i++) {
			final int n = i + 1;
			idleUntil(() -> IDT_Device.readyForCardSwipe, 3000);
			assertEquals(0, dev.msr_startMSRSwipe());
			shadowOf(Looper.getMainLooper()).idle();
			reader.swipe(tracks[i]);
			idleUntil(() -> app.swipes.size() == n, 5000);
			assertEquals(n, app.swipes.size());
			IDTMSRData card = app.swipes.get(i);
			assertArrayEquals(tracks[i], card.rawTrackData);
			assertEquals(tracks[i].length + 6, card.cardData.length);
		}
		// a chip card's service code (2xx) marks the clear swipe
		assertTrue(app.swipes.get(0).iccPresent);
		assertFalse(app.swipes.get(1).iccPresent);

		// the swipe's own timeout reaches the USB wait: no card, a timeout well before the default's
		idleUntil(() -> IDT_Device.readyForCardSwipe, 3000);
		assertEquals(0, dev.msr_startMSRSwipe(3));
		shadowOf(Looper.getMainLooper()).idle();
		idleUntil(() -> !app.timeouts.isEmpty(), 6000);
		assertEquals(Arrays.asList(24), app.timeouts);
	}

	/** The VP8800 commands check their arguments before anything is sent. */
	@Test
	public void vp8800ArgumentChecksSendNothing() {
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		int sent = reader.commands.size();
		ResDataStruct resp = new ResDataStruct();
		assertEquals(27392, dev.device_listDirectory("", false, false, null));
		assertEquals(27392, dev.device_getDriveFreeSpace(new StringBuilder(), null));
		assertEquals(27392, dev.device_deleteDirectory(null));
		assertEquals(27392, dev.device_deleteFile(""));
		assertEquals(27392, dev.pin_getPAN(2, 10));
		assertEquals(27392, dev.pin_getPAN(0, 65536));
		assertEquals(27392, dev.pin_getEncryptedOnlinePIN(5, 10));
		assertEquals(27392, dev.pin_promptCreditDebit((byte) '$', null, 10, resp));
		assertEquals(27392, dev.pin_promptCreditDebit((byte) '$', "1", 21, resp));
		assertEquals(27392, dev.lcd_displayText(272, 0, 10, 10, 0, 0, 0, "x", resp));
		assertEquals(27392, dev.lcd_displayText(0, 0, 10, 10, 0, 19, 0, "x", resp));
		assertEquals(0x6B00, dev.lcd_createList(0, 480, 10, 10, 0, 0, false, false, false, false, false, resp));
		assertEquals(0x6B00, dev.lcd_addItemToList(new byte[3], "a", "b", false));
		assertEquals(0x6B00, dev.lcd_addItemToList(new byte[4], "a", "", false));
		assertEquals(0x6B00, dev.lcd_getSelectedListItem(new byte[4], "", resp));
		assertEquals(27392, dev.ws_loadSSLCert("dev", null));
		assertEquals(sent, reader.commands.size());
	}

	/** VP8800 commands and replies longer than one report cross several 64-byte reports intact. */
	@Test
	public void vp8800LongCommandsAndReplies() {
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			text.append("line").append(i).append(' ');
		}
		ResDataStruct resp = new ResDataStruct();
		assertEquals(0, dev.lcd_displayText(0, 0, 270, 400, 0, 0, 0, text.toString(), resp));
		byte[] sent = lastData();
		assertArrayEquals(ascii(text + "\0"), Arrays.copyOfRange(sent, sent.length - text.length() - 1, sent.length));

		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			String name = "directory-" + i;
			assertEquals(0, dev.device_createDirectory(name));
			expected.append(name).append('\0');
		}
		StringBuilder list = new StringBuilder();
		assertEquals(0, dev.device_listDirectory("", false, false, list));
		assertEquals(expected.toString(), list.toString());
	}
}
