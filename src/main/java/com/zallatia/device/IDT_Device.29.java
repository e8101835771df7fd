package com.zallatia.device;

import android.annotation.SuppressLint;
import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {

    /**
     * These flags are static, so one busy or auto-poll state is shared by every instance.
     */
    public static boolean readyForCardSwipe = true;
    public static boolean isAutoPollOn = false;
    public static boolean isCommandRunning = false;
    private boolean readyForNextCommand;

    public static boolean _isThales = false;
    private IDTechUsbHid _usb = null;

    private ReaderInfo.DEVICE_TYPE connectedDevice;
    private boolean activateTransaction = false;
    private int cardSwipeErrorCode;
    /**
     * Each swipe start resets this to 4 before any device-specific step.
     */
    private byte transactionInterface = 4;
    private Map<String, String> emvTags;
    private Handler handler;
    private Runnable runnableStartMSRSwipe;
    public static boolean _isFastEMV = false;
    private int timeout;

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
     * Same flow as msr_startMSRSwipe(), but timeoutSeconds is stored in timeout. On Augusta it
     * also drives the USB swipe wait, and the contact branch adds the 5F2A and 9F1A tags.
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
                // This is set only after the first Augusta command has ACKed. The commands
                // themselves always get timeout 0 on this path.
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
}
