package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.usb.IDTechUsbHid;
import com.zallatia.device.usb.IDTechUsbHidMsg;

public class IDT_Device {

    /* Input buffer */
    private IDTMSRData cardData;

    /* USB Variables */
    private IDTechUsbHid _usb = null;

    private final CommManagerAudio _umMan;
    private OnReceiverListener m_recListener;

    private boolean readyForNextCommand;

    private int timeout;

    private DEVICE_TYPE connectedDevice;

	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn  = false;
    public static boolean isNotificationOn = false;

    /* Global variables for EMV */
    public static boolean isCommandRunning = false;

	public static boolean isCheckingNotification = false;
    public static boolean readyForCardSwipe = true;
    public static double emv_amount = 1.00;
    public static int emv_type = 0x00;
    public static int emv_timeout = 30;
    public static byte[] emv_tags = null;
    public static boolean autoEMV = true;
    public static boolean cardSeated = false;

    public static boolean allowReceiverCallback = false;

    /****************************************************
     *               COMPLETION CALLBACKS
     ***************************************************/
    // ------------------------------------ UsbCallback ------------------------------------

    private class UsbCallback implements IDTechUsbHidMsg {

        @Override
        public void usb_onReceiveMsgConnected(){
			// In USB bypass mode the connect event is handled only once per grant of
			// allowReceiverCallback; clearing the flag makes later connect events return early
			// until it is set again.
			if(getUSBBypass()){
				if(!allowReceiverCallback){
					return;
				}
				allowReceiverCallback = false;
			}

            UMLog.i("IDT_Device::USB callback", "Connected");
            // A USB connect is ignored while the audio manager reports a connection; otherwise the
            // current session is closed before the listener hears of the new device.
            if(!_umMan.getState_isConnected() ){
                device_disconnect();
                m_recListener.deviceConnected();
                readyForNextCommand = true;
                if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA ||
				   connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II) {
                    // isCommandRunning stays true across wakeup and setup, so a card-data event
                    // arriving meanwhile returns at the command check instead of polling the ICC
                    // reader.
                    isCommandRunning = true;
                    Common.CheckIfNeedWakeup();

                    waitForNotification();
                    ResDataStruct respData = new ResDataStruct();
                    sendCommand_helper("7253012F0142", 0, respData);

                    icc_enable(true);
                    isNotificationOn = true;
                    isCommandRunning = false;
					if(connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II) {
						_usb.startListenCard();
					}
                } else if(connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III ||
                          connectedDevice == DEVICE_TYPE.DEVICE_VENDI ||
                          connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                          connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
                          connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                          connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB) {
					// In bootloader mode the terminal data queries are skipped, but the flags
					// below are still reset and listening still starts.
					if(!Common.getBootLoaderMode()){
						icc_passthroughOffICC();
	                    ResDataStruct respData = new ResDataStruct();
						int r = ctls_retrieveTerminalData(respData);
						// Terminal data is searched as hex text: either burst pattern turns burst
						// mode on and either auto-poll pattern turns auto poll on; a reply with
						// neither pattern turns both off.
						if((r == 0) && (respData.resData != null && respData.resData.length > 0)){
							String str = Common.base16Encode(respData.resData);
							if(str.contains("DFEE7E0101") || str.contains("FFF70101")){
								isBurstModeOn = true;
							} else {
								isBurstModeOn = false;
							}

							if(str.contains("DFED180100") || str.contains("DF891B0100")){
								isAutoPollOn = true;
							} else {
								isAutoPollOn = false;
							}
						} else {
	                        // If the first query fails or returns nothing, non-NEO2 devices get
	                        // the 0409 data command before one retry, and NEO2 retries directly;
	                        // if the retry also fails, both flags keep their earlier values.
	                        if(connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB){
	                        } else {
		                        device_sendDataCommand("0409", true, "", respData);
							}
		                    if(ctls_retrieveTerminalData(respData) == 0){
		                        if(respData.resData != null && respData.resData.length > 0){
		                            String str = Common.base16Encode(respData.resData);
		                            if(str.contains("DFEE7E0101") || str.contains("FFF70101")){
		                                isBurstModeOn = true;
		                            } else {
		                                isBurstModeOn = false;
		                            }

		                            if(str.contains("DFED180100") || str.contains("DF891B0100")){
		                                isAutoPollOn = true;
		                            } else {
		                                isAutoPollOn = false;
		                            }
								}
		                    }
						}
					}

                    // Clearing cardSeated on connect makes the first seated card seen afterwards
                    // start an EMV transaction when autoEMV is set.
                    cardSeated = false;
                    isCommandRunning = false;
                    _usb.startListenCard();
                }
            }
        }

        @Override
        public void usb_onReceiveMsgDisconnected() {
            UMLog.i("IDT_Device::USB callback", "Disconnected");
            _usb.stopListenCard();
            // Reset on disconnect so a later connection does not start with a command marked as
            // running or swipes blocked.
            isCommandRunning = false;
            readyForCardSwipe = true;
            m_recListener.deviceDisconnected();
        }

        @Override
        public void usb_onReceiveMsgCardData(IDTMSRData msrData) {
            UMLog.i("IDT_Device::USB callback", "Card Data Received");
            ResDataStruct respData;
            if(connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB ){
                if(msrData != null){
                    // Card bytes are copied into a fresh IDTMSRData before parsing, so the
                    // listener receives a separate object rather than msrData.
                    cardData = new IDTMSRData();
                    cardData.cardData = new byte[msrData.cardData.length];
                    System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
                    Common.parseEMVFormat1(msrData.cardData, cardData);
                    m_recListener.swipeMSRData(cardData);
                }
                respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                sendCommand_helper("7346E131", 0, respData);
                isCommandRunning = false;
                readyForCardSwipe = true;
            } else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
                if(msrData != null){
                    m_recListener.swipeMSRData(msrData);
                }
                respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                sendCommand_helper("7353011A0130", 0, respData);
                isCommandRunning = false;
                readyForCardSwipe = true;
            } else {
                if(msrData != null){
                    // Data starting 02 01 6B 4C is tagged with result 0xE600 and still reaches the
                    // listener through the result check below.
                    if(msrData.cardData != null && msrData.cardData.length > 3 && msrData.cardData[0] == 0x02 && msrData.cardData[1] == 0x01 && msrData.cardData[2] ==0x6b && msrData.cardData[3] == 0x4c) {
                        msrData.result = 0xE600;
                    } else if(msrData.cardData != null && msrData.cardData.length > 2 && msrData.cardData[0] == 0x03 && (byte)msrData.cardData[1] == (byte)0xA3) {
						// Data starting 03 A3: start the EMV transaction
						readyForCardSwipe = true;
						isCheckingNotification = false;
						// This path returns before the listener callback, so the data is not
						// reported as a swipe.
						emv_startTransaction(emv_amount, 0, emv_type, emv_timeout, emv_tags, false);
						return;
					} else if(isBurstModeOn == false && isAutoPollOn) {
                    // Get ICC Reader Status
                    if(connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ &&
                       connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
                       connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
                       connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                       connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB &&
                       connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT &&
                       connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
                       connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&
					   connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT ) {
                        // Other device types drop the event here with no listener callback.
                        return;
                    }

					// No poll while a command is in progress; readyForCardSwipe is left unchanged
					// in that case.
					if(isCommandRunning) {
						return;
					}
                    readyForCardSwipe = true;


                    // With burst off and auto poll on, a card-data event only triggers an ICC
                    // status poll and is never forwarded to the listener.
                    ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();

                    int ret = icc_getICCReaderStatus(iccStatus);

                    if(ret == 0) {
                        if(iccStatus.cardSeated) {
                            // An EMV transaction starts only on the change from not seated to
                            // seated, so a card left in the slot starts it once.
                            if(cardSeated) {
                                /** Same card at slot, no need do anything **/
                            } else {
                                /** First time detect card at slot **/
                                cardSeated = true;
                                if(autoEMV) {
                                    emv_startTransaction(emv_amount, 0, emv_type, emv_timeout, emv_tags, false);
                                }
                            }
                            cardSeated = true;
                        } else {    /** No card detected.  Clear the flag **/
                            cardSeated = false;
                        }
                    }
                    return;
					}

                    /** No callback for result code 0xEEA4 **/
                    if(msrData.result != 0xEEA4)
                        m_recListener.swipeMSRData(msrData);
                }
                // Swipes are re-armed even when msrData is null.
                readyForCardSwipe = true;
            }
        }

        @Override
        public void usb_onReceiveMsgSwipeTimeout(){
            UMLog.i("IDT_Device::USB callback", "Swipe timeout");
            m_recListener.timeout(24);
            ResDataStruct respData;
            if(connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB ){
                respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                sendCommand_helper("7346E131", 0, respData);
                isCommandRunning = false;
            } else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
                respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                sendCommand_helper("7353011A0130", 0, respData);
                isCommandRunning = false;
            }
        }

        @Override
        public void usb_onReceiveMsgGetResponse(byte [] resData){
            m_recListener.dataInOutMonitor(resData, true);
        }

        @Override
        public void usb_onReceiveMsgGetICCNotifyInfo(byte [] resData){
            String strMessage = "";

            // Only payloads of exactly 4 bytes are decoded; null, other lengths and unknown 4-byte
            // values reach the listener with an empty message.
            if(resData == null || resData.length != 4){
            } else {
                if(resData[0] == 0x4E && resData[1] == 0x20 && resData[2] == 0x00 && resData[3] == 0x00){
                    /* if ICC was removed from ICC Reader */
                    strMessage = "ICC card removed";
                } else if(resData[0] == 0x4E && resData[1] == 0x20 && resData[2] == 0x00 && resData[3] == 0x01){
                    /* if ICC was seated from ICC Reader */
                    strMessage = "ICC card seated";
                }
            }

            m_recListener.ICCNotifyInfo(resData, strMessage);
        }
    }   // UsbCallback
}
