package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;

/**
 * One round trip for a caller that blocks. The constructor starts the send on its own thread, so
 * a send-only caller that never asks for the answer still sends; getResponse waits for it. The
 * task is not run by TaskManager and never marks the SDK busy. A null command only listens.
 */
public class CommandSynchroTask extends Task {
	private final byte[] _command;
	private final double _waitSec;
	private final Thread _thread;
	private volatile byte[] _response = null;

	protected CommandSynchroTask(TaskManager taskManager, ReaderCommunication readerComm, byte[] command) {
		super(taskManager, readerComm);
		_command = command;
		_waitSec = Common.commandTime;
		_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				taskMain();
			}
		}, "UMTask_CommandSynchro");
		_thread.start();
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Command;
	}

	@Override
	protected Runnable taskMain() {
		if (_command == null)
			_response = firstFrame(_readerComm.waitResponse(_waitSec, this, ACCEPT_ANY));
		else
			_response = sendAndReceive(_command, _waitSec);
		return null;
	}

	/** Waits for the round trip; resData gets the first frame, or null when none came */
	public void getResponse(ResDataStruct respData) {
		while (_thread.isAlive()) {
			try {
				_thread.join();
			} catch (InterruptedException e) {
			}
		}
		respData.resData = _response;
	}
}
