package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Front end for PIN commands on NEO2 readers and LCD commands on the VP8800. Each command checks,
 * in this order, the ready flags, the connected device type and the connection, then sends one
 * payload through sendCommand_helper and returns a status code.
 */
public class IDT_Device
{
	private static boolean cancelPINEntry = false;
	/**
	 * Static, so every instance shares it. It is set while a command runs, and every path shown
	 * clears it except the one that hands PIN reading to a background thread.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	private boolean readyForNextCommand;
	private ReaderInfo.DEVICE_TYPE connectedDevice;

	/**
	 * Sends the get-function-key PIN command to a NEO2 reader over USB or Bluetooth. A null
	 * respData gives 27392, a busy state 29696 and another device type 20. If the device is not
	 * connected, no branch runs and 0x01 is returned.
	 */
	public int pin_getFunctionKey(ResDataStruct respData)
	{		
		int status = 0x01;
		if (respData == null) {
			status = 27392;
		} else if(!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
			
		} else if (!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
			status = 20;
			
		} else if (device_isConnected()) {
			int tries = 0;
			// headStart is never reassigned, so the thread below can capture it; it is always 0.
			int headStart = 0;
			byte cmd = 0;
			byte tag = 9;
			byte p1 = (byte) 0x62;
			byte p2 = (byte) 0x02;
			byte TestByte[] = {};
			isCommandRunning = true;
			cancelPINEntry = false;
			TaskStartRet r;
			// tries is 1 after the first pass, so tries < 1 is false and the body runs exactly
			// once, whatever tag and cmd hold.
			do {
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, TestByte));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					// Bytes 10 and 11 are read only when the reply has at least 12 bytes. Shorter
					// replies keep tag 9, so no reading thread is started.
					if (dataLength > 11) {
						tag = respData.resData[11];

						cmd = respData.resData[10];
					}
				}
			} while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x62));

			// When checkSecondResponse reports true, the statusCode already in respData is
			// returned and returnACK and convertIDG are skipped.
			if (checkSecondResponse(r, respData))
			{
				return respData.statusCode;
			}
			// On tag 0, PIN data is read on a new thread and isCommandRunning stays true. It is
			// cleared here only on the other path.
			if (tag == 0x00) {
				new Thread(new Runnable() {
					public void run()
					{
						readPINData(headStart);
					}
				}).start();
			} else {
				isCommandRunning = false;
			}
			// The status is taken from returnACK before convertIDG runs and is stored after it, so
			// respData.statusCode ends equal to the returned value.
			status = returnACK(r, respData);
			convertIDG(respData, headStart);
			respData.statusCode = status;
			return status;
			
		}
		
		return status;
	}
	
	/**
	 *It displays the specified message and returns key pressed values which are in the buffer.
	 *
	 *@param DisplayFlag   		: Byte indicating clear display or not
	 *@param KeyMaxLen              : Byte indicating maximum key length
	 *@param KeyMinLen              : Byte indicating Min key length
	 *@param TextDisplayMsg         : bytes of the text to display
	 *@param DisplayMsgSig			: bytes of the signature message to display
	 *@param respData               : an object of ResDataStruct  to hold response data which has statusCode
	 *
	 *@return int 			: the status code, also stored in respData.statusCode
	 */
	public int pin_displayMessageGetNumericKey(byte DisplayFlag, byte KeyMaxLen,byte KeyMinLen, byte[] TextDisplayMsg, byte[] DisplayMsgSig, ResDataStruct respData)
	{
		int status = 0x01;
		if (respData == null) {
			status = 27392;
		} else if (!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
		} else if (!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
			status = 20;
		} 
		
		else if (device_isConnected()) {
			int tries = 0;
			int headStart = 0;
			byte cmd = 0;
			byte tag = 9;
			byte p1 = (byte) 0x62;
			byte p2 = (byte) 0x03;
			int taeLen = 0;
			int sigLen = 0;
			//This is length of the message
			if (TextDisplayMsg != null){
				taeLen = TextDisplayMsg.length;
			}
			if (DisplayMsgSig != null){
				sigLen = DisplayMsgSig.length;
			}
			// The payload is flag, max length, min length, then text bytes and signature bytes; a
			// null or empty array adds nothing. Example: 5 text bytes and 2 signature bytes give
			// 10 bytes, with text at 3..7 and signature at 8..9.
			taeLen += 3;
			taeLen = taeLen + sigLen;
			byte[] TestByte = new byte[taeLen];
			TestByte[0] = DisplayFlag;
			TestByte[1] = KeyMaxLen;
			TestByte[2] = KeyMinLen;
			int dataPos = 3;
			if ((TextDisplayMsg != null) && (TextDisplayMsg.length > 0)){
				System.arraycopy(TextDisplayMsg, 0, TestByte, dataPos, TextDisplayMsg.length);
				dataPos+=TextDisplayMsg.length;
			}
			if((DisplayMsgSig != null) && (DisplayMsgSig.length > 0)) {
				System.arraycopy(DisplayMsgSig, 0, TestByte, dataPos, DisplayMsgSig.length);
				dataPos+=DisplayMsgSig.length;
			}
			
			//Send command
			isCommandRunning = true;
			cancelPINEntry = false;
			TaskStartRet r;
			do {
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, TestByte));
				r = sendCommand_helper(aa, 0, respData);

				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						// Any nonzero tag is folded to 9, so only 0 or 9 reaches the thread check
						// after the loop.
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			} while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x62));
			if (checkSecondResponse(r, respData))
			{
				return respData.statusCode;
			}

			if (tag == 0x00) {
				new Thread(new Runnable() {
					public void run()
					{
						readPINData(headStart);
					}
				}).start();
			} else {
				isCommandRunning = false;
			}
			status = returnACK(r, respData);
			convertIDG(respData, headStart);
			respData.statusCode = status;
			return status;
		}
		return status;
	}
	
	
	/**
	 *It displays the specified message and returns the amount entered, which is in the buffer.
	 *
	 *@param DisplayFlag   			: Byte indicating clear display or not
	 *@param KeyMaxLen              : Byte indicating maximum key length
	 *@param KeyMinLen              : Byte indicating Min key length
	 *@param TextDisplayMsg         : bytes of the text to display
	 *@param DisplayMsgSig			: bytes of the signature message to display
	 *@param respData               : an object of ResDataStruct  to hold response data which has statusCode
	 *
	 *@return int 			: the status code, also stored in respData.statusCode
	 */
	public int pin_displayMessageGetAmount(byte DisplayFlag, byte KeyMaxLen,byte KeyMinLen, byte[] TextDisplayMsg, byte[] DisplayMsgSig, ResDataStruct respData)
	{
		int status = 0x01;
		if (respData == null) {
			status = 27392;
		} else if(!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
		} else if (!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
			status = 20;
			return status;
		} else if (device_isConnected()) {
			int tries = 0;
			int headStart = 0;
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x62;
			byte p2 = (byte) 0x04;
			int dataPos = 3;
			int taeLen = 0;
			int sigLen = 0;
			//This is length of the message
			if (TextDisplayMsg != null){
				taeLen = TextDisplayMsg.length;
			}
			if (DisplayMsgSig != null){
				sigLen = DisplayMsgSig.length;
			}
			// Same layout as the numeric-key command: three header bytes, then text, then
			// signature.
			taeLen += 3;
			taeLen = taeLen + sigLen;
			byte[] TestByte = new byte[taeLen];
			TestByte[0] = DisplayFlag;
			TestByte[1] = KeyMaxLen;
			TestByte[2] = KeyMinLen;
			if ((TextDisplayMsg != null) && (TextDisplayMsg.length > 0)){
				System.arraycopy(TextDisplayMsg, 0, TestByte, dataPos, TextDisplayMsg.length);
				dataPos+=TextDisplayMsg.length;
			}
			if((DisplayMsgSig != null) && (DisplayMsgSig.length > 0)) {
				System.arraycopy(DisplayMsgSig, 0, TestByte, dataPos, DisplayMsgSig.length);
				dataPos+=DisplayMsgSig.length;
			}		
			//Send command
			isCommandRunning = true;
			cancelPINEntry = false;
			TaskStartRet r;
			do{
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, TestByte));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x62));

			// On tag 0 the amount is read on a new thread and isCommandRunning stays true;
			// otherwise it is cleared.
			if (tag == 0x00) {
				new Thread(new Runnable() {
					public void run()
					{
						readPINData(headStart);
					}
				}).start();
			} else {
				isCommandRunning = false;
			}
			status = returnACK(r, respData);
			convertIDG(respData, headStart);
			respData.statusCode = status;
			return status;
		}
		return status;

	}
	
	/**
	 *It resets the VP8800's application to its initial state.
	 */
	public int lcd_resetInitialState(){
		int status = 0x01;
		if(!readyForNextCommand||!readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
		} else if(device_isConnected()){
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x01;
			byte TestByte[] = {};
			isCommandRunning = true;
			waitForNotification();
			// Each LCD command builds its own ResDataStruct, so the caller sees only the returned
			// status code.
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, TestByte));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;
			
		}
		return status;		
	}
		
	
	/**
	 * It turns the VP8800's custom display mode on or off.
	 */
	public int lcd_customDisplayMode(boolean enable){
		int status = 0x01;
		if(!readyForNextCommand|| !readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
			
		} else if(device_isConnected()){
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x08;
			byte TestByte[] = {};
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{
				// p2 is chosen here from enable, 0x08 for on and 0x09 for off; the 0x08 set above
				// is only a starting value.
				if(enable) {
					p2 = (byte) 0x08;
				}else {
					p2 = (byte) 0x09;
				}
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, TestByte));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;
			
		}
		return status;		
	}
	
	/**
	 * It sets the fore and back ground color on the VP8800.
	 *  
	 * @param foreRGB Red[0], Green[1], Blue[2] - Each 0x00 to 0xff
	 * @param backRGB Red[0], Green[1], Blue[2] - Each 0x00 to 0xff
	 * 
	 * @return the status code
	 */
	public int lcd_setForeBackColor(byte[] foreRGB, byte[] backRGB){
		int status = 0x01;
		if (!readyForNextCommand||!readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
			
		} else if(device_isConnected()){
			// The arrays are checked only once the device is connected. When it is not, 0x01 is
			// returned even for bad arrays.
			if(foreRGB == null || foreRGB.length !=3 ||
					backRGB == null || backRGB.length !=3){
				status = 27392;
				return status;
			}

			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x0A;
			// Bytes 0 and 4 stay zero, fore RGB goes to 1..3 and back RGB to 5..7. Example: fore
			// {0xFF,0,0} and back {0,0,0xFF} give 00 FF 00 00 00 00 00 FF.
			byte [] cmdData = new byte[8];
			cmdData[1] = foreRGB[0];
			cmdData[2] = foreRGB[1];
			cmdData[3] = foreRGB[2];
			cmdData[5] = backRGB[0];
			cmdData[6] = backRGB[1];
			cmdData[7] = backRGB[2];
			
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{					
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, cmdData));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;			
		}
		return status;
		
	}
	
	/**
	 * It clears the display.
	 * @return the status code
	 */
	public int lcd_clearDisplay(){
		int status = 0x01;
		if(!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
		} else if(device_isConnected()){
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x0D;
			byte TestByte[] = {};
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{				
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, TestByte));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;			
		}
		return status;
		
	}
	
	/**
	 * It starts signature capture on the VP8800.
	 * @param timeout sent as the first data byte of the command
	 * @return the status code
	 */
	public int lcd_captureSignature(int timeout){
		int status = 0x01;
		if(!readyForNextCommand|| !readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
		} else if(device_isConnected()){
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x02;
			// The cast keeps only the low 8 bits of timeout, so 300 is sent as 44 (0x2C). The
			// second byte is always 0x02.
			byte TestByte[] = new byte[] { (byte) timeout, 0x02 };
			
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{					
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, TestByte));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;
		}
		return status;		
	}
	
	/**
	 * Start an image slide show on the VP8800.
	 * @param posX X position, 0 to 271
	 * @param posY Y position, 0 to 479
	 * @param posMode Position mode; shifted left by one bit and combined with the flags below
	 * @param touchEnable adds 0x08 to the mode
	 * @param recursion adds 0x10 to the mode
	 * @param touchTerminate adds 0x20 to the mode
	 * @param delay delay value sent to the device
	 * @param loops number of loops sent to the device
	 * @param clearScreen adds 0x01 to the mode
	 * @param files file names, 1 to 3999 characters
	 * @return the status code
	 */
	public int lcd_startSlideShow(String files, int posX, int posY, int posMode, boolean touchEnable, boolean recursion, boolean touchTerminate, int delay, int loops, boolean clearScreen){
		int status = 0x01;
		if(!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
		} else if(device_isConnected()) {
			// Ranges are checked only once the device is connected. A failed check returns 27392
			// before isCommandRunning is set.
			if(files == null || files.length() < 1 || files.length() > 3999){
				status = 27392;
				return status;
			} else if(posX < 0 || posX > 271 || 
					posY < 0 || posY > 479){
				status = 27392;
				return status;
			}
			
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x20;	
			
			//build the mode byte from posMode and the flags
			//clear screen sets the lowest bit
			int m = posMode * 2;
			// Example: posMode 1 with clearScreen and touchEnable gives m = 2 + 1 + 8 = 11.
			if(clearScreen) {
				m ++;
			}
			//1 if touch enabled on
			if(touchEnable) {
				m += 8;
			}
			//1 if recursion enabled
			if(recursion) {
				m += 16;
			}
			//1 if terminate on touch enabled
			if(touchTerminate) {
				m += 32;
			}
			//Convert the mode to hex string.
			String smode = Integer.toHexString(m);
			// Values below 16 give one hex digit and are padded to two, so 11 becomes "0b" and is
			// sent as "0B".
			if(smode.length() == 1) {
				smode = "0" + smode;
			}
									
			// Every field is ASCII text followed by a 0 byte, with files last. Example: posX 10,
			// posY 20, mode 0B, delay 3, loops 1 and files "a.png" fill 3 + 3 + 3 + 2 + 2 + 6 = 19
			// bytes.
			byte [] tmpTestByte =new byte[files.length() + 22];
			int dataPos = 0;
			byte[] stmp = Integer.toString(posX).toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpTestByte,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpTestByte[dataPos++] = 0; //used as delimiter between the string fields
			
			stmp = Integer.toString(posY).toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpTestByte,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpTestByte[dataPos++] = 0;

			stmp = smode.toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpTestByte,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpTestByte[dataPos++] = 0;

			stmp = Integer.toString(delay).toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpTestByte,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpTestByte[dataPos++] = 0;

			stmp = Integer.toString(loops).toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpTestByte,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpTestByte[dataPos++] = 0;

			// ISO-8859-1 writes one byte per character, and characters outside that set are
			// written as '?'.
			stmp = files.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpTestByte,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpTestByte[dataPos++] = 0;
			
			// The buffer is cut to dataPos so only the filled bytes are sent.
			byte [] TestByte = new byte[dataPos];
			System.arraycopy(tmpTestByte,0,TestByte,0,dataPos);
			
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{									
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, TestByte));				
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;
		}
		return status;		
	}

}
