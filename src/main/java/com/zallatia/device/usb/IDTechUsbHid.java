/*
 * Wraps one UsbController for a card reader: the constructor picks a USB product ID from the
 * reader type and build flags, registerListen or the attach callback marks the link connected and
 * aligns the shared reader type, and the send, swipe, listen and read methods pass through to the
 * controller, most of them only while that connected flag is set. When Common.isNeedWakeup()
 * holds, a background thread sends a heartbeat about every four seconds, and the regular send
 * methods stop it before their exchange and start it again after. Firmware updates run on their
 * own thread, either replaying a text script of TIMEOUT, SLEEP, SEND and WAIT lines or sending
 * fixed-size blocks. Progress and result codes from an update go to a FirmwareUpdateToolMsg.
 * makeCommandForRKI frames a payload with a byte count, an XOR check byte and an additive check
 * byte.
 */
package com.zallatia.device.usb;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.USBBypassListener;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;

/**
 * Each instance owns one controller. _state_isConnected is the gate tested by the guarded methods;
 * only registerListen or the attach callback sets it, after _usb.init() succeeds, and only
 * unregisterListen or the detach callback clears it.
 */
public class IDTechUsbHid {
    private static final String TAG = "SDK::USB";
    private static final String SDK_VER_STRING = "ID TECH USB-HID SDK Ver 1.0";
    /**
     * Every controller built in the constructor uses this vendor ID; only the product ID changes
     * with the reader type.
     */
    private static final int VID = 0x0ACD;  //IDTech Vendor ID
    private static final int PID_BTPAY = 0x2910;  //PDK Demo
    private static final int PID_AUGUSTA = 0x3820;  //Augusta Demo
    private static final int PID_AUGUSTA_S = 0x3920;  //Augusta S USB SRED
    private static final int PID_AUGUSTA_S_TTK = 0x3830;  //Augusta S TTK
    private static final int PID_AUGUSTA_S_THALES = 0x4410;  //Augusta S USB Thales
    private static final int PID_KIOSK_III = 0x3710;  //Kiosk III Demo
    private static final int PID_KIOSK_III_S = 0x2830;  //Kiosk III S USB(SRED)
    public static final int PID_KIOSK_IV = 0x4480;  //Kiosk IV Demo
    private static final int PID_VENDI = 0x3510;  //Vendi USB Demo
    private static final int PID_UNIPAY_I_V = 0x3130;  //Unipay I/V USB Demo
    private static final int PID_UNIPAY_I_V_TTK = 0x3140;  //Unipay I/V USB TTK
    private static final int PID_VP3300_AJ = 0x3520;  //VP3300 AJ USB Demo
    private static final int PID_VP3300_USB = 0x3530;  //VP3300 Demo
    private static final int PID_VP3300_BT = 0x3540;	//VP3300 BT Demo	
    private static final int PID_MINISMART_II = 0x3410;  //MiniSMART II AJ
    private static final int PID_UNIPAY = 0x3110;//UniPAY 
    public static final int PID_VP3600 = 0x4311;  //VP3600 
    public static final int PID_VP5300 = 0x4450;  //VP5300  
    private static final int PID_VP8800 = 0x4210;  //VP8800  
    private static final int PID_VP2000 = 0x4434;  //VP2000 demo
    /**
     * Assigned in every branch of the constructor's switch. All USB I/O, including the wakeup
     * thread's heartbeats, goes through this one controller.
     */
    private UsbController _usb = null;
    private final IDTechUsbHidMsg _msg;
    private Context _context;
    /**
     * Volatile so that the connect and disconnect paths publish their writes to the
     * firmware-update and wakeup threads, which read the flag through sendCommandFw and
     * PAT_sendCommand.
     */
    private volatile boolean _state_isConnected;
    /**
     * The reader type is read here to pick the product ID, and rewritten on every successful
     * connect.
     */
    private IDT_Device.TaskExport _taskExport;
    private USBBypassListener m_recListener;

    /**
     * Also serves as the wakeup thread's run flag. The thread loops while it is true and clears it
     * in its finally block, and PAT_stopWakeupThread clears it to make the thread exit.
     */
    boolean isWakeupThreadRunning = false;
    PAT_Wakeup_Runnable wakeup_Runnable = null;
    /**
     * Kept across updateFirmware calls. While true, the next script run is a first pass that ends
     * with result 310 after its first-pass command. The second pass reports progress and sets the
     * flag back to true when the script completes. A 303 failure leaves the flag unchanged.
     */
    private boolean isFirstTimeEraseSpace = true;
    /**
     * The reader type taken from taskExport selects the product ID passed to the new controller.
     * The PID argument matters only in the two cases that read it. Reader types with no case of
     * their own get the default ID.
     */
    public IDTechUsbHid(IDTechUsbHidMsg usbMsg, Context context, IDT_Device.TaskExport taskExport, USBBypassListener recListener, int PID) {

        m_recListener = recListener;
        _msg = usbMsg;
        _context = context;
        _state_isConnected = false;
        _taskExport = taskExport;
        switch (_taskExport.getReaderType()) {
            case DEVICE_MINISMART_II:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_MINISMART_II, m_recListener);
                break;

            case DEVICE_VP3300_AJ_USB:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP3300_AJ, m_recListener);
                break;
            case DEVICE_BTPAY_USB:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_BTPAY, m_recListener);
                break;
            case DEVICE_AUGUSTA:
                // The flags are tested in the order _isSRED, _isTTK, _isThales, so _isSRED wins
                // when several are set. With none set, the plain ID is used.
                if(IDT_Device._isSRED){
                    _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_AUGUSTA_S, m_recListener);
                }else{
                       if(IDT_Device._isTTK){
                    	_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_AUGUSTA_S_TTK, m_recListener);                       
                    }else{
                    	if(IDT_Device._isThales){
                    		_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_AUGUSTA_S_THALES, m_recListener);
                                         
                    	}else{
                    		_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_AUGUSTA, m_recListener);
                    	        
                      }
                }
                }
                 
   
                
                break;
            case DEVICE_UNIPAY_I_V_USB:
                if(IDT_Device._isTTK){
                	_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_UNIPAY_I_V_TTK, m_recListener);               	
                }else{
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_UNIPAY_I_V, m_recListener);
                }
                break;
            case DEVICE_KIOSK_III:
                if(IDT_Device._isSRED){
                    _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_KIOSK_III_S, m_recListener);
                }else{
                    // A nonzero PID argument replaces the built-in ID in the non-SRED branch; 0
                    // keeps the built-in one.
                    if(PID==0)
                    _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_KIOSK_III, m_recListener);
                    else
                    _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID, m_recListener);

                }
                break;
            case DEVICE_VENDI:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VENDI, m_recListener);
                break;
            case DEVICE_VP3300_USB:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP3300_USB, m_recListener);
                break;
            case DEVICE_VP3300_BT_USB:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP3300_BT, m_recListener);
                break;                 
            case DEVICE_VP2000:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP2000, m_recListener);
                break;
            case DEVICE_NEO2_USB:
                // Takes the caller's PID unconditionally, so an argument of 0 reaches the
                // controller unchanged.
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID, m_recListener);
                break;
            case DEVICE_VP8800:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP8800, m_recListener);
                break;
            default:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_UNIPAY, m_recListener);
                break;

        }
    }

    /**
     * The three external* methods forward to the controller only while IDT_Device.getUSBBypass()
     * is true; otherwise they do nothing.
     */
    public void externalConnect() {
        if (IDT_Device.getUSBBypass()) {
            if (_usb != null)
                _usb.externalConnect();
        }
    }

    public void externalDisconnect() {
        if (IDT_Device.getUSBBypass()) {
            if (_usb != null)
                _usb.externalDisconnect();
        }
    }

    public void externalDeviceNotFound() {
        if (IDT_Device.getUSBBypass()) {
            if (_usb != null)
                _usb.externalDeviceNotFound();
        }
    }

    public static String getSDKVersionInfo() {
        return SDK_VER_STRING;
    }

    /**
     * Registers the controller's receiver first, at most once because of the isRegistered guard,
     * then calls init(). On success it marks the link connected and copies Common.getDeviceType()
     * into the task's reader type; any type not listed becomes DEVICE_UNIPAY_USB. Only after that
     * does it fire usb_onReceiveMsgConnected, so listeners see the final type. If init() fails, no
     * state changes and no message is sent.
     */
    public void registerListen() {
        if (!_usb.isRegistered())
            _usb.registerReceiver();
        if (_usb.init()) {
            _state_isConnected = true;
        	if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VENDI);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP2000);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
            } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
            } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
            }else
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);

            
        	_msg.usb_onReceiveMsgConnected();
        }
    }

    /**
     * Clears the connected flag even when no receiver was registered. Until the next connect, the
     * guarded send methods return null and the guarded card-start methods return false.
     */
    public void unregisterListen() {
        if (_usb.isRegistered())
            _usb.unregisterReceiver();
        _state_isConnected = false;
    }

    public boolean isReaderConnected() {
        return _state_isConnected;
    }

    /**
     * Returns null at once when not connected. Common.makeCommand frames the text, and the reply
     * the controller returns is passed back unchanged. The wakeup thread also writes to _usb, so
     * it is stopped for the exchange. Afterwards it is started whenever Common.isNeedWakeup()
     * holds, even if it was not running before.
     */
    public byte[] sendCommand(String strCommand, int timeoutInSeconds) {
        if (!_state_isConnected)
            return null;
            if(Common.isNeedWakeup())PAT_stopWakeupThread();   //stop  wakeup Thread     
        // Swipe is turned off before every command, so swipe mode set by startSwipeCard does not
        // survive a command.
        _usb.disableSwipe();
        byte[] command = Common.makeCommand(strCommand);

        UMLog.i("**sendCommand**", Common.base16Encode(command)
                            + " timeout: " + timeoutInSeconds);


        byte[] ret = _usb.sendCommand(command, timeoutInSeconds);
        if(Common.isNeedWakeup()) PAT_startWakeupThread(); //start wakeup Thread   
        return (ret);
    }
    
    /**
     * Same guard and wakeup handling as sendCommand, but the exchange goes through the
     * controller's sendCommandOnly.
     */
    public byte[] sendCommandOnly(String strCommand, int timeoutInSeconds) {
        if (!_state_isConnected)
            return null;
            if(Common.isNeedWakeup())PAT_stopWakeupThread();   //stop  wakeup Thread     
        _usb.disableSwipe();
        byte[] command = Common.makeCommand(strCommand);
        UMLog.i("**sendCommand**", Common.base16Encode(command)
                        + " timeout: " + timeoutInSeconds);


        byte[] ret = _usb.sendCommandOnly(command, timeoutInSeconds);
        if(Common.isNeedWakeup()) PAT_startWakeupThread(); //start wakeup Thread   
        return (ret);
    }
    
    /**
     * Variant used by the wakeup thread itself. It skips the stop and restart of that thread,
     * because PAT_stopWakeupThread run on the wakeup thread would wait in join() on its own thread
     * and never return.
     */
    public byte[] PAT_sendCommand(String strCommand, int timeoutInSeconds) {
        if (!_state_isConnected)
            return null;

        _usb.disableSwipe();
        byte[] command = Common.makeCommand(strCommand);
        UMLog.i("**PAT_sendCommand**", Common.base16Encode(command)
                        + " timeout: " + timeoutInSeconds);
        byte[] ret = _usb.sendCommand(command, timeoutInSeconds);

        return (ret);
    }
    
    public boolean isWakeup_Thread_Running(){
    	return isWakeupThreadRunning;
    }
    /**
     * One-off manual wakeup: disables swipe, writes an empty packet through writeNothing and only
     * logs the controller's return value.
     */
    public void PAT_Wakeup(){
        _usb.disableSwipe();
        byte[] command = new byte[1];
        command[0] = 0x00;
        int ret = _usb.writeNothing();
        UMLog.i("**writeNothing:", " ret = "+ ret);
       

    }
    /**
     * Any running wakeup thread is stopped and joined first, so this method never leaves two
     * heartbeat threads. The flag is set before start(), so the new thread's loop does not exit at
     * once.
     */
    public void PAT_startWakeupThread(){
    	 if (isWakeupThreadRunning) {
    	    PAT_stopWakeupThread();
    	 }
    	 isWakeupThreadRunning = true;
 		  wakeup_Runnable = new PAT_Wakeup_Runnable();
 		 wakeup_Runnable.start();
    }
    /**
     * Clears the run flag, waits 200 ms, then joins until the thread is dead. The thread sees the
     * flag within one 300 ms sleep or after its current heartbeat call, so the join can wait that
     * long. An interrupt during join is ignored and the join is retried. Nothing happens when the
     * flag is already false, including after the thread ended on its own and cleared it.
     */
    public void PAT_stopWakeupThread(){
    	 if (isWakeupThreadRunning) {    		 
    		 isWakeupThreadRunning = false;   
             try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}   
             if (wakeup_Runnable != null) {
         		while (wakeup_Runnable.isAlive())
         			try {
         				wakeup_Runnable.join();
         			} catch (InterruptedException e) {
         			}
         		wakeup_Runnable = null;
         	}    		 
         }
    }
  
    
    /**
     * Uses the local makeCommandForRKI framing instead of Common.makeCommand, and the controller's
     * sendCommandForRKI. Unlike sendCommand, it leaves the wakeup thread running.
     */
    public byte[] sendCommandForRKI(String strCommand, int timeoutInSeconds) {
        if (!_state_isConnected)
            return null;

        _usb.disableSwipe();
        byte[] command = makeCommandForRKI(strCommand);
        
        UMLog.i("**sendCommandForRKI**", Common.base16Encode(command)
                        + " timeout: " + timeoutInSeconds);

        byte[] ret = _usb.sendCommandForRKI(command, timeoutInSeconds);
        return (ret);
    }

    /**
     * Passes straight through without checking the connected flag; the return value and what lands
     * in respData both come from the controller.
     */
    public boolean readMessage(int timeoutInSeconds, long timeTick_Start, ResDataStruct respData, boolean isHex) {

        return _usb.readMessage(timeoutInSeconds, timeTick_Start, respData, isHex);
    }

    /**
     * Used only by the block-based firmware path. Its null return when disconnected is reported by
     * that path as a failed block.
     */
    private byte[] sendCommandFw(String strCommand) {


        if (!_state_isConnected) {
            return null;
        }
        byte[] command = Common.makeCommand(strCommand);
        byte[] ret = _usb.sendCommandFw(command);
        return (ret);
    }

    /**
     * When disconnected it also clears IDT_Device.isCommandRunning before returning false; the
     * other card methods leave that flag alone.
     */
    public boolean startSwipeCard() {
        UMLog.i(TAG, "To enable Swipe...");

        boolean ret = false;
        if (!_state_isConnected) {
            IDT_Device.isCommandRunning = false;
            return ret;
        }

        ret = _usb.enableSwipe();
        return ret;
    }

    public boolean startListenCard() {
        UMLog.i(TAG, "To enable Listen...");

        boolean ret = false;
        if (!_state_isConnected) {
            return ret;
        }

        ret = _usb.enableListen();
        return ret;
    }

    /**
     * Unlike startListenCard, this forwards to the controller even when disconnected.
     */
    public boolean stopListenCard() {
        UMLog.i(TAG, "To disable Listen...");

        boolean ret = false;

        ret = _usb.disableListen();
        return ret;
    }
    
    /**
     * Returns false without touching respData when disconnected; otherwise both the result and
     * respData's contents come from enableRead.
     */
    public boolean startReadCard(int timeout, ResDataStruct respData) {
        UMLog.i(TAG, "To enable read...");

        boolean ret = false;
        if (!_state_isConnected) {
            return ret;
        }

        ret = _usb.enableRead(timeout, respData);
        return ret;
    }


    public void stopSwipeCard() {
        UMLog.i(TAG, "To disable Swipe...");
        _usb.disableSwipe();
    }

    /**
     * Reports true whatever the controller does with the value.
     */
    public boolean setTimeoutOfSwipeCard(int timeoutValue) {
        _usb.setTimeoutOfSwipeCard(timeoutValue);
        return true;
    }


    public void readBuffer(ResDataStruct respData) {
        _usb.readBuffer(respData);
    }

    /**
     * Sends a fixed command string through sendCommand with a 5 s timeout, so it also pauses the
     * wakeup thread and returns false when disconnected. Success depends only on byte index 3 of
     * the reply being 0x06, the same acknowledgement test the block firmware path uses.
     */
    public boolean enterBootloader() {
        boolean ret = false;

        if (_usb == null)
            return ret;

        byte[] res = sendCommand("78467A495246570000000000000000", 5);
        if (res != null) {
            UMLog.w(TAG, "RET: " + Common.base16Encode(res));
            if (res[3] == 0x06) // OK
            {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns true as soon as the worker thread starts, not when the update ends. Progress and the
     * final code arrive on umtMsg from that thread: 301 for completion, 303 or 304 for failure,
     * and 310 at the end of a first script pass.
     */
    public boolean updateFirmware(FirmwareUpdateToolMsg umtMsg, FirmwareUpdateTool.FMStruct fm) {
        boolean ret = false;

        if (_usb == null)
            return ret;

        FwUpdateThread thread = new FwUpdateThread(fm, umtMsg);

        thread.start();
        ret = true;


        return ret;
    }

    /**
     * Builds 02, a two-byte little-endian byte count, the payload, the LRC, the SUM and 03, then
     * turns that hex text into bytes. Example: payload "1234" gives count 2 as 02 00, LRC
     * 0x12^0x34 = 26 and SUM 0x12+0x34 = 46, so the frame is 02 02 00 12 34 26 46 03. Null input
     * returns null. The count is the text length halved, and only its low 16 bits are kept.
     */
    private static byte[] makeCommandForRKI(String strDeviceParameter) {
        byte[] commandHexStr = null;

        if (strDeviceParameter == null) {
            return commandHexStr;
        }

        String strSUM = getSUM(strDeviceParameter);
        String strLRC = getLRC(strDeviceParameter);

        int len = strDeviceParameter.length()/2;
        byte[] intLen = new byte[2];
        byte[] cmdlen = new byte[1];
        intLen[0] = (byte) (len & 0xFF);
        intLen[1] = (byte) ((len >> 8) & 0xFF);
        cmdlen[0] = intLen[0];
        String strCmdLen = Common.getHexStringFromBytes(intLen);

        String strCommand = "02" + strCmdLen ;
        strCommand += strDeviceParameter;
        strCommand +=  strLRC;
        strCommand +=  strSUM;
        strCommand +=  "03";

        commandHexStr = Common.getByteArray(strCommand);
        return commandHexStr;
    }

    /**
     * Adds all bytes into a single byte, so the sum wraps modulo 256: 0xF0 + 0x20 gives 0x10. The
     * input must hold at least one byte, because data[0] is read before the loop.
     */
    private static String getSUM(String strData) {
        byte[] data = Common.getByteArray(strData);
        byte[] ret = new byte[1];

        ret[0] = data[0];
        for (int i = 1; i < data.length; i++) {
            ret[0] += data[i];
        }

        return Common.getHexStringFromBytes(ret);
    }

    /**
     * XORs all bytes together, so a repeated byte cancels: 0x12 0x34 0x12 gives 0x34. Like getSUM,
     * it reads data[0] and needs non-empty input.
     */
    public static String getLRC(String strData) {
        byte[] data = Common.getByteArray(strData);
        byte[] ret = new byte[1];

        ret[0] = data[0];
        for (int i = 1; i < data.length; i++)
            ret[0] ^= data[i];

        return Common.getHexStringFromBytes(ret);
    }

    /**
     * Callbacks given to the controller in the constructor. They act on this object's connected
     * flag, task and message sink.
     */
    private class UsbControllerMsgImpl implements UsbControllerMsg {
        @Override
        public void onDeviceAttached() {
            // After a successful init(), turns the four reader types that lack a _USB suffix into
            // their _USB forms. The other listed types are set to themselves, and unlisted types
            // are left as they are. Unlike registerListen, it starts from the task's current type
            // rather than Common.getDeviceType(). The connected message is sent after the type
            // change.
            if (_usb.init()) {
                _state_isConnected = true;
                if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);
                } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB);
                } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
                } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
                } else if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II){
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
                } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA);
                }else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III);
                }else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP2000);
                }
                else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VENDI);
                }
                else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) {
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
                } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) {
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB);
                }                
                else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
                }else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                     _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
                }
                _msg.usb_onReceiveMsgConnected();
            }
        }

        @Override
        public void onDeviceDetached() {
            // Clears the flag before notifying, so anything the disconnect message triggers
            // already sees the link down. Then it asks the controller to start checking for the
            // device again.
            _state_isConnected = false;
            _msg.usb_onReceiveMsgDisconnected();
            if (_usb != null)
                _usb.startCheckingConnection();
        }

        @Override
        public void onDeviceNotFound() {
            if (_usb != null)
                _usb.startCheckingConnection();
        }
    }

    /**
     * Runs one update on its own thread. Device types in the first test replay fm.commands as a
     * script; every other type sends fm's blocks directly.
     */
    private class FwUpdateThread extends Thread {

        FirmwareUpdateTool.FMStruct fm;
        FirmwareUpdateToolMsg umtMsg;

        public FwUpdateThread(FirmwareUpdateTool.FMStruct fmFile, FirmwareUpdateToolMsg msg) {
            fm = fmFile;
            umtMsg = msg;
        }

        @Override
        public void run() {
            // The path is chosen from Common.getDeviceType(), not from the task's reader type.
            if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI 
            		|| Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
                    Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                ResDataStruct respData = new ResDataStruct();
                int timeoutInSecond = 0;
                int currentProgress = 0;
                int count = 0;
                int preLine = -1;
                int commandRepeat = 0;
                // Each script line has the form VERB:argument, split on ':'. The index i doubles
                // as the retry cursor: a failed WAIT moves it back so the preceding SEND runs
                // again.
                for (int i = 0; i < fm.commands.length; i++) {
                    String[] items = fm.commands[i].split(":");
                    if (items[0].equalsIgnoreCase("TIMEOUT")) {

                        // The value is in milliseconds, and Common.commandTime gets it divided by
                        // 1000 with integer division, so 2500 gives 2.0. A value of 0 sets
                        // commandTime to 5.0.
                        timeoutInSecond = Integer.parseInt(items[1]);
                        if (timeoutInSecond == 0) {
                            Common.commandTime = 5.0;
                            timeoutInSecond = 5;
                        } else
                            Common.commandTime = timeoutInSecond / 1000;

                        if (!isFirstTimeEraseSpace) {
                            // Progress is (i * 100 / length) + 1, so index 49 of 100 script lines
                            // reports 50. It is reported only on the second pass, when
                            // isFirstTimeEraseSpace is false.
                            currentProgress = (i * 100 / fm.commands.length) + 1;
                            umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
                        }

                    } else if (items[0].equalsIgnoreCase("SLEEP")) {
                        int sleepNum = Integer.parseInt(items[1]);
                        try {
                            // Sleeps the given number of milliseconds; an interrupt fails the
                            // update with 303.
                            Thread.sleep(sleepNum);
                        } catch (InterruptedException e) {
                            UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") SLEEP");
                            umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                            return;
                        }
                        if (!isFirstTimeEraseSpace) {
                            currentProgress = (i * 100 / fm.commands.length) + 1;
                            umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
                        }
                    } else if (items[0].equalsIgnoreCase("SEND")) {
                        // The argument is hex text that Common.removeReportIds turns into bytes.
                        // Bytes 10 and 11 then select any special handling, so every SEND line
                        // must yield at least 12 bytes.
                        byte[] command = Common.removeReportIds(items[1]);
                        String sCommand = Common.getHexStringFromBytes(command);
                        count++;
                        // C7 15 commands get a 10 s pause before they are sent.
                        if (command[10] == (byte) 0xC7 && command[11] == 0x15) {
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") SEND");
                                umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                                return;
                            }
                        } else if (command[10] == (byte) 0xC7 && command[11] == 0x41) {
                            // C7 41 puts Common into boot-loader mode. For the model tested here,
                            // the command is skipped on the second pass, because the first pass
                            // already sent it and ended there.
                            Common.setBootLoaderMode(true);
                            if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
                                if (!isFirstTimeEraseSpace) {
                                    continue;
                                }
                            }
                        }
                        // commandRepeat counts consecutive sends of the same script index. It
                        // grows only when a WAIT rewinds to this SEND, and it resets on any other
                        // SEND.
                        if (preLine == i) {
                            commandRepeat++;
                        } else
                            commandRepeat = 0;

                        preLine = i;
                        // The millisecond TIMEOUT value is divided by 1000 here, so TIMEOUT:3000
                        // sends with a timeout of 3.
                        byte[] ret = _usb.sendCommand(command, timeoutInSecond / 1000);
                        if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III )
                        {
                            if (command[10] == (byte) 0xC7 && command[11] == 0x41) {
                                // On this model the first pass ends right after sending C7 41:
                                // result 310 is reported, the flag turns false and the thread
                                // exits. The rest of the script runs only on a later
                                // updateFirmware call.
                                if(isFirstTimeEraseSpace) {

                                    umtMsg.onReceiveMsgUpdateFirmwareResult(310);
                                    isFirstTimeEraseSpace=false;
                                    return;
                                }
                            }else if(command[10] == (byte) 0xC7 && command[11] == 0x16){
                                respData.resData = new byte[ 16];
                                System.arraycopy(Common.getByteArray("5669564F746563683200C7000000866E"), 0, respData.resData, 0, 16);
                                continue;

                            }
                        }else   {
                            // Other script models send C7 12 and then end the first pass with 310
                            // in the same way, before the reply is checked.
                            if (command[10] == (byte) 0xC7 && command[11] == 0x12&&isFirstTimeEraseSpace) {
                                umtMsg.onReceiveMsgUpdateFirmwareResult(310);
                                isFirstTimeEraseSpace=false;
                                return;
                            }
                        }


                        // A null reply fails the update with 303 and leaves isFirstTimeEraseSpace
                        // and boot-loader mode unchanged.
                        if (ret == null) {
                            UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") SEND");
                            umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                            return;
                        }
                        UMLog.i(TAG, "Line#" + i + " sent successfully.");
                        UMLog.i(TAG, sCommand);
                        // The reply is copied into respData so the following WAIT line can compare
                        // against it.
                        respData.resData = new byte[ret.length];
                        System.arraycopy(ret, 0, respData.resData, 0, ret.length);
                        if (!isFirstTimeEraseSpace) {
                            currentProgress = (i * 100 / fm.commands.length) + 1;
                            umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
                        }
                    } else if (items[0].equalsIgnoreCase("WAIT")) {
                        // Compares the expected bytes with the last stored reply. On a mismatch, i
                        // -= 2 makes the loop's i++ land on i - 1, the SEND just before, so it is
                        // sent again: a SEND at index 4 with its WAIT at 5 resumes at 4. The
                        // fourth mismatch in a row, with commandRepeat at 3, fails with 303. A
                        // WAIT must therefore follow directly after its SEND.
                        byte[] command = Common.removeReportIds(items[1]);
                        if (Arrays.equals(command, respData.resData)) {
                        } else {
                            if (commandRepeat >= 3) {
                                UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") WAIT");
                                umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                                return;
                            }
                            i -= 2;
                        }
                        if (!isFirstTimeEraseSpace) {
                            currentProgress = (i * 100 / fm.commands.length) + 1;
                            umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
                        }
                        // Every WAIT, matched or not, pauses 500 ms; an interrupt here is ignored.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                // Reaching the end of the script counts as success: the thread reports 301, turns
                // boot-loader mode off and resets the first-pass flag for the next update.
                umtMsg.onReceiveMsgUpdateFirmwareResult(301);
                Common.setBootLoaderMode(false);
                isFirstTimeEraseSpace=true;

                return;
            }

            // Block path: reports 0 and then 1, and sends block 0 prefixed with 42 00 00. Each
            // block from 1 to N follows as three chunks of 1024, 1024 and 256 bytes, and the
            // checksum block comes last. Every reply must be non-null with byte 3 equal to 0x06,
            // or the thread reports 303 (304 for the checksum block) and stops.
            umtMsg.onReceiveMsgUpdateFirmwareProgress(0);
            umtMsg.onReceiveMsgUpdateFirmwareProgress(1);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            byte[] ret = sendCommandFw("420000" + Common.base16Encode(fm.getBlock(0)));
            if (ret == null) {
                UMLog.i(TAG, "notify failed firmware update (Block #0)");
                umtMsg.onReceiveMsgUpdateFirmwareResult(303);
            } else {
                if (ret[3] != 0x06) {
                    UMLog.i(TAG, "notify failed firmware update (Block #0)");
                    umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                } else {
                    UMLog.i(TAG, "Block #0 sent successfully.");
                    for (int i = 0; i < fm.N; i++) {
                        // Progress is spread over N + 3 steps. With N = 10, block 1 reports
                        // 2*100/13 = 15, and the checksum step reports 12*100/13 = 92.
                        int currentProgress = (i + 2) * 100 / (fm.N + 3);
                        umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
                        int num = i + 1;
                        // Each chunk starts with 42, the block number's low byte and the chunk
                        // index 0, 1 or 2, then its data. Block numbers above 255 wrap in that
                        // byte, and getBlock(num) must hold at least 2304 bytes for the three
                        // copies.
                        byte[] data = new byte[3 + 1024];
                        data[0] = 0x42;
                        data[1] = (byte) (num & 0xFF);
                        data[2] = (byte) (0 & 0xFF);
                        System.arraycopy(fm.getBlock(num), 0 * 1024, data, 3, 1024);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        ret = sendCommandFw(Common.getHexStringFromBytes(data));

                        if (ret == null) {
                            UMLog.i(TAG, "notify failed firmware update (Block #" + num + "-0)");
                            umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                        } else {
                            if (ret[3] != 0x06) {
                                UMLog.i(TAG, "notify failed firmware update (Block #" + num + "-0)");
                                umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                            } else {
                                UMLog.i(TAG, "Block #" + num + "-0 sent successfully.");
                            }
                        }
                        // Stops the thread after any failed chunk; the failure code has already
                        // been sent just above.
                        if (ret == null || ret[3] != 0x06) return;

                        data = new byte[3 + 1024];
                        data[0] = 0x42;
                        data[1] = (byte) (num & 0xFF);
                        data[2] = (byte) (1 & 0xFF);
                        System.arraycopy(fm.getBlock(num), 1 * 1024, data, 3, 1024);

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        ret = sendCommandFw(Common.getHexStringFromBytes(data));
                        if (ret == null) {
                            UMLog.i(TAG, "notify failed firmware update (Block #" + num + "-1)");
                            umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                        } else {
                            if (ret[3] != 0x06) {
                                UMLog.i(TAG, "notify failed firmware update (Block #" + num + "-1)");
                                umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                            } else {
                                UMLog.i(TAG, "Block #" + num + "-1 sent successfully.");
                            }
                        }
                        if (ret == null || ret[3] != 0x06) return;
                        data = new byte[3 + 256];
                        data[0] = 0x42;
                        data[1] = (byte) (num & 0xFF);
                        data[2] = (byte) (2 & 0xFF);
                        System.arraycopy(fm.getBlock(num), 2 * 1024, data, 3, 256);

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        ret = sendCommandFw(Common.getHexStringFromBytes(data));
                        if (ret == null) {
                            UMLog.i(TAG, "notify failed firmware update (Block #" + num + "-2)");
                            umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                        } else {
                            if (ret[3] != 0x06) {
                                UMLog.i(TAG, "notify failed firmware update (Block #" + num + "-2)");
                                umtMsg.onReceiveMsgUpdateFirmwareResult(303);
                            } else {
                                UMLog.i(TAG, "Block #" + num + "-2 sent successfully.");
                            }
                        }
                        if (ret == null || ret[3] != 0x06) return;
                    }

                    int currentProgress = (fm.N + 2) * 100 / (fm.N + 3);
                    umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
                    // The checksum block uses FF FF as block number and chunk index, and carries
                    // the first 256 bytes of fm.blockN.
                    byte[] data = new byte[3 + 256];
                    data[0] = 0x42;
                    data[1] = (byte) (0xFF & 0xFF);
                    data[2] = (byte) (0xFF & 0xFF);
                    System.arraycopy(fm.blockN, 0, data, 3, 256);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    ret = sendCommandFw(Common.base16Encode(data));
                    if (ret == null) {
                        UMLog.i(TAG, "notify failed firmware update (checksum block)");
                        umtMsg.onReceiveMsgUpdateFirmwareResult(304);
                    } else {
                        if (ret[3] != 0x06) {
                            UMLog.i(TAG, "notify failed firmware update ((checksum block))");
                            umtMsg.onReceiveMsgUpdateFirmwareResult(304);
                        } else {
                            UMLog.i(TAG, "Checksum block sent successfully.");
                            UMLog.i(TAG, "notify finished successfully");
                            umtMsg.onReceiveMsgUpdateFirmwareResult(301);
                        }
                    }
                }
            }
        }
    }
    /**
     * Heartbeat loop: it polls every 300 ms. Once more than 4000 ms have passed since the last
     * heartbeat, or since the thread started, it disables swipe and sends one wakeup chosen by
     * wakeup_option, which stays 1 here. It exits when isWakeupThreadRunning turns false or on
     * interrupt. Its finally block clears the flag, so isWakeup_Thread_Running() reads false once
     * it has ended.
     */
    class PAT_Wakeup_Runnable extends Thread {
		@Override
		public void run() {
			setName("Wakeup PAT-110 Thread Background");
			

			try {
				long timeBegin = System.currentTimeMillis();
				long lastTime = 0;
				long wakeup_heartbeat = 4000;
				byte[] command = {0x00};
				
				byte[] ret ; 
				int ret2;
				int wakeup_option = 0x01; // 2 is NULL Packet  ;  1 is Zero Packet  ; 0 is Get Version 
				int timeout = 5;
				// The outer loop only repeats the inner one, which has the same condition, so both
				// exit together once the flag is false.
				while (isWakeupThreadRunning) {
					while (isWakeupThreadRunning) {
					try {
						lastTime = System.currentTimeMillis() - timeBegin ;
						if(lastTime > wakeup_heartbeat)
						{
							timeBegin = System.currentTimeMillis();
                            _usb.disableSwipe();  //disable swipe
                            ret = null;
                            switch (wakeup_option){
                                case 2:
                                    ret2 = _usb.writeNothing();
                                    UMLog.i("**Wakeup: NULL Packet ** "+ lastTime,  " ret = "+ ret2 );
                                    break;
                                case 1:
                                    // Sends the single zero byte through the controller's wakeup
                                    // send, passing timeout 5.
                                    _usb.PAT_wakeup_sendCommand(command, timeout);
                                    UMLog.i("**Wakeup: Zero Packet **"+ lastTime ," Zero Packet  ");
                                    break;
                                case 0 :
                                    // Uses PAT_sendCommand rather than sendCommand, because
                                    // sendCommand would try to stop and join this very thread.
                                    ret = PAT_sendCommand("784601", timeout);
                                    UMLog.i("**Wakeup: Get Version **" ,  "Ret:"+ Common.getHexStringFromBytes(ret) );
                                    break;
                                default:
                                    break;
                            }



						}
						else
						{
							Thread.sleep(300);
						}
					} catch (InterruptedException e) {
						// An interrupt ends the thread at once; the finally block still clears the
						// flag.
						return;
					}
				}
				if(!isWakeupThreadRunning) break;
			}
				
				
				
			} catch (Exception e) {
				// Any other exception, including one from a controller call, ends the heartbeats;
				// it is only printed.
				e.printStackTrace();
			} finally {

				isWakeupThreadRunning = false;

			}

		}
	}
}
