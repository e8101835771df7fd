package com.zallatia.device.audiojack.io;

/** Switches the continuous tone of the IOManager's player on and off */
public class TonePlayer {

	private final IOManager _io;
	private volatile ToneType _tone;

	TonePlayer(IOManager io) {
		_io = io;
	}

	/** Play the given tone continuously between commands; null stops it */
	public void setPlayingTone(ToneType tone) {
		boolean turnedOn = _tone == null && tone != null;
		_tone = tone;
		_io.toneChanged(turnedOn);
	}

	/** @return the tone playing, or null */
	public ToneType getPlayingTone() {
		return _tone;
	}
}
