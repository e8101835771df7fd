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
 * Asks the reader for its firmware-update challenge and hands it to onReceiveMsgChallengeResult:
 * 301 with the challenge, or 302 with null when none came.
 */
public class FwGetChallengeTask extends Task {
	private final FirmwareUpdateToolMsg _msg;

	protected FwGetChallengeTask(TaskManager taskManager, ReaderCommunication readerComm, FirmwareUpdateToolMsg msg) {
		super(taskManager, readerComm);
		_msg = msg;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.FwUpdate;
	}

	@Override
	protected Runnable taskMain() {
		boolean idg = isIDG(Common.getDeviceType());
		byte[] data = replyData(idg, sendAndReceive(frame(idg, (byte) 0x7F, (byte) 0x01, null), 5.0));
		final byte[] challenge = data == null || data.length == 0 ? null : data;
		return new Runnable() {
			@Override
			public void run() {
				UMLog.i(TAG, "notify challenge " + (challenge == null ? "not received" : "received"));
				_msg.onReceiveMsgChallengeResult(challenge == null ? 302 : 301, challenge);
			}
		};
	}
}
