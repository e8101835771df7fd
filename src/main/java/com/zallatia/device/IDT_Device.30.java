package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;

public class IDT_Device
{
	/**
	 * These flags are static, so every instance and every caller share one set of states.
	 */
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	public static boolean isCommandRunning = false;
	public static boolean audioUnplugged = false;
	public static boolean readyForCardSwipe = true;
	public static boolean isTransactionRead = false;
	private static boolean _ignorePing = false;
	private IDTechUsbHid _usb = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;
	private boolean activateTransaction  = false;
	private boolean readyForNextCommand;
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	
	// 7353018601XX
	public int msr_setSwipeMaskOption(boolean leaveTrack1Plain, boolean leaveTrack2Plain, boolean leaveTrack3Plain)
	{
		int ec;

		// 29696 is returned when either flag blocks a new command. 1 means not connected, and 20
		// means the device type does not support this command.
		if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{
				// Marks the reader busy before waiting. Every path below clears it again before
				// returning.
				isCommandRunning = true;
				waitForNotification();
	
				TaskManager.TaskStartRet r;
				ResDataStruct respData = new ResDataStruct();
				// Each track uses its own bit, so += acts as OR. For example, tracks 1 and 3 left
				// plain give 0x05 and the command "735301860105".
				byte optionByte = 0x00;
				optionByte += leaveTrack1Plain ? (byte)0x01 : (byte)0x00;
				optionByte += leaveTrack2Plain ? (byte)0x02 : (byte)0x00;
				optionByte += leaveTrack3Plain ? (byte)0x04 : (byte)0x00;
				String grsiCommand = "7353018601" + String.format(Locale.US, "%02X", optionByte);
				r = sendCommand_helper(grsiCommand, 0, respData);
				isCommandRunning = false;
				ec = returnACK(r, respData);
			}
			else
			{
			ec = 20;
			}		
		}
		else
			ec = 29696;
		return ec;
	}	
	
	// 73520149
	public int msr_getClearPANID(ResDataStruct out_respData) 
	{
		// The starting value 1 is also the not-connected result. That branch leaves ec unchanged
		// and sets only statusCode.
		int ec = 1;

		// A null out_respData gets 27392 and nothing is written back.
		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{				
				isCommandRunning = true;
				waitForNotification();
				
				TaskManager.TaskStartRet r;
				String grsiCommand = "73520149";
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				// The setting byte is copied only when the ACK check returned 0, and only after
				// convertIDG has reworked resData.
				convertIDG(out_respData, 0);
				if (ec == 0)
				{
					out_respData.settingValue = out_respData.resData[4];
				}
				isCommandRunning = false;
				out_respData.statusCode = ec;
				// Returns here so that statusCode always matches ec on the command path.
				return ec;
			}
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} 
		else 
		{
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}
	// 735201XX
	public int msr_getSetting(byte tag, ResDataStruct out_respData) 
	{
		int ec = 1;

		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			{
				isCommandRunning = true;
				waitForNotification();

				TaskManager.TaskStartRet r;
				String grsiCommand = "735201" + String.format(Locale.US, "%02X", tag);
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				convertIDG(out_respData, 0);
				if (ec == 0)
				{
					out_respData.settingValue = out_respData.resData[4];
				}
				isCommandRunning = false;
				out_respData.statusCode = ec;
				return ec;
			}	
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} else {
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}
	// 735301XX01XX
	public int msr_setSetting(byte tag, byte value) 
	{
		int ec;

		if (readyForNextCommand && readyForCardSwipe)
		{
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			{
				isCommandRunning = true;
				waitForNotification();
	
				TaskManager.TaskStartRet r;
				ResDataStruct respData = new ResDataStruct();
				String grsiCommand = "735301" + String.format(Locale.US, "%02X", tag) + "01"
						+ String.format(Locale.US, "%02X", value);
				r = sendCommand_helper(grsiCommand, 0, respData);
				isCommandRunning = false;
				ec = returnACK(r, respData);
			}
			
			else
			{
				ec = 20;
			}
		
		} 
		else
			ec = 29696;
		return ec;
	}
	// 735301XX followed by total length, data length and data
	public int msr_setSetting(byte tag, byte[] value) 
	{
		int ec;

		if (readyForNextCommand && readyForCardSwipe)
		{
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			{
				// A null or empty value is rejected before the busy flag is set, so nothing is
				// sent.
				if (value == null || value.length == 0)
				{
					ec = 27392;
				}
				else
				{
					isCommandRunning = true;
					waitForNotification();
					
					TaskManager.TaskStartRet r;
					ResDataStruct respData = new ResDataStruct();
					// The first length byte also counts the data-length byte. For example, a
					// 3-byte value with tag 0x10 gives "7353011004" + "03" + 6 hex digits.
					String grsiCommand = "735301" + String.format(Locale.US, "%02X", tag)
							+ String.format(Locale.US, "%02X", value.length + 1)
							+ String.format(Locale.US, "%02X", value.length)
							+ Common.getHexStringFromBytes(value);
					r = sendCommand_helper(grsiCommand, 0, respData);
					isCommandRunning = false;
					ec = returnACK(r, respData);
				}
			}
			
			else
			{
				ec = 20;
			}
		
		} 
		else
			ec = 29696;
		return ec;
	}

	// 7353014C01XX
	public int msr_setSwipeEncryption(byte encryptionSetting) 
	{
		int ec;

		if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{
				isCommandRunning = true;
				waitForNotification();
	
				TaskManager.TaskStartRet r;
				ResDataStruct respData = new ResDataStruct();
				// Adds 0x30 to the setting, so 0 to 9 become the ASCII digit codes. For example, 2
				// is sent as 0x32.
				byte settingValue = (byte)(encryptionSetting + 0x30);
				String grsiCommand = "7353014C01" + String.format(Locale.US, "%02X", settingValue);
				r = sendCommand_helper(grsiCommand, 0, respData);
				isCommandRunning = false;
				ec = returnACK(r, respData);
			}
			else
			{
				ec = 20;
			}
		} 
		else
			ec = 29696;
		return ec;
	}	
	// 7352014C
	public int msr_getSwipeEncryption(ResDataStruct out_respData) 
	{
		int ec = 1;

		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{
				isCommandRunning = true;
				waitForNotification();
				
				TaskManager.TaskStartRet r;
				String grsiCommand = "7352014C";
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				convertIDG(out_respData, 0);
				if (ec == 0)
				{
					out_respData.settingValue = out_respData.resData[4];
				}
				isCommandRunning = false;
				out_respData.statusCode = ec;
				return ec;
			}
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} 
		else 
		{
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}

	// 7353011A0133
	// 7353011A0132
    public int msr_enableBufferMode(boolean enable, boolean enableNotification) 
    {
        int ec;

        if (readyForNextCommand && readyForCardSwipe) 
        {
            if (!device_isConnected())
            {
                ec = 1;
            }
            else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
            {
                isCommandRunning = true;
                waitForNotification();
                
                TaskManager.TaskStartRet r;
                ResDataStruct respData = new ResDataStruct();
                
                // A disable request returns 27136 without sending any command, but only after
                // waitForNotification() has run.
                if (enable) 
                {
                    if (enableNotification) 
                    {
                        String grsiCommand = "7353011A0133";
                        r = sendCommand_helper(grsiCommand, 0, respData);
                    } 
                    else 
                    {
                        String grsiCommand = "7353011A0132";
                        r = sendCommand_helper(grsiCommand, 0, respData);
                    }
                    isCommandRunning = false;
                    ec = returnACK(r, respData);
                } 
                else 
                {
                	isCommandRunning = false;
                    ec = 27136;
                }
                
            } 
            else
            {
                ec = 20;
            }
        } 
        else
        {
            ec = 29696;
        }
        return ec;
    }
    
    // 7353011A0130
    public int msr_disable() 
    {
        int ec;

        if (readyForNextCommand && readyForCardSwipe)
        {
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				isCommandRunning = true;
				waitForNotification();
				
				TaskManager.TaskStartRet r;
				ResDataStruct respData = new ResDataStruct();

				String grsiCommand = "7353011A0130";
				r = sendCommand_helper(grsiCommand, 0, respData);
				isCommandRunning = false;
				ec = returnACK(r, respData);
			}
			
			else
			{
				ec = 20;
			}
		
		} else
			ec = 29696;
		return ec;
    }
    
    // 78464D03XXXX
    public int msr_setWhiteList(byte[] whiteList) 
    {
        int ec;

        if (readyForNextCommand && readyForCardSwipe) 
        {
            if (!device_isConnected())
            {
                ec = 1;
            }
            else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
            {
                // An empty list passes this check and is sent with length bytes "0000".
                if (whiteList == null || whiteList.length > 2032) 
                {
                    ec = 27392;
                } 
                else 
                {
                    isCommandRunning = true;
                    waitForNotification();
                    
                    TaskManager.TaskStartRet r;
                    ResDataStruct respData = new ResDataStruct();
                    int whiteListLen = whiteList.length;
                    // length is sent low byte first
                    String lenLow = String.format(Locale.US, "%02X", (byte) (whiteListLen & 0xff));
                    // The high byte comes second. For example, 300 bytes (0x012C) give "2C01". The
                    // largest allowed length, 2032 (0x07F0), gives "F007".
                    String lenHigh = String.format(Locale.US, "%02X", (byte) (whiteListLen >> 8));
                    String grsiCommand = "78464D03" + lenLow + lenHigh
                            + Common.getHexStringFromBytes(whiteList) + "0000";
                    r = sendCommand_helper(grsiCommand, 0, respData);
                    isCommandRunning = false;
                    ec = returnACK(r, respData);
                }
            } 
            else 
            {
                ec = 20;
            }
        } 
        else 
        {
            ec = 29696;
        }

        return ec;
    }
    
	// 78464D01
	public int msr_RetrieveWhiteList(ResDataStruct out_respData) 
	{
		int ec = 1;

		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{
				isCommandRunning = true;
				waitForNotification();
				
				TaskManager.TaskStartRet r;
				String grsiCommand = "78464D01";
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				convertIDG(out_respData, 0);
				isCommandRunning = false;
				out_respData.statusCode = ec;
				return ec;
			}
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} 
		else 
		{
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}
    
	// 7352011A
	public int msr_getFunctionStatus(ResDataStruct out_respData) 
	{
		int ec = 1;

		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
			{
				isCommandRunning = true;
				waitForNotification();

				TaskManager.TaskStartRet r;
				String grsiCommand = "7352011A";
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				convertIDG(out_respData, 0);
				if (ec == 0)
				{
					// Same layout as the setting reads: byte 4 of the converted reply is stored as
					// functionStatus.
					out_respData.functionStatus = out_respData.resData[4];
				}
				isCommandRunning = false;
				out_respData.statusCode = ec;
				return ec;
			}
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} 
		else 
		{
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}
	
	public int msr_flushTrackData() 
	{
		int ec = 1;

		if (readyForNextCommand && readyForCardSwipe) 
		{
			// Only the VP8800 is accepted here. Unlike the other commands, the device type is
			// checked before the connection.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) 
			{
				if (device_isConnected()) 
				{
					isCommandRunning = true;
					waitForNotification();
					
					TaskManager.TaskStartRet r;
					byte[] none = new byte[0];
					ResDataStruct respData = new ResDataStruct();
					int i = 0;
					int len = 0;
					byte tagTimeOut = 0x00;
					int rt = 0x0009;

					// i is 1 after the first pass, so the loop body runs exactly once whatever the
					// reply holds.
					do {
						String grsiCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 23,
								(byte) 2, none));
						r = sendCommand_helper(grsiCommand, 0, respData);
						i++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							// These early returns clear isCommandRunning themselves, because they
							// skip the shared cleanup below.
							if (respData.resData == null) {
								isCommandRunning = false;
								respData.statusCode = 21;						
								return 21;
							} else if (respData.resData.length == 1
										&& respData.resData[0] == 0x00) {
								isCommandRunning = false;
								respData.statusCode = 3;
								return 3;
							}
							rt = 0x0009;
							len = respData.resData.length;
							
							// Bytes 10 and 11 are read only when the reply has at least 12 bytes.
							// Any nonzero status byte is folded to 0x0009, so rt is only ever
							// 0x0000 or 0x0009.
							if (len > 11)
							{
								rt = respData.resData[11];
								tagTimeOut = respData.resData[10];
								if (rt != 0x0000)
									rt = 0x0009;
							}
						}
					} while (i < 1 && (rt != 0x0000 || tagTimeOut != (byte)0x84));

					// The result and status are written to a local ResDataStruct, so the caller
					// receives only the returned code.
					ec = returnACK(r, respData);				
					convertIDG(respData, 0);
					isCommandRunning = false;
					respData.statusCode = ec;
					return ec;
				} 
				else 
				{
					ec = 1;
				}
			}
			else
			{
				ec = 20;
			}
		} 
		else 
		{
			ec = 29696;
		}
		return ec;
	}	
	
	private int activateTransaction() 
	{
		int ec = 1;
		// Returns 1 when disconnected and clears the busy flag, because no transaction is started.
		if (!device_isConnected()) 
		{
			isCommandRunning = false;
		} 
		else 
		{
			// Set before msr_transaction() is started. activateTransaction is cleared only after
			// it returns.
			_ignorePing = true;
			msr_transaction();
			activateTransaction = false;
			ec = 0;
		}
		return ec;
	}

	private int pollOnDemand() 
	{
		int ec = 1;
		if (device_isConnected()) 
		{
			TaskManager.TaskStartRet r;
			byte[] none = new byte[1];
			none[0] = 0x01;
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int len = 0;
			int rt = 0x0009;
			byte tagTimeOut = 0x00;

	  		// These two device types wait in waitForVivo() before the first command is sent.
	  		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) 
	  		{
	  			waitForVivo();				
			}

			// The loop runs once because i reaches 1. It needs a 12-byte or longer reply for byte
			// 10 to differ from 0x00.
			do 
			{
				// Checked before each send, so a cancel returns 0 without sending a command.
				// isCommandRunning is left to the caller on every path here.
				if (cancelTransaction)
				{
					return 0;
				}
				else
				{
					String grsiCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 1,
							(byte) 1, none));
					r = sendCommand_helper(grsiCommand, 0, respData);
					i++;
					if (r == TaskManager.TaskStartRet.SUCCESS) 
					{
						if (respData.resData == null)
						{
							return 21;
						}
						else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
						{
							return 3;
						}
						rt = 0x0009;
						len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							tagTimeOut = respData.resData[10];
							if (rt != 0x0000)
								rt = 0x0009;
						}
					}
				}
				
				
			} while (i < 1 && rt == 0x0000 && tagTimeOut != (byte)0x01);

			ec = returnACK(r, respData);
		} 
		else
		{
			ec = 1;
		}
		return ec;
	}

	private int burstModeOff() 
	{
		int ec = 1;
		if (device_isConnected()) 
		{
			TaskManager.TaskStartRet r;
			byte[] none = new byte[4];
			none[0] = (byte) 0xff;
			none[1] = (byte) 0xf7;
			none[2] = 0x01;
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int len = 0;
			int rt = 0x0009;
			byte tagTimeOut = 0x00;

		  	if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) 
		  	{
		  		waitForVivo();
		  	}

			// i is never incremented here, so the loop ends only when the condition fails or on a
			// return. Only cancelTransaction or a reply that fails the check ends it.
			do 
			{
				if (cancelTransaction)
				{
					return 0;
				}
				else
				{				
					String grsiCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 0, none));
					r = sendCommand_helper(grsiCommand, 0, respData);
					if (r == TaskManager.TaskStartRet.SUCCESS) 
					{
						if (respData.resData == null)
						{
							return 21;
						}
						else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
						{
							return 3;
						}
						rt = 0x0009;
						len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							tagTimeOut = respData.resData[10];
							if (rt != 0x0000)
								rt = 0x0009;
						}
					}
				}				
			} 
			while (i < 1 && rt == 0x0000 && tagTimeOut != (byte)0x04);

			ec = returnACK(r, respData);
		} 
		else
		{
			ec = 1;
		}
		return ec;
	}	
	
	private void msr_skipBadSwipe(ResDataStruct respData, long timeoutEnd)
	{
		// Keeps reading while there is no reply, a single 0x00 byte, or a reply starting 02 01 6B
		// 4C. Because the timeout is checked only after a read, at least one read happens even if
		// timeoutEnd has already passed.
		while (respData.resData == null || (respData.resData != null && respData.resData.length == 1 && respData.resData[0] == 0x00)
				|| (respData.resData != null && respData.resData.length > 3 && respData.resData[0] == (byte)0x02
				&& respData.resData[1] == 0x01 && respData.resData[2] == (byte)0x6B && respData.resData[3] == (byte)0x4C))
			{
				if (isAudioDeviceSelected()) {
					// An unplug ends the wait and clears the flag, so the next wait does not stop
					// straight away. The audio path never checks cancelTransaction.
					if (audioUnplugged) {
						audioUnplugged = false;
						break;
					} else {
						sendCommand_helper(null, 1, respData);
					}
				} 
				else if (isBluetoothDeviceSelected())
				{
					// for bluetooth
					long startTime = System.currentTimeMillis();
					isTransactionRead = true;
					_bt.readMessage(1, startTime, respData);
					isTransactionRead = false;
					if (cancelTransaction) {
						break;
					}
				} 
				else if (isBluetoothLEDeviceSelected())
				{
					// for ble
					long startTime = System.currentTimeMillis();
					isTransactionRead = true;
					_btle.readMessage(1, startTime, respData, true);
					isTransactionRead = false;
					if (cancelTransaction) {
						break;
					}
				}
				else
				{
					// for usb
					long startTime = System.currentTimeMillis();
					// Unlike the Bluetooth paths, this path clears emvCancelTransaction and never
					// sets isTransactionRead to true.
					emvCancelTransaction = false;
					_usb.readMessage(1, startTime, respData, true);
					isTransactionRead = false;
					if(cancelTransaction)
					{
						break;
					}					
				}

				if (System.currentTimeMillis() > timeoutEnd)
				{
		    		break;
		    	}
			}
	}
}
