package com.zallatia.device;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

/**
 * The class which facilitates communication with the supported devices.
 *
 */
public class IDT_Device {
    private ReaderInfo.DEVICE_TYPE connectedDevice;

    /**
     * These static flags are shared by every instance. emv_secondResponse clears isCommandRunning
     * on most of its exits.
     */
    public static boolean isCommandRunning = false;
    private boolean runEMVTransaction;
    private OnReceiverListener m_recListener;
    private IDTMSRData cardData;
    public static boolean isEMV_Terminate_TTK = false;

    public static boolean emvCancelTransaction = false;

    /**
     * The boolean value used to set a fast EMV call device.
     */
    public  static boolean _isFastEMV = false;

    /**
     * The boolean value used to set a Authentication card.
     */
    private static boolean autoAuthentication = true;

    /**
     * The boolean value used to set a TTK messages.
     */
    public static boolean _isTTK = false;

    private static boolean autoComplete = false;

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

}
