package com.zallatia.device;

import android.annotation.SuppressLint;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The three static flags are shared by every instance. Commands gate on readyForNextCommand and
 * readyForCardSwipe, and raise isCommandRunning while a command is being sent.
 */
public class IDT_Device {
	public static boolean isCommandRunning=false;
	public static boolean readyForCardSwipe=true;
	public static boolean _isTTK=false;
	private boolean readyForNextCommand;
	private ReaderInfo.DEVICE_TYPE connectedDevice;

	/**
	 * The checks run in a fixed order. A null respData returns 27392 and touches nothing, an
	 * unsupported reader gives 20, and a disconnected one gives 1. Every result except the null
	 * case is also stored in respData.statusCode.
	 */
	public int device_enableAES(ResDataStruct respData){
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else if (!device_isConnected()) {
			returnCode = 1;
			respData.statusCode = returnCode;
		} else {   //	02534C0132032D
			r = sendCommand_helper("02534C0132032D", 0, respData);
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	public int device_calibrateReader(ResDataStruct respData){
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else {
			// Only the last two digits of the year are sent, as two upper-case hex digits. A year
			// ending in 24 gives "18" and week 9 gives "09", so the command is "02537F02" + "18" +
			// "09" + "03".
			byte year = (byte) (Calendar.getInstance().get(Calendar.YEAR) % 100);
			byte week = (byte) Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
			String yearstr = String.format(Locale.US, "%02x", year & 0xFF).toUpperCase(Locale.US);
			String weekstr = String.format(Locale.US, "%02x", week & 0xFF).toUpperCase(Locale.US);
			String command = "02537F02"+yearstr+weekstr+"03";
			r = sendCommand_helper(command, 0, respData);
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	public int device_enableErrorNotification(ResDataStruct respData, boolean isEnable){
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else if (!device_isConnected()) {
			returnCode = 1;
			respData.statusCode = returnCode;
		} else {
			if(isEnable) {
				r = sendCommand_helper("0253190134037E", 0, respData);
			}
			else {
				r = sendCommand_helper("0253190130037A", 0, respData);
			}
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	public int device_enableExpDate(ResDataStruct respData, boolean isEnable) {
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else if (!device_isConnected()) {
			returnCode = 1;
			respData.statusCode = returnCode;
		} else {
			if(isEnable) {   //	02535001310332
				r = sendCommand_helper("02535001310332", 0, respData);
			}
			else {
				r = sendCommand_helper("02535001300333", 0, respData);
			}
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	public int device_enableForceEncryption(ResDataStruct respData, boolean isEnable) {
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else if (!device_isConnected()) {
			returnCode = 1;
			respData.statusCode = returnCode;
		} else {   //	025384013303E4
			if(isEnable) {
				r = sendCommand_helper("025384013303E4", 0, respData);
			}
			else {
				r = sendCommand_helper("025384013003E7", 0, respData);
			}
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	@SuppressLint("SimpleDateFormat")
	public int device_setDateTime(byte[] gpsData) {
		int returnCode;
		if (readyForNextCommand&&readyForCardSwipe) {
			if (device_isConnected()) {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					return 20;
				} else if (gpsData == null||gpsData.length==30) {
					// isCommandRunning is raised before waitForNotification, so it covers the wait
					// as well as the send.
					isCommandRunning = true;
					waitForNotification();
					SimpleDateFormat simpledateformat;
					simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					Date date = new Date();
					String sDateTime = simpledateformat.format(date);
					// This drops the century. "yyyyMMddHHmmss" yields 14 characters, and
					// characters 2 to 13 form the 12-character yyMMddHHmmss value.
					sDateTime = sDateTime.substring(2, 14);
					ResDataStruct respData = new ResDataStruct();
					TaskManager.TaskStartRet r;
					if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
						r = sendCommand_helper("785301500806" + sDateTime + "00", 0, respData);
					} else {
						r = sendCommand_helper("785301502606" + sDateTime + Common.bytesToHex(gpsData), 0, respData);
					}
					isCommandRunning = false;
					returnCode = returnACK(r, respData);
				} else {
					return 27392;
				}
			} else {
				return 1;
			}
		} else {
			return 29696;
		}
		return returnCode;
	}

	public int device_setRTCDateTime(byte[] dateTimes) {
		int returnCode;
		if (readyForNextCommand&&readyForCardSwipe) {
			if (device_isConnected()) {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
					return 20;
				// Only the first six bytes are used: three of date followed by three of time.
				if (dateTimes==null||dateTimes.length < 6) {
					return 27392;
				}
				isCommandRunning = true;
				TaskManager.TaskStartRet r = null;
				int loopcnt = 0;
				int respTag = 0;
				int respTagLen = 9;
				ResDataStruct respData = new ResDataStruct();
				// TLV: 9A (date, 3 bytes) and 9F21 (time, 3 bytes)
				byte[] dt = new byte[11];
				// -102 is 0x9A, and -97, 33 are 0x9F 0x21, written as signed Java bytes. Each tag
				// carries a length of 3.
				dt[0] = -102;
				dt[1] = 3;
				dt[2] = dateTimes[0];
				dt[3] = dateTimes[1];
				dt[4] = dateTimes[2];
				dt[5] = -97;
				dt[6] = 33;
				dt[7] = 3;
				dt[8] = dateTimes[3];
				dt[9] = dateTimes[4];
				dt[10] = dateTimes[5];
				// These readers receive the six raw bytes with a different command pair instead of
				// the TLV block.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
					// With loopcnt < 1 in the condition, the body runs exactly once. respTag and
					// respTagLen come from bytes 10 and 11 only when the response is longer than
					// 11 bytes; otherwise they keep their starting values.
					do {
						r = sendCommand_helper(Common
								.getHexStringFromBytes(Common.grsiP2Command((byte) 37, (byte) 5, dateTimes)),
								0, respData);

						loopcnt++;
						int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
						if (responseLen > 11) {
							respTag = ((int) respData.resData[10]) & 0xff;
							respTagLen = ((int) respData.resData[11]) & 0xff;
						}
					} while ((loopcnt < 1) && ((respTagLen != 0)
							|| ((respTag != 0x25))));
				} else {
					do {
						r = sendCommand_helper(Common.getHexStringFromBytes(
								Common.grsiP2Command((byte) 4, (byte) 0, dt)),
								0, respData);
						loopcnt++;
						int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
						if (responseLen > 11) {
							respTag = ((int) respData.resData[10]) & 0xff;
							respTagLen = ((int) respData.resData[11]) & 0xff;
						}
					} while ((loopcnt < 1) && ((respTagLen != 0)
							|| ((respTag != 0x25))));
				}
				isCommandRunning = false;
				returnCode = returnACK(r, respData);
			} else {
				return 1;
			}
		} else {
			returnCode = 29696;
		}
		return returnCode;
	}

	public int device_getRTCDateTime(byte[] dateTimes) {
		int returnCode;
		if (readyForNextCommand&&readyForCardSwipe) {
			if (!device_isConnected())
				return 1;
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				return 20;
			if (dateTimes==null||dateTimes.length < 6) {
				return 27392;
			}
			isCommandRunning = true;
			TaskManager.TaskStartRet r = null;
			int loopcnt = 0;
			int respTag = 0;
			int respTagLen = 9;
			// The read request carries an empty payload.
			byte[] dt = new byte[0];
			ResDataStruct respData = new ResDataStruct();
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
				do {
					r = sendCommand_helper(Common
							.getHexStringFromBytes(Common.grsiP2Command((byte) 37, (byte) 6, dt)),
							0, respData);
					loopcnt++;
					int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
					if (responseLen > 11) {
						respTag = ((int) respData.resData[10]) & 0xff;
						respTagLen = ((int) respData.resData[11]) & 0xff;
					}
				} while ((loopcnt < 1) && ((respTagLen != 0)
						|| ((respTag != 0x25))));
			} else {
				do {
					r = sendCommand_helper(
							Common.getHexStringFromBytes(Common.grsiP2Command((byte) 3, (byte) 2, dt)),
							0, respData);
					loopcnt++;
					int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
					if (responseLen > 11) {
						respTag = ((int) respData.resData[10]) & 0xff;
						respTagLen = ((int) respData.resData[11]) & 0xff;
					}
				} while ((loopcnt < 1) && ((respTagLen != 0)
						|| ((respTag != 0x03))));
			}
			isCommandRunning = false;
			returnCode = returnACK(r, respData);

			// The date and time are copied out only when the send succeeded and a response
			// arrived.
			if (returnCode == 0 && respData.resData != null) {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
					if (respData.resData.length > 13) {
						// Bytes 12 and 13 hold a big-endian payload length, and the payload starts
						// at byte 14. For example, 0x00 0x0E gives 14, so the response needs at
						// least 28 bytes or the call returns 10.
						int tlen = (((int) respData.resData[12]) & 0xff) * 256
								+ (((int) respData.resData[13]) & 0xff);
						if (tlen > respData.resData.length - 14) {
							returnCode = 10;
						} else {
							byte[] tdata = new byte[tlen];
							System.arraycopy(respData.resData, 14, tdata, 0, tlen);
							Map<String, Map<String, byte[]>> TLVDict = null;
							// Parse TLV data
							TLVDict = Common.processTLV(tdata);
							Map<String, byte[]> Tags = (Map<String, byte[]>) TLVDict.get("tags");
							byte[] date = Tags.get("9A");
							byte[] time = Tags.get("9F21");
							// Both tags must be present with at least three bytes each. Otherwise
							// 10 is returned and dateTimes is left as passed in.
							if (date == null || date.length < 3 || time == null || time.length < 3) {
								returnCode = 10;
							} else {
								System.arraycopy(date, 0, dateTimes, 0, 3);
								System.arraycopy(time, 0, dateTimes, 3, 3);
							}
						}
					}
				} else {
					// More than 19 bytes means offsets 14 to 19 exist. A shorter response leaves
					// dateTimes unchanged while the return code stays 0.
					if (respData.resData.length > 19) {
						System.arraycopy(respData.resData, 14, dateTimes, 0,
								6);
					}
				}
			}
		} else {
			return 29696;
		}
		return returnCode;
	}

	@SuppressLint("SimpleDateFormat")
	public int device_wakeup() {
		int returnCode = 1;
		// Only readyForNextCommand is checked here, not readyForCardSwipe.
		if (!readyForNextCommand) {
			return 29696;
		}
		if (device_isConnected()) {
			isCommandRunning = true;
			waitForNotification();
			SimpleDateFormat simpledateformat;
			simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			Date date = new Date();
			String sDateTime = simpledateformat.format(date);
			sDateTime = sDateTime.substring(2, 14);
			ResDataStruct respData = new ResDataStruct();
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				sendCommand_helper(null, 0, respData);
			} else {
				sendCommand_helper(null, 0, respData);
			}
			// The send result is not inspected; 0 is returned whenever the reader was connected.
			returnCode = 0;
			isCommandRunning = false;
		} else {
			returnCode = 1;
		}
		return returnCode;
	}

	public int device_setMerchantRecord(int nRecordNumber, boolean bTransactionEnabled, String merchantID,
                                        String MerchantURL) {

		int returnCode;
		if (readyForNextCommand&&readyForCardSwipe) {
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				returnCode = 20;
				return returnCode;
			}

			// The reader type is checked before the connection, so an unsupported reader returns
			// 20 even when disconnected.
			if (!device_isConnected()) {
				returnCode = 1;
				return returnCode;
			}
			// Record numbers run from 1 to 6, merchantID must be non-empty and MerchantURL at most
			// 64 characters. Each failure returns 27392 before isCommandRunning is raised.
			if (nRecordNumber < 1 || nRecordNumber > 6) {
				returnCode = 27392;
				return returnCode;
			}
			if (merchantID == null || merchantID.length() == 0) {
				returnCode = 27392;
				return returnCode;
			}
			if (MerchantURL != null && MerchantURL.length() > 64) {
				returnCode = 27392;
				return returnCode;
			}

			isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;
			ResDataStruct respData = new ResDataStruct();
			int loopcnt = 0;
			int respTag = 0;
			int respTagLen = 9;
			// The 99-byte layout is [0] record number, [1] enabled flag, [2..33] 32 bytes of
			// merchantID hash, [34] URL length and [35..98] up to 64 URL bytes (35 + 64 = 99).
			// Without a URL, bytes 34 onward stay zero.
			byte[] dt = new byte[99];
			dt[0] = (byte) nRecordNumber;
			dt[1] = bTransactionEnabled ? (byte) 1 : (byte) 0;
			byte[] hash = Common.getHash(merchantID);
			// arraycopy throws if the hash is shorter than 32 bytes.
			System.arraycopy(hash, 0, dt, 2, 32);
			if (MerchantURL != null && MerchantURL.length() > 0) {
				dt[34] = (byte) MerchantURL.length();
				byte[] murl = MerchantURL.getBytes();
				System.arraycopy(murl, 0, dt, 35, murl.length);
			}

			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 17,
						dt)), 0, respData);
				loopcnt++;
				int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
				if (responseLen > 11) {
					respTag = ((int) respData.resData[10]) & 0xff;
					respTagLen = ((int) respData.resData[11]) & 0xff;
				}
			} while ((loopcnt < 1) && ((respTagLen != 0) || ((respTag != 0x04))));

			returnCode = returnACK(r, respData);
			isCommandRunning = false;
			respData.statusCode = returnCode;
		} else {
			returnCode = 29696;
		}
		return returnCode;
	}

	public int device_getMerchantRecord(int nRecordNumber, ResDataStruct respData) {

		int returnCode = 27392;
		// A null respData returns 27392 before any other check, since there is nowhere to store a
		// status.
		if (respData == null) {
			returnCode = 27392;
			return returnCode;
		}
		if (readyForNextCommand&&readyForCardSwipe) {
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				returnCode = 20;
				respData.statusCode = returnCode;
				return returnCode;
			}

			if (!device_isConnected()) {
				returnCode = 1;
				respData.statusCode = returnCode;
				return returnCode;
			}
			if (nRecordNumber < 1 || nRecordNumber > 6) {
				returnCode = 27392;
				respData.statusCode = returnCode;
				return returnCode;
			}

			isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;

			int loopcnt = 0;
			int respTag = 0;
			int respTagLen = 9;

			byte[] dt = new byte[1];
			dt[0] = (byte) nRecordNumber;
			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 3, (byte) 17,
						dt)), 0, respData);
				loopcnt++;
				int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
				if (responseLen > 11) {
					respTag = ((int) respData.resData[10]) & 0xff;
					respTagLen = ((int) respData.resData[11]) & 0xff;
				}
			} while ((loopcnt < 1) && ((respTagLen != 0) || ((respTag != 0x03))));
			returnCode = returnACK(r, respData);
			// convertIDG runs on the response whatever the return code is.
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = returnCode;
		} else {
			returnCode = 29696;
			respData.statusCode = returnCode;
		}

		return returnCode;
	}

	public int device_getKeyStatus(ResDataStruct respData) {

		int returnCode = 1;
		if (respData == null) {
			returnCode = 27392;
			return returnCode;
		}
		if (readyForNextCommand&&readyForCardSwipe) {
			if (!device_isConnected()) {
				returnCode = 1;
				respData.statusCode = returnCode;
				return returnCode;
			}
			// Here the connection is checked before the reader type, so a disconnected non-Augusta
			// reader returns 1 rather than 20.
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				returnCode = 20;
				respData.statusCode = returnCode;
				return returnCode;
			}
			isCommandRunning = true;
			TaskManager.TaskStartRet r;
			waitForNotification();
			// _isTTK is static, so one setting picks the command for every instance.
			if(connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK) {
				r = sendCommand_helper("784625", 0, respData);
			}else {
				r = sendCommand_helper("784630", 0, respData);
			}
			returnCode = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = returnCode;
		} else {
			returnCode = 29696;
			respData.statusCode = returnCode;
		}

		return returnCode;
	}
}
