package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.io.IOManager;

/**
 * Waits for a card swipe and reports it with swipeMSRData, or timeout(24) when none comes and
 * timeout(10) when the data cannot be read. Either way swipes are re-armed and the command flag
 * cleared. A cancelled swipe, or one ended by unplugging the reader, reports nothing.
 */
public class SwipeTask extends Task {
	private final double _timeoutSec;

	protected SwipeTask(TaskManager taskManager, ReaderCommunication readerComm, double timeoutSec) {
		super(taskManager, readerComm);
		_timeoutSec = timeoutSec;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Swipe;
	}

	@Override
	protected Runnable taskMain() {
		IOManager.RPDResult r = _readerComm.waitResponse(_timeoutSec, this, ACCEPT_ANY);
		// an unplug ends the wait before its task_stop cancels the task: no callback either
		if (isCancelled() || r.status == IOManager.RPDStatus.NOT_ATTACHED)
			return null;
		final byte[] data = firstFrame(r);
		final IDTMSRData card = data == null ? null : parse(data);
		final OnReceiverListener l = _readerComm.getIntern_uniMagReaderMsg();
		return new Runnable() {
			@Override
			public void run() {
				IDT_Device.readyForCardSwipe = true;
				IDT_Device.isCommandRunning = false;
				if (card != null) {
					l.swipeMSRData(card);
				} else {
					UMLog.i(TAG, data == null ? "notify swipe timeout" : "notify bad swipe data");
					l.timeout(data == null ? 24 : 10);
				}
			}
		};
	}

	/** Parses a swipe frame as the USB path does; null for a NAK, a too-short frame or a parse failure */
	private IDTMSRData parse(byte[] d) {
		UMLog.i(TAG, "got: " + Common.getByteArrDesc(d));
		if (d.length < 5 || d[0] == 0x15 || (d[0] == 0x02 && d[3] == 0x15))
			return null;
		IDTMSRData card = new IDTMSRData();
		try {
			if (d[0] == 0x02 && isCardFormat(d[3]))
				Common.Response.parseCardData(d, card, 0);
			else if (d[1] == 0x02 && isCardFormat(d[4]))
				Common.Response.parseCardDataUniPay(d, card);
			else
				Common.Response.parseCardClearData(d, card);
		} catch (RuntimeException e) {
			UMLog.w(TAG, "swipe data not parsed: " + e);
			return null;
		}
		return card.cardData == null ? null : card;
	}

	/** The format bytes of an encrypted card frame: 80, 81, 83, 84, 85, 86, C0 */
	private static boolean isCardFormat(byte b) {
		return b == (byte) 0x80 || b == (byte) 0x81 || b == (byte) 0x83 || b == (byte) 0x84
				|| b == (byte) 0x85 || b == (byte) 0x86 || b == (byte) 0xC0;
	}
}
