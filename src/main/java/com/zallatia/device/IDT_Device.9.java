package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

/**
 * Each public command follows one gate order: the null argument, then the two ready flags, then
 * the device type, then the connection. Only after all pass does it set isCommandRunning, wait,
 * send and clear the flag. A busy reader therefore returns 29696 even when the device type is
 * unsupported.
 */
public class IDT_Device {
	
	private boolean readyForNextCommand;
	
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	
	/**
	 * These flags are static, so every IDT_Device instance reads and writes the same state.
	 */
	public static boolean isPassthroughModeOn = false;// to indicate if passthru mode is enabled. assume off in default
	public static boolean isCommandRunning = false; // to indicate if a command is running
	public static boolean readyForCardSwipe = true;
	
	
	
	/**
	 
	 <p> Turns the ICC passthrough mode on by sending the GRSI passthrough command with mode 01.
	 </p>
	 <pre>
		<b>Returns:</b>
		0 on success, otherwise the error code.
	 </pre>
	 */
	public int icc_passthroughOnICC(){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ  && 
				  connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ_USB   &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				  connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_VENDI && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP2000 && 
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&  
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP8800  
						) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		
		else{
			// The running flag is raised before waiting and dropped before the result is parsed. A
			// failed send still clears it, because returnACK runs afterwards.
			isCommandRunning = true;
			waitForNotification();
			
			// GRSI command 44 with one data byte: 01 turns passthrough on, 00 turns it off. The
			// off methods reuse the same command with byte 00.
			String btSpecialCommandCallback2 = Common.getHexStringFromBytes(Common.grsiP2Command((byte)44, (byte)1, new byte[]{(byte)0x01}));
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int length;
			int cmd = 0;
			TaskManager.TaskStartRet ret;
			// Runs exactly once: with i starting at 0 and incremented in the body, i < 1 is false
			// after the first pass, so cmd != 44 never causes a second send. ret and respData
			// always hold that single attempt.
			do {
				ret = sendCommand_helper(btSpecialCommandCallback2, 0, respData);
				i++;
				length = respData.resData == null ? 0:respData.resData.length;
				if (length > 11){
					// Byte 10 is only read when the response is longer than 11 bytes; shorter or
					// null responses leave cmd at 0. The byte is sign-extended into cmd, which
					// matches 44 since 44 is below 0x80.
					cmd = respData.resData[10];
				}
			}
			while(i < 1 && cmd != 44);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
			if (returnValue == 0) {
				// The static flag changes only on a 0 result; a failed attempt leaves the previous
				// mode recorded.
				isPassthroughModeOn = true;
			}
		}
		return returnValue;
	}
	
	/**
	 * Same command and flag handling as icc_passthroughOnICC, with two differences. It never sets
	 * isCommandRunning. Its device list lacks DEVICE_VP2000, which therefore gets 20 here.
	 */
	public int icc_passthroughOnICCforAPDU(){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ  && 
				  connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ_USB   &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				  connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_VENDI && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&  
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP8800  
						) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		
		else{
			waitForNotification();
			
			String btSpecialCommandCallback2 = Common.getHexStringFromBytes(Common.grsiP2Command((byte)44, (byte)1, new byte[]{(byte)0x01}));
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int length;
			int cmd = 0;
			TaskManager.TaskStartRet ret;
			do {
				ret = sendCommand_helper(btSpecialCommandCallback2, 0, respData);
				i++;
				length = respData.resData == null ? 0:respData.resData.length;
				if (length > 11){
					cmd = respData.resData[10];
				}
			}
			while(i < 1 && cmd != 44);
			returnValue = returnACK(ret,respData);
			if (returnValue == 0) {
				isPassthroughModeOn = true;
			}
		}
		return returnValue;
	}
	

	/**
	 <p> Turns the ICC passthrough mode off by sending the GRSI passthrough command with mode 00. </p>
	 <pre>
		<b>Returns:</b>
		0 on success, otherwise the error code.
	 </pre>
	 */
	public int icc_passthroughOffICC(){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ  && 
				  connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ_USB   &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				  connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_VENDI && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP2000 && 
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&  
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP8800  
						) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		
		else{
			isCommandRunning = true;
			waitForNotification();
			
			String btSpecialCommandCallback2 = Common.getHexStringFromBytes(Common.grsiP2Command((byte)44, (byte)1, new byte[]{(byte)0x00}));
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int length;
			int cmd = 0;
			TaskManager.TaskStartRet ret;
			do {
				ret = sendCommand_helper(btSpecialCommandCallback2, 0, respData);
				i++;
				length = respData.resData == null ? 0:respData.resData.length;
				if (length > 11){
					cmd = respData.resData[10];
				}
			}
			while(i < 1 && cmd != 44);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
			if (returnValue == 0) {
				isPassthroughModeOn = false;
			}
		}
		return returnValue;
	}
	
	/**
	 * Same as icc_passthroughOffICC, but isCommandRunning is left untouched and DEVICE_VP2000 gets
	 * 20.
	 */
	public int icc_passthroughOffICCforAPDU(){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ  && 
				  connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ_USB   &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				  connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_VENDI && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&  
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP8800  
						) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		
		else{
			waitForNotification();
			
			String btSpecialCommandCallback2 = Common.getHexStringFromBytes(Common.grsiP2Command((byte)44, (byte)1, new byte[]{(byte)0x00}));
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int length;
			int cmd = 0;
			TaskManager.TaskStartRet ret;
			do {
				ret = sendCommand_helper(btSpecialCommandCallback2, 0, respData);
				i++;
				length = respData.resData == null ? 0:respData.resData.length;
				if (length > 11){
					cmd = respData.resData[10];
				}
			}
			while(i < 1 && cmd != 44);
			returnValue = returnACK(ret,respData);
			if (returnValue == 0) {
				isPassthroughModeOn = false;
			}
		}
		return returnValue;
	}
	
	/**
	<p> This function gets the date and time from the reader. </p>
	 <pre>
		<b>Parameters:</b>
		dateTime: Receives the returned date and time as a hex string
	 </pre>
	 */
	public int config_getDateTime(StringBuilder dateTime){
		int returnValue = 0;
		// The null check comes first, so a null builder returns 27392 even when the reader is busy
		// or unsupported.
		if (dateTime == null){
			returnValue = 27392; // null argument
		}
		else if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA&&
					connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			TaskManager.TaskStartRet getDateTimeCommand = sendCommand_helper("78520150", 0, respData);
			
			if (TaskManager.TaskStartRet.SUCCESS == getDateTimeCommand) {
				// A one-byte response of 0 is reported as 3 before any ACK check is attempted.
				if (respData.resData.length == 1 && respData.resData[0] == 0 )
				{
					isCommandRunning = false;
					returnValue = 3;
				}
				else{
					// checkACK result 1 means ACK and the payload is copied. Result 0 maps the
					// device's error through ErrorCode. Any other result is reported as 9.
					int isAck = Common.Response.checkACK(respData.resData);
					
					if (1 == isAck){
						String strVersion = new String();
						byte[] resp = respData.resData;
						int len = respData.resData.length;
						// Copies bytes 8 through len-4 as hex, dropping the first 8 and last 3
						// bytes. For example, a 14-byte response gives bytes 8..10, which is 6 hex
						// characters. When len is 11 or less the loop is empty, yet the call still
						// reports 0.
						for (int i = 8; i < len - 3; i++) {
							// %02x on a byte always yields two lowercase digits, even for negative
							// bytes: (byte)0xFF becomes "ff", not a sign-extended value. Locale.US
							// keeps the digits ASCII.
							String str = String.format(Locale.US, "%02x", resp[i]);
							strVersion += str;
						}
						// Appends to whatever the caller's builder already holds; nothing is
						// cleared first.
						dateTime.append(strVersion);
						isCommandRunning = false;
						returnValue = 0;
					}
					else if (0 == isAck)
					{
						isCommandRunning = false;
						returnValue = Common.Response.ErrorCode(respData.resData);
					}
					else{
						isCommandRunning = false;
						// The running flag is cleared on every branch, so no path leaves it set.
						returnValue = 9;
					}	
				}
			}
			else{
				isCommandRunning = false;
				// A failed task start is mapped by returnResult, since there is no response to
				// inspect.
				returnValue = returnResult(getDateTimeCommand);
			}
		}
		
		return returnValue;
	}
	
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	</p>
	 <pre>
		<b>Parameters:</b>
		MSRLedOption: MSR LED option byte
		
		ICCLedOption: ICC LED option byte
	 </pre>
	 */
	public int config_setLEDControl(byte MSRLedOption, byte ICCLedOption) {
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			byte[] LED = new byte[]{MSRLedOption,ICCLedOption};
			String ledControl = Common.getHexStringFromBytes(LED);
			
			// Data length 08 covers the two LED bytes (MSR first, then ICC) plus six zero bytes.
			// Changing the payload size requires changing the length byte too.
			String commandCallback2 = "7853" + "0111" + "08" + ledControl + "000000000000"; 
			
			TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	</p>
	 <pre>
		<b>Parameters:</b>
		firmwareControlMSRLED - TRUE sends 0x00 for the MSR LED, FALSE sends 0x01.
		
		firmwareControlICCLED - TRUE sends 0x00 for the ICC LED, FALSE sends 0x01.
	 </pre>
	 */
	public int config_setLEDController(boolean firmwareControlMSRLED, boolean firmwareControlICCLED){
		
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			// true means firmware control and is sent as 00; false is sent as 01.
			byte[] LED = new byte[] {(byte)(firmwareControlMSRLED?0x00:0x01), (byte)(firmwareControlICCLED?0x00:0x01)};
					
			String ledController = Common.getHexStringFromBytes(LED);
			
			String commandCallback2 = "7853" + "0111" + "08" + ledController + "000000000000"; 
			
			TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}
	
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	 
	 <pre>
		
		<b>Parameters:</b>
		respData - Receives the LED controller response; its statusCode is set to the result.
	 </pre>
	 */
	public int config_getLEDController(ResDataStruct respData){
		int returnValue = 0;
		// With no struct to write into, a null respData is reported only through the return value.
		if (respData == null) {
			returnValue = 27392; // null argument
		}
		else if (readyForNextCommand == false || readyForCardSwipe == false) {
			// On every early exit the status is mirrored into respData so callers can read either
			// one.
			respData.statusCode = 29696;
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			respData.statusCode = 20;
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			respData.statusCode  = 1;
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			String commandCallback2 = "78520111";
			
			TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
			// returnACK judges the response as received, before convertIDG runs. convertIDG is
			// called even when the result is nonzero.
			returnValue = returnACK(ret,respData);
			convertIDG(respData,0);
			// Here the running flag stays set until after the conversion, unlike the set methods,
			// which clear it before parsing.
			isCommandRunning = false;
			respData.statusCode = returnValue;
			
		}
		
		
		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	</p>
	 <pre>
		<b>Parameters:</b>
		BeeperOption - 0x00 sends beeper option 00; any other value sends 01.
	 </pre>
	 */
	public int config_setBeeperControl(byte BeeperOption){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			// Length 04 covers one option byte plus three zero bytes. Any nonzero option, such as
			// 0x05, is collapsed to 01.
			String commandCallback2 = "7853" + "0112" + "04" + (BeeperOption == 0x00?"00":"01") + "000000"; 

			TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	</p>
	 <pre>
		<b>Parameters:</b>
		firmwareControlBeeper - TRUE sends 0x00, FALSE sends 0x01.
	 </pre>
	 */
	public int config_setBeeperController(boolean firmwareControlBeeper) {
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			String commandCallback2 = "7853" + "0112" + "04" + (firmwareControlBeeper ? "00":"01") + "000000"; 

			TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;	
	}
	
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	 
	 <pre>
		
		<b>Parameters:</b>
		respData - Receives the beeper controller response; its statusCode is set to the result.
	 </pre>
	 */
	public int config_getBeeperControl(ResDataStruct respData){
		int returnValue = 0;
		if (respData == null) {
			returnValue = 27392; // null argument
		}
		else if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
			respData.statusCode  = 29696;
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
			respData.statusCode = 20;
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
			respData.statusCode  = 1;
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			String commandCallback2 = "78520112";
			
			TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
			returnValue = returnACK(ret,respData);
			convertIDG(respData,0);
			isCommandRunning = false;
			
			respData.statusCode = returnValue;
		}
		return returnValue;
	}

	/**
	<p> NOTE - Command Only Compatible with AugustaTM
	 <pre>
	<b>Parameters:</b>
		beeperIndex - Index of the beeper
		frequency - Beep frequency, sent as two bytes
		duration - Beep duration, sent as two bytes
	 </pre>
	 */
	
	public int config_beepersControl(int beeperIndex, int frequency, int duration) {
        int returnValue = 0;
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            returnValue = 29696; // not ready for the next command
        }
        else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
            returnValue = 20; // not supported by the connected device
        }
        else if(false==device_isConnected()){
            returnValue = 1; // device not connected
        }
        else{
            isCommandRunning = true;
            waitForNotification();

            ResDataStruct respData = new ResDataStruct();
            
            // Frequency and duration are sent big-endian in two bytes each, and beeperIndex keeps
            // only its low 8 bits. For example, frequency 2000 (0x07D0) and duration 500 (0x01F4)
            // give 07 D0 01 F4. Values above 0xFFFF lose their high bits.
            byte[] bepperControl = new byte[] { (byte)beeperIndex, (byte)(frequency >> 8), (byte)(frequency & 0xFF), 
            		(byte)(duration >> 8), (byte)(duration & 0xFF)};
            
            String bc = Common.getHexStringFromBytes(bepperControl);

            // bc is always five bytes, or ten hex characters.
            String commandCallback2 = "7846" + "04" + bc ;

            TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
            isCommandRunning = false;
            returnValue = returnACK(ret,respData);
        }
        return returnValue;
    }
	
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM and MiniSmart II
		Gets the device encryption control.
	</p>
	 <pre>
		<b>Parameters:</b>
		respData - Receives the response; on success encryptionOption is set from the
		           returned data. Its statusCode is set to the result.
	 </pre>
	 */
	
	public int config_getEncryptionControl(ResDataStruct respData){
		int returnValue = 0;
		if (respData == null) {
			returnValue = 27392; // null argument
		}
		else if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
			respData.statusCode  = 29696;
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA&&
				connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II){
			returnValue = 20; // not supported by the connected device
			respData.statusCode = 20;
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
			respData.statusCode  = 1;
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			String commandCallback2 = "78520107";
			
			TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
			returnValue = returnACK(ret,respData);
			convertIDG(respData,0);
			if (returnValue == 0){
				// Byte 4 is read only after a 0 result and after convertIDG, so it indexes the
				// converted data.
				respData.encryptionOption = respData.resData[4];

			}
			isCommandRunning = false;
			respData.statusCode = returnValue;
		}
		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM and MiniSmart II
		Set Device Encryption
		
		</p>
		 <pre>
			<b>Parameters:</b>
			Encryption - Device encryption control byte, sent as is.
		 </pre>
		 */
	public int config_setEncryptionControl(byte Encryption){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA&&
				connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			// Length 02 covers the control byte plus one zero byte. %02X writes the byte as two
			// uppercase digits, so (byte)0x83 becomes "83".
			String commandCallback2 = "78530107" +"02" + String.format(Locale.US, "%02X",Encryption) + "00" ;

			TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
			isCommandRunning = false;
			
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM and MiniSmart II
	</p>
	 <pre>
		<b>Parameters:</b>
		msr - TRUE sets bit 0 (MSR encryption).
					
		icc - TRUE sets bit 1 (ICC encryption).
	 </pre>
	 */
	public int config_setEncryptionControl(boolean msr, boolean icc){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA&&
				connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			
			// Bits combine independently; passing both false sends 00.
			byte Encryption = 0;
			if (msr)
				Encryption |= 0x01;
			if (icc)
				Encryption |= 0x02;
			// 03 both, 01 msr, 02 icc, 00 none
			
			ResDataStruct respData = new ResDataStruct();	
			
			String commandCallback2 = "78530107" +"02" + String.format(Locale.US, "%02X",Encryption) + "00" ;

			TaskManager.TaskStartRet ret = sendCommand_helper(commandCallback2,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}
	
	
}
