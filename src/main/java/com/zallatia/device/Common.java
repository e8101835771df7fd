package com.zallatia.device;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole SDK: hex conversion, command framing, checksums, TLV and
 * card-data parsing, and the state of the connected reader.
 *
 * Frame formats:
 * - IDG frame: "ViVOtech2\0", command, sub-command (status in replies), 2-byte big-endian data
 *   length, data, CRC-16/CCITT-FALSE over everything before it, high byte first.
 * - NGA frame: 02, 2-byte little-endian payload length, payload, LRC (XOR of the payload), SUM
 *   (byte sum of the payload), 03. Replies carry 06 (ACK) or 15 (NAK) as the first payload byte.
 */
public class Common {

	/** Stage of an EMV transaction, used to drive the reader's LEDs. */
	public enum EMV_TRANSACTION_STAGE {
		EMV_BEFORE_TRANSACTION, EMV_MIDDLE_TRANSACTION, EMV_AFTER_TRANSACTION
	}

	/** Family of an audio reader, handed to the connect task. */
	public enum PUSType {
		MSR1xx, MSR3xx, UniPay
	}

	/** Reply wait for the current command in seconds; callers set it before each command. */
	public static double commandTime = 5;

	/** Start time (ms) of the current command; read by the audio code. */
	public static long beginTimeEachCmd;

	/** Application context; the last CommManagerAudio created sets it. */
	public static Context context;

	/** Whether an audio auto-config tries every baud rate; cleared when the reader type changes. */
	public static boolean coverAllBaudRate = true;

	private static volatile DEVICE_TYPE deviceType = DEVICE_TYPE.DEVICE_UNKNOWN;
	private static volatile boolean bootLoaderMode = false;
	private static volatile boolean needWakeup = false;
	private static OnReceiverListener emvListener;

	/** "ViVOtech2\0", the start of every IDG frame. */
	private static final byte[] IDG_HEADER = "ViVOtech2\0".getBytes(StandardCharsets.US_ASCII);

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/** A track 2 (";PAN=YYMM" + service code) or track 1 ("%BPAN^NAME^YYMM" + service code). */
	private static final Pattern SERVICE_CODE = Pattern.compile(
			";[0-9*]{8,19}=[0-9*]{4}([0-9])|%B[0-9*]{8,19}\\^[^^]{0,26}\\^[0-9*]{4}([0-9])");

	// ---- Shared state

	/** The type of the connected (or selected) reader; never null. */
	public static DEVICE_TYPE getDeviceType() {
		return deviceType;
	}

	/** Sets the reader type; null resets it to DEVICE_UNKNOWN. */
	public static void setDeviceType(DEVICE_TYPE type) {
		deviceType = type == null ? DEVICE_TYPE.DEVICE_UNKNOWN : type;
	}

	/**
	 * True for the IDG readers on USB, whose replies UsbController reassembles from several
	 * reports (length big-endian at report offsets 13-14).
	 */
	public static boolean isP2() {
		switch (deviceType) {
		case DEVICE_VP3300_AJ_USB:
		case DEVICE_UNIPAY_I_V_USB:
		case DEVICE_KIOSK_III:
		case DEVICE_VENDI:
		case DEVICE_VP3300_USB:
		case DEVICE_VP3300_BT_USB:
		case DEVICE_VP2000:
		case DEVICE_NEO2_USB:
		case DEVICE_VP8800:
			return true;
		default:
			return false;
		}
	}

	/** Whether a firmware update has put the reader in boot-loader mode. */
	public static boolean getBootLoaderMode() {
		return bootLoaderMode;
	}

	public static void setBootLoaderMode(boolean mode) {
		bootLoaderMode = mode;
	}

	/** Whether the USB wake-up thread must be paused around commands. */
	public static boolean isNeedWakeup() {
		return needWakeup;
	}

	/** Decides whether the connected USB reader needs the wake-up thread; none of them does. */
	public static void CheckIfNeedWakeup() {
		needWakeup = false;
	}

	/** Stores the EMV listener. */
	public static void setEMVListener(OnReceiverListener listener) {
		emvListener = listener;
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	// ---- Hex and string conversions

	/** Upper-case hex without separators; null gives "". */
	public static String getHexStringFromBytes(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}

	/** Same as getHexStringFromBytes. */
	public static String base16Encode(byte[] data) {
		return getHexStringFromBytes(data);
	}

	/** Same as getHexStringFromBytes. */
	public static String bytesToHex(byte[] data) {
		return getHexStringFromBytes(data);
	}

	/** Decodes hex of either case; null for null, odd-length or non-hex input. */
	public static byte[] getBytesFromHexString(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Decodes hex for callers that do not check for null: white space is ignored, and null or
	 * invalid input gives an empty array.
	 */
	public static byte[] getByteArray(String hex) {
		byte[] out = hex == null ? null : getBytesFromHexString(hex.replaceAll("\\s", ""));
		return out == null ? new byte[0] : out;
	}

	/** Same as getByteArray. */
	public static byte[] hexStringToByteArray(String hex) {
		return getByteArray(hex);
	}

	/** Same as getByteArray. */
	public static byte[] base16Decode(String hex) {
		return getByteArray(hex);
	}

	/** Hex of the string's bytes (one byte per character); null gives "". */
	public static String asciiToHex(String text) {
		if (text == null) {
			return "";
		}
		return getHexStringFromBytes(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The bytes as text, one character per byte; null gives "". */
	public static String getAsciiFromByte(byte[] data) {
		if (data == null) {
			return "";
		}
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/** Same as getAsciiFromByte. */
	public static String byteToString(byte[] data) {
		return getAsciiFromByte(data);
	}

	/** Log text "[length] HEX"; null gives "null". */
	public static String getByteArrDesc(byte[] data) {
		if (data == null) {
			return "null";
		}
		return "[" + data.length + "] " + getHexStringFromBytes(data);
	}

	/** Index of the first occurrence of pattern in data, or -1 (also for null arguments). */
	public static int indexOf(byte[] data, byte[] pattern) {
		return indexOf(data, pattern, 0);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		if (data == null || pattern == null) {
			return -1;
		}
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- Command framing

	/** Builds the IDG frame for cmd, sub-command and data (null is empty). */
	public static byte[] grsiP2Command(byte cmd, byte subCmd, byte[] data) {
		int len = data == null ? 0 : data.length;
		byte[] frame = new byte[IDG_HEADER.length + 6 + len];
		System.arraycopy(IDG_HEADER, 0, frame, 0, IDG_HEADER.length);
		int pos = IDG_HEADER.length;
		frame[pos++] = cmd;
		frame[pos++] = subCmd;
		frame[pos++] = (byte) (len >> 8);
		frame[pos++] = (byte) len;
		if (len > 0) {
			System.arraycopy(data, 0, frame, pos, len);
			pos += len;
		}
		short crc = (short) 0xFFFF;
		for (int i = 0; i < pos; i++) {
			crc = crc_Update(crc, frame[i]);
		}
		frame[pos++] = (byte) (crc >> 8);
		frame[pos] = (byte) crc;
		return frame;
	}

	/**
	 * Frames a hex command for the reader: null gives null; on BTMag the hex (already a complete
	 * frame) is only decoded; an IDG frame passes through, behind one byte of its length for the
	 * IDG readers on USB other than VP8800 (the monitor and the USB bypass drop that byte again);
	 * anything else is wrapped in an NGA frame.
	 */
	public static byte[] makeCommand(String hexCmd) {
		if (hexCmd == null) {
			return null;
		}
		byte[] data = getByteArray(hexCmd);
		if (isIDG(data) && isP2() && deviceType != DEVICE_TYPE.DEVICE_VP8800) {
			byte[] out = new byte[data.length + 1];
			out[0] = (byte) data.length;
			System.arraycopy(data, 0, out, 1, data.length);
			return out;
		}
		if (deviceType == DEVICE_TYPE.DEVICE_BTMAG || isIDG(data)) {
			return data;
		}
		return ngaFrame(data);
	}

	/**
	 * Frames a command for an audio reader: powerupBeforeCmd bytes of 0x55 (about one per
	 * millisecond at 9600 baud) to wake the reader, then the frame of makeCommand(hexCmd).
	 */
	public static byte[] makeCommand(String hexCmd, int powerupBeforeCmd) {
		byte[] frame = makeCommand(hexCmd);
		if (frame == null) {
			return null;
		}
		int n = Math.max(powerupBeforeCmd, 0);
		byte[] out = new byte[n + frame.length];
		Arrays.fill(out, 0, n, (byte) 0x55);
		System.arraycopy(frame, 0, out, n, frame.length);
		return out;
	}

	/**
	 * Hex of the IDG frame for an audio IDG reader. IDG input is returned as it is (upper case);
	 * other input is read as command, sub-command and data.
	 */
	public static String packageCommandForVendi(String hexCmd) {
		byte[] data = getByteArray(hexCmd);
		if (isIDG(data) || data.length < 2) {
			return getHexStringFromBytes(data);
		}
		return getHexStringFromBytes(grsiP2Command(data[0], data[1], Arrays.copyOfRange(data, 2, data.length)));
	}

	/**
	 * Decodes a firmware-script line and drops the report-ID byte that leads each 64-byte HID
	 * report. An IDG frame is then cut to its declared length (16 + data length), so that it
	 * compares equal with a reply read from the reader.
	 */
	public static byte[] removeReportIds(String hexLine) {
		byte[] raw = getByteArray(hexLine);
		byte[] frame;
		if (isIDG(raw)) {
			frame = raw;
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
			for (int i = 0; i < raw.length; i += 64) {
				out.write(raw, i + 1, Math.max(0, Math.min(63, raw.length - i - 1)));
			}
			frame = out.toByteArray();
		}
		if (isIDG(frame) && frame.length >= 14) {
			int total = 16 + be16(frame, 12);
			if (total < frame.length) {
				frame = Arrays.copyOf(frame, total);
			}
		}
		return frame;
	}

	/** Wraps a payload as 02 LL LH payload LRC SUM 03. */
	private static byte[] ngaFrame(byte[] payload) {
		byte[] frame = new byte[payload.length + 6];
		frame[0] = 0x02;
		frame[1] = (byte) payload.length;
		frame[2] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 3] = lrc(payload);
		frame[frame.length - 2] = sum(payload);
		frame[frame.length - 1] = 0x03;
		return frame;
	}

	/** True if data starts with "ViVOtech2\0". */
	private static boolean isIDG(byte[] data) {
		return data != null && data.length >= IDG_HEADER.length
				&& Arrays.equals(Arrays.copyOf(data, IDG_HEADER.length), IDG_HEADER);
	}

	/** The data of an IDG frame (from offset 14, declared length, cut at the end of the array). */
	private static byte[] idgPayload(byte[] frame) {
		if (frame.length < 14) {
			return new byte[0];
		}
		int len = Math.min(be16(frame, 12), frame.length - 14);
		return Arrays.copyOfRange(frame, 14, 14 + len);
	}

	/**
	 * The payload of an NGA frame (between 02 LL LH and LRC), or null if data is not one. A
	 * frame whose length covers everything after the header (no LRC, SUM and 03) is accepted too.
	 */
	private static byte[] ngaPayload(byte[] data) {
		if (data == null || data.length < 3 || data[0] != 0x02) {
			return null;
		}
		int len = le16(data, 1);
		if (len == data.length - 3 || (len <= data.length - 6 && data[len + 5] == 0x03)) {
			return Arrays.copyOfRange(data, 3, 3 + len);
		}
		return null;
	}

	private static int be16(byte[] data, int off) {
		return ((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF);
	}

	private static int le16(byte[] data, int off) {
		return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8);
	}

	// ---- Checksums and hashes

	/** XOR of the bytes of a hex string, as 2 hex characters ("00" for empty input). */
	public static String getLRC(String hex) {
		return getHexStringFromBytes(new byte[] { lrc(getByteArray(hex)) });
	}

	/** 8-bit sum of the bytes of a hex string, as 2 hex characters. */
	public static String getSUM(String hex) {
		return getHexStringFromBytes(new byte[] { sum(getByteArray(hex)) });
	}

	/**
	 * Checksums for a BTMag command body sent as 02 body 03 check: element 0 is the XOR over
	 * 02, the body and 03 (the check byte the reader expects), element 1 the sum of the body.
	 */
	public static List<String> getSUM_And_LRC(String hexBody) {
		byte[] body = getByteArray(hexBody);
		List<String> out = new ArrayList<String>(2);
		out.add(getHexStringFromBytes(new byte[] { (byte) (lrc(body) ^ 0x02 ^ 0x03) }));
		out.add(getHexStringFromBytes(new byte[] { sum(body) }));
		return out;
	}

	/** One step of CRC-16/CCITT (poly 0x1021, MSB first); start with 0xFFFF. */
	public static short crc_Update(short crc, byte b) {
		int c = (crc & 0xFFFF) ^ ((b & 0xFF) << 8);
		for (int i = 0; i < 8; i++) {
			c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
		}
		return (short) (c & 0xFFFF);
	}

	/** SHA-256 of the UTF-8 bytes of text (32 bytes); null gives 32 zero bytes. */
	public static byte[] getHash(String text) {
		if (text == null) {
			return new byte[32];
		}
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			return new byte[32];
		}
	}

	private static byte lrc(byte[] data) {
		byte x = 0;
		for (byte b : data) {
			x ^= b;
		}
		return x;
	}

	private static byte sum(byte[] data) {
		int s = 0;
		for (byte b : data) {
			s += b & 0xFF;
		}
		return (byte) s;
	}

	// ---- Reader replies

	/** ACK/NAK checks and MSR card-data parsing for the readers' replies. */
	public static class Response {

		/**
		 * 1 for an ACK, 0 for a NAK, -1 if unknown. Understands NGA replies (status at [3]), IDG
		 * frames (ACK iff status [11] is 0), the timeout 15 81 00 and lone 06 / 15 bytes.
		 */
		public static int checkACK(byte[] res) {
			if (res == null || res.length == 0) {
				return -1;
			}
			if (isIDG(res)) {
				return res.length > 11 ? (res[11] == 0 ? 1 : 0) : -1;
			}
			if (res[0] == 0x02 && res.length >= 4) {
				return ackByte(res[3]);
			}
			return ackByte(res[0]);
		}

		/** 1 for an ACK, 0 for a NAK, -1 if unknown, read from byte 0 (UniMag, UniJack, BTMag). */
		public static int checkUMACK(byte[] res) {
			return res == null || res.length == 0 ? -1 : ackByte(res[0]);
		}

		private static int ackByte(byte b) {
			return b == 0x06 ? 1 : b == 0x15 ? 0 : -1;
		}

		/**
		 * The error code of a NAK, unsigned and high byte first: 02 03 00 15 EH EL … and 15 EH EL
		 * give (EH << 8) | EL, two bytes give (b0 << 8) | b1, anything else 9.
		 */
		public static int ErrorCode(byte[] res) {
			if (res == null) {
				return 9;
			}
			if (res.length >= 6 && res[0] == 0x02 && res[3] == 0x15) {
				return ((res[4] & 0xFF) << 8) | (res[5] & 0xFF);
			}
			if (res.length >= 3 && res[0] == 0x15) {
				return ((res[1] & 0xFF) << 8) | (res[2] & 0xFF);
			}
			if (res.length == 2) {
				return ((res[0] & 0xFF) << 8) | (res[1] & 0xFF);
			}
			return 9;
		}

		/**
		 * Parses an encrypted MSR frame 02 LL LH type … LRC SUM 03. src names the transport
		 * (0 USB, 3 Bluetooth); both deliver the same layout.
		 */
		public static void parseCardData(byte[] data, IDTMSRData card, int src) {
			parseTracks(data, card);
		}

		/** Parses an encrypted MSR frame that follows one lead byte. */
		public static void parseCardDataUniPay(byte[] data, IDTMSRData card) {
			parseTracks(data, card);
		}

		/** Parses unframed (clear ASCII) track data. */
		public static void parseCardClearData(byte[] data, IDTMSRData card) {
			parseTracks(data, card);
		}

		/** Parses an Augusta / MiniSmart II card-data reply (an NGA frame). */
		public static void parseCardDataAugusta(byte[] data, IDTMSRData card) {
			parseTracks(data, card);
		}
	}

	/**
	 * Fills card from MSR data in any of the readers' layouts: cardData is a copy of data, and
	 * rawTrackData is the payload of the MSR frame found in data (or of data itself if it is an
	 * NGA frame, otherwise a copy of data).
	 */
	private static void parseTracks(byte[] data, IDTMSRData card) {
		if (card == null) {
			return;
		}
		card.cardData = data == null ? new byte[0] : data.clone();
		setRawTrackData(card.cardData, card, true);
	}

	/**
	 * Sets rawTrackData and iccPresent from the MSR data in src: the first encrypted MSR frame in
	 * it, else its NGA payload, else (if wholeIfNone) a copy of src, else null.
	 */
	private static void setRawTrackData(byte[] src, IDTMSRData card, boolean wholeIfNone) {
		byte[] raw = findMsrBlock(src);
		if (raw == null) {
			raw = ngaPayload(src);
		}
		card.rawTrackData = raw != null ? raw : wholeIfNone ? src.clone() : null;
		card.iccPresent = hasChip(card.rawTrackData);
	}

	/**
	 * The payload of the first encrypted MSR frame (02 LL LH type … LRC SUM 03 with bit 0x80 set
	 * in the type byte) inside data, or null.
	 */
	private static byte[] findMsrBlock(byte[] data) {
		for (int i = 0; i + 6 <= data.length; i++) {
			if (data[i] != 0x02 || (data[i + 3] & 0x80) == 0) {
				continue;
			}
			int len = le16(data, i + 1);
			int end = i + 3 + len;
			if (len > 0 && end + 3 <= data.length && data[end + 2] == 0x03) {
				return Arrays.copyOfRange(data, i + 3, end);
			}
		}
		return null;
	}

	/** True if the track 1 or 2 found in the data has a service code starting with 2 or 6 (chip card). */
	private static boolean hasChip(byte[] raw) {
		if (raw == null) {
			return false;
		}
		Matcher m = SERVICE_CODE.matcher(new String(raw, StandardCharsets.ISO_8859_1));
		if (!m.find()) {
			return false;
		}
		String code = m.group(1) != null ? m.group(1) : m.group(2);
		return code.equals("2") || code.equals("6");
	}

	/**
	 * Parses a 3-in-1 reply (Augusta, MiniSmart II and the IDG readers): a full or rebuilt NGA
	 * frame, or an IDG frame. A successful IDG 02 xx or 03 xx reply without MSR data is contactless
	 * data: isCTLS is set and cardData is the frame's data (attribute byte, then TLV), as
	 * processCTLSData does. Otherwise cardData is a copy of data and rawTrackData the MSR
	 * payload (null if there is none). Never throws.
	 */
	public static void parseCardData3in1(byte[] data, IDTMSRData card) {
		if (card == null) {
			return;
		}
		card.cardData = data == null ? new byte[0] : data.clone();
		setRawTrackData(card.cardData, card, false);
		if (card.rawTrackData == null && isCtlsReply(card.cardData, 0x03)) {
			card.isCTLS = true;
			card.cardData = idgPayload(data);
		}
	}

	/**
	 * Parses BTPay card data, given either as the raw card data or wrapped as 02 LL LH + card
	 * data (LL LH = the length of the card data). cardData gets the unwrapped card data.
	 */
	public static void parseEMVFormat1(byte[] data, IDTMSRData card) {
		if (data != null && data.length >= 3 && data[0] == 0x02 && le16(data, 1) == data.length - 3) {
			data = Arrays.copyOfRange(data, 3, data.length);
		}
		parseTracks(data, card);
	}

	/**
	 * Takes a contactless reply. True iff data is an IDG frame with command 02 and a success
	 * status (00, 23, 0A or 57); then isCTLS is set and cardData is the frame's data (attribute
	 * byte, then TLV). Otherwise cardData is a copy of data.
	 */
	public static boolean processCTLSData(byte[] data, IDTMSRData card) {
		if (data != null && isCtlsReply(data, 0x02)) {
			card.isCTLS = true;
			card.cardData = idgPayload(data);
			return true;
		}
		card.cardData = data == null ? new byte[0] : data.clone();
		return false;
	}

	/** An IDG 02 xx (or other xx) reply with status 00, 23, 0A or 57. */
	private static boolean isCtlsReply(byte[] data, int other) {
		if (!isIDG(data) || data.length < 14 || data[10] != 0x02 && data[10] != other) {
			return false;
		}
		byte s = data[11];
		return s == 0x00 || s == 0x23 || s == 0x0A || s == 0x57;
	}

	/**
	 * Text of an LCD-message reply (mode at [5] on the legacy readers, [14] in an IDG frame):
	 * the message of length LL LH at mode+9 starts at mode+11, its lines separated by NUL, CR
	 * or LF. Returns the non-empty lines joined by "\r\n" (never null). out.resData gets the
	 * message bytes (for mode 08 the language list: 4-byte entries, code at offset 2) and
	 * out.settingValue the byte after the mode.
	 */
	public static String getDisplayMessage(byte[] display, ResDataStruct out) {
		if (display == null) {
			return "";
		}
		int pos = isIDG(display) ? 14 : 5;
		if (display.length <= pos) {
			return "";
		}
		int end = isIDG(display) ? Math.min(display.length, 16 + be16(display, 12)) - 2 : display.length;
		byte[] msg = new byte[0];
		if (pos + 11 <= end) {
			int len = Math.min(le16(display, pos + 9), end - pos - 11);
			msg = Arrays.copyOfRange(display, pos + 11, pos + 11 + len);
		}
		if (out != null) {
			out.resData = msg;
			out.settingValue = pos + 1 < display.length ? display[pos + 1] : 0;
		}
		StringBuilder text = new StringBuilder();
		for (String line : new String(msg, StandardCharsets.ISO_8859_1).split("[\\x00\r\n]+")) {
			if (line.length() > 0) {
				text.append(text.length() > 0 ? "\r\n" : "").append(line);
			}
		}
		return text.toString();
	}

	// ---- TLV

	/** One parsed TLV item: tag, value range, masked/encrypted flags and the next offset. */
	private static class Tlv {
		String tag;
		int valueStart;
		int valueLen;
		boolean masked;
		boolean encrypted;
		int next;
	}

	/**
	 * Reads the TLV at pos (BER tag, but FFxx other than FFEE has two bytes; length short form, 81/82/83 or the masked A0 / encrypted C0
	 * flags with the count of length bytes in the low 2 bits). Null if it is malformed or ends
	 * past end.
	 */
	private static Tlv readTlv(byte[] d, int pos, int end) {
		int p = pos;
		if (p >= end) {
			return null;
		}
		if (p + 1 < end && d[p] == (byte) 0xFF && d[p + 1] != (byte) 0xEE) {
			// the reader's FFxx tags (FFE4, FFF7) have two bytes although bit 0x80 is set in the second
			p += 2;
		} else if ((d[p++] & 0x1F) == 0x1F) {
			while (p < end && (d[p++] & 0x80) != 0) {
			}
		}
		if (p >= end) {
			return null;
		}
		Tlv t = new Tlv();
		t.tag = getHexStringFromBytes(Arrays.copyOfRange(d, pos, p));
		int b = d[p++] & 0xFF;
		int len = b;
		if ((b & 0x80) != 0) {
			t.masked = (b & 0xA0) == 0xA0;
			t.encrypted = !t.masked && (b & 0xC0) == 0xC0;
			int n = (t.masked || t.encrypted) ? b & 0x03 : b & 0x7F;
			if (n == 0 || n > 3 || p + n > end) {
				return null;
			}
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (d[p++] & 0xFF);
			}
		}
		if (len > end - p) {
			return null;
		}
		t.valueStart = p;
		t.valueLen = len;
		t.next = p + len;
		return t;
	}

	/**
	 * Parses BER-TLV data into the maps "tags", "masked" and "encrypted" (always all three),
	 * keyed by upper-case hex tag. Masked and encrypted values go by their length flags; DFEE12
	 * (the KSN) goes to "encrypted". Constructed values are stored whole. Zero bytes between
	 * items are skipped; parsing stops at the first malformed item. Null for null input.
	 */
	public static Map<String, Map<String, byte[]>> processTLV(byte[] tlv) {
		if (tlv == null) {
			return null;
		}
		Map<String, byte[]> tags = new LinkedHashMap<String, byte[]>();
		Map<String, byte[]> masked = new LinkedHashMap<String, byte[]>();
		Map<String, byte[]> encrypted = new LinkedHashMap<String, byte[]>();
		int pos = 0;
		while (pos < tlv.length) {
			if (tlv[pos] == 0x00) {
				pos++;
				continue;
			}
			Tlv t = readTlv(tlv, pos, tlv.length);
			if (t == null) {
				break;
			}
			byte[] value = Arrays.copyOfRange(tlv, t.valueStart, t.next);
			if (t.masked) {
				masked.put(t.tag, value);
			} else if (t.encrypted || t.tag.equals("DFEE12")) {
				encrypted.put(t.tag, value);
			} else {
				tags.put(t.tag, value);
			}
			pos = t.next;
		}
		Map<String, Map<String, byte[]>> result = new HashMap<String, Map<String, byte[]>>();
		result.put("tags", tags);
		result.put("masked", masked);
		result.put("encrypted", encrypted);
		return result;
	}

	/**
	 * Encodes tags for a transaction command: byte 0 is the timeout, then each entry as tag,
	 * BER length and value (key and value in hex; an empty value is allowed).
	 */
	public static byte[] encodeTags(Map<String, String> tags, int timeout) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(timeout);
		if (tags != null) {
			for (Map.Entry<String, String> e : tags.entrySet()) {
				writeTlv(out, getByteArray(e.getKey()), getByteArray(e.getValue()));
			}
		}
		return out.toByteArray();
	}

	/** Hex of the tags encoded as TLV, in the map's order; null gives "". */
	public static String getTagString(Map<String, byte[]> tags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tags != null) {
			for (Map.Entry<String, byte[]> e : tags.entrySet()) {
				writeTlv(out, getByteArray(e.getKey()), e.getValue() == null ? new byte[0] : e.getValue());
			}
		}
		return getHexStringFromBytes(out.toByteArray());
	}

	/** Writes tag, BER length and value. */
	private static void writeTlv(ByteArrayOutputStream out, byte[] tag, byte[] value) {
		int len = value.length;
		out.write(tag, 0, tag.length);
		if (len > 0xFFFF) {
			out.write(0x83);
			out.write(len >> 16);
			out.write(len >> 8);
		} else if (len > 0xFF) {
			out.write(0x82);
			out.write(len >> 8);
		} else if (len > 0x7F) {
			out.write(0x81);
		}
		out.write(len);
		out.write(value, 0, len);
	}

	/** Copies the map into out with the values as hex. */
	public static void convertMapByteToMapString(Map<String, byte[]> in, Map<String, String> out) {
		if (in == null || out == null) {
			return;
		}
		for (Map.Entry<String, byte[]> e : in.entrySet()) {
			out.put(e.getKey(), getHexStringFromBytes(e.getValue()));
		}
	}

	// ---- AID lists

	/**
	 * The AIDs (values of 9F06, in order) of an AID-list reply as received: an IDG frame (data
	 * from offset 14) or a legacy NGA reply (data from offset 4, after the status). Groups
	 * (FFE4 for contactless, DFEE2D) are searched inside. Null if there is no AID. The walk finds
	 * both group styles, so ctls only documents which reply is passed.
	 */
	public static byte[][] getAIDList(byte[] rawReply, boolean ctls) {
		if (rawReply == null) {
			return null;
		}
		byte[] data;
		if (isIDG(rawReply)) {
			data = idgPayload(rawReply);
		} else {
			byte[] payload = ngaPayload(rawReply);
			data = payload != null && payload.length > 0 ? Arrays.copyOfRange(payload, 1, payload.length) : rawReply;
		}
		List<byte[]> aids = new ArrayList<byte[]>();
		collectAIDs(data, 0, data.length, aids);
		return aids.isEmpty() ? null : aids.toArray(new byte[0][]);
	}

	/** Adds every 9F06 value between pos and end, descending into FFE4, DFEE2D and other constructed items. */
	private static void collectAIDs(byte[] d, int pos, int end, List<byte[]> aids) {
		while (pos < end) {
			Tlv t = readTlv(d, pos, end);
			if (t == null) {
				return;
			}
			if (t.tag.equals("9F06")) {
				aids.add(Arrays.copyOfRange(d, t.valueStart, t.next));
			} else if (isGroup(d[pos], t.tag)) {
				collectAIDs(d, t.valueStart, t.next, aids);
			}
			pos = t.next;
		}
	}

	private static boolean isGroup(byte firstTagByte, String tag) {
		return (firstTagByte & 0x20) != 0 || tag.equals("DFEE2D");
	}

	/** The content of the FFE4 group in data whose 9F06 is aidHex; null if there is none. */
	public static byte[] getAIDTags(byte[] data, String aidHex) {
		return findAIDGroup(data, "FFE4", aidHex);
	}

	/** The content of the DFEE2D group in data whose 9F06 is aidHex; null if there is none. */
	public static byte[] getAIDTags_DFEE2D(byte[] data, String aidHex) {
		return findAIDGroup(data, "DFEE2D", aidHex);
	}

	private static byte[] findAIDGroup(byte[] data, String groupTag, String aidHex) {
		if (data == null || aidHex == null) {
			return null;
		}
		int pos = 0;
		while (pos < data.length) {
			Tlv t = readTlv(data, pos, data.length);
			if (t == null) {
				return null;
			}
			if (t.tag.equals(groupTag)) {
				List<byte[]> aids = new ArrayList<byte[]>();
				collectAIDs(data, t.valueStart, t.next, aids);
				for (byte[] aid : aids) {
					if (getHexStringFromBytes(aid).equalsIgnoreCase(aidHex)) {
						return Arrays.copyOfRange(data, t.valueStart, t.next);
					}
				}
			}
			pos = t.next;
		}
		return null;
	}

	// ---- Environment

	/** True if the device can record at inRate and play at outRate (mono, 16-bit). */
	public static boolean checkFrequencySupported(int inRate, int outRate) {
		try {
			return AudioRecord.getMinBufferSize(inRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0
					&& AudioTrack.getMinBufferSize(outRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Path of the external storage root. */
	public static String getSDRootFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** True if external storage is mounted. */
	public static boolean isStorageExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The external storage root if mounted, else the app's internal files directory. */
	public static File getDir_externalOrSandbox(Context ctx) {
		return isStorageExist() ? new File(getSDRootFilePath()) : ctx.getFilesDir();
	}

	/** True if the active network is connected. */
	public static boolean isOnline(Context ctx) {
		if (ctx == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
