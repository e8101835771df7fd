package com.zallatia.device;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

public class IDT_Device {

	private final TaskManager taskManager;
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	
	private boolean readyForNextCommand;
	
	/**
	 * Static, so every instance sees the same flag; it is set true only while a command is being
	 * sent.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	public static boolean _isTTK = false;
	
	/**
	 * Shared by all instances; checkForCDOL skips whichever of these is null.
	 */
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;
	/**
	 * Outputs of cdolPanTag: offset and length of the PAN in the DOL data, both -1 when not found.
	 */
	private static int cdolLen = -1;
	private static int cdolPos = -1;

	public int config_setBLEParameters(String url, String uid, String namespace, String instanceId) {

		if(readyForNextCommand == false || readyForCardSwipe == false)	{
			return 29696;
		}
		if(!device_isConnected()) {
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
			return 20;
		}

		// A null string is sent with length 0.
		int urlLen = (url == null)?0:url.length();
		int uidLen = (uid == null)?0:uid.length();
		int namespaceLen = (namespace == null)?0:namespace.length();
		int instanceIdLen = (instanceId == null)?0:instanceId.length();

		if(urlLen > 255 || uidLen > 255 || namespaceLen > 255 || instanceIdLen > 255)	{
			return 27392;
		}

		String hexString = new String();
		byte[] inputBytes = new byte[1];

		// Each value goes out as its tag, one length byte, then the hex of the text; the 255 limit
		// above keeps the length within that byte. Example: url "ab" yields 9F60, 02, then the two
		// encoded characters.
		hexString += "9F60";
		inputBytes[0] = (byte)(urlLen & 0xff);
		hexString += Common.base16Encode(inputBytes);
		hexString += Common.asciiToHex(url);

		hexString += "9F61";
		inputBytes[0] = (byte)(uidLen & 0xff);
		hexString += Common.base16Encode(inputBytes);
		hexString += Common.asciiToHex(uid);

		hexString += "9F62";
		inputBytes[0] = (byte)(namespaceLen & 0xff);
		hexString += Common.base16Encode(inputBytes);
		hexString += Common.asciiToHex(namespace);

		hexString += "9F63";
		inputBytes[0] = (byte)(instanceIdLen & 0xff);
		hexString += Common.base16Encode(inputBytes);
		hexString += Common.asciiToHex(instanceId);

		byte[] data = Common.getByteArray(hexString);
		isCommandRunning = true;
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		do {
			r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xc7, (byte) 0x61, data)), 0, respData);
			loopNum++;
			int rdLen = (respData.resData == null)?0:respData.resData.length;
			int cmd = 0, rt = 0x9;
			if(rdLen > 11) {
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
			// loopNum is 1 after the first pass, so the body runs exactly once whatever the
			// response holds.
			if(loopNum >= 1 || (rt == 0 && cmd == (byte) 0xc7)) {
				break;
			}
		} while (true);
		isCommandRunning = false;
		return this.returnACK(r, respData);
	}

	public int config_setLongTermPrivateKey(byte[] encrypedlongTermPrivateKey, byte[]longTermPrivateKeyHash) {

		if(readyForNextCommand == false || readyForCardSwipe == false)	{
			return 29696;
		}
		if(!device_isConnected()) {
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
			return 20;
		}

		if(encrypedlongTermPrivateKey == null || longTermPrivateKeyHash == null || encrypedlongTermPrivateKey.length != 256 || longTermPrivateKeyHash.length != 32) {
			return 27392;
		}

		isCommandRunning = true;
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		byte[] data = new byte[288];
		// Payload layout is key at bytes 0 to 255 and hash at 256 to 287, 288 bytes in all.
		System.arraycopy(encrypedlongTermPrivateKey, 0, data, 0, 256);
		System.arraycopy(longTermPrivateKeyHash, 0, data, 256, 32);
		TaskManager.TaskStartRet r;
		do {
			r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xc7, (byte) 0x62, data)), 0, respData);
			loopNum++;
			int rdLen = (respData.resData == null)?0:respData.resData.length;
			int cmd = 0, rt = 0x9;
			if(rdLen > 11) {
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
			if(loopNum >= 1 || (rt == 0 && cmd == (byte) 0xc7)) {
				break;
			}
		} while (true);
		isCommandRunning = false;
		return this.returnACK(r, respData);
	}

	public int device_getBatteryVoltage(StringBuilder batteryVoltage) {

		if( batteryVoltage == null)	{
			return 27392;
		}
		if(readyForNextCommand == false || readyForCardSwipe == false)	{
			return 29696;
		}
		// The reader type is checked before the connection, so a disconnected unsupported reader
		// gets 20, not 1.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		if(!device_isConnected()) {
			return 1;
		}
		String command = "784605";

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = this.sendCommand_helper(command, 0, respData);
		if( r == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData == null) {
				return 21;
			} else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				return 3;
			} else {
				// checkACK result 1 is success, 0 carries a device error code, anything else
				// returns 9.
				int ret = Common.Response.checkACK(respData.resData);
				if (1 == ret) {
					byte[] buffer = respData.resData;
					int length = respData.resData.length;
					// 0x30 is ASCII '0', so a leading zero digit is dropped. The last three bytes
					// are never copied and a '.' follows index 5. Example: '0','3','7','5' at 4 to
					// 7 gives "3.75"; '1','2','3','4' gives "12.34".
					if (buffer[4] == 0x30) {
						String result = new String();
						for (int i = 5; i < length - 3; ++i) {
							String tmp = String.format(Locale.US, "%c", buffer[i]);
							result += tmp;
							if (i == 5)
								result += ".";
						}
						// The text is appended, so earlier contents of batteryVoltage stay.
						batteryVoltage.append(result);
						return 0;
					} else {
						String result = new String();
						for (int i = 4; i < length - 3; ++i) {
							String tmp = String.format(Locale.US, "%c", buffer[i]);
							result += tmp;
							if (i == 5)
								result += ".";
						}
						batteryVoltage.append(result);
						return 0;
					}
				} else if (0 == ret) {
					return Common.Response.ErrorCode(respData.resData);
				} else {
					return 9;
				}
			}
		}
		else return this.returnResult(r);
	}

	public int device_rebootDevice() {

		if(readyForNextCommand == false || readyForCardSwipe == false)	{
			return 29696;
		}
		if(!device_isConnected()) {
			return 1;
		}
		// && binds tighter than ||, so _isTTK alone lets any reader through; without it an ICC
		// reader outside the listed types is required.
		if( !(this.isICCDeviceSelected()
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| _isTTK))
		{
			return 20;
		}

		ResDataStruct respData		= null;
		int			  loopNum	= 0;
		TaskManager.TaskStartRet r;

		isCommandRunning = true;

		// wait for notification
		this.waitForNotification();

		respData = new ResDataStruct();

		// With _isTTK, UniPay I V readers get the framed 77 05 command with no data; every other
		// reader gets the plain 784649 command.
		if (_isTTK && (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
			int rt = 0x9, cmd = 0;
			do {
				byte[] dat = new byte[0];
				byte tag1 = 0x77;
				byte tag2 = 0x05;
				byte[] data = Common.grsiP2Command(tag1, tag2, dat);
				String hexCMD = Common.getHexStringFromBytes(data);
				r = this.sendCommand_helper(hexCMD, 0, respData);
				loopNum++;
				int rdLen = (respData.resData == null)?0:respData.resData.length;
				if(rdLen > 11) {
					cmd = respData.resData[10];
					rt = respData.resData[11];
				}
			} while (loopNum < 1 && !(rt == 0 && cmd == 0x77));
		} else {
			String command = "784649";
			r = this.sendCommand_helper(command, 0, respData);
		}

		isCommandRunning = false;

		return this.returnACK(r, respData);
	}

	public int device_sendCommandDirectIO(String ASCIICommand, ResDataStruct respData) {
		// Without respData there is no statusCode to set, so only the return value reports 27392.
		if ( respData != null ) {
			if( readyForNextCommand == false || readyForCardSwipe == false)	{
				respData.statusCode = 29696;
				return 29696;
			} else if(!device_isConnected()) {
				respData.statusCode = 1;
				return 1;
			} else if( ASCIICommand == null || (ASCIICommand.length() > 4096) )	{
				respData.statusCode = 27392;
				return 27392;
			} else	{
				if( !(this.isICCDeviceSelected()
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))
				{
					respData.statusCode = 20;
					return 20;
				}

				{
					TaskManager.TaskStartRet r;

					// set flag
					isCommandRunning = true;

					// wait for notification
					this.waitForNotification();

					// Spaces are removed so the command may be written as spaced byte groups.
					String command = ASCIICommand.replaceAll(" ", "");
					r = this.sendCommand_helper(command, 0, respData);

					// clear flag
					isCommandRunning = false;

					int ec = this.returnACK(r, respData);
					respData.statusCode = ec;
				}
				return respData.statusCode;
			}
		}

		return 27392;
	}

	public int device_sendDataCommand(String data, boolean lrc, String binary, ResDataStruct respData)
	{
		return device_sendDataCommand(data, lrc, binary, respData, 0);
	}
	public int device_sendDataCommand(String data, boolean lrc, String binary, ResDataStruct respData, int timeout) {

		if ( respData == null ) {
			return 27392;
		} else if( readyForNextCommand == false || readyForCardSwipe == false)	{
			respData.statusCode = 29696;
			return 29696;
		} else if(!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		} else if( data == null || (data.length() > 4064) )	{
			respData.statusCode = 27392;
			return 27392;
		} else if( (binary != null) && (binary.length() > 4064) ) {
			respData.statusCode = 27392;
			return 27392;
		} else	{

			TaskManager.TaskStartRet r;

			// set flag
			isCommandRunning = true;

			// wait for notification
			this.waitForNotification();

			int loopNum = 0;
			byte[] cmd = Common.hexStringToByteArray(data);
			if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
			) {
				byte[] data1 = (binary != null && binary.length() > 0) ? Common.hexStringToByteArray(binary) : new byte[0];
				int rt = 0x9, cmd2 = 0;
				do {
					// For these readers only the first two bytes of data are used, as command and
					// sub-command; the payload comes from binary, empty when binary is null or
					// empty.
					byte tag1 = cmd[0];
					byte tag2 = cmd[1];
					byte[] grp = Common.grsiP2Command(tag1, tag2, data1);
					String hexCMD = Common.getHexStringFromBytes(grp);
					r = this.sendCommand_helper(hexCMD, timeout, respData);
					loopNum++;
					if(r == TaskManager.TaskStartRet.SUCCESS) {
						if ((respData.resData == null)) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1 && respData.resData[0] == 0x00)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 0x9;
							if (respData.resData.length > 11) {
								rt = respData.resData[11];
								cmd2 = respData.resData[10];
								// Any nonzero status becomes 9; an early exit needs status 0 with
								// the echoed command byte, though loopNum already ends the loop
								// after one pass.
								if (rt != 0) rt = 0x9;
							}
						}
					}
				} while ( loopNum < 1 && !( rt == 0 && cmd2 == cmd[0] ) );
			} else {
				String Command = data;
				if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG ) {

					Command = data;
					r = this.sendCommand_helper(Command, timeout, respData);

				} else if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {

					// With lrc set the LRC of the command is appended; otherwise the command goes
					// as given.
					if ( lrc ) {
						String lrcstr = Common.getLRC(Command);
						Command = Command + lrcstr;
					}
					r = this.sendCommand_helper(Command, timeout, respData);

				} else {
					// Without lrc the data must be a whole frame from 0x02 to 0x03 of at least 6
					// bytes; an 8-byte frame leaves 2 payload bytes starting at index 3. Any other
					// data returns 27136.
					if ( !lrc ) {
						// strip the STX, length and LRC/checksum/ETX framing
						if(cmd[0] == 0x02 && cmd[cmd.length - 1] == 0x03) {
							byte[] dataWithoutLRC = new byte[cmd.length - 6];
							System.arraycopy(cmd, 3, dataWithoutLRC, 0, (cmd.length - 6));
							Command = Common.base16Encode(dataWithoutLRC);
						} else {
							isCommandRunning = false;
							respData.statusCode = 27136;
							return 27136;
						}
					}
					r = this.sendCommand_helper(Command, timeout, respData);
				}
			}

			// The status comes from returnACK before convertIDG changes respData.
			int ec = returnACK(r, respData);

			this.convertIDG(respData, 0);

			// clear flag
			isCommandRunning = false;
			respData.statusCode = ec;
			return ec;
		}
	}

	public String device_getResponseCodeString(int errorCode) {
		return ErrorCodeInfo.getErrorCodeDescription(errorCode);
	}

	// Walks a DOL (tag/length list) and records the offset and length of the PAN (tag 5A)
	// in cdolPos/cdolLen, or -1 for both when it is not present.
	private static void cdolPanTag(byte[] bytes) {
		int vlen = bytes.length;
		int combinedLength = 0;
		int currentTagPos = 0;
		byte[] currentTag = new byte[10];
		int position = 0;
		while (position < vlen) {
			// A first tag byte with all five low bits set starts a multi-byte tag, and further
			// bytes belong to it while their top bit is set, up to 10 bytes. Example: 9F 02 06 5A
			// 08 gives tag 9F02 of length 6, then 5A of length 8, so cdolPos = 6 and cdolLen = 8.
			if ((bytes[position] & 0x1f) == 0x1f) {
				// multi-byte tag
				currentTag[currentTagPos++] = bytes[position++];
				do {
					if (position >= vlen || currentTagPos >= currentTag.length) {
						cdolLen = -1;
						cdolPos = -1;
						return;
					}
					currentTag[currentTagPos++] = bytes[position++];
				} while ((bytes[position - 1] & 0x80) == 0x80);
			} else {
				currentTag[currentTagPos++] = bytes[position++];
			}

			if (position >= vlen) {
				cdolLen = -1;
				cdolPos = -1;
				return;
			}

			int tagLength;
			// A length byte below 0x80 is the length itself. Otherwise its low two bits say how
			// many length bytes follow (1 to 3), and with both bits zero the byte itself, 0x80 to
			// 0xFF, is taken as the length.
			if ((bytes[position] & 0x80) != 0x80) {
				tagLength = bytes[position];
				position++;
			} else {
				// Gives -1 for both when the long-form length bytes would run past the end of the
				// list.
				if (position + (bytes[position] & 0x03) >= vlen) {
					cdolLen = -1;
					cdolPos = -1;
					return;
				}
				switch (bytes[position] & 0x03) {
					case 1:
						tagLength = bytes[position + 1] & 0xff;
						position += 2;
						break;
					case 2:
						tagLength = (bytes[position + 1] & 0xff) * 256 + (bytes[position + 2] & 0xff);
						position += 3;
						break;
					case 3:
						tagLength = (bytes[position + 1] & 0xff) * 65536 + (bytes[position + 2] & 0xff) * 256
								+ (bytes[position + 3] & 0xff);
						position += 4;
						break;
					default:
						tagLength = bytes[position] & 0xff;
						position++;
						break;
				}
			}

			// Only the first tag byte is compared. cdolPos sums the lengths of the entries before
			// the PAN, so it is an offset into the data the DOL describes, not into the DOL
			// itself.
			if ((currentTag[0] & 0xff) == 0x5a) {
				cdolLen = tagLength;
				cdolPos = combinedLength;
				return;
			}
			combinedLength += tagLength;
			currentTag = new byte[10];
			currentTagPos = 0;
		}
		cdolLen = -1;
		cdolPos = -1;
	}

	// Returns a command carrying the PAN offset when the PAN in dataAPDU is filled with 0xFF.
	private String checkForCDOL(String uniPayCmd, byte[] dataAPDU) {
		UMLog.i("EMV_KERNEL", "CHECK FOR CDOL=====================");
		UMLog.i("EMV_KERNEL", "CDOL1: " + Common.getHexStringFromBytes(CDOL1));
		UMLog.i("EMV_KERNEL", "CDOL2: " + Common.getHexStringFromBytes(CDOL2));
		UMLog.i("EMV_KERNEL", "dataAPDU length: " + (dataAPDU == null ? 0 : dataAPDU.length));
		if (CDOL1 != null) {
			// cdolPanTag reports only through the static cdolPos and cdolLen, so they must be read
			// right after each call; the CDOL2 call below overwrites this result.
			cdolPanTag(CDOL1);
			// The first 5 bytes of dataAPDU come before the DOL data. The strict comparison
			// requires at least one byte after the PAN field.
			if (cdolPos > -1 && dataAPDU.length - 5 - cdolPos > cdolLen) {
				boolean fail = false;
				// Every PAN byte must be 0xFF; with cdolLen 0 the loop never runs and the match
				// succeeds.
				for (int x = 0; x < cdolLen; x++) {
					fail |= (dataAPDU[cdolPos + 5 + x] & 0xff) != 0xff;
				}
				if (!fail) {
					// The offset is sent as a single byte after 724665, so only its low 8 bits are
					// kept.
					byte[] pos = {(byte) cdolPos};
					uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
					// A CDOL1 match returns at once, so CDOL2 is checked only when CDOL1 is null
					// or has no all-0xFF PAN.
					return uniPayCmd;
				}
			}
		}
		if (CDOL2 != null) {
			cdolPanTag(CDOL2);
			if (cdolPos > -1 && dataAPDU.length - 5 - cdolPos > cdolLen) {
				boolean fail = false;
				for (int x = 0; x < cdolLen; x++) {
					fail |= (dataAPDU[cdolPos + 5 + x] & 0xff) != 0xff;
				}
				if (!fail) {
					byte[] pos = {(byte) cdolPos};
					uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
				}
			}
		}
		// uniPayCmd comes back unchanged when neither DOL matches.
		return uniPayCmd;
	}

	public void cancelCurrentCommand() {
		taskManager.cancelCurrentCommand();
	}
}
