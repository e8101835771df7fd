package com.zallatia.device;

import static com.zallatia.device.TestSupport.connectUsb;
import static com.zallatia.device.TestSupport.hex;
import static com.zallatia.device.TestSupport.idleUntil;
import static com.zallatia.device.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.stubs.StandInReader;
import com.zallatia.stubs.StandInUsb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The contact card, EMV, contactless and kernel configuration jobs over the USB stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.class)
public class UsbEmvJobsTest {

	private static final int PID_VP3300_USB = 0x3530;
	private static final byte[] TRACK = "%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?"
			.getBytes(StandardCharsets.US_ASCII);

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final RecordingListener app = new RecordingListener();
	private IDT_Device dev;
	private StandInReader reader;

	@After
	public void tearDown() {
		TestSupport.tearDown(dev);
	}

	/** Plugs in a stand-in reader of the type, connects the SDK to it and waits for deviceConnected. */
	private void connect(DEVICE_TYPE type, int pid) {
		reader = new StandInReader(type);
		dev = new IDT_Device(app, ctx);
		connectUsb(dev, app, reader, type, pid, 5000);
	}

	/** The next emvTransactionData callback after the n already received. */
	private IDTEMVData emvAfter(int n) {
		waitFor(() -> app.emv.size() > n, 5000);
		return app.emv.get(n);
	}

	/** The commands the reader received with the given IDG command and sub-command. */
	private List<byte[]> sent(int cmd, int sub) {
		List<byte[]> out = new ArrayList<byte[]>();
		synchronized (reader.commands) {
			for (byte[] c : reader.commands) {
				int at = hex(c).indexOf("5669564F746563683200");
				if (at >= 0 && (c[at / 2 + 10] & 0xFF) == cmd && (c[at / 2 + 11] & 0xFF) == sub) {
					out.add(c);
				}
			}
		}
		return out;
	}

	// ---- Contact card (ICC)

	@Test
	public void contactCardPowerAtrApduPowerOff() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		ICCReaderStatusStruct status = new ICCReaderStatusStruct();
		assertEquals(0, dev.icc_getICCReaderStatus(status));
		assertFalse(status.cardSeated);
		reader.seatCard();
		assertEquals(0, dev.icc_getICCReaderStatus(status));
		assertTrue(status.cardSeated);

		ResDataStruct atr = new ResDataStruct();
		assertEquals(0, dev.icc_powerOnICC(atr));
		// the whole reply frame comes back; its data is the card's ATR (TS byte 3B)
		assertEquals(0x2C, atr.resData[10]);
		assertEquals(0x3B, atr.resData[14]);

		byte[] select = hex("00A404000E315041592E5359532E444446303100");
		ResDataStruct apdu = new ResDataStruct();
		assertEquals(0, dev.icc_exchangeAPDU(select, apdu));
		assertEquals("9000", hex(apdu.resData));
		// the reader got the APDU behind one 0x20 byte
		assertTrue(hex(sent(0x2C, 0x13).get(0)).contains("20" + hex(select)));
		assertEquals(0, dev.icc_powerOffICC());
		assertEquals(1, sent(0x2C, 0x18).size());
		reader.removeCard();
		assertEquals(0, dev.icc_getICCReaderStatus(status));
		assertFalse(status.cardSeated);

		// an empty APDU is refused; legacy-only calls are refused on this IDG reader, and the next command runs
		assertEquals(0x6B00, dev.icc_exchangeAPDU(new byte[0], new ResDataStruct()));
		assertEquals(20, dev.icc_enableNotification(true));
		assertEquals(20, dev.icc_getTerminalId(new ResDataStruct()));
		assertEquals(20, dev.icc_setTerminalId(hex("3132"), new ResDataStruct()));
		assertEquals(20, dev.icc_getInterfaceDeviceSerialNumber(new ResDataStruct()));
		assertEquals(20, dev.icc_setInterfaceDeviceSerialNumber(hex("3132"), new ResDataStruct()));
		assertFalse(IDT_Device.isCommandRunning);
		assertEquals(0, dev.icc_getICCReaderStatus(status));
	}

	@Test
	public void legacyReadersExchangeApdusAndReportCards() throws IOException {
		connect(DEVICE_TYPE.DEVICE_AUGUSTA, 0x3820);
		reader.seatCard();
		APDUResponseStruct response = new APDUResponseStruct();
		assertEquals(0, dev.icc_exchangeAPDU(hex("00A4040007A0000000031010"), response));
		assertEquals("9000", hex(response.response));
		// a saved log tells of the card's reply, but not its bytes
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dev.log_setSaveLogEnable(true);
		assertEquals(0, dev.icc_exchangeAPDU(hex("00A4040007A0000000031010"), response));
		dev.log_setSaveLogEnable(false);
		String log = "";
		for (File f : new File(Common.getSDRootFilePath()).listFiles((d, n) -> n.startsWith("IDT_Log_Txt_"))) {
			log += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(log, log.contains("R-APDU"));
		assertFalse(log, log.contains("9000"));
		TestSupport.release(dev);
		StandInUsb.detach();

		// with notifications on, the MiniSmart II tells of a card put in and taken out
		connect(DEVICE_TYPE.DEVICE_MINISMART_II, 0x3410);
		assertEquals(0, dev.icc_enableNotification(true));
		reader.seatCard();
		waitFor(() -> app.iccNotices.contains("ICC card seated"), 3000);
		reader.removeCard();
		waitFor(() -> app.iccNotices.contains("ICC card removed"), 3000);
	}

	// ---- Run an EMV transaction

	@Test
	public void emvStartAuthenticateCompleteCancel() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		IDT_Device.emv_setAutoAuthenticateTransaction(false);
		IDT_Device.emv_setAutoCompleteTransaction(true);
		assertFalse(IDT_Device.emv_getAutoAuthenticateTransaction());
		assertTrue(IDT_Device.emv_getAutoCompleteTransaction());

		// the reader answers 0x63 (in progress), then sends the outcome: go online (16)
		assertEquals(0xEE63, dev.emv_startTransaction(12.34, 0, 0, 30, hex("5F2A020840"), false));
		IDTEMVData start = emvAfter(0);
		assertEquals(16, start.result);
		assertEquals("000000001234", hex(start.unencryptedTags.get("9F02")));
		assertEquals("0840", hex(start.unencryptedTags.get("5F2A")));
		Map<String, Map<String, byte[]>> asked = new HashMap<String, Map<String, byte[]>>();
		assertEquals(0, dev.emv_retrieveTransactionResult(hex("9F025F2A"), asked));
		assertEquals("000000001234", hex(asked.get("tags").get("9F02")));
		assertEquals("0840", hex(asked.get("tags").get("5F2A")));

		assertEquals(0xEE63, dev.emv_authenticateTransaction(null));
		assertEquals(4, emvAfter(1).result);
		// the authorization response code must be 2 bytes
		assertEquals(0x6B00, dev.emv_completeTransaction(false, new byte[] {0x30}, null, null, null));
		assertEquals(0xEE63, dev.emv_completeTransaction(false, hex("3030"), hex("0102030405060708"), null, null));
		IDTEMVData done = emvAfter(2);
		assertEquals(2, done.result);
		assertEquals("3030", hex(done.unencryptedTags.get("8A")));
		assertEquals("0102030405060708", hex(done.unencryptedTags.get("91")));

		// with auto-authenticate the SDK authenticates by itself after result 16
		IDT_Device.emv_setAutoAuthenticateTransaction(true);
		assertEquals(0xEE63, dev.emv_startTransaction(1.00, 0, 0, 30, null, false));
		assertEquals(16, emvAfter(3).result);
		assertEquals(4, emvAfter(4).result);
		assertEquals(2, sent(0x60, 0x11).size());

		// a cancel reaches the reader and blocks the next steps, which leave the SDK free, until the next start
		ResDataStruct res = new ResDataStruct();
		assertEquals(0, dev.emv_cancelTransaction(res));
		assertEquals(1, sent(0x05, 0x01).size());
		assertEquals(0x1800, dev.emv_completeTransaction(false, hex("3030"), null, null, null));
		assertEquals(6144, dev.emv_authenticateTransaction(null));
		assertEquals(1, sent(0x60, 0x12).size());
		assertFalse(IDT_Device.isCommandRunning);
		assertEquals(0xEE63, dev.emv_startTransaction(1.00, 0, 0, 30, null, false));
		assertEquals(16, emvAfter(5).result);
	}

	@Test
	public void augustaSendsTheOutcomeUnasked() {
		connect(DEVICE_TYPE.DEVICE_AUGUSTA, 0x3820);
		reader.seatCard();
		IDT_Device.emv_setAutoAuthenticateTransaction(false);
		// the SDK only listens for the outcome; it comes well before the 30 s timeout
		assertEquals(0, dev.emv_startTransaction(1.00, 0, 0, 30, null, false));
		IDTEMVData start = emvAfter(0);
		assertEquals(16, start.result);
		assertEquals("000000000100", hex(start.unencryptedTags.get("9F02")));
		assertEquals(0, dev.emv_completeTransaction(false, hex("3030"), null, null, null));
		assertEquals(2, emvAfter(1).result);
		// the next transaction waits until the card is taken out
		assertEquals(0x7400, dev.emv_startTransaction(1.00, 0, 0, 30, null, false));
		reader.removeCard();
		waitFor(() -> dev.emv_startTransaction(1.00, 0, 0, 30, null, false) == 0, 3000);
		assertEquals(16, emvAfter(2).result);
	}

	// ---- Unified / contactless transaction and auto-poll

	@Test
	public void contactlessAndDeviceTransaction() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		// the timeout is one byte on this reader, and the tags at most 2032 bytes
		assertEquals(0x6B00, dev.ctls_startTransaction(5.67, 0, 0, 256, null));
		assertEquals(0x6B00, dev.ctls_startTransaction(5.67, 0, 0, 30, new byte[2033]));
		assertEquals(0, dev.ctls_startTransaction(5.67, 0, 0, 30, hex("5F2A020840")));
		// the reader waits for a card
		assertFalse(idleUntil(() -> !app.swipes.isEmpty(), 300));
		reader.tap(TRACK);
		waitFor(() -> !app.swipes.isEmpty(), 5000);
		IDTMSRData tapped = app.swipes.get(0);
		assertTrue(tapped.isCTLS);
		String card = hex(tapped.cardData);
		assertTrue(card, card.contains("9F0206000000000567") && card.contains("5F2A020840"));
		// 03 40 fetches the same result again
		IDTMSRData result = new IDTMSRData();
		assertEquals(0, dev.device_getTransactionResults(result));
		assertTrue(result.isCTLS);
		assertArrayEquals(tapped.cardData, result.cardData);

		// no contact card is seated, so the unified start runs contactless too
		assertEquals(0, dev.device_startTransaction(1.00, 0, 0, 30, hex("9F1A020124")));
		reader.tap(TRACK);
		waitFor(() -> app.swipes.size() > 1, 5000);
		card = hex(app.swipes.get(1).cardData);
		assertTrue(card, card.contains("9F0206000000000100") && card.contains("9F1A020124"));
		assertEquals(1, sent(0x60, 0x14).size());
		assertEquals(2, sent(0x02, 0x40).size());

		// the cancel reads its own reply, and the next command gets its own
		assertEquals(0, dev.ctls_cancelTransaction());
		assertEquals(1, sent(0x05, 0x01).size());
		StringBuilder fw = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(fw));
		assertTrue(fw.toString(), fw.toString().startsWith("SI-VP3300_USB"));
	}

	@Test
	public void autoPollStartsATransactionForEachCardSeated() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		IDT_Device.emv_setAutoAuthenticateTransaction(false);
		dev.device_enableAutoPollEMV(true, 1.00, 0, 0, 30, null);
		// auto poll without burst mode: the SDK asks for the ICC status about once a second
		assertEquals(0, dev.device_setPollMode((byte) 0));
		reader.seatCard();
		assertEquals(16, emvAfter(0).result);
		// a card taken out is seen as gone, so the next one seated starts a new transaction
		reader.removeCard();
		waitFor(() -> !IDT_Device.cardSeated, 3000);
		reader.seatCard();
		assertEquals(16, emvAfter(1).result);
		assertEquals(2, sent(0x60, 0x10).size());
	}

	// ---- EMV / CTLS kernel configuration

	@Test
	public void kernelConfiguration() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		String visa = "9F0607A00000000310105F2A020840";
		String mc = "9F0607A00000000410109F1A020124";
		ResDataStruct r = new ResDataStruct();
		assertEquals(0, dev.ctls_setApplicationData(hex(visa), r));
		assertEquals(0, dev.ctls_setApplicationData(hex(mc), r));
		r = new ResDataStruct();
		assertEquals(0, dev.ctls_retrieveApplicationData("A0000000031010", r));
		assertEquals(visa, hex(r.resData));
		r = new ResDataStruct();
		assertEquals(0, dev.ctls_retrieveApplicationData("A0000000041010", r));
		assertEquals(mc, hex(r.resData));
		assertEquals(0x6B00, dev.ctls_retrieveApplicationData("", new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.ctls_retrieveAidList(r));
		assertArrayEquals(new String[] {"A0000000031010", "A0000000041010"}, r.stringArray);
		assertEquals(0, dev.ctls_removeApplicationData("A0000000031010", new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0xEE60, dev.ctls_retrieveApplicationData("A0000000031010", r));
		r = new ResDataStruct();
		assertEquals(0, dev.ctls_retrieveAidList(r));
		assertArrayEquals(new String[] {"A0000000041010"}, r.stringArray);

		// terminal data, contactless (the reader's own, then what is set joins it) and contact
		r = new ResDataStruct();
		assertEquals(0, dev.ctls_retrieveTerminalData(r));
		String own = hex(r.resData);
		assertFalse(own.isEmpty());
		String term = "9F33036028C89F4005F000F0A001";
		assertEquals(0, dev.ctls_setTerminalData(hex(term), new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.ctls_retrieveTerminalData(r));
		assertEquals(own + term, hex(r.resData));
		assertEquals(0, dev.emv_setTerminalData(hex("9F1A020840"), new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveTerminalData(r));
		assertEquals("9F1A020840", hex(r.resData));
		assertEquals(0, dev.emv_removeTerminalData(new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveTerminalData(r));
		assertEquals("", hex(r.resData));

		// contact AIDs: the get answers the tags set for the AID
		assertEquals(0, dev.emv_setApplicationData("A0000000031010", hex("9F1B0400003A98"), new ResDataStruct()));
		assertEquals(0, dev.emv_setApplicationData("A0000000041010", hex("9F1B0400001F405F2A020840"), new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveApplicationData("A0000000041010", r));
		assertEquals("9F1B0400001F405F2A020840", hex(r.resData));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveAidList(r));
		assertArrayEquals(new String[] {"A0000000031010", "A0000000041010"}, r.stringArray);
		assertEquals(0, dev.emv_removeApplicationData("A0000000031010", new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveAidList(r));
		assertArrayEquals(new String[] {"A0000000041010"}, r.stringArray);

		// configuration groups
		assertEquals(0, dev.ctls_setConfigurationGroup(hex("FFE401019F1A020840"), new ResDataStruct()));
		assertEquals(0, dev.ctls_setConfigurationGroup(hex("FFE401029F1A020124"), new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.ctls_getConfigurationGroup(2, r));
		assertEquals("FFE401029F1A020124", hex(r.resData));
		assertEquals(0, dev.ctls_removeConfigurationGroup(1));
		r = new ResDataStruct();
		assertEquals(0, dev.ctls_getAllConfigurationGroups(r));
		assertFalse(hex(r.resData).contains("FFE40101"));
		assertTrue(hex(r.resData).contains("FFE401029F1A020124"));

		// kernel version and check values
		StringBuilder version = new StringBuilder();
		assertEquals(0, dev.emv_getEMVKernelVersion(version));
		assertTrue(version.length() > 0);
		ResDataStruct kernel = new ResDataStruct();
		ResDataStruct config = new ResDataStruct();
		assertEquals(0, dev.emv_getEMVKernelCheckValue(kernel));
		assertEquals(0, dev.emv_getEMVConfigurationCheckValue(config));
		assertNotNull(kernel.resData);
		assertNotNull(config.resData);

		// the Kiosk III is asked in the legacy form (72 46 09 01 / 02): the kernel's value stays, the
		// configuration's follows the data
		TestSupport.release(dev);
		StandInUsb.detach();
		connect(DEVICE_TYPE.DEVICE_KIOSK_III, 0x3710);
		assertEquals(0, dev.emv_getEMVKernelCheckValue(kernel));
		assertEquals(0, dev.emv_getEMVConfigurationCheckValue(config));
		assertEquals(0, dev.ctls_setTerminalData(hex("9F1A020124"), new ResDataStruct()));
		ResDataStruct kernel2 = new ResDataStruct();
		ResDataStruct config2 = new ResDataStruct();
		assertEquals(0, dev.emv_getEMVKernelCheckValue(kernel2));
		assertEquals(0, dev.emv_getEMVConfigurationCheckValue(config2));
		assertEquals(8, kernel2.resData.length);
		assertArrayEquals(kernel.resData, kernel2.resData);
		assertFalse(Arrays.equals(config.resData, config2.resData));

		// its contact AIDs go in the legacy "len AID TLV…" form and are named by "len AID"
		assertEquals(0, dev.emv_setApplicationData("A0000000031010", hex("9F1B0400003A98"), new ResDataStruct()));
		assertEquals(0, dev.emv_setApplicationData("A0000000041010", hex("9F1B0400001F40"), new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveApplicationData("A0000000041010", r));
		assertTrue(hex(r.resData), hex(r.resData).endsWith("A00000000410109F1B0400001F40"));
		assertEquals(0, dev.emv_removeApplicationData("A0000000041010", new ResDataStruct()));
		assertEquals(0xEE60, dev.emv_retrieveApplicationData("A0000000041010", new ResDataStruct()));
		assertEquals(0, dev.emv_retrieveApplicationData("A0000000031010", new ResDataStruct()));
	}

	// ---- Manage CAPKs

	@Test
	public void capks() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		String hash = "0102030405060708090A0B0C0D0E0F1011121314";
		String k1 = "A000000003" + "92" + "0101" + hash + "00000003" + "0800" + "1122334455667788";
		String k2 = "A000000004" + "F1" + "0101" + hash + "00010001" + "0800" + "8877665544332211";
		for (boolean ctls : new boolean[] {true, false}) {
			assertEquals(0, ctls ? dev.ctls_setCAPK(hex(k1), new ResDataStruct()) : dev.emv_setCAPK(hex(k1), new ResDataStruct()));
			assertEquals(0, ctls ? dev.ctls_setCAPK(hex(k2), new ResDataStruct()) : dev.emv_setCAPK(hex(k2), new ResDataStruct()));
			for (String k : new String[] {k1, k2}) {
				ResDataStruct r = new ResDataStruct();
				byte[] id = hex(k.substring(0, 12));
				assertEquals(0, ctls ? dev.ctls_retrieveCAPK(id, r) : dev.emv_retrieveCAPK(id, r));
				assertEquals(k, hex(r.resData));
			}
			ResDataStruct r = new ResDataStruct();
			assertEquals(0, ctls ? dev.ctls_retrieveCAPKList(r) : dev.emv_retrieveCAPKList(r));
			assertEquals("A00000000392A000000004F1", hex(r.resData));
			byte[] first = hex("A00000000392");
			assertEquals(0, ctls ? dev.ctls_removeCAPK(first, new ResDataStruct()) : dev.emv_removeCAPK(first, new ResDataStruct()));
			r = new ResDataStruct();
			assertEquals(0, ctls ? dev.ctls_retrieveCAPKList(r) : dev.emv_retrieveCAPKList(r));
			assertEquals("A000000004F1", hex(r.resData));
		}
		assertEquals(0x6B00, dev.emv_setCAPK(null, new ResDataStruct()));
		TestSupport.release(dev);
		StandInUsb.detach();

		// the VP8800 names the contactless domain before the key it reads
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		assertEquals(0, dev.ctls_setCAPK(hex(k1), new ResDataStruct()));
		assertEquals(0, dev.ctls_setCAPK(hex(k2), new ResDataStruct()));
		ResDataStruct r = new ResDataStruct();
		assertEquals(0, dev.ctls_retrieveCAPK(hex("A000000004F1"), r));
		assertEquals(k2, hex(r.resData));
		assertEquals(0, dev.ctls_removeCAPK(hex("A000000004F1"), new ResDataStruct()));
		assertEquals(0xEE60, dev.ctls_retrieveCAPK(hex("A000000004F1"), new ResDataStruct()));
		assertEquals(0, dev.ctls_retrieveCAPK(hex("A00000000392"), new ResDataStruct()));
	}

	// ---- CRLs, exception list and transaction log

	@Test
	public void crlsAndExceptionList() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		String crl1 = "A00000000392123456";
		String crl2 = "A000000004F1654321";
		assertEquals(0x6B00, dev.emv_setCRL(new byte[1], new ResDataStruct()));
		assertEquals(0, dev.emv_setCRL(hex(crl1 + crl2), new ResDataStruct()));
		ResDataStruct r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveCRL(r));
		assertEquals(crl1 + crl2, hex(r.resData));
		assertEquals(0, dev.emv_removeCRL(hex(crl1), new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveCRL(r));
		assertEquals(crl2, hex(r.resData));
		// the exception list is a VP8800 feature
		assertEquals(20, dev.emv_setException(hex("4761739001010119")));
		TestSupport.release(dev);
		StandInUsb.detach();

		// MiniSmart II puts the length before the entries to remove; the entries themselves are checked
		connect(DEVICE_TYPE.DEVICE_MINISMART_II, 0x3410);
		assertEquals(0, dev.emv_setCRL(hex(crl1 + crl2), new ResDataStruct()));
		assertEquals(0x6B00, dev.emv_removeCRL(hex(crl1 + "00"), new ResDataStruct()));
		assertEquals(0, dev.emv_removeCRL(hex(crl1), new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveCRL(r));
		assertTrue(hex(r.resData), hex(r.resData).endsWith(crl2) && !hex(r.resData).contains(crl1));
		assertEquals(0, dev.emv_removeAllCRL());
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveCRL(r));
		assertFalse(hex(r.resData), hex(r.resData).contains(crl2));
		TestSupport.release(dev);
		StandInUsb.detach();

		// the legacy removal by RID and index takes every entry under each 6-byte unit
		connect(DEVICE_TYPE.DEVICE_AUGUSTA, 0x3820);
		assertEquals(0, dev.emv_setCRL(hex(crl1 + crl2), new ResDataStruct()));
		assertEquals(0, dev.icc_removeCRLByRIDIndex(hex("A00000000392"), new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveCRL(r));
		assertTrue(hex(r.resData), hex(r.resData).endsWith(crl2) && !hex(r.resData).contains(crl1));
		TestSupport.release(dev);
		StandInUsb.detach();

		// the VP8800 removes by RID and index, every entry under it; the legacy form is refused
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		assertEquals(20, dev.icc_removeCRLByRIDIndex(hex("A00000000392"), new ResDataStruct()));
		assertFalse(IDT_Device.isCommandRunning);
		assertEquals(0, dev.emv_setCRL(hex(crl1 + crl2), new ResDataStruct()));
		assertEquals(0, dev.emv_removeCRL(hex("A00000000392"), new ResDataStruct()));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveCRL(r));
		assertEquals(crl2, hex(r.resData));
		assertEquals(0, dev.emv_removeAllCRL());
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveCRL(r));
		assertFalse(hex(r.resData), hex(r.resData).contains(crl2));

		// the transaction log keeps a record of each finished transaction
		assertEquals(0, dev.emv_startTransaction(1.11, 0, 0, 30, null, false));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveTransactionLogStatus(r));
		assertEquals("0001", hex(r.resData));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveTransactionLog(r));
		assertTrue(hex(r.resData), hex(r.resData).contains("9F0206000000000111"));
		assertEquals(0, dev.emv_removeTransactionLog());
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveTransactionLogStatus(r));
		assertEquals("0000", hex(r.resData));
		String pan1 = "084761739001010119";
		String pan2 = "085413330089010434";
		assertEquals(0, dev.emv_setException(hex(pan1)));
		assertEquals(0, dev.emv_setException(hex(pan2)));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveExceptionList(r));
		assertTrue(hex(r.resData).contains(pan1) && hex(r.resData).contains(pan2));
		assertEquals(0, dev.emv_removeException(hex(pan1)));
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveExceptionList(r));
		assertFalse(hex(r.resData).contains(pan1));
		assertTrue(hex(r.resData).contains(pan2));
		assertEquals(0, dev.emv_removeAllExceptions());
		r = new ResDataStruct();
		assertEquals(0, dev.emv_retrieveExceptionList(r));
		assertFalse(hex(r.resData).contains(pan2));
	}

	// ---- rules the jobs rest on

	@Test
	public void emvStartArgumentsAndCallerTagsTakePrecedence() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		IDT_Device.emv_setAutoAuthenticateTransaction(false);
		assertEquals(0x6B00, dev.emv_startTransaction(1.00, 0, 0x100, 30, null, false));
		assertEquals(0x6B00, dev.emv_startTransaction(-1, 0, 0, 30, null, false));
		assertEquals(0x6B00, dev.emv_startTransaction(1.00, 0, 0, 0x10000, null, false));
		assertTrue(sent(0x60, 0x10).isEmpty());
		// a 6-byte 9F02 and a 1-byte 9C of the caller win over the arguments; a 9F03 of another
		// length is rebuilt from amtOther
		assertEquals(0xEE63, dev.emv_startTransaction(1.00, 2.50, 0, 30, hex("9F02060000000099999C01209F030101"), false));
		Map<String, byte[]> tags = emvAfter(0).unencryptedTags;
		assertEquals("000000009999", hex(tags.get("9F02")));
		assertEquals("20", hex(tags.get("9C")));
		assertEquals("000000000250", hex(tags.get("9F03")));
		assertEquals(3, tags.get("9A").length);
	}

	@Test
	public void vp8800StartAndCompletionDecodeResultFlagsAndTagMaps() {
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		// the start carries its tags after timeout, interface and three zero bytes
		assertEquals(0, dev.emv_startTransaction(1.00, 0, 0, 30, hex("5F2A020840"), false));
		assertEquals(new HashSet<String>(Arrays.asList("5F2A", "9F02", "9C", "9F03")),
				emvAfter(0).unencryptedTags.keySet());
		app.emv.clear();
		// no DFEE25 in the reply: status 0 gives result 2
		assertEquals(0, dev.emv_completeTransaction(false, hex("3030"), null, null, null));
		IDTEMVData plain = emvAfter(0);
		assertEquals(2, plain.result);
		assertFalse(plain.emv_hasReversal || plain.emv_hasAdvise);
		assertEquals("3030", hex(plain.unencryptedTags.get("8A")));
		assertTrue(plain.maskedTags.isEmpty() && plain.encryptedTags.isEmpty());
		// the VP8800 takes 00 for "no error"
		assertTrue(hex(sent(0x02, 0x06).get(0)).contains("008A023030"));

		// DFEE25 03 10: the low two bits of the first byte are the reversal and advice flags,
		// the rest makes the result (0x10 = 16)
		assertEquals(0, dev.emv_completeTransaction(false, hex("3030"), null, null, hex("DFEE25020310")));
		IDTEMVData flagged = emvAfter(1);
		assertEquals(16, flagged.result);
		assertTrue(flagged.emv_hasReversal);
		assertTrue(flagged.emv_hasAdvise);
	}

	@Test
	public void pinRequestDisplayReachesThePinRequestListener() {
		// built without a PIN request listener, the SDK lets the reader's request go and is free again
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB);
		reader.askForPin();
		dev.emv_secondResponse(2, 3, null);
		assertFalse(IDT_Device.isCommandRunning);
		TestSupport.release(dev);
		StandInUsb.detach();

		List<Byte> modes = new ArrayList<Byte>();
		reader = new StandInReader(DEVICE_TYPE.DEVICE_VP3300_USB);
		dev = new IDT_Device(app, data -> { }, (mode, ksn, pan, timeoutS, timeoutM, language) -> modes.add(mode), ctx);
		app.connected = 0;
		connectUsb(dev, app, reader, DEVICE_TYPE.DEVICE_VP3300_USB, PID_VP3300_USB, 5000);
		reader.askForPin();
		dev.emv_secondResponse(2, 3, null);
		assertEquals(Arrays.asList((byte) 0x00), modes);
	}

	@Test
	public void vp8800AidLookupFiltersTheWholeList() {
		connect(DEVICE_TYPE.DEVICE_VP8800, StandInUsb.PID_VP8800);
		assertEquals(0, dev.ctls_setApplicationData(hex("9F0607A00000000310105F2A020840"), new ResDataStruct()));
		assertEquals(0, dev.ctls_setApplicationData(hex("9F0607A00000000410109F1A020124"), new ResDataStruct()));
		// the VP8800 is asked for all AIDs; the SDK picks the group of the one asked for
		ResDataStruct r = new ResDataStruct();
		assertEquals(0, dev.ctls_retrieveApplicationData("A0000000041010", r));
		assertEquals("9F0607A00000000410109F1A020124", hex(r.resData));
		assertEquals(1, sent(0x03, 0x05).size());
		// an AID missing from a good list is reported as not found
		r = new ResDataStruct();
		assertEquals(0xEE60, dev.ctls_retrieveApplicationData("A0000000051010", r));
		assertNull(r.resData);
		assertEquals(2, sent(0x03, 0x05).size());
	}
}
