package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class IDT_Device {

	/**
	 * These flags are static, so they are shared by every instance and every connection.
	 */
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	private static boolean cancelPINEntry = false;
	
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	private IDTechUsbHid _usb = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;
	
	private boolean activateTransaction = false;

	private boolean readyForNextCommand;

	private OnReceiverListener m_recListener;
	private OnReceiverListenerPIN m_recListenerPIN;

	public static boolean _isFastEMV = false;

    private ReaderInfo.DEVICE_TYPE connectedDevice;

	public void processFastEMV(IDTEMVData cData){
		if(!_isFastEMV){
			if(cData.msr_cardData != null)
				cData.msr_cardData.fastEMV = null;
		}else{
			if(cData != null && cData.msr_cardData != null && cData.msr_cardData.iccPresent == false && cData.msr_cardData.rawTrackData != null && cData.msr_cardData.rawTrackData.length > 0){
				// With no ICC present and result 17, fastEMV is just the wrapped track data, and
				// no tags are retrieved.
				if(cData.result == 17){
					byte[] tmpData = Common.makeCommand(Common.base16Encode(cData.msr_cardData.rawTrackData));
					cData.msr_cardData.fastEMV = Common.getHexStringFromBytes(tmpData);
					return;
				}
			}
			
			Map<String, Map<String, byte[]>> retrievedTags = new HashMap<String, Map<String, byte[]>>();

			if(cData != null && cData.msr_cardData != null && cData.msr_cardData.rawTrackData != null
					&& cData.msr_cardData.rawTrackData.length > 0){
				readyForNextCommand = true;
				emv_retrieveTransactionResult(Common.getByteArray("4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5D"), retrievedTags);
			}else{
				cData.msr_cardData = new IDTMSRData();
				readyForNextCommand = true;
				emv_retrieveTransactionResult(Common.getByteArray("4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5DDFEE23"), retrievedTags);
			}
			Map<String, byte[]> tags = retrievedTags.get("tags");
			Map<String, byte[]> maskedTags = retrievedTags.get("masked");  
			Map<String, byte[]> encryptedTags = retrievedTags.get("encrypted");
			
			byte[] tmpHexData;
			Map<String, byte[]> tmpTags = new HashMap<String, byte[]>();
			
			// Start processing the incoming data.
			if(tags == null){
				tags = new HashMap<String, byte[]>();
			}
			if(maskedTags == null){
				maskedTags = new HashMap<String, byte[]>();
			}
			if(encryptedTags == null){
				encryptedTags = new HashMap<String, byte[]>();
			}
			// Values carried in cData take priority over the values just retrieved from the device
			// for the same tag.
			if(cData.unencryptedTags != null && cData.unencryptedTags.isEmpty() == false){
				Set<String> keys = cData.unencryptedTags.keySet();
				for(String key : keys){
					if(tags.containsKey(key)){
						tags.remove(key);
					}
					tags.put(key, cData.unencryptedTags.get(key));
				}
			}
			if(cData.maskedTags != null && cData.maskedTags.isEmpty() == false){
				Set<String> keys = cData.maskedTags.keySet();
				for(String key : keys){
					if(maskedTags.containsKey(key)){
						maskedTags.remove(key);
					}
					maskedTags.put(key, cData.maskedTags.get(key));
				}
			}
			if(cData.encryptedTags != null && cData.encryptedTags.isEmpty() == false){
				Set<String> keys = cData.encryptedTags.keySet();
				for(String key : keys){
					if(encryptedTags.containsKey(key)){
						encryptedTags.remove(key);
					}
					encryptedTags.put(key, cData.encryptedTags.get(key));
				}
			}

			//first convert encrypted tags.
			if(encryptedTags != null && encryptedTags.isEmpty() == false){
				Set<String> keys = encryptedTags.keySet();
				for(String key : keys){
					if(tags.containsKey(key)){
						tags.remove(key);
					}
					tags.put(key, encryptedTags.get(key));
				}
			}

			// Tags with null or empty values are dropped here and never reach the encoded output.
			if(tags != null && tags.isEmpty() == false){
				Set<String> keys = tags.keySet();
				for(String key : keys){
					tmpHexData = tags.get(key);
					if(tmpHexData != null && tmpHexData.length > 0){
						tmpTags.put(key, tmpHexData);
					}
				}
			}

			//for masked tags.
			if(maskedTags.containsKey("57")){
				tmpHexData = tags.get("57");
				if(tmpHexData != null && tmpHexData.length > 0){
					if(!tmpTags.containsKey("DFEF5D")){
						tmpTags.put("DFEF5D", tmpHexData);
					}
				}
			}

			// Same rule for 5A, copied to DFEF5B.
			if(maskedTags.containsKey("5A")){
				tmpHexData = tags.get("5A");
				if(tmpHexData != null && tmpHexData.length > 0){
					if(!tmpTags.containsKey("DFEF5B")){
						tmpTags.put("DFEF5B", tmpHexData);
					}
				}
			}

			// DFEE23 is only derived from the raw track data when the retrieved or supplied tags
			// did not already provide it.
			if(cData != null && cData.msr_cardData != null && cData.msr_cardData.rawTrackData != null
					&& cData.msr_cardData.rawTrackData.length > 0 && !tmpTags.containsKey("DFEE23")){
				//convert rawTrackData
				if((cData.msr_cardData.rawTrackData[0]&0x80) == 0x80 || (cData.msr_cardData.rawTrackData[0]&0x90) == 0x90 || (cData.msr_cardData.rawTrackData[0]&0xC0) == 0xC0){
					byte[] hexPANTags = Common.base16Encode(cData.msr_cardData.rawTrackData);
					tmpHexData = Common.makeCommand(hexPANTags);
					tmpTags.put("DFEE23", tmpHexData);
				}else{
					tmpTags.put("DFEE23", cData.msr_cardData.rawTrackData);
				}

			}

			StringBuilder fastEMV_STR = new StringBuilder();
			StringBuilder resetFastEMV_STR = new StringBuilder();
			// DFEE25, DFEE26 and DFEE12 are always written first, in that order, and removed from
			// tmpTags so the general encoding below does not repeat them.
			if(tmpTags.containsKey("DFEE25")){
				tmpHexData = tmpTags.get("DFEE25");
				resetFastEMV_STR.append("DFEE25");
				byte[] length = new byte[1];
				// The length is written as a single byte, so values must stay below 256; 300 bytes
				// would wrap and be written as 2C.
				length[0] = (byte)tmpHexData.length;
				resetFastEMV_STR.append(Common.getHexStringFromBytes(length));
				resetFastEMV_STR.append(Common.getHexStringFromBytes(tmpHexData));
				tmpTags.remove("DFEE25");
			}

			if(tmpTags.containsKey("DFEE26")){
				tmpHexData = tmpTags.get("DFEE26");
				resetFastEMV_STR.append("DFEE26");
				byte[] length = new byte[1];
				length[0] = (byte)tmpHexData.length;
				resetFastEMV_STR.append(Common.getHexStringFromBytes(length));
				resetFastEMV_STR.append(Common.getHexStringFromBytes(tmpHexData));
				tmpTags.remove("DFEE26");
			}
			if(tmpTags.containsKey("DFEE12")){
				tmpHexData = tmpTags.get("DFEE12");
				resetFastEMV_STR.append("DFEE12");
				byte[] length = new byte[1];
				length[0] = (byte)tmpHexData.length;
				resetFastEMV_STR.append(Common.getHexStringFromBytes(length));
				resetFastEMV_STR.append(Common.getHexStringFromBytes(tmpHexData));
				tmpTags.remove("DFEE12");
			}

			// This keeps the order in which keys leave tmpTags, which is a HashMap, so the output
			// order is not the order of insertion.
			Map<String, String> strTags = new LinkedHashMap<String, String>();
			Set<String> keys = tmpTags.keySet();
			String key = null;
			String val = null;
			for(Iterator<String> iter = keys.iterator(); iter.hasNext();){
				key = iter.next();
				tmpHexData = tmpTags.get(key);
				// The value is fetched under the old key before renaming. Two old tags can map to
				// one new tag, such as DF02 and FFEE1F both becoming DFEE02, and then the later
				// one in iteration order wins.
				key = updateTag(key);
				
				if(tmpHexData == null || tmpHexData.length == 0){ 
					strTags.put(key, "");
				}else{
					val = Common.getHexStringFromBytes(tmpHexData);
					strTags.put(key, val);
				}
			}

			tmpHexData = Common.encodeTags(strTags, 30);
			String fastEMV = Common.getHexStringFromBytes(tmpHexData);
			fastEMV_STR.append(resetFastEMV_STR);
			// Only the first two hex characters are cut, so the fixed DFEE25, DFEE26 and DFEE12
			// entries placed in front are never shortened.
			fastEMV_STR.append(fastEMV.substring(2));//append the encoded tags without their first byte.

			// Locale.US keeps the upper-casing independent of the device's default locale.
			cData.msr_cardData.fastEMV = fastEMV_STR.toString().toUpperCase(Locale.US);
		}
	}

	/**
	 * updateTag()<br>
	 *
	 *
	 *	Maps a tag to its replacement tag, or returns it unchanged if there is none.
	 *
	 *
	 * 	@param oldTag - the tag to be mapped
	 */
	public String updateTag(String oldTag){
		// The table is rebuilt on every call. Results are not looked up again, so a mapping is
		// applied only once.
		Map<String, String> tagsTable = new LinkedHashMap<String, String>();
		tagsTable.put("DF01", "DFED26");
		tagsTable.put("DF02", "DFEE02");
		tagsTable.put("DF10", "DFEE10");
		tagsTable.put("DF11", "DFEE11");
		tagsTable.put("DF13", "DFEE13");
		tagsTable.put("DF14", "DFEE14");
		tagsTable.put("DF15", "DFEE04");
		tagsTable.put("DF17", "DFEE05");
		tagsTable.put("DF18", "DFEE06");
		tagsTable.put("DF19", "DFEE07");
		tagsTable.put("DF1F", "DFEE09");
		tagsTable.put("DF21", "DFEE0B");
		tagsTable.put("DF22", "DFEE0D");
		tagsTable.put("DF25", "DFEE0E");
		tagsTable.put("DF26", "DFEE0F");
		tagsTable.put("DF27", "DFEE3E");
		tagsTable.put("DF28", "DFEE28");
		tagsTable.put("DF29", "DFEE29");
		tagsTable.put("DF2A", "DFEE2A");
		tagsTable.put("DF2B", "DFEE2B");
		tagsTable.put("DF2C", "DFEE2C");
		tagsTable.put("DF30", "DFEE30");
		tagsTable.put("DF31", "DFEE31");
		tagsTable.put("DF32", "DFEE32");
		tagsTable.put("DF33", "DFEE33");
		tagsTable.put("DF40", "DFEE40");
		tagsTable.put("DF41", "DFEE41");
		tagsTable.put("DF42", "DFEE42");
		tagsTable.put("DF43", "DFEE43");
		tagsTable.put("DF45", "DFEE45");
		tagsTable.put("DF46", "DFEE46");
		tagsTable.put("DF47", "DFEE47");
		tagsTable.put("DF48", "DFEE48");
		tagsTable.put("DF49", "DFEE49");
		tagsTable.put("DF4E", "DFEE4E");
		tagsTable.put("DF50", "DFEE50");
		tagsTable.put("DF52", "DFEE52");
		tagsTable.put("DF55", "DFEE55");
		tagsTable.put("DF56", "DFEE56");
		tagsTable.put("DF57", "DFEE57");
		tagsTable.put("DF58", "DFEE58");
		tagsTable.put("DF5A", "DFEE5A");
		tagsTable.put("DF5B", "DFEE5B");
		tagsTable.put("DF5C", "DFEE5C");
		tagsTable.put("DF5D", "DFEE5D");
		tagsTable.put("DF5E", "DFEE5E");
		tagsTable.put("DF5F", "DFEE5F");
		tagsTable.put("DF60", "DFEE60");
		tagsTable.put("DF61", "DFEE61");
		tagsTable.put("DF62", "DFEE62");
		tagsTable.put("DF63", "DFEE63");
		tagsTable.put("DF64", "DFEE64");
		tagsTable.put("DF65", "DFEE65");
		tagsTable.put("DF66", "DFEE66");
		tagsTable.put("DF68", "DFEE68");
		tagsTable.put("DF69", "DFEE69");
		tagsTable.put("DF6A", "DFEE6A");
		tagsTable.put("DF6C", "DFEE6C");
		tagsTable.put("DF6D", "DFEE6D");
		tagsTable.put("DF6E", "FFEE09");
		tagsTable.put("DF6F", "DFEE6F");
		tagsTable.put("DF70", "DFEE70");
		tagsTable.put("DF71", "DFEE71");
		tagsTable.put("DF72", "DFEE72");
		tagsTable.put("DF73", "DFEE73");
		tagsTable.put("DF74", "DFEE74");
		tagsTable.put("DF75", "DFEE75");
		tagsTable.put("DF76", "DFEE76");
		tagsTable.put("DF77", "DFEE77");
		tagsTable.put("DF78", "DFEE78");
		tagsTable.put("DF79", "DFEE79");
		tagsTable.put("DF7A", "DFEE7A");
		tagsTable.put("DF7B", "DFEE7B");
		tagsTable.put("DF7C", "DFEE7C");
		tagsTable.put("DF7D", "DFEE7D");
		tagsTable.put("DF7F", "DFEE7F");
		tagsTable.put("FF69", "FFEE69");
		tagsTable.put("FF70", "DFEF09");
		tagsTable.put("FF71", "DFEF14");
		tagsTable.put("FF74", "DFEF0F");
		tagsTable.put("FF75", "DFEF10");
		tagsTable.put("FF76", "DFEF11");
		tagsTable.put("FF77", "DFEF15");
		tagsTable.put("FF78", "DFEF1B");
		tagsTable.put("FF79", "DFEF03");
		tagsTable.put("FF7A", "DFEF1D");
		tagsTable.put("FF7B", "DFEE03");
		tagsTable.put("FF7C", "DFEF12");
		tagsTable.put("FF7D", "DFEF13");
		tagsTable.put("FFE0", "DFEE4A");
		tagsTable.put("FFE1", "DFEE4B");
		tagsTable.put("FFE2", "DFEE4C");
		tagsTable.put("FFE3", "DFEE4D");
		tagsTable.put("FFE4", "DFEE2D");
		tagsTable.put("FFE5", "DFEE2E");
		tagsTable.put("FFE6", "DFEE2F");
		tagsTable.put("FFE7", "DFEE4F");
		tagsTable.put("FFE8", "DFEE53");
		tagsTable.put("FFE9", "DFEE54");
		tagsTable.put("FFEA", "DFEE59");
		tagsTable.put("FFEE12", "DFEE12");
		tagsTable.put("FFEE13", "DFEF17");
		tagsTable.put("FFEE14", "DFEF18");
		tagsTable.put("FFEE1C", "DFEF19");
		tagsTable.put("FFEE1D", "DFEE1D");
		tagsTable.put("FFEE1E", "DFEE0A");
		tagsTable.put("FFEE1F", "DFEE02");
		tagsTable.put("FFEE20", "DFEE5C");
		tagsTable.put("FFF0", "DFEE67");
		tagsTable.put("FFF1", "DFEE34");
		tagsTable.put("FFF2", "DFEE6B");
		tagsTable.put("FFF3", "DFEE44");
		tagsTable.put("FFF4", "DFEE35");
		tagsTable.put("FFF6", "DFEE6E");
		tagsTable.put("FFF7", "DFEE7E");
		tagsTable.put("FFF8", "DFEE37");
		tagsTable.put("FFF9", "DFEE1C");
		tagsTable.put("FFFA", "DFEF29");
		tagsTable.put("FFFB", "DFEE38");
		tagsTable.put("FFFC", "DFEE39");

		if(tagsTable.containsKey(oldTag)){
			return tagsTable.get(oldTag);
		}

		// Tags without an entry pass through unchanged.
		return oldTag;
	}

	/**
	 * ctls_cancelTransaction()<br>
	 *
	 *
	 *	Cancels any in-progress Contactless Transactions.
	 *
	 *
	 * @return The status code of the command.
	 */
	public int ctls_cancelTransaction(){
		return msr_cancelMSRSwipe();
	}
	/**
	 * msr_cancelMSRSwipe()<br>
	 *
	 *
	 *	Send command to reader to cancel any Msr transactions. (Contactless, Contact, etc.)
	 *
	 *
	 * @return The status code of the command.
	 */
	public int msr_cancelMSRSwipe()
	{
		ResDataStruct respData = new ResDataStruct();
		int err = 0;
		// This is a single-pass block: each break jumps to the final return of err.
		do
		{
			// The flag is raised before anything is sent. When a transaction is active, the 500 ms
			// pause comes before stopping the waiting task.
			cancelTransaction = true;
			if (activateTransaction)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			stopWaitingTask();
			// For these readers no command is sent, and err stays 0.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
			{
				readyForCardSwipe = true;
				break;
			}
			respData = new ResDataStruct();
			isCommandRunning = true;
			waitForNotification();
			
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK){
				this.sendCommand_helper("05", 0, respData);
				isCommandRunning = false;
				readyForCardSwipe = true;
				break;
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				if(device_isConnected()){
					boolean cancelled = false;
					
					int numTimes = 0;
					TaskManager.TaskStartRet ret;
					// numTimes is 1 after the first pass, so the command is sent exactly once.
					do {
						ret = this.sendCommand_helper(Common.getHexStringFromBytes((Common.grsiP2Command((byte)0x05,(byte)0x01, new byte[]{}))), 0, respData);
						numTimes++;
						if(ret == TaskManager.TaskStartRet.NO_RESPONSE){
							err = 0x15;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						if(ret == TaskManager.TaskStartRet.SUCCESS){
							if(respData.resData == null){
								cancelTransaction = false;
								isCommandRunning = false;
								readyForCardSwipe = true;
								return 0x15;
							}
							// a single zero byte as the whole response
							if(respData.resData.length == 1 && respData.resData[0] == 0x00){
								if(numTimes >= 1){
									cancelTransaction = false;
									isCommandRunning = false;
									readyForCardSwipe = true;
									return 0x03;
								}
								err = 0x00;
							}else{
								err = 0x09;
								int e = respData.resData.length;
								// The status byte at index 11 and the cancelled flag at index 10
								// are read only when the response is longer than 11 bytes. Any
								// non-zero status becomes 0x09.
								if(e > 11){
									err = respData.resData[11];
									cancelled = respData.resData[10] == 0x05;
									if(err != 0){
										err = 0x09;
									}
								}
							}
						}
					} while (numTimes < 1 && (err==0 && !cancelled || err == 0x15));
					
					// While a transaction was active, only that flag is cleared and
					// cancelTransaction stays raised. Otherwise cancelTransaction is reset.
					if (activateTransaction)
						activateTransaction = false;
					else {
						cancelTransaction = false;
					}
					isCommandRunning = false;
					readyForCardSwipe = true;
					return returnACK(ret,respData);
				}else{
					cancelTransaction = false;
					isCommandRunning = false;
					readyForCardSwipe = true;
					err = 0x01;
					break;
				}
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){
				TaskManager.TaskStartRet ret = this.sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnACK(ret,respData);
			}
			
			else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				TaskManager.TaskStartRet ret = this.sendCommand_helper("02531A01300379", 0, respData);
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnACK(ret,respData);
			}else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				TaskManager.TaskStartRet ret = this.sendCommand_helper("7353011A0130", 0, respData);
				// On success, the first response byte is read and the command is resent once if
				// that byte is 0x15.
				if(ret == TaskManager.TaskStartRet.SUCCESS && respData.resData[0] == 0x15){
					ret = this.sendCommand_helper("7353011A0130", 0, respData);
				}
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnACK(ret,respData);
			}
			// Connected types not matched above fall through to this command.
			TaskManager.TaskStartRet ret = this.sendCommand_helper("734619", 0, respData);
			isCommandRunning = false;
			readyForCardSwipe = true;
			return returnACK(ret, respData);
		}
		while (false);
		return err;
	}
	
	/**
	 * readPINData(timeout)<br>
	 *
	 *
	 *	Reads PIN pad data from the device until a complete response arrives, PIN entry is cancelled
	 *	or the timeout passes, then reports the result to the listeners.
	 *
	 *
	 */
	private void readPINData(int timeout){
		ResDataStruct respData = new ResDataStruct();
		long startTime = System.currentTimeMillis();
		boolean isTimeout = false;
		// Polling continues until PIN entry is cancelled, the timeout passes, or a response of at
		// least 14 bytes arrives.
		while(cancelPINEntry == false){
			if(isBluetoothDeviceSelected()){
				long currenttTime = System.currentTimeMillis();
				_bt.readMessage(1, currenttTime, respData);
			}else if(isBluetoothLEDeviceSelected()){
				long currenttTime = System.currentTimeMillis();
				_btle.readMessage(1, currenttTime, respData, true);
			}else{
				long currenttTime = System.currentTimeMillis();
				// This flag is reset on every pass of the USB path only.
				emvCancelTransaction = false;
				_usb.readMessage(1, currenttTime, respData, true);
			}
			// A timeout of zero or less never expires, so only cancellation or a full response
			// ends the loop. A timeout of 30 means 30000 ms.
			if(timeout > 0){
				long endTime = System.currentTimeMillis();
				if((endTime - startTime) > timeout*1000){ //timeout is given in seconds
					isTimeout = true;
					break;
				}
			}
			// The timeout is checked before the length, so a response completing on the pass that
			// exceeds the timeout is still reported as a timeout.
			if(respData.resData != null && respData.resData.length >= 14)
				break;
		}
		convertIDG(respData, 0);
		isCommandRunning = false;
		// When PIN entry was cancelled, neither listener is called, although convertIDG has
		// already run.
		if(cancelPINEntry == false){
			if(isTimeout){
				m_recListener.timeout(3);
			}else{
				m_recListenerPIN.pinpadData(respData.resData);
			}
		}
	}
}
