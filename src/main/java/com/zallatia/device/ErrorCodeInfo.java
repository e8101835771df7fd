/*
 * Maps an integer result code to a short English description with one static lookup that keeps no
 * state. Exact matches come from a switch, then two range fallbacks format unlisted 16-bit codes
 * in the 0xEExx and 0x62xx families as hex, and anything else gets a fixed text.
 */
package com.zallatia.device;

/**
 * Text for the result and error codes the SDK returns or reports through timeout(int).
 */
public class ErrorCodeInfo {

	/** A short English description of errorCode; "Unknown Error Code" for codes not listed. */
	public static String getErrorCodeDescription(int errorCode) {
		// Listed codes return at once; default only breaks, so the range checks below see just
		// unlisted codes (0xEE60 never reaches them).
		switch (errorCode) {
		case 0:
			return "Success";
		case 1:
			return "Not connected";
		case 2:
			return "Transaction data complete";
		case 3:
			return "Timeout";
		case 4:
			return "Reply data error";
		case 7:
			return "Reply format error";
		case 8:
			return "Transaction timed out";
		case 9:
			return "Unknown or unexpected response";
		case 10:
			return "Response parse failure or NAK";
		case 16:
			return "Transaction failed";
		case 17:
			return "No configuration loaded";
		case 18:
			return "No reader attached";
		case 20:
			return "Command not supported by this reader";
		case 21:
			return "No response from reader";
		case 22:
			return "Audio volume not in control";
		case 24:
			return "Swipe timeout";
		case 257:
			return "RKI failed";
		case 258:
			return "RKI: cannot read firmware version or serial number";
		case 259:
			return "RKI: key server request failed";
		case 260:
			return "RKI: key server reply failed";
		case 261:
			return "RKI: no internet connection";
		case 301:
			return "Firmware update succeeded";
		case 303:
			return "Firmware update: block failed";
		case 304:
			return "Firmware update: checksum block failed";
		case 306:
			return "Firmware update: no .bin file";
		case 308:
		// 308 and 309 share one text through the fall-through.
		case 309:
			return "Firmware update: wrong challenge length";
		case 310:
			return "Firmware update: first pass done";
		case 0x1800:
			return "Cancelled before the command was sent";
		case 0x5025:
			return "EMV authentication outcome";
		case 0x6A00:
			return "Invalid frame";
		case 0x6A01:
			return "Auto-poll is on";
		case 0x6B00:
			return "Invalid parameter";
		case 0x7400:
			return "Reader busy";
		case 0xE600:
			return "Reader reported an error frame";
		case 0xE700:
			return "No response to swipe start";
		case 0xEE0D:
			return "Reader status 0xEE0D: BLE command overflow";
		case 0xEE60:
			return "Reader status 0xEE60: AID not found";
		case 0xEEA3:
			return "Reader status 0xEEA3: retry as a device transaction";
		case 0xEEA4:
			return "Reader status 0xEEA4: auto-poll event";
		default:
			break;
		}
		// High byte 0xEE and no bits above 16 gives a generic reader-status text, e.g. 0xEE42
		// gives "Reader status 0xEE42". The unsigned shift also rejects negative ints, since -1
		// >>> 16 is 0xFFFF.
		if ((errorCode & 0xFF00) == 0xEE00 && (errorCode >>> 16) == 0) {
			return String.format("Reader status 0x%04X", errorCode);
		}
		// Same test for the 0x62xx family: 0x6283 gives "ICC status 0x6283".
		if ((errorCode & 0xFF00) == 0x6200 && (errorCode >>> 16) == 0) {
			return String.format("ICC status 0x%04X", errorCode);
		}
		return "Unknown Error Code";
	}
}
