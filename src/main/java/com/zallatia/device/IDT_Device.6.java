package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Arrays;

/**
 * Device command entry points. Each returns an int status: 0 when returnACK reports success, 1
 * when not connected, 20 for an unsupported device type, 27392 for a null, empty or out-of-range
 * argument, and 29696 when the ready flags block a command.
 */
public class IDT_Device {
    /**
     * Static, so one flag is shared by every IDT_Device instance. It is set just before a command
     * is sent and cleared on the returns that follow a send.
     */
    public static boolean isCommandRunning = false;
    /**
     * Static and shared. Every command method except device_ReviewAudioJackSetting and
     * device_enableTDES needs both this and readyForNextCommand to be true, else it returns 29696.
     */
    public static boolean readyForCardSwipe = true;
    private boolean readyForNextCommand;
    private ReaderInfo.DEVICE_TYPE connectedDevice;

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
                } while (loopNum < 1 && rtnFromRTN == 0 && cmdFromRTN != (byte) 0x83);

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
                    } while (loopNum < 1 && rtnFromRTN == 0 && cmdFromRTN != (byte) 0x2c);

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
                } while (loopNum < 1 && rtnFromRTN == 0 && cmdFromRTN != (byte) 0x2c);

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
                    } while (loopNum < 1 && (rtnFromRTN == 0x00) && (cmdFromRTN != 0x12));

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
                    } while (loopNum < 1 && (rtnFromRTN != 0 || cmdFromRTN != (byte) 0x81));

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

}
