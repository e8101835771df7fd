/*
 * Sends one command, waits up to Common.commandTime for the reply, and returns a Runnable that
 * reports the outcome to the listener, or null when the task was cancelled.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;

/**
 * An asynchronous round trip: the reply goes to dataInOutMonitor, no reply to timeout(21).
 */
public class CommandTask extends Task {
	private final byte[] _command;

	protected CommandTask(TaskManager taskManager, ReaderCommunication readerComm, byte[] command, int commandID) {
		super(taskManager, readerComm);
		_command = command;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Command;
	}

	@Override
	protected Runnable taskMain() {
		final byte[] resp = sendAndReceive(_command, Common.commandTime);
		// Checked after the wait, so a task cancelled mid-round-trip reports neither a reply nor a
		// timeout.
		if (isCancelled())
			return null;
		// The listener is read here, on the task thread, so the Runnable reports to the one in
		// place when the reply came.
		final OnReceiverListener l = _readerComm.getIntern_uniMagReaderMsg();
		return new Runnable() {
			@Override
			public void run() {
				// A null reply from sendAndReceive is the only case reported as a timeout.
				if (resp != null) {
					l.dataInOutMonitor(resp, true);
				} else {
					UMLog.i(TAG, "notify command timeout");
					l.timeout(21);
				}
			}
		};
	}
}
