/*
 * Wraps a BluetoothController to give a reader connection, command sending, card swipe and read
 * control, and a firmware upload that runs on a background thread. The volatile connection flag is
 * set when the controller's initWithThread succeeds, either in registerListen or on an attach
 * event, and cleared on detach. Most send and read calls return null or false while the flag is
 * clear. The inner callback class links controller events back to this flag, to the reader type
 * stored in the task export, and to the caller's disconnect message.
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

public class IDTechBluetooth 
{
	private final static String TAG = "SDK::BT";
	private final static String SDK_VER_STRING = "ID TECH Bluetooth SDK Ver 1.0";
	
	private BluetoothController _bt = null;
	private IDTechBluetoothMsg _msg = null;
	/**
	 * Written by the controller's callback and read by command calls, which may run on other
	 * threads, so it is volatile.
	 */
	private volatile boolean _state_isConnected = false;
	private Context _context = null;
	private IDT_Device.TaskExport _taskExport;

	public IDTechBluetooth(IDTechBluetoothMsg callback, Context c, IDT_Device.TaskExport taskExport)
	{	
		_msg = callback;
		_context = c;
		_state_isConnected = false;
		_taskExport=taskExport;
		
		_bt = new BluetoothController(c, _msg, new BluetoothControllerMsgImpl());
	}
	public static String getSDKVersionInfo()
	{
		return SDK_VER_STRING;
	}

	/**
	 * Registers the receiver only when it is not already registered, so repeated calls do not
	 * register twice. The reader type is then copied from Common into the task export, but only
	 * when the controller's initWithThread succeeds.
	 */
	public void registerListen()
	{
		if (!_bt.isRegistered())
			_bt.registerReceiver();
		
		if (_bt.initWithThread())
		{
			_state_isConnected = true;
			if ( Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY)
			{
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY);
			}
			else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
			{
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG);
			}
		}
		
	}
	
	public void unregisterListen()
	{
		if (_bt.isRegistered())
			_bt.unregisterReceiver();
	}
	
	public boolean isReaderConnected()  
	{
		return _bt.isConnected();
	}
	
	public byte[] sendCommand(String cmd, int timeout)
	{
		// Until registerListen or an attach event has succeeded, no command is sent and the caller
		// gets null.
		if (_state_isConnected == false)
			return null;
		
		// Swipe mode is turned off before every framed command. sendCommandOnly does the same, but
		// sendCommandFw does not.
		_bt.disableSwipe();
		
		byte[] command = Common.makeCommand(cmd);
		UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: " + timeout);
		
		return _bt.sendCommand(command, timeout);
	}
	
	public byte[] sendCommandOnly(String cmd, int timeout)
	{
		if (_state_isConnected == false)
			return null;
		
		_bt.disableSwipe();
		
		byte[] command = Common.makeCommand(cmd);
		UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: " + timeout);
		
		return _bt.sendCommandOnly(command, timeout);
	}
	
	private byte[] sendCommandFw(String cmd)
	{
		if (_state_isConnected == false)
			return null;
		
		byte[] command = Common.makeCommand(cmd);
		
		return _bt.sendCommandFw(command);
	}
	
	public boolean startSwipeCard()
	{
		UMLog.i(TAG, "To enable Swipe...");
		if (_state_isConnected == false) {
			// Clears the shared command-running flag before failing, so it does not stay set when
			// no swipe was started.
			IDT_Device.isCommandRunning=false;
			return false;
		}
		
		return _bt.enableSwipe();
	}
	
	public boolean startReadCard(int timeout,ResDataStruct respData)
	{
		UMLog.i(TAG, "To enable Swipe...");
		if (_state_isConnected == false)
			return false;
		
		return _bt.enableRead(timeout,respData);
	}

	public boolean readMessage(int timeout,long currentTime,ResDataStruct respData)
	{
		UMLog.i(TAG, "To read message...");
		if (_state_isConnected == false)
			return false;
		
		return _bt.readMessage(timeout,currentTime,respData);
	}

	/**
	 * Has no connection check and always forwards the disable request to the controller.
	 */
	public void stopSwipeCard() 
	{
		UMLog.i(TAG, "To disable Swipe...");
		_bt.disableSwipe();
	}
	
	/**
	 * Always reports true, whatever the controller does with the value.
	 */
	public boolean setTimeoutOfSwipeCard(int timeoutValue){
		_bt.setTimeoutOfSwipeCard(timeoutValue);
		
		return true;
	}

	public boolean enterBootloader() 
	{	
		if (_bt == null)
			return false;
		
		// Waits up to 30 for a reply. The call succeeds only when the reply's fourth byte is 0x06,
		// and a null reply counts as failure.
		byte[] ret = sendCommand("78467A495246570000000000000000", 30);
		
		if (ret != null)
		{
			UMLog.w(TAG, "RET: " + Common.base16Encode(ret));
			if (ret[3] == (byte) 0x06)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true as soon as the thread starts. Progress and the final result reach the caller
	 * only through _umtMsg.
	 */
	public boolean updateFirmware(FirmwareUpdateToolMsg _umtMsg, FirmwareUpdateTool.FMStruct fmFile)
	{		
		if (_bt == null)
			return false;
		
		FwUpdateThread fwThread = new FwUpdateThread(fmFile, _umtMsg);
		fwThread.start();
		return true;
	}

	private class FwUpdateThread extends Thread {

		FirmwareUpdateTool.FMStruct fmFile;
		FirmwareUpdateToolMsg _umtMsg;

		public FwUpdateThread(FirmwareUpdateTool.FMStruct fm, FirmwareUpdateToolMsg msg) {
			fmFile = fm;
			_umtMsg = msg;
		}

		@Override
		public void run() {
			// Sends block 0 whole, then blocks 1..N in three frames each, then a closing frame
			// built from blockN. Each send sleeps 100 ms first and stops at the first null reply
			// or reply whose fourth byte is not 0x06. Data frames report result 303, the closing
			// frame 304, and full success 301.
			byte[] ret;
			String command;
			int curBlock;
			int currentProgress;

			_umtMsg.onReceiveMsgUpdateFirmwareProgress(0);

			/* Block #0 */

			_umtMsg.onReceiveMsgUpdateFirmwareProgress(1);

			try {
				// An interrupt here only prints a trace, and the transfer carries on.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			command = "420000";
			command += Common.base16Encode(fmFile.getBlock(0));

			ret = sendCommandFw(command);

			if (ret == null) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
				return;
			} else if (ret[3] != (byte) 0x06) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
				return;
			} else
				UMLog.i(TAG, "Block #0 sent successfully.");

			for (curBlock = 0; curBlock < fmFile.N; curBlock++) 
			{
				// Progress spreads over N+3 steps. With N = 10, the first loop pass reports
				// 2*100/13 = 15 and the last reports 11*100/13 = 84.
				currentProgress = (curBlock + 2) * 100 / (fmFile.N + 3);

				_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);

				/* Each block is sent in three parts: 1024, 1024 and 256 bytes */
				int blockNumber = curBlock + 1;
				// Each frame is header byte 0x42, then the block number, then the part index, then
				// the payload. A 2304-byte block is split into parts 0, 1 and 2 of 1024, 1024 and
				// 256 bytes.
				byte[] c = new byte[1+1+1+1024];
				c[0] = 0x42;
				// The cast keeps only the low 8 bits, so block 256 would be sent as 0.
				c[1] = (byte) blockNumber;
				c[2] = 0;

				// getBlock must return at least 2304 bytes, or one of the three copies throws.
				System.arraycopy(fmFile.getBlock(blockNumber), 0, c, 3, 1024);
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				command = Common.getHexStringFromBytes(c);
				ret = sendCommandFw(command);

				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-0)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else if (ret[3] != (byte) 0x06) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-0)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else
					UMLog.i(TAG, "Block #" + blockNumber + "-0 sent successfully.");

				c = new byte[1+1+1+1024];
				c[0] = 0x42;
				c[1] = (byte) blockNumber;
				c[2] = 1;

				System.arraycopy(fmFile.getBlock(blockNumber), 1024, c, 3, 1024);
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				command = Common.getHexStringFromBytes(c);
				ret = sendCommandFw(command);

				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-1)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else if (ret[3] != (byte) 0x06) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-1)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else
					UMLog.i(TAG, "Block #" + blockNumber + "-1 sent successfully.");

				c = new byte[1+1+1+256];
				c[0] = 0x42;
				c[1] = (byte) blockNumber;
				c[2] = 2;

				System.arraycopy(fmFile.getBlock(blockNumber), 2048, c, 3, 256);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				command = Common.getHexStringFromBytes(c);
				ret = sendCommandFw(command);

				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-2)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else if (ret[3] != (byte) 0x06) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-2)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else
					UMLog.i(TAG, "Block #" + blockNumber + "-2 sent successfully.");
			}

			// With N = 10 this reports 12*100/13 = 92, so 100 is never sent as a progress value.
			currentProgress = (fmFile.N + 2) * 100 / (fmFile.N + 3);
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);

			/* Checksum block */
			byte[] c = new byte[1+1+1+256];
			c[0] = 0x42;
			// 0xFF in both number and part bytes marks this frame apart from the numbered data
			// frames.
			c[1] = (byte) 0xFF;
			c[2] = (byte) 0xFF;

			// Only the first 256 bytes of blockN are sent.
			System.arraycopy(fmFile.blockN, 0, c, 3, 256);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			command = Common.base16Encode(c);
			ret = sendCommandFw(command);							

			if (ret == null) {
				UMLog.i(TAG, "notify failed firmware update (checksum block)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
				return;
			} else if (ret[3] != (byte) 0x06) {
				UMLog.i(TAG, "notify failed firmware update ((checksum block))");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
				return;
			} else {
				UMLog.i(TAG, "Checksum block sent successfully.");
			}

			UMLog.i(TAG, "notify finished successfully");
			_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
		}
	}
	
	/**
	 * Adds all bytes with wraparound into one byte. For example, "FF02" gives 0xFF + 0x02 = 0x101,
	 * kept as 0x01. The input must decode to at least one byte, or data[0] throws.
	 */
	private static String getSUM(String strData)
	{
		byte[] data = Common.getByteArray(strData);
    	byte[] sum = new byte[] { data[0] };
    	
    	for (int i = 1; i < data.length; i++)
    		sum[0] += data[i];
    	
    	return Common.getHexStringFromBytes(sum);
	}
	
	/**
	 * XORs all decoded bytes into one. For example, "0102" gives 0x01 ^ 0x02 = 0x03. As with
	 * getSUM, empty input throws at data[0].
	 */
	public static String getLRC(String strData)
	{
		byte[] data = Common.getByteArray(strData);
    	byte[] lrc = new byte[] { data[0] };
    	
    	for (int i = 1; i < data.length; i++)
    		lrc[0] ^= data[i];
    	
    	return Common.getHexStringFromBytes(lrc);
	}
	
	private class BluetoothControllerMsgImpl implements BluetoothControllerMsg 
	{
		@Override
		public void onDeviceAttached() 
		{
			// Uses the same steps as registerListen, so a device attached later is set up the same
			// way as one found at registration.
			if (_bt.initWithThread())
			{
				_state_isConnected = true;
				if ( Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY)
				{
					_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY);
				}
				else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
				{
					_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG);
				}
			}
		}

		@Override
		public void onDeviceDetached() 
		{
			// The flag is cleared before the caller is told, so commands issued from the
			// disconnect callback already return null or false.
			_state_isConnected = false;
			_msg.bt_onReceiveMsgDisconnected();

			// Restarts connection polling so a later attach can bring the reader back.
			if (_bt != null)
				_bt.startCheckingConnection();
		}
		
		@Override
		public void onDeviceNotFound() 
		{
			// Keeps polling after a failed search, in the same way as after a detach.
			if (_bt != null)
				_bt.startCheckingConnection();
		}	
	}
	

}
