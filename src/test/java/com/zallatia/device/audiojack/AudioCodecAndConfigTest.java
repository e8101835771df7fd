/*
 * Checks that F2FCodec turns frames into 16-bit PCM that a second codec with the same rate and
 * baud decodes back byte for byte. This holds at each template rate, with random read sizes, with
 * either polarity and with added noise. Also checks that UmXmlParser picks a Phone entry by
 * manufacturer and model and returns templates. Last, it checks that UniMagConfigHelper uses a set
 * file only when that file has an entry for this phone, and otherwise the shipped configuration.
 * Robolectric supplies the context, its files directory and the Build values the tests depend on.
 */
package com.zallatia.device.audiojack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ReaderInfo.SupportStatus;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.config.UmXmlParser;
import com.zallatia.device.audiojack.config.UniMagConfigHelper;
import com.zallatia.device.audiojack.io.F2FCodec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio line codec and the reader configuration XML. */
@RunWith(RobolectricTestRunner.class)
public class AudioCodecAndConfigTest {

	/** Input rate, output rate and baud of the auto-config templates. */
	private static final int[][] TEMPLATE_RATES = {
			{48000, 48000, 9600}, {48000, 48000, 4800}, {44100, 48000, 9600}, {32000, 48000, 4800},
			{24000, 48000, 2400}, {16000, 48000, 2400}, {11025, 48000, 2400},
	};

	/**
	 * The Robolectric application, whose files directory holds every XML file this class writes.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Rebuilds little-endian 16-bit samples: the low byte is masked to stay unsigned, while the
	 * high byte keeps its sign when shifted. For example 0x34,0x12 gives 0x1234 and 0x00,0x80
	 * gives -32768. An odd trailing byte is dropped by the integer division.
	 */
	private static short[] samples(byte[] pcm) {
		short[] s = new short[pcm.length / 2];
		for (int i = 0; i < s.length; i++) {
			s[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
		}
		return s;
	}

	private static short[] concat(short[] a, short[] b) {
		short[] r = new short[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Feeds the samples in chunks of random size, as the record thread's reads would. */
	private static void feed(F2FCodec dec, short[] pcm, Random rnd) {
		int at = 0;
		while (at < pcm.length) {
			// Each chunk is 1 to 700 samples, cut to what remains. The decoder must therefore
			// carry partly decoded bits across calls.
			int n = Math.min(pcm.length - at, 1 + rnd.nextInt(700));
			dec.decode(pcm, at, n);
			at += n;
		}
	}

	private static short[] noise(int n, Random rnd) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++) {
			// nextInt(1001) yields 0..1000, so each noise sample lies in -500..500 inclusive.
			s[i] = (short) (rnd.nextInt(1001) - 500);
		}
		return s;
	}

	@Test
	public void f2fRoundTripsAtEveryTemplateRateInAnyChunksAndEitherPolarity() {
		// A fixed seed makes the frame bytes, chunk sizes and inversion runs repeat exactly on
		// every run.
		Random rnd = new Random(11);
		byte[] frame = new byte[200];
		rnd.nextBytes(frame);
		// The first three bytes are fixed to all-zero, all-one and alternating (01010101) bit
		// patterns ahead of the random rest.
		frame[0] = 0x00;
		frame[1] = (byte) 0xFF;
		frame[2] = 0x55;
		byte[] ack = {0x06, 0x02};
		for (int[] t : TEMPLATE_RATES) {
			// Both the input and output rate of each template row are tried, each with that row's
			// baud.
			for (int rate : new int[] {t[0], t[1]}) {
				F2FCodec enc = new F2FCodec(rate, t[2]);
				// two frames back to back: the level carries over and the marks between them end the first
				short[] pcm = concat(samples(enc.encode(frame, 20)), samples(enc.encode(ack, 4)));
				for (boolean inverted : new boolean[] {false, true}) {
					// Each polarity works on its own copy, so the inverted run does not alter the
					// PCM the plain run uses.
					short[] line = pcm.clone();
					if (inverted) {
						for (int i = 0; i < line.length; i++) {
							// Negating every sample flips the signal's polarity, and the decoder
							// must still yield the same bytes.
							line[i] = (short) -line[i];
						}
					}
					// A fresh decoder for each case, so no state carries over from an earlier rate
					// or polarity.
					F2FCodec dec = new F2FCodec(rate, t[2]);
					feed(dec, line, rnd);
					String at = rate + " Hz " + t[2] + " baud" + (inverted ? " inverted" : "");
					assertArrayEquals(at, frame, dec.nextFrame());
					assertArrayEquals(at, ack, dec.nextFrame());
					// Exactly two frames come out, and the third call finding nothing shows the
					// trailing signal adds no stray frame.
					assertNull(at, dec.nextFrame());
				}
			}
		}
	}

	@Test
	public void noiseDecodesNoFrameAndLeavesAFrameIntact() {
		Random rnd = new Random(5);
		F2FCodec dec = new F2FCodec(44100, 9600);
		// One second of noise at 44100 Hz must decode to no frame.
		feed(dec, noise(44100, rnd), rnd);
		assertNull(dec.nextFrame());

		byte[] frame = "ViVOtech2".getBytes(StandardCharsets.US_ASCII);
		// A separate codec encodes, so the decoder that has just heard noise keeps its own state.
		short[] signal = samples(new F2FCodec(44100, 9600).encode(frame, 20));
		short[] hiss = noise(signal.length, rnd);
		for (int i = 0; i < signal.length; i++) {
			signal[i] += hiss[i];
		}
		feed(dec, signal, rnd);
		// A further 4410 samples (0.1 s) of noise after the frame must neither lose the frame nor
		// add one.
		feed(dec, noise(4410, rnd), rnd);
		assertArrayEquals(frame, dec.nextFrame());
		assertNull(dec.nextFrame());
	}

	private File write(String name, String xml) throws IOException {
		File f = new File(ctx.getFilesDir(), name);
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void parserPicksThePhoneEntryAndReturnsTheTemplates() throws IOException {
		File f = write("phones.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<ReaderConfig version=\"3.1\">\n"
				+ " <Phone manufacturer=\"*\" model=\"*\"><BaudRate>9600</BaudRate></Phone>\n"
				+ " <Phone manufacturer=\"Acme\" model=\"*\"><BaudRate>4800</BaudRate></Phone>\n"
				+ " <Phone manufacturer=\"acme\" model=\"X1\">\n"
				+ "  <FrequenceInput>44100</FrequenceInput> <BaudRate>2400</BaudRate>\n"
				+ "  <PowerupLastBeforeCMD>300</PowerupLastBeforeCMD>\n"
				+ "  <Support reader=\"DEVICE_UNIPAY\">SUPPORTED</Support>\n"
				+ " </Phone>\n"
				+ " <Template name=\"T1\"><FrequenceInput>32000</FrequenceInput><BaudRate>4800</BaudRate></Template>\n"
				+ " <Template name=\"T2\"><FrequenceInput>16000</FrequenceInput><BaudRate>2400</BaudRate></Template>\n"
				+ "</ReaderConfig>\n");
		String path = f.getPath();

		// "ACME"/"x1" selects the "acme"/"X1" entry over "Acme"/"*" and "*"/"*". Matching here
		// ignores case and prefers an exact model. An output rate of 48000 is asserted although
		// that entry sets none.
		UmXmlParser.UMXmlParseResult exact = UmXmlParser.parseFile(path, "ACME", "x1", false);
		assertTrue(exact.fileExists);
		assertEquals("3.1", exact.version);
		assertEquals(2400, exact.config.getBaudRate());
		assertEquals(44100, exact.config.getFrequenceInput());
		assertEquals(48000, exact.config.getFrequenceOutput());
		assertEquals(300, exact.config.getPowerupLastBeforeCMD());
		assertEquals(SupportStatus.SUPPORTED, exact.config.querySupportStatus(DEVICE_TYPE.DEVICE_UNIPAY));
		// A reader without a Support element reports UNSUPPORTED.
		assertEquals(SupportStatus.UNSUPPORTED, exact.config.querySupportStatus(DEVICE_TYPE.DEVICE_UNIMAG));
		// With the last argument false, no templates are gathered.
		assertTrue(exact.templates.isEmpty());
		// No Acme entry names Z9, so the Acme wildcard entry with 4800 applies.
		assertEquals(4800, UmXmlParser.parseFile(path, "Acme", "Z9", false).config.getBaudRate());
		// the model alone does not match another maker's entry: the "*" entry serves
		assertEquals(9600, UmXmlParser.parseFile(path, "Other", "X1", false).config.getBaudRate());

		// Null phone names with templates requested give no config and the Template elements in
		// file order.
		UmXmlParser.UMXmlParseResult all = UmXmlParser.parseFile(path, null, null, true);
		assertNull(all.config);
		assertEquals(2, all.templates.size());
		assertEquals("T1", all.templates.get(0).getModelNumber());
		assertEquals(32000, all.templates.get(0).getFrequenceInput());
		assertEquals(2400, all.templates.get(1).getBaudRate());

		// without templates every entry is one
		File phonesOnly = write("phonesOnly.xml", "<ReaderConfig version=\"1\">"
				+ "<Phone manufacturer=\"*\" model=\"*\"><BaudRate>9600</BaudRate></Phone>"
				+ "<Phone manufacturer=\"Acme\" model=\"X1\"><BaudRate>2400</BaudRate></Phone></ReaderConfig>");
		// With no Template elements, the Phone entries are returned as templates in file order.
		List<StructConfigParameters> entries = UmXmlParser.parseFile(phonesOnly.getPath(), null, null, true).templates;
		assertEquals(2, entries.size());
		assertEquals(2400, entries.get(1).getBaudRate());

		// a missing file and a broken file give no templates
		UmXmlParser.UMXmlParseResult missing = UmXmlParser.parseFile(path + ".none", null, null, true);
		assertFalse(missing.fileExists);
		// Both a missing file and a truncated one give null templates, and fileExists tells the
		// two apart.
		assertNull(missing.templates);
		File broken = write("broken.xml", "<ReaderConfig><Phone manufacturer=\"*\" model=\"*\"><BaudRate>96");
		UmXmlParser.UMXmlParseResult bad = UmXmlParser.parseFile(broken.getPath(), null, null, true);
		assertTrue(bad.fileExists);
		assertNull(bad.templates);
	}

	@Test
	public void shippedConfigurationLoadsWhenNoUsableFileIsSet() throws IOException {
		UniMagConfigHelper helper = new UniMagConfigHelper(null, ctx, 4, 0);
		// no file set and no search: nothing to load
		assertFalse(helper.loadingXMLFile(false));
		// Searching loads the shipped configuration, whose values and version "1.0" are asserted
		// below.
		assertTrue(helper.loadingXMLFile(true));
		StructConfigParameters cfg = helper.getConfigParams();
		assertEquals(48000, cfg.getFrequenceInput());
		assertEquals(48000, cfg.getFrequenceOutput());
		assertEquals(9600, cfg.getBaudRate());
		assertEquals(200, cfg.getPowerupLastBeforeCMD());
		assertEquals(SupportStatus.SUPPORTED, cfg.querySupportStatus(DEVICE_TYPE.DEVICE_VP3300_AJ));
		assertEquals("1.0", helper.getLoadedXmlVersion());

		// a set file with an entry for this phone wins; one without falls back to the shipped file
		File mine = write("mine.xml", "<ReaderConfig version=\"7\"><Phone manufacturer=\"" + Build.MANUFACTURER
				+ "\" model=\"" + Build.MODEL + "\"><BaudRate>2400</BaudRate></Phone></ReaderConfig>");
		UniMagConfigHelper set = new UniMagConfigHelper(null, ctx, 4, 0);
		set.setPathFileName(mine.getPath());
		assertTrue(set.loadingXMLFile(false));
		assertEquals(2400, set.getConfigParams().getBaudRate());
		assertEquals("7", set.getLoadedXmlVersion());
		File other = write("other.xml", "<ReaderConfig version=\"8\"><Phone manufacturer=\"Acme\" model=\"X1\">"
				+ "<BaudRate>4800</BaudRate></Phone></ReaderConfig>");
		UniMagConfigHelper fallback = new UniMagConfigHelper(null, ctx, 4, 0);
		fallback.setPathFileName(other.getPath());
		// other.xml has only an Acme X1 entry, so loading without a search fails. Searching then
		// falls back to the shipped version "1.0".
		assertFalse(fallback.loadingXMLFile(false));
		assertTrue(fallback.loadingXMLFile(true));
		assertEquals(9600, fallback.getConfigParams().getBaudRate());
		assertEquals("1.0", fallback.getLoadedXmlVersion());
	}
}
