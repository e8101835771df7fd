package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

/*
 * Reader commands of the .bin firmware path. No reader command for it appears in the code, so this
 * plain set is defined here (FwGetChallengeTask and FwUpdateTask). VP3300 AJ and UniPay I V take
 * IDG frames, grsiP2Command(7F, sub, data) passed through packageCommandForVendi, and answer with
 * status byte [11] = 00 and the data from [14]; the other audio readers take the NGA frame
 * makeCommand("7F" + sub + data, powerup) and answer 02 LL LH 06 data LRC SUM 03. Any other
 * answer is a NAK.
 *   7F 01                      get challenge; the answer's data is the challenge
 *   7F 02 [response]           enter the loader with the challenge response (8 bytes plain, 24
 *                              encrypted, none when the app gave null)
 *   7F 03 index(2, BE) block   one block of the .bin, 256 bytes (plain) or 258 (encrypted),
 *                              indexes from 0
 *   7F 04 crc(2, BE)           end: the CRC-16 of the whole .bin as FirmwareUpdateTool computes
 *                              it (getCRCOfBinFile), after which the reader applies the image
 */
/**
 * Uploads a .bin image block by block with progress, then reports 301 (done), 303 (the loader or a
 * block was refused or unanswered) or 304 (the final CRC was refused).
 */
public class FwUpdateTask extends Task {
	private static final double WAIT_SEC = 5.0;

	private final FirmwareUpdateToolMsg _msg;
	private final boolean _encrypted;
	private final byte[] _bin;
	private final byte[] _challengeResponse;

	protected FwUpdateTask(TaskManager taskManager, ReaderCommunication readerComm, FirmwareUpdateToolMsg msg,
						   boolean encrypted, byte[] bin, byte[] challengeResponse) {
		super(taskManager, readerComm);
		_msg = msg;
		_encrypted = encrypted;
		_bin = bin;
		_challengeResponse = challengeResponse;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.FwUpdate;
	}

	@Override
	protected Runnable taskMain() {
		return notifyResult(TAG, _msg, upload());
	}

	/** The Runnable that reports a firmware update result to msg */
	static Runnable notifyResult(final String tag, final FirmwareUpdateToolMsg msg, final int result) {
		return new Runnable() {
			@Override
			public void run() {
				UMLog.i(tag, "notify firmware update result " + result);
				msg.onReceiveMsgUpdateFirmwareResult(result);
			}
		};
	}

	private int upload() {
		boolean idg = isIDG(Common.getDeviceType());
		int blk = _encrypted ? 258 : 256;
		int n = _bin.length / blk;

		_msg.onReceiveMsgUpdateFirmwareProgress(0);
		if (!isOK(idg, sendAndReceive(frame(idg, (byte) 0x7F, (byte) 0x02, _challengeResponse), WAIT_SEC)))
			return 303;
		for (int i = 0; i < n; i++) {
			byte[] data = new byte[2 + blk];
			data[0] = (byte) (i >> 8);
			data[1] = (byte) i;
			System.arraycopy(_bin, i * blk, data, 2, blk);
			if (!isOK(idg, sendAndReceive(frame(idg, (byte) 0x7F, (byte) 0x03, data), WAIT_SEC))) {
				UMLog.i(TAG, "block " + i + " failed");
				return 303;
			}
			_msg.onReceiveMsgUpdateFirmwareProgress((i + 1) * 100 / (n + 1));
		}

		short crc = (short) -1;
		for (byte b : _bin)
			crc = Common.crc_Update(crc, b);
		if (!isOK(idg, sendAndReceive(frame(idg, (byte) 0x7F, (byte) 0x04, new byte[] { (byte) (crc >> 8), (byte) crc }), WAIT_SEC)))
			return 304;
		_msg.onReceiveMsgUpdateFirmwareProgress(100);
		return 301;
	}
}
