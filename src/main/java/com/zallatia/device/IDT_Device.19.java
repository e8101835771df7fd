package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

// EMV certificate revocation list and exception list handling: builds the device commands,
// sends them, and maps the replies to status codes.
public class IDT_Device 
{
    private ReaderInfo.DEVICE_TYPE connectedDevice;

	private boolean readyForNextCommand;
	
	/**
	 * Static, so one running flag is shared by every IDT_Device instance.
	 */
	public static boolean isCommandRunning = false;
	
    /**
     * Static and public, so it is read here alongside the per-instance readyForNextCommand.
     */
    public static boolean readyForCardSwipe=true;
    
	/**
	 * Reads the CRL from the reader. VP8800 and the other GRSI readers build a packet, while
	 * MiniSmart II and Augusta send 72468501 and the rest send 72468504. On success the reply is
	 * passed through convertIDG before the status is stored.
	 */
	public int emv_retrieveCRL(ResDataStruct respData)
	{
		int return_code = 1;
		
		// respData is checked first because every later failure writes its statusCode. A null
		// respData returns 27392 without a status.
		if(respData == null)
		{
			return_code = 27392;
			return return_code;
		}
		else if(!readyForNextCommand || !readyForCardSwipe)
		{
			// Both readiness flags give the same code, 29696.
			if(!readyForNextCommand)
				respData.statusCode = 29696;
			else if(!readyForCardSwipe)
        		respData.statusCode = 29696;
			
			return 29696;
		}
			
		// Readers that are not ICC, and both UniPay variants, are refused with 20 before any
		// connection check.
		if(!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			return_code = 20;
			respData.statusCode = 20;
			
			return return_code;
		}
        
		if(!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		
		// The flag is set before waitForNotification. From here on, every return path must set it
		// back to false, including the early returns inside the loops.
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			// Only the audio-jack VP3300 and UniPay I_V wait for Vivo; their USB variants do not.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				waitForVivo();
			
			int loopNum = 0;
			
			// VP8800 use different tag
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				// The loop body runs exactly once. loopNum is 1 after the first pass, so the rt
				// and cmd test below never sends the command again. Every do/while in this class
				// has the same bound.
				do
				{
					byte[] tagData = {(byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00};
					
					byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x07, tagData );
					
					String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	            	r = sendCommand_helper(grsiCommand, 0, respData);
	            	
	            	loopNum++;
	            	
	            	if (r == TaskManager.TaskStartRet.SUCCESS)
	        		{
	            		// A successful send with no reply data maps to 21, and a reply of one zero
	            		// byte maps to 3. Both exits clear isCommandRunning because it was set
	            		// before sending.
	            		if(respData.resData==null)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 21;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 3;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		
	            		rt = 9;
	            		
		            	len = respData.resData.length;
						
						// Status and command bytes are read only from a reply of at least 12
						// bytes. Index 10 is compared with the command byte that was sent and
						// index 11 is the status. Any nonzero status is folded to 9, so a shorter
						// reply leaves rt at 9.
						if (len > 11)
						{
							rt = respData.resData[11];
							// cmd is an int taken from a signed byte, so 0x84 arrives as -124. The
							// loop test compares it with (byte)0x84, which is also -124, so the
							// two match.
							cmd = respData.resData[10];
							
							if (rt != 0)
							{
								rt = 9;
							}
						}
	        		}
	            	
				}while(loopNum<1 && (rt!=0 || cmd!=(byte)0x84));
				
				return_code = returnACK(r, respData);
				convertIDG(respData, 0);
				
				IDT_Device.isCommandRunning = false;
				respData.statusCode = return_code;	
				
				return return_code;	
			}
			else
			{	
				do
				{
					byte[] grsiP2Packet = Common.grsiP2Command((byte)0x60, (byte)0x0C, new byte[0] );
					
					String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	            	r = sendCommand_helper(grsiCommand, 0, respData);
	            	
	            	loopNum++;
	            	
	            	if (r == TaskManager.TaskStartRet.SUCCESS)
	        		{
	            		if(respData.resData==null)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 21;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 3;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		
	            		rt = 9;
	            		
		            	len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							cmd = respData.resData[10];
							
							if (rt != 0)
							{
								rt = 9;
							}
						}
	        		}
	            	
				}while(loopNum<1 && (rt!=0 || cmd!=(byte)0x60));
				
				return_code = returnACK(r, respData);
				// This path calls convertIDG with 2, while the VP8800 and legacy paths use 0.
				convertIDG(respData, 2);
				
				IDT_Device.isCommandRunning = false;
				respData.statusCode = return_code;	
				
				return return_code;	
			}
		}
		else
		{
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				r = sendCommand_helper("72468501", 0, respData);
			else
				r = sendCommand_helper("72468504", 0, respData);
			
			return_code = returnACK(r, respData);
			convertIDG(respData, 0);
			
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;		
			
			return return_code;	
		}
		
	}
	
	/**
	 * Removes the CRL entries in crlData. Null or empty data, or data that is not a whole number
	 * of entries, returns 27392 before anything is sent.
	 */
	public int emv_removeCRL(byte[] crlData, ResDataStruct respData)
	{
		int return_code = 27392;
	
		if(respData == null)
		{
			return_code = 27392;
			return return_code;
		}
		else if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				respData.statusCode = 29696;
			else if(!readyForCardSwipe)
        		respData.statusCode = 29696;
			
			return 29696;
		}
		
		if(!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			return_code = 20;
			respData.statusCode = 20;
			
			return return_code;
		}
		
		if(!device_isConnected())
		{
			return_code = 1;
			respData.statusCode = return_code;
			return return_code;
		}
		
		// For MiniSmart II/Augusta, 2 byte in front of CRL data is CRL length
		if(crlData != null && (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
		{
			// The length prefix is two bytes, low byte first. For 16 bytes of CRL data the prefix
			// is 0x10 0x00 and the array becomes 18 bytes. For 300 bytes it is 0x2C 0x01. Bits
			// above 16 are dropped.
			byte[] tmpData = new byte[crlData.length+2];
			tmpData[0] = (byte)(crlData.length & 0xFF);
			tmpData[1] = (byte)((crlData.length >> 8) & 0xFF);
			System.arraycopy(crlData, 0, tmpData, 2, crlData.length);
			
			crlData = tmpData;
		}
		
		// For VP8800
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			// Validation runs after the prefix is added, so for MiniSmart II and Augusta the
			// prefixed length must be a multiple of 9. For example, 16 data bytes give 18 and
			// pass, while 9 data bytes give 11 and are rejected. VP8800 entries must be a multiple
			// of 6, and all other readers a multiple of 9.
			if(crlData == null || crlData.length < 1 || crlData.length % 6 != 0 )
			{
				return_code = 27392;
				respData.statusCode = return_code;
				return return_code;
			}
		}
		else
		{
			if(crlData == null || crlData.length < 1 || crlData.length % 9 != 0 )
			{
				return_code = 27392;
				respData.statusCode = return_code;
				return return_code;
			}
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||	
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				waitForVivo();
			
			int loopNum = 0;
			
			// VP8800 uses a different command
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				do
				{
					byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x05, crlData );
	            	
	            	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	            	r = sendCommand_helper(grsiCommand, 0, respData);
	            	
	            	loopNum++;
	            	
	            	if (r == TaskManager.TaskStartRet.SUCCESS)
	        		{
	            		if(respData.resData==null)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 21;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 3;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		
	            		rt = 9;
	            		
		            	len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							cmd = respData.resData[10];
							
							if (rt != 0)
							{
								rt = 9;
							}
						}
	        		}
	            	
				}while(loopNum<1 && (rt!=0 || cmd!=(byte)0x84));
			}
			else
			{	
				do
				{
					byte[] grsiP2Packet = Common.grsiP2Command((byte)0x60, (byte)0x0D, crlData );
	            	
	            	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	            	r = sendCommand_helper(grsiCommand, 0, respData);
	            	
	            	loopNum++;
	            	
	            	if (r == TaskManager.TaskStartRet.SUCCESS)
	        		{
	            		if(respData.resData==null)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 21;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 3;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		
	            		rt = 9;
	            		
		            	len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							cmd = respData.resData[10];
							
							if (rt != 0)
							{
								rt = 9;
							}
						}
	        		}
	            	
				}while(loopNum<1 && (rt!=0 || cmd!=(byte)0x60));
			}
			
			// Unlike the retrieve methods, the removal reply is not passed through convertIDG.
			return_code = returnACK(r, respData);
			
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;	
			
			return return_code;	
		}
		else
		{
			// Legacy readers take the CRL as hex text appended to the 72468502 prefix.
			String sendData = Common.bytesToHex(crlData);
			r = sendCommand_helper("72468502"+sendData, 0, respData);
			return_code = returnACK(r, respData);
			
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;	
			
			return return_code;	
		}
	}
	
	/**
	 * Clears every CRL entry, and only MiniSmart II, Augusta and VP8800 are accepted. The reply
	 * goes to a local ResDataStruct, so callers see only the return code. A busy reader returns
	 * 29696 without touching any caller data.
	 */
	public int emv_removeAllCRL()
	{
		int return_code = 1;
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				return 29696;
			else if(!readyForCardSwipe)
				return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			return return_code;
		}
	
		if(!device_isConnected())
		{
			return_code = 1;
			return return_code;
		}
		
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			IDT_Device.isCommandRunning = true;
			
			TaskManager.TaskStartRet r = null;
			
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();
			
			// VP8800 clears with a fixed string command, not a GRSI packet.
			String tagEMV_clearCRL = "72468504";
			
			r = sendCommand_helper(tagEMV_clearCRL, 0, respData);
			
			return_code = returnACK(r, respData);
			
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;	
			
			return return_code;	
		}
		else
		{		
			int rt, cmd, len = 0;
			rt = 9;
			cmd = 0;
			
			// This branch does not call waitForNotification before sending.
			ResDataStruct respData = new ResDataStruct();
	
			IDT_Device.isCommandRunning = true;
			
			TaskManager.TaskStartRet r = null;
			
			int loopNum = 0;
			
			do
			{
				byte[] grsiPacket = Common.grsiP2Command((byte) 0x84, (byte) 0x06, new byte[0]);
	        	
	        	String command = Common.getHexStringFromBytes(grsiPacket);
				
				// EMV_grsi_clearCRL
	        	r = sendCommand_helper(command, 0, respData);
	        	
	        	loopNum++;
				
				if (r == TaskManager.TaskStartRet.SUCCESS)
				{
					if(respData.resData==null)
	        		{
	        			IDT_Device.isCommandRunning = false;
	        			return_code = 21;
	                    respData.statusCode = return_code;
	        			return return_code;
	        		}
					else if(respData.resData.length == 1 && respData.resData[0] == 0)
	        		{
	        			IDT_Device.isCommandRunning = false;
	        			return_code = 3;
	                    respData.statusCode = return_code;
	        			return return_code;
	        		}
					
					rt = 9;
					
					len = respData.resData.length;
					
					if (len > 11)
					{
						rt = respData.resData[11];
						cmd = respData.resData[10];
						
						if (rt != 0)
						{
							rt = 9;
						}
					}
				}
				
			} while (loopNum<1 && (rt!=0 || cmd!=(byte)0x84));
			
			return_code = returnACK(r, respData);
				
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;	
			
			return return_code;	
		}
	}
	
	// For VP8800
	public int emv_retrieveCRLStatus(ResDataStruct respData)
	{
		// Only VP8800 is accepted, and any other reader returns 20.
		int return_code = 1;
		
		if(respData == null)
		{
			return_code = 27392;
			return return_code;
		}
		else if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				respData.statusCode = 29696;
			else if(!readyForCardSwipe)
        		respData.statusCode = 29696;
			
			return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			respData.statusCode = return_code;
			return return_code;
		}
		
		if(!device_isConnected())
		{
			return_code = 1;
			respData.statusCode = return_code;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x03, new byte[0] );
	    	
	    	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	    	r = sendCommand_helper(grsiCommand, 0, respData);
	    	
	    	loopNum++;
	    	
	    	if (r == TaskManager.TaskStartRet.SUCCESS)
			{
				if(respData.resData==null)
	    		{
	    			IDT_Device.isCommandRunning = false;
	    			return_code = 21;
	                respData.statusCode = return_code;
	    			return return_code;
	    		}
	    		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	    		{
	    			IDT_Device.isCommandRunning = false;
	    			return_code = 3;
	                respData.statusCode = return_code;
	    			return return_code;
	    		}
				
				rt = 9;
				
	    		len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
			}
	    	
		}while(loopNum<1 && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;
	}
	
	/**
	 * Reads the exception list from a VP8800. It sends the same four tag bytes as the VP8800 CRL
	 * read, with sub-command 0x0C.
	 */
	public int emv_retrieveExceptionList(ResDataStruct respData)
	{
		int return_code = 1;
		
		if(respData == null)
		{
			return_code = 27392;
			return return_code;
		}
		else if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				respData.statusCode = 29696;
			else if(!readyForCardSwipe)
        		respData.statusCode = 29696;
			
			return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			respData.statusCode = return_code;
			return return_code;
		}
		
		if(!device_isConnected())
		{
			return_code = 1;
			respData.statusCode = return_code;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{
			byte[] tagData = {(byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00};
			
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x0C, tagData );
        	
        	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
        	r = sendCommand_helper(grsiCommand, 0, respData);
        	
        	loopNum++;
        	
        	if (r == TaskManager.TaskStartRet.SUCCESS)
    		{
        		if(respData.resData==null)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 21;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		else if(respData.resData.length == 1 && respData.resData[0] == 0)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 3;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		
        		rt = 9;
        		
	        	len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
    		}
        	
		}while(loopNum<1 && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;	
	}
	
	/**
	 * Adds the entries in exception to a VP8800 exception list. The array is passed to
	 * grsiP2Command unchanged, and its length and null state are not checked here. The reply stays
	 * in a local ResDataStruct.
	 */
	public int emv_setException(byte[] exception)
	{
		int return_code = 1;
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				return 29696;
			else if(!readyForCardSwipe)
				return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			return return_code;
		}
	
		if(!device_isConnected())
		{
			return_code = 1;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{	
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x09, exception );
        	
        	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
        	r = sendCommand_helper(grsiCommand, 0, respData);
        	
        	loopNum++;
        	
        	if (r == TaskManager.TaskStartRet.SUCCESS)
    		{
        		if(respData.resData==null)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 21;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		else if(respData.resData.length == 1 && respData.resData[0] == 0)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 3;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		
        		rt = 9;
        		
	        	len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
    		}
        	
		}while(loopNum<1 && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;	
	}
	
	/**
	 * Removes the entries in exception from a VP8800 exception list, with sub-command 0x0A. No
	 * length or null check is made, and only the return code reaches the caller.
	 */
	public int emv_removeException(byte[] exception)
	{
		int return_code = 1;
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				return 29696;
			else if(!readyForCardSwipe)
				return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			return return_code;
		}
	
		if(!device_isConnected())
		{
			return_code = 1;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{	
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x0A, exception );
        	
        	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
        	r = sendCommand_helper(grsiCommand, 0, respData);
        	
        	loopNum++;
        	
        	if (r == TaskManager.TaskStartRet.SUCCESS)
    		{
        		if(respData.resData==null)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 21;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		else if(respData.resData.length == 1 && respData.resData[0] == 0)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 3;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		
        		rt = 9;
        		
	        	len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
    		}
        	
		}while(loopNum<1 && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;	
	}
	
	/**
	 * Clears the whole VP8800 exception list by sending an empty GRSI payload, with sub-command
	 * 0x0B.
	 */
	public int emv_removeAllExceptions()
	{
		int return_code = 1;
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				return 29696;
			else if(!readyForCardSwipe)
				return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			return return_code;
		}
	
		if(!device_isConnected())
		{
			return_code = 1;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{	
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x0B, new byte[0] );
        	
        	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
        	r = sendCommand_helper(grsiCommand, 0, respData);
        	
        	loopNum++;
        	
        	if (r == TaskManager.TaskStartRet.SUCCESS)
    		{
        		if(respData.resData==null)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 21;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		else if(respData.resData.length == 1 && respData.resData[0] == 0)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 3;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		
        		rt = 9;
        		
	        	len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
    		}
        	
		}while(loopNum<1 && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;	
	}
}
