/*
 * Manages the audio-jack link to a card reader: a broadcast receiver turns headset plug, unplug
 * and becoming-noisy events into an attached state, where attaching starts the connect task and
 * detaching runs the disconnect path. connect, sendCommand and waitResponse all route through
 * recordPlayDecode, which delegates to IOManager with flags chosen by reader type and the loaded
 * configuration. When a VP3300 audio reader connects, terminal data sets the burst-mode and
 * auto-poll flags on IDT_Device, and a background thread then polls the reader for card data or a
 * seated card. Connect and disconnect transitions check or change the attached state under
 * _actLock, while the polling thread and connect code share static flags on IDT_Device. release
 * must be called after use to stop polling, unregister receivers and close logging.
 */
package com.zallatia.device.audiojack;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.Common;
import com.zallatia.device.ICCReaderStatusStruct;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.config.UniMagConfigHelper;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;
import com.zallatia.device.audiojack.tasks.TaskManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reader communication channel manager
 */
public class CommManagerAudio implements ReaderCommunication {

	/** SDK version passed to the configuration helper */
	private static final int SDK_VER_MAJOR = 4;
	private static final int SDK_VER_MINOR = 0;

	private static final String TAG = "SDK::CommManager";

	private static final String DB_NAME = "IDT_Device";
	private static final String DB_TABLE = "idt_device_table";
	private static final String DB_COLUMN = "device_type";
	/**
	 * Shared by all instances; cxn_setConnected runs the VP3300 setup and starts the polling
	 * thread only when this is set, and that thread sends its commands through it.
	 */
	public static IDT_Device audioDevice = null;
	private Cursor cursor = null;

	// task & communication modules
	private IDT_Device.TaskExport _taskExport;
	/**
	 * Owns the tone player and record thread; every reader exchange in this class goes through its
	 * recordPlayDecode.
	 */
	private final IOManager _ioManager;

	// mobile device configuration
	private final UniMagConfigHelper _configHelper;
	/**
	 * Private clone of the active configuration, also handed to _ioManager; while it is null,
	 * getInfo_supportStatus reports UNSUPPORTED and the reverse-audio choice in connect,
	 * sendCommand and waitResponse is skipped.
	 */
	private StructConfigParameters _cfg_config;
	private String _cfg_loadedXmlVersion; // null indicates none

	// the context must support context.registerReceiver(), meaning it should be an Activity or a Service
	private final Context _context;

	/**
	 * Receives connect, disconnect and swipe callbacks: deviceConnected is posted to the main
	 * looper, while deviceDisconnected and swipeMSRData run on the calling thread.
	 */
	private final OnReceiverListener _umrMsg;

	private final BroadcastReceiver _listener;
	/**
	 * Started on VP3300 connect; stopped by clearing its isRunning flag on disconnect or release,
	 * and set back to null by the thread itself when its loop ends.
	 */
	private listenForDataOnThread listenThread = null;

	/**
	 * Volatile because these are written from the broadcast receiver and task threads and read
	 * from other threads.
	 */
	private volatile boolean _state_isListenerRegistered; // register broadcast listener
	private volatile boolean _state_isAttached;

	private volatile boolean _state_isConnected;

	// Contains null if a valid type has not yet been determined
	private volatile ReaderInfo.DEVICE_TYPE _state_readerType;

	// locking objects
	private final Object _actLock;

	/**
	 * Throws on a null listener or context; taskExport is not checked here, yet attach, connect
	 * and disconnect all call into it.
	 */
	public CommManagerAudio(OnReceiverListener umrMsg, Context context, IDT_Device.TaskExport taskExport) {
		if (umrMsg == null || context == null) {
			throw new NullPointerException();
		}
		_taskExport = taskExport;

		_state_isListenerRegistered = false;
		_state_isAttached = false;
		_state_isConnected = false;
		_state_readerType = null;

		_umrMsg = umrMsg;
		_context = context;
		// Stored in a static field, so Common sees the context of the most recently constructed
		// instance.
		Common.context = context;
		_listener = new UMListener();

		_ioManager = new IOManager(_umrMsg, _context, _taskExport);
		_configHelper = new UniMagConfigHelper(_umrMsg, _context, SDK_VER_MAJOR, SDK_VER_MINOR);

		_actLock = new Object();

		_cfg_config = null;
		_cfg_loadedXmlVersion = null;

		UMLog.i(TAG, "initialized");
		// Must follow the creation of _configHelper, since the printed manufacturer and model come
		// from it.
		log_printAbout();
	}

	/** Un-initialize. Must call this method after use! (closes the logging infrastructure) */
	public void release() {
		UMLog.i(TAG, "un-initializing");
		// Clearing the flag lets the polling loop exit after its current pass; recording is
		// stopped before IOManager is released, and receivers are unregistered before the log
		// closes so their log line is still written.
		if (listenThread != null)
			listenThread.isRunning = false;
		_ioManager.stopRecordThread();
		if (_ioManager != null) {
			_ioManager.release();
		}
		listener_unregister();
		// UMLog is used statically, so this ends logging for every user of it, not just this
		// instance.
		UMLog.close();
		_state_isListenerRegistered = false;
		_state_isAttached = false;
		_state_isConnected = false;
		_state_readerType = null;

		_cfg_config = null;
		_cfg_loadedXmlVersion = null;
	}

	/**
	 * Register the broadcast listener and media button receiver to receive headset broadcast events.
	 */
	public void listener_register() {
		// The flag keeps a repeat call from registering twice and lets listener_unregister skip
		// unregisterReceiver, which throws for a receiver that was never registered.
		if (!_state_isListenerRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(Intent.ACTION_MEDIA_BUTTON);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			// Headset plug is a sticky broadcast, so registering delivers the current plug state
			// at once and can start the attach path straight away.
			_context.registerReceiver(_listener, filter);
			listener_mediaButtonReceiver(true);

			_state_isListenerRegistered = true;
			UMLog.i(TAG, "registered broadcast listener");
		}
	}

	/**
	 * Un-register broadcast listener and media button receiver.
	 */
	public void listener_unregister() {
		if (_state_isListenerRegistered) {
			_context.unregisterReceiver(_listener);
			listener_mediaButtonReceiver(false);

			_state_isListenerRegistered = false;
			UMLog.i(TAG, "un-registered broadcast listener");
		}
	}

	/**
	 * Register and unregister are called through reflection, so a missing method or a failed call
	 * only logs a warning rather than throwing; the component named is the UMListener class.
	 */
	private void listener_mediaButtonReceiver(boolean isRegistering) {
		// the media button receiver methods are looked up by reflection
		if (Build.VERSION.SDK_INT >= 8) {
			AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
			Exception ex = null;
			try {
				String s = isRegistering ?
						"registerMediaButtonEventReceiver" : "unregisterMediaButtonEventReceiver";
				Method regReceiver = AudioManager.class.getMethod(s, ComponentName.class);
				regReceiver.invoke(am, new ComponentName(_context, _listener.getClass()));
			} catch (SecurityException e) {
				ex = e;
			} catch (NoSuchMethodException e) {
				ex = e;
			} catch (IllegalArgumentException e) {
				ex = e;
			} catch (IllegalAccessException e) {
				ex = e;
			} catch (InvocationTargetException e) {
				ex = e;
			}
			if (ex != null) {
				UMLog.w(TAG, (isRegistering ? "register" : "unregister") + " media button receiver failed: " + ex);
			}
		}
	}

	@Override
	public boolean getState_isAttached() {
		return _state_isAttached;
	}

	@Override
	public boolean getState_isConnected() {
		return _state_isConnected;
	}

	public ReaderInfo.DEVICE_TYPE getState_readerType() {
		return _state_readerType;
	}

	public String getInfo_SDKVersionString() {
		return "IDTech Universal SDK Ver 1.00.097";
	}

	public String getInfo_Manufacturer() {
		return _configHelper.getManufacture();
	}

	public String getInfo_Model() {
		return _configHelper.getModel();
	}

	/**
	 * A null type gives null, no loaded config gives UNSUPPORTED, otherwise the config decides.
	 */
	public ReaderInfo.SupportStatus getInfo_supportStatus(ReaderInfo.DEVICE_TYPE readerType) {
		if (readerType == null) {
			return null;
		}

		if (_cfg_config == null) {
			UMLog.w(TAG, "get mobile device support status: no config loaded");
			return ReaderInfo.SupportStatus.UNSUPPORTED;
		}

		return _cfg_config.querySupportStatus(readerType);
	}

	/** Retrieve the version string of the loaded XML configuration file, returns null if none loaded */
	public String getInfo_loadedXmlVersion() {
		return _cfg_loadedXmlVersion;
	}

	@Override
	public OnReceiverListener getIntern_uniMagReaderMsg() {
		return _umrMsg;
	}

	@Override
	public IOManager getIntern_IOManager() {
		return _ioManager;
	}

	@Override
	public StructConfigParameters getIntern_StructConfigParameters() {
		return _cfg_config;
	}

	/**
	 * Transfer ownership of configuration for this object to use, creating a copy of it.
	 * @return true iff successful
	 */
	public boolean setCfg_config(StructConfigParameters config) {
		boolean r = false;

		UMLog.w(TAG, "setting config: config not set, SDK busy running task");

		if (config != null) {
			_cfg_config = config.clone(); // clone to prevent unintended external modifications
			// IOManager gets the same cloned instance this object holds, not a separate copy.
			_ioManager.setConfig(_cfg_config);
			// Setting a config directly clears the XML version; config_load therefore reads the
			// version only after calling this method.
			_cfg_loadedXmlVersion = null;
			r = true;
		}

		return r;
	}

	/** Get the config in use, or null if none set */
	public StructConfigParameters getCfg_config() {
		return _cfg_config;
	}

	public void log_setEnableVerbose(boolean enable) {
		UMLog.setEnableVerbose(enable);
	}

	public void log_setEnableSave(boolean enable) {
		if (enable) {
			File dir = Common.getDir_externalOrSandbox(_context);
			// Opening a new log file reprints SDK and device details at its top.
			UMLog.open(dir, log_getPrefix());
			log_printAbout();
		} else {
			UMLog.close();
		}

		_ioManager.setSaveLog(enable);
	}

	/**
	 * Delete all logs found in the sandbox and external directory
	 * @return Number of logs deleted
	 */
	public int log_delete() {
		/* internal storage */
		int ta = UMLog.deleteLogs(_context.getFilesDir(), log_getPrefix());

		/* external storage */
		int ts = 0;
		// External storage is scanned only when present; the result sums the sandbox, external and
		// IOManager counts, e.g. 2 + 1 + 0 returns 3.
		if (Common.isStorageExist()) {
			ts = UMLog.deleteLogs(new File(Common.getSDRootFilePath()), log_getPrefix());
		}

		/* other locations */
		int w = _ioManager.deleteLogs();

		return (ta + ts + w);
	}

	/**
	 * Shared by log_setEnableSave and log_delete, so deletion matches the files this class
	 * creates.
	 */
	private String log_getPrefix() {
		return "IDT_Log_Txt_";
	}

	// Print some information about the device and SDK to logs
	private void log_printAbout() {
		UMLog.i(TAG, getInfo_SDKVersionString());
		UMLog.i(TAG, "Device Manufacturer: " + getInfo_Manufacturer());
		UMLog.i(TAG, "Device Model: " + getInfo_Model());
		UMLog.i(TAG, "Android version: " + Build.VERSION.RELEASE);
	}

	/**
	 * Set the path+filename of mobile device configuration file
	 */
	public void config_setPath(String path) {
		_configHelper.setPathFileName( path );
	}

	/** Load mobile device configuration */
	public boolean config_load(boolean searchOtherPlaces) {
		boolean r = false;
		// On a failed load this returns false and keeps the previous config and version untouched.
		if (_configHelper.loadingXMLFile(searchOtherPlaces)) {
			r = setCfg_config(_configHelper.getConfigParams());
			_cfg_loadedXmlVersion = _configHelper.getLoadedXmlVersion();
		}
		return r;
	}

	@Override
	public void cxn_setConnected(ToneType newTone) {
		// Ignored unless attached, so a connect that finishes after an unplug does not mark the
		// link connected; the lock orders this check against detach, which clears the attached
		// flag under the same lock.
		synchronized (_actLock) {
			if (!_state_isAttached) {
				return;
			}

			_state_isConnected = true;
		}

		// The reader setup below runs outside the lock, and only for a VP3300 audio reader with
		// audioDevice set.
		if (audioDevice != null && _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
			audioDevice.icc_passthroughOffICC();

			ResDataStruct respData = new ResDataStruct();
			int r = audioDevice.ctls_retrieveTerminalData(respData);

			// Burst mode and auto poll follow whether the hex-encoded terminal data contains fixed
			// markers; if the first read fails or is empty, command 0409 is sent and the read
			// retried once, and if that also fails both flags keep their previous values.
			if (r == 0 && respData.resData != null && respData.resData.length > 0) {
				String str = Common.base16Encode(respData.resData);
				if (str.contains("FFF70101"))
					IDT_Device.isBurstModeOn = true;
				else
					IDT_Device.isBurstModeOn = false;
				if (str.contains("DF891B0100"))
					IDT_Device.isAutoPollOn = true;
				else
					IDT_Device.isAutoPollOn = false;
			} else {
				audioDevice.device_sendDataCommand("0409", true, "", respData);
				if (audioDevice.ctls_retrieveTerminalData(respData) == 0 && respData.resData != null && respData.resData.length > 0) {
					String str = Common.base16Encode(respData.resData);
					if (str.contains("FFF70101"))
						IDT_Device.isBurstModeOn = true;
					else
						IDT_Device.isBurstModeOn = false;
					if (str.contains("DF891B0100"))
						IDT_Device.isAutoPollOn = true;
					else
						IDT_Device.isAutoPollOn = false;
				}
			}
			// Resetting the seated flag makes a card already in the slot count as newly seated on
			// the next poll, which can start an automatic EMV transaction.
			IDT_Device.cardSeated = false;
			IDT_Device.isCommandRunning = false;
			UMLog.i(TAG, "SDK starts listening card data from reader.");
			// A new listener thread is started unless one is still running. The thread clears
			// this field when its loop ends, so a later connect can start a new one.
			if (listenThread == null || !listenThread.isRunning) {
				listenThread = new listenForDataOnThread();
				listenThread.isRunning = true;
				listenThread.start();
			}
		}

		/* fire device connected event */
		Handler h = new Handler(Looper.getMainLooper());
		// Posting to the main looper means deviceConnected runs later on the UI thread, while
		// emvListener below is called directly on this thread.
		h.post(new Runnable() {
			@Override
			public void run() {
				_umrMsg.deviceConnected();
			}
		});

		IDT_Device.audioUnplugged = false;
		if (IOManager.emvListener != null)
			IOManager.emvListener.deviceConnected();
	}

	@Override
	public void cxn_setDisconnected() {
		synchronized (_actLock) {
			if (listenThread != null)
				listenThread.isRunning = false;
			_state_isConnected = false;
			// Clearing the playing tone and stopping the recorder ends audio I/O for the dropped
			// link before tasks are stopped.
			_ioManager.getTonePlayer().setPlayingTone(null);
			_ioManager.stopRecordThread();

			// Stop all current tasks, else they continue to execute on this dead connection
			_taskExport.stopTasks();
		}

		// USB and MiniSmart II readers neither set audioUnplugged nor raise deviceDisconnected
		// here, but emvListener and readyForCardSwipe are handled for every type.
		if (_taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB && _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
			IDT_Device.audioUnplugged = true;
			_umrMsg.deviceDisconnected();
		}

		if (IOManager.emvListener != null)
			IOManager.emvListener.deviceDisconnected();

		IDT_Device.readyForCardSwipe = true;
	}

	@Override
	public void readerType_set(ReaderInfo.DEVICE_TYPE newType) {
		_state_readerType = newType;
	}


	@Override
	public IOManager.RPDResult connect
			(byte[] cmdString, double waitLen,
			 IOManager.ICancel cancelHandle,
			 IOManager.ResponseProcessor respProc
			) {
		// For a UniMag reader whose config sets reverse audio events to 1, recording starts after
		// the command plays; otherwise recordAfterPlay is false. connect also maximizes volume
		// after playing, unlike sendCommand.
		if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
				&& _cfg_config != null && _cfg_config.getReverseAudioEvents() == 1) {
			return recordPlayDecode(cmdString, waitLen, true, true, true, cancelHandle, respProc);
		}

		return recordPlayDecode(cmdString, waitLen, false, true, true, cancelHandle, respProc);
	}

	@Override
	public IOManager.RPDResult sendCommand
			(byte[] cmdString, double waitLen,
			 IOManager.ICancel cancelHandle,
			 IOManager.ResponseProcessor respProc) {

		// Same reverse-audio rule as connect, but the volume is left as is after playing.
		if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
				&& _cfg_config != null && _cfg_config.getReverseAudioEvents() == 1) {
			return recordPlayDecode(cmdString, waitLen, true, false, true, cancelHandle, respProc);
		}

		return recordPlayDecode(cmdString, waitLen, false, false, true, cancelHandle, respProc);
	}

	@Override
	public IOManager.RPDResult waitResponse
			(double waitLen,
			 IOManager.ICancel cancelHandle,
			 IOManager.ResponseProcessor respProc) {

		// No command is played (withPlay false); this only records and decodes, using the same
		// reverse-audio rule.
		if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
				&& _cfg_config != null && _cfg_config.getReverseAudioEvents() == 1) {
			return recordPlayDecode(null, waitLen, true, false, false, cancelHandle, respProc);
		}

		return recordPlayDecode(null, waitLen, false, false, false, cancelHandle, respProc);
	}

	/**
	 * Wraps IOManager.recordPlayDecode to log status and elapsed time; e.g. a 1500 ms exchange
	 * logs 1.500s.
	 */
	protected IOManager.RPDResult recordPlayDecode(
			byte[] cmdString, double waitLen,
			boolean recordAfterPlay,
			boolean maximizeVolumeAfterPlay,
			boolean withPlay,
			IOManager.ICancel cancelHandle,
			IOManager.ResponseProcessor responseProcessor
	) {
		long tStart = System.currentTimeMillis();
		IOManager.RPDResult r =
				_ioManager.recordPlayDecode(
						cmdString, waitLen, cancelHandle, responseProcessor,
						recordAfterPlay, maximizeVolumeAfterPlay, withPlay);
		long tEnd = System.currentTimeMillis();

		String respDesc = "";
		// The first response is described, plus the second only when present and different, so
		// identical decodes are logged once.
		if (r.data != null) {
			respDesc = "Read " + Common.getByteArrDesc(r.data.get(0));
			if (r.data.size() > 1 && !Arrays.equals( r.data.get(0), r.data.get(1) )) {
				respDesc += " " + Common.getByteArrDesc(r.data.get(1));
			}
		}

		UMLog.i("RPD", String.format(Locale.US,
				"%s after %.3fs. %s", r.status.name(), ((tEnd - tStart) / 1000.0), respDesc));

		return r;
	}

	// inner classes =============================================================================

	/** Reader headset state monitor */
	private class UMListener extends BroadcastReceiver {

		AudioManager am = ((AudioManager)_context.getSystemService(Context.AUDIO_SERVICE));

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			// Media button broadcasts are aborted so they go no further; -999 marks a missing
			// extra for the plug checks below.
			if (act.equals(Intent.ACTION_MEDIA_BUTTON)) {
				abortBroadcast();
			}
			if (act.equals(Intent.ACTION_HEADSET_PLUG)) {
				int iPlugState = intent.getIntExtra("state", -999);
				int iFalseEvent = intent.getIntExtra("false_event", -999);
				// Plug events carrying any false_event extra are ignored; otherwise a missing
				// state or 0 means detached and any other value attached.
				if (iFalseEvent == -999) {
					if (iPlugState == -999) {
						UMLog.w(TAG, "headset plug broadcast: failed to determine plug state");
						processAttachmentStateChange(false);
					} else if (iPlugState == 0) {
						processAttachmentStateChange(false);
					} else {
						processAttachmentStateChange(true);
					}
				}
			}
			// Audio becoming noisy is treated as a detach.
			if (act.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				processAttachmentStateChange(false);
			}
		}

		/** When a state is given and differs from the current state, sets the new state */
		private void processAttachmentStateChange(boolean newState) {
			// A repeated state is ignored, so a redelivered plug event does not restart the
			// connect task or rerun disconnect.
			if (_state_isAttached != newState) {

				UMLog.i(TAG, "headset " + (newState ? "attached" : "detached"));

				if (newState) {

					// attached
					_state_isAttached = true;
					// Attach sets the flag without the lock; the connect task started next later
					// calls cxn_setConnected, which requires this flag.
					_ioManager.setAttached(true);

					// start connecting to the reader
					_taskExport.startConnectTask();
				} else {

					// detached
					_ioManager.setAttached(false);
					// Clearing attached and disconnecting under the lock keeps a concurrent
					// cxn_setConnected from marking the link connected; the reader type is reset
					// afterwards.
					synchronized (_actLock) {
						_state_isAttached = false;
						cxn_setDisconnected();
					}
					readerType_set(null);
				}
			}
		}
	}

	/**
	 * Polling loop with two modes: with burst mode and auto poll on it reads unsolicited reader
	 * data, while with auto poll alone on a VP3300 or UniPay I V it checks roughly each second
	 * whether a card is seated.
	 */
	private class listenForDataOnThread extends Thread {

		public boolean isRunning = true;

		@Override
		public void run() {
			while (isRunning) {
				// Runs only while no command is in progress; isCheckingNotification is held true
				// for the whole read so other code can see a poll is underway.
				if (IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && !IDT_Device.isCommandRunning) {
					IDT_Device.isCheckingNotification = true;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ResDataStruct resData = new ResDataStruct();
					TaskManager.TaskStartRet ret = TaskManager.TaskStartRet.NO_RESPONSE;

					// A null command with withPlay semantics handled by the helper reads one
					// pending response into resData.
					TaskManager.TaskStartRet r = audioDevice.sendAudioCommand_helper(null, 1, resData);
					// Accepts a successful response of at least 3 bytes that does not begin with
					// the four bytes 02 01 6B 4C; a 3-byte response passes because the fourth byte
					// is never checked.
					if (r == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null
							&& resData.resData.length > 2 && (resData.resData.length <= 3
							|| resData.resData[0] != 0x02 || resData.resData[1] != 0x01 || resData.resData[2] != 0x6B || resData.resData[3] != 0x4C)) {
						// A response starting 03 A3 starts an EMV transaction with the stored
						// amount, type, timeout and tags; anything else is parsed as contactless
						// data and reported as a swipe.
						if (resData.resData[0] == 0x03 && resData.resData[1] == (byte) 0xA3) {
							IDT_Device.readyForCardSwipe = true;
							IDT_Device.isCheckingNotification = false;
							audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0, IDT_Device.emv_type, IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
						} else {
							byte[] data = new byte[resData.resData.length];
							System.arraycopy(resData.resData, 0, data, 0, resData.resData.length);
							IDTMSRData card = new IDTMSRData();
							Common.processCTLSData(data, card);
							UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
							_umrMsg.swipeMSRData(card);
						}
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Both flags are reset after every poll, whether or not data arrived.
					IDT_Device.isCheckingNotification = false;
					IDT_Device.readyForCardSwipe = true;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The extra 900 ms makes each seat check about 1000 ms apart plus call time.
					if (!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
						try {
							Thread.sleep(900);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Skipped while a command is running so the status query does not
						// interleave with it.
						if (!IDT_Device.isCommandRunning) {
							IDT_Device.readyForCardSwipe = true;
							ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
							int ret = audioDevice.icc_getICCReaderStatus(iccStatus);
							if (ret == 0) {
								if (iccStatus.cardSeated) {
									// Only a change from unseated to seated starts EMV when
									// autoEMV is on; a card left in place does not retrigger, and
									// removal resets the flag for the next insert.
									if (IDT_Device.cardSeated == false) {
										IDT_Device.cardSeated = true;
										if (IDT_Device.autoEMV)
											audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0, IDT_Device.emv_type, IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
									}
									IDT_Device.cardSeated = true;
								} else
									IDT_Device.cardSeated = false;
							}
						}
					}
				}
			}
			// Cleared only if the field still points at this thread, so a newer thread started
			// after this one stopped keeps its reference.
			if (listenThread == this)
				listenThread = null;
		}
	}
}
