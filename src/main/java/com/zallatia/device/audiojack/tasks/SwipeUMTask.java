package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.ToneType;

/**
 * The swipe of UniMag and UniMag Pro readers, which the POWER tone powers: the tone is kept on
 * for the whole wait. Otherwise it is a SwipeTask.
 */
public class SwipeUMTask extends SwipeTask {

	protected SwipeUMTask(TaskManager taskManager, ReaderCommunication readerComm, double timeoutSec) {
		super(taskManager, readerComm, timeoutSec);
	}

	@Override
	protected Runnable taskMain() {
		setTone(ToneType.POWER);
		return super.taskMain();
	}
}
