package com.zallatia.device;

import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {

	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	
	public static double emv_amount = 1.00;
    public static double emv_amtOther = 0.00;
    public static int emv_type = 0x00;
    public static int emv_timeout = 30;
    public static byte[] emv_tags = null;
    public static boolean isTransactionRead = false;
    public static boolean _isFastEMV = false;
    private static boolean autoAuthentication = true;
    public static boolean _isTTK = false;
    public static boolean _isSRED = false;

    private IDTMSRData cardData;
    private Map<String, String> emvTags;
	
	private IDTechUsbHid			_usb					= null;
	private IDTechBluetooth			_bt						= null;
    private IDTechBluetoothLE		_btle					= null;
	private byte transactionInterface = 4;
	private Handler handler;
	private Runnable runnableStartMSRSwipe_3in1;
	private Runnable runnableSwipeTimeOut;
	private Runnable runnableSwipeFailed;
	private Runnable runnableSwipeError;
	
	private OnReceiverListener m_recListener;
	
	private boolean activateTransaction = false;
    private int timeout;
    private boolean isDeviceTransaction;
    private ReaderInfo.DEVICE_TYPE connectedDevice;
    private int cardSwipeErrorCode;
    
	/**
	 * Runs one MSR or combined swipe and returns a status: 1 when no device is connected, 21 when
	 * the response is missing or never arrives, 3 on swipe timeout, 10 on status 0x0A outside a
	 * 0x02 response, 0xEEnn for other swipe errors, 0 or the swipe status on success, otherwise
	 * the returnACK value. Many paths also clear isCommandRunning and activateTransaction before
	 * returning.
	 */
	private int msr_transaction() {
		
		cancelTransaction = false;
		
		if(!device_isConnected()) {
        	return 1;
        }
		
		int ret;
		
		ResDataStruct respData = new ResDataStruct();
		byte[] tlv = Common.encodeTags(emvTags, timeout);
		
		long expireTime = 0L;
		TaskManager.TaskStartRet tsRet;
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		
		activateTransaction = true;
		if(cancelTransaction) {
			tsRet = TaskManager.TaskStartRet.SUCCESS;
		}
		
		// special handling for VP8800
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			// P2 layout: 2-byte big-endian timeout, interface byte, three zero bytes, then the TLV
			// without its first byte. This gives 6 + (tlv.length - 1) = tlv.length + 5 bytes, e.g.
			// timeout 30 gives 0x00 0x1E. The TLV must hold at least one byte or the copy length
			// goes negative.
			byte[] P2 = new byte[tlv.length+5];
			P2[0] = (byte) (timeout >> 8);
			P2[1] = (byte) (timeout & 0xFF);
			P2[2] = transactionInterface;
			P2[3] = (byte) 0x00;
			P2[4] = (byte) 0x00;
			P2[5] = (byte) 0x00;
			System.arraycopy(tlv, 1, P2, 6, tlv.length-1);
			// The deadline is two seconds past the reader timeout, e.g. timeout 30 gives now +
			// 32000 ms.
			expireTime = System.currentTimeMillis()+(timeout+2)*1000;
			tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x05, P2)), timeout, respData);
			// Status is read from byte 11, so more than 11 bytes are needed. The contact attribute
			// at byte 14 is read only when the response is long enough for it.
			if (respData.resData != null && respData.resData.length > 11) {
				int msrEMVStatus = respData.resData[11];
				int contactAttribute = 0;
				if (respData.resData.length > 14) {
					contactAttribute = respData.resData[14];
				}
				// Any of attribute bits 0x19, or a status other than 0x00, 0x30 or 0x59, leaves
				// this branch to the generic handling below. Only status 0x23 first sends the
				// extra 03 03 command.
				if (((contactAttribute & 0x19) != 0x00) || (msrEMVStatus != 0x00 && msrEMVStatus != 0x30 && msrEMVStatus != 0x59)) {
					if (respData.resData[11] == 0x23) {
						expireTime = System.currentTimeMillis()+(timeout+2)*1000;
						ResDataStruct respData2 = new ResDataStruct();
			    		sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x03, new byte[1])), timeout, respData2);
					}
				} else {
					IDTEMVData cardData = new IDTEMVData();

					// The status byte is rewritten before returnACK sees it: 0x00 keeps 0 with
					// result 2, 0x30 becomes 0x63 with result 4, and 0x59 becomes 0 with result 16
					// and auto-authentication off.
					if (msrEMVStatus == 0x00) {
						cardData.result = 2;
						respData.resData[11] = 0x00;
					} else if (msrEMVStatus == 0x30) {
						cardData.result = 4;
						respData.resData[11] = 0x63;
					} else {
						emv_setAutoAuthenticateTransaction(false);
						cardData.result = 16;
						respData.resData[11] = 0x00;
					}
					
					int iEMVDataLen = -1;
					if (respData.resData.length > 18) {
						// Big-endian length in bytes 12-13, minus one, e.g. 0x01 0x05 gives 261 -
						// 1 = 260. With 18 bytes or fewer it stays -1 and no EMV data is copied.
						iEMVDataLen = (respData.resData[13] & 0xFF) + ((respData.resData[12] & 0xFF) * 256) - 1;
					}
					// Data starts at byte 15; this keeps the copy inside the response.
					if (iEMVDataLen >= 0 && iEMVDataLen <= respData.resData.length - 15) 
					{
						byte[] emvData = new byte[iEMVDataLen];
						System.arraycopy(respData.resData, 15, emvData, 0, emvData.length);
						
						// Bit 0 of the attribute gives the card type and bit 1 the encryption
						// mode.
						cardData.cardType = (contactAttribute & 0x01);
						cardData.encryptionMode = (contactAttribute>>1 & 0x01);
						
						Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(emvData);
						if(TLVDict != null) {
							cardData.unencryptedTags = TLVDict.get("tags");
							cardData.encryptedTags = TLVDict.get("encrypted");
							cardData.maskedTags = TLVDict.get("masked");
						}
						
						// The field gets a fresh object holding only the result; the local
						// cardData above is a different variable.
						this.cardData = new IDTMSRData();
		    			this.cardData.result = cardData.result;
					}
					
					// State flags are reset before the listener call, so they already read idle
					// inside the callback.
					isCommandRunning = false;
		        	activateTransaction = false;
		        	readyForCardSwipe = true;
		        	
		        	IDTEMVData emvData = checkBypassCompletion(cardData);
					m_recListener.emvTransactionData(emvData);
					
		        	return this.returnACK(tsRet, respData);
				}
			}
		} else {
			expireTime = System.currentTimeMillis()+(timeout+2)*1000;
	    	tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x40, tlv)), timeout, respData);
		}
		
		// NEO2 readers: on a 02 63 response, read the rest of the transaction data
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
			
	    	if(respData!=null && respData.resData != null && respData.resData.length>11){
	    		// A 02 63 reply means more data follows. It is read into the same respData over
	    		// the selected transport, with isTransactionRead set only for the duration of the
	    		// read.
	    		if(respData.resData[10]==0x02 && respData.resData[11]==0x63) {
	    			if (isBluetoothDeviceSelected()) {
	    				long startTime = System.currentTimeMillis();
	    				isTransactionRead = true;
	    				_bt.readMessage(timeout, startTime, respData);
	    				isTransactionRead = false;
	    			} else if (isBluetoothLEDeviceSelected()) {
	    				long startTime = System.currentTimeMillis();
	    				isTransactionRead = true;
	    				_btle.readMessage(timeout, startTime, respData, true);
	    				isTransactionRead = false;
	    			} else {
	    				long startTime = System.currentTimeMillis();
	    				emvCancelTransaction = false;
	    				isTransactionRead = true;
	    				_usb.readMessage(timeout, startTime, respData, true);
	    				isTransactionRead = false;
	    			}
	    			
	    			// Responses of 14 bytes or fewer stay MSR. Otherwise bit 0x08 of byte 14 must
	    			// be set and the tag string absent for MSR. Anything else goes to
	    			// emv_secondResponse and returns 0.
	    			boolean isMSR = true;
	    			if(respData.resData.length>14) {
	    				if ((respData.resData[14] & 0x08) == 0x08) {
	    					String tmp = Common.base16Encode(respData.resData).toUpperCase(Locale.US);
	    					boolean isFallbackToMSR = tmp.contains("9F390180");
	    					if (isFallbackToMSR) {
	    						isMSR = false;
	    					} else {
	    						isMSR = true;
	    					}
	    				} else {
	    					isMSR = false;
	    				}
	    			}

	    			if (!isMSR) {
	    				emv_secondResponse(timeout+2, 4, respData);
	    				readyForCardSwipe = true;
	    				return 0;
	    			} 
	    		}
	    	}
		}

		// Bad swipes are skipped only for a started, uncancelled command, bounded by expireTime.
		if(tsRet==TaskManager.TaskStartRet.SUCCESS && !cancelTransaction) {
        	msr_skipBadSwipe(respData, expireTime);
        }
			
		if(cancelTransaction) {
			tsRet = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
			ret = 0;
		} else {
			if (tsRet == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					if (!cancelTransaction) {
						isCommandRunning = false;
						return 21;
					}
					tsRet = TaskManager.TaskStartRet.SUCCESS;
				}

				// A lone 0x00 byte is handled as a swipe timeout. The listed readers are sent the
				// 05 01 stop command first, and the method returns 3.
				if (respData.resData.length == 1 && respData.resData[0] == (byte)0x00) {
					// stop the MSR swipe unless the transaction is being cancelled
					if (!cancelTransaction) {
						if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
							tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
									(byte) 0x05, (byte) 0x01, new byte[0])), 0,
									respData);
	
						}
	
						activateTransaction = false;
						this.handler.post(this.runnableSwipeTimeOut);
	
						isCommandRunning = false;
						return 3;
					}
					tsRet = TaskManager.TaskStartRet.SUCCESS;
				}
				
				// In burst plus auto-poll mode, contactless data is reported with 0. Byte 11 equal
				// to 8 counts as timeout and returns 3. Anything else falls through to returnACK.
				if (((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && !_isSRED) ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && isBurstModeOn && isAutoPollOn) {
					// check for CTLS card and notify, otherwise, keep going
					if (respData.resData.length > 0) {
						cardData = new IDTMSRData();
						activateTransaction = false;
						if(Common.processCTLSData(respData.resData, cardData)) {
							cardData.result = 0;
				        	this.handler.post(this.runnableStartMSRSwipe_3in1);
				        	isCommandRunning = false;
							return 0;
						} else if (cardData.cardData.length > 11 && cardData.cardData[11] == (byte)8) {
							if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
								tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, respData);
							}
							activateTransaction = false;
							this.handler.post(this.runnableSwipeTimeOut);
							isCommandRunning = false;
							return 3;
						}
					}
				} else {
					int swipeSwitch;
					int transactionResp;
					
					// Both bytes are signed when widened to int, so 0xA3 arrives as a negative
					// value. That is why the check below compares with (byte) 0xA3, and why the
					// error code masks with 0x00ff.
					int len = respData.resData.length;
					if(len>11) {
						swipeSwitch = respData.resData[11];
						transactionResp = respData.resData[10];

					    if (((swipeSwitch == 0) || (swipeSwitch == 0x23)
								|| (swipeSwitch == 0x0A) || (swipeSwitch == 0x57))
								&& transactionResp == 0x02) {

						    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				    			
					    		ResDataStruct respData2 = new ResDataStruct();
					    		tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x03, new byte[1])), timeout, respData2);
						    }

							cardData = new IDTMSRData();
							activateTransaction = false;

							int iEMVDataLen = 0;
							if (len > 13) {
								iEMVDataLen = (int) ((respData.resData[12] & 0xFF) << 8)
										| (int) (respData.resData[13] & 0xFF);
							}

							// Total length must be 16 + data length, e.g. 100 data bytes need 116.
							// On a mismatch the result becomes 0x8300.
							if ((16 + iEMVDataLen) == respData.resData.length) {
								// length of respdata is correct
								 if(_isTTK){
						    		 cardData.result = 17;
						    	 }
								Common.parseCardData3in1(respData.resData, cardData);
								
								// After parsing, the result is 0. Status 0x0A is the exception: it
								// becomes 131 when both tag strings occur and otherwise stays
								// 0x0A.
								if(swipeSwitch == 0x0A) {
									String temp = Common.base16Encode(respData.resData).toUpperCase(Locale.US);
									if((temp.contains("9F0607A0000001523010"))&&(temp.contains("9F710200A7"))) {
										swipeSwitch = 131;
									}
								} else {
									swipeSwitch = 0;
								}
							} else {
								swipeSwitch = 0x8300;
							}

							cardData.result = swipeSwitch;
							
							// For fast EMV with a chip present, the swipe is dropped and an EMV
							// transaction is started from the static emv_* settings. The pause
							// sits between clearing the flags and starting.
							if (this.cardData.iccPresent && isDeviceTransaction && _isFastEMV) {
								isCommandRunning = false;
								readyForCardSwipe = true;
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// ignore interruption
								}
								
								emv_setAutoAuthenticateTransaction(true);
								emv_setAutoCompleteTransaction(true);
								ret = emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags, false, true);
								return ret;
							}

							this.handler.post(this.runnableStartMSRSwipe_3in1);
				        	isCommandRunning = false;
							return swipeSwitch;
						} else if (swipeSwitch == ((byte) 0xA3)) {
							if (isDeviceTransaction) {
								this.cardSwipeErrorCode = 0xEEA3;
								activateTransaction = false;
								this.handler.post(this.runnableSwipeError);

								isCommandRunning = false;

								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// ignore interruption
								}
								
								ret = emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags, false);
								return ret;
							}
						} else if (swipeSwitch == 0x00 && transactionResp == 0x00 && isDeviceTransaction) {
							activateTransaction = false;
							readyForCardSwipe = true;

							int iEMVDataLen = 0;
							if (len > 13) {
								iEMVDataLen = (int) ((respData.resData[12] & 0xFF) << 8)
										| (int) (respData.resData[13] & 0xFF);
							}

							if ((16 + iEMVDataLen) == respData.resData.length) {
								String temp = Common.base16Encode(respData.resData).toUpperCase(Locale.US);
								if (temp.contains("DFEE25020010")) {
									byte contactAttribute = (respData.resData[14]);
									IDTEMVData result = new IDTEMVData();
									result.result = 16;
									result.cardType = (contactAttribute & 0x01);
									result.encryptionMode = (contactAttribute>>1 & 0x01);
									byte[] tlvData = new byte[iEMVDataLen];
									System.arraycopy(respData.resData, 15, tlvData, 0, tlvData.length);

									Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tlvData);
									if(TLVDict != null) {
										result.unencryptedTags = TLVDict.get("tags");
										result.encryptedTags = TLVDict.get("encrypted");
										result.maskedTags = TLVDict.get("masked");
										// With auto-authentication off and no fast EMV, the data
										// goes to the listener and authentication is left to the
										// caller.
										if (!autoAuthentication && !_isFastEMV) {
											// authentication happens later, send IDTEMVData using listener event
											isCommandRunning = false;
											IDTEMVData emvData = checkBypassCompletion(result);
											m_recListener.emvTransactionData(emvData);
											return swipeSwitch;
										}
										ret = this.emv_authenticateTransaction(null);
										// Parsed MSR data is attached only when the authentication
										// result's low byte is 0x63.
										if ((ret & 0xFF) == 0x63) {
											this.cardData = new IDTMSRData();
											Common.parseCardData3in1(respData.resData, cardData);
											result.msr_cardData = cardData;
											return swipeSwitch;
										}
										result.result = 0x5025;
										return swipeSwitch;
									}
								}
							}
						}
						
						// Status 0x00 and 0x23 skip this block and end in returnACK.
						if (swipeSwitch != 0x00 && swipeSwitch != 0x23) {
							if (swipeSwitch == 0x08) {
								// timeout
								if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
									tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, respData);
								}

								activateTransaction = false;
								this.handler.post(this.runnableSwipeTimeOut);

								isCommandRunning = false;

								ret = 3;
								return ret;
							} else if (swipeSwitch == 0x0A) {
								tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, respData);
			
								activateTransaction = false;
								this.handler.post(this.runnableSwipeFailed);
			
								isCommandRunning = false;
								return 10;
							} else { // not success
								// Builds the code from the low byte of the status, e.g. status
								// 0x45 gives 0xEE45.
								this.cardSwipeErrorCode = 0xee00
										| (int) (swipeSwitch & 0x00ff);
								activateTransaction = false;
								this.handler.post(this.runnableSwipeError);
			
								isCommandRunning = false;
								return this.cardSwipeErrorCode;
							}
						}
					}
				}
				
			} else if (tsRet == TaskManager.TaskStartRet.NO_RESPONSE) {
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					tsRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, respData);
				}

				activateTransaction = false;
				this.handler.post(this.runnableSwipeTimeOut);

				isCommandRunning = false;

				ret = 21;
				return ret;
			}
			
			activateTransaction = false;
			if (cancelTransaction) {
				tsRet = TaskManager.TaskStartRet.SUCCESS;
				cancelTransaction = false;
			}
			// Any remaining outcome is reported through returnACK and kept as the swipe error
			// code.
			this.cardSwipeErrorCode = this.returnACK(tsRet, respData);
			isCommandRunning = false;
			ret = this.cardSwipeErrorCode;
		}
		
		return ret;
	}
	
	//this method processes the tags for fast EMV 
	public void processFastEMV(IDTMSRData cData) {
		if (!_isFastEMV) {
			if (cData != null) {
				cData.fastEMV = null;
			}
			return;
		}
		
		if(cData != null) {
			if(cData.isCTLS){
				//if CTLS, then process data
				if((cData.cardData != null) && (cData.cardData.length > 1)) {
					IDTEMVData emvData = new IDTEMVData();
					emvData.msr_cardData = new IDTMSRData();
					
					// The first byte of contactless card data is dropped before TLV parsing, so at
					// least two bytes are required.
					byte[] tlv = new byte[cData.cardData.length - 1];
					System.arraycopy(cData.cardData, 1, tlv, 0, tlv.length);
					Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tlv);
					if(TLVDict != null) {
						emvData.unencryptedTags = TLVDict.get("tags");
						emvData.encryptedTags = TLVDict.get("encrypted");
						emvData.maskedTags = TLVDict.get("masked");
					}
					
					processFastEMV(emvData);
					cData.fastEMV = emvData.msr_cardData.fastEMV;
				} else {
					if (cData != null) {
						cData.fastEMV = null;
					}
				}
			} else {
				if((cData.rawTrackData != null) && (cData.rawTrackData.length > 0)) {
					// Non-contactless cards carry the hex of the raw track data.
					cData.fastEMV = Common.base16Encode(cData.rawTrackData);
				} else {
					if (cData != null) {
						cData.fastEMV = null;
					}
				}
			}
		}
	}

}
