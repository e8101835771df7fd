package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

/**
 * Uploads a UniPay .fm file as the Bluetooth path does: block 0 as "42 00 00", each block n in
 * three parts "42 n 0..2" of 1024, 1024 and 256 bytes, then the checksum block as "42 FF FF".
 * Every frame needs an ACK (byte 3 = 06); the result is 301, 303 (a block failed) or 304 (the
 * checksum block failed). A commands-only (.txt) file is refused with 303.
 */
public class FwUpdateTaskUniPay extends Task {
	private static final double WAIT_SEC = 5.0;

	private final StructConfigParameters _cfg;
	private final FirmwareUpdateToolMsg _msg;
	private final FirmwareUpdateTool.FMStruct _fm;

	protected FwUpdateTaskUniPay(TaskManager taskManager, ReaderCommunication readerComm, StructConfigParameters cfg,
								 FirmwareUpdateToolMsg msg, FirmwareUpdateTool.FMStruct fm) {
		super(taskManager, readerComm);
		_cfg = cfg;
		_msg = msg;
		_fm = fm;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.FwUpdate;
	}

	@Override
	protected int powerupMs() {
		return _cfg == null ? 200 : _cfg.getPowerupLastBeforeCMD();
	}

	@Override
	protected Runnable taskMain() {
		return FwUpdateTask.notifyResult(TAG, _msg, upload());
	}

	private int upload() {
		_msg.onReceiveMsgUpdateFirmwareProgress(0);
		if (_fm.getBlock(0) == null) {
			UMLog.w(TAG, "command script not supported on the audio jack");
			return 303;
		}
		_msg.onReceiveMsgUpdateFirmwareProgress(1);
		if (!sendPart(0, 0, _fm.getBlock(0), 0, 256))
			return 303;
		for (int n = 1; n <= _fm.N; n++) {
			_msg.onReceiveMsgUpdateFirmwareProgress((n + 1) * 100 / (_fm.N + 3));
			byte[] b = _fm.getBlock(n);
			if (!sendPart(n, 0, b, 0, 1024) || !sendPart(n, 1, b, 1024, 1024) || !sendPart(n, 2, b, 2048, 256)) {
				UMLog.i(TAG, "block " + n + " failed");
				return 303;
			}
		}
		_msg.onReceiveMsgUpdateFirmwareProgress((_fm.N + 2) * 100 / (_fm.N + 3));
		if (!sendPart(0xFF, 0xFF, _fm.blockN, 0, 256))
			return 304;
		return 301;
	}

	/** Sends "42 block part data" and tells whether the reader acknowledged it */
	private boolean sendPart(int block, int part, byte[] src, int off, int len) {
		byte[] data = new byte[1 + len];
		data[0] = (byte) part;
		System.arraycopy(src, off, data, 1, len);
		return isOK(false, sendAndReceive(frame(false, (byte) 0x42, (byte) block, data), WAIT_SEC));
	}
}
