package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

/**
 * Each command method checks in a fixed order: respData, the readiness flags, reader type,
 * connection, input bounds, and only then sends. Every failure stores its code in
 * respData.statusCode when respData exists and returns the same code.
 */
public class IDT_Device 
{
	private boolean readyForNextCommand;
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	public static boolean isCommandRunning = false; 
	/**
	 * Static, so every instance shares it. Each command here requires both this and
	 * readyForNextCommand to be true.
	 */
	public static boolean readyForCardSwipe = true;
	
		public int emv_removeTerminalData(ResDataStruct respData) {
		int returnCode = 1;
		if (respData != null)
		{
			if (readyForNextCommand && readyForCardSwipe) {
				if (isICCDeviceSelected()
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
				{
					if (!device_isConnected()) 
					{
						returnCode = 1;
						respData.statusCode = returnCode;
					}
					else
					{
						int cmd = 0, rt = 9;
						// isCommandRunning is static and shared by every IDT_Device. It is set
						// before waitForNotification, and each return below clears it first.
						isCommandRunning = true;
						waitForNotification();
						TaskManager.TaskStartRet r;
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB 
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
							if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
								// Only DEVICE_VP3300_AJ and DEVICE_UNIPAY_I_V call waitForVivo;
								// their _USB variants skip it.
								waitForVivo();
							}
							int loopNum = 0;
							// loopNum is 1 after the first pass, so the body always runs exactly
							// once. The returned code comes from returnACK, not from cmd or rt.
							do {
								r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte) 0x05, new byte[0])), 0, respData);
								loopNum++;
								if (r == TaskManager.TaskStartRet.SUCCESS) {
									// A successful send with a null response returns 21, and a
									// single zero byte returns 3. Both leave at once, after
									// clearing isCommandRunning.
									if (respData.resData == null) {
										returnCode = 21;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
										returnCode = 3;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									// byte 10 echoes the command, byte 11 holds the status
									if(respData.resData.length > 11) {
										cmd = respData.resData[10];
										rt = respData.resData[11];
										if(rt != 0) {
											rt = 9;
										}
									}
								}
							} while((loopNum < 1) && ((rt != 0) || (cmd != 0x60)));
						// DEVICE_MINISMART_II and DEVICE_AUGUSTA use the 72 46 command.
						}else if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)){
							r = sendCommand_helper("72460202", 0, respData);
						}else {
							r = sendCommand_helper("72468202", 0, respData);
						}
						
						returnCode = returnACK(r, respData);
						isCommandRunning = false;
						respData.statusCode = returnCode;
					}
				}
				else
				{
					// Readers outside the accepted list get 20 without any connection check.
					returnCode = 20;
					respData.statusCode = returnCode;
				}
			}
			else
			{
				// 0x7400 is returned when either readiness flag is false. Nothing is sent to the
				// reader.
				returnCode = 0x7400;
				respData.statusCode = returnCode;
			}
		}
		else
		{
			// With no respData there is nowhere to record the status, so 0x6B00 is only returned.
			returnCode = 0x6B00;
		}
		return returnCode;
	}
		
		
		
		public int ctls_setTerminalData(byte[] TLV, ResDataStruct respData) {
		int returnCode = 1;
		if (respData != null)
		{
			if (readyForNextCommand && readyForCardSwipe) {
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				{
					if (!device_isConnected()) 
					{
						returnCode = 1;
						respData.statusCode = returnCode;
					}
					else
					{
						int amountDataLen = TLV == null ? 0 : TLV.length;
						// A null TLV counts as length 0 and is rejected with 0x6B00 before
						// anything is sent. The 2032-byte limit applies to the TLV alone; with the
						// prefix the frame can reach 2034 bytes.
						if((amountDataLen < 1) || (amountDataLen > 2032))
						{
							returnCode = 0x6B00;
							respData.statusCode = returnCode;
						}
						else
						{
							int cmd = 0, rt = 9;
							byte[] data;
							if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
								// NEO2 readers get the TLV unchanged, without the two-byte prefix
								// the other readers receive.
								data = TLV;
							}
							else {
								// tag count and a zero byte precede the TLV data
								data = new byte[TLV.length + 2];
								Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
								if(TLVDict != null)
								{
									// The tag count is cast to byte, so 256 tags wrap to 0. If
									// processTLV returns null, both prefix bytes stay 0 because
									// new arrays are zero-filled. Example: a 10-byte TLV with 3
									// tags gives a 12-byte frame starting 03 00.
									data[0] = (byte)TLVDict.get("tags").size();
									data[1] = 0;
								}
								System.arraycopy(TLV, 0, data, 2, TLV.length);								
							}
							
							isCommandRunning = true;
							waitForNotification();
							TaskManager.TaskStartRet r;
							int loopNum = 0;
							do {
								r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte) 0x00, data)), 0, respData);
								loopNum++;
								if (r == TaskManager.TaskStartRet.SUCCESS) {
									if (respData.resData == null) {
										returnCode = 21;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
										returnCode = 3;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if(respData.resData.length > 11) {
										cmd = respData.resData[10];
										rt = respData.resData[11];
										if(rt != 0) {
											rt = 9;
										}
									}
								}
							} while((loopNum < 1) && ((rt != 0) || (cmd != 0x04)));	
							returnCode = returnACK(r, respData);
							isCommandRunning = false;
							respData.statusCode = returnCode;
						}
					}
				}
				else
				{
					returnCode = 20;
					respData.statusCode = returnCode;
				}
			}
			else
			{
				returnCode = 0x7400;
				respData.statusCode = returnCode;
			}
		}
		else
		{
			returnCode = 0x6B00;
		}
		return returnCode;
	}
		
		
		
	public int emv_setTerminalData(byte[] TLV, ResDataStruct respData) {
		int returnCode = 1;
		if (respData != null)
		{
			if (readyForNextCommand && readyForCardSwipe) {
				// && binds tighter than ||, so KIOSK_III and VENDI pass even when
				// isICCDeviceSelected() is false. The UNIPAY exclusions apply only to the ICC part
				// of the test.
				if (isICCDeviceSelected()
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				{
					if (!device_isConnected()) 
					{
						returnCode = 1;
						respData.statusCode = returnCode;
					}
					else
					{
						int amountDataLen = TLV == null ? 0 : TLV.length;
						// Same bounds as the contactless call: 1 to 2032 bytes, and null is
						// rejected as length 0.
						if((amountDataLen < 1) || (amountDataLen > 2032))
						{
							returnCode = 0x6B00;
							respData.statusCode = returnCode;
						}
						else //format TLV
						{
							int cmd = 0, rt = 9;
							byte[] data = new byte[TLV.length + 2];
							Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
							if(TLVDict != null)
							{
								data[0] = (byte)TLVDict.get("tags").size();
								data[1] = 0;
							}
							System.arraycopy(TLV, 0, data, 2, TLV.length);
							isCommandRunning = true;
							waitForNotification();
							TaskManager.TaskStartRet r;
							if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB 
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
								if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
									waitForVivo();
								}
								int loopNum = 0;
								do {
									r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte) 0x06, data)), 0, respData);
									loopNum++;
									if (r == TaskManager.TaskStartRet.SUCCESS) {
										if (respData.resData == null) {
											returnCode = 21;
											isCommandRunning = false;
											respData.statusCode = returnCode;
											return returnCode;
										}
										if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
											returnCode = 3;
											isCommandRunning = false;
											respData.statusCode = returnCode;
											return returnCode;
										}
										if(respData.resData.length > 11) {
											cmd = respData.resData[10];
											rt = respData.resData[11];
											if(rt != 0) {
												rt = 9;
											}
										}
									}
								} while((loopNum < 1) && ((rt != 0) || (cmd != 0x60)));
							// DEVICE_MINISMART_II and DEVICE_AUGUSTA use the 72 46 command.
							}else if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)){
								r = sendCommand_helper("72460203" + Common.bytesToHex(data), 0, respData);
							}else {
								r = sendCommand_helper("72468203" + Common.bytesToHex(data), 0, respData);
							}
							returnCode = returnACK(r, respData);
							isCommandRunning = false;
							respData.statusCode = returnCode;
						}
					}
				}
				else
				{
					returnCode = 20;
					respData.statusCode = returnCode;
				}
			}
			else
			{
				returnCode = 0x7400;
				respData.statusCode = returnCode;
			}
		}
		else
		{
			returnCode = 0x6B00;
		}
		return returnCode;
		}

	
	public int emv_setTerminalMajorConfiguration(int configuration) {
		// Every path below overwrites this 0, so it is never returned.
		int returnCode = 0;
		if (readyForNextCommand && readyForCardSwipe)
		{
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
			{
				if (!device_isConnected()) 
				{
					returnCode = 1;
				}
				else
				{
					// Only configurations 1 to 5 are accepted. Values such as 0 or 6 return 0x6B00
					// without contacting the reader.
					if((configuration > 5) || (configuration < 1))
					{
						returnCode = 0x6B00;
					}
					else
					{
						int cmd = 0, rt = 9;
						// The local variable shares the type's name, so below ResDataStruct means
						// this object. The response stays local and only the status code reaches
						// the caller.
						ResDataStruct ResDataStruct = new ResDataStruct();
						isCommandRunning = true;
						waitForNotification();
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
							waitForVivo();
						}
						int loopNum = 0;
						TaskManager.TaskStartRet r;
						do {
							r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte) 0x16, new byte[]{(byte) configuration})), 0, ResDataStruct);
							loopNum++;
							if (r == TaskManager.TaskStartRet.SUCCESS) {
								if (ResDataStruct.resData == null) {
									returnCode = 21;
									isCommandRunning = false;
									return returnCode;
								}
								if ((ResDataStruct.resData.length == 1) && (ResDataStruct.resData[0] == 0)) {
									returnCode = 3;
									isCommandRunning = false;
									return returnCode;
								}
								if(ResDataStruct.resData.length > 11) {
									cmd = ResDataStruct.resData[10];
									rt = ResDataStruct.resData[11];
									if(rt != 0) {
										rt = 9;
									}
								}
							}
						} while((loopNum < 1) && ((rt != 0) || (cmd != 0x60)));
						returnCode = returnACK(r, ResDataStruct);
						isCommandRunning = false;
					}
				}
			}
			else
			{
				returnCode = 20;
			}
		}
		else
		{
			returnCode = 0x7400;
		}
		return returnCode;
	}

	
	
	public int ctls_retrieveCAPK(byte[] capk, ResDataStruct respData){
		int returnCode = 1;
		if (respData != null)
		{
			if (readyForNextCommand && readyForCardSwipe) {
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III 
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT 
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				{
					if (!device_isConnected()) 
					{
						returnCode = 1;
						respData.statusCode = returnCode;
					}
					else
					{
						int dataLen = capk == null ? 0 : capk.length;
						// The CAPK identifier must be 5 to 16 bytes, and null counts as 0.
						// Example: a 6-byte identifier gives a 7-byte newData.
						if((dataLen < 5) || (dataLen > 16))
						{
							returnCode = 0x6B00;
							respData.statusCode = returnCode;
						}
						else
						{
							int cmd = 0, rt = 9;
							isCommandRunning = true;
							waitForNotification();
							// VP8800 expects a leading 0x01 before the CAPK identifier
							byte[] newData = new byte[capk.length + 1];
							// newData is built for every reader but sent only in the VP8800
							// branch. Other readers get capk as given.
							newData[0] = (byte) 0x01;
							System.arraycopy(capk, 0, newData, 1, capk.length);
							int loopNum = 0;
							TaskManager.TaskStartRet r;
							do {
								if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
									r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xd0, (byte) 0x01, newData)), 0, respData);
								}else {
									r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xd0, (byte) 0x01, capk)), 0, respData);
								}
								loopNum++;
								if (r == TaskManager.TaskStartRet.SUCCESS) {
									if (respData.resData == null) {
										returnCode = 21;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
										returnCode = 3;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if(respData.resData.length > 11) {
										// cmd holds the byte sign-extended, so a 0xD0 reply
										// arrives as -48. The loop test compares against
										// (byte)0xd0 for that reason; a plain 0xd0 (208) would
										// never match.
										cmd = respData.resData[10];
										rt = respData.resData[11];
										if(rt != 0) {
											rt = 9;
										}
									}
								}
							} while((loopNum < 1) && ((rt != 0) || (cmd != (byte)0xd0)));	
							returnCode = returnACK(r, respData);
							// returnCode is fixed before convertIDG runs, so that call cannot
							// change the value returned or stored as statusCode.
							convertIDG(respData, 0);
							isCommandRunning = false;
							respData.statusCode = returnCode;
						}
					}
				}
				else
				{
					returnCode = 20;
					respData.statusCode = returnCode;
				}
			}
			else
			{
				returnCode = 0x7400;
				respData.statusCode = returnCode;
			}
		}
		else
		{
			returnCode = 0x6B00;
		}
		return returnCode;		
	}
	
	}
