/*
 * Connects to a single Bluetooth LE card reader over GATT, sends commands to it in slices, and
 * rebuilds its notification chunks into whole response frames. gattCallback finds either the
 * SPS_CHARAC characteristic (device_BLE_Type 1) or a read/write characteristic pair from one of
 * two proprietary services (type 2), turns on notifications, and then calls connectionDone, which
 * wakes initWithThread. addReceivedData joins incoming chunks in responseResults and moves each
 * complete frame to responseFrame, setting dataAvailable and calling notifyAll on
 * mutexNotifyDataReady. Readers wait on that same lock: read serves sendCommand and readMessage,
 * and read_autoPoll serves the background listenForDataOnThread. The connection flag, the device,
 * the message sink and the BLE type are static, so every instance shares them.
 */
package com.zallatia.device.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLEController extends Activity {

	public static final int WRITE_TYPE_DEFAULT = 2;
	public static final int ENABLE_NOTIFICATION_VALUE = 22919;
	public static final int DISABLE_NOTIFICATION_VALUE = 22920;
	private static final String TAG = "SDK::BTLE Controller";

	/**
	 * Chooses the protocol branch throughout the class. With 1 it uses SPS_CHARAC, 20-byte write
	 * slices and 100 ms read waits. With 2 it uses the proprietary services, 150-byte slices and
	 * 20 ms read waits.
	 */
	public static int device_BLE_Type = 2;

	public final static UUID SPS_CHARAC = UUID
			.fromString("00002A80-0000-1000-8000-00805f9b34fb"),
			CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


	public static UUID SERVICE_ISSC_PROPRIETARY = UUID
			.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	public static UUID CHR_ISSC_READ = UUID
			.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	public static UUID CHR_ISSC_WRITE = UUID
			.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	public static UUID SERVICE_ISSC_PROPRIETARY_LERD = UUID
			.fromString("01fffee7-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	public static UUID CHR_ISSC_READ_LERD = UUID
			.fromString("01fffec6-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	public static UUID CHR_ISSC_WRITE_LERD = UUID
			.fromString("01fffec8-ba5e-f4ee-5ca1-eb1e5e4b1ce0");

	private Context ctx = null;

	/**
	 * This field is static, like connection and _msg, so it is shared by every controller
	 * instance. The disconnect callback reconnects to whatever device it holds.
	 */
	private static BluetoothDevice btleDevice = null;
	private BluetoothControllerMsg _btMsg = null;
	private static boolean connection = false;
	private static IDTechBluetoothMsg _msg = null;
	private BroadcastReceiver btleReceiver = null;
	private listenForDataOnThread listenThread;
	/**
	 * Holds the latest join of every chunk in responseResults. The 300 ms timer thread delivers
	 * this field as a frame, so it must be reassigned on every arrival.
	 */
	byte[] resData;
	private SwipeDataReceiver swipeThread;
	private CheckDeviceThread checkThread;
	/**
	 * No shown code sets this to true. The send methods reset it to false and refuse to send while
	 * it is true.
	 */
	private boolean waitingForResult = false;
	private BluetoothGatt mGatt = null;
	private Object mutexNotifyDataReady = new Object();
	/**
	 * Notification chunks of a frame that is not yet complete, in arrival order. Guarded by
	 * mutexNotifyDataReady on the receive side.
	 */
	private List<byte[]> responseResults = new ArrayList<byte[]>();
	/**
	 * Complete frames waiting to be taken by read or read_autoPoll. read copies these frames but
	 * does not remove them, so callers clear the list before they send.
	 */
	private List<byte[]> responseFrame = new ArrayList<byte[]>();
	private BluetoothGattCharacteristic characteristic = null;
	/**
	 * Set under mutexNotifyDataReady each time a frame is queued. A waiting reader consumes it and
	 * resets it to false.
	 */
	private boolean dataAvailable = false;
	private Object mutexNotifyConnection = new Object();
	private static boolean btleEnabled =false;

	private BluetoothGattService proprietary = null;
	private BluetoothGattCharacteristic mTransRead = null;
	private BluetoothGattCharacteristic mTransWrite = null;

	boolean startFrame = false;
	/**
	 * Set only by connectionDone and cleared by the connect and ACL-disconnect paths. The
	 * ACL_CONNECTED handler busy-waits on it.
	 */
	boolean isConnectionDone = false;

	public static boolean isBTEnabled() {
		return btleEnabled;
	}
	
	public BluetoothLEController(Context context,
			IDTechBluetoothMsg msg,
			BluetoothControllerMsg msg2) {
		ctx = context;
		_msg = msg;
		_btMsg = msg2;
		swipeBuffer = new byte[1024];
		swipeTimeoutSec = 200;
	}


	public boolean isConnected() {
		return connection;
	}


    public void setConnected(boolean connected) {
        connection = connected;
    }

	public static void setBluetoothDevice(BluetoothDevice btleDev) {
		btleDevice = btleDev;
	}
	
	
	/**
	 * Returns true at once if already connected and false if no device has been set.
	 * connectToDevice does nothing while a GATT client exists, so repeated calls wait on the same
	 * pending connection instead of opening new ones.
	 */
	public boolean initWithThread() {
		// allow 10 seconds to connect
		if (connection)
			return true;
		if(btleDevice == null)
			return false;

		connectToDevice(btleDevice);

		if (mutexNotifyConnection != null) {
			synchronized (mutexNotifyConnection) {
				int i = 0;
				for (; i < 100; i++) {
					try {
						// The timed wait returns early when connectionDone calls notifyAll. The
						// flag is checked again after each wake-up because the wait can also end
						// on its own timeout.
						mutexNotifyConnection.wait(100);
					} catch (InterruptedException e) {
						return false;
					}
					if (connection)
						break;
				}
				if (i == 100)
					return false;
			}
		}
		return true;
	}
	
	private Runnable enableNotifyHandler = new Runnable() {
		public void run() {
			Log.i(TAG, "@@ delayed to enableNotification");
			enableNotification();
			connectionDone();
		}
	};

	/**
	 * Must run after mTransRead has been found during service discovery, or it fails on a null
	 * reference. It subscribes locally and then writes the enable value to every descriptor of the
	 * characteristic, not only the configuration descriptor.
	 */
	private void enableNotification() {
		Log.i(TAG, "##enableNotification");

		boolean set = mGatt.setCharacteristicNotification(mTransRead, true);
		Log.i(TAG, "set mTransRead notification:" + set);
		List<BluetoothGattDescriptor> dps = mTransRead.getDescriptors();

		for (BluetoothGattDescriptor dp : dps) {
			dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			boolean success = mGatt.writeDescriptor(dp);
			Log.i(TAG, "writing enable descriptor:" + success);
		}
	}

	/**
	 * Uses autoConnect false, so this is a direct connection attempt. The client is created only
	 * once until cancel or the disconnect callback clears mGatt.
	 */
	public void connectToDevice(BluetoothDevice device) {
		if (mGatt == null) {
			mGatt = device.connectGatt(ctx, false, gattCallback);
		}
	}


	// Delivers the buffered data as one frame if no further notification arrives within 300 ms
	private class listenForBLEDataOnThread extends Thread {
		/**
		 * Polls every 30 ms for up to 300 ms. If another notification arrives in that window, this
		 * timer exits and the newer timer started by that arrival takes over. So unframed data is
		 * delivered about 300 ms after its last chunk.
		 */
		public void run() {
			long startTime = System.currentTimeMillis();

			while (System.currentTimeMillis() - startTime < 300) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
				}

				if (characteristicChanged) {
					characteristicChanged = false;
					return;
				}
			}

			if (mutexNotifyDataReady != null) {
				synchronized (mutexNotifyDataReady) {
					// Queues resData as it stands now, which is every chunk joined so far, and
					// clears the chunk list so the next arrival starts a new frame.
					responseFrame.add(resData);
					responseResults.clear();
					Log.d(TAG, "## ---notifyAll-----##");
					dataAvailable = true;
					mutexNotifyDataReady.notifyAll();
			}
			}
		}
	}


	/**
	 * Always returns true. It rebuilds resData from all pending chunks on every call. A buffer
	 * starting with 0x56 and at least 14 bytes long is treated as a length-prefixed frame;
	 * anything else is left to the 300 ms quiet-timer thread.
	 */
	private boolean addReceivedData(byte[] response) {
		if (mutexNotifyDataReady != null

				&& response != null && responseResults != null

				) {
			synchronized (mutexNotifyDataReady) {

				responseResults.add(response);

				int count = responseResults.size();
				int totalCount = 0;

				for (int i = 0; i < count; i++) {
					totalCount = totalCount
							+ responseResults.get(i).length;
				}


				resData = new byte[totalCount];
				int index = 0;
				for (int i = 0; i < count; i++) {
					System.arraycopy(responseResults.get(i), 0, resData, index,
							responseResults.get(i).length);
					index += responseResults.get(i).length;
				}

				if (totalCount >= 14 && resData[0] == (byte) 0x56) {
					// Reads the payload length big-endian from bytes 12 and 13, then adds the 14
					// header bytes and 2 trailing bytes. For example, bytes 0x00 and 0x05 give
					// dataLen 5 and framelLen 21.
					int dataLen = (((0x00FF & resData[12]) << 8) | (0xFF & resData[13]));
					int framelLen = 14 + dataLen + 2;
					Log.d(TAG, "## totalCount = " + totalCount + " , frameLen = "
							+ framelLen);
					// If fewer bytes than framelLen have arrived, nothing is queued and the chunks
					// wait for more notifications.
					if (totalCount >= framelLen) {
						if (totalCount == framelLen) {
							responseFrame.add(resData);
							responseResults.clear();
							Log.d(TAG, "## ---notifyAll-----##");
							dataAvailable = true;
							mutexNotifyDataReady.notifyAll();
						} else {
							// Extra bytes past the frame are kept as the first chunk of the next
							// frame. For example, with 25 bytes and framelLen 21, bytes 0 to 20
							// are queued and the last 4 bytes stay in responseResults.
							byte[] frameData = new byte[framelLen];
							System.arraycopy(resData, 0, frameData, 0, framelLen);
							responseFrame.add(frameData);
							int redundantLen =  totalCount - framelLen;
							byte[] redundant = new byte[redundantLen] ;
							System.arraycopy(resData, framelLen, redundant, 0, redundantLen);
							responseResults.clear();
							responseResults.add(redundant);
							Log.d(TAG, "## ---notifyAll-----##");
							dataAvailable = true;
							mutexNotifyDataReady.notifyAll();
						}
					}
				} else {
					// Clearing the flag first means the new timer is cancelled only by a
					// notification that arrives after this point.
					characteristicChanged = false;
					listenForBLEDataOnThread listenThread = new listenForBLEDataOnThread();
					listenThread.start();
				}

				return true;
			}
		}

		return true;

	}

	/**
	 * Sets both flags and wakes initWithThread under the connection lock. cancel also calls this
	 * so that a waiting thread is released before the client closes.
	 */
	private void connectionDone() {
		if (mutexNotifyConnection != null) {
			synchronized (mutexNotifyConnection) {
				connection = true;
				isConnectionDone = true;
				mutexNotifyConnection.notifyAll();
			}
		}
	}


	/**
	 * Set by onCharacteristicChanged and polled by listenForBLEDataOnThread to cancel a pending
	 * quiet-timer delivery.
	 */
	boolean characteristicChanged = false;
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.i("onConnectionStateChange", "Status: " + status);
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				Log.i("gattCallback", "STATE_CONNECTED");
				// The link is up, but connection stays false until service discovery finishes and
				// connectionDone runs. Stale chunks from the previous link are dropped.
				connection = false;
				isConnectionDone = false;
				gatt.discoverServices();
				responseResults.clear();
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				Log.e("gattCallback", "STATE_DISCONNECTED");
				connection = false;
                // With type 1, no disconnect is reported before the first connect has finished
                // discovery. Type 2 always reports it.
                if ((device_BLE_Type ==1 && !IDT_Device.btleFirstConnect) ||
						device_BLE_Type ==2) {
                    _msg.bt_onReceiveMsgDisconnected();
                }

				// The old client is closed and cleared so that connectToDevice opens a new one.
				// This gives an automatic reconnect to the same device after every disconnect.
				if (mGatt != null) {
					mGatt.close();
					mGatt = null;
				}
				connectToDevice(btleDevice);
				break;
			default:
				Log.e("gattCallback", "STATE_OTHER");
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (device_BLE_Type ==1){
				boolean done = false;
				List<BluetoothGattService> services = gatt.getServices();
				Log.i("onServicesDiscovered", services.toString());
				// characteristic is overwritten for each service tried. The loop stops at the
				// first service that has SPS_CHARAC and accepts the notification setting, and done
				// is true only if the descriptor write also started.
				for (BluetoothGattService service : services) {
					characteristic = service.getCharacteristic(SPS_CHARAC);
					if (characteristic != null) {
						Log.i(TAG, "##Got characteristic");
						boolean ret = mGatt.setCharacteristicNotification(
								characteristic, true);
						if (ret == false) {
							Log.i(TAG, "##Could not set characteristic");
							continue;
						}
						BluetoothGattDescriptor descriptor = characteristic
								.getDescriptor(CCC);
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						ret = mGatt.writeDescriptor(descriptor);
						if (ret == true) {
							done = true;
						}
						break;
					}
				}
				if (characteristic == null) {
					Log.i(TAG, "##Could not get characteristic");
				}

				if (done) {
					connectionDone();
				}
				// The first discovery after startup only clears btleFirstConnect. Every later one
				// marks a reconnect and reports connected to the sink.
				if(IDT_Device.btleFirstConnect){
					IDT_Device.btleFirstConnect = false;
				}else{
					IDT_Device.btleReConnect = true;
					_msg.bt_onReceiveMsgConnected();
				}
			} else if(device_BLE_Type == 2) {
				boolean bFlag = false;
				Log.i("@@@@onServicesDiscovered", "Status: " + status);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					// mTransRead and mTransWrite are looked up only while they are null, so values
					// found on an earlier connection are reused after a reconnect.
					if (proprietary == null){
						proprietary = mGatt.getService(SERVICE_ISSC_PROPRIETARY);

						}
					if (proprietary != null ) {
						if (mTransWrite == null) {
							mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE);

						}
						if (mTransRead == null) {
							mTransRead = proprietary.getCharacteristic(CHR_ISSC_READ);

						}

						Log.i(TAG, String.format(
								"@@found BM71 Tx:%b, Rx:%b, ",
								mTransRead != null, mTransWrite != null));
						if (mTransRead != null ) {
							if (mTransWrite != null) {
								try {
									// This sleeps on the GATT callback thread for 500 ms before
									// subscribing, and blocks other callbacks for that time.
									Thread.sleep(500);
								} catch (InterruptedException e) {

								}
							
								bFlag = true;
								enableNotification();
								connectionDone();
								if(IDT_Device.btleFirstConnect){
									IDT_Device.btleFirstConnect = false;
								}else{
									IDT_Device.btleReConnect = true;
									_msg.bt_onReceiveMsgConnected();
								}
							}
						}
					}

					if (proprietary == null) {
                        Log.i(TAG, "##BM71, Could not get characteristic");
						bFlag = false;

					}


					// If the first service or either of its characteristics is missing, the same
					// steps are tried with the _LERD service and characteristic UUIDs.
					if(!bFlag) {
						proprietary = mGatt.getService(SERVICE_ISSC_PROPRIETARY_LERD);
						if (proprietary != null) {
							if (mTransWrite == null) {
								mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE_LERD);

							}
							if (mTransRead == null) {
								mTransRead = proprietary.getCharacteristic(CHR_ISSC_READ_LERD);

							}
							Log.i(TAG, String.format("@@found Lerda Tx:%b, Rx:%b, ",
									mTransWrite != null,
									mTransRead != null) );
							if (mTransWrite != null) {
								if (mTransRead != null) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {

									}

									enableNotification();
									connectionDone();
									if(IDT_Device.btleFirstConnect){
										IDT_Device.btleFirstConnect = false;
									}else{
										IDT_Device.btleReConnect = true;
										_msg.bt_onReceiveMsgConnected();
									}
								}
							}
						} else if (proprietary == null){
                            Log.i(TAG, "## Lerda , Could not get characteristic");
						}
					}
				}
			}
		}


		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "##Write = " + Common.getHexStringFromBytes(characteristic.getValue()));

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorWrite " + status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "##Read = " + Common.getHexStringFromBytes(characteristic.getValue()));
		}


		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			if(device_BLE_Type == 2) {
				byte[] dd = characteristic.getValue();
				// For type 2, a notification whose first three bytes are 0x56, 0x69, 0x56 is held
				// back 200 ms before it is processed.
				if(dd != null && dd.length >= 3 && dd[0]==0x56&&dd[1]==0x69&&dd[2]==0x56){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {

					}

				}
			}

			// The flag stays true during the 50 ms sleep below, which is longer than the 30 ms
			// poll of a pending quiet timer, so that timer normally sees it and exits.
			characteristicChanged = true;
			Log.i(TAG, "##Changed = " + Common.getHexStringFromBytes(characteristic.getValue()));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {

			}
			addReceivedData(characteristic.getValue());
		}

	};

    /**
     * Background card-data poller that runs until disableListen clears isRunning. Its behaviour
     * depends on the static burst, auto-poll and command flags in IDT_Device, which it reads on
     * every pass.
     */
    private class listenForDataOnThread extends Thread {
    	
		public boolean isRunning = true;

        public void run() {
            byte[] tmp = new byte[2048];
            
            while (isRunning) {
            	// Polls only while no command is running, so that read_autoPoll does not take a
            	// frame meant for sendCommand. isCheckingNotification is raised for the length of
            	// the poll.
            	if(IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && !IDT_Device.isCommandRunning){
            		IDT_Device.isCheckingNotification = true;
           			try {
           				sleep(100);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
            		int count = read_autoPoll(tmp);
                    if (count > 0) {
                        // For DEVICE_NEO2_BT, a frame longer than 12 bytes with 0x61 and 0x01 at
                        // offsets 10 and 11 is skipped and the loop polls again.
                        if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT && count > 12 && tmp[10] == 0x61 && tmp[11] == 0x01) {
                        	try {
                				sleep(100);
            				} catch (InterruptedException e) {
            					e.printStackTrace();
            				}
                        	continue;
                        }else{
                        	byte[] data = new byte[count];
                            System.arraycopy(tmp, 0, data, 0, count);
                            
    						IDTMSRData cardData = new IDTMSRData();
    						Common.processCTLSData(data, cardData);
                            
                            UMLog.i("listenForDataOnThread", "got: " + Common.base16Encode(data));
    						_msg.bt_onReceiveMsgCardData(cardData);
                        }
                    }
                    try {
           				sleep(100);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
        			
        			IDT_Device.isCheckingNotification = false;
            	}else {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // When not in burst mode, the thread reports a card-data result of 61092 to
                    // the sink about once a second (100 ms plus 900 ms) for the two listed device
                    // types while no command runs.
                    if (!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn &&
                            (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT ||
                            Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT)) {
                        try {
                            sleep(900);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!IDT_Device.isCommandRunning) {
                            IDTMSRData cardData = new IDTMSRData();
                            cardData.result = 61092;
                            _msg.bt_onReceiveMsgCardData(cardData);
                        }
                    }
                }
            }
            // Clearing the reference lets enableListen start a new thread. disableListen stops the
            // loop by clearing isRunning, and the loop exits after its current sleeps. A thread that
            // ends after a newer one was started leaves the reference to the newer one.
            if (listenThread == this)
                listenThread = null;
        }
    }
	
	/**
	 * Each call starts a new checking thread, and nothing in this class stops one that is already
	 * running.
	 */
	public void startCheckingConnection(){
		UMLog.i("SDK::BTLE Controller", "SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}
	
    private class CheckDeviceThread extends Thread {

    	boolean res = false;
        public void run() {
            try {
				sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Retries until a connection is made. While btleDevice is null each try fails at once,
			// so the thread polls every 2 s. A try that waits its full 10 s spaces retries about
			// 12 s apart.
			while (res == false){
				res = initWithThread();
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
        }
    }

	// To check if it is registered
	private boolean registered = false;

	public boolean isRegistered() {
		return registered;
	}

	@SuppressLint("InlinedApi")
	public void registerReceiver() {

		UMLog.i("SDK::BTLE Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		// The ACL_CONNECTED branch blocks the receiver until discovery has finished, then reports
		// connected. ACL_DISCONNECTED resets both connection flags and reports the loss.
		btleReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					while (!isConnectionDone) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
					_msg.bt_onReceiveMsgConnected();

				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equals(action)) {
					connection = false;
					isConnectionDone = false;
					_msg.bt_onReceiveMsgDisconnected();
				}

			}
		};

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		ctx.registerReceiver(btleReceiver, filter);
		registered = true;

	}

	public void unregisterReceiver() {
		UMLog.i("SDK::BTLE Controller", "A Broadcast receiver unregistered.");
		ctx.unregisterReceiver(btleReceiver);

		// Unregistering also tears down the GATT client through close. When connected, it also
		// forgets btleDevice.
		this.close();

		registered = false;
	}


	/**
	 * Reports whether a swipe may start: the reader is connected and no command result is pending.
	 */
	public boolean enableSwipe() {
		return connection && waitingForResult==false;
	}

	/**
	 * Returns false when not connected. Each successful call replaces listenThread with a new
	 * poller and does not stop any poller already running.
	 */
	public boolean enableListen() {
		if (!connection)
			return false;
		UMLog.i("SDK::BTLE Controller", "SDK starts listening card data from reader.");
		listenThread = new listenForDataOnThread();
		listenThread.isRunning = true;
		listenThread.start();
		return true;
	}

	/**
	 * Only asks the thread to stop. It ends after its current sleeps and read wait, which can take
	 * about 1.4 s.
	 */
	public boolean disableListen() {
		if (listenThread != null) {
			listenThread.isRunning = false;
			return true;
		}
		return false;
	}

	public boolean enableRead(int timeout, ResDataStruct respData)  {
		return true;
	}

	/**
	 * Waits up to 400 ms, or until a frame is queued, and returns the number of bytes copied into
	 * buffer, or 0.
	 */
	public int read_autoPoll(byte[] buffer) {
		int r = 0;

		if(mutexNotifyDataReady!=null) {
			synchronized (mutexNotifyDataReady) {
				try {
					mutexNotifyDataReady.wait(400);

					// When a command starts during the wait, returns 0 without touching the queue
					// so that the command's reader gets the frame.
					if(IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn &&
							IDT_Device.isCommandRunning){
						return r;
					}


					if (dataAvailable == false ) {
						return r;
					}
					else {
						dataAvailable = false;
						if (responseFrame.size() > 0) {
							int count = responseFrame.size();
							int totalCount = 0;
							// The loop starts at count-1, so only the newest frame is copied and
							// the whole queue is then cleared. For example, with frames of 10 and
							// 30 bytes queued, 30 is returned.
							for (int i = count-1; i < count; i++) {
								totalCount += responseFrame.get(i).length;
							}
							// A frame larger than buffer is dropped together with the rest of the
							// queue, and 0 is returned.
							if (totalCount > buffer.length) {
								responseFrame.clear();
								Log.i(TAG, "## Resp exceeds buffer: " + totalCount);
								return r;
							}
							int index = 0;
							for (int i = count-1; i < count; i++) {
								System.arraycopy(responseFrame.get(i), 0, buffer, index,
										responseFrame.get(i).length);
								index += responseFrame.get(i).length;
							}
							responseFrame.clear();
							r = index;
							Log.i(TAG, "## Resp = "+Common.getHexStringFromBytes(buffer));
						} else {
							Log.i(TAG, "## No Resp ");
						}
					}

				} catch (InterruptedException e) {
				}
			}
		}

		return r;
	}
	
	/**
	 * Returns true when a response was copied into resData.resData and sent to the sink. timeout
	 * is in seconds and start is a millisecond time stamp, so time already spent before the call
	 * counts against the limit.
	 */
	public boolean readMessage(int timeout, long start, ResDataStruct resData, boolean isStartTransaction) {
		
		boolean res = false;
		if (!connection)
			return res;
		
		dataAvailable = false;
		// On failure the caller still gets a non-null one-byte array instead of the last response.
		resData.resData = new byte[1];

		byte[] buffer = new byte[4096];
		long timeLimit;
		// For example, with timeout 5 and start 1200 ms ago, timeLimit is 5000 - 1200 = 3800 ms.
		timeLimit = timeout * 1000 - (System.currentTimeMillis() - start);
		responseFrame.clear();
		int count = 0;
		// When starting a transaction on DEVICE_NEO2_BT, reading repeats until a frame without
		// 0x61 and 0x01 at offsets 10 and 11 arrives, the time runs out, or a cancel flag is set
		// during a transaction read.
		if(isStartTransaction && Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT){
			while( timeLimit > 0 ) {
				timeLimit = (timeout * 1000 - (System.currentTimeMillis() - start) );
				if( timeLimit <= 0) {
					// timed out while waiting
					return false;
				}
				if(IDT_Device.isTransactionRead == true && (IDT_Device.emvCancelTransaction == true || IDT_Device.cancelTransaction == true)){
					return false;
				}
				count = read(buffer, timeLimit);
				if (count > 0) {
					if (count > 12 && buffer[10] == 0x61 && buffer[11] == 0x01) {
						synchronized (mutexNotifyDataReady) {
							if (responseFrame.size() > 0) {
								// read does not remove frames, so the skipped frame is removed
								// here. Otherwise the next read would return it again joined to
								// the new one.
								responseFrame.remove(0);
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						resData.resData = null;
						resData.resData = new byte[count];
						System.arraycopy(buffer, 0, resData.resData, 0, count);
						
						res = true;
						UMLog.i("**getResponse**",resData.resData.length + " bytes");
						_msg.bt_onReceiveMsgGetResponse(resData.resData);
						
						break;
					}
				}
			}
		}else{
			count = read(buffer, timeLimit);
			if (count > 0) {
				resData.resData = null;
				resData.resData = new byte[count];
				System.arraycopy(buffer, 0, resData.resData, 0, count);
				
				res = true;
				UMLog.i("**getResponse**",resData.resData.length + " bytes");
				_msg.bt_onReceiveMsgGetResponse(resData.resData);
			}
		}
		return res;
	}



	/**
	 * Waits in fixed slices until a frame is queued, the time is used up, or a transaction read is
	 * cancelled. It then copies every queued frame, joined together, into buffer and returns the
	 * byte count, or 0 when nothing was queued.
	 */
	public int read(byte[] buffer, long timeLimit) {

		int r = 0;

		if(mutexNotifyDataReady!=null) {
			synchronized (mutexNotifyDataReady) {
				try {

					// The slice count is rounded up and is at least 1. For example, with type 2
					// and 1010 ms, that gives 50 slices plus 1 for the remainder, so 51 waits of
					// 20 ms. With 0 ms there is still one wait.
					long second = timeLimit / (device_BLE_Type==1 ?100:20);
					if (timeLimit % (device_BLE_Type==1 ?100:20)!=0){
						second ++;
					}
					if (second < 1 )
					{
						second = 1;
					}

					for(long i =0; i<second; i++) {
						if(IDT_Device.isTransactionRead == true && (IDT_Device.emvCancelTransaction == true || IDT_Device.cancelTransaction == true)){
							Log.i(TAG, "## Transaction Cancelled ");
							return r;
						}

						mutexNotifyDataReady.wait(device_BLE_Type == 1 ? 100 : 20);
						// The flag is checked under the lock after each wake-up, so a notifyAll
						// that happened before the wait is still seen through dataAvailable.
						if(dataAvailable == true) {
							dataAvailable = false;
							break;
						}
					}

					// Frames are copied even if the wait loop timed out, so anything already
					// queued is returned after the full wait.
					if (responseFrame.size() > 0) {
						int count = responseFrame.size();
						int totalCount = 0;
						for (int i = 0; i < count; i++) {
							totalCount += responseFrame.get(i).length;
						}
						if (totalCount > buffer.length) {
							responseFrame.clear();
							Log.i(TAG, "## Resp exceeds buffer: " + totalCount);
							return r;
						}
						int index = 0;
						for (int i = 0; i < count; i++) {
							System.arraycopy(responseFrame.get(i), 0, buffer, index,
									responseFrame.get(i).length);
							index += responseFrame.get(i).length;
						}
						r = index;
						Log.i(TAG, "## Resp = "+Common.getHexStringFromBytes(buffer));
					} else {
						Log.i(TAG, "## No Resp ");
					}

				} catch (InterruptedException e) {
				}
			}
		}

		return r;
	}

	/**
	 * Stops the swipe thread if there is one and clears the pending-result flag so that commands
	 * can be sent again.
	 */
	public void disableSwipe() {
		
		UMLog.i("SDK::BTLE Controller", "disableSwipe SDK stops polling card data from reader.");
		if (swipeThread != null) {
			swipeThread.close();
		}
		waitingForResult = false;
	}


	private byte[] swipeBuffer;

	public boolean isSwipeEnabled(){
		return waitingForResult;
	}
	
	private int swipeTimeoutSec;

	/**
	 * Set timeout of polling card data by changing swipeTimeoutSec value.
	 * @param timeoutSec Timeout
	 */
	public void setTimeoutOfSwipeCard(int timeoutSec) {
		UMLog.i("SDK::BTLE Controller", "Timeout for card swipe changed to " + timeoutSec + " seconds.");
		swipeTimeoutSec = timeoutSec;
	}

	/**
	 * Returns the response bytes, or null when not connected, when a result is already pending, or
	 * on timeout. Each response is also given to bt_onReceiveMsgGetResponse.
	 */
	public byte[] sendCommand(byte[] cmd, int timeoutInSec) {
		if (connection == false || waitingForResult == true) {
			UMLog.i("SDK::BTLE Controller", "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		long start = System.currentTimeMillis();

		long timeLimit;

		// A timeout of 0 means the default of 5 seconds.
		if (timeoutInSec == 0)
			timeoutInSec = 5;
		byte[] buffer = new byte[2048];


		// Leftover chunks and frames are dropped before writing, because read returns everything
		// still queued.
		responseResults.clear();
		responseFrame.clear();

		// start is taken before this write, and writing sleeps 50 or 100 ms per slice. So the
		// write time and the 300 ms pause below both count against the timeout.
		this.writeRXCharacteristic(cmd);

		dataAvailable = false;
		try {
			Thread.sleep(300);
		} catch (InterruptedException e2) {
			e2.printStackTrace();

		}
		
		int count = 0;
		byte[] resData = null;
		// DEVICE_NEO2_BT keeps reading past frames with 0x61 and 0x01 at offsets 10 and 11 until
		// another frame arrives or the timeout passes. Other devices read once.
		if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT){
			while( true ) {
				timeLimit = (timeoutInSec * 1000 - (System.currentTimeMillis() - start) );
				if( timeLimit <= 0) {
					// timed out while waiting
					break;
				}
				count = read(buffer, timeLimit);
				if (count > 0) {
					if (count > 12 && buffer[10] == 0x61 && buffer[11] == 0x01) {
						synchronized (mutexNotifyDataReady) {
							if (responseFrame.size() > 0) {
								responseFrame.remove(0);
							}
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						resData = new byte[count];
						System.arraycopy(buffer, 0, resData, 0, count);
						waitingForResult = false;
						UMLog.i("**getResponse**",resData.length + " bytes");
						_msg.bt_onReceiveMsgGetResponse(resData);
						return resData;
					}
				}
			}
		}else{
			timeLimit = timeoutInSec * 1000 - (System.currentTimeMillis() - start);
			count = read(buffer, timeLimit);
			if (count > 0) {
				resData = new byte[count];
				System.arraycopy(buffer, 0, resData, 0, count);
				waitingForResult = false;
				UMLog.i("**getResponse**",resData.length + " bytes");
				_msg.bt_onReceiveMsgGetResponse(resData);
				return resData;
			}
		}

		waitingForResult = false;
		return null;
	}

	/**
	 * Writes the command after clearing the receive queues and always returns null. timeoutInSec
	 * is not used, and any response stays queued for a later reader.
	 */
	public byte[] sendCommandOnly(byte[] cmd, int timeoutInSec) {
		if (connection == false || waitingForResult == true) {
			UMLog.i("SDK::BTLE Controller", "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		long start = System.currentTimeMillis();

		responseResults.clear();
		responseFrame.clear();

		this.writeRXCharacteristic(cmd);
		waitingForResult = false;
		return null;

	}


	/**
	 * Works like the single-read branch of sendCommand for every device type, with no frame
	 * skipping. A timeout of 0 means 5 seconds.
	 */
	public byte[] sendCommandForRKI(byte[] cmd, int timeoutInSec) {
		if (connection == false || waitingForResult == true) {
			UMLog.i("SDK::BTLE Controller", "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		long start = System.currentTimeMillis();

		long timeLimit;

		if (timeoutInSec == 0)
			timeoutInSec = 5;
		byte[] buffer = new byte[2048];


		responseResults.clear();
		responseFrame.clear();

		this.writeRXCharacteristic(cmd);

		dataAvailable = false;
		try {
			Thread.sleep(300);
		} catch (InterruptedException e2) {
			e2.printStackTrace();

		}

		timeLimit = timeoutInSec * 1000 - (System.currentTimeMillis() - start);
		int count = read(buffer, timeLimit);
		if (count > 0) {
			byte[] resData = new byte[count];
			System.arraycopy(buffer, 0, resData, 0, count);
			waitingForResult = false;
			UMLog.i("**getResponse**",resData.length + " bytes");
			_msg.bt_onReceiveMsgGetResponse(resData);
			return resData;
		}else{
			waitingForResult = false;
			return null;
		}
	}

	/**
	 * A null value sends nothing, and so does an empty one, because count stays 0. A call with no
	 * found write characteristic for the current BLE type only logs a message.
	 */
	public void writeRXCharacteristic(byte[] value) {
		if(value == null){
			return;
		}

		if(device_BLE_Type == 1 ) {
			if (characteristic == null) {
				Log.i(TAG, "Characteristic not available!");
				return;
			}
			int LEN_SLICE = 20;
			int i = 0, j = 0, k = value.length;
			int count = k / LEN_SLICE;
			// Number of full slices plus one for any remainder. For example, 45 bytes give count
			// 2, m 5, and writes of 20, 20 and 5 bytes. 40 bytes give two writes of 20.
			int m = k % LEN_SLICE;

			if (m > 0){
				count ++;
			}else if (m == 0 && k == LEN_SLICE){
				count = 1;
			}

			Log.d(TAG,"CMD =" + Common.getHexStringFromBytes(value) );
			for (i = 0; i < count; i++) {
				j = LEN_SLICE;
				if (i == count - 1) {
					if (m > 0){
						j = m;
					}
				}

				byte[] temp = new byte[j];
				System.arraycopy(value, i * LEN_SLICE, temp, 0, j);

				Log.d(TAG,"Send "+ i +" =" + Common.getHexStringFromBytes(temp) );

				characteristic.setValue(temp);

				// Each slice reuses the same characteristic object. The 50 ms sleep spaces out the
				// writes, since the status returned here only says whether the write was started.
				boolean status=mGatt.writeCharacteristic(characteristic);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Log.d(TAG, "write TXchar - status=" + status);

			}
		}else if(device_BLE_Type == 2 ){
			if (mTransWrite == null) {
				Log.i(TAG, "Characteristic not available!");
				return;
			}
			// Same slicing as type 1 but 150 bytes per write and 100 ms between writes. For
			// example, 310 bytes are sent as 150, 150 and 10.
			int LEN_SLICE = 150;
			int i = 0, j = 0, k = value.length;
			int count = k / LEN_SLICE;
			int m = k % LEN_SLICE;

			if (m > 0) {
				count++;
			} else if (m == 0 && k == LEN_SLICE) {
				count = 1;
			}

			Log.d(TAG, "CMD =" + Common.getHexStringFromBytes(value));
			for (i = 0; i < count; i++) {
				j = LEN_SLICE;
				if (i == count - 1) {
					if (m > 0) {
						j = m;
					}
				}

				byte[] temp = new byte[j];
				System.arraycopy(value, i * LEN_SLICE, temp, 0, j);

				Log.d(TAG, "Send " + i + " =" + Common.getHexStringFromBytes(temp));

				mTransWrite.setValue(temp);

				boolean status = mGatt.writeCharacteristic(mTransWrite);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Log.d(TAG, "write TXchar - status=" + status);

			}
		}

	}


	/**
	 * Maps each byte straight to a char with sign extension, so 0x41 becomes 'A' and a byte of -1
	 * becomes the char 0xFFFF. Returns an empty string for null or empty input.
	 */
	public static String asciiBytesToString(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}
		char[] strChar = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			strChar[i] = (char) bytes[i];
		}
		return new String(strChar);
	}

	public byte[] sendCommandFw(byte[] cmd) {
		return null;
	}

	public int readMSR(byte[] data) {
		if (!connection)
			return 0;
		return 0;
	}

	/**
	 * Always closes any GATT client. Only when connected is btleDevice also cleared, which makes
	 * initWithThread return false until setBluetoothDevice is called again.
	 */
	public boolean close() {
		if (connection) {
			cancel();
			connection = false;
			btleDevice = null;
		} else {
			cancel();
		}

		System.gc();
		return true;
	}

	/**
	 * Does nothing without a GATT client. For DEVICE_NEO2_BT, it first calls connectionDone to
	 * release any initWithThread wait and pauses 60 ms. connection is then set back to false after
	 * the client closes.
	 */
	public void cancel() {
		if (mGatt != null) {
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
				connectionDone();
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			mGatt.close();
			mGatt = null;
			connection = false;
		}

	}

	private class SwipeDataReceiver extends Thread {
		public void close() {
		}

		@Override
		public void run() {
			
		}
	}
}
