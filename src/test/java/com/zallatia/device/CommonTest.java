/*
 * Exercises the static helpers in Common that build and check reader frames: IDG frames with their
 * CRC, the 02-length-body-LRC-SUM-03 frames of makeCommand, ACK/NAK detection and error codes, TLV
 * parsing into plain, masked and encrypted maps, and hex conversion. Common keeps the device type
 * as static state, and that type changes how makeCommand frames a command. The tests that set it
 * rely on the @After method to put it back to unknown.
 */
package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The framing, checksum, ACK/NAK and TLV rules that every reader command rests on. */
public class CommonTest {

	@After
	public void resetType() {
		Common.setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN);
	}

	private static byte[] hex(String s) {
		return Common.getBytesFromHexString(s);
	}

	@Test
	public void commandFramesMatchTheFixedFramesOfTheCode() {
		// IDTechUsbHid's fixed boot-loader reply and UsbController's Augusta swipe poll
		assertEquals("5669564F746563683200C7000000866E",
				Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xC7, (byte) 0x00, new byte[0])));
		// The frame is the fixed header, then command 02 and sub-command 40. A two-byte big-endian
		// data length 0001 follows, then the data 1E, then the two CRC bytes 21F3.
		assertEquals("5669564F7465636832000240" + "00011E21F3",
				Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x40, new byte[] { 0x1E })));
		// makeCommand wraps a body as 02, the length low byte first (05 00), the body, then LRC 55
		// (73^46^51^01^30) and SUM 3B (the low byte of 0x13B), then 03.
		assertArrayEquals(hex("0205007346510130553B03"), Common.makeCommand("7346510130"));
		// an IDG frame passes through; null stays null; audio readers get the 0x55 preamble
		byte[] idg = Common.grsiP2Command((byte) 0x29, (byte) 0x00, null);
		assertArrayEquals(idg, Common.makeCommand(Common.getHexStringFromBytes(idg)));
		assertNull(Common.makeCommand(null));
		// The same framing for AABB gives LRC 11 and SUM 65, and here the frame follows three 0x55
		// bytes.
		assertArrayEquals(hex("555555020200AABB116503"), Common.makeCommand("AABB", 3));
		// BTMag commands are sent whole: 02 body 03 check, as the fixed frames of the MSR settings
		String[] btmag = { "025317010D0349", "02531701000344", "025321010D037F", "02532101000372", "02531A01310378" };
		for (String frame : btmag) {
			String body = frame.substring(2, frame.length() - 4);
			// Each fixed frame must equal 02, its body, 03 and the first value getSUM_And_LRC
			// gives for that body.
			assertEquals(frame, "02" + body + "03" + Common.getSUM_And_LRC(body).get(0));
		}
		// USB IDG readers get the frame behind one byte of its length, VP8800 without it
		Common.setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
		// The 0x29 frame with no data is 16 bytes: 10 of header, command, sub-command, two length
		// bytes and two CRC bytes. So the USB form starts with 16.
		assertEquals(16, Common.makeCommand(Common.getHexStringFromBytes(idg))[0]);
		Common.setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
		assertArrayEquals(idg, Common.makeCommand(Common.getHexStringFromBytes(idg)));
		Common.setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG);
		assertArrayEquals(hex("02531A01310378"), Common.makeCommand("02531A01310378"));
	}

	@Test
	public void checksumsFoldAsTheReadersExpect() {
		// The CRC is folded byte by byte from a seed of 0xFFFF over everything before the CRC
		// field. The result must match the 866E that ends the C7 frame above.
		short crc = (short) 0xFFFF;
		for (byte b : hex("5669564F746563683200C7000000")) {
			crc = Common.crc_Update(crc, b);
		}
		assertEquals(0x866E, crc & 0xFFFF);
		// LRC is the XOR of the bytes: 01^02^04 = 07 and AA^BB = 11. SUM keeps the low byte of the
		// total: F0+20 = 0x110 gives 10.
		assertEquals("07", Common.getLRC("010204"));
		assertEquals("11", Common.getLRC("AABB"));
		assertEquals("10", Common.getSUM("F020"));
		List<String> both = Common.getSUM_And_LRC("AABB");
		// Index 1 of the pair is the SUM: AA+BB = 0x165 gives 65.
		assertEquals("65", both.get(1));
	}

	@Test
	public void ackNakAndErrorCodes() {
		// checkACK gives 1 for the ACK frame, 0 for a NAK (15) whether framed or bare, and -1 for
		// null.
		assertEquals(1, Common.Response.checkACK(hex("0201000600000003")));
		assertEquals(0, Common.Response.checkACK(hex("020300158122A1B203")));
		assertEquals(0, Common.Response.checkACK(hex("158100")));
		assertEquals(-1, Common.Response.checkACK(null));
		byte[] idgError = Common.grsiP2Command((byte) 0x03, (byte) 0x08, null);
		// An IDG reply with a nonzero status byte after the command, here 08, also counts as 0.
		assertEquals(0, Common.Response.checkACK(idgError));
		assertEquals(1, Common.Response.checkUMACK(hex("0602")));
		assertEquals(0, Common.Response.checkUMACK(hex("15")));
		// NAK codes are unsigned, high byte first
		assertEquals(0xF081, Common.Response.ErrorCode(hex("02030015F08100000003")));
		assertEquals(0x8100, Common.Response.ErrorCode(hex("158100")));
		// A bare ACK carries no code and yields 9.
		assertEquals(9, Common.Response.ErrorCode(hex("06")));
	}

	@Test
	public void tlvParsingAndEncoding() {
		Map<String, String> tags = new LinkedHashMap<String, String>();
		tags.put("9F02", "000000001000");
		tags.put("DFEF1A", "");
		tags.put("5A", "4761739001010010");
		// The second argument is written as a leading byte before the TLVs, so the TLV data starts
		// at index 1.
		byte[] encoded = Common.encodeTags(tags, 30);
		assertEquals(30, encoded[0]);
		byte[] tlv = new byte[encoded.length - 1];
		System.arraycopy(encoded, 1, tlv, 0, tlv.length);
		Map<String, Map<String, byte[]>> parsed = Common.processTLV(tlv);
		assertEquals("000000001000", Common.getHexStringFromBytes(parsed.get("tags").get("9F02")));
		assertEquals(0, parsed.get("tags").get("DFEF1A").length);
		// Tags come back in the LinkedHashMap's insertion order. So re-encoding the parsed map
		// reproduces the input hex exactly, including the zero-length DFEF1A.
		assertEquals(Common.getHexStringFromBytes(tlv), Common.getTagString(parsed.get("tags")));
		// long lengths, masked (A-flag) and encrypted (C-flag) values, and the KSN tag
		byte[] longValue = new byte[200];
		String special = "9F1F81C8" + Common.getHexStringFromBytes(longValue) + "57A1034761FF" + "5AC104AABBCCDD"
				+ "DFEE120AFFFF9876543210E00001";
		// 81 C8 is a long-form length of 200. After 57 and 5A, the byte A1 or C1 stands before the
		// real length and sends the value to masked or encrypted. DFEE12 lands in encrypted
		// although its length is plain.
		parsed = Common.processTLV(hex(special));
		assertEquals(200, parsed.get("tags").get("9F1F").length);
		assertEquals("4761FF", Common.getHexStringFromBytes(parsed.get("masked").get("57")));
		assertEquals("AABBCCDD", Common.getHexStringFromBytes(parsed.get("encrypted").get("5A")));
		assertTrue(parsed.get("encrypted").containsKey("DFEE12"));
		assertFalse(parsed.get("tags").containsKey("5A"));
		// Empty input gives empty maps, while null input gives no map at all.
		assertTrue(Common.processTLV(new byte[0]).get("masked").isEmpty());
		assertNull(Common.processTLV(null));
	}

	@Test
	public void hexRulesThatCallersCheck() {
		// Odd-length or non-hex strings yield null rather than throwing, and lowercase is
		// accepted. Null inputs to the encoders give an empty string.
		assertEquals("", Common.getHexStringFromBytes(null));
		assertEquals("0AFF", Common.base16Encode(new byte[] { 0x0A, (byte) 0xFF }));
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, Common.getBytesFromHexString("0aff"));
		assertNull(Common.getBytesFromHexString("ABC"));
		assertNull(Common.getBytesFromHexString("ZZ"));
		assertEquals("", Common.asciiToHex(null));
	}
}
