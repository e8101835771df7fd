package com.zallatia.device.audiojack.tools;

/**
 * Callbacks of a firmware update.
 */
public interface FirmwareUpdateToolMsg {

	/** Progress of the running update, 0 to 100 */
	void onReceiveMsgUpdateFirmwareProgress(int percent);

	/**
	 * Result of an update: 301 success, 303 a block or line failed, 304 the final checksum block
	 * failed, 306 no .bin file loaded, 308/309 wrong challenge response length (plain/encrypted),
	 * 310 USB erase pass done.
	 */
	void onReceiveMsgUpdateFirmwareResult(int code);

	/**
	 * Answer to FirmwareUpdateTool.getChallenge(): 301 with the challenge bytes from the reader, or
	 * 302 with null when the reader gave none.
	 */
	void onReceiveMsgChallengeResult(int code, byte[] challenge);
}
