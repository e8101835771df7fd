/*
 * Wraps a Bluetooth LE card-reader controller so that a caller can frame and send reader commands,
 * turn the swipe, listen and read modes on and off, and push firmware. A volatile connected flag
 * is set when the controller's initWithThread succeeds and cleared on detach; the command and read
 * methods return null or false while it is false. Controller attach, detach and not-found events
 * come back through an inner callback class that updates this flag and tells the
 * IDTechBluetoothMsg listener. Firmware updates run on their own thread and report progress and a
 * result code to a FirmwareUpdateToolMsg rather than returning them.
 */
package com.zallatia.device.bluetooth;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

public class IDTechBluetoothLE { 
	
	private static final String SDK_VER_STRING = "ID TECH Bluetooth SDK Ver 1.0";
	public static String getSDKVersionInfo() {return SDK_VER_STRING;}

	private static final String TAG = "SDK::BTLE";
	
	/**
	 * Listener for connect and disconnect notifications; it is also handed to the controller in
	 * the constructor.
	 */
	private final IDTechBluetoothMsg _msg;
	private BluetoothLEController _btle = null;
	private Context _context;
	/**
	 * Volatile because it is written from controller callbacks and read by the command, read and
	 * swipe methods, which check it before touching the controller.
	 */
	private volatile boolean _state_isConnected; 
	private IDT_Device.TaskExport _taskExport;
	
    private class BluetoothControllerMsgImpl implements BluetoothControllerMsg { 
		public void onDeviceAttached () {
			// The flag becomes true only when initialisation succeeds; if it fails, the reader
			// stays marked disconnected and no listener call is made here.
			if (_btle.initWithThread()) {
				_state_isConnected = true;
				
				if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
					_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
				} else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
					_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
				}
			}
		}
		
		/**
		 * Clears the flag before notifying, so commands issued from the disconnect callback
		 * already return null, then asks the controller to start checking the connection again.
		 */
		public void onDeviceDetached() {
			_state_isConnected = false;
			_msg.bt_onReceiveMsgDisconnected();
			if(_btle != null){
				_btle.startCheckingConnection();
			}
				
		}
		
		public void onDeviceNotFound () {
			if(_btle != null)
			_btle.startCheckingConnection();
		}
		
	}

	public IDTechBluetoothLE(IDTechBluetoothMsg msg, Context context, IDT_Device.TaskExport TaskExport) {
		_msg = msg;
				
		_context = context;
				
		_state_isConnected = false;
		_taskExport = TaskExport;
		switch (_taskExport.getReaderType()){
		case DEVICE_VP3300_BT:
			break;
		case DEVICE_NEO2_BT:
			break;
		default:
			break;
		}
		
		// Built last, after every field the callbacks read is set; the callback object reads _btle
		// and _taskExport through the outer instance.
		_btle = new BluetoothLEController(context, _msg, new BluetoothControllerMsgImpl());		
	}

	/**
	 * Registers the receiver only once, then tries to initialise at once so an already attached
	 * reader is reported as connected. Here the reader type comes from Common.getDeviceType()
	 * instead of the task export.
	 */
	public void registerListen() {
		if(!_btle.isRegistered()){
			_btle.registerReceiver();
		}
		if (_btle.initWithThread()) {
			_state_isConnected = true;
			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
			} else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
			}
		
			_msg.bt_onReceiveMsgConnected();
		}
	}
	
	public void unregisterListen() {
		if(_btle.isRegistered()){
			_btle.unregisterReceiver();
		}
		
	}
	

	/**
	 * Asks the controller directly, so it can differ from the local flag that the send and read
	 * methods check.
	 */
	public boolean isReaderConnected() {
		
		return _btle.isConnected();
	}
	
	/**
	 * Returns null when the local flag is false; otherwise swipe is disabled, the hex text is
	 * framed by Common.makeCommand, and the controller's reply bytes are returned unchanged.
	 */
	public byte[] sendCommand(String strCommand, int iTimeout) {
		
		if (!_state_isConnected)
			return null;
		
		byte[] ret = null;
		
		_btle.disableSwipe();
		byte[] command = Common.makeCommand(strCommand);
		UMLog.i("**sendCommand**", Common.base16Encode(command) +" timeout: "+iTimeout);
		ret = _btle.sendCommand(command, iTimeout);
		
		return ret;
	}
	
	public byte[] sendCommandOnly(String strCommand, int iTimeout) {
		
		if (!_state_isConnected)
			return null;
		
		byte[] ret = null;
		
		_btle.disableSwipe();
		byte[] command = Common.makeCommand(strCommand);
		UMLog.i("**sendCommand**", Common.base16Encode(command) +" timeout: "+iTimeout);
		ret = _btle.sendCommandOnly(command, iTimeout);
		
		return ret;
	}
	
	/**
	 * Used only by the firmware thread; unlike sendCommand, it neither disables swipe nor logs the
	 * packet.
	 */
	private byte[] sendCommandFw(String strCommand) {
		
		if (!_state_isConnected) {
			return null;
		}
		
		byte[] ret = null;
		
		byte[] command = Common.makeCommand(strCommand);
		ret = _btle.sendCommandFw(command);
		
		return ret;
	}
	
	public boolean startSwipeCard() {
		UMLog.i(TAG, "To enable Swipe...");
		
		boolean ret = false;
		
		// On failure, this path resets the shared static IDT_Device.isCommandRunning flag; the
		// connected path leaves it unchanged.
		if (!_state_isConnected) {
			
			IDT_Device.isCommandRunning = false;
			return false;
		}
		
		ret = _btle.enableSwipe();
		
		return ret;
	}
	
	public boolean startListenCard() {
		UMLog.i(TAG, "To enable Listen...");
		
		if (!_state_isConnected)
			return false;
		
		boolean ret = false;
		
		ret = _btle.enableListen();
		
		return ret;
	}
	
	/**
	 * Has no connection check, so listen mode can be turned off even after a detach.
	 */
	public boolean stopListenCard() {
		UMLog.i(TAG, "To disable Listen...");
		
		boolean ret = false;
		
		ret = _btle.disableListen();
		
		return ret;
	}

	public void setConnected(boolean b) {
		
		_btle.setConnected(b);
		
	}
	
	public boolean startReadCard(int iTimeout, ResDataStruct resData) {
		UMLog.i(TAG, "To enable Swipe...");
		
		boolean ret = false;
		
		if (!_state_isConnected)
			return false;
		
		ret = _btle.enableRead(iTimeout, resData);
		
		return ret;
		
	}

	public boolean readMessage(int iTimeout, long commandTimestamp, ResDataStruct resData, boolean disableLCD) {
		UMLog.i(TAG, "To read message...");
		
		boolean ret = false;
		
		if (!_state_isConnected)
			return false;
		
		ret = _btle.readMessage(iTimeout, commandTimestamp, resData, disableLCD);
		
		return ret;
		
	}

	/**
	 * Same flow as sendCommand, but framing is done by makeCommandForRKI instead of
	 * Common.makeCommand.
	 */
	public byte[] sendCommandForRKI(String strCommand, int iTimeout) {
		
		if (!_state_isConnected)
			return null;
		
		byte[] ret = null;
		
		_btle.disableSwipe();
		byte[] command = makeCommandForRKI(strCommand);
		UMLog.i("**sendCommandForRKI**", Common.base16Encode(command) +" timeout: "+iTimeout);
		ret = _btle.sendCommand(command, iTimeout);
		
		return ret;
	}

	/**
	 * Frames hex text as STX, a two-byte little-endian body length, the body, LRC, SUM and ETX.
	 * For example, body "010203" gives length 3, which is written as "0300", LRC 00 (01^02^03),
	 * SUM 06, and so the frame "0203000102030006" + "03".
	 */
	private static byte[] makeCommandForRKI(String strCommand) {
		
		byte[] data = null;
		
		//validation check
		if (strCommand == null) {
			return null;
		}
		
		String strLRC = getLRC(strCommand);
		String strSUM = getSUM(strCommand);
		
		// Length counts bytes, two hex characters per byte; an odd trailing character is dropped
		// by the integer division.
		short length = (short)(strCommand.length() / 2);
		byte[] bLowHigh = new byte[] {0, 0};
		byte[] bLowLen = new byte[] {0};
		
		bLowHigh[0] = (byte)((length) & 0xFF);
		bLowHigh[1] = (byte)((length >> 8) & 0xFF);
		bLowLen[0] = bLowHigh[0];
		
		//length
		String strLength = Common.getHexStringFromBytes(bLowHigh);
		
		//<STX>, <LengthLow>, <LengthHigh>, body, <LRC>, <SUM>, <ETX>
		String commandData = "02" + 
				strLength + 
				strCommand + 
				strLRC + 
				strSUM + 
				"03";
		
		data = Common.getByteArray(commandData);
		
		return data;
	}
	
	public void stopSwipeCard() {
		UMLog.i(TAG, "To disable Swipe...");
		_btle.disableSwipe();
	}
	
	/**
	 * Always reports true; the controller's handling of the value is not checked.
	 */
	public boolean setTimeoutOfSwipeCard(int timeout) {
		
		_btle.setTimeoutOfSwipeCard(timeout);
		
		return true;
	}
	
	/**
	 * Succeeds only when a reply arrives within the timeout of 30 and its byte at index 3 is 0x06.
	 */
	public boolean enterBootloader() {
		
		boolean ret = false ;
		
		if (_btle != null) {
			byte[] bRet = sendCommand("78467A495246570000000000000000", 30);
			if (bRet != null) {
				UMLog.w(TAG, "RET: " + Common.base16Encode(bRet));
				if (bRet[3] == 0x06) {
					ret = true;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Returns true as soon as the thread starts; the real outcome arrives later through
	 * onReceiveMsgUpdateFirmwareResult.
	 */
	public boolean updateFirmware(FirmwareUpdateToolMsg _umtMsg, FirmwareUpdateTool.FMStruct fmFile) {
		
		boolean ret = false;
		
		if (_btle == null) {
			return ret;
		}
		
		FwUpdateThread fwThread = new FwUpdateThread(fmFile, _umtMsg);
		fwThread.start();
		
		ret = true;
		
		return ret;
	}
	
	private class FwUpdateThread extends Thread {
		
		FirmwareUpdateTool.FMStruct fmFile;
		FirmwareUpdateToolMsg _umtMsg;
		
		public FwUpdateThread(FirmwareUpdateTool.FMStruct fmStruct, FirmwareUpdateToolMsg umtMsg) {
			fmFile = fmStruct;
			_umtMsg = umtMsg;
		}
		@Override
		public void run() {
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(0);
			// start firmware update
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(1);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			//Block #0
			byte[] resp = sendCommandFw("4200" + "00" + Common.base16Encode(fmFile.getBlock(0)));
			if (resp == null) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
			} else if (resp[3] == 0x06) {
				UMLog.i(TAG, "Block #0 sent successfully.");
				//<-- Start #Block
				for(int block = 0; block < fmFile.N; block++){
					//block progress
					
					int progress =(block + 2) * 100 / (fmFile.N + 3);
					
					_umtMsg.onReceiveMsgUpdateFirmwareProgress(progress);
					
					// getBlock(0) was sent before the loop, so data blocks are numbered from 1.
					int blockNumber = block + 1;
					//Block #xxx-0
					byte[] packet = new byte[1027];
					packet[0] = (byte)0x42;
					packet[1] = (byte)blockNumber;
					packet[2] = 0x00;
					//set data
					System.arraycopy(fmFile.getBlock(blockNumber), 0, packet, 3, 1024);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
						resp = sendCommandFw(Common.getHexStringFromBytes(packet));
					if (resp == null) {
						UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-0)");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
						return;
					} else if (resp[3] != 0x6) {
						UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-0)");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
						return;
					} else {
						UMLog.i(TAG, "Block #" + blockNumber + "-0 sent successfully.");
					}
					
					//Block #xxx-1
					packet = new byte[1027];
					packet[0] = (byte)0x42;
					packet[1] = (byte)blockNumber;
					packet[2] = 0x01;
					//set data
					System.arraycopy(fmFile.getBlock(blockNumber), 1024, packet, 3, 1024);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
						resp = sendCommandFw(Common.getHexStringFromBytes(packet));
					if (resp == null) {
						UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-1)");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
						return;
					} else if (resp[3] != 0x6) {
						UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-1)");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
						return;
					} else {
						UMLog.i(TAG, "Block #" + blockNumber + "-1 sent successfully.");
					}
					
					//Block #xxx-2
					packet = new byte[1+1+1+256];
					packet[0] = (byte)0x42;
					packet[1] = (byte)blockNumber;
					packet[2] = 0x02;
					//set data
					System.arraycopy(fmFile.getBlock(blockNumber), 1024+1024, packet, 3, 256);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
						resp = sendCommandFw(Common.getHexStringFromBytes(packet));
					if (resp == null) {
						UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-2)");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
						return;
					} else if (resp[3] != 0x6) {
						UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-2)");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
						return;
					} else {
						UMLog.i(TAG, "Block #" + blockNumber + "-2 sent successfully.");
					}
				}//<-- End #Block
				
				// Progress sent just before the checksum block, one step short of the N+3 total.
				int progress = 	(fmFile.N + 2) * 100 / (fmFile.N + 3);

				_umtMsg.onReceiveMsgUpdateFirmwareProgress(progress);
				
				//Checksum block
				byte[] packet = new byte[1+1+1+256];
				packet[0] = (byte)0x42;
				// Block number and sub-index are both 0xFF here, which marks this packet apart
				// from the data packets.
				packet[1] = (byte)0xFF;
				packet[2] = (byte)0xFF;
				//set data
				System.arraycopy(fmFile.blockN, 0, packet, 3, 256);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					resp = sendCommandFw(Common.base16Encode(packet));
				if (resp == null) {
					UMLog.i(TAG, "notify failed firmware update (checksum block)");
					// A checksum failure reports 304, unlike block failures, which report 303; 301
					// is reported only after every packet is acknowledged.
					_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
				} else if (resp[3] != 0x6) {
					UMLog.i(TAG, "notify failed firmware update ((checksum block))");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
				} else {
					UMLog.i(TAG, "Checksum block sent successfully.");
					
					UMLog.i(TAG, "notify finished successfully");

					_umtMsg.onReceiveMsgUpdateFirmwareResult(301);//success
				}
			} else {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
			}
		}
	}
	
	/**
	 * Adds every byte into one byte, so the sum wraps modulo 256; for example, bytes FF and 02
	 * give 01.
	 */
	private static String getSUM(String strData) 
	{
		byte[] temp = Common.getByteArray(strData);
		byte[] sum = new byte[] {temp[0]};	 
		
		for (int i = 1 ; i < temp.length ; i++) 
		{
			sum[0] += temp[i];	  
		}
		
		return Common.getHexStringFromBytes(sum);   
	}
	
	/**
	 * XORs all body bytes together, starting from the first byte; the result is returned as hex
	 * text from Common.getHexStringFromBytes.
	 */
	public static String getLRC(String strData) 
	{
		byte[] temp = Common.getByteArray(strData);
		byte[] lrc = new byte[] {temp[0]};	 
		
		for (int i = 1 ; i < temp.length ; i++) 
		{
			lrc[0] ^= temp[i];	  
		}
		
		return Common.getHexStringFromBytes(lrc);   
	}

}
