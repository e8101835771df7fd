package com.zallatia.device.audiojack.io;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Line codec of the audio jack: UART 8N1 bytes (LSB first, idle = 1) carried as F2F (biphase-mark)
 * on PCM16 mono. Every bit cell starts with a flip and a 1 flips again mid-cell, so the signal is
 * DC-free and its polarity does not matter. An idle line is a square wave at the baud rate.
 * One instance encodes at its sample rate and decodes a stream recorded at that rate.
 */
public class F2FCodec {

	private static final short LEVEL = (short) (0.8 * 32767);
	/** Smallest hysteresis threshold, so that noise on a silent line makes no crossings */
	private static final int MIN_THRESHOLD = 600;

	private final double _spb; // samples per bit

	// encoder
	private boolean _high;

	// decoder
	private long _pos; // index of the current sample
	private boolean _state; // hysteresis state, true = high
	private int _prev; // last sample
	private double _riseAt, _fallAt; // last zero crossings, interpolated between samples
	private double _lastCross = -1e9;
	private int _peak;
	private boolean _half; // first short interval of a 1 seen
	private int _bitCount = -1; // -1 = idle, 0..7 = data bits, 8 = stop bit
	private int _shift;
	private int _marks; // marks in a row while idle, negative until in step after a gap
	private final ByteArrayOutputStream _frame = new ByteArrayOutputStream();
	private final LinkedList<byte[]> _ready = new LinkedList<byte[]>();

	public F2FCodec(int sampleRate, int baud) {
		_spb = (double) sampleRate / baud;
	}

	/**
	 * Encode leadInMarks idle bits, then the bytes, then 16 trailing marks (none when data is empty).
	 * The level carries over from the previous call, so successive chunks join without a glitch.
	 * @return PCM16 little-endian mono
	 */
	public byte[] encode(byte[] data, int leadInMarks) {
		int cells = leadInMarks + data.length * 10 + (data.length > 0 ? 16 : 0);
		boolean[] bits = new boolean[cells];
		Arrays.fill(bits, true);
		for (int i = 0; i < data.length; i++) {
			int b = leadInMarks + i * 10;
			bits[b] = false; // start bit
			for (int k = 0; k < 8; k++) {
				bits[b + 1 + k] = ((data[i] >> k) & 1) != 0;
			}
		}
		int n = (int) Math.ceil(cells * _spb - 1e-9);
		byte[] pcm = new byte[n * 2];
		int cell = -1;
		boolean midDone = false;
		for (int s = 0; s < n; s++) {
			double t = s / _spb; // time in bit cells
			int c = Math.min((int) t, cells - 1);
			while (cell < c) {
				cell++;
				_high = !_high;
				midDone = false;
			}
			if (bits[cell] && !midDone && t - cell >= 0.5) {
				_high = !_high;
				midDone = true;
			}
			short v = _high ? LEVEL : (short) -LEVEL;
			pcm[2 * s] = (byte) v;
			pcm[2 * s + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	/** Feed recorded samples; complete frames become available from nextFrame() */
	public void decode(short[] pcm, int off, int len) {
		for (int i = off; i < off + len; i++, _pos++) {
			int s = pcm[i];
			int a = Math.abs(s);
			if (a > _peak) {
				_peak = a;
			} else {
				_peak -= _peak >> 12;
			}
			int p = _prev;
			_prev = s;
			// a start from a zero sample (silence) is placed midway
			if (p <= 0 && s > 0) {
				_riseAt = _pos - 1 + (p == 0 ? 0.5 : (double) -p / (s - p));
			} else if (p >= 0 && s < 0) {
				_fallAt = _pos - 1 + (p == 0 ? 0.5 : (double) p / (p - s));
			}
			int th = Math.max(MIN_THRESHOLD, _peak / 4);
			if (_state ? s < -th : s > th) {
				// past the hysteresis threshold: the crossing took place where the signal passed zero
				_state = !_state;
				crossing(_state ? _riseAt : _fallAt);
			} else if (_pos - _lastCross > 2.5 * _spb) {
				endFrame(); // the line went quiet
			}
		}
	}

	/** @return the next decoded frame, or null when none is complete */
	public byte[] nextFrame() {
		return _ready.poll();
	}

	private void crossing(double t) {
		double d = t - _lastCross;
		_lastCross = t;
		if (d > 1.6 * _spb) {
			// after a gap this crossing starts a cell; a byte in progress is lost
			_half = false;
			_bitCount = -1;
			_marks = -2;
		} else if (d >= 0.75 * _spb) {
			_half = false; // a pending half belonged to a mark read out of step
			bit(false);
		} else if (_half) {
			_half = false;
			bit(true);
		} else {
			_half = true;
		}
	}

	private void bit(boolean one) {
		if (_bitCount < 0) {
			if (one) {
				if (++_marks >= 12) {
					endFrame();
				}
			} else if (_marks >= 0) {
				_bitCount = 0; // start bit
				_shift = 0;
				_marks = 0;
			} else {
				_marks = -2; // the first interval after a gap is not trusted
			}
		} else if (_bitCount < 8) {
			if (one) {
				_shift |= 1 << _bitCount;
			}
			_bitCount++;
		} else {
			if (one) {
				_frame.write(_shift); // a byte with a bad stop bit is dropped
			}
			_bitCount = -1;
		}
	}

	private void endFrame() {
		_bitCount = -1;
		if (_frame.size() > 0) {
			_ready.add(_frame.toByteArray());
			_frame.reset();
		}
	}
}
