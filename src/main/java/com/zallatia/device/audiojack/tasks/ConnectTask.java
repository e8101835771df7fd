package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.io.ToneType;

/**
 * Powers the reader with the POWER tone and, unless told to connect without a command, proves it
 * answers the identity probe. On success it sets the reader type and marks the link connected;
 * otherwise it stops the tone and reports timeout(21), leaving the reader attached.
 */
public class ConnectTask extends Task {
	private final boolean _withCommand;
	private final DEVICE_TYPE _type;

	protected ConnectTask(TaskManager taskManager, ReaderCommunication readerComm, boolean connectWithCommand, IDT_Device.TaskExport taskExport) {
		super(taskManager, readerComm);
		_withCommand = connectWithCommand;
		_type = taskExport.getReaderType();
	}

	/** Connects without a probe (no validation), as the reader type chosen in the SDK */
	protected ConnectTask(TaskManager taskManager, ReaderCommunication readerComm, Common.PUSType pus) {
		super(taskManager, readerComm);
		_withCommand = false;
		_type = Common.getDeviceType();
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Connect;
	}

	@Override
	protected Runnable taskMain() {
		setTone(ToneType.POWER);
		if (!pause(powerupMs()))
			return null;

		DEVICE_TYPE found = _withCommand ? probe(_type, 3) : _type;
		if (isCancelled())
			return null;

		if (found == null) {
			setTone(null);
			return new Runnable() {
				@Override
				public void run() {
					UMLog.i(TAG, "notify connect failed: no answer");
					_readerComm.getIntern_uniMagReaderMsg().timeout(21);
				}
			};
		}

		_readerComm.readerType_set(found);
		return new Runnable() {
			@Override
			public void run() {
				// Not on this task's thread: for VP3300 AJ it sends commands, which need the busy
				// state cleared, and it blocks.
				new Thread(new Runnable() {
					@Override
					public void run() {
						_readerComm.cxn_setConnected(ToneType.POWER);
					}
				}, "UMTask_Connected").start();
			}
		};
	}
}
