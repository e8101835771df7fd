package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;

import java.util.List;

/**
 * Tries each template in turn: applies it to the audio I/O, powers the reader and probes it as
 * ConnectTask does. The first template that works goes to autoConfigCompleted; when none does
 * (or there are none) the result is timeout(21). A reader that connects without a command (UniMag
 * Pro) can only prove a template by sending data, so there each template waits for a swipe.
 * The link stays disconnected; the app connects with the reported profile.
 */
public class AutoConfigTask extends Task {
	/** Seconds each template waits for a swipe when the reader takes no command */
	private static final double SWIPE_WAIT_SEC = 5.0;

	private final boolean _withCommand;
	private final List<StructConfigParameters> _templates;
	private final DEVICE_TYPE _type;
	private volatile StructConfigParameters _trying = null;

	protected AutoConfigTask(TaskManager taskManager, ReaderCommunication readerComm, boolean connectWithCommand,
							 List<StructConfigParameters> templates, IDT_Device.TaskExport taskExport) {
		super(taskManager, readerComm);
		_withCommand = connectWithCommand;
		_templates = templates;
		_type = taskExport.getReaderType();
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.AutoConfig;
	}

	/** The power-up time of the template being tried */
	@Override
	protected int powerupMs() {
		return _trying == null ? super.powerupMs() : _trying.getPowerupLastBeforeCMD();
	}

	@Override
	protected Runnable taskMain() {
		IOManager io = _readerComm.getIntern_IOManager();
		StructConfigParameters found = null;
		if (_templates != null) {
			io.startRecordThread();
			for (int i = 0; i < _templates.size() && found == null && !isCancelled(); i++) {
				_trying = _templates.get(i);
				UMLog.i(TAG, "trying template " + _trying.getModelNumber());
				io.setConfig(_trying);
				setTone(ToneType.POWER);
				if (!pause(powerupMs()))
					break;
				boolean works = _withCommand ? probe(_type, 2) != null
						: firstFrame(_readerComm.waitResponse(SWIPE_WAIT_SEC, this, ACCEPT_ANY)) != null;
				setTone(null);
				if (works)
					found = _trying;
			}
			// back to the config in use and the disconnected state
			setTone(null);
			StructConfigParameters cfg = _readerComm.getIntern_StructConfigParameters();
			if (cfg != null)
				io.setConfig(cfg);
			io.stopRecordThread();
		}
		if (isCancelled())
			return null;

		final StructConfigParameters profile = found;
		final OnReceiverListener l = _readerComm.getIntern_uniMagReaderMsg();
		return new Runnable() {
			@Override
			public void run() {
				if (profile != null) {
					UMLog.i(TAG, "notify auto-config found " + profile.getModelNumber());
					l.autoConfigCompleted(profile);
				} else {
					UMLog.i(TAG, "notify auto-config failed");
					l.timeout(21);
				}
			}
		};
	}
}
