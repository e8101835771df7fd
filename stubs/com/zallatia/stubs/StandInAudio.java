// Stands in for the reader on the audio jack under Robolectric: it hears the phone's output through
// ShadowAudioTrack, decodes commands with the SDK's F2FCodec, and plays the StandInReader's answers and swipes
// into the phone's microphone through ShadowAudioRecord, in real time.
package com.zallatia.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.zallatia.device.audiojack.io.F2FCodec;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayDeque;
import java.util.Arrays;

public class StandInAudio implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
	private static final int LEAD_IN_MARKS = 30;
	private static final int GAP_MS = 20;

	private static StandInAudio current;

	private final StandInReader reader;
	private final int inRate;
	private final int baud;
	private final F2FCodec encoder;
	private F2FCodec decoder;
	private int decoderRate;
	private long outEndMs; // when the phone's output written so far will have been played
	private final ArrayDeque<short[]> input = new ArrayDeque<>();
	private int headPos;
	private long clockStartNs;
	private long samplesRead;

	private StandInAudio(StandInReader reader, int inRate, int baud) {
		this.reader = reader;
		this.inRate = inRate;
		this.baud = baud;
		encoder = new F2FCodec(inRate, baud);
	}

	/**
	 * Listens to every AudioTrack and feeds every AudioRecord. {@code inRate} is the phone's recording rate
	 * (the config's FrequenceInput), {@code baud} the config's BaudRate.
	 */
	public static StandInAudio attach(StandInReader reader, int inRate, int baud) {
		detach();
		current = new StandInAudio(reader, inRate, baud);
		ShadowAudioTrack.addAudioDataListener(current);
		ShadowAudioRecord.setSource(current);
		return current;
	}

	/** Stops listening and feeding. */
	public static void detach() {
		if (current != null) {
			ShadowAudioTrack.removeAudioDataListener(current);
			current = null;
		}
		ShadowAudioRecord.clearSource();
	}

	/** The phone's output (PCM16 little-endian); runs on the SDK's player thread. */
	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
		if (format.getEncoding() != AudioFormat.ENCODING_PCM_16BIT) {
			return;
		}
		int rate = format.getSampleRate();
		int channels = Math.max(1, format.getChannelCount());
		int frames = pcm.length / 2 / channels;
		long now = System.currentTimeMillis();
		outEndMs = Math.max(outEndMs, now) + frames * 1000L / rate;
		if (decoder == null || decoderRate != rate) {
			decoder = new F2FCodec(rate, baud);
			decoderRate = rate;
		}
		// For stereo, the louder channel carries the signal.
		int ch = 0;
		if (channels > 1) {
			long[] energy = new long[channels];
			for (int i = 0; i < frames * channels; i++) {
				energy[i % channels] += Math.abs(sample(pcm, i));
			}
			for (int c = 1; c < channels; c++) {
				if (energy[c] > energy[ch]) {
					ch = c;
				}
			}
		}
		short[] mono = new short[frames];
		for (int i = 0; i < frames; i++) {
			mono[i] = sample(pcm, i * channels + ch);
		}
		decoder.decode(mono, 0, frames);
		for (byte[] cmd = decoder.nextFrame(); cmd != null; cmd = decoder.nextFrame()) {
			byte[] reply = reader.answer(cmd);
			if (reply != null && reply.length > 0) {
				// answer once the command has been played, after a short gap
				play(reply, Math.max(0, outEndMs - System.currentTimeMillis()) + GAP_MS);
			}
		}
	}

	private static short sample(byte[] pcm, int i) {
		return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
	}

	// Queues silence, then the encoded frame, for the microphone.
	private void play(byte[] frame, long silenceMs) {
		byte[] pcm = encoder.encode(frame, LEAD_IN_MARKS);
		short[] s = new short[pcm.length / 2];
		for (int i = 0; i < s.length; i++) {
			s[i] = sample(pcm, i);
		}
		synchronized (input) {
			input.add(new short[(int) (silenceMs * inRate / 1000)]);
			input.add(s);
		}
	}

	/** The phone's microphone: queued signal, else silence, at the recording rate in real time. */
	@Override
	public int readInShortArray(short[] b, int off, int n, boolean blocking) {
		synchronized (input) {
			if (input.isEmpty()) {
				byte[] u = reader.nextUnsolicited();
				if (u != null && u.length > 0) {
					play(u, GAP_MS);
				}
			}
			for (int i = 0; i < n;) {
				short[] head = input.peek();
				if (head == null) {
					Arrays.fill(b, off + i, off + n, (short) 0);
					break;
				}
				int k = Math.min(n - i, head.length - headPos);
				System.arraycopy(head, headPos, b, off + i, k);
				headPos += k;
				i += k;
				if (headPos == head.length) {
					input.poll();
					headPos = 0;
				}
			}
		}
		pace(n);
		return n;
	}

	@Override
	public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
		short[] s = new short[n / 2];
		readInShortArray(s, 0, s.length, blocking);
		for (int i = 0; i < s.length; i++) {
			b[off + 2 * i] = (byte) s[i];
			b[off + 2 * i + 1] = (byte) (s[i] >> 8);
		}
		return s.length * 2;
	}

	// Returns when the samples handed out so far would have been recorded.
	private void pace(int n) {
		long now = System.nanoTime();
		if (samplesRead == 0 || now - clockStartNs - samplesRead * 1000000000L / inRate > 200000000L) {
			clockStartNs = now; // first read, or the phone stopped reading for a while
			samplesRead = 0;
		}
		samplesRead += n;
		long waitNs = clockStartNs + samplesRead * 1000000000L / inRate - now;
		if (waitNs > 0) {
			try {
				Thread.sleep(waitNs / 1000000, (int) (waitNs % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
