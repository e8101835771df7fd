package com.zallatia.device.audiojack;

import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;

/**
 * The audio-jack link as TaskManager and the tasks see it. CommManagerAudio implements it.
 */
public interface ReaderCommunication {

	boolean getState_isAttached();

	boolean getState_isConnected();

	OnReceiverListener getIntern_uniMagReaderMsg();

	IOManager getIntern_IOManager();

	/** The config in use, or null if none is set */
	StructConfigParameters getIntern_StructConfigParameters();

	/** Marks the reader connected and fires deviceConnected. Do not call it on the main looper for VP3300 AJ. */
	void cxn_setConnected(ToneType newTone);

	/** Marks the reader disconnected and stops all tasks. Never call it from a task thread: it joins that thread. */
	void cxn_setDisconnected();

	void readerType_set(ReaderInfo.DEVICE_TYPE newType);

	/** Plays cmd, raises the volume, then waits up to waitLen seconds for a frame that respProc accepts */
	IOManager.RPDResult connect(byte[] cmd, double waitLen, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc);

	/** Plays cmd, then waits up to waitLen seconds for a frame that respProc accepts */
	IOManager.RPDResult sendCommand(byte[] cmd, double waitLen, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc);

	/** Only listens, up to waitLen seconds */
	IOManager.RPDResult waitResponse(double waitLen, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc);
}
