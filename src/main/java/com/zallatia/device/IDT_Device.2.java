package com.zallatia.device;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.io.File;
import java.util.Arrays;

public class IDT_Device {

    private boolean readyForNextCommand;

    static int _timeout = 0;

    public static boolean getCancelTransaction()
    {
        return cancelTransaction;
    }

    public static boolean cancelTransaction = false;

    public static boolean emvCancelTransaction = false;

    private ReaderInfo.DEVICE_TYPE connectedDevice;

    private final TaskManager taskManager;
    private final CommManagerAudio _umMan;

    private OnReceiverListener m_recListener;

    private TaskExport _taskExport;

    public void log_setVerboseLoggingEnable(boolean enableShowLog)
    {
        _umMan.log_setEnableVerbose(enableShowLog);
    }

    public String log_exportLogs()
    {
        String SDK = "IDT SDK";
        String fileName = "IDT_Log_" + Build.MODEL.replaceAll(" ", "") + "_" + android.os.Build.VERSION.RELEASE + ".zip";
        int files = UMLog.exportLogs(new File(Common.getSDRootFilePath()), "IDT_Log", fileName);

        if (files > 0) {
            UMLog.i(SDK, "Total of " + files + " log files are attached.");

            log_deleteLogs();

            return Common.getSDRootFilePath() + File.separator + fileName;
        } else {
            UMLog.i(SDK, "No log files found.");
        }
        return null;
    }

    public void log_setSaveLogEnable(boolean enable)
    {
        _umMan.log_setEnableSave(enable);
    }

    public int log_deleteLogs()
    {
        return _umMan.log_delete();
    }

    public void config_setXMLFileNameWithPath(String xmlFilename)
    {
        _umMan.config_setPath(xmlFilename);
    }

    public boolean config_loadingConfigurationXMLFile(boolean updateAutomatically)
    {
        return _umMan.config_load(updateAutomatically);
    }

    public boolean device_connect() {

        boolean bConnect = true;

        if (_validate) {
            bConnect = device_connectNoValidation(_deviceType);
        } else {

            TaskManager.TaskStartRet taskRet = null;

            _taskExport.setAllowSwitchReaders(false);
            taskManager.setReaderXommunication(_umMan);

            if (isAudioDeviceSelected()) {

                boolean isVolMax = isVolumeInControl();
                if (!isVolMax) {
                    m_recListener.msgAudioVolumeAjustFailed();
                }

                taskRet = taskManager.task_start_connect();
            } else {
                if ((_usb != null && _usb.isReaderConnected()) || (_bt != null && _bt.isReaderConnected()) || (_btle != null && _btle.isReaderConnected())) {
                    return bConnect;
                } else {
                    bConnect = false;
                }
            }

            if (TaskManager.TaskStartRet.SUCCESS != taskRet)
                bConnect = false;
        }
        return bConnect;
    }

    private boolean _validate;
    public void device_ConnectWithoutValidation(boolean validate, ReaderInfo.DEVICE_TYPE deviceType){
        _validate = validate;
        _deviceType = deviceType;
    }

    private ReaderInfo.DEVICE_TYPE _deviceType;

    private boolean device_connectNoValidation(ReaderInfo.DEVICE_TYPE type){
        Common.PUSType pus = null;
        boolean bConnect = true;
        TaskManager.TaskStartRet taskRet = null;

        _taskExport.setAllowSwitchReaders(false);
        taskManager.setReaderXommunication(_umMan);

        if (isAudioDeviceSelected()) {

            boolean isVolMax = isVolumeInControl();
            if (!isVolMax) {
                m_recListener.msgAudioVolumeAjustFailed();
            }
            if (type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
                pus = Common.PUSType.MSR1xx;
            }else if (type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG){
                pus = Common.PUSType.MSR3xx;
            }else if(type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY){
                pus = Common.PUSType.UniPay;
            }else if(type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
                pus = Common.PUSType.UniPay;
            }else if(type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ){
                pus = Common.PUSType.UniPay;
            }else{
                pus = null;
            }
            taskRet = taskManager.task_start_connect(pus);
        } else {

            if ((_usb != null && _usb.isReaderConnected()) || (_bt != null && _bt.isReaderConnected()) || (_btle != null && _btle.isReaderConnected())) {
                return bConnect;
            } else {
                bConnect = false;
            }
        }

        if (TaskManager.TaskStartRet.SUCCESS != taskRet)
            bConnect = false;

        return bConnect;
    }

    public static boolean readyForCardSwipe = true;
    public void device_disconnect() {
        if (isAudioDeviceSelected()){
            _umMan.getIntern_IOManager().notifyIoManager();
            _umMan.getIntern_IOManager().stopRecordThread();

            taskManager.task_stop();
            _umMan.cxn_setDisconnected();

        }
    }

    public boolean device_isConnected() {
        boolean bIsConnected = false;

        if (isAudioDeviceSelected()){
            bIsConnected = _umMan.getState_isConnected();

        }else if (isBluetoothDeviceSelected()){
            if ( _bt != null ){
                bIsConnected = _bt.isReaderConnected();
            }
        }else if (isBluetoothLEDeviceSelected()){
            if ( _btle != null ){
                bIsConnected = _btle.isReaderConnected();
            }
        } else{
            if ( _usb != null ){
                bIsConnected = _usb.isReaderConnected();
            }
        }
        return bIsConnected;
    }

    public boolean device_connectWithProfile(StructConfigParameters profiles)
    {
        if (((_usb != null && _usb.isReaderConnected()) || (_bt != null && _bt.isReaderConnected())
                || (_btle != null && _btle.isReaderConnected())) ) {
            return true;
        }

        if (!_umMan.setCfg_config(profiles))
            return false;

        return device_connect();
    }


    private boolean _msr_startSwipeCard(){
        boolean bStartSuc = false;
        if (isAudioDeviceSelected()){

            TaskManager.TaskStartRet v = taskManager.task_start_swipe();
            if (TaskManager.TaskStartRet.SUCCESS == v)
                bStartSuc = true;

        }else {
            if (isBluetoothDeviceSelected()) {
                bStartSuc = _bt.startSwipeCard();
            }else if (isBluetoothLEDeviceSelected()){
                bStartSuc = _btle.startSwipeCard();
            }else{
                bStartSuc = _usb.startSwipeCard();
            }
        }
        return bStartSuc;
    }

    private byte[] lcd_data;
    public boolean emv_getDisplayMessage(int timeout, long startTime, ResDataStruct resData) {
        TaskManager.TaskStartRet msg = TaskManager.TaskStartRet.NO_RESPONSE;
        boolean bHasData = false;
        byte[] _lcd_data = null;
        if (lcd_data != null) {
            _lcd_data = new byte[lcd_data.length];
            System.arraycopy(lcd_data, 0, _lcd_data, 0, lcd_data.length);
            lcd_data = null;
        }

        if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
            startTime = System.currentTimeMillis();
        }

        if (isAudioDeviceSelected()) {

            boolean timeIsUp = false;
            int _timeout = (int) ((System.currentTimeMillis() - startTime) / 1000);
            if (_timeout > timeout) {//timeout
                bHasData = false;
            }
            else if(audioUnplugged){
                audioUnplugged = false;
            } else {
                if (_lcd_data == null) {
                    msg = sendCommand_helper(null, 5, resData);
                } else {
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                    {
                        String data =  Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
                        msg = sendCommand_helper(data, 5 , resData);
                    }
                    else {
                        msg = sendCommand_helper("724901" + Common.getHexStringFromBytes(_lcd_data), 0, resData);
                    }
                }

                if ((TaskManager.TaskStartRet.SUCCESS == msg) && resData != null && resData.resData != null) {
                    bHasData = true;
                }
                else{
                    timeIsUp = true;
                }
            }


            if(timeIsUp == true)
            {
                bHasData = false;
                bHasData = emvCancelTransaction ? true : bHasData;

            }
        }
        else if (isBluetoothDeviceSelected()) {
            if (_lcd_data == null) {
                isTransactionRead = true;
                bHasData = (_bt.readMessage(timeout, startTime, resData));
                isTransactionRead = false;
            }
            else {
                msg = sendCommand_helper("724901" + Common.getHexStringFromBytes(_lcd_data), 0, resData);
                if ((TaskManager.TaskStartRet.SUCCESS == msg) && resData != null && resData.resData != null)
                    bHasData = true;
            }
        } else if (isBluetoothLEDeviceSelected()) {
            if (_lcd_data == null) {
                isTransactionRead = true;
                bHasData = (_btle.readMessage(timeout, startTime, resData, false));
                isTransactionRead = false;
            }
            else {
                if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ){
                    String data =  Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
                    msg = sendCommand_helper(data, 5 , resData);
                }
                if ((TaskManager.TaskStartRet.SUCCESS == msg) && resData != null && resData.resData != null)
                    bHasData = true;
            }
        } else { // USB
            if (_lcd_data == null) {
                isTransactionRead = true;
                bHasData = (_usb.readMessage(timeout, startTime, resData, false));
                isTransactionRead = false;
            } else {
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                    String data =  Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
                    msg = sendCommand_helper(data, 5 , resData);
                } else {
                    byte[] arr = new byte[3 + _lcd_data.length];
                    arr[0] = (byte) (2 + _lcd_data.length);
                    arr[1] = (byte) (_lcd_data.length & 0xFF);
                    arr[2] = (byte) ((_lcd_data.length >> 8) & 0xFF);
                    System.arraycopy(_lcd_data, 0, arr, 3, _lcd_data.length);

                    msg = sendCommand_helper("724901" + Common.getHexStringFromBytes(arr), 5, resData);

                    convertIDG(resData, 1);
                }
                if ((TaskManager.TaskStartRet.SUCCESS == msg) && resData != null && resData.resData != null)
                    bHasData = true;
            }
        }

        return bHasData;
    }


    @Deprecated
    public boolean msr_isSwipeCardRunning() {
        return (taskManager.getState_getRunningTask() == TaskManager.RUNING_TASK.TASK_MSR);
    }

    private static boolean _enableUSBBypass = false;

    public  int device_startRKI()
    {
        int result;
        if (readyForNextCommand == true && readyForCardSwipe == true)
        {
            if (!Common.isOnline(this.context))
            {
                UMLog.i("IDT_Device", "RKI failed: No internet connection");
                result = 0x0105;
            }
            else if (!this.device_isConnected())
            {
                UMLog.i("IDT_Device", "RKI failed: reader not connected");
                result = 0x01;
            }
            else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
            {
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
                    taskManager.task_start_rki(m_recListener, _btle);
                else
                    taskManager.task_start_rki(m_recListener, _usb);
                result = 0; // success
            }
            else
            {
                result = 0x14;
            }
        }
        else
            result = 0x7400;

        return result;
    }

    public  void device_setSymmetric_RKI_URL(String srki_url)
    {
        RemoteKeyInjectionTask.SRKI_URL = srki_url;
    }

    public static boolean getUSBBypass(){
        return _enableUSBBypass;
    }

    public static boolean audioUnplugged = false;
    public static boolean isTransactionRead = false;

    public static void redirectDeviceOutput(boolean enable){
        _enableUSBBypass = enable;
    }

    private USBBypassListener bypassListener;
    private Context context;

    public void setBypassListener(USBBypassListener listener) {
        bypassListener = listener;
        _enableUSBBypass = true;
    }

    public void clearBypassListener() {
        bypassListener = null;
        _enableUSBBypass = false;
    }

    public void externalConnect() {
        if (getUSBBypass()) {
            if(_usb != null) {
                _usb.externalConnect();
            }
        }
    }

    public void externalDisconnect() {
        if (getUSBBypass()) {
            if(_usb != null) {
                _usb.externalDisconnect();
            }
        }
    }

    public void externalDeviceNotFound() {
        if (getUSBBypass()) {
            if(_usb != null) {
                _usb.externalDeviceNotFound();
            }
        }
    }

    private static byte[] vdData = new byte[4000];
    private static int vdPOS = 0;
    private static boolean inRD = false, inVD = false;

    public static void receiveVirtualData(byte[] data) {
        while (inVD) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (data == null || data.length == 0)
            return;

        inRD = true;
        int count = Math.min(data.length, vdData.length - vdPOS);
        if (count > 0) {
            System.arraycopy(data, 0, vdData, vdPOS, count);
            vdPOS += count;
        }
        inRD = false;
    }

    public static int rVD(byte[] response) {
        while (inRD) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        inVD = true;
        if (vdPOS <= 0) {
            inVD = false;
            return 0;
        }

        int length = Math.min(vdPOS, response == null ? 0 : response.length);
        System.arraycopy(vdData, 0, response == null ? new byte[0] : response, 0, length);
        int remaining = vdPOS - length;
        if (remaining > 0)
            System.arraycopy(vdData, length, vdData, 0, remaining);
        Arrays.fill(vdData, remaining, vdData.length, (byte) 0);
        vdPOS = remaining;
        inVD = false;
        return length;
    }

    // Strips the frame header from a response, keeping only the payload
    private void convertIDG(ResDataStruct respData, int offset) {
        if (respData.resData == null || respData.resData.length == 0)
            return;

        // header that marks an IDG framed response
        byte[] idgCmd = {86, 105, 86, 79, 116, 101, 99, 104};
        byte[] cmd = new byte[8];
        if (respData.resData.length > 8)
            System.arraycopy(respData.resData, 0, cmd, 0, 8);

        byte[] ret = new byte[respData.resData.length];
        System.arraycopy(respData.resData, 0, ret, 0, ret.length);

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            respData.resData = new byte[ret.length - 2];
            System.arraycopy(ret, 2, respData.resData, 0, ret.length - 2);
        } else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
            if (Arrays.equals(cmd, idgCmd)) {
                respData.statusCode = ret[11];
                int idgLen = ((ret[12] & 0xFF) * 256) + (ret[13] & 0xFF);
                if (idgLen + 16 <= ret.length) {
                    if (idgLen > 0) {
                        respData.resData = new byte[idgLen - offset];
                        System.arraycopy(ret, 14 + offset, respData.resData, 0, idgLen - offset);
                        // append the payloads of any further frames in the response
                        if (respData.responseIdxes != null) {
                            for (int i = 0; i < respData.responseIdxes.length; i++) {
                                int frameLen;
                                if (i == respData.responseIdxes.length - 1)
                                    frameLen = ret.length - respData.responseIdxes[i];
                                else
                                    frameLen = respData.responseIdxes[i + 1] - respData.responseIdxes[i];

                                byte[] frame = new byte[frameLen];
                                System.arraycopy(ret, respData.responseIdxes[i], frame, 0, frameLen);
                                respData.responseIdxes[i] = idgLen;
                                idgLen = ((frame[12] & 0xFF) * 256) + (frame[13] & 0xFF);
                                if (idgLen > 0) {
                                    byte[] tmp = new byte[respData.resData.length];
                                    System.arraycopy(respData.resData, 0, tmp, 0, respData.resData.length);
                                    respData.resData = new byte[respData.responseIdxes[i] + idgLen];
                                    System.arraycopy(tmp, 0, respData.resData, 0, tmp.length);
                                    System.arraycopy(frame, 14, respData.resData, tmp.length, idgLen);
                                }
                            }
                        }
                    } else {
                        respData.resData = new byte[0];
                    }
                }
            } else {
                int idgLen = ((ret[2] & 0xFF) * 256) + (ret[1] & 0xFF) - 1;
                if (idgLen + 7 <= ret.length) {
                    idgLen += offset;
                    if (idgLen > 0) {
                        respData.resData = new byte[idgLen];
                        System.arraycopy(ret, 4 - offset, respData.resData, 0, idgLen);
                    } else {
                        respData.resData = new byte[0];
                    }
                }
            }
        }
    }

    public IDT_Device getSDKInstance() {
        return this;
    }

    private IDTechUsbHid _usb = null;
    private IDTechBluetooth _bt = null;
    private IDTechBluetoothLE _btle = null;

    public TaskManager.TaskStartRet sendAudioCommand_helper(String strCmd,
                                                             int timeout, ResDataStruct resData) {
        return sendCommand_helper(strCmd, timeout, resData);

    }

}
