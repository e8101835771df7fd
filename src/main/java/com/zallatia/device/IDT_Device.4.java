package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import java.util.Arrays;
import java.util.Locale;

/**
 * Return codes used by these commands: 1 when not connected, 20 when the connected reader type is
 * not supported, 29696 when readyForNextCommand or readyForCardSwipe is false, and 27392 for
 * rejected arguments.
 */
public class IDT_Device {
    /**
     * These flags are static, so they are shared by every IDT_Device instance.
     */
    public static boolean isBurstModeOn = false;
    public static boolean isAutoPollOn = false;
    public static boolean isCommandRunning = false;
    private ReaderInfo.DEVICE_TYPE connectedDevice;
    public static boolean readyForCardSwipe = true;
    public static boolean cardSeated = false;
    public static boolean _isTTK = false;
    private FirmwareUpdateTool _fwTool;
    private boolean readyForNextCommand;
    private static boolean _vivoAlive = false;
    private static boolean pingRequest = false;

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

                            if (cmdstatus == 0 && commandId == 9) {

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
                while (commandSendLoopCount < 1 && cmdstatus == 0 && commandId != 9);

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
                while (commandSendLoopCount < 1 && cmdStatus == 0 && commandId != command_id);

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
                                    commandId = (int) (resData.resData[10] & 0xFF);
                                    cmdStatus = (int) (resData.resData[11] & 0xFF);
                                }
                            }
                        }
                    }
                    while (commandSendLoopCount < 1 && cmdStatus == 0 && commandId != command_id);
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
                            commandId = (int) (resData.resData[10] & 0xFF);
                            cmdstatus = (int) (resData.resData[11] & 0xFF);
                            if (cmdstatus != 0)
                                cmdstatus = 9;
                        }
                    }

                }
                while (commandSendLoopCount < 1 && (cmdstatus != 0 || commandId != 0xC7));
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
                } while (commandSendLoopCount < 1 &&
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
                } while (commandSendLoopCount < 1 &&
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
}
