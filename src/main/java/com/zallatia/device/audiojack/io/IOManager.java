package com.zallatia.device.audiojack.io;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Audio-jack I/O. A record thread decodes the microphone into frames, a writer thread feeds one
 * AudioTrack with commands and the power tone, and recordPlayDecode does a round trip. Both use
 * F2FCodec at the rates and baud of the config. Audio devices are opened lazily, never here.
 */
public class IOManager {

	private static final String TAG = "SDK::IOManager";
	private static final String WAV_PREFIX = "IDT_Log_Wav_";
	private static final long MS = 1000000L;

	/** Told of connects and disconnects besides the app's listener; may be null */
	public static OnReceiverListener emvListener;

	public static void setEMVListener(OnReceiverListener l) {
		emvListener = l;
	}

	public enum RPDStatus { SUCCESS, TIMEOUT, CANCELED, NOT_ATTACHED, FAILED }

	/**
	 * Result of recordPlayDecode. data is null when nothing was decoded. On SUCCESS data.get(0) is the
	 * accepted frame, followed by the frames rejected before it; otherwise the frames in order.
	 */
	public static class RPDResult {
		public List<byte[]> data;
		public RPDStatus status;

		RPDResult(RPDStatus status, List<byte[]> data) {
			this.status = status;
			this.data = data == null || data.isEmpty() ? null : data;
		}
	}

	public interface ICancel {
		boolean isCancelled();
	}

	public interface ResponseProcessor {
		/** @return true when the frame is the awaited answer */
		boolean processResponse(byte[] frame);
	}

	private final Context _context;
	private final TonePlayer _tonePlayer = new TonePlayer(this);
	private final Object _lock = new Object(); // guards the frame queue and the command hand-over
	private final LinkedList<byte[]> _frames = new LinkedList<byte[]>();
	private volatile StructConfigParameters _cfg = new StructConfigParameters();
	private volatile boolean _attached;
	private volatile boolean _saveLog;

	// record thread
	private volatile Thread _recThread;
	private volatile boolean _muted;
	private volatile boolean _resetDecoder;

	// writer thread
	private volatile Thread _playThread;
	private volatile long _toneSinceNs;
	private byte[] _cmd; // next command, taken by the writer thread
	private boolean _cmdDone;
	private long _cmdEndNs; // when the last command has left the speaker
	private volatile boolean _cmdAbort;

	/** The listener and task export are not needed here. */
	public IOManager(OnReceiverListener l, Context ctx, IDT_Device.TaskExport te) {
		_context = ctx;
	}

	/** Use these rates and baud; running threads restart when theirs change */
	public void setConfig(StructConfigParameters cfg) {
		if (cfg == null) {
			return;
		}
		StructConfigParameters old = _cfg;
		_cfg = cfg.clone();
		if (isRecording() && (old.getFrequenceInput() != cfg.getFrequenceInput()
				|| old.getBaudRate() != cfg.getBaudRate() || old.getUseVoiceRecognition() != cfg.getUseVoiceRecognition())) {
			stopRecordThread();
			startRecordThread();
		}
		if (_playThread != null && (old.getFrequenceOutput() != cfg.getFrequenceOutput()
				|| old.getBaudRate() != cfg.getBaudRate() || old.getShuttleChannel() != cfg.getShuttleChannel())) {
			resetPlayer();
		}
	}

	/** Detaching silences the output and ends every wait */
	public void setAttached(boolean attached) {
		_attached = attached;
		if (!attached) {
			_tonePlayer.setPlayingTone(null);
		}
		notifyIoManager();
	}

	/** Wake every waiter, so that it checks its cancel flag */
	public void notifyIoManager() {
		synchronized (_lock) {
			_lock.notifyAll();
		}
	}

	public TonePlayer getTonePlayer() {
		return _tonePlayer;
	}

	void toneChanged(boolean turnedOn) {
		if (turnedOn) {
			_toneSinceNs = System.nanoTime();
		}
		if (_tonePlayer.getPlayingTone() != null) {
			startPlayer();
		}
		notifyIoManager();
	}

	public void setSaveLog(boolean on) {
		_saveLog = on;
	}

	/** Delete the recorded WAV logs. @return the number deleted */
	public int deleteLogs() {
		int n = 0;
		File[] files = _context.getFilesDir().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith(WAV_PREFIX) && f.delete()) {
					n++;
				}
			}
		}
		return n;
	}

	public void release() {
		_tonePlayer.setPlayingTone(null);
		stopRecordThread();
		stopPlayer();
	}

	// recording ==================================================================================

	public synchronized void startRecordThread() {
		if (isRecording()) {
			return;
		}
		_recThread = new Thread(new Runnable() {
			@Override
			public void run() {
				recordLoop();
			}
		}, "IOManager record");
		_recThread.start();
	}

	public synchronized void stopRecordThread() {
		Thread t = _recThread;
		_recThread = null;
		join(t);
	}

	public boolean isRecording() {
		Thread t = _recThread;
		return t != null && t.isAlive();
	}

	private void recordLoop() {
		StructConfigParameters cfg = _cfg;
		int rate = cfg.getFrequenceInput();
		int src = cfg.getUseVoiceRecognition() == 1 ?
				MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC;
		int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		F2FCodec dec = new F2FCodec(rate, cfg.getBaudRate());
		short[] buf = new short[Math.max(1, rate / 100)]; // 10 ms
		AudioRecord rec = null;
		RandomAccessFile wav = null;
		try {
			rec = new AudioRecord(src, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(min, rate / 5 * 2));
			if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
				UMLog.e(TAG, "cannot open the microphone at " + rate + " Hz");
				return;
			}
			rec.startRecording();
			long t0 = System.nanoTime();
			long samples = 0;
			while (_recThread == Thread.currentThread()) {
				int n = rec.read(buf, 0, buf.length);
				if (n <= 0) {
					Thread.sleep(10);
					continue;
				}
				samples += n;
				if (_resetDecoder) {
					_resetDecoder = false;
					dec = new F2FCodec(rate, cfg.getBaudRate());
				}
				if (!_muted) {
					dec.decode(buf, 0, n);
					for (byte[] f = dec.nextFrame(); f != null; f = dec.nextFrame()) {
						synchronized (_lock) {
							_frames.add(f);
							_lock.notifyAll();
						}
					}
				}
				if (_saveLog && wav == null) {
					wav = wavOpen();
				} else if (!_saveLog && wav != null) {
					wavClose(wav, rate);
					wav = null;
				}
				if (wav != null) {
					ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
					b.asShortBuffer().put(buf, 0, n);
					wav.write(b.array());
				}
				// keep to real time where a read returns at once
				long ahead = t0 + samples * 1000000000L / rate - System.nanoTime();
				if (ahead > MS) {
					Thread.sleep(ahead / MS);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException | RuntimeException e) {
			UMLog.e(TAG, "recording failed: " + e);
		} finally {
			if (rec != null) {
				rec.release(); // also stops recording
			}
			wavClose(wav, rate);
		}
	}

	private RandomAccessFile wavOpen() {
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		try {
			RandomAccessFile w = new RandomAccessFile(new File(_context.getFilesDir(), WAV_PREFIX + stamp + ".wav"), "rw");
			w.write(new byte[44]); // the header is written on closing
			return w;
		} catch (IOException e) {
			UMLog.w(TAG, "cannot open WAV log: " + e);
			_saveLog = false;
			return null;
		}
	}

	private static void wavClose(RandomAccessFile w, int rate) {
		if (w == null) {
			return;
		}
		try {
			int len = (int) (w.length() - 44);
			ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			b.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16)
					.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
					.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(len);
			w.seek(0);
			w.write(b.array());
			w.close();
		} catch (IOException e) {
			UMLog.w(TAG, "cannot close WAV log: " + e);
		}
	}

	// playing ====================================================================================

	/** Drop the player; a new one is built with the current config when needed */
	public void resetPlayer() {
		stopPlayer();
		if (_tonePlayer.getPlayingTone() != null) {
			startPlayer();
		}
	}

	private synchronized void startPlayer() {
		Thread t = _playThread;
		if (t == null || !t.isAlive()) {
			_playThread = new Thread(new Runnable() {
				@Override
				public void run() {
					playLoop();
				}
			}, "IOManager play");
			_playThread.start();
		}
	}

	private synchronized void stopPlayer() {
		Thread t = _playThread;
		_playThread = null;
		notifyIoManager();
		join(t);
	}

	private void playLoop() {
		StructConfigParameters cfg = _cfg;
		int rate = cfg.getFrequenceOutput();
		int baud = cfg.getBaudRate();
		int shuttle = cfg.getShuttleChannel();
		int chMask = shuttle == 0 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int frameSize = shuttle == 0 ? 2 : 4;
		F2FCodec enc = new F2FCodec(rate, baud);
		AudioTrack track = null;
		try {
			int min = AudioTrack.getMinBufferSize(rate, chMask, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, chMask, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(min, rate / 5 * frameSize), AudioTrack.MODE_STREAM);
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				UMLog.e(TAG, "cannot open the audio output at " + rate + " Hz");
				return;
			}
			track.play();
			long endNs = System.nanoTime();
			while (_playThread == Thread.currentThread()) {
				byte[] cmd;
				boolean tone = _tonePlayer.getPlayingTone() != null;
				synchronized (_lock) {
					cmd = _cmd;
					_cmd = null;
					if (cmd == null && !tone) {
						_lock.wait(20);
						continue;
					}
				}
				byte[] pcm;
				if (cmd != null) {
					// power the reader first, unless the tone has done so long enough
					long leadMs = cfg.getPowerupLastBeforeCMD() - (tone ? (System.nanoTime() - _toneSinceNs) / MS : 0);
					pcm = enc.encode(cmd, (int) Math.max(20, leadMs * baud / 1000));
				} else {
					pcm = enc.encode(new byte[0], Math.max(1, baud / 50)); // 20 ms of carrier
				}
				endNs = write(track, shuttle == 0 ? pcm : toStereo(pcm, shuttle), frameSize, rate, endNs, cmd != null);
				if (cmd != null) {
					synchronized (_lock) {
						_cmdEndNs = endNs;
						_cmdDone = true;
						_lock.notifyAll();
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			UMLog.e(TAG, "playing failed: " + e);
		} finally {
			if (track != null) {
				track.release();
			}
		}
	}

	/**
	 * Write little-endian bytes (Robolectric hears only write(byte[])) in 20 ms chunks, kept at most
	 * 40 ms ahead of the speaker. @return when the written audio will have been played
	 */
	private long write(AudioTrack track, byte[] pcm, int frameSize, int rate, long endNs, boolean isCmd)
			throws InterruptedException {
		int chunk = Math.max(1, rate / 50) * frameSize;
		for (int off = 0; off < pcm.length && _playThread == Thread.currentThread() && !(isCmd && _cmdAbort); off += chunk) {
			int n = Math.min(chunk, pcm.length - off);
			track.write(pcm, off, n);
			long now = System.nanoTime();
			endNs = Math.max(endNs, now) + (long) (n / frameSize) * 1000000000L / rate;
			long ahead = (endNs - now) / MS - 40;
			if (ahead > 0) {
				Thread.sleep(ahead);
			}
		}
		return endNs;
	}

	/** Put the mono signal on the left (1), right (2) or both channels */
	private static byte[] toStereo(byte[] pcm, int shuttle) {
		byte[] st = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i += 2) {
			if (shuttle != 2) {
				st[2 * i] = pcm[i];
				st[2 * i + 1] = pcm[i + 1];
			}
			if (shuttle != 1) {
				st[2 * i + 2] = pcm[i];
				st[2 * i + 3] = pcm[i + 1];
			}
		}
		return st;
	}

	/** Play cmd and wait until it has been played. @return null, or why it stopped */
	private RPDStatus play(byte[] cmd, ICancel c) throws InterruptedException {
		startPlayer();
		synchronized (_lock) {
			_cmdAbort = false;
			_cmdDone = false;
			_cmd = cmd;
			_lock.notifyAll();
			while (!_cmdDone || System.nanoTime() < _cmdEndNs) {
				RPDStatus s = check(c);
				Thread t = _playThread;
				if (s == null && (t == null || !t.isAlive())) {
					s = RPDStatus.FAILED;
				}
				if (s != null) {
					_cmd = null;
					_cmdAbort = true;
					return s;
				}
				_lock.wait(_cmdDone ? Math.max(1, Math.min(20, (_cmdEndNs - System.nanoTime()) / MS)) : 20);
			}
		}
		return null;
	}

	private void maximizeVolume() {
		AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, max - _cfg.getVolumeLevelAdjust()), 0);
	}

	// round trip =================================================================================

	private RPDStatus check(ICancel c) {
		if (c != null && c.isCancelled()) {
			return RPDStatus.CANCELED;
		}
		return _attached ? null : RPDStatus.NOT_ATTACHED;
	}

	/**
	 * Play cmd (when withPlay), then hand decoded frames to p until it accepts one (p == null accepts
	 * any), c is cancelled, the reader is detached or waitLen seconds have passed.
	 * @param recordAfterPlay ignore the microphone while playing
	 * @param maximizeVolumeAfterPlay set the music volume to max - VolumeLevelAdjust after playing
	 */
	public RPDResult recordPlayDecode(byte[] cmd, double waitLen, ICancel c, ResponseProcessor p,
			boolean recordAfterPlay, boolean maximizeVolumeAfterPlay, boolean withPlay) {
		if (!_attached) {
			return new RPDResult(RPDStatus.NOT_ATTACHED, null);
		}
		startRecordThread();
		synchronized (_lock) {
			_frames.clear();
		}
		List<byte[]> got = new ArrayList<byte[]>();
		try {
			if (withPlay && cmd != null) {
				_muted = recordAfterPlay;
				RPDStatus s;
				try {
					s = play(cmd, c);
				} finally {
					if (recordAfterPlay) {
						synchronized (_lock) {
							_resetDecoder = true;
							_muted = false;
							_frames.clear();
						}
					}
				}
				if (s != null) {
					return new RPDResult(s, null);
				}
				if (maximizeVolumeAfterPlay) {
					maximizeVolume();
				}
			}
			long deadline = System.nanoTime() + (long) (waitLen * 1e9);
			while (true) {
				byte[] f;
				synchronized (_lock) {
					RPDStatus s = check(c);
					if (s != null) {
						return new RPDResult(s, got);
					}
					f = _frames.poll();
					if (f == null) {
						long left = (deadline - System.nanoTime()) / MS;
						if (left <= 0) {
							return new RPDResult(RPDStatus.TIMEOUT, got);
						}
						_lock.wait(Math.min(left, 50));
						continue;
					}
				}
				if (p == null || p.processResponse(f)) {
					got.add(0, f);
					return new RPDResult(RPDStatus.SUCCESS, got);
				}
				got.add(f);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new RPDResult(RPDStatus.CANCELED, got);
		}
	}

	private static void join(Thread t) {
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
