package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;

public class IDT_Device
{
	private IDTechUsbHid _usb = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;

	/**
	 * Static, so it is shared by all instances.
	 */
	private static boolean _ignorePing = false;
	private boolean readyForNextCommand;

	// Command switches
	public static boolean isAutoPollOn = false;
	/**
	 * These static flags are shared by all instances. waitForNotification reads isNotificationOn,
	 * isAutoPollOn and isCheckingNotification.
	 */
	public static boolean isNotificationOn = false;
	public static boolean isCommandRunning = false;
	public static boolean isCheckingNotification = false;
	public static boolean readyForCardSwipe = true;

	private ReaderInfo.DEVICE_TYPE connectedDevice;
	private final CommManagerAudio _umMan;

	private OnReceiverListener m_recListener;
	private final TaskManager taskManager;


	/**
	 * Sends a hex command over the active transport and blocks for the reply, which is copied into
	 * respData.resData, so respData must be non-null. UniMag Pro is refused before anything is
	 * sent.
	 */
	private TaskManager.TaskStartRet sendCommand_helper(String cmd, int timeout, ResDataStruct respData) {
		TaskManager.TaskStartRet ret;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			ret = TaskManager.TaskStartRet.NOT_SUPPORTED;
		} else {
			byte[] command = null;

			if (isAudioDeviceSelected()) {
				Common.beginTimeEachCmd = Common.getCurrentTime();
				// A zero timeout means a default of 5 in Common.commandTime. The timeout argument
				// itself is not changed on the audio path.
				if (timeout == 0) {
					Common.commandTime = 5;
				} else {
					Common.commandTime = timeout;
				}

				// Used only by the makeCommand branch below. The value 200 applies when no config
				// has been loaded.
				int powerupBeforeCmd = 200;
				if (_umMan.getCfg_config() != null) {
					powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();
				}


				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
				{
					command = Common.base16Decode(cmd);
					m_recListener.dataInOutMonitor(command, false);
					ret = taskManager.task_start_command_synchro(command, respData);
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					// Set for these audio-jack readers on every command and never cleared here. It
					// is static, so it affects all instances.
					_ignorePing = true;
					if (cmd == null) //Special case for wake command
					{
						command = null;
						m_recListener.dataInOutMonitor(command, false);
						ret = taskManager.task_start_command_synchro(null, respData);
					} else {
						command = Common.getBytesFromHexString(Common.packageCommandForVendi(cmd));
						m_recListener.dataInOutMonitor(command, false);
						ret = taskManager.task_start_command_synchro(command, respData);
					}
				} else {
					command = Common.makeCommand(cmd, powerupBeforeCmd);
					m_recListener.dataInOutMonitor(command, false);
					ret = taskManager.task_start_command_synchro(command, respData);
				}
				// A busy result is kept as it is. Any other result with no response data,
				// including SUCCESS, is reported as NO_RESPONSE.
				if (ret == TaskManager.TaskStartRet.SDK_BUSY) {
					ret = TaskManager.TaskStartRet.SDK_BUSY;
				} else if (respData.resData == null) {
					ret = TaskManager.TaskStartRet.NO_RESPONSE;
				}
			} else if (isBluetoothDeviceSelected()) {
				command = Common.makeCommand(cmd);
				m_recListener.dataInOutMonitor(command, false);
				// The hex string is sent. The framed bytes above only go to the monitor.
				byte[] ret1 = _bt.sendCommand(cmd, timeout);
				if (ret1 == null) {
					ret = TaskManager.TaskStartRet.NO_RESPONSE;
				} else {
					respData.resData = new byte[ret1.length];
					System.arraycopy(ret1, 0, respData.resData, 0, ret1.length);
					ret = TaskManager.TaskStartRet.SUCCESS;
				}
			} else if (isBluetoothLEDeviceSelected()) {

				command = Common.makeCommand(cmd);
				if (command.length > 2048)        //BLE max command size limit is 2048
				{
					// The limit is checked on the framed bytes, not the hex string. An oversize
					// command is neither sent nor shown to the monitor.
					ret = TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
				} else {
					m_recListener.dataInOutMonitor(command, false);
					byte[] ret1 = _btle.sendCommand(cmd, timeout);
					if (ret1 == null) {
						ret = TaskManager.TaskStartRet.NO_RESPONSE;
					} else {
						respData.resData = new byte[ret1.length];
						System.arraycopy(ret1, 0, respData.resData, 0, ret1.length);
						ret = TaskManager.TaskStartRet.SUCCESS;
					}
				}
			} else {
				//USB HID
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					// A zero timeout becomes 5 for these readers and is passed on to the send.
					// MiniSmart II and Augusta get the same default without touching
					// Common.commandTime. Other USB readers pass 0 through.
					if (timeout == 0) {
						Common.commandTime = 5;
						timeout = 5;
					} else {
						Common.commandTime = timeout;
					}
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					if (timeout == 0) {
						timeout = 5;
					}
				}

				command = Common.makeCommand(cmd);
				byte[] cmd_no_len = null;
				// For these USB readers the monitor gets the framed command minus its first byte.
				// VP8800 shares the timeout default above but not this trim, so its monitor copy
				// is the full frame. A 10-byte frame shows as 9 bytes, and a 1-byte frame leaves
				// cmd_no_len null.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
					if (command != null && command.length > 1) {
						cmd_no_len = new byte[command.length - 1];
						System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
					}
				} else {
					if (command != null && command.length > 0) {
						cmd_no_len = new byte[command.length];
						System.arraycopy(command, 0, cmd_no_len, 0, cmd_no_len.length);
					}
				}
				m_recListener.dataInOutMonitor(cmd_no_len, false);
				// A null frame leaves respData unchanged and returns SUCCESS without a reply.
				if (command == null) //wake up
				{
					_usb.PAT_Wakeup();
					ret = TaskManager.TaskStartRet.SUCCESS;
				} else {
					// The hex string cmd is what goes to the reader. The bytes from makeCommand
					// only feed the monitor and the wake-up test.
					byte[] ret1 = _usb.sendCommand(cmd, timeout);
					if (ret1 == null) {
						ret = TaskManager.TaskStartRet.NO_RESPONSE;
					} else {
						respData.resData = new byte[ret1.length];
						System.arraycopy(ret1, 0, respData.resData, 0, ret1.length);
						ret = TaskManager.TaskStartRet.SUCCESS;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Same routing as sendCommand_helper, but no reply is awaited. Bluetooth, BLE and USB report
	 * SUCCESS once the send call returns.
	 */
	private TaskManager.TaskStartRet sendCommandOnly_helper(String cmd, int timeout) {
		TaskManager.TaskStartRet ret;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			ret = TaskManager.TaskStartRet.NOT_SUPPORTED;
		} else {
			byte[] command = null;

			if (isAudioDeviceSelected()) {
				Common.beginTimeEachCmd = Common.getCurrentTime();
				if (timeout == 0) {
					Common.commandTime = 5;
				} else {
					Common.commandTime = timeout;
				}

				int powerupBeforeCmd = 200;
				if (_umMan.getCfg_config() != null) {
					powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();
				}


				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
					command = Common.base16Decode(cmd);
					m_recListener.dataInOutMonitor(command, false);
					ret = taskManager.task_start_command_send_only_synchro(command);
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					_ignorePing = true;
					if (cmd == null) //Special case for wake command
					{
						command = null;
						m_recListener.dataInOutMonitor(command, false);
						ret = taskManager.task_start_command_send_only_synchro(null);
					} else {
						command = Common.getBytesFromHexString(Common.packageCommandForVendi(cmd));
						m_recListener.dataInOutMonitor(command, false);
						ret = taskManager.task_start_command_send_only_synchro(command);
					}
				} else {
					command = Common.makeCommand(cmd, powerupBeforeCmd);
					m_recListener.dataInOutMonitor(command, false);
					ret = taskManager.task_start_command_send_only_synchro(command);
				}

				// Only a busy result is passed through. No reply is expected, so there is no
				// NO_RESPONSE mapping.
				if (ret == TaskManager.TaskStartRet.SDK_BUSY) {
					ret = TaskManager.TaskStartRet.SDK_BUSY;
				}
			} else if (isBluetoothDeviceSelected()) {
				command = Common.makeCommand(cmd);
				m_recListener.dataInOutMonitor(command, false);
				_bt.sendCommandOnly(cmd, timeout);
				ret = TaskManager.TaskStartRet.SUCCESS;
			} else if (isBluetoothLEDeviceSelected()) {

				command = Common.makeCommand(cmd);
				if (command.length > 2048)        //BLE max command size limit is 2048
				{
					ret = TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
				} else {
					m_recListener.dataInOutMonitor(command, false);
					_btle.sendCommandOnly(cmd, timeout);
					ret = TaskManager.TaskStartRet.SUCCESS;
				}
			} else {
				//USB HID
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					if (timeout == 0) {
						Common.commandTime = 5;
						timeout = 5;
					} else {
						Common.commandTime = timeout;
					}
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					if (timeout == 0) {
						timeout = 5;
					}
				}

				command = Common.makeCommand(cmd);
				byte[] cmd_no_len = null;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
					if (command != null && command.length > 1) {
						cmd_no_len = new byte[command.length - 1];
						System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
					}
				} else {
					if (command != null && command.length > 0) {
						cmd_no_len = new byte[command.length];
						System.arraycopy(command, 0, cmd_no_len, 0, cmd_no_len.length);
					}
				}
				m_recListener.dataInOutMonitor(cmd_no_len, false);
				if (command == null) //wake up
				{
					_usb.PAT_Wakeup();
					ret = TaskManager.TaskStartRet.SUCCESS;
				} else {
					_usb.sendCommandOnly(cmd, timeout);
					ret = TaskManager.TaskStartRet.SUCCESS;
				}
			}
		}
		return ret;
	}

	/**
	 * MiniSmart II waits only when notifications are on, and other readers only when auto poll is
	 * on. The wait polls every 100 ms with no limit. An interrupt is printed and the wait goes on.
	 */
	private void waitForNotification() {
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
			if (isNotificationOn) {
				//Don't process command if it's busy processing check notification
				while (isCheckingNotification) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (isAutoPollOn) {
				//Don't process command if it's busy processing check notification
				while (isCheckingNotification) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public String config_getSDKVersion() //Returns the SDK version string.
	{
		return _umMan.getInfo_SDKVersionString();
	}


	public int device_getFirmwareVersion(StringBuilder version) {
		int ec;
		int loopNum;
		String ver;
		TaskManager.TaskStartRet r;

		// Checks run in this order: readiness, then connection, then the null builder. A busy SDK
		// therefore reports 29696 even when disconnected.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!device_isConnected()) {
			return 1;
		} else if (version == null) {
			return 27392;
		}

		ResDataStruct respData = new ResDataStruct();

		// Set before anything is sent. Every return from here on must clear it, including the
		// early returns inside the loop.
		isCommandRunning = true;

		//wait if Auto Poll or notification is running
		waitForNotification();

		//UniMag, UniJack and BTMag: send 02 52 22 03 71
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			r = sendCommand_helper("0252220371", 0, respData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			byte cmd_type = (byte) 0x00;
			byte cmd = (byte) 0x29;
			byte rt = (byte) 0x09;
			int cmd_len;

			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				//audio jack readers: wait for the device before sending
				waitForVivo();
			}

			loopNum = 0;
			do {
				// The loop test runs after loopNum++, so loopNum < 1 is false after the first pass
				// and the command is sent exactly once.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, cmd_type, new byte[]{})), 0, respData);
				loopNum++;

				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;

						return 21;
					} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
						isCommandRunning = false;

						return 3;
					}
					// Reset on each pass so that a status from an earlier response cannot satisfy
					// the loop test.
					rt = (byte) 0x09;
					cmd_len = respData.resData.length;
					// Parsing needs at least 14 bytes. Byte 10 echoes the command, byte 11 is the
					// status, byte 13 is the version length, and the version text starts at 14.
					// With a 20-byte reply and a length of 6, bytes 14 to 19 are read. A larger
					// length leaves version untouched.
					if (cmd_len > 13) {
						rt = respData.resData[11];
						cmd = respData.resData[10];

						if (rt == (byte) 0 && cmd == (byte) 0x29) {
							int nFirmLen = (respData.resData[13] & 0xFF);
							// Keeps the copy inside the reply.
							if (nFirmLen <= cmd_len - 14) {
								byte[] firm = new byte[nFirmLen];
								System.arraycopy(respData.resData, 14, firm, 0, firm.length);
								ver = Common.getAsciiFromByte(firm);
								version.append(ver);
							}
						}
					}
				}
			} while (loopNum < 1 && rt == (byte) 0 && cmd != (byte) 0x29);

			isCommandRunning = false;

			// These readers return here. The parse below serves only the other readers.
			return returnACK(r, respData);
		} else {
			boolean needTimeDebug = false;

			if (needTimeDebug) {
				int fwTimeout_PAT110 = 300;
				byte[] byteTimeoutPAT110 = new byte[1];
				byteTimeoutPAT110[0] = (byte) fwTimeout_PAT110;
				String timeoutPAT110 = Common.getHexStringFromBytes(byteTimeoutPAT110);
				r = sendCommand_helper("784601" + timeoutPAT110, 0, respData);
			} else {
				r = sendCommand_helper("784601", 0, respData);
			}
		}
		ec = returnACK(r, respData);
		if (ec == 0) {
			int len;
			int index;
			byte[] buff = respData.resData;

			len = respData.resData.length;
			ver = new String();
			// The copyOfRange end is exclusive, so len is an end index, not a count. A 12-byte
			// reply on the default path gives bytes 4 to 8, and a 10-byte UniMag reply gives bytes
			// 2 to 7. When len equals index, an empty string is appended.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				index = 2;
				len = len - 2;
			} else {
				index = 4;
				len = len - 3;
			}
			if (len >= index) {
				byte[] slice = Arrays.copyOfRange(buff, index, len);
				ver = Common.byteToString(slice);

				version.append(ver);
			}
		}
		isCommandRunning = false;
		return ec;
	}


}
