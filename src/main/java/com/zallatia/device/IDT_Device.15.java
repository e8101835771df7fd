package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device
{
	/**
	 * Both flags are static, so every instance shares them. Each command here needs
	 * readyForNextCommand and readyForCardSwipe both true; otherwise it stores and returns 29696.
	 */
	static public boolean isCommandRunning = false;
	static public boolean readyForCardSwipe = true;

	private boolean readyForNextCommand;
	private ReaderInfo.DEVICE_TYPE connectedDevice;

	/**
	 * Sends application data for one AID. After the resData null check, every exit also writes its
	 * return code into resData.statusCode. After a successful send, a null reply gives 21 and a
	 * one-byte reply of 0x00 gives 3.
	 */
	public int emv_setApplicationData(String aid, byte[] appData, ResDataStruct resData)
	{
		int returnCode;

		if(resData == null)
			returnCode = 27392;
		else if(readyForNextCommand
				&& readyForCardSwipe)
		{
			boolean readerInProperState = false;
			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;
			int appData_len;

			// The length is checked on the string before conversion. A bad length gives 4, while a
			// failed conversion gives 27392 further down.
			if(aid == null
					|| aid.length() < 10 || aid.length() > 32)
			{
				resData.statusCode = 4;
				return 4;
			}

			// Returns 20 when no ICC device is selected or the reader is DEVICE_UNIPAY or
			// DEVICE_UNIPAY_USB. DEVICE_KIOSK_III and DEVICE_VENDI are exempt and always pass this
			// check.
			if(!isICCDeviceSelected() || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
			{
				if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				{
					resData.statusCode = 20;
					return 20;
				}
			}

			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}

			byte[] aidBytes = Common.getBytesFromHexString(aid);
			if(aidBytes == null)
			{
				resData.statusCode = 27392;
				return 27392;
			}

			if(appData == null)
			{
				appData_len = 0;
			}
			else
			{
				appData_len = appData.length;
			}

			// A null appData counts as length 0 and is rejected here. Every later use of
			// appData.length therefore sees a non-null array of 1 to 2032 bytes.
			if(appData_len < 1
					|| appData_len > 2032)
			{
				resData.statusCode = 27392;
				return 27392;
			}

			// Layout: AID length, 0x00, AID, tag count, 0x00, TLV data
			byte[] SRED_command_bytes = new byte[4 + aidBytes.length + appData.length];

			// For a 7-byte AID and 20 bytes of appData the buffer is 4 + 7 + 20 = 31 bytes: AID at
			// 2..8, tag count at 9, zero at 10, appData at 11..30.
			SRED_command_bytes[0] = (byte)aidBytes.length;
			SRED_command_bytes[1] = 0x00;

			System.arraycopy(aidBytes, 0, SRED_command_bytes, 2, aidBytes.length);

			Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(appData);
			// If processTLV returns null, the tag-count byte and the byte after it keep Java's
			// default of zero. The count is stored as a single byte cast from the map size.
			if (TLVDict != null)
			{
				Map<String, byte[]> unencryptedTags = TLVDict.get("tags");
				SRED_command_bytes[2+aidBytes.length] = (byte)unencryptedTags.size();
				SRED_command_bytes[2+aidBytes.length+1] = 0x00;
			}

			System.arraycopy(appData, 0, SRED_command_bytes, 4+aidBytes.length, appData.length);

			// From here on, every exit clears isCommandRunning before returning. The exits above
			// never set it.
			isCommandRunning = true;
			waitForNotification();

			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB 	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB  ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB  ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					// Only these two types wait in waitForVivo; their USB variants do not.
					waitForVivo();
				}

				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;
				// The loop body runs exactly once. loopTimes is 1 after the first pass, so the
				// condition is false whatever the reply holds, and the readiness test never causes
				// a resend. Every do-while in this class behaves the same way.
				do
				{
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x03, SRED_command_bytes)), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						// Only replies of 12 bytes or more are read for readiness: byte 10 must
						// equal the command's first byte (0x60 here) and byte 11 must be zero. A
						// shorter reply leaves readerInProperState false and scrOptionByteB2
						// unchanged.
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < 1
						&& !(readerInProperState && scrOptionByteB2 == 0x60));

			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;

				// This payload is the AID length, the AID and appData, with no tag count, placed
				// after seven fixed header bytes. For a 7-byte AID and 20 bytes of appData, temp
				// is 28 bytes and the command 35.
				byte[] temp = new byte[aidBytes.length + appData.length + 1];
				temp[0] = (byte)aidBytes.length;
				System.arraycopy(aidBytes, 0, temp, 1, aidBytes.length);
				System.arraycopy(appData, 0, temp, aidBytes.length + 1, appData.length);

				// Header DF EE 2D 01 08, then tag 9F06 for the AID
				SRED_command_bytes = new byte[temp.length + 7];
				SRED_command_bytes[0] = (byte)0xDF;
				SRED_command_bytes[1] = (byte)0xEE;
				SRED_command_bytes[2] = (byte)0x2D;
				SRED_command_bytes[3] = (byte)0x01;
				SRED_command_bytes[4] = (byte)0x08;
				SRED_command_bytes[5] = (byte)0x9F;
				SRED_command_bytes[6] = (byte)0x06;
				System.arraycopy(temp, 0, SRED_command_bytes, 7, temp.length);

				do
				{
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x02, SRED_command_bytes)), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < 1
						&& !(readerInProperState && scrOptionByteB2 == 0x04));
			}
			else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				byte[] temp = new byte[aidBytes.length + appData.length + 1];
				temp[0] = (byte)aidBytes.length;
				System.arraycopy(aidBytes, 0, temp, 1, aidBytes.length);
				System.arraycopy(appData, 0, temp, aidBytes.length + 1, appData.length);
				// Other readers get the same length-AID-appData bytes as hex after a fixed prefix.
				// Only DEVICE_MINISMART_II and DEVICE_AUGUSTA, in the else branch, get the
				// four-byte-header layout built earlier.
				status = sendCommand_helper("72468103" + Common.bytesToHex(temp), 0, resData);
			}
			else
			{
				status = sendCommand_helper("72460103" + Common.bytesToHex(SRED_command_bytes), 0, resData);
			}

			// This is also reached when the send did not return SUCCESS; that status and the reply
			// go to returnACK as they are.
			returnCode = returnACK(status, resData);
			isCommandRunning = false;

			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		// Reached only when resData is null. 27392 is returned and no statusCode can be set.
		return returnCode;
	}

	/**
	 * Reads the contactless AID list. Reader types not listed below get 20. The AIDs are stored
	 * hex-encoded in resData.stringArray.
	 */
	public int ctls_retrieveAidList(ResDataStruct resData)
	{
		int returnCode;
		
		if(resData == null)
		{
			returnCode = 27392;
		}
		else if(readyForNextCommand && readyForCardSwipe)
		{
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				resData.statusCode = 20;
				return 20;
			}
			
			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}
			
			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;
			boolean readerInProperState = false;

			isCommandRunning = true;
			waitForNotification();

			byte[] unirwCMDData = Common.grsiP2Command((byte)0x03, (byte)0x05, new byte[0]);

			int loopTimes = 0;
			byte scrOptionByteB2 = 0;

			do {
				status = sendCommand_helper(Common.getHexStringFromBytes(unirwCMDData), 0, resData);
				loopTimes++;

				if (status == TaskManager.TaskStartRet.SUCCESS) {
					if(resData.resData == null) {
						returnCode = 21;
						isCommandRunning = false;

						resData.statusCode = returnCode;
						return returnCode;
					}

					if(resData.resData.length == 1
							&& resData.resData[0] == 0x00)
					{
						returnCode = 3;
						isCommandRunning = false;

						resData.statusCode = returnCode;
						return returnCode;
					}

					byte scrOptionByte = -1;
					readerInProperState = false;
					int dataIndexEntry = resData.resData.length;
					if(dataIndexEntry > 11)
					{
						scrOptionByte = resData.resData[11];
						scrOptionByteB2 = resData.resData[10];
						if(scrOptionByte == 0x00)
						{
							readerInProperState = true;
						}
						else
						{
							readerInProperState = false;
						}
					}
				}
			} while (loopTimes < 1 && !(readerInProperState && scrOptionByteB2 == 0x03));

			// This runs whatever status the send returned.
			byte[][] aidList = Common.getAIDList(resData.resData, true);

			if(aidList != null)
			{
				resData.stringArray = new String[aidList.length];
				// An empty AID entry leaves its slot null, so stringArray can contain null
				// elements. A null list sets stringArray itself to null.
				for(int i = 0; i < resData.stringArray.length; i++)
				{
					if(aidList[i].length > 0)
						resData.stringArray[i] = Common.base16Encode(aidList[i]);
				}
			}
			else
			{
				resData.stringArray = null;
			}
			
			// returnACK runs before convertIDG, on the reply as received.
			returnCode = returnACK(status, resData);

			convertIDG(resData, 0);

			isCommandRunning = false;
			
			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		return returnCode;
	}

	/**
	 * Unlike emv_setApplicationData, DEVICE_KIOSK_III and DEVICE_VENDI get no exemption in the
	 * device check. They reach the branch below only when an ICC device is selected.
	 */
	public int emv_retrieveAidList(ResDataStruct resData)
	{
		int returnCode;
		
		if(resData == null)
		{
			returnCode = 27392;
		}
		else if(readyForNextCommand
				&& readyForCardSwipe)
		{
			boolean readerInProperState = false;
			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;
			
			if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY	|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
			{
				resData.statusCode = 20;
				return 20;
			}
			
			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}
			
			isCommandRunning = true;
			waitForNotification();
			
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ				||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB		 	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB    ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III         	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI				||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					waitForVivo();
				}
				
				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;

				do
				{
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x07, new byte[0])), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < 1
						&& !(readerInProperState && scrOptionByteB2 == 0x60));
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;

				do
				{
					// This sends the same 0x03/0x05 request as ctls_retrieveAidList, so the loop
					// compares byte 10 with 0x03.
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x3, (byte)0x5, new byte[0])), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < 1
						&& !(readerInProperState && scrOptionByteB2 == 0x03));
			}
			else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				status = sendCommand_helper("72468104", 0, resData);
			}
			else
			{
				status = sendCommand_helper("72460301", 0, resData);
			}
			
			// Parsed with false here, whereas ctls_retrieveAidList passes true.
			byte[][] aidList = Common.getAIDList(resData.resData, false);
			
			if(aidList != null)
			{
				resData.stringArray = new String[aidList.length];
				for(int i = 0; i < resData.stringArray.length; i++)
				{
					if(aidList[i].length > 0)
						resData.stringArray[i] = Common.base16Encode(aidList[i]);
				}
			}
			else
			{
				resData.stringArray = null;
			}
			
			returnCode = returnACK(status, resData);

			convertIDG(resData, 0);

			isCommandRunning = false;
			
			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		return returnCode;
	}
	
	/**
	 * Reads contactless terminal data using one request for every accepted reader type. Unlike the
	 * EMV methods, the command does not vary by type.
	 */
	public int ctls_retrieveTerminalData(ResDataStruct resData)
	{
		int returnCode;
		
		if(resData == null)
		{
			returnCode = 27392;
		}
		else if(readyForNextCommand
				&& readyForCardSwipe)
		{
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III			&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI			&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 		&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB 	&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB 	&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 		&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB  &&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000         &&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT		&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB		&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				resData.statusCode = 20;
				return 20;
			}

			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}

			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;

			boolean readerInProperState = false;

			isCommandRunning = true;
			waitForNotification();

			isCommandRunning = true;
			waitForNotification();
			
			byte[] unirwCMDData = Common.grsiP2Command((byte)0x03, (byte)0x02, new byte[0]);
			
			int loopTimes = 0;
			readerInProperState = false;
			byte scrOptionByteB2 = 0;

			do
			{
				status = sendCommand_helper(Common.getHexStringFromBytes(unirwCMDData), 0, resData);
				loopTimes++;

				if(status == TaskManager.TaskStartRet.SUCCESS)
				{
					if(resData.resData == null)
					{
						returnCode = 21;
						isCommandRunning = false;

						resData.statusCode = returnCode;
						return returnCode;
					}

					if(resData.resData.length == 1
							&& resData.resData[0] == 0x00)
					{
						returnCode = 3;
						isCommandRunning = false;

						resData.statusCode = returnCode;
						return returnCode;
					}

					byte scrOptionByte = -1;
					readerInProperState = false;
					int dataIndexEntry = resData.resData.length;
					if(dataIndexEntry > 11)
					{
						scrOptionByte = resData.resData[11];
						scrOptionByteB2 = resData.resData[10];
						if(scrOptionByte == 0x00)
						{
							readerInProperState = true;
						}
						else
						{
							readerInProperState = false;
						}
					}
				}
			} while(loopTimes < 1
					&& !(readerInProperState && scrOptionByteB2 == 0x03));
					
			returnCode = returnACK(status, resData);

			convertIDG(resData, 0);

			isCommandRunning = false;

			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		return returnCode;
	}

	/**
	 * Reads EMV terminal data. The listed readers return from inside their branch after convertIDG
	 * with 2. All other readers fall through to the common tail, which passes 0.
	 */
	public int emv_retrieveTerminalData(ResDataStruct resData)
	{
		int returnCode;

		if(resData == null)
		{
			returnCode = 27392;
		}
		else if(readyForNextCommand
				&& readyForCardSwipe)
		{
			// Same device rule as emv_setApplicationData: DEVICE_KIOSK_III and DEVICE_VENDI pass
			// even with no ICC device selected. They then take the fixed-string branch below.
			if((!isICCDeviceSelected() || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY	|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI))
			{
				resData.statusCode = 20;
				return 20;
			}

			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}

			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;

			boolean readerInProperState = false;

			isCommandRunning = true;
			waitForNotification();

			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB 	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB  ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ			||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					waitForVivo();
				}

				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;

				do
				{
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x04, new byte[0])), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < 1
						&& !(readerInProperState && scrOptionByteB2 == 0x60));

				returnCode = returnACK(status, resData);
				convertIDG(resData, 2);

				isCommandRunning = false;

				resData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				{
					status = sendCommand_helper("72468201", 0, resData);
				}
				else
				{
					status = sendCommand_helper("72460201", 0, resData);
				}
			}
			returnCode = returnACK(status, resData);
			convertIDG(resData, 0);

			isCommandRunning = false;

			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		return returnCode;
	}
}
