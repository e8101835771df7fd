package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * Command methods return a status code and mostly copy it into respData.statusCode. 0x6B00 is
 * returned for a null respData or bad input, 29696 (0x7400) when the reader is not ready, 20 for
 * an unsupported device and 1 when not connected.
 */
public class IDT_Device {

    public static boolean isCommandRunning = false;	                   /* Is a command currently in the process of running? */

    /**
     * This flag is static, like isCommandRunning, so every IDT_Device instance shares it. Each
     * command refuses to start while it is false.
     */
    public static boolean readyForCardSwipe = true;

    private ReaderInfo.DEVICE_TYPE connectedDevice;
    private boolean readyForNextCommand;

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
                            if (!(loopNum < 1 && (firstByte != 0 || secondByte != (byte)0x84)))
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

}
