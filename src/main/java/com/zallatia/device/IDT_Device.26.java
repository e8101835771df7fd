package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	public static boolean emvCancelTransaction = false;
	public static boolean readyForCardSwipe = true;
	public static boolean isCommandRunning = false;
	public static boolean _isTTK = false;
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	static boolean _forceOnline = false;
	/**
	 * This is static and shared by every instance. The authenticate path may overwrite it with 30.
	 */
	static int _timeout = 0;
	private boolean runEMVTransaction;
	private boolean runLEDControl;
	private int   timeout;

	private boolean readyForNextCommand;
	private byte lcd_data[];
	
	
	public void emv_lcdControlResponse(byte LCDStatus, byte cashboxStatus)
	{
		// The array is rebuilt on every call as [LCDStatus, 0x01, 0x00, cashboxStatus].
		lcd_data = new byte[4];
		lcd_data[0] = LCDStatus;
		lcd_data[1] = 0x01;
		lcd_data[2] = 0x00;
		lcd_data[3] = cashboxStatus;
		
		// The static timeout is copied into a local so the anonymous Runnable can capture it. This
		// also fixes the value at call time.
		int timeout = _timeout;
		
		new Thread(new Runnable() {
		     public void run() {
		    	 emv_secondResponse(timeout,1,null);
		     }
		}).start();
	}
	
	public int emv_getEMVKernelVersion(StringBuilder dataOut)
	{
		int returnCode = -1;
		
		// UniPay devices, or any device without ICC selected, get 20. Kiosk III and Vendi skip
		// this check, but they still get 20 from the ICC check below if ICC is not selected.
		if ((!isICCDeviceSelected()) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI){
				returnCode = 20;
				return 20;
			}
		}
		// The readiness check comes after the device-type check here. The check-value methods run
		// it first.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		
		if (!isICCDeviceSelected()) {
			return 20;
		}
		
		if (!device_isConnected()) {
			returnCode = 1;
		}		
		else if (dataOut == null){
			return 27392;
		}
		else{			
			ResDataStruct respData = new ResDataStruct();
			int rt = 9;
			int cmd = 0;
			int loopNum = 0;
			
			// The flag is raised before waiting. Each exit below clears it again.
			IDT_Device.isCommandRunning = true; 
			
			waitForNotification();
			
			TaskManager.TaskStartRet r;
    		
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT      || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB       || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
    			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
    				waitForVivo();
    			}
    		
	    		do {
	    			byte[] fullcmd = Common.grsiP2Command((byte)0x29, (byte)0x06, new byte[0]);
				
	    			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
				
	    			r = sendCommand_helper(sfullcmd, 0, respData);
		    			
	    			loopNum += 1; 
	    			if (r == TaskManager.TaskStartRet.SUCCESS) {
	    				// A null response gives 21, and a lone zero byte gives 3. Both exits clear
	    				// isCommandRunning first.
	    				if (respData.resData == null) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 21;
	    					return 21;
	    				}
							
	    				if (respData.resData.length == 1 && respData.resData[0] == 0) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 3;						
	    					return 3;
	    				}
						
	    				rt = 9;
	    				int len = respData.resData.length;
		
	    				// Indexes 10 and 11 are only read when the response has more than 11
	    				// bytes. A shorter reply leaves rt at 9, and the loop condition then
	    				// treats it as a failure.
	    				if (len > 11) {
	    					rt = respData.resData[11];
	    					cmd = respData.resData[10];
		
	    					// Any nonzero status is collapsed to 9, so only zero versus nonzero
	    					// survives.
	    					if (rt != 0) {
	    						rt = 9;
	    					}
	    				}
	    			}
	    		} while (loopNum < 1 && (rt != 0 || cmd != 0x29));
    		}
    		else {
    			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
    			{
    				r = sendCommand_helper("72460802",0,respData);
    			}
    			else 
    			{
    				r = sendCommand_helper("72460802",0,respData);
    			}
    		}
    			
    		returnCode = returnACK(r,respData);
			
    		convertIDG(respData,0);
		
    		String version = Common.getAsciiFromByte(respData.resData);
    		
    		// The text is appended, so anything already in dataOut stays in front of the version.
    		dataOut.append(version);
    		
    		IDT_Device.isCommandRunning = false;		
    		respData.statusCode = returnCode;
		
    		return returnCode;
		}
		
		return returnCode;
}
	
	/**
	 * A null respData is rejected with 27392 before any other check. After that, statusCode always
	 * mirrors the returned code.
	 */
	public int emv_getEMVKernelCheckValue(ResDataStruct respData) {
		int returnCode = -1;
		
		if (respData == null) 
		{
			returnCode = 27392;
			return returnCode;
		}
		
		if (!readyForNextCommand || !readyForCardSwipe) 
		{
			respData.statusCode = 29696;
			returnCode = 29696;
			return returnCode;
		}
		
		if ((!isICCDeviceSelected()) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI){
				respData.statusCode = 20;
				return 20;
			}
		}
		
		if (!device_isConnected()) {
			respData.statusCode = 1;
			returnCode = 1;
		}		
		else {	
			int rt = 9;
			int cmd = 0;
			int loopNum = 0;
			
			IDT_Device.isCommandRunning = true; 
			
			waitForNotification();
			
			TaskManager.TaskStartRet r;
    		
    		// VP8800 is not in this list, so it takes the "7246" path below.
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT      || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB       || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
    			// Within this list, only VP3300_AJ and UniPay I_V wait for the Vivo side before
    			// sending.
    			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
    				waitForVivo();
    			}
    		
	    		do {
	    			byte[] fullcmd = Common.grsiP2Command((byte)0x29, (byte)0x08, new byte[0]);
				
	    			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
				
	    			r = sendCommand_helper(sfullcmd, 0, respData);
		    			
	    			loopNum += 1; 
	    			if (r == TaskManager.TaskStartRet.SUCCESS) {
	    				if (respData.resData == null) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 21;
	    					return 21;
	    				}
							
	    				if (respData.resData.length == 1 && respData.resData[0] == 0) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 3;						
	    					return 3;
	    				}
						
	    				rt = 9;
	    				int len = respData.resData.length;
		
	    				if (len > 11) {
	    					rt = respData.resData[11];
	    					cmd = respData.resData[10];
		
	    					if (rt != 0) {
	    						rt = 9;
	    					}
	    				}
	    			}
	    		} while (loopNum < 1 && (rt != 0 || cmd != 0x29));
	    		
	    		returnCode = returnACK(r,respData);
	    		
	    		convertIDG(respData, 2);
    		}
    		else {
    			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
    			{
    				r = sendCommand_helper("72460901",0,respData);
    			}
    			else 
    			{
    				r = sendCommand_helper("72460901",0,respData);
    			}
    			
    			returnCode = returnACK(r,respData);
    			
    			convertIDG(respData, 0);
    		}
    		
    		IDT_Device.isCommandRunning = false;		
    		respData.statusCode = returnCode;
		
    		return returnCode;
		}
		
		return returnCode;
	}
	
	public int emv_getEMVConfigurationCheckValue(ResDataStruct respData) {
		int returnCode = -1;
		
		if (respData == null) 
		{
			returnCode = 27392;
			return returnCode;
		}
		
		if (!readyForNextCommand || !readyForCardSwipe) 
		{
			respData.statusCode = 29696;
			returnCode = 29696;
			return returnCode;
		}
		
		if ((!isICCDeviceSelected()) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI){
				respData.statusCode = 20;
				return 20;
			}
		}
		
		if (!device_isConnected()) {
			respData.statusCode = 1;
			returnCode = 1;
		}		
		else {	
			int rt = 9;
			int cmd = 0;
			int loopNum = 0;
			
			IDT_Device.isCommandRunning = true; 
			
			waitForNotification();
			
			TaskManager.TaskStartRet r;
    		
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT      || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB       || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ) {
    			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
    				waitForVivo();
    			}
    		
	    		do {
	    			byte[] fullcmd = Common.grsiP2Command((byte)0x29, (byte)0x09, new byte[0]);
				
	    			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
				
	    			r = sendCommand_helper(sfullcmd, 0, respData);
		    			
	    			loopNum += 1; 
	    			if (r == TaskManager.TaskStartRet.SUCCESS) {
	    				if (respData.resData == null) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 21;
	    					return 21;
	    				}
							
	    				if (respData.resData.length == 1 && respData.resData[0] == 0) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 3;						
	    					return 3;
	    				}
						
	    				rt = 9;
	    				int len = respData.resData.length;
		
	    				if (len > 11) {
	    					rt = respData.resData[11];
	    					cmd = respData.resData[10];
		
	    					if (rt != 0) {
	    						rt = 9;
	    					}
	    				}
	    			}
	    		} while (loopNum < 1 && (rt != 0 || cmd != 0x29));
	    		
	    		returnCode = returnACK(r,respData);
	    		
	    		convertIDG(respData, 2);
    		}
    		else {
    			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
    			{
    				r = sendCommand_helper("72460902",0,respData);
    			}
    			else 
    			{
    				r = sendCommand_helper("72460902",0,respData);
    			}
    			
    			returnCode = returnACK(r,respData);
    			
    			convertIDG(respData, 0);
    		}
    						
    		IDT_Device.isCommandRunning = false;		
    		respData.statusCode = returnCode;
		
    		return returnCode;
		}
		
		return returnCode;
	}
	
	public int emv_authenticateTransaction(byte[] data) 
	{
		int returnCode = -1;

		if ((!isICCDeviceSelected())
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) 
		{
			returnCode = 20;
			return 20;
		}

		if (!device_isConnected()) 
		{
			returnCode = 1;
		} 
		else
		{
			IDT_Device.isCommandRunning = true;

			waitForNotification();

			int dataLength = 0;

			if (data == null) 
			{
				data = new byte[0];
			} 
			else if (data != null && data.length > 2032) 
			{
				IDT_Device.isCommandRunning = false;
				return 27392;
			}

			// TTK mode: append the fixed tag list to the requested tags
			if (_isTTK)
			{
				String _dateSet = "";

				if (_isTTK) 
				{
					_dateSet = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
				}

				// The fixed tag list is appended after the caller's bytes, through a hex round
				// trip.
				String _hex = Common.getHexStringFromBytes(data);
				data = Common.getByteArray(_hex  + _dateSet);				
			}

			int rt = 9;
			int cmd = 0;
			int loopNum = 0;

			if (data == null) 
			{
				dataLength = 0;
			} 
			else 
			{
				dataLength = data.length;
			}

			// This flag is set only for Augusta.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
			{
				runEMVTransaction = true;
			}

			ResDataStruct respData = new ResDataStruct();
			
			TaskManager.TaskStartRet r;
			
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT      || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB       || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) 
			{
				// A pending cancel ends the call with 6144 before anything is sent.
				if (emvCancelTransaction) 
				{
					returnCode = 6144;
					return 6144;
				}
				
				// A zero timeout is replaced with 30. The write goes to the static field, so later
				// calls and the second-response thread below also see 30.
				if (_timeout == 0) { 
					_timeout = 30; 
				}

				// Big-endian here, high byte first: a timeout of 30 gives 0x00 0x1E. The non-grsi
				// path below uses the opposite byte order.
				byte[] baTimeout = new byte[] { (byte) (IDT_Device._timeout >> 8 & 0xFF), (byte) (IDT_Device._timeout & 0xFF) };

				// Payload layout is [forceOnline flag][timeout high][timeout low][data...]. For
				// example, 5 bytes of data give an 8-byte payload.
				byte[] newData = new byte[dataLength + 3];
				
				newData[0] = (IDT_Device._forceOnline == true ? (byte) 0x01 : (byte) 0x00);
				
				System.arraycopy(baTimeout, 0, newData, 1, 2);
				
				if (dataLength > 0) 
				{					
					System.arraycopy(data, 0, newData, 3, data.length);
				}

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)            waitForVivo();
				else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)       waitForVivo();

				do 
				{
					String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x11, newData));
					
					r = sendCommand_helper(command, 0, respData);
					
					loopNum += 1;
					
					if (r == TaskManager.TaskStartRet.SUCCESS) 
					{
						if (respData.resData == null) 
						{
							IDT_Device.isCommandRunning = false;
							return 21;
						}

						if (respData.resData.length == 1 && respData.resData[0] == 0) 
						{
							IDT_Device.isCommandRunning = false;
							return 3;
						}

						rt = 9;
						
						int len = respData.resData.length;

						if (len > 11) 
						{
							rt = respData.resData[11];
							cmd = respData.resData[10];
						}
					}
				} while (loopNum < 1 && (rt != 0x63 || cmd != 0x60));
				
				// A successful start needs status 0x63 at index 11. Unlike the other commands, rt
				// is not collapsed to 9. Any other status returns here, before the second-response
				// thread is started.
				if (rt != 0x63) 
				{
					IDT_Device.isCommandRunning = false;
					return returnACK(r, respData);
				} 
			}
			else 
			{
				String forceOnline = "00";
				
				if (IDT_Device._forceOnline) 
				{
					forceOnline = "01";
				}

				// Low byte first, unlike the grsi path: a timeout of 30 gives 0x1E 0x00, sent as
				// hex "1E00".
				byte[] baTimeout = new byte[] { (byte) (IDT_Device._timeout & 0xFF), (byte) (IDT_Device._timeout >> 8 & 0xFF) };

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
				{
					// Augusta polls every 200 ms until runLEDControl clears. Interrupts are
					// swallowed, so the wait continues after an interrupt.
					while (runLEDControl) 
					{
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) { }
					}
				}

				// Only this path passes _timeout as the send timeout; the other sends in this
				// class pass 0. A zero timeout is not replaced with 30 on this path.
				r = sendCommand_helper("72460502" + forceOnline + Common.bytesToHex(baTimeout) + (data == null ? "" : Common.bytesToHex(data)), IDT_Device._timeout, respData);
			}

			// This is read after the possible default of 30 above, so the thread gets the timeout
			// that was actually sent.
			int timeout = IDT_Device._timeout;

			// The second-response thread starts only once the command has been sent. The method
			// then returns without waiting for that thread.
			new Thread(new Runnable()
			       {
			           public void run()
			           {
			               emv_secondResponse(timeout, 2, null);
			           }
			       }).start();
			
			return returnACK(r, respData);
		}

		return returnCode;
	}
	
	/**
	 * setBlock must be 1 to 2032 bytes long. Null counts as length 0 and is rejected with 27392.
	 * There are no readiness or ICC checks in this method.
	 */
	public int device_setPMCStatus(byte[] setBlock, ResDataStruct respData) {	

		int returnCode = -1;
	
		if(respData == null)
		{
			returnCode = 27392;
			return returnCode;
		}
		
		// The connection is checked before the block length, so a disconnected device returns 1
		// even for an invalid block.
		if(!device_isConnected())
		{
			returnCode = 1;
			respData.statusCode = 1;
			return returnCode;
		}
		
		int setBlockLen = 0;
		
		if(setBlock == null)
		
			setBlockLen = 0;
		
		else
		
			setBlockLen = setBlock.length;
		
		if(setBlockLen<1 || setBlockLen>2032)
		{
			returnCode = 27392;
			respData.statusCode = 27392;
			return returnCode;
		}
		
		int rt = 9, cmd = 0;
			
		int loopNum = 0;
		
		IDT_Device.isCommandRunning = true;
		
		waitForNotification();
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		
		TaskManager.TaskStartRet r;
		
		do{
			byte[] fullcmd = Common.grsiP2Command((byte)0xF0, (byte)0x00, setBlock);

			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
			
			r = sendCommand_helper(sfullcmd, 0, respData);
			
			loopNum++;
		
			if(r == TaskManager.TaskStartRet.SUCCESS){
				if(respData.resData == null){
					IDT_Device.isCommandRunning = false;
					returnCode = 21;
					respData.statusCode = 21;
					return returnCode;
				}
				
				if(respData.resData.length == 1 && respData.resData[0] ==0){
					IDT_Device.isCommandRunning = false;
					returnCode = 3;
					respData.statusCode = 3;
					return returnCode;
				}
				
				rt = 9;
				int len = respData.resData.length;
		
				if ((len > 11) ) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
		
					if (rt != 0) {
						rt = 9;
					}
				}
			}
		}while(loopNum < 1 && (rt != 0 || cmd != 0x60));

		// The busy flag is cleared before the ACK is evaluated, so it is down whatever returnACK
		// gives.
		IDT_Device.isCommandRunning = false;
		returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		return returnCode;
	}
	
	/**
	 * No request data is sent. The result is reported through respData, and statusCode mirrors the
	 * return value.
	 */
	public int device_getPMCStatus(ResDataStruct respData) {	

		int returnCode = -1;
	
		if(respData == null)
		{
			returnCode = 27392;
			return returnCode;
		}
		
		if(!device_isConnected())
		{
			returnCode = 1;
			respData.statusCode = 1;
			return returnCode;
		}
		
		
		int rt = 9, cmd = 0;
		
		int loopNum = 0;
		
		IDT_Device.isCommandRunning = true;
		
		waitForNotification();
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		
		TaskManager.TaskStartRet r;
		
		do{
			byte[] fullcmd = Common.grsiP2Command((byte)0xF0, (byte)0x01, new byte[0]);

			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
			
			r = sendCommand_helper(sfullcmd, 0, respData);
			
			loopNum++;
		
			if(r == TaskManager.TaskStartRet.SUCCESS){
				if(respData.resData == null){
					IDT_Device.isCommandRunning = false;
					returnCode = 21;
					respData.statusCode = 21;
					return returnCode;
				}
				
				if(respData.resData.length == 1 && respData.resData[0] ==0){
					IDT_Device.isCommandRunning = false;
					returnCode = 3;
					respData.statusCode = 3;
					return returnCode;
				}
				
				rt = 9;
				int len = respData.resData.length;
		
				if ((len > 11) ) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
		
					if (rt != 0) {
						rt = 9;
					}
				}
			}
		}while(loopNum < 1 && (rt != 0 || cmd != 0x60));

		IDT_Device.isCommandRunning = false;
		returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		return returnCode;
	}
}
