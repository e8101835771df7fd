package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * The CAPK calls below share one sequence: fill statusCode on every exit, check the device,
 * connection and length, set the busy flag, send, then map the reply through returnACK.
 */
public class IDT_Device {
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	/**
	 * Static, so the busy flag is shared by every instance of this class, not held per device
	 * object.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	
	private boolean readyForNextCommand;

	/**
	 * Retrieve the specific CAPK.<br>
	 * 
	 * @param data
	 *            - RID+index.
	 * @param respDataStruct
	 *            - This is an output parameter. Use getResponseCode() to get
	 *            the response code. Use getResponseData() to get the
	 *            ResponseData object.
	 * @return int return code
	 * <br><br><b> 1 </b> - Device is not connected;<br>
	 * <b> 3 </b> - The device answered with a single zero byte;<br>
	 * <b> 20 </b> - command not supported for the connected device or current interface;<br>
	 * <b> 21 </b> - no response data;<br>
	 * <b> 27392 </b> - ResponseData is null, or data length is incorrect <br>
	 * <b> 29696 </b> - The device is not ready for this command
	 */
	public int emv_retrieveCAPK(byte[] data, ResDataStruct respDataStruct) {
		int retCode = 0;
		
		// This check must stay first, because every later failure path writes its code into
		// respDataStruct.statusCode.
		if (respDataStruct == null) {
			retCode = 27392;
			return retCode;
		}
		// Both flags must be true. The static card-swipe flag can block this command even when
		// this instance is ready.
		if (!readyForNextCommand || !IDT_Device.readyForCardSwipe) {
			respDataStruct.statusCode = 29696;
			return 29696;
		}
				
		// Gating: an ICC device other than UniPay or UniPay USB is selected, or the device is
		// Kiosk III or Vendi. Anything else returns 20.
		if ((isICCDeviceSelected() && !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
			if (!device_isConnected()) {
				retCode = 1;
				respDataStruct.statusCode = (retCode);
				return retCode;
			}
			// A null array counts as length 0, so it is rejected here. Past this point data is
			// non-null and exactly 6 bytes, which the copies below rely on.
			int len = (data == null) ? 0 : data.length;
			if (len != 6) {
				retCode = 27392;
				respDataStruct.statusCode = (retCode);
				return retCode;
			}

			// The busy flag is set before waiting and sending. Every return after this point
			// clears it, including the early 21 and 3 exits.
			isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					// Only these two device types wait with waitForVivo before the send.
					waitForVivo();
				}
				byte[] cmdString;
				byte subcmd = 0;
				int loopNum = 0;
				int cmd = 0;
				int rt = 0x09;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					// VP8800 gets a one-byte 0x02 prefix, so the 6-byte RID+index becomes a 7-byte
					// payload.
					byte[] newdata = new byte[data.length + 1];
					newdata[0] = 0x02;
					System.arraycopy(data, 0, newdata, 1, data.length);
					subcmd = 0x21;
					// Because loopNum is 1 after the first pass and the condition needs loopNum <
					// 1, the body runs exactly once whatever rt and cmd hold.
					do {
						cmdString = Common.grsiP2Command((byte)0xD0, subcmd,newdata);
						r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if(respDataStruct.resData == null) {
								isCommandRunning = false;
								retCode = 21;
								respDataStruct.statusCode = retCode;
								return retCode;
							} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
								isCommandRunning = false;
								retCode = 3;
								respDataStruct.statusCode = retCode;
								return retCode;
							} 
							// rt and cmd are reset on each pass and only feed the loop condition.
							// Replies of 11 bytes or fewer leave rt at 9.
							cmd = 0;
							rt = 0x09;
							if (respDataStruct.resData.length > 11) {
								// Byte 11 is read unsigned, and any non-zero value is folded to 9,
								// so rt is only ever 0 or 9.
								rt = respDataStruct.resData[11] & 0xFF;
								// Byte 10 is a signed Java byte, so a command byte of 0xD0 reads
								// as -48. That is why the VP8800 loop compares cmd with -48, while
								// 0x60 reads as 96.
								cmd = respDataStruct.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					} while (loopNum < 1 && (rt != 0 || cmd != -48));
				} else {
					subcmd = 0x08;
					do {
						cmdString = Common.grsiP2Command((byte)0x60, subcmd,data);
						r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if(respDataStruct.resData == null) {
								isCommandRunning = false;
								retCode = 21;
								respDataStruct.statusCode = retCode;
								return retCode;
							} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
								isCommandRunning = false;
								retCode = 3;
								respDataStruct.statusCode = retCode;
								return retCode;
							} 
							cmd = 0;
							rt = 0x09;
							if (respDataStruct.resData.length > 11) {
								rt = respDataStruct.resData[11] & 0xFF;
								cmd = respDataStruct.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					} while (loopNum < 1 && (rt != 0 || cmd != 96));
				}
			} else {
				// Devices outside the list above use the string-built command with subcommand
				// 0x84, except MiniSmart II and Augusta, which use 0x04.
				byte subcmd = (byte) 0x84;
				if (connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					subcmd = 0x04;
				}
				String dataStr = Common.bytesToHex(data);
				// The command is built as "7246" + two hex digits of subcmd + "01" + the 6 data
				// bytes in hex. For example, Augusta gives "724604" + "01" + 12 hex characters.
				r = sendCommand_helper("7246".concat(String.format("%02X", subcmd)).concat("01".concat(dataStr)), 0, respDataStruct);
			}

			retCode = returnACK(r, respDataStruct); 
						
			// Only this retrieve path passes the reply through convertIDG. The remove paths return
			// after returnACK.
			convertIDG(respDataStruct, 0);
			isCommandRunning = false;
			respDataStruct.statusCode = retCode;
		} 
		else {
			retCode = 20;
			respDataStruct.statusCode = retCode;
		}
		return retCode;
	}
	
	/**
	 * This command is used to remove the specified CAPK from the CTLS
	 * Configuration database of the reader. 
	 * 
	 * @param capk
	 *            rid(5 bytes) + capk index (1 byte)
	 * @param respDataStruct
	 *            - This is an output parameter. Use getResponseCode() to get
	 *            the response code.
	 * @return int return code
	 * <br><b> 1 </b> - Device is not connected;<br>
	 * <b> 3 </b> - The device answered with a single zero byte;<br>
	 * <b> 20 </b> - command not supported for the connected device;<br>
	 * <b> 21 </b> - no response data;<br>
	 * <b> 27392 </b> - ResponseData is null, or data length is incorrect <br>
	 * <b> 29696 </b> - The device is not ready for this command
	 */
	public int ctls_removeCAPK(byte[] capk, ResDataStruct respDataStruct){
		int retCode = 0;
		if (respDataStruct == null) {
			retCode = 27392;
			return retCode;
		}
		
		if (!readyForNextCommand || !IDT_Device.readyForCardSwipe) {
			respDataStruct.statusCode = 29696;
			return 29696;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			retCode = 20;
			respDataStruct.statusCode = retCode;
			return retCode;
		}
		if (!device_isConnected()) {
			retCode = 1;
			respDataStruct.statusCode = retCode;
			return retCode;
		}

		int len = (capk == null) ? 0 : capk.length;
		if(len != 6){
			retCode = 27392;
			respDataStruct.statusCode = retCode;
			return retCode;
		}
		
		byte subcmd;
		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		byte[] cmdString;
		int loopNum = 0;
		int cmd = 0;
		int rt = 0x09;
		// The 0x01-prefixed copy is built for every device type, but it is only sent to VP8800.
		// Other devices get the bare 6-byte capk under subcommand 0x04.
		byte[] newcapk = new byte[capk.length + 1];
		newcapk[0] = 0x01;
		System.arraycopy(capk, 0, newcapk, 1, capk.length);
		
		do {
			// VP8800 uses subcommand 0x24 with the prefixed payload. All other listed devices use
			// 0x04 with the 6 raw bytes.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				subcmd = 0x24;
				cmdString = Common.grsiP2Command((byte)0xD0, subcmd, newcapk);
			} else {
				subcmd = 0x04;
				cmdString = Common.grsiP2Command((byte)0xD0, subcmd, capk);
			}
			r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
			loopNum ++;
			if ( r == TaskManager.TaskStartRet.SUCCESS ) {
				if(respDataStruct.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respDataStruct.statusCode = retCode;
					return retCode;
				} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
					isCommandRunning = false;
					retCode = 3;
					respDataStruct.statusCode = retCode;
					return retCode;
				} 
				cmd = 0;
				rt = 0x09;
				// The body runs once (loopNum < 1), so this parse affects no retry. The outcome
				// comes from returnACK below.
				if(respDataStruct.resData != null && respDataStruct.resData.length > 11) {
					rt = ((int)(respDataStruct.resData[11])) & 0xFF;
					cmd = (int)(respDataStruct.resData[10]);
					if (rt != 0) rt = 9;
				}
			}
			
		} while (loopNum < 1 && (rt != 0 || cmd != -48));

		// If sendCommand_helper did not return SUCCESS, none of the reply checks ran. returnACK
		// receives that start result directly.
		retCode = returnACK(r, respDataStruct); 
		isCommandRunning = false;
		respDataStruct.statusCode = retCode;
		return retCode;
	}

	/**
	 * Remove the specified CAPK.<br>
	 * 
	 * @param capk
	 *            - RID + INDEX
	 * @param respDataStruct
	 *            - This is an output parameter. Use getResponseCode() to
	 *            get the response code. Use getResponseData() to get the
	 *            ResponseData object.
	 * @return int return code
	 * <br><br><b> 1 </b> - Device is not connected;<br>
	 * <b> 3 </b> - The device answered with a single zero byte;<br>
	 * <b> 20 </b> - command not supported for the connected device or current interface;<br>
	 * <b> 21 </b> - no response data;<br>
	 * <b> 27392 </b> - ResponseData is null, or data length is incorrect <br>
	 * <b> 29696 </b> - The device is not ready for this command
	 */
	public int emv_removeCAPK(byte[] capk, ResDataStruct respDataStruct) {
		int retCode = 0;
		
		if (respDataStruct == null) {
			retCode = 27392;
			return retCode;
		}
		if (!readyForNextCommand || !IDT_Device.readyForCardSwipe) {
			respDataStruct.statusCode = 29696;
			return 29696;
		}
				
		if ((isICCDeviceSelected() && !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
			if (!device_isConnected()) {
				retCode = 1;
				respDataStruct.statusCode = (retCode);
				return retCode;
			}
			int len = (capk == null) ? 0 : capk.length;
			if (len != 6) {
				retCode = 27392;
				respDataStruct.statusCode = (retCode);
				return retCode;
			}

			isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					waitForVivo();
				}
				
				byte[] cmdString;
				int loopNum = 0;
				int cmd = 0;
				int rt = 0x09;
				byte subcmd = 0x04;
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					byte[] newdata = new byte[capk.length + 1];
					// The EMV remove path prefixes 0x02 for VP8800, while ctls_removeCAPK prefixes
					// 0x01. Both use subcommand 0x24 under command 0xD0.
					newdata[0] = 0x02;
					System.arraycopy(capk, 0, newdata, 1, capk.length);
					subcmd = 0x24;
					do {
						cmdString = Common.grsiP2Command((byte)0xD0, subcmd,newdata);
						r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if(respDataStruct.resData == null) {
								isCommandRunning = false;
								retCode = 21;
								respDataStruct.statusCode = retCode;
								return retCode;
							} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
								isCommandRunning = false;
								retCode = 3;
								respDataStruct.statusCode = retCode;
								return retCode;
							} 
							cmd = 0;
							rt = 0x09;
							if (respDataStruct.resData.length > 11) {
								rt = respDataStruct.resData[11] & 0xFF;
								cmd = respDataStruct.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					} while (loopNum < 1 && (rt != 0 || cmd != -48));
				} else {
					// Non-VP8800 devices in this list remove through command 0x60 with subcommand
					// 0x09. Retrieve uses 0x08 on the same command.
					subcmd = 0x09;
					do {
						cmdString = Common.grsiP2Command((byte)0x60, subcmd,capk);
						r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if(respDataStruct.resData == null) {
								isCommandRunning = false;
								retCode = 21;
								respDataStruct.statusCode = retCode;
								return retCode;
							} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
								isCommandRunning = false;
								retCode = 3;
								respDataStruct.statusCode = retCode;
								return retCode;
							} 
							cmd = 0;
							rt = 0x09;
							if (respDataStruct.resData.length > 11) {
								rt = respDataStruct.resData[11] & 0xFF;
								cmd = respDataStruct.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					} while (loopNum < 1 && (rt != 0 || cmd != 96));
				}
			} else {
				byte subcmd = (byte) 0x84;
				if (connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					subcmd = 0x04;
				}
				String dataStr = Common.bytesToHex(capk);
				// Same layout as the retrieve command, but with "02" after the subcommand in place
				// of "01".
				r = sendCommand_helper("7246".concat(String.format("%02X", subcmd)).concat("02".concat(dataStr)), 0, respDataStruct);
			}
			retCode = returnACK(r, respDataStruct); 

			isCommandRunning = false;
			respDataStruct.statusCode = retCode;
		} 
		else {
			retCode = 20;
			respDataStruct.statusCode = retCode;
		}
		return retCode;
	}

	/**
	 * This command is used to send the specified CAPK from host to the reader.
	 * 
	 * @param data
	 *            CAPK data, 1 to 2032 bytes
	 * @param respDataStruct
	 *            - This is an output parameter. Use getResponseCode() to get
	 *            the response code.
	 * @return int return code
	 * <br><b> 1 </b> - Device is not connected;<br>
	 * <b> 3 </b> - The device answered with a single zero byte;<br>
	 * <b> 20 </b> - command not supported for the connected device;<br>
	 * <b> 21 </b> - no response data;<br>
	 * <b> 27392 </b> - ResponseData is null, or data length is incorrect <br>
	 * <b> 29696 </b> - The device is not ready for this command
	 */
	public int ctls_setCAPK(byte[] data, ResDataStruct respDataStruct){
		int retCode = 0;
		if (respDataStruct == null) {
			retCode = 27392;
			return retCode;
		}
		
		if (!readyForNextCommand || !IDT_Device.readyForCardSwipe) {
			respDataStruct.statusCode = 29696;
			return 29696;
		}
					
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			retCode = 20;
			respDataStruct.statusCode = retCode;
			return retCode;
		}
		if (!device_isConnected()) {
			retCode = 1;
			respDataStruct.statusCode = retCode;
			return retCode;
		}

		int len = (data == null) ? 0 : data.length;
		// Accepts 1 to 2032 bytes. A null array counts as length 0 and is rejected, so data is
		// non-null past here.
		if(len < 1  || len > 2032){
			retCode = 27392;
			respDataStruct.statusCode = retCode;
			return retCode;
		}
		
		byte subcmd;
		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		byte[] cmdString;
		int loopNum = 0;
		int cmd = 0;
		int rt = 0x09;
		// The prefixed copy is one byte longer, so a VP8800 payload can reach 2033 bytes. Other
		// devices are sent data unchanged under subcommand 0x03.
		byte[] newData = new byte[data.length + 1];
		newData[0] = 0x01;
		System.arraycopy(data, 0, newData, 1, data.length);
		do {
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				subcmd = 0x23;
				cmdString = Common.grsiP2Command((byte)0xD0, subcmd, newData);
			} else {
				subcmd = 0x03;
				cmdString = Common.grsiP2Command((byte)0xD0, subcmd, data);
			}
			r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
			loopNum ++;
			if ( r == TaskManager.TaskStartRet.SUCCESS ) {
				if(respDataStruct.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respDataStruct.statusCode = retCode;
					return retCode;
				} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
					isCommandRunning = false;
					retCode = 3;
					respDataStruct.statusCode = retCode;
					return retCode;
				} 
				cmd = 0;
				rt = 0x09;
				if(respDataStruct.resData != null && respDataStruct.resData.length > 11) {
					rt = ((int)(respDataStruct.resData[11])) & 0xFF;
					cmd = (int)(respDataStruct.resData[10]);
					if (rt != 0) rt = 9;
				}
			}
			
		} while (loopNum < 1 && (rt != 0 || cmd != -48));

		retCode = returnACK(r, respDataStruct); 
		isCommandRunning = false;
		respDataStruct.statusCode = retCode;
		return retCode;
	}
}
