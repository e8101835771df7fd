package com.zallatia.device.audiojack.tasks;

import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.Common;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;

/**
 * A job that talks to the audio reader on its own thread. TaskManager runs it with new
 * Thread(task); run() calls taskMain(), clears the busy state and posts the Runnable that
 * taskMain() returned to the main looper, so a callback there may start the next task.
 * Every wait passes this task as its cancel handle, so cancel() ends it within one poll.
 */
public abstract class Task implements Runnable, IOManager.ICancel {

	/** Accepts the first frame that arrives */
	protected static final IOManager.ResponseProcessor ACCEPT_ANY = new IOManager.ResponseProcessor() {
		@Override
		public boolean processResponse(byte[] frame) {
			return true;
		}
	};

	protected final String TAG = "SDK::" + getClass().getSimpleName();
	protected TaskManager _taskManager;
	protected ReaderCommunication _readerComm;
	private volatile boolean _cancelled = false;

	protected Task(TaskManager taskManager, ReaderCommunication readerComm) {
		_taskManager = taskManager;
		_readerComm = readerComm;
	}

	public abstract TaskManager.TaskType getType();

	/** Does the job and returns what to run on the main looper afterwards, or null */
	protected abstract Runnable taskMain();

	@Override
	public void run() {
		Runnable result = taskMain();
		// A cancelled task is being joined by task_stop, which clears the state itself. A late
		// clear from here could wipe the state of the task started after it.
		if (!_cancelled)
			_taskManager.task_signalStoppedStatus();
		if (result != null)
			new Handler(Looper.getMainLooper()).post(result);
	}

	/** Asks the task to end and wakes its wait */
	public void cancel() {
		_cancelled = true;
		if (_readerComm != null && _readerComm.getIntern_IOManager() != null)
			_readerComm.getIntern_IOManager().notifyIoManager();
	}

	@Override
	public boolean isCancelled() {
		return _cancelled;
	}

	/** The first frame of a successful wait, or null */
	protected static byte[] firstFrame(IOManager.RPDResult r) {
		if (r == null || r.status != IOManager.RPDStatus.SUCCESS || r.data == null || r.data.isEmpty())
			return null;
		return r.data.get(0);
	}

	/** Sends cmd and returns the first frame that arrives within waitSec, or null */
	protected byte[] sendAndReceive(byte[] cmd, double waitSec) {
		return firstFrame(_readerComm.sendCommand(cmd, waitSec, this, ACCEPT_ANY));
	}

	/** Starts (POWER) or stops (null) the carrier that powers the reader */
	protected void setTone(ToneType tone) {
		_readerComm.getIntern_IOManager().getTonePlayer().setPlayingTone(tone);
	}

	/** Sleeps in short steps; returns false when cancelled */
	protected boolean pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!_cancelled && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
			}
		}
		return !_cancelled;
	}

	/** The config's power-up time before a command, 200 ms without a config */
	protected int powerupMs() {
		StructConfigParameters cfg = _readerComm.getIntern_StructConfigParameters();
		return cfg == null ? 200 : cfg.getPowerupLastBeforeCMD();
	}

	/** VP3300 AJ and UniPay I V speak IDG frames; the other audio readers NGA frames */
	protected static boolean isIDG(DEVICE_TYPE t) {
		return t == DEVICE_TYPE.DEVICE_VP3300_AJ || t == DEVICE_TYPE.DEVICE_UNIPAY_I_V;
	}

	/** Frames cmd, sub and data as an IDG command, or as an NGA command led by the 0x55 power-up bytes */
	protected byte[] frame(boolean idg, byte cmd, byte sub, byte[] data) {
		if (idg) {
			byte[] f = Common.grsiP2Command(cmd, sub, data == null ? new byte[0] : data);
			return Common.getBytesFromHexString(Common.packageCommandForVendi(Common.getHexStringFromBytes(f)));
		}
		String hex = Common.getHexStringFromBytes(new byte[] { cmd, sub });
		if (data != null)
			hex += Common.getHexStringFromBytes(data);
		return Common.makeCommand(hex, powerupMs());
	}

	/** Whether a reply is an ACK: IDG status byte 11 is 00, NGA status byte 3 is 06 */
	protected static boolean isOK(boolean idg, byte[] r) {
		if (idg)
			return r != null && r.length > 11 && r[11] == 0x00;
		return r != null && r.length > 3 && r[3] == 0x06;
	}

	/** The data of an ACK reply (IDG: after the 14-byte header; NGA: after the status byte), or null */
	protected static byte[] replyData(boolean idg, byte[] r) {
		if (!isOK(idg, r))
			return null;
		int off, len;
		if (idg) {
			if (r.length < 16)
				return new byte[0];
			off = 14;
			len = Math.min(((r[12] & 0xFF) << 8) | (r[13] & 0xFF), r.length - 16);
		} else {
			off = 4;
			len = Math.min((r[1] & 0xFF) + ((r[2] & 0xFF) << 8) - 1, r.length - 7);
		}
		byte[] d = new byte[Math.max(len, 0)];
		System.arraycopy(r, off, d, 0, d.length);
		return d;
	}

	/**
	 * Sends the reader's identity request up to tries times and returns the type that answered it
	 * with an ACK, or null: UniPay "7831" (NGA), VP3300 AJ / UniPay I V grsi 29 00 (IDG), UniMag /
	 * UniJack the raw "0252220371" (ACK in byte 0). DEVICE_UNKNOWN tries each of these in turn.
	 */
	protected DEVICE_TYPE probe(DEVICE_TYPE t, int tries) {
		DEVICE_TYPE[] kinds = t != DEVICE_TYPE.DEVICE_UNKNOWN ? new DEVICE_TYPE[] { t }
				: new DEVICE_TYPE[] { DEVICE_TYPE.DEVICE_UNIPAY, DEVICE_TYPE.DEVICE_VP3300_AJ, DEVICE_TYPE.DEVICE_UNIMAG };
		for (int i = 0; i < tries; i++) {
			for (DEVICE_TYPE k : kinds) {
				if (isCancelled())
					return null;
				byte[] r;
				if (k == DEVICE_TYPE.DEVICE_UNIMAG || k == DEVICE_TYPE.DEVICE_UNIJACK) {
					r = firstFrame(_readerComm.connect(Common.base16Decode("0252220371"), 3.0, this, ACCEPT_ANY));
					if (r != null && Common.Response.checkUMACK(r) == 1)
						return k;
				} else {
					byte[] cmd = isIDG(k) ? frame(true, (byte) 0x29, (byte) 0x00, null) : frame(false, (byte) 0x78, (byte) 0x31, null);
					r = firstFrame(_readerComm.connect(cmd, 3.0, this, ACCEPT_ANY));
					if (isOK(isIDG(k), r))
						return k;
				}
			}
		}
		return null;
	}
}
