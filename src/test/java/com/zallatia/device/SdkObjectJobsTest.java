package com.zallatia.device;

import static com.zallatia.device.TestSupport.hex;
import static com.zallatia.device.TestSupport.plug;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.stubs.StandInReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The jobs that need no stand-in link: the SDK object itself, USB bypass, UniPay R-APDU parsing and logging. */
@RunWith(RobolectricTestRunner.class)
public class SdkObjectJobsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private IDT_Device bypassDevice;

	@After
	public void resetStatics() {
		if (bypassDevice != null) {
			bypassDevice.externalDisconnect(); // stops the listen thread of the bypass link
		}
		IDT_Device.redirectDeviceOutput(false);
		while (IDT_Device.rVD(new byte[4000]) > 0) {
		}
		TestSupport.resetStatics();
		UMLog.setEnableVerbose(false);
		UMLog.close();
	}

	private int receivers(String action) {
		int n = 0;
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf((Application) ctx).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction(action)) {
				n++;
			}
		}
		return n;
	}

	// ---- Create the SDK object, wire listeners, release

	@Test
	public void createRegisterUnregisterRelease() {
		RecordingListener app = new RecordingListener();
		RecordingListener emv = new RecordingListener();
		IDT_Device dev = new IDT_Device(app, ctx);
		assertSame(dev, dev.getSDKInstance());
		// unregistering before anything was registered is ignored
		dev.unregisterListen();

		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_UNIMAG));
		dev.setEMVListener(emv);
		dev.registerListen();
		dev.registerListen();
		assertEquals(1, receivers(Intent.ACTION_HEADSET_PLUG));
		// the registered receiver hears the jack: an unplug reports the disconnection to both listeners
		plug(ctx, 1);
		plug(ctx, 0);
		assertEquals(1, app.disconnected);
		assertEquals(1, emv.disconnected);
		dev.unregisterListen();
		assertEquals(0, receivers(Intent.ACTION_HEADSET_PLUG));
		plug(ctx, 1);
		plug(ctx, 0);
		assertEquals(1, app.disconnected);

		// a Bluetooth type registers the Bluetooth receiver instead
		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_BTPAY));
		dev.registerListen();
		assertEquals(1, receivers(BluetoothDevice.ACTION_ACL_CONNECTED));
		assertEquals(0, receivers(Intent.ACTION_HEADSET_PLUG));
		dev.unregisterListen();
		assertEquals(0, receivers(BluetoothDevice.ACTION_ACL_CONNECTED));
		dev.release();
		assertEquals(2, app.disconnected);
		assertEquals(DEVICE_TYPE.DEVICE_UNKNOWN, dev.device_getDeviceType());

		// with a PIN listener given, a NEO2 reader can be selected although the main listener is no PIN listener
		OnReceiverListenerPIN pin = data -> { };
		OnReceiverListenerPINRequest pinRequest = (mode, ksn, pan, timeoutS, timeoutM, language) -> { };
		IDT_Device neo = new IDT_Device(app, pin, pinRequest, ctx);
		assertTrue(neo.device_setDeviceType(DEVICE_TYPE.DEVICE_NEO2_USB, 0x4480));
		neo.release();
		assertEquals(3, app.disconnected);
	}

	// ---- USB bypass: app-owned USB link and virtual data

	@Test
	public void usbBypassCarriesCommandsAndReplies() {
		RecordingListener app = new RecordingListener();
		IDT_Device dev = new IDT_Device(app, ctx);
		StandInReader reader = new StandInReader(DEVICE_TYPE.DEVICE_VP3300_USB);
		List<byte[]> sent = Collections.synchronizedList(new ArrayList<byte[]>());
		List<byte[]> replies = Collections.synchronizedList(new ArrayList<byte[]>());
		int[] opens = new int[1];
		USBBypassListener link = new USBBypassListener() {
			@Override
			public void connectToDevice() {
				opens[0]++;
			}

			@Override
			public void usbBypassData(byte[] data) {
				// the app's own link: hands the frame to the reader and feeds its reply back
				sent.add(data);
				byte[] reply = reader.answer(data);
				if (reply != null) {
					replies.add(reply);
					IDT_Device.receiveVirtualData(reply);
				}
			}
		};
		dev.setBypassListener(link);
		assertTrue(IDT_Device.getUSBBypass());
		assertTrue(dev.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_USB));
		bypassDevice = dev;
		dev.registerListen();
		assertEquals(1, opens[0]);
		assertTrue(dev.device_isConnected());
		assertEquals(0, app.connected); // the app reports the link itself
		dev.externalConnect();
		assertEquals(1, app.connected);

		sent.clear();
		replies.clear();
		StringBuilder version = new StringBuilder();
		assertEquals(0, dev.device_getFirmwareVersion(version));
		assertEquals(1, sent.size());
		assertArrayEquals(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0]), sent.get(0));
		byte[] reply = replies.get(0);
		assertEquals(new String(reply, 14, reply.length - 16, StandardCharsets.US_ASCII), version.toString());
		// the monitor shows the frame as sent and the reply as received
		assertArrayEquals(sent.get(0), app.outgoing.get(app.outgoing.size() - 1));
		assertArrayEquals(reply, app.incoming.get(app.incoming.size() - 1));

		StringBuilder serial = new StringBuilder();
		assertEquals(0, dev.config_getSerialNumber(serial));
		assertEquals(2, sent.size());
		assertEquals(0x12, sent.get(1)[10]);
		assertTrue(serial.length() > 0);

		dev.externalDeviceNotFound();
		dev.externalDisconnect();
		assertEquals(1, app.disconnected);
		// with the output no longer redirected, the app's connect report is ignored
		IDT_Device.redirectDeviceOutput(false);
		dev.externalConnect();
		assertEquals(1, app.connected);
		dev.clearBypassListener();
		assertFalse(IDT_Device.getUSBBypass());
		bypassDevice = null;
	}

	@Test
	public void virtualDataIsReadInOrderInPiecesAndCappedAt4000Bytes() {
		byte[] a = hex("0102030405");
		byte[] b = hex("0607");
		IDT_Device.receiveVirtualData(a);
		IDT_Device.receiveVirtualData(null);
		IDT_Device.receiveVirtualData(new byte[0]);
		IDT_Device.receiveVirtualData(b);
		byte[] part = new byte[3];
		assertEquals(3, IDT_Device.rVD(part));
		assertArrayEquals(hex("010203"), part);
		byte[] rest = new byte[10];
		assertEquals(4, IDT_Device.rVD(rest));
		assertArrayEquals(hex("04050607"), Arrays.copyOf(rest, 4));
		assertEquals(0, IDT_Device.rVD(rest));

		byte[] big = new byte[4100];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		IDT_Device.receiveVirtualData(big);
		IDT_Device.receiveVirtualData(b);
		byte[] all = new byte[5000];
		assertEquals(4000, IDT_Device.rVD(all));
		assertArrayEquals(Arrays.copyOf(big, 4000), Arrays.copyOf(all, 4000));
		assertEquals(0, IDT_Device.rVD(all));
	}

	// ---- UniPay EMV over audio: R-APDU parsing, masked/encrypted tags

	/** The TLVs inside the 70 template of a rebuilt R-APDU, which must end in 90 00. */
	private static Map<String, byte[]> templateTags(byte[] rapdu) {
		assertArrayEquals(hex("9000"), Arrays.copyOfRange(rapdu, rapdu.length - 2, rapdu.length));
		Map<String, byte[]> outer = Common.processTLV(Arrays.copyOf(rapdu, rapdu.length - 2)).get("tags");
		assertEquals(Collections.singleton("70"), outer.keySet());
		return Common.processTLV(outer.get("70")).get("tags");
	}

	private static byte[] rapdu(String body) {
		int len = body.length() / 2;
		String l = len > 127 ? "81" + String.format("%02X", len) : String.format("%02X", len);
		return hex("70" + l + body + "9000");
	}

	@Test
	public void uniPayReadRecordSortsPlainMaskedAndEncryptedTags() {
		IDT_Device dev = new IDT_Device(new RecordingListener(), ctx);
		dev.setEncryptedUniPay(true);
		dev.startUniPayEMV();
		String pan = "4761739001010010";
		String track2 = "4761739001010010D22122011143804400";
		String enc57 = "00112233445566778899AABBCCDDEEFF";
		String ksn = "FFFF9876543210E00001";
		byte[] rec1 = rapdu("5AA108" + pan + "57C110" + enc57 + "DFEE120A" + ksn
				+ "9F0702FF00" + "8C0E9F02069F03069F1A0295055F2A02");
		Map<String, byte[]> plain = templateTags(dev.parseR_APDU(rec1));
		assertArrayEquals(hex("FF00"), plain.get("9F07"));
		assertArrayEquals(hex("9F02069F03069F1A0295055F2A02"), plain.get("8C"));
		assertArrayEquals(new byte[16], plain.get("57")); // the encrypted value is replaced by zeros
		assertEquals(3, plain.size());
		assertArrayEquals(hex(pan), dev.getUniPayMaskedTags().get("5A"));
		assertArrayEquals(hex(enc57), dev.getUniPayEncryptedTags().get("57"));
		assertArrayEquals(hex(ksn), dev.getUniPayEncryptedTags().get("DFEE12"));

		// a second record of the same transaction adds to the maps; a 200-byte value keeps its long length
		dev.completeUniPayEMV();
		StringBuilder sdad = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			sdad.append(String.format("%02X", i));
		}
		byte[] rec2 = rapdu("5F24A103221231" + "9F4B81C8" + sdad);
		plain = templateTags(dev.parseR_APDU(rec2));
		assertArrayEquals(hex(sdad.toString()), plain.get("9F4B"));
		assertEquals(2, dev.getUniPayMaskedTags().size());
		dev.endUniPayEMV();

		// a new transaction starts with empty maps; a failed status word comes back untouched
		dev.startUniPayEMV();
		assertTrue(dev.getUniPayMaskedTags().isEmpty());
		byte[] notFound = hex("6A82");
		assertSame(notFound, dev.parseR_APDU(notFound));
		assertNotNull(dev.getUniPayEncryptedTags());
		assertTrue(dev.getUniPayEncryptedTags().isEmpty());
	}

	@Test
	public void rApduParsingKeepsWhatItCannotRebuild() {
		IDT_Device dev = new IDT_Device(new RecordingListener(), ctx);
		dev.startUniPayEMV();
		// a value running past the end: returned as it came
		byte[] truncated = hex("7005" + "9F0708FF00" + "9000");
		assertSame(truncated, dev.parseR_APDU(truncated));
		// encrypted PAN gets a filler of FF in the plain template
		byte[] encPan = rapdu("5AC108" + "0102030405060708");
		assertArrayEquals(hex("FFFFFFFFFFFFFFFFFFFF"), templateTags(dev.parseR_APDU(encPan)).get("5A"));
		assertArrayEquals(hex("0102030405060708"), dev.getUniPayEncryptedTags().get("5A"));
		// zero padding where a tag should start: the raw template is returned, the masked tag still sorted out
		byte[] padded = hex("700E" + "5F20A103414243" + "9F0702FF00" + "0000" + "9000");
		byte[] out = dev.parseR_APDU(padded);
		assertArrayEquals(padded, out);
		assertArrayEquals(hex("414243"), dev.getUniPayMaskedTags().get("5F20"));
	}

	// ---- SDK logging

	@Test
	public void logsAreSavedExportedAndDeleted() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = new File(Common.getSDRootFilePath());
		IDT_Device dev = new IDT_Device(new RecordingListener(), ctx);
		// nothing saved yet: nothing to export
		assertNull(dev.log_exportLogs());

		ShadowLog.clear();
		dev.log_setVerboseLoggingEnable(false);
		dev.log_setSaveLogEnable(true);
		assertTrue(ShadowLog.getLogsForTag("SDK::CommManager").isEmpty());
		dev.log_setVerboseLoggingEnable(true);
		dev.log_setSaveLogEnable(true);
		assertFalse(ShadowLog.getLogsForTag("SDK::CommManager").isEmpty());
		dev.log_setSaveLogEnable(false);
		File[] saved = root.listFiles((d, n) -> n.startsWith("IDT_Log_Txt_"));
		assertTrue(saved.length >= 1);

		String zip = dev.log_exportLogs();
		String name = "IDT_Log_" + Build.MODEL.replaceAll(" ", "") + "_" + Build.VERSION.RELEASE + ".zip";
		assertEquals(root.getPath() + File.separator + name, zip);
		List<String> entries = new ArrayList<String>();
		String text = "";
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				entries.add(e.getName());
				text += new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		assertEquals(saved.length, entries.size());
		assertTrue(entries.contains(saved[0].getName()));
		assertTrue(text.contains("SDK::CommManager"));
		// the exported logs are deleted, the zip stays
		assertEquals(0, root.listFiles((d, n) -> n.startsWith("IDT_Log_Txt_")).length);
		assertTrue(new File(zip).isFile());

		// delete counts the logs in the app's files and on the storage root
		try (FileOutputStream f = new FileOutputStream(new File(ctx.getFilesDir(), "IDT_Log_Txt_old.txt"))) {
			f.write('x');
		}
		dev.log_setSaveLogEnable(true);
		dev.log_setSaveLogEnable(false);
		assertEquals(2, dev.log_deleteLogs());
		assertEquals(0, root.listFiles((d, n) -> n.startsWith("IDT_Log_Txt_")).length);
		assertFalse(new File(ctx.getFilesDir(), "IDT_Log_Txt_old.txt").exists());
	}
}
