package com.zallatia.device;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.BluetoothLEController;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Map;
import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import android.annotation.SuppressLint;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import static com.zallatia.device.ReaderInfo.DEVICE_TYPE.*;
import java.util.List;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.nio.charset.StandardCharsets;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import com.zallatia.device.audiojack.io.IOManager;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import com.zallatia.device.bluetooth.IDTechBluetoothMsg;
import com.zallatia.device.usb.IDTechUsbHidMsg;

public class IDT_Device {

	/**
	 * Handle passed to the audio manager, task manager and transports so they can read or change
	 * this instance's reader type without holding the device itself.
	 */
	public class TaskExport {
		private boolean allowSwitchReaders = true;

		private TaskExport() {

		}

		public ReaderInfo.DEVICE_TYPE getReaderType() {
			return connectedDevice;
		}

		public void setReaderType(ReaderInfo.DEVICE_TYPE t) {
			// Ignored while switching is disallowed. Otherwise both this instance and Common are
			// updated so the two stay in step.
			if (allowSwitchReaders) {
				connectedDevice = t;
				Common.setDeviceType(t);
			}
		}

		public boolean isAllowSwitchReaders() {
			return allowSwitchReaders;
		}

		public void setAllowSwitchReaders(boolean allowSwitchReaders) {
			this.allowSwitchReaders = allowSwitchReaders;
		}

		public void stopTasks() {
			taskManager.task_stop();
		}

		public StructConfigParameters getConfig() {
			return _umMan.getCfg_config();
		}

		public boolean startConnectTask() {
			return IDT_Device.this.device_connect();
		}
	}

	/* Cancel transaction */
	public static boolean cancelTransaction = false;
	/* Cancel EMV transaction */
	public static boolean emvCancelTransaction = false;
	/* Cancel PIN Entry */
	private static boolean cancelPINEntry = false;

	static boolean _allowFallback = true;
	static boolean _forceOnline = false;
	static int _timeout = 0;

	/* Burst mode on or off */
	public static boolean isBurstModeOn = false;
	/* Auto poll mode on or off */
	public static boolean isAutoPollOn = false;
	/* Passthrough mode on or off */
	public static boolean isPassthroughModeOn = false;
	/* Is auto notification or not */
	public static boolean isNotificationOn = false;
	/* Is some command running */
	public static boolean isCommandRunning = false;
	/* Is checking notification thread running */
	public static boolean isCheckingNotification = false;
	/* Bypass completion */
	public static boolean _bypassCompletion = false;

	public static boolean isEMV_Terminate_TTK = false;
	/* Audio Device unplugged */
	public static boolean audioUnplugged = false;

	/* Found Bluetooth LE device */
	public static BluetoothDevice bleDevice = null;

	/* Bluetooth LE Service */
	public static IDTechBluetoothLE mService = null;

	/* Ready for card swipe or not */
	public static boolean readyForCardSwipe = true;
	/* Firmware version for transport key device */
	public static byte[] firmware_version_ttk = null;

	/* EMV amount */
	public static double emv_amount = 1;
	public static double emv_amtOther = 0;
	/* EMV type */
	public static int emv_type = 0;
	/* EMV timeout */
	public static int emv_timeout = 30;
	/* EMV tags */
	public static byte[] emv_tags = null;
	/* Auto EMV */
	public static boolean autoEMV = true;

	/* Bluetooth LE device card is seated or not */
	public static boolean cardSeated = false;
	/* Bluetooth LE device is first time connected or not */
	public static boolean btleFirstConnect = false;
	/* Bluetooth LE device is reconnect or not */
	public static boolean btleReConnect = false;
	/* Fast EMV transaction read or not */
	public static boolean isTransactionRead = false;
	/* Bluetooth LE device first time connected total tried connections */
	public static int connectTimes = 0;

	public static boolean _isFastEMV = false;

	private static boolean autoAuthentication = true;
	private static boolean autoComplete = false;

	public static boolean _isTTK = false;
	public static boolean _isThales = false;
	public static boolean _isSRED = false;
	public static boolean _isDeviceFilter = false;
	public static boolean _isK4 = false;

	private static boolean _enableUSBBypass = false;
	public static ReaderInfo.DEVICE_TYPE _bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN;
	private static int vdPOS = 0;
	private static byte[] vdData = new byte[4000];
	private static boolean receivingVirtualData = false;
	private static boolean readingVirtualData = false;
	private static boolean _ignorePing = false;
	private static boolean _vivoAlive = false;
	private static boolean pingRequest = false;
	private static boolean wasReadRecord = false;
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;
	private static int cdolLen = -1;
	private static int cdolPos = -1;
	static boolean foundBlocked = false;
	static boolean _82Found = false;
	public static boolean allowReceiverCallback = false;

	private FirmwareUpdateTool _fwTool;
	private USBBypassListener bypassListener;
	private IDTMSRData cardData;
	private Map<String, String> emvTags;
	private Map<String, String> emvTags_NoOtherAmt;
	private IDTechUsbHid _usb = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;
	private byte transactionInterface = 4;
	private boolean executingUniPayEMV = false;
	private boolean encryptedUniPay = false;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;

	private UsbCallback _usbMsg = null;
	private BluetoothCallback _btMsg = null;
	private boolean activateTransaction = false;
	private boolean setICCTransactionTimeOut = false;
	
	private final int  maxLoopNum = 1;

	private boolean addUsbSupported = false;

	private boolean runEMVTransaction = false;
	private boolean runLEDControl = false;
	private boolean readyForNextCommand = true;
	private int timeout = 30;
	private boolean isDeviceTransaction = false;
	private byte fromOtherTransaction = 0;

	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	private boolean _validate = false;
	private ReaderInfo.DEVICE_TYPE _deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN;
	private byte[] lcd_data = null;
	private int cardSwipeErrorCode = 0;

	private Handler handler = new Handler();

	private Runnable runnableStartMSRSwipe = new Runnable() {
		@Override
		public void run() {
			_msr_startSwipeCard();
		}
	};

	private Runnable runnableStartMSRSwipe_3in1 = new Runnable() {
		@Override
		public void run() {
			// Swiping is re-enabled before the listener is called, so the listener can start
			// another swipe from inside the callback.
			readyForCardSwipe = true;
			if (_isFastEMV)
				processFastEMV(cardData);
			m_recListener.swipeMSRData(cardData);
		}
	};

	private Runnable runnableSwipeTimeOut = new Runnable() {
		@Override
		public void run() {
			readyForCardSwipe = true;
			m_recListener.timeout(24);
		}
	};

	private Runnable runnableSwipeFailed = new Runnable() {
		@Override
		public void run() {
			readyForCardSwipe = true;
			m_recListener.timeout(10);
		}
	};

	private Runnable runnableSwipeError = new Runnable() {
		@Override
		public void run() {
			// Reports whatever code was stored in cardSwipeErrorCode before this was posted.
			readyForCardSwipe = true;
			m_recListener.timeout(cardSwipeErrorCode);
		}
	};

	private final Object _sleepMonitor = new Object();

	private boolean btleStartListen = false;
	private Context context;
	private TaskExport _taskExport;
	private final CommManagerAudio _umMan;
	private final TaskManager taskManager;

	private OnReceiverListener m_recListener = null;
	private OnReceiverListenerPIN m_recListenerPIN = null;
	private OnReceiverListenerPINRequest m_recListenerPINRequest = null;

	// Constructor
	public IDT_Device(OnReceiverListener initMsg, Context context) {
		this.context = context;

		_taskExport = new TaskExport();

		_umMan = new CommManagerAudio(initMsg, context, _taskExport);

		// The callback object is only created on HONEYCOMB_MR1 and later, where Android provides
		// the USB host API. On older versions _usbMsg stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			addUsbSupported = true;
		}
		if (addUsbSupported) {
			_usbMsg = new UsbCallback();
		}
		_btMsg = new BluetoothCallback();

		// Create the TaskManager
		taskManager = new TaskManager(initMsg, context, _taskExport);
		// Connecting with a command starts enabled; device_setDeviceType turns it off for
		// UNIMAG_PRO.
		taskManager.setCfg_connectReaderWithCommand(true);
		m_recListener = initMsg;
		m_recListenerPIN = null;
		m_recListenerPINRequest = null;
		// The static audio reference always points at the most recently constructed instance.
		CommManagerAudio.audioDevice = this;
	}

	public IDT_Device(OnReceiverListener initMsg,
			OnReceiverListenerPIN initPINMsg, Context context) {
		this.context = context;

		_taskExport = new TaskExport();

		_umMan = new CommManagerAudio(initMsg, context, _taskExport);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			addUsbSupported = true;
		}
		if (addUsbSupported) {
			_usbMsg = new UsbCallback();
		}
		_btMsg = new BluetoothCallback();

		// Create the TaskManager
		taskManager = new TaskManager(initMsg, initPINMsg, context, _taskExport);
		taskManager.setCfg_connectReaderWithCommand(true);
		m_recListener = initMsg;
		m_recListenerPIN = initPINMsg;
		CommManagerAudio.audioDevice = this;
	}
	
	public IDT_Device(OnReceiverListener initMsg, OnReceiverListenerPIN initPINMsg, OnReceiverListenerPINRequest initPINRequestMsg,
			Context context) {
		this.context = context;

		_taskExport = new TaskExport();

		_umMan = new CommManagerAudio(initMsg, context, _taskExport);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			addUsbSupported = true;
		}
		if (addUsbSupported) {
			_usbMsg = new UsbCallback();
		}
		_btMsg = new BluetoothCallback();

		// Create the TaskManager
		taskManager = new TaskManager(initMsg, initPINMsg, context, _taskExport);
		taskManager.setCfg_connectReaderWithCommand(true);
		m_recListener = initMsg;
		m_recListenerPIN = initPINMsg;
		// This is the only constructor that sets a PIN-request listener; the others leave it null.
		m_recListenerPINRequest = initPINRequestMsg;
		CommManagerAudio.audioDevice = this;
	}

	/**
	 * Starts a thread with no exit condition; interrupts are swallowed. Each call adds another
	 * thread that runs until the process ends.
	 */
	public void btle_WakeUp() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					long startTime = System.currentTimeMillis();
					long currentTime = startTime;
					// Waits about 30 seconds in one-second sleeps, measured by wall-clock time.
					while (currentTime - startTime < 30 * 1000) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {

						}
						currentTime = System.currentTimeMillis();
					}

					// A wake-up that comes due while another command holds isCommandRunning is
					// skipped, not queued. The next try is 30 seconds later.
					if (!isCommandRunning) {
						isCommandRunning = true;
						UMLog.i("IDT SDK", "Wake Up.");
						String cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x18, (byte) 0x01, (new byte[] {})));
						ResDataStruct respData = new ResDataStruct();
						sendCommand_helper(cmdStr, 1, respData);
						isCommandRunning = false;
					}
				}
			}
		});
		t.start();
	}

	public void setIDT_Device(FirmwareUpdateTool fwTool) {
		_fwTool = fwTool;
		if (_fwTool != null) {
			// Gives the tool a back-reference so it can send commands through this device.
			_fwTool.setIDT_Device(this);
		}
	}

	/**
	 * Allow auto authenticate transaction.
	 * 
	 * @param autoAuth
	 *            Auto authenticate transaction or not
	 */
	public static void emv_setAutoAuthenticateTransaction(boolean autoAuth) {
		autoAuthentication = autoAuth;
	}

	/**
	 * Check if the auto authenticate transaction is allowed or not.
	 * 
	 * @return True for allowed, false for not allowed
	 */
	public static boolean emv_getAutoAuthenticateTransaction() {
		// Fast EMV forces this to true whatever the setter stored.
		return autoAuthentication || _isFastEMV;
	}

	/**
	 * Allow auto complete transaction.
	 * 
	 * @param autoComp
	 *            Auto complete transaction or not
	 */
	public static void emv_setAutoCompleteTransaction(boolean autoComp) {
		autoComplete = autoComp;
	}

	/**
	 * Check if the auto complete transaction is allowed or not.
	 * 
	 * @return True for allowed, false for not allowed
	 */
	public static boolean emv_getAutoCompleteTransaction() {
		// Fast EMV forces this to true whatever the setter stored.
		return autoComplete || _isFastEMV;
	}

	static public void useUSBIntentFilter() {
		_isDeviceFilter = true;
	}

	/**
	 * Set the device type and the corresponding communication protocol.
	 * 
	 * @param type
	 *            the device type
	 * @return true if the device type is set or already the same, false if
	 *         another device is connected or the setting failed.
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type) {
		// Only this overload resets the BLE first-connect state; the other overloads leave
		// btleFirstConnect and connectTimes as they are.
		IDT_Device.btleFirstConnect = true;
		IDT_Device.connectTimes = 0;
		return device_setDeviceType(type, false, false);
	}

	/**
	 * Set the device type and the corresponding communication protocol along
	 * with the Product ID of the connected device.
	 * 
	 * @param type
	 *            the device type
	 * @param PID
	 *            the product ID
	 * @return true if the device type is set or already the same, false if
	 *         another device is connected or the setting failed.
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type, int PID) {
		// NEO2_USB and KIOSK_III need a PID of at least 1, or this returns false. A PID with the
		// top bit already set is negative, so it also fails here for those two types. KIOSK_III
		// always gets the K4 bit added; other types pass PID through unchanged.
		if (type != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || PID >= 0x0001)
			if (type != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || PID >= 0x0001)
				if (type == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					return device_setDeviceType(type, false, false, false, 0x80000000 | PID);
				else
					return device_setDeviceType(type, false, false, false, PID);
		return false;
	}

	/**
	 * Set the device type and the corresponding communication protocol.
	 * 
	 * @param t
	 *            the device type
	 * @param sred
	 *            the sred
	 * @return true if the device type is set or already the same, false if
	 *         another device is connected or the setting failed.
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE t, boolean sred) {
		return device_setDeviceType(t, false, sred, false, 0);
	}

	/**
	 * Set the device type and the corresponding communication protocol.
	 * 
	 * @param t
	 *            the device type
	 * @param ttk
	 *            the transport key
	 * @param sred
	 *            the sred
	 * @return true if the device type is set or already the same, false if
	 *         another device is connected or the setting failed.
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE t, boolean ttk, boolean sred) {
		return device_setDeviceType(t, ttk, sred, false, 0);
	}

	/**
	 * Set the device type and the corresponding communication protocol.
	 * 
	 * @param t
	 *            The device type
	 * @param ttk
	 *            the transport key
	 * @param sred
	 *            the sred
	 * @param isThalesPED
	 *            indicate whether using 3rd party PED.
	 * @return true if the device type is set or already the same, false if
	 *         another device is connected or the setting failed.
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE t, boolean ttk, boolean sred, boolean isThalesPED) {
		return device_setDeviceType(t, ttk, sred, isThalesPED, 0);
	}

	/**
	 * Set the device type and the corresponding communication protocol.
	 * 
	 * @param t
	 *            The device type
	 * @param ttk
	 *            the transport key
	 * @param sred
	 *            the sred
	 * @param isThalesPED
	 *            indicate whether using 3rd party PED.
	 * @param PID
	 *            the product ID, with the top bit set for K4
	 * @return true if the device type is set or already the same, false if
	 *         another device is connected or the setting failed.
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE t, boolean ttk,
			boolean sred, boolean isThalesPED, int PID) {

		// The top bit of PID is a K4 flag, not part of the product ID. For example, 0x80000123
		// gives isK4 true and PID 0x123. The flag is masked off before PID reaches IDTechUsbHid.
		boolean isK4 = (0x80000000 & PID) != 0;
		PID = PID & 0x7fffffff;

		// device type or options changed, or a Bluetooth LE device is selected
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				connectedDevice != t || _isTTK != ttk || _isSRED != sred ||
				_isThales != isThalesPED || isK4 != _isK4)
		{
			// Switching is only allowed while disconnected. When connected, the two BLE types
			// still report true and every other type reports false, with no state changed.
			if (!device_isConnected()) // current device no connect
			{
				connectedDevice = t;
				_isTTK = ttk;
				_isSRED = sred;
				_isThales = isThalesPED;
				_isK4 = isK4;

				Common.coverAllBaudRate = false;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
					// NEO2 needs a PIN listener. If none was given, the main listener must also
					// implement OnReceiverListenerPIN, otherwise this cast throws
					// ClassCastException.
					if (m_recListenerPIN == null) {
						m_recListenerPIN = (OnReceiverListenerPIN) m_recListener;
					}
				}

				// Reset the audio player if the audio device is selected.
				if (isAudioDeviceSelected()) {
					if (_usb != null)
						_usb.unregisterListen();
					if (_btle != null)
						_btle.unregisterListen();
					if (_bt != null)
						_bt.unregisterListen();
					_bt = null;
					_btle = null;
					_usb = null;
					_umMan.getIntern_IOManager().resetPlayer();
					CommManagerAudio.audioDevice = this;
				}

				Common.setDeviceType(t);
				// Connecting with a command is turned off for UNIMAG_PRO and is never turned back
				// on here.
				if (t == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
					taskManager.setCfg_connectReaderWithCommand(false);
				}

				// Audio needs no transport object; the other transports were already torn down
				// above.
				if (isAudioDeviceSelected()) {
				} else if (isBluetoothDeviceSelected()) {
					if (_usb != null)
						_usb.unregisterListen();
					if (_btle != null)
						_btle.unregisterListen();
					_usb = null;
					_btle = null;
					// An existing classic Bluetooth object is kept and false is returned. The type
					// and flags assigned above stay at their new values.
					if (_bt != null) // already a bt device.
						return false;
					_bt = new IDTechBluetooth(_btMsg, context, _taskExport);
				} else if (isBluetoothLEDeviceSelected()) {
					if (_usb != null)
						_usb.unregisterListen();
					if (_bt != null)
						_bt.unregisterListen();
					_usb = null;
					_bt = null;
					// An existing BLE object is reused. device_BLE_Type is only written when a new
					// one is built, so it must be set before the constructor runs.
					if (_btle == null) {
						if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
							BluetoothLEController.device_BLE_Type = 1;
						} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
							BluetoothLEController.device_BLE_Type = 2;
						}
						_btle = new IDTechBluetoothLE(_btMsg, context, _taskExport);
					}

				} else {
					if (_usb != null)
						_usb.unregisterListen();
					if (_btle != null)
						_btle.unregisterListen();
					if (_bt != null)
						_bt.unregisterListen();
					_bt = null;
					_btle = null;

					// Only these two USB types receive the masked PID. Every other USB device is
					// opened with 0.
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
						_usb = new IDTechUsbHid(_usbMsg, context, _taskExport, bypassListener, PID);
					} else {
						_usb = new IDTechUsbHid(_usbMsg, context, _taskExport, bypassListener, 0);
					}
				}

				return true;
			} else // current device is connected.
			{
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
					return true;
				} else {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Get the connected device type.
	 * 
	 * @return the connected device type.
	 */
	public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
		return connectedDevice;
	}

	public int device_setDisplayReady() {
		// Returns 1 without sending anything when no device is connected.
		if (!device_isConnected()) {
			return 1;
		}
		char controlCode = (char)0x1c;
		// The string is 1 + 10 + 2 = 13 characters, so toHexString gives "d" and the prefix
		// becomes "754620000d". The length is not padded, so only lengths below 16 yield a single
		// digit.
		String data = controlCode + "     Ready" + controlCode + controlCode;
		if(data.length() < 4){
			return 0x6B00;
		}

		String cmdStr = "754620000"
				+ Integer.toHexString(data.length())
				+ Common.asciiToHex(data);
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet task = sendCommand_helper(cmdStr, 0, respData);
		return returnACK(task, respData);
	}

	/**
	 * Register the receivers of the selected device.
	 */
	public void registerListen() {
		// Only one transport is registered, checked in this order: audio, USB, classic Bluetooth,
		// BLE.
		if (isAudioDeviceSelected()) {
			_umMan.listener_register();
		} else if (addUsbSupported && _usb != null) {
			_usb.registerListen();
		} else if (_bt != null){
			_bt.registerListen();
		} else if (_btle != null){
			_btle.registerListen();
		}
	}

	/**
	 * Unregister the receivers of the selected device.
	 */
	public void unregisterListen() {
		// The audio listener is always unregistered, even when another transport is selected.
		_umMan.listener_unregister();

		if (addUsbSupported && _usb != null) {
			_usb.unregisterListen();
		} else if (_bt != null){
			_bt.unregisterListen();
		} else if (_btle != null){
			_btle.unregisterListen();
		}
	}

	/**
	 * Release resources that have been used and report the disconnection.
	 */
	public void release() {
		// deviceDisconnected is only reported when a transport exists.
		if (isAudioDeviceSelected()) {
			isCommandRunning = false;
			readyForCardSwipe = true;
			_umMan.release();
			m_recListener.deviceDisconnected();
		} else if (addUsbSupported && _usb != null) {
			isCommandRunning = false;
			readyForCardSwipe = true;
			m_recListener.deviceDisconnected();
		} else if (_bt != null || _btle != null){
			isCommandRunning = false;
			readyForCardSwipe = true;
			btleStartListen = false;
			m_recListener.deviceDisconnected();
		}

		// Always cleared, so the next device_setDeviceType call sees a change and rebuilds the
		// transport.
		connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN;
	}

	/**
	 * Get the loaded xml version info
	 * 
	 * @return the current xml version.
	 */
	public String config_getXMLVersionInfo() {
		return _umMan.getInfo_loadedXmlVersion();
	}

	/**
	 * Get the manufacturer of the phone.
	 * 
	 * @return The Manufacture of phone
	 */
	public String phone_getInfoManufacture() {
		return _umMan.getInfo_Manufacturer();
	}

	/**
	 * Get the model of the phone.
	 * 
	 * @return Model of the phone
	 */
	public String phone_getInfoModel() {
		return _umMan.getInfo_Model();
	}

    public static boolean getCancelTransaction()
    {
        return cancelTransaction;
    }

    public void log_setVerboseLoggingEnable(boolean enableShowLog)
    {
        _umMan.log_setEnableVerbose(enableShowLog);
    }

    public String log_exportLogs()
    {
        String SDK = "IDT SDK";
        String fileName = "IDT_Log_" + Build.MODEL.replaceAll(" ", "") + "_" + android.os.Build.VERSION.RELEASE + ".zip";
        int files = UMLog.exportLogs(new File(Common.getSDRootFilePath()), "IDT_Log", fileName);

        if (files > 0) {
            UMLog.i(SDK, "Total of " + files + " log files are attached.");

            log_deleteLogs();

            return Common.getSDRootFilePath() + File.separator + fileName;
        } else {
            UMLog.i(SDK, "No log files found.");
        }
        return null;
    }

    public void log_setSaveLogEnable(boolean enable)
    {
        _umMan.log_setEnableSave(enable);
    }

    public int log_deleteLogs()
    {
        return _umMan.log_delete();
    }

    public void config_setXMLFileNameWithPath(String xmlFilename)
    {
        _umMan.config_setPath(xmlFilename);
    }

    public boolean config_loadingConfigurationXMLFile(boolean updateAutomatically)
    {
        return _umMan.config_load(updateAutomatically);
    }

    public boolean device_connect() {

        boolean bConnect = true;

        if (_validate) {
            bConnect = device_connectNoValidation(_deviceType);
        } else {

            TaskManager.TaskStartRet taskRet = null;

            _taskExport.setAllowSwitchReaders(false);
            taskManager.setReaderCommunication(_umMan);

            if (isAudioDeviceSelected()) {

                boolean isVolMax = isVolumeInControl();
                if (!isVolMax) {
                    m_recListener.msgAudioVolumeAjustFailed();
                }

                taskRet = taskManager.task_start_connect();
            } else {
                if ((_usb != null && _usb.isReaderConnected()) || (_bt != null && _bt.isReaderConnected()) || (_btle != null && _btle.isReaderConnected())) {
                    return bConnect;
                } else {
                    bConnect = false;
                }
            }

            if (TaskManager.TaskStartRet.SUCCESS != taskRet)
                bConnect = false;
        }
        return bConnect;
    }

    public void device_ConnectWithoutValidation(boolean validate, ReaderInfo.DEVICE_TYPE deviceType){
        _validate = validate;
        _deviceType = deviceType;
    }

    private boolean device_connectNoValidation(ReaderInfo.DEVICE_TYPE type){
        Common.PUSType pus = null;
        boolean bConnect = true;
        TaskManager.TaskStartRet taskRet = null;

        _taskExport.setAllowSwitchReaders(false);
        taskManager.setReaderCommunication(_umMan);

        if (isAudioDeviceSelected()) {

            boolean isVolMax = isVolumeInControl();
            if (!isVolMax) {
                m_recListener.msgAudioVolumeAjustFailed();
            }
            if (type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
                pus = Common.PUSType.MSR1xx;
            }else if (type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG){
                pus = Common.PUSType.MSR3xx;
            }else if(type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY){
                pus = Common.PUSType.UniPay;
            }else if(type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
                pus = Common.PUSType.UniPay;
            }else if(type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ){
                pus = Common.PUSType.UniPay;
            }else{
                pus = null;
            }
            taskRet = taskManager.task_start_connect(pus);
        } else {

            if ((_usb != null && _usb.isReaderConnected()) || (_bt != null && _bt.isReaderConnected()) || (_btle != null && _btle.isReaderConnected())) {
                return bConnect;
            } else {
                bConnect = false;
            }
        }

        if (TaskManager.TaskStartRet.SUCCESS != taskRet)
            bConnect = false;

        return bConnect;
    }

    public void device_disconnect() {
        if (isAudioDeviceSelected()){
            _umMan.getIntern_IOManager().notifyIoManager();
            _umMan.getIntern_IOManager().stopRecordThread();

            taskManager.task_stop();
            _umMan.cxn_setDisconnected();

        }
    }

    public boolean device_isConnected() {
        boolean bIsConnected = false;

        if (isAudioDeviceSelected()){
            bIsConnected = _umMan.getState_isConnected();

        }else if (isBluetoothDeviceSelected()){
            if ( _bt != null ){
                bIsConnected = _bt.isReaderConnected();
            }
        }else if (isBluetoothLEDeviceSelected()){
            if ( _btle != null ){
                bIsConnected = _btle.isReaderConnected();
            }
        } else{
            if ( _usb != null ){
                bIsConnected = _usb.isReaderConnected();
            }
        }
        return bIsConnected;
    }

    public boolean device_connectWithProfile(StructConfigParameters profiles)
    {
        if (((_usb != null && _usb.isReaderConnected()) || (_bt != null && _bt.isReaderConnected())
                || (_btle != null && _btle.isReaderConnected())) ) {
            return true;
        }

        if (!_umMan.setCfg_config(profiles))
            return false;

        return device_connect();
    }

    private boolean _msr_startSwipeCard(){
        boolean bStartSuc = false;
        if (isAudioDeviceSelected()){

            TaskManager.TaskStartRet v = taskManager.task_start_swipe();
            if (TaskManager.TaskStartRet.SUCCESS == v)
                bStartSuc = true;

        }else {
            if (isBluetoothDeviceSelected()) {
                bStartSuc = _bt.startSwipeCard();
            }else if (isBluetoothLEDeviceSelected()){
                bStartSuc = _btle.startSwipeCard();
            }else{
                bStartSuc = _usb.startSwipeCard();
            }
        }
        return bStartSuc;
    }

    public boolean emv_getDisplayMessage(int timeout, long startTime, ResDataStruct resData) {
        TaskManager.TaskStartRet msg = TaskManager.TaskStartRet.NO_RESPONSE;
        boolean bHasData = false;
        byte[] _lcd_data = null;
        if (lcd_data != null) {
            _lcd_data = new byte[lcd_data.length];
            System.arraycopy(lcd_data, 0, _lcd_data, 0, lcd_data.length);
            lcd_data = null;
        }

        if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
            startTime = System.currentTimeMillis();
        }

        if (isAudioDeviceSelected()) {

            boolean timeIsUp = false;
            int _timeout = (int) ((System.currentTimeMillis() - startTime) / 1000);
            if (_timeout > timeout) {//timeout
                bHasData = false;
            }
            else if(audioUnplugged){
                audioUnplugged = false;
            } else {
                if (_lcd_data == null) {
                    msg = sendCommand_helper(null, 5, resData);
                } else {
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                    {
                        String data =  Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
                        msg = sendCommand_helper(data, 5 , resData);
                    }
                    else {
                        msg = sendCommand_helper("724901" + Common.getHexStringFromBytes(_lcd_data), 0, resData);
                    }
                }

                if ((TaskManager.TaskStartRet.SUCCESS == msg) && resData != null && resData.resData != null) {
                    bHasData = true;
                }
                else{
                    timeIsUp = true;
                }
            }

            if(timeIsUp == true)
            {
                bHasData = false;
                bHasData = emvCancelTransaction ? true : bHasData;

            }
        }
        else if (isBluetoothDeviceSelected()) {
            if (_lcd_data == null) {
                isTransactionRead = true;
                bHasData = (_bt.readMessage(timeout, startTime, resData));
                isTransactionRead = false;
            }
            else {
                msg = sendCommand_helper("724901" + Common.getHexStringFromBytes(_lcd_data), 0, resData);
                if ((TaskManager.TaskStartRet.SUCCESS == msg) && resData != null && resData.resData != null)
                    bHasData = true;
            }
        } else if (isBluetoothLEDeviceSelected()) {
            if (_lcd_data == null) {
                isTransactionRead = true;
                bHasData = (_btle.readMessage(timeout, startTime, resData, false));
                isTransactionRead = false;
            }
            else {
                if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ){
                    String data =  Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
                    msg = sendCommand_helper(data, 5 , resData);
                }
                if ((TaskManager.TaskStartRet.SUCCESS == msg) && resData != null && resData.resData != null)
                    bHasData = true;
            }
        } else { // USB
            if (_lcd_data == null) {
                isTransactionRead = true;
                bHasData = (_usb.readMessage(timeout, startTime, resData, false));
                isTransactionRead = false;
            } else {
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                    String data =  Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
                    msg = sendCommand_helper(data, 5 , resData);
                } else {
                    byte[] arr = new byte[3 + _lcd_data.length];
                    arr[0] = (byte) (2 + _lcd_data.length);
                    arr[1] = (byte) (_lcd_data.length & 0xFF);
                    arr[2] = (byte) ((_lcd_data.length >> 8) & 0xFF);
                    System.arraycopy(_lcd_data, 0, arr, 3, _lcd_data.length);

                    msg = sendCommand_helper("724901" + Common.getHexStringFromBytes(arr), 5, resData);

                    convertIDG(resData, 1);
                }
                if ((TaskManager.TaskStartRet.SUCCESS == msg) && resData != null && resData.resData != null)
                    bHasData = true;
            }
        }

        return bHasData;
    }

    @Deprecated
    public boolean msr_isSwipeCardRunning() {
        return (taskManager.getState_getRunningTask() == TaskManager.RUNING_TASK.TASK_MSR);
    }

    public  int device_startRKI()
    {
        int result;
        if (readyForNextCommand == true && readyForCardSwipe == true)
        {
            if (!Common.isOnline(this.context))
            {
                UMLog.i("IDT_Device", "RKI failed: No internet connection");
                result = 0x0105;
            }
            else if (!this.device_isConnected())
            {
                UMLog.i("IDT_Device", "RKI failed: reader not connected");
                result = 0x01;
            }
            else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
            {
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
                    taskManager.task_start_rki(m_recListener, _btle);
                else
                    taskManager.task_start_rki(m_recListener, _usb);
                result = 0; // success
            }
            else
            {
                result = 0x14;
            }
        }
        else
            result = 0x7400;

        return result;
    }

    public  void device_setRKI_URL(String rki_url)
    {
        RemoteKeyInjectionTask.RKI_URL = rki_url;
    }

    public  void device_setSymmetric_RKI_URL(String srki_url)
    {
        RemoteKeyInjectionTask.SRKI_URL = srki_url;
    }

    public static boolean getUSBBypass(){
        return _enableUSBBypass;
    }

    public static void redirectDeviceOutput(boolean enable){
        _enableUSBBypass = enable;
    }

    public void setBypassListener(USBBypassListener listener) {
        bypassListener = listener;
        _enableUSBBypass = true;
    }

    public void clearBypassListener() {
        bypassListener = null;
        _enableUSBBypass = false;
    }

    public void externalConnect() {
        if (getUSBBypass()) {
            if(_usb != null) {
                _usb.externalConnect();
            }
        }
    }

    public void externalDisconnect() {
        if (getUSBBypass()) {
            if(_usb != null) {
                _usb.externalDisconnect();
            }
        }
    }

    public void externalDeviceNotFound() {
        if (getUSBBypass()) {
            if(_usb != null) {
                _usb.externalDeviceNotFound();
            }
        }
    }

    public static void receiveVirtualData(byte[] data) {
        while (readingVirtualData) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (data == null || data.length == 0)
            return;

        receivingVirtualData = true;
        int count = Math.min(data.length, vdData.length - vdPOS);
        if (count > 0) {
            System.arraycopy(data, 0, vdData, vdPOS, count);
            vdPOS += count;
        }
        receivingVirtualData = false;
    }

    public static int rVD(byte[] response) {
        while (receivingVirtualData) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        readingVirtualData = true;
        if (vdPOS <= 0) {
            readingVirtualData = false;
            return 0;
        }

        int length = Math.min(vdPOS, response == null ? 0 : response.length);
        System.arraycopy(vdData, 0, response == null ? new byte[0] : response, 0, length);
        int remaining = vdPOS - length;
        if (remaining > 0)
            System.arraycopy(vdData, length, vdData, 0, remaining);
        Arrays.fill(vdData, remaining, vdData.length, (byte) 0);
        vdPOS = remaining;
        readingVirtualData = false;
        return length;
    }

    // Strips the frame header from a response, keeping only the payload
    private void convertIDG(ResDataStruct respData, int offset) {
        if (respData.resData == null || respData.resData.length == 0)
            return;

        // header that marks an IDG framed response
        byte[] idgCmd = {86, 105, 86, 79, 116, 101, 99, 104};
        byte[] cmd = new byte[8];
        if (respData.resData.length > 8)
            System.arraycopy(respData.resData, 0, cmd, 0, 8);

        byte[] ret = new byte[respData.resData.length];
        System.arraycopy(respData.resData, 0, ret, 0, ret.length);

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            respData.resData = new byte[ret.length - 2];
            System.arraycopy(ret, 2, respData.resData, 0, ret.length - 2);
        } else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
            if (Arrays.equals(cmd, idgCmd)) {
                respData.statusCode = ret[11];
                int idgLen = ((ret[12] & 0xFF) * 256) + (ret[13] & 0xFF);
                if (idgLen + 16 <= ret.length) {
                    if (idgLen > 0) {
                        respData.resData = new byte[idgLen - offset];
                        System.arraycopy(ret, 14 + offset, respData.resData, 0, idgLen - offset);
                        // append the payloads of any further frames in the response
                        if (respData.responseIdxes != null) {
                            for (int i = 0; i < respData.responseIdxes.length; i++) {
                                int frameLen;
                                if (i == respData.responseIdxes.length - 1)
                                    frameLen = ret.length - respData.responseIdxes[i];
                                else
                                    frameLen = respData.responseIdxes[i + 1] - respData.responseIdxes[i];

                                byte[] frame = new byte[frameLen];
                                System.arraycopy(ret, respData.responseIdxes[i], frame, 0, frameLen);
                                respData.responseIdxes[i] = idgLen;
                                idgLen = ((frame[12] & 0xFF) * 256) + (frame[13] & 0xFF);
                                if (idgLen > 0) {
                                    byte[] tmp = new byte[respData.resData.length];
                                    System.arraycopy(respData.resData, 0, tmp, 0, respData.resData.length);
                                    respData.resData = new byte[respData.responseIdxes[i] + idgLen];
                                    System.arraycopy(tmp, 0, respData.resData, 0, tmp.length);
                                    System.arraycopy(frame, 14, respData.resData, tmp.length, idgLen);
                                }
                            }
                        }
                    } else {
                        respData.resData = new byte[0];
                    }
                }
            } else {
                int idgLen = ((ret[2] & 0xFF) * 256) + (ret[1] & 0xFF) - 1;
                if (idgLen + 7 <= ret.length) {
                    idgLen += offset;
                    if (idgLen > 0) {
                        respData.resData = new byte[idgLen];
                        System.arraycopy(ret, 4 - offset, respData.resData, 0, idgLen);
                    } else {
                        respData.resData = new byte[0];
                    }
                }
            }
        }
    }

    public IDT_Device getSDKInstance() {
        return this;
    }

    public TaskManager.TaskStartRet sendAudioCommand_helper(String strCmd,
                                                             int timeout, ResDataStruct resData) {
        return sendCommand_helper(strCmd, timeout, resData);

    }

	/**
	 * Sends a hex command over the active transport and blocks for the reply, which is copied into
	 * respData.resData, so respData must be non-null. UniMag Pro is refused before anything is
	 * sent.
	 */
	private TaskManager.TaskStartRet sendCommand_helper(String cmd, int timeout, ResDataStruct respData) {
		TaskManager.TaskStartRet ret;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			ret = TaskManager.TaskStartRet.NOT_SUPPORTED;
		} else {
			byte[] command = null;

			if (isAudioDeviceSelected()) {
				Common.beginTimeEachCmd = Common.getCurrentTime();
				// A zero timeout means a default of 5 in Common.commandTime. The timeout argument
				// itself is not changed on the audio path.
				if (timeout == 0) {
					Common.commandTime = 5;
				} else {
					Common.commandTime = timeout;
				}

				// Used only by the makeCommand branch below. The value 200 applies when no config
				// has been loaded.
				int powerupBeforeCmd = 200;
				if (_umMan.getCfg_config() != null) {
					powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();
				}

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
				{
					command = Common.base16Decode(cmd);
					m_recListener.dataInOutMonitor(command, false);
					ret = taskManager.task_start_command_synchro(command, respData);
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					// Set for these audio-jack readers on every command and never cleared here. It
					// is static, so it affects all instances.
					_ignorePing = true;
					if (cmd == null) //Special case for wake command
					{
						command = null;
						m_recListener.dataInOutMonitor(command, false);
						ret = taskManager.task_start_command_synchro(null, respData);
					} else {
						command = Common.getBytesFromHexString(Common.packageCommandForVendi(cmd));
						m_recListener.dataInOutMonitor(command, false);
						ret = taskManager.task_start_command_synchro(command, respData);
					}
				} else {
					command = Common.makeCommand(cmd, powerupBeforeCmd);
					m_recListener.dataInOutMonitor(command, false);
					ret = taskManager.task_start_command_synchro(command, respData);
				}
				// A busy result is kept as it is. Any other result with no response data,
				// including SUCCESS, is reported as NO_RESPONSE.
				if (ret == TaskManager.TaskStartRet.SDK_BUSY) {
					ret = TaskManager.TaskStartRet.SDK_BUSY;
				} else if (respData.resData == null) {
					ret = TaskManager.TaskStartRet.NO_RESPONSE;
				}
			} else if (cmd == null && (isBluetoothDeviceSelected() || isBluetoothLEDeviceSelected())) {
				// Wake-up: as over USB, the null frame is an empty write and SUCCESS without a reply.
				m_recListener.dataInOutMonitor(command, false);
				if (isBluetoothDeviceSelected())
					_bt.sendCommandOnly(cmd, timeout);
				else
					_btle.sendCommandOnly(cmd, timeout);
				ret = TaskManager.TaskStartRet.SUCCESS;
			} else if (isBluetoothDeviceSelected()) {
				command = Common.makeCommand(cmd);
				m_recListener.dataInOutMonitor(command, false);
				// The hex string is sent. The framed bytes above only go to the monitor.
				byte[] ret1 = _bt.sendCommand(cmd, timeout);
				if (ret1 == null) {
					ret = TaskManager.TaskStartRet.NO_RESPONSE;
				} else {
					respData.resData = new byte[ret1.length];
					System.arraycopy(ret1, 0, respData.resData, 0, ret1.length);
					ret = TaskManager.TaskStartRet.SUCCESS;
				}
			} else if (isBluetoothLEDeviceSelected()) {

				command = Common.makeCommand(cmd);
				if (command.length > 2048)        //BLE max command size limit is 2048
				{
					// The limit is checked on the framed bytes, not the hex string. An oversize
					// command is neither sent nor shown to the monitor.
					ret = TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
				} else {
					m_recListener.dataInOutMonitor(command, false);
					byte[] ret1 = _btle.sendCommand(cmd, timeout);
					if (ret1 == null) {
						ret = TaskManager.TaskStartRet.NO_RESPONSE;
					} else {
						respData.resData = new byte[ret1.length];
						System.arraycopy(ret1, 0, respData.resData, 0, ret1.length);
						ret = TaskManager.TaskStartRet.SUCCESS;
					}
				}
			} else {
				//USB HID
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					// A zero timeout becomes 5 for these readers and is passed on to the send.
					// MiniSmart II and Augusta get the same default without touching
					// Common.commandTime. Other USB readers pass 0 through.
					if (timeout == 0) {
						Common.commandTime = 5;
						timeout = 5;
					} else {
						Common.commandTime = timeout;
					}
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					if (timeout == 0) {
						timeout = 5;
					}
				}

				command = Common.makeCommand(cmd);
				byte[] cmd_no_len = null;
				// For these USB readers the monitor gets the framed command minus its first byte.
				// VP8800 shares the timeout default above but not this trim, so its monitor copy
				// is the full frame. A 10-byte frame shows as 9 bytes, and a 1-byte frame leaves
				// cmd_no_len null.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
					if (command != null && command.length > 1) {
						cmd_no_len = new byte[command.length - 1];
						System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
					}
				} else {
					if (command != null && command.length > 0) {
						cmd_no_len = new byte[command.length];
						System.arraycopy(command, 0, cmd_no_len, 0, cmd_no_len.length);
					}
				}
				m_recListener.dataInOutMonitor(cmd_no_len, false);
				// A null frame leaves respData unchanged and returns SUCCESS without a reply.
				if (command == null) //wake up
				{
					_usb.PAT_Wakeup();
					ret = TaskManager.TaskStartRet.SUCCESS;
				} else {
					// The hex string cmd is what goes to the reader. The bytes from makeCommand
					// only feed the monitor and the wake-up test.
					byte[] ret1 = _usb.sendCommand(cmd, timeout);
					if (ret1 == null) {
						ret = TaskManager.TaskStartRet.NO_RESPONSE;
					} else {
						respData.resData = new byte[ret1.length];
						System.arraycopy(ret1, 0, respData.resData, 0, ret1.length);
						ret = TaskManager.TaskStartRet.SUCCESS;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Same routing as sendCommand_helper, but no reply is awaited. Bluetooth, BLE and USB report
	 * SUCCESS once the send call returns.
	 */
	private TaskManager.TaskStartRet sendCommandOnly_helper(String cmd, int timeout) {
		TaskManager.TaskStartRet ret;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			ret = TaskManager.TaskStartRet.NOT_SUPPORTED;
		} else {
			byte[] command = null;

			if (isAudioDeviceSelected()) {
				Common.beginTimeEachCmd = Common.getCurrentTime();
				if (timeout == 0) {
					Common.commandTime = 5;
				} else {
					Common.commandTime = timeout;
				}

				int powerupBeforeCmd = 200;
				if (_umMan.getCfg_config() != null) {
					powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();
				}

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
					command = Common.base16Decode(cmd);
					m_recListener.dataInOutMonitor(command, false);
					ret = taskManager.task_start_command_send_only_synchro(command);
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					_ignorePing = true;
					if (cmd == null) //Special case for wake command
					{
						command = null;
						m_recListener.dataInOutMonitor(command, false);
						ret = taskManager.task_start_command_send_only_synchro(null);
					} else {
						command = Common.getBytesFromHexString(Common.packageCommandForVendi(cmd));
						m_recListener.dataInOutMonitor(command, false);
						ret = taskManager.task_start_command_send_only_synchro(command);
					}
				} else {
					command = Common.makeCommand(cmd, powerupBeforeCmd);
					m_recListener.dataInOutMonitor(command, false);
					ret = taskManager.task_start_command_send_only_synchro(command);
				}

				// Only a busy result is passed through. No reply is expected, so there is no
				// NO_RESPONSE mapping.
				if (ret == TaskManager.TaskStartRet.SDK_BUSY) {
					ret = TaskManager.TaskStartRet.SDK_BUSY;
				}
			} else if (isBluetoothDeviceSelected()) {
				command = Common.makeCommand(cmd);
				m_recListener.dataInOutMonitor(command, false);
				_bt.sendCommandOnly(cmd, timeout);
				ret = TaskManager.TaskStartRet.SUCCESS;
			} else if (isBluetoothLEDeviceSelected()) {

				command = Common.makeCommand(cmd);
				if (command.length > 2048)        //BLE max command size limit is 2048
				{
					ret = TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
				} else {
					m_recListener.dataInOutMonitor(command, false);
					_btle.sendCommandOnly(cmd, timeout);
					ret = TaskManager.TaskStartRet.SUCCESS;
				}
			} else {
				//USB HID
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					if (timeout == 0) {
						Common.commandTime = 5;
						timeout = 5;
					} else {
						Common.commandTime = timeout;
					}
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					if (timeout == 0) {
						timeout = 5;
					}
				}

				command = Common.makeCommand(cmd);
				byte[] cmd_no_len = null;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
					if (command != null && command.length > 1) {
						cmd_no_len = new byte[command.length - 1];
						System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
					}
				} else {
					if (command != null && command.length > 0) {
						cmd_no_len = new byte[command.length];
						System.arraycopy(command, 0, cmd_no_len, 0, cmd_no_len.length);
					}
				}
				m_recListener.dataInOutMonitor(cmd_no_len, false);
				if (command == null) //wake up
				{
					_usb.PAT_Wakeup();
					ret = TaskManager.TaskStartRet.SUCCESS;
				} else {
					_usb.sendCommandOnly(cmd, timeout);
					ret = TaskManager.TaskStartRet.SUCCESS;
				}
			}
		}
		return ret;
	}

	/**
	 * MiniSmart II waits only when notifications are on, and other readers only when auto poll is
	 * on. The wait polls every 100 ms with no limit. An interrupt is printed and the wait goes on.
	 */
	private void waitForNotification() {
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
			if (isNotificationOn) {
				//Don't process command if it's busy processing check notification
				while (isCheckingNotification) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (isAutoPollOn) {
				//Don't process command if it's busy processing check notification
				while (isCheckingNotification) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public String config_getSDKVersion() //Returns the SDK version string.
	{
		return _umMan.getInfo_SDKVersionString();
	}

	public int device_getFirmwareVersion(StringBuilder version) {
		int ec;
		int loopNum;
		String ver;
		TaskManager.TaskStartRet r;

		// Checks run in this order: readiness, then connection, then the null builder. A busy SDK
		// therefore reports 29696 even when disconnected.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!device_isConnected()) {
			return 1;
		} else if (version == null) {
			return 27392;
		}

		ResDataStruct respData = new ResDataStruct();

		// Set before anything is sent. Every return from here on must clear it, including the
		// early returns inside the loop.
		isCommandRunning = true;

		//wait if Auto Poll or notification is running
		waitForNotification();

		//UniMag, UniJack and BTMag: send 02 52 22 03 71
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			r = sendCommand_helper("0252220371", 0, respData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			byte cmd_type = (byte) 0x00;
			byte cmd = (byte) 0x29;
			byte rt = (byte) 0x09;
			int cmd_len;

			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				//audio jack readers: wait for the device before sending
				waitForVivo();
			}

			loopNum = 0;
			do {
				// The loop test runs after loopNum++, so loopNum < maxLoopNum is false after the first
				// pass and the command is sent exactly once.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, cmd_type, new byte[]{})), 0, respData);
				loopNum++;

				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;

						return 21;
					} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
						isCommandRunning = false;

						return 3;
					}
					// Reset on each pass so that a status from an earlier response cannot satisfy
					// the loop test.
					rt = (byte) 0x09;
					cmd_len = respData.resData.length;
					// Parsing needs at least 14 bytes. Byte 10 echoes the command, byte 11 is the
					// status, byte 13 is the version length, and the version text starts at 14.
					// With a 20-byte reply and a length of 6, bytes 14 to 19 are read. A larger
					// length leaves version untouched.
					if (cmd_len > 13) {
						rt = respData.resData[11];
						cmd = respData.resData[10];

						if (rt == (byte) 0 && cmd == (byte) 0x29) {
							int nFirmLen = (respData.resData[13] & 0xFF);
							// Keeps the copy inside the reply.
							if (nFirmLen <= cmd_len - 14) {
								byte[] firm = new byte[nFirmLen];
								System.arraycopy(respData.resData, 14, firm, 0, firm.length);
								ver = Common.getAsciiFromByte(firm);
								version.append(ver);
							}
						}
					}
				}
			} while (loopNum < maxLoopNum && rt == (byte) 0 && cmd != (byte) 0x29);

			isCommandRunning = false;

			// These readers return here. The parse below serves only the other readers.
			return returnACK(r, respData);
		} else {
			boolean needTimeDebug = false;

			if (needTimeDebug) {
				int fwTimeout_PAT110 = 300;
				byte[] byteTimeoutPAT110 = new byte[1];
				byteTimeoutPAT110[0] = (byte) fwTimeout_PAT110;
				String timeoutPAT110 = Common.getHexStringFromBytes(byteTimeoutPAT110);
				r = sendCommand_helper("784601" + timeoutPAT110, 0, respData);
			} else {
				r = sendCommand_helper("784601", 0, respData);
			}
		}
		ec = returnACK(r, respData);
		if (ec == 0) {
			int len;
			int index;
			byte[] buff = respData.resData;

			len = respData.resData.length;
			ver = new String();
			// The copyOfRange end is exclusive, so len is an end index, not a count. A 12-byte
			// reply on the default path gives bytes 4 to 8, and a 10-byte UniMag reply gives bytes
			// 2 to 7. When len equals index, an empty string is appended.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				index = 2;
				len = len - 2;
			} else {
				index = 4;
				len = len - 3;
			}
			if (len >= index) {
				byte[] slice = Arrays.copyOfRange(buff, index, len);
				ver = Common.byteToString(slice);

				version.append(ver);
			}
		}
		isCommandRunning = false;
		return ec;
	}

	/**
	 * Return codes used by these commands: 1 when not connected, 20 when the connected reader type is
	 * not supported, 29696 when readyForNextCommand or readyForCardSwipe is false, and 27392 for
	 * rejected arguments.
	 */

    //retrieve the firmware version that is stored in the reader (TTK devices)

    public byte[] getFirmwareVersionForTTK() {
        TaskManager.TaskStartRet taskStatus;

        byte[] fwString = null;

        // If either ready flag is false, nothing is sent and null is returned.
        if (readyForNextCommand && readyForCardSwipe) {

            if (!device_isConnected()) {
                return fwString;

            }

            ResDataStruct resData = new ResDataStruct();

            // isCommandRunning stays true from here until one of the return paths below clears it.
            isCommandRunning = true;

            waitForNotification();

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {

                taskStatus = sendCommand_helper("0252220371", 0, resData);

            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
                    (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {

                int cmdstatus = 9, commandId = 41;

                int command_id = 41;

                byte[] argument = new byte[0];
                byte[] sendData = Common.grsiP2Command((byte) command_id, (byte) 0, argument);
                String s = Common.getHexStringFromBytes(sendData);

                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
                    waitForVivo();
                }

                int commandSendLoopCount = 0;   //2;

                do {

                    taskStatus = sendCommand_helper(s, 0, resData);

                    commandSendLoopCount++;

                    if (taskStatus == TaskManager.TaskStartRet.SUCCESS) {

                        // A null reply, or a single zero byte, ends the command with a null
                        // result, the same as when no version is found.
                        if (resData.resData == null) {

                            isCommandRunning = false;

                            return null;

                        }

                        if (resData.resData.length == 1 && resData.resData[0] == 0) {

                            isCommandRunning = false;

                            return null;

                        }

                        cmdstatus = 9;

                        if (resData.resData.length > 13) {

                            commandId = (resData.resData[10] & 0xFF);

                            cmdstatus = (resData.resData[11] & 0xFF);

                            if (cmdstatus == 0 && commandId == command_id) {

                                int length = (resData.resData[16] & 0xFF);

                                fwString = new byte[length];

                                // Bytes 10 and 11 hold the reply's command id and status. Byte 16
                                // gives the version length and the version starts at byte 17, so
                                // the reply needs at least 17 + length bytes or arraycopy throws
                                // IndexOutOfBoundsException.
                                System.arraycopy(resData.resData, 17, fwString, 0, length);
                            }

                        }
                    }
                }
                while (commandSendLoopCount < maxLoopNum && cmdstatus == 0 && commandId != command_id);

                isCommandRunning = false;

                return fwString;
            } else {

                taskStatus = sendCommand_helper("7831", 0, resData);
            }

            int responseStatus = returnACK(taskStatus, resData);

            if (responseStatus == 0) {
                byte[] buffer = resData.resData;

                int len = resData.resData.length;

                int index;

                int length;

                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                    index = 2;
                    length = len - 2;
                } else {
                    index = 4;
                    length = len - 3;
                }

                // With a 20-byte reply, the UniMag, UniJack and BTMag branch copies bytes 2 to 17
                // (16 bytes) and the other branch copies bytes 4 to 16 (13 bytes). copyOfRange
                // throws unless the reply has at least 4 or 7 bytes respectively.
                fwString = Arrays.copyOfRange(buffer, index, length);

            }

            isCommandRunning = false;

        }

        return fwString;
    }

    //Firmware update for the USB and Kiosk readers; fileNames holds the lines of the firmware file

    public int device_updateFirmware(String[] fileNames) {
        // 27392 is returned when fileNames is null or no entry is accepted. The other results are
        // 20 for an unsupported reader, 29696 when not ready, 0 on success, and 9 when the tool is
        // absent or the update fails.
        int result = 27392;

        if (readyForNextCommand && readyForCardSwipe) {
            if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {

                result = 20;

            } else if (fileNames != null) {

                int idx = 0;

                //Kiosk III uses the first entry, the others the first "- 1M" entry
                if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {

                    // Every entry is read here, so a null entry throws NullPointerException.
                    for (idx = 0; idx < fileNames.length; idx++) {
                        //判定是否有1M 文件名
                        if (fileNames[idx].contains("- 1M")) {
                            break;
                        }
                    }

                }

                boolean fileAccepted = false;

                // idx equals the length when no entry contains "- 1M", or when a Kiosk III gets an
                // empty array. Either way the update is refused and 27392 is returned.
                if (idx != fileNames.length) {

                    // The chosen entry must match the whole name, ignoring case. Any other text in
                    // that entry rejects the file.
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) {
                        //Unipay 3 should download only the 1M file
                        fileAccepted = fileNames[idx].equalsIgnoreCase("#Unipay III - 1M");
                    } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
                        //Unipay 1.5 should download only the 1M file
                        fileAccepted = fileNames[idx].equalsIgnoreCase("#Unipay 1.5 - 1M");
                    } else {
                        fileAccepted = true;
                    }
                }

                if (fileAccepted) {
                    isCommandRunning = true;

                    waitForNotification();

                    if (_fwTool != null) {

                        // The whole array is handed to the tool, not only the entry that was
                        // checked.
                        _fwTool.setFmFile(fileNames);

                        if (_fwTool.updateFirmware()) {

                            isCommandRunning = false;

                            result = 0;
                        } else {

                            isCommandRunning = false;

                            result = 9;

                        }
                    } else {

                        isCommandRunning = false;

                        result = 9;
                    }

                }
            }
        } else {
            result = 29696;
        }

        return result;
    }

    //Augusta only

    public int device_controlBeep(int device, int frequency, int duration) {
        int errorCode;
        if (readyForNextCommand && readyForCardSwipe) {

            if (!device_isConnected()) {
                return 1;
            }

            if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                return 20;
            }

            // Both an Augusta reader and a TTK device are required. Either failure returns 20.
            if (!_isTTK) {
                return 20;
            }

            // These limits keep both values within two bytes. The range test comes after the
            // connection, device and TTK checks, so a bad argument on a disconnected reader
            // returns 1, not 27392.
            if (frequency < 1000 || frequency > 20000 ||
                    duration < 1 || duration > 0xFFF5) {
                return 27392;
            }

            isCommandRunning = true;

            waitForNotification();

            // Only the low byte of device is sent, so 255 and 511 both give "FF".
            String bStatus = String.format(Locale.US, "%02X", new Object[]{(byte) (device & 0xff)});

            byte[] _doubleStart = new byte[2];

            byte[] _doubleEnd = new byte[2];

            // Frequency and duration are sent big-endian in two bytes each. Frequency 4000 gives
            // 0x0F,0xA0 ("0FA0"), and with duration 500 ("01F4") the tail is "0FA001F4".
            _doubleStart[1] = (byte) (frequency % 256);
            _doubleStart[0] = (byte) (frequency / 256);

            _doubleEnd[1] = (byte) (duration % 256);
            _doubleEnd[0] = (byte) (duration / 256);

            String _shortFreq = Common.getHexStringFromBytes(_doubleStart);
            String _shortDuration = Common.getHexStringFromBytes(_doubleEnd);

            _shortFreq += _shortDuration;

            ResDataStruct resData = new ResDataStruct();

            TaskManager.TaskStartRet taskStatus = sendCommand_helper("784604" + bStatus + _shortFreq, 60, resData);

            isCommandRunning = false;

            errorCode = returnACK(taskStatus, resData);

            return errorCode;
        }
        errorCode = 29696;
        return errorCode;
    }

    //Augusta only

    public int device_controlLED(byte whichLED, byte state, int onTime, int offTime) {
        int errorCode;
        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected()) {
                return 1;
            }

            if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                return 20;
            }

            isCommandRunning = true;

            waitForNotification();

            ResDataStruct resData = new ResDataStruct();
            TaskManager.TaskStartRet taskStatus;

            // %04X stays four digits only for 0 to 0xFFFF. For example, 300 gives "012C", but -1
            // gives "FFFFFFFF" and lengthens the command.
            String strTimes = String.format(Locale.US, "%04X", new Object[]{onTime}) +
                    String.format(Locale.US, "%04X", new Object[]{offTime});

            //the on/off times are only sent when bit 1 of the state is set
            if ((state & 0x02) == 0x02) {
                taskStatus = sendCommand_helper("784606" + String.format(Locale.US, "%02X", new Object[]{whichLED}) +
                        String.format(Locale.US, "%02X", new Object[]{state}) + strTimes, 0, resData);
            } else {
                taskStatus = sendCommand_helper("784606" + String.format(Locale.US, "%02X", new Object[]{whichLED}) +
                        String.format(Locale.US, "%02X", new Object[]{state}), 0, resData);
            }

            isCommandRunning = false;

            errorCode = returnACK(taskStatus, resData);

            return errorCode;
        }
        errorCode = 29696;
        return errorCode;
    }

    //Augusta only

    public int device_controlLED_ICC(int controlMode, int interval) {
        int errorCode;

        if (readyForNextCommand && readyForCardSwipe) {

            if (!device_isConnected()) {
                return 1;
            }

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {

                isCommandRunning = true;

                waitForNotification();

                ResDataStruct resData = new ResDataStruct();

                // controlMode must be 0 to 255 to stay two hex digits. Mode 1 with interval 500
                // appends "01" + "01F4".
                TaskManager.TaskStartRet taskStatus = sendCommand_helper("724620" + String.format(Locale.US, "%02X", new Object[]{controlMode}) +
                        String.format(Locale.US, "%04X", new Object[]{interval}), 0, resData);

                isCommandRunning = false;

                errorCode = returnACK(taskStatus, resData);

                return errorCode;
            } else {
                errorCode = 20;
            }
        } else {
            errorCode = 29696;
        }

        return errorCode;
    }

    //Requests the result of the current card transaction and parses it into idtMSRData

    public int device_getTransactionResults(IDTMSRData idtMSRData) {
        TaskManager.TaskStartRet taskStatus;
        int errorCode;
        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected()) {
                return 1;
            }

            // idtMSRData is checked after the connection, so a disconnected reader returns 1 even
            // when it is null.
            if (idtMSRData == null) {
                return 27392;
            }

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {

                isCommandRunning = true;

                waitForNotification();

                ResDataStruct resData = new ResDataStruct();

                int commandSendLoopCount = 0;   //2;
                int cmdStatus = 9, commandId = 3;

                int command_id = 3;
                byte[] argument = new byte[0];

                do {
                    byte[] sendData = Common.grsiP2Command((byte) command_id, (byte) 0x40, argument);

                    String s = Common.getHexStringFromBytes(sendData);

                    taskStatus = sendCommand_helper(s, 10, resData);

                    commandSendLoopCount++;

                    if (taskStatus == TaskManager.TaskStartRet.SUCCESS) {
                        // A null reply returns 21 and a single zero byte returns 3, before any
                        // status is parsed.
                        if (resData.resData == null) {
                            isCommandRunning = false;
                            return 21;
                        } else if ((resData.resData.length == 1) && (resData.resData[0] == 0)) {
                            isCommandRunning = false;
                            return 3;
                        } else {
                            cmdStatus = 9;

                            if (resData.resData.length > 13) {
                                commandId = (resData.resData[10] & 0xFF);
                                cmdStatus = (resData.resData[11] & 0xFF);
                            }
                        }
                    }
                }
                while (commandSendLoopCount < maxLoopNum && cmdStatus == 0 && commandId != command_id);

                //status 11: the result is delivered by a follow-up request
                if (taskStatus == TaskManager.TaskStartRet.SUCCESS && cmdStatus == 11) {

                    do {
                        byte[] sendData = Common.grsiP2Command((byte) command_id, (byte) 0x00, argument);
                        String s = Common.getHexStringFromBytes(sendData);
                        taskStatus = sendCommand_helper(s, 0, resData);
                        commandSendLoopCount++;
                        if (taskStatus == TaskManager.TaskStartRet.SUCCESS) {
                            if (resData.resData == null) {
                                isCommandRunning = false;
                                return 21;
                            } else if ((resData.resData.length == 1) && (resData.resData[0] == 0)) {
                                isCommandRunning = false;
                                return 3;
                            } else {
                                cmdStatus = 9;
                                if (resData.resData.length > 13) {
                                    commandId = resData.resData[10] & 0xFF;
                                    cmdStatus = resData.resData[11] & 0xFF;
                                }
                            }
                        }
                    }
                    while (commandSendLoopCount < maxLoopNum && cmdStatus == 0 && commandId != command_id);
                }

                errorCode = returnACK(taskStatus, resData);

                // These three returnACK codes are mapped to 0, so both the return value and
                // idtMSRData.result report success for them.
                if (errorCode == 60963 ||
                        errorCode == 60976 ||
                        errorCode == 60977) {
                    errorCode = 0;
                }

                resData.statusCode = errorCode;

                // Parsing runs for every outcome, so idtMSRData is filled from whatever reply
                // bytes arrived, even when errorCode is nonzero.
                Common.parseCardData3in1(resData.resData, idtMSRData);

                idtMSRData.result = errorCode;

                isCommandRunning = false;

                return errorCode;
            }

            return 20;
        }
        errorCode = 29696;
        return errorCode;
    }

    //TTK only

    public int device_selfCheck() {
        TaskManager.TaskStartRet taskStatus;
        int errorCode;

        if (readyForNextCommand && readyForCardSwipe) {

            if (!device_isConnected()) {
                return 1;
            }

            if (!_isTTK) {
                return 20;
            }

            isCommandRunning = true;

            waitForNotification();

            ResDataStruct resData = new ResDataStruct();

            // UniPay I V readers get the framed 0xC7 request. Every other TTK reader gets the
            // fixed command string.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
                waitForVivo();

                int cmdstatus = 9, commandId = 0;
                int commandSendLoopCount = 0;   //2;

                byte[] argument = new byte[0];

                do {

                    int command_id = 0xC7;
                    byte[] sendData = Common.grsiP2Command((byte) command_id, (byte) 0x3B, argument);

                    String s = Common.getHexStringFromBytes(sendData);

                    taskStatus = sendCommand_helper(s, 0, resData);

                    commandSendLoopCount++;

                    if (taskStatus == TaskManager.TaskStartRet.SUCCESS) {

                        if (resData.resData == null) {
                            isCommandRunning = false;
                            return 21;
                        }

                        if ((resData.resData.length == 1) && (resData.resData[0] == 0)) {
                            isCommandRunning = false;
                            return 3;
                        }

                        cmdstatus = 9;

                        int len = resData.resData.length;
                        // The length threshold here is 11 rather than 13. Any nonzero status is
                        // folded into 9, so only status 0 counts.
                        if (len > 11)
                        {
                            commandId = resData.resData[10] & 0xFF;
                            cmdstatus = resData.resData[11] & 0xFF;
                            if (cmdstatus != 0)
                                cmdstatus = 9;
                        }
                    }

                }
                while (commandSendLoopCount < maxLoopNum && (cmdstatus != 0 || commandId != 0xC7));
            } else {
                //all other devices
                taskStatus = sendCommand_helper("7846500100", 0, resData);
            }

            isCommandRunning = false;

            errorCode = returnACK(taskStatus, resData);

            return errorCode;
        }

        errorCode = 29696;
        return errorCode;
    }

    void waitForVivo() {
    }

    /**
     * Unlike the public commands, this ping neither checks the ready flags nor sets
     * isCommandRunning. It reports through returnResult rather than returnACK, and returns 1 when
     * not connected.
     */
    int pingVivoTech() {
        int errorCode = 1;

        if (device_isConnected()) {

            ResDataStruct resData = new ResDataStruct();
            TaskManager.TaskStartRet taskStatus;

            int command_id = 24;
            byte[] argument = new byte[0];
            byte[] sendData = Common.grsiP2Command((byte) command_id, (byte) 0x01, argument);

            String s = Common.getHexStringFromBytes(sendData);

            // pingRequest is true only while this one send is in progress. It is static, so every
            // instance sees it.
            pingRequest = true;

            taskStatus = sendCommand_helper(s, 0, resData);

            pingRequest = false;

            // Any reply longer than one byte marks _vivoAlive. Nothing in this method sets it back
            // to false.
            if (resData.resData != null && resData.resData.length > 1)
            {
                _vivoAlive = true;
            }

            errorCode = returnResult(taskStatus);

            return errorCode;
        }

        return errorCode;
    }

    public int device_pingDevice() {

        TaskManager.TaskStartRet taskStatus;

        int errorCode;

        if (readyForNextCommand && readyForCardSwipe) {

            // The reader type is checked before the connection, so an unsupported reader returns
            // 20 even when disconnected.
            if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                return 20;
            }

            if (device_isConnected()) {
                isCommandRunning = true;

                waitForNotification();

                ResDataStruct resData = new ResDataStruct();

                int commandSendLoopCount = 0;
                int respCmd = 0;    //2;
                int respType = 9;   //2;

                do {
                    int command_id = 24;
                    byte[] argument = new byte[0];
                    byte[] sendData = Common.grsiP2Command((byte) command_id, (byte) 0x01, argument);

                    String s = Common.getHexStringFromBytes(sendData);

                    taskStatus = sendCommand_helper(s, 0, resData);

                    commandSendLoopCount++;

                    int len = (resData.resData == null) ? 0 : resData.resData.length;

                    if (len > 11) {
                        // These bytes are read signed, without & 0xFF. Command 24 and status 0
                        // compare the same either way, but values above 0x7F would come out
                        // negative.
                        respCmd = resData.resData[10];
                        respType = resData.resData[11];
                    }
                } while (commandSendLoopCount < maxLoopNum &&
                        (respType != 0x00 || respCmd != 24));

                isCommandRunning = false;

                errorCode = returnACK(taskStatus, resData);

                return errorCode;
            }

            return 1;
        }
        errorCode = 29696;
        return errorCode;
    }

    //Kiosk III, Vendi and VP3300 readers only

    public int device_setBurstMode(byte enable) {

        TaskManager.TaskStartRet taskStatus;

        int errorCode;

        if (readyForNextCommand && readyForCardSwipe) {

            // The reader type is checked before the connection, so an unsupported reader returns
            // 20 even when disconnected.
            if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) {

                return 20;
            }

            if (device_isConnected()) {

                isCommandRunning = true;

                waitForNotification();

                ResDataStruct resData = new ResDataStruct();

                int commandSendLoopCount = 0, respCmd = 0, respType = 9;

                do {
                    int command_id = 4;
                    // The argument bytes go out as given, so enable 0x01 yields the argument
                    // "FFF70101".
                    byte[] sendData = Common.grsiP2Command((byte) command_id, (byte) 0x00, new byte[]{(byte) 0xFF, (byte) 0xF7, (byte) 0x01, enable});
                    String s = Common.getHexStringFromBytes(sendData);

                    taskStatus = sendCommand_helper(s, 0, resData);

                    commandSendLoopCount++;

                    int len = (resData.resData == null) ? 0 : resData.resData.length;

                    if (len > 11) {
                        respCmd = resData.resData[10];
                        respType = resData.resData[11];
                    }
                } while (commandSendLoopCount < maxLoopNum &&
                        (respType != 0x00 || respCmd != 4));

                errorCode = returnACK(taskStatus, resData);

                if (errorCode == 0) {

                    // Any nonzero enable counts as on, the same byte that was sent to the reader.
                    if (enable == 0x00) {
                        isBurstModeOn = false;
                    } else {
                        isBurstModeOn = true;
                    }

                    // cardSeated is kept only when burst mode is now off and auto poll is on.
                    // Turning burst on, or any change while auto poll is off, clears it.
                    if (isBurstModeOn || isAutoPollOn == false) {
                        cardSeated = false;
                    }
                }

                // isCommandRunning is cleared only after the burst and card flags are updated.
                isCommandRunning = false;

                return errorCode;
            }

            return 1;
        }

        errorCode = 29696;

        return errorCode;

    }

	/**
	 * The state flags and emv_* fields are static, so they are shared by every instance and every
	 * thread that uses this class.
	 */

    public int device_setPollMode(byte pollMode) {
        int ret = -1;

        if(this.readyForNextCommand && readyForCardSwipe){
            // Only the listed readers accept this command; every other type gets 20 without
            // touching the device.
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                return 20;
            if(this.device_isConnected()){
                // isCommandRunning is raised before waiting and sending, and it is lowered on
                // every return path inside the connected branch.
                isCommandRunning = true;
                this.waitForNotification();

                ResDataStruct respData = new ResDataStruct();
                int cmd = 0;
                int resultCode = 9;
                int loopNum = 0;
                TaskManager.TaskStartRet taskRet;
                // Because loopNum is 1 after the first pass, this loop body runs exactly once; the
                // condition only matters if the bound is raised.
                do{
                    taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x1, (byte)0x1, new byte[]{pollMode})), 0, respData);
                    ++loopNum;
                    int len = respData.resData == null ? 0 : respData.resData.length;
                    // Byte 10 holds the echoed command and byte 11 the result code, so both are
                    // read only when at least 12 bytes arrived.
                    if(len > 11){
                        cmd = respData.resData[10];
                        resultCode = respData.resData[11];
                    }
                }while(loopNum < maxLoopNum && (resultCode != 0 || cmd != 0x1));

                ret = this.returnACK(taskRet, respData);

                if(ret == 0){
                    // Poll mode 0 turns auto-poll on; every other value turns it off.
                    if(pollMode == 0)
                        isAutoPollOn = true;
                    else
                        isAutoPollOn = false;
                    // A seated-card flag is meaningless outside auto-poll and under burst mode, so
                    // it is cleared in either case.
                    if(IDT_Device.isBurstModeOn || !IDT_Device.isAutoPollOn)
                        IDT_Device.cardSeated = false;
                }
                isCommandRunning = false;
                return ret;
            }
            else
                ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_setBluetoothParameters(String name, byte[] oldPassword, byte[] newPassword) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                return 20;
            if(this.device_isConnected()){
                // name and both passwords must be given together or all left out
                if((name == null && (oldPassword != null || newPassword != null)) ||
                        (oldPassword == null && (name != null || newPassword != null)) ||
                        (newPassword == null && (oldPassword != null || name != null)))
                    return 27392;

                // The name must be 1 to 25 chars and each password exactly 6 bytes. Oversized
                // input is rejected here, before the fixed copy sizes below rely on it.
                if((name != null && (name.length() == 0 || name.length() > 25)) ||
                        (oldPassword != null && oldPassword.length != 6) ||
                        (newPassword != null && newPassword.length != 6))
                    return 27392;

                isCommandRunning = true;
                this.waitForNotification();
                ResDataStruct respData = new ResDataStruct();
                int cmd = 0;
                int resultCode = 9;
                int loopNum = 0;
                byte[] data;
                if(name != null){
                    // The payload is the name bytes, one zero terminator, the 6-byte old password,
                    // then the 6-byte new password. For example, name "ABC" gives 16 bytes, with
                    // the old password at 4–9 and the new one at 10–15.
                    data = new byte[name.length() + 13];
                    char[] nameChars = name.toCharArray();
                    for(int i = 0; i < nameChars.length; i += 1)
                        data[i] = (byte) nameChars[i];
                    data[nameChars.length] = 0x0;
                    System.arraycopy(oldPassword, 0, data, nameChars.length + 1, 6);
                    System.arraycopy(newPassword, 0, data, nameChars.length + 7, 6);
                }
                else
                    data = new byte[]{};

                TaskManager.TaskStartRet taskRet;
                do{
                    taskRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x77, (byte) 0x81, data)), 0, respData);
                    ++loopNum;
                    int len = respData.resData == null ? 0 : respData.resData.length;
                    if(len > 11){
                        cmd = respData.resData[10];
                        resultCode = respData.resData[11];
                    }
                }while(loopNum < maxLoopNum && (resultCode != 0 || cmd != 0x77));
                ret = this.returnACK(taskRet, respData);
                isCommandRunning = false;
                return ret;
            }
            ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_setSource(byte[] data) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                return 20;
            else{
                if(this.device_isConnected()){
                    // The source value must be exactly 2 bytes; anything else returns 27392
                    // without contacting the device.
                    if(data == null || data.length != 2)
                        return 27392;
                    isCommandRunning = true;
                    this.waitForNotification();
                    ResDataStruct respData = new ResDataStruct();
                    int cmd = 0;
                    int resultCode = 9;
                    int loopNum = 0;
                    TaskManager.TaskStartRet taskRet;
                    do{
                        taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x1, (byte) 0x5, data)), 0, respData);
                        ++loopNum;
                        int len = respData.resData == null ? 0 : respData.resData.length;
                        if(len > 11){
                            cmd = respData.resData[10];
                            resultCode = respData.resData[11];
                        }
                    }while(loopNum < maxLoopNum && (resultCode != 0 || cmd != 0x1));

                    ret = this.returnACK(taskRet, respData);
                    isCommandRunning = false;
                    return ret;
                }
                ret = 1;
            }
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_getSource(byte[] data) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                return 20;
            if(this.device_isConnected()){
                if(data == null || data.length != 2)
                    return 27392;
                isCommandRunning = true;
                this.waitForNotification();
                ResDataStruct respData = new ResDataStruct();
                int cmd = 0;
                int resultCode = 9;
                int loopNum = 0;
                TaskManager.TaskStartRet taskRet;
                do{
                    // This uses the same sub-command as device_setSource, with an empty payload to
                    // read instead of write.
                    taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x1, (byte) 0x5, new byte[0])), 0, respData);
                    ++loopNum;
                    int len = respData.resData == null ? 0 : respData.resData.length;
                    if(len > 11){
                        cmd = respData.resData[10];
                        resultCode = respData.resData[11];
                    }
                }while(loopNum < maxLoopNum && (resultCode != 0 || cmd != 0x1));

                ret = this.returnACK(taskRet, respData);
                int len = respData.resData == null ? 0 : respData.resData.length;
                // The caller's 2-byte buffer is filled from response bytes 14–15 only on success
                // with more than 15 bytes. In every other case it keeps its previous contents.
                if(ret == 0 && len > 15)
                    System.arraycopy(respData.resData, 14, data, 0, 2);
                isCommandRunning = false;
                return ret;
            }
            ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_controlUserInterface(byte[] values) {
        int ret = -1;

        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(this.device_isConnected()){
                // Exactly 4 control bytes are required.
                if(values == null || values.length != 4)
                    return 27392;

                isCommandRunning = true;
                this.waitForNotification();

                int cmd = 0;
                int resultCode = 9;
                ResDataStruct respData = new ResDataStruct();
                int loopNum = 0;
                TaskManager.TaskStartRet taskRet;
                do{
                    taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x1, (byte) 0x2, values)), 0, respData);
                    ++loopNum;
                    // A failed task start skips the response checks. With one pass, the loop then
                    // ends and returnACK reports the task failure.
                    if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                        continue;
                    // A missing response returns 21, and a single zero byte returns 3. Both paths
                    // clear isCommandRunning themselves because they leave before the common exit.
                    if(respData.resData == null){
                        isCommandRunning = false;
                        return 21;
                    }

                    if(respData.resData.length == 1 && respData.resData[0] == 0){
                        isCommandRunning = false;
                        return 3;
                    }

                    resultCode = 9;
                    int len = respData.resData.length;
                    if(len > 11){
                        resultCode = respData.resData[11];
                        cmd = respData.resData[10];
                    }
                }while(loopNum < maxLoopNum && (resultCode != 0 || cmd != 0x1));

                isCommandRunning = false;
                return this.returnACK(taskRet, respData);
            }
            ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] TTLV) {
        // Without the extra flag, fastEMV defaults to false.
        return this.device_startTransaction(amount, amtOther, type, timeout, TTLV, false);
    }

    public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] TTLV, boolean fastEMV) {
        if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
            // Every reader except VP8800 is asked first whether a contact card is seated, and a
            // failed query counts as no card.
            ICCReaderStatusStruct iccStruct = new ICCReaderStatusStruct();
            int retICC = this.icc_getICCReaderStatus(iccStruct);
            if(retICC != 0)
                iccStruct.cardSeated = false;

            // A seated card, or an Augusta or MiniSmart II reader, goes to the EMV path;
            // everything else falls through to contactless.
            if(!iccStruct.cardSeated && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II))
                ;
            else
                return this.emv_startTransaction(amount, amtOther, type, timeout, TTLV, false, fastEMV);
        }

        // The contactless path records the request in the shared static fields and marks it as
        // coming from this combined entry point.
        emv_amount = amount;
        emv_amtOther = amtOther;
        emv_type = type;
        emv_timeout = timeout;
        emv_tags = TTLV;
        this.fromOtherTransaction = 1;

        return this.ctls_startTransaction(amount, amtOther, type, timeout, TTLV, fastEMV);
    }

    public int device_cancelTransaction() {
        // Cancelling any transaction started here goes through the MSR swipe cancel.
        return this.msr_cancelMSRSwipe();
    }

    public int device_calibrateParameters(byte delta) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(this.device_isConnected()){
                ResDataStruct respData = new ResDataStruct();
                isCommandRunning = true;
                this.waitForNotification();
                int cmd = 0;
                int resultCode = 9;
                byte[] DELTA = new byte[]{delta};
                int loopNum = 0;
                TaskManager.TaskStartRet taskRet;
                do{
                    taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x86, (byte) 0x1, DELTA)), 0, respData);
                    ++loopNum;
                    if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                        continue;
                    if(respData.resData == null){
                        isCommandRunning = false;
                        return 21;
                    }

                    if(respData.resData.length == 1 && respData.resData[0] == 0){
                        isCommandRunning = false;
                        return 3;
                    }

                    resultCode = 9;
                    int len = respData.resData.length;
                    if(len > 11){
                        resultCode = respData.resData[11];
                        cmd = respData.resData[10];
                        // Any non-zero result is collapsed to 9, so the loop condition sees only
                        // success or 9.
                        if(resultCode == 0)
                            ;
                        else
                            resultCode = 9;
                    }
                }while(loopNum < maxLoopNum && (resultCode != 0 || cmd != -122));
                ret = this.returnACK(taskRet, respData);
                isCommandRunning = false;
                return ret;
            }
            ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_getDriveFreeSpace(StringBuilder freeSpace, StringBuilder usedSpace){
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            // Connection is checked before the device type, so a disconnected reader returns 1
            // even when it is unsupported.
            if(!this.device_isConnected())
                return 1;
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(!this.device_isConnected())
                return 1;
            if(freeSpace == null || usedSpace == null)
                return 27392;

            int loopNum = 0;
            int cmd = 0;
            int resultCode = 9;
            ResDataStruct respData = new ResDataStruct();
            isCommandRunning = true;
            TaskManager.TaskStartRet taskRet;
            do{
                taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x23, new byte[0])), 0, respData);
                ++loopNum;
                if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                    continue;
                if(respData.resData == null){
                    isCommandRunning = false;
                    return 21;
                }

                if(respData.resData.length == 1 && respData.resData[0] == 0){
                    isCommandRunning = false;
                    return 3;
                }

                resultCode = 9;
                int len = respData.resData.length;
                if(len > 13){
                    resultCode = respData.resData[11];
                    cmd = respData.resData[10];
                    if(resultCode == 0 && cmd == -125){
                        // free and used space come as two strings separated by a zero byte
                        int resLen = respData.resData[13] & 0xFF;
                        // The length is a single byte at index 13, so the payload is at most 255
                        // bytes. It is parsed only if that many bytes follow index 14; otherwise
                        // both builders stay untouched while the ACK result is still returned.
                        if(resLen <= len - 14){
                            byte[] resData = new byte[resLen];
                            System.arraycopy(respData.resData, 14, resData, 0, resLen);
                            int zeroIdx;
                            // If no zero byte is found, zeroIdx equals resLen, so every byte goes
                            // to freeSpace and usedSpace gets nothing. Example: payload
                            // '1','0',0,'2','0' gives free "10" and used "20".
                            for(zeroIdx = 0; zeroIdx < resLen; zeroIdx += 1){
                                if(resData[zeroIdx] == 0)
                                    break;
                            }
                            byte[] freeBytes = new byte[zeroIdx];
                            System.arraycopy(resData, 0, freeBytes, 0, freeBytes.length);
                            byte[] usedBytes = new byte[Math.max(0, resLen - (zeroIdx + 1))];
                            if(usedBytes.length > 0)
                                System.arraycopy(resData, zeroIdx + 1, usedBytes, 0, usedBytes.length);
                            String s;
                            s = Common.getAsciiFromByte(freeBytes);
                            // Results are appended, not assigned, so callers should pass empty
                            // builders.
                            freeSpace.append(s);
                            s = Common.getAsciiFromByte(usedBytes);
                            usedSpace.append(s);
                        }
                    }
                }
            }while(loopNum < maxLoopNum && resultCode == 0 && cmd != -125);

            ret = this.returnACK(taskRet, respData);
            isCommandRunning = false;
            return ret;
        }
        ret = 29696;
        return ret;
    }

    public int device_listDirectory(String directoryName, boolean recurse, boolean onSD, StringBuilder listResult) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(!this.device_isConnected())
                return 1;
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(!this.device_isConnected())
                return 1;
            if(listResult == null)
                return 27392;

            int loopNum = 0;
            int cmd = 0;
            int resultCode = 9;
            ResDataStruct respData = new ResDataStruct();
            // A null directory name is sent as an empty name, which still produces the terminating
            // zero.
            if(directoryName == null)
                directoryName = "";
            byte[] data;
            if(onSD)
                data = new byte[directoryName.length() + 10];
            else
                data = new byte[directoryName.length() + 5];

            // The recurse flag is sent as the ASCII digit '1' or '0', not as a raw boolean.
            data[0] = (byte)(recurse ? 0x31 : 0x30);
            data[1] = 0x30;
            data[2] = 0x0;
            int idx = 3;
            if(onSD){
                String sd = "SD://";
                char[] sdChars = sd.toCharArray();
                for(int i = 0; i < sdChars.length; i += 1)
                    data[idx + i] = (byte) sdChars[i];
                idx += sdChars.length;
                data[idx] = 0x0;
                idx += 1;
            }
            else{
                data[idx] =  0x0;
                idx += 1;
            }

            char[] dirChars = directoryName.toCharArray();
            if(dirChars.length > 0){
                for(int i = 0; i < dirChars.length; i += 1)
                    data[idx + i] = (byte) dirChars[i];
                idx += dirChars.length;
            }
            data[idx] = 0x0;
            idx += 1;

            isCommandRunning = true;
            TaskManager.TaskStartRet taskRet;
            do{
                taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x22, data)), 0, respData);
                ++loopNum;
                if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                    continue;
                if(respData.resData == null){
                    isCommandRunning = false;
                    return 21;
                }

                if(respData.resData.length == 1 && respData.resData[0] == 0){
                    isCommandRunning = false;
                    return 3;
                }

                resultCode = 9;
                int len = respData.resData.length;
                if(len > 13){
                    resultCode = respData.resData[11];
                    cmd = respData.resData[10];
                    if(resultCode == 0 && cmd == -125){
                        // The length is two bytes, big-endian, at indexes 12 and 13. For example,
                        // 0x01 0x2C gives 300 payload bytes starting at index 14.
                        int resLen = (respData.resData[12] & 0xFF) << 8 |
                                (respData.resData[13] & 0xFF);
                        // A zero length is reported as the literal text "{EMPTY}" rather than an
                        // empty string, so callers can tell an empty directory from a failed
                        // parse.
                        if(resLen == 0){
                            listResult.append("{EMPTY}");
                        }else if(resLen <= len - 14){
                            byte[] resData = new byte[resLen];
                            System.arraycopy(respData.resData, 14, resData, 0, resLen);

                            String s;
                            s = Common.getAsciiFromByte(resData);
                            listResult.append(s);
                        }
                    }
                }
            }while(loopNum < maxLoopNum && resultCode == 0 && cmd != -125);

            ret = this.returnACK(taskRet, respData);
            isCommandRunning = false;
            return ret;
        }

        ret = 29696;
        return ret;
    }

    public int device_createDirectory(String directoryName) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(!this.device_isConnected())
                return 1;
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(!this.device_isConnected())
                return 1;
            // An empty or null name is rejected with 27392.
            if(directoryName == null || directoryName.length() == 0)
                return 27392;

            int cmd = 0;
            int resultCode = 9;
            ResDataStruct respData = new ResDataStruct();
            int loopNum = 0;
            byte[] data;
            // The payload is the directory name plus one zero terminator, with each char truncated
            // to its low byte.
            data = new byte[directoryName.length() + 1];
            int idx = 0;

            char[] dirChars = directoryName.toCharArray();
            if(dirChars.length > 0) {
                for(int i = 0; i < dirChars.length; i += 1)
                    data[idx + i] = (byte) dirChars[i];
                idx += dirChars.length;
            }

            data[idx] = 0x0;

            isCommandRunning = true;
            TaskManager.TaskStartRet taskRet;
            do{
                taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x25, data)), 0, respData);
                ++loopNum;
                if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                    continue;
                if(respData.resData == null){
                    isCommandRunning = false;
                    // statusCode is set to match each early return code, so respData agrees with
                    // the value handed back.
                    respData.statusCode = 21;
                    return 21;
                }

                if(respData.resData.length == 1 && respData.resData[0] == 0){
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                }

                resultCode = 9;
                if(respData.resData.length > 11){
                    resultCode = respData.resData[11];
                    cmd = respData.resData[10];
                    if(resultCode == 0)
                        ;
                    else{
                        respData.statusCode = 9;
                        resultCode = 9;
                    }
                }
            }while(loopNum < maxLoopNum && resultCode == 0 && cmd != -125);
            ret = this.returnACK(taskRet, respData);
            isCommandRunning = false;
            return ret;
        }

        ret = 29696;
        return ret;
    }

    public int device_deleteDirectory(String directoryName) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(!this.device_isConnected())
                return 1;
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(!this.device_isConnected())
                return 1;
            if(directoryName == null || directoryName.length() == 0)
                return 27392;

            int cmd = 0;
            int resultCode = 9;
            ResDataStruct respData = new ResDataStruct();
            int loopNum = 0;
            byte[] data;
            // This has the same layout as device_createDirectory: name bytes followed by one zero
            // terminator.
            data = new byte[directoryName.length() + 1];
            int idx = 0;

            char[] dirChars = directoryName.toCharArray();
            if(dirChars.length > 0) {
                for(int i = 0; i < dirChars.length; i += 1)
                    data[idx + i] = (byte) dirChars[i];
                idx += dirChars.length;
            }

            data[idx] = 0x0;

            isCommandRunning = true;
            TaskManager.TaskStartRet taskRet;
            do{
                taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x26, data)), 0, respData);
                ++loopNum;
                if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                    continue;
                if(respData.resData == null){
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }

                if(respData.resData.length == 1 && respData.resData[0] == 0){
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                }

                resultCode = 9;
                if(respData.resData.length > 11){
                    resultCode = respData.resData[11];
                    cmd = respData.resData[10];
                    if(resultCode == 0)
                        ;
                    else{
                        respData.statusCode = 9;
                        resultCode = 9;
                    }
                }
            }while(loopNum < maxLoopNum && resultCode == 0 && cmd != -125);
            ret = this.returnACK(taskRet, respData);
            isCommandRunning = false;
            return ret;
        }

        ret = 29696;
        return ret;
    }

	/**
	 * Device command entry points. Each returns an int status: 0 when returnACK reports success, 1
	 * when not connected, 20 for an unsupported device type, 27392 for a null, empty or out-of-range
	 * argument, and 29696 when the ready flags block a command.
	 */

    /**
     * VP8800 only
     * delete selected file from device.
     *
     * @param sFileName the to-be-deleted file name
     * @return status code.
     */
    public int device_deleteFile(String sFileName) {
        int ec = 1;

        // The ready flags are checked before the connection, so a busy state reports 29696 even
        // when disconnected.
        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected()) {
                ec = 1;
            } else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                ec = 20;
            } else if (!device_isConnected()) {
                ec = 1;
            } else if ((sFileName == null) || (sFileName.length() == 0)) {
                // A null or empty file name is rejected before anything is sent.
                ec = 27392;
            } else {
                int loopNum = 0;
                int cmdFromRTN = 0;
                int rtnFromRTN = 9;

                ResDataStruct respData = new ResDataStruct();

                //File Names are terminated with \0
                int cmdStringLength = sFileName.length() + 1;
                byte[] charArry = new byte[cmdStringLength];
                char[] tempCharArr = sFileName.toCharArray();
                int totalArraySize = 0;
                if (tempCharArr.length > 0) {
                    for (int i = 0; i < tempCharArr.length; i++) {
                        // Each char is narrowed to its low 8 bits, so only single-byte characters
                        // reach the device unchanged. Example: "a.txt" becomes 61 2E 74 78 74 00,
                        // six bytes with the terminator.
                        charArry[i] = (byte) tempCharArr[i];
                    }
                    totalArraySize += tempCharArr.length;
                }
                // Writes the 0x00 terminator into the one extra byte reserved by the +1, at index
                // sFileName.length().
                charArry[totalArraySize] = 0x0;//terminator char

                isCommandRunning = true;
                TaskManager.TaskStartRet r;
                do {
                    // The reply's command echo is sign-extended to an int, so it is compared
                    // against (byte) 0x83, which is -125; an unsigned 0x83 (131) would never
                    // match. The do/while body runs exactly once, because loopNum is already 1 at
                    // the first check.
                    String sCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x1f, charArry));
                    r = sendCommand_helper(sCommand, 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        // A successful send with no response data returns 21 at once, skipping
                        // returnACK.
                        if (respData.resData == null) {
                            respData.statusCode = 21;
                            isCommandRunning = false;
                            return 21;
                        } else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
                            respData.statusCode = 3;
                            isCommandRunning = false;
                            return 3;
                        } else {
                            rtnFromRTN = 9;
                            // Replies of 12 or more bytes carry the echoed command at byte 10 and
                            // the return status at byte 11. Shorter replies leave rtnFromRTN at 9,
                            // and returnACK decides the result.
                            if (respData.resData.length > 11) {
                                rtnFromRTN = respData.resData[11];
                                cmdFromRTN = respData.resData[10];
                                if (rtnFromRTN != 0x00) {
                                    rtnFromRTN = 9;
                                    respData.statusCode = 9;
                                }
                            }
                        }
                    }
                } while (loopNum < maxLoopNum && rtnFromRTN == 0 && cmdFromRTN != (byte) 0x83);

                // The final status comes from returnACK, which sees both the send result and
                // respData.
                ec = returnACK(r, respData);
                isCommandRunning = false;
            }
        } else {
            ec = 29696;
        }
        return ec;
    }

    /**
     * used for vp8800 enhanced passthrough calling.
     *
     * @param inData the passthrough data
     * @return status code.
     */
    public int device_enhancedPassthrough(byte[] inData) {
        int ec = 1;

        if (readyForNextCommand && readyForCardSwipe) {
            // Unlike the other methods, a disconnected device falls through with ec still 1.
            if (device_isConnected()) {
                if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                    ec = 20;
                } else if (!device_isConnected()) {
                    ec = 1;
                } else if ((inData == null) || (inData.length == 0)) {
                    // Null or empty passthrough data is rejected before sending.
                    ec = 27392;
                } else {

                    int loopNum = 0;
                    int cmdFromRTN = 0;
                    int rtnFromRTN = 9;
                    ResDataStruct respData = new ResDataStruct();

                    isCommandRunning = true;
                    TaskManager.TaskStartRet r;
                    do {
                        // inData is the whole payload of command 0x2C, subcommand 0x11.
                        String sCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2c, (byte) 0x11, inData));
                        r = sendCommand_helper(sCommand, 0, respData);
                        loopNum++;
                        if (r == TaskManager.TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                respData.statusCode = 21;
                                isCommandRunning = false;
                                return 21;
                            } else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
                                respData.statusCode = 3;
                                isCommandRunning = false;
                                return 3;
                            } else {
                                rtnFromRTN = 9;
                                int len = respData.resData.length;
                                if (len > 11) {
                                    rtnFromRTN = respData.resData[11];
                                    cmdFromRTN = respData.resData[10];
                                    if (rtnFromRTN != 0x00) {
                                        respData.statusCode = 9;
                                        rtnFromRTN = 9;
                                    }
                                }
                            }
                        }
                    } while (loopNum < maxLoopNum && rtnFromRTN == 0 && cmdFromRTN != (byte) 0x2c);

                    ec = returnACK(r, respData);
                    isCommandRunning = false;
                }
            }
        } else {
            ec = 29696;
        }
        return ec;
    }

    /**
     * controls an indicator (LED, icon, brightness, red RMB icon) on the VP8800.
     *
     * @param indicatorType indicator to control, 0x00 to 0x03
     * @param enable        turn the indicator on or off
     * @return status code.
     */
    public int device_controlIndicator(byte indicatorType, boolean enable) {
        int ec = 1;
        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected()) {
                ec = 1;
            } else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                ec = 20;
            } else if (!device_isConnected()) {
                ec = 1;
            } else {

                final byte indicatorLED = 0x00;
                final byte controlICON = 0x01;//icontype is controled by enable
                final byte controlBRIGHTNESSLED = 0x02;
                final byte controlRED_RMBICON = 0x03;

                //Payload
                byte[] payload = {0x00, 0x00};
                // Only types 0x00 through 0x03 are accepted. Any other value returns 27392 before
                // isCommandRunning is set.
                if ((indicatorType == indicatorLED) || (indicatorType == controlICON) || (indicatorType == controlBRIGHTNESSLED) || (indicatorType == controlRED_RMBICON)) {
                    payload[0] = indicatorType;
                    payload[1] = (byte) (enable ? 0x01 : 0x00);
                } else {
                    return 27392;
                }

                int loopNum = 0;
                int cmdFromRTN = 0;
                int rtnFromRTN = 9;
                ResDataStruct respData = new ResDataStruct();

                isCommandRunning = true;
                TaskManager.TaskStartRet r;
                do {
                    // The icon type uses its own subcommand, 0xfb to enable and 0xfa to disable,
                    // with an empty payload. Every other type uses subcommand 0xff with the
                    // two-byte payload.
                    if (indicatorType == controlICON) {
                        String sCommand;
                        if (enable) {
                            sCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xf0, (byte) 0xfb, new byte[0]));
                        } else {
                            sCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xf0, (byte) 0xfa, new byte[0]));
                        }
                        r = sendCommand_helper(sCommand, 0, respData);
                    } else {
                        // Payload byte 0 is the indicator type and byte 1 is 0x01 for on or 0x00
                        // for off.
                        String sCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xf0, (byte) 0xff, payload));
                        r = sendCommand_helper(sCommand, 0, respData);
                    }
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            respData.statusCode = 21;
                            isCommandRunning = false;
                            return 21;
                        } else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
                            respData.statusCode = 3;
                            isCommandRunning = false;
                            return 3;
                        } else {
                            rtnFromRTN = 9;
                            if (respData.resData.length > 11) {
                                rtnFromRTN = respData.resData[11];
                                cmdFromRTN = respData.resData[10];
                                if (rtnFromRTN != 0x00) {
                                    rtnFromRTN = 9;
                                    respData.statusCode = 9;
                                }
                            }
                        }
                    }
                } while (loopNum < maxLoopNum && rtnFromRTN == 0 && cmdFromRTN != (byte) 0x2c);

                ec = returnACK(r, respData);
                isCommandRunning = false;
            }
        } else {
            ec = 29696;
        }
        return ec;
    }

    /**
     * gets the serial number from the device and appends it to sSn.
     *
     * @return status code.
     */
    public int config_getSerialNumber(StringBuilder sSn) {
        int ec = 1;

        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected()) {
                ec = 1;
            } else if (sSn == null) {
                ec = 27392;
            } else {
                ResDataStruct respData = new ResDataStruct();
                isCommandRunning = true;
                // waitForNotification runs after isCommandRunning is set and before the device
                // type picks the command.
                waitForNotification();
                String sCommand =  "";
                TaskManager.TaskStartRet r;
                // UniMag, UniJack and BTMag take a fixed framed request.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                    sCommand = "02524E031D";
                    r = sendCommand_helper(sCommand, 0, respData);
                } else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {

                    if (!device_isConnected()) {
                        return 1;
                    }
                    final byte controlText = 0x01;
                    int loopNum = 0;
                    int cmdFromRTN = 0;
                    int rtnFromRTN = 9;

                    byte[] payload = new byte[0];

                    // Only VP3300 AJ and UniPay I V wait in waitForVivo before the serial request.
                    if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
                        waitForVivo();
                    }
                    do {
                        String sCommand1 = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, controlText, payload));
                        r = sendCommand_helper(sCommand1, 0, respData);
                        loopNum++;
                        if (r == TaskManager.TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                isCommandRunning = false;
                                return 21;
                            } else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
                                isCommandRunning = false;
                                return 3;
                            } else {
                                rtnFromRTN = 9;
                                int len = respData.resData.length;
                                byte[] buff = respData.resData;
                                if (len > 11) {
                                    rtnFromRTN = respData.resData[11];
                                    cmdFromRTN = respData.resData[10];
                                    // A return status of 0x0b is remapped to 0x6200. The value is
                                    // nonzero, so no serial is appended.
                                    if (rtnFromRTN == 0x0b) {
                                        rtnFromRTN = 0x6200;
                                    }
                                    if ((rtnFromRTN == 0x00) && (cmdFromRTN == 0x12)) {
                                        String sSerial = new String();
                                        // The serial is the 10 bytes at offsets 14 through 23 of
                                        // the reply. It is appended only when the status is 0x00
                                        // and the echo is command 0x12.
                                        byte[] returnedData = Arrays.copyOfRange(buff, 14, 24);
                                        sSerial = Common.byteToString(returnedData);
                                        sSn.append(sSerial);
                                    }
                                }
                            }
                        }
                    } while (loopNum < maxLoopNum && (rtnFromRTN == 0x00) && (cmdFromRTN != 0x12));

                    isCommandRunning = false;
                    ec = returnACK(r, respData);
                    // This path returns here, so the framing-slice code below only sees UniMag,
                    // UniJack, BTMag and devices sent "784602".
                    return ec;//finished
                } else {
                    // All other devices not listed above take the "784602" request.
                    sCommand = "784602";
                    r = sendCommand_helper(sCommand, 0, respData);
                }

                ec = returnACK(r, respData);

                if (ec == 0) {
                    String sSerial = new String();

                    byte[] returnedData;
                    byte[] buff = respData.resData;
                    int len = respData.resData.length;
                    int startLocation = 0;
                    int endLocation = 0;
                    // The header length differs by device: 2 bytes for UniMag and UniJack, 5 for
                    // BTMag, and 4 otherwise.
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
                        startLocation = 2;
                        endLocation = len - 2;
                    } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                        startLocation = 5;
                        endLocation = len - 2;
                    } else {
                        startLocation = 4;
                        endLocation = len - 3;
                    }

                    // Strips framing bytes around the serial. Example: for a 16-byte reply on the
                    // default path, bytes 4 through 12 are kept (9 bytes). For UniMag and UniJack
                    // a 16-byte reply keeps bytes 2 through 13.
                    returnedData = Arrays.copyOfRange(buff, startLocation, endLocation);
                    sSerial = Common.byteToString(returnedData);
                    sSn.append(sSerial);
                }
                isCommandRunning = false;
            }
        } else {
            ec = 29696;
        }
        return ec;
    }

    /**
     * get datasheet model number from device.
     * currently supported in the following devices: UniPay, UniPay USB, Augusta, MiniSmart II.
     *
     * @param sMod receives the model number
     * @return status code.
     */
    public int config_getModelNumber(StringBuilder sMod) {
        int ec = 1;

        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected()) {
                ec = 1;
            } else if (sMod == null) {
                ec = 27392;
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                if (!device_isConnected()) {
                    return 1;
                }

                isCommandRunning = true;
                waitForNotification();

                ResDataStruct respData = new ResDataStruct();
                String sCommand = "784620";
                TaskManager.TaskStartRet r = sendCommand_helper(sCommand, 0, respData);
                ec = returnACK(r, respData);

                if (ec == 0) {
                    String sMode = new String();
                    byte[] returnedData;
                    byte[] buff = respData.resData;
                    int startLocation = 4;
                    // The model number lies between a 4-byte header and a 3-byte trailer. Example:
                    // a 12-byte reply yields bytes 4 through 8.
                    int endLocation = respData.resData.length - 3;

                    returnedData = Arrays.copyOfRange(buff, startLocation, endLocation);
                    sMode = Common.byteToString(returnedData);
                    sMod.append(sMode);
                }

                isCommandRunning = false;
            } else {
                ec = 20;
            }
        } else {
            ec = 29696;
        }
        return ec;
    }

    /**
     * get ksn value from device into resKSN.resData
     *
     * @return status code.
     */
    public int device_getKSN(ResDataStruct resKSN) {
        int ec = 1;

        // A null resKSN is checked first, because every later branch writes its statusCode.
        if (resKSN == null) {
            ec = 27392;
        } else if (readyForNextCommand && readyForCardSwipe) {
            // When disconnected, statusCode is set to 1 and ec keeps its initial 1.
            if (!device_isConnected()) {
                resKSN.statusCode = 1;
            } else {
                ResDataStruct respData = new ResDataStruct();
                String sCommand;
                TaskManager.TaskStartRet r;
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                    isCommandRunning = true;
                    waitForNotification();
                    sCommand = "0252510302";
                    r = sendCommand_helper(sCommand, 0, respData);
                } else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
                    resKSN.statusCode = 20;
                    return 20;
                } else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)) {
                    resKSN.statusCode = 20;
                    return 20;
                } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                    resKSN.statusCode = 20;
                    return 20;
                } else {
                    isCommandRunning = true;
                    waitForNotification();
                    sCommand = "784651";
                    r = sendCommand_helper(sCommand, 0, respData);
                }
                ec = returnACK(r, respData);

                if (ec == 0) {
                    byte[] buff = respData.resData;
                    int len = respData.resData.length;
                    int startLocation = 0;
                    int endLocation = 0;
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                        startLocation = 2;
                        endLocation = len - 4;
                    } else {
                        startLocation = 4;
                        endLocation = len - 7;
                    }

                    // The KSN length is len - 7 for this path and len - 4 for UniMag, UniJack and
                    // BTMag. Example: a 20-byte reply copies 13 bytes, from index 4 through 16.
                    resKSN.resData = new byte [endLocation];
                    System.arraycopy(buff, startLocation, resKSN.resData, 0, endLocation);
                }
                isCommandRunning = false;
                resKSN.statusCode = ec;
            }
        } else {
            resKSN.statusCode = 29696;
            ec = 29696;
        }
        return ec;
    }

    /**
     * get ksn value of the given key from device (NEO2 only) into resKSN
     *
     * @return status code.
     */
    public int device_getKSN(byte keyNameIndex, byte[] keySlot, ResDataStruct resKSN) {
        int ec = 1;

        if (resKSN == null) {
            ec = 27392;
        } else if (readyForNextCommand && readyForCardSwipe) {
            // Only NEO2 USB and NEO2 BT are accepted. Other types get 20 without a connection
            // check.
            if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
                if (!device_isConnected()) {
                    resKSN.statusCode = 1;
                    ec = 1;
                } else if ((keySlot == null) || (keySlot.length != 2)) {
                    ec = 27392;
                } else {
                    int loopNum = 0;
                    int cmdFromRTN = 0;
                    int rtnFromRTN = 9;
                    byte[] data = {keyNameIndex, keySlot[0], keySlot[1]};
                    isCommandRunning = true;
                    waitForNotification();
                    TaskManager.TaskStartRet r;
                    do {
                        String sCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x81, (byte) 0x0b, data));
                        // The reply is written straight into the caller's resKSN, not into a
                        // separate buffer.
                        r = sendCommand_helper(sCommand, 0, resKSN);

                        loopNum++;
                        if (r == TaskManager.TaskStartRet.SUCCESS) {
                            if (resKSN.resData == null) {
                                resKSN.statusCode = 21;
                                isCommandRunning = false;
                                return 21;
                            } else if ((resKSN.resData.length == 1) && (resKSN.resData[0] == 0x00)) {
                                resKSN.statusCode = 3;
                                isCommandRunning = false;
                                return 3;
                            } else {
                                rtnFromRTN = 9;
                                if (resKSN.resData.length > 11) {
                                    rtnFromRTN = resKSN.resData[11];
                                    cmdFromRTN = resKSN.resData[10];
                                    if (rtnFromRTN != 0x00) {
                                        rtnFromRTN = 9;
                                    }
                                }
                            }
                        }
                    } while (loopNum < maxLoopNum && (rtnFromRTN != 0 || cmdFromRTN != (byte) 0x81));

                    ec = returnACK(r, resKSN);

                    // convertIDG runs on resKSN even when ec is nonzero. statusCode is then
                    // overwritten with ec.
                    convertIDG(resKSN, 0);

                    isCommandRunning = false;
                    resKSN.statusCode = ec;
                }
            } else {
                resKSN.statusCode = 20;
                ec = 20;
            }
        } else {
            resKSN.statusCode = 29696;
            ec = 29696;
        }
        return ec;
    }

    public int device_ReviewAudioJackSetting(ResDataStruct respData) {
        int ec = 1;
        if (respData == null) {
            ec = 27392;
        } else {
            if (!device_isConnected()) {
                respData.statusCode = 1;
            } else {

                TaskManager.TaskStartRet r;
                // UniMag and UniJack use a framed request. The listed types return 20, and all
                // remaining devices use "7d5200".
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
                    //02 52 1F 03 4C
                    String sCommand = "02521F034C";
                    r = sendCommand_helper(sCommand, 0, respData);
                } else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) ||
                        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
                    respData.statusCode = 20;
                    return 20;
                } else {
                    String sCommand = "7d5200";
                    r = sendCommand_helper(sCommand, 0, respData);
                }

                ec = returnACK(r, respData);

                if (ec == 0) {
                    byte[] buff = respData.resData;
                    int len = respData.resData.length;
                    int startLocation = 0;
                    int endLocation = 0;
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                        startLocation = 2;
                        endLocation = len - 4;
                    } else {
                        startLocation = 4;
                        endLocation = len - 7;
                    }
                    // The response data is replaced by the sliced settings. Example: a 12-byte
                    // default-path reply becomes 5 bytes, taken from indexes 4 through 8.
                    respData.resData = new byte[endLocation];
                    System.arraycopy(buff, startLocation, respData.resData, 0, endLocation);
                }

                respData.statusCode = ec;
            }
        }
        return ec;
    }

    /**
     * 02 53 4C 01 31 03 2E
     * This command is used to enable the Triple DES functionality.
     *
     * @return status code.
     */
    public int device_enableTDES(ResDataStruct respData) {
        // Starts at 20, so any device other than UniMag, UniJack or BTMag returns 20.
        int ec = 20;

        if (respData == null) {
            ec = 27392;
        } else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
            if (!device_isConnected()) {
                respData.statusCode = 1;
                ec = 1;
            } else {
                String sCommand = "02534C0131032E";
                TaskManager.TaskStartRet r = sendCommand_helper(sCommand, 0, respData);
                ec = returnACK(r, respData);
                respData.statusCode = ec;
            }
        } else {
            respData.statusCode = 20;
        }

        return ec;
    }

	/**
	 * The three static flags are shared by every instance. Commands gate on readyForNextCommand and
	 * readyForCardSwipe, and raise isCommandRunning while a command is being sent.
	 */

	/**
	 * The checks run in a fixed order. A null respData returns 27392 and touches nothing, an
	 * unsupported reader gives 20, and a disconnected one gives 1. Every result except the null
	 * case is also stored in respData.statusCode.
	 */
	public int device_enableAES(ResDataStruct respData){
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else if (!device_isConnected()) {
			returnCode = 1;
			respData.statusCode = returnCode;
		} else {   //	02534C0132032D
			r = sendCommand_helper("02534C0132032D", 0, respData);
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	public int device_calibrateReader(ResDataStruct respData){
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else {
			// Only the last two digits of the year are sent, as two upper-case hex digits. A year
			// ending in 24 gives "18" and week 9 gives "09", so the command is "02537F02" + "18" +
			// "09" + "03".
			byte year = (byte) (Calendar.getInstance().get(Calendar.YEAR) % 100);
			byte week = (byte) Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
			String yearstr = String.format(Locale.US, "%02x", year & 0xFF).toUpperCase(Locale.US);
			String weekstr = String.format(Locale.US, "%02x", week & 0xFF).toUpperCase(Locale.US);
			String command = "02537F02"+yearstr+weekstr+"03";
			r = sendCommand_helper(command, 0, respData);
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	public int device_enableErrorNotification(ResDataStruct respData, boolean isEnable){
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else if (!device_isConnected()) {
			returnCode = 1;
			respData.statusCode = returnCode;
		} else {
			if(isEnable) {
				r = sendCommand_helper("0253190134037E", 0, respData);
			}
			else {
				r = sendCommand_helper("0253190130037A", 0, respData);
			}
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	public int device_enableExpDate(ResDataStruct respData, boolean isEnable) {
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else if (!device_isConnected()) {
			returnCode = 1;
			respData.statusCode = returnCode;
		} else {
			if(isEnable) {   //	02535001310332
				r = sendCommand_helper("02535001310332", 0, respData);
			}
			else {
				r = sendCommand_helper("02535001300333", 0, respData);
			}
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	public int device_enableForceEncryption(ResDataStruct respData, boolean isEnable) {
		int returnCode = 20;
		TaskManager.TaskStartRet r;
		if (respData == null) {
			returnCode = 27392;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			returnCode = 20;
			respData.statusCode = returnCode;
		} else if (!device_isConnected()) {
			returnCode = 1;
			respData.statusCode = returnCode;
		} else {   //	025384013303E4
			if(isEnable) {
				r = sendCommand_helper("025384013303E4", 0, respData);
			}
			else {
				r = sendCommand_helper("025384013003E7", 0, respData);
			}
			returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
		}
		return returnCode;
	}

	@SuppressLint("SimpleDateFormat")
	public int device_setDateTime(byte[] gpsData) {
		int returnCode;
		if (readyForNextCommand&&readyForCardSwipe) {
			if (device_isConnected()) {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					return 20;
				} else if (gpsData == null||gpsData.length==30) {
					// isCommandRunning is raised before waitForNotification, so it covers the wait
					// as well as the send.
					isCommandRunning = true;
					waitForNotification();
					SimpleDateFormat simpledateformat;
					simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					Date date = new Date();
					String sDateTime = simpledateformat.format(date);
					// This drops the century. "yyyyMMddHHmmss" yields 14 characters, and
					// characters 2 to 13 form the 12-character yyMMddHHmmss value.
					sDateTime = sDateTime.substring(2, 14);
					ResDataStruct respData = new ResDataStruct();
					TaskManager.TaskStartRet r;
					if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
						r = sendCommand_helper("785301500806" + sDateTime + "00", 0, respData);
					} else {
						r = sendCommand_helper("785301502606" + sDateTime + Common.bytesToHex(gpsData), 0, respData);
					}
					isCommandRunning = false;
					returnCode = returnACK(r, respData);
				} else {
					return 27392;
				}
			} else {
				return 1;
			}
		} else {
			return 29696;
		}
		return returnCode;
	}

	public int device_setRTCDateTime(byte[] dateTimes) {
		int returnCode;
		if (readyForNextCommand&&readyForCardSwipe) {
			if (device_isConnected()) {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
					return 20;
				// Only the first six bytes are used: three of date followed by three of time.
				if (dateTimes==null||dateTimes.length < 6) {
					return 27392;
				}
				isCommandRunning = true;
				TaskManager.TaskStartRet r = null;
				int loopcnt = 0;
				int respCmd = 0;
				int respStatus = 9;
				ResDataStruct respData = new ResDataStruct();
				// TLV: 9A (date, 3 bytes) and 9F21 (time, 3 bytes)
				byte[] dt = new byte[11];
				// -102 is 0x9A, and -97, 33 are 0x9F 0x21, written as signed Java bytes. Each tag
				// carries a length of 3.
				dt[0] = -102;
				dt[1] = 3;
				dt[2] = dateTimes[0];
				dt[3] = dateTimes[1];
				dt[4] = dateTimes[2];
				dt[5] = -97;
				dt[6] = 33;
				dt[7] = 3;
				dt[8] = dateTimes[3];
				dt[9] = dateTimes[4];
				dt[10] = dateTimes[5];
				// These readers receive the six raw bytes with a different command pair instead of
				// the TLV block.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
					// With loopcnt < maxLoopNum in the condition, the body runs exactly once. respCmd
					// and respStatus come from bytes 10 and 11 only when the response is longer than
					// 11 bytes; otherwise they keep their starting values.
					do {
						r = sendCommand_helper(Common
								.getHexStringFromBytes(Common.grsiP2Command((byte) 37, (byte) 5, dateTimes)),
								0, respData);

						loopcnt++;
						int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
						if (responseLen > 11) {
							respCmd = ((int) respData.resData[10]) & 0xff;
							respStatus = ((int) respData.resData[11]) & 0xff;
						}
					} while ((loopcnt < maxLoopNum) && ((respStatus != 0)
							|| ((respCmd != 0x25))));
				} else {
					do {
						r = sendCommand_helper(Common.getHexStringFromBytes(
								Common.grsiP2Command((byte) 4, (byte) 0, dt)),
								0, respData);
						loopcnt++;
						int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
						if (responseLen > 11) {
							respCmd = ((int) respData.resData[10]) & 0xff;
							respStatus = ((int) respData.resData[11]) & 0xff;
						}
					} while ((loopcnt < maxLoopNum) && ((respStatus != 0)
							|| ((respCmd != 0x25))));
				}
				isCommandRunning = false;
				returnCode = returnACK(r, respData);
			} else {
				return 1;
			}
		} else {
			returnCode = 29696;
		}
		return returnCode;
	}

	public int device_getRTCDateTime(byte[] dateTimes) {
		int returnCode;
		if (readyForNextCommand&&readyForCardSwipe) {
			if (!device_isConnected())
				return 1;
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				return 20;
			if (dateTimes==null||dateTimes.length < 6) {
				return 27392;
			}
			isCommandRunning = true;
			TaskManager.TaskStartRet r = null;
			int loopcnt = 0;
			int respCmd = 0;
			int respStatus = 9;
			// The read request carries an empty payload.
			byte[] dt = new byte[0];
			ResDataStruct respData = new ResDataStruct();
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
				do {
					r = sendCommand_helper(Common
							.getHexStringFromBytes(Common.grsiP2Command((byte) 37, (byte) 6, dt)),
							0, respData);
					loopcnt++;
					int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
					if (responseLen > 11) {
						respCmd = ((int) respData.resData[10]) & 0xff;
						respStatus = ((int) respData.resData[11]) & 0xff;
					}
				} while ((loopcnt < maxLoopNum) && ((respStatus != 0)
						|| ((respCmd != 0x25))));
			} else {
				do {
					r = sendCommand_helper(
							Common.getHexStringFromBytes(Common.grsiP2Command((byte) 3, (byte) 2, dt)),
							0, respData);
					loopcnt++;
					int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
					if (responseLen > 11) {
						respCmd = ((int) respData.resData[10]) & 0xff;
						respStatus = ((int) respData.resData[11]) & 0xff;
					}
				} while ((loopcnt < maxLoopNum) && ((respStatus != 0)
						|| ((respCmd != 0x03))));
			}
			isCommandRunning = false;
			returnCode = returnACK(r, respData);

			// The date and time are copied out only when the send succeeded and a response
			// arrived.
			if (returnCode == 0 && respData.resData != null) {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
					if (respData.resData.length > 13) {
						// Bytes 12 and 13 hold a big-endian payload length, and the payload starts
						// at byte 14. For example, 0x00 0x0E gives 14, so the response needs at
						// least 28 bytes or the call returns 10.
						int tlen = (((int) respData.resData[12]) & 0xff) * 256
								+ (((int) respData.resData[13]) & 0xff);
						if (tlen > respData.resData.length - 14) {
							returnCode = 10;
						} else {
							byte[] tdata = new byte[tlen];
							System.arraycopy(respData.resData, 14, tdata, 0, tlen);
							Map<String, Map<String, byte[]>> TLVDict = null;
							// Parse TLV data
							TLVDict = Common.processTLV(tdata);
							Map<String, byte[]> Tags = TLVDict.get("tags");
							byte[] date = Tags.get("9A");
							byte[] time = Tags.get("9F21");
							// Both tags must be present with at least three bytes each. Otherwise
							// 10 is returned and dateTimes is left as passed in.
							if (date == null || date.length < 3 || time == null || time.length < 3) {
								returnCode = 10;
							} else {
								System.arraycopy(date, 0, dateTimes, 0, 3);
								System.arraycopy(time, 0, dateTimes, 3, 3);
							}
						}
					}
				} else {
					// More than 19 bytes means offsets 14 to 19 exist. A shorter response leaves
					// dateTimes unchanged while the return code stays 0.
					if (respData.resData.length > 19) {
						System.arraycopy(respData.resData, 14, dateTimes, 0,
								6);
					}
				}
			}
		} else {
			return 29696;
		}
		return returnCode;
	}

	@SuppressLint("SimpleDateFormat")
	public int device_wakeup() {
		int returnCode = 1;
		// Only readyForNextCommand is checked here, not readyForCardSwipe.
		if (!readyForNextCommand) {
			return 29696;
		}
		if (device_isConnected()) {
			isCommandRunning = true;
			waitForNotification();
			SimpleDateFormat simpledateformat;
			simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			Date date = new Date();
			String sDateTime = simpledateformat.format(date);
			sDateTime = sDateTime.substring(2, 14);
			ResDataStruct respData = new ResDataStruct();
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				sendCommand_helper(null, 0, respData);
			} else {
				sendCommand_helper(null, 0, respData);
			}
			// The send result is not inspected; 0 is returned whenever the reader was connected.
			returnCode = 0;
			isCommandRunning = false;
		} else {
			returnCode = 1;
		}
		return returnCode;
	}

	public int device_setMerchantRecord(int nRecordNumber, boolean bTransactionEnabled, String merchantID,
                                        String MerchantURL) {

		int returnCode;
		if (readyForNextCommand&&readyForCardSwipe) {
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				returnCode = 20;
				return returnCode;
			}

			// The reader type is checked before the connection, so an unsupported reader returns
			// 20 even when disconnected.
			if (!device_isConnected()) {
				returnCode = 1;
				return returnCode;
			}
			// Record numbers run from 1 to 6, merchantID must be non-empty and MerchantURL at most
			// 64 characters. Each failure returns 27392 before isCommandRunning is raised.
			if (nRecordNumber < 1 || nRecordNumber > 6) {
				returnCode = 27392;
				return returnCode;
			}
			if (merchantID == null || merchantID.length() == 0) {
				returnCode = 27392;
				return returnCode;
			}
			if (MerchantURL != null && MerchantURL.length() > 64) {
				returnCode = 27392;
				return returnCode;
			}

			isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;
			ResDataStruct respData = new ResDataStruct();
			int loopcnt = 0;
			int respCmd = 0;
			int respStatus = 9;
			// The 99-byte layout is [0] record number, [1] enabled flag, [2..33] 32 bytes of
			// merchantID hash, [34] URL length and [35..98] up to 64 URL bytes (35 + 64 = 99).
			// Without a URL, bytes 34 onward stay zero.
			byte[] dt = new byte[99];
			dt[0] = (byte) nRecordNumber;
			dt[1] = bTransactionEnabled ? (byte) 1 : (byte) 0;
			byte[] hash = Common.getHash(merchantID);
			// arraycopy throws if the hash is shorter than 32 bytes.
			System.arraycopy(hash, 0, dt, 2, 32);
			if (MerchantURL != null && MerchantURL.length() > 0) {
				dt[34] = (byte) MerchantURL.length();
				byte[] murl = MerchantURL.getBytes();
				System.arraycopy(murl, 0, dt, 35, murl.length);
			}

			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 17,
						dt)), 0, respData);
				loopcnt++;
				int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
				if (responseLen > 11) {
					respCmd = ((int) respData.resData[10]) & 0xff;
					respStatus = ((int) respData.resData[11]) & 0xff;
				}
			} while ((loopcnt < maxLoopNum) && ((respStatus != 0) || ((respCmd != 0x04))));

			returnCode = returnACK(r, respData);
			isCommandRunning = false;
			respData.statusCode = returnCode;
		} else {
			returnCode = 29696;
		}
		return returnCode;
	}

	public int device_getMerchantRecord(int nRecordNumber, ResDataStruct respData) {

		int returnCode = 27392;
		// A null respData returns 27392 before any other check, since there is nowhere to store a
		// status.
		if (respData == null) {
			returnCode = 27392;
			return returnCode;
		}
		if (readyForNextCommand&&readyForCardSwipe) {
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				returnCode = 20;
				respData.statusCode = returnCode;
				return returnCode;
			}

			if (!device_isConnected()) {
				returnCode = 1;
				respData.statusCode = returnCode;
				return returnCode;
			}
			if (nRecordNumber < 1 || nRecordNumber > 6) {
				returnCode = 27392;
				respData.statusCode = returnCode;
				return returnCode;
			}

			isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;

			int loopcnt = 0;
			int respCmd = 0;
			int respStatus = 9;

			byte[] dt = new byte[1];
			dt[0] = (byte) nRecordNumber;
			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 3, (byte) 17,
						dt)), 0, respData);
				loopcnt++;
				int responseLen = (respData.resData == null) ? 0 : respData.resData.length;
				if (responseLen > 11) {
					respCmd = ((int) respData.resData[10]) & 0xff;
					respStatus = ((int) respData.resData[11]) & 0xff;
				}
			} while ((loopcnt < maxLoopNum) && ((respStatus != 0) || ((respCmd != 0x03))));
			returnCode = returnACK(r, respData);
			// convertIDG runs on the response whatever the return code is.
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = returnCode;
		} else {
			returnCode = 29696;
			respData.statusCode = returnCode;
		}

		return returnCode;
	}

	public int device_getKeyStatus(ResDataStruct respData) {

		int returnCode = 1;
		if (respData == null) {
			returnCode = 27392;
			return returnCode;
		}
		if (readyForNextCommand&&readyForCardSwipe) {
			if (!device_isConnected()) {
				returnCode = 1;
				respData.statusCode = returnCode;
				return returnCode;
			}
			// Here the connection is checked before the reader type, so a disconnected non-Augusta
			// reader returns 1 rather than 20.
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				returnCode = 20;
				respData.statusCode = returnCode;
				return returnCode;
			}
			isCommandRunning = true;
			TaskManager.TaskStartRet r;
			waitForNotification();
			// _isTTK is static, so one setting picks the command for every instance.
			if(connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK) {
				r = sendCommand_helper("784625", 0, respData);
			}else {
				r = sendCommand_helper("784630", 0, respData);
			}
			returnCode = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = returnCode;
		} else {
			returnCode = 29696;
			respData.statusCode = returnCode;
		}

		return returnCode;
	}

	/**
	 * Shared by every instance: isCommandRunning, readyForCardSwipe and the device-type flags are
	 * static, so one instance's state affects all others.
	 */

	/**
	 * Status codes: 27392 for a null argument, 29696 when not ready, 20 for an unsupported device,
	 * 1 when not connected.
	 */
	public int device_getDRS(ResDataStruct resData) {
		int rt = 1;

		if (resData == null) {
			rt = 27392;
			return rt;
		} 
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			resData.statusCode = 29696;
			rt = 29696;
			return rt;
		}
		
		if (!device_isConnected()) {
			resData.statusCode = 0x01;
			return rt;
		}
		
		// Only Augusta or UniPay I/V readers qualify, and only when _isTTK or _isThales is set.
		if (!(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (!_isTTK && !_isThales)) {
			return 20;
		}
		
		// Every return after this point must clear isCommandRunning again, as the early returns
		// below do.
		isCommandRunning = true;
		waitForNotification();

		int nRespLen = 0;
		int nCmd = 0, nRtCode = 9;
		
		TaskStartRet ret;
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			int loop_num = 0;
			waitForVivo();
			
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xC7, (byte) 0x3A, new byte[0])), 0, resData);
				
				loop_num++;
				if (ret == TaskStartRet.SUCCESS) {
					if (resData.resData == null) {
						isCommandRunning = false;
						resData.statusCode = 21;
						return 21;
					}
					// A one-byte 0x00 response is reported as 0x03, not passed to returnACK.
					if (resData.resData.length == 1 && resData.resData[0] == 0x00) {
						isCommandRunning = false;
						resData.statusCode = 0x03;
						return 0x03;
					}
					nRespLen = resData.resData.length;
					nRtCode = 0x9;
					// Byte 10 of the reply holds the echoed command and byte 11 its result. A
					// nonzero result is collapsed to 9, so the device's own code is lost.
					if (nRespLen > 11) {
						nRtCode = resData.resData[11];
						nCmd = resData.resData[10];
						if (nRtCode != 0x00) {
							nRtCode = 0x9;
						}
					}
				} 
				if (loop_num < 1 && (nRtCode != 0x00 || nCmd != 0xC7)) {
					continue;
				}
				break;
			} while (true);	
		} else {
			ret = sendCommand_helper("75460DFF55", 0, resData);
		}

		rt = returnACK(ret, resData);
		// Runs after returnACK, so it sees the data returnACK left in resData.
		convertIDG(resData, 0);
		isCommandRunning = false;
		
		resData.statusCode = rt;
		
		return rt;
	}

	public int device_verifyBackdoorKey() {
		int rt = 1;

		if (!readyForNextCommand || !readyForCardSwipe) {
			rt = 29696;
			return rt;
		}

		if (!device_isConnected()) {
			return rt;
		}
		
		// Only an Augusta with _isTTK set accepts this command.
		if (!(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK) ) {
			rt = 20;
			return rt;
		}
		
		isCommandRunning = true;
		waitForNotification();
		ResDataStruct resData  = new ResDataStruct();

		String command_str = "784D0155555555AAAAAAAA";

		TaskStartRet ret = sendCommand_helper(command_str, 0, resData);
		isCommandRunning = false;
		rt = returnACK(ret, resData);

		return rt;
	}
	
	public void setfoundBlockedApplication(boolean found){
		foundBlocked = found;
	}
	
	public boolean foundBlockedApplication(){
		return foundBlocked;
	}
	
	/** Gets the ICC reader status: ICC power and card seated */
	public int icc_getICCReaderStatus(ICCReaderStatusStruct iccReaderStatus) {
		int rt;

		if (iccReaderStatus == null) {
			rt = 27392;
			return rt;
		} 
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			rt = 29696;
			return rt;
		}

		// VP8800 supports the other ICC calls but is rejected here with 20.
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
			rt = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			rt = 1;
			return rt;
		} 
		
		ResDataStruct resData  = new ResDataStruct();
		TaskStartRet ret;
		isCommandRunning = true;
		waitForNotification();
		
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT) {
			
			int nRespLen = 0;
			int nCmd = 0, nRtCode = 9, bSeated = 0;
			
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}
			
			int loop_num = 0;
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x14, new byte[] {0x20})), 0, resData);
				
				loop_num++;
				if (ret == TaskStartRet.SUCCESS) {
					if (resData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					if (resData.resData.length == 1 && resData.resData[0] == 0x00) {
						isCommandRunning = false;
						return 0x03;
					}
					nRespLen = resData.resData.length;
					nRtCode = 0x9;
					// Bytes 10, 11 and 13 are needed, so replies of 13 bytes or fewer leave the
					// defaults (result 9).
					if (nRespLen > 13) {
						nRtCode = resData.resData[11];
						nCmd = resData.resData[10];
						bSeated = resData.resData[13];
					}
				} 
				// When byte 13 reads 0, waits 200 ms before deciding; an interrupt just ends the
				// wait early.
				if (bSeated == 0x00) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {}
				}
				if (loop_num < 1 && nRtCode == 0x00 && (nCmd != 0x60 || bSeated == 0x00)) {
					continue;
				}
				break;
			} while (true);	
			rt = returnACK(ret, resData);
			if (rt == 0) {
				// Status bits are taken only from a reply longer than 14 bytes that echoes 0x60,
				// result 0 and byte 13 equal to 1; anything else returns 9.
				if (resData.resData.length > 14 && resData.resData[10] == (byte) 0x60 && resData.resData[11] == 0x00
						&& resData.resData[13] == 0x01) {
					byte ICCStatus = resData.resData[14];
					// Bit 0 of byte 14 is ICC power and bit 1 is card seated.
					iccReaderStatus.iccPower = (ICCStatus & 0x01) == 1 ? true : false;
					iccReaderStatus.cardSeated = (ICCStatus & 0x02) == 0x02 ? true : false;
				} else {
					isCommandRunning = false;
					return 9;
				}
			}
		} else {		
			ret = sendCommand_helper("724624", 0, resData);
			rt = returnACK(ret, resData);
			if( rt == 0 ) {
				
				byte [] tempBuff = resData.resData;
				// The payload starts at byte 4 and the last 3 bytes are dropped. A 12-byte reply
				// gives 5 bytes, indexes 4 to 8.
				if (resData.resData.length > 7) {
					iccReaderStatus.resData = new byte[tempBuff.length - 7];
					System.arraycopy(resData.resData, 4, iccReaderStatus.resData, 0, resData.resData.length - 7);
				}
				
				byte ICCStatus = tempBuff[4];
				if ((byte) (ICCStatus & 0x01) == 0x01)
					iccReaderStatus.iccPower = true;
				else
					iccReaderStatus.iccPower = false;
				
				if ((byte) (ICCStatus & 0x02) == 0x02)
					iccReaderStatus.cardSeated = true;
				else
					iccReaderStatus.cardSeated = false;
			}
		}
		
		isCommandRunning = false;
		return rt;
	}

	/** Gets the ICC reader status: ICC power and card seated */
	public int icc_getICCReaderStatus_LEDControl(ICCReaderStatusStruct iccReaderStatus, Common.EMV_TRANSACTION_STAGE tStage) {
		int rt;
		
		if(isICCDeviceSelected() == false)
			return 20;
		
		if (!device_isConnected()) {
			return 1;
		} 
		
		isCommandRunning = true;
		waitForNotification();
		
		ResDataStruct resData  = new ResDataStruct();

		TaskStartRet ret = sendCommand_helper("724624", 0, resData);
		rt = returnACK(ret, resData);
		if( rt == 0 ) {
			
			byte [] tempBuff = resData.resData;
			if (resData.resData.length > 7) {
				iccReaderStatus.resData = new byte[tempBuff.length - 7];
				System.arraycopy(resData.resData, 4, iccReaderStatus.resData, 0, resData.resData.length - 7);
			}
			
			byte ICCStatus = tempBuff[4];
			if ((byte) (ICCStatus & 0x01) == 0x01)
				iccReaderStatus.iccPower = true;
			else
				iccReaderStatus.iccPower = false;
			
			if ((byte) (ICCStatus & 0x02) == 0x02)
				iccReaderStatus.cardSeated = true;
			else
				iccReaderStatus.cardSeated = false;
		}

		isCommandRunning = false;
		return rt;
	}
	
	/** Powers on the ICC */
	public int icc_powerOnICC(PowerOnStructure ponConfig, ResDataStruct resData)
	{
		// Clears the shared blocked-application flag before every power-on.
		foundBlocked = false;
		return icc_powerOnICC(resData);
	}
	
	public int icc_powerOnICC(ResDataStruct resData) {
		int rt;

		if (resData == null) {
			rt = 27392;
			return rt;
		} 
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			resData.statusCode = 29696;
			rt = 29696;
			return rt;
		}
		
		if (!isICCDeviceSelected()) {
			resData.statusCode = 20;
			rt = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			resData.statusCode = 0x01;
			rt = 1;
			return rt;
		} 
		
		// The reply goes into a separate holder and is copied into the caller's resData only on
		// success. On failure, resData.resData keeps whatever the caller had.
		ResDataStruct resData2  = new ResDataStruct();
		TaskStartRet ret;
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800   ) {
			
			int nRespLen = 0;
			// A nonzero result byte is collapsed to 35600 in this branch.
			int nCmd = 0, nRtCode = 35600;
			
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}
			
			int loop_num = 0;
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x12, new byte[] {0x20})), 0, resData2);

				loop_num++;
				
				nRespLen = resData2.resData == null ? 0 : resData2.resData.length;
				if (nRespLen > 11) {
					nRtCode = resData2.resData[11];
					nCmd = resData2.resData[10];
					if (nRtCode != 0x00) {
						nRtCode = 35600;
					}
				}
				if (loop_num < 1 && (nRtCode != 0x00 || nCmd != (byte) 0x2C)) {					
					continue;
				}
				break;
			} while (true);	
			rt = returnACK(ret, resData2);
			
			if (rt == 0) {
				if (resData2.resData != null && resData2.resData.length > 0) {
					resData.resData = new byte[resData2.resData.length];
					System.arraycopy(resData2.resData, 0, resData.resData, 0, resData2.resData.length);
				}
			}
			
		} else {
			
			// Sent once per instance, for MiniSmart II and Augusta only. Its result is not checked
			// and the flag is set regardless.
			if( (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II
					|| connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
					&& setICCTransactionTimeOut == false ) {
				sendCommand_helper("72530105011E", 0, resData2);
				setICCTransactionTimeOut = true;
			}
			
			ret = sendCommand_helper("72466e", 0, resData2);
			rt = returnACK(ret, resData2);
			if( rt == 0 ) {
				byte [] tempBuff = resData2.resData;
				int len = resData2.resData.length;
				// Same framing as the status reply: drops the 4 leading and 3 trailing bytes. A
				// 20-byte reply yields 13 bytes.
				resData.resData = new byte[len - 7];
				for (int i2 = 4; i2 < len - 3; i2++)
					resData.resData[i2 - 4] = tempBuff[i2];
			}
		}

		isCommandRunning = false;
		
		resData.statusCode = rt;
		
		return rt;
	}
	
	/**
	 * Neither APDU helper sets or clears isCommandRunning or updates a statusCode.
	 */
	private int icc_powerOnICCforAPDU() {
		int rt = 1;

		if (!readyForNextCommand || !readyForCardSwipe) {
			rt = 29696;
			return rt;
		}
		
		if (!isICCDeviceSelected()) {
			rt = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			return rt;
		} 
		
		ResDataStruct resData  = new ResDataStruct();

		waitForNotification();
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ) {
			int nRespLen = 0;
			int nCmd = 0, nRtCode = 35600;
			
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}
			
			int loop_num = 0;
			// Passthrough must be enabled first. If it returns nonzero, no power-on is sent and
			// 35600 is returned.
			int passtrough_flag = icc_passthroughOnICCforAPDU();
			if (passtrough_flag == 0) {
				TaskStartRet ret;
				do {
					ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x12, new byte[] {0x20})), 0, resData);
					
					loop_num++;
					nRespLen = resData.resData == null ? 0 : resData.resData.length;

					if (nRespLen > 11) {
						nRtCode = resData.resData[11];
						nCmd = resData.resData[10];
						if (nRtCode != 0x00) {
							nRtCode = 35600;
						}
					}
					if (loop_num < 1 && (nRtCode != 0x00 || nCmd != (byte) 0x2C)) {
						continue;
					}
					break;
				} while (true);	
				rt = returnACK(ret, resData);
			}
			else {
				rt = 35600;
			}
			
		} else {
			TaskStartRet ret;
			
			ret = sendCommand_helper("72466e", 0, resData);
			rt = returnACK(ret, resData);
			if( rt == 0 ) {
				byte [] tempBuff = resData.resData;
				int len = resData.resData.length;
				resData.resData = new byte[len - 7];
				for (int i2 = 4; i2 < len - 3; i2++)
					resData.resData[i2 - 4] = tempBuff[i2];
			}
		}

		return rt;
	}
	
	/**
	 * Has no readiness or ICC-selection check, unlike icc_powerOnICC.
	 */
	public int icc_getATR() {
		int rt;
		if (!device_isConnected()) {
			rt = 1;
			return rt;
		}
		
		ResDataStruct resData  = new ResDataStruct();
		TaskStartRet ret = null;
		isCommandRunning = true;
		waitForNotification();
		int i = 0;
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		// Sends up to 3 times and stops at the first reply that echoes 0x2C with result 0. Only
		// the last reply reaches returnACK.
		while (i < 3) {
			ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x12, new byte[] {0x20})), 0, resData);

			int nRespLen = 0;
			int nCmd = 0, nRtCode = 9;
			nRespLen = resData.resData == null ? 0 : resData.resData.length;
			if (nRespLen > 11) {
				nRtCode = resData.resData[11];
				nCmd = resData.resData[10];
				if (nRtCode != 0x00) {
					nRtCode = 0x9;
				}
			}
			if (nRtCode != 0x00 || nCmd != (byte) 0x2C) {
				i++;
				continue;
			}
			break;
		}
		isCommandRunning = false;
		// isCommandRunning is already cleared here, before the result is evaluated.
		rt = returnACK(ret, resData);
		return rt;
	}
	
	/**
	 * The reply data goes into a throwaway holder, so only the return code reaches the caller.
	 */
	public int icc_powerOffICC() {
		ResDataStruct resData  = new ResDataStruct();
		
		return icc_powerOffICC(resData);
	}

	/** Powers off the ICC */
	public int icc_powerOffICC(ResDataStruct resData) {
		// Starts at 20 so the ICC-not-selected branch below returns it unchanged.
		int rt = 20;

		if (resData == null) {
			rt = 27392;
			return rt;
		} 

		if (!readyForNextCommand || !readyForCardSwipe) {
			resData.statusCode = 29696;
			rt = 29696;
			return rt;
		}
		
		if (!isICCDeviceSelected()) {
			resData.statusCode = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			resData.statusCode = 0x01;
			rt = 1;
			return rt;
		}
		
		TaskStartRet ret;
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ) {
			int nRespLen = 0;
			int nCmd = 0, nRtCode = 35600;
			
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loop_num = 0;
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x18, new byte[] {0x20})), 0, resData);
				nRespLen = resData.resData == null ? 0 : resData.resData.length;
				loop_num++;
				// Unlike power-on, the result byte is kept as the device sent it, not collapsed to
				// 35600.
				if (nRespLen > 11) {
					nCmd = resData.resData[10];
					nRtCode = resData.resData[11];
				}
				if (loop_num < 1 && (nRtCode != 0x00 || nCmd != (byte) 0x2C)) {
					continue;
				}
				break;
			} while (true);	
			
		} else {
			ret = sendCommand_helper("72464d", 0, resData);
		}
		
		isCommandRunning = false;
		rt = returnACK(ret, resData);

		resData.statusCode = rt;
		
		return rt;
	}
	
	private int icc_powerOffICCforAPDU() {
		int rt = 1;

		if (!readyForNextCommand || !readyForCardSwipe) {
			rt = 29696;
			return rt;
		}
		
		if (!isICCDeviceSelected()) {
			rt = 20;
			return rt;
		}
		
		if (!device_isConnected()) {
			return rt;
		}

		ResDataStruct resData  = new ResDataStruct();
		waitForNotification();
		TaskStartRet ret;
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ) {
			int nRespLen = 0;
			int nCmd = 0, nRtCode = 35600;

			int loop_num = 0;
			do {
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x18, new byte[] {0x20})), 0, resData);
				nRespLen = resData.resData == null ? 0 : resData.resData.length;
				loop_num++;
				if (nRespLen > 11) {
					nCmd = resData.resData[10];
					nRtCode = resData.resData[11];
				}
				if (loop_num < 1 && (nRtCode != 0x00 || nCmd != (byte) 0x2C)) {
					continue;
				}
				break;
			} while (true);	
			
			// Power-off is sent before passthrough is turned off, the reverse of the power-on
			// order. The passthrough result is ignored, so rt reflects only the power-off.
			icc_passthroughOffICCforAPDU();
		} else {
			ret = sendCommand_helper("72464d", 0, resData);
		}
		
		rt = returnACK(ret, resData);
		
		return rt;
	}

	/**
	 * Each public command follows one gate order: the null argument, then the two ready flags, then
	 * the device type, then the connection. Only after all pass does it set isCommandRunning, wait,
	 * send and clear the flag. A busy reader therefore returns 29696 even when the device type is
	 * unsupported.
	 */

	/**
	 
	 <p> Turns the ICC passthrough mode on by sending the GRSI passthrough command with mode 01.
	 </p>
	 <pre>
		<b>Returns:</b>
		0 on success, otherwise the error code.
	 </pre>
	 */
	public int icc_passthroughOnICC(){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ  && 
				  connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ_USB   &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				  connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_VENDI && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP2000 && 
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&  
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP8800  
						) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		
		else{
			// The running flag is raised before waiting and dropped before the result is parsed. A
			// failed send still clears it, because returnACK runs afterwards.
			isCommandRunning = true;
			waitForNotification();
			
			// GRSI command 44 with one data byte: 01 turns passthrough on, 00 turns it off. The
			// off methods reuse the same command with byte 00.
			String btSpecialCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte)44, (byte)1, new byte[]{(byte)0x01}));
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int length;
			int cmd = 0;
			TaskManager.TaskStartRet ret;
			// Runs exactly once: with i starting at 0 and incremented in the body, i < 1 is false
			// after the first pass, so cmd != 44 never causes a second send. ret and respData
			// always hold that single attempt.
			do {
				ret = sendCommand_helper(btSpecialCommand, 0, respData);
				i++;
				length = respData.resData == null ? 0:respData.resData.length;
				if (length > 11){
					// Byte 10 is only read when the response is longer than 11 bytes; shorter or
					// null responses leave cmd at 0. The byte is sign-extended into cmd, which
					// matches 44 since 44 is below 0x80.
					cmd = respData.resData[10];
				}
			}
			while(i < 1 && cmd != 44);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
			if (returnValue == 0) {
				// The static flag changes only on a 0 result; a failed attempt leaves the previous
				// mode recorded.
				isPassthroughModeOn = true;
			}
		}
		return returnValue;
	}
	
	/**
	 * Same command and flag handling as icc_passthroughOnICC, with two differences. It never sets
	 * isCommandRunning. Its device list lacks DEVICE_VP2000, which therefore gets 20 here.
	 */
	public int icc_passthroughOnICCforAPDU(){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ  && 
				  connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ_USB   &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				  connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_VENDI && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&  
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP8800  
						) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		
		else{
			waitForNotification();
			
			String btSpecialCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte)44, (byte)1, new byte[]{(byte)0x01}));
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int length;
			int cmd = 0;
			TaskManager.TaskStartRet ret;
			do {
				ret = sendCommand_helper(btSpecialCommand, 0, respData);
				i++;
				length = respData.resData == null ? 0:respData.resData.length;
				if (length > 11){
					cmd = respData.resData[10];
				}
			}
			while(i < 1 && cmd != 44);
			returnValue = returnACK(ret,respData);
			if (returnValue == 0) {
				isPassthroughModeOn = true;
			}
		}
		return returnValue;
	}

	/**
	 <p> Turns the ICC passthrough mode off by sending the GRSI passthrough command with mode 00. </p>
	 <pre>
		<b>Returns:</b>
		0 on success, otherwise the error code.
	 </pre>
	 */
	public int icc_passthroughOffICC(){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ  && 
				  connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ_USB   &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				  connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_VENDI && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP2000 && 
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&  
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP8800  
						) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		
		else{
			isCommandRunning = true;
			waitForNotification();
			
			String btSpecialCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte)44, (byte)1, new byte[]{(byte)0x00}));
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int length;
			int cmd = 0;
			TaskManager.TaskStartRet ret;
			do {
				ret = sendCommand_helper(btSpecialCommand, 0, respData);
				i++;
				length = respData.resData == null ? 0:respData.resData.length;
				if (length > 11){
					cmd = respData.resData[10];
				}
			}
			while(i < 1 && cmd != 44);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
			if (returnValue == 0) {
				isPassthroughModeOn = false;
			}
		}
		return returnValue;
	}
	
	/**
	 * Same as icc_passthroughOffICC, but isCommandRunning is left untouched and DEVICE_VP2000 gets
	 * 20.
	 */
	public int icc_passthroughOffICCforAPDU(){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ  && 
				  connectedDevice!= DEVICE_TYPE.DEVICE_VP3300_AJ_USB   &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				  connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III      &&
				  connectedDevice != DEVICE_TYPE.DEVICE_VENDI && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&  
				  connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && 
				  connectedDevice != DEVICE_TYPE.DEVICE_VP8800  
						) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		
		else{
			waitForNotification();
			
			String btSpecialCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte)44, (byte)1, new byte[]{(byte)0x00}));
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int length;
			int cmd = 0;
			TaskManager.TaskStartRet ret;
			do {
				ret = sendCommand_helper(btSpecialCommand, 0, respData);
				i++;
				length = respData.resData == null ? 0:respData.resData.length;
				if (length > 11){
					cmd = respData.resData[10];
				}
			}
			while(i < 1 && cmd != 44);
			returnValue = returnACK(ret,respData);
			if (returnValue == 0) {
				isPassthroughModeOn = false;
			}
		}
		return returnValue;
	}
	
	/**
	<p> This function gets the date and time from the reader. </p>
	 <pre>
		<b>Parameters:</b>
		dateTime: Receives the returned date and time as a hex string
	 </pre>
	 */
	public int config_getDateTime(StringBuilder dateTime){
		int returnValue = 0;
		// The null check comes first, so a null builder returns 27392 even when the reader is busy
		// or unsupported.
		if (dateTime == null){
			returnValue = 27392; // null argument
		}
		else if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA&&
					connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II) {
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			TaskManager.TaskStartRet getDateTimeCommand = sendCommand_helper("78520150", 0, respData);
			
			if (TaskManager.TaskStartRet.SUCCESS == getDateTimeCommand) {
				// A one-byte response of 0 is reported as 3 before any ACK check is attempted.
				if (respData.resData.length == 1 && respData.resData[0] == 0 )
				{
					isCommandRunning = false;
					returnValue = 3;
				}
				else{
					// checkACK result 1 means ACK and the payload is copied. Result 0 maps the
					// device's error through ErrorCode. Any other result is reported as 9.
					int isAck = Common.Response.checkACK(respData.resData);
					
					if (1 == isAck){
						String strVersion = new String();
						byte[] resp = respData.resData;
						int len = respData.resData.length;
						// Copies bytes 8 through len-4 as hex, dropping the first 8 and last 3
						// bytes. For example, a 14-byte response gives bytes 8..10, which is 6 hex
						// characters. When len is 11 or less the loop is empty, yet the call still
						// reports 0.
						for (int i = 8; i < len - 3; i++) {
							// %02x on a byte always yields two lowercase digits, even for negative
							// bytes: (byte)0xFF becomes "ff", not a sign-extended value. Locale.US
							// keeps the digits ASCII.
							String str = String.format(Locale.US, "%02x", resp[i]);
							strVersion += str;
						}
						// Appends to whatever the caller's builder already holds; nothing is
						// cleared first.
						dateTime.append(strVersion);
						isCommandRunning = false;
						returnValue = 0;
					}
					else if (0 == isAck)
					{
						isCommandRunning = false;
						returnValue = Common.Response.ErrorCode(respData.resData);
					}
					else{
						isCommandRunning = false;
						// The running flag is cleared on every branch, so no path leaves it set.
						returnValue = 9;
					}	
				}
			}
			else{
				isCommandRunning = false;
				// A failed task start is mapped by returnResult, since there is no response to
				// inspect.
				returnValue = returnResult(getDateTimeCommand);
			}
		}
		
		return returnValue;
	}

	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	</p>
	 <pre>
		<b>Parameters:</b>
		MSRLedOption: MSR LED option byte
		
		ICCLedOption: ICC LED option byte
	 </pre>
	 */
	public int config_setLEDControl(byte MSRLedOption, byte ICCLedOption) {
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			byte[] LED = new byte[]{MSRLedOption,ICCLedOption};
			String ledControl = Common.getHexStringFromBytes(LED);
			
			// Data length 08 covers the two LED bytes (MSR first, then ICC) plus six zero bytes.
			// Changing the payload size requires changing the length byte too.
			String cmdStr = "7853" + "0111" + "08" + ledControl + "000000000000"; 
			
			TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	</p>
	 <pre>
		<b>Parameters:</b>
		firmwareControlMSRLED - TRUE sends 0x00 for the MSR LED, FALSE sends 0x01.
		
		firmwareControlICCLED - TRUE sends 0x00 for the ICC LED, FALSE sends 0x01.
	 </pre>
	 */
	public int config_setLEDController(boolean firmwareControlMSRLED, boolean firmwareControlICCLED){
		
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			// true means firmware control and is sent as 00; false is sent as 01.
			byte[] LED = new byte[] {(byte)(firmwareControlMSRLED?0x00:0x01), (byte)(firmwareControlICCLED?0x00:0x01)};
					
			String ledController = Common.getHexStringFromBytes(LED);
			
			String cmdStr = "7853" + "0111" + "08" + ledController + "000000000000"; 
			
			TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}

	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	 
	 <pre>
		
		<b>Parameters:</b>
		respData - Receives the LED controller response; its statusCode is set to the result.
	 </pre>
	 */
	public int config_getLEDController(ResDataStruct respData){
		int returnValue = 0;
		// With no struct to write into, a null respData is reported only through the return value.
		if (respData == null) {
			returnValue = 27392; // null argument
		}
		else if (readyForNextCommand == false || readyForCardSwipe == false) {
			// On every early exit the status is mirrored into respData so callers can read either
			// one.
			respData.statusCode = 29696;
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			respData.statusCode = 20;
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			respData.statusCode  = 1;
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			String cmdStr = "78520111";
			
			TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
			// returnACK judges the response as received, before convertIDG runs. convertIDG is
			// called even when the result is nonzero.
			returnValue = returnACK(ret,respData);
			convertIDG(respData,0);
			// Here the running flag stays set until after the conversion, unlike the set methods,
			// which clear it before parsing.
			isCommandRunning = false;
			respData.statusCode = returnValue;
			
		}

		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	</p>
	 <pre>
		<b>Parameters:</b>
		BeeperOption - 0x00 sends beeper option 00; any other value sends 01.
	 </pre>
	 */
	public int config_setBeeperControl(byte BeeperOption){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			// Length 04 covers one option byte plus three zero bytes. Any nonzero option, such as
			// 0x05, is collapsed to 01.
			String cmdStr = "7853" + "0112" + "04" + (BeeperOption == 0x00?"00":"01") + "000000"; 

			TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	</p>
	 <pre>
		<b>Parameters:</b>
		firmwareControlBeeper - TRUE sends 0x00, FALSE sends 0x01.
	 </pre>
	 */
	public int config_setBeeperController(boolean firmwareControlBeeper) {
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			String cmdStr = "7853" + "0112" + "04" + (firmwareControlBeeper ? "00":"01") + "000000"; 

			TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;	
	}

	/**
	 <p> NOTE - Command Only Compatible with AugustaTM
	 
	 <pre>
		
		<b>Parameters:</b>
		respData - Receives the beeper controller response; its statusCode is set to the result.
	 </pre>
	 */
	public int config_getBeeperControl(ResDataStruct respData){
		int returnValue = 0;
		if (respData == null) {
			returnValue = 27392; // null argument
		}
		else if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
			respData.statusCode  = 29696;
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
			returnValue = 20; // not supported by the connected device
			respData.statusCode = 20;
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
			respData.statusCode  = 1;
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			String cmdStr = "78520112";
			
			TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
			returnValue = returnACK(ret,respData);
			convertIDG(respData,0);
			isCommandRunning = false;
			
			respData.statusCode = returnValue;
		}
		return returnValue;
	}

	/**
	<p> NOTE - Command Only Compatible with AugustaTM
	 <pre>
	<b>Parameters:</b>
		beeperIndex - Index of the beeper
		frequency - Beep frequency, sent as two bytes
		duration - Beep duration, sent as two bytes
	 </pre>
	 */
	
	public int config_beepersControl(int beeperIndex, int frequency, int duration) {
        int returnValue = 0;
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            returnValue = 29696; // not ready for the next command
        }
        else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA){
            returnValue = 20; // not supported by the connected device
        }
        else if(false==device_isConnected()){
            returnValue = 1; // device not connected
        }
        else{
            isCommandRunning = true;
            waitForNotification();

            ResDataStruct respData = new ResDataStruct();
            
            // Frequency and duration are sent big-endian in two bytes each, and beeperIndex keeps
            // only its low 8 bits. For example, frequency 2000 (0x07D0) and duration 500 (0x01F4)
            // give 07 D0 01 F4. Values above 0xFFFF lose their high bits.
            byte[] bepperControl = new byte[] { (byte)beeperIndex, (byte)(frequency >> 8), (byte)(frequency & 0xFF), 
            		(byte)(duration >> 8), (byte)(duration & 0xFF)};
            
            String bc = Common.getHexStringFromBytes(bepperControl);

            // bc is always five bytes, or ten hex characters.
            String cmdStr = "7846" + "04" + bc ;

            TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
            isCommandRunning = false;
            returnValue = returnACK(ret,respData);
        }
        return returnValue;
    }

	/**
	 <p> NOTE - Command Only Compatible with AugustaTM and MiniSmart II
		Gets the device encryption control.
	</p>
	 <pre>
		<b>Parameters:</b>
		respData - Receives the response; on success encryptionOption is set from the
		           returned data. Its statusCode is set to the result.
	 </pre>
	 */
	
	public int config_getEncryptionControl(ResDataStruct respData){
		int returnValue = 0;
		if (respData == null) {
			returnValue = 27392; // null argument
		}
		else if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
			respData.statusCode  = 29696;
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA&&
				connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II){
			returnValue = 20; // not supported by the connected device
			respData.statusCode = 20;
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
			respData.statusCode  = 1;
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			String cmdStr = "78520107";
			
			TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
			returnValue = returnACK(ret,respData);
			convertIDG(respData,0);
			if (returnValue == 0){
				// Byte 4 is read only after a 0 result and after convertIDG, so it indexes the
				// converted data.
				respData.encryptionOption = respData.resData[4];

			}
			isCommandRunning = false;
			respData.statusCode = returnValue;
		}
		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM and MiniSmart II
		Set Device Encryption
		
		</p>
		 <pre>
			<b>Parameters:</b>
			Encryption - Device encryption control byte, sent as is.
		 </pre>
		 */
	public int config_setEncryptionControl(byte Encryption){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA&&
				connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();	
			
			// Length 02 covers the control byte plus one zero byte. %02X writes the byte as two
			// uppercase digits, so (byte)0x83 becomes "83".
			String cmdStr = "78530107" +"02" + String.format(Locale.US, "%02X",Encryption) + "00" ;

			TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
			isCommandRunning = false;
			
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}
	
	/**
	 <p> NOTE - Command Only Compatible with AugustaTM and MiniSmart II
	</p>
	 <pre>
		<b>Parameters:</b>
		msr - TRUE sets bit 0 (MSR encryption).
					
		icc - TRUE sets bit 1 (ICC encryption).
	 </pre>
	 */
	public int config_setEncryptionControl(boolean msr, boolean icc){
		int returnValue = 0;
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			returnValue = 29696; // not ready for the next command
		}
		else if (connectedDevice!= DEVICE_TYPE.DEVICE_AUGUSTA&&
				connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II){
			returnValue = 20; // not supported by the connected device
		}
		else if(false==device_isConnected()){
			returnValue = 1; // device not connected
		}
		else{
			isCommandRunning = true;
			waitForNotification();

			// Bits combine independently; passing both false sends 00.
			byte Encryption = 0;
			if (msr)
				Encryption |= 0x01;
			if (icc)
				Encryption |= 0x02;
			// 03 both, 01 msr, 02 icc, 00 none
			
			ResDataStruct respData = new ResDataStruct();	
			
			String cmdStr = "78530107" +"02" + String.format(Locale.US, "%02X",Encryption) + "00" ;

			TaskManager.TaskStartRet ret = sendCommand_helper(cmdStr,0, respData);
			isCommandRunning = false;
			returnValue = returnACK(ret,respData);
		}
		return returnValue;
	}

	public int config_setBLEParameters(String url, String uid, String namespace, String instanceId) {

		if(readyForNextCommand == false || readyForCardSwipe == false)	{
			return 29696;
		}
		if(!device_isConnected()) {
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
			return 20;
		}

		// A null string is sent with length 0.
		int urlLen = (url == null)?0:url.length();
		int uidLen = (uid == null)?0:uid.length();
		int namespaceLen = (namespace == null)?0:namespace.length();
		int instanceIdLen = (instanceId == null)?0:instanceId.length();

		if(urlLen > 255 || uidLen > 255 || namespaceLen > 255 || instanceIdLen > 255)	{
			return 27392;
		}

		String hexString = new String();
		byte[] inputBytes = new byte[1];

		// Each value goes out as its tag, one length byte, then the hex of the text; the 255 limit
		// above keeps the length within that byte. Example: url "ab" yields 9F60, 02, then the two
		// encoded characters.
		hexString += "9F60";
		inputBytes[0] = (byte)(urlLen & 0xff);
		hexString += Common.base16Encode(inputBytes);
		hexString += Common.asciiToHex(url);

		hexString += "9F61";
		inputBytes[0] = (byte)(uidLen & 0xff);
		hexString += Common.base16Encode(inputBytes);
		hexString += Common.asciiToHex(uid);

		hexString += "9F62";
		inputBytes[0] = (byte)(namespaceLen & 0xff);
		hexString += Common.base16Encode(inputBytes);
		hexString += Common.asciiToHex(namespace);

		hexString += "9F63";
		inputBytes[0] = (byte)(instanceIdLen & 0xff);
		hexString += Common.base16Encode(inputBytes);
		hexString += Common.asciiToHex(instanceId);

		byte[] data = Common.getByteArray(hexString);
		isCommandRunning = true;
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		do {
			r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xc7, (byte) 0x61, data)), 0, respData);
			loopNum++;
			int rdLen = (respData.resData == null)?0:respData.resData.length;
			int cmd = 0, rt = 0x9;
			if(rdLen > 11) {
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
			// loopNum is 1 after the first pass, so the body runs exactly once whatever the
			// response holds.
			if(loopNum >= 1 || (rt == 0 && cmd == (byte) 0xc7)) {
				break;
			}
		} while (true);
		isCommandRunning = false;
		return this.returnACK(r, respData);
	}

	public int config_setLongTermPrivateKey(byte[] encrypedlongTermPrivateKey, byte[]longTermPrivateKeyHash) {

		if(readyForNextCommand == false || readyForCardSwipe == false)	{
			return 29696;
		}
		if(!device_isConnected()) {
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
			return 20;
		}

		if(encrypedlongTermPrivateKey == null || longTermPrivateKeyHash == null || encrypedlongTermPrivateKey.length != 256 || longTermPrivateKeyHash.length != 32) {
			return 27392;
		}

		isCommandRunning = true;
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		byte[] data = new byte[288];
		// Payload layout is key at bytes 0 to 255 and hash at 256 to 287, 288 bytes in all.
		System.arraycopy(encrypedlongTermPrivateKey, 0, data, 0, 256);
		System.arraycopy(longTermPrivateKeyHash, 0, data, 256, 32);
		TaskManager.TaskStartRet r;
		do {
			r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xc7, (byte) 0x62, data)), 0, respData);
			loopNum++;
			int rdLen = (respData.resData == null)?0:respData.resData.length;
			int cmd = 0, rt = 0x9;
			if(rdLen > 11) {
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
			if(loopNum >= 1 || (rt == 0 && cmd == (byte) 0xc7)) {
				break;
			}
		} while (true);
		isCommandRunning = false;
		return this.returnACK(r, respData);
	}

	public int device_getBatteryVoltage(StringBuilder batteryVoltage) {

		if( batteryVoltage == null)	{
			return 27392;
		}
		if(readyForNextCommand == false || readyForCardSwipe == false)	{
			return 29696;
		}
		// The reader type is checked before the connection, so a disconnected unsupported reader
		// gets 20, not 1.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		if(!device_isConnected()) {
			return 1;
		}
		String command = "784605";

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = this.sendCommand_helper(command, 0, respData);
		if( r == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData == null) {
				return 21;
			} else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				return 3;
			} else {
				// checkACK result 1 is success, 0 carries a device error code, anything else
				// returns 9.
				int ret = Common.Response.checkACK(respData.resData);
				if (1 == ret) {
					byte[] buffer = respData.resData;
					int length = respData.resData.length;
					// 0x30 is ASCII '0', so a leading zero digit is dropped. The last three bytes
					// are never copied and a '.' follows index 5. Example: '0','3','7','5' at 4 to
					// 7 gives "3.75"; '1','2','3','4' gives "12.34".
					if (buffer[4] == 0x30) {
						String result = new String();
						for (int i = 5; i < length - 3; ++i) {
							String tmp = String.format(Locale.US, "%c", buffer[i]);
							result += tmp;
							if (i == 5)
								result += ".";
						}
						// The text is appended, so earlier contents of batteryVoltage stay.
						batteryVoltage.append(result);
						return 0;
					} else {
						String result = new String();
						for (int i = 4; i < length - 3; ++i) {
							String tmp = String.format(Locale.US, "%c", buffer[i]);
							result += tmp;
							if (i == 5)
								result += ".";
						}
						batteryVoltage.append(result);
						return 0;
					}
				} else if (0 == ret) {
					return Common.Response.ErrorCode(respData.resData);
				} else {
					return 9;
				}
			}
		}
		else return this.returnResult(r);
	}

	public int device_rebootDevice() {

		if(readyForNextCommand == false || readyForCardSwipe == false)	{
			return 29696;
		}
		if(!device_isConnected()) {
			return 1;
		}
		// && binds tighter than ||, so _isTTK alone lets any reader through; without it an ICC
		// reader outside the listed types is required.
		if( !(this.isICCDeviceSelected()
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| _isTTK))
		{
			return 20;
		}

		ResDataStruct respData		= null;
		int			  loopNum	= 0;
		TaskManager.TaskStartRet r;

		isCommandRunning = true;

		// wait for notification
		this.waitForNotification();

		respData = new ResDataStruct();

		// With _isTTK, UniPay I V readers get the framed 77 05 command with no data; every other
		// reader gets the plain 784649 command.
		if (_isTTK && (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
			int rt = 0x9, cmd = 0;
			do {
				byte[] dat = new byte[0];
				byte tag1 = 0x77;
				byte tag2 = 0x05;
				byte[] data = Common.grsiP2Command(tag1, tag2, dat);
				String hexCMD = Common.getHexStringFromBytes(data);
				r = this.sendCommand_helper(hexCMD, 0, respData);
				loopNum++;
				int rdLen = (respData.resData == null)?0:respData.resData.length;
				if(rdLen > 11) {
					cmd = respData.resData[10];
					rt = respData.resData[11];
				}
			} while (loopNum < maxLoopNum && !(rt == 0 && cmd == 0x77));
		} else {
			String command = "784649";
			r = this.sendCommand_helper(command, 0, respData);
		}

		isCommandRunning = false;

		return this.returnACK(r, respData);
	}

	public int device_sendCommandDirectIO(String ASCIICommand, ResDataStruct respData) {
		// Without respData there is no statusCode to set, so only the return value reports 27392.
		if ( respData != null ) {
			if( readyForNextCommand == false || readyForCardSwipe == false)	{
				respData.statusCode = 29696;
				return 29696;
			} else if(!device_isConnected()) {
				respData.statusCode = 1;
				return 1;
			} else if( ASCIICommand == null || (ASCIICommand.length() > 4096) )	{
				respData.statusCode = 27392;
				return 27392;
			} else	{
				if( !(this.isICCDeviceSelected()
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))
				{
					respData.statusCode = 20;
					return 20;
				}

				{
					TaskManager.TaskStartRet r;

					// set flag
					isCommandRunning = true;

					// wait for notification
					this.waitForNotification();

					// Spaces are removed so the command may be written as spaced byte groups.
					String command = ASCIICommand.replaceAll(" ", "");
					r = this.sendCommand_helper(command, 0, respData);

					// clear flag
					isCommandRunning = false;

					int ec = this.returnACK(r, respData);
					respData.statusCode = ec;
				}
				return respData.statusCode;
			}
		}

		return 27392;
	}

	public int device_sendDataCommand(String data, boolean lrc, String binary, ResDataStruct respData)
	{
		return device_sendDataCommand(data, lrc, binary, respData, 0);
	}
	public int device_sendDataCommand(String data, boolean lrc, String binary, ResDataStruct respData, int timeout) {

		if ( respData == null ) {
			return 27392;
		} else if( readyForNextCommand == false || readyForCardSwipe == false)	{
			respData.statusCode = 29696;
			return 29696;
		} else if(!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		} else if( data == null || (data.length() > 4064) )	{
			respData.statusCode = 27392;
			return 27392;
		} else if( (binary != null) && (binary.length() > 4064) ) {
			respData.statusCode = 27392;
			return 27392;
		} else	{

			TaskManager.TaskStartRet r;

			// set flag
			isCommandRunning = true;

			// wait for notification
			this.waitForNotification();

			int loopNum = 0;
			byte[] cmd = Common.hexStringToByteArray(data);
			if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
			) {
				byte[] data1 = (binary != null && binary.length() > 0) ? Common.hexStringToByteArray(binary) : new byte[0];
				int rt = 0x9, cmd2 = 0;
				do {
					// For these readers only the first two bytes of data are used, as command and
					// sub-command; the payload comes from binary, empty when binary is null or
					// empty.
					byte tag1 = cmd[0];
					byte tag2 = cmd[1];
					byte[] grp = Common.grsiP2Command(tag1, tag2, data1);
					String hexCMD = Common.getHexStringFromBytes(grp);
					r = this.sendCommand_helper(hexCMD, timeout, respData);
					loopNum++;
					if(r == TaskManager.TaskStartRet.SUCCESS) {
						if ((respData.resData == null)) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1 && respData.resData[0] == 0x00)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 0x9;
							if (respData.resData.length > 11) {
								rt = respData.resData[11];
								cmd2 = respData.resData[10];
								// Any nonzero status becomes 9; an early exit needs status 0 with
								// the echoed command byte, though loopNum already ends the loop
								// after one pass.
								if (rt != 0) rt = 0x9;
							}
						}
					}
				} while ( loopNum < maxLoopNum && !( rt == 0 && cmd2 == cmd[0] ) );
			} else {
				String Command = data;
				if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG ) {

					Command = data;
					r = this.sendCommand_helper(Command, timeout, respData);

				} else if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {

					// With lrc set the LRC of the command is appended; otherwise the command goes
					// as given.
					if ( lrc ) {
						String lrcstr = Common.getLRC(Command);
						Command = Command + lrcstr;
					}
					r = this.sendCommand_helper(Command, timeout, respData);

				} else {
					// Without lrc the data must be a whole frame from 0x02 to 0x03 of at least 6
					// bytes; an 8-byte frame leaves 2 payload bytes starting at index 3. Any other
					// data returns 27136.
					if ( !lrc ) {
						// strip the STX, length and LRC/checksum/ETX framing
						if(cmd[0] == 0x02 && cmd[cmd.length - 1] == 0x03) {
							byte[] dataWithoutLRC = new byte[cmd.length - 6];
							System.arraycopy(cmd, 3, dataWithoutLRC, 0, (cmd.length - 6));
							Command = Common.base16Encode(dataWithoutLRC);
						} else {
							isCommandRunning = false;
							respData.statusCode = 27136;
							return 27136;
						}
					}
					r = this.sendCommand_helper(Command, timeout, respData);
				}
			}

			// The status comes from returnACK before convertIDG changes respData.
			int ec = returnACK(r, respData);

			this.convertIDG(respData, 0);

			// clear flag
			isCommandRunning = false;
			respData.statusCode = ec;
			return ec;
		}
	}

	public String device_getResponseCodeString(int errorCode) {
		return ErrorCodeInfo.getErrorCodeDescription(errorCode);
	}

	// Walks a DOL (tag/length list) and records the offset and length of the PAN (tag 5A)
	// in cdolPos/cdolLen, or -1 for both when it is not present.
	private static void cdolPanTag(byte[] bytes) {
		int vlen = bytes.length;
		int combinedLength = 0;
		int currentTagPos = 0;
		byte[] currentTag = new byte[10];
		int position = 0;
		while (position < vlen) {
			// A first tag byte with all five low bits set starts a multi-byte tag, and further
			// bytes belong to it while their top bit is set, up to 10 bytes. Example: 9F 02 06 5A
			// 08 gives tag 9F02 of length 6, then 5A of length 8, so cdolPos = 6 and cdolLen = 8.
			if ((bytes[position] & 0x1f) == 0x1f) {
				// multi-byte tag
				currentTag[currentTagPos++] = bytes[position++];
				do {
					if (position >= vlen || currentTagPos >= currentTag.length) {
						cdolLen = -1;
						cdolPos = -1;
						return;
					}
					currentTag[currentTagPos++] = bytes[position++];
				} while ((bytes[position - 1] & 0x80) == 0x80);
			} else {
				currentTag[currentTagPos++] = bytes[position++];
			}

			if (position >= vlen) {
				cdolLen = -1;
				cdolPos = -1;
				return;
			}

			int tagLength;
			// A length byte below 0x80 is the length itself. Otherwise its low two bits say how
			// many length bytes follow (1 to 3), and with both bits zero the byte itself, 0x80 to
			// 0xFF, is taken as the length.
			if ((bytes[position] & 0x80) != 0x80) {
				tagLength = bytes[position];
				position++;
			} else {
				// Gives -1 for both when the long-form length bytes would run past the end of the
				// list.
				if (position + (bytes[position] & 0x03) >= vlen) {
					cdolLen = -1;
					cdolPos = -1;
					return;
				}
				switch (bytes[position] & 0x03) {
					case 1:
						tagLength = bytes[position + 1] & 0xff;
						position += 2;
						break;
					case 2:
						tagLength = (bytes[position + 1] & 0xff) * 256 + (bytes[position + 2] & 0xff);
						position += 3;
						break;
					case 3:
						tagLength = (bytes[position + 1] & 0xff) * 65536 + (bytes[position + 2] & 0xff) * 256
								+ (bytes[position + 3] & 0xff);
						position += 4;
						break;
					default:
						tagLength = bytes[position] & 0xff;
						position++;
						break;
				}
			}

			// Only the first tag byte is compared. cdolPos sums the lengths of the entries before
			// the PAN, so it is an offset into the data the DOL describes, not into the DOL
			// itself.
			if ((currentTag[0] & 0xff) == 0x5a) {
				cdolLen = tagLength;
				cdolPos = combinedLength;
				return;
			}
			combinedLength += tagLength;
			currentTag = new byte[10];
			currentTagPos = 0;
		}
		cdolLen = -1;
		cdolPos = -1;
	}

	// Returns a command carrying the PAN offset when the PAN in dataAPDU is filled with 0xFF.
	private String checkForCDOL(String uniPayCmd, byte[] dataAPDU) {
		UMLog.i("EMV_KERNEL", "CHECK FOR CDOL=====================");
		UMLog.i("EMV_KERNEL", "CDOL1: " + Common.getHexStringFromBytes(CDOL1));
		UMLog.i("EMV_KERNEL", "CDOL2: " + Common.getHexStringFromBytes(CDOL2));
		UMLog.i("EMV_KERNEL", "dataAPDU length: " + (dataAPDU == null ? 0 : dataAPDU.length));
		if (CDOL1 != null) {
			// cdolPanTag reports only through the static cdolPos and cdolLen, so they must be read
			// right after each call; the CDOL2 call below overwrites this result.
			cdolPanTag(CDOL1);
			// The first 5 bytes of dataAPDU come before the DOL data. The strict comparison
			// requires at least one byte after the PAN field.
			if (cdolPos > -1 && dataAPDU.length - 5 - cdolPos > cdolLen) {
				boolean fail = false;
				// Every PAN byte must be 0xFF; with cdolLen 0 the loop never runs and the match
				// succeeds.
				for (int x = 0; x < cdolLen; x++) {
					fail |= (dataAPDU[cdolPos + 5 + x] & 0xff) != 0xff;
				}
				if (!fail) {
					// The offset is sent as a single byte after 724665, so only its low 8 bits are
					// kept.
					byte[] pos = {(byte) cdolPos};
					uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
					// A CDOL1 match returns at once, so CDOL2 is checked only when CDOL1 is null
					// or has no all-0xFF PAN.
					return uniPayCmd;
				}
			}
		}
		if (CDOL2 != null) {
			cdolPanTag(CDOL2);
			if (cdolPos > -1 && dataAPDU.length - 5 - cdolPos > cdolLen) {
				boolean fail = false;
				for (int x = 0; x < cdolLen; x++) {
					fail |= (dataAPDU[cdolPos + 5 + x] & 0xff) != 0xff;
				}
				if (!fail) {
					byte[] pos = {(byte) cdolPos};
					uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
				}
			}
		}
		// uniPayCmd comes back unchanged when neither DOL matches.
		return uniPayCmd;
	}

	public void cancelCurrentCommand() {
		taskManager.cancelCurrentCommand();
	}

	/**
	 * The static flags, CDOL buffers and READ RECORD state are shared by every instance, so a value
	 * set through one device object is seen by all of them.
	 */

	public int icc_exchangeAPDU(byte[] dataAPDU, APDUResponseStruct response) {
		if (response == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			return 29696;
		}else if (!readyForCardSwipe)
		{
			return 29696;
		}
		
		if (!this.device_isConnected()) 
			return 1;

		if ((dataAPDU == null) || (dataAPDU.length > 2032))
			return 27392;
		
		// This passes when a selected ICC device other than Augusta is connected, or when none of
		// TTK, SRED or Thales is set. TTK is then refused on its own just below.
		if (!(((isICCDeviceSelected()) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
				|| (!_isTTK && !_isSRED && !_isThales))) {
			return 20;
		}
		
		if (_isTTK)
			return 20;

		TaskManager.TaskStartRet r = null;

		// Every path after this point must clear isCommandRunning before it returns.
		isCommandRunning = true;
		this.waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		String uniPayCmd = "724641";
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB))
		{
			 uniPayCmd = "724661";
		}
			
		boolean isREAD_RECORD = false;
			
		// Only the encrypted UniPay EMV mode changes the prefix. A 5-byte 00 B2 (READ RECORD) uses
		// 72466401, and every other APDU keeps 72466400 unless it is a GENERATE AC.
		if(executingUniPayEMV && encryptedUniPay)
		{
			uniPayCmd = "72466400";
			
			if(dataAPDU.length == 5)
			{
				if(dataAPDU[0] == 0x00)
				{
					if(dataAPDU[1] == (byte)0xB2 )
					{
						uniPayCmd = "72466401";
						// CDOL1 and CDOL2 are cleared only on the first READ RECORD after a
						// different 5-byte command. A run of consecutive READ RECORDs keeps them
						// until the next run starts.
						if(!wasReadRecord)
						{
							CDOL1 = null;
							CDOL2 = null;
							
						}
						isREAD_RECORD = true;
						wasReadRecord = true;
						UMLog.i("EMV_KERNEL", "READ TAGS=====================");
						
					}
					else
					{
						wasReadRecord = false;
					}
				}
			}
			else
			{
				
				// 80 AE is GENERATE AC, and checkForCDOL chooses the prefix for it.
				if ( dataAPDU[0] == (byte)0x80 && dataAPDU[1] == (byte)0xAE)
				{
					uniPayCmd = checkForCDOL(uniPayCmd, dataAPDU);

				}
				
			}
		}

		// Only these device types send anything. For any other type r stays null and is handed
		// straight to returnACK.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)	{
					UMLog.i("EMV_KERNEL", 
							"C-APDU ICC Original Command: " + uniPayCmd + 
							 Common.getHexStringFromBytes(dataAPDU));
					
					r = sendCommand_helper(uniPayCmd + Common.getHexStringFromBytes(dataAPDU), 0, respData);
					
					// Only the length is logged: the card's reply can hold its PAN and track data.
					String apdu = null;
					if (r == TaskManager.TaskStartRet.SUCCESS)
						apdu = respData.resData.length + " bytes";

					UMLog.i("EMV_KERNEL", 
							"R-APDU ICC Original Response: " + apdu);
				}
		
		int ec = this.returnACK(r, respData);
		
		// Requiring at least 8 bytes guarantees buff[4] exists and len - 8 is not negative, so the
		// > 2 test below always holds.
		if ((ec == 0) && ((respData.resData == null) || (respData.resData.length < 8))) {
			isCommandRunning = false;
			return 7;
		}

		if (ec == 0) {
			byte buff[] = respData.resData;
			int len = respData.resData.length;

			//try following parser
			if(respData.resData.length >2){
				
				// SW1 and SW2 sit 5 and 4 bytes from the end. Here they only feed the 0x6283
				// check, because the 0x00/0x02 branch zeroes them and the 0x01 branch reads them
				// again.
				response.SW1 = respData.resData[respData.resData.length - 5];
				response.SW2 = respData.resData[respData.resData.length - 4];
				
				if((response.SW1 == (byte)0x62) && (response.SW2 == (byte)0x83))
				{
					UMLog.i("EMV_KERNEL", "BLOCKED APPLICATION FOUND");
					
					// foundBlocked is static, and this method only ever sets it.
					foundBlocked = true;
					
				}
			}
			
			// Plain layout: the flag is at 4, data runs from 5 and the last 3 bytes are dropped.
			// Example: len 12 copies buff[5..8], and the tail of that copy holds the status bytes
			// read above, while the struct fields are zeroed.
			if ((buff[4] == (byte) 0x00) || (buff[4] == (byte) 0x02)) {
				response.response = new byte[len - 8];
				for (int i = 5; i < len - 3; i++)
					response.response[i - 5] = buff[i];

				// For an encrypted READ RECORD, the copied data is replaced by what parseR_APDU
				// returns.
				if(executingUniPayEMV && encryptedUniPay && isREAD_RECORD)
				{

					byte[] theResponse = parseR_APDU(response.response);
							
					response.response = new byte[theResponse.length];
					for(int x = 0; x < theResponse.length; x++)
						response.response[x] = theResponse[x];
							
				}

				response.ksn = new byte[0];
				response.hasKSN = false;
				response.hasEncryption = false;
				response.SW1 = (byte) 0x00;
				response.SW2 = (byte) 0x00;
			}
			if (buff[4] == (byte) 0x01) {
				// Encrypted layout: buff[5] marks the KSN. With 0x0a, a 10-byte KSN sits at 6..15
				// and data starts at 16, followed by SW1, SW2 and 3 trailing bytes, so 21 is the
				// minimum. Example: len 29 gives 8 data bytes at 16..23 and SW at 24 and 25.
				if (len < ((buff[5] == (byte) 0x0a) ? 21 : 11)) {
					isCommandRunning = false;
					return 7;
				}
				response.hasKSN = false;
				response.hasEncryption = true;
				if (buff[5] == (byte) 0x0a) {
					response.hasKSN = true;
					response.ksn = new byte[10];
					for (int i = 6; i < 16; i++)
						response.ksn[i - 6] = buff[i];
					response.response = new byte[len - 16 - 3 - 2];
					for (int i = 0; i < len - 16 - 3 - 2; i++)
						response.response[i] = buff[i + 16];
					response.SW1 = buff[len - 5];
					response.SW2 = buff[len - 4];

				} else {
					response.ksn = new byte[0];
					// Without a KSN, data starts at 6 and 11 is the minimum. Example: len 15 gives
					// 4 data bytes at 6..9 and SW at 10 and 11.
					response.response = new byte[len - 6 - 3 - 2];
					for (int i = 0; i < len - 6 - 3 - 2; i++)
						response.response[i] = buff[i + 6];
					response.SW1 = buff[len - 5];
					response.SW2 = buff[len - 4];
					
				}
			}
		}
		isCommandRunning = false;
		return ec;

	}

	public int icc_exchangeAPDU(byte[] dataAPDU, ResDataStruct response) {
		if (response == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			response.statusCode = 29696;
			return 29696;
		}else if (!readyForCardSwipe)
		{
			response.statusCode = 29696;
			return 29696;
		}
		
		if (!isICCDeviceSelected()) {
			response.statusCode = 20;
			return 20;
		}
		
		if (!this.device_isConnected()) {
			response.statusCode = 1;
			return 1;
		}

		int APDU_LEN = (dataAPDU == null) ? 0 : dataAPDU.length;
		if ((APDU_LEN < 1) || (APDU_LEN > 2032)) {
			response.statusCode = 27392;
			return 27392;
		}

		// The APDU gets one 0x20 byte in front before it is wrapped in the 2C 13 command.
		byte[] apdu = new byte[APDU_LEN + 1];
		apdu[0] = 0x20;
		System.arraycopy(dataAPDU, 0, apdu, 1, APDU_LEN);

		byte[] out = null;
		int rt = 9;
		int cmd = 0;
		int ec;
		TaskManager.TaskStartRet r = null;

		isCommandRunning = true;
		this.waitForNotification();

		int loopNum = 0;
		// Because of loopNum < maxLoopNum the body runs exactly once. The rt/cmd condition only
		// matters if that bound is raised.
		do {
			out = Common.grsiP2Command((byte) 0x2c, (byte) 0x13, apdu);
			String cmdStr = Common.getHexStringFromBytes(out);
			r = sendCommand_helper(cmdStr, 0, response);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				
				// These two failures power the card off and return before convertIDG runs. Only
				// the normal path converts the response.
				if (response.resData == null) {
					response.statusCode = 21;
					this.icc_powerOffICCforAPDU();
					isCommandRunning = false;
					return 21;
				}
				if ((response.resData.length == 1) && (response.resData[0] == 0)) {
					response.statusCode = 3;
					this.icc_powerOffICCforAPDU();
					isCommandRunning = false;
					return 3;
				}

				rt = 9;
				// Byte 10 is read as the command and byte 11 as the status, and any nonzero status
				// is folded to 9.
				if (response.resData.length > 11) {
					rt = response.resData[11];
					cmd = response.resData[10];
					if (rt != 0)
						rt = 9;
				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x2c)));

		ec = returnACK(r, response);
		convertIDG(response, 0);
		isCommandRunning = false;
		response.statusCode = ec;
		return ec;
	}

	public int icc_exchangeEncryptedAPDU(byte[] dataAPDU,byte[] ksn, APDUResponseStruct response) {

		if (response == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			return 29696;
		}else if (!readyForCardSwipe)
		{
			return 29696;
		}
		
		if (!this.device_isConnected()) 
			return 1;

		if ((dataAPDU == null) || (dataAPDU.length > 2032))
			return 27392;
		
		if ((!isICCDeviceSelected()) || ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))			
		) {
			return 20;
		}
		
		// A KSN, when given, must be exactly 10 bytes; null passes this check.
		if(ksn!=null &&ksn.length!=10){
			return 27392;
		}
			
		TaskManager.TaskStartRet r = null;

		isCommandRunning = true;
		this.waitForNotification();
		
		String cmd="7246630A";
		ResDataStruct respData = new ResDataStruct();
		int ec;
		byte[] buff;
		int len;
		
		// UniPay sends no KSN. Its data is buff[4..len-4], which is len - 7 bytes with no flag,
		// and the SW fields are not set. Example: len 12 gives 5 bytes.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB ){
			cmd="724663";
			r = sendCommand_helper(cmd +  Common.getHexStringFromBytes(dataAPDU),0, respData);
			ec = this.returnACK(r, respData);
			if (ec == 0) {
				buff = respData.resData;
				len = respData.resData.length;
				if (len < 7) {
					isCommandRunning = false;
					return 7;
				}
				//try following parser
				response.response=new byte[len - 7];
				for(int i=0;i<len-7;i++)
					response.response[i]=buff[i+4];
			}
		}else{
			r = sendCommand_helper(cmd + Common.getHexStringFromBytes(ksn) + Common.getHexStringFromBytes(dataAPDU),0, respData);
			ec = this.returnACK(r, respData);
			if (ec == 0) {
				buff = respData.resData;
				len = respData.resData.length;
				
				if (len < 7) {
					isCommandRunning = false;
					return 7;
				}
				
				response.hasKSN = false;
				response.hasEncryption=false;
				
				// Flag 0x00 carries only SW1 and SW2 at 5 and 6, and response.response keeps
				// whatever the caller passed in.
				if(buff[4]==(byte)0x00){
					response.ksn=new byte[0];
					
					response.SW1=buff[5];
					response.SW2=buff[6];
				}
					
				if(buff[4]==1){
					// This uses the same KSN and no-KSN layouts and the same minimum lengths as
					// the plain-struct icc_exchangeAPDU.
					if(len < ((buff[5]==(byte)0x0a) ? 21 : 11)){
						isCommandRunning = false;
						return 7;
					}
					response.hasKSN = false;
					response.hasEncryption=true;
					if(buff[5]==(byte)0x0a){
						response.hasKSN = true;
						response.ksn = new byte[10];
						for(int i=6;i<16;i++)response.ksn[i-6]=buff[i];
						response.response = new byte[len - 16 - 3 - 2];
						for(int i=0;i<len - 16 - 3 - 2;i++)response.response[i]=buff[i+16];
						response.SW1=buff[len-5];
						response.SW2=buff[len-4];
					}else{
						response.ksn=new byte[0];
						response.response = new byte[len - 6 - 3 - 2];
						for(int i=0;i<len - 6 - 3 - 2;i++)response.response[i]=buff[i+6];
						response.SW1=buff[len-5];
						response.SW2=buff[len-4];
					}
				}
			}
		}

		isCommandRunning = false;
		return ec;

	}

	public int icc_exchangeMultiAPDU(byte[] dataAPDU, ResDataStruct respData)
	{
		int ec = 1;
		
		if (respData == null)
			return 27392;
		
		if (!readyForNextCommand ) {
			respData.statusCode = 29696; 
			return 29696;
		} else if (!readyForCardSwipe) {
			respData.statusCode = 29696; 
			return 29696;
		}
	
		ec = 1;
		if (!this.device_isConnected()) {
			respData.statusCode = ec;
			return ec;
		}
		
		ec = 4;
		// This method reports a bad length as 4, not 27392.
		if ((dataAPDU == null) || (dataAPDU.length == 0) || (dataAPDU.length > 2032)) {
			respData.statusCode = ec;
			return ec;
		}

		if ((!isICCDeviceSelected()) || ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))			
		) {
			ec = 20;
			respData.statusCode = ec;
			return ec;
		}
		
		//############################################################################
		// Send Command and wait for data
		//############################################################################
		isCommandRunning = true;
		this.waitForNotification();
		
		Common.beginTimeEachCmd = System.currentTimeMillis();
		
		String cmd = "7246a1";
		boolean isReadRecord = false;
		
		// READ RECORD (0xB2) is looked for at byte 3 here, not at byte 1. The result is passed on
		// to task_start_receive_synchro.
		if (dataAPDU[3] == (byte) 0xB2) {
			isReadRecord = true;
		}

		// Where the command is executed.		
		UMLog.i("EMV_KERNEL", "Multi APDU Command = " + cmd + Common.getHexStringFromBytes(dataAPDU));
		// Every single-APDU call passes 0 here, while this one passes 25.
		TaskManager.TaskStartRet r = sendCommand_helper(cmd +  Common.getHexStringFromBytes(dataAPDU),25, respData);
		
		ec = this.returnACK(r, respData);
		
		if(ec == 0)
		{

			UMLog.i("EMV_KERNEL", "Good Multi APDU - wait for response");
			// The method blocks for the response data only after an ACK. On failure resData is
			// cleared instead.
			taskManager.task_start_receive_synchro(respData, true, this, isReadRecord, _usb);
			UMLog.i("EMV_KERNEL", "Good Multi APDU - continue");

		} else
		{
			UMLog.i("EMV_KERNEL", "BAD Multi APDU - exit");
			respData.resData = null;
		}
		isCommandRunning = false;
		respData.statusCode = ec;
		return ec;
	}

	public int icc_getAPDU_KSN(ResDataStruct resKSN) {
		if (resKSN == null)
			return 27392;

		if (!readyForNextCommand )
		{
			resKSN.statusCode = 29696;
			return 29696;
		}else if (!readyForCardSwipe)
		{
			resKSN.statusCode = 29696;
			return 29696;
		}

		if (!this.device_isConnected()) {
			resKSN.statusCode = 1;
			return 1;
		}
		
		if ((!isICCDeviceSelected()) || ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))			
		) {
			resKSN.statusCode = 20;
			return 20;
		}

		isCommandRunning = true;
		this.waitForNotification();

		int ec;
		TaskManager.TaskStartRet r;

		ResDataStruct respData = new ResDataStruct();
		r = sendCommand_helper("724662",0,respData);

		ec = this.returnACK(r, respData);

		if (ec == 0) {
			byte buff[] = respData.resData;
			int len = respData.resData.length;
			resKSN.resData=new byte[10];
			// Exactly 17 bytes are accepted: the KSN sits at 4..13, between a 4-byte head and 3
			// trailing bytes. resData is allocated before this check, so on failure it stays as 10
			// zero bytes.
			if(len-7!=10){
				isCommandRunning = false;
				return 7;
			}
			for(int i=4;i<len-3;i++)
				resKSN.resData[i-4]=buff[i];
		}
		isCommandRunning = false;

		resKSN.statusCode = ec;
		
		return ec;

	}

	public int icc_getAPDU_KSN(byte KeyNameIndex, byte[] KeySlot, ResDataStruct resKSN) {
		if (resKSN == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			resKSN.statusCode = 29696;
			return 29696;
		}else if (!readyForCardSwipe)
		{
			resKSN.statusCode = 29696;
			return 29696;
		}

		if (!this.device_isConnected()) {
			resKSN.statusCode = 1;
			return 1;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			resKSN.statusCode = 20;
			return 20;
		}
		
		// KeySlot may be at most 2 bytes long.
		if (KeySlot != null && KeySlot.length > 2) {
			resKSN.statusCode = 4;
			return 4;
		}

		isCommandRunning = true;
		this.waitForNotification();

		int ec;
		TaskManager.TaskStartRet r;
		
		// The length field covers the 1-byte key name index, the 2-byte key length and the slot,
		// and both lengths are little-endian. Example: a 2-byte slot gives len 5, sent as 0500,
		// with keyLen sent as 0200.
		int len = 3 + KeySlot.length;
		byte[] dataLen = new byte[2];
		dataLen[0] = (byte) (len & 0xFF);
		dataLen[1] = (byte) ((len >> 8) & 0xFF);
		
		byte[] keyLen = new byte[2];
		keyLen[0] = (byte) (KeySlot.length & 0xFF);
		keyLen[1] = (byte) ((KeySlot.length >> 8) & 0xFF);
		
		String stt = "78463E" + Common.getHexStringFromBytes(dataLen)  
							  + String.format(Locale.US,
									  		  "%02X", KeyNameIndex)
							  + Common.getHexStringFromBytes(keyLen)  
							  + Common.getHexStringFromBytes(KeySlot);
		
		ResDataStruct respData = new ResDataStruct();		
		r = sendCommand_helper("78463E" + Common.getHexStringFromBytes(dataLen)  
										+ String.format(Locale.US,
												  		"%02X",
											  			 KeyNameIndex)
										+ Common.getHexStringFromBytes(keyLen)
										+ Common.getHexStringFromBytes(KeySlot)
							  , 0, respData);

		ec = this.returnACK(r, respData);

		if (ec == 0) {
			byte buff[] = respData.resData;
			len = respData.resData.length;
			resKSN.resData=new byte[10];
			if (len < 19) {
				isCommandRunning = false;
				resKSN.statusCode = 7;
				return 7;
			}
			// The KSN is taken from bytes 9..18, so at least 19 bytes are needed.
			System.arraycopy(buff, 9, resKSN.resData, 0, 10);
		}
		
		isCommandRunning = false;

		resKSN.statusCode = ec;
		
		return ec;

	}

	public int icc_setKeyTypeForICCDUKPT(byte encryption) {
		
		int ec;
		
		if (!readyForNextCommand )
		{
			ec = 29696;
			return ec;
		}else if (!readyForCardSwipe)
		{
			ec = 29696;
			return ec;
		}

		// Here the Augusta check comes before the connection check, the reverse of the APDU
		// methods.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			ec = 20;
			return ec;
		}
		
		if (!this.device_isConnected()) {
			ec = 1;
			return ec;
		}

		isCommandRunning = true;
		this.waitForNotification();
		
		TaskManager.TaskStartRet r;
		ResDataStruct respData = new ResDataStruct();
				
		// Only 0x00 sends 00; every other value sends 01.
		if (encryption == 0x00) {
			r = sendCommand_helper("785301020100", 0, respData);
		} else
			r = sendCommand_helper("785301020101", 0, respData);
		
		// isCommandRunning is cleared here before returnACK runs.
		isCommandRunning = false;
		ec = this.returnACK(r, respData);
		
		return ec;
		
	}

	public int icc_getKeyTypeForICCDUKPT(ResDataStruct respData) {
		
		if (respData == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			respData.statusCode = 29696;
			return 29696;
		}else if (!readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			respData.statusCode = 20;
			return 20;
		}
		
		if (!this.device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		isCommandRunning = true;
		this.waitForNotification();

		TaskManager.TaskStartRet r; 
		int ec = 1;
				
		r = sendCommand_helper("78520102", 0, respData);
		
		ec = this.returnACK(r, respData);
		// The response is converted before the key type is read from byte 4, which needs at least
		// 5 bytes.
		this.convertIDG(respData, 0);

		if (ec == 0) {
			
			byte buff[] = respData.resData; 
			
			if ((buff == null) || (buff.length < 5))
				ec = 7;
			else
				respData.keyType = buff[4];
			
		}
		
		isCommandRunning = false;

		respData.statusCode = ec;
		
		return ec;
		
	}

	public int icc_setKeyFormatForICCDUKPT(byte encryption) {
		
		int ec;
		
		if (!readyForNextCommand )
		{
			ec = 29696;
			return ec;
		}else if (!readyForCardSwipe)
		{
			ec = 29696;
			return ec;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			ec = 20;
			return ec;
		}
		
		if (!this.device_isConnected()) {
			ec = 1;
			return ec;
		}

		isCommandRunning = true;
		this.waitForNotification();
		
		TaskManager.TaskStartRet r;
		ResDataStruct respData = new ResDataStruct();
				
		// This matches the key type setter except that the subcommand byte is 03 instead of 02;
		// any nonzero value sends 01.
		if (encryption == 0x00) {
			r = sendCommand_helper("785301030100", 0, respData);
		} else
			r = sendCommand_helper("785301030101", 0, respData);

		isCommandRunning = false;
		
		ec = this.returnACK(r, respData);
		
		return ec;
		
	}

	/**
	 * Holds reader state. The three flags are static, so every instance shares them. Each command sets
	 * isCommandRunning before waiting and sending, and clears it before returning.
	 */

	/**
	 * Guards run in a fixed order: a null respData returns 27392 without touching it, the busy
	 * flags give 29696, a reader other than Augusta gives 20, and a disconnected one gives 1.
	 * Every guard after the null check also copies its code into respData.statusCode.
	 */
	public int icc_getKeyFormatForICCDUKPT(ResDataStruct respData){
		if(respData==null)
			return 27392;

		if( !readyForNextCommand || !readyForCardSwipe){
			respData.statusCode=29696;
			return 29696;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
			respData.statusCode=20;
			return 20;
		}else if(!device_isConnected()){
			respData.statusCode=1;
			return 1;

		}

		isCommandRunning=true;
		waitForNotification();

		TaskManager.TaskStartRet ret=sendCommand_helper("78520103", 0, respData);
		int exception = returnACK(ret,respData);

		convertIDG(respData, 0);
		if(exception == 0)
		{
			// This is read only when the ACK result is 0. It takes byte 4 of the response after
			// convertIDG has run on it.
			respData.encryptionOption = respData.resData[4];
		}
		isCommandRunning=false;

		respData.statusCode=exception;

		return exception;
	}

	/**
	 * Only Augusta and MiniSmart II are accepted. The device type is checked before the
	 * connection, so an unsupported reader returns 20 even when it is disconnected.
	 */
	public int icc_enable(boolean withNotification)
	{
		int exception = 0;
		if( !readyForNextCommand || !readyForCardSwipe)
		{
			exception=29696;
			return exception;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
		{
			exception=20;
			return exception;
		}

		if(!device_isConnected())
		{
			exception=1;
			return exception;

		}

		isCommandRunning=true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet ret;

		// The two commands differ only in their final byte, chosen by withNotification.
		if(withNotification)
		{
			ret=sendCommand_helper("725301110132", 0, respData);
		}
		else
		{
			ret=sendCommand_helper("725301110131", 0, respData);
		}

		isNotificationOn = withNotification;

		isCommandRunning=false;

		exception = returnACK(ret,respData);

		return exception;
	}

	/**
	 * Same guards as icc_enable. isNotificationOn is cleared after the send.
	 */
	public int icc_disable()
	{
		int exception = 0;
		if( !readyForNextCommand || !readyForCardSwipe)
		{
			exception=29696;
			return exception;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
		{
			exception=20;
			return exception;
		}

		if(!device_isConnected())
		{
			exception=1;
			return exception;

		}

		isCommandRunning=true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet ret;

		ret=sendCommand_helper("725301110130", 0, respData);
		isNotificationOn = false;
		isCommandRunning=false;

		exception = returnACK(ret,respData);

		return exception;
	}

	public int icc_getFunctionStatus(ResDataStruct respData){
		if(respData==null)
			return 27392;

		if( !readyForNextCommand || !readyForCardSwipe){
			respData.statusCode=29696;
			return 29696;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
			respData.statusCode=20;
			return 20;
		}else if(!device_isConnected()){
			respData.statusCode=1;
			return 1;

		}

		isCommandRunning=true;
		waitForNotification();

		TaskManager.TaskStartRet ret;

		ret=sendCommand_helper("72520111", 0, respData);

		int exception = returnACK(ret,respData);

		convertIDG(respData, 0);
		if(exception == 0)
		{
			respData.functionStatus = respData.resData[4];
		}

		isCommandRunning=false;

		respData.statusCode=exception;

		return exception;
	}

	/**
	 * Here the connection is checked before the device type. A disconnected reader returns 1 even
	 * if its type would be refused with 20.
	 */
	public int icc_enableNotification(boolean enableNotifyICCStatus){
		int exception=0;
		if( !readyForNextCommand || !readyForCardSwipe){
			exception=29696;
			return exception;
		}

		if(!device_isConnected())
		{
			exception=1;
			return exception;
		}

		if(!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
			exception = 20;
			return exception;
		}

		isCommandRunning=true;
		waitForNotification();

		ResDataStruct respData=new ResDataStruct();
		TaskManager.TaskStartRet ret=null;
		// One byte appended as hex: 0x01 sends "725301100101" and 0xFF sends "7253011001FF".
		byte [] _enableNotifyICCStatus = new byte[1];

		if(enableNotifyICCStatus)
		{
			_enableNotifyICCStatus[0] = 0x01;
		}
		else
		{
			_enableNotifyICCStatus[0] = (byte) 0xFF;
		}

		respData=new ResDataStruct();

		ret = sendCommand_helper("7253011001"+Common.getHexStringFromBytes(_enableNotifyICCStatus), 0, respData);

		isCommandRunning=false;

		exception = returnACK(ret,respData);

		return exception;
	}
    /**
     * Only isICCDeviceSelected gates the device type here. No other model is excluded.
     */
    public int icc_defaultSetting()
    {
		int exception = 0;

		if( !readyForNextCommand || !readyForCardSwipe)
		{
			exception = 29696;
			return exception;
		}
		if(!isICCDeviceSelected())
		{
			exception = 20;
			return exception;
		}

		if(!device_isConnected())
		{
			exception = 1;
        	return exception;

		}
		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		TaskManager.TaskStartRet ret = sendCommand_helper("725300", 0, respData);

		isCommandRunning=false;

		exception = returnACK(ret, respData);

		return exception;
    }

	/**
	 * A null iccSetting returns 27392 with no status stored anywhere, because this method has no
	 * respData parameter.
	 */
	public int icc_reviewAllSetting( ICCSettingStruct iccSetting )
	{
		int exception = 0;

		if( iccSetting == null )
		{
			return 27392;
		}

		if( !readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}

		if(!device_isConnected())
		{
			exception = 1;
			return exception;

		}

		if(!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			exception = 20;
			return exception;
		}

		isCommandRunning = true;

		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet ret = sendCommand_helper("725200", 0, respData);

		exception = returnACK(ret, respData);

		convertIDG(respData, 0);

		if( exception == 0 )
		{
			// The response is copied, so iccSetting keeps its own array after respData is reused.
			iccSetting.resData = new byte[respData.resData.length];
    		System.arraycopy( respData.resData, 0, iccSetting.resData, 0, respData.resData.length );

    		// Fields sit at fixed offsets in the converted response, mostly three bytes apart.
    		// postPANIDLen at 14 directly follows prePANIDLen at 13.
    		iccSetting.mainCardTypeOption = iccSetting.resData[4];
    		iccSetting.timeout = iccSetting.resData[7];
    		iccSetting.readingCharacteristics = iccSetting.resData[10];
    		iccSetting.prePANIDLen = iccSetting.resData[13];
    		iccSetting.postPANIDLen = iccSetting.resData[14];
    		iccSetting.maskCharWithASCII= iccSetting.resData[17];
    		iccSetting.maskCharWithBCD = iccSetting.resData[20];
			iccSetting.CTL2Interval=iccSetting.resData[23];

		}

		isCommandRunning=false;

		return exception;
	}

	/****************************************************************************
	 * ctls_retrieveApplicationData
	 *
	 * DESCRIPTION: Retrieves the contactless application data for the given AID
	 *
	 *
	 */

	public int ctls_retrieveApplicationData(String aid, ResDataStruct respData){
		if(respData==null)
			return 27392;

		if( !readyForNextCommand || !readyForCardSwipe){
			respData.statusCode=29696;
			return 29696;
		}

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ  && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
			respData.statusCode=20;
			return 20;
		}
		if(aid == null || aid.length() == 0)
		{
			respData.statusCode=27392;
			return 27392;
		}

		if(!device_isConnected())
		{
			respData.statusCode=1;
			return 1;
		}

		// The AID arrives as hex text, so "A0000000031010" decodes to 7 bytes. It must decode to 5
		// to 16 bytes.
		byte [] theAID = Common.getBytesFromHexString(aid);

		if(theAID == null || theAID.length < 5 || theAID.length > 16){
			respData.statusCode=27392;
			return 27392;
		}

		if(theAID.length < 1){
			respData.statusCode=27392;
			return 27392;
		}

		isCommandRunning=true;
		waitForNotification();

		int RT = 0x09;
		int loopNum = 0;
		int cmd = 0x00;
		TaskManager.TaskStartRet ret;
		byte [] tagAID = null;

		// Three request shapes: the full TLV for most readers, the TLV without the DFEE4F trailer
		// for NEO2, and an empty request for VP8800.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
			// Because loopNum starts at 0 and the loop continues only while it is below 1, the
			// body runs exactly once whatever RT and cmd hold. Running at least once also
			// guarantees ret is assigned before returnACK.
			do {
				// 9F06 <len> <AID> followed by DFEE4F 01 01
			tagAID = new byte[theAID.length+8];
			tagAID[0] = (byte) 0x9F;
			tagAID[1] = (byte) 0x06;
			// The cast is lossless because the AID is at most 16 bytes.
			tagAID[2] = (byte) theAID.length;

			System.arraycopy(theAID, 0, tagAID, 3, theAID.length);

			tagAID[theAID.length+3] = (byte) 0xDF;
			tagAID[theAID.length+4] = (byte) 0xEE;
			tagAID[theAID.length+5] = (byte) 0x4F;
			tagAID[theAID.length+6] = (byte) 0x01;
			tagAID[theAID.length+7] = (byte) 0x01;

			tagAID = Common.grsiP2Command((byte)0x03,
					(byte)0x04,
					tagAID);
			ret=sendCommand_helper(Common.getHexStringFromBytes(tagAID), 0, respData);
			loopNum++;

			if(ret==TaskManager.TaskStartRet.SUCCESS){
				// A successful send with no data returns 21, and a single 0x00 byte returns 3.
				// Both clear isCommandRunning first.
				if(respData.resData ==null){
					isCommandRunning=false;
					respData.statusCode=21;
					return 21;
				}
				if(respData.resData.length==1 && respData.resData[0]==0x00){
					isCommandRunning=false;
					respData.statusCode = 3;
					return 3;
				}else if(respData.resData.length>11){
					RT = respData.resData[11];
					cmd = respData.resData[10];
					if(RT != 0x00)
					{
						RT = 0x09;
					}
				}
			}

		} while(loopNum < maxLoopNum && (RT != 0x00 || cmd != 0x03));
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
			do {

				tagAID = new byte[theAID.length+3];
				tagAID[0] = (byte) 0x9F;
				tagAID[1] = (byte) 0x06;
				tagAID[2] = (byte) theAID.length;

				System.arraycopy(theAID, 0, tagAID, 3, theAID.length);
			tagAID = Common.grsiP2Command((byte)0x03,
					(byte)0x04,
					tagAID);
			ret=sendCommand_helper(Common.getHexStringFromBytes(tagAID), 0, respData);
			loopNum++;

			if(ret==TaskManager.TaskStartRet.SUCCESS){
				if(respData.resData ==null){
					isCommandRunning=false;
					respData.statusCode=21;
					return 21;
				}
				if(respData.resData.length==1 && respData.resData[0]==0x00){
					isCommandRunning=false;
					respData.statusCode = 3;
					return 3;
				}else if(respData.resData.length>11){
					RT = respData.resData[11];
					cmd = respData.resData[10];
					if(RT != 0x00)
					{
						RT = 0x09;
					}
				}
			}

			} while(loopNum < maxLoopNum && (RT != 0x00 || cmd != 0x03));
		}
		else
		{
			// No AID is sent here. The reply is filtered by aid afterwards.
			do{
				tagAID = Common.grsiP2Command((byte)0x03,
						(byte)0x05,
						new byte[0]);
				ret=sendCommand_helper(Common.getHexStringFromBytes(tagAID), 0, respData);
				loopNum++;
				if(ret==TaskManager.TaskStartRet.SUCCESS){
					if(respData.resData ==null){
						isCommandRunning=false;
						respData.statusCode=21;
						return 21;
					}
					if(respData.resData.length==1 && respData.resData[0]==0x00){
						isCommandRunning=false;
						respData.statusCode = 3;
						return 3;
					}else if(respData.resData.length>11){
						RT = respData.resData[11];
						cmd = respData.resData[10];
						if(RT != 0x00)
						{
							RT = 0x09;
						}
					}
				}
			} while(loopNum < maxLoopNum && (RT != 0x00 || cmd != 0x03));
		}

		int exception=returnACK(ret,respData);

		convertIDG(respData, 0);
		isCommandRunning=false;
		// The reply must start with FF E4 or DF EE 2D. Each prefix has its own extractor keyed by
		// aid. Any other prefix, or an empty extraction, replaces the ACK result with 0xEE60, even
		// when the ACK succeeded.
		if(respData.resData!=null && respData.resData.length > 2 && respData.resData[0] == (byte)0xFF && respData.resData[1] == (byte)0xE4){
			respData.resData = Common.getAIDTags(respData.resData, aid);
			if(respData.resData==null || respData.resData.length==0){
				exception = 0xEE60;
			}
		}else if(respData.resData!=null && respData.resData.length > 3 && respData.resData[0] == (byte)0xDF && respData.resData[1] == (byte)0xEE && respData.resData[2] == (byte)0x2D){
			respData.resData = Common.getAIDTags_DFEE2D(respData.resData, aid);
			if(respData.resData==null || respData.resData.length==0){
				exception = 0xEE60;
			}
		}else{
			exception = 0xEE60;
		}
		respData.statusCode=exception;
		return exception;
	}

	/****************************************************************************
	 * emv_retrieveApplicationData
	 *
	 * DESCRIPTION: Retrieve application data for the given AID
	 *
	 *
	 */
	public int emv_retrieveApplicationData(String aid, ResDataStruct respData){
		if(respData==null)
			return 27392;

		if( !readyForNextCommand || !readyForCardSwipe){
			respData.statusCode=29696;
			return 29696;
		}

		// && binds tighter than ||, so KIOSK_III and VENDI pass regardless of isICCDeviceSelected.
		// UNIPAY and UNIPAY_USB are excluded only from the ICC branch.
		if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)){

			respData.statusCode=20;
			return 20;
		}
            if(aid == null || aid.length() == 0)
            {
                respData.statusCode=27392;
                return 27392;
            }

			if(!device_isConnected())
			{
				respData.statusCode=1;
				return 1;

			}

			byte [] theAID = Common.getBytesFromHexString(aid);

			if(theAID == null || theAID.length < 5 || theAID.length > 16){
				respData.statusCode=27392;
				return 27392;
			}
			if(theAID.length < 1){
				respData.statusCode=27392;
				return 27392;
			}

			int RT = 0x09;
			int cmd = 0x00;
			int loopNum = 0;
			TaskManager.TaskStartRet ret;

			isCommandRunning=true;
			waitForNotification();

			// these readers take the GRSI P2 command and return the IDG frame at offset 2
			boolean grsiDevice = connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V  || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB  || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800;

			if (grsiDevice){
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					// Only the audio-jack VP3300 and UNIPAY_I_V call this; their USB variants skip
					// it.
					waitForVivo();
				}
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				{
					// 9F06 <len> <AID> followed by DFEE4F 01 01
					byte [] tagAID = new byte[theAID.length+8];
					tagAID[0] = (byte) 0x9F;
					tagAID[1] = (byte) 0x06;
					tagAID[2] = (byte) theAID.length;
					System.arraycopy(theAID, 0, tagAID, 3, theAID.length);
					tagAID[theAID.length+3] = (byte) 0xDF;
					tagAID[theAID.length+4] = (byte) 0xEE;
					tagAID[theAID.length+5] = (byte) 0x4F;
					tagAID[theAID.length+6] = (byte) 0x01;
					tagAID[theAID.length+7] = (byte) 0x01;
					// tagAID is built once before the loop, and the body again runs only once.
					do {
						ret=sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03,
								(byte) 0x04,
								tagAID)), 0, respData);
						loopNum++;

						if(ret==TaskManager.TaskStartRet.SUCCESS){
							if(respData.resData ==null){
								isCommandRunning=false;
								respData.statusCode=21;
								return 21;
							}
							if(respData.resData.length==1 && respData.resData[0]==0x00){
								isCommandRunning=false;
								respData.statusCode = 3;
								return 3;
							}else if(respData.resData.length>11){
								RT = respData.resData[11];
								cmd = respData.resData[10];
								if(RT != 0x00)
								{
									RT = 0x09;
								}
							}
						}
					} while(loopNum < maxLoopNum && (RT != 0x00 || cmd != 0x03));
				}
				else
				{
				// The raw AID is the payload here. The exit test compares cmd with 0x60 rather
				// than 0x03.
				do {
					byte [] Aidflash = Common.grsiP2Command((byte) 0x60,
							(byte) 0x01,
							theAID);
					ret=sendCommand_helper(Common.getHexStringFromBytes(Aidflash), 0, respData);
					loopNum++;

					if(ret==TaskManager.TaskStartRet.SUCCESS){
						if(respData.resData ==null){
							isCommandRunning=false;
							respData.statusCode=21;
							return 21;
						}
						if(respData.resData.length==1 && respData.resData[0]==0x00){
							isCommandRunning=false;
							respData.statusCode = 3;
							return 3;
						}else if(respData.resData.length>11){
							RT = respData.resData[11];
							cmd = respData.resData[10];
							if(RT != 0x00)
							{
								RT = 0x09;
							}
						}
					}

				} while(loopNum < maxLoopNum && (RT != 0x00 || cmd != 0x60));
				}

			}
			else
			{
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
					// Two-byte little-endian length prefix, so a 7-byte AID is prefixed 07 00. The
					// high byte is always 0 because the AID is at most 16 bytes.
					byte[] Aid = new byte[theAID.length + 2];
					Aid[0] = (byte) (theAID.length & 0xFF);//lengthL
					Aid[1] = (byte) (theAID.length >> 8);//lengthH

					System.arraycopy(theAID, 0, Aid, 2, theAID.length);
					ret=sendCommand_helper("72460101"+Common.bytesToHex(Aid), 0, respData);

					// Only this exact 3-byte reply, 15 81 00, ends early with 3.
					if(respData.resData != null && respData.resData.length == 3 && respData.resData[0] == 0x15 &&  respData.resData[1] == (byte) 0x81 && respData.resData[2] == 0x00)
					{
						isCommandRunning = false;
						return 3;
					}

				}
				else{
					// Single-byte length prefix, so a 7-byte AID is prefixed 07.
					byte[] Aid = new byte[theAID.length + 1];
					Aid[0] = (byte) theAID.length;//length
					System.arraycopy(theAID, 0, Aid, 1, theAID.length);
					ret=sendCommand_helper("72468101"+Common.bytesToHex(Aid), 0, respData);
				}
			}

			int exception=returnACK(ret,respData);

			if(grsiDevice)
			{
				convertIDG(respData, 2);
			}
			else
			{
				convertIDG(respData, 0);
			}

			isCommandRunning=false;

			respData.statusCode=exception;

			return exception;
		}

	/**
	 * Removes one particular CTLS application identified by its AID.
	 *
	 * @param aid
	 *            full or partial AID as a hex string (5 to 16 bytes)
	 * @param respData
	 *            Return bundle data if communication with device is successful. See {@link ResDataStruct} for field definitions.
	 * @return status code
	 */
	public int ctls_removeApplicationData(String aid, ResDataStruct respData) {
		// The outcomes are 29696 when not ready, 27392 for bad input, 20 for a device type outside
		// the list, 1 when not connected, and otherwise the send result.
		int resultCode;

		// Checked first because every later path writes respData.statusCode. A null bundle gets
		// 27392 and nothing is written.
		if (respData == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe) {
			if (aid != null && aid.length() != 0) {// aid and length are valid

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				{
					if (device_isConnected()) {

						byte[] partialAid = Common.getBytesFromHexString(aid);
						// Unparseable hex, or an AID outside 5..16 bytes, is rejected with 27392
						// before anything is sent.
						if (partialAid == null || partialAid.length < 5 || partialAid.length > 16) {
							respData.statusCode = 27392;
							return 27392;
						}

						// Wrapped as tag 9F06, then the length, then the AID bytes. For example,
						// the 7-byte AID A0000000031010 becomes 10 bytes: 9F 06 07 A0 00 00 00 03
						// 10 10.
						byte[] aidSet = new byte[partialAid.length + 3];
						aidSet[0] = (byte) 0x9F;
						aidSet[1] = 0x06;// Tag
						aidSet[2] = (byte) partialAid.length;// Len
						System.arraycopy(partialAid, 0, aidSet, 2 + 1,
								partialAid.length);

						if (aidSet.length < 1) {
							respData.statusCode = 27392;
							return 27392;
						} else {// aid is valid
							// Set before waitForNotification and cleared on every path after it,
							// including the early returns.
							isCommandRunning = true;
							waitForNotification();

							int loopNum = 0;

							TaskManager.TaskStartRet ret = null;

							int res_status = 9;
							int res_cmdCommand = 0;

							// remove AID: command 0x04, sub-command 0x04
							do {
								ret = sendCommand_helper(Common
												.getHexStringFromBytes(Common.grsiP2Command(
														(byte) 0x04, (byte) 0x04, aidSet)),
										0, respData);

								loopNum++;
								// A null reply gives 21 and a reply of a single 0x00 byte gives 3.
								// Both return at once after clearing isCommandRunning.
								if (ret == TaskManager.TaskStartRet.SUCCESS) {
									if(respData.resData == null) {
										isCommandRunning = false;
										respData.statusCode = 21;
										return 21;
									}

									if (respData.resData.length == 1 &&
											respData.resData[0] == 0x00) {

										isCommandRunning = false;
										respData.statusCode = 3;
										return 3;
									} else {
										// Only a reply longer than 11 bytes is inspected. Index 10
										// is compared with the command byte sent (4), and index 11
										// must be 0. Any nonzero status becomes 9, and a shorter
										// reply keeps 9.
										res_status = 9;
										if (respData.resData.length > 11) {
											res_status = respData.resData[11 ];
											res_cmdCommand = respData.resData[10];

											if (res_status != 0){
												res_status = 9;
											}
										}
									}
								}
							} while (loopNum < maxLoopNum && !(res_status == 0 && res_cmdCommand == 4));

								resultCode = returnACK(ret, respData);
								isCommandRunning = false;
								respData.statusCode = resultCode;

						} // end 'if' aid is valid to send to device

					} else {
						respData.statusCode = 1;
						resultCode = 1;
					}
				} else {
					respData.statusCode = 20;
					resultCode = 20;
				}
			} else {
				respData.statusCode = 27392;
				resultCode = 27392;

			}

		} else {
			respData.statusCode = 29696;
			resultCode = 29696;
		}
		return resultCode;
	}

	/**
	 * Removes one particular EMV application identified by its AID.
	 *
	 * @param aid
	 *            full or partial AID as a hex string
	 * @param respData
	 *            Return bundle data if communication with device is successful. See {@link ResDataStruct} for field definitions.
	 * @return status code
	 */
	public int emv_removeApplicationData(String aid, ResDataStruct respData)  {
		int resultCode;

		if(respData == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe) {
			// KIOSK_III and VENDI pass whatever isICCDeviceSelected() returns. UniPay and UniPay
			// USB never pass.
			if ((isICCDeviceSelected() &&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
				if (aid != null && aid.length() != 0) {

					if (device_isConnected()) {
							byte[] partalAIDSettingArray ;

							// Only these three types get the AID wrapped in a 9F06 TLV. Every
							// other type sends the parsed hex bytes unchanged.
							if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
									connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)||
									connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
								byte[] partialAid;
								partialAid = Common.getBytesFromHexString(aid);
								if (partialAid == null) {
									respData.statusCode = 27392;
									return 27392;
								}

								if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
									// Five extra bytes hold the VP8800 trailer written below. For
									// example, a 7-byte AID gives a 15-byte array.
									partalAIDSettingArray = new byte[partialAid.length + 8];
								} else {
									partalAIDSettingArray = new byte[partialAid.length + 3];
								}
								partalAIDSettingArray[0] = (byte) 0x9F;
								partalAIDSettingArray[1] = 0x06;// Tag
								partalAIDSettingArray[2] = (byte) partialAid.length;// Len
								System.arraycopy(partialAid, 0, partalAIDSettingArray, 2 + 1, partialAid.length);

								if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
									partalAIDSettingArray[partialAid.length + 3] = (byte) 0xDF;
									partalAIDSettingArray[partialAid.length + 4] = (byte) 0xEE;
									partalAIDSettingArray[partialAid.length + 5] = (byte) 0x4F;
									partalAIDSettingArray[partialAid.length + 6] = (byte) 0x01;
									partalAIDSettingArray[partialAid.length + 7] = (byte) 0x02;
								}
							} else {
								partalAIDSettingArray = Common.getBytesFromHexString(aid);
								if (partalAIDSettingArray == null) {
									respData.statusCode = 27392;
									resultCode = 27392;
								return 27392;
								}
							}

							// The wrapped arrays are at least 3 bytes long, so only the unwrapped
							// path can be empty here.
							if (partalAIDSettingArray.length < 1) {
								respData.statusCode = 27392;
								resultCode = 27392;
							} else {
								isCommandRunning = true;
								waitForNotification();
								TaskManager.TaskStartRet ret = null;
								// KIOSK_III and VENDI pass the device gate but land in the last
								// branch. There they send the 9F06-wrapped array behind the
								// 72468102 prefix.
								if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
									int res_cmdCommand = 0;
									int res_status = 9;

									// Only these two types call waitForVivo before the send.
									if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
										waitForVivo();
									}
									// command 0x60 (96), sub-command 0x02
									int loopNum = 0;

									do {
										ret = sendCommand_helper(Common
														.getHexStringFromBytes(Common.grsiP2Command(
																(byte) 0x60, (byte) 0x02, partalAIDSettingArray)),
												0, respData);

										loopNum++;
										if (ret == TaskManager.TaskStartRet.SUCCESS) {
											if(respData.resData == null) {
												isCommandRunning = false;
												respData.statusCode = 21;
												return 21;
											}

											if (respData.resData.length == 1 &&
													respData.resData[0] == 0x00) {

												isCommandRunning = false;
												respData.statusCode = 3;
												return 3;
											} else {
												res_status = 9;
												if (respData.resData.length > 11) {
													res_status = respData.resData[11];
													res_cmdCommand = respData.resData[10];

													if (res_status != 0) {
														respData.statusCode = 9;
														res_status = 9;
													}
												}
											}
										}
									} while (loopNum < maxLoopNum && !(res_status == 0 && res_cmdCommand == 96));

								} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {

									int res_cmdCommand = 0;
									int res_status = 9;

									int loopNum = 0;

									// remove AID: command 0x04, sub-command 0x04
									do {
										ret = sendCommand_helper(Common
														.getHexStringFromBytes(Common.grsiP2Command(
																(byte) 0x04, (byte) 0x04, partalAIDSettingArray)),
												0, respData);

										loopNum++;
										if (ret == TaskManager.TaskStartRet.SUCCESS) {

											if(respData.resData == null) {
												isCommandRunning = false;
												respData.statusCode = 21;
												return 21;
											}

											if (respData.resData.length == 1 &&
													respData.resData[0] == 0x00) {

												isCommandRunning = false;
												respData.statusCode = 3;
												return 3;
											} else {
												res_status = 9;
												if (respData.resData.length > 11) {
													res_status = respData.resData[11];
													res_cmdCommand = respData.resData[10];

													if (res_status != 0){
														res_status = 9;
														respData.statusCode = 9;
													}
												}
											}
										}
									} while (loopNum < maxLoopNum && !(res_status == 0 && res_cmdCommand == 4));

								} else {
									if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
											connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
										// For example, a 300-byte setting is prefixed 2C 01.
										byte[] reTemp = new byte[partalAIDSettingArray.length + 2];

										// two-byte length, low byte first
										reTemp[0] = (byte) (partalAIDSettingArray.length & 0xff);
										reTemp[1] = (byte) (partalAIDSettingArray.length >> 8);
										System.arraycopy(partalAIDSettingArray, 0, reTemp, 2, partalAIDSettingArray.length);
										ret = sendCommand_helper("72460102" + Common.bytesToHex(reTemp),
												0, respData);
									} else {
										// This is a one-byte length prefix, so a 9-byte setting is
										// prefixed 09. Only the low 8 bits of the length are kept.
										byte[] reTemp = new byte[partalAIDSettingArray.length + 1];
										reTemp[0] = (byte) partalAIDSettingArray.length;
										System.arraycopy(partalAIDSettingArray, 0, reTemp, 1, partalAIDSettingArray.length);
										ret = sendCommand_helper("72468102" + Common.bytesToHex(reTemp),
												0, respData);
									}
								}
								resultCode = returnACK(ret, respData);
								isCommandRunning = false;
								respData.statusCode = resultCode;
							} // end of 'if' aid setting byte array length invalid

					} else {
						respData.statusCode = 1;
						resultCode = 1;
					}
				} else {
					respData.statusCode = 27392;
					resultCode = 27392;
				}
			} else {
				respData.statusCode = 20;
				resultCode = 20;
			}
		} else {
			respData.statusCode = 29696;
			resultCode = 29696;
		}
		return resultCode;
	}

	/**
	 * Removes all CTLS applications from the device, one AID at a time.
	 *
	 * @return status code
	 */
	public int ctls_removeAllApplicationData()  {
		// stays 1 (device not connected) unless set below
		int returnCodeToCommController = 1;

		// Marks the device types this removal accepts. Any other type returns 20 and nothing is
		// sent.
		boolean isVP = false;

		if (readyForNextCommand && readyForCardSwipe) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				isVP = true;
			}

			if (!isVP) {
				returnCodeToCommController = 20;
			} else if (device_isConnected()) {

				ResDataStruct respData = new ResDataStruct();

				int returnCode;
				isCommandRunning = true;
				waitForNotification();

				ResDataStruct tempData = new ResDataStruct();
				// The AID list must be read with result 0 before anything is removed. Any other
				// code is returned as is.
				returnCode = ctls_retrieveAidList(tempData);
				if (returnCode == 0) {
					for (int count = 0; count < tempData.stringArray.length;count++) {
						// Each AID goes through ctls_removeApplicationData, which repeats the
						// ready, device and connection checks and sets and clears isCommandRunning
						// itself. The first nonzero result stops the loop and is returned.
						returnCode = ctls_removeApplicationData(tempData.stringArray[count],respData);
						if (returnCode != 0) {
							isCommandRunning = false;
							returnCodeToCommController = returnCode;
							return returnCodeToCommController;
						}

					}
				}
				returnCodeToCommController = returnCode;

				isCommandRunning = false;

			}
		} else {
			returnCodeToCommController = 29696;
		}

		return returnCodeToCommController;
	}

	/**
	 * Removes all EMV applications from the device.
	 *
	 * @return status code
	 */
	public int emv_removeAllApplicationData()  {
		int returnCode;

		if (readyForNextCommand && readyForCardSwipe) {
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
				if (device_isConnected()) {
					ResDataStruct emvDataStruct = new ResDataStruct();
					ResDataStruct respData1 = new ResDataStruct();

					// VP8800 removes the listed AIDs one at a time, while the other three types
					// clear everything with one command. An empty list leaves returnCode at 0.
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
						returnCode = emv_retrieveAidList(respData1);
							if (returnCode == 0) {
								if(respData1 != null && respData1.stringArray != null &&
										respData1.stringArray.length>0) {
									for (int i = 0; i < respData1.stringArray.length; i++) {
										returnCode = emv_removeApplicationData(respData1.stringArray[i], emvDataStruct);
										if (returnCode != 0) {
											// The first failing AID ends the loop, and AIDs after
											// it are not attempted.
											return returnCode;
										}
									}
								}
							}
					} else {
						isCommandRunning = true;
						waitForNotification();
						TaskManager.TaskStartRet ret = sendCommand_helper("72460104",0,respData1);
						returnCode = returnACK(ret, respData1);
						isCommandRunning = false;
					}

					respData1.statusCode = returnCode;

				} else {
					returnCode = 1;
				}
			} else {
				returnCode = 20;
			}
		} else {
			returnCode = 29696;
		}

		return returnCode;
	}

	/**
	 * Registers a CTLS application from its AID properties.
	 *
	 * @param tlv
	 *            detailed AID properties
	 * @param respData
	 *            Return bundle data if communication with device is successful. See {@link ResDataStruct} for field definitions.
	 * @return status code
	 */
	public int ctls_setApplicationData(byte[] tlv, ResDataStruct respData) {
		int resultCode;

		if(respData == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe ) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB  ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if (device_isConnected()) {
					// A null tlv counts as length 0 and gets the same 27392 as an over-long one.
					// Accepted lengths are 1..2032 bytes.
					int tlvLen = tlv == null ? 0 : tlv.length;

					if (tlvLen < 1 || tlvLen > 2032) {
						respData.statusCode = 27392;
						resultCode = 27392;
					} else { // TLV length valid
						int res_cmdCommand = 0;
						int res_status = 9;

						byte[] aidSetting = new byte[tlv.length];
						System.arraycopy(tlv, 0, aidSetting, 0, aidSetting.length);
						isCommandRunning = true;
						waitForNotification();

						int loopNum = 0;
						TaskManager.TaskStartRet ret = null;

						// set AID: command 0x04, sub-command 0x02
						do {
							ret = sendCommand_helper(Common
											.getHexStringFromBytes(Common.grsiP2Command(
													(byte) 0x04, (byte) 0x02, aidSetting)),
									0, respData);

							loopNum++;
							if (ret == TaskManager.TaskStartRet.SUCCESS) {
								if(respData.resData == null) {
									isCommandRunning = false;
									respData.statusCode = 21;
									return 21;
								}

								if (respData.resData.length == 1 &&
										respData.resData[0] == 0x00) {

									isCommandRunning = false;
									respData.statusCode = 3;
									return 3;
								} else {
									res_status = 9;
									if (respData.resData.length > 11) {
										res_status = respData.resData[11];
										res_cmdCommand = respData.resData[10];

										if (res_status != 0){
											res_status = 9 ;
										}
									}
								}
							}
						} while (loopNum < maxLoopNum && !(res_status == 0 && res_cmdCommand == 4));

						resultCode = returnACK(ret, respData);

						isCommandRunning = false;
						respData.statusCode = resultCode;

					} // End of else TLV length valid

				} else {
					respData.statusCode = 1;
					resultCode = 1;
				}

			} else {
				respData.statusCode = 20;
				resultCode = 20;
			}

		} else {
			respData.statusCode = 29696;
			resultCode = 29696;
		}

		return resultCode;
	}

	/**
	 * Injects one CTLS configuration group or terminal configuration.
	 *
	 * @param TLV
	 *            detailed configuration properties
	 * @param respData
	 *            Return bundle data if communication with device is successful. See {@link ResDataStruct} for field definitions.
	 * @return status code
	 */
	public int ctls_setConfigurationGroup(byte[] TLV, ResDataStruct respData) {
		int resultcode;

		if(respData == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe) {

			// VP3300_AJ_USB, VP3300_USB, VP2000, KIOSK_III and VENDI always pass. Other types,
			// UniPay excluded, pass only while isICCDeviceSelected() is true.
			if ((isICCDeviceSelected() &&
					((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
							connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))) ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
				if (device_isConnected()) {
					// The same 1..2032-byte range applies here, with null counted as length 0.
					int tlvLen = TLV == null ? 0 : TLV.length;

					if (tlvLen < 1 || tlvLen > 2032) {
						respData.statusCode = 27392;
						resultcode = 27392;
					} else { // TLV length valid

						int res_cmdCommand = 0;
						int res_status = 9;

						byte[] terminalConfig = new byte[TLV.length];
						System.arraycopy(TLV, 0, terminalConfig, 0, terminalConfig.length);

						isCommandRunning = true;
						waitForNotification();

						int loopNum = 0;
						TaskManager.TaskStartRet ret = null;
						// command 0x04, sub-command 0x03
						do {
							ret = sendCommand_helper(Common
											.getHexStringFromBytes(Common.grsiP2Command(
													(byte) 0x04, (byte) 0x03, terminalConfig)),
									0, respData);

							loopNum++;
							if (ret == TaskManager.TaskStartRet.SUCCESS) {
								if(respData.resData == null) {
									isCommandRunning = false;
									respData.statusCode = 21;
									return 21;
								}

								if (respData.resData.length == 1 &&
										respData.resData[0] == 0x00) {

									isCommandRunning = false;
									respData.statusCode = 3;
									return 3;
								} else {
									res_status = 9;
									if (respData.resData.length > 11) {
										res_status = respData.resData[11];
										res_cmdCommand = respData.resData[10];

										if (res_status != 0){
											res_status = 9;
										}
									}
								}
							}
						} while (loopNum < maxLoopNum && !(res_status == 0 && res_cmdCommand == 4));

						// Also taken when the first send did not return SUCCESS or the reply was
						// 11 bytes or shorter, because res_status keeps its starting value 9 in
						// those cases. The same configuration is then resent with sub-command
						// 0x00.
						if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB  &&
								res_status == 9) {

							// retry once with sub-command 0x00
							do {
								ret = sendCommand_helper(Common
												.getHexStringFromBytes(Common.grsiP2Command(
														(byte) 0x04, (byte) 0x00, terminalConfig)),
										0, respData);

								loopNum++;
								if (ret == TaskManager.TaskStartRet.SUCCESS) {
									if(respData.resData == null) {
										isCommandRunning = false;
										respData.statusCode = 21;
										return 21;
									}

									if (respData.resData.length == 1 &&
											respData.resData[0] == 0x00) {

										isCommandRunning = false;
										respData.statusCode = 3;
										return 3;
									} else {
										res_status = 9;
										if (respData.resData.length > 11) {
											res_status = respData.resData[11];
											res_cmdCommand = respData.resData[10];

											if (res_status != 0){
												res_status = 9;
											}
										}
									}
								}
							} while (loopNum < maxLoopNum && !(res_status == 0 && res_cmdCommand == 4));

						}

						resultcode = returnACK(ret, respData);

						isCommandRunning = false;
						respData.statusCode = resultcode;
					} // End of else TLV length valid

				} else {
					respData.statusCode = 1;
					resultcode = 1;
				}

			} else {
				respData.statusCode = 20;
				resultcode = 20;
			}
		} else {
			respData.statusCode = 29696;
			resultcode = 29696;
		}

		return resultcode;
	}

	public int ctls_setGlobalConfiguration(byte[] TLV, ResDataStruct respData) {
		// With no response holder there is nowhere to store a status, so the code is only
		// returned.
		if (respData == null) {
			return 27392;
		}
		// The busy check comes first, so a busy reader reports 29696 even if it is unsupported or
		// disconnected.
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		// Allowed when an ICC device is selected and it is not a UniPay type, or when the device
		// is one of the listed types regardless of selection.
		if(!(this.isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)){
			respData.statusCode = 20;
			return 20;
		}
		if (!this.device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		// A null TLV counts as length 0 and is rejected, so TLV is non-null from here on. Accepted
		// lengths are 1 to 2032 bytes.
		int length = TLV != null ? TLV.length : 0;
		if (length <1 || length > 2032) {
			respData.statusCode = 27392;
			return 27392;
		}
		int ret;
		int loopNum = 0;
		byte[] tmp = new byte[TLV.length];
		System.arraycopy(TLV, 0, tmp, 0, tmp.length);
		// Set before waiting and cleared on every return path below. The flag is static, so it is
		// shared by all instances.
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		// loopNum is 1 after the first pass, so the body runs exactly once. The status test never
		// causes a resend.
		do
		{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0, tmp)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS)
			{
				// A successful send with no data returns 21. A single 0x00 byte returns 3.
				if(respData.resData == null)
				{
					IDT_Device.isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				else if(respData.resData.length == 1)
				{
					if(respData.resData[0] == 0x00)
					{
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
				}

				Status2 = 0x09;
				commandCode = 0x00;
				// Byte 10 is read as the command code and byte 11 as the status. Any nonzero
				// status becomes 0x09. Frames of 11 bytes or fewer keep 0x09 and code 0x00.
				if(respData.resData.length > 11)
				{
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00)
					{
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < maxLoopNum && (Status2 != 0x00 || commandCode != 0x04));
		// returnACK also handles a send that did not report SUCCESS.
		ret = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	public int ctls_getConfigurationGroup(int num, ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		if(!(this.isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
			respData.statusCode = 20;
			return 20;
		}
		if (!this.device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		// The range check keeps the group number exact when it is cast to one byte.
		if (num < 0 || num > 255) {
			respData.statusCode = 27392;
			return 27392;
		}
		int ret;
		int loopNum = 0;
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		// VP8800 and NEO2 readers take the DF EE 2D form of the group selector. Other readers take
		// the FF E4 form.
		byte[] tmp = {(byte)0xff, (byte)0xe4, (byte)0x01, (byte)num};
		byte[] tmpVP8800 = {(byte)0xdf, (byte)0xee, (byte)0x2d, (byte)0x01, (byte)num};
		do
		{
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x06, tmpVP8800)), 0, respData);
			}else {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x06, tmp)), 0, respData);
			}
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if(respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				else if(respData.resData.length == 1){
					if(respData.resData[0] == 0x00){
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
				}
				Status2 = 0x09;
				commandCode = 0x00;
				if(respData.resData.length > 11){
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00){
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < maxLoopNum && (Status2 != 0x00 || commandCode != 0x03));
		ret = returnACK(r, respData);
		// Converted after the status is taken, on both success and failure.
		convertIDG(respData,0);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	public int ctls_getAllConfigurationGroups(ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		if(!(this.isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)){
			respData.statusCode = 20;
			return 20;
		}
		if (!this.device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		int ret;
		int loopNum = 0;
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		// Only NEO2 readers can return this list over several frames.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
			do
			{
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x07, new byte[0])), 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if(respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					else if(respData.resData.length == 1){
						if(respData.resData[0] == 0x00){
							IDT_Device.isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					Status2 = 0x09;
					commandCode = 0x00;
					if(respData.resData.length > 11){
						Status2 = respData.resData[11];
						commandCode = respData.resData[10];
					}
				}
			}
			while (loopNum < maxLoopNum && (Status2 != 0x00 && Status2 != 0x63 || commandCode != 0x03));
			// Without a reply there is nothing to copy or append.
			if (r != TaskManager.TaskStartRet.SUCCESS) {
				IDT_Device.isCommandRunning = false;
				respData.statusCode = returnACK(r, respData);
				return respData.statusCode;
			}
			// The response array is copied so the following frames can be appended to this buffer.
			byte[] tmpBuffer = new byte[respData.resData.length];
			System.arraycopy(respData.resData, 0, tmpBuffer, 0, tmpBuffer.length);
			int tlvLength = 0;
			if(tmpBuffer.length > 13)
			{
				// The data length is big-endian at bytes 12 and 13. For example, 0x01 0x2C gives
				// 1*256 + 44 = 300.
				tlvLength = ((tmpBuffer[12] & 0xFF) * 256) + (tmpBuffer[13] & 0xFF);
			}
			else
			{
				// A first frame of 13 bytes or fewer has no length field. Setting Status2 to 0x09
				// stops the append loop below from running.
				Status2 = 0x09;
			}
			// Status 0x63: further frames follow; append their data
			while(Status2 == 0x63)
			{
				long startTime = System.currentTimeMillis();
				if(this.isBluetoothLEDeviceSelected())
				{
					// The frame is read into respData, replacing resData, so the accumulated data
					// must be held in tmpBuffer.
					_btle.readMessage(1, startTime, respData, true);
				}else{
					_usb.readMessage(1, startTime, respData, true);
				}
				// A read that times out leaves the one zero byte, as the first frame does.
				if(respData.resData.length == 1 && respData.resData[0] == 0x00){
					IDT_Device.isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				}
				if(respData.resData.length > 14)
				{
					Status2 = respData.resData[11];
					int tlvReceive = ((respData.resData[12] & 0xFF) * 256) + (respData.resData[13] & 0xFF);
					// Stop if the frame declares more data than follows its 14-byte header. Also
					// stop if the held buffer is already longer than its header, declared data and
					// 2 trailing bytes.
					if(tlvReceive > respData.resData.length - 14 || tmpBuffer.length - 2 > tlvLength + 14)
					{
						break;
					}
					tlvLength += tlvReceive;
					tmpBuffer[11] = respData.resData[11];//Status
					tmpBuffer[12] = (byte)((tlvLength >> 8) & 0xFF);//Length
					tmpBuffer[13] = (byte)(tlvLength & 0xFF);
					// The new buffer holds the 14-byte header, the combined data and 2 trailing
					// bytes. For example, a held length of 100 (buffer 116) plus 50 received bytes
					// gives tlvLength 150 and a 166-byte buffer. The old 114 bytes are copied
					// first, then the new 50 bytes go at offset 114.
					byte[] tmpRes = new byte[tlvLength + 16];
					System.arraycopy(tmpBuffer, 0, tmpRes, 0, tmpBuffer.length - 2);
					System.arraycopy(respData.resData, 14, tmpRes, tmpBuffer.length - 2, tlvReceive);
					tmpBuffer = new byte[tmpRes.length];
					System.arraycopy(tmpRes, 0, tmpBuffer, 0, tmpRes.length);
					respData.resData = new byte[tmpBuffer.length];
					System.arraycopy(tmpBuffer, 0, respData.resData, 0, tmpBuffer.length);
				}
			}
		}else{
			do
			{
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x07, new byte[0])), 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if(respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					else if(respData.resData.length == 1){
						if(respData.resData[0] == 0x00){
							IDT_Device.isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					Status2 = 0x09;
					commandCode = 0x00;
					if(respData.resData.length > 11){
						Status2 = respData.resData[11];
						commandCode = respData.resData[10];
						if(Status2 != 0x00){
							Status2 = 0x09;
						}
					}
				}
			}
			while (loopNum < maxLoopNum && (Status2 != 0x00 || commandCode != 0x03));
		}
		ret = returnACK(r, respData);
		convertIDG(respData,0);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	public int ctls_removeConfigurationGroup(int num) {
		// No response holder is exposed here, so the caller only gets the return code. The range
		// check runs before the connection check, unlike the methods above.
		int ret;
		if (!readyForNextCommand || !readyForCardSwipe) {
			ret = 29696;
			return ret;
		}
		if(!(this.isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
			ret = 20;
			return ret;
		}
		if (num < 0 || num > 255) {
			ret = 27392;
			return ret;
		}
		if (!this.device_isConnected()) {
			ret = 1;
			return ret;
		}
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		byte[] tmp = {(byte)0xff, (byte)0xe4, (byte)0x01, (byte)num};
		byte[] tmpVP8800 = {(byte)0xdf, (byte)0xee, (byte)0x2d, (byte)0x01, (byte)num};
		do
		{
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x05, tmpVP8800)), 0, respData);
			}else {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x05, tmp)), 0, respData);
			}
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if(respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					ret = 21;
					return ret;
				}
				else if(respData.resData.length == 1){
					if(respData.resData[0] == 0x00){
						IDT_Device.isCommandRunning = false;
						ret = 3;
						return ret;
					}
				}
				Status2 = 0x09;
				commandCode = 0x00;
				if(respData.resData.length > 11){
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00){
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < maxLoopNum && (Status2 != 0x00 || commandCode != 0x04));
		ret = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		return ret;
	}
	public int ctls_resetConfigurationGroup(int resetGroup) {
		int ret;
		if (!readyForNextCommand || !readyForCardSwipe) {
			ret = 29696;
			return ret;
		}
		// Only the VP8800 accepts this command.
		if(!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
			ret = 20;
			return ret;
		}
		if (resetGroup < 0 || resetGroup > 255) {
			ret = 27392;
			return ret;
		}
		if (!this.device_isConnected()) {
			ret = 1;
			return ret;
		}
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		// The group index is sent as the final byte.
		byte[] tmpResetGroup = {(byte)0xDF, (byte)0xEE, (byte)0x2D, (byte)0x01, (byte)resetGroup};//DF EE 2D 01 [GroupIndex]
		do
		{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x10, tmpResetGroup)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if(respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					ret = 21;
					return ret;
				}
				else if(respData.resData.length == 1){
					if(respData.resData[0] == 0x00){
						IDT_Device.isCommandRunning = false;
						ret = 3;
						return ret;
					}
				}
				Status2 = 0x09;
				commandCode = 0x00;
				int dataLen = respData.resData.length;
				if(dataLen > 11){
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00){
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < maxLoopNum && (Status2 != 0x00 || commandCode != 0x04));
		ret = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		return ret;
	}
	public int ctls_displayOnlineAuthResult(boolean IsOK, byte[] TLV) {
		int ret;
		if (!readyForNextCommand || !readyForCardSwipe) {
			ret = 29696;
			return ret;
		}
		if(!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
			ret = 20;
			return ret;
		}
		if (!this.device_isConnected()) {
			ret = 1;
			return ret;
		}
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0;
		byte[] tmpResult = null;
		// The first byte is the result, 0x00 for approved and 0x01 otherwise. Any TLV data follows
		// it. A null or empty TLV sends the result byte alone.
		if(TLV != null && TLV.length > 0) {
			tmpResult = new byte[TLV.length + 1];
			System.arraycopy(TLV, 0, tmpResult, 1, TLV.length);
		}else {
			tmpResult = new byte[1];
		}
		if(IsOK) {
			tmpResult[0] = 0x00;//Result of online authorization
		}else {
			tmpResult[0] = 0x01;
		}
		do
		{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x03, tmpResult)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if(respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					ret = 21;
					return ret;
				}
				else if(respData.resData.length == 1){
					if(respData.resData[0] == 0x00){
						IDT_Device.isCommandRunning = false;
						ret = 3;
						return ret;
					}
				}
				Status2 = 0x09;
				commandCode = 0x00;
				int dataLen = respData.resData.length;
				if(dataLen > 11){
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00){
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < maxLoopNum && (Status2 != 0x00 || commandCode != 0x03));
		ret = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		return ret;
	}

	/**
	 * Sends application data for one AID. After the resData null check, every exit also writes its
	 * return code into resData.statusCode. After a successful send, a null reply gives 21 and a
	 * one-byte reply of 0x00 gives 3.
	 */
	public int emv_setApplicationData(String aid, byte[] appData, ResDataStruct resData)
	{
		int returnCode;

		if(resData == null)
			returnCode = 27392;
		else if(readyForNextCommand
				&& readyForCardSwipe)
		{
			boolean readerInProperState = false;
			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;
			int appData_len;

			// The length is checked on the string before conversion. A bad length gives 4, while a
			// failed conversion gives 27392 further down.
			if(aid == null
					|| aid.length() < 10 || aid.length() > 32)
			{
				resData.statusCode = 4;
				return 4;
			}

			// Returns 20 when no ICC device is selected or the reader is DEVICE_UNIPAY or
			// DEVICE_UNIPAY_USB. DEVICE_KIOSK_III and DEVICE_VENDI are exempt and always pass this
			// check.
			if(!isICCDeviceSelected() || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
			{
				if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				{
					resData.statusCode = 20;
					return 20;
				}
			}

			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}

			byte[] aidBytes = Common.getBytesFromHexString(aid);
			if(aidBytes == null)
			{
				resData.statusCode = 27392;
				return 27392;
			}

			if(appData == null)
			{
				appData_len = 0;
			}
			else
			{
				appData_len = appData.length;
			}

			// A null appData counts as length 0 and is rejected here. Every later use of
			// appData.length therefore sees a non-null array of 1 to 2032 bytes.
			if(appData_len < 1
					|| appData_len > 2032)
			{
				resData.statusCode = 27392;
				return 27392;
			}

			// Layout: AID length, 0x00, AID, tag count, 0x00, TLV data
			byte[] SRED_command_bytes = new byte[4 + aidBytes.length + appData.length];

			// For a 7-byte AID and 20 bytes of appData the buffer is 4 + 7 + 20 = 31 bytes: AID at
			// 2..8, tag count at 9, zero at 10, appData at 11..30.
			SRED_command_bytes[0] = (byte)aidBytes.length;
			SRED_command_bytes[1] = 0x00;

			System.arraycopy(aidBytes, 0, SRED_command_bytes, 2, aidBytes.length);

			Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(appData);
			// If processTLV returns null, the tag-count byte and the byte after it keep Java's
			// default of zero. The count is stored as a single byte cast from the map size.
			if (TLVDict != null)
			{
				Map<String, byte[]> unencryptedTags = TLVDict.get("tags");
				SRED_command_bytes[2+aidBytes.length] = (byte)unencryptedTags.size();
				SRED_command_bytes[2+aidBytes.length+1] = 0x00;
			}

			System.arraycopy(appData, 0, SRED_command_bytes, 4+aidBytes.length, appData.length);

			// From here on, every exit clears isCommandRunning before returning. The exits above
			// never set it.
			isCommandRunning = true;
			waitForNotification();

			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB 	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB  ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB  ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					// Only these two types wait in waitForVivo; their USB variants do not.
					waitForVivo();
				}

				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;
				// The loop body runs exactly once. loopTimes is 1 after the first pass, so the
				// condition is false whatever the reply holds, and the readiness test never causes
				// a resend. Every do-while in this class behaves the same way.
				do
				{
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x03, SRED_command_bytes)), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						// Only replies of 12 bytes or more are read for readiness: byte 10 must
						// equal the command's first byte (0x60 here) and byte 11 must be zero. A
						// shorter reply leaves readerInProperState false and scrOptionByteB2
						// unchanged.
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < maxLoopNum
						&& !(readerInProperState && scrOptionByteB2 == 0x60));

			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;

				// This payload is the AID length, the AID and appData, with no tag count, placed
				// after seven fixed header bytes. For a 7-byte AID and 20 bytes of appData, temp
				// is 28 bytes and the command 35.
				byte[] temp = new byte[aidBytes.length + appData.length + 1];
				temp[0] = (byte)aidBytes.length;
				System.arraycopy(aidBytes, 0, temp, 1, aidBytes.length);
				System.arraycopy(appData, 0, temp, aidBytes.length + 1, appData.length);

				// Header DF EE 2D 01 08, then tag 9F06 for the AID
				SRED_command_bytes = new byte[temp.length + 7];
				SRED_command_bytes[0] = (byte)0xDF;
				SRED_command_bytes[1] = (byte)0xEE;
				SRED_command_bytes[2] = (byte)0x2D;
				SRED_command_bytes[3] = (byte)0x01;
				SRED_command_bytes[4] = (byte)0x08;
				SRED_command_bytes[5] = (byte)0x9F;
				SRED_command_bytes[6] = (byte)0x06;
				System.arraycopy(temp, 0, SRED_command_bytes, 7, temp.length);

				do
				{
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x02, SRED_command_bytes)), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < maxLoopNum
						&& !(readerInProperState && scrOptionByteB2 == 0x04));
			}
			else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				byte[] temp = new byte[aidBytes.length + appData.length + 1];
				temp[0] = (byte)aidBytes.length;
				System.arraycopy(aidBytes, 0, temp, 1, aidBytes.length);
				System.arraycopy(appData, 0, temp, aidBytes.length + 1, appData.length);
				// Other readers get the same length-AID-appData bytes as hex after a fixed prefix.
				// Only DEVICE_MINISMART_II and DEVICE_AUGUSTA, in the else branch, get the
				// four-byte-header layout built earlier.
				status = sendCommand_helper("72468103" + Common.bytesToHex(temp), 0, resData);
			}
			else
			{
				status = sendCommand_helper("72460103" + Common.bytesToHex(SRED_command_bytes), 0, resData);
			}

			// This is also reached when the send did not return SUCCESS; that status and the reply
			// go to returnACK as they are.
			returnCode = returnACK(status, resData);
			isCommandRunning = false;

			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		// Reached only when resData is null. 27392 is returned and no statusCode can be set.
		return returnCode;
	}

	/**
	 * Reads the contactless AID list. Reader types not listed below get 20. The AIDs are stored
	 * hex-encoded in resData.stringArray.
	 */
	public int ctls_retrieveAidList(ResDataStruct resData)
	{
		int returnCode;
		
		if(resData == null)
		{
			returnCode = 27392;
		}
		else if(readyForNextCommand && readyForCardSwipe)
		{
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				resData.statusCode = 20;
				return 20;
			}
			
			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}
			
			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;
			boolean readerInProperState = false;

			isCommandRunning = true;
			waitForNotification();

			byte[] unirwCMDData = Common.grsiP2Command((byte)0x03, (byte)0x05, new byte[0]);

			int loopTimes = 0;
			byte scrOptionByteB2 = 0;

			do {
				status = sendCommand_helper(Common.getHexStringFromBytes(unirwCMDData), 0, resData);
				loopTimes++;

				if (status == TaskManager.TaskStartRet.SUCCESS) {
					if(resData.resData == null) {
						returnCode = 21;
						isCommandRunning = false;

						resData.statusCode = returnCode;
						return returnCode;
					}

					if(resData.resData.length == 1
							&& resData.resData[0] == 0x00)
					{
						returnCode = 3;
						isCommandRunning = false;

						resData.statusCode = returnCode;
						return returnCode;
					}

					byte scrOptionByte = -1;
					readerInProperState = false;
					int dataIndexEntry = resData.resData.length;
					if(dataIndexEntry > 11)
					{
						scrOptionByte = resData.resData[11];
						scrOptionByteB2 = resData.resData[10];
						if(scrOptionByte == 0x00)
						{
							readerInProperState = true;
						}
						else
						{
							readerInProperState = false;
						}
					}
				}
			} while (loopTimes < maxLoopNum && !(readerInProperState && scrOptionByteB2 == 0x03));

			// This runs whatever status the send returned.
			byte[][] aidList = Common.getAIDList(resData.resData, true);

			if(aidList != null)
			{
				resData.stringArray = new String[aidList.length];
				// An empty AID entry leaves its slot null, so stringArray can contain null
				// elements. A null list sets stringArray itself to null.
				for(int i = 0; i < resData.stringArray.length; i++)
				{
					if(aidList[i].length > 0)
						resData.stringArray[i] = Common.base16Encode(aidList[i]);
				}
			}
			else
			{
				resData.stringArray = null;
			}
			
			// returnACK runs before convertIDG, on the reply as received.
			returnCode = returnACK(status, resData);

			convertIDG(resData, 0);

			isCommandRunning = false;
			
			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		return returnCode;
	}

	/**
	 * Unlike emv_setApplicationData, DEVICE_KIOSK_III and DEVICE_VENDI get no exemption in the
	 * device check. They reach the branch below only when an ICC device is selected.
	 */
	public int emv_retrieveAidList(ResDataStruct resData)
	{
		int returnCode;
		
		if(resData == null)
		{
			returnCode = 27392;
		}
		else if(readyForNextCommand
				&& readyForCardSwipe)
		{
			boolean readerInProperState = false;
			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;
			
			if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY	|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
			{
				resData.statusCode = 20;
				return 20;
			}
			
			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}
			
			isCommandRunning = true;
			waitForNotification();
			
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ				||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB		 	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB    ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III         	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI				||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					waitForVivo();
				}
				
				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;

				do
				{
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x07, new byte[0])), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < maxLoopNum
						&& !(readerInProperState && scrOptionByteB2 == 0x60));
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;

				do
				{
					// This sends the same 0x03/0x05 request as ctls_retrieveAidList, so the loop
					// compares byte 10 with 0x03.
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x3, (byte)0x5, new byte[0])), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < maxLoopNum
						&& !(readerInProperState && scrOptionByteB2 == 0x03));
			}
			else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				status = sendCommand_helper("72468104", 0, resData);
			}
			else
			{
				status = sendCommand_helper("72460301", 0, resData);
			}
			
			// Parsed with false here, whereas ctls_retrieveAidList passes true.
			byte[][] aidList = Common.getAIDList(resData.resData, false);
			
			if(aidList != null)
			{
				resData.stringArray = new String[aidList.length];
				for(int i = 0; i < resData.stringArray.length; i++)
				{
					if(aidList[i].length > 0)
						resData.stringArray[i] = Common.base16Encode(aidList[i]);
				}
			}
			else
			{
				resData.stringArray = null;
			}
			
			returnCode = returnACK(status, resData);

			convertIDG(resData, 0);

			isCommandRunning = false;
			
			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		return returnCode;
	}
	
	/**
	 * Reads contactless terminal data using one request for every accepted reader type. Unlike the
	 * EMV methods, the command does not vary by type.
	 */
	public int ctls_retrieveTerminalData(ResDataStruct resData)
	{
		int returnCode;
		
		if(resData == null)
		{
			returnCode = 27392;
		}
		else if(readyForNextCommand
				&& readyForCardSwipe)
		{
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III			&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI			&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 		&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB 	&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB 	&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 		&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB  &&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000         &&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT		&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB		&&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				resData.statusCode = 20;
				return 20;
			}

			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}

			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;

			boolean readerInProperState = false;

			isCommandRunning = true;
			waitForNotification();

			isCommandRunning = true;
			waitForNotification();
			
			byte[] unirwCMDData = Common.grsiP2Command((byte)0x03, (byte)0x02, new byte[0]);
			
			int loopTimes = 0;
			readerInProperState = false;
			byte scrOptionByteB2 = 0;

			do
			{
				status = sendCommand_helper(Common.getHexStringFromBytes(unirwCMDData), 0, resData);
				loopTimes++;

				if(status == TaskManager.TaskStartRet.SUCCESS)
				{
					if(resData.resData == null)
					{
						returnCode = 21;
						isCommandRunning = false;

						resData.statusCode = returnCode;
						return returnCode;
					}

					if(resData.resData.length == 1
							&& resData.resData[0] == 0x00)
					{
						returnCode = 3;
						isCommandRunning = false;

						resData.statusCode = returnCode;
						return returnCode;
					}

					byte scrOptionByte = -1;
					readerInProperState = false;
					int dataIndexEntry = resData.resData.length;
					if(dataIndexEntry > 11)
					{
						scrOptionByte = resData.resData[11];
						scrOptionByteB2 = resData.resData[10];
						if(scrOptionByte == 0x00)
						{
							readerInProperState = true;
						}
						else
						{
							readerInProperState = false;
						}
					}
				}
			} while(loopTimes < maxLoopNum
					&& !(readerInProperState && scrOptionByteB2 == 0x03));
					
			returnCode = returnACK(status, resData);

			convertIDG(resData, 0);

			isCommandRunning = false;

			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		return returnCode;
	}

	/**
	 * Reads EMV terminal data. The listed readers return from inside their branch after convertIDG
	 * with 2. All other readers fall through to the common tail, which passes 0.
	 */
	public int emv_retrieveTerminalData(ResDataStruct resData)
	{
		int returnCode;

		if(resData == null)
		{
			returnCode = 27392;
		}
		else if(readyForNextCommand
				&& readyForCardSwipe)
		{
			// Same device rule as emv_setApplicationData: DEVICE_KIOSK_III and DEVICE_VENDI pass
			// even with no ICC device selected. They then take the fixed-string branch below.
			if((!isICCDeviceSelected() || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY	|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI))
			{
				resData.statusCode = 20;
				return 20;
			}

			if(device_isConnected() == false)
			{
				resData.statusCode = 1;
				return 1;
			}

			TaskManager.TaskStartRet status = TaskManager.TaskStartRet.FAILED;

			boolean readerInProperState = false;

			isCommandRunning = true;
			waitForNotification();

			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ			||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB 	||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB  ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT		||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ			||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					waitForVivo();
				}

				int loopTimes = 0;
				readerInProperState = false;
				byte scrOptionByteB2 = 0;

				do
				{
					status = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x04, new byte[0])), 0, resData);
					loopTimes++;

					if(status == TaskManager.TaskStartRet.SUCCESS)
					{
						if(resData.resData == null)
						{
							returnCode = 21;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						if(resData.resData.length == 1
								&& resData.resData[0] == 0x00)
						{
							returnCode = 3;
							isCommandRunning = false;

							resData.statusCode = returnCode;
							return returnCode;
						}

						byte scrOptionByte = -1;
						readerInProperState = false;
						int dataIndexEntry = resData.resData.length;
						if(dataIndexEntry > 11)
						{
							scrOptionByte = resData.resData[11];
							scrOptionByteB2 = resData.resData[10];
							if(scrOptionByte == 0x00)
							{
								readerInProperState = true;
							}
							else
							{
								readerInProperState = false;
							}
						}
					}
				} while(loopTimes < maxLoopNum
						&& !(readerInProperState && scrOptionByteB2 == 0x60));

				returnCode = returnACK(status, resData);
				convertIDG(resData, 2);

				isCommandRunning = false;

				resData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				{
					status = sendCommand_helper("72468201", 0, resData);
				}
				else
				{
					status = sendCommand_helper("72460201", 0, resData);
				}
			}
			returnCode = returnACK(status, resData);
			convertIDG(resData, 0);

			isCommandRunning = false;

			resData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			returnCode = 29696;
			resData.statusCode = returnCode;
			return returnCode;
		}

		return returnCode;
	}

	/**
	 * Each command method checks in a fixed order: respData, the readiness flags, reader type,
	 * connection, input bounds, and only then sends. Every failure stores its code in
	 * respData.statusCode when respData exists and returns the same code.
	 */

		public int emv_removeTerminalData(ResDataStruct respData) {
		int returnCode = 1;
		if (respData != null)
		{
			if (readyForNextCommand && readyForCardSwipe) {
				if (isICCDeviceSelected()
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
				{
					if (!device_isConnected()) 
					{
						returnCode = 1;
						respData.statusCode = returnCode;
					}
					else
					{
						int cmd = 0, rt = 9;
						// isCommandRunning is static and shared by every IDT_Device. It is set
						// before waitForNotification, and each return below clears it first.
						isCommandRunning = true;
						waitForNotification();
						TaskManager.TaskStartRet r;
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB 
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
							if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
								// Only DEVICE_VP3300_AJ and DEVICE_UNIPAY_I_V call waitForVivo;
								// their _USB variants skip it.
								waitForVivo();
							}
							int loopNum = 0;
							// loopNum is 1 after the first pass, so the body always runs exactly
							// once. The returned code comes from returnACK, not from cmd or rt.
							do {
								r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte) 0x05, new byte[0])), 0, respData);
								loopNum++;
								if (r == TaskManager.TaskStartRet.SUCCESS) {
									// A successful send with a null response returns 21, and a
									// single zero byte returns 3. Both leave at once, after
									// clearing isCommandRunning.
									if (respData.resData == null) {
										returnCode = 21;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
										returnCode = 3;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									// byte 10 echoes the command, byte 11 holds the status
									if(respData.resData.length > 11) {
										cmd = respData.resData[10];
										rt = respData.resData[11];
										if(rt != 0) {
											rt = 9;
										}
									}
								}
							} while((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x60)));
						// DEVICE_MINISMART_II and DEVICE_AUGUSTA use the 72 46 command.
						}else if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)){
							r = sendCommand_helper("72460202", 0, respData);
						}else {
							r = sendCommand_helper("72468202", 0, respData);
						}
						
						returnCode = returnACK(r, respData);
						isCommandRunning = false;
						respData.statusCode = returnCode;
					}
				}
				else
				{
					// Readers outside the accepted list get 20 without any connection check.
					returnCode = 20;
					respData.statusCode = returnCode;
				}
			}
			else
			{
				// 0x7400 is returned when either readiness flag is false. Nothing is sent to the
				// reader.
				returnCode = 0x7400;
				respData.statusCode = returnCode;
			}
		}
		else
		{
			// With no respData there is nowhere to record the status, so 0x6B00 is only returned.
			returnCode = 0x6B00;
		}
		return returnCode;
	}

		public int ctls_setTerminalData(byte[] TLV, ResDataStruct respData) {
		int returnCode = 1;
		if (respData != null)
		{
			if (readyForNextCommand && readyForCardSwipe) {
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				{
					if (!device_isConnected()) 
					{
						returnCode = 1;
						respData.statusCode = returnCode;
					}
					else
					{
						int amountDataLen = TLV == null ? 0 : TLV.length;
						// A null TLV counts as length 0 and is rejected with 0x6B00 before
						// anything is sent. The 2032-byte limit applies to the TLV alone; with the
						// prefix the frame can reach 2034 bytes.
						if((amountDataLen < 1) || (amountDataLen > 2032))
						{
							returnCode = 0x6B00;
							respData.statusCode = returnCode;
						}
						else
						{
							int cmd = 0, rt = 9;
							byte[] data;
							if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
								// NEO2 readers get the TLV unchanged, without the two-byte prefix
								// the other readers receive.
								data = TLV;
							}
							else {
								// tag count and a zero byte precede the TLV data
								data = new byte[TLV.length + 2];
								Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
								if(TLVDict != null)
								{
									// The tag count is cast to byte, so 256 tags wrap to 0. If
									// processTLV returns null, both prefix bytes stay 0 because
									// new arrays are zero-filled. Example: a 10-byte TLV with 3
									// tags gives a 12-byte frame starting 03 00.
									data[0] = (byte)TLVDict.get("tags").size();
									data[1] = 0;
								}
								System.arraycopy(TLV, 0, data, 2, TLV.length);								
							}
							
							isCommandRunning = true;
							waitForNotification();
							TaskManager.TaskStartRet r;
							int loopNum = 0;
							do {
								r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte) 0x00, data)), 0, respData);
								loopNum++;
								if (r == TaskManager.TaskStartRet.SUCCESS) {
									if (respData.resData == null) {
										returnCode = 21;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
										returnCode = 3;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if(respData.resData.length > 11) {
										cmd = respData.resData[10];
										rt = respData.resData[11];
										if(rt != 0) {
											rt = 9;
										}
									}
								}
							} while((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x04)));	
							returnCode = returnACK(r, respData);
							isCommandRunning = false;
							respData.statusCode = returnCode;
						}
					}
				}
				else
				{
					returnCode = 20;
					respData.statusCode = returnCode;
				}
			}
			else
			{
				returnCode = 0x7400;
				respData.statusCode = returnCode;
			}
		}
		else
		{
			returnCode = 0x6B00;
		}
		return returnCode;
	}

	public int emv_setTerminalData(byte[] TLV, ResDataStruct respData) {
		int returnCode = 1;
		if (respData != null)
		{
			if (readyForNextCommand && readyForCardSwipe) {
				// && binds tighter than ||, so KIOSK_III and VENDI pass even when
				// isICCDeviceSelected() is false. The UNIPAY exclusions apply only to the ICC part
				// of the test.
				if (isICCDeviceSelected()
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				{
					if (!device_isConnected()) 
					{
						returnCode = 1;
						respData.statusCode = returnCode;
					}
					else
					{
						int amountDataLen = TLV == null ? 0 : TLV.length;
						// Same bounds as the contactless call: 1 to 2032 bytes, and null is
						// rejected as length 0.
						if((amountDataLen < 1) || (amountDataLen > 2032))
						{
							returnCode = 0x6B00;
							respData.statusCode = returnCode;
						}
						else //format TLV
						{
							int cmd = 0, rt = 9;
							byte[] data = new byte[TLV.length + 2];
							Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
							if(TLVDict != null)
							{
								data[0] = (byte)TLVDict.get("tags").size();
								data[1] = 0;
							}
							System.arraycopy(TLV, 0, data, 2, TLV.length);
							isCommandRunning = true;
							waitForNotification();
							TaskManager.TaskStartRet r;
							if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB 
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
								if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
									waitForVivo();
								}
								int loopNum = 0;
								do {
									r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte) 0x06, data)), 0, respData);
									loopNum++;
									if (r == TaskManager.TaskStartRet.SUCCESS) {
										if (respData.resData == null) {
											returnCode = 21;
											isCommandRunning = false;
											respData.statusCode = returnCode;
											return returnCode;
										}
										if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
											returnCode = 3;
											isCommandRunning = false;
											respData.statusCode = returnCode;
											return returnCode;
										}
										if(respData.resData.length > 11) {
											cmd = respData.resData[10];
											rt = respData.resData[11];
											if(rt != 0) {
												rt = 9;
											}
										}
									}
								} while((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x60)));
							// DEVICE_MINISMART_II and DEVICE_AUGUSTA use the 72 46 command.
							}else if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)){
								r = sendCommand_helper("72460203" + Common.bytesToHex(data), 0, respData);
							}else {
								r = sendCommand_helper("72468203" + Common.bytesToHex(data), 0, respData);
							}
							returnCode = returnACK(r, respData);
							isCommandRunning = false;
							respData.statusCode = returnCode;
						}
					}
				}
				else
				{
					returnCode = 20;
					respData.statusCode = returnCode;
				}
			}
			else
			{
				returnCode = 0x7400;
				respData.statusCode = returnCode;
			}
		}
		else
		{
			returnCode = 0x6B00;
		}
		return returnCode;
		}

	public int emv_setTerminalMajorConfiguration(int configuration) {
		// Every path below overwrites this 0, so it is never returned.
		int returnCode = 0;
		if (readyForNextCommand && readyForCardSwipe)
		{
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
			{
				if (!device_isConnected()) 
				{
					returnCode = 1;
				}
				else
				{
					// Only configurations 1 to 5 are accepted. Values such as 0 or 6 return 0x6B00
					// without contacting the reader.
					if((configuration > 5) || (configuration < 1))
					{
						returnCode = 0x6B00;
					}
					else
					{
						int cmd = 0, rt = 9;
						// The local variable shares the type's name, so below ResDataStruct means
						// this object. The response stays local and only the status code reaches
						// the caller.
						ResDataStruct ResDataStruct = new ResDataStruct();
						isCommandRunning = true;
						waitForNotification();
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
							waitForVivo();
						}
						int loopNum = 0;
						TaskManager.TaskStartRet r;
						do {
							r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte) 0x16, new byte[]{(byte) configuration})), 0, ResDataStruct);
							loopNum++;
							if (r == TaskManager.TaskStartRet.SUCCESS) {
								if (ResDataStruct.resData == null) {
									returnCode = 21;
									isCommandRunning = false;
									return returnCode;
								}
								if ((ResDataStruct.resData.length == 1) && (ResDataStruct.resData[0] == 0)) {
									returnCode = 3;
									isCommandRunning = false;
									return returnCode;
								}
								if(ResDataStruct.resData.length > 11) {
									cmd = ResDataStruct.resData[10];
									rt = ResDataStruct.resData[11];
									if(rt != 0) {
										rt = 9;
									}
								}
							}
						} while((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x60)));
						returnCode = returnACK(r, ResDataStruct);
						isCommandRunning = false;
					}
				}
			}
			else
			{
				returnCode = 20;
			}
		}
		else
		{
			returnCode = 0x7400;
		}
		return returnCode;
	}

	public int ctls_retrieveCAPK(byte[] capk, ResDataStruct respData){
		int returnCode = 1;
		if (respData != null)
		{
			if (readyForNextCommand && readyForCardSwipe) {
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III 
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT 
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				{
					if (!device_isConnected()) 
					{
						returnCode = 1;
						respData.statusCode = returnCode;
					}
					else
					{
						int dataLen = capk == null ? 0 : capk.length;
						// The CAPK identifier must be 5 to 16 bytes, and null counts as 0.
						// Example: a 6-byte identifier gives a 7-byte newData.
						if((dataLen < 5) || (dataLen > 16))
						{
							returnCode = 0x6B00;
							respData.statusCode = returnCode;
						}
						else
						{
							int cmd = 0, rt = 9;
							isCommandRunning = true;
							waitForNotification();
							// VP8800 expects a leading 0x01 before the CAPK identifier
							byte[] newData = new byte[capk.length + 1];
							// newData is built for every reader but sent only in the VP8800
							// branch. Other readers get capk as given.
							newData[0] = (byte) 0x01;
							System.arraycopy(capk, 0, newData, 1, capk.length);
							int loopNum = 0;
							TaskManager.TaskStartRet r;
							do {
								if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
									r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xd0, (byte) 0x01, newData)), 0, respData);
								}else {
									r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xd0, (byte) 0x01, capk)), 0, respData);
								}
								loopNum++;
								if (r == TaskManager.TaskStartRet.SUCCESS) {
									if (respData.resData == null) {
										returnCode = 21;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
										returnCode = 3;
										isCommandRunning = false;
										respData.statusCode = returnCode;
										return returnCode;
									}
									if(respData.resData.length > 11) {
										// cmd holds the byte sign-extended, so a 0xD0 reply
										// arrives as -48. The loop test compares against
										// (byte)0xd0 for that reason; a plain 0xd0 (208) would
										// never match.
										cmd = respData.resData[10];
										rt = respData.resData[11];
										if(rt != 0) {
											rt = 9;
										}
									}
								}
							} while((loopNum < maxLoopNum) && ((rt != 0) || (cmd != (byte)0xd0)));	
							returnCode = returnACK(r, respData);
							// returnCode is fixed before convertIDG runs, so that call cannot
							// change the value returned or stored as statusCode.
							convertIDG(respData, 0);
							isCommandRunning = false;
							respData.statusCode = returnCode;
						}
					}
				}
				else
				{
					returnCode = 20;
					respData.statusCode = returnCode;
				}
			}
			else
			{
				returnCode = 0x7400;
				respData.statusCode = returnCode;
			}
		}
		else
		{
			returnCode = 0x6B00;
		}
		return returnCode;		
	}

	/**
	 * The CAPK calls below share one sequence: fill statusCode on every exit, check the device,
	 * connection and length, set the busy flag, send, then map the reply through returnACK.
	 */

	/**
	 * Retrieve the specific CAPK.<br>
	 * 
	 * @param data
	 *            - RID+index.
	 * @param respDataStruct
	 *            - This is an output parameter. Use getResponseCode() to get
	 *            the response code. Use getResponseData() to get the
	 *            ResponseData object.
	 * @return int return code
	 * <br><br><b> 1 </b> - Device is not connected;<br>
	 * <b> 3 </b> - The device answered with a single zero byte;<br>
	 * <b> 20 </b> - command not supported for the connected device or current interface;<br>
	 * <b> 21 </b> - no response data;<br>
	 * <b> 27392 </b> - ResponseData is null, or data length is incorrect <br>
	 * <b> 29696 </b> - The device is not ready for this command
	 */
	public int emv_retrieveCAPK(byte[] data, ResDataStruct respDataStruct) {
		int retCode = 0;
		
		// This check must stay first, because every later failure path writes its code into
		// respDataStruct.statusCode.
		if (respDataStruct == null) {
			retCode = 27392;
			return retCode;
		}
		// Both flags must be true. The static card-swipe flag can block this command even when
		// this instance is ready.
		if (!readyForNextCommand || !IDT_Device.readyForCardSwipe) {
			respDataStruct.statusCode = 29696;
			return 29696;
		}
				
		// Gating: an ICC device other than UniPay or UniPay USB is selected, or the device is
		// Kiosk III or Vendi. Anything else returns 20.
		if ((isICCDeviceSelected() && !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
			if (!device_isConnected()) {
				retCode = 1;
				respDataStruct.statusCode = (retCode);
				return retCode;
			}
			// A null array counts as length 0, so it is rejected here. Past this point data is
			// non-null and exactly 6 bytes, which the copies below rely on.
			int len = (data == null) ? 0 : data.length;
			if (len != 6) {
				retCode = 27392;
				respDataStruct.statusCode = (retCode);
				return retCode;
			}

			// The busy flag is set before waiting and sending. Every return after this point
			// clears it, including the early 21 and 3 exits.
			isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					// Only these two device types wait with waitForVivo before the send.
					waitForVivo();
				}
				byte[] cmdString;
				byte subcmd = 0;
				int loopNum = 0;
				int cmd = 0;
				int rt = 0x09;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					// VP8800 gets a one-byte 0x02 prefix, so the 6-byte RID+index becomes a 7-byte
					// payload.
					byte[] newdata = new byte[data.length + 1];
					newdata[0] = 0x02;
					System.arraycopy(data, 0, newdata, 1, data.length);
					subcmd = 0x21;
					// Because loopNum is 1 after the first pass and the condition needs loopNum <
					// 1, the body runs exactly once whatever rt and cmd hold.
					do {
						cmdString = Common.grsiP2Command((byte)0xD0, subcmd,newdata);
						r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if(respDataStruct.resData == null) {
								isCommandRunning = false;
								retCode = 21;
								respDataStruct.statusCode = retCode;
								return retCode;
							} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
								isCommandRunning = false;
								retCode = 3;
								respDataStruct.statusCode = retCode;
								return retCode;
							} 
							// rt and cmd are reset on each pass and only feed the loop condition.
							// Replies of 11 bytes or fewer leave rt at 9.
							cmd = 0;
							rt = 0x09;
							if (respDataStruct.resData.length > 11) {
								// Byte 11 is read unsigned, and any non-zero value is folded to 9,
								// so rt is only ever 0 or 9.
								rt = respDataStruct.resData[11] & 0xFF;
								// Byte 10 is a signed Java byte, so a command byte of 0xD0 reads
								// as -48. That is why the VP8800 loop compares cmd with -48, while
								// 0x60 reads as 96.
								cmd = respDataStruct.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					} while (loopNum < maxLoopNum && (rt != 0 || cmd != -48));
				} else {
					subcmd = 0x08;
					do {
						cmdString = Common.grsiP2Command((byte)0x60, subcmd,data);
						r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if(respDataStruct.resData == null) {
								isCommandRunning = false;
								retCode = 21;
								respDataStruct.statusCode = retCode;
								return retCode;
							} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
								isCommandRunning = false;
								retCode = 3;
								respDataStruct.statusCode = retCode;
								return retCode;
							} 
							cmd = 0;
							rt = 0x09;
							if (respDataStruct.resData.length > 11) {
								rt = respDataStruct.resData[11] & 0xFF;
								cmd = respDataStruct.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					} while (loopNum < maxLoopNum && (rt != 0 || cmd != 96));
				}
			} else {
				// Devices outside the list above use the string-built command with subcommand
				// 0x84, except MiniSmart II and Augusta, which use 0x04.
				byte subcmd = (byte) 0x84;
				if (connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					subcmd = 0x04;
				}
				String dataStr = Common.bytesToHex(data);
				// The command is built as "7246" + two hex digits of subcmd + "01" + the 6 data
				// bytes in hex. For example, Augusta gives "724604" + "01" + 12 hex characters.
				r = sendCommand_helper("7246".concat(String.format("%02X", subcmd)).concat("01".concat(dataStr)), 0, respDataStruct);
			}

			retCode = returnACK(r, respDataStruct); 
						
			// Only this retrieve path passes the reply through convertIDG. The remove paths return
			// after returnACK.
			convertIDG(respDataStruct, 0);
			isCommandRunning = false;
			respDataStruct.statusCode = retCode;
		} 
		else {
			retCode = 20;
			respDataStruct.statusCode = retCode;
		}
		return retCode;
	}
	
	/**
	 * This command is used to remove the specified CAPK from the CTLS
	 * Configuration database of the reader. 
	 * 
	 * @param capk
	 *            rid(5 bytes) + capk index (1 byte)
	 * @param respDataStruct
	 *            - This is an output parameter. Use getResponseCode() to get
	 *            the response code.
	 * @return int return code
	 * <br><b> 1 </b> - Device is not connected;<br>
	 * <b> 3 </b> - The device answered with a single zero byte;<br>
	 * <b> 20 </b> - command not supported for the connected device;<br>
	 * <b> 21 </b> - no response data;<br>
	 * <b> 27392 </b> - ResponseData is null, or data length is incorrect <br>
	 * <b> 29696 </b> - The device is not ready for this command
	 */
	public int ctls_removeCAPK(byte[] capk, ResDataStruct respDataStruct){
		int retCode = 0;
		if (respDataStruct == null) {
			retCode = 27392;
			return retCode;
		}
		
		if (!readyForNextCommand || !IDT_Device.readyForCardSwipe) {
			respDataStruct.statusCode = 29696;
			return 29696;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			retCode = 20;
			respDataStruct.statusCode = retCode;
			return retCode;
		}
		if (!device_isConnected()) {
			retCode = 1;
			respDataStruct.statusCode = retCode;
			return retCode;
		}

		int len = (capk == null) ? 0 : capk.length;
		if(len != 6){
			retCode = 27392;
			respDataStruct.statusCode = retCode;
			return retCode;
		}
		
		byte subcmd;
		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		byte[] cmdString;
		int loopNum = 0;
		int cmd = 0;
		int rt = 0x09;
		// The 0x01-prefixed copy is built for every device type, but it is only sent to VP8800.
		// Other devices get the bare 6-byte capk under subcommand 0x04.
		byte[] newcapk = new byte[capk.length + 1];
		newcapk[0] = 0x01;
		System.arraycopy(capk, 0, newcapk, 1, capk.length);
		
		do {
			// VP8800 uses subcommand 0x24 with the prefixed payload. All other listed devices use
			// 0x04 with the 6 raw bytes.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				subcmd = 0x24;
				cmdString = Common.grsiP2Command((byte)0xD0, subcmd, newcapk);
			} else {
				subcmd = 0x04;
				cmdString = Common.grsiP2Command((byte)0xD0, subcmd, capk);
			}
			r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
			loopNum ++;
			if ( r == TaskManager.TaskStartRet.SUCCESS ) {
				if(respDataStruct.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respDataStruct.statusCode = retCode;
					return retCode;
				} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
					isCommandRunning = false;
					retCode = 3;
					respDataStruct.statusCode = retCode;
					return retCode;
				} 
				cmd = 0;
				rt = 0x09;
				// The body runs once (loopNum < maxLoopNum), so this parse affects no retry. The
				// outcome comes from returnACK below.
				if(respDataStruct.resData != null && respDataStruct.resData.length > 11) {
					rt = ((int)(respDataStruct.resData[11])) & 0xFF;
					cmd = (int)(respDataStruct.resData[10]);
					if (rt != 0) rt = 9;
				}
			}
			
		} while (loopNum < maxLoopNum && (rt != 0 || cmd != -48));

		// If sendCommand_helper did not return SUCCESS, none of the reply checks ran. returnACK
		// receives that start result directly.
		retCode = returnACK(r, respDataStruct); 
		isCommandRunning = false;
		respDataStruct.statusCode = retCode;
		return retCode;
	}

	/**
	 * Remove the specified CAPK.<br>
	 * 
	 * @param capk
	 *            - RID + INDEX
	 * @param respDataStruct
	 *            - This is an output parameter. Use getResponseCode() to
	 *            get the response code. Use getResponseData() to get the
	 *            ResponseData object.
	 * @return int return code
	 * <br><br><b> 1 </b> - Device is not connected;<br>
	 * <b> 3 </b> - The device answered with a single zero byte;<br>
	 * <b> 20 </b> - command not supported for the connected device or current interface;<br>
	 * <b> 21 </b> - no response data;<br>
	 * <b> 27392 </b> - ResponseData is null, or data length is incorrect <br>
	 * <b> 29696 </b> - The device is not ready for this command
	 */
	public int emv_removeCAPK(byte[] capk, ResDataStruct respDataStruct) {
		int retCode = 0;
		
		if (respDataStruct == null) {
			retCode = 27392;
			return retCode;
		}
		if (!readyForNextCommand || !IDT_Device.readyForCardSwipe) {
			respDataStruct.statusCode = 29696;
			return 29696;
		}
				
		if ((isICCDeviceSelected() && !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
			if (!device_isConnected()) {
				retCode = 1;
				respDataStruct.statusCode = (retCode);
				return retCode;
			}
			int len = (capk == null) ? 0 : capk.length;
			if (len != 6) {
				retCode = 27392;
				respDataStruct.statusCode = (retCode);
				return retCode;
			}

			isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					waitForVivo();
				}
				
				byte[] cmdString;
				int loopNum = 0;
				int cmd = 0;
				int rt = 0x09;
				byte subcmd = 0x04;
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					byte[] newdata = new byte[capk.length + 1];
					// The EMV remove path prefixes 0x02 for VP8800, while ctls_removeCAPK prefixes
					// 0x01. Both use subcommand 0x24 under command 0xD0.
					newdata[0] = 0x02;
					System.arraycopy(capk, 0, newdata, 1, capk.length);
					subcmd = 0x24;
					do {
						cmdString = Common.grsiP2Command((byte)0xD0, subcmd,newdata);
						r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if(respDataStruct.resData == null) {
								isCommandRunning = false;
								retCode = 21;
								respDataStruct.statusCode = retCode;
								return retCode;
							} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
								isCommandRunning = false;
								retCode = 3;
								respDataStruct.statusCode = retCode;
								return retCode;
							} 
							cmd = 0;
							rt = 0x09;
							if (respDataStruct.resData.length > 11) {
								rt = respDataStruct.resData[11] & 0xFF;
								cmd = respDataStruct.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					} while (loopNum < maxLoopNum && (rt != 0 || cmd != -48));
				} else {
					// Non-VP8800 devices in this list remove through command 0x60 with subcommand
					// 0x09. Retrieve uses 0x08 on the same command.
					subcmd = 0x09;
					do {
						cmdString = Common.grsiP2Command((byte)0x60, subcmd,capk);
						r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if(respDataStruct.resData == null) {
								isCommandRunning = false;
								retCode = 21;
								respDataStruct.statusCode = retCode;
								return retCode;
							} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
								isCommandRunning = false;
								retCode = 3;
								respDataStruct.statusCode = retCode;
								return retCode;
							} 
							cmd = 0;
							rt = 0x09;
							if (respDataStruct.resData.length > 11) {
								rt = respDataStruct.resData[11] & 0xFF;
								cmd = respDataStruct.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					} while (loopNum < maxLoopNum && (rt != 0 || cmd != 96));
				}
			} else {
				byte subcmd = (byte) 0x84;
				if (connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					subcmd = 0x04;
				}
				String dataStr = Common.bytesToHex(capk);
				// Same layout as the retrieve command, but with "02" after the subcommand in place
				// of "01".
				r = sendCommand_helper("7246".concat(String.format("%02X", subcmd)).concat("02".concat(dataStr)), 0, respDataStruct);
			}
			retCode = returnACK(r, respDataStruct); 

			isCommandRunning = false;
			respDataStruct.statusCode = retCode;
		} 
		else {
			retCode = 20;
			respDataStruct.statusCode = retCode;
		}
		return retCode;
	}

	/**
	 * This command is used to send the specified CAPK from host to the reader.
	 * 
	 * @param data
	 *            CAPK data, 1 to 2032 bytes
	 * @param respDataStruct
	 *            - This is an output parameter. Use getResponseCode() to get
	 *            the response code.
	 * @return int return code
	 * <br><b> 1 </b> - Device is not connected;<br>
	 * <b> 3 </b> - The device answered with a single zero byte;<br>
	 * <b> 20 </b> - command not supported for the connected device;<br>
	 * <b> 21 </b> - no response data;<br>
	 * <b> 27392 </b> - ResponseData is null, or data length is incorrect <br>
	 * <b> 29696 </b> - The device is not ready for this command
	 */
	public int ctls_setCAPK(byte[] data, ResDataStruct respDataStruct){
		int retCode = 0;
		if (respDataStruct == null) {
			retCode = 27392;
			return retCode;
		}
		
		if (!readyForNextCommand || !IDT_Device.readyForCardSwipe) {
			respDataStruct.statusCode = 29696;
			return 29696;
		}
					
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			retCode = 20;
			respDataStruct.statusCode = retCode;
			return retCode;
		}
		if (!device_isConnected()) {
			retCode = 1;
			respDataStruct.statusCode = retCode;
			return retCode;
		}

		int len = (data == null) ? 0 : data.length;
		// Accepts 1 to 2032 bytes. A null array counts as length 0 and is rejected, so data is
		// non-null past here.
		if(len < 1  || len > 2032){
			retCode = 27392;
			respDataStruct.statusCode = retCode;
			return retCode;
		}
		
		byte subcmd;
		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		byte[] cmdString;
		int loopNum = 0;
		int cmd = 0;
		int rt = 0x09;
		// The prefixed copy is one byte longer, so a VP8800 payload can reach 2033 bytes. Other
		// devices are sent data unchanged under subcommand 0x03.
		byte[] newData = new byte[data.length + 1];
		newData[0] = 0x01;
		System.arraycopy(data, 0, newData, 1, data.length);
		do {
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				subcmd = 0x23;
				cmdString = Common.grsiP2Command((byte)0xD0, subcmd, newData);
			} else {
				subcmd = 0x03;
				cmdString = Common.grsiP2Command((byte)0xD0, subcmd, data);
			}
			r = sendCommand_helper(Common.getHexStringFromBytes(cmdString), 0, respDataStruct);
			loopNum ++;
			if ( r == TaskManager.TaskStartRet.SUCCESS ) {
				if(respDataStruct.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respDataStruct.statusCode = retCode;
					return retCode;
				} else if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0) {
					isCommandRunning = false;
					retCode = 3;
					respDataStruct.statusCode = retCode;
					return retCode;
				} 
				cmd = 0;
				rt = 0x09;
				if(respDataStruct.resData != null && respDataStruct.resData.length > 11) {
					rt = ((int)(respDataStruct.resData[11])) & 0xFF;
					cmd = (int)(respDataStruct.resData[10]);
					if (rt != 0) rt = 9;
				}
			}
			
		} while (loopNum < maxLoopNum && (rt != 0 || cmd != -48));

		retCode = returnACK(r, respDataStruct); 
		isCommandRunning = false;
		respDataStruct.statusCode = retCode;
		return retCode;
	}

    /**
     * Loads one CA public key. Checks run in a fixed order: null respData, busy state, device
     * support, connection, then key length. Each failure returns its code and, except when
     * respData is null, also stores it in respData.statusCode.
     */
    public int emv_setCAPK(byte[] capk, ResDataStruct respData) {
        TaskStartRet ret;
        int[] ACK = {9};
        int[] CMD = {0};
        if (respData == null) {
            return 27392;
        }
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }
        // This rejects the call when no ICC device is selected or the device is a UniPay or UniPay
        // USB. Kiosk III and Vendi always pass this check.
        if ((!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) && (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != DEVICE_TYPE.DEVICE_VENDI)) {
            respData.statusCode = 20;
            return 20;
        }
        if (device_isConnected()) {
            int dataLen;
            if (capk == null) {
                dataLen = 0;
            } else {
                dataLen = capk.length;
            }
            // A null key counts as length 0 and is rejected here. Accepted lengths are 1 to 2032
            // bytes.
            if (dataLen < 1 || dataLen > 2032) {
                respData.statusCode = 27392;
                return 27392;
            }
            // Every return after this point clears isCommandRunning again, and a new exit path
            // must do the same.
            isCommandRunning = true;
            waitForNotification();
            if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
                // Only these two variants wait in waitForVivo before sending.
                if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                    waitForVivo();
                }
                // iRetryCount is 1 after the first pass, so the loop condition is always false and
                // the command is sent exactly once. ACK and CMD would only matter if the limit
                // were raised.
                int iRetryCount = 0;
                if (connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
                    // VP8800 takes the key behind a leading byte 2, so a 2032-byte key becomes a
                    // 2033-byte payload. The length check above guarantees capk is non-null here.
                    byte[] capkdata = new byte[(capk.length + 1)];
                    capkdata[0] = (byte) 2;
                    System.arraycopy(capk, 0, capkdata, 1, capk.length);
                    do {
                        ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 35, capkdata)), 0, respData);
                        iRetryCount++;
                        if (ret == TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                isCommandRunning = false;
                                respData.statusCode = 21;
                                return 21;
                            } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                                isCommandRunning = false;
                                respData.statusCode = 3;
                                return 3;
                            } else if (respData.resData.length > 11) {
                                // Byte 11 of the reply holds the ACK and byte 10 the command echo.
                                // Any nonzero ACK is collapsed to 9. Bytes are signed, so an echo
                                // of 0xD0 compares equal to -48.
                                ACK[0] = respData.resData[11];
                                CMD[0] = respData.resData[10];
                                if (ACK[0] != 0) {
                                    ACK[0] = 9;
                                }
                            }
                        }
                    } while (iRetryCount < 1 && (ACK[0] != 0 || CMD[0] != -48));
                } else {
                    do {
                        ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 10, capk)), 0, respData);
                        iRetryCount++;
                        if (ret == TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                isCommandRunning = false;
                                respData.statusCode = 21;
                                return 21;
                            } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                                isCommandRunning = false;
                                respData.statusCode = 3;
                                return 3;
                            } else if (respData.resData.length > 11) {
                                ACK[0] = respData.resData[11];
                                CMD[0] = respData.resData[10];
                                if (ACK[0] != 0) {
                                    ACK[0] = 9;
                                }
                            }
                        }
                    } while (iRetryCount < 1 && (ACK[0] != 0 || CMD[0] != 96));
                }
            } else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
                // Devices outside the framed list get a hex command string with the key appended.
                // MiniSmart II and Augusta use a different prefix from the rest.
                ret = sendCommand_helper("72460403" + Common.bytesToHex(capk), 0, respData);
            } else {
                ret = sendCommand_helper("72468403" + Common.bytesToHex(capk), 0, respData);
            }
            // ret is assigned on every branch above, so returnACK always sees the result of this
            // call.
            int statusCode = returnACK(ret, respData);
            isCommandRunning = false;
            respData.statusCode = statusCode;
            return statusCode;
        }
        respData.statusCode = 1;
        return 1;
    }

    /**
     * Builds the contactless key list. One request fetches the RIDs, then one request is sent per
     * RID. Only the readers named in the type check get past it.
     */
    public int ctls_retrieveCAPKList(ResDataStruct respData) {
        TaskStartRet ret;
        int[] ACK = {9};
        int[] CMD = {0};
        if (respData == null) {
            return 27392;
        }
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        } else if (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != DEVICE_TYPE.DEVICE_VENDI && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != DEVICE_TYPE.DEVICE_VP8800) {
            respData.statusCode = 20;
            return 20;
        } else if (device_isConnected()) {
            isCommandRunning = true;
            waitForNotification();
            int iRetryCount = 0;
            ResDataStruct tempData = new ResDataStruct();
            do {
                if (connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
                    byte[] idgCommand = Common.grsiP2Command((byte) -48, (byte) 38, new byte[]{(byte) 1});
                    ret = sendCommand_helper(Common.getHexStringFromBytes(idgCommand), 0, tempData);
                } else {
                    ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 6, new byte[0])), 0, tempData);
                }
                iRetryCount++;
                if (ret == TaskStartRet.SUCCESS) {
                    if (tempData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if (tempData.resData.length == 1 && tempData.resData[0] == (byte) 0) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    } else if (tempData.resData.length > 11) {
                        ACK[0] = tempData.resData[11];
                        CMD[0] = tempData.resData[10];
                        if (ACK[0] != 0) {
                            ACK[0] = 9;
                        }
                    }
                }
            } while (iRetryCount < 1 && (ACK[0] != 0 || CMD[0] != -48));
            // The list reply is checked before convertIDG, so returnACK sees the frame as
            // received. A nonzero status returns without touching respData.resData.
            int statusCode = returnACK(ret, tempData);
            if (statusCode != 0) {
                respData.statusCode = statusCode;
                isCommandRunning = false;
                return statusCode;
            }
            convertIDG(tempData, 0);
            // The list holds 5-byte RIDs; the first 6 bytes of each key's answer are collected
            int count = tempData.resData.length / 5;
            byte[] rid = new byte[5];
            int index = 0;
            ResDataStruct tmpData = new ResDataStruct();
            // Sized for count entries of 6 bytes each. For example, a 15-byte list gives 3 RIDs
            // and an 18-byte result. Bytes left over when the length is not a multiple of 5 are
            // dropped by the integer division.
            respData.resData = new byte[(count * 6)];
            for (int i = 0; i < count; i++) {
                System.arraycopy(tempData.resData, i * 5, rid, 0, 5);
                // tmpData and rid are reused for every RID. rid is overwritten in full on each
                // pass.
                iRetryCount = 0;
                do {
                    ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 7, rid)), 0, tmpData);
                    iRetryCount++;
                    if (ret == TaskStartRet.SUCCESS) {
                        if (tmpData.resData == null) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if (tmpData.resData.length == 1 && tmpData.resData[0] == (byte) 0) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else if (tmpData.resData.length > 11) {
                            ACK[0] = tmpData.resData[11];
                            CMD[0] = tmpData.resData[10];
                            if (ACK[0] != 0) {
                                ACK[0] = 9;
                            }
                        }
                    }
                } while (iRetryCount < 1 && (ACK[0] != 0 || CMD[0] != -48));
                statusCode = returnACK(ret, tmpData);
                convertIDG(tmpData, 0);
                respData.statusCode = statusCode;
                // A failed query or an answer of 5 bytes or fewer ends the whole call. The entries
                // gathered so far are replaced by that one answer, so a caller only gets a list
                // when the status is 0.
                if (statusCode != 0 || tmpData.resData.length <= 5) {
                    respData.resData = new byte[tmpData.resData.length];
                    System.arraycopy(tmpData.resData, 0, respData.resData, 0, tmpData.resData.length);
                    isCommandRunning = false;
                    respData.statusCode = statusCode;
                    return statusCode;
                }
                System.arraycopy(tmpData.resData, 0, respData.resData, index, 6);
                index += 6;
            }
            // This is reached only when every key query returned 0, or when the list held no RIDs.
            // In that case resData is a zero-length array and the list's status 0 is returned.
            isCommandRunning = false;
            respData.statusCode = statusCode;
            return statusCode;
        } else {
            respData.statusCode = 1;
            return 1;
        }
    }

    /**
     * Reads the EMV key list. An unsupported device returns 20 and leaves respData.statusCode as
     * it was.
     */
    public int emv_retrieveCAPKList(ResDataStruct respData) {
        int returnInt = 0;
        TaskStartRet ret = null;
        int[] ACK = {9};
        int[] CMD = {0};
        if (respData == null) {
            return 27392;
        }
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        } else if ((!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) && (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != DEVICE_TYPE.DEVICE_VENDI)) {
            return 20;
        } else {
            if (device_isConnected()) {
                isCommandRunning = true;
                waitForNotification();
                if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
                    if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                        waitForVivo();
                    }
                    int iRetryCount = 0;
                    if (connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
                        do {
                            ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 38, new byte[]{(byte) 2})), 0, respData);
                            iRetryCount++;
                            if (ret == TaskStartRet.SUCCESS) {
                                if (respData.resData == null) {
                                    isCommandRunning = false;
                                    respData.statusCode = 21;
                                    return 21;
                                } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                                    isCommandRunning = false;
                                    respData.statusCode = 3;
                                    return 3;
                                } else if (respData.resData.length > 11) {
                                    ACK[0] = respData.resData[11];
                                    CMD[0] = respData.resData[10];
                                    if (ACK[0] != 0) {
                                        ACK[0] = 9;
                                    }
                                }
                            }
                        } while (iRetryCount < 1 && (ACK[0] != 0 || CMD[0] != -48));
                    } else {
                        do {
                            ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 11, new byte[0])), 0, respData);
                            iRetryCount++;
                            if (ret == TaskStartRet.SUCCESS) {
                                if (respData.resData == null) {
                                    isCommandRunning = false;
                                    respData.statusCode = 21;
                                    return 21;
                                } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                                    isCommandRunning = false;
                                    respData.statusCode = 3;
                                    return 3;
                                } else if (respData.resData.length > 11) {
                                    ACK[0] = respData.resData[11];
                                    CMD[0] = respData.resData[10];
                                    if (ACK[0] != 0) {
                                        ACK[0] = 9;
                                    }
                                }
                            }
                        } while (iRetryCount < 1 && (ACK[0] != 0 || CMD[0] != 96));
                    }
                } else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
                    ret = sendCommand_helper("72460405", 0, respData);
                } else {
                    ret = sendCommand_helper("72468404", 0, respData);
                }
                returnInt = returnACK(ret, respData);
                // convertIDG runs after returnACK on every branch, including the devices sent a
                // hex string.
                convertIDG(respData, 0);
                isCommandRunning = false;
                respData.statusCode = returnInt;
                return returnInt;
            }
            respData.statusCode = 1;
            return 1;
        }
    }

    /**
     * Takes no result holder: respData is local, so the status reaches the caller only as the
     * return value.
     */
    public int ctls_removeAllCAPK() {
        int returnInt = 0;
        TaskStartRet ret = null;
        int[] ACK = {9};
        int[] CMD = {0};
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != DEVICE_TYPE.DEVICE_VENDI && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != DEVICE_TYPE.DEVICE_VP8800) {
            return 20;
        }
        ResDataStruct respData = new ResDataStruct();
        if (!device_isConnected()) {
            return 1;
        }
        isCommandRunning = true;
        waitForNotification();
        int iRetryCount = 0;
        do {
            if (connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
                ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 37, new byte[]{(byte) 1})), 0, respData);
            } else {
                ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 5, new byte[0])), 0, respData);
            }
            iRetryCount++;
            // In a do-while, continue jumps to the condition, which is false after one pass. A
            // failed send therefore falls through to returnACK.
            if (ret != TaskStartRet.SUCCESS) {
                continue;
            } else if (respData.resData == null) {
                isCommandRunning = false;
                return 21;
            } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                isCommandRunning = false;
                return 3;
            } else if (respData.resData.length > 11) {
                ACK[0] = respData.resData[11];
                CMD[0] = respData.resData[10];
                if (ACK[0] != 0) {
                    ACK[0] = 9;
                }
            }
        } while (iRetryCount < 1 && (ACK[0] != 0 || CMD[0] != -48));
        returnInt = returnACK(ret, respData);
        isCommandRunning = false;
        respData.statusCode = returnInt;
        return returnInt;
    }

    /**
     * Only MiniSmart II, Augusta, Kiosk III, Vendi and VP8800 are accepted. VP8800 uses a framed
     * command, and all the others send the same hex string.
     */
    public int emv_removeAllCAPK() {
        TaskStartRet ret = null;
        int returnInt;
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != DEVICE_TYPE.DEVICE_VENDI && connectedDevice != DEVICE_TYPE.DEVICE_VP8800) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        int[] ACK = {9};
        int[] CMD = {0};
        isCommandRunning = true;
        waitForNotification();
        if (connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
            int iRetryCount = 0;
            do {
                ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 37, new byte[]{(byte) 2})), 0, respData);
                iRetryCount++;
                if (ret == TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    } else if (respData.resData.length > 11) {
                        ACK[0] = respData.resData[11];
                        CMD[0] = respData.resData[10];
                        if (ACK[0] != 0) {
                            ACK[0] = 9;
                        }
                    }
                }
            } while (iRetryCount < 1 && (ACK[0] != 0 || CMD[0] != 13));
            returnInt = returnACK(ret, respData);
            // Only the VP8800 reply goes through convertIDG, with argument 2 instead of 0.
            convertIDG(respData, 2);
            isCommandRunning = false;
            respData.statusCode = returnInt;
            return returnInt;
        }
        ret = sendCommand_helper("72460404", 0, respData);
        returnInt = returnACK(ret, respData);
        isCommandRunning = false;
        respData.statusCode = returnInt;
        return returnInt;
    }

	/**
	 * Reads the CRL from the reader. VP8800 and the other GRSI readers build a packet, while
	 * MiniSmart II and Augusta send 72468501 and the rest send 72468504. On success the reply is
	 * passed through convertIDG before the status is stored.
	 */
	public int emv_retrieveCRL(ResDataStruct respData)
	{
		int return_code = 1;
		
		// respData is checked first because every later failure writes its statusCode. A null
		// respData returns 27392 without a status.
		if(respData == null)
		{
			return_code = 27392;
			return return_code;
		}
		else if(!readyForNextCommand || !readyForCardSwipe)
		{
			// Both readiness flags give the same code, 29696.
			if(!readyForNextCommand)
				respData.statusCode = 29696;
			else if(!readyForCardSwipe)
        		respData.statusCode = 29696;
			
			return 29696;
		}
			
		// Readers that are not ICC, and both UniPay variants, are refused with 20 before any
		// connection check.
		if(!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			return_code = 20;
			respData.statusCode = 20;
			
			return return_code;
		}
        
		if(!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		
		// The flag is set before waitForNotification. From here on, every return path must set it
		// back to false, including the early returns inside the loops.
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			// Only the audio-jack VP3300 and UniPay I_V wait for Vivo; their USB variants do not.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				waitForVivo();
			
			int loopNum = 0;
			
			// VP8800 use different tag
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				// The loop body runs exactly once. loopNum is 1 after the first pass, so the rt
				// and cmd test below never sends the command again. Every do/while in this class
				// has the same bound.
				do
				{
					byte[] tagData = {(byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00};
					
					byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x07, tagData );
					
					String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	            	r = sendCommand_helper(grsiCommand, 0, respData);
	            	
	            	loopNum++;
	            	
	            	if (r == TaskManager.TaskStartRet.SUCCESS)
	        		{
	            		// A successful send with no reply data maps to 21, and a reply of one zero
	            		// byte maps to 3. Both exits clear isCommandRunning because it was set
	            		// before sending.
	            		if(respData.resData==null)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 21;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 3;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		
	            		rt = 9;
	            		
		            	len = respData.resData.length;
						
						// Status and command bytes are read only from a reply of at least 12
						// bytes. Index 10 is compared with the command byte that was sent and
						// index 11 is the status. Any nonzero status is folded to 9, so a shorter
						// reply leaves rt at 9.
						if (len > 11)
						{
							rt = respData.resData[11];
							// cmd is an int taken from a signed byte, so 0x84 arrives as -124. The
							// loop test compares it with (byte)0x84, which is also -124, so the
							// two match.
							cmd = respData.resData[10];
							
							if (rt != 0)
							{
								rt = 9;
							}
						}
	        		}
	            	
				}while(loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x84));
				
				return_code = returnACK(r, respData);
				convertIDG(respData, 0);
				
				IDT_Device.isCommandRunning = false;
				respData.statusCode = return_code;	
				
				return return_code;	
			}
			else
			{	
				do
				{
					byte[] grsiP2Packet = Common.grsiP2Command((byte)0x60, (byte)0x0C, new byte[0] );
					
					String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	            	r = sendCommand_helper(grsiCommand, 0, respData);
	            	
	            	loopNum++;
	            	
	            	if (r == TaskManager.TaskStartRet.SUCCESS)
	        		{
	            		if(respData.resData==null)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 21;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 3;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		
	            		rt = 9;
	            		
		            	len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							cmd = respData.resData[10];
							
							if (rt != 0)
							{
								rt = 9;
							}
						}
	        		}
	            	
				}while(loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x60));
				
				return_code = returnACK(r, respData);
				// This path calls convertIDG with 2, while the VP8800 and legacy paths use 0.
				convertIDG(respData, 2);
				
				IDT_Device.isCommandRunning = false;
				respData.statusCode = return_code;	
				
				return return_code;	
			}
		}
		else
		{
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				r = sendCommand_helper("72468501", 0, respData);
			else
				r = sendCommand_helper("72468504", 0, respData);
			
			return_code = returnACK(r, respData);
			convertIDG(respData, 0);
			
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;		
			
			return return_code;	
		}
		
	}
	
	/**
	 * Removes the CRL entries in crlData. Null or empty data, or data that is not a whole number
	 * of entries, returns 27392 before anything is sent.
	 */
	public int emv_removeCRL(byte[] crlData, ResDataStruct respData)
	{
		int return_code = 27392;
	
		if(respData == null)
		{
			return_code = 27392;
			return return_code;
		}
		else if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				respData.statusCode = 29696;
			else if(!readyForCardSwipe)
        		respData.statusCode = 29696;
			
			return 29696;
		}
		
		if(!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			return_code = 20;
			respData.statusCode = 20;
			
			return return_code;
		}
		
		if(!device_isConnected())
		{
			return_code = 1;
			respData.statusCode = return_code;
			return return_code;
		}
		
		// For VP8800
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			// The entries are checked as given, before any length prefix. VP8800 entries must be
			// a multiple of 6, and all other readers a multiple of 9.
			if(crlData == null || crlData.length < 1 || crlData.length % 6 != 0 )
			{
				return_code = 27392;
				respData.statusCode = return_code;
				return return_code;
			}
		}
		else
		{
			if(crlData == null || crlData.length < 1 || crlData.length % 9 != 0 )
			{
				return_code = 27392;
				respData.statusCode = return_code;
				return return_code;
			}
		}
		
		// For MiniSmart II/Augusta, 2 byte in front of CRL data is CRL length
		if(crlData != null && (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
		{
			// The length prefix is two bytes, low byte first. For 16 bytes of CRL data the prefix
			// is 0x10 0x00 and the array becomes 18 bytes. For 300 bytes it is 0x2C 0x01. Bits
			// above 16 are dropped.
			byte[] tmpData = new byte[crlData.length+2];
			tmpData[0] = (byte)(crlData.length & 0xFF);
			tmpData[1] = (byte)((crlData.length >> 8) & 0xFF);
			System.arraycopy(crlData, 0, tmpData, 2, crlData.length);
			
			crlData = tmpData;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||	
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				waitForVivo();
			
			int loopNum = 0;
			
			// VP8800 uses a different command
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				do
				{
					byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x05, crlData );
	            	
	            	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	            	r = sendCommand_helper(grsiCommand, 0, respData);
	            	
	            	loopNum++;
	            	
	            	if (r == TaskManager.TaskStartRet.SUCCESS)
	        		{
	            		if(respData.resData==null)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 21;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 3;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		
	            		rt = 9;
	            		
		            	len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							cmd = respData.resData[10];
							
							if (rt != 0)
							{
								rt = 9;
							}
						}
	        		}
	            	
				}while(loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x84));
			}
			else
			{	
				do
				{
					byte[] grsiP2Packet = Common.grsiP2Command((byte)0x60, (byte)0x0D, crlData );
	            	
	            	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	            	r = sendCommand_helper(grsiCommand, 0, respData);
	            	
	            	loopNum++;
	            	
	            	if (r == TaskManager.TaskStartRet.SUCCESS)
	        		{
	            		if(respData.resData==null)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 21;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	            		{
	            			IDT_Device.isCommandRunning = false;
	            			return_code = 3;
	                        respData.statusCode = return_code;
	            			return return_code;
	            		}
	            		
	            		rt = 9;
	            		
		            	len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							cmd = respData.resData[10];
							
							if (rt != 0)
							{
								rt = 9;
							}
						}
	        		}
	            	
				}while(loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x60));
			}
			
			// Unlike the retrieve methods, the removal reply is not passed through convertIDG.
			return_code = returnACK(r, respData);
			
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;	
			
			return return_code;	
		}
		else
		{
			// Legacy readers take the CRL as hex text appended to the 72468502 prefix.
			String sendData = Common.bytesToHex(crlData);
			r = sendCommand_helper("72468502"+sendData, 0, respData);
			return_code = returnACK(r, respData);
			
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;	
			
			return return_code;	
		}
	}
	
	/**
	 * Clears every CRL entry, and only MiniSmart II, Augusta and VP8800 are accepted. The reply
	 * goes to a local ResDataStruct, so callers see only the return code. A busy reader returns
	 * 29696 without touching any caller data.
	 */
	public int emv_removeAllCRL()
	{
		int return_code = 1;
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				return 29696;
			else if(!readyForCardSwipe)
				return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			return return_code;
		}
	
		if(!device_isConnected())
		{
			return_code = 1;
			return return_code;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			IDT_Device.isCommandRunning = true;
			
			TaskManager.TaskStartRet r = null;
			
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();
			
			// MiniSmart II and Augusta clear with a fixed string command, not a GRSI packet.
			String tagEMV_clearCRL = "72468504";
			
			r = sendCommand_helper(tagEMV_clearCRL, 0, respData);
			
			return_code = returnACK(r, respData);
			
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;	
			
			return return_code;	
		}
		else
		{		
			int rt, cmd, len = 0;
			rt = 9;
			cmd = 0;
			
			// This branch does not call waitForNotification before sending.
			ResDataStruct respData = new ResDataStruct();
	
			IDT_Device.isCommandRunning = true;
			
			TaskManager.TaskStartRet r = null;
			
			int loopNum = 0;
			
			do
			{
				byte[] grsiPacket = Common.grsiP2Command((byte) 0x84, (byte) 0x06, new byte[0]);
	        	
	        	String command = Common.getHexStringFromBytes(grsiPacket);
				
				// EMV_grsi_clearCRL
	        	r = sendCommand_helper(command, 0, respData);
	        	
	        	loopNum++;
				
				if (r == TaskManager.TaskStartRet.SUCCESS)
				{
					if(respData.resData==null)
	        		{
	        			IDT_Device.isCommandRunning = false;
	        			return_code = 21;
	                    respData.statusCode = return_code;
	        			return return_code;
	        		}
					else if(respData.resData.length == 1 && respData.resData[0] == 0)
	        		{
	        			IDT_Device.isCommandRunning = false;
	        			return_code = 3;
	                    respData.statusCode = return_code;
	        			return return_code;
	        		}
					
					rt = 9;
					
					len = respData.resData.length;
					
					if (len > 11)
					{
						rt = respData.resData[11];
						cmd = respData.resData[10];
						
						if (rt != 0)
						{
							rt = 9;
						}
					}
				}
				
			} while (loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x84));
			
			return_code = returnACK(r, respData);
				
			IDT_Device.isCommandRunning = false;
			respData.statusCode = return_code;	
			
			return return_code;	
		}
	}
	
	// For VP8800
	public int emv_retrieveCRLStatus(ResDataStruct respData)
	{
		// Only VP8800 is accepted, and any other reader returns 20.
		int return_code = 1;
		
		if(respData == null)
		{
			return_code = 27392;
			return return_code;
		}
		else if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				respData.statusCode = 29696;
			else if(!readyForCardSwipe)
        		respData.statusCode = 29696;
			
			return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			respData.statusCode = return_code;
			return return_code;
		}
		
		if(!device_isConnected())
		{
			return_code = 1;
			respData.statusCode = return_code;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x03, new byte[0] );
	    	
	    	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
	    	r = sendCommand_helper(grsiCommand, 0, respData);
	    	
	    	loopNum++;
	    	
	    	if (r == TaskManager.TaskStartRet.SUCCESS)
			{
				if(respData.resData==null)
	    		{
	    			IDT_Device.isCommandRunning = false;
	    			return_code = 21;
	                respData.statusCode = return_code;
	    			return return_code;
	    		}
	    		else if(respData.resData.length == 1 && respData.resData[0] == 0)
	    		{
	    			IDT_Device.isCommandRunning = false;
	    			return_code = 3;
	                respData.statusCode = return_code;
	    			return return_code;
	    		}
				
				rt = 9;
				
	    		len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
			}
	    	
		}while(loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;
	}
	
	/**
	 * Reads the exception list from a VP8800. It sends the same four tag bytes as the VP8800 CRL
	 * read, with sub-command 0x0C.
	 */
	public int emv_retrieveExceptionList(ResDataStruct respData)
	{
		int return_code = 1;
		
		if(respData == null)
		{
			return_code = 27392;
			return return_code;
		}
		else if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				respData.statusCode = 29696;
			else if(!readyForCardSwipe)
        		respData.statusCode = 29696;
			
			return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			respData.statusCode = return_code;
			return return_code;
		}
		
		if(!device_isConnected())
		{
			return_code = 1;
			respData.statusCode = return_code;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{
			byte[] tagData = {(byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00};
			
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x0C, tagData );
        	
        	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
        	r = sendCommand_helper(grsiCommand, 0, respData);
        	
        	loopNum++;
        	
        	if (r == TaskManager.TaskStartRet.SUCCESS)
    		{
        		if(respData.resData==null)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 21;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		else if(respData.resData.length == 1 && respData.resData[0] == 0)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 3;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		
        		rt = 9;
        		
	        	len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
    		}
        	
		}while(loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;	
	}
	
	/**
	 * Adds the entries in exception to a VP8800 exception list. The array is passed to
	 * grsiP2Command unchanged, and its length and null state are not checked here. The reply stays
	 * in a local ResDataStruct.
	 */
	public int emv_setException(byte[] exception)
	{
		int return_code = 1;
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				return 29696;
			else if(!readyForCardSwipe)
				return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			return return_code;
		}
	
		if(!device_isConnected())
		{
			return_code = 1;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{	
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x09, exception );
        	
        	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
        	r = sendCommand_helper(grsiCommand, 0, respData);
        	
        	loopNum++;
        	
        	if (r == TaskManager.TaskStartRet.SUCCESS)
    		{
        		if(respData.resData==null)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 21;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		else if(respData.resData.length == 1 && respData.resData[0] == 0)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 3;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		
        		rt = 9;
        		
	        	len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
    		}
        	
		}while(loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;	
	}
	
	/**
	 * Removes the entries in exception from a VP8800 exception list, with sub-command 0x0A. No
	 * length or null check is made, and only the return code reaches the caller.
	 */
	public int emv_removeException(byte[] exception)
	{
		int return_code = 1;
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				return 29696;
			else if(!readyForCardSwipe)
				return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			return return_code;
		}
	
		if(!device_isConnected())
		{
			return_code = 1;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{	
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x0A, exception );
        	
        	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
        	r = sendCommand_helper(grsiCommand, 0, respData);
        	
        	loopNum++;
        	
        	if (r == TaskManager.TaskStartRet.SUCCESS)
    		{
        		if(respData.resData==null)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 21;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		else if(respData.resData.length == 1 && respData.resData[0] == 0)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 3;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		
        		rt = 9;
        		
	        	len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
    		}
        	
		}while(loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;	
	}
	
	/**
	 * Clears the whole VP8800 exception list by sending an empty GRSI payload, with sub-command
	 * 0x0B.
	 */
	public int emv_removeAllExceptions()
	{
		int return_code = 1;
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			if(!readyForNextCommand)
				return 29696;
			else if(!readyForCardSwipe)
				return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			return_code = 20;
			return return_code;
		}
	
		if(!device_isConnected())
		{
			return_code = 1;
			return return_code;
		}
		
		IDT_Device.isCommandRunning = true;
		
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
		
		int rt, cmd, len = 0;
		rt = 9;
		cmd = 0;
		
		int loopNum = 0;
		
		do
		{	
			byte[] grsiP2Packet = Common.grsiP2Command((byte)0x84, (byte)0x0B, new byte[0] );
        	
        	String grsiCommand = Common.getHexStringFromBytes(grsiP2Packet);
        	r = sendCommand_helper(grsiCommand, 0, respData);
        	
        	loopNum++;
        	
        	if (r == TaskManager.TaskStartRet.SUCCESS)
    		{
        		if(respData.resData==null)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 21;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		else if(respData.resData.length == 1 && respData.resData[0] == 0)
        		{
        			IDT_Device.isCommandRunning = false;
        			return_code = 3;
                    respData.statusCode = return_code;
        			return return_code;
        		}
        		
        		rt = 9;
        		
	        	len = respData.resData.length;
				
				if (len > 11)
				{
					rt = respData.resData[11];
					cmd = respData.resData[10];
					
					if (rt != 0)
					{
						rt = 9;
					}
				}
    		}
        	
		}while(loopNum<maxLoopNum && (rt!=0 || cmd!=(byte)0x84));
		
		return_code = returnACK(r, respData);
		convertIDG(respData, 0);
		
		IDT_Device.isCommandRunning = false;
		respData.statusCode = return_code;	
		
		return return_code;	
	}

	/**
	 * Command methods return a status code and mostly copy it into respData.statusCode. 0x6B00 is
	 * returned for a null respData or bad input, 29696 (0x7400) when the reader is not ready, 20 for
	 * an unsupported device and 1 when not connected.
	 */

    /**
     * Only a VP8800 accepts this. A null respData returns 0x6B00 and leaves nothing to fill. A
     * successful send with no data returns 21, and a single zero byte returns 3. Both of those
     * early returns clear isCommandRunning.
     */
    public int emv_retrieveExceptionLogStatus(ResDataStruct respData) {
        int ec = 1;

        if ( respData == null ) {
            ec = 0x6B00;
        } else if ( !this.readyForNextCommand || !readyForCardSwipe ) {
            respData.statusCode = 0x7400;
            ec = 29696;
        } else if ( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ) {
            respData.statusCode = 20;
            ec = 20;
        } else {

            if ( device_isConnected() ) {
                int loopNum  = 0;
                int firstByte = 0x09;
                int secondByte = 0;

                TaskManager.TaskStartRet r;
                // The flag is set before waiting and sending. Every exit after the send clears it
                // again, including the early returns inside the loop.
                isCommandRunning = true;
                waitForNotification();

                while(true) {
                    r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x08, new byte[0])), 0, respData);
                    loopNum++;
                    if ( r == TaskManager.TaskStartRet.SUCCESS ) {
                        if ( respData.resData == null ) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if ( respData.resData.length == 1 && respData.resData[0] == 0 ) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            firstByte = 9;
                            int len = respData.resData.length;
                            // Bytes 10 and 11 are read only when the reply has at least 12 bytes.
                            // firstByte stays 9 unless byte 11 is zero, so the exit test can only
                            // match on a zero there.
                            if ( len > 11 ) {
                                firstByte = respData.resData[11];
                                secondByte = respData.resData[10];
                                if ( firstByte != 0 ) {
                                    firstByte = 9;
                                }
                            }
                        }
                    }
                    // The loop always exits after one pass, because loopNum is already 1 when this
                    // test first runs. The 0x84 check on bytes 11 and 10 therefore never causes a
                    // second send. The same holds for the other command loops.
                    if ( loopNum >= 1 || (firstByte == 0 && secondByte == (byte)0x84))
                        break;
                }	// End while(true)

                // This runs whether or not the send succeeded. returnACK receives the raw task
                // result, and its code becomes both the return value and respData.statusCode.
                ec = this.returnACK(r, respData);
                convertIDG(respData,0);
                isCommandRunning = false;
                respData.statusCode = ec;

            } else {
                respData.statusCode = 1;
                ec = 1;
            }
        }

        return ec;
    }

    /**
     * No response holder is taken. A private ResDataStruct receives the reply, and only the status
     * code reaches the caller.
     */
    public int emv_removeTransactionLog() {
        int ec = 1;

        if ( !this.readyForNextCommand || !readyForCardSwipe ) {
            ec = 29696;
        } else if ( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ) {
            ec = 20;
        } else {

            if ( device_isConnected() ) {
                ResDataStruct respData = new ResDataStruct();
                int loopNum  = 0;
                int firstByte = 0x09;
                int secondByte = 0;

                TaskManager.TaskStartRet r;
                isCommandRunning = true;
                waitForNotification();

                while(true) {
                    r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x01, new byte[0])), 0, respData);
                    loopNum++;
                    if ( r == TaskManager.TaskStartRet.SUCCESS ) {
                        if ( respData.resData == null ) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if ( respData.resData.length == 1 && respData.resData[0] == 0 ) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            firstByte = 9;
                            int len = respData.resData.length;
                            if ( len > 11 ) {
                                firstByte = respData.resData[11];
                                secondByte = respData.resData[10];
                                if ( firstByte != 0 ) {
                                    firstByte = 9;
                                }
                            }
                        }
                    }
                    if ( loopNum >= 1 || (firstByte == 0 && secondByte == (byte)0x84))
                        break;
                }	// End while(true)

                ec = this.returnACK(r, respData);
                convertIDG(respData,0);
                isCommandRunning = false;
                respData.statusCode = ec;

            } else {
                ec = 1;
            }
        }

        return ec;
    }

    /**
     * Same flow as emv_retrieveExceptionLogStatus, sending 0x84 with sub-command 0x00 and no
     * payload.
     */
    public int emv_retrieveTransactionLogStatus(ResDataStruct respData) {
        int ec = 1;

        if ( respData == null ) {
            ec = 0x6B00;
        } else if ( !this.readyForNextCommand || !readyForCardSwipe ) {
            respData.statusCode = 0x7400;
            ec = 29696;
        } else if ( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ) {
            respData.statusCode = 20;
            ec = 20;
        } else {

            if ( device_isConnected() ) {
                int loopNum  = 0;
                int firstByte = 0x09;
                int secondByte = 0;

                TaskManager.TaskStartRet r;
                isCommandRunning = true;
                waitForNotification();

                while(true) {
                    r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x00, new byte[0])), 0, respData);
                    loopNum++;
                    if ( r == TaskManager.TaskStartRet.SUCCESS ) {
                        if ( respData.resData == null ) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if ( respData.resData.length == 1 && respData.resData[0] == 0 ) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            firstByte = 9;
                            int len = respData.resData.length;
                            if ( len > 11 ) {
                                firstByte = respData.resData[11];
                                secondByte = respData.resData[10];
                                if ( firstByte != 0 ) {
                                    firstByte = 9;
                                }
                            }
                        }
                    }
                    if ( loopNum >= 1 || (firstByte == 0 && secondByte == (byte)0x84))
                        break;
                }	// End while(true)

                ec = this.returnACK(r, respData);
                convertIDG(respData,0);
                isCommandRunning = false;
                respData.statusCode = ec;

            } else {
                respData.statusCode = 1;
                ec = 1;
            }
        }

        return ec;
    }

    /**
     * Same flow as the other 0x84 log commands, but with a fixed two-byte payload.
     */
    public int emv_retrieveTransactionLog(ResDataStruct respData) {
        int ec = 1;

        if ( respData == null ) {
            ec = 0x6B00;
        } else if ( !this.readyForNextCommand || !readyForCardSwipe ) {
            respData.statusCode = 0x7400;
            ec = 29696;
        } else if ( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ) {
            // The chained assignment sets the status and the return value to 20 together.
            respData.statusCode = ec = 20;
        } else {

            if ( device_isConnected() ) {
                int loopNum  = 0;
                int firstByte = 0x09;
                int secondByte = 0;

                TaskManager.TaskStartRet r;
                isCommandRunning = true;
                waitForNotification();

                while(true) {
                    r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x02, new byte[] {(byte)0x01, (byte)0x80 })), 0,respData);
                    loopNum++;
                    if ( r == TaskManager.TaskStartRet.SUCCESS ) {
                        if ( respData.resData == null ) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if ( (respData.resData.length) == 1 && respData.resData[0] == 0 ) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            firstByte = 9;
                            if ( (respData.resData.length) > 11 ) {
                                firstByte = respData.resData[11];
                                secondByte = respData.resData[10];
                                if ( firstByte != 0 ) {
                                    firstByte = 9;
                                }
                            }
                        }
                    }
                    if ( loopNum >= 1 || (firstByte == 0 && secondByte == (byte)0x84))
                        break;
                }	// End while(true)

                ec = this.returnACK(r, respData);
                convertIDG(respData,0);
                isCommandRunning = false;
                respData.statusCode = ec;

            } else {
                respData.statusCode = ec = 1;
            }
        }
        return ec;
    }

    /**
     * The RID index bytes must number 1 to 2032. A null or empty array is treated as length 0 and
     * rejected with 0x6B00. The device-support check comes only after the ready, selection and
     * connection checks.
     */
    public int icc_removeCRLByRIDIndex(byte[] dataByte, ResDataStruct respData) {
        int ec = 0x6B00;
        if( respData == null ) {
            return ec;
        }
        else if ( !readyForNextCommand || !readyForCardSwipe ) {
            respData.statusCode = 0x7400;		// Currently processing another command or ready for transaction
            ec = 29696;
        } else if ( !isICCDeviceSelected() ){
            respData.statusCode = 20;
            ec = 20;
        } else if ( !device_isConnected() ) {
            respData.statusCode = ec = 1;
        }
        else {
            int dataLen = 0;
            if ( dataByte != null)
                dataLen = dataByte.length;
            // ec still holds its initial 0x6B00 here, so the return matches the status just set.
            if( dataLen < 1 || dataLen > 2032) {
                respData.statusCode = 0x6B00;
                return ec;
            }

            isCommandRunning = true;
            waitForNotification();

            // These devices do not support this command
            if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                    ) {
                isCommandRunning = false;
                respData.statusCode = ec = 20;
                return ec;
            }
            // The caller's bytes are appended as hex text after the fixed command prefix. The
            // length is not sent.
            TaskManager.TaskStartRet  r = this.sendCommand_helper("7246" + "8505" + Common.bytesToHex(dataByte), 0, respData);
            isCommandRunning = false;
            ec = this.returnACK(r, respData);
            respData.statusCode = ec;
        }	// End if-else (Are we connected to a device?)

        return ec;
    }

    /**
     * At least two bytes are required. UniPay and UniPay USB are refused with 20 even when ICC is
     * selected. These checks come before the connection check, so a short list returns 0x6B00 even
     * if no reader is connected.
     */
    public int emv_setCRL(byte[] dataByte, ResDataStruct respData) {
        int  ec = 0x6B00;

        if( respData == null ) {
            ec = 0x6B00;
            return ec;
        } else if ( !readyForNextCommand || !readyForCardSwipe ) {
            respData.statusCode = 0x7400;		// Currently processing another command or ready for transaction
            ec = 29696;
        } else if ( !isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB){
            respData.statusCode = 20;
            ec = 20;
        } else if ( dataByte == null || dataByte.length < 2 ) {
            respData.statusCode = ec = 0x6B00;
            return ec;
        } else if ( !device_isConnected() ) {
            respData.statusCode = ec = 1;
        } else {

            // Two extra bytes hold a little-endian length ahead of the CRL list.
            byte []data = new byte[dataByte.length + 2];
            int crllen = dataByte.length;

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                // On these devices the prefix counts two bytes fewer than the list passed in. The
                // full dataByte is still copied after the prefix.
                crllen = crllen-2;
            }

            // Little-endian length prefix followed by the CRL list
            data[0] = (byte)(crllen & 0xFF);
            // Example: a 300-byte list gives crllen 300 = 0x012C, so data starts 0x2C 0x01. On the
            // four devices that subtract 2, it starts 0x2A 0x01.
            data[1] = (byte)((crllen >> 8) & 0xFF);

            System.arraycopy(dataByte, 0, data, 2, dataByte.length);

            if( data.length < 1 ) {
                respData.statusCode = 0x6B00;
                ec = 0x6B00;
            } else {

                int loopNum  = 0;
                int firstByte = 0x09;
                int secondByte = 0;

                isCommandRunning = true;
                waitForNotification();

                TaskManager.TaskStartRet  r;
                // The listed devices go through the 0x60/0x0E framed command, or through 0x84/0x04
                // for the VP8800. All other devices use the hex-prefixed 7246 8503 command.
                if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {

                    if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ) {
                        while (true) {
                            // VP8800 gets dataByte with no length prefix, sent through the
                            // 0x84/0x04 command. Other devices in this group get the prefixed data
                            // array.
                            r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x04, dataByte)), 0, respData);
                            loopNum++;
                            if (r == TaskManager.TaskStartRet.SUCCESS) {
                                if (respData.resData == null) {
                                    isCommandRunning = false;
                                    respData.statusCode = 21;
                                    return 21;
                                } else if ((respData.resData.length) == 1 && respData.resData[0] == 0) {
                                    isCommandRunning = false;
                                    respData.statusCode = 3;
                                    return 3;
                                } else {
                                    firstByte = 9;
                                    if ((respData.resData.length) > 11) {
                                        firstByte = respData.resData[11];
                                        secondByte = respData.resData[10];
                                        if (firstByte != 0) {
                                            firstByte = 9;
                                        }
                                    }
                                }
                            }
                            if (!(loopNum < maxLoopNum && (firstByte != 0 || secondByte != (byte)0x84)))
                                break;

                        }
                    } else {
                        // Only the audio-jack VP3300 and the UniPay I-V wait here. Their USB
                        // variants do not.
                        if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                            waitForVivo();

                        while(true) {
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x0E, data)), 0, respData);
                            loopNum++;
                            if ( r == TaskManager.TaskStartRet.SUCCESS ) {
                                if ( respData.resData == null ) {
                                    isCommandRunning = false;
                                    respData.statusCode = 21;
                                    return 21;
                                } else if ( respData.resData.length == 1 && respData.resData[0] == 0 ) {
                                    isCommandRunning = false;
                                    respData.statusCode = 3;
                                    return 3;
                                } else {
                                    firstByte = 0x09;
                                    int len = respData.resData.length;
                                    if ( len > 11 ) {
                                        firstByte = respData.resData[11];
                                        secondByte = respData.resData[10];
                                        if ( firstByte != 0 ) {
                                            firstByte = 0x09;
                                        }
                                    }
                                }
                            }
                            // This compares with plain 0x60, not (byte)0x60. Both give 96 because
                            // the value is below 0x80. The 0x84 checks need the cast, since a
                            // signed byte holding 0x84 is -124.
                            if ( loopNum >= 1 || firstByte == 0 && secondByte == 0x60 )
                                break;
                        }
                    }

                }
                else {
                    // BTPAY and BTPAY_USB get the caller's bytes with no length prefix. Every
                    // other device on this path gets the prefixed array.
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB )
                        r = this.sendCommand_helper("7246" + "8503" + Common.bytesToHex(dataByte), 0, respData);
                    else
                        r = this.sendCommand_helper("7246" + "8503" + Common.bytesToHex(data), 0, respData);
                }

                ec = this.returnACK(r, respData);
                isCommandRunning = false;
                respData.statusCode = ec;

            }
        }

        return ec;
    }

    /**
     * A null respData returns 0x6B00 directly. The remaining checks run in a fixed order: ready,
     * then ICC selected, then connected, then device support.
     */
    public int icc_getInterfaceDeviceSerialNumber(ResDataStruct respData) {
        // ec starts at 20. The unselected and unsupported paths never assign it, so both return
        // 20.
        int ec = 20;
        if( respData == null ) {
            return 0x6B00;
        }
        else if ( !readyForNextCommand || !readyForCardSwipe ) {
            respData.statusCode = 0x7400;		// Currently processing another command or ready for transaction
            ec = 29696;
        } else if ( !isICCDeviceSelected() ){
            respData.statusCode = 20;
        } else if ( !device_isConnected() ) {
            respData.statusCode = ec = 1;
        } else {

            isCommandRunning = true;
            waitForNotification();

            // These devices do not support this command
            if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ  ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                isCommandRunning = false;
                respData.statusCode = 20;
            }
            else {
                TaskManager.TaskStartRet r = this.sendCommand_helper("7246" + "8601", 0, respData);
                isCommandRunning = false;
                ec = this.returnACK(r, respData);
                respData.statusCode = ec;
            }
        }	// End if-else (Are we connected to a device?)
        return ec;
    }

    /**
     * The serial number bytes must number 1 to 2032. Out-of-range or null input returns 0x6B00
     * before isCommandRunning is set.
     */
    public int icc_setInterfaceDeviceSerialNumber(byte[] dataByte, ResDataStruct respData) {
        int ec = 0x6B00;

        if( respData == null ) {
            return ec;
        }
        else if ( !readyForNextCommand || !readyForCardSwipe ) {
            respData.statusCode = 0x7400;		// Currently processing another command or ready for transaction
            ec = 29696;
        } else if ( !isICCDeviceSelected() ){
            respData.statusCode = 20;
            ec = 20;
        }  else if ( !device_isConnected() ) {
            respData.statusCode = ec = 1;
        } else {

            int dataLen = 0;
            if ( dataByte != null)
                dataLen = dataByte.length;
            if(  (dataLen < 1 || dataLen > 2032)) {
                respData.statusCode = 0x6B00;
                return ec;
            }

            isCommandRunning = true;
            waitForNotification();

            // These devices do not support this command
            if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                isCommandRunning = false;
                respData.statusCode = ec = 20;
            }
            else {
                // The serial number is sent as hex text after the fixed prefix, with no length
                // field.
                TaskManager.TaskStartRet r = this.sendCommand_helper("7246" + "8603" + Common.bytesToHex(dataByte), 0, respData);
                isCommandRunning = false;
                ec = this.returnACK(r, respData);
                respData.statusCode = ec;
            }

        }
        return ec;
    }

    /**
     * Follows the same check order and unsupported-device list as
     * icc_getInterfaceDeviceSerialNumber.
     */
    public int icc_getTerminalId(ResDataStruct respData) {
        // As in the serial-number getter, ec starts at 20. The unselected and unsupported branches
        // return that value without setting it.
        int  ec = 20;
        if( respData == null ) {
            return 0x6B00;
        }
        else if ( !readyForNextCommand || !readyForCardSwipe ) {
            respData.statusCode = 0x7400;		// Currently processing another command or ready for transaction
            ec = 29696;
        } else if ( !isICCDeviceSelected() ){
            respData.statusCode = 20;
        } else if ( !device_isConnected() ) {
            respData.statusCode = ec = 1;
        } else {

            isCommandRunning = true;
            waitForNotification();

            // These devices do not support this command
            if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ  ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                isCommandRunning = false;
                respData.statusCode = 20;
            }
            else {
                TaskManager.TaskStartRet r = this.sendCommand_helper("7246" + "8701", 0, respData);
                isCommandRunning = false;
                ec = this.returnACK(r, respData);
                respData.statusCode = ec;
            }
        }	// End if-else (Are we connected to a device?)
        return ec;
    }

	/**
	 * Returns 27392 without touching anything when respData is null. Otherwise the first failing
	 * check decides the status: readiness, then ICC selection, then connection, then length. The
	 * result is always copied into respData.statusCode.
	 */
	public int icc_setTerminalId(byte[] baTerminalId, ResDataStruct respData)
	{
		int rtnResult = 27392;

		if (respData != null)
		{
			// readyForNextCommand is cleared by the before-transaction LED stage and set again
			// only by the after-transaction stage, so this is rejected while a transaction is in
			// progress.
			if (!readyForNextCommand || !readyForCardSwipe)
			{
				respData.statusCode = 29696;
				return 29696;
			}
			
			if (!isICCDeviceSelected())
			{
				rtnResult = 20;
				respData.statusCode = rtnResult;
				return rtnResult;
			}
	
			if (!device_isConnected())
			{
				rtnResult = 1;
				respData.statusCode = rtnResult;
				return rtnResult;
			}

			// A null ID counts as length 0 and fails the 1..2032 range check.
			int iLength = (baTerminalId == null) ? 0 : baTerminalId.length;
			if (iLength < 1 || iLength > 2032)
			{
				rtnResult = 27392;
				respData.statusCode = rtnResult;
				return rtnResult;
			}

			String input = "72468703" + Common.bytesToHex(baTerminalId);
			
			isCommandRunning = true;
			waitForNotification();
			
			boolean setCmd = true;

			// these readers do not accept the set terminal ID command
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
			(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
			(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
			(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
			(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))
			{
				setCmd = false;
			}
			
			// The readers listed above send nothing and get status 20.
			if (setCmd) {
			
				TaskManager.TaskStartRet r = sendCommand_helper(input, 0, respData);
				isCommandRunning = false;
				rtnResult = returnACK(r, respData);
	
			} else
			{
				isCommandRunning = false;
				rtnResult = 20;
			}
			respData.statusCode = rtnResult;
		}
		return rtnResult;
	}
	
	/**
	 * Always returns true. cardSeated starts true, so in the middle stage, where no status is
	 * read, the loop below runs until a poll reports no card or runEMVTransaction is set.
	 */
	private boolean emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE transactionStage, int timeout){
		
		ResDataStruct respData = new ResDataStruct();

		ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
		int ack = 9;
		runLEDControl = true;
		iccStatus.cardSeated = true;

		try 
		{
			
			Thread.sleep(100);
		} catch (InterruptedException e) {}
		
		if (transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION)
			ack = icc_getICCReaderStatus_LEDControl(iccStatus, transactionStage);

		if (transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION)
		{
			if (transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION)
			{
				if (ack == 0 && iccStatus.cardSeated)
					sendCommand_helper("7246200201F4", 5, respData);
				
				// wait until the card is removed
				while (iccStatus.cardSeated)
				{
					try 
					{
						
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					icc_getICCReaderStatus_LEDControl(iccStatus, transactionStage);
				}

				try 
				{
					
					Thread.sleep(100);
				} catch (InterruptedException e) {}

				sendCommand_helper("7246200001F4", 5, respData);
				readyForNextCommand = true;
			}
			else
			{
				while (iccStatus.cardSeated && !runEMVTransaction)
				{
					try 
					{
						
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					icc_getICCReaderStatus_LEDControl(iccStatus, transactionStage);
				}

				try 
				{
					
					Thread.sleep(100);
				} catch (InterruptedException e) {}

				if (!runEMVTransaction)
					sendCommand_helper("7246200001F4", 5, respData);
			}
		}
		else // EMV_BEFORE_TRANSACTION
		{
			// Blocks icc_setTerminalId until the after-transaction stage runs.
			readyForNextCommand = false;
			if (ack == 0)
			{
				if (!iccStatus.cardSeated)
					sendCommand_helper("7246200201F4", 5, respData);
				else
				sendCommand_helper("724620010000", 5, respData);
			}
			else
				sendCommand_helper("724620010000", 5, respData);
		}
		runLEDControl = false;
		return true;
	}
	
	public static IDTEMVData checkCID82(IDTEMVData emvData) {
		
		// Returns the same object it was given. A null argument throws on this field access.
		Map unencryptedTags = emvData.unencryptedTags;
		
		return emvData;
	}
	
	private void emv_startTransaction_Augusta(String fallback, byte[] baTimeout, String strTags, int timeout) {
		ResDataStruct respData = new ResDataStruct();

		IDTEMVData emvData = new IDTEMVData();

		if (!emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION, timeout))
			isCommandRunning = false;
		else
		{
			String additionalStrings = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
			// The extra tag list is appended only in TTK mode.
			if(!_isTTK){
				additionalStrings = "";
			}
			strTags += additionalStrings;

			// The timeout bytes are sent twice, back to back.
			TaskManager.TaskStartRet r = sendCommand_helper("72460501" + fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + strTags, timeout, respData);
			
			// Each failure path notifies the listener first. It then waits in the
			// after-transaction LED stage for card removal, and only then clears isCommandRunning.
			if (respData.resData == null || respData.resData.length == 0){
				emvData.result = 20517;
				m_recListener.emvTransactionData(checkBypassCompletion(emvData));
				emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
				isCommandRunning = false;
			}
			else
			{
		
				byte[] tmp2 = respData.resData;
				if (respData.resData.length == 9 && tmp2[3] == 0x15)
				{
					emvData.result = 20517;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
				}
				else if (respData.resData.length == 3 && tmp2[0]== 0x15)
				{
					emvData.result = 20517;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
				}
				else if(respData.resData.length == 2 )
				{
					emvData.result = 20517;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
				
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
					
				}
				else if (r != TaskManager.TaskStartRet.SUCCESS) 
				{
					emvData.result = 20517;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
				
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
				}
				else if(respData.resData[0] == 0x15 && respData.resData[1] == (byte)0x81 && respData.resData[2] == 0x00 )
				{
					
					emvData.result = 8;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
				}
				else
					emv_secondResponse(timeout, 1, null);
			}
		}
	}

	public static void emv_allowFallback(boolean allowFallback)
	{
		_allowFallback = allowFallback;
	}
	
	/**
	 * Polls every 30 ms until isCommandRunning is cleared. An interrupt is printed and the wait
	 * continues.
	 */
	public void waitForOtherCommands() {
		while (isCommandRunning) {
			try {
				
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	public int emv_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean forceOnline) {
		// The extra trailing argument is always false from this overload.
		return emv_startTransaction(amount,amtOther,type,timeout,tags,forceOnline,false);
	}

	/**
	 * Every field above this line is static, so the values are shared by all instances and all threads
	 * that use this class.
	 */

	/**
	 * Starts a new transaction attempt.
	 * 
	 * @param amount
	 *            contains amount to be authorized. (ex. 1.00)
	 * @param amtOther
	 *            contains other amount to be authorized.
	 * @param type
	 *            contains the transaction type indicator for the transaction.
	 * @param timeout
	 *            contains amount of seconds to wait for the transaction.
	 * @param tags
	 *            contains list of configuration options in the format TAG1 LEN1
	 *            D1 TAG2 LEN2 D2 TAG3 LEN3 D3 .... Maximum length allowed is
	 *            2032 bytes.
	 * @param forceOnline
	 *            force online flag for the transaction.
	 * @param isFastEMV
	 *            fast EMV flag for the transaction.
	 * @return Returns a value describing the command result.
	 * @see IDTEMVData
	 */
	@SuppressLint("SimpleDateFormat")
	public int emv_startTransaction(double amount, double amtOther, int type,
									int timeout, byte[] tags, boolean forceOnline, boolean isFastEMV) {
		// The result codes are checked in order: busy or not ready, wrong reader, out-of-range
		// arguments, then not connected. Only after those checks does any command go out.
		int rt;
		if (!readyForNextCommand) {
			rt = 29696;
			return rt;
		}

		if (!readyForCardSwipe) {
			rt = 29696;
			return rt;
		}

		// UniPay readers are refused here, with result 20, even when an ICC device is selected.
		if (!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			rt = 20;
			return rt;
		}

		// The bounds match the wire sizes. Tag 9C is one byte, the timeout is two bytes, and
		// 9.99999999999E09 is 999999999999 cents, which is the most that 12 BCD digits (6 bytes)
		// can hold.
		if (type < 0x00 || type > 0xff) {
			rt = 27392;
			return rt;
		}

		if (timeout < 0 || timeout > 0xFFFF) {
			rt = 27392;
			return rt;
		}

		if (amount > 9.99999999999E09 || amount < 0) {
			rt = 27392;
			return rt;
		}

		if (amtOther > 9.99999999999E09 || amtOther < 0) {
			rt = 27392;
			return rt;
		}

		emvCancelTransaction = false;

		ResDataStruct respData = new ResDataStruct();

		// These statics are written before the connection check, so they keep the new values even
		// when the method returns 1.
		_forceOnline = forceOnline;
		_timeout = timeout;
		_isFastEMV = isFastEMV;

		if (!device_isConnected()) {
			rt = 1;
			return rt;
		}

		if (_isTTK) {
			firmware_version_ttk = getFirmwareVersionForTTK();
		}

		isEMV_Terminate_TTK = false;

		// Waiting for other commands has to come before isCommandRunning is set. Every early
		// return after this point must clear the flag again.
		waitForOtherCommands();

		isCommandRunning = true;

		waitForNotification();

		byte[] baTimeout = new byte[2];
		// The timeout is sent big-endian. For example, 300 seconds becomes 0x01 0x2C.
		baTimeout[0] = (byte) ((timeout >> 8) & 0xff);
		baTimeout[1] = (byte) (timeout & 0xff);

		if (tags == null) {
			tags = new byte[0];
		} else if (tags.length > 2032) {
			isCommandRunning = false;
			return 27392;
		}

		// If the caller's tags hold a 9F02 of exactly 6 bytes or a 9C of exactly 1 byte, those
		// values are used instead of the amount and type arguments. A tag of any other length is
		// ignored and rebuilt from the argument.
		Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
		Map<String, byte[]> unencryptedTags = null;
		if (TLVDict != null) {
			unencryptedTags = TLVDict.get("tags");
		}

		byte[] baAmount = null;
		byte[] baTransactionType = null;

		if (unencryptedTags != null) {
			baAmount = unencryptedTags.get("9F02");
			baTransactionType = unencryptedTags.get("9C");

			if (baAmount != null) {
				if (baAmount.length != 6)
					baAmount = null;
			}

			if (baTransactionType != null) {
				if (baTransactionType.length != 1)
					baTransactionType = null;
			}

		}

		if (baAmount == null) {
			baAmount = new byte[6];
			// %.2f rounds to cents and always gives two fraction digits for an in-range amount, so
			// the length-2 branch is the one taken. For example, 12.34 gives "12" and "34", which
			// makes 1234 cents.
			String strAmount = String.format(Locale.US, "%.2f", amount);
			String[] numbers = strAmount.split("\\.");
			long lAmount = Long.valueOf(numbers[0]) * 100;

			if (numbers.length > 1) {
				if (numbers[1] != null) {
					if (numbers[1].length() == 1) {
						lAmount += (Long.valueOf(numbers[1]) * 10);
					} else if (numbers[1].length() == 2) {
						lAmount += Long.valueOf(numbers[1]);
					} else {
						lAmount += Long.valueOf(numbers[1]
								.substring(0, 2));
					}
				}
			}

			// amount as 6-byte BCD
			for (int i = 5; i >= 0; i--) {
				int temp = (int) (lAmount % 100);
				byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
				baAmount[i] = bcd;
				lAmount = lAmount / 100;
			}

			unencryptedTags.put("9F02", baAmount);
		}

		if (baTransactionType == null) {
			baTransactionType = new byte[1];
			baTransactionType[0] = (byte) type;
			unencryptedTags.put("9C", baTransactionType);
		}

		int cmd = 0;
		TaskManager.TaskStartRet r;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			rt = 9;

			byte[] baOtherAmount = null;

			if (unencryptedTags != null) {
				// Tag 9F03 follows the same rule as 9F02. A caller-supplied 6-byte value is kept;
				// otherwise it is built from amtOther.
				baOtherAmount = unencryptedTags.get("9F03");

				if (baOtherAmount != null) {
					if (baOtherAmount.length != 6)
						baOtherAmount = null;
				}
			}

			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				String strOtherAmount = String.format(Locale.US, "%.2f",
						amtOther);
				String[] numbers = strOtherAmount.split("\\.");
				long lOtherAmount = Long.valueOf(numbers[0]) * 100;

				if (numbers.length > 1) {
					if (numbers[1] != null) {
						if (numbers[1].length() == 1) {
							lOtherAmount += (Long.valueOf(numbers[1]) * 10);
						} else if (numbers[1].length() == 2) {
							lOtherAmount += Long.valueOf(numbers[1]);
						} else {
							lOtherAmount += Long.valueOf(numbers[1]
									.substring(0, 2));
						}
					}
				}

				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lOtherAmount % 100);
					byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
					baOtherAmount[i] = bcd;
					lOtherAmount = lOtherAmount / 100;
				}

				unencryptedTags.put("9F03", baOtherAmount);
			}

			String tagsString = Common.getTagString(unencryptedTags);
			// The two-byte timeout is sent twice in a row, ahead of the tag data.
			r = sendCommand_helper("724601" + Common.bytesToHex(baTimeout)
					+ Common.bytesToHex(baTimeout) + tagsString, timeout, respData);

			// An empty reply returns 9 here.
			if (respData.resData == null || respData.resData.length == 0) {
				isCommandRunning = false;
				return rt;
			}

			byte[] tmp = respData.resData;

			// A 9-byte reply with 0x15 at index 3 carries its code in bytes 4 (high) and 5 (low).
			// A 3-byte reply starting with 0x15 carries it in bytes 1 and 2.
			if (respData.resData.length == 9) {
				if (tmp[3] == 0x15) {
					isCommandRunning = false;
					rt = (tmp[5] & 0xFF) + ((tmp[4] & 0xFF) * 256);
					return rt;
				}
			}

			if (respData.resData.length == 3) {
				if (tmp[0] == 0x15) {
					isCommandRunning = false;
					rt = (tmp[2] & 0xFF) + ((tmp[1] & 0xFF) * 256);
					return rt;
				}
			}

			if (respData.resData.length == 2) {
				isCommandRunning = false;
				rt = (tmp[1] & 0xFF) + ((tmp[0] & 0xFF) * 256);
				return rt;
			}

			if (r != TaskManager.TaskStartRet.SUCCESS) {
				isCommandRunning = false;
				rt = (tmp[2] & 0xFF) + ((tmp[1] & 0xFF) * 256);
				return rt;
			}

			// Only a reply that starts 00 0D ends with 3. Every other reply falls through to the
			// second-response thread.
			if (respData.resData[0] != 0x00 ||
					respData.resData[1] != 0x0D) {
			}
			else {
				isCommandRunning = false;
				return 3;
			}
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			rt = 9;

			String fallback = "00";
			if (_allowFallback) {
				fallback = "01"; // allow fallback
			}

			byte[] baOtherAmount = null;
			if (unencryptedTags != null) {
				baOtherAmount = unencryptedTags.get("9F03");

				if (baOtherAmount != null) {
					if (baOtherAmount.length != 6)
						baOtherAmount = null;
				}
			}

			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				String strOtherAmount = String.format(Locale.US, "%.2f",
						amtOther);
				String[] numbers = strOtherAmount.split("\\.");
				long lOtherAmount = Long.valueOf(numbers[0]) * 100;

				if (numbers.length > 1) {
					if (numbers[1] != null) {
						if (numbers[1].length() == 1) {
							lOtherAmount += (Long.valueOf(numbers[1]) * 10);
						} else if (numbers[1].length() == 2) {
							lOtherAmount += Long.valueOf(numbers[1]);
						} else {
							lOtherAmount += Long.valueOf(numbers[1]
									.substring(0, 2));
						}
					}
				}

				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lOtherAmount % 100);
					byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
					baOtherAmount[i] = bcd;
					lOtherAmount = lOtherAmount / 100;
				}

				unencryptedTags.put("9F03", baOtherAmount);
			}

			String tagsString = Common.getTagString(unencryptedTags);
			// On Augusta the exchange runs on its own thread and 0 is returned at once.
			// isCommandRunning stays set, and the outcome arrives only through
			// emv_startTransaction_Augusta.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				final String _fallback = fallback;
				final byte[] _baTimeout = baTimeout;
				final String _tagsString = tagsString;
				final int _timeout = timeout;
				new Thread(new Runnable() {
					@Override
					public void run() {
						emv_startTransaction_Augusta(_fallback, _baTimeout, _tagsString, _timeout);
					}
				}).start();

				return 0;
			} else {
				r = sendCommand_helper("72460501" +
								fallback + Common.bytesToHex(baTimeout)
								+ Common.bytesToHex(baTimeout) + tagsString,
						timeout, respData);

				if (respData.resData == null || respData.resData.length == 0) {
					isCommandRunning = false;
					return rt;
				}

				byte[] tmp = respData.resData;

				if (respData.resData.length == 9) {
					if (tmp[3] == 0x15) {
						isCommandRunning = false;
						rt = (tmp[5] & 0xFF) + ((tmp[4] & 0xFF) * 256);
						return rt;
					}
				}

				if (respData.resData.length == 3) {
					if (tmp[0] == 0x15) {
						isCommandRunning = false;
						rt = (tmp[2] & 0xFF) + ((tmp[1] & 0xFF) * 256);
						return rt;
					}
				}

				if (respData.resData.length == 2) {
					isCommandRunning = false;
					rt = (tmp[1] & 0xFF) + ((tmp[0] & 0xFF) * 256);
					return rt;
				}

				if (r != TaskManager.TaskStartRet.SUCCESS) {
					isCommandRunning = false;
					rt = (tmp[2] & 0xFF) + ((tmp[1] & 0xFF) * 256);
					return rt;
				}

				// Only the reply 15 81 00 ends with 3. Every other reply continues to the
				// second-response thread.
				if (respData.resData[0] != 0x15 ||
						(respData.resData[1] & 0xff) != 0x81 ||
						respData.resData[2] != 0x00) {
				}
				else {
					isCommandRunning = false;
					return 3;
				}
			}
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			rt = 9;

			byte[] baOtherAmount = null;

			if (unencryptedTags != null) {
				baOtherAmount = unencryptedTags.get("9F03");

				if (baOtherAmount != null) {
					if (baOtherAmount.length != 6)
						baOtherAmount = null;
				}
			}

			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				String strOtherAmount = String.format(Locale.US, "%.2f",
						amtOther);
				String[] numbers = strOtherAmount.split("\\.");
				long lOtherAmount = Long.valueOf(numbers[0]) * 100;

				if (numbers.length > 1) {
					if (numbers[1] != null) {
						if (numbers[1].length() == 1) {
							lOtherAmount += (Long.valueOf(numbers[1]) * 10);
						} else if (numbers[1].length() == 2) {
							lOtherAmount += Long.valueOf(numbers[1]);
						} else {
							lOtherAmount += Long.valueOf(numbers[1]
									.substring(0, 2));
						}
					}
				}

				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lOtherAmount % 100);
					byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
					baOtherAmount[i] = bcd;
					lOtherAmount = lOtherAmount / 100;
				}

				unencryptedTags.put("9F03", baOtherAmount);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
			String date = sdf.format(Calendar.getInstance().getTime());

			SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
			String time = sdf2.format(Calendar.getInstance().getTime());
			String tagsString = Common.getTagString(unencryptedTags);

			String dataIn = Common.bytesToHex(baTimeout) + "06" + "000000"
					+ tagsString;
			byte[] data = Common.hexStringToByteArray(dataIn);
			int loopnum = 0;

			// loopnum is already 1 after the first pass, so the body runs exactly once whatever
			// cmd holds.
			do {
				String command = Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 0x02, (byte) 0x05, data));
				r = sendCommand_helper(command, timeout, respData);

				loopnum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}

					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						isCommandRunning = false;
						return 3;
					} else {
						rt = 9;
						int len = respData.resData.length;

						// Index 11 is read only when it exists. A shorter reply leaves rt at 9.
						if (len > 11) {
							cmd = respData.resData[10];
							rt = respData.resData[11];
						}
					}
				}
			} while ((loopnum < maxLoopNum) && (cmd != 2));

			// Only results 0, 48 and 89 go on to build transaction data. Any other result is
			// acknowledged and returned.
			if (rt == 0 || rt == 48 || rt == 89) {
			}
			else {
				isCommandRunning = false;
				rt = returnACK(r, respData);
				return rt;
			}

			IDTEMVData emvData = new IDTEMVData();

			// resData[11] is rewritten before respData is handed to returnACK. Result 48 becomes
			// 0x63, and 0 and 89 become 0x00.
			if (rt == 0) {
				emvData.result = 2;
				respData.resData[11] = 0x00;
			} else if (rt == 48) {
				emvData.result = 4;
				respData.resData[11] = 0x63;
			} else {
				emv_setAutoAuthenticateTransaction(false);
				emvData.result = 16;
				respData.resData[11] = 0x00;
			}

			// Bytes 12 and 13 give a big-endian length that includes the attribute byte at index
			// 14, which is why 1 is subtracted. For example, 00 0A gives 9 TLV bytes starting at
			// index 15. The upper bound keeps arraycopy within the reply.
			if (respData.resData.length > 18) {
				int len = (respData.resData[13] & 0xff)
						+ (respData.resData[12] & 0xff) * 256 - 1;
				if (len >= 0 && len <= respData.resData.length - 15) {
					byte attribute = respData.resData[14];
					byte[] tlvData = new byte[len];
					System.arraycopy(respData.resData, 15, tlvData, 0, tlvData.length);

					// Bit 0 of the attribute byte gives cardType and bit 1 gives encryptionMode.
					emvData.cardType = attribute & 0x01;
					emvData.encryptionMode = (attribute >> 1) & 0x01;

					Map<String, Map<String, byte[]>> tlvDict = Common
							.processTLV(tlvData);
					if (tlvDict != null) {
						emvData.unencryptedTags = tlvDict.get("tags");
						emvData.encryptedTags = tlvDict.get("encrypted");
						emvData.maskedTags = tlvDict.get("masked");
					}

					cardData = new IDTMSRData();
					cardData.result = emvData.result;
				}
			}

			// The flag is cleared before the listener runs, so the listener can start another
			// command.
			isCommandRunning = false;

			m_recListener.emvTransactionData(checkBypassCompletion(emvData));
			rt = returnACK(r, respData);
			return rt;
		} else {
			rt = 9;

			String fallback = "00";
			if (_allowFallback) {
				fallback = "01"; // allow fallback
			}

			byte[] baOtherAmount = null;
			if (unencryptedTags != null) {
				baOtherAmount = unencryptedTags.get("9F03");

				if (baOtherAmount != null) {
					if (baOtherAmount.length != 6)
						baOtherAmount = null;
				}
			}

			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				String strOtherAmount = String.format(Locale.US, "%.2f",
						amtOther);
				String[] numbers = strOtherAmount.split("\\.");
				long lOtherAmount = Long.valueOf(numbers[0]) * 100;

				if (numbers.length > 1) {
					if (numbers[1] != null) {
						if (numbers[1].length() == 1) {
							lOtherAmount += (Long.valueOf(numbers[1]) * 10);
						} else if (numbers[1].length() == 2) {
							lOtherAmount += Long.valueOf(numbers[1]);
						} else {
							lOtherAmount += Long.valueOf(numbers[1]
									.substring(0, 2));
						}
					}
				}

				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lOtherAmount % 100);
					byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
					baOtherAmount[i] = bcd;
					lOtherAmount = lOtherAmount / 100;
				}

				unencryptedTags.put("9F03", baOtherAmount);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
			String date = sdf.format(Calendar.getInstance().getTime());

			SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
			String time = sdf2.format(Calendar.getInstance().getTime());

			// transaction date (9A) and time (9F21), unless supplied by the caller
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				byte[] baDate = null;
				byte[] baTime = null;

				if (unencryptedTags != null) {
					baDate = unencryptedTags.get("9A");
					baTime = unencryptedTags.get("9F21");

					if (baDate != null) {
						if (baDate.length != 3)
							baDate = null;
					}

					if (baTime != null) {
						if (baTime.length != 3)
							baTime = null;
					}
				}

				if (baDate == null) {
					unencryptedTags.put("9A", Common.getBytesFromHexString(date));
				}

				if (baTime == null) {
					unencryptedTags.put("9F21", Common.getBytesFromHexString(time));
				}
			}

			String tagsString = Common.getTagString(unencryptedTags);

			// This list is appended only when _isTTK is set; otherwise nothing is appended.
			String additionalStrings = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
			if (!_isTTK) {
				additionalStrings = "";
			}

			String dataIn = fallback + Common.bytesToHex(baTimeout)
					+ Common.bytesToHex(baTimeout) + tagsString
					+ additionalStrings;
			byte[] data = Common.hexStringToByteArray(dataIn);

			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				// For these two reader types, waitForVivo runs before the start command is sent.
				waitForVivo();
			}

			int loopnum = 0;

			do {
				String command = Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 0x60, (byte) 0x10, data));
				// The reader is given two seconds more than the transaction timeout.
				r = sendCommand_helper(command, timeout + 2, respData);

				loopnum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}

					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						isCommandRunning = false;
						return 3;
					} else {
						rt = 9;
						int len = respData.resData.length;

						if (len > 11) {
							cmd = respData.resData[10];
							rt = respData.resData[11];
						}
					}
				}
			} while ((loopnum < maxLoopNum) && (rt != 99 || cmd != 0x60));

			// The method continues only when rt is 99, or when cmd is 0x61 with rt 1. Anything
			// else is acknowledged and returned.
			if (rt != 99 && (cmd != 0x61 || rt != 1)) {
				isCommandRunning = false;
				rt = returnACK(r, respData);
				return rt;
			}
		}

		// The second response is awaited on a separate thread with the same timeout plus 2. This
		// method returns the acknowledgement of the first reply without waiting for it.
		final int _timeout = timeout + 2;

		new Thread(new Runnable() {

			@Override
			public void run() {
				emv_secondResponse(_timeout, 1, null);
			}

		}).start();
		rt = returnACK(r, respData);
		return rt;
	}

	/**
	 * Enables or disables auto polling for EMV cards and stores the
	 * transaction parameters.
	 * 
	 * @param enabled
	 *            auto polling flag
	 * @param amount
	 *            contains amount to be authorized. (ex. 1.00)
	 * @param amtOther
	 *            Amount, other
	 * @param type
	 *            Transaction type
	 * @param timeout
	 *            contains amount of seconds to wait for the transaction.
	 * @param tags
	 *            contains list of configuration options in the format TAG1 LEN1
	 *            D1 TAG2 LEN2 D2 TAG3 LEN3 D3 ....
	 */
	public void device_enableAutoPollEMV(boolean enabled, double amount,
			double amtOther, int type, int timeout, byte[] tags) {
		// The values are stored in statics without any range check. The checks in
		// emv_startTransaction apply only when these values are later passed to it.
		emv_amount = amount;
		emv_amtOther = amtOther;
		emv_type = type;
		emv_timeout = timeout;
		emv_tags = tags;

		autoEMV = enabled;
	}

	/**
	 * Sets auto polling transaction parameters for EMV cards.
	 * 
	 * @param amount
	 *            contains amount to be authorized. (ex. 1.00)
	 * @param amtOther
	 *            Amount, other
	 * @param type
	 *            Transaction type
	 * @param timeout
	 *            contains amount of seconds to wait for the transaction.
	 * @param tags
	 *            contains list of configuration options in the format TAG1 LEN1
	 *            D1 TAG2 LEN2 D2 TAG3 LEN3 D3 ....
	 */
	public void emv_setTransactionParameters(double amount, double amtOther,
			int type, int timeout, byte[] tags) {
		// This sets the same statics as device_enableAutoPollEMV but leaves autoEMV unchanged.
		emv_amount = amount;
		emv_amtOther = amtOther;
		emv_type = type;
		emv_timeout = timeout;
		emv_tags = tags;
	}

	private IDTEMVData checkBypassCompletion(IDTEMVData emvData)
	{
		if (_isTTK == true && _bypassCompletion == true) {
			
			emvData.encryptedTags = null;
			emvData.maskedTags = null;
			emvData.unencryptedTags = null;
			
			_bypassCompletion = false;
		}

		return emvData; 
	}

	private void processLCDMessage(ResDataStruct resData) {
		byte[] display = new byte[resData.resData.length];
		System.arraycopy(resData.resData, 0, display, 0, resData.resData.length);

		int pos = 5;

		if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			pos = 14;
		}

		final byte mode = display[pos];

		int timeout = 30;

		if (mode == 0x01 || mode == 0x08) {
			timeout = (display[pos+3] & 0xFF) | ((display[pos+4] & 0xFF) << 8);
		}

		ResDataStruct toData = new ResDataStruct();
		String strApplication = Common.getDisplayMessage(display, toData);
		String[] theStrings = strApplication.split("\r\n");
		int langCnt = 0;

		// language selection: each entry is 4 bytes, language code at offset 2
		if (mode == 0x08) {
			int index;
			int msgLength = 0;
			if (display.length > pos + 10) {
				msgLength = ((display[pos+9] & 0xFF) | ((display[pos+10] & 0xFF) << 8));
			}
			langCnt = msgLength / 4;
			int maxLangCnt = Math.max(0, (display.length - pos - 10) / 4);
			if (langCnt > maxLangCnt) {
				langCnt = maxLangCnt;
			}
			theStrings = new String[langCnt];
			int[] langIndex = new int[langCnt];
			for (index = 0; index < langCnt; index++) {
				langIndex[index] = (display[pos+11+(index*4)] & 0xFF);
				if (display[pos+13+(index*4)] == 0x4E) {
					theStrings[index] = "" + (index+1) + ". English";
				} else if (display[pos+13+(index*4)] == 0x52) {
					theStrings[index] = "" + (index+1) + ". French";
				} else if (display[pos+13+(index*4)] == 0x53) {
					theStrings[index] = "" + (index+1) + ". Spanish";
				} else if (display[pos+13+(index*4)] == 0x48) {
					theStrings[index] = "" + (index+1) + ". Chinese";
				}
			}
		}

		UMLog.i("IDT_Device", "String = " + strApplication);
		UMLog.i("IDT_Device", "Number of Strings = " + theStrings.length);

        if ( theStrings.length > 0 )
		{
            for (int i = 0; i < theStrings.length; i++)
			{
                UMLog.i("IDT_Device", "Strings #" + theStrings.length + " = " + theStrings[i]);
            }
        }

		m_recListener.lcdDisplay(mode, theStrings, timeout);
		m_recListener.lcdDisplay(mode, theStrings, timeout, toData.resData, toData.settingValue);

	}

	private void processPINMessage(ResDataStruct resData) {
		// The one- and two-listener constructors give no PIN request listener to tell.
		if (m_recListenerPINRequest == null)
			return;
		byte[] rBytes = new byte[resData.resData.length];
		System.arraycopy(resData.resData, 0, rBytes, 0, resData.resData.length);

		int nIndex = 14;
		final byte bPINBlockFormat = rBytes[nIndex++];

		byte[] bKSN = null;
		byte[] bPAN = null;
		if (bPINBlockFormat == 0x00) {
			m_recListenerPINRequest.pinRequest(bPINBlockFormat, bKSN, bPAN, 0, 0, "");
		}
		else {
			if (bPINBlockFormat == 0x01 || bPINBlockFormat == 0x02) {
				int nLenL = (int)(rBytes[nIndex++]);
				int nLenH = (int)(rBytes[nIndex++]) * 256;
				int nLen = nLenL + nLenH;
				if (nLen > rBytes.length - nIndex - 2) {
					UMLog.i("IDT_Device", "Invalid KSN length = " + nLen);
					return;
				}
				if (nLen > 0) {
					bKSN = new byte[nLen];
					for (int i = 0; i < nLen; i++)
						bKSN[i] = rBytes[nIndex++];
				}
				nLenL = (int)(rBytes[nIndex++]);
				nLenH = (int)(rBytes[nIndex++]) * 256;
				nLen = nLenL + nLenH;
				if (nLen > rBytes.length - nIndex) {
					UMLog.i("IDT_Device", "Invalid PAN length = " + nLen);
					return;
				}
				if (nLen > 0) {
					bPAN = new byte[nLen];
					for (int i = 0; i < nLen; i++)
						bPAN[i] = rBytes[nIndex++];

				}
			}
			if (rBytes.length - nIndex < 10) {
				UMLog.i("IDT_Device", "Invalid PIN request length = " + rBytes.length);
				return;
			}
			nIndex += 2; // skip two bytes
			final int nTimeoutS = (int)(rBytes[nIndex++]);
			nIndex += 2; // skip two bytes
			final int nTimeoutM = (int)(rBytes[nIndex++]);
			nIndex += 2; // skip two bytes
			byte[] bLangId = new byte[2];
			bLangId[0] = rBytes[nIndex++];
			bLangId[1] = rBytes[nIndex++];
			String strLang = new String(bLangId);
			m_recListenerPINRequest.pinRequest(bPINBlockFormat, bKSN, bPAN, nTimeoutS, nTimeoutM, strLang);
		}
	}

	/**
	 * The class which facilitates communication with the supported devices.
	 *
	 */

    /**
     * Message received by the emv transaction
     */
    public void emv_secondResponse(int timeout, int returnByte, ResDataStruct respData) {

        UMLog.i("emv_secondResponse", "timeout: " + timeout);
        long startTime = System.currentTimeMillis();

        byte[] tlvData = null;
        int offset = 0;
        boolean retry = true;
        boolean receivedOK = false;

        IDTEMVData emvData = new IDTEMVData();

        // If returnByte is 4, the caller's respData is already the final response. Otherwise a new
        // local object replaces it, so the caller's object is left unchanged.
        if (returnByte == 4) {
            receivedOK = true;			// the first time respData is already
            // received
        } else {
            respData = new ResDataStruct();
            respData.ret = 0;
        }

        // returnByte never changes inside this loop, so the loop either is skipped or runs until a
        // break or return.
        while (!(returnByte == 4)) {		// skip this while if the first
            // responds is already received
            retry = emv_getDisplayMessage(timeout, startTime, respData);
            if (!retry) {
                break;
            }

            if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
                // emvCancelTransaction is static and is checked before each response is read. It
                // is not cleared here, so it stays set for later calls.
                if (emvCancelTransaction) {
                    emvData.result = 18;
                    m_recListener.emvTransactionData(emvData);
                    isCommandRunning = false;
                    return;
                }
                if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00) {
                    UMLog.i("IDT_Device", "resData.resData[0] == 0x00");
                } else if (respData.resData.length > 12 &&
                        respData.resData[10] == (byte) 0x60 &&
                        respData.resData[11] != (byte) 0x63) {
                    UMLog.i("IDT_Device", "Got the second response");
                    receivedOK = true;
                    respData.timeout = timeout;
                    break;
                } else if (respData.resData.length > 12 &&
                        respData.resData[10] == (byte) 0x61 &&
                        respData.resData[11] == (byte) 0x01) {
                    respData.timeout = timeout;
                    boolean last = false;
                    // A byte 14 of 1, 2 or 8 marks the last display message. The message is still
                    // handed to processLCDMessage before the return.
                    if (respData.resData.length > 14) {
                        if ((respData.resData[14] == (byte) 0x01) ||
                                (respData.resData[14] == (byte) 0x02) ||
                                (respData.resData[14] == (byte) 0x08)) {
                            last = true;
                        }
                        if (respData.resData.length > 24 && (respData.resData[24] == (byte) 0x13)) {
                            // A later call to emv_getDisplayMessage gets this longer timeout.
                            // startTime was taken once on entry, so every poll shares that start.
                            timeout = 260;
                        }
                    }
                    processLCDMessage(respData);
                    if (last) {
                        isCommandRunning = false;
                        return;
                    }
                } else if (respData.resData.length > 12 &&
                        respData.resData[10] == (byte) 0x61 &&
                        respData.resData[11] == (byte) 0x02) {
                    respData.timeout = timeout;
                    processPINMessage(respData);
                    isCommandRunning = false;
                    return;
                }
            } else {
                if (respData.resData.length > 1 && respData.resData[0] == (byte) 0x06) {
                    receivedOK = true;
                    respData.timeout = timeout;
                    break;
                }

                if (respData.resData.length > 3
                        && respData.resData[0] == (byte) 0x49
                        && respData.resData[1] == (byte) 0x72
                        && respData.resData[2] == (byte) 0x01) {

                    boolean last = false;

                    if (respData.resData.length > 5) {
                        if ((respData.resData[5] == (byte) 0x01) ||
                                (respData.resData[5] == (byte) 0x02) ||
                                (respData.resData[5] == (byte) 0x08)) {
                            last = true;
                        }
                    }

                    respData.timeout = timeout;
                    processLCDMessage(respData);

                    if (last) {
                        // After its last display message, MiniSmart II leaves isCommandRunning
                        // set.
                        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                            isCommandRunning = false;
                        }
                        return;
                    }
                } else if (respData.resData.length > 3
                        && respData.resData[0] == (byte) 0x49
                        && respData.resData[1] == (byte) 0x72
                        && respData.resData[2] == (byte) 0x03) {
                    int len = 0;
                    receivedOK = true;
                    if (respData.resData.length >= 11) {
                        byte[] currencyCode = new byte[2];
                        System.arraycopy(respData.resData, 7, currencyCode, 0, 2);
                        // The length is little-endian from bytes 9 and 10. For example, 0x05 0x01
                        // gives 261. It is used only when the bytes after index 11 can hold it.
                        len = respData.resData[9] & 0x00FF;
                        len |= (respData.resData[10] & 0x00FF) << 8;
                        if (len > 0 && len <= respData.resData.length - 11) {
                            byte[] data = new byte[len];
                            System.arraycopy(respData.resData, 11, data, 0, len);
                        }
                    }
                }
            }
        }

        UMLog.i("emv_secondResponse", "resData.resData: " + Common.base16Encode(respData.resData));

        // Leaving the loop without a recognised final response, for example when
        // emv_getDisplayMessage returns false, sets ret 3. Each branch below handles ret 3 as an
        // MSR-style result 8.
        if (!receivedOK) {
            respData.ret = 3;
        }
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {

            int index = 0;

            // A leading non-zero byte shifts the pattern check by one. resData must hold at least
            // index + 3 bytes.
            if (respData.resData[0] != 0) {
                index = 1;
            }

            if (respData.resData[index] == 0 &&
                    respData.resData[index + 1] == 0x0d &&
                    respData.resData[index + 2] == 0x00) {
                respData.ret = 3;
            }
        }

        // A returnByte outside 1 to 4 sets ret 9 and sends no callback.
        if (returnByte == 1 || returnByte == 2 || returnByte == 3 || returnByte == 4) {
            if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {

                if (respData.ret == 3) {
                    emvData.result = 8;
                    cardData = new IDTMSRData();
                    Common.parseCardData3in1(respData.resData, cardData);
                    emvData.msr_cardData = cardData;
                    m_recListener.emvTransactionData(checkBypassCompletion(emvData));

                    // For Augusta with returnByte 3, runEMVTransaction is cleared before the LED
                    // stage is set.
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA &&
                            returnByte == 3) {
                        runEMVTransaction = false;
                    }

                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                        emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
                    }

                    isCommandRunning = false;

                    return;
                }

                int len = respData.resData[0] & 0xFF;
                // The reversal and advise flags are read only when the length byte is 2. Otherwise
                // they keep their defaults.
                if (len == 2) {
                    if (respData.resData[1] == 0x02) {
                        emvData.result = 0;
                    }
                    emvData.emv_hasReversal = ((respData.resData[1] & (byte) 0x02) != 0);
                    emvData.emv_hasAdvise = ((respData.resData[1] & (byte) 0x01) != 0);
                }
                // The mask drops the two flag bits read above. For example, byte 1 = 0x02 and byte
                // 2 = 0x07 give 0*0x100 + 7 = 7. This assignment always overwrites the result set
                // above.
                emvData.result = (respData.resData[1] & 0x000000FC)*0x100 + respData.resData[2];
                if (emvData.result == 7) {
                    offset = 4;
                } else if (emvData.result == 17) {
                    offset = 4;
                    byte[] data = new byte[respData.resData.length - 2];
                    System.arraycopy(respData.resData, 2, data, 0, data.length);
                    respData.resData = data;
                } else {
                    offset = 4;
                }
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                if (respData.ret == 3) {
                    emvData.result = 8;
                    cardData = new IDTMSRData();
                    if (respData.resData != null)
                        Common.parseCardData3in1(respData.resData, cardData);
                    emvData.msr_cardData = cardData;
                    m_recListener.emvTransactionData(checkBypassCompletion(emvData));

                    isCommandRunning = false;
                    return;
                }

                int index = Common.indexOf(respData.resData, new byte[]{(byte) 0xdf, (byte) 0xee, 0x25});
                int len = respData.resData[index + 3] & 0xFF;
                if (len == 2) {
                    //vp3300
                    if (respData.resData[index + 4] == 0x02) {
                        emvData.result = 0;
                    }
                    emvData.emv_hasReversal = ((respData.resData[index + 4] & (byte) 0x02) != 0);
                    emvData.emv_hasAdvise = ((respData.resData[index + 4] & (byte) 0x01) != 0);
                }
                // The status bytes follow the tag at index + 4. The mask works as in the other
                // branch: 0x06 then 0x10 gives 0x04*0x100 + 16 = 1040.
                emvData.result = (respData.resData[index + 4] & 0x000000FC)*0x100 + respData.resData[index + 5];
                if (len == 2 && emvData.result == 7) {
                }
                // offset skips the 3 tag bytes, the length byte and len value bytes. For example,
                // index 15 and len 2 give offset 21.
                offset = index + len + 4;
            } else {
                if (respData.ret == 3) {
                    emvData.result = 8;
                    m_recListener.emvTransactionData(checkBypassCompletion(emvData));

                    isCommandRunning = false;
                    return;
                }

                emvData.result = respData.resData[1] * 0x100 + respData.resData[2];
                offset = 4;
            }

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                if (respData.resData.length > 13 && respData.resData[11] == (byte) 0x00 && respData.resData.length > offset) {
                    // The length is big-endian in bytes 12 and 13, minus one. For example, 0x01
                    // 0x05 gives 261 - 1 = 260. The bound check keeps the copy from index 15
                    // inside resData.
                    int bytes_len = (respData.resData[13] & 0xFF) + (respData.resData[12] & 0xFF) * 0x100 - 1;
                    if (bytes_len >= 0 && bytes_len <= respData.resData.length - 15) {
                        tlvData = new byte[bytes_len];
                        System.arraycopy(respData.resData, 15, tlvData, 0, tlvData.length);
                    }

                }
            } else {
                if (emvData.result != 7 && emvData.result != 17) {
                    // A response that starts with 0x15 produces no TLV data. tlvData then stays
                    // null for processTLV.
                    if (respData.resData[0] != 0x15 && respData.resData.length > offset) {
                        tlvData = new byte[respData.resData.length - offset];
                        System.arraycopy(respData.resData, offset, tlvData, 0, respData.resData.length - offset);
                    }
                }
            }

            // Result 16 is authenticated right away when auto authentication or fast EMV is on.
            // The transaction data callback comes after that call.
            if ((autoAuthentication || _isFastEMV) && emvData.result == 16) {
                respData.ret = emv_authenticateTransaction(null);
                // Only the low byte of the return code is compared.
                if ((respData.ret & 0xff) == 0x63) {
                    cardData = new IDTMSRData();
                    Common.parseCardData3in1(respData.resData, cardData);
                    emvData.msr_cardData = cardData;
                } else {
                    if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
                        // For this device family, any other authentication outcome is reported as
                        // this fixed result.
                        emvData.result = 20517;
                    }
                }
                m_recListener.emvTransactionData(checkBypassCompletion(emvData));

            } else {
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                    // Bit 0 of the flags byte is cardType and bit 1 is encryptionMode. For
                    // example, 0x03 gives 1 and 1.
                    emvData.cardType = 0;
                    if (respData.resData.length > 14) {
                        emvData.cardType = respData.resData[14] & 0x01;
                    }
                    emvData.encryptionMode = 0;
                    if (respData.resData.length > 14) {
                        emvData.encryptionMode = (respData.resData[14] >> 1) & 0x01;
                    }
                } else {
                    emvData.cardType= 0;
                    if (respData.resData.length > 3) {
                        emvData.cardType = respData.resData[3] & 0x01;
                    }
                    emvData.encryptionMode = 0;
                    if (respData.resData.length > 3) {
                        emvData.encryptionMode = (respData.resData[3] >> 1) & 0x01;
                    }
                }

                // Tag maps are copied only when processTLV returns a dictionary. Otherwise they
                // keep their defaults.
                Map<String, Map<String, byte[]>> TLVDict = com.zallatia.device.Common.processTLV(tlvData);
                if (TLVDict != null) {
                    emvData.unencryptedTags = TLVDict.get("tags");
                    emvData.encryptedTags = TLVDict.get("encrypted");
                    emvData.maskedTags = TLVDict.get("masked");
                }

                cardData = new IDTMSRData();
                // cardData starts with the EMV result. Parsing below may set it for a while and
                // then reset it.
                cardData.result = emvData.result;

                if (emvData.result == 7 || emvData.result == 17) {
                    if (respData.resData.length > 3) {
                        byte[] data;
                        int dataLen;
                        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                            if (_isTTK) {
                                // The TTK frame is a 2, then the full response length in
                                // little-endian, then the whole response, with no trailer.
                                dataLen = respData.resData.length + 3;
                                data = new byte[dataLen];
                                int packageLen = respData.resData.length;
                                int index = 0;
                                data[index++] = 2;
                                data[index++] = (byte) (packageLen & 0xFF);
                                data[index++] = (byte) ((packageLen >> 8) & 0xFF);
                                System.arraycopy(respData.resData, 0, data, 3, data.length - 3);
                                cardData.result = 7;
                                Common.parseCardData3in1(data, cardData);
                            } else {
                                // In this path the frame is rebuilt as 3 header bytes, the payload
                                // without the first 3 response bytes, then LRC, SUM and a closing
                                // 3. For example, a 20-byte response gives a 23-byte frame with
                                // packageLen 17.
                                dataLen = respData.resData.length - 3;
                                data = new byte[respData.resData.length + 3];
                                int packageLen = dataLen;
                                int index = 0;
                                data[index++] = 2;
                                data[index++] = (byte) (packageLen & 0xFF);
                                data[index++] = (byte) ((packageLen >> 8) & 0xFF);
                                System.arraycopy(respData.resData, 3, data, 3, data.length - 6);
                                String tmpStr = Common.base16Encode(respData.resData);
                                // Hex text from character 6 onward skips the first 3 response
                                // bytes, so LRC and SUM cover only the payload copied into data.
                                String sum = Common.getSUM(tmpStr.substring(6));
                                byte[] b = Common.getBytesFromHexString(Common.getLRC(tmpStr.substring(6)));
                                data[data.length - 3] = b == null ? 0x00 : b[0];
                                b = Common.getBytesFromHexString(sum);
                                data[data.length - 2] = b == null ? 0x00 : b[0];
                                data[data.length - 1] = 3;

                                Common.Response.parseCardDataAugusta(data, cardData);

                                // rawTrackData is the rebuilt frame without its 3 header and 3
                                // trailer bytes, so it holds the same bytes as resData from index
                                // 3.
                                cardData.rawTrackData = new byte[data.length - 6];
                                System.arraycopy(data, 3, cardData.rawTrackData, 0, data.length - 6);
                                cardData.result = 0;
                            }
                        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                            if (_isTTK) {
                                dataLen = respData.resData.length;
                                data = new byte[dataLen];
                                System.arraycopy(respData.resData, 0, data, 0, data.length);
                                // cardData.result is 7 while parsing and 0 after it. Both TTK
                                // settings take the same path here.
                                cardData.result = 7;
                                Common.parseCardData3in1(data, cardData);
                                cardData.result = 0;
                            } else {
                                dataLen = respData.resData.length;
                                data = new byte[dataLen];

                                System.arraycopy(respData.resData, 0, data, 0, data.length);
                                cardData.result = 7;
                                Common.parseCardData3in1(data, cardData);
                                cardData.result = 0;
                            }
                        } else {
                            dataLen = respData.resData.length + 3;
                            data = new byte[dataLen];
                            int packageLen = respData.resData.length;
                            int index = 0;
                            data[index++] = 2;
                            data[index++] = (byte) (packageLen & 0xFF);
                            data[index++] = (byte) ((packageLen >> 8) & 0xFF);
                            System.arraycopy(respData.resData, 0, data, 3, data.length - 3);
                            cardData.result = 7;
                            Common.parseCardData3in1(data, cardData);
                        }
                    }
                } else {
                    if (_isTTK) {
                        // This one-shot flag clears all tag maps and resets itself, so only one
                        // transaction is affected.
                        if (isEMV_Terminate_TTK) {
                            emvData.encryptedTags = null;
                            emvData.maskedTags = null;
                            emvData.unencryptedTags = null;
                            isEMV_Terminate_TTK = false;
                        } else if (cardData.result == 17) {
                            Common.parseCardData3in1(respData.resData, cardData);
                        } else {
                            // The result is set to this value only while parsing and is then reset
                            // to 0.
                            cardData.result = -2147483641;
                            Common.parseCardData3in1(respData.resData, cardData);
                            cardData.result = 0;
                        }
                    } else {
                        Common.parseCardData3in1(respData.resData, cardData);
                    }
                }
                emvData.msr_cardData = cardData;

                // Fast EMV waits 100 ms before processFastEMV. Interruption is ignored. Results 4
                // and 16 skip this step.
                if ((_isFastEMV) && (emvData.result != 4) && (emvData.result != 16)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }

                    processFastEMV(emvData);
                }
                m_recListener.emvTransactionData(checkBypassCompletion(emvData));

                // The command flag is cleared after the listener callback and before any LED
                // control.
                isCommandRunning = false;

                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                    // For Augusta, results other than 4 and 16 end the transaction and use the
                    // after-transaction LED stage. A returnByte of 3 also stops runEMVTransaction.
                    if (!((emvData.result == 4) || (emvData.result == 16))) {

                        if (returnByte == 3) {
                            runEMVTransaction = false;
                        }

                        emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);

                    } else {

                        // runEMVTransaction is cleared for result 4 only when returnByte is 2, a
                        // response was received in the loop, and neither autoComplete nor fast EMV
                        // is on.
                        if (!autoComplete && !_isFastEMV) {
                            if (emvData.result == 4) {
                                if (returnByte == 2 && receivedOK) {
                                    runEMVTransaction = false;
                                }
                            }
                        }

                        emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION, timeout);
                    }
                }
            }
        } else {
            respData.ret = 9;
        }
    }

    /**
     * Returns 1 without sending anything when no device is connected. MSR must not be null,
     * because its length is read first.
     */
    public int emv_callbackResponseMSR(byte[] MSR) {
        if (!device_isConnected()) {
            return 1;
        }

        int ret = 0;
        // The length goes into the command as 2 little-endian bytes. For example, 300 bytes gives
        // 2C 01. Lengths above 65535 lose their high bits.
        byte[] MSRlen = {(byte) (MSR.length & 0xff), (byte) ((MSR.length >> 8) & 0xff)};
        int timeout = 0;
        String hex_cmd = "";
        hex_cmd += com.zallatia.device.Common.bytesToHex(MSRlen) + com.zallatia.device.Common.bytesToHex(MSR);
        // The command is the fixed prefix, then the 2 length bytes, then MSR, all as hex text. The
        // timeout passed is 0.
        String command = "7249" + "03" + "06" + hex_cmd;
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r = sendCommand_helper(command, timeout, respData);

        ret = returnACK(r, respData);

        return ret;
    }

	/**
	 * @brief This class manages communication with iDTECH supported devices.
	 *
	 */

    public int emv_callbackResponsePIN(int PIN_inputStatus, byte[] KSN, byte[] customerInput)
    {
        // Both flags must be true, or the call is refused with 0x7400 before any device traffic
        // and before isCommandRunning is touched.
        if (!(readyForNextCommand && readyForCardSwipe))
            return 0x7400;
        if (!device_isConnected())
            return 1;
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        if (PIN_inputStatus == 0)
        {
            // A zero status sends a one-byte zero payload, and the KSN and customerInput arguments
            // are ignored.
            String commandStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x02, new byte[1]));
            sendCommandOnly_helper(commandStr,0);
        }
        else
        {
            if (customerInput==null || customerInput.length==0)
                return 0x6B00;
            int index=0;
            byte[] theCMD = new byte[(KSN==null?0:KSN.length)+customerInput.length+5]; // 3 header bytes before the KSN, 2 before the PIN block
            // Layout example: a 10-byte KSN and an 8-byte PIN block give 23 bytes: status, 0x0A,
            // 0x00, the 10 KSN bytes, 0x08, 0x00, the 8 PIN bytes.
            theCMD[index++] = (byte)PIN_inputStatus;
            theCMD[index++] = KSN==null?0:(byte)KSN.length;
            theCMD[index++] = 0;
            if (KSN!=null && KSN.length>0)
            {
                for (int i=0; i<KSN.length; i++)
                    theCMD[index++] = KSN[i];
            }
            theCMD[index++] = (byte)customerInput.length;
            theCMD[index++] = 0;
            for (int i=0; i<customerInput.length; i++)
                theCMD[index++] = customerInput[i];
            String commandStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x02, theCMD));
            sendCommandOnly_helper(commandStr,0);
        }
        // Burst mode follows the PIN status: it is off only when the status is zero.
        if(PIN_inputStatus == 0){
			isBurstModeOn = false;
		}else{
			isBurstModeOn = true;
		}
		// The seated flag is kept only when burst mode is off and auto poll is on.
		if ((isBurstModeOn || !isAutoPollOn )) {
			cardSeated = false;
		}
		isCommandRunning = false;
        // The timeout is copied into a final local so the Runnable can capture it. Changes to
        // _timeout after this point do not reach the worker.
        final int timeout = _timeout;
        // The method returns 0 once the command is sent. The follow-up response is handled on this
        // new thread, not by the caller.
        new Thread(new Runnable() {
			@Override
			public void run() {
				emv_secondResponse(timeout, 1, null);
			}
		}).start();
        return 0;
    }

    public int emv_completeTransaction(boolean bReversal, byte[] authResponseCode, byte[] issuerAuthData, byte[] script, byte[] outputTags) {
        String commandStr;
        if (bReversal)
        	commandStr = "00"; // communication error
        else
    	    commandStr = "01"; // NO error
        // These three device types use the opposite result byte: reversal is "01" and success is
        // "00".
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
        	if (bReversal)
                commandStr = "01"; // communication error
            else
        	    commandStr = "00"; // NO error
        }
      byte[] T8A = new byte[2];
  			byte[] T91 = new byte[2];
  			
    	// The unsupported-device code 20 is returned before the connection check, so it wins over
    	// code 1.
    	if (!isICCDeviceSelected()|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB){
    		return 20;
    	}
        
    	if (!device_isConnected())
    		return 1;
    	
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
        	runEMVTransaction = true;    		
    	}
        
        // Tag 8A (authorization response code), optional tag 91 (issuer authentication data), scripts and tags
        if (!bReversal) 
        {
        	// The authorization response code must be exactly 2 bytes. The three optional arrays
        	// treat null as empty and reject anything over 2032 bytes.
        	if (authResponseCode==null){
        		isCommandRunning = false;
        		return 0x6b00;
        	}
        	if (authResponseCode.length!=2){
        		isCommandRunning = false;
        		return 0x6b00;
        	}
        	if (issuerAuthData==null)
        		issuerAuthData = new byte[0];
	  		else if (issuerAuthData.length > 2032){
	  			isCommandRunning = false;
	  			return 0x6b00;
	  		}
        	if (script==null)
        		script = new byte[0];
	  		else if (script.length > 2032){
	  			isCommandRunning = false;
	  			return 0x6b00;
	  		}
	  		if (outputTags==null)
	  			outputTags = new byte[0];
	  		else if (outputTags.length > 2032){
	  			isCommandRunning = false;
	  			return 0x6b00;
	  		}
	  		
			// Example: an authResponseCode of {0x30,0x30} appends "8A023030".
			T8A[0] = (byte) 0x8a;
			T8A[1] = (byte) authResponseCode.length;
			commandStr += Common.getHexStringFromBytes(T8A);
			commandStr += Common.getHexStringFromBytes(authResponseCode);
			// Tag 91 is written only when issuer data is present. The script, by contrast, is
			// appended as is, with no tag or length added.
			if (issuerAuthData.length>0) {
				T91[0] = (byte) 0x91;
				T91[1] = (byte) issuerAuthData.length;
				commandStr += Common.getHexStringFromBytes(T91);
				commandStr += Common.getHexStringFromBytes(issuerAuthData);
			}
			
			if (script.length>0)
				commandStr += Common.getHexStringFromBytes(script);
	  		if (outputTags.length>0)
			{
				String tempTags = Common.getHexStringFromBytes(outputTags);
				// The match is made on the hex text. When it is found, those ten characters are
				// removed and _bypassCompletion is set for later use.
				if (IDT_Device._isTTK && tempTags.contains("DFEF510101")){
					tempTags = tempTags.replace("DFEF510101", "");
					_bypassCompletion = true;
				}
	            commandStr += tempTags;
			}
	  		if (IDT_Device._isTTK){
	  			commandStr += "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
	  		}
        }
        
        // Status 9 is what the caller gets when the device returns no data at all.
        int status = 9;
        TaskManager.TaskStartRet r;
        int loopNum = 0;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){
        	r = sendCommand_helper("724603"+commandStr,IDT_Device._timeout,respData);
        	if (respData.resData == null || respData.resData.length == 0) {
        		isCommandRunning = false;
        		return status;
        	}
        	byte[] x = respData.resData;

        	// The checks run in this order: a 9-byte reply with 0x15 at index 3, then a 3-byte
        	// reply starting 0x15, then any 2-byte reply. The two status bytes are read high
        	// first, so 0x00,0x05 gives 5.
        	if (respData.resData.length == 9 && x[3] == 0x15){
        		isCommandRunning = false;
				status = ((x[4] & 0xFF) * 256 + (x[5] & 0xFF));
				return status;
			}
			
			if (respData.resData.length == 3 && x[0] == 0x15){
				isCommandRunning = false;
				status = ((x[1] & 0xFF) * 256 + (x[2] & 0xFF));
				return status;
			}
			if(respData.resData.length == 2){
				isCommandRunning = false;
				status = ((x[0] & 0xFF) * 256 + (x[1] & 0xFF));
				return status;
			}
			if (r != TaskStartRet.SUCCESS){
				isCommandRunning = false;
				status = ((x[1] & 0xFF) * 256 + (x[2] & 0xFF));
				return status;
			}
    
        }else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
        	if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
        		// Waits in 100 ms steps for runLEDControl to clear, with no upper bound.
        		// runEMVTransaction was already set above.
        		while (runLEDControl)
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
        	}
        	r = sendCommand_helper("72460503"+commandStr,IDT_Device._timeout,respData);
	    	if (respData.resData == null || respData.resData.length == 0) {
	    		isCommandRunning = false;
	    		return status;
	    	}
	    	
	    	byte[] x = respData.resData;

	    	if (respData.resData.length == 9 && x[3] == 0x15){
	    		isCommandRunning = false;
				status = ((x[4] & 0xFF) * 256 + (x[5] & 0xFF));
				return status;
			}
			
			if (respData.resData.length == 3 && x[0] == 0x15){
				isCommandRunning = false;
				status = ((x[1] & 0xFF) * 256 + (x[2] & 0xFF));
				return status;
			}
			if(respData.resData.length == 2){
				isCommandRunning = false;
				status = ((x[0] & 0xFF) * 256 + (x[1] & 0xFF));
				return status;
			}
			if (r != TaskStartRet.SUCCESS){
				isCommandRunning = false;
				status = ((x[1] & 0xFF) * 256 + (x[2] & 0xFF));
				return status;
			}
			// the final result is collected on a separate thread
			final int timeout = _timeout;
			new Thread(new Runnable() {
				@Override
				public void run() {
					emv_secondResponse(timeout, 3, null);
				}
			}).start();
        }else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
        	// When a cancel has been flagged, 0x1800 is returned without sending the command.
        	if (emvCancelTransaction) {
        		isCommandRunning = false;
        		return 0x1800;
        	}
        	int sres = 0x09;
			int sexecres = 0x00;
			loopNum = 0;
			// loopNum starts at 0 and the bound is 1, so the body runs exactly once. The status
			// test only matters if the bound is raised.
			do{
    			byte[] data = Common.grsiP2Command((byte)0x02, (byte)0x06, Common.getBytesFromHexString(commandStr));
    			String write = Common.getHexStringFromBytes(data);
    			r = sendCommand_helper(write,IDT_Device._timeout,respData);
       
    			loopNum++;
    			if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null){
						isCommandRunning = false;
						return 21;
					}
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
						isCommandRunning = false;
						return 3;
					}
					else {
						sres = 0x09;
						sexecres = 0x00;
					}
					int len = respData.resData.length;
	    			if (len > 11){
	    				// Without more than 11 bytes, the defaults 0x09 and 0x00 stay in place.
	    				sres = respData.resData[11];
	    				sexecres = respData.resData[10];
	    			}
				}
			}while(loopNum < maxLoopNum && (sres != 0x00 || sexecres != 0x02));
			isCommandRunning = false;
			// A failed send or a missing reply leaves no result to decode.
			if (r != TaskStartRet.SUCCESS)
				return returnACK(r, respData);
			IDTEMVData emvData = new IDTEMVData();
			byte[] temptag = { (byte) 0xdf, (byte) 0xee, (byte) 0x25 };
			int fIndex = Common.indexOf(respData.resData, temptag);
    		// The bound guarantees the length byte at +3 and the two value bytes at +4 and +5
    		// exist.
    		if (fIndex != -1 && fIndex + 5 < respData.resData.length) {
				int len = respData.resData[fIndex+3] & 0xFF;
				if (len == 2){
					if (respData.resData[fIndex+4] == 2)
						emvData.result = 0;
					// Bit 0x02 of the first value byte marks a reversal and bit 0x01 an advise.
					// These low two bits are masked out of result, so bytes 0x02,0x00 give
					// hasReversal true, hasAdvise false and result 0.
					emvData.emv_hasReversal = (respData.resData[fIndex+4] & 0x02) != 0;
					emvData.emv_hasAdvise = (respData.resData[fIndex+4] & 0x01) != 0;
				}
				emvData.result = (respData.resData[fIndex+4] & 0xFC) * 256 + respData.resData[fIndex+5];
			} else {
				// Without tag DFEE25, result falls back to 2 when sres was 0x00 and to 3
				// otherwise.
				if (sres == 0x00)
					emvData.result = 2;
				else
					emvData.result = 3;
			}
    		if (respData.resData.length > 18){
				// Bytes 12..13 are a big-endian length that includes the card mode byte at 14. For
				// example, 0x00,0x21 gives 32 TLV bytes copied from offset 15.
				int len = (respData.resData[13] & 0xFF) + (respData.resData[12] & 0xFF) * 256 - 1;
				if (len >= 0 && len <= respData.resData.length - 15) {
					byte cardMode = respData.resData[14];
					byte[] buffer = new byte[len];
					System.arraycopy(respData.resData, 15, buffer, 0, buffer.length);
					// Bit 0 of the card mode byte is the card type and bit 1 is the encryption
					// mode.
					emvData.cardType = cardMode & 0x01;
					emvData.encryptionMode = (cardMode >> 1) & 0x01;
					Map<String, Map<String, byte[]>> tlvDict = Common.processTLV(buffer);
					if (tlvDict != null){
						emvData.unencryptedTags = tlvDict.get("tags"); 
						emvData.encryptedTags = tlvDict.get("encrypted"); 
						emvData.maskedTags = tlvDict.get("masked");
					}
					cardData = new IDTMSRData();
					cardData.result = emvData.result;
				}
			}
    		isCommandRunning = false;
    		if (_isFastEMV){
    			processFastEMV(emvData);
    		}
    		// The listener receives the data after any fast-EMV processing, passed through
    		// checkBypassCompletion.
    		m_recListener.emvTransactionData(checkBypassCompletion(emvData));
    		status = returnACK(r, respData);
    		return status;
    		
        }else {
    		if (emvCancelTransaction) {
    			isCommandRunning = false;
    			return 0x1800;
    		}
    		int sres = 0x09;
    		int sexecres = 0x00;
    		loopNum = 0;
    		do {
    			byte[] data = Common.grsiP2Command((byte)0x60, (byte)0x12, Common.getBytesFromHexString(commandStr));
    			String write = Common.getHexStringFromBytes(data);
   
    			r = sendCommand_helper(write,IDT_Device._timeout,respData);
    			loopNum++;
    			if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null){
						isCommandRunning = false;
						return 21;
					}
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
						isCommandRunning = false;
						return 3;
					}
					else {
						sres = 0x09;
						sexecres = 0x00;
					}
					int len = respData.resData.length;
	    			if (len > 11){
	    				sres = respData.resData[11];
	    				sexecres = respData.resData[10];
	    			}
				}
    		} while (loopNum < maxLoopNum && (sres != 0x63 || sexecres != 0x60));
    		// Only sres 0x63 hands off to the second-response thread. Any other value returns the
    		// ACK status directly.
    		if (sres != 0x63){
    			isCommandRunning = false;
    			status = returnACK(r, respData);
    			return status;
    		}
    		// the final result is collected on a separate thread
    		final int timeout = _timeout;
    		new Thread(new Runnable() {
				@Override
				public void run() {
					emv_secondResponse(timeout, 3, null);
				}
			}).start();
    	}
        status = returnACK(r, respData);
        return status;
    }
    
    public int emv_retrieveTransactionResult(byte[] tagIDList, Map<String, Map<String,byte[]>> tagsDict) {
    	if (!(readyForNextCommand && readyForCardSwipe))
            return 0x7400;
    	
    	 if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
    		connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
         	connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB&&
         	connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
    	    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
    		return 20;
    	}
    	if (!device_isConnected())
    		return 1;
    	if (tagsDict == null){
    		return 0x6b00; 	
    	}
    	if (tagIDList==null || tagIDList.length==0 || tagIDList.length > 2032)
    		return 0x6b00;
    	
    	ResDataStruct respData = new ResDataStruct();
    	int status = 0;
    	
    	isCommandRunning = true;
        waitForNotification();
        TaskStartRet r ;
    	
    	if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
    		// Example: 6 tag bytes send "72460701" + "06" + "00" followed by 12 hex characters.
    		r = sendCommand_helper("72460701"+String.format(Locale.US, "%02X", (byte) tagIDList.length)+"00"+Common.getHexStringFromBytes(tagIDList),0,respData);
    		if (respData.resData != null){
    			if (respData.resData.length > 7 && respData.resData[3] == 0x06){
					// The TLV data starts at offset 4. The last 3 bytes are left out, along with
					// the 4 header bytes.
					int len = respData.resData.length - 7;
					byte[] tlvString = new byte[len];
					System.arraycopy(respData.resData, 4, tlvString, 0, len);
					Map<String, Map<String, byte[]>> tagP = Common.processTLV(tlvString);
					tagsDict.putAll(tagP);
				}
    		}
    	} else {
    		int sres = 0x09;
    		int sexecres = 0x00;
    		int loopNum = 0;
    		do {
				byte[] data = Common.grsiP2Command((byte)0x60, (byte)0x13, tagIDList);
    			String write = Common.getHexStringFromBytes(data);
				
				r = sendCommand_helper(write,IDT_Device._timeout,respData);
				loopNum++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null){
						isCommandRunning = false;
						return 21;
					}
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
						isCommandRunning = false;
						return 3;
					}
					else {
						sres = 0x09;
						sexecres = 0x00;
					}
					
					if (respData.resData.length > 11){
						sres = respData.resData[11];
						sexecres = respData.resData[10];
					}
				}
    		} while(loopNum < maxLoopNum && (sres!=0x00 || sexecres!=0x60));
    		if (sres != 0x00){
    			isCommandRunning = false;
    			return returnACK(r, respData);
    		}

    		int dataLen = 0;
    		// Bytes 12..13 are a big-endian length that counts the card status byte at 14. That is
    		// why dataLen must exceed 1 and only dataLen-1 bytes are copied from offset 15.
    		if (respData.resData.length > 13)
    			dataLen = ((int)respData.resData[12] & 0xFF)<<8 | ((int)respData.resData[13] & 0xFF);
    		
    		if(dataLen>1 && dataLen <= respData.resData.length - 14){
    			byte cardStatus = respData.resData[14];
        		byte[] tlvString = new byte[dataLen-1];
        		System.arraycopy(respData.resData, 15, tlvString, 0, dataLen-1);
        		Map<String, Map<String, byte[]>> returnTags = Common.processTLV(tlvString);

        		tagsDict.putAll(returnTags);        	
    		}
    		
    	}
    	status = returnACK(r, respData);
    	convertIDG(respData,0);
    	isCommandRunning = false;
    	respData.statusCode = status;
    	return status;
    }
     
    public int emv_cancelTransaction(ResDataStruct respData) {
    	TaskStartRet r;
    	
        if (respData == null)
        {
            return 0x6b00;
        }
    	if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
    		respData.statusCode = 20;
    		return 20;
    	}
        isCommandRunning = true;
        waitForNotification();

    	int status = 21;
    	int loopNum = 0;
    	if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB||
    	   connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V|| connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||				
    	   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || 
    	   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
    	   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
    		// The flag is raised before the cancel is sent, so emv_completeTransaction returns
    		// 0x1800 without sending its command.
    		emvCancelTransaction = true;
	    	int sres = 0x09;
			int sexecres = 0x00;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			do {
				
				byte[] data = Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0]);
				String write = Common.getHexStringFromBytes(data);
				r = sendCommand_helper(write,0,respData); 
				
				loopNum++;
				if (r == TaskStartRet.NO_RESPONSE){
    				// NO_RESPONSE is recorded as 0x15 followed by a 500 ms pause. With a bound of
    				// 1, no resend follows.
    				sres = 0x15;
    				try {
        				Thread.sleep(500);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    			}
				if (r == TaskStartRet.SUCCESS) {
					// The return value here stays 21 while statusCode is set to 0x15.
					if (respData.resData == null){
						sres = 0x15;
	    				cancelTransaction = false;
	    				isCommandRunning = false;
	    				respData.statusCode = 0x15;
	    				return status;
					}
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
						// A single 0x00 byte ends the call with status 3.
						if (loopNum >= 1){
			    			cancelTransaction = false;
			    			isCommandRunning = false;
			    			respData.statusCode = 0x03;
                            status = 0x03;
                            return status;
						}
						sres = 0x00;
						sexecres = 0x00;
					}
					else {
						sres = 0x09;
						sexecres = 0x00;
					}
					if (respData.resData.length > 11){
						sres = respData.resData[11];
						sexecres = respData.resData[10];
						// Any nonzero device status is folded into 0x09.
						if (sres != 0x00)
							sres = 0x09;
					}
				}
			} while(loopNum < maxLoopNum && ((sres==0x00 && sexecres != 0x05) || sres == 0x15));
    	} else {
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
        		runEMVTransaction = true;
        		
        		while (runLEDControl)
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
        	}
    		
    		r = sendCommand_helper("724606",0,respData);
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
    			runEMVTransaction = false;
        		// For Augusta the LED update runs on its own thread, and that thread clears
        		// isCommandRunning when it finishes. This is why the flag is left set below for
        		// that device.
        		new Thread(new Runnable() {
					@Override
					public void run() {
						emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, 5);
						isCommandRunning = false;
					}
				}).start();
        		
        	}
    	}
    	status = returnACK(r, respData);
    	convertIDG(respData,0);
    	if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
    		isCommandRunning = false;
    	respData.statusCode = status;
    	return status;
    }

	public void emv_lcdControlResponse(byte LCDStatus, byte cashboxStatus)
	{
		// The array is rebuilt on every call as [LCDStatus, 0x01, 0x00, cashboxStatus].
		lcd_data = new byte[4];
		lcd_data[0] = LCDStatus;
		lcd_data[1] = 0x01;
		lcd_data[2] = 0x00;
		lcd_data[3] = cashboxStatus;
		
		// The static timeout is copied into a local so the anonymous Runnable can capture it. This
		// also fixes the value at call time.
		int timeout = _timeout;
		
		new Thread(new Runnable() {
		     public void run() {
		    	 emv_secondResponse(timeout,1,null);
		     }
		}).start();
	}
	
	public int emv_getEMVKernelVersion(StringBuilder dataOut)
	{
		int returnCode = -1;
		
		// UniPay devices, or any device without ICC selected, get 20. Kiosk III and Vendi skip
		// this check, but they still get 20 from the ICC check below if ICC is not selected.
		if ((!isICCDeviceSelected()) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI){
				returnCode = 20;
				return 20;
			}
		}
		// The readiness check comes after the device-type check here. The check-value methods run
		// it first.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		
		if (!isICCDeviceSelected()) {
			return 20;
		}
		
		if (!device_isConnected()) {
			returnCode = 1;
		}		
		else if (dataOut == null){
			return 27392;
		}
		else{			
			ResDataStruct respData = new ResDataStruct();
			int rt = 9;
			int cmd = 0;
			int loopNum = 0;
			
			// The flag is raised before waiting. Each exit below clears it again.
			IDT_Device.isCommandRunning = true; 
			
			waitForNotification();
			
			TaskManager.TaskStartRet r;
    		
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT      || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB       || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
    			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
    				waitForVivo();
    			}
    		
	    		do {
	    			byte[] fullcmd = Common.grsiP2Command((byte)0x29, (byte)0x06, new byte[0]);
				
	    			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
				
	    			r = sendCommand_helper(sfullcmd, 0, respData);
		    			
	    			loopNum += 1; 
	    			if (r == TaskManager.TaskStartRet.SUCCESS) {
	    				// A null response gives 21, and a lone zero byte gives 3. Both exits clear
	    				// isCommandRunning first.
	    				if (respData.resData == null) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 21;
	    					return 21;
	    				}
							
	    				if (respData.resData.length == 1 && respData.resData[0] == 0) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 3;						
	    					return 3;
	    				}
						
	    				rt = 9;
	    				int len = respData.resData.length;
		
	    				// Indexes 10 and 11 are only read when the response has more than 11
	    				// bytes. A shorter reply leaves rt at 9, and the loop condition then
	    				// treats it as a failure.
	    				if (len > 11) {
	    					rt = respData.resData[11];
	    					cmd = respData.resData[10];
		
	    					// Any nonzero status is collapsed to 9, so only zero versus nonzero
	    					// survives.
	    					if (rt != 0) {
	    						rt = 9;
	    					}
	    				}
	    			}
	    		} while (loopNum < maxLoopNum && (rt != 0 || cmd != 0x29));
    		}
    		else {
    			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
    			{
    				r = sendCommand_helper("72460802",0,respData);
    			}
    			else 
    			{
    				r = sendCommand_helper("72460802",0,respData);
    			}
    		}
    			
    		returnCode = returnACK(r,respData);
			
    		convertIDG(respData,0);
		
    		String version = Common.getAsciiFromByte(respData.resData);
    		
    		// The text is appended, so anything already in dataOut stays in front of the version.
    		dataOut.append(version);
    		
    		IDT_Device.isCommandRunning = false;		
    		respData.statusCode = returnCode;
		
    		return returnCode;
		}
		
		return returnCode;
}
	
	/**
	 * A null respData is rejected with 27392 before any other check. After that, statusCode always
	 * mirrors the returned code.
	 */
	public int emv_getEMVKernelCheckValue(ResDataStruct respData) {
		int returnCode = -1;
		
		if (respData == null) 
		{
			returnCode = 27392;
			return returnCode;
		}
		
		if (!readyForNextCommand || !readyForCardSwipe) 
		{
			respData.statusCode = 29696;
			returnCode = 29696;
			return returnCode;
		}
		
		if ((!isICCDeviceSelected()) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI){
				respData.statusCode = 20;
				return 20;
			}
		}
		
		if (!device_isConnected()) {
			respData.statusCode = 1;
			returnCode = 1;
		}		
		else {	
			int rt = 9;
			int cmd = 0;
			int loopNum = 0;
			
			IDT_Device.isCommandRunning = true; 
			
			waitForNotification();
			
			TaskManager.TaskStartRet r;
    		
    		// VP8800 is not in this list, so it takes the "7246" path below.
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT      || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB       || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
    			// Within this list, only VP3300_AJ and UniPay I_V wait for the Vivo side before
    			// sending.
    			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
    				waitForVivo();
    			}
    		
	    		do {
	    			byte[] fullcmd = Common.grsiP2Command((byte)0x29, (byte)0x08, new byte[0]);
				
	    			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
				
	    			r = sendCommand_helper(sfullcmd, 0, respData);
		    			
	    			loopNum += 1; 
	    			if (r == TaskManager.TaskStartRet.SUCCESS) {
	    				if (respData.resData == null) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 21;
	    					return 21;
	    				}
							
	    				if (respData.resData.length == 1 && respData.resData[0] == 0) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 3;						
	    					return 3;
	    				}
						
	    				rt = 9;
	    				int len = respData.resData.length;
		
	    				if (len > 11) {
	    					rt = respData.resData[11];
	    					cmd = respData.resData[10];
		
	    					if (rt != 0) {
	    						rt = 9;
	    					}
	    				}
	    			}
	    		} while (loopNum < maxLoopNum && (rt != 0 || cmd != 0x29));
	    		
	    		returnCode = returnACK(r,respData);
	    		
	    		convertIDG(respData, 2);
    		}
    		else {
    			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
    			{
    				r = sendCommand_helper("72460901",0,respData);
    			}
    			else 
    			{
    				r = sendCommand_helper("72460901",0,respData);
    			}
    			
    			returnCode = returnACK(r,respData);
    			
    			convertIDG(respData, 0);
    		}
    		
    		IDT_Device.isCommandRunning = false;		
    		respData.statusCode = returnCode;
		
    		return returnCode;
		}
		
		return returnCode;
	}
	
	public int emv_getEMVConfigurationCheckValue(ResDataStruct respData) {
		int returnCode = -1;
		
		if (respData == null) 
		{
			returnCode = 27392;
			return returnCode;
		}
		
		if (!readyForNextCommand || !readyForCardSwipe) 
		{
			respData.statusCode = 29696;
			returnCode = 29696;
			return returnCode;
		}
		
		if ((!isICCDeviceSelected()) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI){
				respData.statusCode = 20;
				return 20;
			}
		}
		
		if (!device_isConnected()) {
			respData.statusCode = 1;
			returnCode = 1;
		}		
		else {	
			int rt = 9;
			int cmd = 0;
			int loopNum = 0;
			
			IDT_Device.isCommandRunning = true; 
			
			waitForNotification();
			
			TaskManager.TaskStartRet r;
    		
    		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT      || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB       || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ) {
    			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
    				waitForVivo();
    			}
    		
	    		do {
	    			byte[] fullcmd = Common.grsiP2Command((byte)0x29, (byte)0x09, new byte[0]);
				
	    			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
				
	    			r = sendCommand_helper(sfullcmd, 0, respData);
		    			
	    			loopNum += 1; 
	    			if (r == TaskManager.TaskStartRet.SUCCESS) {
	    				if (respData.resData == null) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 21;
	    					return 21;
	    				}
							
	    				if (respData.resData.length == 1 && respData.resData[0] == 0) {
	    					IDT_Device.isCommandRunning = false;
	    					respData.statusCode = 3;						
	    					return 3;
	    				}
						
	    				rt = 9;
	    				int len = respData.resData.length;
		
	    				if (len > 11) {
	    					rt = respData.resData[11];
	    					cmd = respData.resData[10];
		
	    					if (rt != 0) {
	    						rt = 9;
	    					}
	    				}
	    			}
	    		} while (loopNum < maxLoopNum && (rt != 0 || cmd != 0x29));
	    		
	    		returnCode = returnACK(r,respData);
	    		
	    		convertIDG(respData, 2);
    		}
    		else {
    			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
    			{
    				r = sendCommand_helper("72460902",0,respData);
    			}
    			else 
    			{
    				r = sendCommand_helper("72460902",0,respData);
    			}
    			
    			returnCode = returnACK(r,respData);
    			
    			convertIDG(respData, 0);
    		}
    						
    		IDT_Device.isCommandRunning = false;		
    		respData.statusCode = returnCode;
		
    		return returnCode;
		}
		
		return returnCode;
	}
	
	public int emv_authenticateTransaction(byte[] data) 
	{
		int returnCode = -1;

		if ((!isICCDeviceSelected())
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) 
		{
			returnCode = 20;
			return 20;
		}

		if (!device_isConnected()) 
		{
			returnCode = 1;
		} 
		else
		{
			IDT_Device.isCommandRunning = true;

			waitForNotification();

			int dataLength = 0;

			if (data == null) 
			{
				data = new byte[0];
			} 
			else if (data != null && data.length > 2032) 
			{
				IDT_Device.isCommandRunning = false;
				return 27392;
			}

			// TTK mode: append the fixed tag list to the requested tags
			if (_isTTK)
			{
				String _ttkTagList = "";

				if (_isTTK) 
				{
					_ttkTagList = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
				}

				// The fixed tag list is appended after the caller's bytes, through a hex round
				// trip.
				String _hex = Common.getHexStringFromBytes(data);
				data = Common.getByteArray(_hex  + _ttkTagList);				
			}

			int rt = 9;
			int cmd = 0;
			int loopNum = 0;

			if (data == null) 
			{
				dataLength = 0;
			} 
			else 
			{
				dataLength = data.length;
			}

			// This flag is set only for Augusta.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
			{
				runEMVTransaction = true;
			}

			ResDataStruct respData = new ResDataStruct();
			
			TaskManager.TaskStartRet r;
			
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT      || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB       || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) 
			{
				// A pending cancel ends the call with 6144 before anything is sent.
				if (emvCancelTransaction) 
				{
					IDT_Device.isCommandRunning = false;
					returnCode = 6144;
					return 6144;
				}
				
				// A zero timeout is replaced with 30. The write goes to the static field, so later
				// calls and the second-response thread below also see 30.
				if (_timeout == 0) { 
					_timeout = 30; 
				}

				// Big-endian here, high byte first: a timeout of 30 gives 0x00 0x1E. The non-grsi
				// path below uses the opposite byte order.
				byte[] baTimeout = new byte[] { (byte) (IDT_Device._timeout >> 8 & 0xFF), (byte) (IDT_Device._timeout & 0xFF) };

				// Payload layout is [forceOnline flag][timeout high][timeout low][data...]. For
				// example, 5 bytes of data give an 8-byte payload.
				byte[] newData = new byte[dataLength + 3];
				
				newData[0] = (IDT_Device._forceOnline == true ? (byte) 0x01 : (byte) 0x00);
				
				System.arraycopy(baTimeout, 0, newData, 1, 2);
				
				if (dataLength > 0) 
				{					
					System.arraycopy(data, 0, newData, 3, data.length);
				}

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)            waitForVivo();
				else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)       waitForVivo();

				do 
				{
					String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x11, newData));
					
					r = sendCommand_helper(command, 0, respData);
					
					loopNum += 1;
					
					if (r == TaskManager.TaskStartRet.SUCCESS) 
					{
						if (respData.resData == null) 
						{
							IDT_Device.isCommandRunning = false;
							return 21;
						}

						if (respData.resData.length == 1 && respData.resData[0] == 0) 
						{
							IDT_Device.isCommandRunning = false;
							return 3;
						}

						rt = 9;
						
						int len = respData.resData.length;

						if (len > 11) 
						{
							rt = respData.resData[11];
							cmd = respData.resData[10];
						}
					}
				} while (loopNum < maxLoopNum && (rt != 0x63 || cmd != 0x60));
				
				// A successful start needs status 0x63 at index 11. Unlike the other commands, rt
				// is not collapsed to 9. Any other status returns here, before the second-response
				// thread is started.
				if (rt != 0x63) 
				{
					IDT_Device.isCommandRunning = false;
					return returnACK(r, respData);
				} 
			}
			else 
			{
				String forceOnline = "00";
				
				if (IDT_Device._forceOnline) 
				{
					forceOnline = "01";
				}

				// Low byte first, unlike the grsi path: a timeout of 30 gives 0x1E 0x00, sent as
				// hex "1E00".
				byte[] baTimeout = new byte[] { (byte) (IDT_Device._timeout & 0xFF), (byte) (IDT_Device._timeout >> 8 & 0xFF) };

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
				{
					// Augusta polls every 200 ms until runLEDControl clears. Interrupts are
					// swallowed, so the wait continues after an interrupt.
					while (runLEDControl) 
					{
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) { }
					}
				}

				// Only this path passes _timeout as the send timeout; the other sends in this
				// class pass 0. A zero timeout is not replaced with 30 on this path.
				r = sendCommand_helper("72460502" + forceOnline + Common.bytesToHex(baTimeout) + (data == null ? "" : Common.bytesToHex(data)), IDT_Device._timeout, respData);
			}

			// This is read after the possible default of 30 above, so the thread gets the timeout
			// that was actually sent.
			int timeout = IDT_Device._timeout;

			// The second-response thread starts only once the command has been sent. The method
			// then returns without waiting for that thread.
			new Thread(new Runnable()
			       {
			           public void run()
			           {
			               emv_secondResponse(timeout, 2, null);
			           }
			       }).start();
			
			return returnACK(r, respData);
		}

		return returnCode;
	}
	
	/**
	 * setBlock must be 1 to 2032 bytes long. Null counts as length 0 and is rejected with 27392.
	 * There are no readiness or ICC checks in this method.
	 */
	public int device_setPMCStatus(byte[] setBlock, ResDataStruct respData) {	

		int returnCode = -1;
	
		if(respData == null)
		{
			returnCode = 27392;
			return returnCode;
		}
		
		// The connection is checked before the block length, so a disconnected device returns 1
		// even for an invalid block.
		if(!device_isConnected())
		{
			returnCode = 1;
			respData.statusCode = 1;
			return returnCode;
		}
		
		int setBlockLen = 0;
		
		if(setBlock == null)
		
			setBlockLen = 0;
		
		else
		
			setBlockLen = setBlock.length;
		
		if(setBlockLen<1 || setBlockLen>2032)
		{
			returnCode = 27392;
			respData.statusCode = 27392;
			return returnCode;
		}
		
		int rt = 9, cmd = 0;
			
		int loopNum = 0;
		
		IDT_Device.isCommandRunning = true;
		
		waitForNotification();
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		
		TaskManager.TaskStartRet r;
		
		do{
			byte[] fullcmd = Common.grsiP2Command((byte)0xF0, (byte)0x00, setBlock);

			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
			
			r = sendCommand_helper(sfullcmd, 0, respData);
			
			loopNum++;
		
			if(r == TaskManager.TaskStartRet.SUCCESS){
				if(respData.resData == null){
					IDT_Device.isCommandRunning = false;
					returnCode = 21;
					respData.statusCode = 21;
					return returnCode;
				}
				
				if(respData.resData.length == 1 && respData.resData[0] ==0){
					IDT_Device.isCommandRunning = false;
					returnCode = 3;
					respData.statusCode = 3;
					return returnCode;
				}
				
				rt = 9;
				int len = respData.resData.length;
		
				if ((len > 11) ) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
		
					if (rt != 0) {
						rt = 9;
					}
				}
			}
		}while(loopNum < maxLoopNum && (rt != 0 || cmd != 0x60));

		// The busy flag is cleared before the ACK is evaluated, so it is down whatever returnACK
		// gives.
		IDT_Device.isCommandRunning = false;
		returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		return returnCode;
	}
	
	/**
	 * No request data is sent. The result is reported through respData, and statusCode mirrors the
	 * return value.
	 */
	public int device_getPMCStatus(ResDataStruct respData) {	

		int returnCode = -1;
	
		if(respData == null)
		{
			returnCode = 27392;
			return returnCode;
		}
		
		if(!device_isConnected())
		{
			returnCode = 1;
			respData.statusCode = 1;
			return returnCode;
		}

		int rt = 9, cmd = 0;
		
		int loopNum = 0;
		
		IDT_Device.isCommandRunning = true;
		
		waitForNotification();
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		
		TaskManager.TaskStartRet r;
		
		do{
			byte[] fullcmd = Common.grsiP2Command((byte)0xF0, (byte)0x01, new byte[0]);

			String sfullcmd = Common.getHexStringFromBytes(fullcmd);
			
			r = sendCommand_helper(sfullcmd, 0, respData);
			
			loopNum++;
		
			if(r == TaskManager.TaskStartRet.SUCCESS){
				if(respData.resData == null){
					IDT_Device.isCommandRunning = false;
					returnCode = 21;
					respData.statusCode = 21;
					return returnCode;
				}
				
				if(respData.resData.length == 1 && respData.resData[0] ==0){
					IDT_Device.isCommandRunning = false;
					returnCode = 3;
					respData.statusCode = 3;
					return returnCode;
				}
				
				rt = 9;
				int len = respData.resData.length;
		
				if ((len > 11) ) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
		
					if (rt != 0) {
						rt = 9;
					}
				}
			}
		}while(loopNum < maxLoopNum && (rt != 0 || cmd != 0x60));

		IDT_Device.isCommandRunning = false;
		returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Turn off device power
	 * @param respData response data structure
	 *@return int status code
	 */
	public int device_shutOffPower(ResDataStruct respData) {
		int sCode = 1;
		if(respData == null){
			sCode = 27392;
		}
		else {
			// When disconnected, this returns 1 before isCommandRunning is raised, so the flag is
			// left untouched.
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}

			// SMK keeps 0x00 unless the reply has at least 12 bytes.
			byte SM = 0x00, SMK = 0x00, p1 = 0x00, p2 = 0x00;

			p1 = (byte) 0xf0;
			p2 = 0x0f;
			int ST = 9;
			isCommandRunning = true;
			waitForNotification();
			// Only DEVICE_VP3300_AJ and DEVICE_UNIPAY_I_V call waitForVivo before the command is
			// sent.
			if(connectedDevice == DEVICE_VP3300_AJ||connectedDevice==DEVICE_UNIPAY_I_V){
				waitForVivo();
			}

			int cmdLoop = 0;
			TaskManager.TaskStartRet funRet;
			do {
				byte[] command = Common.grsiP2Command(p1, p2, new byte[0]);
				String hexCommand = Common.getHexStringFromBytes(command);
				funRet = sendCommand_helper(hexCommand, 0, respData);
				cmdLoop++;
				if (funRet == TaskManager.TaskStartRet.SUCCESS) {
					// A null reply ends the call with 21, and a reply of a single 0x00 byte ends
					// it with 3. Both clear isCommandRunning before returning.
					if (respData.resData == null) {
						isCommandRunning = false;
						ST = 21;
						respData.statusCode = ST;
						return ST;
					}
					if (respData.resData.length == 1) {
						if (respData.resData[0] == 0x00) {
							isCommandRunning = false;
							ST = 3;
							respData.statusCode = ST;
							return ST;
						}
					}

					int len = respData.resData.length;

					// Bytes 10 and 11 are read only when the reply has at least 12 bytes. A
					// shorter reply leaves ST at 9.
					if (len > 11) {
						SM = respData.resData[11];
						SMK = respData.resData[10];

						if (SM == 0x00) {
							ST = 0;

						} else {
							ST = 9;
						}
					} else {
						ST = 9;
					}
				}
			} while (cmdLoop < maxLoopNum && (ST != 0 || SMK != (byte) 0x60));
			isCommandRunning = false;

			sCode = returnACK(funRet, respData);
			respData.statusCode = sCode;
		}
		return sCode;

	}

	/**
	 * Review the current settings of all MSR functions
	 * @param msrSetting MSR setting structure
	 *@return int status code
	 */
	public int msr_reviewAllSetting(MSRSettingStruct msrSetting) {
		int sCode = 1;

		if(msrSetting == null){
			sCode = 27392;
			return sCode;
		}

		// Refused with no command sent while either readyForNextCommand or readyForCardSwipe is
		// false.
		if(!readyForNextCommand || !readyForCardSwipe){
			sCode = 29696;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		if(connectedDevice!=DEVICE_UNIPAY&&connectedDevice!=DEVICE_UNIPAY_USB
				&&connectedDevice!= DEVICE_BTPAY&&connectedDevice!= DEVICE_BTPAY_USB&&connectedDevice!= DEVICE_BTMAG&&connectedDevice!= DEVICE_AUGUSTA){
			sCode = 20;
			return sCode;
		}

		// A fresh ResDataStruct is used, and only the parsed setting bytes reach msrSetting.
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet funRet;
		// BTMAG is sent a framed command, and the other accepted readers the short form.
		if(connectedDevice==DEVICE_BTMAG)
			funRet=sendCommand_helper("02521F034C", 0, respData);
		else
		 	funRet = sendCommand_helper("735200", 0, respData);
		sCode=returnACK(funRet,respData);
		if(sCode == 0)
		{
			byte[] respbuff = respData.resData;
			int len = respData.resData.length;
			// Skips the first five and the last three bytes of the reply. On a tag match, i jumps
			// past tag and length to the one-byte value, and the loop's i++ then moves on.
			for (int i = 5; i < (len-3); i++)
			{
				/*TLV[i]:TAG,TLV[i+1]:LENGTH,TLV[i+2]:VALUE*/
				if (respbuff[i] == 0x49) { i+=2; msrSetting.prePANID = respbuff[i]; }
				if (respbuff[i] == 0x4A) { i+=2; msrSetting.postPANID = respbuff[i]; }
				if (respbuff[i] == 0x4B) { i+=2; msrSetting.maskCharID = respbuff[i]; }
				if (respbuff[i] == 0x4C) { i+=2; msrSetting.EncryptionType = respbuff[i]; }
				if (respbuff[i] == 0x50) { i+=2; msrSetting.dispExpDateID = respbuff[i]; }
				if (respbuff[i] == 0x7E) { i+=2; msrSetting.Security_LevelID = respbuff[i]; }
				if (respbuff[i] == (byte) 0x84) { i+=2; msrSetting.EnOptionID = respbuff[i]; }
				if (respbuff[i] == (byte) 0x86) { i+=2; msrSetting.MaskOptID = respbuff[i]; }

			}

		}
		isCommandRunning = false;

		return sCode;
	}

	//device_reviewAllSetting
	public int device_reviewAllSetting(ResDataStruct respData) {
		int sCode = 1;

		if(respData == null){
			sCode = 27392;
			return sCode;
		}

		// Here the busy and device-type checks come before the connection check, so an unsupported
		// type returns 20 even when disconnected.
		if(!readyForNextCommand || !readyForCardSwipe){
			sCode = 29696;
			respData.statusCode = sCode;
			return sCode;
		}

		if(connectedDevice!= DEVICE_VP3300_AJ&&connectedDevice!= DEVICE_VP3300_AJ_USB&&connectedDevice!= DEVICE_UNIPAY_I_V
				&&connectedDevice!= DEVICE_UNIPAY_I_V_USB&&connectedDevice!= DEVICE_KIOSK_III&&connectedDevice!= DEVICE_VENDI
				&&connectedDevice!= DEVICE_VP3300_USB&&connectedDevice!= DEVICE_VP3300_BT&&connectedDevice!= DEVICE_VP3300_BT_USB
				&&connectedDevice!= DEVICE_VP2000&&connectedDevice!= DEVICE_NEO2_USB&&connectedDevice!= DEVICE_NEO2_BT&&connectedDevice != DEVICE_VP8800){
			sCode = 20;
			respData.statusCode = sCode;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			respData.statusCode = sCode;
			return sCode;
		}

		byte SM = 0x00, SMK = 0x00, p1 = 0x00, p2 = 0x00;
		byte [] input = new byte [0];

		p1 = 0x03;
		p2 = 0x02;
		int ST = 9;
		isCommandRunning = true;
		// Polls isCheckingNotification every 30 ms until it clears. An interrupt is printed and
		// the polling goes on, since catching the exception leaves the thread's interrupt status
		// cleared.
		while(isCheckingNotification){
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if(connectedDevice == DEVICE_VP3300_AJ||connectedDevice==DEVICE_UNIPAY_I_V){
			waitForVivo();
		}

		int cmdLoop = 0;
		TaskManager.TaskStartRet funRet;
		do {

			byte[] command = Common.grsiP2Command(p1, p2, input);
			String hexCommand = Common.getHexStringFromBytes(command);
			// Kiosk III and Vendi are sent p2 0x07 instead of 0x02, so hexCommand built above is
			// not used for them. p2 keeps 0x07 from here on.
			if (connectedDevice== DEVICE_KIOSK_III || connectedDevice== DEVICE_VENDI) {
				p2 = 0x07;
				byte[] commandKiosk = Common.grsiP2Command(p1, p2, input);
				String hexCommandKiosk = Common.getHexStringFromBytes(commandKiosk);

				funRet = sendCommand_helper(hexCommandKiosk, 0, respData);
			} else {

				funRet = sendCommand_helper(hexCommand, 0, respData);
			}

			cmdLoop++;
			if (funRet == TaskManager.TaskStartRet.SUCCESS) {
				// Same early exits as in device_shutOffPower: 21 for a null reply, 3 for a lone
				// 0x00 byte.
				if (respData.resData == null) {
					isCommandRunning = false;
					ST = 21;
					respData.statusCode = ST;
					return ST;
				}
				if (respData.resData.length == 1) {
					if (respData.resData[0] == 0x00) {
						isCommandRunning = false;
						ST = 3;
						respData.statusCode = ST;
						return ST;
					}
				}

				int len = respData.resData.length;

				if (len > 11) {
					SM = respData.resData[11];
					SMK = respData.resData[10];

					if (SM == 0x00) {
						ST = 0;
					} else {
						ST = 9;
					}
				} else {
					ST = 9;
				}
			}
		} while (cmdLoop < maxLoopNum && (ST != 0 || SMK != (byte) 0x03));

		// For these connection types, further packets are read and appended to respData before
		// returnACK and convertIDG see it.
		if(connectedDevice == DEVICE_VP3300_AJ_USB||connectedDevice == DEVICE_UNIPAY_I_V_USB
				||connectedDevice == DEVICE_KIOSK_III||connectedDevice == DEVICE_VENDI
				||connectedDevice == DEVICE_VP3300_USB||connectedDevice == DEVICE_VP3300_BT_USB
				||connectedDevice == DEVICE_VP2000 ||connectedDevice == DEVICE_NEO2_USB
				||connectedDevice == DEVICE_VP8800)
		{

			ResDataStruct rxData_temp = new ResDataStruct();
			int packageCount = 1;
			int[] responseIdxes = new int[5];
			int respBuffLen = respData.resData.length;
			emvCancelTransaction = false;
			// read further packets until a single 0x00 byte arrives
			do {
				// Each read lands in rxData_temp. A reply of exactly one 0x00 byte ends the loop
				// and is not appended.
				_usb.readMessage(1, System.currentTimeMillis(), rxData_temp, true);
				if(rxData_temp.resData.length!=1 || rxData_temp.resData[0]!=0x00)
				{
					// Records where each appended packet starts in the combined buffer. Example:
					// after a 20-byte first reply, a 30-byte packet stores offset 20 and grows the
					// buffer to 50, and a next packet would start at 50. The array has room for
					// five offsets.
					responseIdxes[packageCount-1]=respBuffLen;
					packageCount++;
					respBuffLen+=rxData_temp.resData.length;

					// append this reception to respData
					byte[] temp = new byte[respBuffLen];
					System.arraycopy(respData.resData, 0, temp, 0, respData.resData.length);
					System.arraycopy(rxData_temp.resData, 0, temp, respData.resData.length, rxData_temp.resData.length);
					respData.resData = temp;
				}

			} while(rxData_temp.resData.length!=1 || rxData_temp.resData[0]!=0x00);

			if(packageCount>1){
				// Trims the offsets to the packets actually appended. If none were appended,
				// respData.responseIdxes is left as it was.
				int[] responseReturnIdxes=new int [packageCount-1];

				for(int i=0;i<packageCount-1;i++){
					responseReturnIdxes[i]=responseIdxes[i];
				}
				respData.responseIdxes=responseReturnIdxes;
			}
		}
		sCode=returnACK(funRet,respData);
		convertIDG(respData, 0);

		isCommandRunning = false;
		respData.statusCode = sCode;

		return sCode;
	}

	public int msr_reviewSecurityLevel(byte[] reviewInfo) {
		int sCode = 1;

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		funRet= sendCommand_helper("02527E032D", 0, respData);
		sCode=returnACK(funRet,respData);
		if(sCode == 0)
		{
			System.arraycopy(respData.resData, 0, reviewInfo, 0, Math.min(respData.resData.length, reviewInfo.length));

		}

		isCommandRunning = false;
		return sCode;
	}

	public int msr_setDecodingMethod(int method) {
		int sCode = 1;

		// The type check comes before the connection check, so a non-BTMAG connection returns 20
		// without asking device_isConnected.
		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (method) {
			case 1:
				funRet= sendCommand_helper("02531D0131037F", 0, respData);
				break;

			case 2:
				funRet= sendCommand_helper("02531D0133037D", 0, respData);
				break;
			case 3:
				funRet= sendCommand_helper("02531D0132037C", 0, respData);
				break;
			case 4:
				funRet= sendCommand_helper("02531D0130037E", 0, respData);
				break;
			case 5:
				funRet= sendCommand_helper("02531D0134037A", 0, respData);
				break;
			default:
				funRet= sendCommand_helper("02531D0131037F", 0, respData);  // default: method 1
				break;
		}

		// isCommandRunning is cleared before returnACK evaluates the reply, as in the other BTMAG
		// setters.
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setKeyManagement(boolean fixed) {
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		if(fixed)
			funRet= sendCommand_helper("0253580130033B", 0, respData);
		else
			funRet= sendCommand_helper("0253580131033A", 0, respData);

		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_selectMagneticTrack(int trackmode) {
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (trackmode) {
			case 1:
				funRet= sendCommand_helper("02531301300370", 0, respData);
				break;
			case 2:
				funRet= sendCommand_helper("02531301310371", 0, respData);
				break;
			case 3:
				funRet= sendCommand_helper("02531301320372", 0, respData);
				break;
			case 4:
				funRet= sendCommand_helper("02531301330373", 0, respData);
				break;
			case 5:
				funRet= sendCommand_helper("02531301340374", 0, respData);
				break;
			case 6:
				funRet= sendCommand_helper("02531301350375", 0, respData);
				break;
			case 7:
				funRet= sendCommand_helper("02531301360376", 0, respData);
				break;
			case 8:
				funRet= sendCommand_helper("02531301370377", 0, respData);
				break;
			case 9:
				funRet= sendCommand_helper("02531301380378", 0, respData);
				break;
			case 10:
				funRet= sendCommand_helper("02531301390379", 0, respData);
				break;
			default:
				funRet= sendCommand_helper("02531301300370", 0, respData); // default: mode 1
				break;
		}
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setTrackSeparator(int separatortype,String data) {
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (separatortype) {

			case 1:
				funRet= sendCommand_helper("025317010D0349", 0, respData);
				break;
			case 2:
				funRet= sendCommand_helper("02531701000344", 0, respData);
				break;
			case 3:
				if(data==null)
					data="";

				// The frame is 02, body, 03 and then the LRC, which is taken over the body only,
				// without the 02 and 03. A null data is sent as an empty value.
				List<String> result= Common.getSUM_And_LRC("531701"+data);
				String lrc=result.get(0);
				funRet= sendCommand_helper("02531701"+data+"03"+lrc, 0, respData);

				break;
			default:
				funRet= sendCommand_helper("025317010D0349", 0, respData);
				break;
		}
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setTerminator(int terminatortype,String data) {
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (terminatortype) {

			case 1:
				funRet= sendCommand_helper("025321010D037F", 0, respData);
				break;
			case 2:
				funRet= sendCommand_helper("02532101000372", 0, respData);
				break;

			case 3:
				if(data==null)
					data="";

				// Same framing and LRC as case 3 of msr_setTrackSeparator, with null data sent as
				// empty.
				List<String> result= Common.getSUM_And_LRC("532101"+data);
				String lrc=result.get(0);
				funRet= sendCommand_helper("02532101"+data+"03"+lrc, 0, respData);
				break;
			default:
				funRet= sendCommand_helper("025321010D037F", 0, respData);
				break;
		}
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setTrackPrefix(int trackid,String data) {
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		if(data==null)
			data="";

		byte[] xxyy=new byte[2];

		// data is a hex string with two characters per byte, so this is its byte count. An odd
		// length drops the last character, and counts above 255 wrap in the byte cast. Example:
		// "2A2B" gives bytes 02 and 03, sent as xx ahead of the data.
		xxyy[0]=(byte)(data.length()/2);
		xxyy[1]=(byte)(xxyy[0]+1);

		String xx=Common.bytesToHex(xxyy);

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (trackid) {
			case 1:
				// The LRC covers command, length pair and data, without the 02 and 03 that frame
				// the sent string.
				List <String> result1 = Common.getSUM_And_LRC("5334"+xx+data);
				String lrc1=result1.get(0);
				funRet = sendCommand_helper("025334"+xx+data+"03"+lrc1, 0, respData);
				break;

			case 2:
				List <String> result2 = Common.getSUM_And_LRC("5335"+xx+data);
				String lrc2=result2.get(0);
				funRet = sendCommand_helper("025335"+xx+data+"03"+lrc2, 0, respData);
				break;

			case 3:
				List <String> result3 = Common.getSUM_And_LRC("5336"+xx+data);
				String lrc3=result3.get(0);
				funRet = sendCommand_helper("025336"+xx+data+"03"+lrc3, 0, respData);
				break;

			default:
				List <String> result4 = Common.getSUM_And_LRC("5334"+xx+data);
				String lrc4=result4.get(0);
				funRet = sendCommand_helper("025334"+xx+data+"03"+lrc4, 0, respData); //default Track 1
				break;
		}
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setTrackSuffix(int trackid,String data){
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		if(data==null)
			data="";

		byte[] xxyy=new byte[2];

		// Same length pair as in msr_setTrackPrefix: the byte count of the hex data, then that
		// count plus one. An empty string gives 00 and 01.
		xxyy[0]=(byte)(data.length()/2);
		xxyy[1]=(byte)(xxyy[0]+1);

		String xx=Common.bytesToHex(xxyy);

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (trackid) {
			case 1:
				List <String> result1 = Common.getSUM_And_LRC("5337"+xx+data);
				String lrc1=result1.get(0);
				funRet = sendCommand_helper("025337"+xx+data+"03"+lrc1, 0, respData);
				break;

			case 2:
				List <String> result2 = Common.getSUM_And_LRC("5338"+xx+data);
				String lrc2=result2.get(0);
				funRet = sendCommand_helper("025338"+xx+data+"03"+lrc2, 0, respData);
				break;

			case 3:
				List <String> result3 = Common.getSUM_And_LRC("5339"+xx+data);
				String lrc3=result3.get(0);

				funRet = sendCommand_helper("025339"+xx+data+"03"+lrc3, 0, respData);
				break;

			default:
				List <String> result4 = Common.getSUM_And_LRC("5337"+xx+data);
				String lrc4=result4.get(0);
				funRet = sendCommand_helper("025337"+xx+data+"03"+lrc4, 0, respData);   //default Track 1

				break;

		}

		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_showTrackPrefixMessage(int trackid) {
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (trackid) {
			case 1:
				funRet= sendCommand_helper("0252340367", 0, respData);
				break;
			case 2:
				funRet= sendCommand_helper("0252350366", 0, respData);
				break;

			case 3:
				funRet= sendCommand_helper("0252360365", 0, respData);
				break;

			default:
				funRet= sendCommand_helper("0252340367", 0, respData);   //default Track 1
				break;

		}

		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_showTrackSuffixMessage(int trackid){
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (trackid) {
			case 1:
				funRet= sendCommand_helper("0252370364", 0, respData);
				break;

			case 2:
				funRet= sendCommand_helper("025238036B", 0, respData);
				break;

			case 3:
				funRet= sendCommand_helper("025239036A", 0, respData);
				break;

			default:
				funRet= sendCommand_helper("0252370364", 0, respData);   //default Track 1
				break;

		}

		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_changeToDefault(){
		return msr_defaultAllSetting();
	}

	public int msr_setPreamble(String preamble){
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		if(preamble==null)
			preamble="";

		// The LRC covers the body starting at 53D20201, without the 02 and 03 around it. A null
		// preamble is sent as empty.
		List <String> result1 = Common.getSUM_And_LRC("53D20201"+preamble);
		String lrc1=result1.get(0);

		TaskManager.TaskStartRet funRet = sendCommand_helper("0253D20201"+preamble+"03"+lrc1, 0, respData);

		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	/**
	 * The public static flags are shared by all instances, so a start in progress on one instance
	 * makes starts on every other return 29696.
	 */

	/**
	 * <pre>
	 * Set postamble to be sent by reader when swiping card
	 * 
	 * - Connected Reader: [BTUni]
	 * 
	 * @param data -- the postamble data as hex; NULL data is sent as empty data
	 * @return 
	 * 		- 0: success
	 * 		- 1: no device connected
	 * 		- 20: command not supported by the connected reader
	 * 		- otherwise the error code of the command
	 * </pre>
	 */
	public int msr_setPostamble(String data) {
		int ret;

		// The reader type is checked before the connection, so any other reader gets 20 even while
		// disconnected.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
			return 20;

		if (device_isConnected() == false)
			return ret = 1;

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		if (data == null)
			data = "";

		// calculate sum & lrc
		List<String> checksums = Common.getSUM_And_LRC("53D30201" + data);
		String sumStr = checksums.get(0);

		// Frame: start byte 02, command 53D30201, data, end byte 03, then the sum, which covers
		// only the command and data.
		String cmd = "02" + "53D30201" + data + "03" + sumStr;

		retTask = sendCommand_helper(cmd, 0, respData);

		// transmission finished.
		isCommandRunning = false;

		ret = returnACK(retTask, respData);

		return ret;
	}

	public int msr_defaultAllSetting() {
		int ret;
		if (device_isConnected() == false)
			return ret = 1;

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG))
			return 20;

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			// The BTMag defaults are five commands sent in order. The chain stops at the first one
			// that fails to send, and returnACK sees only the last response.
			retTask = sendCommand_helper("025318034A", 0, respData);
			if (retTask == TaskManager.TaskStartRet.SUCCESS)
				retTask = sendCommand_helper("0253D20201020381", 0, respData);
			if (retTask == TaskManager.TaskStartRet.SUCCESS)
				retTask = sendCommand_helper("0253D30201030381", 0, respData);
			if (retTask == TaskManager.TaskStartRet.SUCCESS)
				retTask = sendCommand_helper("0253190135037F", 0, respData);
			if (retTask == TaskManager.TaskStartRet.SUCCESS)
				retTask = sendCommand_helper("025385013103E7", 0, respData);
		} else {
			retTask = sendCommand_helper("735300", 0, respData);
		}

		// transmission finished.
		isCommandRunning = false;

		ret = returnACK(retTask, respData);

		return ret;
	}

	/**
	 * Reads one UniPay setting. Only value[0] is written, taken from byte 8 of the response and
	 * only when the ACK check gives 0; IDs outside the eight listed return 4.
	 */
	public int msr_getSingleSetting(byte ID, byte[] value) {
		int ret;

		// A busy reader or a pending swipe gives 29696 before the connection is even checked.
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (device_isConnected() == false)
			return ret = 1;

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
			return 20;

		if (value == null || value.length < 1)
			return 4;

		if ((ID != (byte) 0x49) && (ID != (byte) 0x4A) && (ID != (byte) 0x4B) && (ID != (byte) 0x4C)
				&& (ID != (byte) 0x50) && (ID != (byte) 0x7E) && (ID != (byte) 0x84) && (ID != (byte) 0x86))
			return 4;

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();
		byte[] cmdID = new byte[1];
		cmdID[0] = ID;

		isCommandRunning = true;
		waitForNotification();

		String ID_hex = Common.getHexStringFromBytes(cmdID);

		retTask = sendCommand_helper("7352" + "01" + ID_hex, 0, respData);

		ret = returnACK(retTask, respData);
		if (ret == 0) {
			value[0] = respData.resData[8];
		}

		// transmission finished.
		isCommandRunning = false;

		return ret;
	}

	/**
	 * Writes one UniPay setting; the same eight IDs as msr_getSingleSetting are accepted, and
	 * anything else returns 4.
	 */
	public int msr_setSingleSetting(byte ID, byte value) {
		int ret;

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (device_isConnected() == false)
			return ret = 1;

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
			return 20;

		if ((ID != (byte) 0x49) && (ID != (byte) 0x4A) && (ID != (byte) 0x4B) && (ID != (byte) 0x4C)
				&& (ID != (byte) 0x50) && (ID != (byte) 0x7E) && (ID != (byte) 0x84) && (ID != (byte) 0x86))
			return 4;

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();
		byte[] cmdID = new byte[1];
		cmdID[0] = ID;
		byte[] cmdValue = new byte[1];
		cmdValue[0] = value;

		isCommandRunning = true;
		waitForNotification();

		String ID_hex = Common.getHexStringFromBytes(cmdID);
		String value_hex = Common.getHexStringFromBytes(cmdValue);

		retTask = sendCommand_helper("7353" + "01" + ID_hex + "01" + value_hex, 0, respData);

		// transmission finished.
		isCommandRunning = false;

		ret = returnACK(retTask, respData);

		return ret;
	}

	/**
	 * <pre>
	 * 
	 * Activate the contactless payment transaction.
	 * 
	 * @return 
	 *      - 0     : success
	 *      - 1     : no device connected
	 *      - 27137 : auto poll is on
	 *      - 29696 : not ready for a new command or card swipe
	 *      - otherwise the error code of the activation
	 *	</pre>
	 */
	public int ctls_startTransaction() {
		int ret;
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (device_isConnected() == false)
			return ret = 1;

		if (isAutoPollOn)
			return 27137;

		// This overload always uses a 30 second timeout and turns FastEMV off.
		_isFastEMV=false;
		timeout = 30;

		// init flags
		transactionInterface = 0x01;
		cardSwipeErrorCode = 0;

		isCommandRunning = true;
		readyForCardSwipe = false;

		waitForNotification();
		
		// UniMag readers only post the swipe runnable and return 0 at once, leaving
		// isCommandRunning true and readyForCardSwipe false.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)) {
			/*
			 * onScanStart: MSR
			 */
			handler.post(runnableStartMSRSwipe);
			return 0;
		} else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {

			activateTransaction = true;

			emvTags = new HashMap<String, String>();

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
			String currentDate = sdf.format(Calendar.getInstance().getTime());

			SimpleDateFormat stf = new SimpleDateFormat("HHmmss", Locale.US);
			String currentTime = stf.format(Calendar.getInstance().getTime());

			// A fixed amount of 1.00, in the same 12-digit BCD form that the parameterised
			// overload builds; the transaction type 9C is always 00 here.
			emvTags.put("9F02", "000000000100"); // Amount
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT))
				emvTags.put("DFEF37", "02");// setup transaction type
			else {
				emvTags.put("9A", currentDate); // date
				emvTags.put("9F21", currentTime); // time
			}
			emvTags.put("9C", "00"); // Transaction type

			new Thread(new Runnable() {
				public void run() {
					activateTransaction();
				}
			}).start();
				// Two readers get a 1500 ms window before the error code is read, all others 800
				// ms; an error set after the wait is not seen by this return.
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
				{
					try {
						Thread.sleep(1500);
					} catch (InterruptedException ex) {
					}					
				}else
				{
					try {
						Thread.sleep(800);
					} catch (InterruptedException ex) {
					}
				}
			
			ret = cardSwipeErrorCode;
			if (ret != 0) {
				readyForCardSwipe = true;
			}

			return ret;
		}

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			String cmd = "00";
			retTask = sendCommand_helper(cmd, 0, respData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			String cmd = "02" + "531A" + "01" + "31" + "03" + "78";
			retTask = sendCommand_helper(cmd, 0, respData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			// set reader parameter 0x1A
			String cmd = "7353" + "01" + "1A" + "01" + "32";
			retTask = sendCommand_helper(cmd, 0, respData);		
			if (retTask != TaskManager.TaskStartRet.SUCCESS) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnResult(retTask);
			}else {
				// No response maps to 59136 and a lone 0x00 byte maps to 3, the same mapping used
				// for the start command below.
				if (respData.resData == null) {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 59136;
				} else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 3;
				} else {
					int responesStatus;

					responesStatus = Common.Response.checkACK(respData.resData);
					if (1 == responesStatus) {
						//ret ACK continue
					}else if (0 == responesStatus) {
						// ACK Error
						isCommandRunning = false;
						readyForCardSwipe = true;
						return Common.Response.ErrorCode(respData.resData);
					} else {
						// Unknown
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 9;
					}
				}

			}
			// send command
			cmd = "7346" + "50" + "01" + "30";
			retTask = sendCommand_helper(cmd, 0, respData);
		} else {
			String cmd = "7346" + "51" + "30";
			retTask = sendCommand_helper(cmd, 0, respData);
		}

		// transmission finished.
		ret = 59136;

		if (retTask == TaskManager.TaskStartRet.SUCCESS) {
			
			if (respData.resData == null){
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 59136;
			}else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 3;
			} else {

				int responesStatus;

				// UniJack and BTMag replies are checked with checkUMACK, all others with checkACK.
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
					responesStatus = Common.Response.checkUMACK(respData.resData);
				}
				else {
					responesStatus = Common.Response.checkACK(respData.resData);
				}

				if (1 == responesStatus) {
					// On ACK the swipe runnable is posted and isCommandRunning stays true; only
					// failures release both flags.
					handler.post(runnableStartMSRSwipe);
					ret = 0;
				}
				else if (0 == responesStatus) {
					// ACK Error
					isCommandRunning = false;
					readyForCardSwipe = true;
					ret = Common.Response.ErrorCode(respData.resData);
				}
				else {
					// Unknown
					isCommandRunning = false;
					readyForCardSwipe = true;
					ret = 9;
				}
			}
			
		} else {
			isCommandRunning = false;
			readyForCardSwipe = true;
			ret = returnResult(retTask);
		}		
		return ret;
	}

	/**
	 * <pre>
	 * 
	 * Start the Magstripe transaction
	 *  
	 * @param amount -- Amount of transaction
	 * @param amtOther -- Some secondary amount (such as cash back)
	 * @param type -- 1-byte value which describes the type of transaction
	 * @param timeout -- Length of time to wait for response
	 * @param tags -- BER-TLV encoded tags to initialize configuration

	 * @return see ctls_startTransaction
	 * 
	 * </pre>
	 */
	public int msr_startTransaction(double amount, double amtOther, int type,
			int timeout, byte[] tags) {
		return msr_startTransaction(amount, amtOther, type, timeout, tags, false);
	}

	/**
	 * <pre>
	 * 
	 * Start the Magstripe transaction
	 *  
	 * @param amount -- Amount of transaction
	 * @param amtOther -- Some secondary amount (such as cash back)
	 * @param type -- 1-byte value which describes the type of transaction
	 * @param timeout -- Length of time to wait for response
	 * @param tags -- BER-TLV encoded tags to initialize configuration
	 * @param isFastEMV -- FastEMV transaction flag

	 * @return see ctls_startTransaction
	 * 
	 * </pre>
	 */
	public int msr_startTransaction(double amount, double amtOther, int type,
			int timeout, byte[] tags, boolean isFastEMV) {

		//reuse a transaction start
		fromOtherTransaction = 2;// other

		// The marker 2 set above is read and cleared at the start of the callee.
		return ctls_startTransaction(amount, amtOther, type, timeout, tags, isFastEMV);
	}

	/**
	 * 
	 * Start the ctls transaction
	 * 
	 * @param amount
	 *            -- Amount of transaction
	 * @param amtOther
	 *            -- Some secondary amount (such as cash back)
	 * @param type
	 *            -- 1-byte value which describes the type of transaction
	 * @param timeout
	 *            -- Length of time to wait for response
	 * @param tags
	 *            -- BER-TLV encoded tags to initialize configuration
	 * @return 0 on success, otherwise an error code
	 */
	@SuppressLint("SimpleDateFormat")
	public int ctls_startTransaction(double amount, double amtOther, int type,
			int timeout, byte[] tags) {
		return ctls_startTransaction(amount, amtOther, type, timeout, tags, false);
	}

	/**
	 * 
	 * Start the contactless transaction
	 * 
	 * @param amount
	 *            -- Amount of transaction
	 * @param amtOther
	 *            -- Some secondary amount (such as cash back)
	 * @param type
	 *            -- 1-byte value which describes the type of transaction
	 * @param timeout
	 *            -- Length of time to wait for response (<= 255, or <= 12216 on VP8800)
	 * @param tags
	 *            -- BER-TLV encoded tags to initialize configuration
	 * @param isFastEMV
	 *            -- FastEMV transaction flag
	 * @return 0 on success, otherwise an error code
	 */
	@SuppressLint("SimpleDateFormat")
	public int ctls_startTransaction(double amount, double amtOther, int type,
			int timeout, byte[] tags, boolean isFastEMV) {

		int ret;
		// Captured and cleared before any check, so the marker set by msr_startTransaction applies
		// to this one call only, even when the call returns early.
		byte fromOther = fromOtherTransaction;

		//reset it flag to normal
		fromOtherTransaction = 0;

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (device_isConnected() == false)
			return ret = 1;

		if (isAutoPollOn || isPassthroughModeOn)
			return 27137;

		boolean isNeoVP3310 = false;
		// The VP8800 accepts timeouts up to 12216; every other reader accepts up to 255, the range
		// of one byte.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			if (timeout < 0 || timeout > 12216) {
				return 27392;
			}
		}
		else
		{
			if (timeout < 0 || timeout > 255) {
				return 27392;
			}
			
			// The firmware query sends a command of its own before isCommandRunning is set; only a
			// successful reply containing VP3310 switches the interface to 0x06.
			if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB))
			{
				StringBuilder firmwareVer = new StringBuilder();
				int bRet = device_getFirmwareVersion(firmwareVer);
				if(bRet == 0)
				{
					if(firmwareVer.toString().contains("VP3310"))
					{
						isNeoVP3310 = true;
					}
				}
			}
		}
		
		if ((type < 0 || type > 255)) {
			return 27392;
		}

		// amount check
		if (amount > 9999999999.99 || amount < 0) {
			return 27392;
		}

		if (amtOther > 9999999999.99 || amtOther < 0) {
			return 27392;
		}

		// init flags
		cardSwipeErrorCode = 0;

		isCommandRunning = true;
		readyForCardSwipe = false;

		waitForNotification();

		// Keep the parameters for later use
		activateTransaction = true;
		this.timeout = timeout;
		_isFastEMV = isFastEMV;

		// A null tag list is treated as empty; more than 2032 bytes is rejected.
		if (tags == null) {
			tags = new byte[0];
		} else if (tags.length > 2032) {
			activateTransaction = false;
			isCommandRunning = false;
			readyForCardSwipe = true;
			return 27392;
		}

		// 1 marks a device transaction (interface 0x06 on a VP3310-based NEO2, else 0x07), 2 comes
		// from msr_startTransaction (0x01), and anything else is plain contactless (0x02).
		if (fromOther == 0x01) {
			isDeviceTransaction = true;
			if(isNeoVP3310)
				transactionInterface = 0x06;
			else
				transactionInterface = 0x07;
		} else if (fromOther == 0x02) {
			// from msr_startTransaction
			isDeviceTransaction = false;
			transactionInterface = 0x01;
		} else {
			isDeviceTransaction = false;
			transactionInterface = 0x02;
		}

		// parse the caller's TLV tags
		Map<String, byte[]> unencryptedTags = null;
        Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
        if(TLVDict != null){
        	unencryptedTags = TLVDict.get("tags");
        }

		/* initialize emv tags */
		byte[] baTransactionType = null;
		byte[] baAmount = null;
		byte[] baDate = null;
		byte[] baTime = null;

		if (unencryptedTags != null) {
			baAmount = unencryptedTags.get("9F02");// amount
			baTransactionType = unencryptedTags.get("9C");// transaction type
			// Caller-supplied 9F02 and 9C win only with the lengths 6 and 1 bytes; any other
			// length is discarded and rebuilt from the parameters.
			if (baAmount != null && baAmount.length != 6)
				baAmount = null;
			if (baTransactionType != null && baTransactionType.length != 1)
				baTransactionType = null;
		}
	
		if (baAmount == null) {
			baAmount = new byte[6];
			// Calculate BCD encoded amount
			String _amount = String.format(Locale.US,"%.2f",amount);
			String[] array = _amount.split("\\.");
			// Worked example: 12.5 formats as "12.50", giving 1200 + 50 = 1250 minor units; the
			// loop below then fills baAmount as 00 00 00 00 12 50.
			long amount_valueLong = Long.valueOf(array[0])*100;
			if(array.length>1 && array[1]!=null){
				if(array[1].length()==1){
					amount_valueLong+=Long.valueOf(array[1])*10;
				} else if(array[1].length()==2){
					amount_valueLong+=Long.valueOf(array[1]);
				} else{
					amount_valueLong+=Long.valueOf(array[1].substring(0, 2));
				}
			}
			int i=5;
			while(i>=0){
				int leftValue=(int)(amount_valueLong%100);
				// Packs two decimal digits into one BCD byte, with the high digit in the upper
				// nibble: 50 becomes 0x50 and 7 becomes 0x07.
				byte bcd = (byte) ((leftValue%10)|((leftValue/10)<<4));
				baAmount[i--] = bcd;
				amount_valueLong/=100;
			}        	       
			unencryptedTags.put("9F02", baAmount);    	
		}//if (baAmount == null) 
		
		if(baTransactionType == null) {
			baTransactionType = new byte[1];
			baTransactionType[0] = (byte) type;
			unencryptedTags.put("9C",baTransactionType);
		}
		
		byte[] baNewOtherAmount = null;
		if (unencryptedTags != null) {
			baNewOtherAmount = unencryptedTags.get("9F03");// other amount
			// ensure tag-length is 6 bytes
			if (baNewOtherAmount != null && baNewOtherAmount.length != 6)
				baNewOtherAmount = null;
		}
		
		if (baNewOtherAmount == null) {
			baNewOtherAmount = new byte[6];			
			// Calculate BCD encoded amount
			String _amount = String.format(Locale.US,"%.2f",amtOther);
			String[] array = _amount.split("\\.");
			long amount_valueLong = Long.valueOf(array[0])*100;
			if(array.length>1 && array[1]!=null){
				if(array[1].length()==1){
					amount_valueLong+=Long.valueOf(array[1])*10;
				} else if(array[1].length()==2){
					amount_valueLong+=Long.valueOf(array[1]);
				} else{
					amount_valueLong+=Long.valueOf(array[1].substring(0, 2));
				}
			}
			int i=5;
			while(i>=0){
				int leftValue=(int)(amount_valueLong%100);
				byte bcd = (byte) ((leftValue%10)|((leftValue/10)<<4));
				baNewOtherAmount[i--] = bcd;
				amount_valueLong/=100;
			}        	       
			unencryptedTags.put("9F03", baNewOtherAmount);    	
		}//if (baNewOtherAmount == null) 

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
		SimpleDateFormat stf = new SimpleDateFormat("HHmmss", Locale.US);
		String currentDate = sdf.format(Calendar.getInstance().getTime());
		String currentTime = stf.format(Calendar.getInstance().getTime());
		
		// NEO2 readers get the interface in DFEF37 instead of date and time; a caller's one-byte
		// DFEF37 is kept as given.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT))
		{
			byte[] bInterface = unencryptedTags.get("DFEF37");// setup transaction type
			if ((bInterface == null) || (bInterface.length != 1)) {
				if (isDeviceTransaction) {
					if(isNeoVP3310)
						unencryptedTags.put("DFEF37", new byte[]{0x06});// setup transaction type
					else
						unencryptedTags.put("DFEF37", new byte[]{0x07});// setup transaction type
					bInterface = unencryptedTags.get("DFEF3C");
					if ((bInterface == null) || (bInterface.length == 0)) {
						unencryptedTags.put("DFEF3C", new byte[]{0x01, 0x00, 0x60});
					}
				} else {
					unencryptedTags.put("DFEF37", new byte[]{transactionInterface});
				}
			} else {
				// When the caller's interface byte has bit 0x04 set, DFEF3C gets the same default
				// as a device transaction unless it is already present.
				if((bInterface[0] & 0x04)==0x04)
				{
					bInterface = unencryptedTags.get("DFEF3C");
					if ((bInterface == null) || (bInterface.length == 0)) {
						unencryptedTags.put("DFEF3C", new byte[]{0x01, 0x00, 0x60});
					}
				}
			}

		} else {
			baDate = null;
			baTime = null;
			if (unencryptedTags != null) {
				baDate = unencryptedTags.get("9A");// date
				baTime = unencryptedTags.get("9F21");// time
				if (baDate != null && baDate.length != 3)
					baDate = null;
				if (baTime != null && baTime.length != 3)
					baTime = null;
			}

			if (baDate == null){
				// The six-digit date and time strings are read as hex, so each digit pair becomes
				// one BCD byte, giving the 3 bytes the length checks above expect.
				unencryptedTags.put("9A", Common.getBytesFromHexString(currentDate));
			}
			if (baTime == null){
				unencryptedTags.put("9F21", Common.getBytesFromHexString(currentTime));
			}
 		}

		// convert them back to <String, String>
		emvTags = new HashMap<String, String>();
		Common.convertMapByteToMapString(unencryptedTags, emvTags);

		// start a new thread
		 new Thread(new Runnable() 
		 { 
		 	public void run()
		        { 
		 					 		
		 		activateTransaction();
		 				 						 		
		 	} 
		 }).start();
		 
		 // The result is read after this fixed wait. cardSwipeErrorCode was reset to 0 above, so 0
		 // means the activation thread recorded no error within 1.5 seconds, not that the
		 // transaction completed.
		 try { 
	         Thread.sleep(1500); 
	     } catch(InterruptedException ex) { 
	     } 
		 				
			ret = cardSwipeErrorCode;
			// Reopens the reader for the next start only on failure; on 0 it stays closed while
			// the transaction runs.
			if (ret != 0) {
				readyForCardSwipe = true;
			}
			
			// On 61091 a device transaction is retried through emv_startTransaction, using the
			// static emv_* fields rather than this call's amount, type, timeout and tags.
			if(	(isDeviceTransaction==true) && (ret == 61091))
			{
				// retry as an EMV transaction
				ret = emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags, false , isFastEMV);
			}				
			return ret;

	}

    /**
     * Starts a card swipe on the connected reader. Audio MSR readers post the swipe runnable
     * directly, contact-capable readers start a transaction on a thread, and the rest send a swipe
     * command and post the runnable only on ACK. Returns 0 on success.
     */
    public int msr_startMSRSwipe() {
        int errorCode = 59136;

        // The guards run in a fixed order: busy, then not connected, then auto-poll. Nothing is
        // changed until all three pass.
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        if (!device_isConnected()) {
            return 1;
        }

        if (isAutoPollOn) {
            return 27137;
        }

        _isFastEMV = false;
        timeout = 30;
        transactionInterface = 4;
        cardSwipeErrorCode = 0;

        // Both flags are claimed before the device is contacted. Every failure path below in the
        // non-audio branches sets them back, so a later call is not refused with 29696.
        isCommandRunning = true;
        readyForCardSwipe = false;

        waitForNotification();

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {

            handler.post(runnableStartMSRSwipe);
            errorCode = 0;

        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                ) {

            // Both formatters use Locale.US so the digits stay ASCII whatever the default locale
            // is. The formats yield six digits each, for example 240131 and 143005.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfYear = new SimpleDateFormat("yyMMdd", Locale.US);
            String date1 = sdfYear.format(Calendar.getInstance().getTime());
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.US);
            String time = sdfTime.format(Calendar.getInstance().getTime());

            activateTransaction = true;

            emvTags = new HashMap<>();
            emvTags.put("9F02", "000000000100");    //Amount
            // NEO2 readers get DFEF37 in place of the date and time tags. All other devices in
            // this branch carry 9A and 9F21 from the local clock.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                emvTags.put("DFEF37", "01");
            } else {
                emvTags.put("9A", date1);        //Transaction Date
                emvTags.put("9F21", time);        //Transaction Time
            }
            emvTags.put("9C", "00");        //Transaction Type

            // activateTransaction runs on its own thread, so this method only waits a bounded time
            // instead of blocking for the whole transaction.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    activateTransaction();
                }
            });
            thread.start();

            // The VP3300_AJ and UNIPAY_I_V get a 1500 ms wait. Every other device in this branch
            // gets 800 ms.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            } else {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException ignored) {
                }
            }

            // The result is whatever cardSwipeErrorCode holds once the fixed sleep ends. It was
            // reset to 0 before the thread started, so a failure recorded after the sleep is not
            // returned from this call.
            errorCode = cardSwipeErrorCode;

            if (errorCode != 0) {
                readyForCardSwipe = true;
            }

        } else {
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet ret;
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
                ret = sendCommand_helper("00", 0, respData);
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                ret = sendCommand_helper("02531A01310378", 0, respData);
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                // Augusta needs two commands. The first must ACK before the second is sent, and
                // each early return restores both flags.
                ret = sendCommand_helper("7353011A0132", 0, respData);
                if (ret != TaskManager.TaskStartRet.SUCCESS) {
                    errorCode = returnResult(ret);
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                }
                if (respData.resData == null) {
                    errorCode = 59136;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                }
                // A one-byte response of 0x00 is mapped to error 3 before any ACK parsing.
                if (respData.resData.length == 1
                        && respData.resData[0] == 0x00) {
                    errorCode = 3;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                }
                int ackResult = Common.Response.checkACK(respData.resData);
                if (1 == ackResult) {
                    ret = sendCommand_helper("7346500130", 0, respData);
                } else if (ackResult == 0) {
                    errorCode = Common.Response.ErrorCode(respData.resData);
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                } else {
                    errorCode = 9;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                }
            } else {
                ret = sendCommand_helper("73465130", 0, respData);
            }
            if (ret == TaskManager.TaskStartRet.SUCCESS) {
                // result success
                if (respData.resData == null) {
                    errorCode = 59136;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                } else if (respData.resData.length == 1
                        && respData.resData[0] == 0x00) {
                    errorCode = 3;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                } else {
                    int ackResult;
                    // UNIJACK and BTMAG replies use checkUMACK; every other device uses checkACK.
                    // A result of 1 starts the swipe, 0 takes the error from the response, and
                    // anything else becomes 9.
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                        ackResult = Common.Response.checkUMACK(respData.resData);
                    } else {
                        ackResult = Common.Response.checkACK(respData.resData);
                    }
                    if (1 == ackResult) {
                        handler.post(runnableStartMSRSwipe);
                        errorCode = 0;
                    } else if (ackResult == 0) {
                        errorCode = Common.Response.ErrorCode(respData.resData);
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                    } else {
                        errorCode = 9;
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                    }
                }
            } else {
                // result error
                errorCode = returnResult(ret);
                isCommandRunning = false;
                readyForCardSwipe = true;
            }

        }

        return errorCode;
    }

    /**
     * Same flow as msr_startMSRSwipe(), but timeoutSeconds is stored in timeout and handed to the
     * transport's swipe wait (on Augusta, lengthened), and the contact branch adds the 5F2A and
     * 9F1A tags.
     */
    public int msr_startMSRSwipe(int timeoutSeconds) {
        int errorCode = 59136;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        if (!device_isConnected()) {
            return 1;
        }
        if (isAutoPollOn) {
            return 27137;
        }

        _isFastEMV = false;
        transactionInterface = 4;
        timeout = timeoutSeconds;
        cardSwipeErrorCode = 0;
        if (_usb != null)
            _usb.setTimeoutOfSwipeCard(timeoutSeconds);
        else if (_bt != null)
            _bt.setTimeoutOfSwipeCard(timeoutSeconds);
        else if (_btle != null)
            _btle.setTimeoutOfSwipeCard(timeoutSeconds);

        // Both flags are claimed before the device is contacted. Every failure path below in the
        // non-audio branches sets them back, so a later call is not refused with 29696.
        isCommandRunning = true;
        readyForCardSwipe = false;

        waitForNotification();

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {

            handler.post(runnableStartMSRSwipe);
            errorCode = 0;

        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                ) {

            // This repeats the connection check and releases both flags before returning 1,
            // because they were already claimed above.
            if (!device_isConnected()) {
                isCommandRunning = false;
                readyForCardSwipe = true;
                return 1;
            }
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfYear = new SimpleDateFormat("yyMMdd", Locale.US);
            String date1 = sdfYear.format(Calendar.getInstance().getTime());
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.US);
            String time = sdfTime.format(Calendar.getInstance().getTime());

            activateTransaction = true;

            emvTags = new HashMap<>();

            emvTags.put("5F2A", "0840"); 	//transaction currency code
            emvTags.put("9F02", "000000000100");    //Amount
            emvTags.put("9F1A", "0840");		//terminal country code
            emvTags.put("9C", "00");        //Transaction Type

            // NEO2 readers get DFEF37 in place of the date and time tags. All other devices in
            // this branch carry 9A and 9F21 from the local clock.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                emvTags.put("DFEF37", "01");
            } else {
                emvTags.put("9A", date1);        //Transaction Date
                emvTags.put("9F21", time);        //Transaction Time
            }

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    activateTransaction();
                }
            });
            thread.start();

            // The VP3300_AJ and UNIPAY_I_V get a 1500 ms wait. Every other device in this branch
            // gets 800 ms.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            } else {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException ignored) {
                }
            }

            // The result is whatever cardSwipeErrorCode holds once the fixed sleep ends. It was
            // reset to 0 before the thread started, so a failure recorded after the sleep is not
            // returned from this call.
            errorCode = cardSwipeErrorCode;

            if (errorCode != 0) {
                readyForCardSwipe = true;
            }

        } else {
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet ret;
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
                // Only UNIJACK and BTMAG pass the caller's timeout into the command. The other
                // devices send 0.
                ret = sendCommand_helper("00", timeoutSeconds, respData);
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                ret = sendCommand_helper("02531A01310378", timeoutSeconds, respData);
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                // Augusta needs two commands. The first must ACK before the second is sent, and
                // each early return restores both flags.
                ret = sendCommand_helper("7353011A0132", 0, respData);
                if (ret != TaskManager.TaskStartRet.SUCCESS) {
                    errorCode = returnResult(ret);
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                }
                if (respData.resData == null) {
                    errorCode = 59136;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                }
                if (respData.resData.length == 1
                        && respData.resData[0] == 0x00) {
                    errorCode = 3;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                }
                int ackResult = Common.Response.checkACK(respData.resData);
                if (1 == ackResult) {
                    ret = sendCommand_helper("7346500130", 0, respData);
                } else if (ackResult == 0) {
                    errorCode = Common.Response.ErrorCode(respData.resData);
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                } else {
                    errorCode = 9;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                    return errorCode;
                }

                // USB waits for the swipe result a little longer than the swipe timeout
                int msrTimeOut;
                // The swipe wait handed to the USB layer is longer than the reader's own timeout.
                // With 0 it is 6. Up to 30 it adds a quarter, using integer division: 20 gives 25
                // and 30 gives 37. Above 30 it is 37 unless _isThales is set.
                if (timeoutSeconds == 0) {
                    msrTimeOut = 5 + 1;
                } else if (timeoutSeconds > 30) {
                    if (_isThales) {
                        // With _isThales the timeout is capped at 7200 seconds before 10 is added,
                        // so 60 gives 70 and 9000 gives 7210.
                        msrTimeOut = (timeoutSeconds > 2 * 3600 ? 2 * 3600 : timeoutSeconds) + 10;
                    } else {
                        msrTimeOut = 30 + 7;
                    }
                } else {
                    msrTimeOut = timeoutSeconds + timeoutSeconds / 4;
                }
                // The lengthened wait replaces the plain timeout once the first Augusta command has
                // ACKed. The commands themselves always get timeout 0 on this path.
                _usb.setTimeoutOfSwipeCard(msrTimeOut);

            } else {
                ret = sendCommand_helper("73465130", 0, respData);
            }
            if (ret == TaskManager.TaskStartRet.SUCCESS) {
                // result success
                if (respData.resData == null) {
                    errorCode = 59136;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                } else if (respData.resData.length == 1
                        && respData.resData[0] == 0x00) {
                    errorCode = 3;
                    isCommandRunning = false;
                    readyForCardSwipe = true;
                } else {
                    int ackResult;
                    // UNIJACK and BTMAG replies use checkUMACK; every other device uses checkACK.
                    // A result of 1 starts the swipe, 0 takes the error from the response, and
                    // anything else becomes 9.
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                        ackResult = Common.Response.checkUMACK(respData.resData);
                    } else {
                        ackResult = Common.Response.checkACK(respData.resData);
                    }
                    if (1 == ackResult) {
                        handler.post(runnableStartMSRSwipe);
                        errorCode = 0;
                    } else if (ackResult == 0) {
                        errorCode = Common.Response.ErrorCode(respData.resData);
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                    } else {
                        errorCode = 9;
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                    }
                }
            } else {
                // result error
                errorCode = returnResult(ret);
                isCommandRunning = false;
                readyForCardSwipe = true;
            }

        }
        return errorCode;
    }

    public int msr_startMSRSwipeWithDisplay(String line1, String line2,
                                            String line3) {
        int errorCode = 0;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        if (!device_isConnected()) {
            return 1;
        }
        if (isAutoPollOn) {
            return 27137;
        }

        _isFastEMV = false;

        // Null lines are sent as empty fields so the separator layout stays fixed.
        if (line1 == null) {
            line1 = "";
        }
        if (line2 == null) {
            line2 = "";
        }
        if (line3 == null) {
            line3 = "";
        }

        String cmdSendStr = line1 + (char) 0x1C + line2 + (char) 0x1C + line3
                + (char) 0x1C;

        // Three separators are always appended, so a length under 4 means all three lines were
        // empty. Line limits are 12, 16 and 16 characters.
        if (cmdSendStr.length() < 4 || line1.length() > 12 || line2.length() > 16 || line3.length() > 16) {
            errorCode = 27392;
            return errorCode;
        }

        ResDataStruct respData = new ResDataStruct();
        isCommandRunning = true;
        readyForCardSwipe = false;

        waitForNotification();

        // The length is sent as one hex byte. For lines "A", "B" and "C" the string is 6 chars,
        // giving "06". The longest allowed is 12+16+16+3 = 47, giving "2F".
        TaskManager.TaskStartRet ret = sendCommand_helper("7346" + "E130"
                + String.format(Locale.US, "%02X", cmdSendStr.length())
                + Common.asciiToHex(cmdSendStr), 0, respData);

        errorCode = returnACK(ret, respData);

        if (errorCode == 0) {
            handler.post(runnableStartMSRSwipe);
        } else {
            isCommandRunning = false;
            readyForCardSwipe = true;
        }

        return errorCode;
    }

    public int msr_setExpirationMask(boolean mask) {
        int errorCode = 0;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
            String mask_text;
            // true sends "30" and false sends "31".
            if (mask)
                mask_text = "30";
            else
                mask_text = "31";
            ResDataStruct respData = new ResDataStruct();
            isCommandRunning = true;

            waitForNotification();

            TaskManager.TaskStartRet ret = sendCommand_helper("735301"
                    + "5001" + mask_text, 0, respData);

            // The setters clear isCommandRunning but never touch readyForCardSwipe, since they
            // never claimed it.
            isCommandRunning = false;

            errorCode = returnACK(ret, respData);

        } else {
            errorCode = 20;
        }

        return errorCode;
    }

    public int msr_getExpirationMask(ResDataStruct respData) {

        // A null holder gets 27392 and is left unwritten. Every other outcome is copied into
        // respData.statusCode as well as returned.
        if (respData == null) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        // Only AUGUSTA and UNIPAY support this; any other device gets 20.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {

            int errorCode = 0;

            isCommandRunning = true;

            waitForNotification();

            TaskManager.TaskStartRet ret = sendCommand_helper("735201"
                    + "50", 0, respData);

            errorCode = returnACK(ret, respData);

            // The setting byte is read from resData[4] only after convertIDG has run and the ACK
            // was good.
            convertIDG(respData, 0);

            if (errorCode == 0) {
                respData.settingValue = respData.resData[4];
            }

            isCommandRunning = false;
            respData.statusCode = errorCode;
            return errorCode;

        } else {
            respData.statusCode = 20;
        }

        return 20;
    }

    public int msr_setClearPANID(byte mode) {
        int errorCode = 0;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {

            isCommandRunning = true;

            waitForNotification();

            ResDataStruct respData = new ResDataStruct();
            // With a byte argument, %02X prints the unsigned value, so a negative mode such as -1
            // is sent as "FF".
            String command = "735301" + "4901" + String.format(Locale.US,"%02X", mode);

            TaskManager.TaskStartRet ret = sendCommand_helper(command, 0, respData);
            isCommandRunning = false;
            errorCode = returnACK(ret, respData);
        } else {
            errorCode = 20;
        }

        return errorCode;
    }

    public int msr_getSwipeForcedEncryptionOption(ResDataStruct respData) {
        // A null holder gets 27392 and is left unwritten. Every other outcome is copied into
        // respData.statusCode as well as returned.
        if (respData == null) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {

            int errorCode = 0;

            isCommandRunning = true;

            waitForNotification();

            TaskManager.TaskStartRet ret = sendCommand_helper("735201"
                    + "84", 0, respData);

            errorCode = returnACK(ret, respData);

            convertIDG(respData, 0);

            if (errorCode == 0) {
                respData.encryptionOption = respData.resData[4];
            }

            isCommandRunning = false;
            respData.statusCode = errorCode;
            return errorCode;

        }

        respData.statusCode = 20;
        return 20;
    }

    public int msr_setSwipeForcedEncryptionOption(boolean track1,
                                                  boolean track2,boolean track3,boolean track3card0 ) {

        int errorCode = 0;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }

        // Only AUGUSTA and UNIPAY support this; any other device gets 20.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {

            isCommandRunning = true;

            waitForNotification();

            ResDataStruct respData = new ResDataStruct();
            // one bit per track
            byte data = 0;
            // Each flag sets its own bit. Track1 plus track3 gives 0x05, sent as "05", and all
            // four give 0x0F.
            data += (byte)(track1?0x01:0x00);
            data += (byte)(track2?0x02:0x00);
            data += (byte)(track3?0x04:0x00);
            data += (byte)(track3card0?0x08:0x00);

            String command = "735301" + "8401" + String.format(Locale.US,"%02X", data);
            TaskManager.TaskStartRet ret = sendCommand_helper(command, 0, respData);
            isCommandRunning = false;
            errorCode = returnACK(ret, respData);
        } else {
            errorCode = 20;
        }

        return errorCode;
    }

    public int msr_getSwipeMaskOption(ResDataStruct respData) {
        // A null holder gets 27392 and is left unwritten. Every other outcome is copied into
        // respData.statusCode as well as returned.
        if (respData == null) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
            int errorCode = 0;
            isCommandRunning = true;

            waitForNotification();

            TaskManager.TaskStartRet ret = sendCommand_helper("735201" + "86", 0, respData);

            errorCode = returnACK(ret, respData);

            convertIDG(respData, 0);

            if (errorCode == 0) {
                respData.settingValue = respData.resData[4];
            }

            isCommandRunning = false;
            respData.statusCode = errorCode;
            return errorCode;

        }
        respData.statusCode = 20;
        return 20;
    }

	// 7353018601XX
	public int msr_setSwipeMaskOption(boolean leaveTrack1Plain, boolean leaveTrack2Plain, boolean leaveTrack3Plain)
	{
		int ec;

		// 29696 is returned when either flag blocks a new command. 1 means not connected, and 20
		// means the device type does not support this command.
		if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{
				// Marks the reader busy before waiting. Every path below clears it again before
				// returning.
				isCommandRunning = true;
				waitForNotification();
	
				TaskManager.TaskStartRet r;
				ResDataStruct respData = new ResDataStruct();
				// Each track uses its own bit, so += acts as OR. For example, tracks 1 and 3 left
				// plain give 0x05 and the command "735301860105".
				byte optionByte = 0x00;
				optionByte += leaveTrack1Plain ? (byte)0x01 : (byte)0x00;
				optionByte += leaveTrack2Plain ? (byte)0x02 : (byte)0x00;
				optionByte += leaveTrack3Plain ? (byte)0x04 : (byte)0x00;
				String grsiCommand = "7353018601" + String.format(Locale.US, "%02X", optionByte);
				r = sendCommand_helper(grsiCommand, 0, respData);
				isCommandRunning = false;
				ec = returnACK(r, respData);
			}
			else
			{
			ec = 20;
			}		
		}
		else
			ec = 29696;
		return ec;
	}	
	
	// 73520149
	public int msr_getClearPANID(ResDataStruct out_respData) 
	{
		// The starting value 1 is also the not-connected result. That branch leaves ec unchanged
		// and sets only statusCode.
		int ec = 1;

		// A null out_respData gets 27392 and nothing is written back.
		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{				
				isCommandRunning = true;
				waitForNotification();
				
				TaskManager.TaskStartRet r;
				String grsiCommand = "73520149";
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				// The setting byte is copied only when the ACK check returned 0, and only after
				// convertIDG has reworked resData.
				convertIDG(out_respData, 0);
				if (ec == 0)
				{
					out_respData.settingValue = out_respData.resData[4];
				}
				isCommandRunning = false;
				out_respData.statusCode = ec;
				// Returns here so that statusCode always matches ec on the command path.
				return ec;
			}
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} 
		else 
		{
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}
	// 735201XX
	public int msr_getSetting(byte tag, ResDataStruct out_respData) 
	{
		int ec = 1;

		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			{
				isCommandRunning = true;
				waitForNotification();

				TaskManager.TaskStartRet r;
				String grsiCommand = "735201" + String.format(Locale.US, "%02X", tag);
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				convertIDG(out_respData, 0);
				if (ec == 0)
				{
					out_respData.settingValue = out_respData.resData[4];
				}
				isCommandRunning = false;
				out_respData.statusCode = ec;
				return ec;
			}	
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} else {
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}
	// 735301XX01XX
	public int msr_setSetting(byte tag, byte value) 
	{
		int ec;

		if (readyForNextCommand && readyForCardSwipe)
		{
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			{
				isCommandRunning = true;
				waitForNotification();
	
				TaskManager.TaskStartRet r;
				ResDataStruct respData = new ResDataStruct();
				String grsiCommand = "735301" + String.format(Locale.US, "%02X", tag) + "01"
						+ String.format(Locale.US, "%02X", value);
				r = sendCommand_helper(grsiCommand, 0, respData);
				isCommandRunning = false;
				ec = returnACK(r, respData);
			}
			
			else
			{
				ec = 20;
			}
		
		} 
		else
			ec = 29696;
		return ec;
	}
	// 735301XX followed by total length, data length and data
	public int msr_setSetting(byte tag, byte[] value) 
	{
		int ec;

		if (readyForNextCommand && readyForCardSwipe)
		{
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			{
				// A null or empty value is rejected before the busy flag is set, so nothing is
				// sent.
				if (value == null || value.length == 0)
				{
					ec = 27392;
				}
				else
				{
					isCommandRunning = true;
					waitForNotification();
					
					TaskManager.TaskStartRet r;
					ResDataStruct respData = new ResDataStruct();
					// The first length byte also counts the data-length byte. For example, a
					// 3-byte value with tag 0x10 gives "7353011004" + "03" + 6 hex digits.
					String grsiCommand = "735301" + String.format(Locale.US, "%02X", tag)
							+ String.format(Locale.US, "%02X", value.length + 1)
							+ String.format(Locale.US, "%02X", value.length)
							+ Common.getHexStringFromBytes(value);
					r = sendCommand_helper(grsiCommand, 0, respData);
					isCommandRunning = false;
					ec = returnACK(r, respData);
				}
			}
			
			else
			{
				ec = 20;
			}
		
		} 
		else
			ec = 29696;
		return ec;
	}

	// 7353014C01XX
	public int msr_setSwipeEncryption(byte encryptionSetting) 
	{
		int ec;

		if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{
				isCommandRunning = true;
				waitForNotification();
	
				TaskManager.TaskStartRet r;
				ResDataStruct respData = new ResDataStruct();
				// Adds 0x30 to the setting, so 0 to 9 become the ASCII digit codes. For example, 2
				// is sent as 0x32.
				byte settingValue = (byte)(encryptionSetting + 0x30);
				String grsiCommand = "7353014C01" + String.format(Locale.US, "%02X", settingValue);
				r = sendCommand_helper(grsiCommand, 0, respData);
				isCommandRunning = false;
				ec = returnACK(r, respData);
			}
			else
			{
				ec = 20;
			}
		} 
		else
			ec = 29696;
		return ec;
	}	
	// 7352014C
	public int msr_getSwipeEncryption(ResDataStruct out_respData) 
	{
		int ec = 1;

		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{
				isCommandRunning = true;
				waitForNotification();
				
				TaskManager.TaskStartRet r;
				String grsiCommand = "7352014C";
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				convertIDG(out_respData, 0);
				if (ec == 0)
				{
					out_respData.settingValue = out_respData.resData[4];
				}
				isCommandRunning = false;
				out_respData.statusCode = ec;
				return ec;
			}
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} 
		else 
		{
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}

	// 7353011A0133
	// 7353011A0132
    public int msr_enableBufferMode(boolean enable, boolean enableNotification) 
    {
        int ec;

        if (readyForNextCommand && readyForCardSwipe) 
        {
            if (!device_isConnected())
            {
                ec = 1;
            }
            else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
            {
                isCommandRunning = true;
                waitForNotification();
                
                TaskManager.TaskStartRet r;
                ResDataStruct respData = new ResDataStruct();
                
                // A disable request returns 27136 without sending any command, but only after
                // waitForNotification() has run.
                if (enable) 
                {
                    if (enableNotification) 
                    {
                        String grsiCommand = "7353011A0133";
                        r = sendCommand_helper(grsiCommand, 0, respData);
                    } 
                    else 
                    {
                        String grsiCommand = "7353011A0132";
                        r = sendCommand_helper(grsiCommand, 0, respData);
                    }
                    isCommandRunning = false;
                    ec = returnACK(r, respData);
                } 
                else 
                {
                	isCommandRunning = false;
                    ec = 27136;
                }
                
            } 
            else
            {
                ec = 20;
            }
        } 
        else
        {
            ec = 29696;
        }
        return ec;
    }
    
    // 7353011A0130
    public int msr_disable() 
    {
        int ec;

        if (readyForNextCommand && readyForCardSwipe)
        {
			if (!device_isConnected())
			{
				ec = 1;
			}
			else if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				isCommandRunning = true;
				waitForNotification();
				
				TaskManager.TaskStartRet r;
				ResDataStruct respData = new ResDataStruct();

				String grsiCommand = "7353011A0130";
				r = sendCommand_helper(grsiCommand, 0, respData);
				isCommandRunning = false;
				ec = returnACK(r, respData);
			}
			
			else
			{
				ec = 20;
			}
		
		} else
			ec = 29696;
		return ec;
    }
    
    // 78464D03XXXX
    public int msr_setWhiteList(byte[] whiteList) 
    {
        int ec;

        if (readyForNextCommand && readyForCardSwipe) 
        {
            if (!device_isConnected())
            {
                ec = 1;
            }
            else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
            {
                // An empty list passes this check and is sent with length bytes "0000".
                if (whiteList == null || whiteList.length > 2032) 
                {
                    ec = 27392;
                } 
                else 
                {
                    isCommandRunning = true;
                    waitForNotification();
                    
                    TaskManager.TaskStartRet r;
                    ResDataStruct respData = new ResDataStruct();
                    int whiteListLen = whiteList.length;
                    // length is sent low byte first
                    String lenLow = String.format(Locale.US, "%02X", (byte) (whiteListLen & 0xff));
                    // The high byte comes second. For example, 300 bytes (0x012C) give "2C01". The
                    // largest allowed length, 2032 (0x07F0), gives "F007".
                    String lenHigh = String.format(Locale.US, "%02X", (byte) (whiteListLen >> 8));
                    String grsiCommand = "78464D03" + lenLow + lenHigh
                            + Common.getHexStringFromBytes(whiteList) + "0000";
                    r = sendCommand_helper(grsiCommand, 0, respData);
                    isCommandRunning = false;
                    ec = returnACK(r, respData);
                }
            } 
            else 
            {
                ec = 20;
            }
        } 
        else 
        {
            ec = 29696;
        }

        return ec;
    }
    
	// 78464D01
	public int msr_RetrieveWhiteList(ResDataStruct out_respData) 
	{
		int ec = 1;

		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
			{
				isCommandRunning = true;
				waitForNotification();
				
				TaskManager.TaskStartRet r;
				String grsiCommand = "78464D01";
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				convertIDG(out_respData, 0);
				isCommandRunning = false;
				out_respData.statusCode = ec;
				return ec;
			}
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} 
		else 
		{
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}
    
	// 7352011A
	public int msr_getFunctionStatus(ResDataStruct out_respData) 
	{
		int ec = 1;

		if (out_respData == null)
			ec = 27392;
		else if (readyForNextCommand && readyForCardSwipe) 
		{
			if (!device_isConnected())
			{
				out_respData.statusCode = 1;
			}
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
			{
				isCommandRunning = true;
				waitForNotification();

				TaskManager.TaskStartRet r;
				String grsiCommand = "7352011A";
				r = sendCommand_helper(grsiCommand, 0, out_respData);
				ec = returnACK(r, out_respData);
				convertIDG(out_respData, 0);
				if (ec == 0)
				{
					// Same layout as the setting reads: byte 4 of the converted reply is stored as
					// functionStatus.
					out_respData.functionStatus = out_respData.resData[4];
				}
				isCommandRunning = false;
				out_respData.statusCode = ec;
				return ec;
			}
			else
			{
				out_respData.statusCode = 20;
				ec = 20;
			}

		} 
		else 
		{
			ec = 29696;
			out_respData.statusCode = 29696;
		}
		return ec;
	}
	
	public int msr_flushTrackData() 
	{
		int ec = 1;

		if (readyForNextCommand && readyForCardSwipe) 
		{
			// Only the VP8800 is accepted here. Unlike the other commands, the device type is
			// checked before the connection.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) 
			{
				if (device_isConnected()) 
				{
					isCommandRunning = true;
					waitForNotification();
					
					TaskManager.TaskStartRet r;
					byte[] none = new byte[0];
					ResDataStruct respData = new ResDataStruct();
					int i = 0;
					int len = 0;
					byte tagTimeOut = 0x00;
					int rt = 0x0009;

					// i is 1 after the first pass, so the loop body runs exactly once whatever the
					// reply holds.
					do {
						String grsiCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 23,
								(byte) 2, none));
						r = sendCommand_helper(grsiCommand, 0, respData);
						i++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							// These early returns clear isCommandRunning themselves, because they
							// skip the shared cleanup below.
							if (respData.resData == null) {
								isCommandRunning = false;
								respData.statusCode = 21;						
								return 21;
							} else if (respData.resData.length == 1
										&& respData.resData[0] == 0x00) {
								isCommandRunning = false;
								respData.statusCode = 3;
								return 3;
							}
							rt = 0x0009;
							len = respData.resData.length;
							
							// Bytes 10 and 11 are read only when the reply has at least 12 bytes.
							// Any nonzero status byte is folded to 0x0009, so rt is only ever
							// 0x0000 or 0x0009.
							if (len > 11)
							{
								rt = respData.resData[11];
								tagTimeOut = respData.resData[10];
								if (rt != 0x0000)
									rt = 0x0009;
							}
						}
					} while (i < 1 && (rt != 0x0000 || tagTimeOut != (byte)0x84));

					// The result and status are written to a local ResDataStruct, so the caller
					// receives only the returned code.
					ec = returnACK(r, respData);				
					convertIDG(respData, 0);
					isCommandRunning = false;
					respData.statusCode = ec;
					return ec;
				} 
				else 
				{
					ec = 1;
				}
			}
			else
			{
				ec = 20;
			}
		} 
		else 
		{
			ec = 29696;
		}
		return ec;
	}	
	
	private int activateTransaction() 
	{
		int ec = 1;
		// Returns 1 when disconnected and clears the busy flag, because no transaction is started.
		if (!device_isConnected()) 
		{
			isCommandRunning = false;
		} 
		else 
		{
			// Set before msr_transaction() is started. activateTransaction is cleared only after
			// it returns.
			_ignorePing = true;
			msr_transaction();
			activateTransaction = false;
			ec = 0;
		}
		return ec;
	}

	private int pollOnDemand() 
	{
		int ec = 1;
		if (device_isConnected()) 
		{
			TaskManager.TaskStartRet r;
			byte[] none = new byte[1];
			none[0] = 0x01;
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int len = 0;
			int rt = 0x0009;
			byte tagTimeOut = 0x00;

	  		// These two device types wait in waitForVivo() before the first command is sent.
	  		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) 
	  		{
	  			waitForVivo();				
			}

			// The loop runs once because i reaches 1. It needs a 12-byte or longer reply for byte
			// 10 to differ from 0x00.
			do 
			{
				// Checked before each send, so a cancel returns 0 without sending a command.
				// isCommandRunning is left to the caller on every path here.
				if (cancelTransaction)
				{
					return 0;
				}
				else
				{
					String grsiCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 1,
							(byte) 1, none));
					r = sendCommand_helper(grsiCommand, 0, respData);
					i++;
					if (r == TaskManager.TaskStartRet.SUCCESS) 
					{
						if (respData.resData == null)
						{
							return 21;
						}
						else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
						{
							return 3;
						}
						rt = 0x0009;
						len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							tagTimeOut = respData.resData[10];
							if (rt != 0x0000)
								rt = 0x0009;
						}
					}
				}

			} while (i < 1 && rt == 0x0000 && tagTimeOut != (byte)0x01);

			ec = returnACK(r, respData);
		} 
		else
		{
			ec = 1;
		}
		return ec;
	}

	private int burstModeOff() 
	{
		int ec = 1;
		if (device_isConnected()) 
		{
			TaskManager.TaskStartRet r;
			byte[] none = new byte[4];
			none[0] = (byte) 0xff;
			none[1] = (byte) 0xf7;
			none[2] = 0x01;
			ResDataStruct respData = new ResDataStruct();
			int i = 0;
			int len = 0;
			int rt = 0x0009;
			byte tagTimeOut = 0x00;

		  	if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) 
		  	{
		  		waitForVivo();
		  	}

			// i is never incremented here, so the loop ends only when the condition fails or on a
			// return. Only cancelTransaction or a reply that fails the check ends it.
			do 
			{
				if (cancelTransaction)
				{
					return 0;
				}
				else
				{				
					String grsiCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 0, none));
					r = sendCommand_helper(grsiCommand, 0, respData);
					if (r == TaskManager.TaskStartRet.SUCCESS) 
					{
						if (respData.resData == null)
						{
							return 21;
						}
						else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
						{
							return 3;
						}
						rt = 0x0009;
						len = respData.resData.length;
						
						if (len > 11)
						{
							rt = respData.resData[11];
							tagTimeOut = respData.resData[10];
							if (rt != 0x0000)
								rt = 0x0009;
						}
					}
				}				
			} 
			while (i < 1 && rt == 0x0000 && tagTimeOut != (byte)0x04);

			ec = returnACK(r, respData);
		} 
		else
		{
			ec = 1;
		}
		return ec;
	}	
	
	private void msr_skipBadSwipe(ResDataStruct respData, long timeoutEnd)
	{
		// Keeps reading while there is no reply, a single 0x00 byte, or a reply starting 02 01 6B
		// 4C. Because the timeout is checked only after a read, at least one read happens even if
		// timeoutEnd has already passed.
		while (respData.resData == null || (respData.resData != null && respData.resData.length == 1 && respData.resData[0] == 0x00)
				|| (respData.resData != null && respData.resData.length > 3 && respData.resData[0] == (byte)0x02
				&& respData.resData[1] == 0x01 && respData.resData[2] == (byte)0x6B && respData.resData[3] == (byte)0x4C))
			{
				if (isAudioDeviceSelected()) {
					// An unplug ends the wait and clears the flag, so the next wait does not stop
					// straight away. The audio path never checks cancelTransaction.
					if (audioUnplugged) {
						audioUnplugged = false;
						break;
					} else {
						sendCommand_helper(null, 1, respData);
					}
				} 
				else if (isBluetoothDeviceSelected())
				{
					// for bluetooth
					long startTime = System.currentTimeMillis();
					isTransactionRead = true;
					_bt.readMessage(1, startTime, respData);
					isTransactionRead = false;
					if (cancelTransaction) {
						break;
					}
				} 
				else if (isBluetoothLEDeviceSelected())
				{
					// for ble
					long startTime = System.currentTimeMillis();
					isTransactionRead = true;
					_btle.readMessage(1, startTime, respData, true);
					isTransactionRead = false;
					if (cancelTransaction) {
						break;
					}
				}
				else
				{
					// for usb
					long startTime = System.currentTimeMillis();
					// Unlike the Bluetooth paths, this path clears emvCancelTransaction and never
					// sets isTransactionRead to true.
					emvCancelTransaction = false;
					_usb.readMessage(1, startTime, respData, true);
					isTransactionRead = false;
					if(cancelTransaction)
					{
						break;
					}					
				}

				if (System.currentTimeMillis() > timeoutEnd)
				{
		    		break;
		    	}
			}
	}

	/**
	 * Runs one MSR or combined swipe and returns a status: 1 when no device is connected, 21 when
	 * the response is missing or never arrives, 3 on swipe timeout, 10 on status 0x0A outside a
	 * 0x02 response, 0xEEnn for other swipe errors, 0 or the swipe status on success, otherwise
	 * the returnACK value. Many paths also clear isCommandRunning and activateTransaction before
	 * returning.
	 */
	private int msr_transaction() {
		
		cancelTransaction = false;
		
		if(!device_isConnected()) {
        	return 1;
        }
		
		int ret;
		
		ResDataStruct respData = new ResDataStruct();
		byte[] tlv = Common.encodeTags(emvTags, timeout);
		
		long expireTime = 0L;
		TaskManager.TaskStartRet tsRet;
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		
		activateTransaction = true;
		if(cancelTransaction) {
			tsRet = TaskManager.TaskStartRet.SUCCESS;
		}
		
		// special handling for VP8800
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			// P2 layout: 2-byte big-endian timeout, interface byte, three zero bytes, then the TLV
			// without its first byte. This gives 6 + (tlv.length - 1) = tlv.length + 5 bytes, e.g.
			// timeout 30 gives 0x00 0x1E. The TLV must hold at least one byte or the copy length
			// goes negative.
			byte[] P2 = new byte[tlv.length+5];
			P2[0] = (byte) (timeout >> 8);
			P2[1] = (byte) (timeout & 0xFF);
			P2[2] = transactionInterface;
			P2[3] = (byte) 0x00;
			P2[4] = (byte) 0x00;
			P2[5] = (byte) 0x00;
			System.arraycopy(tlv, 1, P2, 6, tlv.length-1);
			// The deadline is two seconds past the reader timeout, e.g. timeout 30 gives now +
			// 32000 ms.
			expireTime = System.currentTimeMillis()+(timeout+2)*1000;
			tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x05, P2)), timeout, respData);
			// Status is read from byte 11, so more than 11 bytes are needed. The contact attribute
			// at byte 14 is read only when the response is long enough for it.
			if (respData.resData != null && respData.resData.length > 11) {
				int msrEMVStatus = respData.resData[11];
				int contactAttribute = 0;
				if (respData.resData.length > 14) {
					contactAttribute = respData.resData[14];
				}
				// Any of attribute bits 0x19, or a status other than 0x00, 0x30 or 0x59, leaves
				// this branch to the generic handling below. Only status 0x23 first sends the
				// extra 03 03 command.
				if (((contactAttribute & 0x19) != 0x00) || (msrEMVStatus != 0x00 && msrEMVStatus != 0x30 && msrEMVStatus != 0x59)) {
					if (respData.resData[11] == 0x23) {
						expireTime = System.currentTimeMillis()+(timeout+2)*1000;
						ResDataStruct respData2 = new ResDataStruct();
			    		sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x03, new byte[1])), timeout, respData2);
					}
				} else {
					IDTEMVData cardData = new IDTEMVData();

					// The status byte is rewritten before returnACK sees it: 0x00 keeps 0 with
					// result 2, 0x30 becomes 0x63 with result 4, and 0x59 becomes 0 with result 16
					// and auto-authentication off.
					if (msrEMVStatus == 0x00) {
						cardData.result = 2;
						respData.resData[11] = 0x00;
					} else if (msrEMVStatus == 0x30) {
						cardData.result = 4;
						respData.resData[11] = 0x63;
					} else {
						emv_setAutoAuthenticateTransaction(false);
						cardData.result = 16;
						respData.resData[11] = 0x00;
					}
					
					int iEMVDataLen = -1;
					if (respData.resData.length > 18) {
						// Big-endian length in bytes 12-13, minus one, e.g. 0x01 0x05 gives 261 -
						// 1 = 260. With 18 bytes or fewer it stays -1 and no EMV data is copied.
						iEMVDataLen = (respData.resData[13] & 0xFF) + ((respData.resData[12] & 0xFF) * 256) - 1;
					}
					// Data starts at byte 15; this keeps the copy inside the response.
					if (iEMVDataLen >= 0 && iEMVDataLen <= respData.resData.length - 15) 
					{
						byte[] emvData = new byte[iEMVDataLen];
						System.arraycopy(respData.resData, 15, emvData, 0, emvData.length);
						
						// Bit 0 of the attribute gives the card type and bit 1 the encryption
						// mode.
						cardData.cardType = (contactAttribute & 0x01);
						cardData.encryptionMode = (contactAttribute>>1 & 0x01);
						
						Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(emvData);
						if(TLVDict != null) {
							cardData.unencryptedTags = TLVDict.get("tags");
							cardData.encryptedTags = TLVDict.get("encrypted");
							cardData.maskedTags = TLVDict.get("masked");
						}
						
						// The field gets a fresh object holding only the result; the local
						// cardData above is a different variable.
						this.cardData = new IDTMSRData();
		    			this.cardData.result = cardData.result;
					}
					
					// State flags are reset before the listener call, so they already read idle
					// inside the callback.
					isCommandRunning = false;
		        	activateTransaction = false;
		        	readyForCardSwipe = true;
		        	
		        	IDTEMVData emvData = checkBypassCompletion(cardData);
					m_recListener.emvTransactionData(emvData);
					
		        	return this.returnACK(tsRet, respData);
				}
			}
		} else {
			expireTime = System.currentTimeMillis()+(timeout+2)*1000;
	    	tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x40, tlv)), timeout, respData);
		}
		
		// NEO2 readers: on a 02 63 response, read the rest of the transaction data
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
			
	    	if(respData!=null && respData.resData != null && respData.resData.length>11){
	    		// A 02 63 reply means more data follows. It is read into the same respData over
	    		// the selected transport, with isTransactionRead set only for the duration of the
	    		// read.
	    		if(respData.resData[10]==0x02 && respData.resData[11]==0x63) {
	    			if (isBluetoothDeviceSelected()) {
	    				long startTime = System.currentTimeMillis();
	    				isTransactionRead = true;
	    				_bt.readMessage(timeout, startTime, respData);
	    				isTransactionRead = false;
	    			} else if (isBluetoothLEDeviceSelected()) {
	    				long startTime = System.currentTimeMillis();
	    				isTransactionRead = true;
	    				_btle.readMessage(timeout, startTime, respData, true);
	    				isTransactionRead = false;
	    			} else {
	    				long startTime = System.currentTimeMillis();
	    				emvCancelTransaction = false;
	    				isTransactionRead = true;
	    				_usb.readMessage(timeout, startTime, respData, true);
	    				isTransactionRead = false;
	    			}
	    			
	    			// Responses of 14 bytes or fewer stay MSR. Otherwise bit 0x08 of byte 14 must
	    			// be set and the tag string absent for MSR. Anything else goes to
	    			// emv_secondResponse and returns 0.
	    			boolean isMSR = true;
	    			if(respData.resData.length>14) {
	    				if ((respData.resData[14] & 0x08) == 0x08) {
	    					String tmp = Common.base16Encode(respData.resData).toUpperCase(Locale.US);
	    					boolean isFallbackToMSR = tmp.contains("9F390180");
	    					if (isFallbackToMSR) {
	    						isMSR = false;
	    					} else {
	    						isMSR = true;
	    					}
	    				} else {
	    					isMSR = false;
	    				}
	    			}

	    			if (!isMSR) {
	    				emv_secondResponse(timeout+2, 4, respData);
	    				readyForCardSwipe = true;
	    				return 0;
	    			} 
	    		}
	    	}
		}

		// Bad swipes are skipped only for a started, uncancelled command, bounded by expireTime.
		if(tsRet==TaskManager.TaskStartRet.SUCCESS && !cancelTransaction) {
        	msr_skipBadSwipe(respData, expireTime);
        }
			
		if(cancelTransaction) {
			tsRet = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
			ret = 0;
		} else {
			if (tsRet == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					if (!cancelTransaction) {
						isCommandRunning = false;
						return 21;
					}
					tsRet = TaskManager.TaskStartRet.SUCCESS;
				}

				// A lone 0x00 byte is handled as a swipe timeout. The listed readers are sent the
				// 05 01 stop command first, and the method returns 3.
				if (respData.resData.length == 1 && respData.resData[0] == (byte)0x00) {
					// stop the MSR swipe unless the transaction is being cancelled
					if (!cancelTransaction) {
						if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
							tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
									(byte) 0x05, (byte) 0x01, new byte[0])), 0,
									respData);
	
						}
	
						activateTransaction = false;
						this.handler.post(this.runnableSwipeTimeOut);
	
						isCommandRunning = false;
						return 3;
					}
					tsRet = TaskManager.TaskStartRet.SUCCESS;
				}
				
				// In burst plus auto-poll mode, contactless data is reported with 0. Byte 11 equal
				// to 8 counts as timeout and returns 3. Anything else falls through to returnACK.
				if (((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && !_isSRED) ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && isBurstModeOn && isAutoPollOn) {
					// check for CTLS card and notify, otherwise, keep going
					if (respData.resData.length > 0) {
						cardData = new IDTMSRData();
						activateTransaction = false;
						if(Common.processCTLSData(respData.resData, cardData)) {
							cardData.result = 0;
				        	this.handler.post(this.runnableStartMSRSwipe_3in1);
				        	isCommandRunning = false;
							return 0;
						} else if (cardData.cardData.length > 11 && cardData.cardData[11] == (byte)8) {
							if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
								tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, respData);
							}
							activateTransaction = false;
							this.handler.post(this.runnableSwipeTimeOut);
							isCommandRunning = false;
							return 3;
						}
					}
				} else {
					int swipeSwitch;
					int transactionResp;
					
					// Both bytes are signed when widened to int, so 0xA3 arrives as a negative
					// value. That is why the check below compares with (byte) 0xA3, and why the
					// error code masks with 0x00ff.
					int len = respData.resData.length;
					if(len>11) {
						swipeSwitch = respData.resData[11];
						transactionResp = respData.resData[10];

					    if (((swipeSwitch == 0) || (swipeSwitch == 0x23)
								|| (swipeSwitch == 0x0A) || (swipeSwitch == 0x57))
								&& transactionResp == 0x02) {

						    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				    			
					    		ResDataStruct respData2 = new ResDataStruct();
					    		tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x03, new byte[1])), timeout, respData2);
						    }

							cardData = new IDTMSRData();
							activateTransaction = false;

							int iEMVDataLen = 0;
							if (len > 13) {
								iEMVDataLen = (int) ((respData.resData[12] & 0xFF) << 8)
										| (int) (respData.resData[13] & 0xFF);
							}

							// Total length must be 16 + data length, e.g. 100 data bytes need 116.
							// On a mismatch the result becomes 0x8300.
							if ((16 + iEMVDataLen) == respData.resData.length) {
								// length of respdata is correct
								 if(_isTTK){
						    		 cardData.result = 17;
						    	 }
								Common.parseCardData3in1(respData.resData, cardData);
								
								// After parsing, the result is 0. Status 0x0A is the exception: it
								// becomes 131 when both tag strings occur and otherwise stays
								// 0x0A.
								if(swipeSwitch == 0x0A) {
									String temp = Common.base16Encode(respData.resData).toUpperCase(Locale.US);
									if((temp.contains("9F0607A0000001523010"))&&(temp.contains("9F710200A7"))) {
										swipeSwitch = 131;
									}
								} else {
									swipeSwitch = 0;
								}
							} else {
								swipeSwitch = 0x8300;
							}

							cardData.result = swipeSwitch;
							
							// For fast EMV with a chip present, the swipe is dropped and an EMV
							// transaction is started from the static emv_* settings. The pause
							// sits between clearing the flags and starting.
							if (this.cardData.iccPresent && isDeviceTransaction && _isFastEMV) {
								isCommandRunning = false;
								readyForCardSwipe = true;
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// ignore interruption
								}
								
								emv_setAutoAuthenticateTransaction(true);
								emv_setAutoCompleteTransaction(true);
								ret = emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags, false, true);
								return ret;
							}

							this.handler.post(this.runnableStartMSRSwipe_3in1);
				        	isCommandRunning = false;
							return swipeSwitch;
						} else if (swipeSwitch == ((byte) 0xA3)) {
							if (isDeviceTransaction) {
								this.cardSwipeErrorCode = 0xEEA3;
								activateTransaction = false;
								this.handler.post(this.runnableSwipeError);

								isCommandRunning = false;

								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// ignore interruption
								}
								
								ret = emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags, false);
								return ret;
							}
						} else if (swipeSwitch == 0x00 && transactionResp == 0x00 && isDeviceTransaction) {
							activateTransaction = false;
							readyForCardSwipe = true;

							int iEMVDataLen = 0;
							if (len > 13) {
								iEMVDataLen = (int) ((respData.resData[12] & 0xFF) << 8)
										| (int) (respData.resData[13] & 0xFF);
							}

							if ((16 + iEMVDataLen) == respData.resData.length) {
								String temp = Common.base16Encode(respData.resData).toUpperCase(Locale.US);
								if (temp.contains("DFEE25020010")) {
									byte contactAttribute = (respData.resData[14]);
									IDTEMVData result = new IDTEMVData();
									result.result = 16;
									result.cardType = (contactAttribute & 0x01);
									result.encryptionMode = (contactAttribute>>1 & 0x01);
									byte[] tlvData = new byte[iEMVDataLen];
									System.arraycopy(respData.resData, 15, tlvData, 0, tlvData.length);

									Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tlvData);
									if(TLVDict != null) {
										result.unencryptedTags = TLVDict.get("tags");
										result.encryptedTags = TLVDict.get("encrypted");
										result.maskedTags = TLVDict.get("masked");
										// With auto-authentication off and no fast EMV, the data
										// goes to the listener and authentication is left to the
										// caller.
										if (!autoAuthentication && !_isFastEMV) {
											// authentication happens later, send IDTEMVData using listener event
											isCommandRunning = false;
											IDTEMVData emvData = checkBypassCompletion(result);
											m_recListener.emvTransactionData(emvData);
											return swipeSwitch;
										}
										ret = this.emv_authenticateTransaction(null);
										// Parsed MSR data is attached only when the authentication
										// result's low byte is 0x63.
										if ((ret & 0xFF) == 0x63) {
											this.cardData = new IDTMSRData();
											Common.parseCardData3in1(respData.resData, cardData);
											result.msr_cardData = cardData;
											return swipeSwitch;
										}
										result.result = 0x5025;
										return swipeSwitch;
									}
								}
							}
						}
						
						// Status 0x00 and 0x23 skip this block and end in returnACK.
						if (swipeSwitch != 0x00 && swipeSwitch != 0x23) {
							if (swipeSwitch == 0x08) {
								// timeout
								if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
									tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, respData);
								}

								activateTransaction = false;
								this.handler.post(this.runnableSwipeTimeOut);

								isCommandRunning = false;

								ret = 3;
								return ret;
							} else if (swipeSwitch == 0x0A) {
								tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, respData);
			
								activateTransaction = false;
								this.handler.post(this.runnableSwipeFailed);
			
								isCommandRunning = false;
								return 10;
							} else { // not success
								// Builds the code from the low byte of the status, e.g. status
								// 0x45 gives 0xEE45.
								this.cardSwipeErrorCode = 0xee00
										| (swipeSwitch & 0x00ff);
								activateTransaction = false;
								this.handler.post(this.runnableSwipeError);
			
								isCommandRunning = false;
								return this.cardSwipeErrorCode;
							}
						}
					}
				}
				
			} else if (tsRet == TaskManager.TaskStartRet.NO_RESPONSE) {
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, respData);
				}

				activateTransaction = false;
				this.handler.post(this.runnableSwipeTimeOut);

				isCommandRunning = false;

				ret = 21;
				return ret;
			}
			
			activateTransaction = false;
			if (cancelTransaction) {
				tsRet = TaskManager.TaskStartRet.SUCCESS;
				cancelTransaction = false;
			}
			// Any remaining outcome is reported through returnACK and kept as the swipe error
			// code.
			this.cardSwipeErrorCode = this.returnACK(tsRet, respData);
			isCommandRunning = false;
			ret = this.cardSwipeErrorCode;
		}
		
		return ret;
	}
	
	//this method processes the tags for fast EMV 
	public void processFastEMV(IDTMSRData cData) {
		if (!_isFastEMV) {
			if (cData != null) {
				cData.fastEMV = null;
			}
			return;
		}
		
		if(cData != null) {
			if(cData.isCTLS){
				//if CTLS, then process data
				if((cData.cardData != null) && (cData.cardData.length > 1)) {
					IDTEMVData emvData = new IDTEMVData();
					emvData.msr_cardData = new IDTMSRData();
					
					// The first byte of contactless card data is dropped before TLV parsing, so at
					// least two bytes are required.
					byte[] tlv = new byte[cData.cardData.length - 1];
					System.arraycopy(cData.cardData, 1, tlv, 0, tlv.length);
					Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tlv);
					if(TLVDict != null) {
						emvData.unencryptedTags = TLVDict.get("tags");
						emvData.encryptedTags = TLVDict.get("encrypted");
						emvData.maskedTags = TLVDict.get("masked");
					}
					
					processFastEMV(emvData);
					cData.fastEMV = emvData.msr_cardData.fastEMV;
				} else {
					if (cData != null) {
						cData.fastEMV = null;
					}
				}
			} else {
				if((cData.rawTrackData != null) && (cData.rawTrackData.length > 0)) {
					// Non-contactless cards carry the hex of the raw track data.
					cData.fastEMV = Common.base16Encode(cData.rawTrackData);
				} else {
					if (cData != null) {
						cData.fastEMV = null;
					}
				}
			}
		}
	}

	public void processFastEMV(IDTEMVData cData){
		if(!_isFastEMV){
			if(cData.msr_cardData != null)
				cData.msr_cardData.fastEMV = null;
		}else{
			if(cData != null && cData.msr_cardData != null && cData.msr_cardData.iccPresent == false && cData.msr_cardData.rawTrackData != null && cData.msr_cardData.rawTrackData.length > 0){
				// With no ICC present and result 17, fastEMV is just the wrapped track data, and
				// no tags are retrieved.
				if(cData.result == 17){
					byte[] tmpData = Common.makeCommand(Common.base16Encode(cData.msr_cardData.rawTrackData));
					cData.msr_cardData.fastEMV = Common.getHexStringFromBytes(tmpData);
					return;
				}
			}
			
			Map<String, Map<String, byte[]>> retrievedTags = new HashMap<String, Map<String, byte[]>>();

			if(cData != null && cData.msr_cardData != null && cData.msr_cardData.rawTrackData != null
					&& cData.msr_cardData.rawTrackData.length > 0){
				readyForNextCommand = true;
				emv_retrieveTransactionResult(Common.getByteArray("4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5D"), retrievedTags);
			}else{
				cData.msr_cardData = new IDTMSRData();
				readyForNextCommand = true;
				emv_retrieveTransactionResult(Common.getByteArray("4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5DDFEE23"), retrievedTags);
			}
			Map<String, byte[]> tags = retrievedTags.get("tags");
			Map<String, byte[]> maskedTags = retrievedTags.get("masked");  
			Map<String, byte[]> encryptedTags = retrievedTags.get("encrypted");
			
			byte[] tmpHexData;
			Map<String, byte[]> tmpTags = new HashMap<String, byte[]>();
			
			// Start processing the incoming data.
			if(tags == null){
				tags = new HashMap<String, byte[]>();
			}
			if(maskedTags == null){
				maskedTags = new HashMap<String, byte[]>();
			}
			if(encryptedTags == null){
				encryptedTags = new HashMap<String, byte[]>();
			}
			// Values carried in cData take priority over the values just retrieved from the device
			// for the same tag.
			if(cData.unencryptedTags != null && cData.unencryptedTags.isEmpty() == false){
				Set<String> keys = cData.unencryptedTags.keySet();
				for(String key : keys){
					if(tags.containsKey(key)){
						tags.remove(key);
					}
					tags.put(key, cData.unencryptedTags.get(key));
				}
			}
			if(cData.maskedTags != null && cData.maskedTags.isEmpty() == false){
				Set<String> keys = cData.maskedTags.keySet();
				for(String key : keys){
					if(maskedTags.containsKey(key)){
						maskedTags.remove(key);
					}
					maskedTags.put(key, cData.maskedTags.get(key));
				}
			}
			if(cData.encryptedTags != null && cData.encryptedTags.isEmpty() == false){
				Set<String> keys = cData.encryptedTags.keySet();
				for(String key : keys){
					if(encryptedTags.containsKey(key)){
						encryptedTags.remove(key);
					}
					encryptedTags.put(key, cData.encryptedTags.get(key));
				}
			}

			//first convert encrypted tags.
			if(encryptedTags != null && encryptedTags.isEmpty() == false){
				Set<String> keys = encryptedTags.keySet();
				for(String key : keys){
					if(tags.containsKey(key)){
						tags.remove(key);
					}
					tags.put(key, encryptedTags.get(key));
				}
			}

			// Tags with null or empty values are dropped here and never reach the encoded output.
			if(tags != null && tags.isEmpty() == false){
				Set<String> keys = tags.keySet();
				for(String key : keys){
					tmpHexData = tags.get(key);
					if(tmpHexData != null && tmpHexData.length > 0){
						tmpTags.put(key, tmpHexData);
					}
				}
			}

			//for masked tags.
			if(maskedTags.containsKey("57")){
				tmpHexData = tags.get("57");
				if(tmpHexData != null && tmpHexData.length > 0){
					if(!tmpTags.containsKey("DFEF5D")){
						tmpTags.put("DFEF5D", tmpHexData);
					}
				}
			}

			// Same rule for 5A, copied to DFEF5B.
			if(maskedTags.containsKey("5A")){
				tmpHexData = tags.get("5A");
				if(tmpHexData != null && tmpHexData.length > 0){
					if(!tmpTags.containsKey("DFEF5B")){
						tmpTags.put("DFEF5B", tmpHexData);
					}
				}
			}

			// DFEE23 is only derived from the raw track data when the retrieved or supplied tags
			// did not already provide it.
			if(cData != null && cData.msr_cardData != null && cData.msr_cardData.rawTrackData != null
					&& cData.msr_cardData.rawTrackData.length > 0 && !tmpTags.containsKey("DFEE23")){
				//convert rawTrackData
				if((cData.msr_cardData.rawTrackData[0]&0x80) == 0x80 || (cData.msr_cardData.rawTrackData[0]&0x90) == 0x90 || (cData.msr_cardData.rawTrackData[0]&0xC0) == 0xC0){
					String hexPANTags = Common.base16Encode(cData.msr_cardData.rawTrackData);
					tmpHexData = Common.makeCommand(hexPANTags);
					tmpTags.put("DFEE23", tmpHexData);
				}else{
					tmpTags.put("DFEE23", cData.msr_cardData.rawTrackData);
				}

			}

			StringBuilder fastEMV_STR = new StringBuilder();
			StringBuilder resetFastEMV_STR = new StringBuilder();
			// DFEE25, DFEE26 and DFEE12 are always written first, in that order, and removed from
			// tmpTags so the general encoding below does not repeat them.
			if(tmpTags.containsKey("DFEE25")){
				tmpHexData = tmpTags.get("DFEE25");
				resetFastEMV_STR.append("DFEE25");
				byte[] length = new byte[1];
				// The length is written as a single byte, so values must stay below 256; 300 bytes
				// would wrap and be written as 2C.
				length[0] = (byte)tmpHexData.length;
				resetFastEMV_STR.append(Common.getHexStringFromBytes(length));
				resetFastEMV_STR.append(Common.getHexStringFromBytes(tmpHexData));
				tmpTags.remove("DFEE25");
			}

			if(tmpTags.containsKey("DFEE26")){
				tmpHexData = tmpTags.get("DFEE26");
				resetFastEMV_STR.append("DFEE26");
				byte[] length = new byte[1];
				length[0] = (byte)tmpHexData.length;
				resetFastEMV_STR.append(Common.getHexStringFromBytes(length));
				resetFastEMV_STR.append(Common.getHexStringFromBytes(tmpHexData));
				tmpTags.remove("DFEE26");
			}
			if(tmpTags.containsKey("DFEE12")){
				tmpHexData = tmpTags.get("DFEE12");
				resetFastEMV_STR.append("DFEE12");
				byte[] length = new byte[1];
				length[0] = (byte)tmpHexData.length;
				resetFastEMV_STR.append(Common.getHexStringFromBytes(length));
				resetFastEMV_STR.append(Common.getHexStringFromBytes(tmpHexData));
				tmpTags.remove("DFEE12");
			}

			// This keeps the order in which keys leave tmpTags, which is a HashMap, so the output
			// order is not the order of insertion.
			Map<String, String> strTags = new LinkedHashMap<String, String>();
			Set<String> keys = tmpTags.keySet();
			String key = null;
			String val = null;
			for(Iterator<String> iter = keys.iterator(); iter.hasNext();){
				key = iter.next();
				tmpHexData = tmpTags.get(key);
				// The value is fetched under the old key before renaming. Two old tags can map to
				// one new tag, such as DF02 and FFEE1F both becoming DFEE02, and then the later
				// one in iteration order wins.
				key = updateTag(key);
				
				if(tmpHexData == null || tmpHexData.length == 0){ 
					strTags.put(key, "");
				}else{
					val = Common.getHexStringFromBytes(tmpHexData);
					strTags.put(key, val);
				}
			}

			tmpHexData = Common.encodeTags(strTags, 30);
			String fastEMV = Common.getHexStringFromBytes(tmpHexData);
			fastEMV_STR.append(resetFastEMV_STR);
			// Only the first two hex characters are cut, so the fixed DFEE25, DFEE26 and DFEE12
			// entries placed in front are never shortened.
			fastEMV_STR.append(fastEMV.substring(2));//append the encoded tags without their first byte.

			// Locale.US keeps the upper-casing independent of the device's default locale.
			cData.msr_cardData.fastEMV = fastEMV_STR.toString().toUpperCase(Locale.US);
		}
	}

	/**
	 * updateTag()<br>
	 *
	 *
	 *	Maps a tag to its replacement tag, or returns it unchanged if there is none.
	 *
	 *
	 * 	@param oldTag - the tag to be mapped
	 */
	public String updateTag(String oldTag){
		// The table is rebuilt on every call. Results are not looked up again, so a mapping is
		// applied only once.
		Map<String, String> tagsTable = new LinkedHashMap<String, String>();
		tagsTable.put("DF01", "DFED26");
		tagsTable.put("DF02", "DFEE02");
		tagsTable.put("DF10", "DFEE10");
		tagsTable.put("DF11", "DFEE11");
		tagsTable.put("DF13", "DFEE13");
		tagsTable.put("DF14", "DFEE14");
		tagsTable.put("DF15", "DFEE04");
		tagsTable.put("DF17", "DFEE05");
		tagsTable.put("DF18", "DFEE06");
		tagsTable.put("DF19", "DFEE07");
		tagsTable.put("DF1F", "DFEE09");
		tagsTable.put("DF21", "DFEE0B");
		tagsTable.put("DF22", "DFEE0D");
		tagsTable.put("DF25", "DFEE0E");
		tagsTable.put("DF26", "DFEE0F");
		tagsTable.put("DF27", "DFEE3E");
		tagsTable.put("DF28", "DFEE28");
		tagsTable.put("DF29", "DFEE29");
		tagsTable.put("DF2A", "DFEE2A");
		tagsTable.put("DF2B", "DFEE2B");
		tagsTable.put("DF2C", "DFEE2C");
		tagsTable.put("DF30", "DFEE30");
		tagsTable.put("DF31", "DFEE31");
		tagsTable.put("DF32", "DFEE32");
		tagsTable.put("DF33", "DFEE33");
		tagsTable.put("DF40", "DFEE40");
		tagsTable.put("DF41", "DFEE41");
		tagsTable.put("DF42", "DFEE42");
		tagsTable.put("DF43", "DFEE43");
		tagsTable.put("DF45", "DFEE45");
		tagsTable.put("DF46", "DFEE46");
		tagsTable.put("DF47", "DFEE47");
		tagsTable.put("DF48", "DFEE48");
		tagsTable.put("DF49", "DFEE49");
		tagsTable.put("DF4E", "DFEE4E");
		tagsTable.put("DF50", "DFEE50");
		tagsTable.put("DF52", "DFEE52");
		tagsTable.put("DF55", "DFEE55");
		tagsTable.put("DF56", "DFEE56");
		tagsTable.put("DF57", "DFEE57");
		tagsTable.put("DF58", "DFEE58");
		tagsTable.put("DF5A", "DFEE5A");
		tagsTable.put("DF5B", "DFEE5B");
		tagsTable.put("DF5C", "DFEE5C");
		tagsTable.put("DF5D", "DFEE5D");
		tagsTable.put("DF5E", "DFEE5E");
		tagsTable.put("DF5F", "DFEE5F");
		tagsTable.put("DF60", "DFEE60");
		tagsTable.put("DF61", "DFEE61");
		tagsTable.put("DF62", "DFEE62");
		tagsTable.put("DF63", "DFEE63");
		tagsTable.put("DF64", "DFEE64");
		tagsTable.put("DF65", "DFEE65");
		tagsTable.put("DF66", "DFEE66");
		tagsTable.put("DF68", "DFEE68");
		tagsTable.put("DF69", "DFEE69");
		tagsTable.put("DF6A", "DFEE6A");
		tagsTable.put("DF6C", "DFEE6C");
		tagsTable.put("DF6D", "DFEE6D");
		tagsTable.put("DF6E", "FFEE09");
		tagsTable.put("DF6F", "DFEE6F");
		tagsTable.put("DF70", "DFEE70");
		tagsTable.put("DF71", "DFEE71");
		tagsTable.put("DF72", "DFEE72");
		tagsTable.put("DF73", "DFEE73");
		tagsTable.put("DF74", "DFEE74");
		tagsTable.put("DF75", "DFEE75");
		tagsTable.put("DF76", "DFEE76");
		tagsTable.put("DF77", "DFEE77");
		tagsTable.put("DF78", "DFEE78");
		tagsTable.put("DF79", "DFEE79");
		tagsTable.put("DF7A", "DFEE7A");
		tagsTable.put("DF7B", "DFEE7B");
		tagsTable.put("DF7C", "DFEE7C");
		tagsTable.put("DF7D", "DFEE7D");
		tagsTable.put("DF7F", "DFEE7F");
		tagsTable.put("FF69", "FFEE69");
		tagsTable.put("FF70", "DFEF09");
		tagsTable.put("FF71", "DFEF14");
		tagsTable.put("FF74", "DFEF0F");
		tagsTable.put("FF75", "DFEF10");
		tagsTable.put("FF76", "DFEF11");
		tagsTable.put("FF77", "DFEF15");
		tagsTable.put("FF78", "DFEF1B");
		tagsTable.put("FF79", "DFEF03");
		tagsTable.put("FF7A", "DFEF1D");
		tagsTable.put("FF7B", "DFEE03");
		tagsTable.put("FF7C", "DFEF12");
		tagsTable.put("FF7D", "DFEF13");
		tagsTable.put("FFE0", "DFEE4A");
		tagsTable.put("FFE1", "DFEE4B");
		tagsTable.put("FFE2", "DFEE4C");
		tagsTable.put("FFE3", "DFEE4D");
		tagsTable.put("FFE4", "DFEE2D");
		tagsTable.put("FFE5", "DFEE2E");
		tagsTable.put("FFE6", "DFEE2F");
		tagsTable.put("FFE7", "DFEE4F");
		tagsTable.put("FFE8", "DFEE53");
		tagsTable.put("FFE9", "DFEE54");
		tagsTable.put("FFEA", "DFEE59");
		tagsTable.put("FFEE12", "DFEE12");
		tagsTable.put("FFEE13", "DFEF17");
		tagsTable.put("FFEE14", "DFEF18");
		tagsTable.put("FFEE1C", "DFEF19");
		tagsTable.put("FFEE1D", "DFEE1D");
		tagsTable.put("FFEE1E", "DFEE0A");
		tagsTable.put("FFEE1F", "DFEE02");
		tagsTable.put("FFEE20", "DFEE5C");
		tagsTable.put("FFF0", "DFEE67");
		tagsTable.put("FFF1", "DFEE34");
		tagsTable.put("FFF2", "DFEE6B");
		tagsTable.put("FFF3", "DFEE44");
		tagsTable.put("FFF4", "DFEE35");
		tagsTable.put("FFF6", "DFEE6E");
		tagsTable.put("FFF7", "DFEE7E");
		tagsTable.put("FFF8", "DFEE37");
		tagsTable.put("FFF9", "DFEE1C");
		tagsTable.put("FFFA", "DFEF29");
		tagsTable.put("FFFB", "DFEE38");
		tagsTable.put("FFFC", "DFEE39");

		if(tagsTable.containsKey(oldTag)){
			return tagsTable.get(oldTag);
		}

		// Tags without an entry pass through unchanged.
		return oldTag;
	}

	/**
	 * ctls_cancelTransaction()<br>
	 *
	 *
	 *	Cancels any in-progress Contactless Transactions.
	 *
	 *
	 * @return The status code of the command.
	 */
	public int ctls_cancelTransaction(){
		return msr_cancelMSRSwipe();
	}
	/**
	 * msr_cancelMSRSwipe()<br>
	 *
	 *
	 *	Send command to reader to cancel any Msr transactions. (Contactless, Contact, etc.)
	 *
	 *
	 * @return The status code of the command.
	 */
	public int msr_cancelMSRSwipe()
	{
		ResDataStruct respData = new ResDataStruct();
		int err = 0;
		// This is a single-pass block: each break jumps to the final return of err.
		do
		{
			// The flag is raised before anything is sent. When a transaction is active, the 500 ms
			// pause comes before stopping the waiting task.
			cancelTransaction = true;
			if (activateTransaction)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			stopWaitingTask();
			// For these readers no command is sent, and err stays 0.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
			{
				readyForCardSwipe = true;
				break;
			}
			respData = new ResDataStruct();
			isCommandRunning = true;
			waitForNotification();
			
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK){
				this.sendCommand_helper("05", 0, respData);
				isCommandRunning = false;
				readyForCardSwipe = true;
				break;
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				if(device_isConnected()){
					boolean cancelled = false;
					
					int numTimes = 0;
					TaskManager.TaskStartRet ret;
					// numTimes is 1 after the first pass, so the command is sent exactly once.
					do {
						// The flag ends the transaction's wait, not this exchange: it is lowered
						// while the cancel's own reply is read, then put back.
						boolean cancelling = cancelTransaction;
						cancelTransaction = false;
						ret = this.sendCommand_helper(Common.getHexStringFromBytes((Common.grsiP2Command((byte)0x05,(byte)0x01, new byte[]{}))), 0, respData);
						cancelTransaction = cancelling;
						numTimes++;
						if(ret == TaskManager.TaskStartRet.NO_RESPONSE){
							err = 0x15;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						if(ret == TaskManager.TaskStartRet.SUCCESS){
							if(respData.resData == null){
								cancelTransaction = false;
								isCommandRunning = false;
								readyForCardSwipe = true;
								return 0x15;
							}
							// a single zero byte as the whole response
							if(respData.resData.length == 1 && respData.resData[0] == 0x00){
								if(numTimes >= 1){
									cancelTransaction = false;
									isCommandRunning = false;
									readyForCardSwipe = true;
									return 0x03;
								}
								err = 0x00;
							}else{
								err = 0x09;
								int e = respData.resData.length;
								// The status byte at index 11 and the cancelled flag at index 10
								// are read only when the response is longer than 11 bytes. Any
								// non-zero status becomes 0x09.
								if(e > 11){
									err = respData.resData[11];
									cancelled = respData.resData[10] == 0x05;
									if(err != 0){
										err = 0x09;
									}
								}
							}
						}
					} while (numTimes < 1 && (err==0 && !cancelled || err == 0x15));
					
					// While a transaction was active, only that flag is cleared and
					// cancelTransaction stays raised. Otherwise cancelTransaction is reset.
					if (activateTransaction)
						activateTransaction = false;
					else {
						cancelTransaction = false;
					}
					isCommandRunning = false;
					readyForCardSwipe = true;
					return returnACK(ret,respData);
				}else{
					cancelTransaction = false;
					isCommandRunning = false;
					readyForCardSwipe = true;
					err = 0x01;
					break;
				}
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){
				TaskManager.TaskStartRet ret = this.sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnACK(ret,respData);
			}
			
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				TaskManager.TaskStartRet ret = this.sendCommand_helper("02531A01300379", 0, respData);
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnACK(ret,respData);
			}else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				TaskManager.TaskStartRet ret = this.sendCommand_helper("7353011A0130", 0, respData);
				// On success, the first response byte is read and the command is resent once if
				// that byte is 0x15.
				if(ret == TaskManager.TaskStartRet.SUCCESS && respData.resData[0] == 0x15){
					ret = this.sendCommand_helper("7353011A0130", 0, respData);
				}
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnACK(ret,respData);
			}
			// Connected types not matched above fall through to this command.
			TaskManager.TaskStartRet ret = this.sendCommand_helper("734619", 0, respData);
			isCommandRunning = false;
			readyForCardSwipe = true;
			return returnACK(ret, respData);
		}
		while (false);
		return err;
	}
	
	/**
	 * readPINData(timeout)<br>
	 *
	 *
	 *	Reads PIN pad data from the device until a complete response arrives, PIN entry is cancelled
	 *	or the timeout passes, then reports the result to the listeners.
	 *
	 *
	 */
	private void readPINData(int timeout){
		ResDataStruct respData = new ResDataStruct();
		long startTime = System.currentTimeMillis();
		boolean isTimeout = false;
		// Polling continues until PIN entry is cancelled, the timeout passes, or a response of at
		// least 14 bytes arrives.
		while(cancelPINEntry == false){
			if(isBluetoothDeviceSelected()){
				long currenttTime = System.currentTimeMillis();
				_bt.readMessage(1, currenttTime, respData);
			}else if(isBluetoothLEDeviceSelected()){
				long currenttTime = System.currentTimeMillis();
				_btle.readMessage(1, currenttTime, respData, true);
			}else{
				long currenttTime = System.currentTimeMillis();
				// This flag is reset on every pass of the USB path only.
				emvCancelTransaction = false;
				_usb.readMessage(1, currenttTime, respData, true);
			}
			// A timeout of zero or less never expires, so only cancellation or a full response
			// ends the loop. A timeout of 30 means 30000 ms.
			if(timeout > 0){
				long endTime = System.currentTimeMillis();
				if((endTime - startTime) > timeout*1000){ //timeout is given in seconds
					isTimeout = true;
					break;
				}
			}
			// The timeout is checked before the length, so a response completing on the pass that
			// exceeds the timeout is still reported as a timeout.
			if(respData.resData != null && respData.resData.length >= 14)
				break;
		}
		isCommandRunning = false;
		// When PIN entry was cancelled, neither listener is called. Only a response is converted:
		// the one-byte placeholder left by a timeout or cancel is no frame.
		if(cancelPINEntry == false){
			if(isTimeout){
				m_recListener.timeout(3);
			}else{
				convertIDG(respData, 0);
				m_recListenerPIN.pinpadData(respData.resData);
			}
		}
	}

	/**
	 * Reader facade. Each command here checks the static readiness flags, the connected device type
	 * and the link, then validates its arguments. Only after that does it mark a command as running
	 * and send one framed request through sendCommand_helper.
	 */

	/**
	 * Sends a 16-byte key with command bytes 44/66. Any other key length returns 27392 before
	 * anything is sent. The response struct is local, so the caller gets only the status code.
	 */
	public int felica_authentication(byte[] key) {
        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	return 20;
        }

        if (!device_isConnected())
        {
        	return 1;
        }

        if (key == null || key.length != 16)
        {
        	return 27392;
        }
        
        isCommandRunning = true;
        
        waitForNotification();
        
        String command;
        
        ResDataStruct respData = new ResDataStruct();

		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;
        TaskManager.TaskStartRet r;
        
		// loopNum becomes 1 after the first pass, so "loopNum < maxLoopNum" is false on the first
		// check. The body runs exactly once, whatever the status byte or echoed command id is. The same
		// holds for every loop of this shape below.
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 66,
					key));

			/*** Send the raw command to the reader ***/
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            	// A null payload gives 21 and a single zero byte gives 3. Both branches clear
            	// isCommandRunning themselves because they return before the shared exit code
            	// below the loop.
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                	return 21;
                }
                else if ((respData.resData.length == 1) && (respData.resData[0] == 0)) 
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
                resParser = 9;
                int len = respData.resData.length;
                // status byte at offset 11, command id at offset 10
                if (len > 11)
                {
                    // Response byte 11 is the status and byte 10 echoes the command id. Any
                    // nonzero status is collapsed to 9. A reply of 11 bytes or fewer leaves
                    // resParser at 9 and resCommand at its last value.
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < maxLoopNum) && (resParser != 0 || resCommand != 44));
		
		// returnACK gets r even when the send did not report SUCCESS. That is how a failed start
		// is turned into a status code here.
		int ret = returnACK(r, respData);
					
		convertIDG(respData, 0);
					
		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	
	/**
	 * respData is required. If it is null, 27392 is returned and nothing is written. Every other
	 * early exit also stores its code in respData.statusCode.
	 */
	public int felica_readWithMac(int blockCnt, byte[] blockList, ResDataStruct respData) {
		
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        // blockCnt is 1 to 3, and each block-list element takes 2 or 3 bytes. For blockCnt 3,
        // blockList must be 6 to 9 bytes long.
        if (blockCnt < 1 || blockCnt > 3 || blockList == null ||
        		blockList.length < blockCnt * 2 ||
        		blockList.length > blockCnt * 3)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;
        
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        // Payload is [6, blockCnt, blockList...]. For example, blockCnt 2 with a 4-byte list gives
        // 6 bytes.
        byte[] data = new byte[blockList.length + 2];
        data[0] = 6;
        data[1] = (byte) blockCnt;
        System.arraycopy(blockList, 0, data, 2, blockList.length);

        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 67,
					data));
			
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            		
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                	return 21;
                }
                else if ((respData.resData.length == 1) && (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;

                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];

                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}

        } while ((loopNum < maxLoopNum) && (resParser != 0 || resCommand != 44));
		
		int ret = returnACK(r, respData);      
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;

		return ret;
	}
	
	/**
	 * Writes one 16-byte block. respData is created locally, so the caller sees only the returned
	 * status, not the reader's reply.
	 */
	public int felica_writeWithMac(byte blockNum, byte[] blockData) {
		
        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	return 20;
        }

        if (!device_isConnected())
        {
        	return 1;
        }

		if (blockData == null || blockData.length != 16) 
		{
			return 27392;
		}

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;

		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        // Payload is [8, blockNum, 16 data bytes], 18 bytes in all. It goes out with the same
        // 44/67 command bytes as felica_readWithMac and differs only in the leading 8 instead of
        // 6.
        byte[] data = new byte[blockData.length + 2];
        data[0] = 8;
        data[1] = blockNum;
        System.arraycopy(blockData, 0, data, 2, blockData.length);

        ResDataStruct respData = new ResDataStruct();
        
        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 67,
					data));
			
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                	return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
                resParser = 9;

                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];

                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < maxLoopNum) && (resParser != 0 || resCommand != 44));
		
		int ret = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;

		return ret;
	}
	
	/**
	 * Allows up to 4 blocks. serviceCodeList must hold whole 2-byte service codes, so its length
	 * must be even and at least 2.
	 */
	public int felica_read(byte[] serviceCodeList, int blockCnt, byte[] blockList, ResDataStruct respData) {
		
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (blockCnt < 1 || blockCnt > 4 || blockList == null ||
        		blockList.length < blockCnt * 2 ||
        		blockList.length > blockCnt * 3 ||
        		serviceCodeList == null ||
        		serviceCodeList.length < 2 ||
        		serviceCodeList.length % 2 != 0)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;
        
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;
        
        // Payload is [6, serviceCount, serviceCodes..., blockCnt, blockList...]. For example, 4
        // service-code bytes, blockCnt 2 and a 4-byte block list give 4+4+3 = 11 bytes. Here
        // serviceCount is 2, blockCnt sits at index 6 and the list starts at index 7.
        int serviceCodedCnt = serviceCodeList.length / 2;
        byte[] data = new byte[serviceCodeList.length + blockList.length + 3];
        data[0] = 6;
        data[1] = (byte) serviceCodedCnt;
        
        System.arraycopy(serviceCodeList, 0, data, 2, serviceCodeList.length);
        data[serviceCodeList.length + 2] = (byte) blockCnt;
        System.arraycopy(blockList, 0, data, serviceCodeList.length + 3, blockList.length);
        
        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44,
					(byte) 65, data));

            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                	return 21;
                }
                else if ((respData.resData.length == 1) && (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < maxLoopNum) && (resParser != 0 || resCommand != 44));

		int ret = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;
		
		return ret;
	}
	
	public int felica_write(byte[] serviceCodeList, int blockCnt, byte[] blockList, byte[] blockData, ResDataStruct respData) {
		
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        // blockCnt is capped at 255 so the (byte) cast when it is packed keeps the value.
        // blockData must be exactly 16 bytes whatever blockCnt is.
        if (blockCnt < 1 || blockCnt > 255 || blockList == null ||
        		blockList.length < blockCnt * 2 ||
        		blockList.length > blockCnt * 3 ||
        		blockData == null || blockData.length != 16 ||
        		serviceCodeList == null ||
        		serviceCodeList.length < 2 ||
        		serviceCodeList.length % 2 != 0)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        int serviceCodeCnt = serviceCodeList.length / 2;
        // Payload is [8, serviceCount, serviceCodes..., blockCnt, blockList..., 16 data bytes].
        // For example, 2 service-code bytes and a 2-byte block list give 2+2+16+3 = 23 bytes, with
        // the data starting at index 7.
        byte[] data = new byte[serviceCodeList.length + blockList.length + blockData.length + 3];
        data[0] = 8;
        data[1] = (byte) serviceCodeCnt;

        System.arraycopy(serviceCodeList, 0, data, 2, serviceCodeList.length);
        data[serviceCodeList.length + 2] = (byte) blockCnt;
        System.arraycopy(blockList, 0, data, serviceCodeList.length + 3, blockList.length);
        System.arraycopy(blockData, 0, data, serviceCodeList.length + blockList.length + 3, blockData.length);

        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44,
					(byte) 65,
					data));
			
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
        		
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < maxLoopNum) && (resParser != 0 || resCommand != 44));
			
		int ret = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;

		return ret;
	}
	
	/**
	 * systemCode must be exactly 2 bytes with 0xFF first. Java bytes are signed, so the check
	 * compares against (byte) 0xFF, which is -1.
	 */
	public int felica_poll(byte[] systemCode, ResDataStruct respData) {
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (systemCode == null || systemCode.length != 2 || systemCode[0] != (byte) 0xFF)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();

        String command;
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 64,
					systemCode));

            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                int len = respData.resData.length;

                if (len > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < maxLoopNum) && (resParser != 0 || resCommand != 44));
    
		int ret = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;

		return ret;
	}
	
	/**
	 * Sent with 44/65 like felica_read and felica_write. A leading data byte of 2 tells it apart
	 * from their 6 and 8.
	 */
	public int felica_requestService(byte[] nodeCode, ResDataStruct respData) {
        int statusCode;
        
        if (respData == null)
        	return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	statusCode = 29696;
        	respData.statusCode = statusCode;
        	return statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
        {
        	statusCode = 20;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (!device_isConnected())
        {
        	statusCode = 1;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        if (nodeCode == null || nodeCode.length < 1)
        {
        	statusCode = 27392;
        	respData.statusCode = statusCode;
        	return statusCode;
        }

        isCommandRunning = true;
        
        waitForNotification();

        String command;
		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        // The count is the raw byte length of nodeCode, not halved the way the service-code count
        // is. Only its low 8 bits are sent, so a length of 256 goes out as 0.
        byte nodeCodeCnt = (byte) nodeCode.length;
        byte[] data = new byte[nodeCode.length + 2];
        data[0] = 2;
        data[1] = nodeCodeCnt;
        System.arraycopy(nodeCode, 0, data, 2, nodeCode.length);
        
        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 44, (byte) 65,
					data));

            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < maxLoopNum) && (resParser != 0 || resCommand != 44));
		
		int ret = returnACK(r, respData);  
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	
	/**
	 * Handles a reply that carries a second frame after the first. It returns true only when the
	 * trailing bytes were moved into respData and their status stored.
	 */
	private boolean checkSecondResponse(TaskManager.TaskStartRet r, ResDataStruct respData){
		boolean needToContinue = false;
		 if (respData != null && respData.resData != null && respData.resData.length != 0
		  		   && respData.resData.length > 11){
			    // IDG payload length is stored big-endian at offsets 12 and 13
			    int IDGLen =  (((respData.resData[12]) & 0x00FF) * 256)
	                    + ((respData.resData[13] & 0x00FF));
		    	 // Each frame has 16 bytes besides its payload. For example, length bytes 0x00 and
		    	 // 0x0A give IDGLen 10 and a first frame of 26 bytes.
		    	 int totalCmdLen =  IDGLen + 16;
				// With a 26-byte first frame and a 45-byte reply, this is 19. That is at least 16,
				// so it counts as a second frame.
				int extraCmdLen = respData.resData.length - totalCmdLen;
				// there is a second command send back
				if (extraCmdLen >= 16){

					needToContinue = true;
				   	byte[] newData = new byte[extraCmdLen];
				   	System.arraycopy(respData.resData, totalCmdLen, newData, 0, extraCmdLen);
					// resData is replaced by the trailing frame alone, so the first frame's bytes
					// no longer reach the caller.
					respData.resData = newData;

					int ret = returnACK(r, respData);
					convertIDG(respData, 0);
					isCommandRunning = false;
					respData.statusCode = ret;
				}
		 }

		return needToContinue;
	}
	
	/**
	 * Needs a VP8800. timeout and keyType each fit in one payload byte: timeout 0 to 255, keyType
	 * 0 to 4.
	 */
	public int pin_getEncryptedOnlinePIN(int keyType, int timeout){
        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
        {
        	return 20;
        }

        if (!device_isConnected())
        {
        	return 1;
        }
        if (timeout < 0 || timeout > 255 ||	keyType < 0 || keyType > 4)
        {
        	return 27392;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;

		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;
        
        ResDataStruct respData = new ResDataStruct();
        
        // The third payload byte is never set and stays 0.
        byte[] data = new byte[3];
        data[0] = (byte)timeout;
        data[1] = (byte)keyType;
        
        TaskManager.TaskStartRet r;
		// -125 is the signed-byte form of 0x83. Because resData[10] is sign-extended into
		// resCommand, the loop's comparison with -125 matches that echoed id.
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) -125, (byte) 67,
					data));
			// send the raw command to the reader
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
            	if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < maxLoopNum) && (resParser != 0 || resCommand != -125));
		
		int ret = returnACK(r, respData);
					
		convertIDG(respData, 0);
					
		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	
	/**
	 * Needs a VP8800. getCSC is only 0 or 1, and timeout is 0 to 65535 so it fits two payload
	 * bytes.
	 */
	public int pin_getPAN(int getCSC, int timeout){
        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
        {
        	return 20;
        }

        if (!device_isConnected())
        {
        	return 1;
        }
        if (timeout < 0 || timeout > 65535 || getCSC < 0 || getCSC > 1)
        {
        	return 27392;
        }

        isCommandRunning = true;
        
        waitForNotification();
        
        String command;

		int resParser = 9;
		int resCommand = 0; 
        int loopNum = 0;

        ResDataStruct respData = new ResDataStruct();
        // Payload is [timeoutHigh, timeoutLow, flags, 0]. For example, timeout 300 gives 0x01,
        // 0x2C. Flags is 0x02 when getCSC is 1 and 0 otherwise.
        byte[] data = new byte[4];
        if (getCSC == 1){
        	data[2] = 0x02;
        }
        data[0] = (byte) ((timeout >> 8) & 0xFF);
        data[1] = (byte) (timeout & 0xFF);

        TaskManager.TaskStartRet r;
		do {
			command = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) -125, (byte) 65,
					data));
			
			// send the raw command to the reader
            r = sendCommand_helper(command, 0, respData);
			loopNum++;
			/* Check for the ACK */
			if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null)
                {
                	isCommandRunning = false;
                	respData.statusCode = 21;
                    return 21;
                }
                else if ((respData.resData.length == 1) &&
                        (respData.resData[0] == 0))
                {
                	isCommandRunning = false;
                	respData.statusCode = 3;
                    return 3;
                }
            	
                resParser = 9;
                if (respData.resData.length > 11)
                {
                    resParser = respData.resData[11];
                    resCommand = respData.resData[10];
                    if (resParser != 0)
                    {
                        resParser = 9;
                    }
                }
			}
        } while ((loopNum < maxLoopNum) && (resParser != 0 || resCommand != -125));
		
		int ret = returnACK(r, respData);
					
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}

	/**
	 * Each command below follows the same order: gate checks, set isCommandRunning, send one command,
	 * read bytes 10 and 11 of the reply, then returnACK, convertIDG, and finally clear
	 * isCommandRunning. Early returns for an empty or one-zero-byte reply clear the flag themselves
	 * before returning.
	 */

    /**
     * Prompt for credit or debit.
     *
     * @param currencySymbol
     *            Currency symbol, ASCII code.
     * @param displayAmount
     *            Amount message to be displayed, ASCII string max length is 50.
     * @param timeout
     *            The timeout waiting for the credit or debit response, 2 to 20 seconds.
     * @param respData
     *            Return the response data to App.
     * @return the status code of the command.
     */
    public int pin_promptCreditDebit(byte currencySymbol, String displayAmount, int timeout, ResDataStruct respData) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        byte[] data;
        char[] cDisplayAmount;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int pos = 0;
        int ret;

        if (respData == null) {
            return 27392; // invalid parameter
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        // The device type is checked before the parameters. A null displayAmount on a mismatched
        // or disconnected reader therefore returns 20 or 1, not 27392.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        } else if (!device_isConnected()) {
            return 1; // no device
        }

        if (timeout < 2 || timeout > 20 || (displayAmount == null) || displayAmount.length() > 50) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        // Layout is timeout, currency symbol, a zero byte, the amount characters, then a zero
        // terminator. That is 3 header bytes plus 1 terminator, so "12.50" gives 4 + 5 = 9 bytes.
        data = new byte[4 + displayAmount.length()];
        data[pos++] = (byte) timeout; // timeout

        data[pos++] = currencySymbol; // currency symbol

        data[pos++] = 0;
        if (displayAmount.length() > 0) {
            cDisplayAmount = displayAmount.toCharArray();
            for (int k = 0; k < cDisplayAmount.length; k++) {
                // Each char is cast to a byte, so only its low 8 bits are sent.
                data[pos + k] = (byte) cDisplayAmount[k];
            }
            pos = pos + cDisplayAmount.length;
        }

        data[pos] = 0; // string terminator

        // loopNum reaches 1 after the first pass, so the while condition is always false and the
        // command is sent exactly once whatever the reply.
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x42, data));

            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                // These two checks run only when the send succeeded. Otherwise rt and c keep their
                // initial values and r alone decides the result in returnACK.
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                } else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)) {
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        // Byte 11 is read as the status and byte 10 as the echoed command. Any
                        // nonzero status is collapsed to 0x9, so only zero versus nonzero matters
                        // afterwards.
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && ((rt != 0x0) || (c != (byte)0x83)));

        // returnACK receives the reply as it was received, before convertIDG is applied to
        // respData.
        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Request Certificate Signing Request.
     *
     * @param respData
     *            Return the response data to App.
     * @return the status code of the command.
     */
    public int ws_requestCSR(ResDataStruct respData) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int i, tmpLen, pos;
        char[] ch;
        int ret;

        if (respData == null) {
            return 27392; // invalid parameter
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0, new byte[0]));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        // six length-prefixed strings, each length is two bytes, high byte first
        pos = 0;
        // This parse runs after convertIDG, so it reads resData as convertIDG leaves it. The array
        // always holds six non-null strings, with "" for any entry that could not be read.
        respData.stringArray = new String[6];
        for (i = 0; i < 6; i++) {
            // With fewer than two bytes left, no length can be read, so this and every later entry
            // become "".
            if ((respData.resData == null) || (respData.resData.length - pos < 2)) {
                respData.stringArray[i] = "";
                continue;
            }
            // Example: bytes 00 03 61 62 63 give tmpLen 3 and the string "abc", and pos moves from
            // 0 to 5.
            tmpLen = (((int) respData.resData[pos++] & 0xFF) << 8) | ((int) respData.resData[pos++] & 0xFF);
            // A length larger than what remains leaves this entry empty. pos jumps to the end, so
            // all later entries are empty too.
            if (tmpLen > respData.resData.length - pos) {
                tmpLen = 0;
                pos = respData.resData.length;
            }
            if (tmpLen > 0) {
                ch = new char[tmpLen];
                for (int k = 0; k < tmpLen; k++) {
                    // Each byte maps to the char with the same 0 to 255 value.
                    ch[k] = (char) (respData.resData[pos + k] & 0xFF);
                }
                pos = pos + tmpLen;
                respData.stringArray[i] = new String(ch);
            } else
                respData.stringArray[i] = "";
        }

        return respData.statusCode = ret;
    }

    /**
     * Load SSL certificate.
     *
     * @param name
     *            the certificate name.
     * @param dataDER
     *            the certificate in DER format.
     * @return the status code of the command.
     */
    public int ws_loadSSLCert(String name, String dataDER) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        ResDataStruct respData;
        byte[] data;
        char[] ch;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int pos;
        int ret;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        if ((name == null) || (name.length() == 0) || (dataDER == null) || (dataDER.length() == 0)) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        pos = 0;
        // respData is local here, so the caller only gets the status code, never the reply bytes.
        respData = new ResDataStruct();
        // The extra 4 bytes are two 2-byte length fields, one before the name and one before the
        // certificate.
        data = new byte[4 + name.length() + dataDER.length()];
        // Lengths are written low byte first, unlike the high-byte-first lengths parsed in
        // ws_requestCSR. A length of 300 (0x012C) is sent as 2C 01.
        data[pos++] = (byte)(name.length() & 0xFF);
        data[pos++] = (byte)(name.length() >> 8 & 0xFF);
        ch = name.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        pos = pos + name.length();
        data[pos++] = (byte)(dataDER.length() & 0xFF);
        data[pos++] = (byte)(dataDER.length() >> 8 & 0xFF);
        // dataDER goes out one byte per char, so each char must already hold a single byte value.
        ch = dataDER.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x01, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Revoke SSL certificate.
     *
     * @param name
     *            the certificate name.
     * @return the status code of the command.
     */
    public int ws_revokeSSLCert(String name) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        ResDataStruct respData;
        byte[] data;
        char[] ch;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int ret;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        if ((name == null) || (name.length() == 0)) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        respData = new ResDataStruct();
        // The name is sent as raw bytes with no length prefix and no terminator. Its length is
        // conveyed only by the command's own data length.
        data = new byte[name.length()];
        ch = name.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[k] = (byte) ch[k];
        }
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x03, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Delete SSL certificate.
     *
     * @param name
     *            the certificate name.
     * @return the status code of the command.
     */
    public int ws_deleteSSLCert(String name) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        ResDataStruct respData;
        byte[] data;
        char[] ch;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int ret;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        if ((name == null) || (name.length() == 0)) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        respData = new ResDataStruct();
        // Same payload as ws_revokeSSLCert; only the sub-command byte, 0x02 instead of 0x03,
        // differs.
        data = new byte[name.length()];
        ch = name.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[k] = (byte) ch[k];
        }
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x02, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Get certificate chain type.
     *
     * @param respData
     *            Return the response data to App.
     * @return the status code of the command.
     */
    public int ws_getCertChainType(ResDataStruct respData) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int ret;
        int tmpLen;

        if (respData == null) {
            return 27392; // invalid parameter
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x04, new byte[0]));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    tmpLen = respData.resData.length;
                    if (tmpLen > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        // respData.ret is set only on status 0 with at least 15 bytes and byte 13
                        // equal to 1. Otherwise it keeps whatever value the caller left in it.
                        if ((rt == 0) && (tmpLen > 14) && (respData.resData[13] == 1)) {
                            respData.ret = respData.resData[14];
                        }
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Update Root Certificate.
     *
     * @param name
     *            the root certificate name.
     * @param dataDER
     *            the certificate in DER format.
     * @param signature
     *            the signature.
     * @return the status code of the command.
     */
    public int ws_updateRootCertificate(String name, String dataDER, String signature) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        ResDataStruct respData;
        byte[] data;
        char[] ch;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int pos;
        int ret;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        if ((name == null) || (name.length() == 0) || (dataDER == null) || (dataDER.length() == 0)
                || (signature == null) || (signature.length() == 0)) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        pos = 0;
        respData = new ResDataStruct();
        // The extra 6 bytes are three 2-byte low-byte-first length fields. Example: a 4-char name,
        // 100-char certificate and 64-char signature give 6 + 4 + 100 + 64 = 174 bytes.
        data = new byte[6 + name.length() + dataDER.length() + signature.length()];
        data[pos++] = (byte)(name.length() & 0xFF);
        data[pos++] = (byte)(name.length() >> 8 & 0xFF);
        ch = name.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        pos = pos + name.length();
        data[pos++] = (byte)(dataDER.length() & 0xFF);
        data[pos++] = (byte)(dataDER.length() >> 8 & 0xFF);
        ch = dataDER.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        pos = pos + dataDER.length();
        data[pos++] = (byte)(signature.length() & 0xFF);
        data[pos++] = (byte)(signature.length() >> 8 & 0xFF);
        ch = signature.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x05, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Cancel PIN entry.
     *
     * @return the status code of the command.
     */
    public int pin_cancelPINEntry() {
        // ret starts at 21 so that an empty reply returns the same no-response code as the other
        // commands.
        int ret = 21;
        ResDataStruct respData;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        // Cancel and encrypted PIN entry are accepted only on NEO2 readers, over USB or Bluetooth.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        String cmd = "";
        TaskManager.TaskStartRet r;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;

        respData = new ResDataStruct();
        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x62, (byte) 0x00, new byte[0]));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = ret;
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && ((rt != 0x0) || (c != (byte)0x62)));

        ret = returnACK(r, respData);
        if (ret == 0) {
            // Only an acknowledged cancel sets the flag. A failed or unanswered cancel leaves it
            // as it was.
            cancelPINEntry = true;
        }
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Display Message/Get Encrypted PIN Block.
     *
     * @param PANKeyType
     *            PANKeyType.
     * @param PAN
     *            PAN
     * @param PINMaxLen
     *            PIN Max length.
     * @param PINMinLen
     *            PIN Min length.
     * @param LCDMsg
     *            LCD message.
     * @param respData
     *            Return the response data to App.
     * @return the status code of the command.
     */
    public int pin_displayMessageGetEncryptedPIN(byte PANKeyType, byte[] PAN, byte PINMaxLen,
                                                 byte PINMinLen, byte[] LCDMsg, ResDataStruct respData) {

        if(respData == null) {
            return 27392; // invalid parameter
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        byte[] data = null;
        int idx = 0;

        // Layout is key type, PAN length, PAN, max length, min length, message length, message.
        // That is 5 fixed bytes plus both arrays, and a null array is sent as length 0 with no
        // data.
        data = new byte[5 + ((PAN == null)?0:PAN.length) + ((LCDMsg == null)?0:LCDMsg.length)];

        data[idx++] = PANKeyType;

        data[idx++] = (byte)((PAN == null)?0:PAN.length);
        if(PAN != null && PAN.length > 0) {
            System.arraycopy(PAN, 0, data, idx, PAN.length);
            idx += PAN.length;
        }

        data[idx++] = PINMaxLen;
        data[idx++] = PINMinLen;

        data[idx++] = (byte)((LCDMsg== null)?0:LCDMsg.length);
        if(LCDMsg != null && LCDMsg.length > 0) {
            System.arraycopy(LCDMsg, 0, data, idx, LCDMsg.length);
            idx += LCDMsg.length;
        }

        String cmd = "";
        TaskManager.TaskStartRet r;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        // This is cleared before sending, so a cancel acknowledged during an earlier entry does
        // not carry over into this one.
        cancelPINEntry = false;
        isCommandRunning = true;

        loopNum = 0;
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x62, (byte) 0x01, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        // Unlike the other commands, the status byte is kept as received here, not
                        // collapsed to 0x9. Only rt == 0 starts the PIN read below.
                        c = respData.resData[10];
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && ((rt != 0x0) || (c != (byte)0x62)));

        int ret;
        // When checkSecondResponse returns true, the method returns at once, and returnACK and
        // convertIDG do not run.
        if(checkSecondResponse(r,respData)){
            return respData.statusCode;
        }
        else if(rt == 0){
            // the PIN data is read in the background
            new Thread(new Runnable() {
                public void run() {
                    readPINData(0);
                }
            }).start();
        }
        else{
            // A nonzero status starts no PIN read, so the running flag is cleared here.
            isCommandRunning = false;}

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        return respData.statusCode = ret;
    }

	/**
	 * Front end for PIN commands on NEO2 readers and LCD commands on the VP8800. Each command checks,
	 * in this order, the ready flags, the connected device type and the connection, then sends one
	 * payload through sendCommand_helper and returns a status code.
	 */

	/**
	 * Sends the get-function-key PIN command to a NEO2 reader over USB or Bluetooth. A null
	 * respData gives 27392, a busy state 29696 and another device type 20. If the device is not
	 * connected, no branch runs and 0x01 is returned.
	 */
	public int pin_getFunctionKey(ResDataStruct respData)
	{		
		int status = 0x01;
		if (respData == null) {
			status = 27392;
		} else if(!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
			
		} else if (!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
			status = 20;
			
		} else if (device_isConnected()) {
			int tries = 0;
			// headStart is never reassigned, so the thread below can capture it; it is always 0.
			int headStart = 0;
			byte cmd = 0;
			byte tag = 9;
			byte p1 = (byte) 0x62;
			byte p2 = (byte) 0x02;
			byte commandData[] = {};
			isCommandRunning = true;
			cancelPINEntry = false;
			TaskStartRet r;
			// tries is 1 after the first pass, so tries < 1 is false and the body runs exactly
			// once, whatever tag and cmd hold.
			do {
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, commandData));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					// Bytes 10 and 11 are read only when the reply has at least 12 bytes. Shorter
					// replies keep tag 9, so no reading thread is started.
					if (dataLength > 11) {
						tag = respData.resData[11];

						cmd = respData.resData[10];
					}
				}
			} while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x62));

			// When checkSecondResponse reports true, the statusCode already in respData is
			// returned and returnACK and convertIDG are skipped.
			if (checkSecondResponse(r, respData))
			{
				return respData.statusCode;
			}
			// On tag 0, PIN data is read on a new thread and isCommandRunning stays true. It is
			// cleared here only on the other path.
			if (tag == 0x00) {
				new Thread(new Runnable() {
					public void run()
					{
						readPINData(headStart);
					}
				}).start();
			} else {
				isCommandRunning = false;
			}
			// The status is taken from returnACK before convertIDG runs and is stored after it, so
			// respData.statusCode ends equal to the returned value.
			status = returnACK(r, respData);
			convertIDG(respData, headStart);
			respData.statusCode = status;
			return status;
			
		}
		
		return status;
	}
	
	/**
	 *It displays the specified message and returns key pressed values which are in the buffer.
	 *
	 *@param DisplayFlag   		: Byte indicating clear display or not
	 *@param KeyMaxLen              : Byte indicating maximum key length
	 *@param KeyMinLen              : Byte indicating Min key length
	 *@param TextDisplayMsg         : bytes of the text to display
	 *@param DisplayMsgSig			: bytes of the signature message to display
	 *@param respData               : an object of ResDataStruct  to hold response data which has statusCode
	 *
	 *@return int 			: the status code, also stored in respData.statusCode
	 */
	public int pin_displayMessageGetNumericKey(byte DisplayFlag, byte KeyMaxLen,byte KeyMinLen, byte[] TextDisplayMsg, byte[] DisplayMsgSig, ResDataStruct respData)
	{
		int status = 0x01;
		if (respData == null) {
			status = 27392;
		} else if (!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
		} else if (!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
			status = 20;
		} 
		
		else if (device_isConnected()) {
			int tries = 0;
			int headStart = 0;
			byte cmd = 0;
			byte tag = 9;
			byte p1 = (byte) 0x62;
			byte p2 = (byte) 0x03;
			int taeLen = 0;
			int sigLen = 0;
			//This is length of the message
			if (TextDisplayMsg != null){
				taeLen = TextDisplayMsg.length;
			}
			if (DisplayMsgSig != null){
				sigLen = DisplayMsgSig.length;
			}
			// The payload is flag, max length, min length, then text bytes and signature bytes; a
			// null or empty array adds nothing. Example: 5 text bytes and 2 signature bytes give
			// 10 bytes, with text at 3..7 and signature at 8..9.
			taeLen += 3;
			taeLen = taeLen + sigLen;
			byte[] commandData = new byte[taeLen];
			commandData[0] = DisplayFlag;
			commandData[1] = KeyMaxLen;
			commandData[2] = KeyMinLen;
			int dataPos = 3;
			if ((TextDisplayMsg != null) && (TextDisplayMsg.length > 0)){
				System.arraycopy(TextDisplayMsg, 0, commandData, dataPos, TextDisplayMsg.length);
				dataPos+=TextDisplayMsg.length;
			}
			if((DisplayMsgSig != null) && (DisplayMsgSig.length > 0)) {
				System.arraycopy(DisplayMsgSig, 0, commandData, dataPos, DisplayMsgSig.length);
				dataPos+=DisplayMsgSig.length;
			}
			
			//Send command
			isCommandRunning = true;
			cancelPINEntry = false;
			TaskStartRet r;
			do {
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, commandData));
				r = sendCommand_helper(aa, 0, respData);

				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						// Any nonzero tag is folded to 9, so only 0 or 9 reaches the thread check
						// after the loop.
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			} while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x62));
			if (checkSecondResponse(r, respData))
			{
				return respData.statusCode;
			}

			if (tag == 0x00) {
				new Thread(new Runnable() {
					public void run()
					{
						readPINData(headStart);
					}
				}).start();
			} else {
				isCommandRunning = false;
			}
			status = returnACK(r, respData);
			convertIDG(respData, headStart);
			respData.statusCode = status;
			return status;
		}
		return status;
	}

	/**
	 *It displays the specified message and returns the amount entered, which is in the buffer.
	 *
	 *@param DisplayFlag   			: Byte indicating clear display or not
	 *@param KeyMaxLen              : Byte indicating maximum key length
	 *@param KeyMinLen              : Byte indicating Min key length
	 *@param TextDisplayMsg         : bytes of the text to display
	 *@param DisplayMsgSig			: bytes of the signature message to display
	 *@param respData               : an object of ResDataStruct  to hold response data which has statusCode
	 *
	 *@return int 			: the status code, also stored in respData.statusCode
	 */
	public int pin_displayMessageGetAmount(byte DisplayFlag, byte KeyMaxLen,byte KeyMinLen, byte[] TextDisplayMsg, byte[] DisplayMsgSig, ResDataStruct respData)
	{
		int status = 0x01;
		if (respData == null) {
			status = 27392;
		} else if(!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
		} else if (!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
			status = 20;
			return status;
		} else if (device_isConnected()) {
			int tries = 0;
			int headStart = 0;
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x62;
			byte p2 = (byte) 0x04;
			int dataPos = 3;
			int taeLen = 0;
			int sigLen = 0;
			//This is length of the message
			if (TextDisplayMsg != null){
				taeLen = TextDisplayMsg.length;
			}
			if (DisplayMsgSig != null){
				sigLen = DisplayMsgSig.length;
			}
			// Same layout as the numeric-key command: three header bytes, then text, then
			// signature.
			taeLen += 3;
			taeLen = taeLen + sigLen;
			byte[] commandData = new byte[taeLen];
			commandData[0] = DisplayFlag;
			commandData[1] = KeyMaxLen;
			commandData[2] = KeyMinLen;
			if ((TextDisplayMsg != null) && (TextDisplayMsg.length > 0)){
				System.arraycopy(TextDisplayMsg, 0, commandData, dataPos, TextDisplayMsg.length);
				dataPos+=TextDisplayMsg.length;
			}
			if((DisplayMsgSig != null) && (DisplayMsgSig.length > 0)) {
				System.arraycopy(DisplayMsgSig, 0, commandData, dataPos, DisplayMsgSig.length);
				dataPos+=DisplayMsgSig.length;
			}		
			//Send command
			isCommandRunning = true;
			cancelPINEntry = false;
			TaskStartRet r;
			do{
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, commandData));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x62));

			// On tag 0 the amount is read on a new thread and isCommandRunning stays true;
			// otherwise it is cleared.
			if (tag == 0x00) {
				new Thread(new Runnable() {
					public void run()
					{
						readPINData(headStart);
					}
				}).start();
			} else {
				isCommandRunning = false;
			}
			status = returnACK(r, respData);
			convertIDG(respData, headStart);
			respData.statusCode = status;
			return status;
		}
		return status;

	}
	
	/**
	 *It resets the VP8800's application to its initial state.
	 */
	public int lcd_resetInitialState(){
		int status = 0x01;
		if(!readyForNextCommand||!readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
		} else if(device_isConnected()){
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x01;
			byte commandData[] = {};
			isCommandRunning = true;
			waitForNotification();
			// Each LCD command builds its own ResDataStruct, so the caller sees only the returned
			// status code.
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, commandData));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;
			
		}
		return status;		
	}

	/**
	 * It turns the VP8800's custom display mode on or off.
	 */
	public int lcd_customDisplayMode(boolean enable){
		int status = 0x01;
		if(!readyForNextCommand|| !readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
			
		} else if(device_isConnected()){
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x08;
			byte commandData[] = {};
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{
				// p2 is chosen here from enable, 0x08 for on and 0x09 for off; the 0x08 set above
				// is only a starting value.
				if(enable) {
					p2 = (byte) 0x08;
				}else {
					p2 = (byte) 0x09;
				}
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, commandData));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;
			
		}
		return status;		
	}
	
	/**
	 * It sets the fore and back ground color on the VP8800.
	 *  
	 * @param foreRGB Red[0], Green[1], Blue[2] - Each 0x00 to 0xff
	 * @param backRGB Red[0], Green[1], Blue[2] - Each 0x00 to 0xff
	 * 
	 * @return the status code
	 */
	public int lcd_setForeBackColor(byte[] foreRGB, byte[] backRGB){
		int status = 0x01;
		if (!readyForNextCommand||!readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
			
		} else if(device_isConnected()){
			// The arrays are checked only once the device is connected. When it is not, 0x01 is
			// returned even for bad arrays.
			if(foreRGB == null || foreRGB.length !=3 ||
					backRGB == null || backRGB.length !=3){
				status = 27392;
				return status;
			}

			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x0A;
			// Bytes 0 and 4 stay zero, fore RGB goes to 1..3 and back RGB to 5..7. Example: fore
			// {0xFF,0,0} and back {0,0,0xFF} give 00 FF 00 00 00 00 00 FF.
			byte [] cmdData = new byte[8];
			cmdData[1] = foreRGB[0];
			cmdData[2] = foreRGB[1];
			cmdData[3] = foreRGB[2];
			cmdData[5] = backRGB[0];
			cmdData[6] = backRGB[1];
			cmdData[7] = backRGB[2];
			
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{					
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, cmdData));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;			
		}
		return status;
		
	}
	
	/**
	 * It clears the display.
	 * @return the status code
	 */
	public int lcd_clearDisplay(){
		int status = 0x01;
		if(!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
		} else if(device_isConnected()){
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x0D;
			byte commandData[] = {};
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{				
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, commandData));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;			
		}
		return status;
		
	}
	
	/**
	 * It starts signature capture on the VP8800.
	 * @param timeout sent as the first data byte of the command
	 * @return the status code
	 */
	public int lcd_captureSignature(int timeout){
		int status = 0x01;
		if(!readyForNextCommand|| !readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
		} else if(device_isConnected()){
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x02;
			// The cast keeps only the low 8 bits of timeout, so 300 is sent as 44 (0x2C). The
			// second byte is always 0x02.
			byte commandData[] = new byte[] { (byte) timeout, 0x02 };
			
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{					
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, commandData));
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;
		}
		return status;		
	}
	
	/**
	 * Start an image slide show on the VP8800.
	 * @param posX X position, 0 to 271
	 * @param posY Y position, 0 to 479
	 * @param posMode Position mode; shifted left by one bit and combined with the flags below
	 * @param touchEnable adds 0x08 to the mode
	 * @param recursion adds 0x10 to the mode
	 * @param touchTerminate adds 0x20 to the mode
	 * @param delay delay value sent to the device
	 * @param loops number of loops sent to the device
	 * @param clearScreen adds 0x01 to the mode
	 * @param files file names, 1 to 3999 characters
	 * @return the status code
	 */
	public int lcd_startSlideShow(String files, int posX, int posY, int posMode, boolean touchEnable, boolean recursion, boolean touchTerminate, int delay, int loops, boolean clearScreen){
		int status = 0x01;
		if(!readyForNextCommand || !readyForCardSwipe) {
			status = 29696;
		} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 20;
		} else if(device_isConnected()) {
			// Ranges are checked only once the device is connected. A failed check returns 27392
			// before isCommandRunning is set.
			if(files == null || files.length() < 1 || files.length() > 3999){
				status = 27392;
				return status;
			} else if(posX < 0 || posX > 271 || 
					posY < 0 || posY > 479){
				status = 27392;
				return status;
			}
			
			int tries = 0;			
			byte cmd = 0;
			byte tag = 9;		
			byte p1 = (byte) 0x83;
			byte p2 = (byte) 0x20;	
			
			//build the mode byte from posMode and the flags
			//clear screen sets the lowest bit
			int m = posMode * 2;
			// Example: posMode 1 with clearScreen and touchEnable gives m = 2 + 1 + 8 = 11.
			if(clearScreen) {
				m ++;
			}
			//1 if touch enabled on
			if(touchEnable) {
				m += 8;
			}
			//1 if recursion enabled
			if(recursion) {
				m += 16;
			}
			//1 if terminate on touch enabled
			if(touchTerminate) {
				m += 32;
			}
			//Convert the mode to hex string.
			String smode = Integer.toHexString(m);
			// Values below 16 give one hex digit and are padded to two, so 11 becomes "0b" and is
			// sent as "0B".
			if(smode.length() == 1) {
				smode = "0" + smode;
			}
									
			// Every field is ASCII text followed by a 0 byte, with files last. Example: posX 10,
			// posY 20, mode 0B, delay 3, loops 1 and files "a.png" fill 3 + 3 + 3 + 2 + 2 + 6 = 19
			// bytes.
			byte [] tmpCommandData =new byte[files.length() + 22];
			int dataPos = 0;
			byte[] stmp = Integer.toString(posX).toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpCommandData,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpCommandData[dataPos++] = 0; //used as delimiter between the string fields
			
			stmp = Integer.toString(posY).toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpCommandData,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpCommandData[dataPos++] = 0;

			stmp = smode.toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpCommandData,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpCommandData[dataPos++] = 0;

			stmp = Integer.toString(delay).toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpCommandData,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpCommandData[dataPos++] = 0;

			stmp = Integer.toString(loops).toUpperCase(Locale.US).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpCommandData,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpCommandData[dataPos++] = 0;

			// ISO-8859-1 writes one byte per character, and characters outside that set are
			// written as '?'.
			stmp = files.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(stmp,0,tmpCommandData,dataPos,stmp.length);
			dataPos += stmp.length;
			tmpCommandData[dataPos++] = 0;
			
			// The buffer is cut to dataPos so only the filled bytes are sent.
			byte [] commandData = new byte[dataPos];
			System.arraycopy(tmpCommandData,0,commandData,0,dataPos);
			
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r;
			do{									
				String aa = Common.getHexStringFromBytes(Common
						.grsiP2Command(p1, p2, commandData));				
				r = sendCommand_helper(aa, 0, respData);
				tries++;
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					tag = 9;
					int dataLength = respData.resData.length;
					if (dataLength > 11) {
						tag = respData.resData[11];
						if(tag != 0x00) tag = (byte) 9;
						//get the X-command
						cmd = respData.resData[10];
					}
				}
			}while (tries < 1 && (tag != (byte) 0x00 || cmd != (byte) 0x83));
			status = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = status;
			return status;
		}
		return status;		
	}

	/**
	* 	IDT_Device Class
	*/

	/** 
	 * <p>Cancels the slide show on the VP8800.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: respData is null
	 *
	 * @param respData
	 * 
	 * @return int (see above)
	 */
	public int lcd_cancelSlideShow(ResDataStruct respData) {
		int iResult = 1;
		// A null respData returns 27392 without touching any state. Every later branch records its
		// code in respData.statusCode.
		if(respData == null) {
			iResult = 27392;
		} else if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
			respData.statusCode = iResult;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				iResult = 20;
				respData.statusCode = iResult;
			} else if(device_isConnected()) {
				isCommandRunning = true;
				String strCmd = "";
				int[] cApprovalStatus = {0, 9};
				boolean repeat = true;
				int repeatLoop = 0;
				TaskManager.TaskStartRet sRes = null;
				waitForNotification();
				
				while (repeat == true) {

					repeat = false;
					strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x21, new byte[]{}));
					sRes = sendCommand_helper(strCmd, 0, respData);
					repeatLoop++;

					if(sRes==TaskManager.TaskStartRet.SUCCESS) {
						// A successful send with no response data ends with code 21.
						// isCommandRunning is cleared on this and every other return after it was
						// set.
						if(respData.resData==null) {
							iResult = 21;
							isCommandRunning = false;
							respData.statusCode = iResult;
							return iResult;
						} else if(respData.resData.length==1 && respData.resData[0]==0) {
							iResult = 3;
							isCommandRunning = false;
							respData.statusCode = iResult;
							return iResult;	
						} else {
							// This is reset to 9 on every pass so a status from an earlier
							// response cannot carry over. A response of 11 bytes or fewer keeps 9.
							cApprovalStatus[1] = 9;
							int len_resData = respData.resData.length;
							
							// Indexes 10 and 11 are read only when the response has at least 12
							// bytes.
							if(len_resData>11) {
								cApprovalStatus[1] = respData.resData[11];
								cApprovalStatus[0] = respData.resData[10];
								
								// Any nonzero status byte collapses to 9, so only zero versus
								// nonzero matters in the test below.
								if(cApprovalStatus[1] != 0x00)
									cApprovalStatus[1] = 0x09;
							}
						}
					}
					
					// (byte)0x83 widens to the int -125, not 131, so it equals cApprovalStatus[0]
					// only when index 10 was stored as a signed value.
					if(repeatLoop<maxLoopNum && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
						repeat = true;
				}
				// iResult is fixed before convertIDG runs, so nothing convertIDG does to respData
				// changes the returned code.
				iResult = returnACK(sRes, respData);
				convertIDG(respData,0);
				isCommandRunning = false;
				respData.statusCode = iResult;
				return iResult;
			} else {
				iResult = 1;				
				respData.statusCode = iResult;
			}
		}
		return iResult;
	}

	/** 
	 * <p>Sets the current image displayed on the LCD.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: invalid arguments
	 *
	 * @param files
	 * @param posX
	 * @param posY
	 * @param posMode
	 * @param touchEnable
	 * @param clearScreen
	 * 
	 * @return int (see above)
	 */
	public int lcd_setDisplayImage(String files, int posX, int posY, int posMode, boolean touchEnable, boolean clearScreen) {
		int iResult;
		
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				iResult = 20;
			else {
				if(!device_isConnected()) 
          			iResult = 1;
          		else {
          			// The file name must be 1 to 127 characters, posX 0..271 and posY 0..479.
          			if(files==null || files.length()<1 || files.length()>127 || posX<0 || posX>271 || posY<0 || posY>479)
          				iResult = 27392;
					else {
						String strCmd = "";
						int[] cApprovalStatus = {0, 9};
						
						// Bit 0 carries clearScreen, 8 adds touchEnable, and posMode is doubled on
						// top. For example, posMode 1 with both flags gives 2 + 1 + 8 = 11, which
						// is sent as "B".
						int clearScreenBefore = (clearScreen == true) ? 1 : 0;
						clearScreenBefore += (touchEnable == true) ? 8 : 0;
						String hexClearScreen = Integer.toHexString((posMode * 2) + clearScreenBefore);

						byte tmp[];
						// The payload is ASCII fields, each ended by 0x00: posX, posY, the mode in
						// hex, then the file name. For example, 10, 20, mode 1 and "a.png" give 3
						// + 3 + 2 + 6 = 14 bytes.
						byte[] data = new byte[files.length() + 11];
						int dataIndex = 0;
						String temp = Integer.toString(posX).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(posY).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						// Integer.toHexString gives lowercase, so this turns "b" into "B".
						// toUpperCase leaves the decimal fields above unchanged.
						temp = hexClearScreen.toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						// ISO-8859-1 encodes one byte per char, so the name takes exactly
						// files.length() bytes.
						tmp = files.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						// Only the dataIndex bytes actually written are copied out, since short
						// numbers leave the end of data unused.
						byte newData[] = new byte[dataIndex];
						System.arraycopy(data, 0, newData, 0, dataIndex);
						
						isCommandRunning = true;
						waitForNotification();
						// A private ResDataStruct is used, so the caller receives only the int
						// code, not the response bytes.
						ResDataStruct respData = new ResDataStruct();
						boolean repeat = true;
						int repeatLoop = 0;
						TaskManager.TaskStartRet sRes = null;
						
						while (repeat == true) {
							
							repeat = false;
							strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0xE, newData));
							sRes = sendCommand_helper(strCmd, 0, respData);
							repeatLoop++;
							
							if(sRes==TaskManager.TaskStartRet.SUCCESS) {
								if(respData.resData==null) {
									iResult = 21;
									isCommandRunning = false;
									respData.statusCode = iResult;
									return iResult;
								} else if(respData.resData.length==1 && respData.resData[0]==0) {
									iResult = 3;
									isCommandRunning = false;
									respData.statusCode = iResult;
									return iResult;	
								} else {
									cApprovalStatus[1] = 9;
									int len_resData = respData.resData.length;
									
									if(len_resData>11) {
										cApprovalStatus[1] = respData.resData[11];
										cApprovalStatus[0] = respData.resData[10];
										
										if(cApprovalStatus[1] != 0x00)
											cApprovalStatus[1] = 0x09;
									}
								}
							}
							
							if(repeatLoop<maxLoopNum && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
								repeat = true;
						}
						iResult = returnACK(sRes, respData);
						convertIDG(respData,0);
						isCommandRunning = false;
						respData.statusCode = iResult;
						return iResult;
					}
          		}
  			}
		}
		return iResult;
	}
	
	/** 
	 * <p>Sets or clears the background image of the LCD.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: invalid arguments
	 *
	 * @param files
	 * @param enable
	 * 
	 * @return int (see above)
	 */
	public int lcd_setBackgroundImage(String files, boolean enable) {
		int iResult;
		
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				iResult = 20;
			else {
				if(!device_isConnected()) 
          iResult = 1;
        		else {
        			// files must be 1 to 127 characters even when enable is false, though the name
        			// is then not sent.
        			if(files==null || files.length()<1 || files.length()>127)
        				iResult = 27392;
						else {
							String strCmd = "";
							int[] cApprovalStatus = {0, 9};
							
							byte tmp[];
							byte[] data = new byte[files.length() + 3];
							data[1] = 0x0;
							// the file name follows the enable flag and its separator
							int dataIndex = 2;
							// The enabled payload is '1', 0x00, the name, 0x00. For example,
							// "bg.png" gives 2 + 6 + 1 = 9 bytes.
							if(enable) {
								data[0] = 0x31;
								tmp = files.getBytes(StandardCharsets.ISO_8859_1);
								System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
								dataIndex += tmp.length;
								data[dataIndex++] = 0x0;
							} else {
								// The disabled payload is just '0' and 0x00, two bytes.
								data[0] = 0x30;
							}
							byte newData[] = new byte[dataIndex];
							System.arraycopy(data, 0, newData, 0, dataIndex);
						
							isCommandRunning = true;
							waitForNotification();
							// A private ResDataStruct is used, so only the int code reaches the
							// caller.
							ResDataStruct respData = new ResDataStruct();
							boolean repeat = true;
							int repeatLoop = 0;
							TaskManager.TaskStartRet sRes = null;
							
							while (repeat == true) {
								
								repeat = false;
								strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x29, newData)); 
								sRes = sendCommand_helper(strCmd, 0, respData);
								repeatLoop++;
								
								if(sRes==TaskManager.TaskStartRet.SUCCESS) {
									if(respData.resData==null) {
										iResult = 21;
										isCommandRunning = false;
										respData.statusCode = iResult;
										return iResult;
									} else if(respData.resData.length==1 && respData.resData[0]==0) {
										iResult = 3;
										isCommandRunning = false;
										respData.statusCode = iResult;
										return iResult;	
									} else {
										cApprovalStatus[1] = 9;
										int len_resData = respData.resData.length;
										
										if(len_resData>11) {
											cApprovalStatus[1] = respData.resData[11];
											cApprovalStatus[0] = respData.resData[10];
											
											if(cApprovalStatus[1] != 0x00)
												cApprovalStatus[1] = 0x09;
										}
									}
								}
								
								if(repeatLoop<maxLoopNum && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
									repeat = true;
							}
							iResult = returnACK(sRes, respData);
							convertIDG(respData,0);
							isCommandRunning = false;
							respData.statusCode = iResult;
							return iResult;
						}
          	}
  			}
		}
		return iResult;
	}

	/** 
	 * <p>Displays text on the LCD.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: invalid arguments
	 *
	 * @param posX
	 * @param posY
	 * @param displayWidth
	 * @param displayHeight
	 * @param fontDesignation
	 * @param fontID
	 * @param screenPosition
	 * @param displayText
	 * @param respData
	 * 
	 * @return int (see above)
	 */
	public int lcd_displayText(int posX, int posY, int displayWidth, int displayHeight, int fontDesignation, int fontID, int screenPosition, String displayText, ResDataStruct respData) {
		int iResult;

		if(respData == null) {
			iResult = 27392;
		} else if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
			respData.statusCode = iResult;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				iResult = 20;
				respData.statusCode = iResult;
			} else {
				
				if(!device_isConnected()) {
			    	iResult = 1;				
					respData.statusCode = iResult;
			  	} else {
			  		// The text must be 1 to 1900 characters, posX 0..271, posY 0..479,
			  		// fontDesignation at least 0, fontID 0..18 and screenPosition 0..7. Width and
			  		// height pass through as given.
			  		if(displayText==null || displayText.length()<1 || displayText.length()>1900 || posX<0 || posX>271 || posY<0 || posY>479 || fontDesignation<0 || fontID<0 || fontID>18 || screenPosition<0 || screenPosition>7) {
			  			iResult = 27392;	
			  			respData.statusCode = iResult;
			  		}
						else {
							String strCmd = "";
							int[] cApprovalStatus = {0, 9};

							byte tmp[];
							// The fields are posX, posY, displayWidth, displayHeight,
							// fontDesignation, fontID, screenPosition and then the text, each in
							// ASCII decimal ended by 0x00. For example, 0, 0, 100, 50, 1, 2, 3,
							// "Hi" gives 2+2+4+3+2+2+2+3 = 20 bytes.
							byte[] data = new byte[displayText.length() + 28];
							int dataIndex = 0;
							String temp = Integer.toString(posX).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(posY).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(displayWidth).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(displayHeight).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(fontDesignation).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(fontID).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							temp = Integer.toString(screenPosition).toUpperCase(Locale.US);
							tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							tmp = displayText.getBytes(StandardCharsets.ISO_8859_1);
							System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
							dataIndex += tmp.length;
							data[dataIndex++] = 0x0;
							byte newData[] = new byte[dataIndex];
							System.arraycopy(data, 0, newData, 0, dataIndex);
							
							isCommandRunning = true;
							waitForNotification();
							boolean repeat = true;
							int repeatLoop = 0;
							TaskManager.TaskStartRet sRes = null;
							
							while (repeat == true) {
								
								repeat = false;
								strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x3, newData)); 
								// The response goes into the caller's respData, unlike the methods
								// here that build their own.
								sRes = sendCommand_helper(strCmd, 0, respData);
								repeatLoop++;
								
								if(sRes==TaskManager.TaskStartRet.SUCCESS) {
									if(respData.resData==null) {
										iResult = 21;
										isCommandRunning = false;
										respData.statusCode = iResult;
										return iResult;
									} else if(respData.resData.length==1 && respData.resData[0]==0) {
										iResult = 3;
										isCommandRunning = false;
										respData.statusCode = iResult;
										return iResult;	
									} else {
										cApprovalStatus[1] = 9;
										int len_resData = respData.resData.length;
										
										if(len_resData>11) {
											cApprovalStatus[1] = respData.resData[11];
											cApprovalStatus[0] = respData.resData[10];
											
											if(cApprovalStatus[1] != 0x00)
												cApprovalStatus[1] = 0x09;
										}
									}
								}
								
								if(repeatLoop<maxLoopNum && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
									repeat = true;
							}
							iResult = returnACK(sRes, respData);
							convertIDG(respData, 0);
							isCommandRunning = false;
							respData.statusCode = iResult;
							return iResult;
						}
					}
				}
		}
		return iResult;
	}
	
	/** 
	 * <p>Displays a paragraph on the LCD.
	 * <p>Return Types:
	 * <li>20: command not supported for this device
	 * <li>1: connection error
	 * <li>27392: invalid arguments
	 *
	 * @param posX
	 * @param posY
	 * @param displayWidth
	 * @param displayHeight
	 * @param fontDesignation
	 * @param fontID
	 * @param displayProperties
	 * @param displayText
	 *
	 * @return int (see above)
	 */
	public int lcd_displayParagraph(int posX, int posY, int displayWidth, int displayHeight, int fontDesignation, int fontID, int displayProperties, String displayText) {
		int iResult;
		
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			iResult = 29696;
		} else {
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				iResult = 20;
			else {
				if(!device_isConnected()) 
          iResult = 1;
        else {
        	// The same limits apply as for lcd_displayText, except that displayProperties must be
        	// 0..5.
        	if(displayText==null || displayText.length()<1 || displayText.length()>1900 || posX<0 || posX>271 || posY<0 || posY>479 || fontDesignation<0 || fontID<0 || fontID>18 || displayProperties<0 || displayProperties>5)
        		iResult = 27392;
        	else {
						String strCmd = "";
						int[] cApprovalStatus = {0, 9};

						byte tmp[];
						byte[] data = new byte[displayText.length() + 28];
						int dataIndex = 0;
						String temp = Integer.toString(posX).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(posY).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(displayWidth).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(displayHeight).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(fontDesignation).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						temp = Integer.toString(fontID).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						// displayProperties fills the slot that screenPosition has in
						// lcd_displayText. The sub-command differs, 0x28 instead of 0x03.
						temp = Integer.toString(displayProperties).toUpperCase(Locale.US);
						tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						tmp = displayText.getBytes(StandardCharsets.ISO_8859_1);
						System.arraycopy(tmp, 0, data, dataIndex, tmp.length);
						dataIndex += tmp.length;
						data[dataIndex++] = 0x0;
						byte newData[] = new byte[dataIndex];
						System.arraycopy(data, 0, newData, 0, dataIndex);
				
						// A private ResDataStruct is used, so only the int code reaches the
						// caller.
						ResDataStruct respData = new ResDataStruct();
						
						isCommandRunning = true;
						waitForNotification();
						boolean repeat = true;
						int repeatLoop = 0;
						TaskManager.TaskStartRet sRes = null;
						
						while (repeat == true) {
							
							repeat = false;
							strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x28, newData)); 
							sRes = sendCommand_helper(strCmd, 0, respData);
							repeatLoop++;
							
							if(sRes==TaskManager.TaskStartRet.SUCCESS) {
								if(respData.resData==null) {
									iResult = 21;
									isCommandRunning = false;
									respData.statusCode = iResult;
									return iResult;
								} else if(respData.resData.length==1 && respData.resData[0]==0) {
									iResult = 3;
									isCommandRunning = false;
									respData.statusCode = iResult;
									return iResult;	
								} else {
									cApprovalStatus[1] = 9;
									int len_resData = respData.resData.length;
									
									if(len_resData>11) {
										cApprovalStatus[1] = respData.resData[11];
										cApprovalStatus[0] = respData.resData[10];
										
										if(cApprovalStatus[1] != 0x00)
											cApprovalStatus[1] = 0x09;
									}
								}
							}
							
							if(repeatLoop<maxLoopNum && (cApprovalStatus[1]!=0 || cApprovalStatus[0]!=(byte)0x83))
								repeat = true;
						}
						iResult = returnACK(sRes, respData);
						convertIDG(respData, 0);
						isCommandRunning = false;
						respData.statusCode = iResult;
						return iResult;
        	}
				}
			}
		}
		return iResult;
	}

	/**
	 * Sends touch-screen commands to a VP8800 reader. Every command runs the same checks in the same
	 * order. A null respData gives 0x6B00 before anything is written into it. Then come readiness
	 * (0x7400), device type (0x0014), connection (0x0001) and argument ranges (0x6B00).
	 */

	/**
	 * Builds one button request (0x83, 0x05): seven decimal fields, each ending in a zero byte,
	 * then the text, then two color triples. The return value is also stored in
	 * respData.statusCode, except when respData is null.
	 */
	public int lcd_displayButton(int xLocation, int yLocation, int width, int height, int fontDesignation, int fontID, int buttonID, String text, int textColor_Red, int textColor_Green, int textColor_Blue, int buttonColor_Red, int buttonColor_Green, int buttonColor_Blue, ResDataStruct respData){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if (respData == null) {
			return 0x6B00;
		}

		if(!(readyForNextCommand && readyForCardSwipe)){
			respData.statusCode = 0x7400;
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			respData.statusCode = status;
			return status;
		} 
		
        if(!device_isConnected()){
            respData.statusCode = 0x0001;
            return 0x0001;
        }

       // An empty text is allowed and sends only its terminator. Text longer than 31 characters is
       // rejected.
       if (text == null ) {
           status = 0x6B00;
           respData.statusCode = status;
           return status;
       }else if (text.length() > 31) {
           status = 0x6B00;
           respData.statusCode = status;
           return status;
       }

       // Width, height, font designation and button ID have no upper bound here, so each can take
       // up to 10 digits on the wire.
       if (xLocation <0 || xLocation > 271 ||  yLocation <0 || yLocation > 479 ||  fontDesignation <0 ||  fontID<0 ||  fontID>18 ||  width < 0 ||  height<0 ||  buttonID < 0
    		    ) {
           status = 0x6B00;
           respData.statusCode = status;
           return status;
       }
       
       // Each color part must fit one unsigned byte. The cast below keeps the bit pattern, so 255
       // goes out as 0xFF.
       if (textColor_Red <0 || textColor_Red > 255 ||  textColor_Green <0 ||  textColor_Green > 255 ||  textColor_Blue <0 ||  textColor_Blue > 255
    		 || buttonColor_Red <0 || buttonColor_Red > 255 || buttonColor_Green <0 ||  buttonColor_Green > 255 || buttonColor_Blue <0 ||  buttonColor_Blue > 255 ) {
           status = 0x6B00;
           respData.statusCode = status;
           return status;
   	}

       int loopNum = 0;
       int sw1 = 9;
       int sw2 = 0;
       
       // Numeric fields are sent as null-terminated decimal strings
       int index = 0;
       // Worst case without text: 4+4+11+11+11+3+11 bytes of numeric fields plus 9 bytes of
       // terminator and colors is 64, which fits within the 100 extra.
       byte[] tmpData = new byte[text.length() + 100];
       
       // Every value is checked non-negative above, so each string holds only digits with no minus
       // sign.
       String tmpString = Integer.toString(xLocation).toUpperCase(Locale.US);
       byte[] tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(yLocation).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(width).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(height).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(fontDesignation).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00; 
       
       tmpString = Integer.toString(fontID).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00; 
       
       tmpString = Integer.toString(buttonID).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;

       if (text.length() > 0) {
           tmp = text.getBytes(StandardCharsets.ISO_8859_1);
           System.arraycopy(tmp, 0, tmpData, index, tmp.length);
           index += tmp.length;
       }
       
       // Ends the text, then puts a zero byte before each color triple and one after the last.
       tmpData[index++] = 0x00;
       tmpData[index++] = (byte) textColor_Red;
       tmpData[index++] = (byte) textColor_Green;
       tmpData[index++] = (byte) textColor_Blue;
       tmpData[index++] = 0x00;
       tmpData[index++] = (byte) buttonColor_Red;
       tmpData[index++] = (byte) buttonColor_Green;
       tmpData[index++] = (byte) buttonColor_Blue;
       tmpData[index++] = 0x00;
       
       byte[] data = new byte[index];
       System.arraycopy(tmpData, 0, data, 0, index);
        
       // Raised before waiting and sending. The early returns inside the loop lower it again.
       isCommandRunning = true;
       waitForNotification();
       TaskManager.TaskStartRet r;
       do
       {

          // With NUM_OF_RETRY at 1 the body runs exactly once. A larger value resends the same
          // request until the status byte is zero and resData[10] is 0x83.
          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x05, data)), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
             
        	 // No response data gives 0x0015, and a lone zero byte gives 0x0003. Both return
        	 // before returnACK runs.
        	 if (respData.resData == null) {
        		 isCommandRunning = false;
        		 respData.statusCode = 0x0015;
        		 return 0x0015;
               }

             else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	 isCommandRunning = false;
            	 respData.statusCode = 0x0003;
                 return 0x0003;
            }

             // Reset on every pass so a status byte from an earlier response cannot end the loop.
             // Responses of 11 bytes or fewer leave it at 9.
             sw1 = 9;
             if(respData.resData.length > 11){
            	 sw1 = respData.resData[11];
            	 sw2 = respData.resData[10];
            	 // Any nonzero status byte is folded into 9, so the loop condition only needs to
            	 // test for zero.
            	 if(sw1 != 0x00)
        	 sw1 = 9;
             }
             }
         } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));
       
       status = returnACK(r, respData);      

       convertIDG(respData, 0);

       isCommandRunning = false;
       respData.statusCode = status;
       return status;
}

	/**
	 * Builds a list-creation request (0x83, 0x10): six decimal fields, each ending in a zero byte,
	 * then three zero bytes and one options byte.
	 */
	public int lcd_createList(int xLocation, int yLocation, int elementWidth, int elementHeight, int fontDesignation, int fontID, boolean showScroll, boolean outline, boolean scrollOutline, boolean selectionProhibited, boolean sound, ResDataStruct respData){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(respData == null){
			return 0x6B00;
		}

		if(!(readyForNextCommand && readyForCardSwipe)){
			respData.statusCode = 0x7400;
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			respData.statusCode = status;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            respData.statusCode = status;
            return status;
        }

        if (xLocation <0 || xLocation > 271 ||  yLocation <0 || yLocation > 479 ||  fontDesignation <0 ||  fontID<0 ||  fontID>18
     		   || elementWidth < 0 ||  elementHeight<0
     		   ) {
            status = 0x6B00;
            respData.statusCode = status;
            return status;
    	}
   
       // The options byte takes its bits from these parameters as mapped here, not from names that
       // look similar.
       boolean automaticScrolling = sound;
       boolean touchSensitive = selectionProhibited;
       boolean verticalScrollArrowsVisible = showScroll;
       boolean borderedListItems = outline;
       boolean borderedScrollArrows = scrollOutline;
       
       int loopNum = 0;
       int sw1 = 9;
       int sw2 = 0;
              
       // Pack the list flags into one options byte, automatic scrolling in the highest bit
       int displayOptions = 0;

       // Bits from high to low are sound, selectionProhibited, scrollOutline, outline, showScroll.
       // For example, sound and showScroll alone give binary 10001, which is 0x11.
       displayOptions = (displayOptions << 1) + (automaticScrolling?1:0);
       displayOptions = (displayOptions << 1) + (touchSensitive?1:0);
       displayOptions = (displayOptions << 1) + (borderedScrollArrows?1:0);
       displayOptions = (displayOptions << 1) + (borderedListItems?1:0);
       displayOptions = (displayOptions << 1) + (verticalScrollArrowsVisible?1:0);
       
       int index = 0;
       // Worst case is 4+4+11+11+11+3 bytes of fields plus 4 trailing bytes, 48 in all, so 64 is
       // enough.
       byte[] tmpData = new byte[64];
       
       String tmpString = Integer.toString(xLocation).toUpperCase(Locale.US);
       byte[] tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(yLocation).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(elementWidth).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(elementHeight).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(fontDesignation).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00; 
       
       tmpString = Integer.toString(fontID).toUpperCase(Locale.US);
       tmp = tmpString.getBytes(StandardCharsets.ISO_8859_1);
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00; 
       
       tmpData[index++] = 0x00;
       tmpData[index++] = 0x00;
       tmpData[index++] = 0x00;
       tmpData[index++] = (byte) displayOptions;

       byte[] data = new byte[index];
       System.arraycopy(tmpData, 0, data, 0, index);
      
       isCommandRunning = true;
       waitForNotification();
       TaskManager.TaskStartRet r;
       do
       {

          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x10, data)), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null) {
            	isCommandRunning = false;
            	respData.statusCode = 0x0015;
                return 0x0015;
              }

              else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0003;
                  return 0x0003;
              }

            sw1 = 9;
            int len = respData.resData.length;
            if(len > 11){
                sw1 = respData.resData[11];
                sw2 = respData.resData[10];
                if(sw1 != 0x00)
            sw1 = 9;
            }

          }
        } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      respData.statusCode = status;
      return status;
}
      
	/**
	 * Adds one list item (0x83, 0x11). No ResDataStruct is taken, so the caller gets only the
	 * returned status, never the response bytes.
	 */
	public int lcd_addItemToList(byte[] dataIn, String value, String displayModeCommand, boolean sound){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(!(readyForNextCommand && readyForCardSwipe)){
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            return status;
        }
		
		// The 4-byte dataIn goes first in the payload, unchanged.
		if((dataIn == null) || (dataIn.length !=4)){
      		 status = 0x6B00;
               return status;
      	}	
		if(value == null) {
      		 status = 0x6B00;
               return status;
      	}else if((value.length() < 1) || (value.length() >127)){
      		 status = 0x6B00;
               return status;
      	}

      	if((displayModeCommand == null) || (displayModeCommand.length() < 1) || (displayModeCommand.length() > 31) ){
      		 status = 0x6B00;
               return status;
      	}

      boolean automaticScrolling = sound;

      int loopNum = 0;
      int sw1 = 9;
      int sw2 = 0;
      ResDataStruct respData = new ResDataStruct();
      
      int index = 0;
      // Payload is 4 + (value + 1) + (command + 1) + 4 bytes, so 20 extra covers the fixed part.
      byte[] tmpData = new byte[value.length() + displayModeCommand.length() + 20];

      System.arraycopy(dataIn, 0, tmpData, index, dataIn.length);
      index += dataIn.length;
      
      byte[] tmp = value.getBytes(StandardCharsets.ISO_8859_1);
      System.arraycopy(tmp, 0, tmpData, index, tmp.length);
      index += tmp.length;
      tmpData[index++] = 0x00;
      
      tmp = displayModeCommand.getBytes(StandardCharsets.ISO_8859_1);
      System.arraycopy(tmp, 0, tmpData, index, tmp.length);
      index += tmp.length;
      tmpData[index++] = 0x00;
       
      tmpData[index++] = 0x00;
      tmpData[index++] = 0x00;
      tmpData[index++] = 0x00;
      // Only the lowest bit of the last byte carries the sound flag. The three zero bytes before
      // it are fixed.
      tmpData[index++] = (byte) (automaticScrolling?1:0);
       
      byte[] data = new byte[index];
      System.arraycopy(tmpData, 0, data, 0, index);      
       
      isCommandRunning = true;
      waitForNotification();
      TaskManager.TaskStartRet r;
      do
      {

          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x11, data)), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null) {
        	  isCommandRunning = false;
        	  respData.statusCode = 0x0015;
                return 0x0015;
              }

              else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0003;
                  return 0x0003;
              }

            sw1 = 9;
            if(respData.resData.length > 11){
                sw1 = respData.resData[11];
                sw2 = respData.resData[10];
                if(sw1 != 0x00)
            sw1 = 9;
            }

          }
        } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      respData.statusCode = status;
      return status;
}
      
	/**
	 * Queries the selected item (0x83, 0x15) and sends dataIn as the whole payload. The 4-byte
	 * length check is the only shaping done.
	 */
	public int lcd_getSelectedListItem(byte[] dataIn, String deviceID, ResDataStruct respData){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(respData == null){
			return 0x6B00;
		}

		if(!(readyForNextCommand && readyForCardSwipe)){
			respData.statusCode = 0x7400;
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			respData.statusCode = status;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            respData.statusCode = status;
            return status;
        }
		
		if((dataIn == null) || (dataIn.length !=4)){
   		 status = 0x6B00;
            respData.statusCode = status;
            return status;
   	}	

      if((deviceID == null) || (deviceID.length() < 1) || (deviceID.length() > 31) ){
   		 status = 0x6B00;
            respData.statusCode = status;
            return status;
   	}

      int loopNum = 0;
      int sw1 = 9;
      int sw2 = 0;
      
      isCommandRunning = true;
      waitForNotification();
      TaskManager.TaskStartRet r;
      do
      {
          
          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x15, dataIn)), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
             
              if (respData.resData == null) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0015;
                  return 0x0015;
                }

                else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
              	  isCommandRunning = false;
              	  respData.statusCode = 0x0003;
                    return 0x0003;
                }

              sw1 = 9;
              if(respData.resData.length > 11){
                  sw1 = respData.resData[11];
                  sw2 = respData.resData[10];
                  if(sw1 != 0x00)
              sw1 = 9;
              }
            }
          } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      
      // Each response byte becomes one char from 0 to 255. A null or empty response leaves
      // stringArray unchanged.
      if(respData.resData != null && respData.resData.length > 0){
    	  respData.stringArray = new String[1];
    	  char[] ch = new char[respData.resData.length]; 
    	  for (int i = 0; i < ch.length; i++) {
    		  ch[i] = (char) (respData.resData[i] & 0xFF);
    	  }
    	  respData.stringArray[0] = new String(ch);
      }
      respData.statusCode = status;
      return status;
}

	/**
	 * Sends 0x83, 0x0C with an empty payload. It uses a local ResDataStruct, so only the status
	 * reaches the caller.
	 */
	public int lcd_clearEventQueue(){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(!(readyForNextCommand && readyForCardSwipe)){
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            return status;
        }
      
        int loopNum = 0;
        int sw1 = 9;
        int sw2 = 0;
        ResDataStruct respData = new ResDataStruct();
      
        isCommandRunning = true;
        waitForNotification();
        TaskManager.TaskStartRet r;
        do {          
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x0c, new byte[]{})), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null) {
            	isCommandRunning = false;
            	respData.statusCode = 0x0015;
                return 0x0015;
              }

              else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0003;
                  return 0x0003;
              }

            sw1 = 9;
            int len = respData.resData.length;
            if(len > 11){
                sw1 = respData.resData[11];
                sw2 = respData.resData[10];
                if(sw1 != 0x00)
            sw1 = 9;
            }

          }
        } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      respData.statusCode = status;
      return status;
}

	/**
	 * Waits up to timeout for a touch event (0x83, 0x06). respData.ret reports whether the last
	 * response carried a zero status byte.
	 */
	public int lcd_getInputEvent(int timeout, ResDataStruct respData){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(respData == null){
			return 0x6B00;
		}	

		if(!(readyForNextCommand && readyForCardSwipe)){
			respData.statusCode = 0x7400;
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			respData.statusCode = status;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            respData.statusCode = status;
            return status;
        }
		
		// The timeout travels as one unsigned byte, so it must be 0 to 255. The cast keeps the
		// bits, so 200 goes out as 0xC8.
		if(timeout < 0 || timeout > 255 ){
			status = 0x6B00;
			respData.statusCode = status;
			return status;
		}
      
      int loopNum = 0;
      int sw1 = 9;
      int sw2 = 0;
      
      isCommandRunning = true;
      waitForNotification();
      // Cleared before sending so a 1 from an earlier call is never reported. If the send fails,
      // sw1 stays 9 and this stays 0.
      respData.ret = 0;
      TaskManager.TaskStartRet r;
      do {
          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x06, new byte[]{(byte)timeout})), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null) {
            	isCommandRunning = false;
            	respData.statusCode = 0x0015;
                return 0x0015;
              }

              else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0003;
                  return 0x0003;
              }

            sw1 = 9;
            if(respData.resData.length > 11){
                sw1 = respData.resData[11];
                sw2 = respData.resData[10];
                if(sw1 != 0x00)
            sw1 = 9;
            }

          }
        } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      // An input event was received
      if (sw1 == 0x00) {
          respData.ret = 1;
      }

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      respData.statusCode = status;
      return status;
}

	/**
	 * Creates and displays an InputField.
	 * @return Return Code
	 */
	public int lcd_createInputField(byte[] inputFieldListChunk, ResDataStruct retResult)
	{
		// A null retResult returns 27392 with no status stored. After that, the guards run in a
		// fixed order: busy 29696, then wrong device 20, then not connected 1. The first failing
		// guard decides the code.
		if(retResult == null)
			return 27392;
		
		if(!readyForNextCommand || !readyForCardSwipe){
			retResult.statusCode = 29696;
			return 29696;
		}
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			retResult.statusCode = 20;
			return 20;
		}

		if(!device_isConnected()){
			retResult.statusCode = 1;
			return 1;
		}

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.NO_RESPONSE;
		isCommandRunning = true;
		waitForNotification();

		// loopNum is incremented before the loop test, so the condition loopNum < maxLoopNum is
		// false after the first pass and the command is sent exactly once.
		int loopNum = 0;
		int cmdb = 0;
		int rt = 9;
		do {
			// A null chunk is sent as an empty payload rather than rejected.
			if (inputFieldListChunk == null) {
				inputFieldListChunk = new byte[0];
			}
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0x83, (byte) 0x1C, inputFieldListChunk)), 0, retResult);
			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (retResult.resData == null) {
					isCommandRunning = false;
					retResult.statusCode = 21;
					return 21;

				} else if (retResult.resData.length == 1
						&& retResult.resData[0] == 0x00) {
					isCommandRunning = false;
					retResult.statusCode = 3;
					return 3;
				}

				rt = 9;
				int dataLen = retResult.resData.length;
				// The status byte (index 11) and command byte (index 10) are read only from
				// responses of at least 12 bytes. Shorter ones keep rt at 9.
				if (dataLen > 11) {
					rt = retResult.resData[11];
					cmdb = retResult.resData[10];
				}
				if (rt != 0) {
					rt = 9;
				}
			}

		} while (loopNum < maxLoopNum && (rt != 0 || cmdb != (byte) 0x83));

		// returnACK reads the response before convertIDG rewrites it.
		int errCode = returnACK(r, retResult);
		convertIDG(retResult, 0);
		isCommandRunning = false;
		retResult.statusCode = errCode;
		return errCode;
	}

	/**
	 * Retrieves the value of an InputField.
	 * @return Return Code
	 */
	public int lcd_getInputFieldValue(byte[] nl, ResDataStruct retResult)
	{
		if(retResult == null)
			return 27392;
		
		if(!readyForNextCommand || !readyForCardSwipe){
			retResult.statusCode = 29696;
			return 29696;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			retResult.statusCode = 20;
			return 20;
		}

		if(!device_isConnected()){
			retResult.statusCode = 1;
			return 1;
		}
		
		// The field identifier must be exactly 4 bytes. Null or any other length returns 27392.
		if (nl==null || nl.length != 4) {
			retResult.statusCode = 27392;
			return 27392;
		}

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.NO_RESPONSE;
		isCommandRunning = true;
		waitForNotification();

		int loopNum = 0;
		int cmdb = 0;
		int rt = 9;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0x83, (byte) 0x1D, nl)), 0, retResult);
			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (retResult.resData == null) {
					isCommandRunning = false;
					retResult.statusCode = 21;
					return 21;

				} else if (retResult.resData.length == 1
						&& retResult.resData[0] == 0x00) {
					isCommandRunning = false;
					retResult.statusCode = 3;
					return 3;
				}

				rt = 9;
				if(retResult.resData.length > 11) {
					rt = retResult.resData[11];
					cmdb = retResult.resData[10];
				}
				if (rt != 0) {
					rt = 9;
				}
			}

		} while (loopNum < maxLoopNum && (rt != 0 || cmdb != (byte) 0x83));

		int errCode = returnACK(r, retResult);
		convertIDG(retResult, 0);
		isCommandRunning = false;
		
		// Each response byte becomes the char with the same value, 0 to 255. For example, 0x41
		// gives 'A' and 0xE9 gives 'é'.
		if(retResult.resData != null && retResult.resData.length > 0){
			retResult.stringArray =  new String[1];
			char[] ch =  new char[retResult.resData.length];
			for (int i = 0; i < ch.length; i++) {
				ch[i] = (char) (retResult.resData[i] & 0xff);
			}
			retResult.stringArray[0] = new String(ch);
		}
		retResult.statusCode = errCode;
		return errCode;
	}

	/**
	 * Maps a command outcome and its response to a return code. Anything other than SUCCESS is
	 * passed to returnResult.
	 */
	private int returnACK(TaskManager.TaskStartRet r,ResDataStruct srd)
	{
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			try {
				if (srd != null && srd.resData != null) {
					if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
							&& srd.resData.length == 3 && srd.resData[0] == 0x15
							&& srd.resData[1] == (byte) 0x81 && srd.resData[2] == 0x00) {
						return 3;
					}

					if (srd.resData.length == 1 && srd.resData[0] == 0x00) {
						return 3;
					}

					if(	connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
						// For these devices a non-zero byte 11 gives 0xEE00 plus that byte, so
						// 0x05 gives 0xEE05. A zero byte or a shorter response falls through to
						// returnResult, which gives 0 for SUCCESS.
						if (srd.resData.length > 11 && srd.resData[11] != 0)
							return (0xEE00 | (srd.resData[11] & 0xFF));
					}
					else {
						int chkack = 0;
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
							chkack = Common.Response.checkUMACK(srd.resData);
						else
							chkack = Common.Response.checkACK(srd.resData);
						
						// checkACK or checkUMACK result 1 means success (0). Result 0 gives the
						// response's error code, or 10 on UniMag. Anything else gives 9.
						if (1 == chkack)
							return 0;
						else if (chkack == 0    && connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG )
						{
							return 10;
						}
						else if (chkack == 0)
							return Common.Response.ErrorCode(srd.resData);
						else
							return 9;
					}
			    } else {
					return 21;
				}
			} catch (Exception e) {
				return 9;
			}
		}
		
		return returnResult(r);
	}
	
	private int returnResult(TaskManager.TaskStartRet r)
	{
		// SDK_BUSY reports the code of the task already running, not a fixed value.
		if (r == TaskManager.TaskStartRet.SDK_BUSY) {
			return taskManager.getRuningTaskCode();
		} else if (r == TaskManager.TaskStartRet.NO_READER) {
			return 18;
		} else if (r == TaskManager.TaskStartRet.NO_CONFIG) {
			return 17;
		} else if (r == TaskManager.TaskStartRet.NOT_CONNECTED) {
			return 1;
		} else if (r == TaskManager.TaskStartRet.NOT_SUPPORTED) {
			return 20;
		} else if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
			return 21;
		} else if (r == TaskManager.TaskStartRet.BLE_CMD_OVERFLOW) {
			return 60941;
		} else if (r == TaskManager.TaskStartRet.SUCCESS) {
			return 0;
		} else {
			return 9;			
		}
	}
	
	/**
	 * Starts auto configuration
	 * @param strXMLFilename name of the XML configuration file
	 * @return Return Code
	 */
	public int autoConfig_start(String strXMLFilename)
	{
		if(!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (!isAudioDeviceSelected()) {
			return 20;
		}

		if(!isVolumeInControl())
		{
			return 22;
		}
		
		// The communication is attached and the player reset before the task starts, so it begins
		// on a fresh player.
		taskManager.setReaderCommunication(_umMan);
		_umMan.getIntern_IOManager().resetPlayer();
		TaskManager.TaskStartRet r = taskManager.task_start_autoConfig(strXMLFilename);
		return returnResult(r);
	}
	
	/**
	 * Stops auto configuration
	 */
	public void autoConfig_stop()
	{
		taskManager.task_stop();
	}
	
	/**
	 * Forces a waiting task to stop.
	 */
	public void stopWaitingTask() {
		TaskManager.RUNING_TASK runningTask = taskManager.getState_getRunningTask();
		// Only these task kinds are stopped. For any other running task this method does nothing.
		if (runningTask == TaskManager.RUNING_TASK.TASK_MSR
						|| runningTask == TaskManager.RUNING_TASK.TASK_EMVL2
						|| runningTask == TaskManager.RUNING_TASK.TASK_CONNECT
						|| runningTask == TaskManager.RUNING_TASK.TASK_COMMAND
						|| runningTask == TaskManager.RUNING_TASK.TASK_AUTO_CONFIG 
						|| runningTask == TaskManager.RUNING_TASK.TASK_RKI) {

			_umMan.getIntern_IOManager().notifyIoManager();
			taskManager.task_stop();
		}
	}
	
	/**
	 * Sets the MSR Swipe Card timeout in number of seconds (n). After <number> seconds, if a card is not swiped, time-out occurs.
	 * @param timeoutValue timeout in seconds
	 * @return result of setting the timeout
	 */
	public boolean setWaitingMSRResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(0, timeoutValue);
	}
	
	private boolean setWaitingEMVResponseTimeout(int timeoutValue) {
		// Passes the same index 0 as setWaitingMSRResponseTimeout.
		return taskManager.setWaitingResponseTimeout(0, timeoutValue);
	}

	/**
	 * Sets the EMV APDU exchange timeout in number of seconds (n).
	 * @param timeoutValue timeout in seconds
	 * @return result of setting the timeout
	 */
	public boolean setWaitingExchangeAPDUResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(2, timeoutValue);
	}

	/**
	 * Sets the EMV PIN timeout in number of seconds (n). After <number> seconds, if a PIN entry is not received, a time-out occurs.
	 * @param timeoutValue timeout in seconds
	 * @return result of setting the timeout
	 */
	public boolean setWaitingPINResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(1, timeoutValue);
	}
	
	/**
	 * Registers the EMV listener
	 * @param evl listener to register
     */
	public void setEMVListener(OnReceiverListener evl) {
		// The listener is registered with both Common and IOManager.
		Common.setEMVListener(evl);
		IOManager.setEMVListener(evl);
	}

	/**
	 * Get supported status of the reader type
	 * @param reader_type reader type to query
	 * @return support status of the reader type
     */
	public ReaderInfo.SupportStatus getSupportStatus(ReaderInfo.DEVICE_TYPE reader_type)
	{
		ReaderInfo.SupportStatus supportStatus = _umMan.getInfo_supportStatus(reader_type);
		return supportStatus;
	}

	public Map<String, byte[]> getUniPayEncryptedTags() {
		return encryptedTags;
	}
	
	public Map<String, byte[]> getUniPayMaskedTags() {
		return maskedTags;
	}
	
	/**
	 * Must run before parseR_APDU meets a masked or encrypted tag, because both maps start out
	 * null.
	 */
	public void startUniPayEMV() {
		executingUniPayEMV = true;
		encryptedTags = new HashMap<String, byte[]>();
		maskedTags = new HashMap<String, byte[]>();
	}
	
	/**
	 * Leaves the maps already collected in place.
	 */
	public void completeUniPayEMV() {
		executingUniPayEMV = true;
	}
	
	public void endUniPayEMV() {
		executingUniPayEMV = false;
	}
	
	public void setEncryptedUniPay(boolean isEncrypted) {
		encryptedUniPay = isEncrypted;
	}
	
	private boolean isMicrophoneReady() {
		// While a swipe is running, this returns true without opening a recorder.
		if (!msr_isSwipeCardRunning()) {

			AudioRecord _recorder;
			
			int[] samplingRates = new int[]{48000, 44100, 32000, 24000, 22050, 16000};
			int audioSource = MediaRecorder.AudioSource.MIC;
			int channelConfig = AudioFormat.CHANNEL_IN_MONO;
			int encodingBit = AudioFormat.ENCODING_PCM_16BIT;
			int sampleRate = 44100;
			
			// The first rate that passes the check decides the result. Later rates are not tried
			// even if opening the recorder fails.
			for (int samplingRate : samplingRates) {
				int bufSize = AudioRecord.getMinBufferSize (samplingRate, channelConfig, encodingBit) * 4;
				if (bufSize != AudioRecord.ERROR_BAD_VALUE && bufSize != AudioRecord.ERROR) {
					sampleRate = samplingRate;

					try {
						_recorder = new AudioRecord (audioSource, sampleRate, channelConfig, encodingBit, bufSize);
					} catch (IllegalArgumentException e) {
						return false;
					}

					if (_recorder == null) {
						return false;
					}
					if (_recorder.getState () != AudioRecord.STATE_INITIALIZED) {
						return false;
					}

					int returnVal = -1;

					_recorder.startRecording ();
					returnVal = _recorder.getRecordingState ();

					if (returnVal == AudioRecord.RECORDSTATE_RECORDING) {
						_recorder.stop ();
					}

					_recorder.release ();
					
					return returnVal == AudioRecord.RECORDSTATE_RECORDING;
				}
			}
			
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Rebuilds a successful R-APDU as one 70 template holding only plain tags, sorting masked and
	 * encrypted tags into their maps. Anything that is not a success response, or is truncated, is
	 * returned unchanged as the same array.
	 */
	public byte[] parseR_APDU(byte[] source) {
		
		byte[] result = source;
		
		// Processing requires at least 3 bytes ending in status word 90 00.
		if (source.length >= 3 && (source[source.length - 2] & 0xff) == 0x90 && (source[source.length - 1] & 0xff) == 0x00) {

			byte[] target = new byte[1];
			
			String strOriginal = Common.getHexStringFromBytes(source);
			UMLog.i("EMV_KERNEL", "R-APDU Parse Original: " + strOriginal);

			Map<String, byte[]> plainTags = new HashMap<String, byte[]>();
			boolean tagError = false;
			int pos = 0;
			boolean more_data = true;
			
			byte[] tagBuf = new byte[10];
			
			while (more_data) {
				
				int numOfTagLen = 0;
				int tlvStart = pos;
				boolean catchTagID = true;
				
				// a zero byte where a tag is expected marks a tag error; it is skipped like an empty tag
				if (source[pos]==0) {
					catchTagID = false;
					tagError = true;
				} else {
					tagBuf[numOfTagLen++] = source[pos];
					pos++;
				}
				
				while (catchTagID) {
					
					// Tag IDs longer than 10 bytes, or running past the end, abort parsing and
					// return the source.
					if (pos >= source.length || numOfTagLen >= tagBuf.length) {
						return result;
					}
					
					// A first byte with low five bits all set continues the tag. Each later byte
					// continues it while its top bit is set.
					if (numOfTagLen == 1) {
						if ((tagBuf[0] & 0x1f)==0x1f) {
							tagBuf[numOfTagLen++] = source[pos];
							pos++;
						} else {
							catchTagID = false;
						}
					} else {
						if ((tagBuf[numOfTagLen-1] & 0x80)==0x80) {
							tagBuf[numOfTagLen++] = source[pos];
							pos++;
						} else {
							catchTagID = false;
						}
					}
				}
				
				// the length byte also carries the masked, encrypted and multi-byte length flags
				if (pos >= source.length) {
					return result;
				}
				byte lenByte = source[pos++];
				int valueLen = lenByte & 0xff;
				// Masked (0xA0 bits) is tested before encrypted (0xC0 bits), so a byte carrying
				// both sets of bits is treated as masked.
				boolean masked = (lenByte & 0xff & 0xa0) == 0xa0;
				boolean encrypted = (lenByte & 0xff & 0xc0) == 0xc0;
				boolean multiByteLen = (lenByte & 0xff & 0x80) == 0x80;
				
				// The low two bits give the count of length bytes. For example, 82 01 2C gives
				// 300. If those bits are 0, the length byte's own value is used.
				if (multiByteLen)
				{
					if (source.length - pos < (lenByte & 0xff & 0x03)) {
						return result;
					}
					switch(lenByte & 0xff & 0x03) {
					case 3:
						valueLen = ((source[pos++]) & 0xff)*65536+((source[pos++]) & 0xff)*256+((source[pos++]) & 0xff);
						break;
					case 2:
						valueLen = ((source[pos++]) & 0xff)*256+((source[pos++]) & 0xff);
						break;
					case 1:
						valueLen = (source[pos++]) & 0xff;
						break;
					default:
						break;
					}
				}
				
				if (valueLen > source.length - pos) {
					return result;
				}
				
				if (valueLen > 0) {
					byte[] tagVal = new byte[valueLen];
					for (int J=0; J<valueLen; J++) {
						tagVal[J] = source[pos+J];
					}
					byte[] tagName = new byte[numOfTagLen];
					for (int J=0; J<numOfTagLen; J++) {
						tagName[J] = tagBuf[J];
					}
					
					String strTagID = Common.getHexStringFromBytes(tagName);

					// CDOL1 and CDOL2 are captured whatever the masked or encrypted flags say.
					if (strTagID.toUpperCase().equals("8C")) {
						CDOL1 = tagVal;
					}
					if (strTagID.toUpperCase().equals("8D")) {
						CDOL2 = tagVal;
					}
					
					// target runs from this tag's first byte through the status word. It is
					// returned only when a tag error occurred.
					if (strTagID.equals("70")) {
						
						// keep the raw template; its content is parsed by the next iterations
						target = new byte[source.length - tlvStart];
						for (int J=0; J<source.length - tlvStart; J++) {
							target[J] = source[tlvStart+J];
						}
						
					} else {

						pos += valueLen;

						if (masked) {
							maskedTags.put(strTagID, tagVal);
						} else if (encrypted) {
							encryptedTags.put(strTagID, tagVal);
							
							// Plain output carries a fixed filler for these encrypted tags instead
							// of their value.
							if (strTagID.toUpperCase().equals("5A")) {
								plainTags.put(strTagID, Common.getBytesFromHexString("FFFFFFFFFFFFFFFFFFFF"));
							}
							if (strTagID.toUpperCase().equals("57")) {
								plainTags.put(strTagID, Common.getBytesFromHexString("00000000000000000000000000000000"));
							}
							if (strTagID.toUpperCase().equals("9F1F")) {
								plainTags.put(strTagID, Common.getBytesFromHexString("00000000000000000000000000000000"));
							}
							if (strTagID.toUpperCase().equals("9F20")) {
								plainTags.put(strTagID, Common.getBytesFromHexString("00000000000000000000000000000000"));
							}
						} else if (strTagID.toUpperCase().equals("DFEE12")) {
							encryptedTags.put(strTagID, tagVal);
						} else {
							plainTags.put(strTagID, tagVal);
						}
					}
				}
			
				// Stops when fewer than 3 bytes remain, leaving the trailing 90 00 unparsed.
				if (source.length - pos < 3) {
					more_data = false;
				}
			}
			
			// Without any 70 tag, target is still a single zero byte.
			if (tagError) {
				result = target.clone();
			} else {

				ByteArrayOutputStream _finalData = new ByteArrayOutputStream();
				DataOutputStream finalData = new DataOutputStream(_finalData);
				
				ByteArrayOutputStream _tagData = new ByteArrayOutputStream();
				DataOutputStream tagData = new DataOutputStream(_tagData);

				// HashMap order is unspecified, so tag order may differ from the input. A repeated
				// tag keeps only its last value. Zero-length tags were never stored and are
				// dropped.
				Set<String> set = plainTags.keySet();
				
				try {
					for (Iterator<String> iter = set.iterator(); iter.hasNext();) {
						String ts = iter.next();
						byte[] td = plainTags.get(ts);

						tagData.write(Common.getBytesFromHexString(ts));
						
						// BER lengths: up to 127 use one byte, up to 255 use 81 nn, up to 65535
						// use 82 hh ll, and larger use 83 plus three bytes. For example, 200 bytes
						// is written 81 C8.
						if (td.length > 65535) {
							tagData.write(0x83);
							tagData.write((byte)((td.length & 0xff0000) >> 16));
							tagData.write((byte)((td.length & 0XFF00) >> 8));
							tagData.write((byte)(td.length & 0XFF));
						} else if (td.length > 255) {
							tagData.write(0x82);
							tagData.write((byte)((td.length & 0XFF00) >> 8));
							tagData.write((byte)(td.length & 0XFF));
						} else if (td.length > 127) {
							tagData.write(0x81);
							tagData.write((byte)(td.length & 0XFF));
						} else {
							tagData.write(td.length);
						}
						tagData.write(td);
					}
					
					finalData.write(Common.getBytesFromHexString("70"));
					if (tagData.size() > 65535) {
						finalData.write(0x83);
						finalData.write((byte)((tagData.size() & 0xff0000) >> 16));
						finalData.write((byte)((tagData.size() & 0XFF00) >> 8));
						finalData.write((byte)(tagData.size() & 0XFF));
					} else if (tagData.size() > 255) {
						finalData.write(0x82);
						finalData.write((byte)((tagData.size() & 0XFF00) >> 8));
						finalData.write((byte)(tagData.size() & 0XFF));
					} else if (tagData.size() > 127) {
						finalData.write(0x81);
						finalData.write((byte)(tagData.size() & 0XFF));
					} else {
						finalData.write(tagData.size());
					}

					finalData.write(_tagData.toByteArray());
					// The success status word is appended after the rebuilt template.
					finalData.write(Common.getBytesFromHexString("9000"));
					
				} catch (IOException e) {
					e.printStackTrace();
					// On a write failure the original source is returned.
					return result;
				}
				
				byte[] fd = _finalData.toByteArray().clone();
				try {
					tagData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					_tagData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					finalData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					_finalData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				result = fd;
			}
		}
		
		return result;
	}

	/**
	 * Tries up to five times to set the music stream to maximum, waiting one second before each
	 * retry. Only the success path puts back the volume read at entry.
	 */
	private boolean isVolumeInControl() {
		int test_num = 0;
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		while (test_num < 5) {
			test_num++;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

			if (test_num > 1) {
				safeWait(1);
			}
			
			int checkVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (checkVolume == max) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
				return true;
			}
		}
		
		return false;
	}
	
	private boolean safeWait(double waitLen) {

		// Below 0.001 s this becomes 0 ms, and wait(0) blocks until notified.
		long waitLenMillis = (long)(waitLen * 1000);
		long time_start = System.currentTimeMillis();
		try {
			synchronized (_sleepMonitor) {
				_sleepMonitor.wait(waitLenMillis);
			}
		} catch (InterruptedException ex) {
		}
		long time_end = System.currentTimeMillis();
		// True only when a notify or an interrupt ended the wait before the full length.
		// Interrupts are swallowed.
		return (time_end - time_start) < waitLenMillis;
	}

	/**
	 * Connection state and reader flags. The public static flags are shared by every instance and are
	 * read and written from the Bluetooth callbacks.
	 */

	/**
	 * Returns true for any type not listed, and also when connectedDevice is still null.
	 */
	private boolean isAudioDeviceSelected() {
		return !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
	}

	private boolean isBluetoothDeviceSelected() {
		return ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG));
	}

	private boolean isBluetoothLEDeviceSelected() {
		return ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT));
	}

	private boolean isICCDeviceSelected() {
		return (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
	}

	/**
	 * Every path calls m_recListener without a null check, so the listener must be set before the
	 * first callback.
	 */
	private class BluetoothCallback implements IDTechBluetoothMsg {
		@Override
		public void bt_onReceiveMsgConnected() {
			UMLog.i("IDT_Device::Bluetooth callback", "Connected");
			// A reconnect only notifies the listener and clears the flag. It skips the
			// terminal-data probe and the start of listening.
			if (btleReConnect == true) {
				m_recListener.deviceConnected();
				btleReConnect = false;
			} else {
				// When the audio manager reports a connection, this callback does nothing, not
				// even deviceConnected.
				if (_umMan.getState_isConnected() == false) {
					device_disconnect();
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
						// Ensures the probe and startListenCard run once per connection.
						// Disconnect and a failed retry clear the flag.
						if (!btleStartListen) {
							try {
								Thread.sleep(700);
							} catch (InterruptedException ex) {
							}
							// In bootloader mode the probe is skipped, but listening still starts.
							if (Common.getBootLoaderMode() == false) {
								icc_passthroughOffICC();
								ResDataStruct respData = new ResDataStruct();
								// The reply sets isBurstModeOn and isAutoPollOn, which decide how
								// card data is routed below.
								int ret = ctls_retrieveTerminalData(respData);
								if (ret == 0 &&
										respData.resData != null && respData.resData.length > 0) {
									String hex = Common.base16Encode(respData.resData);
									// DFEE7E0101 or FFF70101 - burst mode on
									if (hex.contains("DFEE7E0101") || hex.contains("FFF70101")) {
										isBurstModeOn = true;
									} else {
										isBurstModeOn = false;
									}
									// DFED180100 or DF891B0100 - auto poll on
									if (hex.contains("DFED180100") || hex.contains("DF891B0100")) {
										isAutoPollOn = true;
									} else {
										isAutoPollOn = false;
									}
								} else { // retry once
									// NEO2_BT retries the read without sending "0409" first.
									if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
										device_sendDataCommand("0409", true, "", respData);
									}
									ret = ctls_retrieveTerminalData(respData);
									if (ret == 0 &&
											respData.resData != null && respData.resData.length > 0) {
										String hex = Common.base16Encode(respData.resData);
										// DFEE7E0101 or FFF70101 - burst mode on
										if (hex.contains("DFEE7E0101") || hex.contains("FFF70101")) {
											isBurstModeOn = true;
										} else {
											isBurstModeOn = false;
										}
										// DFED180100 or DF891B0100 - auto poll on
										if (hex.contains("DFED180100") || hex.contains("DF891B0100")) {
											isAutoPollOn = true;
										} else {
											isAutoPollOn = false;
										}
									} else {
										// After a second failure, flags are reset and the link is
										// marked down. The method returns without notifying the
										// listener or starting to listen.
										isCommandRunning = false;
										readyForCardSwipe = true;
										btleStartListen = false;
										_btle.setConnected(false);
										return;
									}
								}
							}
							// Must be cleared before listening starts, or auto-poll card data
							// would skip the reader-status check.
							isCommandRunning = false;
							_btle.startListenCard();
							btleStartListen = true;
						}
					}
					// Cleared so the next seated report counts as a new insertion and can start a
					// transaction.
					cardSeated = false;
					m_recListener.deviceConnected();
				}
			}
		}

		@Override
		public void bt_onReceiveMsgDisconnected() {
			UMLog.i("IDT_Device::Bluetooth callback", "Disconnected");
			// Resetting btleStartListen lets the next connect run the probe again.
			if (_btle != null)
				_btle.stopListenCard();
			isCommandRunning = false;
			readyForCardSwipe = true;
			btleStartListen = false;
			m_recListener.deviceDisconnected();
		}

		@Override
		public void bt_onReceiveMsgCardData(IDTMSRData msrdata) {
			UMLog.i("IDT_Device::Bluetooth callback", "Card Data Received");
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
				if (msrdata != null) {
					cardData = new IDTMSRData();
					// msrdata.cardData must be non-null here; it is dereferenced unchecked.
					cardData.cardData = new byte[msrdata.cardData.length];
					System.arraycopy(msrdata.cardData, 0, cardData.cardData, 0, msrdata.cardData.length);

					// Adds a 3-byte header: 0x02, then the length low byte first. For 300 bytes
					// (0x012C) that gives 02 2C 01.
					byte[] data = new byte[msrdata.cardData.length + 3];
					data[0] = 0x02;
					data[1] = (byte) (msrdata.cardData.length & 0xFF);
					data[2] = (byte) ((msrdata.cardData.length >> 8) & 0xFF);
					System.arraycopy(msrdata.cardData, 0, data, 3, msrdata.cardData.length);
					Common.parseEMVFormat1(data, cardData);
					m_recListener.swipeMSRData(cardData);
				}
				ResDataStruct respData = new ResDataStruct();
				// Kept true while the command runs, so the auto-poll path does not query the
				// reader at the same time.
				isCommandRunning = true;
				waitForNotification();
				sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
				readyForCardSwipe = true;
			} else {
				if (msrdata != null) {
					if (msrdata.cardData != null && msrdata.cardData.length > 3 &&
							msrdata.cardData[0] == 0x02 && msrdata.cardData[1] == 0x01 &&
							msrdata.cardData[2] == 0x6B && msrdata.cardData[3] == 0x4C) {
						// Frames starting 02 01 6B 4C still reach the listener, with result set to
						// 58880.
						msrdata.result = 58880;
					} else if (msrdata.cardData != null && msrdata.cardData.length > 2 &&
							msrdata.cardData[0] == 0x03 && msrdata.cardData[1] == (byte) 0xA3) {
						// A frame starting 03 A3 is not forwarded. It restarts a transaction using
						// the stored emv_* settings.
						readyForCardSwipe = true;
						isCheckingNotification = false;
						emv_startTransaction(emv_amount, 0.00, emv_type, emv_timeout, emv_tags, false);
						return;
					} else if (!isBurstModeOn && isAutoPollOn) {
						if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
							if (isCommandRunning == false) {
								readyForCardSwipe = true;
								ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
								int ret = icc_getICCReaderStatus(iccStatus);
								if (ret == 0) {
									if (iccStatus.cardSeated) {
										// A transaction starts only on a not-seated to seated
										// change, so repeated reports for the same card start at
										// most one.
										if (!cardSeated) {
											cardSeated = true;
											if (autoEMV == true) {
												emv_startTransaction(emv_amount, 0.00, emv_type, emv_timeout, emv_tags, false);
											}
										}
										cardSeated = true;
									} else {
										cardSeated = false;
									}
								}
							}
						}
						return;
					}
					m_recListener.swipeMSRData(msrdata);
				}
				readyForCardSwipe = true;
			}
		}

		@Override
		public void bt_onReceiveMsgSwipeTimeout() {
			UMLog.i("IDT_Device::Bluetooth callback", "Swipe timeout");
			m_recListener.timeout(24);
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
				ResDataStruct respData = new ResDataStruct();
				isCommandRunning = true;
				waitForNotification();
				sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
			}
			readyForCardSwipe = true;
		}

		@Override
		public void bt_onReceiveMsgGetResponse(byte[] dataBuf) {
			m_recListener.dataInOutMonitor(dataBuf, true);
		}
	};

    /****************************************************
     *               COMPLETION CALLBACKS
     ***************************************************/
    // ------------------------------------ UsbCallback ------------------------------------

    private class UsbCallback implements IDTechUsbHidMsg {

        @Override
        public void usb_onReceiveMsgConnected(){
			// In USB bypass mode the connect event is handled only once per grant of
			// allowReceiverCallback; clearing the flag makes later connect events return early
			// until it is set again.
			if(getUSBBypass()){
				if(!allowReceiverCallback){
					return;
				}
				allowReceiverCallback = false;
			}

            UMLog.i("IDT_Device::USB callback", "Connected");
            // A USB connect is ignored while the audio manager reports a connection; otherwise the
            // current session is closed before the listener hears of the new device.
            if(!_umMan.getState_isConnected() ){
                device_disconnect();
                m_recListener.deviceConnected();
                readyForNextCommand = true;
                if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA ||
				   connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II) {
                    // isCommandRunning stays true across wakeup and setup, so a card-data event
                    // arriving meanwhile returns at the command check instead of polling the ICC
                    // reader.
                    isCommandRunning = true;
                    Common.CheckIfNeedWakeup();

                    waitForNotification();
                    ResDataStruct respData = new ResDataStruct();
                    sendCommand_helper("7253012F0142", 0, respData);

                    icc_enable(true);
                    isNotificationOn = true;
                    isCommandRunning = false;
					if(connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II) {
						_usb.startListenCard();
					}
                } else if(connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III ||
                          connectedDevice == DEVICE_TYPE.DEVICE_VENDI ||
                          connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                          connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
                          connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                          connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB) {
					// In bootloader mode the terminal data queries are skipped, but the flags
					// below are still reset and listening still starts.
					if(!Common.getBootLoaderMode()){
						icc_passthroughOffICC();
	                    ResDataStruct respData = new ResDataStruct();
						int r = ctls_retrieveTerminalData(respData);
						// Terminal data is searched as hex text: either burst pattern turns burst
						// mode on and either auto-poll pattern turns auto poll on; a reply with
						// neither pattern turns both off.
						if((r == 0) && (respData.resData != null && respData.resData.length > 0)){
							String str = Common.base16Encode(respData.resData);
							if(str.contains("DFEE7E0101") || str.contains("FFF70101")){
								isBurstModeOn = true;
							} else {
								isBurstModeOn = false;
							}

							if(str.contains("DFED180100") || str.contains("DF891B0100")){
								isAutoPollOn = true;
							} else {
								isAutoPollOn = false;
							}
						} else {
	                        // If the first query fails or returns nothing, non-NEO2 devices get
	                        // the 0409 data command before one retry, and NEO2 retries directly;
	                        // if the retry also fails, both flags keep their earlier values.
	                        if(connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB){
	                        } else {
		                        device_sendDataCommand("0409", true, "", respData);
							}
		                    if(ctls_retrieveTerminalData(respData) == 0){
		                        if(respData.resData != null && respData.resData.length > 0){
		                            String str = Common.base16Encode(respData.resData);
		                            if(str.contains("DFEE7E0101") || str.contains("FFF70101")){
		                                isBurstModeOn = true;
		                            } else {
		                                isBurstModeOn = false;
		                            }

		                            if(str.contains("DFED180100") || str.contains("DF891B0100")){
		                                isAutoPollOn = true;
		                            } else {
		                                isAutoPollOn = false;
		                            }
								}
		                    }
						}
					}

                    // Clearing cardSeated on connect makes the first seated card seen afterwards
                    // start an EMV transaction when autoEMV is set.
                    cardSeated = false;
                    isCommandRunning = false;
                    _usb.startListenCard();
                }
            }
        }

        @Override
        public void usb_onReceiveMsgDisconnected() {
            UMLog.i("IDT_Device::USB callback", "Disconnected");
            _usb.stopListenCard();
            // Reset on disconnect so a later connection does not start with a command marked as
            // running or swipes blocked.
            isCommandRunning = false;
            readyForCardSwipe = true;
            m_recListener.deviceDisconnected();
        }

        @Override
        public void usb_onReceiveMsgCardData(IDTMSRData msrData) {
            UMLog.i("IDT_Device::USB callback", "Card Data Received");
            ResDataStruct respData;
            if(connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB ){
                if(msrData != null){
                    // Card bytes are copied into a fresh IDTMSRData before parsing, so the
                    // listener receives a separate object rather than msrData.
                    cardData = new IDTMSRData();
                    cardData.cardData = new byte[msrData.cardData.length];
                    System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
                    Common.parseEMVFormat1(msrData.cardData, cardData);
                    m_recListener.swipeMSRData(cardData);
                }
                respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                sendCommand_helper("7346E131", 0, respData);
                isCommandRunning = false;
                readyForCardSwipe = true;
            } else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
                if(msrData != null){
                    m_recListener.swipeMSRData(msrData);
                }
                respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                sendCommand_helper("7353011A0130", 0, respData);
                isCommandRunning = false;
                readyForCardSwipe = true;
            } else {
                if(msrData != null){
                    // Data starting 02 01 6B 4C is tagged with result 0xE600 and still reaches the
                    // listener through the result check below.
                    if(msrData.cardData != null && msrData.cardData.length > 3 && msrData.cardData[0] == 0x02 && msrData.cardData[1] == 0x01 && msrData.cardData[2] ==0x6b && msrData.cardData[3] == 0x4c) {
                        msrData.result = 0xE600;
                    } else if(msrData.cardData != null && msrData.cardData.length > 2 && msrData.cardData[0] == 0x03 && (byte)msrData.cardData[1] == (byte)0xA3) {
						// Data starting 03 A3: start the EMV transaction
						readyForCardSwipe = true;
						isCheckingNotification = false;
						// This path returns before the listener callback, so the data is not
						// reported as a swipe.
						emv_startTransaction(emv_amount, 0, emv_type, emv_timeout, emv_tags, false);
						return;
					} else if(isBurstModeOn == false && isAutoPollOn) {
                    // Get ICC Reader Status
                    if(connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ &&
                       connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
                       connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
                       connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                       connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB &&
                       connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT &&
                       connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
                       connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&
					   connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT ) {
                        // Other device types drop the event here with no listener callback.
                        return;
                    }

					// No poll while a command is in progress; readyForCardSwipe is left unchanged
					// in that case.
					if(isCommandRunning) {
						return;
					}
                    readyForCardSwipe = true;

                    // With burst off and auto poll on, a card-data event only triggers an ICC
                    // status poll and is never forwarded to the listener.
                    ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();

                    int ret = icc_getICCReaderStatus(iccStatus);

                    if(ret == 0) {
                        if(iccStatus.cardSeated) {
                            // An EMV transaction starts only on the change from not seated to
                            // seated, so a card left in the slot starts it once.
                            if(cardSeated) {
                                /** Same card at slot, no need do anything **/
                            } else {
                                /** First time detect card at slot **/
                                cardSeated = true;
                                if(autoEMV) {
                                    emv_startTransaction(emv_amount, 0, emv_type, emv_timeout, emv_tags, false);
                                }
                            }
                            cardSeated = true;
                        } else {    /** No card detected.  Clear the flag **/
                            cardSeated = false;
                        }
                    }
                    return;
					}

                    /** No callback for result code 0xEEA4 **/
                    if(msrData.result != 0xEEA4)
                        m_recListener.swipeMSRData(msrData);
                }
                // Swipes are re-armed even when msrData is null.
                readyForCardSwipe = true;
            }
        }

        @Override
        public void usb_onReceiveMsgSwipeTimeout(){
            UMLog.i("IDT_Device::USB callback", "Swipe timeout");
            m_recListener.timeout(24);
            ResDataStruct respData;
            if(connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB ){
                respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                sendCommand_helper("7346E131", 0, respData);
                isCommandRunning = false;
            } else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
                respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                sendCommand_helper("7353011A0130", 0, respData);
                isCommandRunning = false;
            }
            readyForCardSwipe = true;
        }

        @Override
        public void usb_onReceiveMsgGetResponse(byte [] resData){
            m_recListener.dataInOutMonitor(resData, true);
        }

        @Override
        public void usb_onReceiveMsgGetICCNotifyInfo(byte [] resData){
            String strMessage = "";

            // Only payloads of exactly 4 bytes are decoded; null, other lengths and unknown 4-byte
            // values reach the listener with an empty message.
            if(resData == null || resData.length != 4){
            } else {
                if(resData[0] == 0x4E && resData[1] == 0x20 && resData[2] == 0x00 && resData[3] == 0x00){
                    /* if ICC was removed from ICC Reader */
                    strMessage = "ICC card removed";
                } else if(resData[0] == 0x4E && resData[1] == 0x20 && resData[2] == 0x00 && resData[3] == 0x01){
                    /* if ICC was seated from ICC Reader */
                    strMessage = "ICC card seated";
                }
            }

            m_recListener.ICCNotifyInfo(resData, strMessage);
        }
    }   // UsbCallback
}
