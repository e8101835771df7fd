package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;

public class IDT_Device {
    /**
     * These two flags are static, so they are shared by every IDT_Device instance.
     * readyForNextCommand is kept per instance.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    private boolean readyForNextCommand;
    private ReaderInfo.DEVICE_TYPE connectedDevice;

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
}
