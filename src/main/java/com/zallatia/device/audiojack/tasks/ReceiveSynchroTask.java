package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;

/**
 * Listens, on the caller's thread, for the next frame the reader sends unasked (UniPay R-APDU
 * packets). Each getResponse call waits once more.
 */
public class ReceiveSynchroTask extends Task {
	private final double _timeoutSec;

	protected ReceiveSynchroTask(TaskManager taskManager, ReaderCommunication readerComm, double timeoutSec) {
		super(taskManager, readerComm);
		_timeoutSec = timeoutSec;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Command;
	}

	@Override
	protected Runnable taskMain() {
		return null;
	}

	/** resData gets the next frame, or null when none came within the timeout */
	public void getResponse(ResDataStruct respData) {
		respData.resData = firstFrame(_readerComm.waitResponse(_timeoutSec, this, ACCEPT_ANY));
	}
}
