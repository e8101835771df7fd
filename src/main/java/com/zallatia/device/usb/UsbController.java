/*
 * Connects an Android app to a card reader over USB and exchanges framed commands and replies
 * through the reader's interrupt endpoints. When IDT_Device.getUSBBypass() is true, writes go to a
 * USBBypassListener and reads come from IDT_Device.rVD instead. findUsbHidDevice opens the device
 * matching VID and PID, write splits commands into 64-byte frames, and the read methods reassemble
 * replies in a layout chosen by Common.getDeviceType(); one nine-type group reads a big-endian
 * length at bytes 13 and 14. Swipe, listen and reconnect threads share the connection, the temp
 * buffer and the flags waitingForResult, toClose and waitingForBulkTransfer, and registerReceiver
 * builds the PendingIntent that permission requests pass on.
 */
package com.zallatia.device.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.USBBypassListener;
import com.zallatia.device.audiojack.UMLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class implements USB Controller. <br>
 * It enables an end point for bulk transfer and has internal threads to give
 * data to the interface class.
 *
 */
public final class UsbController {
    private static final String TAG = "SDK::USB Controller";
    /**
     * Static, so it is shared by every UsbController: while one initWithThread search is running,
     * a call on any instance returns false at once instead of starting a second search.
     */
    private static boolean _inThreadLoop = false;
    /**
     * The same action string names the PendingIntent built in registerReceiver and the filter for
     * mPermissionReceiver, so the permission answer reaches this class only while the two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.zallatia.usbhid.USB_PERMISSION";
    private UsbManager mManager = null;
    /**
     * The device, claimed interface, open connection and endpoints are all filled by
     * findUsbHidDevice, and close clears epIn, usbInterface and connection. A null connection
     * makes every read return 0 and, outside bypass mode, makes every send method refuse.
     */
    private UsbDevice usbDevice = null;
    private UsbInterface usbInterface = null;
    private UsbDeviceConnection connection = null;
    private UsbEndpoint epIn = null;
    private UsbEndpoint epOut = null;
    private Context ctx = null;
    /**
     * _msg receives parsed replies, card data and swipe timeouts; _usbMsg receives attach, detach
     * and not-found events.
     */
    private IDTechUsbHidMsg _msg = null;
    private UsbControllerMsg _usbMsg = null;
    private IPermissionListener mlistener = null;
    private IntentFilter mUsbFilter = null;
    private USBBypassListener m_recListener = null;
    /**
     * True while a SwipeDataReceiver is polling. The send methods refuse to send while it is set,
     * and each refusal also resets it to false, so the next send attempt goes through.
     */
    private boolean waitingForResult = false;
    /**
     * Raised only for the duration of each bulkTransfer call, so close can poll it and wait until
     * no transfer is in flight before releasing the interface.
     */
    private boolean waitingForBulkTransfer = false;
    /**
     * Set by close and cleared only by a successful findUsbHidDevice. Every read and write checks
     * it before each transfer and returns 0, so after close nothing touches the endpoints until
     * the device is opened again.
     */
    private boolean toClose = false;
    /**
     * Counts swipe-thread passes that found no data. Each pass sleeps 100 ms twice on top of the
     * read time, so the default limit of 200 passes lasts at least 40 seconds.
     */
    private int swipeCount = 0;
    /**
     * Vendor and product IDs are matched both when the device list is searched and when a detach
     * broadcast arrives.
     */
    private final int VID;
    private final int PID;
    private CheckDeviceThread checkThread;
    /**
     * Created by registerReceiver. The permission-denied listener passes it to
     * UsbManager.requestPermission, so the user's answer is broadcast back to mPermissionReceiver.
     */
    private PendingIntent pi;

    /**
     * swipeBuffer receives readMSR output for the swipe thread and for enableRead.
     */
    private byte[] swipeBuffer;
    /**
     * temp is scratch space for reassembling 64-byte frames in read, readForRKI and the chunk
     * reader; readMSR replaces it with a fresh 4096-byte array on each call.
     */
    private byte[] temp;
    private int swipeTimeoutSec;
    private SwipeDataReceiver swipeThread;
    /**
     * Holds the current listener thread. On exit, the thread clears this field only if it is still
     * the current one.
     */
    private listenForDataOnThread listenThread = null;

    /**
     * Bound to the main looper, so the attach callback posted from CheckDeviceThread through
     * deviceAttached runs on the main thread.
     */
    private Handler mainHandler = null;
    Runnable deviceAttached = new Runnable() {
        @Override
        public void run() {
            UMLog.i(TAG, "Sending attached for device_filter");
            _usbMsg.onDeviceAttached();
        }
    };

    /**
     * Set by registerReceiver and cleared by unregisterReceiver; in bypass mode isRegistered
     * reports true regardless.
     */
    private boolean registered = false;

    /**
     * The delay in milliseconds before a command is written to the device. <br>
     * Default is 0 millisecond.
     */
    public static int preSendDelay = 0;

    /**
     * The delay in milliseconds in sendCommand() after the command is written
     * and before the response is read. <br>
     * Default is 0 millisecond.
     */
    public static int postSendDelay = 0;

    /**
     * Instantiates a new usb controller.
     *
     * @param context
     *            A current context
     * @param msg
     *            The reference to IDTechUsbHidMsg
     * @param usbMsg
     *            The reference to UsbControllerMsg
     * @param vid
     *            The Vendor ID
     * @param pid
     *            The Product ID
     * @param listen
     *            The reference to USBBypassListener
     */
    public UsbController(Context context, IDTechUsbHidMsg msg, UsbControllerMsg usbMsg, int vid, int pid,
            USBBypassListener listen) {
        m_recListener = listen;
        ctx = context;
        VID = vid;
        PID = pid;
        _msg = msg;
        _usbMsg = usbMsg;

        // Both buffers hold 4096 bytes, which bounds every reassembled reply; the frame loops stop
        // adding frames once another 64 bytes would not fit.
        swipeBuffer = new byte[4096];
        temp = new byte[4096];
        // 200 is a count of swipe-thread passes, not of seconds; see swipeCount for the resulting
        // duration.
        swipeTimeoutSec = 200;

        // Fetched here and fetched again lazily in findUsbHidDevice if it is null.
        mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Use this method to notify UsbController of USB connection.
     */
    public void externalConnect() {
        // These external notifications act only in bypass mode, where the app owns the USB link;
        // outside bypass mode the calls do nothing.
        if (IDT_Device.getUSBBypass()) {
            if (_usbMsg != null) {
                // allowReceiverCallback is raised before onDeviceAttached is called, so the flag
                // is already set when the callback runs.
                IDT_Device.allowReceiverCallback = true;
                _usbMsg.onDeviceAttached();
            }
        }
    }

    /**
     * Use this method to notify UsbController of USB disconnection.
     */
    public void externalDisconnect() {
        if (IDT_Device.getUSBBypass()) {
            if (_usbMsg != null) {
                _usbMsg.onDeviceDetached();
            }
        }
    }

    /**
     * Use this method to notify UsbController that the USB device was not found.
     */
    public void externalDeviceNotFound() {
        if (IDT_Device.getUSBBypass()) {
            if (_usbMsg != null) {
                _usbMsg.onDeviceNotFound();
            }
        }
    }

    /**
     * Connects to the USB-HID reader.
     *
     * @return true, if successful
     */
    public boolean init() {
        // In bypass mode the listener is asked to connect, and success is reported without
        // checking any result.
        if (IDT_Device.getUSBBypass()) {
            m_recListener.connectToDevice();
            return true;
        }

        // A denied permission triggers a system permission request through pi, except when
        // IDT_Device._isDeviceFilter is set, in which case no request is made.
        mlistener = new IPermissionListener() {
            @Override
            public void onPermissionDenied(UsbDevice d) {
                if (!IDT_Device._isDeviceFilter) {
                    UMLog.i(TAG, "Asking a permission for accessing USB-HID device");
                    mManager.requestPermission(d, pi);
                }
            }
        };

        // findUsbHidDevice returns false both when no matching device exists and when permission
        // is missing. onDeviceNotFound is reported in both cases, even right after a permission
        // request was issued.
        boolean usbHidIsFound = findUsbHidDevice(mlistener);
        if (usbHidIsFound) {
            UMLog.i(TAG, "USB-HID device is found.");
            return true;
        } else {
            UMLog.i(TAG, "USB-HID device is not found.");
            _usbMsg.onDeviceNotFound();
            return false;
        }
    }

    /**
     * Connects to the USB-HID reader; used by the connection monitoring thread.
     *
     * @return true, if successful
     */
    public boolean initWithThread() {
        boolean res = false;
        // A concurrent call returns false without searching. The flag is lowered again after both
        // outcomes of the search.
        if (!_inThreadLoop) {
            if (IDT_Device.getUSBBypass()) {
                m_recListener.connectToDevice();
                return true;
            } else {
                _inThreadLoop = true;
                mlistener = new IPermissionListener() {
                    @Override
                    public void onPermissionDenied(UsbDevice d) {
                        if (!IDT_Device._isDeviceFilter) {
                            UMLog.i(TAG, "Asking a permission for accessing USB-HID device");
                            mManager.requestPermission(d, pi);
                        }
                    }
                };

                boolean usbHidIsFound = findUsbHidDevice(mlistener);

                if (usbHidIsFound) {
                    UMLog.i(TAG, "USB-HID device is found.");
                    UMLog.i(TAG, "Permission Granted");

                    // Only in device-filter mode does a successful search here report attachment.
                    // It is posted to mainHandler, so the callback runs on the main looper and not
                    // on CheckDeviceThread.
                    if (IDT_Device._isDeviceFilter) {
                        UMLog.i(TAG, "Sending attached for device_filter");
                        mainHandler.post(deviceAttached);
                    }
                    res = true;
                    _inThreadLoop = false;
                } else {
                    res = false;
                    _inThreadLoop = false;
                }
            }
        }
        return res;
    }

    /**
     * Starts the thread to check connection of device on Android device.
     */
    public void startCheckingConnection() {
        // Each call starts a new CheckDeviceThread and replaces the reference to any earlier one
        // without stopping it.
        if (!IDT_Device.getUSBBypass()) {
            UMLog.i(TAG, "SDK starts monitoring if reader is connected.");
            checkThread = new CheckDeviceThread();
            checkThread.start();
        }
    }

    /**
     *
     * @return if a broadcast receiver is registered.
     */
    public boolean isRegistered() {
        if (IDT_Device.getUSBBypass()) {
            return true;
        }

        return registered;
    }

    /**
     * Registers the broadcast receivers for USB detach and permission events.
     */
    public void registerReceiver() {
        if (!IDT_Device.getUSBBypass()) {
            UMLog.i(TAG, "Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");
            // The detach filter is built once and kept until unregisterReceiver clears it.
            if (mUsbFilter == null) {
                mUsbFilter = new IntentFilter();
                mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            }

            ctx.registerReceiver(mUsbReceiver, mUsbFilter);
            // FLAG_MUTABLE lets the system fill in EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED when
            // it answers the request, and setPackage keeps the broadcast inside this app.
            pi = PendingIntent.getBroadcast(ctx, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), PendingIntent.FLAG_MUTABLE);
            IntentFilter f = new IntentFilter(
                    ACTION_USB_PERMISSION);

            // The permission receiver gets its own filter, so detach broadcasts and permission
            // broadcasts reach separate receivers.
            ctx.registerReceiver(mPermissionReceiver, f);
            registered = true;
        }
    }

    /**
     * Remove broadcast receiver and close the connection.
     */
    public void unregisterReceiver() {
        if (IDT_Device.getUSBBypass()) {
            registered = false;
            return;
        }

        UMLog.i(TAG, "A Broadcast receiver unregistered.");
        // registerReceiver must have run first, because Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        ctx.unregisterReceiver(mUsbReceiver);
        ctx.unregisterReceiver(mPermissionReceiver);
        // The receivers are removed first and the interface is released after. The result of close
        // is not checked, and registered is cleared either way.
        close();

        mUsbFilter = null;
        registered = false;
    }

    /**
     * Called when a matching device lacks permission, with that device as the argument;
     * findUsbHidDevice and PermissionReceiver both invoke it.
     */
    private interface IPermissionListener {
        void onPermissionDenied(UsbDevice d);
    }

    private class PermissionReceiver extends BroadcastReceiver {
        private final IPermissionListener mPermissionListener;

        public PermissionReceiver(IPermissionListener permissionListener) {
            mPermissionListener = permissionListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ACTION_USB_PERMISSION)) {
                // Synchronizes on this receiver instance, so two permission broadcasts are handled
                // one after the other.
                synchronized (this) {
                    UMLog.i(TAG, "ACTION_USB_PERMISSION received, asking permission to user");
                    UsbDevice dev = (UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A grant reports attachment unless bypass mode is on. A denial goes to the
                    // listener given at construction.
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (!IDT_Device.getUSBBypass()) {
                            UMLog.i(TAG, "User granted permission");
                            _usbMsg.onDeviceAttached();
                        }
                    } else {
                        UMLog.i(TAG, "User denied permission");
                        mPermissionListener.onPermissionDenied(dev);
                    }
                }
            }
        }

    }

    /**
     * This receiver's listener only logs the denial and never asks again, unlike the listener
     * built in init and initWithThread, which requests permission again.
     */
    private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(new IPermissionListener() {
        @Override
        public void onPermissionDenied(UsbDevice d) {
            UMLog.i(TAG, "Permission denied on " + d.getDeviceId());
        }
    });

    /**
     * Only the DETACHED action is in mUsbFilter, and the VID and PID test makes this receiver
     * ignore detaches of other devices.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice device = (UsbDevice) intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (device != null
                        && device.getVendorId() == VID
                        && device.getProductId() == PID) {

                    UMLog.i(TAG, "USB device detached: " + device.getVendorId());

                    // The detach callback is made only when both callback objects are set. The
                    // connection itself is not closed here.
                    if (_usbMsg != null && _msg != null)
                        _usbMsg.onDeviceDetached();
                }
            }
        }
    };

    /**
     * Enable this setting to allow readCardData.
     *
     * @return true, if successful
     */
    public boolean enableSwipe() {
        // Refuses while a swipe is already pending. Outside bypass mode it also refuses when no
        // device is open.
        if ((connection != null || IDT_Device.getUSBBypass()) && waitingForResult == false) {
            UMLog.i(TAG, "SDK starts polling card data from reader.");
            // The old thread is only flagged to stop and may still finish its current pass while
            // the new one starts; both threads use swipeCount and swipeBuffer.
            if (swipeThread != null) {
                swipeThread.close();
            }
            swipeThread = new SwipeDataReceiver();
            // waitingForResult and swipeCount are reset before start, so the new thread begins
            // with a full count and the send methods refuse while it runs.
            waitingForResult = true;
            swipeCount = 0;
            swipeThread.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @return enableListen message status
     */
    public boolean enableListen() {
        if ((connection != null || IDT_Device.getUSBBypass())) {
            UMLog.i(TAG, "SDK starts listening card data from reader.");
            // A new listener starts only if none exists or the last one was told to stop.
            // isRunning is raised before start so that the loop's first test passes.
            if (listenThread == null || !listenThread.isRunning) {
                listenThread = new listenForDataOnThread();
                listenThread.isRunning = true;
                listenThread.start();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @return disableListen message status
     */
    public boolean disableListen() {
        boolean res = false;
        UMLog.i(TAG, "SDK stops listening card data from reader.");
        if (listenThread != null) {
            // Only lowers the flag. The thread leaves after its current pass, which can include a
            // 950 ms wait, and then clears listenThread itself.
            listenThread.isRunning = false;
            res = true;
        }
        return res;
    }

    /**
     * Polls the reader for data.
     *
     * @param timeout
     *            the timeout in seconds; 0 waits without limit
     * @param respData
     *            receives the response data
     * @return false if the connection is missing or an unexpected response
     *         was read, otherwise true
     */
    public boolean enableRead(int timeout, ResDataStruct respData) {
        if ((connection == null && !IDT_Device.getUSBBypass())) {
            return false;
        }
        boolean status = false;
        int res = 0;
        long startTime = System.currentTimeMillis();
        long endTime = startTime;

        UMLog.i(TAG, "SDK starts polling data from reader.");
        // These three-byte defaults stay in respData when no usable reply arrives; the two device
        // types tested here get a different default from all other types.
        if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA) {
            respData.resData = new byte[]{0x15, -127, 0};
        } else {
            respData.resData = new byte[]{0, 0x0D, 0};
        }
        // The limit is timeout plus 10 seconds, so a timeout of 5 allows about 15000 ms. With a
        // timeout of 0, startTime moves forward on every idle pass, the difference never grows,
        // and the loop waits until something is read.
        while (endTime - startTime < (timeout + 10) * 1000) {

            res = readMSR(swipeBuffer);
            if (res > 0) {
                // Only a reply whose fourth byte is 6 is kept, minus its first byte; for example,
                // res 20 gives 19 bytes taken from swipeBuffer[1]. Any other reply still ends the
                // loop, leaving status false and the default data.
                if (swipeBuffer[3] == 6) {
                    respData.resData = new byte[res - 1];
                    System.arraycopy(swipeBuffer, 1, respData.resData, 0, res - 1);
                    UMLog.i(TAG, "got: " + Common.getByteArrDesc(swipeBuffer));
                    status = true;
                }
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (timeout == 0) {
                    startTime = System.currentTimeMillis();
                }
                endTime = System.currentTimeMillis();
            }
        }
        // Running out of time counts as success and leaves the default bytes in respData.
        if (endTime - startTime >= (timeout + 10) * 1000) {
            status = true;
        }
        return status;
    }

    /**
     * Reads a message from the reader.
     *
     * @param timeout
     *            the timeout in seconds
     * @param startTime
     *            the time in milliseconds the timeout is measured from
     * @param respData
     *            receives the response data
     * @param ignoreLCDMsg
     *            true to skip LCD display messages
     * @return true if a message was read or the transaction was cancelled
     */
    public boolean readMessage(int timeout, long startTime, ResDataStruct respData, boolean ignoreLCDMsg) {
        if ((connection == null && !IDT_Device.getUSBBypass())) {
            return false;
        }

        // The nine-type group starts with a single zero byte as its default; all other types start
        // with the three-byte default.
        if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
            respData.resData = new byte[1];
        } else {
            respData.resData = new byte[]{0x15, -127, 0};
        }

        byte[] buff = new byte[4096];
        int res = 0;
        long endTime = System.currentTimeMillis();
        // startTime comes from the caller, so one timeout can span several calls. With a timeout
        // of 10 and a startTime taken 4 seconds earlier, about 6 seconds remain.
        while (endTime - startTime <= timeout * 1000) {
            // Cancellation is checked only while IDT_Device.isTransactionRead is set. It returns
            // true with the default bytes still in respData.
            if (IDT_Device.isTransactionRead) {
                if (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction) {
                    Log.i(TAG, "## Transaction Cancelled ");
                    return true;
                }
            }

            res = _readMessage(buff);
            if (res > 0) {
                if (ignoreLCDMsg
                        && Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                        && res > 12 && buff[10] == 0x61 && buff[11] == 1) {
                    // skip LCD display message (61 01)
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // endTime is not refreshed on this path, so a run of such frames keeps the
                    // loop going without advancing the elapsed time it measures.
                    res = 0;
                } else {
                    break;
                }
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                endTime = System.currentTimeMillis();
            }
        }

        if (endTime - startTime > timeout * 1000) {
            return false;
        }
        if (res > 0) {
            // Until this point resData held the default; it is now replaced by the frame just
            // read.
            respData.resData = null;

            if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
                // The nine-type group gets the frame exactly as _readMessage assembled it.
                respData.resData = new byte[res];
                System.arraycopy(buff, 0, respData.resData, 0, res);

                UMLog.i("**getResponse**", respData.resData.length + " bytes");
                _msg.usb_onReceiveMsgGetResponse(respData.resData);
            } else {
                // Other types drop three leading and three trailing bytes for respData; for
                // example, res 10 keeps bytes 3 to 6. The callback still receives the full frame,
                // and res is assumed to be at least 6.
                respData.resData = new byte[res - 6];
                byte[] fullNGA = new byte[res];
                System.arraycopy(buff, 3, respData.resData, 0, res - 6);
                System.arraycopy(buff, 0, fullNGA, 0, res);

                UMLog.i("**getResponse**", fullNGA.length + " bytes");
                _msg.usb_onReceiveMsgGetResponse(fullNGA);
            }
            return true;
        }

        return false;
    }

    /**
     * Reads one reply from the IN endpoint, as read() assembles it (the UniPay USB R-APDU poll).
     *
     * @param respData
     *            receives the frame read, or null when nothing came
     */
    public void readBuffer(ResDataStruct respData) {
        byte[] buff = new byte[4096];
        // read chooses the frame layout by device type. A result of 0 leaves resData null, and no
        // callback is made.
        int res = read(buff);
        if (res > 0) {
            respData.resData = Arrays.copyOf(buff, res);
            UMLog.i("**getResponse**", respData.resData.length + " bytes");
            _msg.usb_onReceiveMsgGetResponse(respData.resData);
        } else {
            respData.resData = null;
        }
    }

    /**
     * Disable this setting if you want to stop or cancel readCardData.
     */
    public void disableSwipe() {
        UMLog.i(TAG, "SDK stops polling card data from reader.");
        // waitingForResult is cleared at once, so the send methods work again before the thread
        // notices its flag and exits.
        if (swipeThread != null) {
            swipeThread.close();
        }
        waitingForResult = false;
    }

    /**
     *
     * @return true if swipe card is enabled otherwise false
     */
    public boolean isSwipeEnabled() {
        return waitingForResult;
    }

    /**
     * Sets the timeout of swipe card.
     *
     * @param timeoutInSec
     *            the new timeout of swipe card
     */
    public void setTimeoutOfSwipeCard(int timeoutInSec) {
        UMLog.i(TAG, "Timeout for card swipe changed to " + timeoutInSec + " seconds.");
        // The swipe thread reads this on every pass, so a change also shortens or extends a swipe
        // that is already running.
        swipeTimeoutSec = timeoutInSec;
    }

    /**
     * Waits for one swipe. On each pass it either sends a poll command (for two device types) or
     * reads directly, and it parses the first card data into an IDTMSRData for _msg. Passes
     * without data raise swipeCount, and reaching swipeTimeoutSec reports a swipe timeout.
     * Cancelling through close ends the loop with no callback, and every exit clears
     * waitingForResult and IDT_Device.isCommandRunning.
     */
    private class SwipeDataReceiver extends Thread {
        /**
         * Set by close and when card data arrives. It is checked at the top of each pass and again
         * when waitingForResult is restored after a poll.
         */
        private boolean swipeCancelled = false;

        @Override
        public void run() {
            while (swipeCount < swipeTimeoutSec) {
                if (swipeCancelled) {
                    break;
                }
                try {
                    sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA
                        || Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II) {
                    byte[] bb = new byte[]{0x02, 5, 0, 0x73, 0x46, 0x51, 0x01, 0x30, 0x55,
                            0x3B, 0x03};
                    // sendCommand refuses while waitingForResult is set, so the flag is lowered
                    // around the call and raised again afterwards unless the swipe was cancelled
                    // in the meantime.
                    waitingForResult = false;
                    // The fixed poll command is sent with a timeout argument of 1, but how long
                    // sendCommand waits for a reply is set by Common.commandTime.
                    byte[] buff = sendCommand(bb, 1);
                    waitingForResult = !swipeCancelled;

                    // The three-byte reply that sendCommand returns on timeout for these types
                    // fails the length test. Only a longer reply whose fourth byte is not 0x15 is
                    // treated as card data.
                    if (buff != null && buff.length > 3 && buff[3] != 0x15) {
                        swipeCancelled = true;

                        IDTMSRData tdm = new IDTMSRData();
                        Common.Response.parseCardDataAugusta(buff, tdm);
                        UMLog.i(TAG, "got: " + Common.getByteArrDesc(buff));
                        _msg.usb_onReceiveMsgCardData(tdm);
                        break;
                    }
                } else {
                    // All other types read directly with readMSR, which waits up to 300 ms for a
                    // transfer.
                    int res = readMSR(swipeBuffer);
                    if (res > 0) {
                        swipeCancelled = true;
                        IDTMSRData tdm = new IDTMSRData();
                        byte[] tempBuff = new byte[res];
                        System.arraycopy(swipeBuffer, 0, tempBuff, 0, res);
                        // The parser is chosen by header position. 0x02 at index 0 with one of the
                        // listed marker bytes at index 3 uses the first parser, the same pattern
                        // shifted by one byte uses the second, and anything else is parsed as
                        // clear data.
                        if (tempBuff.length > 3 && tempBuff[0] == 0x02
                                && (tempBuff[3] == -128 || tempBuff[3] == -127
                                || tempBuff[3] == -125 || tempBuff[3] == -124
                                || tempBuff[3] == -123 || tempBuff[3] == -122 || tempBuff[3] == -64))
                        {
                            Common.Response.parseCardData(tempBuff, tdm, 0);
                        } else if (tempBuff.length > 4 && tempBuff[1] == 0x02
                                && (tempBuff[4] == -128 || tempBuff[4] == -127
                                || tempBuff[4] == -125 || tempBuff[4] == -124
                                || tempBuff[4] == -123 || tempBuff[4] == -122 || tempBuff[4] == -64)) {
                            Common.Response.parseCardDataUniPay(tempBuff, tdm);
                        } else {
                            Common.Response.parseCardClearData(tempBuff, tdm);
                        }
                        // The log shows all of swipeBuffer, not only the res bytes copied into
                        // tempBuff.
                        UMLog.i(TAG, "got: " + Common.getByteArrDesc(swipeBuffer));
                        _msg.usb_onReceiveMsgCardData(tdm);
                        break;
                    }
                }
                // Only passes that end without card data reach this increment.
                swipeCount++;
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // This close is SwipeDataReceiver's own, which only sets swipeCancelled; the USB
            // connection stays open.
            if (swipeCount >= swipeTimeoutSec) {
                close();
                _msg.usb_onReceiveMsgSwipeTimeout();
            }
            // Runs on every exit, including cancellation, so a later enableSwipe is accepted.
            waitingForResult = false;
            IDT_Device.isCommandRunning = false;
        }

        public void close() {
            swipeCancelled = true;
        }
    }

    /**
     * Runs until isRunning is lowered, choosing one of three modes on each pass from flags in
     * IDT_Device. It does notification reads for one device type, card-data reads while burst and
     * auto-poll are both on, or, for seven types with auto-poll but no burst, a synthetic
     * card-data callback about once a second. Reads happen only while IDT_Device.isCommandRunning
     * is false, with IDT_Device.isCheckingNotification raised around each one.
     */
    private class listenForDataOnThread extends Thread {
        /**
         * Public so that enableListen and disableListen can set it directly.
         */
        public boolean isRunning = true;

        @Override
        public void run() {
            byte[] tmp = new byte[4096];
            while (isRunning) {
                if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II) {
                    // Polls only when notifications are on and no command is running; otherwise it
                    // idles for 50 ms.
                    if (IDT_Device.isNotificationOn && !IDT_Device.isCommandRunning) {
                        IDT_Device.isCheckingNotification = true;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        int length = _readMessage(tmp);
                        if (length > 0) {
                            // Three leading and three trailing bytes are dropped, so a 10-byte
                            // frame yields 4 bytes starting at tmp[3]. length is assumed to be at
                            // least 6.
                            byte[] data = new byte[length - 6];
                            System.arraycopy(tmp, 3, data, 0, length - 6);
                            UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
                            _msg.usb_onReceiveMsgGetICCNotifyInfo(data);
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        IDT_Device.isCheckingNotification = false;
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn
                        && !IDT_Device.isCommandRunning && !Common.getBootLoaderMode()) {
                    IDT_Device.isCheckingNotification = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Uses the chunk reader, which keeps reading 64-byte transfers until one
                    // returns -1 or the buffer would overflow.
                    int length = read_KioskIII(tmp);
                    if (length > 0) {
                        if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                                && length > 12 && tmp[10] == 0x61 && tmp[11] == 1) {
                            // skip LCD display message (61 01)
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // continue skips both the trailing sleep and the reset of
                            // isCheckingNotification, so the flag stays raised into the next pass.
                            continue;
                        } else {
                            byte[] data = new byte[length];

                            System.arraycopy(tmp, 0, data, 0, length);
                            IDTMSRData cardData = new IDTMSRData();
                            // The whole frame goes to Common.processCTLSData, which fills cardData
                            // before the callback.
                            Common.processCTLSData(data, cardData);

                            UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
                            _msg.usb_onReceiveMsgCardData(cardData);
                        }
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    IDT_Device.isCheckingNotification = false;
                } else {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // With auto-poll on and burst off for the seven listed types, nothing is read.
                    // After about 980 ms of sleeps, if no command is running, an IDTMSRData with
                    // result set to 61092 is delivered.
                    if (IDT_Device.isBurstModeOn == false
                            && IDT_Device.isAutoPollOn == true
                            && (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                            || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                            || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                            || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
                            || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                            || Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                            || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)) {
                        try {
                            Thread.sleep(950);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!IDT_Device.isCommandRunning) {
                            IDTMSRData cardData = new IDTMSRData();

                            cardData.result = 61092;
                            _msg.usb_onReceiveMsgCardData(cardData);
                        }
                    }
                }
            }
            // The field is cleared only if it still points to this thread, so a newer thread
            // started by enableListen after this one was stopped is kept.
            if (listenThread == this) {
                listenThread = null;
            }
        }
    }

    /**
     * Find usb hid device.
     *
     * @param listner
     *            the listner
     * @return true, if successful
     */
    public boolean findUsbHidDevice(IPermissionListener listner) {
        // In bypass mode the listener is asked to connect and true is returned; no device fields
        // are set.
        if (IDT_Device.getUSBBypass()) {
            m_recListener.connectToDevice();
            return true;
        }
        if (mManager == null) {
            mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        }
        // Cleared first, so a failed search leaves no earlier device behind.
        usbDevice = null;

        // Get usb device list
        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();

        // Find the device
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            // Only the first device with matching IDs is considered. If it lacks permission, the
            // listener is told and the search ends with false, without trying any other match.
            if (device.getVendorId() == VID && device.getProductId() == PID) {
                if (!mManager.hasPermission(device)) {
                    listner.onPermissionDenied(device);
                    return false;
                }
                usbDevice = device;
                break;
            }
        }

        if (usbDevice == null) {
            return false;
        }
        // Use the last interface of the device.
        usbInterface = usbDevice.getInterface(usbDevice.getInterfaceCount() - 1);
        // openDevice returns null when the device cannot be opened; false is then returned with
        // usbInterface already set.
        connection = mManager.openDevice(usbDevice);
        if (connection == null) {
            return false;
        }
        // With force set to true, Android detaches any kernel driver bound to the interface before
        // claiming it.
        connection.claimInterface(usbInterface, true);
        // Only interrupt endpoints are taken, and if several share a direction, the last one found
        // wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    epIn = usbInterface.getEndpoint(i);
                } else if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = usbInterface.getEndpoint(i);
                }
            }
        }
        // Success needs only an IN endpoint; epOut is not checked here.
        if (epIn == null) {
            return false;
        }
        // Clearing toClose re-enables the read and write loops after an earlier close.
        toClose = false;
        return true;
    }

    /**
     * Use this method during PAT wakeup. The command is written with a delay
     * of 10 milliseconds before and after it.
     *
     * @param command
     *            A command to send to the device
     * @param timeout
     *            The time out
     */
    public byte[] PAT_wakeup_sendCommand(final byte[] command, int timeout) {
        // Uses the same guard as the other send methods. On both paths the method returns null and
        // reads nothing back.
        if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
            UMLog.i(TAG, "Failed to send a command: ");
            waitingForResult = false;
        } else {
            try {
                // Fixed 10 ms pauses before and after the write take the place of preSendDelay
                // here.
                Thread.sleep(10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (command != null) {
                write(command, command.length);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Use this method in order to loop and wait for a return value.
     *
     * @param command
     *            A command to send to the device
     * @param timeout
     *            The time out
     */

    public byte[] sendCommand(byte[] command, int timeout) {
        // Fails when no device is open outside bypass mode, or while a swipe is pending; the
        // refusal also clears waitingForResult.
        if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
            UMLog.i(TAG, "Failed to send a command: ");
            waitingForResult = false;
            return null;
        }
        try {
            Thread.sleep(preSendDelay);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        byte[] buff = new byte[4096];
        int res = 0;
        if (command != null) {
            write(command, command.length);
        }

        long startTime = System.currentTimeMillis();
        long endTime = startTime;
        // Types outside the nine-type group poll read every 100 ms for up to Common.commandTime
        // seconds; a commandTime of 10 allows 10000 ms.
        if (Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && Common.getDeviceType() != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && Common.getDeviceType() != DEVICE_TYPE.DEVICE_KIOSK_III
                && Common.getDeviceType() != DEVICE_TYPE.DEVICE_VENDI
                && Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_USB
                && Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP2000
                && Common.getDeviceType() != DEVICE_TYPE.DEVICE_NEO2_USB
                && Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP8800) {
            while ((endTime - startTime) <= (Common.commandTime * 1000)) {
                res = read(buff);
                if (res > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                endTime = System.currentTimeMillis();
            }
            // On timeout only the two device types tested here get the three-byte reply. Other
            // types fall through with res 0 and get null.
            if ((endTime - startTime) > (Common.commandTime * 1000)) {
                if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II
                        || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA) {
                    byte[] data = new byte[3];
                    data[0] = 0x15;
                    data[1] = -127;
                    return data;
                }
            }
        } else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {

            // The nine-type group waits postSendDelay and then polls every 50 ms.
            try {
                Thread.sleep(postSendDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while ((endTime - startTime) <= (Common.commandTime * 1000)) {
                // A cancelled transaction returns null at once, without waiting for the timeout.
                if (IDT_Device.getCancelTransaction()) {
                    waitingForResult = false;
                    return null;
                }

                // Two of the nine types read with the chunk reader while auto-poll is on; all
                // others use read.
                if ((Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                        || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI)
                        && IDT_Device.isAutoPollOn) {
                    res = read_KioskIII(buff);
                } else {
                    res = read(buff);
                }
                if (res > 0) {
                    if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                            && res > 12 && buff[10] == 0x61 && buff[11] == 1) {
                        // skip LCD display message (61 01)
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Unlike in readMessage, endTime is refreshed after a skipped display
                        // frame, so such frames count toward the timeout.
                        endTime = System.currentTimeMillis();
                        res = 0;
                    } else {
                        break;
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    endTime = System.currentTimeMillis();
                }
            }
            // A timeout in this group returns a single zero byte instead of null.
            if (endTime - startTime > Common.commandTime * 1000) {
                byte[] data = new byte[1];
                data[0] = (byte) 0x00;
                return data;
            }
        }

        // A reply is copied to exactly res bytes, reported to _msg and returned.
        if (res > 0) {
            byte[] rr = new byte[res];
            System.arraycopy(buff, 0, rr, 0, res);
            waitingForResult = false;

            UMLog.i("**getResponse**", rr.length + " bytes");
            _msg.usb_onReceiveMsgGetResponse(rr);
            return rr;
        }

        // Reached when nothing was read.
        UMLog.i("**getResponse**", "NULL");
        waitingForResult = false;
        return null;
    }

    /**
     * Use this method to send command without getting any response data.
     *
     * @param command
     *            A command to send to the device
     * @param timeout
     *            The time out
     */
    public byte[] sendCommandOnly(byte[] command, int timeout) {
        // Write-only: no reply is read, and null is returned whether or not the write took place.
        if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
            UMLog.i(TAG, "Failed to send a command: ");
            waitingForResult = false;
        } else {
            try {
                Thread.sleep(preSendDelay);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (command != null) {
                write(command, command.length);
            }
            waitingForResult = false;

        }
        return null;
    }

    /**
     * Use this method in order to get data and response for RKI
     *
     * @param command
     *            A command to send to the device
     * @param timeout
     *            The time out
     */

    public byte[] sendCommandForRKI(final byte[] command, int timeout) {
        // Uses the same guard, then waits a fixed 300 ms before writing instead of preSendDelay.
        if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
            UMLog.i(TAG, "Failed to send a command: ");
            waitingForResult = false;
        } else {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // The reply buffer holds 1024 bytes here, fewer than the 4096 used elsewhere, which
            // bounds what readForRKI may return.
            byte[] buff = new byte[1024];
            int res = 0;
            if (command != null) {
                write(command, command.length);
            }

            long startTime = System.currentTimeMillis();
            long endTime = startTime;

            // readForRKI is polled every 100 ms for up to Common.commandTime seconds.
            while ((endTime - startTime) <= (Common.commandTime * 1000)) {
                res = readForRKI(buff);
                if (res > 0) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                endTime = System.currentTimeMillis();
            }

            // As in sendCommand, only the two device types tested here get the three-byte timeout
            // reply; other types return null.
            if ((endTime - startTime) > (Common.commandTime * 1000)) {
                if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II
                        || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA) {
                    byte[] data = new byte[3];
                    data[0] = 0x15;
                    data[1] = -127;
                    return data;
                }
            }
            if (res > 0) {
                byte[] rr = new byte[res];
                System.arraycopy(buff, 0, rr, 0, res);
                waitingForResult = false;

                UMLog.i("**getResponse**", rr.length + " bytes");
                _msg.usb_onReceiveMsgGetResponse(rr);
                return rr;
            }

            waitingForResult = false;
        }

        return null;
    }

    /**
     * Use this method in order to loop and wait for a return value.
     *
     * @param command
     *            A command to send to the device
     */

    public byte[] sendCommandFw(final byte[] command) {

        // Uses the same guard. command must be non-null, because it goes to write without the null
        // test the other send methods make.
        if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
            UMLog.i(TAG, "Failed to send a command: ");
            waitingForResult = false;
        } else {
            try {
                // Waits a fixed second before writing.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            byte[] buff = new byte[4096];
            int res = 0;

            write(command, command.length);
            // Tries at most five reads 100 ms apart, independent of Common.commandTime. The reply
            // is returned without any callback to _msg.
            for (int iii = 0; iii < 5; iii++) {
                res = read(buff);
                if (res > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (res > 0) {
                byte[] rr = new byte[res];
                System.arraycopy(buff, 0, rr, 0, res);
                waitingForResult = false;

                return rr;
            }

            waitingForResult = false;
        }

        return null;
    }

    /**
     * Reads one reply for the current device type into data and returns its length, or 0 when
     * nothing usable arrived. The nine-type group collects 64-byte transfers until the header
     * length is covered, then unpacks them in one of two layouts chosen by Common.isP2(). Other
     * types accept a single short frame whose first byte equals its length, or a run of frames
     * marked by 0xbf. In bypass mode the call goes straight to IDT_Device.rVD.
     */
    private int read(byte[] data) {


        if (IDT_Device.getUSBBypass()) {

            return IDT_Device.rVD(data);
        }

        if (connection == null) {
            return 0;
        }
        int res = 0;
        int totoalLen = 0;
        // temp is shared with the other readers and is cleared here, so bytes left from an earlier
        // reply cannot be read as a header.
        Arrays.fill(temp, (byte) 0x00);
        byte[] tmp = new byte[64];
        int index = 0;
        int fragNum = 0;
        int length = 0;

        if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
            // Only full 64-byte transfers are stored and shorter ones are dropped; the loop ends
            // when a transfer returns -1 or enough bytes are held. Each transfer waits up to 300
            // ms.
            while (res != -1) {
                if (toClose) {
                    return 0;
                }
                waitingForBulkTransfer = true;
                res = connection.bulkTransfer(epIn, tmp, 64, 300);
                waitingForBulkTransfer = false;
                if (res == 64) {
                    if (index + 64 > temp.length) {
                        break;
                    }
                    System.arraycopy(tmp, 0, temp, index, 64);
                    if (index == 0) {
                        // The body length is stored big-endian in bytes 13 and 14 of the first
                        // frame.
                        length = ((temp[13] & 0xFF) << 8) | (temp[14] & 0xFF);
                    }
                    index += 64;
                    fragNum++;
                    // Stops once index reaches length + 16 + fragNum. For length 100, two frames
                    // give index 128 against 118, so reading stops after the second frame; a
                    // length of 0 stops after one frame.
                    if (length + 16 + fragNum <= index) {
                        break;
                    }
                }
            }
            // In the isP2 layout, each frame's first byte is dropped and 63 bytes are kept. For
            // length 100, totoalLen is 116 over two frames: frame 0 fills data[0..62] from
            // temp[1], and frame 1 supplies the remaining 53 bytes from temp[65].
            if (Common.isP2()) {
                length = ((temp[13] & 0xFF) << 8) | (temp[14] & 0xFF);
                if (fragNum > 0) {
                    totoalLen = length + 14 + 2;
                }

                if (fragNum >= 1) {
                    // each 64-byte frame carries one leading byte followed by 63 data bytes
                    for (int iii = 0; iii < fragNum; iii++) {

                        // A single frame that is all zeros counts as no reply.
                        if (fragNum == 1) {
                            boolean isBlankData = true;
                            for (int jjj = 0; jjj < 64; jjj++) {
                                if (temp[jjj] != 0) {
                                    isBlankData = false;
                                }
                            }
                            if (isBlankData) {
                                return 0;
                            }
                        }

                        if (iii == fragNum - 1) {
                            int remaining = totoalLen - iii * 63;
                            // Returns 0 instead of copying when the message would overflow data or
                            // temp.
                            if (totoalLen > data.length || remaining < 0
                                    || iii * 64 + 1 + remaining > temp.length) {
                                return 0;
                            }
                            System.arraycopy(temp, iii * 64 + 1, data, iii * 63, remaining);
                        } else {
                            System.arraycopy(temp, iii * 64 + 1, data, iii * 63, 63);
                        }
                    }
                }
                // With no frames stored, totoalLen is still 0.
                return totoalLen;
            }

            // In the other layout, a single frame always yields 16 bytes from temp[1], whatever
            // the header length says.
            if (fragNum == 1) {
                length = 16;
                System.arraycopy(temp, 1, data, 0, length);
                totoalLen = length;
            } else if (fragNum > 1) {
                // With several frames, the 14 header bytes come from temp[1] and the total
                // reported is length + 16, even when no body is copied.
                length = ((temp[13] & 0xFF) << 8) | (temp[14] & 0xFF);
                totoalLen = length + 16;
                if (totoalLen > data.length) {
                    return 0;
                }
                System.arraycopy(temp, 1, data, 0, 14);

                int dataLen = length + 2;
                index = 14;
                // The body is copied only when temp[74] is 0x44. It starts at temp[75] and takes
                // up to 53 bytes from the second frame, then 63 from each later frame; for length
                // 100, dataLen 102 is taken as 53 bytes and then 49.
                if (temp[74] == 0x44) {
                    if (dataLen <= 53) {
                        System.arraycopy(temp, 75, data, index, dataLen);
                    } else {
                        System.arraycopy(temp, 75, data, index, 53);
                        dataLen = dataLen - 53;
                        index += 53;

                        for (int iii = 2; iii < fragNum; iii++) {
                            if (63 - dataLen >= 0) {
                                System.arraycopy(temp, iii * 64 + 1, data, index, dataLen);
                                totoalLen = length + 16;
                                break;
                            } else {
                                System.arraycopy(temp, iii * 64 + 1, data, index, 63);
                            }
                            dataLen = dataLen - 63;
                            index += 63;
                        }
                    }
                }
            }
            return totoalLen;

        } else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II) {

            // These two device types wait up to 1000 ms per transfer, and only full 64-byte
            // transfers are stored.
            while (res != -1) {
                Arrays.fill(tmp, (byte) 0x00);
                if (toClose) {
                    return 0;
                }
                waitingForBulkTransfer = true;
                res = connection.bulkTransfer(epIn, tmp, 64, 1000);
                waitingForBulkTransfer = false;
                UMLog.i("**USB READ**", "Read res=" + res);
                if (res == 64) {
                    if (index + 64 > temp.length) {
                        break;
                    }
                    System.arraycopy(tmp, 0, temp, index, 64);

                    // The little-endian length in bytes 2 and 3 is read only from a first frame
                    // whose byte 1 is 0x02. Otherwise length stays 0 and the loop stops after one
                    // frame, since 0 + 6 + 1 <= 64.
                    if (index == 0 && temp[1] == 0x02) {
                        length = (temp[2] & 0xff) + (256 * (temp[3] & 0xff));
                    }
                    index += 64;
                    fragNum++;
                    // For length 10 the bound is 17, so one frame suffices. For length 100 the
                    // bound is 108, reached when index becomes 128 after two frames.
                    if (length + 6 + fragNum <= index) {
                        break;
                    }
                }
            }

            if (index > 0) {
                // For a short frame, byte 0 must equal length + 6 and be under 64; byte 0 + 1
                // bytes are then copied from temp[1]. For example, a byte 0 of 16 with length 10
                // copies 17 bytes and returns 16.
                if (temp[1] == 0x02) {
                    totoalLen = temp[0] & 0xff;
                    length = (temp[2] & 0xff) + (256 * (temp[3] & 0xff));

                    if (totoalLen == length + 6 && totoalLen < 64) {
                        for (int iii = 0; iii < (totoalLen + 1); iii++) {
                            data[iii] = temp[iii + 1];
                        }
                        return totoalLen;
                    } else if (totoalLen == 0xbf) {
                        int init = 0;
                        for (int iii = 0; (iii + init) < 1024; iii++) {
                            if ((iii + init) % 64 == 0) {
                                init++;
                            }
                            data[iii] = temp[iii + init];
                        }
                        totoalLen = length + 6;
                        if (totoalLen > data.length) {
                            return 0;
                        }
                        return totoalLen;
                    }
                } else {
                    // Frames without the 0x02 header are read as a chain: each frame that starts
                    // with 0xbf adds 63 bytes, and the first other frame gives its own byte count.
                    // Two full frames followed by a count of 5 return 131.
                    int i = 0;
                    while (i < temp.length && temp[i] == (byte) 0xbf) {
                        if (totoalLen + 63 > data.length) {
                            return 0;
                        }
                        System.arraycopy(temp, i + 1, data, totoalLen, 63);
                        i += 64;
                        totoalLen += 63;
                    }
                    if (i >= temp.length) {
                        return 0;
                    }
                    // The count is a signed byte, so values from 0x80 upward are negative and are
                    // rejected.
                    int frameLen = temp[i];
                    if (frameLen < 0 || i + 1 + frameLen > temp.length
                            || totoalLen + frameLen > data.length) {
                        return 0;
                    }
                    System.arraycopy(temp, i + 1, data, totoalLen, frameLen);
                    totoalLen += frameLen;

                    return totoalLen;
                }
            }

        }// default asycn resposne

        else {
            // All other types make one transfer of up to 1024 bytes with a 2300 ms timeout and
            // parse it with the same two 0x02-header layouts; anything else returns 0.
            if (toClose) {
                return 0;
            }

            waitingForBulkTransfer = true;
            res = connection.bulkTransfer(epIn, temp, 1024, 2300);
            waitingForBulkTransfer = false;
            if (res <= 0)
                return 0;
            if (temp[1] == 0x02) {

                totoalLen = temp[0] & 0xff;
                length = (temp[2] & 0xff) + (256 * (temp[3] & 0xff));

                if (totoalLen == length + 6 && totoalLen < 64) {
                    for (int iii = 0; iii < (totoalLen + 1); iii++) {
                        data[iii] = temp[iii + 1];
                    }
                    return totoalLen;
                } else if (totoalLen == 0xbf) {
                    int init = 0;
                    for (int iii = 0; (iii + init) < 1024; iii++) {
                        if ((iii + init) % 64 == 0) {
                            init++;
                        }
                        data[iii] = temp[iii + init];
                    }
                    totoalLen = length + 6;
                    if (totoalLen > data.length) {
                        return 0;
                    }
                    return totoalLen;
                }
            }
        }
        return 0;
    }

    /**
     * Reads 64-byte transfers until one returns -1 or data would overflow, keeping the 63 bytes
     * after each transfer's first byte, then trims trailing zero bytes from the count. Two full
     * frames whose payload ends in three zeros return 123. A shorter positive transfer copies res
     * bytes from tmp[1] but advances index by only res - 1. In bypass mode the read goes through
     * IDT_Device.rVD.
     */
    private int read_KioskIII(byte[] data) {

        if (IDT_Device.getUSBBypass()) {
            return IDT_Device.rVD(data);
        }

        if (connection == null) {
            return 0;
        }
        int res = 0;
        int totoalLen = 0;
        Arrays.fill(temp, (byte) 0x00);
        byte[] tmp = new byte[64];
        int index = 0;

        while (res != -1) {
            if (toClose) {
                return 0;
            }
            waitingForBulkTransfer = true;
            res = connection.bulkTransfer(epIn, tmp, 64, 300);
            waitingForBulkTransfer = false;
            if (res == 64) {
                if (index + 63 > data.length) {
                    break;
                }
                System.arraycopy(tmp, 1, data, index, 63);
                index += 63;
            } else if (res == -1) {
                break;
            } else {
                if (res > 0) {
                    if (index + res > data.length) {
                        break;
                    }
                    System.arraycopy(tmp, 1, data, index, res);
                    index += res - 1;
                }
            }
        }
        // drop trailing zero bytes
        totoalLen = index;
        // A reply that really ends in zero bytes comes back shorter, and an all-zero read returns
        // 0.
        index--;
        while (index >= 0) {
            if (data[index] == 0) {
                totoalLen--;
            } else {
                break;
            }
            index--;
        }

        return totoalLen;
    }

    /**
     * Reads one reply for sendCommandForRKI, using the same frame layouts as read. The nine-type
     * group takes a single frame. The two other listed types collect frames until an empty
     * transfer, and all remaining types read one 1024-byte transfer with a 300 ms timeout.
     */
    private int readForRKI(byte[] data) {


        if (IDT_Device.getUSBBypass()) {

            return IDT_Device.rVD(data);
        }

        if (connection == null) {
            return 0;
        }
        int res = 0;
        int totoalLen = 0;
        Arrays.fill(temp, (byte) 0x00);
        byte[] tmp = new byte[64];
        int index = 0;
        int length = 0;

        if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
            // Keeps reading until a transfer shows 0x02 in tmp[1] or returns -1, and then uses
            // only that one frame.
            while (res != -1) {
                if (toClose) {
                    return 0;
                }
                waitingForBulkTransfer = true;
                res = connection.bulkTransfer(epIn, tmp, 64, 300);
                waitingForBulkTransfer = false;
                if (tmp != null && tmp[1] == 0x02) {
                    break;
                }
            }
            if (tmp[1] != 0x02) {
                return 0;
            }

            // The total is the little-endian length in bytes 2 and 3 plus 6, so length 20 gives 26
            // bytes copied from tmp[1]. Anything above 63 bytes returns 0.
            totoalLen = (tmp[2] & 0xff) + (256 * (tmp[3] & 0xff)) + 6;
            if (totoalLen > tmp.length - 1 || totoalLen > data.length) {
                return 0;
            }
            for (int i = 0; i < totoalLen; i++) {
                data[i] = tmp[i + 1];
            }

            return totoalLen;
        } else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II) {

            while (res != -1) {
                if (toClose) {
                    return 0;
                }
                waitingForBulkTransfer = true;
                res = connection.bulkTransfer(epIn, tmp, 64, 300);
                waitingForBulkTransfer = false;
                // Full frames are collected; the loop ends on -1, or on an empty transfer once
                // some data has arrived.
                if (res == 64) {
                    if (index + 64 > temp.length) {
                        break;
                    }
                    System.arraycopy(tmp, 0, temp, index, 64);
                    index += 64;
                } else if (res == 0 && index > 0) {
                    break;
                }
            }

            if (index > 0) {
                if (temp[1] == 0x02) {
                    totoalLen = temp[0] & 0xff;
                    length = (temp[2] & 0xff) + (256 * (temp[3] & 0xff));

                    if (totoalLen == length + 6 && totoalLen < 64) {
                        for (int iii = 0; iii < (totoalLen + 1); iii++) {
                            data[iii] = temp[iii + 1];
                        }
                        return totoalLen;
                    } else if (totoalLen == 0xbf) {
                        int init = 0;
                        for (int iii = 0; (iii + init) < 1024; iii++) {
                            if ((iii + init) % 64 == 0) {
                                init++;
                            }
                            data[iii] = temp[iii + init];
                        }
                        totoalLen = length + 6;
                        if (totoalLen > data.length) {
                            return 0;
                        }
                        return totoalLen;
                    }
                } else {
                    int i = 0;
                    while (i < temp.length && temp[i] == (byte) 0xbf) {
                        if (totoalLen + 63 > data.length) {
                            return 0;
                        }
                        System.arraycopy(temp, i + 1, data, totoalLen, 63);
                        i += 64;
                        totoalLen += 63;
                    }
                    if (i >= temp.length) {
                        return 0;
                    }
                    int frameLen = temp[i];
                    if (frameLen < 0 || i + 1 + frameLen > temp.length
                            || totoalLen + frameLen > data.length) {
                        return 0;
                    }
                    System.arraycopy(temp, i + 1, data, totoalLen, frameLen);
                    totoalLen += frameLen;

                    return totoalLen;
                }
            }

        }// default async response
        else {
            if (toClose) {

                return 0;
            }

            waitingForBulkTransfer = true;
            // The timeout here is 300 ms, against 2300 ms in read.
            res = connection.bulkTransfer(epIn, temp, 1024, 300);
            waitingForBulkTransfer = false;

            if (res > 0) {
                if (temp[1] == 0x02) {
                    totoalLen = temp[0] & 0xff;
                    length = (temp[2] & 0xff) + (256 * (temp[3] & 0xff));

                    if (totoalLen == length + 6 && totoalLen < 64) {
                        for (int iii = 0; iii < (totoalLen + 1); iii++) {
                            data[iii] = temp[iii + 1];
                        }
                        return totoalLen;
                    } else if (totoalLen == 0xbf) {
                        int init = 0;
                        for (int iii = 0; (iii + init) < 1024; iii++) {
                            if ((iii + init) % 64 == 0) {
                                init++;
                            }
                            data[iii] = temp[iii + init];
                        }
                        totoalLen = length + 6;
                        if (totoalLen > data.length) {
                            return 0;
                        }
                        return totoalLen;
                    }

                }
            }
        }
        return 0;
    }

    /**
     * Reads one message starting from a single first transfer, then pulls further 64-byte
     * transfers as its header requires, keeping the 63 bytes after each transfer's first byte. It
     * returns 0 when the first transfer brings nothing, and in bypass mode it reads through
     * IDT_Device.rVD.
     */
    private int _readMessage(byte[] data) {


        if (IDT_Device.getUSBBypass()) {

            return IDT_Device.rVD(data);
        }

        if (connection == null) {
            return 0;
        }

        byte[] tmp = new byte[64];
        int index = 0;
        int res = 0;
        int totoalLen = 0;
        if (toClose) {

            return 0;
        }
        waitingForBulkTransfer = true;
        res = connection.bulkTransfer(epIn, tmp, 64, 300);
        waitingForBulkTransfer = false;
        if (res > 0) {
            if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {

                // For the nine-type group, the total is the big-endian length in bytes 13 and 14
                // plus 16. Length 100 gives 116: 63 bytes from the first transfer, no middle
                // transfers since only 53 bytes remain, then 53 bytes from the final transfer.
                totoalLen = (((tmp[13] & 0xff) << 8) | (tmp[14] & 0xff)) + 16;
                if (totoalLen > 63) {
                    System.arraycopy(tmp, 1, data, index, 63);
                    index += 63;
                    while (totoalLen - index > 63) {
                        if (toClose) {
                            return 0;
                        }
                        waitingForBulkTransfer = true;
                        connection.bulkTransfer(epIn, tmp, 64, 300);
                        waitingForBulkTransfer = false;
                        if (index + 63 > data.length) {

                            return 0;
                        }
                        System.arraycopy(tmp, 1, data, index, 63);
                        index += 63;
                    }

                    if (toClose) {

                        return 0;
                    }
                    waitingForBulkTransfer = true;
                    connection.bulkTransfer(epIn, tmp, 64, 300);
                    waitingForBulkTransfer = false;
                    if (totoalLen > data.length) {

                        return 0;
                    }
                    System.arraycopy(tmp, 1, data, index, totoalLen - index);
                } else {
                    System.arraycopy(tmp, 1, data, index, totoalLen);
                }
            } else {

                // For other types, the total is the little-endian length in bytes 2 and 3 plus 6.
                // A first byte of 0xbf means more frames follow; otherwise the first transfer must
                // hold the whole message, so length 10 copies 16 bytes.
                totoalLen = ((tmp[2] & 0xff) | (tmp[3] & 0xff) << 8) + 6;

                if (tmp[0] == (byte) 0xbf) {
                    System.arraycopy(tmp, 1, data, index, 63);
                    index += 63;
                } else {
                    if (index + totoalLen > data.length || totoalLen > tmp.length - 1) {

                        return 0;
                    }
                    System.arraycopy(tmp, 1, data, index, totoalLen);
                    index += totoalLen;
                }

                // A continuation frame that starts with 0xbf adds 63 bytes; any other frame
                // supplies the remainder and ends the loop.
                while (index < totoalLen) {
                    if (toClose) {

                        return 0;
                    }
                    waitingForBulkTransfer = true;
                    connection.bulkTransfer(epIn, tmp, 64, 300);
                    waitingForBulkTransfer = false;
                    if (tmp[0] == (byte) 0xbf) {
                        if (index + 63 > data.length) {

                            return 0;
                        }
                        System.arraycopy(tmp, 1, data, index, 63);
                        index += 63;
                    } else {
                        if (totoalLen > data.length || totoalLen - index > tmp.length - 1) {

                            return 0;
                        }
                        System.arraycopy(tmp, 1, data, index, totoalLen - index);
                        index = totoalLen;
                    }
                }
            }

        }

        return totoalLen;
    }

    /**
     * Returns the USB connection made to the device. Depending on the device,
     * if the connection is made by the SDK, the connection obj may be used to
     * access the device directly.
     *
     * @return the connection or null
     */
    public UsbDeviceConnection getConnection() {
        return connection;
    }

    /**
     *
     * @return the epIn
     */
    public UsbEndpoint getEndpoint() {
        return epIn;
    }

    /**
     * Use this method to get card data.
     *
     * @param data
     *            receives the card data
     * @return the number of bytes of card data, or 0 if nothing was read
     */
    public int readMSR(byte[] data) {
        if (IDT_Device.getUSBBypass()) {
            return IDT_Device.rVD(data);
        }
        if (connection == null) {
            return 0;
        }
        int res = 0;
        int totalLen;

        // A fresh buffer on each call also replaces the temp array used by read and the other
        // readers.
        temp = new byte[4096];
        if (toClose) {

            return 0;
        }

        waitingForBulkTransfer = true;
        // Makes one transfer of up to 4096 bytes with a 300 ms timeout.
        res = connection.bulkTransfer(epIn, temp, 4096, 300);
        waitingForBulkTransfer = false;
        if (res > 0) {
            if (temp[1] == 0x02) {
                totalLen = temp[0] & 0xff;
                int length = (temp[2] & 0xff) + (256 * (temp[3] & 0xff));

                // Applies the same short-frame test as read.
                if (totalLen == length + 6 && totalLen < 64) {
                    for (int iii = 0; iii < (totalLen + 1); iii++) {
                        data[iii] = temp[iii + 1];
                    }
                    return totalLen;
                }
            }

            // Otherwise, any first byte under 64 is taken as the count, and count + 1 bytes are
            // copied; a first byte of 0 returns 0.
            totalLen = temp[0] & 0xff;
            int length = (temp[3] & 0xff) + (256 * (temp[4] & 0xff));
            if (totalLen < 64) {
                for (int iii = 0; iii < (totalLen + 1); iii++) {
                    data[iii] = temp[iii + 1];
                }
                return totalLen;
            } else if (totalLen == 0xbf) {
                int init = 0;
                int length_2 = 0;

                // every 64-byte frame starts with a length byte; 0xbf marks a full frame
                for (int i = 0; (i + init) < 4096; i++) {
                    if ((i + init) % 64 == 0) {
                        int frameLen = temp[i + init] & 0xff;
                        if (frameLen == 0xbf) {
                            length_2 += 63;
                        } else {
                            if (frameLen < 64 && frameLen > 0) {
                                length_2 += frameLen;
                                init++;
                                for (int ii = 0; ii < frameLen; ii++) {
                                    data[i + ii] = temp[i + init + ii];
                                }
                                return length_2;
                            }
                            // A zero count ends the walk and returns what has been counted so far.
                            // Counts from 64 to 0xbe, or above 0xbf, add nothing to the length but
                            // are stepped over.
                            if (frameLen == 0) {
                                break;
                            }
                        }
                        init++;
                    }

                    data[i] = temp[i + init];

                }
                return length_2;
            }

        }
        return 0;
    }

    /**
     * Use this method to close the stream and its associated resources.
     *
     * @return A boolean. True if successful
     */
    public boolean close() {
        // In bypass mode nothing is released and true is returned.
        if (IDT_Device.getUSBBypass()) {
            return true;
        }

        // toClose is raised first, so every read and write loop stops at its next check. close
        // then polls every 50 ms until the transfer in flight, which can last up to its 2300 ms
        // timeout, has returned.
        toClose = true;
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (waitingForBulkTransfer);

        if (epIn != null) {
            epIn = null;
        }
        if (connection != null) {
            int iii = 0;
            // releaseInterface is tried up to three times, 500 ms apart. After three failures
            // false is returned, with the connection still open and toClose still set.
            while (iii < 3) {
                boolean bb = connection.releaseInterface(usbInterface);
                if (bb) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                iii++;
            }
            if (iii >= 3) {
                return false;
            }
            connection.close();
            usbInterface = null;
            connection = null;
        }
        System.gc();
        return true;

    }

    /**
     * Sends an empty bulk transfer to the device, retrying up to 10 times
     * until it succeeds.
     *
     * @return the result of the last bulk transfer
     */
    public int writeNothing() {

        // The connection is checked before the bypass test, so in bypass mode with no connection
        // nothing is sent.
        int res = 0;
        if (connection == null) {
            return 0;
        }
        int iii = 0;
        // Repeats while the result is non-zero, up to ten tries; bypass mode yields 0 and stops
        // after one call.
        do {
            iii++;
            if (toClose) {
                return 0;
            }
            waitingForBulkTransfer = true;
            if (IDT_Device.getUSBBypass()) {
                m_recListener.usbBypassData(null);
                res = 0;
            } else {
                res = connection.bulkTransfer(epOut, null, 0, 2300);
            }
            waitingForBulkTransfer = false;
            UMLog.i("**USB bulkTransfer**", "write res=" + res);

        } while (res != 0 && iii < 10);

        return res;

    }

    /**
     * Sends command and returns the result of the last transfer, or 0 when nothing can be sent; in
     * bypass mode it returns the length handed to the listener. The framing depends on length and
     * device type.
     */
    public int write(byte[] command, int length) {

        int res = 0;

        if (IDT_Device.getUSBBypass()) {
            byte[] temp;
            if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
                    || Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) {
                // The eight listed types drop the first command byte before it reaches the
                // listener, so length must be at least 1; all other types pass the command whole.
                temp = new byte[length - 1];
                System.arraycopy(command, 1, temp, 0, temp.length);
            } else {
                temp = new byte[length];
                System.arraycopy(command, 0, temp, 0, temp.length);
            }
            m_recListener.usbBypassData(temp);
            return temp.length;
        }
        if (length <= 0) {
            return 0;
        }
        if (connection == null) {
            return 0;
        }

        // One device type takes its own framing path, defined below.
        if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
            return write_VP8800(command, length);
        }

        if (length >= 64) {
            // (length - 1) / 63 + 1 counts the 63-byte chunks, and each chunk gets a one-byte
            // prefix. For length 100, len is 102: frame 0 starts with 0xbf and holds
            // command[0..62], and frame 1 starts with 37 (100 % 63) and holds command[63..99].
            int len = (length - 1) / 63 + 1 + length;
            byte[] com = new byte[len];
            int offset = 0;
            for (int index = 0; index < len; index++) {
                if (index % 64 == 0) {
                    offset++;
                    if (len - index > 64) {
                        com[index] = (byte) 0xbf;
                    } else if (len - index < 64) {
                        com[index] = (byte) (length % 63);
                    } else {
                        // When exactly 64 bytes remain, the last frame is full and its prefix is
                        // 63. Length 126 gives len 128 and reaches this case, where length % 63
                        // would have given 0.
                        com[index] = 63;
                    }
                } else {
                    com[index] = command[index - offset];
                }
            }

            // Each 64-byte slice goes out as one transfer, and the last is zero-padded. None is
            // retried, and res keeps only the last result.
            for (int index2 = 0; index2 * 64 < len; index2++) {
                byte[] temp = new byte[64];
                if ((index2 + 1) * 64 > len) {
                    System.arraycopy(com, index2 * 64, temp, 0, len - index2 * 64);
                } else {
                    System.arraycopy(com, index2 * 64, temp, 0, 64);
                }
                if (toClose) {
                    return 0;
                }
                waitingForBulkTransfer = true;
                res = connection.bulkTransfer(epOut, temp, 64, 2300);
                waitingForBulkTransfer = false;
                UMLog.i("**USB bulkTransfer 1**", "write res=" + res);

            }
        } else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
            // For the listed types, a shorter command goes out as one 64-byte frame with the
            // length in byte 0 and zeros after it, retried up to ten times while the transfer
            // fails.
            byte[] temp = new byte[64];
            temp[0] = (byte) length;
            System.arraycopy(command, 0, temp, 1, length);
            for (int iii = length + 1; iii < 64; iii++) {
                temp[iii] = 0x00;
            }
            int iii = 0;
            do {
                iii++;
                if (toClose) {
                    return 0;
                }
                waitingForBulkTransfer = true;
                res = connection.bulkTransfer(epOut, temp, 64, 2300);
                waitingForBulkTransfer = false;
                UMLog.i("**USB bulkTransfer 2**", "write res=" + res);

            } while (res <= 0 && iii < 10);
        } else {
            // Any other type sends length + 1 bytes once, without padding or retry.
            byte[] temp = new byte[length + 1];
            temp[0] = (byte) length;
            System.arraycopy(command, 0, temp, 1, length);

            if (toClose) {
                return 0;
            }
            waitingForBulkTransfer = true;
            res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
            waitingForBulkTransfer = false;
            UMLog.i("**USB bulkTransfer 3**", "write res=" + res);
        }
        UMLog.i("**USB SEND**", "write res=" + res);

        return res;
    }

    /**
     * Frames a command for one device type. Up to 63 bytes go as a single frame tagged 0x01 and
     * retried up to ten times; longer commands go as ceil(length / 63) frames tagged by position,
     * each sent once. Length 130 gives three frames of 63, 63 and 4 bytes. Returns the last
     * transfer's result, or 0 once toClose is set.
     */
    public int write_VP8800(byte[] command, int length) {

        int res = 0;
        byte[] temp = new byte[64];

        if (length > 63) {
            // The frame count is rounded up; since length exceeds 63 there are at least two
            // frames, so the first and last tags always appear.
            int len = (length / 63);
            if (length % 63 != 0) {
                len++;
            }

            int offset = 0;
            for (int i = 0; i < len; i++) {
                // The reused frame is cleared after its tag byte, so a short last chunk is
                // zero-padded.
                for (int ii = 1; ii < 64; ii++) {
                    temp[ii] = 0x00;
                }
                // frame type: 0x02 first, 0x03 middle, 0x04 last
                if (i == 0) {
                    temp[0] = 0x02;
                } else if (i == len - 1) {
                    temp[0] = 0x04;
                } else {
                    temp[0] = 0x03;
                }

                System.arraycopy(command, offset, temp, 1, (length - offset) > 63 ? 63 : (length - offset));
                offset += 63;

                if (toClose) {
                    return 0;
                }
                waitingForBulkTransfer = true;
                res = connection.bulkTransfer(epOut, temp, 64, 2300);
                waitingForBulkTransfer = false;
                UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
            }
        } else {
            temp[0] = 0x01;
            System.arraycopy(command, 0, temp, 1, length);
            for (int ii = length + 1; ii < 64; ii++) {
                temp[ii] = 0x00;
            }
            int iii = 0;
            do {
                iii++;
                if (toClose) {
                    return 0;
                }
                waitingForBulkTransfer = true;
                res = connection.bulkTransfer(epOut, temp, 64, 2300);
                waitingForBulkTransfer = false;
                UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
            } while (res <= 0 && iii < 10);
        }

        UMLog.i("**USB SEND**", "write res=" + res);

        return res;
    }

    /**
     * After a 300 ms start delay, calls initWithThread every two seconds until a search succeeds,
     * and stops early only if mManager is null. A false result caused by a search already running
     * in another thread simply leads to another try two seconds later.
     */
    private class CheckDeviceThread extends Thread {

        /**
         * Holds the last initWithThread result; the loop ends once it is true.
         */
        boolean res = false;

        @Override
        public void run() {
            try {
                sleep(300);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            while (res == false) {
                if (mManager != null) {
                    res = initWithThread();
                    try {
                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }
    }
}
