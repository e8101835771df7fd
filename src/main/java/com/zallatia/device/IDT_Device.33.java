package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * Reader facade. Each command here checks the static readiness flags, the connected device type
 * and the link, then validates its arguments. Only after that does it mark a command as running
 * and send one framed request through sendCommand_helper.
 */
public class IDT_Device {

	
	/**
	 * Static, so every IDT_Device instance shares it. Once a command sets it, that command clears
	 * it again on every return path before giving control back.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	private boolean readyForNextCommand;
	private ReaderInfo.DEVICE_TYPE connectedDevice;

	
	/**
	 * Sends a 16-byte key with command bytes 44/66. Any other key length returns 27392 before
	 * anything is sent. The response struct is local, so the caller gets only the status code.
	 */
	public int felica_authentication(byte[] key) {
        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	return 20;
        }

        if (!device_isConnected())
        {
        	return 1;
        }

        if (key == null || key.length != 16)
        {
        	return 27392;
        }
        
        isCommandRunning = true;
        
        waitForNotification();
        
        String command;
        
        ResDataStruct respData = new ResDataStruct();

		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;
        TaskManager.TaskStartRet r;
        
		// loopNum becomes 1 after the first pass, so "loopNum < 1" is false on the first check.
		// The body runs exactly once, whatever the status byte or echoed command id is. The same
		// holds for every loop of this shape below.
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 66,
					key));

			/*** Send the raw command to the reader ***/
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            	// A null payload gives 21 and a single zero byte gives 3. Both branches clear
            	// isCommandRunning themselves because they return before the shared exit code
            	// below the loop.
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                	return 21;
                }
                else if ((respData.resData.length == 1) && (respData.resData[0] == 0)) 
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
                resParser = 9;
                int len = respData.resData.length;
                // status byte at offset 11, command id at offset 10
                if (len > 11)
                {
                    // Response byte 11 is the status and byte 10 echoes the command id. Any
                    // nonzero status is collapsed to 9. A reply of 11 bytes or fewer leaves
                    // resParser at 9 and resCommand at its last value.
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < 1) && (resParser != 0 || resCommand != 44));
		
		// returnACK gets r even when the send did not report SUCCESS. That is how a failed start
		// is turned into a status code here.
		int ret = returnACK(r, respData);
					
		convertIDG(respData, 0);
					
		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	
	/**
	 * respData is required. If it is null, 27392 is returned and nothing is written. Every other
	 * early exit also stores its code in respData.statusCode.
	 */
	public int felica_readWithMac(int blockCnt, byte[] blockList, ResDataStruct respData) {
		
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        // blockCnt is 1 to 3, and each block-list element takes 2 or 3 bytes. For blockCnt 3,
        // blockList must be 6 to 9 bytes long.
        if (blockCnt < 1 || blockCnt > 3 || blockList == null ||
        		blockList.length < blockCnt * 2 ||
        		blockList.length > blockCnt * 3)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;
        
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        // Payload is [6, blockCnt, blockList...]. For example, blockCnt 2 with a 4-byte list gives
        // 6 bytes.
        byte[] data = new byte[blockList.length + 2];
        data[0] = 6;
        data[1] = (byte) blockCnt;
        System.arraycopy(blockList, 0, data, 2, blockList.length);

        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 67,
					data));
			
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            		
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                	return 21;
                }
                else if ((respData.resData.length == 1) && (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;

                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];

                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}

        } while ((loopNum < 1) && (resParser != 0 || resCommand != 44));
		
		int ret = returnACK(r, respData);      
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;

		return ret;
	}
	
	/**
	 * Writes one 16-byte block. respData is created locally, so the caller sees only the returned
	 * status, not the reader's reply.
	 */
	public int felica_writeWithMac(byte blockNum, byte[] blockData) {
		
        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	return 20;
        }

        if (!device_isConnected())
        {
        	return 1;
        }

		if (blockData == null || blockData.length != 16) 
		{
			return 27392;
		}

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;

		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        // Payload is [8, blockNum, 16 data bytes], 18 bytes in all. It goes out with the same
        // 44/67 command bytes as felica_readWithMac and differs only in the leading 8 instead of
        // 6.
        byte[] data = new byte[blockData.length + 2];
        data[0] = 8;
        data[1] = blockNum;
        System.arraycopy(blockData, 0, data, 2, blockData.length);

        ResDataStruct respData = new ResDataStruct();
        
        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 67,
					data));
			
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                	return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
                resParser = 9;

                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];

                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < 1) && (resParser != 0 || resCommand != 44));
		
		int ret = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;

		return ret;
	}
	
	/**
	 * Allows up to 4 blocks. serviceCodeList must hold whole 2-byte service codes, so its length
	 * must be even and at least 2.
	 */
	public int felica_read(byte[] serviceCodeList, int blockCnt, byte[] blockList, ResDataStruct respData) {
		
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (blockCnt < 1 || blockCnt > 4 || blockList == null ||
        		blockList.length < blockCnt * 2 ||
        		blockList.length > blockCnt * 3 ||
        		serviceCodeList == null ||
        		serviceCodeList.length < 2 ||
        		serviceCodeList.length % 2 != 0)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;
        
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;
        
        // Payload is [6, serviceCount, serviceCodes..., blockCnt, blockList...]. For example, 4
        // service-code bytes, blockCnt 2 and a 4-byte block list give 4+4+3 = 11 bytes. Here
        // serviceCount is 2, blockCnt sits at index 6 and the list starts at index 7.
        int serviceCodedCnt = serviceCodeList.length / 2;
        byte[] data = new byte[serviceCodeList.length + blockList.length + 3];
        data[0] = 6;
        data[1] = (byte) serviceCodedCnt;
        
        System.arraycopy(serviceCodeList, 0, data, 2, serviceCodeList.length);
        data[serviceCodeList.length + 2] = (byte) blockCnt;
        System.arraycopy(blockList, 0, data, serviceCodeList.length + 3, blockList.length);
        
        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44,
					(byte) 65, data));

            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                	return 21;
                }
                else if ((respData.resData.length == 1) && (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < 1) && (resParser != 0 || resCommand != 44));

		int ret = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;
		
		return ret;
	}
	
	public int felica_write(byte[] serviceCodeList, int blockCnt, byte[] blockList, byte[] blockData, ResDataStruct respData) {
		
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        // blockCnt is capped at 255 so the (byte) cast when it is packed keeps the value.
        // blockData must be exactly 16 bytes whatever blockCnt is.
        if (blockCnt < 1 || blockCnt > 255 || blockList == null ||
        		blockList.length < blockCnt * 2 ||
        		blockList.length > blockCnt * 3 ||
        		blockData == null || blockData.length != 16 ||
        		serviceCodeList == null ||
        		serviceCodeList.length < 2 ||
        		serviceCodeList.length % 2 != 0)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        int serviceCodeCnt = serviceCodeList.length / 2;
        // Payload is [8, serviceCount, serviceCodes..., blockCnt, blockList..., 16 data bytes].
        // For example, 2 service-code bytes and a 2-byte block list give 2+2+16+3 = 23 bytes, with
        // the data starting at index 7.
        byte[] data = new byte[serviceCodeList.length + blockList.length + blockData.length + 3];
        data[0] = 8;
        data[1] = (byte) serviceCodeCnt;

        System.arraycopy(serviceCodeList, 0, data, 2, serviceCodeList.length);
        data[serviceCodeList.length + 2] = (byte) blockCnt;
        System.arraycopy(blockList, 0, data, serviceCodeList.length + 3, blockList.length);
        System.arraycopy(blockData, 0, data, serviceCodeList.length + blockList.length + 3, blockData.length);

        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44,
					(byte) 65,
					data));
			
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
        		
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < 1) && (resParser != 0 || resCommand != 44));
			
		int ret = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;

		return ret;
	}
	
	/**
	 * systemCode must be exactly 2 bytes with 0xFF first. Java bytes are signed, so the check
	 * compares against (byte) 0xFF, which is -1.
	 */
	public int felica_poll(byte[] systemCode, ResDataStruct respData) {
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (systemCode == null || systemCode.length != 2 || systemCode[0] != (byte) 0xFF)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();

        String command;
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 64,
					systemCode));

            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                int len = respData.resData.length;

                if (len > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < 1) && (resParser != 0 || resCommand != 44));
    
		int ret = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;

		return ret;
	}
	
	/**
	 * Sent with 44/65 like felica_read and felica_write. A leading data byte of 2 tells it apart
	 * from their 6 and 8.
	 */
	public int felica_requestService(byte[] nodeCode, ResDataStruct respData) {
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (nodeCode == null || nodeCode.length < 1)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();

        String command;
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        // The count is the raw byte length of nodeCode, not halved the way the service-code count
        // is. Only its low 8 bits are sent, so a length of 256 goes out as 0.
        byte nodeCodeCnt = (byte) nodeCode.length;
        byte[] data = new byte[nodeCode.length + 2];
        data[0] = 2;
        data[1] = nodeCodeCnt;
        System.arraycopy(nodeCode, 0, data, 2, nodeCode.length);
        
        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 65,
					data));

            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < 1) && (resParser != 0 || resCommand != 44));
		
		int ret = returnACK(r, respData);  
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	
	/**
	 * Handles a reply that carries a second frame after the first. It returns true only when the
	 * trailing bytes were moved into respData and their status stored.
	 */
	private boolean checkSecondResponse(TaskManager.TaskStartRet r, ResDataStruct respData){
		boolean needToContinue = false;
		 if (respData != null && respData.resData != null && respData.resData.length != 0
		  		   && respData.resData.length > 11){
			    // IDG payload length is stored big-endian at offsets 12 and 13
			    int IDGLen =  (((respData.resData[12]) & 0x00FF) * 256)
	                    + ((respData.resData[13] & 0x00FF));
		    	 // Each frame has 16 bytes besides its payload. For example, length bytes 0x00 and
		    	 // 0x0A give IDGLen 10 and a first frame of 26 bytes.
		    	 int totalCmdLen =  IDGLen + 16;
				// With a 26-byte first frame and a 45-byte reply, this is 19. That is at least 16,
				// so it counts as a second frame.
				int extraCmdLen = respData.resData.length - totalCmdLen;
				// there is a second command send back
				if (extraCmdLen >= 16){

					needToContinue = true;
				   	byte[] newData = new byte[extraCmdLen];
				   	System.arraycopy(respData.resData, totalCmdLen, newData, 0, extraCmdLen);
					// resData is replaced by the trailing frame alone, so the first frame's bytes
					// no longer reach the caller.
					respData.resData = newData;

					int ret = returnACK(r, respData);
					convertIDG(respData, 0);
					isCommandRunning = false;
					respData.statusCode = ret;
				}
		 }

		return needToContinue;
	}
	
	/**
	 * Needs a VP8800. timeout and keyType each fit in one payload byte: timeout 0 to 255, keyType
	 * 0 to 4.
	 */
	public int pin_getEncryptedOnlinePIN(int keyType, int timeout){
        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
        {
        	return 20;
        }

        if (!device_isConnected())
        {
        	return 1;
        }
        if (timeout < 0 || timeout > 255 ||	keyType < 0 || keyType > 4)
        {
        	return 27392;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;

		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;
        
        ResDataStruct respData = new ResDataStruct();
        
        // The third payload byte is never set and stays 0.
        byte[] data = new byte[3];
        data[0] = (byte)timeout;
        data[1] = (byte)keyType;
        
        TaskManager.TaskStartRet r;
		// -125 is the signed-byte form of 0x83. Because resData[10] is sign-extended into
		// resCommand, the loop's comparison with -125 matches that echoed id.
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) -125, (byte) 67,
					data));
			// send the raw command to the reader
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < 1) && (resParser != 0 || resCommand != -125));
		
		int ret = returnACK(r, respData);
					
		convertIDG(respData, 0);
					
		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	
	/**
	 * Needs a VP8800. getCSC is only 0 or 1, and timeout is 0 to 65535 so it fits two payload
	 * bytes.
	 */
	public int pin_getPAN(int getCSC, int timeout){
        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
        {
        	return 20;
        }

        if (!device_isConnected())
        {
        	return 1;
        }
        if (timeout < 0 || timeout > 65535 || getCSC < 0 || getCSC > 1)
        {
        	return 27392;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;

		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        ResDataStruct respData = new ResDataStruct();
        // Payload is [timeoutHigh, timeoutLow, flags, 0]. For example, timeout 300 gives 0x01,
        // 0x2C. Flags is 0x02 when getCSC is 1 and 0 otherwise.
        byte[] data = new byte[4];
        if (getCSC == 1){
        	data[2] = 0x02;
        }
        data[0] = (byte) ((timeout >> 8) & 0xFF);
        data[1] = (byte) (timeout & 0xFF);
		               
        
        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) -125, (byte) 65,
					data));
			
			// send the raw command to the reader
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < 1) && (resParser != 0 || resCommand != -125));
		
		int ret = returnACK(r, respData);
					
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
}
