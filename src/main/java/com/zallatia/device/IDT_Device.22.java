package com.zallatia.device;

import android.annotation.SuppressLint;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Every field above this line is static, so the values are shared by all instances and all threads
 * that use this class.
 */
public class IDT_Device {

	public static boolean emvCancelTransaction = false;
	static boolean _allowFallback = true;
	static boolean _forceOnline = false;
	static int _timeout = 0;

	public static boolean isCommandRunning = false;

	public static boolean isEMV_Terminate_TTK = false;

	public static boolean readyForCardSwipe = true;

	public static byte[] firmware_version_ttk = null;

	public static double emv_amount = 1.00;
	public static double emv_amtOther = 0;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;

	public static boolean autoEMV = true;
	public static boolean _isFastEMV = false;
	public static boolean _isTTK = false;
	private IDTMSRData cardData;
	private boolean readyForNextCommand;
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;
	private OnReceiverListener m_recListener;

	/**
	 * Starts a new transaction attempt.
	 * 
	 * @param amount
	 *            contains amount to be authorized. (ex. 1.00)
	 * @param amtOther
	 *            contains other amount to be authorized.
	 * @param type
	 *            contains the transaction type indicator for the transaction.
	 * @param timeout
	 *            contains amount of seconds to wait for the transaction.
	 * @param tags
	 *            contains list of configuration options in the format TAG1 LEN1
	 *            D1 TAG2 LEN2 D2 TAG3 LEN3 D3 .... Maximum length allowed is
	 *            2032 bytes.
	 * @param forceOnline
	 *            force online flag for the transaction.
	 * @param isFastEMV
	 *            fast EMV flag for the transaction.
	 * @return Returns a value describing the command result.
	 * @see IDTEMVData
	 */
	@SuppressLint("SimpleDateFormat")
	public int emv_startTransaction(double amount, double amtOther, int type,
									int timeout, byte[] tags, boolean forceOnline, boolean isFastEMV) {
		// The result codes are checked in order: busy or not ready, wrong reader, out-of-range
		// arguments, then not connected. Only after those checks does any command go out.
		int rt;
		if (!readyForNextCommand) {
			rt = 29696;
			return rt;
		}

		if (!readyForCardSwipe) {
			rt = 29696;
			return rt;
		}

		// UniPay readers are refused here, with result 20, even when an ICC device is selected.
		if (!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			rt = 20;
			return rt;
		}

		// The bounds match the wire sizes. Tag 9C is one byte, the timeout is two bytes, and
		// 9.99999999999E09 is 999999999999 cents, which is the most that 12 BCD digits (6 bytes)
		// can hold.
		if (type < 0x00 || type > 0xff) {
			rt = 27392;
			return rt;
		}

		if (timeout < 0 || timeout > 0xFFFF) {
			rt = 27392;
			return rt;
		}

		if (amount > 9.99999999999E09 || amount < 0) {
			rt = 27392;
			return rt;
		}

		if (amtOther > 9.99999999999E09 || amtOther < 0) {
			rt = 27392;
			return rt;
		}

		emvCancelTransaction = false;

		ResDataStruct respData = new ResDataStruct();

		// These statics are written before the connection check, so they keep the new values even
		// when the method returns 1.
		_forceOnline = forceOnline;
		_timeout = timeout;
		_isFastEMV = isFastEMV;

		if (!device_isConnected()) {
			rt = 1;
			return rt;
		}

		if (_isTTK) {
			firmware_version_ttk = getFirmwareVersionForTTK();
		}

		isEMV_Terminate_TTK = false;

		// Waiting for other commands has to come before isCommandRunning is set. Every early
		// return after this point must clear the flag again.
		waitForOtherCommands();

		isCommandRunning = true;

		waitForNotification();

		byte[] baTimeout = new byte[2];
		// The timeout is sent big-endian. For example, 300 seconds becomes 0x01 0x2C.
		baTimeout[0] = (byte) ((timeout >> 8) & 0xff);
		baTimeout[1] = (byte) (timeout & 0xff);

		if (tags == null) {
			tags = new byte[0];
		} else if (tags.length > 2032) {
			isCommandRunning = false;
			return 27392;
		}

		// If the caller's tags hold a 9F02 of exactly 6 bytes or a 9C of exactly 1 byte, those
		// values are used instead of the amount and type arguments. A tag of any other length is
		// ignored and rebuilt from the argument.
		Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
		Map<String, byte[]> unencryptedTags = null;
		if (TLVDict != null) {
			unencryptedTags = TLVDict.get("tags");
		}

		byte[] baAmount = null;
		byte[] baTransactionType = null;

		if (unencryptedTags != null) {
			baAmount = unencryptedTags.get("9F02");
			baTransactionType = unencryptedTags.get("9C");

			if (baAmount != null) {
				if (baAmount.length != 6)
					baAmount = null;
			}

			if (baTransactionType != null) {
				if (baTransactionType.length != 1)
					baTransactionType = null;
			}

		}

		if (baAmount == null) {
			baAmount = new byte[6];
			// %.2f rounds to cents and always gives two fraction digits for an in-range amount, so
			// the length-2 branch is the one taken. For example, 12.34 gives "12" and "34", which
			// makes 1234 cents.
			String strAmount = String.format(Locale.US, "%.2f", amount);
			String[] numbers = strAmount.split("\\.");
			long lAmount = Long.valueOf(numbers[0]) * 100;

			if (numbers.length > 1) {
				if (numbers[1] != null) {
					if (numbers[1].length() == 1) {
						lAmount += (Long.valueOf(numbers[1]) * 10);
					} else if (numbers[1].length() == 2) {
						lAmount += Long.valueOf(numbers[1]);
					} else {
						lAmount += Long.valueOf(numbers[1]
								.substring(0, 2));
					}
				}
			}

			// amount as 6-byte BCD
			for (int i = 5; i >= 0; i--) {
				int temp = (int) (lAmount % 100);
				byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
				baAmount[i] = bcd;
				lAmount = lAmount / 100;
			}

			unencryptedTags.put("9F02", baAmount);
		}

		if (baTransactionType == null) {
			baTransactionType = new byte[1];
			baTransactionType[0] = (byte) type;
			unencryptedTags.put("9C", baTransactionType);
		}

		int cmd = 0;
		TaskManager.TaskStartRet r;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			rt = 9;

			byte[] baOtherAmount = null;

			if (unencryptedTags != null) {
				// Tag 9F03 follows the same rule as 9F02. A caller-supplied 6-byte value is kept;
				// otherwise it is built from amtOther.
				baOtherAmount = unencryptedTags.get("9F03");

				if (baOtherAmount != null) {
					if (baOtherAmount.length != 6)
						baOtherAmount = null;
				}
			}

			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				String strOtherAmount = String.format(Locale.US, "%.2f",
						amtOther);
				String[] numbers = strOtherAmount.split("\\.");
				long lOtherAmount = Long.valueOf(numbers[0]) * 100;

				if (numbers.length > 1) {
					if (numbers[1] != null) {
						if (numbers[1].length() == 1) {
							lOtherAmount += (Long.valueOf(numbers[1]) * 10);
						} else if (numbers[1].length() == 2) {
							lOtherAmount += Long.valueOf(numbers[1]);
						} else {
							lOtherAmount += Long.valueOf(numbers[1]
									.substring(0, 2));
						}
					}
				}

				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lOtherAmount % 100);
					byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
					baOtherAmount[i] = bcd;
					lOtherAmount = lOtherAmount / 100;
				}

				unencryptedTags.put("9F03", baOtherAmount);
			}

			String tagsString = Common.getTagString(unencryptedTags);
			// The two-byte timeout is sent twice in a row, ahead of the tag data.
			r = sendCommand_helper("724601" + Common.bytesToHex(baTimeout)
					+ Common.bytesToHex(baTimeout) + tagsString, timeout, respData);

			// An empty reply returns 9 here.
			if (respData.resData == null || respData.resData.length == 0) {
				isCommandRunning = false;
				return rt;
			}

			byte[] tmp = respData.resData;

			// A 9-byte reply with 0x15 at index 3 carries its code in bytes 4 (high) and 5 (low).
			// A 3-byte reply starting with 0x15 carries it in bytes 1 and 2.
			if (respData.resData.length == 9) {
				if (tmp[3] == 0x15) {
					isCommandRunning = false;
					rt = tmp[5] + (tmp[4] * 256);
					return rt;
				}
			}

			if (respData.resData.length == 3) {
				if (tmp[0] == 0x15) {
					isCommandRunning = false;
					rt = tmp[2] + (tmp[1] * 256);
					return rt;
				}
			}

			if (respData.resData.length == 2) {
				isCommandRunning = false;
				rt = tmp[1] + (tmp[0] * 256);
				return rt;
			}

			if (r != TaskManager.TaskStartRet.SUCCESS) {
				isCommandRunning = false;
				rt = tmp[2] + (tmp[1] * 256);
				return rt;
			}

			// Only a reply that starts 00 0D ends with 3. Every other reply falls through to the
			// second-response thread.
			if (respData.resData[0] != 0x00 ||
					respData.resData[1] != 0x0D) {
			}
			else {
				isCommandRunning = false;
				return 3;
			}
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			rt = 9;

			String fallback = "00";
			if (_allowFallback) {
				fallback = "01"; // allow fallback
			}

			byte[] baOtherAmount = null;
			if (unencryptedTags != null) {
				baOtherAmount = unencryptedTags.get("9F03");

				if (baOtherAmount != null) {
					if (baOtherAmount.length != 6)
						baOtherAmount = null;
				}
			}

			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				String strOtherAmount = String.format(Locale.US, "%.2f",
						amtOther);
				String[] numbers = strOtherAmount.split("\\.");
				long lOtherAmount = Long.valueOf(numbers[0]) * 100;

				if (numbers.length > 1) {
					if (numbers[1] != null) {
						if (numbers[1].length() == 1) {
							lOtherAmount += (Long.valueOf(numbers[1]) * 10);
						} else if (numbers[1].length() == 2) {
							lOtherAmount += Long.valueOf(numbers[1]);
						} else {
							lOtherAmount += Long.valueOf(numbers[1]
									.substring(0, 2));
						}
					}
				}

				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lOtherAmount % 100);
					byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
					baOtherAmount[i] = bcd;
					lOtherAmount = lOtherAmount / 100;
				}

				unencryptedTags.put("9F03", baOtherAmount);
			}

			String tagsString = Common.getTagString(unencryptedTags);
			// On Augusta the exchange runs on its own thread and 0 is returned at once.
			// isCommandRunning stays set, and the outcome arrives only through
			// emv_startTransaction_Augusta.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				final String _fallback = fallback;
				final byte[] _baTimeout = baTimeout;
				final String _tagsString = tagsString;
				final int _timeout = timeout;
				new Thread(new Runnable() {
					@Override
					public void run() {
						emv_startTransaction_Augusta(_fallback, _baTimeout, _tagsString, _timeout);
					}
				}).start();

				return 0;
			} else {
				r = sendCommand_helper("72460501" +
								fallback + Common.bytesToHex(baTimeout)
								+ Common.bytesToHex(baTimeout) + tagsString,
						timeout, respData);

				if (respData.resData == null || respData.resData.length == 0) {
					isCommandRunning = false;
					return rt;
				}

				byte[] tmp = respData.resData;

				if (respData.resData.length == 9) {
					if (tmp[3] == 0x15) {
						isCommandRunning = false;
						rt = tmp[5] + (tmp[4] * 256);
						return rt;
					}
				}

				if (respData.resData.length == 3) {
					if (tmp[0] == 0x15) {
						isCommandRunning = false;
						rt = tmp[2] + (tmp[1] * 256);
						return rt;
					}
				}

				if (respData.resData.length == 2) {
					isCommandRunning = false;
					rt = tmp[1] + (tmp[0] * 256);
					return rt;
				}

				if (r != TaskManager.TaskStartRet.SUCCESS) {
					isCommandRunning = false;
					rt = tmp[2] + (tmp[1] * 256);
					return rt;
				}

				// Only the reply 15 81 00 ends with 3. Every other reply continues to the
				// second-response thread.
				if (respData.resData[0] != 0x15 ||
						(respData.resData[1] & 0xff) != 0x81 ||
						respData.resData[2] != 0x00) {
				}
				else {
					isCommandRunning = false;
					return 3;
				}
			}
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			rt = 9;

			byte[] baOtherAmount = null;

			if (unencryptedTags != null) {
				baOtherAmount = unencryptedTags.get("9F03");

				if (baOtherAmount != null) {
					if (baOtherAmount.length != 6)
						baOtherAmount = null;
				}
			}

			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				String strOtherAmount = String.format(Locale.US, "%.2f",
						amtOther);
				String[] numbers = strOtherAmount.split("\\.");
				long lOtherAmount = Long.valueOf(numbers[0]) * 100;

				if (numbers.length > 1) {
					if (numbers[1] != null) {
						if (numbers[1].length() == 1) {
							lOtherAmount += (Long.valueOf(numbers[1]) * 10);
						} else if (numbers[1].length() == 2) {
							lOtherAmount += Long.valueOf(numbers[1]);
						} else {
							lOtherAmount += Long.valueOf(numbers[1]
									.substring(0, 2));
						}
					}
				}

				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lOtherAmount % 100);
					byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
					baOtherAmount[i] = bcd;
					lOtherAmount = lOtherAmount / 100;
				}

				unencryptedTags.put("9F03", baOtherAmount);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
			String date = sdf.format(Calendar.getInstance().getTime());

			SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
			String time = sdf2.format(Calendar.getInstance().getTime());
			String tagsString = Common.getTagString(unencryptedTags);

			String dataIn = Common.bytesToHex(baTimeout) + "06" + "000000"
					+ tagsString;
			byte[] data = Common.hexStringToByteArray(dataIn);
			int loopnum = 0;

			// loopnum is already 1 after the first pass, so the body runs exactly once whatever
			// cmd holds.
			do {
				String command = Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 0x02, (byte) 0x05, data));
				r = sendCommand_helper(command, timeout, respData);

				loopnum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}

					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						isCommandRunning = false;
						return 3;
					} else {
						rt = 9;
						int len = respData.resData.length;

						// Index 11 is read only when it exists. A shorter reply leaves rt at 9.
						if (len > 11) {
							cmd = respData.resData[10];
							rt = respData.resData[11];
						}
					}
				}
			} while ((loopnum < 1) && (cmd != 2));

			// Only results 0, 48 and 89 go on to build transaction data. Any other result is
			// acknowledged and returned.
			if (rt == 0 || rt == 48 || rt == 89) {
			}
			else {
				isCommandRunning = false;
				rt = returnACK(r, respData);
				return rt;
			}

			IDTEMVData emvData = new IDTEMVData();

			// resData[11] is rewritten before respData is handed to returnACK. Result 48 becomes
			// 0x63, and 0 and 89 become 0x00.
			if (rt == 0) {
				emvData.result = 2;
				respData.resData[11] = 0x00;
			} else if (rt == 48) {
				emvData.result = 4;
				respData.resData[11] = 0x63;
			} else {
				emv_setAutoAuthenticateTransaction(false);
				emvData.result = 16;
				respData.resData[11] = 0x00;
			}

			// Bytes 12 and 13 give a big-endian length that includes the attribute byte at index
			// 14, which is why 1 is subtracted. For example, 00 0A gives 9 TLV bytes starting at
			// index 15. The upper bound keeps arraycopy within the reply.
			if (respData.resData.length > 18) {
				int len = (respData.resData[13] & 0xff)
						+ (respData.resData[12] & 0xff) * 256 - 1;
				if (len >= 0 && len <= respData.resData.length - 15) {
					byte attribute = respData.resData[14];
					byte[] tlvData = new byte[len];
					System.arraycopy(respData.resData, 15, tlvData, 0, tlvData.length);

					// Bit 0 of the attribute byte gives cardType and bit 1 gives encryptionMode.
					emvData.cardType = attribute & 0x01;
					emvData.encryptionMode = (attribute >> 1) & 0x01;

					Map<String, Map<String, byte[]>> tlvDict = Common
							.processTLV(tlvData);
					if (tlvDict != null) {
						emvData.unencryptedTags = tlvDict.get("tags");
						emvData.encryptedTags = tlvDict.get("encrypted");
						emvData.maskedTags = tlvDict.get("masked");
					}

					cardData = new IDTMSRData();
					cardData.result = emvData.result;
				}
			}

			// The flag is cleared before the listener runs, so the listener can start another
			// command.
			isCommandRunning = false;

			m_recListener.emvTransactionData(checkBypassCompletion(emvData));
			rt = returnACK(r, respData);
			return rt;
		} else {
			rt = 9;

			String fallback = "00";
			if (_allowFallback) {
				fallback = "01"; // allow fallback
			}

			byte[] baOtherAmount = null;
			if (unencryptedTags != null) {
				baOtherAmount = unencryptedTags.get("9F03");

				if (baOtherAmount != null) {
					if (baOtherAmount.length != 6)
						baOtherAmount = null;
				}
			}

			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				String strOtherAmount = String.format(Locale.US, "%.2f",
						amtOther);
				String[] numbers = strOtherAmount.split("\\.");
				long lOtherAmount = Long.valueOf(numbers[0]) * 100;

				if (numbers.length > 1) {
					if (numbers[1] != null) {
						if (numbers[1].length() == 1) {
							lOtherAmount += (Long.valueOf(numbers[1]) * 10);
						} else if (numbers[1].length() == 2) {
							lOtherAmount += Long.valueOf(numbers[1]);
						} else {
							lOtherAmount += Long.valueOf(numbers[1]
									.substring(0, 2));
						}
					}
				}

				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lOtherAmount % 100);
					byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
					baOtherAmount[i] = bcd;
					lOtherAmount = lOtherAmount / 100;
				}

				unencryptedTags.put("9F03", baOtherAmount);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
			String date = sdf.format(Calendar.getInstance().getTime());

			SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
			String time = sdf2.format(Calendar.getInstance().getTime());

			// transaction date (9A) and time (9F21), unless supplied by the caller
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				byte[] baDate = null;
				byte[] baTime = null;

				if (unencryptedTags != null) {
					baDate = unencryptedTags.get("9A");
					baTime = unencryptedTags.get("9F21");

					if (baDate != null) {
						if (baDate.length != 3)
							baDate = null;
					}

					if (baTime != null) {
						if (baTime.length != 3)
							baTime = null;
					}
				}

				if (baDate == null) {
					unencryptedTags.put("9A", Common.getBytesFromHexString(date));
				}

				if (baTime == null) {
					unencryptedTags.put("9F21", Common.getBytesFromHexString(time));
				}
			}

			String tagsString = Common.getTagString(unencryptedTags);

			// This list is appended only when _isTTK is set; otherwise nothing is appended.
			String additionalStrings = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
			if (!_isTTK) {
				additionalStrings = "";
			}

			String dataIn = fallback + Common.bytesToHex(baTimeout)
					+ Common.bytesToHex(baTimeout) + tagsString
					+ additionalStrings;
			byte[] data = Common.hexStringToByteArray(dataIn);

			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				// For these two reader types, waitForVivo runs before the start command is sent.
				waitForVivo();
			}

			int loopnum = 0;

			do {
				String command = Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 0x60, (byte) 0x10, data));
				// The reader is given two seconds more than the transaction timeout.
				r = sendCommand_helper(command, timeout + 2, respData);

				loopnum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}

					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						isCommandRunning = false;
						return 3;
					} else {
						rt = 9;
						int len = respData.resData.length;

						if (len > 11) {
							cmd = respData.resData[10];
							rt = respData.resData[11];
						}
					}
				}
			} while ((loopnum < 1) && (rt != 99 || cmd != 0x60));

			// The method continues only when rt is 99, or when cmd is 0x61 with rt 1. Anything
			// else is acknowledged and returned.
			if (rt != 99 && (cmd != 0x61 || rt != 1)) {
				isCommandRunning = false;
				rt = returnACK(r, respData);
				return rt;
			}
		}

		// The second response is awaited on a separate thread with the same timeout plus 2. This
		// method returns the acknowledgement of the first reply without waiting for it.
		final int _timeout = timeout + 2;

		new Thread(new Runnable() {

			@Override
			public void run() {
				emv_secondResponse(_timeout, 1, null);
			}

		}).start();
		rt = returnACK(r, respData);
		return rt;
	}

	/**
	 * Enables or disables auto polling for EMV cards and stores the
	 * transaction parameters.
	 * 
	 * @param enabled
	 *            auto polling flag
	 * @param amount
	 *            contains amount to be authorized. (ex. 1.00)
	 * @param amtOther
	 *            Amount, other
	 * @param type
	 *            Transaction type
	 * @param timeout
	 *            contains amount of seconds to wait for the transaction.
	 * @param tags
	 *            contains list of configuration options in the format TAG1 LEN1
	 *            D1 TAG2 LEN2 D2 TAG3 LEN3 D3 ....
	 */
	public void device_enableAutoPollEMV(boolean enabled, double amount,
			double amtOther, int type, int timeout, byte[] tags) {
		// The values are stored in statics without any range check. The checks in
		// emv_startTransaction apply only when these values are later passed to it.
		emv_amount = amount;
		emv_amtOther = amtOther;
		emv_type = type;
		emv_timeout = timeout;
		emv_tags = tags;

		autoEMV = enabled;
	}

	/**
	 * Sets auto polling transaction parameters for EMV cards.
	 * 
	 * @param amount
	 *            contains amount to be authorized. (ex. 1.00)
	 * @param amtOther
	 *            Amount, other
	 * @param type
	 *            Transaction type
	 * @param timeout
	 *            contains amount of seconds to wait for the transaction.
	 * @param tags
	 *            contains list of configuration options in the format TAG1 LEN1
	 *            D1 TAG2 LEN2 D2 TAG3 LEN3 D3 ....
	 */
	public void emv_setTransactionParameters(double amount, double amtOther,
			int type, int timeout, byte[] tags) {
		// This sets the same statics as device_enableAutoPollEMV but leaves autoEMV unchanged.
		emv_amount = amount;
		emv_amtOther = amtOther;
		emv_type = type;
		emv_timeout = timeout;
		emv_tags = tags;
	}
}
