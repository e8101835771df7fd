package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * Holds reader state. The three flags are static, so every instance shares them. Each command sets
 * isCommandRunning before waiting and sending, and clears it before returning.
 */
public class IDT_Device {
	public static boolean isNotificationOn 								= false;
	public static boolean isCommandRunning 								= false;
	public static boolean readyForCardSwipe=true;
	private boolean readyForNextCommand;
	private ReaderInfo.DEVICE_TYPE connectedDevice;

	/**
	 * Guards run in a fixed order: a null respData returns 27392 without touching it, the busy
	 * flags give 29696, a reader other than Augusta gives 20, and a disconnected one gives 1.
	 * Every guard after the null check also copies its code into respData.statusCode.
	 */
	public int icc_getKeyFormatForICCDUKPT(ResDataStruct respData){
		if(respData==null)
			return 27392;

		if( !readyForNextCommand || !readyForCardSwipe){
			respData.statusCode=29696;
			return 29696;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
			respData.statusCode=20;
			return 20;
		}else if(!device_isConnected()){
			respData.statusCode=1;
			return 1;

		}

		isCommandRunning=true;
		waitForNotification();

		TaskManager.TaskStartRet ret=sendCommand_helper("78520103", 0, respData);
		int exception = returnACK(ret,respData);

		convertIDG(respData, 0);
		if(exception == 0)
		{
			// This is read only when the ACK result is 0. It takes byte 4 of the response after
			// convertIDG has run on it.
			respData.encryptionOption = respData.resData[4];
		}
		isCommandRunning=false;

		respData.statusCode=exception;

		return exception;
	}

	/**
	 * Only Augusta and MiniSmart II are accepted. The device type is checked before the
	 * connection, so an unsupported reader returns 20 even when it is disconnected.
	 */
	public int icc_enable(boolean withNotification)
	{
		int exception = 0;
		if( !readyForNextCommand || !readyForCardSwipe)
		{
			exception=29696;
			return exception;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
		{
			exception=20;
			return exception;
		}

		if(!device_isConnected())
		{
			exception=1;
			return exception;

		}

		isCommandRunning=true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet ret;

		// The two commands differ only in their final byte, chosen by withNotification.
		if(withNotification)
		{
			ret=sendCommand_helper("725301110132", 0, respData);
		}
		else
		{
			ret=sendCommand_helper("725301110131", 0, respData);
		}

		isNotificationOn = withNotification;

		isCommandRunning=false;

		exception = returnACK(ret,respData);

		return exception;
	}

	/**
	 * Same guards as icc_enable. isNotificationOn is cleared after the send.
	 */
	public int icc_disable()
	{
		int exception = 0;
		if( !readyForNextCommand || !readyForCardSwipe)
		{
			exception=29696;
			return exception;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
		{
			exception=20;
			return exception;
		}

		if(!device_isConnected())
		{
			exception=1;
			return exception;

		}

		isCommandRunning=true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet ret;

		ret=sendCommand_helper("725301110130", 0, respData);
		isNotificationOn = false;
		isCommandRunning=false;

		exception = returnACK(ret,respData);

		return exception;
	}

	public int icc_getFunctionStatus(ResDataStruct respData){
		if(respData==null)
			return 27392;

		if( !readyForNextCommand || !readyForCardSwipe){
			respData.statusCode=29696;
			return 29696;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
			respData.statusCode=20;
			return 20;
		}else if(!device_isConnected()){
			respData.statusCode=1;
			return 1;

		}

		isCommandRunning=true;
		waitForNotification();

		TaskManager.TaskStartRet ret;

		ret=sendCommand_helper("72520111", 0, respData);

		int exception = returnACK(ret,respData);

		convertIDG(respData, 0);
		if(exception == 0)
		{
			respData.functionStatus = respData.resData[4];
		}

		isCommandRunning=false;

		respData.statusCode=exception;

		return exception;
	}

	/**
	 * Here the connection is checked before the device type. A disconnected reader returns 1 even
	 * if its type would be refused with 20.
	 */
	public int icc_enableNotification(boolean enableNotifyICCStatus){
		int exception=0;
		if( !readyForNextCommand || !readyForCardSwipe){
			exception=29696;
			return exception;
		}

		if(!device_isConnected())
		{
			exception=1;
			return exception;
		}

		if(!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
			exception = 20;
			return exception;
		}

		isCommandRunning=true;
		waitForNotification();

		ResDataStruct respData=new ResDataStruct();
		TaskManager.TaskStartRet ret=null;
		// One byte appended as hex: 0x01 sends "725301100101" and 0xFF sends "7253011001FF".
		byte [] _enableNotifyICCStatus = new byte[1];

		if(enableNotifyICCStatus)
		{
			_enableNotifyICCStatus[0] = 0x01;
		}
		else
		{
			_enableNotifyICCStatus[0] = (byte) 0xFF;
		}

		respData=new ResDataStruct();

		ret = sendCommand_helper("7253011001"+Common.getHexStringFromBytes(_enableNotifyICCStatus), 0, respData);

		isCommandRunning=false;

		exception = returnACK(ret,respData);

		return exception;
	}
    /**
     * Only isICCDeviceSelected gates the device type here. No other model is excluded.
     */
    public int icc_defaultSetting()
    {
		int exception = 0;

		if( !readyForNextCommand || !readyForCardSwipe)
		{
			exception = 29696;
			return exception;
		}
		if(!isICCDeviceSelected())
		{
			exception = 20;
			return exception;
		}

		if(!device_isConnected())
		{
			exception = 1;
        	return exception;

		}
		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		TaskManager.TaskStartRet ret = sendCommand_helper("725300", 0, respData);

		isCommandRunning=false;

		exception = returnACK(ret, respData);

		return exception;
    }




	/**
	 * A null iccSetting returns 27392 with no status stored anywhere, because this method has no
	 * respData parameter.
	 */
	public int icc_reviewAllSetting( ICCSettingStruct iccSetting )
	{
		int exception = 0;

		if( iccSetting == null )
		{
			return 27392;
		}

		if( !readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}

		if(!device_isConnected())
		{
			exception = 1;
			return exception;

		}

		if(!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			exception = 20;
			return exception;
		}

		isCommandRunning = true;

		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet ret = sendCommand_helper("725200", 0, respData);

		exception = returnACK(ret, respData);

		convertIDG(respData, 0);

		if( exception == 0 )
		{
			// The response is copied, so iccSetting keeps its own array after respData is reused.
			iccSetting.resData = new byte[respData.resData.length];
    		System.arraycopy( respData.resData, 0, iccSetting.resData, 0, respData.resData.length );

    		// Fields sit at fixed offsets in the converted response, mostly three bytes apart.
    		// postPANIDLen at 14 directly follows prePANIDLen at 13.
    		iccSetting.mainCardTypeOption = iccSetting.resData[4];
    		iccSetting.timeout = iccSetting.resData[7];
    		iccSetting.readingCharacteristics = iccSetting.resData[10];
    		iccSetting.prePANIDLen = iccSetting.resData[13];
    		iccSetting.postPANIDLen = iccSetting.resData[14];
    		iccSetting.maskCharWithASCII= iccSetting.resData[17];
    		iccSetting.maskCharWithBCD = iccSetting.resData[20];
			iccSetting.CTL2Interval=iccSetting.resData[23];

		}

		isCommandRunning=false;

		return exception;
	}

	/****************************************************************************
	 * ctls_retrieveApplicationData
	 *
	 * DESCRIPTION: Retrieves the contactless application data for the given AID
	 *
	 *
	 */

	public int ctls_retrieveApplicationData(String aid, ResDataStruct respData){
		if(respData==null)
			return 27392;

		if( !readyForNextCommand || !readyForCardSwipe){
			respData.statusCode=29696;
			return 29696;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ  && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
			respData.statusCode=20;
			return 20;
		}
		if(aid == null || aid.length() == 0)
		{
			respData.statusCode=27392;
			return 27392;
		}

		if(!device_isConnected())
		{
			respData.statusCode=1;
			return 1;
		}

		// The AID arrives as hex text, so "A0000000031010" decodes to 7 bytes. It must decode to 5
		// to 16 bytes.
		byte [] theAID = Common.getBytesFromHexString(aid);

		if(theAID == null || theAID.length < 5 || theAID.length > 16){
			respData.statusCode=27392;
			return 27392;
		}

		if(theAID.length < 1){
			respData.statusCode=27392;
			return 27392;
		}

		isCommandRunning=true;
		waitForNotification();

		int RT = 0x09;
		int loopNum = 0;
		int cmd = 0x00;
		TaskManager.TaskStartRet ret;
		byte [] tagAID = null;

		// Three request shapes: the full TLV for most readers, the TLV without the DFEE4F trailer
		// for NEO2, and an empty request for VP8800.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
			// Because loopNum starts at 0 and the loop continues only while it is below 1, the
			// body runs exactly once whatever RT and cmd hold. Running at least once also
			// guarantees ret is assigned before returnACK.
			do {
				// 9F06 <len> <AID> followed by DFEE4F 01 01
			tagAID = new byte[theAID.length+8];
			tagAID[0] = (byte) 0x9F;
			tagAID[1] = (byte) 0x06;
			// The cast is lossless because the AID is at most 16 bytes.
			tagAID[2] = (byte) theAID.length;


			System.arraycopy(theAID, 0, tagAID, 3, theAID.length);

			tagAID[theAID.length+3] = (byte) 0xDF;
			tagAID[theAID.length+4] = (byte) 0xEE;
			tagAID[theAID.length+5] = (byte) 0x4F;
			tagAID[theAID.length+6] = (byte) 0x01;
			tagAID[theAID.length+7] = (byte) 0x01;

			tagAID = Common.grsiP2Command((byte)0x03,
					(byte)0x04,
					tagAID);
			ret=sendCommand_helper(Common.getHexStringFromBytes(tagAID), 0, respData);
			loopNum++;

			if(ret==TaskManager.TaskStartRet.SUCCESS){
				// A successful send with no data returns 21, and a single 0x00 byte returns 3.
				// Both clear isCommandRunning first.
				if(respData.resData ==null){
					isCommandRunning=false;
					respData.statusCode=21;
					return 21;
				}
				if(respData.resData.length==1 && respData.resData[0]==0x00){
					isCommandRunning=false;
					respData.statusCode = 3;
					return 3;
				}else if(respData.resData.length>11){
					RT = respData.resData[11];
					cmd = respData.resData[10];
					if(RT != 0x00)
					{
						RT = 0x09;
					}
				}
			}

		} while(loopNum < 1 && (RT != 0x00 || cmd != 0x03));
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
			do {

				tagAID = new byte[theAID.length+3];
				tagAID[0] = (byte) 0x9F;
				tagAID[1] = (byte) 0x06;
				tagAID[2] = (byte) theAID.length;


				System.arraycopy(theAID, 0, tagAID, 3, theAID.length);
			tagAID = Common.grsiP2Command((byte)0x03,
					(byte)0x04,
					tagAID);
			ret=sendCommand_helper(Common.getHexStringFromBytes(tagAID), 0, respData);
			loopNum++;

			if(ret==TaskManager.TaskStartRet.SUCCESS){
				if(respData.resData ==null){
					isCommandRunning=false;
					respData.statusCode=21;
					return 21;
				}
				if(respData.resData.length==1 && respData.resData[0]==0x00){
					isCommandRunning=false;
					respData.statusCode = 3;
					return 3;
				}else if(respData.resData.length>11){
					RT = respData.resData[11];
					cmd = respData.resData[10];
					if(RT != 0x00)
					{
						RT = 0x09;
					}
				}
			}

			} while(loopNum < 1 && (RT != 0x00 || cmd != 0x03));
		}
		else
		{
			// No AID is sent here. The reply is filtered by aid afterwards.
			do{
				tagAID = Common.grsiP2Command((byte)0x03,
						(byte)0x05,
						new byte[0]);
				ret=sendCommand_helper(Common.getHexStringFromBytes(tagAID), 0, respData);
				loopNum++;
				if(ret==TaskManager.TaskStartRet.SUCCESS){
					if(respData.resData ==null){
						isCommandRunning=false;
						respData.statusCode=21;
						return 21;
					}
					if(respData.resData.length==1 && respData.resData[0]==0x00){
						isCommandRunning=false;
						respData.statusCode = 3;
						return 3;
					}else if(respData.resData.length>11){
						RT = respData.resData[11];
						cmd = respData.resData[10];
						if(RT != 0x00)
						{
							RT = 0x09;
						}
					}
				}
			} while(loopNum < 1 && (RT != 0x00 || cmd != 0x03));
		}

		int exception=returnACK(ret,respData);

		convertIDG(respData, 0);
		isCommandRunning=false;
		// The reply must start with FF E4 or DF EE 2D. Each prefix has its own extractor keyed by
		// aid. Any other prefix, or an empty extraction, replaces the ACK result with 0xEE60, even
		// when the ACK succeeded.
		if(respData.resData!=null && respData.resData.length > 2 && respData.resData[0] == (byte)0xFF && respData.resData[1] == (byte)0xE4){
			respData.resData = Common.getAIDTags(respData.resData, aid);
			if(respData.resData==null || respData.resData.length==0){
				exception = 0xEE60;
			}
		}else if(respData.resData!=null && respData.resData.length > 3 && respData.resData[0] == (byte)0xDF && respData.resData[1] == (byte)0xEE && respData.resData[2] == (byte)0x2D){
			respData.resData = Common.getAIDTags_DFEE2D(respData.resData, aid);
			if(respData.resData==null || respData.resData.length==0){
				exception = 0xEE60;
			}
		}else{
			exception = 0xEE60;
		}
		respData.statusCode=exception;
		return exception;
	}

	/****************************************************************************
	 * emv_retrieveApplicationData
	 *
	 * DESCRIPTION: Retrieve application data for the given AID
	 *
	 *
	 */
	public int emv_retrieveApplicationData(String aid, ResDataStruct respData){
		if(respData==null)
			return 27392;


		if( !readyForNextCommand || !readyForCardSwipe){
			respData.statusCode=29696;
			return 29696;
		}

		// && binds tighter than ||, so KIOSK_III and VENDI pass regardless of isICCDeviceSelected.
		// UNIPAY and UNIPAY_USB are excluded only from the ICC branch.
		if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)){

			respData.statusCode=20;
			return 20;
		}
            if(aid == null || aid.length() == 0)
            {
                respData.statusCode=27392;
                return 27392;
            }

			if(!device_isConnected())
			{
				respData.statusCode=1;
				return 1;

			}

			byte [] theAID = Common.getBytesFromHexString(aid);

			if(theAID == null || theAID.length < 5 || theAID.length > 16){
				respData.statusCode=27392;
				return 27392;
			}
			if(theAID.length < 1){
				respData.statusCode=27392;
				return 27392;
			}

			int RT = 0x09;
			int cmd = 0x00;
			int loopNum = 0;
			TaskManager.TaskStartRet ret;

			isCommandRunning=true;
			waitForNotification();

			// these readers take the GRSI P2 command and return the IDG frame at offset 2
			boolean grsiDevice = connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V  || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB  || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800;

			if (grsiDevice){
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					// Only the audio-jack VP3300 and UNIPAY_I_V call this; their USB variants skip
					// it.
					waitForVivo();
				}
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				{
					// 9F06 <len> <AID> followed by DFEE4F 01 01
					byte [] tagAID = new byte[theAID.length+8];
					tagAID[0] = (byte) 0x9F;
					tagAID[1] = (byte) 0x06;
					tagAID[2] = (byte) theAID.length;
					System.arraycopy(theAID, 0, tagAID, 3, theAID.length);
					tagAID[theAID.length+3] = (byte) 0xDF;
					tagAID[theAID.length+4] = (byte) 0xEE;
					tagAID[theAID.length+5] = (byte) 0x4F;
					tagAID[theAID.length+6] = (byte) 0x01;
					tagAID[theAID.length+7] = (byte) 0x01;
					// tagAID is built once before the loop, and the body again runs only once.
					do {
						ret=sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03,
								(byte) 0x04,
								tagAID)), 0, respData);
						loopNum++;

						if(ret==TaskManager.TaskStartRet.SUCCESS){
							if(respData.resData ==null){
								isCommandRunning=false;
								respData.statusCode=21;
								return 21;
							}
							if(respData.resData.length==1 && respData.resData[0]==0x00){
								isCommandRunning=false;
								respData.statusCode = 3;
								return 3;
							}else if(respData.resData.length>11){
								RT = respData.resData[11];
								cmd = respData.resData[10];
								if(RT != 0x00)
								{
									RT = 0x09;
								}
							}
						}
					} while(loopNum < 1 && (RT != 0x00 || cmd != 0x03));
				}
				else
				{
				// The raw AID is the payload here. The exit test compares cmd with 0x60 rather
				// than 0x03.
				do {
					byte [] Aidflash = Common.grsiP2Command((byte) 0x60,
							(byte) 0x01,
							theAID);
					ret=sendCommand_helper(Common.getHexStringFromBytes(Aidflash), 0, respData);
					loopNum++;


					if(ret==TaskManager.TaskStartRet.SUCCESS){
						if(respData.resData ==null){
							isCommandRunning=false;
							respData.statusCode=21;
							return 21;
						}
						if(respData.resData.length==1 && respData.resData[0]==0x00){
							isCommandRunning=false;
							respData.statusCode = 3;
							return 3;
						}else if(respData.resData.length>11){
							RT = respData.resData[11];
							cmd = respData.resData[10];
							if(RT != 0x00)
							{
								RT = 0x09;
							}
						}
					}



				} while(loopNum < 1 && (RT != 0x00 || cmd != 0x60));
				}

			}
			else
			{
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
					// Two-byte little-endian length prefix, so a 7-byte AID is prefixed 07 00. The
					// high byte is always 0 because the AID is at most 16 bytes.
					byte[] Aid = new byte[theAID.length + 2];
					Aid[0] = (byte) (theAID.length & 0xFF);//lengthL
					Aid[1] = (byte) (theAID.length >> 8);//lengthH

					System.arraycopy(theAID, 0, Aid, 2, theAID.length);
					ret=sendCommand_helper("72460101"+Common.bytesToHex(Aid), 0, respData);

					// Only this exact 3-byte reply, 15 81 00, ends early with 3.
					if(respData.resData != null && respData.resData.length == 3 && respData.resData[0] == 0x15 &&  respData.resData[1] == (byte) 0x81 && respData.resData[2] == 0x00)
					{
						isCommandRunning = false;
						return 3;
					}

				}
				else{
					// Single-byte length prefix, so a 7-byte AID is prefixed 07.
					byte[] Aid = new byte[theAID.length + 1];
					Aid[0] = (byte) theAID.length;//length
					System.arraycopy(theAID, 0, Aid, 1, theAID.length);
					ret=sendCommand_helper("72468101"+Common.bytesToHex(Aid), 0, respData);
				}
			}

			int exception=returnACK(ret,respData);

			if(grsiDevice)
			{
				convertIDG(respData, 2);
			}
			else
			{
				convertIDG(respData, 0);
			}

			isCommandRunning=false;

			respData.statusCode=exception;

			return exception;
		}



}
