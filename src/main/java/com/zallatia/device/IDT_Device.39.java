package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.bluetooth.IDTechBluetoothMsg;

/**
 * Connection state and reader flags. The public static flags are shared by every instance and are
 * read and written from the Bluetooth callbacks.
 */
public class IDT_Device {
	/**
	 * The private constructor means only IDT_Device can create this; it lets task code reach the
	 * outer device's state.
	 */
	public class TaskExport {
		private boolean	allowSwitchReaders	= true;

		private TaskExport() {
		}

		public void stopTasks() {
			taskManager.task_stop();
		}

		public ReaderInfo.DEVICE_TYPE getReaderType() {
			return connectedDevice;
		}

		/**
		 * The call is ignored while switching is disallowed. Otherwise Common is updated too, so
		 * both hold the same type.
		 */
		public void setReaderType(ReaderInfo.DEVICE_TYPE type) {
			if (allowSwitchReaders) {
				connectedDevice = type;
				com.zallatia.device.Common.setDeviceType(type);
			}
		}

		public boolean isAllowSwitchReaders() {
			return allowSwitchReaders;
		}

		public void setAllowSwitchReaders(boolean allow) {
			allowSwitchReaders = allow;
		}

		public StructConfigParameters getConfig() {
			return _umMan.getCfg_config();
		}

		public boolean startConnectTask() {
			boolean iRet = device_connect();
			return iRet;
		}
	}

	// Flags
	public static boolean				isBurstModeOn			= false;
	public static boolean				isAutoPollOn			= false;
	public static boolean				isCommandRunning		= false;
	public static boolean				isCheckingNotification	= false;
	public static boolean				readyForCardSwipe		= true;

	// Card data
	public static double				emv_amount				= 1.00;
	public static int					emv_type				= 0;
	public static int					emv_timeout				= 30;
	public static byte[]				emv_tags				= null;

	// Bluetooth LE and universal
	public static boolean				autoEMV					= true;
	public static boolean				cardSeated				= false;
	public static boolean				btleReConnect			= false;

	private IDTMSRData					cardData				= null;

	private IDTechBluetoothLE			_btle					= null;
	private int							timeout					= 0;

	private ReaderInfo.DEVICE_TYPE		connectedDevice;

	private boolean						btleStartListen			= false;
	private final CommManagerAudio		_umMan;
	private final TaskManager			taskManager;

	private IDT_Device.OnReceiverListener	m_recListener;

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
		}

		@Override
		public void bt_onReceiveMsgGetResponse(byte[] dataBuf) {
			m_recListener.dataInOutMonitor(dataBuf, true);
		}
	};
}
