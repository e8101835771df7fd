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
	private static boolean inRD = false;
	private static boolean inVD = false;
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
		int ret = returnACK(task, respData);
		return ret;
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
}
