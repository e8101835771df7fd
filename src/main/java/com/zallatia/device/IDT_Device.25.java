package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import java.util.Locale;
import java.util.Map;

/**
 * @brief This class manages communication with iDTECH supported devices.
 *
 */
public class IDT_Device 
{	
	/**
	 * {@link IDT_VP3300} 
	 * {@link IDT_UniPayReader}
	 */
	private OnReceiverListener m_recListener;
	private IDTMSRData cardData;
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;
	private boolean runEMVTransaction;
	private boolean runLEDControl;
	private boolean readyForNextCommand;
    public static boolean cancelTransaction = false;
    public static boolean emvCancelTransaction = false;
    private int timeout;
    static int _timeout = 0;
    public static boolean isBurstModeOn = false;
    public static boolean isAutoPollOn = false;
    public static boolean isCommandRunning = false;
    public static boolean _bypassCompletion = false;
    public static boolean readyForCardSwipe = true;
    public static boolean cardSeated = false;
    public static boolean _isFastEMV = false;
    public static boolean _isTTK = false;
    
    public int emv_callbackResponsePIN(int PIN_inputStatus, byte[] KSN, byte[] customerInput)
    {
        // Both flags must be true, or the call is refused with 0x7400 before any device traffic
        // and before isCommandRunning is touched.
        if (!(readyForNextCommand && readyForCardSwipe))
            return 0x7400;
        if (!device_isConnected())
            return 1;
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        if (PIN_inputStatus == 0)
        {
            // A zero status sends a one-byte zero payload, and the KSN and customerInput arguments
            // are ignored.
            String commandStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x02, new byte[1]));
            sendCommandOnly_helper(commandStr,0);
        }
        else
        {
            if (customerInput==null || customerInput.length==0)
                return 0x6B00;
            int index=0;
            byte[] theCMD = new byte[(KSN==null?0:KSN.length)+customerInput.length+5]; // 3 header bytes before the KSN, 2 before the PIN block
            // Layout example: a 10-byte KSN and an 8-byte PIN block give 23 bytes: status, 0x0A,
            // 0x00, the 10 KSN bytes, 0x08, 0x00, the 8 PIN bytes.
            theCMD[index++] = (byte)PIN_inputStatus;
            theCMD[index++] = KSN==null?0:(byte)KSN.length;
            theCMD[index++] = 0;
            if (KSN!=null && KSN.length>0)
            {
                for (int i=0; i<KSN.length; i++)
                    theCMD[index++] = KSN[i];
            }
            theCMD[index++] = (byte)customerInput.length;
            theCMD[index++] = 0;
            for (int i=0; i<customerInput.length; i++)
                theCMD[index++] = customerInput[i];
            String commandStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x02, theCMD));
            sendCommandOnly_helper(commandStr,0);
        }
        // Burst mode follows the PIN status: it is off only when the status is zero.
        if(PIN_inputStatus == 0){
			isBurstModeOn = false;
		}else{
			isBurstModeOn = true;
		}
		// The seated flag is kept only when burst mode is off and auto poll is on.
		if ((isBurstModeOn || !isAutoPollOn )) {
			cardSeated = false;
		}
		isCommandRunning = false;
        // The timeout is copied into a final local so the Runnable can capture it. Changes to
        // _timeout after this point do not reach the worker.
        final int timeout = _timeout;
        // The method returns 0 once the command is sent. The follow-up response is handled on this
        // new thread, not by the caller.
        new Thread(new Runnable() {
			@Override
			public void run() {
				emv_secondResponse(timeout, 1, null);
			}
		}).start();
        return 0;
    }
    
    
    public int emv_completeTransaction(boolean bReversal, byte[] authResponseCode, byte[] issuerAuthData, byte[] script, byte[] outputTags) {
        String commandStr;
        if (bReversal)
        	commandStr = "00"; // communication error
        else
    	    commandStr = "01"; // NO error
        // These three device types use the opposite result byte: reversal is "01" and success is
        // "00".
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
        	if (bReversal)
                commandStr = "01"; // communication error
            else
        	    commandStr = "00"; // NO error
        }
      byte[] T8A = new byte[2];
  			byte[] T91 = new byte[2];
  			
    	// The unsupported-device code 20 is returned before the connection check, so it wins over
    	// code 1.
    	if (!isICCDeviceSelected()|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB){
    		return 20;
    	}
        
    	if (!device_isConnected())
    		return 1;
    	
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        
        
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
        	runEMVTransaction = true;    		
    	}
        
        // Tag 8A (authorization response code), optional tag 91 (issuer authentication data), scripts and tags
        if (!bReversal) 
        {
        	// The authorization response code must be exactly 2 bytes. The three optional arrays
        	// treat null as empty and reject anything over 2032 bytes.
        	if (authResponseCode==null){
        		isCommandRunning = false;
        		return 0x6b00;
        	}
        	if (authResponseCode.length!=2){
        		isCommandRunning = false;
        		return 0x6b00;
        	}
        	if (issuerAuthData==null)
        		issuerAuthData = new byte[0];
	  		else if (issuerAuthData.length > 2032){
	  			isCommandRunning = false;
	  			return 0x6b00;
	  		}
        	if (script==null)
        		script = new byte[0];
	  		else if (script.length > 2032){
	  			isCommandRunning = false;
	  			return 0x6b00;
	  		}
	  		if (outputTags==null)
	  			outputTags = new byte[0];
	  		else if (outputTags.length > 2032){
	  			isCommandRunning = false;
	  			return 0x6b00;
	  		}
	  		
			// Example: an authResponseCode of {0x30,0x30} appends "8A023030".
			T8A[0] = (byte) 0x8a;
			T8A[1] = (byte) authResponseCode.length;
			commandStr += Common.getHexStringFromBytes(T8A);
			commandStr += Common.getHexStringFromBytes(authResponseCode);
			// Tag 91 is written only when issuer data is present. The script, by contrast, is
			// appended as is, with no tag or length added.
			if (issuerAuthData.length>0) {
				T91[0] = (byte) 0x91;
				T91[1] = (byte) issuerAuthData.length;
				commandStr += Common.getHexStringFromBytes(T91);
				commandStr += Common.getHexStringFromBytes(issuerAuthData);
			}
			
			if (script.length>0)
				commandStr += Common.getHexStringFromBytes(script);
	  		if (outputTags.length>0)
			{
				String tempTags = Common.getHexStringFromBytes(outputTags);
				// The match is made on the hex text. When it is found, those ten characters are
				// removed and _bypassCompletion is set for later use.
				if (IDT_Device._isTTK && tempTags.contains("DFEF510101")){
					tempTags = tempTags.replace("DFEF510101", "");
					_bypassCompletion = true;
				}
	            commandStr += tempTags;
			}
	  		if (IDT_Device._isTTK){
	  			commandStr += "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
	  		}
        }
        
        // Status 9 is what the caller gets when the device returns no data at all.
        int status = 9;
        TaskManager.TaskStartRet r;
        int loopNum = 0;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){
        	r = sendCommand_helper("724603"+commandStr,IDT_Device._timeout,respData);
        	if (respData.resData == null || respData.resData.length == 0) {
        		isCommandRunning = false;
        		return status;
        	}
        	byte[] x = respData.resData;
        	
        	
        	// The checks run in this order: a 9-byte reply with 0x15 at index 3, then a 3-byte
        	// reply starting 0x15, then any 2-byte reply. The two status bytes are read high
        	// first, so 0x00,0x05 gives 5.
        	if (respData.resData.length == 9 && x[3] == 0x15){
        		isCommandRunning = false;
				status = (x[4] * 256 + x[5]);
				return status;
			}
			
			if (respData.resData.length == 3 && x[0] == 0x15){
				isCommandRunning = false;
				status = (x[1] * 256 + x[2]);
				return status;
			}
			if(respData.resData.length == 2){
				isCommandRunning = false;
				status = (x[0] * 256 + x[1]);
				return status;
			}
			if (r != TaskStartRet.SUCCESS){
				isCommandRunning = false;
				status = (x[1] * 256 + x[2]);
				return status;
			}
    
        }else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
        	if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
        		// Waits in 100 ms steps for runLEDControl to clear, with no upper bound.
        		// runEMVTransaction was already set above.
        		while (runLEDControl)
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
        	}
        	r = sendCommand_helper("72460503"+commandStr,IDT_Device._timeout,respData);
	    	if (respData.resData == null || respData.resData.length == 0) {
	    		isCommandRunning = false;
	    		return status;
	    	}
	    	
	    	byte[] x = respData.resData;
	    	
	    	
	    	if (respData.resData.length == 9 && x[3] == 0x15){
	    		isCommandRunning = false;
				status = (x[4] * 256 + x[5]);
				return status;
			}
			
			if (respData.resData.length == 3 && x[0] == 0x15){
				isCommandRunning = false;
				status = (x[1] * 256 + x[2]);
				return status;
			}
			if(respData.resData.length == 2){
				isCommandRunning = false;
				status = (x[0] * 256 + x[1]);
				return status;
			}
			if (r != TaskStartRet.SUCCESS){
				isCommandRunning = false;
				status = (x[1] * 256 + x[2]);
				return status;
			}
			// the final result is collected on a separate thread
			final int timeout = _timeout;
			new Thread(new Runnable() {
				@Override
				public void run() {
					emv_secondResponse(timeout, 3, null);
				}
			}).start();
        }else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
        	// When a cancel has been flagged, 0x1800 is returned without sending the command.
        	if (emvCancelTransaction)
        		return 0x1800;
        	int sres = 0x09;
			int sexecres = 0x00;
			loopNum = 0;
			// loopNum starts at 0 and the bound is 1, so the body runs exactly once. The status
			// test only matters if the bound is raised.
			do{
    			byte[] data = Common.grsiP2Command((byte)0x02, (byte)0x06, Common.getBytesFromHexString(commandStr));
    			String write = Common.getHexStringFromBytes(data);
    			r = sendCommand_helper(write,IDT_Device._timeout,respData);
       
    			loopNum++;
    			if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null){
						isCommandRunning = false;
						return 21;
					}
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
						isCommandRunning = false;
						return 3;
					}
					else {
						sres = 0x09;
						sexecres = 0x00;
					}
					int len = respData.resData.length;
	    			if (len > 11){
	    				// Without more than 11 bytes, the defaults 0x09 and 0x00 stay in place.
	    				sres = respData.resData[11];
	    				sexecres = respData.resData[10];
	    			}
				}
			}while(loopNum < 1 && (sres != 0x00 || sexecres != 0x02));
			isCommandRunning = false;
			IDTEMVData emvData = new IDTEMVData();
			byte[] temptag = { (byte) 0xdf, (byte) 0xee, (byte) 0x25 };
			int fIndex = Common.indexOf(respData.resData, temptag);
    		// The bound guarantees the length byte at +3 and the two value bytes at +4 and +5
    		// exist.
    		if (fIndex != -1 && fIndex + 5 < respData.resData.length) {
				int len = respData.resData[fIndex+3] & 0xFF;
				if (len == 2){
					if (respData.resData[fIndex+4] == 2)
						emvData.result = 0;
					// Bit 0x02 of the first value byte marks a reversal and bit 0x01 an advise.
					// These low two bits are masked out of result, so bytes 0x02,0x00 give
					// hasReversal true, hasAdvise false and result 0.
					emvData.emv_hasReversal = (respData.resData[fIndex+4] & 0x02) != 0;
					emvData.emv_hasAdvise = (respData.resData[fIndex+4] & 0x01) != 0;
				}
				emvData.result = (respData.resData[fIndex+4] & 0xFC) * 256 + respData.resData[fIndex+5];
			} else {
				// Without tag DFEE25, result falls back to 2 when sres was 0x00 and to 3
				// otherwise.
				if (sres == 0x00)
					emvData.result = 2;
				else
					emvData.result = 3;
			}
    		if (respData.resData.length > 18){
				// Bytes 12..13 are a big-endian length that includes the card mode byte at 14. For
				// example, 0x00,0x21 gives 32 TLV bytes copied from offset 15.
				int len = (respData.resData[13] & 0xFF) + (respData.resData[12] & 0xFF) * 256 - 1;
				if (len >= 0 && len <= respData.resData.length - 15) {
					byte cardMode = respData.resData[14];
					byte[] buffer = new byte[len];
					System.arraycopy(respData.resData, 15, buffer, 0, buffer.length);
					// Bit 0 of the card mode byte is the card type and bit 1 is the encryption
					// mode.
					emvData.cardType = (int)(cardMode & 0x01);
					emvData.encryptionMode = (int)((cardMode >> 1) & 0x01);
					Map<String, Map<String, byte[]>> tlvDict = Common.processTLV(buffer);
					if (tlvDict != null){
						emvData.unencryptedTags = tlvDict.get("tags"); 
						emvData.encryptedTags = tlvDict.get("encrypted"); 
						emvData.maskedTags = tlvDict.get("masked");
					}
					cardData = new IDTMSRData();
					cardData.result = emvData.result;
				}
			}
    		isCommandRunning = false;
    		if (_isFastEMV){
    			processFastEMV(emvData);
    		}
    		// The listener receives the data after any fast-EMV processing, passed through
    		// checkBypassCompletion.
    		m_recListener.emvTransactionData(checkBypassCompletion(emvData));
    		status = returnACK(r, respData);
    		return status;
    		
        }else {
    		if (emvCancelTransaction)
    			return 0x1800;
    		int sres = 0x09;
    		int sexecres = 0x00;
    		loopNum = 0;
    		do {
    			byte[] data = Common.grsiP2Command((byte)0x60, (byte)0x12, Common.getBytesFromHexString(commandStr));
    			String write = Common.getHexStringFromBytes(data);
   
    			r = sendCommand_helper(write,IDT_Device._timeout,respData);
    			loopNum++;
    			if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null){
						isCommandRunning = false;
						return 21;
					}
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
						isCommandRunning = false;
						return 3;
					}
					else {
						sres = 0x09;
						sexecres = 0x00;
					}
					int len = respData.resData.length;
	    			if (len > 11){
	    				sres = respData.resData[11];
	    				sexecres = respData.resData[10];
	    			}
				}
    		} while (loopNum < 1 && (sres != 0x63 || sexecres != 0x60));
    		// Only sres 0x63 hands off to the second-response thread. Any other value returns the
    		// ACK status directly.
    		if (sres != 0x63){
    			isCommandRunning = false;
    			status = returnACK(r, respData);
    			return status;
    		}
    		// the final result is collected on a separate thread
    		final int timeout = _timeout;
    		new Thread(new Runnable() {
				@Override
				public void run() {
					emv_secondResponse(timeout, 3, null);
				}
			}).start();
    	}
        status = returnACK(r, respData);
        return status;
    }
    
    public int emv_retrieveTransactionResult(byte[] tagIDList, Map<String, Map<String,byte[]>> tagsDict) {
    	if (!(readyForNextCommand && readyForCardSwipe))
            return 0x7400;
    	
    	 if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
    		connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
         	connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB&&
         	connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
    		return 20;
    	}
    	if (!device_isConnected())
    		return 1;
    	if (tagsDict == null){
    		return 0x6b00; 	
    	}
    	if (tagIDList==null || tagIDList.length==0 || tagIDList.length > 2032)
    		return 0x6b00;
    	
    	ResDataStruct respData = new ResDataStruct();
    	int status = 0;
    	
    	isCommandRunning = true;
        waitForNotification();
        TaskStartRet r ;
    	
    	if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
    		// Example: 6 tag bytes send "72460701" + "06" + "00" followed by 12 hex characters.
    		r = sendCommand_helper("72460701"+String.format(Locale.US, "%02X", (byte) tagIDList.length)+"00"+Common.getHexStringFromBytes(tagIDList),0,respData);
    		if (respData.resData != null){
    			if (respData.resData.length > 7 && respData.resData[3] == 0x06){
					// The TLV data starts at offset 4. The last 3 bytes are left out, along with
					// the 4 header bytes.
					int len = respData.resData.length - 7;
					byte[] tlvString = new byte[len];
					System.arraycopy(respData.resData, 4, tlvString, 0, len);
					Map<String, Map<String, byte[]>> tagP = Common.processTLV(tlvString);
					tagsDict.putAll(tagP);
				}
    		}
    	} else {
    		int sres = 0x09;
    		int sexecres = 0x00;
    		int loopNum = 0;
    		do {
				byte[] data = Common.grsiP2Command((byte)0x60, (byte)0x13, tagIDList);
    			String write = Common.getHexStringFromBytes(data);
				
				r = sendCommand_helper(write,IDT_Device._timeout,respData);
				loopNum++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null){
						isCommandRunning = false;
						return 21;
					}
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
						isCommandRunning = false;
						return 3;
					}
					else {
						sres = 0x09;
						sexecres = 0x00;
					}
					
					if (respData.resData.length > 11){
						sres = respData.resData[11];
						sexecres = respData.resData[10];
					}
				}
    		} while(loopNum < 1 && (sres!=0x00 || sexecres!=0x60));
    		if (sres != 0x00){
    			isCommandRunning = false;
    			return returnACK(r, respData);
    		}
    		
    		
    		int dataLen = 0;
    		// Bytes 12..13 are a big-endian length that counts the card status byte at 14. That is
    		// why dataLen must exceed 1 and only dataLen-1 bytes are copied from offset 15.
    		if (respData.resData.length > 13)
    			dataLen = ((int)respData.resData[12] & 0xFF)<<8 | ((int)respData.resData[13] & 0xFF);
    		
    		if(dataLen>1 && dataLen <= respData.resData.length - 14){
    			byte cardStatus = respData.resData[14];
        		byte[] tlvString = new byte[dataLen-1];
        		System.arraycopy(respData.resData, 15, tlvString, 0, dataLen-1);
        		Map<String, Map<String, byte[]>> returnTags = Common.processTLV(tlvString);

        		tagsDict.putAll(returnTags);        	
    		}
    		
    	}
    	status = returnACK(r, respData);
    	convertIDG(respData,0);
    	isCommandRunning = false;
    	respData.statusCode = status;
    	return status;
    }
     
    public int emv_cancelTransaction(ResDataStruct respData) {
    	TaskStartRet r;
    	
        if (respData == null)
        {
            return 0x6b00;
        }
    	if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
    		respData.statusCode = 20;
    		return 20;
    	}
        isCommandRunning = true;
        waitForNotification();
    	
    	
        
    	int status = 21;
    	int loopNum = 0;
    	if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB||
    	   connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V|| connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||				
    	   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || 
    	   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
    	   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
    		// The flag is raised before the cancel is sent, so emv_completeTransaction returns
    		// 0x1800 without sending its command.
    		emvCancelTransaction = true;
	    	int sres = 0x09;
			int sexecres = 0x00;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			do {
				
				byte[] data = Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0]);
				String write = Common.getHexStringFromBytes(data);
				r = sendCommand_helper(write,0,respData); 
				
				loopNum++;
				if (r == TaskStartRet.NO_RESPONSE){
    				// NO_RESPONSE is recorded as 0x15 followed by a 500 ms pause. With a bound of
    				// 1, no resend follows.
    				sres = 0x15;
    				try {
        				Thread.sleep(500);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    			}
				if (r == TaskStartRet.SUCCESS) {
					// The return value here stays 21 while statusCode is set to 0x15.
					if (respData.resData == null){
						sres = 0x15;
	    				cancelTransaction = false;
	    				isCommandRunning = false;
	    				respData.statusCode = 0x15;
	    				return status;
					}
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
						// A single 0x00 byte ends the call with status 3.
						if (loopNum >= 1){
			    			cancelTransaction = false;
			    			isCommandRunning = false;
			    			respData.statusCode = 0x03;
                            status = 0x03;
                            return status;
						}
						sres = 0x00;
						sexecres = 0x00;
					}
					else {
						sres = 0x09;
						sexecres = 0x00;
					}
					if (respData.resData.length > 11){
						sres = respData.resData[11];
						sexecres = respData.resData[10];
						// Any nonzero device status is folded into 0x09.
						if (sres != 0x00)
							sres = 0x09;
					}
				}
			} while(loopNum < 1 && ((sres==0x00 && sexecres != 0x05) || sres == 0x15));
    	} else {
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
        		runEMVTransaction = true;
        		
        		while (runLEDControl)
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
        	}
    		
    		r = sendCommand_helper("724606",0,respData);
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
    			runEMVTransaction = false;
        		// For Augusta the LED update runs on its own thread, and that thread clears
        		// isCommandRunning when it finishes. This is why the flag is left set below for
        		// that device.
        		new Thread(new Runnable() {
					@Override
					public void run() {
						emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, 5);
						isCommandRunning = false;
					}
				}).start();
        		
        	}
    	}
    	status = returnACK(r, respData);
    	convertIDG(respData,0);
    	if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
    		isCommandRunning = false;
    	respData.statusCode = status;
    	return status;
    }

}
