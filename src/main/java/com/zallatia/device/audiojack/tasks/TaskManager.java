/*
 * Runs reader operations one at a time, each as a Task on its own thread, after checking that the
 * reader, configuration and connection state allow it. Each task_start_* method calls
 * task_checkStatusAndWarn with the conditions it needs, then task_setAndStart records the task in
 * _state_task and runingTask and starts its thread. A non-null _state_task is what makes later
 * starts fail with SDK_BUSY until task_stop, task_signalStoppedStatus or release clears it. The
 * synchronous command and receive methods instead run on the caller's thread without touching
 * _state_task, and task_start_receive_synchro reassembles multi-frame reader responses into one
 * buffer.
 */
package com.zallatia.device.audiojack.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.OnReceiverListenerPIN;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.config.UmXmlParser;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;

import java.util.ArrayList;
import java.util.List;

public class TaskManager
{
	private final static String TAG = "SDK::TaskManager";

	public enum TaskType
	{
		Connect,
		Swipe,
		Command,
		FwUpdate,
		RemoteKeyInjection,
		AutoConfig,
		EMVL2,
	}
	/**
	 * Serves both as the result of every start method and as the list of conditions passed to
	 * task_checkStatusAndWarn, where SUCCESS is not a valid condition.
	 */
	public enum TaskStartRet
	{
		SUCCESS,
		NO_READER,
		SDK_BUSY,
		NO_CONFIG,
		NOT_CONNECTED,
		NOT_SUPPORTED,
		NO_RESPONSE,
		BLE_CMD_OVERFLOW,
		FAILED
	}
	/**
	 * Kind of work recorded by task_setAndStart alongside the task; getRuningTaskCode turns it
	 * into a numeric code.
	 */
	public enum RUNING_TASK
	{
		NONE_TASK,
		TASK_MSR,
		TASK_PIN,
		TASK_EMVL2,
		TASK_CONNECT,
		TASK_COMMAND,
		TASK_AUTO_CONFIG,
		TASK_POWER,
		TASK_FW_UPDATE,
		TASK_RKI,
	}

	private final OnReceiverListener _umrMsg;
	private final OnReceiverListenerPIN _umrPINMsg;
	private final Context _context;
	private ReaderCommunication _readerCommunication;
	/**
	 * Non-null means busy: the SDK_BUSY check reads it, and it is cleared from other threads,
	 * including the main looper in task_signalStoppedStatus.
	 */
	private volatile Task _state_task;
	private volatile Task waitingTask;
	/**
	 * Joined by task_stop so that the cancelled task has fully exited before the state is reset.
	 */
	private volatile Thread _state_task_thread;
	private volatile RUNING_TASK runingTask;
	/**
	 * Most recent CommandSynchroTask from the synchronous command methods; it is not cleared
	 * afterwards, so cancelCurrentCommand always targets the last one created.
	 */
	private CommandSynchroTask theCmd;
	private IDT_Device.TaskExport _taskExport;
	/**
	 * MSR timeout restored by the constructors and by release.
	 */
	private final double defaultTimeoutSec = 32.0;
	/**
	 * Changed through setWaitingResponseTimeout; it is read when swipe and UniPay receive tasks
	 * are constructed, so a new value only affects tasks created afterwards.
	 */
	private double _cfg_waitingMSRResponseTimeout;
	private double _cfg_waitingPINResponseTimeout = 30.0;
	private double _cfg_waitingAPDUResponseTimeout = 5.0;
	private double _cfg_waitingEMVResponseTimeout = 30.0;
	/**
	 * Passed to ConnectTask and AutoConfigTask; both connect-start methods reset it to true, or to
	 * false for a UniMag Pro reader.
	 */
	private boolean _cfg_connectReaderWithCommand;

	/**
	 * Builds a manager without a PIN listener, so _umrPINMsg stays null; no reader is attached
	 * until setReaderCommunication is called.
	 */
	public TaskManager(OnReceiverListener umr, Context c, IDT_Device.TaskExport exporter)
	{
		_cfg_connectReaderWithCommand = true;
		_umrMsg = umr;
		_umrPINMsg = null;
		_context = c;
		_readerCommunication = null;
		_state_task = null;
		waitingTask = null;
		_state_task_thread = null;
		_taskExport = exporter;
		runingTask = RUNING_TASK.NONE_TASK;
		_cfg_waitingMSRResponseTimeout = defaultTimeoutSec;
		_cfg_connectReaderWithCommand = true;
	}

    /**
     * Same start state as the other constructor, but keeps the PIN listener.
     */
    public TaskManager(OnReceiverListener umr, OnReceiverListenerPIN umrPIN, Context c, IDT_Device.TaskExport exporter)
    {
        _cfg_connectReaderWithCommand = true;
        _umrMsg = umr;
        _umrPINMsg = umrPIN;
        _context = c;
        _readerCommunication = null;
        _state_task = null;
        waitingTask = null;
        _state_task_thread = null;
        _taskExport = exporter;
        runingTask = RUNING_TASK.NONE_TASK;
        _cfg_waitingMSRResponseTimeout = defaultTimeoutSec;
        _cfg_connectReaderWithCommand = true;
    }

	public RUNING_TASK getState_getRunningTask(){
		return runingTask;
	}

	/**
	 * Until this gives a non-null reader, every check that includes NO_READER fails.
	 */
	public void setReaderCommunication(ReaderCommunication rc)
	{
		_readerCommunication = rc;
	}

	public ReaderCommunication getReaderCommunication(){
		return _readerCommunication;
	}

	/**
	 * Drops the references to the current task and thread without cancelling or joining them, and
	 * restores the MSR timeout and connect flag; the PIN, APDU and EMV timeouts keep their values.
	 */
	public void release(){
		_state_task = null;
		waitingTask = null;
		runingTask = RUNING_TASK.NONE_TASK;
		_state_task_thread = null;


		_cfg_waitingMSRResponseTimeout = defaultTimeoutSec;

		_cfg_connectReaderWithCommand = true;
	}


	/**
	 * Maps the running kind to a code: no task gives 0, MSR 5, PIN 6, EMV L2 7, and every connect,
	 * command, auto-config, power, firmware or key-injection task 19.
	 */
	public int getRuningTaskCode()
	{
		int returnCode = 0;
		switch (runingTask) {
			case NONE_TASK:
				returnCode = 0;
				break;
			case TASK_CONNECT:
			case TASK_COMMAND:
			case TASK_AUTO_CONFIG:
			case TASK_POWER:
			case TASK_FW_UPDATE:
			case TASK_RKI:
				returnCode = 19;
				break;
			case TASK_MSR:
				returnCode = 5;
				break;
			case TASK_PIN:
				returnCode = 6;
				break;
			case TASK_EMVL2:
				returnCode = 7;
				break;
		}
		return returnCode;
	}

	/**
	 * Requires an attached reader, an idle SDK and a loaded config, but not a connection, since
	 * connecting is the goal.
	 */
	public TaskStartRet task_start_connect()
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk == TaskStartRet.SUCCESS) {
			IOManager _ioManager = _readerCommunication.getIntern_IOManager();
			// An existing connection is marked disconnected first so the new ConnectTask starts
			// from the disconnected state.
			if(_readerCommunication.getState_isConnected())
				_readerCommunication.cxn_setDisconnected();
			if (_ioManager != null) {
				// The record thread is stopped and restarted only when the IO manager reports it
				// is not recording; a running recorder is left alone.
				if (!_ioManager.isRecording()) {
					_ioManager.stopRecordThread();
					_ioManager.startRecordThread();
					UMLog.i(TAG, "TaskManager -> task_start_connect");
				}
			}
			_cfg_connectReaderWithCommand = true;
			if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
				_cfg_connectReaderWithCommand = false;
			}
			// The task is started before the listener is told a connection attempt began.
			task_setAndStart(new ConnectTask(this, _readerCommunication, _cfg_connectReaderWithCommand,_taskExport), RUNING_TASK.TASK_CONNECT);
			_umrMsg.msgToConnectDevice();
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}

	/**
	 * A null PUSType falls back to the plain connect; otherwise the same checks and reset run, but
	 * here the listener is notified before the task starts.
	 */
	public TaskStartRet task_start_connect(final Common.PUSType pus)
	{
		if(pus == null) return task_start_connect();

		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk == TaskStartRet.SUCCESS) {
			IOManager _ioManager = _readerCommunication.getIntern_IOManager();
			if(_readerCommunication.getState_isConnected())
				_readerCommunication.cxn_setDisconnected();
			if (_ioManager != null) {
				if (!_ioManager.isRecording()) {
					_ioManager.stopRecordThread();
					_ioManager.startRecordThread();
					UMLog.i(TAG, "TaskManager -> task_start_connect");
				}
			}
			_cfg_connectReaderWithCommand = true;
			if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
				_cfg_connectReaderWithCommand = false;
			}
			_umrMsg.msgToConnectDevice();
			// This ConnectTask receives the PUSType rather than the connect flag; the flag
			// computed above stays stored for a later auto-config.
			task_setAndStart(new ConnectTask(this, _readerCommunication, pus), RUNING_TASK.TASK_CONNECT);
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}

	/**
	 * Needs a live connection as well; UniMag and UniMag Pro readers get SwipeUMTask, every other
	 * reader type gets SwipeTask, both with the current MSR timeout.
	 */
	public TaskStartRet task_start_swipe()
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
		if (chk == TaskStartRet.SUCCESS) {
			if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
					|| _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
				task_setAndStart(new SwipeUMTask(this, _readerCommunication, _cfg_waitingMSRResponseTimeout), RUNING_TASK.TASK_MSR);
			} else {
				task_setAndStart(new SwipeTask(this, _readerCommunication, _cfg_waitingMSRResponseTimeout), RUNING_TASK.TASK_MSR);
			}
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}

	/**
	 * Runs no precondition checks at all: it sets the global command-running flag, pauses 150 ms,
	 * then starts the key-injection task over Bluetooth LE.
	 */
	public TaskStartRet task_start_rki(OnReceiverListener _callback, IDTechBluetoothLE _btle) {
		IDT_Device.isCommandRunning = true;
		try { Thread.sleep(150); } catch (InterruptedException e) {}
		task_setAndStart(new RemoteKeyInjectionTask(this, _readerCommunication, _callback, _btle,_taskExport), RUNING_TASK.TASK_RKI);
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Status checks run only when no USB handle is given; with a USB handle the task starts even
	 * if the SDK is busy.
	 */
	public TaskStartRet task_start_rki(OnReceiverListener _callback, IDTechUsbHid _usb)
	{
		TaskStartRet chk;
		if (_usb == null){
			chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
			if (chk != TaskStartRet.SUCCESS) {
				return chk;
			}
		}
		IDT_Device.isCommandRunning = true;
		try { Thread.sleep(150); } catch (InterruptedException e) {}
		task_setAndStart(new RemoteKeyInjectionTask(this, _readerCommunication, _callback, _usb,_taskExport), RUNING_TASK.TASK_RKI);
		chk = TaskStartRet.SUCCESS;
		return chk;
	}

	/**
	 * Asynchronous command: the task thread carries commandID, and the SDK stays busy until the
	 * task is stopped or signals it stopped.
	 */
	public TaskStartRet task_start_command(byte[] command, int commandID)
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
		if (chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new CommandTask(this, _readerCommunication, command, commandID), RUNING_TASK.TASK_COMMAND);
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}

   /**
    * Has no effect on commands from task_start_command_for_fw, which keep their CommandSynchroTask
    * in a local variable.
    */
   public void cancelCurrentCommand(){
       if(theCmd != null){
            theCmd.cancel();
        }
	}

	/**
	 * Runs on the caller's thread and does not set _state_task, so it does not make the SDK busy;
	 * it also skips the connection check. It returns SUCCESS whenever the checks pass, whatever
	 * getResponse placed in respData.
	 */
	public TaskStartRet task_start_command_synchro(byte[] command, ResDataStruct respData)
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk == TaskStartRet.SUCCESS) {
			byte[] logCommand = command;
			if (command != null) {
				// Leading 0x55 bytes are left out of the log only; for 55 55 02 10 the log shows
				// 0210, while the full command is still sent. An all-0x55 command is logged whole.
				int i = 0;
				for (i = 0; i < command.length && command[i] == 0x55; i++) {
				}
				if (command.length - i > 0) {
					logCommand = new byte[command.length - i];
					System.arraycopy(command, i, logCommand, 0, logCommand.length);
				}
			}
			UMLog.i("**sendCommand**", command == null ? "null" : logCommand == null ? "null" : Common.base16Encode(logCommand));

			theCmd = new CommandSynchroTask(this, _readerCommunication, command);
			theCmd.getResponse(respData);

			UMLog.i("**getResponse**", "okay");
			_umrMsg.dataInOutMonitor(respData.resData, true);
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}

	/**
	 * Only builds the synchronous command task and keeps it in theCmd; no response is awaited
	 * here.
	 */
	public TaskStartRet task_start_command_send_only_synchro(byte[] command)
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk == TaskStartRet.SUCCESS) {
			byte[] logCommand = command;
			if (command != null) {
				int i = 0;
				for (i = 0; i < command.length && command[i] == 0x55; i++) {
				}
				if (command.length - i > 0) {
					logCommand = new byte[command.length - i];
					System.arraycopy(command, i, logCommand, 0, logCommand.length);
				}
			}
			UMLog.i("**sendCommand**", command == null ? "null" : logCommand == null ? "null" : Common.base16Encode(logCommand));

			theCmd = new CommandSynchroTask(this, _readerCommunication, command);
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}

	/**
	 * Leaves out the SDK_BUSY check, so it goes ahead even while _state_task is set, but it does
	 * require a connection.
	 */
	public TaskStartRet task_start_command_for_fw(byte[] command, ResDataStruct respData)
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
		if (chk == TaskStartRet.SUCCESS) {

			CommandSynchroTask cmd =  new CommandSynchroTask(this, _readerCommunication, command);
			cmd.getResponse(respData);

			UMLog.i("**getResponse**", "okay");
			_umrMsg.dataInOutMonitor(respData.resData, true);
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}

	/**
	 * UniPay readers are checked and read through a ReceiveSynchroTask using the MSR timeout;
	 * UniPay USB readers are read straight from the HID buffer with no checks; any other reader
	 * type gets NOT_SUPPORTED.
	 */
	public TaskStartRet task_start_receive_synchro(ResDataStruct respData, boolean checkMuliAPDU, IDT_Device device, boolean isReadRecord, IDTechUsbHid usb) {
        TaskStartRet chk = TaskStartRet.SUCCESS;
		ReceiveSynchroTask cmd = null;
		if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
			chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
			if (chk != TaskStartRet.SUCCESS) {
				return chk;
			}
			cmd = new ReceiveSynchroTask(this, _readerCommunication, _cfg_waitingMSRResponseTimeout);
			cmd.getResponse(respData);
			_umrMsg.dataInOutMonitor(respData.resData, true);
		} else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			usb.readBuffer(respData);
		} else {
			return TaskStartRet.NOT_SUPPORTED;
		}
		if(true) {
			int x;
			boolean packetFinished = false;
			ArrayList<byte[]> respPacket = new ArrayList<byte[]>();
			byte[] packet, updatedPacket, newPacket;
			int countRPDU = 0, totalLen = 0;

			long timeLimit, timeBegin;

			long waitTime = 60; // max seconds to keep reading R-APDU packets

			timeLimit = waitTime * 1000; //mlsec
			timeBegin = System.currentTimeMillis();
			// Keeps reading frames until a final frame arrives or 60 seconds pass; the USB path
			// polls the buffer every 100 ms.
			while (true) {
				if ((System.currentTimeMillis() - timeBegin) >= timeLimit)
					break;
				if (respData.resData == null) {
					if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
						try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
						usb.readBuffer(respData);
					} else {
						cmd.getResponse(respData);
					}
				} else if (respData.resData != null) {
					// Only frames longer than 9 bytes with 0x06 at index 3 and 0xA1 at index 4 are
					// used; any other frame is discarded by nulling resData, which makes the next
					// pass read again.
					if (respData.resData != null && respData.resData.length > 9
							&& respData.resData[3] == 0x06
							&& respData.resData[4] == (byte) 0xA1) {
						// Index 5 of 0x00 marks the final frame, whose payload is kept unchanged;
						// index 6 holds that frame's R-APDU count.
						if (respData.resData[5] == 0x00) {
							packetFinished = true;
							countRPDU += respData.resData[6];
							// The payload starts at index 7 and drops the 3 trailing bytes: a
							// 15-byte frame yields 5 payload bytes, indices 7 to 11.
							int paketLen = respData.resData.length - 10;
							packet = new byte[paketLen];
							System.arraycopy(respData.resData, 7, packet, 0, paketLen);
							totalLen += paketLen;
							respPacket.add(packet);
							break;
						} else if (respData.resData[5] == 0x01) {
							countRPDU += respData.resData[6];
							int paketLen = respData.resData.length - 10;
							packet = new byte[paketLen];
							System.arraycopy(respData.resData, 7, packet, 0, paketLen);
							byte[] temp = new byte[1000];
							int len, tempSize = 0;
							// Each record is copied with a new 3-byte header of length+1 (low,
							// high) and a zero byte: payload 02 00 AA BB becomes 03 00 00 AA BB.
							// The loop stops when a record runs past the payload or the 1000-byte
							// buffer cannot take its header.
							for (x = 0; x + 1 < paketLen; ) {
								len = (packet[x] & 0xFF) + (packet[x + 1] & 0xFF) * 256; //LSB - MSB
								if (x + 2 + len > paketLen || tempSize + 3 > temp.length)
									break;
								temp[tempSize++] = (byte) ((len+1) & 0xFF);
								temp[tempSize++] = (byte) ((len+1) >> 8 & 0xFF);
								temp[tempSize++] = (byte) (0);
								x+=2;
								// For read-record responses each record is passed through
								// device.parseR_APDU, and the header is rewritten with the parsed
								// length.
								if (isReadRecord) {
									updatedPacket = new byte[len];
									System.arraycopy(packet, x, updatedPacket, 0, len);
									UMLog.i("EMV_KERNEL","Updated Packet 01 = " + Common.getHexStringFromBytes(updatedPacket));
									newPacket = device.parseR_APDU(updatedPacket);
									UMLog.i("EMV_KERNEL","New Packet 01 = "+ Common.getHexStringFromBytes(newPacket));
									int newlen = newPacket.length;
									// A record that would overflow the 1000-byte buffer is dropped
									// together with the header just written for it.
									if (tempSize + newlen > temp.length) {
										tempSize -= 3;
										break;
									}
									temp[tempSize - 3] = (byte) ((newlen+1) & 0xFF);
									temp[tempSize - 2] = (byte) ((newlen+1) >> 8 & 0xFF);
									System.arraycopy(newPacket, 0, temp, tempSize, newlen);
									tempSize = tempSize + newlen;
								} else {
									if (tempSize + len > temp.length) {
										tempSize -= 3;
										break;
									}
									System.arraycopy(packet, x, temp, tempSize, len);
									tempSize = tempSize + len;
								}
								x += len;
							}
							paketLen = tempSize;
							packet = new byte[paketLen];
							System.arraycopy(temp, 0, packet, 0, paketLen);
							totalLen += paketLen;
							respPacket.add(packet);

							// The 60-second limit is checked here and before each pass of the
							// loop. Reaching it leaves packetFinished false, and the method
							// returns NO_RESPONSE.
							if ((System.currentTimeMillis() - timeBegin) >= timeLimit)
								break;
							else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY){
								cmd.getResponse(respData);
							} else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
								try { Thread.sleep(100); } catch (InterruptedException e) {  e.printStackTrace(); }
								usb.readBuffer(respData);
							}
						} else {
							respData.resData = null;
						}
					} else {
						respData.resData = null;
					}
				}
				if (!packetFinished) continue;
				break;
			}
			if (packetFinished) {
				// Result layout: byte 0 holds the summed R-APDU count, cut to one byte, followed
				// by every payload in arrival order.
				byte[] packetData = new byte[totalLen + 1];
				packetData[0] = (byte) countRPDU;
				int sum = 1;
				for (int i = 0; i < respPacket.size(); i++) {
					byte[] temp = respPacket.get(i);
					System.arraycopy(temp, 0, packetData,
							sum, temp.length);
					sum = sum + temp.length;
				}
				respData.resData = packetData;
				respPacket.clear();
				respPacket.trimToSize();
			} else {
				return TaskStartRet.NO_RESPONSE;
			}
		}
		chk = TaskStartRet.SUCCESS;
		return chk;
	}

	/**
	 * Registered as TASK_COMMAND, so getRuningTaskCode reports 19 while it runs.
	 */
	public TaskStartRet task_start_fwGetChallenge(FirmwareUpdateToolMsg umtMsg)
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk == TaskStartRet.SUCCESS) {
			task_setAndStart(new FwGetChallengeTask(this, _readerCommunication, umtMsg), RUNING_TASK.TASK_COMMAND);
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}

	/**
	 * Firmware update that works from a parsed firmware file structure and the reader's current
	 * config.
	 */
	public TaskStartRet task_start_fwUpdate(FirmwareUpdateToolMsg umtMsg, FirmwareUpdateTool.FMStruct fmFile)
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk == TaskStartRet.SUCCESS) {
            task_setAndStart(new FwUpdateTaskUniPay(this, _readerCommunication, _taskExport.getConfig(), umtMsg, fmFile), RUNING_TASK.TASK_FW_UPDATE);
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Firmware update that works from a raw binary and the challenge response obtained earlier,
	 * for example through task_start_fwGetChallenge.
	 */
	public TaskStartRet task_start_fwUpdate(FirmwareUpdateToolMsg umtMsg, boolean isEncryptedUpdate, byte[] binFile, byte[] challengeResponse)
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk == TaskStartRet.SUCCESS) {
            task_setAndStart(new FwUpdateTask(this, _readerCommunication, umtMsg, isEncryptedUpdate, binFile, challengeResponse), RUNING_TASK.TASK_FW_UPDATE);
            chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}
	
	/**
	 * Does not require a loaded config, but is refused for UniPay USB readers through the
	 * NOT_SUPPORTED check.
	 */
	public TaskStartRet task_start_autoConfig(String strXMLFilename)
	{
		TaskStartRet chk;
		chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NOT_SUPPORTED);
		if (chk == TaskStartRet.SUCCESS) {
			List<StructConfigParameters> templates = null;
			if (strXMLFilename != null) {
				UmXmlParser.UMXmlParseResult parseResult;
				// If the XML file cannot be opened or parsed, only a warning is logged and
				// templates stays null when the task is started.
				parseResult = UmXmlParser.parseFile(strXMLFilename, null, null, true);
				if (parseResult.fileExists) {
					if (parseResult.templates != null) {
						templates = parseResult.templates;
					} else {
						UMLog.w(TAG, "AutoConfig: templates not loaded: file parsing failed");
					}
				} else {
					UMLog.w(TAG, "AutoConfig: templates not loaded: cannot open file");
				}
			} else {
				// built-in templates, each added only if the device supports its frequencies
				templates = new ArrayList<StructConfigParameters>();
				StructConfigParameters t;
				
				t = new StructConfigParameters();
				t.setFrequenceOutput(48000);
				t.setFrequenceInput(48000);
				t.setBaudRate(9600);
				t.setVolumeLevelAdjust((short)1);
				t.setModelNumber("48K 48K 9600");
				// Every built-in template is added only when Common.checkFrequencySupported
				// accepts its input rate (first argument) and output rate (second); candidates are
				// kept in this order.
				if (Common.checkFrequencySupported(48000, 48000))
					templates.add(t);
				
				t = new StructConfigParameters();
				t.setFrequenceOutput(48000);
				t.setFrequenceInput(48000);
				t.setBaudRate(4800);
				t.setModelNumber("48K 48K 4800");
				if (Common.checkFrequencySupported(48000, 48000))
					templates.add(t);
				
				t = new StructConfigParameters();
				t.setFrequenceOutput(48000);
				t.setFrequenceInput(44100);
				t.setBaudRate(9600);
				t.setModelNumber("44.1K 48K 9600");
				if (Common.checkFrequencySupported(44100, 48000))
					templates.add(t);
				
				t = new StructConfigParameters();
				t.setFrequenceOutput(48000);
				t.setFrequenceInput(32000);
				t.setBaudRate(4800);
				t.setModelNumber("48K 32K 4800");
				if (Common.checkFrequencySupported(32000, 48000))
					templates.add(t);
				
				t = new StructConfigParameters();
				t.setFrequenceOutput(48000);
				t.setFrequenceInput(24000);
				t.setBaudRate(2400);
				t.setModelNumber("48K 24K 2400");
				if (Common.checkFrequencySupported(24000, 48000))
					templates.add(t);
				
				t = new StructConfigParameters();
				t.setFrequenceOutput(48000);
				t.setFrequenceInput(16000);
				t.setBaudRate(2400);
				t.setModelNumber("48K 16K 2400");
				if (Common.checkFrequencySupported(16000, 48000))
					templates.add(t);
				
				t = new StructConfigParameters();
				t.setFrequenceOutput(48000);
				t.setFrequenceInput(48000);
				t.setBaudRate(4800);
				t.setVolumeLevelAdjust((short) 2);
				// Same rates and baud rate as the second template, differing only in the volume
				// adjustment.
				t.setModelNumber("48K 48K 4800 vol:-2");
				if (Common.checkFrequencySupported(48000, 48000))
					templates.add(t);
				
				t = new StructConfigParameters();
				t.setFrequenceOutput(48000);
				t.setFrequenceInput(48000);
				t.setBaudRate(4800);
				t.setShuttleChannel((byte)0);
				// Same rates and baud rate again, differing only in the shuttle channel setting.
				t.setModelNumber("48K 48K 4800 output:n");
				if (Common.checkFrequencySupported(48000, 48000))
					templates.add(t);
				
				t = new StructConfigParameters();
				t.setFrequenceOutput(48000);
				t.setFrequenceInput(11025);
				t.setBaudRate(2400);
				t.setUseVoiceRecognition((short) 1);
				t.setModelNumber("48K 11K 2400");
				if (Common.checkFrequencySupported(11025, 48000))
					templates.add(t);			
			}
			
			// As with connect, any current connection is marked disconnected before the
			// auto-config task starts.
			if(_readerCommunication.getState_isConnected())
				_readerCommunication.cxn_setDisconnected();
			task_setAndStart(new AutoConfigTask(this, _readerCommunication, _cfg_connectReaderWithCommand, templates,_taskExport), RUNING_TASK.TASK_AUTO_CONFIG);
			chk = TaskStartRet.SUCCESS;
		}
		return chk;
	}

	/**
	 * Checks the conditions in argument order and returns the first that fails, logging a warning;
	 * SUCCESS as an argument throws IllegalArgumentException. For an attached but busy reader,
	 * SDK_BUSY comes back and the later checks are never reached.
	 */
	private TaskStartRet task_checkStatusAndWarn(TaskStartRet ...thingsToCheck)
	{
		for (TaskStartRet thing : thingsToCheck) {
			switch (thing) {
				case SUCCESS:
					throw new IllegalArgumentException();
				case NO_READER:
					if (_readerCommunication == null || !_readerCommunication.getState_isAttached()) {
						UMLog.w(TAG, "Task not started: Reader not attached");
						return thing;
					}
					break;
				case SDK_BUSY:
					if (_state_task != null) {
						UMLog.w(TAG, "Task not started: SDK busy");
						return thing;
					}
					break;
				case NO_CONFIG:
					// NO_CONFIG and NOT_CONNECTED use _readerCommunication without a null check,
					// so callers list NO_READER before them.
					if (_readerCommunication.getIntern_StructConfigParameters() == null) {
						UMLog.w(TAG, "Task not started: SDK config not loaded");
						return thing;
					}
					break;
				case NOT_CONNECTED:
					if (!_readerCommunication.getState_isConnected()) {
						UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
						return thing;
					}
					break;
				case NOT_SUPPORTED:
					// NOT_SUPPORTED fails only for UniPay USB readers.
					if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
						UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
						return thing;
					}
					break;
			}
		}
		return TaskStartRet.SUCCESS;		
	}
	
	/**
	 * _state_task is set before the thread starts, so the SDK_BUSY check sees the new task at
	 * once; the thread is named "UMTask_" followed by the task's type.
	 */
	private void task_setAndStart(Task task, RUNING_TASK _runningTask)
	{
		_state_task = task;
		runingTask = _runningTask;
		_state_task_thread = new Thread(task);
		_state_task_thread.setName("UMTask_" + _state_task.getType().toString());
		_state_task_thread.start();
	}

	/**
	 * With no task set, it only clears the global command-running flag; otherwise it cancels the
	 * task, waits for its thread and clears the state, leaving that flag unchanged.
	 */
	public void task_stop()
	{
		UMLog.i("===task_stop=====", "====  1 ====");
		if (_state_task == null) {
			IDT_Device.isCommandRunning = false;
			return;
		}
		UMLog.i("===task_stop=====", "====  2 ====");
		if (_state_task != null)
			_state_task.cancel();
		UMLog.i("===task_stop=====", "====  3 ====");
		Thread taskThread = _state_task_thread;
		if (taskThread != null) {
			// Joins again after every interrupt until the thread is dead, so the caller blocks
			// until the task has exited; calling this from the task's own thread would never
			// return.
			while (taskThread.isAlive()) {
				try {
					taskThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		UMLog.i("===task_stop=====", "====  4 ====");
		_state_task = null;
		runingTask = RUNING_TASK.NONE_TASK;
		_state_task_thread = null;

	}
	
	/**
	 * Does not cancel or join; the reset runs later on the main looper, so until that post
	 * executes, starts still fail with SDK_BUSY.
	 */
	public void task_signalStoppedStatus()
	{
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				_state_task = null;
				runingTask = RUNING_TASK.NONE_TASK;
				_state_task_thread = null;
			}
		});
	}
	
	/**
	 * Type 0 sets the MSR timeout for 5 to 3600 s, type 1 the PIN timeout for 30 to 60 s, type 2
	 * the APDU timeout for more than 4 up to 10 s, and type 3 the EMV timeout with no range; any
	 * rejected value or other type returns false. So (2, 4.0) fails while (2, 4.5) succeeds.
	 */
	public boolean setWaitingResponseTimeout(int type, double sec)
	{
		switch (type) {
			case 0:
				if (!(sec >= 5 && sec <= 3600))
					break;
				_cfg_waitingMSRResponseTimeout = sec;
				return true;
			case 1:
				if (!(sec >= 30 && sec <= 60))
					break;
				_cfg_waitingPINResponseTimeout = sec;
				return true;
			case 2:
				if (!(sec > 4 && sec <= 10))
					break;
				_cfg_waitingAPDUResponseTimeout = sec;
				return true;
			case 3:
				_cfg_waitingEMVResponseTimeout = sec;
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Overwritten by the next task_start_connect, so a value set here only reaches an auto-config
	 * that starts before that connect.
	 */
	public void setCfg_connectReaderWithCommand(boolean status){
		_cfg_connectReaderWithCommand = status;
	}
}
