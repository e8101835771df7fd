package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
* 	IDT_Device Class
*/
public class IDT_Device { 
	private ReaderInfo.DEVICE_TYPE connectedDevice; 
 
	/**
	 * These are static, so one isCommandRunning and one readyForCardSwipe are shared by all
	 * IDT_Device instances.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	private boolean readyForNextCommand;

	/** 
	 * <p>Cancels the slide show on the VP8800.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: respData is null
	 *
	 * @param respData
	 * 
	 * @return int (see above)
	 */
	public int lcd_cancelSlideShow(ResDataStruct respData) {
		int iResult = 1;
		// A null respData returns 27392 without touching any state. Every later branch records its
		// code in respData.statusCode.
		if(respData == null) {
			iResult = 27392;
		} else if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
			respData.statusCode = iResult;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				iResult = 20;
				respData.statusCode = iResult;
			} else if(device_isConnected()) {
				isCommandRunning = true;
				String strCmd = "";
				int[] cApprovalStatus = {0, 9};
				boolean repeat = true;
				int repeatLoop = 0;
				TaskManager.TaskStartRet sRes = null;
				waitForNotification();
				
				while (repeat == true) {

					repeat = false;
					strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x21, new byte[]{}));
					sRes = sendCommand_helper(strCmd, 0, respData);
					repeatLoop++;

					if(sRes==TaskManager.TaskStartRet.SUCCESS) {
						// A successful send with no response data ends with code 21.
						// isCommandRunning is cleared on this and every other return after it was
						// set.
						if(respData.resData==null) {
							iResult = 21;
							isCommandRunning = false;
							respData.statusCode = iResult;
							return iResult;
						} else if(respData.resData.length==1 && respData.resData[0]==0) {
							iResult = 3;
							isCommandRunning = false;
							respData.statusCode = iResult;
							return iResult;	
						} else {
							// This is reset to 9 on every pass so a status from an earlier
							// response cannot carry over. A response of 11 bytes or fewer keeps 9.
							cApprovalStatus[1] = 9;
							int len_resData = respData.resData.length;
							
							// Indexes 10 and 11 are read only when the response has at least 12
							// bytes.
							if(len_resData>11) {
								cApprovalStatus[1] = respData.resData[11];
								cApprovalStatus[0] = respData.resData[10];
								
								// Any nonzero status byte collapses to 9, so only zero versus
								// nonzero matters in the test below.
								if(cApprovalStatus[1] != 0x00)
									cApprovalStatus[1] = 0x09;
							}
						}
					}
					
					// (byte)0x83 widens to the int -125, not 131, so it equals cApprovalStatus[0]
					// only when index 10 was stored as a signed value.
					if(repeatLoop<1 && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
						repeat = true;
				}
				// iResult is fixed before convertIDG runs, so nothing convertIDG does to respData
				// changes the returned code.
				iResult = returnACK(sRes, respData);
				convertIDG(respData,0);
				isCommandRunning = false;
				respData.statusCode = iResult;
				return iResult;
			} else {
				iResult = 1;				
				respData.statusCode = iResult;
			}
		}
		return iResult;
	}

	/** 
	 * <p>Sets the current image displayed on the LCD.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: invalid arguments
	 *
	 * @param files
	 * @param posX
	 * @param posY
	 * @param posMode
	 * @param touchEnable
	 * @param clearScreen
	 * 
	 * @return int (see above)
	 */
	public int lcd_setDisplayImage(String files, int posX, int posY, int posMode, boolean touchEnable, boolean clearScreen) {
		int iResult;
		
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				iResult = 20;
			else {
				if(!device_isConnected()) 
          			iResult = 1;
          		else {
          			// The file name must be 1 to 127 characters, posX 0..271 and posY 0..479.
          			if(files==null || files.length()<1 || files.length()>127 || posX<0 || posX>271 || posY<0 || posY>479)
          				iResult = 27392;
					else {
						String strCmd = "";
						int[] cApprovalStatus = {0, 9};
						
						// Bit 0 carries clearScreen, 8 adds touchEnable, and posMode is doubled on
						// top. For example, posMode 1 with both flags gives 2 + 1 + 8 = 11, which
						// is sent as "B".
						int clearScreenBefore = (clearScreen == true) ? 1 : 0;
						clearScreenBefore += (touchEnable == true) ? 8 : 0;
						String hexClearScreen = Integer.toHexString((posMode * 2) + clearScreenBefore);

						byte tmp[];
						// The payload is ASCII fields, each ended by 0x00: posX, posY, the mode in
						// hex, then the file name. For example, 10, 20, mode 1 and "a.png" give 3
						// + 3 + 2 + 6 = 14 bytes.
						byte[] data = new byte[files.length() + 11];
						int dataIndex = 0;
						String temp = Integer.toString(posX).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(posY).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						// Integer.toHexString gives lowercase, so this turns "b" into "B".
						// toUpperCase leaves the decimal fields above unchanged.
						temp = hexClearScreen.toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						// ISO-8859-1 encodes one byte per char, so the name takes exactly
						// files.length() bytes.
						tmp = files.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						// Only the dataIndex bytes actually written are copied out, since short
						// numbers leave the end of data unused.
						byte newData[] = new byte[dataIndex];
						System.arraycopy(data, 0, newData, 0, dataIndex);
						
						isCommandRunning = true;
						waitForNotification();
						// A private ResDataStruct is used, so the caller receives only the int
						// code, not the response bytes.
						ResDataStruct respData = new ResDataStruct();
						boolean repeat = true;
						int repeatLoop = 0;
						TaskManager.TaskStartRet sRes = null;
						
						while (repeat == true) {
							
							repeat = false;
							strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0xE, newData));
							sRes = sendCommand_helper(strCmd, 0, respData);
							repeatLoop++;
							
							if(sRes==TaskManager.TaskStartRet.SUCCESS) {
								if(respData.resData==null) {
									iResult = 21;
									isCommandRunning = false;
									respData.statusCode = iResult;
									return iResult;
								} else if(respData.resData.length==1 && respData.resData[0]==0) {
									iResult = 3;
									isCommandRunning = false;
									respData.statusCode = iResult;
									return iResult;	
								} else {
									cApprovalStatus[1] = 9;
									int len_resData = respData.resData.length;
									
									if(len_resData>11) {
										cApprovalStatus[1] = respData.resData[11];
										cApprovalStatus[0] = respData.resData[10];
										
										if(cApprovalStatus[1] != 0x00)
											cApprovalStatus[1] = 0x09;
									}
								}
							}
							
							if(repeatLoop<1 && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
								repeat = true;
						}
						iResult = returnACK(sRes, respData);
						convertIDG(respData,0);
						isCommandRunning = false;
						respData.statusCode = iResult;
						return iResult;
					}
          		}
  			}
		}
		return iResult;
	}
	
	/** 
	 * <p>Sets or clears the background image of the LCD.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: invalid arguments
	 *
	 * @param files
	 * @param enable
	 * 
	 * @return int (see above)
	 */
	public int lcd_setBackgroundImage(String files, boolean enable) {
		int iResult;
		
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				iResult = 20;
			else {
				if(!device_isConnected()) 
          iResult = 1;
        		else {
        			// files must be 1 to 127 characters even when enable is false, though the name
        			// is then not sent.
        			if(files==null || files.length()<1 || files.length()>127)
        				iResult = 27392;
						else {
							String strCmd = "";
							int[] cApprovalStatus = {0, 9};
							
							byte tmp[];
							byte[] data = new byte[files.length() + 3];
							data[1] = 0x0;
							// the file name follows the enable flag and its separator
							int dataIndex = 2;
							// The enabled payload is '1', 0x00, the name, 0x00. For example,
							// "bg.png" gives 2 + 6 + 1 = 9 bytes.
							if(enable) {
								data[0] = 0x31;
								tmp = files.getBytes(StandardCharsets.ISO_8859_1);
								System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
								dataIndex += tmp.length;
								data[dataIndex++] = 0x0;
							} else {
								// The disabled payload is just '0' and 0x00, two bytes.
								data[0] = 0x30;
							}
							byte newData[] = new byte[dataIndex];
							System.arraycopy(data, 0, newData, 0, dataIndex);
						
							isCommandRunning = true;
							waitForNotification();
							// A private ResDataStruct is used, so only the int code reaches the
							// caller.
							ResDataStruct respData = new ResDataStruct();
							boolean repeat = true;
							int repeatLoop = 0;
							TaskManager.TaskStartRet sRes = null;
							
							while (repeat == true) {
								
								repeat = false;
								strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x29, newData)); 
								sRes = sendCommand_helper(strCmd, 0, respData);
								repeatLoop++;
								
								if(sRes==TaskManager.TaskStartRet.SUCCESS) {
									if(respData.resData==null) {
										iResult = 21;
										isCommandRunning = false;
										respData.statusCode = iResult;
										return iResult;
									} else if(respData.resData.length==1 && respData.resData[0]==0) {
										iResult = 3;
										isCommandRunning = false;
										respData.statusCode = iResult;
										return iResult;	
									} else {
										cApprovalStatus[1] = 9;
										int len_resData = respData.resData.length;
										
										if(len_resData>11) {
											cApprovalStatus[1] = respData.resData[11];
											cApprovalStatus[0] = respData.resData[10];
											
											if(cApprovalStatus[1] != 0x00)
												cApprovalStatus[1] = 0x09;
										}
									}
								}
								
								if(repeatLoop<1 && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
									repeat = true;
							}
							iResult = returnACK(sRes, respData);
							convertIDG(respData,0);
							isCommandRunning = false;
							respData.statusCode = iResult;
							return iResult;
						}
          	}
  			}
		}
		return iResult;
	}

	/** 
	 * <p>Displays text on the LCD.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: invalid arguments
	 *
	 * @param posX
	 * @param posY
	 * @param displayWidth
	 * @param displayHeight
	 * @param fontDesignation
	 * @param fontID
	 * @param screenPosition
	 * @param displayText
	 * @param respData
	 * 
	 * @return int (see above)
	 */
	public int lcd_displayText(int posX, int posY, int displayWidth, int displayHeight, int fontDesignation, int fontID, int screenPosition, String displayText, ResDataStruct respData) {
		int iResult;

		if(respData == null) {
			iResult = 27392;
		} else if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
			respData.statusCode = iResult;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				iResult = 20;
				respData.statusCode = iResult;
			} else {
				
				if(!device_isConnected()) {
			    	iResult = 1;				
					respData.statusCode = iResult;
			  	} else {
			  		// The text must be 1 to 1900 characters, posX 0..271, posY 0..479,
			  		// fontDesignation at least 0, fontID 0..18 and screenPosition 0..7. Width and
			  		// height pass through as given.
			  		if(displayText==null || displayText.length()<1 || displayText.length()>1900 || posX<0 || posX>271 || posY<0 || posY>479 || fontDesignation<0 || fontID<0 || fontID>18 || screenPosition<0 || screenPosition>7) {
			  			iResult = 27392;	
			  			respData.statusCode = iResult;
			  		}
						else {
							String strCmd = "";
							int[] cApprovalStatus = {0, 9};

							byte tmp[];
							// The fields are posX, posY, displayWidth, displayHeight,
							// fontDesignation, fontID, screenPosition and then the text, each in
							// ASCII decimal ended by 0x00. For example, 0, 0, 100, 50, 1, 2, 3,
							// "Hi" gives 2+2+4+3+2+2+2+3 = 20 bytes.
							byte[] data = new byte[displayText.length() + 28];
							int dataIndex = 0;
							String temp = Integer.toString(posX).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(posY).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(displayWidth).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(displayHeight).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(fontDesignation).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(fontID).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(screenPosition).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							tmp = displayText.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							byte newData[] = new byte[dataIndex];
							System.arraycopy(data, 0, newData, 0, dataIndex);
							
							isCommandRunning = true;
							waitForNotification();
							boolean repeat = true;
							int repeatLoop = 0;
							TaskManager.TaskStartRet sRes = null;
							
							while (repeat == true) {
								
								repeat = false;
								strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x3, newData)); 
								// The response goes into the caller's respData, unlike the methods
								// here that build their own.
								sRes = sendCommand_helper(strCmd, 0, respData);
								repeatLoop++;
								
								if(sRes==TaskManager.TaskStartRet.SUCCESS) {
									if(respData.resData==null) {
										iResult = 21;
										isCommandRunning = false;
										respData.statusCode = iResult;
										return iResult;
									} else if(respData.resData.length==1 && respData.resData[0]==0) {
										iResult = 3;
										isCommandRunning = false;
										respData.statusCode = iResult;
										return iResult;	
									} else {
										cApprovalStatus[1] = 9;
										int len_resData = respData.resData.length;
										
										if(len_resData>11) {
											cApprovalStatus[1] = respData.resData[11];
											cApprovalStatus[0] = respData.resData[10];
											
											if(cApprovalStatus[1] != 0x00)
												cApprovalStatus[1] = 0x09;
										}
									}
								}
								
								if(repeatLoop<1 && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
									repeat = true;
							}
							iResult = returnACK(sRes, respData);
							convertIDG(respData, 0);
							isCommandRunning = false;
							respData.statusCode = iResult;
							return iResult;
						}
					}
				}
		}
		return iResult;
	}
	
	/** 
	 * <p>Displays a paragraph on the LCD.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: invalid arguments
	 *
	 * @param posX
	 * @param posY
	 * @param displayWidth
	 * @param displayHeight
	 * @param fontDesignation
	 * @param fontID
	 * @param displayProperties
	 * @param displayText
	 *
	 * @return int (see above)
	 */
	public int lcd_displayParagraph(int posX, int posY, int displayWidth, int displayHeight, int fontDesignation, int fontID, int displayProperties, String displayText) {
		int iResult;
		
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				iResult = 20;
			else {
				if(!device_isConnected()) 
          iResult = 1;
        else {
        	// The same limits apply as for lcd_displayText, except that displayProperties must be
        	// 0..5.
        	if(displayText==null || displayText.length()<1 || displayText.length()>1900 || posX<0 || posX>271 || posY<0 || posY>479 || fontDesignation<0 || fontID<0 || fontID>18 || displayProperties<0 || displayProperties>5)
        		iResult = 27392;
        	else {
						String strCmd = "";
						int[] cApprovalStatus = {0, 9};

						byte tmp[];
						byte[] data = new byte[displayText.length() + 28];
						int dataIndex = 0;
						String temp = Integer.toString(posX).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(posY).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(displayWidth).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(displayHeight).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(fontDesignation).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(fontID).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						// displayProperties fills the slot that screenPosition has in
						// lcd_displayText. The sub-command differs, 0x28 instead of 0x03.
						temp = Integer.toString(displayProperties).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						tmp = displayText.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						byte newData[] = new byte[dataIndex];
						System.arraycopy(data, 0, newData, 0, dataIndex);
				
						// A private ResDataStruct is used, so only the int code reaches the
						// caller.
						ResDataStruct respData = new ResDataStruct();
						
						isCommandRunning = true;
						waitForNotification();
						boolean repeat = true;
						int repeatLoop = 0;
						TaskManager.TaskStartRet sRes = null;
						
						while (repeat == true) {
							
							repeat = false;
							strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x28, newData)); 
							sRes = sendCommand_helper(strCmd, 0, respData);
							repeatLoop++;
							
							if(sRes==TaskManager.TaskStartRet.SUCCESS) {
								if(respData.resData==null) {
									iResult = 21;
									isCommandRunning = false;
									respData.statusCode = iResult;
									return iResult;
								} else if(respData.resData.length==1 && respData.resData[0]==0) {
									iResult = 3;
									isCommandRunning = false;
									respData.statusCode = iResult;
									return iResult;	
								} else {
									cApprovalStatus[1] = 9;
									int len_resData = respData.resData.length;
									
									if(len_resData>11) {
										cApprovalStatus[1] = respData.resData[11];
										cApprovalStatus[0] = respData.resData[10];
										
										if(cApprovalStatus[1] != 0x00)
											cApprovalStatus[1] = 0x09;
									}
								}
							}
							
							if(repeatLoop<1 && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
								repeat = true;
						}
						iResult = returnACK(sRes, respData);
						convertIDG(respData, 0);
						isCommandRunning = false;
						respData.statusCode = iResult;
						return iResult;
        	}
				}
			}
		}
		return iResult;
	}

 }
