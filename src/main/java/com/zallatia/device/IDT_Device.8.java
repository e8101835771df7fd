package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;

/**
 * Shared by every instance: isCommandRunning, readyForCardSwipe and the device-type flags are
 * static, so one instance's state affects all others.
 */
public class IDT_Device {
	
	private boolean readyForNextCommand;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	
	public static boolean _isTTK = false;
	public static boolean _isThales = false;
	
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	
	/**
	 * Static like the flags above, so setting or clearing it through one instance is seen by all.
	 */
	static boolean foundBlocked = false;
	
	// Set once the ICC transaction timeout command has been sent, so it is only sent once.
	private boolean setICCTransactionTimeOut = false;
	
	/**
	 * Status codes: 27392 for a null argument, 29696 when not ready, 20 for an unsupported device,
	 * 1 when not connected.
	 */
	public int device_getDRS(ResDataStruct resData) {
		int rt = 1;

		if (resData == null) {
			rt = 27392;
			return rt;
		} 
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			resData.statusCode = 29696;
			rt = 29696;
			return rt;
		}
		
		if (!device_isConnected()) {
			resData.statusCode = 0x01;
			return rt;
		}
		
		// Only Augusta or UniPay I/V readers qualify, and only when _isTTK or _isThales is set.
		if (!(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (!_isTTK && !_isThales)) {
			return 20;
		}
		
		// Every return after this point must clear isCommandRunning again, as the early returns
		// below do.
		isCommandRunning = true;
		waitForNotification();
		
		
		int nRespLen = 0;
		int nCmd = 0, nRtCode = 9;
		
		TaskStartRet ret;
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			int loop_num = 0;
			waitForVivo();
			
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xC7, (byte) 0x3A, new byte[0])), 0, resData);
				
				loop_num++;
				if (ret == TaskStartRet.SUCCESS) {
					if (resData.resData == null) {
						isCommandRunning = false;
						resData.statusCode = 21;
						return 21;
					}
					// A one-byte 0x00 response is reported as 0x03, not passed to returnACK.
					if (resData.resData.length == 1 && resData.resData[0] == 0x00) {
						isCommandRunning = false;
						resData.statusCode = 0x03;
						return 0x03;
					}
					nRespLen = resData.resData.length;
					nRtCode = 0x9;
					// Byte 10 of the reply holds the echoed command and byte 11 its result. A
					// nonzero result is collapsed to 9, so the device's own code is lost.
					if (nRespLen > 11) {
						nRtCode = resData.resData[11];
						nCmd = resData.resData[10];
						if (nRtCode != 0x00) {
							nRtCode = 0x9;
						}
					}
				} 
				if (loop_num < 1 && (nRtCode != 0x00 || nCmd != 0xC7)) {
					continue;
				}
				break;
			} while (true);	
		} else {
			ret = sendCommand_helper("75460DFF55", 0, resData);
		}


		rt = returnACK(ret, resData);
		// Runs after returnACK, so it sees the data returnACK left in resData.
		convertIDG(resData, 0);
		isCommandRunning = false;
		
		resData.statusCode = rt;
		
		return rt;
	}
	
	
	public int device_verifyBackdoorKey() {
		int rt = 1;

		if (!readyForNextCommand || !readyForCardSwipe) {
			rt = 29696;
			return rt;
		}

		if (!device_isConnected()) {
			return rt;
		}
		
		// Only an Augusta with _isTTK set accepts this command.
		if (!(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK) ) {
			rt = 20;
			return rt;
		}
		
		isCommandRunning = true;
		waitForNotification();
		ResDataStruct resData  = new ResDataStruct();

		String command_str = "784D0155555555AAAAAAAA";

		TaskStartRet ret = sendCommand_helper(command_str, 0, resData);
		isCommandRunning = false;
		rt = returnACK(ret, resData);

		return rt;
	}
	
	public void setfoundBlockedApplication(boolean found){
		foundBlocked = found;
	}
	
	public boolean foundBlockedApplication(){
		return foundBlocked;
	}
	
	/** Gets the ICC reader status: ICC power and card seated */
	public int icc_getICCReaderStatus(ICCReaderStatusStruct iccReaderStatus) {
		int rt;

		if (iccReaderStatus == null) {
			rt = 27392;
			return rt;
		} 
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			rt = 29696;
			return rt;
		}

		// VP8800 supports the other ICC calls but is rejected here with 20.
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
			rt = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			rt = 1;
			return rt;
		} 
		
		ResDataStruct resData  = new ResDataStruct();
		TaskStartRet ret;
		isCommandRunning = true;
		waitForNotification();
		
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT) {
			
			int nRespLen = 0;
			int nCmd = 0, nRtCode = 9, bSeated = 0;
			
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}
			
			int loop_num = 0;
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x14, new byte[] {0x20})), 0, resData);
				
				loop_num++;
				if (ret == TaskStartRet.SUCCESS) {
					if (resData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					if (resData.resData.length == 1 && resData.resData[0] == 0x00) {
						isCommandRunning = false;
						return 0x03;
					}
					nRespLen = resData.resData.length;
					nRtCode = 0x9;
					// Bytes 10, 11 and 13 are needed, so replies of 13 bytes or fewer leave the
					// defaults (result 9).
					if (nRespLen > 13) {
						nRtCode = resData.resData[11];
						nCmd = resData.resData[10];
						bSeated = resData.resData[13];
					}
				} 
				// When byte 13 reads 0, waits 200 ms before deciding; an interrupt just ends the
				// wait early.
				if (bSeated == 0x00) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {}
				}
				if (loop_num < 1 && nRtCode == 0x00 && (nCmd != 0x60 || bSeated == 0x00)) {
					continue;
				}
				break;
			} while (true);	
			rt = returnACK(ret, resData);
			if (rt == 0) {
				// Status bits are taken only from a reply longer than 14 bytes that echoes 0x60,
				// result 0 and byte 13 equal to 1; anything else returns 9.
				if (resData.resData.length > 14 && resData.resData[10] == (byte) 0x60 && resData.resData[11] == 0x00
						&& resData.resData[13] == 0x01) {
					byte ICCStatus = resData.resData[14];
					// Bit 0 of byte 14 is ICC power and bit 1 is card seated.
					iccReaderStatus.iccPower = (ICCStatus & 0x01) == 1 ? true : false;
					iccReaderStatus.cardSeated = (ICCStatus & 0x02) == 0x02 ? true : false;
				} else {
					isCommandRunning = false;
					return 9;
				}
			}
		} else {		
			ret = sendCommand_helper("724624", 0, resData);
			rt = returnACK(ret, resData);
			if( rt == 0 ) {
				
				byte [] tempBuff = resData.resData;
				// The payload starts at byte 4 and the last 3 bytes are dropped. A 12-byte reply
				// gives 5 bytes, indexes 4 to 8.
				if (resData.resData.length > 7) {
					iccReaderStatus.resData = new byte[tempBuff.length - 7];
					System.arraycopy(resData.resData, 4, iccReaderStatus.resData, 0, resData.resData.length - 7);
				}
				
				byte ICCStatus = tempBuff[4];
				if ((byte) (ICCStatus & 0x01) == 0x01)
					iccReaderStatus.iccPower = true;
				else
					iccReaderStatus.iccPower = false;
				
				if ((byte) (ICCStatus & 0x02) == 0x02)
					iccReaderStatus.cardSeated = true;
				else
					iccReaderStatus.cardSeated = false;
			}
		}
		
		isCommandRunning = false;
		return rt;
	}

	/** Gets the ICC reader status: ICC power and card seated */
	public int icc_getICCReaderStatus_LEDControl(ICCReaderStatusStruct iccReaderStatus, Common.EMV_TRANSACTION_STAGE tStage) {
		int rt;
		
		if(isICCDeviceSelected() == false)
			return 20;
		
		if (!device_isConnected()) {
			return 1;
		} 
		
		isCommandRunning = true;
		waitForNotification();
		
		ResDataStruct resData  = new ResDataStruct();

		TaskStartRet ret = sendCommand_helper("724624", 0, resData);
		rt = returnACK(ret, resData);
		if( rt == 0 ) {
			
			byte [] tempBuff = resData.resData;
			if (resData.resData.length > 7) {
				iccReaderStatus.resData = new byte[tempBuff.length - 7];
				System.arraycopy(resData.resData, 4, iccReaderStatus.resData, 0, resData.resData.length - 7);
			}
			
			byte ICCStatus = tempBuff[4];
			if ((byte) (ICCStatus & 0x01) == 0x01)
				iccReaderStatus.iccPower = true;
			else
				iccReaderStatus.iccPower = false;
			
			if ((byte) (ICCStatus & 0x02) == 0x02)
				iccReaderStatus.cardSeated = true;
			else
				iccReaderStatus.cardSeated = false;
		}
		
		
		isCommandRunning = false;
		return rt;
	}
	
	/** Powers on the ICC */
	public int icc_powerOnICC(PowerOnStructure ponConfig, ResDataStruct resData)
	{
		// Clears the shared blocked-application flag before every power-on.
		foundBlocked = false;
		return icc_powerOnICC(resData);
	}
	
	public int icc_powerOnICC(ResDataStruct resData) {
		int rt;

		if (resData == null) {
			rt = 27392;
			return rt;
		} 
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			resData.statusCode = 29696;
			rt = 29696;
			return rt;
		}
		
		if (!isICCDeviceSelected()) {
			resData.statusCode = 20;
			rt = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			resData.statusCode = 0x01;
			rt = 1;
			return rt;
		} 
		
		// The reply goes into a separate holder and is copied into the caller's resData only on
		// success. On failure, resData.resData keeps whatever the caller had.
		ResDataStruct resData2  = new ResDataStruct();
		TaskStartRet ret;
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800   ) {
			
			int nRespLen = 0;
			// A nonzero result byte is collapsed to 35600 in this branch.
			int nCmd = 0, nRtCode = 35600;
			
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}
			
			int loop_num = 0;
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x12, new byte[] {0x20})), 0, resData2);

				loop_num++;
				
				nRespLen = resData2.resData == null ? 0 : resData2.resData.length;
				if (nRespLen > 11) {
					nRtCode = resData2.resData[11];
					nCmd = resData2.resData[10];
					if (nRtCode != 0x00) {
						nRtCode = 35600;
					}
				}
				if (loop_num < 1 && (nRtCode != 0x00 || nCmd != (byte) 0x2C)) {					
					continue;
				}
				break;
			} while (true);	
			rt = returnACK(ret, resData2);
			
			if (rt == 0) {
				if (resData2.resData != null && resData2.resData.length > 0) {
					resData.resData = new byte[resData2.resData.length];
					System.arraycopy(resData2.resData, 0, resData.resData, 0, resData2.resData.length);
				}
			}
			
		} else {
			
			// Sent once per instance, for MiniSmart II and Augusta only. Its result is not checked
			// and the flag is set regardless.
			if( (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II
					|| connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
					&& setICCTransactionTimeOut == false ) {
				sendCommand_helper("72530105011E", 0, resData2);
				setICCTransactionTimeOut = true;
			}
			
			ret = sendCommand_helper("72466e", 0, resData2);
			rt = returnACK(ret, resData2);
			if( rt == 0 ) {
				byte [] tempBuff = resData2.resData;
				int len = resData2.resData.length;
				// Same framing as the status reply: drops the 4 leading and 3 trailing bytes. A
				// 20-byte reply yields 13 bytes.
				resData.resData = new byte[len - 7];
				for (int i2 = 4; i2 < len - 3; i2++)
					resData.resData[i2 - 4] = tempBuff[i2];
			}
		}

		isCommandRunning = false;
		
		resData.statusCode = rt;
		
		return rt;
	}
	
	/**
	 * Neither APDU helper sets or clears isCommandRunning or updates a statusCode.
	 */
	private int icc_powerOnICCforAPDU() {
		int rt = 1;

		if (!readyForNextCommand || !readyForCardSwipe) {
			rt = 29696;
			return rt;
		}
		
		if (!isICCDeviceSelected()) {
			rt = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			return rt;
		} 
		
		ResDataStruct resData  = new ResDataStruct();

		waitForNotification();
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ) {
			int nRespLen = 0;
			int nCmd = 0, nRtCode = 35600;
			
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}
			
			int loop_num = 0;
			// Passthrough must be enabled first. If it returns nonzero, no power-on is sent and
			// 35600 is returned.
			int passtrough_flag = icc_passthroughOnICCforAPDU();
			if (passtrough_flag == 0) {
				TaskStartRet ret;
				do {
					ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x12, new byte[] {0x20})), 0, resData);
					
					loop_num++;
					nRespLen = resData.resData == null ? 0 : resData.resData.length;

					if (nRespLen > 11) {
						nRtCode = resData.resData[11];
						nCmd = resData.resData[10];
						if (nRtCode != 0x00) {
							nRtCode = 35600;
						}
					}
					if (loop_num < 1 && (nRtCode != 0x00 || nCmd != (byte) 0x2C)) {
						continue;
					}
					break;
				} while (true);	
				rt = returnACK(ret, resData);
			}
			else {
				rt = 35600;
			}
			
		} else {
			TaskStartRet ret;
			
			ret = sendCommand_helper("72466e", 0, resData);
			rt = returnACK(ret, resData);
			if( rt == 0 ) {
				byte [] tempBuff = resData.resData;
				int len = resData.resData.length;
				resData.resData = new byte[len - 7];
				for (int i2 = 4; i2 < len - 3; i2++)
					resData.resData[i2 - 4] = tempBuff[i2];
			}
		}

		return rt;
	}
	
	/**
	 * Has no readiness or ICC-selection check, unlike icc_powerOnICC.
	 */
	public int icc_getATR() {
		int rt;
		if (!device_isConnected()) {
			rt = 1;
			return rt;
		}
		
		ResDataStruct resData  = new ResDataStruct();
		TaskStartRet ret = null;
		isCommandRunning = true;
		waitForNotification();
		int i = 0;
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		// Sends up to 3 times and stops at the first reply that echoes 0x2C with result 0. Only
		// the last reply reaches returnACK.
		while (i < 3) {
			ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x12, new byte[] {0x20})), 0, resData);

			int nRespLen = 0;
			int nCmd = 0, nRtCode = 9;
			nRespLen = resData.resData == null ? 0 : resData.resData.length;
			if (nRespLen > 11) {
				nRtCode = resData.resData[11];
				nCmd = resData.resData[10];
				if (nRtCode != 0x00) {
					nRtCode = 0x9;
				}
			}
			if (nRtCode != 0x00 || nCmd != (byte) 0x2C) {
				i++;
				continue;
			}
			break;
		}
		isCommandRunning = false;
		// isCommandRunning is already cleared here, before the result is evaluated.
		rt = returnACK(ret, resData);
		return rt;
	}
	
	/**
	 * The reply data goes into a throwaway holder, so only the return code reaches the caller.
	 */
	public int icc_powerOffICC() {
		ResDataStruct resData  = new ResDataStruct();
		
		return icc_powerOffICC(resData);
	}

	/** Powers off the ICC */
	public int icc_powerOffICC(ResDataStruct resData) {
		// Starts at 20 so the ICC-not-selected branch below returns it unchanged.
		int rt = 20;

		if (resData == null) {
			rt = 27392;
			return rt;
		} 

		if (!readyForNextCommand || !readyForCardSwipe) {
			resData.statusCode = 29696;
			rt = 29696;
			return rt;
		}
		
		if (!isICCDeviceSelected()) {
			resData.statusCode = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			resData.statusCode = 0x01;
			rt = 1;
			return rt;
		}
		
		TaskStartRet ret;
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ) {
			int nRespLen = 0;
			int nCmd = 0, nRtCode = 35600;
			
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loop_num = 0;
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x18, new byte[] {0x20})), 0, resData);
				nRespLen = resData.resData == null ? 0 : resData.resData.length;
				loop_num++;
				// Unlike power-on, the result byte is kept as the device sent it, not collapsed to
				// 35600.
				if (nRespLen > 11) {
					nCmd = resData.resData[10];
					nRtCode = resData.resData[11];
				}
				if (loop_num < 1 && (nRtCode != 0x00 || nCmd != (byte) 0x2C)) {
					continue;
				}
				break;
			} while (true);	
			
		} else {
			ret = sendCommand_helper("72464d", 0, resData);
		}
		
		isCommandRunning = false;
		rt = returnACK(ret, resData);

		resData.statusCode = rt;
		
		return rt;
	}
	
	private int icc_powerOffICCforAPDU() {
		int rt = 1;

		if (!readyForNextCommand || !readyForCardSwipe) {
			rt = 29696;
			return rt;
		}
		
		if (!isICCDeviceSelected()) {
			rt = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			return rt;
		}

		ResDataStruct resData  = new ResDataStruct();
		waitForNotification();
		TaskStartRet ret;
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ) {
			int nRespLen = 0;
			int nCmd = 0, nRtCode = 35600;

			int loop_num = 0;
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x18, new byte[] {0x20})), 0, resData);
				nRespLen = resData.resData == null ? 0 : resData.resData.length;
				loop_num++;
				if (nRespLen > 11) {
					nCmd = resData.resData[10];
					nRtCode = resData.resData[11];
				}
				if (loop_num < 1 && (nRtCode != 0x00 || nCmd != (byte) 0x2C)) {
					continue;
				}
				break;
			} while (true);	
			
			// Power-off is sent before passthrough is turned off, the reverse of the power-on
			// order. The passthrough result is ignored, so rt reflects only the power-off.
			icc_passthroughOffICCforAPDU();
		} else {
			ret = sendCommand_helper("72464d", 0, resData);
		}
		
		rt = returnACK(ret, resData);
		
		return rt;
	}
	
}
