package com.zallatia.device;

import static com.zallatia.device.TestSupport.hex;
import static com.zallatia.device.TestSupport.plug;
import static com.zallatia.device.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;
import com.zallatia.stubs.StandInAudio;
import com.zallatia.stubs.StandInReader;
import com.zallatia.stubs.StandInUsb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Firmware update through FirmwareUpdateTool, a USB script and the audio .bin upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.class)
public class FirmwareUpdateJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final RecordingListener app = new RecordingListener();
	private final Progress fw = new Progress();
	private IDT_Device dev;
	private StandInReader reader;

	/** Records the firmware tool's callbacks. */
	private static class Progress implements FirmwareUpdateToolMsg {
		/**
		 * The lists are synchronized and the challenge fields volatile because callbacks may
		 * arrive on another thread while the test polls them through waitFor.
		 */
		final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
		final List<Integer> results = Collections.synchronizedList(new ArrayList<Integer>());
		volatile byte[] challenge;
		volatile int challengeCode;

		public void onReceiveMsgUpdateFirmwareProgress(int percent) { progress.add(percent); }
		public void onReceiveMsgUpdateFirmwareResult(int code) { results.add(code); }
		public void onReceiveMsgChallengeResult(int code, byte[] c) {
			challenge = c;
			challengeCode = code;
		}
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(dev);
	}

	private void connectUsb(DEVICE_TYPE type, int pid) {
		reader = new StandInReader(type);
		dev = new IDT_Device(app, ctx);
		TestSupport.connectUsb(dev, app, reader, type, pid, 15000);
	}

	private void connectAudio(DEVICE_TYPE type) {
		reader = new StandInReader(type);
		StructConfigParameters cfg = new StructConfigParameters();
		StandInAudio.attach(reader, cfg.getFrequenceInput(), cfg.getBaudRate());
		dev = new IDT_Device(app, ctx);
		assertTrue(dev.device_setDeviceType(type));
		dev.device_connectWithProfile(cfg);
		dev.registerListen();
		// A headset-plug broadcast with state 1 starts the audio connection. The wait ends once
		// the listener has seen a connection and the SDK reports connected.
		plug(ctx, 1);
		waitFor(() -> app.connected > 0 && dev.device_isConnected(), 15000);
	}

	/** An IDG command frame as hex. */
	private static String idg(int cmd, int sub, String data) {
		return hex(Common.grsiP2Command((byte) cmd, (byte) sub, Common.getBytesFromHexString(data)));
	}

	/** A script that sends each frame and waits for what a reader of the type answers to it. */
	private File script(DEVICE_TYPE type, String... frames) throws Exception {
		// A separate reader of the same type computes each expected reply. So the WAIT lines hold
		// what the connected reader will answer, and nothing is sent to that reader while the file
		// is built.
		StandInReader twin = new StandInReader(type);
		// The first line must carry "- 1M", as the refusal test shows, and the timeout line
		// follows it.
		StringBuilder s = new StringBuilder("#VP3300 - 1M\nTIMEOUT:5000\n");
		for (String f : frames) {
			s.append("SEND:").append(f).append('\n');
			s.append("WAIT:").append(hex(twin.answer(Common.getBytesFromHexString(f)))).append('\n');
		}
		// END> closes the script, though the last test shows a script without it still loads.
		s.append("END>\n");
		File f = tmp.newFile("fw.txt");
		Files.write(f.toPath(), s.toString().getBytes(StandardCharsets.US_ASCII));
		return f;
	}

	@Test
	public void usbScriptErasesThenUpdatesWithProgress() throws Exception {
		connectUsb(DEVICE_TYPE.DEVICE_VP3300_USB, 0x3530);
		String erase = idg(0xC7, 0x12, "");
		String block1 = idg(0xC7, 0x13, "0001A1A2A3A4");
		String block2 = idg(0xC7, 0x13, "0002B1B2B3B4");
		FirmwareUpdateTool tool = new FirmwareUpdateTool(fw, ctx);
		dev.setIDT_Device(tool);
		assertTrue(tool.setFirmwareFile(script(DEVICE_TYPE.DEVICE_VP3300_USB, erase, block1, block2).getPath()));
		// Cleared after loading so that the list holds only what the updates send.
		reader.commands.clear();

		// first pass: the erase, then 310 (no progress yet)
		assertTrue(tool.updateFirmware());
		// The first call sends only the erase frame and reports 310 with no progress. A second
		// call is needed to run the whole script.
		waitFor(() -> fw.results.size() == 1, 15000);
		assertEquals(Integer.valueOf(310), fw.results.get(0));
		assertEquals(Collections.emptyList(), fw.progress);
		// second pass: the whole script with progress, then 301
		assertTrue(tool.updateFirmware());
		waitFor(() -> fw.results.size() == 2, 15000);
		assertEquals(Integer.valueOf(301), fw.results.get(1));
		assertFalse(fw.progress.isEmpty());
		List<String> sent = new ArrayList<String>();
		for (byte[] c : reader.commands) {
			sent.add(hex(c));
		}
		// The erase appears twice: once from the first pass and again as the first line of the
		// second.
		assertEquals(Arrays.asList(erase, erase, block1, block2), sent);
	}

	@Test
	public void audioBinUploadAfterChallenge() throws Exception {
		connectAudio(DEVICE_TYPE.DEVICE_VP3300_AJ);
		FirmwareUpdateTool tool = new FirmwareUpdateTool(fw, ctx);
		dev.setIDT_Device(tool);
		// the mistake: no .bin loaded yet
		assertFalse(tool.updateFirmware(new byte[8]));
		assertEquals(Collections.singletonList(306), fw.results);

		// 512 bytes make exactly two 256-byte blocks, and the fill only makes the bytes differ.
		byte[] bin = new byte[512];
		for (int i = 0; i < bin.length; i++) {
			bin[i] = (byte) (i * 7 + i / 256);
		}
		File f = tmp.newFile("fw.bin");
		Files.write(f.toPath(), bin);
		assertTrue(tool.setFirmwareFile(f.getPath()));
		assertTrue(tool.getChallenge());
		waitFor(() -> fw.challengeCode != 0, 15000);
		assertEquals(301, fw.challengeCode);
		// the reader's own challenge, which a twin of it gives too
		byte[] twin = new StandInReader(DEVICE_TYPE.DEVICE_VP3300_AJ).answer(Common.grsiP2Command((byte) 0x7F, (byte) 0x01, new byte[0]));
		// An IDG reply's data starts at byte 14: after the 10-byte header, command, status and two
		// length bytes. So bytes 14 to 22 are the 8-byte challenge.
		assertEquals(hex(Arrays.copyOfRange(twin, 14, 22)), hex(fw.challenge));
		assertTrue(tool.updateFirmware(fw.challenge));
		waitFor(() -> fw.results.size() == 2, 15000);
		assertEquals(Integer.valueOf(301), fw.results.get(1));
		assertEquals(Integer.valueOf(100), fw.progress.get(fw.progress.size() - 1));
		// the loader got both blocks, by index, after the challenge response
		List<String> fwCmds = new ArrayList<String>();
		for (byte[] c : reader.commands) {
			String h = hex(c);
			// Only frames that carry the header followed by command 7F are kept.
			int at = h.indexOf("5669564F746563683200" + "7F");
			if (at >= 0) {
				// sub-command, and a block's index
				fwCmds.add(h.substring(at + 22, at + 24) + (h.startsWith("03", at + 22) ? h.substring(at + 28, at + 32) : ""));
			}
		}
		// In hex, offset 22 is byte 11, the sub-command. For sub-command 03, characters 28 to 32
		// are bytes 14 and 15, the block index. So both blocks go out in order between 02 and 04.
		assertEquals(Arrays.asList("01", "02", "030000", "030001", "04"), fwCmds);
	}

	@Test
	public void usbScriptNeedsA1MLineAndFailsAfterThreeUnansweredResends() throws Exception {
		connectUsb(DEVICE_TYPE.DEVICE_VP3300_USB, 0x3530);
		FirmwareUpdateTool tool = new FirmwareUpdateTool(fw, ctx);
		dev.setIDT_Device(tool);
		String beep = idg(0x0B, 0x01, "01");
		String[] lines = { "#VP3300", "TIMEOUT:5000", "SEND:" + beep, "WAIT:" + idg(0x0B, 0x00, "99"), "END>" };
		// without a "- 1M" line the file is refused
		assertEquals(27392, dev.device_updateFirmware(lines));
		lines[0] = "#VP3300 - 1M";
		reader.commands.clear();
		// 0 only means the update started, and the outcome comes later through the callback. Here
		// that outcome is 303, because the awaited reply never arrives.
		assertEquals(0, dev.device_updateFirmware(lines));
		waitFor(() -> !fw.results.isEmpty(), 15000);
		assertEquals(Collections.singletonList(303), fw.results);
		// sent once and re-sent three times
		assertEquals(4, reader.commands.size());
	}

	@Test
	public void binFileMustBeWholeBlocksAndTheResponseFitTheMode() throws Exception {
		connectUsb(DEVICE_TYPE.DEVICE_VP3300_USB, 0x3530);
		FirmwareUpdateTool tool = new FirmwareUpdateTool(fw, ctx);
		dev.setIDT_Device(tool);
		File odd = tmp.newFile("odd.bin");
		Files.write(odd.toPath(), new byte[300]);
		// 300 bytes is not a whole number of 256-byte blocks, so loading fails and no CRC is
		// available.
		assertFalse(tool.setFirmwareFile(odd.getPath()));
		assertNull(tool.getCRCOfBinFile());
		File enc = tmp.newFile("enc.bin");
		Files.write(enc.toPath(), new byte[516]);
		assertFalse(tool.setFirmwareFile(enc.getPath()));	// 516 is no whole number of 256-byte blocks
		// The same 516 bytes are accepted as an encrypted .bin file.
		assertTrue(tool.setFirmwareEncryptedBINFile(enc.getPath()));
		// an encrypted update takes a 24-byte response, a plain one 8 bytes
		assertFalse(tool.updateFirmware(new byte[8]));
		Files.write(odd.toPath(), new byte[512]);
		assertTrue(tool.setFirmwareFile(odd.getPath()));
		assertFalse(tool.updateFirmware(new byte[24]));
		// Results arrive in call order: 309 for the 8-byte response with the encrypted file, then
		// 308 for the 24-byte response with the plain one.
		assertEquals(Arrays.asList(309, 308), fw.results);
	}

	@Test
	public void scriptWithoutEndLineAndTooShortFmFileLoadWithoutThrowing() throws Exception {
		FirmwareUpdateTool tool = new FirmwareUpdateTool(fw, ctx);
		File txt = tmp.newFile("noend.txt");
		Files.write(txt.toPath(), "#VP3300 - 1M\nTIMEOUT:5000\n".getBytes(StandardCharsets.US_ASCII));
		// A script with no END> line still loads, and its commands are just the lines present.
		assertTrue(tool.setFirmwareFile(txt.getPath()));
		assertEquals(Arrays.asList("#VP3300 - 1M", "TIMEOUT:5000"), Arrays.asList(tool.getFmFile().commands));
		File fm = tmp.newFile("short.fm");
		Files.write(fm.toPath(), new byte[100]);
		// A 100-byte .fm file is refused.
		assertFalse(tool.setFirmwareFile(fm.getPath()));
	}
}
