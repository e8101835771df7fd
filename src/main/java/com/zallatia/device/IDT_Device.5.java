package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * The state flags and emv_* fields are static, so they are shared by every instance and every
 * thread that uses this class.
 */
public class IDT_Device {
    public static boolean isBurstModeOn = false;
    public static boolean isAutoPollOn = false;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    public static boolean cardSeated = false;
    /**
     * Together with readyForCardSwipe, this gates every command; when either is false the caller
     * gets 29696.
     */
    private boolean readyForNextCommand;
    private byte fromOtherTransaction;
    private ReaderInfo.DEVICE_TYPE connectedDevice;

    public static double emv_amount = 1.0;
    public static double emv_amtOther = 0.0;
    public static int emv_type = 0;
    public static int emv_timeout = 30;
    public static byte[] emv_tags = null;


    public int device_setPollMode(byte pollMode) {
        int ret = -1;

        if(this.readyForNextCommand && readyForCardSwipe){
            // Only the listed readers accept this command; every other type gets 20 without
            // touching the device.
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                return 20;
            if(this.device_isConnected()){
                // isCommandRunning is raised before waiting and sending, and it is lowered on
                // every return path inside the connected branch.
                isCommandRunning = true;
                this.waitForNotification();

                ResDataStruct respData = new ResDataStruct();
                int cmd = 0;
                int resultCode = 9;
                int loopNum = 0;
                TaskManager.TaskStartRet taskRet;
                // Because loopNum is 1 after the first pass, this loop body runs exactly once; the
                // condition only matters if the bound is raised.
                do{
                    taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x1, (byte)0x1, new byte[]{pollMode})), 0, respData);
                    ++loopNum;
                    int len = respData.resData == null ? 0 : respData.resData.length;
                    // Byte 10 holds the echoed command and byte 11 the result code, so both are
                    // read only when at least 12 bytes arrived.
                    if(len > 11){
                        cmd = respData.resData[10];
                        resultCode = respData.resData[11];
                    }
                }while(loopNum < 1 && (resultCode != 0 || cmd != 0x1));

                ret = this.returnACK(taskRet, respData);

                if(ret == 0){
                    // Poll mode 0 turns auto-poll on; every other value turns it off.
                    if(pollMode == 0)
                        isAutoPollOn = true;
                    else
                        isAutoPollOn = false;
                    // A seated-card flag is meaningless outside auto-poll and under burst mode, so
                    // it is cleared in either case.
                    if(IDT_Device.isBurstModeOn || !IDT_Device.isAutoPollOn)
                        IDT_Device.cardSeated = false;
                }
                isCommandRunning = false;
                return ret;
            }
            else
                ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_setBluetoothParameters(String name, byte[] oldPassword, byte[] newPassword) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                return 20;
            if(this.device_isConnected()){
                // name and both passwords must be given together or all left out
                if((name == null && (oldPassword != null || newPassword != null)) ||
                        (oldPassword == null && (name != null || newPassword != null)) ||
                        (newPassword == null && (oldPassword != null || name != null)))
                    return 27392;

                // The name must be 1 to 25 chars and each password exactly 6 bytes. Oversized
                // input is rejected here, before the fixed copy sizes below rely on it.
                if((name != null && (name.length() == 0 || name.length() > 25)) ||
                        (oldPassword != null && oldPassword.length != 6) ||
                        (newPassword != null && newPassword.length != 6))
                    return 27392;



                isCommandRunning = true;
                this.waitForNotification();
                ResDataStruct respData = new ResDataStruct();
                int cmd = 0;
                int resultCode = 9;
                int loopNum = 0;
                byte[] data;
                if(name != null){
                    // The payload is the name bytes, one zero terminator, the 6-byte old password,
                    // then the 6-byte new password. For example, name "ABC" gives 16 bytes, with
                    // the old password at 4–9 and the new one at 10–15.
                    data = new byte[name.length() + 13];
                    char[] nameChars = name.toCharArray();
                    for(int i = 0; i < nameChars.length; i += 1)
                        data[i] = (byte) nameChars[i];
                    data[nameChars.length] = 0x0;
                    System.arraycopy(oldPassword, 0, data, nameChars.length + 1, 6);
                    System.arraycopy(newPassword, 0, data, nameChars.length + 7, 6);
                }
                else
                    data = new byte[]{};

                TaskManager.TaskStartRet taskRet;
                do{
                    taskRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x77, (byte) 0x81, data)), 0, respData);
                    ++loopNum;
                    int len = respData.resData == null ? 0 : respData.resData.length;
                    if(len > 11){
                        cmd = respData.resData[10];
                        resultCode = respData.resData[11];
                    }
                }while(loopNum < 1 && (resultCode != 0 || cmd != 0x77));
                ret = this.returnACK(taskRet, respData);
                isCommandRunning = false;
                return ret;
            }
            ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_setSource(byte[] data) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                return 20;
            else{
                if(this.device_isConnected()){
                    // The source value must be exactly 2 bytes; anything else returns 27392
                    // without contacting the device.
                    if(data == null || data.length != 2)
                        return 27392;
                    isCommandRunning = true;
                    this.waitForNotification();
                    ResDataStruct respData = new ResDataStruct();
                    int cmd = 0;
                    int resultCode = 9;
                    int loopNum = 0;
                    TaskManager.TaskStartRet taskRet;
                    do{
                        taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x1, (byte) 0x5, data)), 0, respData);
                        ++loopNum;
                        int len = respData.resData == null ? 0 : respData.resData.length;
                        if(len > 11){
                            cmd = respData.resData[10];
                            resultCode = respData.resData[11];
                        }
                    }while(loopNum < 1 && (resultCode != 0 || cmd != 0x1));

                    ret = this.returnACK(taskRet, respData);
                    isCommandRunning = false;
                    return ret;
                }
                ret = 1;
            }
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_getSource(byte[] data) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                return 20;
            if(this.device_isConnected()){
                if(data == null || data.length != 2)
                    return 27392;
                isCommandRunning = true;
                this.waitForNotification();
                ResDataStruct respData = new ResDataStruct();
                int cmd = 0;
                int resultCode = 9;
                int loopNum = 0;
                TaskManager.TaskStartRet taskRet;
                do{
                    // This uses the same sub-command as device_setSource, with an empty payload to
                    // read instead of write.
                    taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x1, (byte) 0x5, new byte[0])), 0, respData);
                    ++loopNum;
                    int len = respData.resData == null ? 0 : respData.resData.length;
                    if(len > 11){
                        cmd = respData.resData[10];
                        resultCode = respData.resData[11];
                    }
                }while(loopNum < 1 && (resultCode != 0 || cmd != 0x1));

                ret = this.returnACK(taskRet, respData);
                int len = respData.resData == null ? 0 : respData.resData.length;
                // The caller's 2-byte buffer is filled from response bytes 14–15 only on success
                // with more than 15 bytes. In every other case it keeps its previous contents.
                if(ret == 0 && len > 15)
                    System.arraycopy(respData.resData, 14, data, 0, 2);
                isCommandRunning = false;
                return ret;
            }
            ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_controlUserInterface(byte[] values) {
        int ret = -1;

        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(this.device_isConnected()){
                // Exactly 4 control bytes are required.
                if(values == null || values.length != 4)
                    return 27392;

                isCommandRunning = true;
                this.waitForNotification();

                int cmd = 0;
                int resultCode = 9;
                ResDataStruct respData = new ResDataStruct();
                int loopNum = 0;
                TaskManager.TaskStartRet taskRet;
                do{
                    taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x1, (byte) 0x2, values)), 0, respData);
                    ++loopNum;
                    // A failed task start skips the response checks. With one pass, the loop then
                    // ends and returnACK reports the task failure.
                    if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                        continue;
                    // A missing response returns 21, and a single zero byte returns 3. Both paths
                    // clear isCommandRunning themselves because they leave before the common exit.
                    if(respData.resData == null){
                        isCommandRunning = false;
                        return 21;
                    }

                    if(respData.resData.length == 1 && respData.resData[0] == 0){
                        isCommandRunning = false;
                        return 3;
                    }

                    resultCode = 9;
                    int len = respData.resData.length;
                    if(len > 11){
                        resultCode = respData.resData[11];
                        cmd = respData.resData[10];
                    }
                }while(loopNum < 1 && (resultCode != 0 || cmd != 0x1));

                isCommandRunning = false;
                return this.returnACK(taskRet, respData);
            }
            ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] TTLV) {
        // Without the extra flag, fastEMV defaults to false.
        return this.device_startTransaction(amount, amtOther, type, timeout, TTLV, false);
    }

    public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] TTLV, boolean fastEMV) {
        if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
            // Every reader except VP8800 is asked first whether a contact card is seated, and a
            // failed query counts as no card.
            ICCReaderStatusStruct iccStruct = new ICCReaderStatusStruct();
            int retICC = this.icc_getICCReaderStatus(iccStruct);
            if(retICC != 0)
                iccStruct.cardSeated = false;

            // A seated card, or an Augusta or MiniSmart II reader, goes to the EMV path;
            // everything else falls through to contactless.
            if(!iccStruct.cardSeated && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II))
                ;
            else
                return this.emv_startTransaction(amount, amtOther, type, timeout, TTLV, false, fastEMV);
        }

        // The contactless path records the request in the shared static fields and marks it as
        // coming from this combined entry point.
        emv_amount = amount;
        emv_amtOther = amtOther;
        emv_type = type;
        emv_timeout = timeout;
        emv_tags = TTLV;
        this.fromOtherTransaction = 1;

        return this.ctls_startTransaction(amount, amtOther, type, timeout, TTLV, fastEMV);
    }

    public int device_cancelTransaction() {
        // Cancelling any transaction started here goes through the MSR swipe cancel.
        return this.msr_cancelMSRSwipe();
    }

    public int device_calibrateParameters(byte delta) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(this.device_isConnected()){
                ResDataStruct respData = new ResDataStruct();
                isCommandRunning = true;
                this.waitForNotification();
                int cmd = 0;
                int resultCode = 9;
                byte[] DELTA = new byte[]{delta};
                int loopNum = 0;
                TaskManager.TaskStartRet taskRet;
                do{
                    taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x86, (byte) 0x1, DELTA)), 0, respData);
                    ++loopNum;
                    if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                        continue;
                    if(respData.resData == null){
                        isCommandRunning = false;
                        return 21;
                    }

                    if(respData.resData.length == 1 && respData.resData[0] == 0){
                        isCommandRunning = false;
                        return 3;
                    }

                    resultCode = 9;
                    int len = respData.resData.length;
                    if(len > 11){
                        resultCode = respData.resData[11];
                        cmd = respData.resData[10];
                        // Any non-zero result is collapsed to 9, so the loop condition sees only
                        // success or 9.
                        if(resultCode == 0)
                            ;
                        else
                            resultCode = 9;
                    }
                }while(loopNum < 1 && (resultCode != 0 || cmd != -122));
                ret = this.returnACK(taskRet, respData);
                isCommandRunning = false;
                return ret;
            }
            ret = 1;
        }
        else
            ret = 29696;
        return ret;
    }

    public int device_getDriveFreeSpace(StringBuilder freeSpace, StringBuilder usedSpace){
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            // Connection is checked before the device type, so a disconnected reader returns 1
            // even when it is unsupported.
            if(!this.device_isConnected())
                return 1;
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(!this.device_isConnected())
                return 1;
            if(freeSpace == null || usedSpace == null)
                return 27392;

            int loopNum = 0;
            int cmd = 0;
            int resultCode = 9;
            ResDataStruct respData = new ResDataStruct();
            isCommandRunning = true;
            TaskManager.TaskStartRet taskRet;
            do{
                taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x23, new byte[0])), 0, respData);
                ++loopNum;
                if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                    continue;
                if(respData.resData == null){
                    isCommandRunning = false;
                    return 21;
                }

                if(respData.resData.length == 1 && respData.resData[0] == 0){
                    isCommandRunning = false;
                    return 3;
                }

                resultCode = 9;
                int len = respData.resData.length;
                if(len > 13){
                    resultCode = respData.resData[11];
                    cmd = respData.resData[10];
                    if(resultCode == 0 && cmd == -125){
                        // free and used space come as two strings separated by a zero byte
                        int resLen = respData.resData[13] & 0xFF;
                        // The length is a single byte at index 13, so the payload is at most 255
                        // bytes. It is parsed only if that many bytes follow index 14; otherwise
                        // both builders stay untouched while the ACK result is still returned.
                        if(resLen <= len - 14){
                            byte[] resData = new byte[resLen];
                            System.arraycopy(respData.resData, 14, resData, 0, resLen);
                            int zeroIdx;
                            // If no zero byte is found, zeroIdx equals resLen, so every byte goes
                            // to freeSpace and usedSpace gets nothing. Example: payload
                            // '1','0',0,'2','0' gives free "10" and used "20".
                            for(zeroIdx = 0; zeroIdx < resLen; zeroIdx += 1){
                                if(resData[zeroIdx] == 0)
                                    break;
                            }
                            byte[] freeBytes = new byte[zeroIdx];
                            System.arraycopy(resData, 0, freeBytes, 0, freeBytes.length);
                            byte[] usedBytes = new byte[Math.max(0, resLen - (zeroIdx + 1))];
                            if(usedBytes.length > 0)
                                System.arraycopy(resData, zeroIdx + 1, usedBytes, 0, usedBytes.length);
                            String s;
                            s = Common.getAsciiFromByte(freeBytes);
                            // Results are appended, not assigned, so callers should pass empty
                            // builders.
                            freeSpace.append(s);
                            s = Common.getAsciiFromByte(usedBytes);
                            usedSpace.append(s);
                        }
                    }
                }
            }while(loopNum < 1 && resultCode == 0 && cmd != -125);

            ret = this.returnACK(taskRet, respData);
            isCommandRunning = false;
            return ret;
        }
        ret = 29696;
        return ret;
    }

    public int device_listDirectory(String directoryName, boolean recurse, boolean onSD, StringBuilder listResult) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(!this.device_isConnected())
                return 1;
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(!this.device_isConnected())
                return 1;
            if(listResult == null)
                return 27392;

            int loopNum = 0;
            int cmd = 0;
            int resultCode = 9;
            ResDataStruct respData = new ResDataStruct();
            // A null directory name is sent as an empty name, which still produces the terminating
            // zero.
            if(directoryName == null)
                directoryName = "";
            byte[] data;
            if(onSD)
                data = new byte[directoryName.length() + 10];
            else
                data = new byte[directoryName.length() + 5];

            // The recurse flag is sent as the ASCII digit '1' or '0', not as a raw boolean.
            data[0] = (byte)(recurse ? 0x31 : 0x30);
            data[1] = 0x30;
            data[2] = 0x0;
            int idx = 3;
            if(onSD){
                String sd = "SD://";
                char[] sdChars = sd.toCharArray();
                for(int i = 0; i < sdChars.length; i += 1)
                    data[idx + i] = (byte) sdChars[i];
                idx += sdChars.length;
                data[idx] = 0x0;
                idx += 1;
            }
            else{
                data[idx] =  0x0;
                idx += 1;
            }

            char[] dirChars = directoryName.toCharArray();
            if(dirChars.length > 0){
                for(int i = 0; i < dirChars.length; i += 1)
                    data[idx + i] = (byte) dirChars[i];
                idx += dirChars.length;
            }
            data[idx] = 0x0;
            idx += 1;

            isCommandRunning = true;
            TaskManager.TaskStartRet taskRet;
            do{
                taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x22, data)), 0, respData);
                ++loopNum;
                if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                    continue;
                if(respData.resData == null){
                    isCommandRunning = false;
                    return 21;
                }

                if(respData.resData.length == 1 && respData.resData[0] == 0){
                    isCommandRunning = false;
                    return 3;
                }

                resultCode = 9;
                int len = respData.resData.length;
                if(len > 13){
                    resultCode = respData.resData[11];
                    cmd = respData.resData[10];
                    if(resultCode == 0 && cmd == -125){
                        // The length is two bytes, big-endian, at indexes 12 and 13. For example,
                        // 0x01 0x2C gives 300 payload bytes starting at index 14.
                        int resLen = (respData.resData[12] & 0xFF) << 8 |
                                (respData.resData[13] & 0xFF);
                        // A zero length is reported as the literal text "{EMPTY}" rather than an
                        // empty string, so callers can tell an empty directory from a failed
                        // parse.
                        if(resLen == 0){
                            listResult.append("{EMPTY}");
                        }else if(resLen <= len - 14){
                            byte[] resData = new byte[resLen];
                            System.arraycopy(respData.resData, 14, resData, 0, resLen);

                            String s;
                            s = Common.getAsciiFromByte(resData);
                            listResult.append(s);
                        }
                    }
                }
            }while(loopNum < 1 && resultCode == 0 && cmd != -125);

            ret = this.returnACK(taskRet, respData);
            isCommandRunning = false;
            return ret;
        }

        ret = 29696;
        return ret;
    }

    public int device_createDirectory(String directoryName) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(!this.device_isConnected())
                return 1;
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(!this.device_isConnected())
                return 1;
            // An empty or null name is rejected with 27392.
            if(directoryName == null || directoryName.length() == 0)
                return 27392;


            int cmd = 0;
            int resultCode = 9;
            ResDataStruct respData = new ResDataStruct();
            int loopNum = 0;
            byte[] data;
            // The payload is the directory name plus one zero terminator, with each char truncated
            // to its low byte.
            data = new byte[directoryName.length() + 1];
            int idx = 0;

            char[] dirChars = directoryName.toCharArray();
            if(dirChars.length > 0) {
                for(int i = 0; i < dirChars.length; i += 1)
                    data[idx + i] = (byte) dirChars[i];
                idx += dirChars.length;
            }

            data[idx] = 0x0;

            isCommandRunning = true;
            TaskManager.TaskStartRet taskRet;
            do{
                taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x25, data)), 0, respData);
                ++loopNum;
                if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                    continue;
                if(respData.resData == null){
                    isCommandRunning = false;
                    // statusCode is set to match each early return code, so respData agrees with
                    // the value handed back.
                    respData.statusCode = 21;
                    return 21;
                }

                if(respData.resData.length == 1 && respData.resData[0] == 0){
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                }

                resultCode = 9;
                if(respData.resData.length > 11){
                    resultCode = respData.resData[11];
                    cmd = respData.resData[10];
                    if(resultCode == 0)
                        ;
                    else{
                        respData.statusCode = 9;
                        resultCode = 9;
                    }
                }
            }while(loopNum < 1 && resultCode == 0 && cmd != -125);
            ret = this.returnACK(taskRet, respData);
            isCommandRunning = false;
            return ret;
        }

        ret = 29696;
        return ret;
    }

    public int device_deleteDirectory(String directoryName) {
        int ret = -1;
        if(this.readyForNextCommand && readyForCardSwipe){
            if(!this.device_isConnected())
                return 1;
            if(this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                return 20;
            if(!this.device_isConnected())
                return 1;
            if(directoryName == null || directoryName.length() == 0)
                return 27392;


            int cmd = 0;
            int resultCode = 9;
            ResDataStruct respData = new ResDataStruct();
            int loopNum = 0;
            byte[] data;
            // This has the same layout as device_createDirectory: name bytes followed by one zero
            // terminator.
            data = new byte[directoryName.length() + 1];
            int idx = 0;

            char[] dirChars = directoryName.toCharArray();
            if(dirChars.length > 0) {
                for(int i = 0; i < dirChars.length; i += 1)
                    data[idx + i] = (byte) dirChars[i];
                idx += dirChars.length;
            }

            data[idx] = 0x0;

            isCommandRunning = true;
            TaskManager.TaskStartRet taskRet;
            do{
                taskRet = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x26, data)), 0, respData);
                ++loopNum;
                if(taskRet != TaskManager.TaskStartRet.SUCCESS)
                    continue;
                if(respData.resData == null){
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }

                if(respData.resData.length == 1 && respData.resData[0] == 0){
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                }

                resultCode = 9;
                if(respData.resData.length > 11){
                    resultCode = respData.resData[11];
                    cmd = respData.resData[10];
                    if(resultCode == 0)
                        ;
                    else{
                        respData.statusCode = 9;
                        resultCode = 9;
                    }
                }
            }while(loopNum < 1 && resultCode == 0 && cmd != -125);
            ret = this.returnACK(taskRet, respData);
            isCommandRunning = false;
            return ret;
        }

        ret = 29696;
        return ret;
    }
}
