package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * Each command below follows the same order: gate checks, set isCommandRunning, send one command,
 * read bytes 10 and 11 of the reply, then returnACK, convertIDG, and finally clear
 * isCommandRunning. Early returns for an empty or one-zero-byte reply clear the flag themselves
 * before returning.
 */
public class IDT_Device {
    /**
     * Static, so this flag and readyForCardSwipe are shared by every IDT_Device instance rather
     * than kept per reader.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    private boolean readyForNextCommand;
    private ReaderInfo.DEVICE_TYPE connectedDevice;
    /**
     * Set only when a cancel command is acknowledged with status 0, and reset to false each time
     * pin_displayMessageGetEncryptedPIN starts.
     */
    private static boolean cancelPINEntry = false;

    /**
     * Prompt for credit or debit.
     *
     * @param currencySymbol
     *            Currency symbol, ASCII code.
     * @param displayAmount
     *            Amount message to be displayed, ASCII string max length is 50.
     * @param timeout
     *            The timeout waiting for the credit or debit response, 2 to 20 seconds.
     * @param respData
     *            Return the response data to App.
     * @return the status code of the command.
     */
    public int pin_promptCreditDebit(byte currencySymbol, String displayAmount, int timeout, ResDataStruct respData) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        byte[] data;
        char[] cDisplayAmount;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int pos = 0;
        int ret;

        if (respData == null) {
            return 27392; // invalid parameter
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        // The device type is checked before the parameters. A null displayAmount on a mismatched
        // or disconnected reader therefore returns 20 or 1, not 27392.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        } else if (!device_isConnected()) {
            return 1; // no device
        }

        if (timeout < 2 || timeout > 20 || (displayAmount == null) || displayAmount.length() > 50) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        // Layout is timeout, currency symbol, a zero byte, the amount characters, then a zero
        // terminator. That is 3 header bytes plus 1 terminator, so "12.50" gives 4 + 5 = 9 bytes.
        data = new byte[4 + displayAmount.length()];
        data[pos++] = (byte) timeout; // timeout

        data[pos++] = currencySymbol; // currency symbol

        data[pos++] = 0;
        if (displayAmount.length() > 0) {
            cDisplayAmount = displayAmount.toCharArray();
            for (int k = 0; k < cDisplayAmount.length; k++) {
                // Each char is cast to a byte, so only its low 8 bits are sent.
                data[pos + k] = (byte) cDisplayAmount[k];
            }
            pos = pos + cDisplayAmount.length;
        }

        data[pos] = 0; // string terminator

        // loopNum reaches 1 after the first pass, so the while condition is always false and the
        // command is sent exactly once whatever the reply.
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x42, data));

            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                // These two checks run only when the send succeeded. Otherwise rt and c keep their
                // initial values and r alone decides the result in returnACK.
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                } else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)) {
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        // Byte 11 is read as the status and byte 10 as the echoed command. Any
                        // nonzero status is collapsed to 0x9, so only zero versus nonzero matters
                        // afterwards.
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < 1) && ((rt != 0x0) || (c != (byte)0x83)));

        // returnACK receives the reply as it was received, before convertIDG is applied to
        // respData.
        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Request Certificate Signing Request.
     *
     * @param respData
     *            Return the response data to App.
     * @return the status code of the command.
     */
    public int ws_requestCSR(ResDataStruct respData) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int i, tmpLen, pos;
        char[] ch;
        int ret;

        if (respData == null) {
            return 27392; // invalid parameter
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0, new byte[0]));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < 1) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        // six length-prefixed strings, each length is two bytes, high byte first
        pos = 0;
        // This parse runs after convertIDG, so it reads resData as convertIDG leaves it. The array
        // always holds six non-null strings, with "" for any entry that could not be read.
        respData.stringArray = new String[6];
        for (i = 0; i < 6; i++) {
            // With fewer than two bytes left, no length can be read, so this and every later entry
            // become "".
            if ((respData.resData == null) || (respData.resData.length - pos < 2)) {
                respData.stringArray[i] = "";
                continue;
            }
            // Example: bytes 00 03 61 62 63 give tmpLen 3 and the string "abc", and pos moves from
            // 0 to 5.
            tmpLen = (((int) respData.resData[pos++] & 0xFF) << 8) | ((int) respData.resData[pos++] & 0xFF);
            // A length larger than what remains leaves this entry empty. pos jumps to the end, so
            // all later entries are empty too.
            if (tmpLen > respData.resData.length - pos) {
                tmpLen = 0;
                pos = respData.resData.length;
            }
            if (tmpLen > 0) {
                ch = new char[tmpLen];
                for (int k = 0; k < tmpLen; k++) {
                    // Each byte maps to the char with the same 0 to 255 value.
                    ch[k] = (char) (respData.resData[pos + k] & 0xFF);
                }
                pos = pos + tmpLen;
                respData.stringArray[i] = new String(ch);
            } else
                respData.stringArray[i] = "";
        }

        return respData.statusCode = ret;
    }

    /**
     * Load SSL certificate.
     *
     * @param name
     *            the certificate name.
     * @param dataDER
     *            the certificate in DER format.
     * @return the status code of the command.
     */
    public int ws_loadSSLCert(String name, String dataDER) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        ResDataStruct respData;
        byte[] data;
        char[] ch;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int pos;
        int ret;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        if ((name == null) || (name.length() == 0) || (dataDER == null) || (dataDER.length() == 0)) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        pos = 0;
        // respData is local here, so the caller only gets the status code, never the reply bytes.
        respData = new ResDataStruct();
        // The extra 4 bytes are two 2-byte length fields, one before the name and one before the
        // certificate.
        data = new byte[4 + name.length() + dataDER.length()];
        // Lengths are written low byte first, unlike the high-byte-first lengths parsed in
        // ws_requestCSR. A length of 300 (0x012C) is sent as 2C 01.
        data[pos++] = (byte)(name.length() & 0xFF);
        data[pos++] = (byte)(name.length() >> 8 & 0xFF);
        ch = name.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        pos = pos + name.length();
        data[pos++] = (byte)(dataDER.length() & 0xFF);
        data[pos++] = (byte)(dataDER.length() >> 8 & 0xFF);
        // dataDER goes out one byte per char, so each char must already hold a single byte value.
        ch = dataDER.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x01, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < 1) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Revoke SSL certificate.
     *
     * @param name
     *            the certificate name.
     * @return the status code of the command.
     */
    public int ws_revokeSSLCert(String name) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        ResDataStruct respData;
        byte[] data;
        char[] ch;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int ret;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        if ((name == null) || (name.length() == 0)) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        respData = new ResDataStruct();
        // The name is sent as raw bytes with no length prefix and no terminator. Its length is
        // conveyed only by the command's own data length.
        data = new byte[name.length()];
        ch = name.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[k] = (byte) ch[k];
        }
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x03, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < 1) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Delete SSL certificate.
     *
     * @param name
     *            the certificate name.
     * @return the status code of the command.
     */
    public int ws_deleteSSLCert(String name) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        ResDataStruct respData;
        byte[] data;
        char[] ch;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int ret;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        if ((name == null) || (name.length() == 0)) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        respData = new ResDataStruct();
        // Same payload as ws_revokeSSLCert; only the sub-command byte, 0x02 instead of 0x03,
        // differs.
        data = new byte[name.length()];
        ch = name.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[k] = (byte) ch[k];
        }
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x02, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < 1) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Get certificate chain type.
     *
     * @param respData
     *            Return the response data to App.
     * @return the status code of the command.
     */
    public int ws_getCertChainType(ResDataStruct respData) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int ret;
        int tmpLen;

        if (respData == null) {
            return 27392; // invalid parameter
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x04, new byte[0]));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    tmpLen = respData.resData.length;
                    if (tmpLen > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        // respData.ret is set only on status 0 with at least 15 bytes and byte 13
                        // equal to 1. Otherwise it keeps whatever value the caller left in it.
                        if ((rt == 0) && (tmpLen > 14) && (respData.resData[13] == 1)) {
                            respData.ret = respData.resData[14];
                        }
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < 1) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Update Root Certificate.
     *
     * @param name
     *            the root certificate name.
     * @param dataDER
     *            the certificate in DER format.
     * @param signature
     *            the signature.
     * @return the status code of the command.
     */
    public int ws_updateRootCertificate(String name, String dataDER, String signature) {
        String cmd = "";
        TaskManager.TaskStartRet r;
        ResDataStruct respData;
        byte[] data;
        char[] ch;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        int pos;
        int ret;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        if ((name == null) || (name.length() == 0) || (dataDER == null) || (dataDER.length() == 0)
                || (signature == null) || (signature.length() == 0)) {
            return 27392; // invalid parameter
        }

        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        pos = 0;
        respData = new ResDataStruct();
        // The extra 6 bytes are three 2-byte low-byte-first length fields. Example: a 4-char name,
        // 100-char certificate and 64-char signature give 6 + 4 + 100 + 64 = 174 bytes.
        data = new byte[6 + name.length() + dataDER.length() + signature.length()];
        data[pos++] = (byte)(name.length() & 0xFF);
        data[pos++] = (byte)(name.length() >> 8 & 0xFF);
        ch = name.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        pos = pos + name.length();
        data[pos++] = (byte)(dataDER.length() & 0xFF);
        data[pos++] = (byte)(dataDER.length() >> 8 & 0xFF);
        ch = dataDER.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        pos = pos + dataDER.length();
        data[pos++] = (byte)(signature.length() & 0xFF);
        data[pos++] = (byte)(signature.length() >> 8 & 0xFF);
        ch = signature.toCharArray();
        for (int k = 0; k < ch.length; k++) {
            data[pos + k] = (byte) ch[k];
        }
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x85, (byte)0x05, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < 1) && ((rt != 0x0) || (c != (byte)0x85)));

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Cancel PIN entry.
     *
     * @return the status code of the command.
     */
    public int pin_cancelPINEntry() {
        // ret starts at 21 so that an empty reply returns the same no-response code as the other
        // commands.
        int ret = 21;
        ResDataStruct respData;

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        // Cancel and encrypted PIN entry are accepted only on NEO2 readers, over USB or Bluetooth.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        String cmd = "";
        TaskManager.TaskStartRet r;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;

        respData = new ResDataStruct();
        isCommandRunning = true;
        waitForNotification();

        loopNum = 0;
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x62, (byte) 0x00, new byte[0]));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = ret;
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        c = respData.resData[10];
                        if (rt != 0x0)
                            rt = 0x9;
                    }
                }
            }
        } while ((loopNum < 1) && ((rt != 0x0) || (c != (byte)0x62)));

        ret = returnACK(r, respData);
        if (ret == 0) {
            // Only an acknowledged cancel sets the flag. A failed or unanswered cancel leaves it
            // as it was.
            cancelPINEntry = true;
        }
        convertIDG(respData, 0);
        isCommandRunning = false;

        return respData.statusCode = ret;
    }

    /**
     * Display Message/Get Encrypted PIN Block.
     *
     * @param PANKeyType
     *            PANKeyType.
     * @param PAN
     *            PAN
     * @param PINMaxLen
     *            PIN Max length.
     * @param PINMinLen
     *            PIN Min length.
     * @param LCDMsg
     *            LCD message.
     * @param respData
     *            Return the response data to App.
     * @return the status code of the command.
     */
    public int pin_displayMessageGetEncryptedPIN(byte PANKeyType, byte[] PAN, byte PINMaxLen,
                                                 byte PINMinLen, byte[] LCDMsg, ResDataStruct respData) {

        if(respData == null) {
            return 27392; // invalid parameter
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696; // not ready
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20; // device mismatch
        }

        if (!device_isConnected()) {
            return 1; // no device
        }

        byte[] data = null;
        int idx = 0;

        // Layout is key type, PAN length, PAN, max length, min length, message length, message.
        // That is 5 fixed bytes plus both arrays, and a null array is sent as length 0 with no
        // data.
        data = new byte[5 + ((PAN == null)?0:PAN.length) + ((LCDMsg == null)?0:LCDMsg.length)];

        data[idx++] = PANKeyType;

        data[idx++] = (byte)((PAN == null)?0:PAN.length);
        if(PAN != null && PAN.length > 0) {
            System.arraycopy(PAN, 0, data, idx, PAN.length);
            idx += PAN.length;
        }

        data[idx++] = PINMaxLen;
        data[idx++] = PINMinLen;

        data[idx++] = (byte)((LCDMsg== null)?0:LCDMsg.length);
        if(LCDMsg != null && LCDMsg.length > 0) {
            System.arraycopy(LCDMsg, 0, data, idx, LCDMsg.length);
            idx += LCDMsg.length;
        }

        String cmd = "";
        TaskManager.TaskStartRet r;
        int rt = 0x9;
        int c = 0x0;
        int loopNum;
        // This is cleared before sending, so a cancel acknowledged during an earlier entry does
        // not carry over into this one.
        cancelPINEntry = false;
        isCommandRunning = true;

        loopNum = 0;
        do{
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x62, (byte) 0x01, data));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null){
                    isCommandRunning = false;
                    return respData.statusCode = 21; // no response
                }else if ((respData.resData.length == 1) && (respData.resData[0] == 0x0)){
                    isCommandRunning = false;
                    return respData.statusCode = 3; // send command failed
                } else {
                    rt = 0x9;
                    if (respData.resData.length > 11) {
                        rt = respData.resData[11];
                        // Unlike the other commands, the status byte is kept as received here, not
                        // collapsed to 0x9. Only rt == 0 starts the PIN read below.
                        c = respData.resData[10];
                    }
                }
            }
        } while ((loopNum < 1) && ((rt != 0x0) || (c != (byte)0x62)));

        int ret;
        // When checkSecondResponse returns true, the method returns at once, and returnACK and
        // convertIDG do not run.
        if(checkSecondResponse(r,respData)){
            return respData.statusCode;
        }
        else if(rt == 0){
            // the PIN data is read in the background
            new Thread(new Runnable() {
                public void run() {
                    readPINData(0);
                }
            }).start();
        }
        else{
            // A nonzero status starts no PIN read, so the running flag is cleared here.
            isCommandRunning = false;}

        ret = returnACK(r, respData);
        convertIDG(respData, 0);
        return respData.statusCode = ret;
    }

}
