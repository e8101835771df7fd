package com.zallatia.device;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.tasks.TaskManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IDT_Device {

	/**
	 * Creates and displays an InputField.
	 * @return Return Code
	 */
	public int lcd_createInputField(byte[] inputFieldListChunk, ResDataStruct retResult)
	{
		// A null retResult returns 27392 with no status stored. After that, the guards run in a
		// fixed order: busy 29696, then wrong device 20, then not connected 1. The first failing
		// guard decides the code.
		if(retResult == null)
			return 27392;
		
		if(!readyForNextCommand || !readyForCardSwipe){
			retResult.statusCode = 29696;
			return 29696;
		}
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			retResult.statusCode = 20;
			return 20;
		}

		if(!device_isConnected()){
			retResult.statusCode = 1;
			return 1;
		}

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.NO_RESPONSE;
		isCommandRunning = true;
		waitForNotification();

		// loopNum is incremented before the loop test, so the condition loopNum < 1 is false after
		// the first pass and the command is sent exactly once.
		int loopNum = 0;
		int cmdb = 0;
		int rt = 9;
		do {
			// A null chunk is sent as an empty payload rather than rejected.
			if (inputFieldListChunk == null) {
				inputFieldListChunk = new byte[0];
			}
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0x83, (byte) 0x1C, inputFieldListChunk)), 0, retResult);
			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (retResult.resData == null) {
					isCommandRunning = false;
					retResult.statusCode = 21;
					return 21;

				} else if (retResult.resData.length == 1
						&& retResult.resData[0] == 0x00) {
					isCommandRunning = false;
					retResult.statusCode = 3;
					return 3;
				}

				rt = 9;
				int dataLen = retResult.resData.length;
				// The status byte (index 11) and command byte (index 10) are read only from
				// responses of at least 12 bytes. Shorter ones keep rt at 9.
				if (dataLen > 11) {
					rt = retResult.resData[11];
					cmdb = retResult.resData[10];
				}
				if (rt != 0) {
					rt = 9;
				}
			}

		} while (loopNum < 1 && (rt != 0 || cmdb != (byte) 0x83));

		// returnACK reads the response before convertIDG rewrites it.
		int errCode = returnACK(r, retResult);
		convertIDG(retResult, 0);
		isCommandRunning = false;
		retResult.statusCode = errCode;
		return errCode;
	}

	/**
	 * Retrieves the value of an InputField.
	 * @return Return Code
	 */
	public int lcd_getInputFieldValue(byte[] nl, ResDataStruct retResult)
	{
		if(retResult == null)
			return 27392;
		
		if(!readyForNextCommand || !readyForCardSwipe){
			retResult.statusCode = 29696;
			return 29696;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			retResult.statusCode = 20;
			return 20;
		}

		if(!device_isConnected()){
			retResult.statusCode = 1;
			return 1;
		}
		
		// The field identifier must be exactly 4 bytes. Null or any other length returns 27392.
		if (nl==null || nl.length != 4) {
			retResult.statusCode = 27392;
			return 27392;
		}

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.NO_RESPONSE;
		isCommandRunning = true;
		waitForNotification();

		int loopNum = 0;
		int cmdb = 0;
		int rt = 9;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0x83, (byte) 0x1D, nl)), 0, retResult);
			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (retResult.resData == null) {
					isCommandRunning = false;
					retResult.statusCode = 21;
					return 21;

				} else if (retResult.resData.length == 1
						&& retResult.resData[0] == 0x00) {
					isCommandRunning = false;
					retResult.statusCode = 3;
					return 3;
				}

				rt = 9;
				if(retResult.resData.length > 11) {
					rt = retResult.resData[11];
					cmdb = retResult.resData[10];
				}
				if (rt != 0) {
					rt = 9;
				}
			}

		} while (loopNum < 1 && (rt != 0 || cmdb != (byte) 0x83));

		int errCode = returnACK(r, retResult);
		convertIDG(retResult, 0);
		isCommandRunning = false;
		
		// Each response byte becomes the char with the same value, 0 to 255. For example, 0x41
		// gives 'A' and 0xE9 gives 'é'.
		if(retResult.resData != null && retResult.resData.length > 0){
			retResult.stringArray =  new String[1];
			char[] ch =  new char[retResult.resData.length];
			for (int i = 0; i < ch.length; i++) {
				ch[i] = (char) (retResult.resData[i] & 0xff);
			}
			retResult.stringArray[0] = new String(ch);
		}
		retResult.statusCode = errCode;
		return errCode;
	}

	/**
	 * Maps a command outcome and its response to a return code. Anything other than SUCCESS is
	 * passed to returnResult.
	 */
	private int returnACK(TaskManager.TaskStartRet r,ResDataStruct srd)
	{
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			try {
				if (srd != null && srd.resData != null) {
					if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
							&& srd.resData.length == 3 && srd.resData[0] == 0x15
							&& srd.resData[1] == (byte) 0x81 && srd.resData[2] == 0x00) {
						return 3;
					}

					if (srd.resData.length == 1 && srd.resData[0] == 0x00) {
						return 3;
					}

					if(	connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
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
						// For these devices a non-zero byte 11 gives 0xEE00 plus that byte, so
						// 0x05 gives 0xEE05. A zero byte or a shorter response falls through to
						// returnResult, which gives 0 for SUCCESS.
						if (srd.resData.length > 11 && srd.resData[11] != 0)
							return (0xEE00 | srd.resData[11]);
					}
					else {
						int chkack = 0;
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || 
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
							chkack = Common.Response.checkUMACK(srd.resData);
						else
							chkack = Common.Response.checkACK(srd.resData);
						
						// checkACK or checkUMACK result 1 means success (0). Result 0 gives the
						// response's error code, or 10 on UniMag. Anything else gives 9.
						if (1 == chkack)
							return 0;
						else if (chkack == 0    && connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG )
						{
							return 10;
						}
						else if (chkack == 0)
							return Common.Response.ErrorCode(srd.resData);
						else
							return 9;
					}
			    } else {
					return 21;
				}
			} catch (Exception e) {
				return 9;
			}
		}
		
		return returnResult(r);
	}
	
	private int returnResult(TaskManager.TaskStartRet r)
	{
		// SDK_BUSY reports the code of the task already running, not a fixed value.
		if (r == TaskManager.TaskStartRet.SDK_BUSY) {
			return taskManager.getRuningTaskCode();
		} else if (r == TaskManager.TaskStartRet.NO_READER) {
			return 18;
		} else if (r == TaskManager.TaskStartRet.NO_CONFIG) {
			return 17;
		} else if (r == TaskManager.TaskStartRet.NOT_CONNECTED) {
			return 1;
		} else if (r == TaskManager.TaskStartRet.NOT_SUPPORTED) {
			return 20;
		} else if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
			return 21;
		} else if (r == TaskManager.TaskStartRet.BLE_CMD_OVERFLOW) {
			return 60941;
		} else if (r == TaskManager.TaskStartRet.SUCCESS) {
			return 0;
		} else {
			return 9;			
		}
	}
	
	/**
	 * Starts auto configuration
	 * @param strXMLFilename name of the XML configuration file
	 * @return Return Code
	 */
	public int autoConfig_start(String strXMLFilename)
	{
		if(!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (!isAudioDeviceSelected()) {
			return 20;
		}

		if(!isVolumeInControl())
		{
			return 22;
		}
		
		// The communication is attached and the player reset before the task starts, so it begins
		// on a fresh player.
		taskManager.setReaderXommunication(_umMan);
		_umMan.getIntern_IOManager().resetPlayer();
		TaskManager.TaskStartRet r = taskManager.task_start_autoConfig(strXMLFilename);
		return returnResult(r);
	}
	
	/**
	 * Stops auto configuration
	 */
	public void autoConfig_stop()
	{
		taskManager.task_stop();
	}
	
	/**
	 * Forces a waiting task to stop.
	 */
	public void stopWaitingTask() {
		TaskManager.RUNING_TASK runningTask = taskManager.getState_getRunningTask();
		// Only these task kinds are stopped. For any other running task this method does nothing.
		if (runningTask == TaskManager.RUNING_TASK.TASK_MSR
						|| runningTask == TaskManager.RUNING_TASK.TASK_EMVL2
						|| runningTask == TaskManager.RUNING_TASK.TASK_CONNECT
						|| runningTask == TaskManager.RUNING_TASK.TASK_COMMAND
						|| runningTask == TaskManager.RUNING_TASK.TASK_AUTO_CONFIG 
						|| runningTask == TaskManager.RUNING_TASK.TASK_RKI) {

			_umMan.getIntern_IOManager().notifyIoManager();
			taskManager.task_stop();
		}
	}
	
	/**
	 * Sets the MSR Swipe Card timeout in number of seconds (n). After <number> seconds, if a card is not swiped, time-out occurs.
	 * @param timeoutValue timeout in seconds
	 * @return result of setting the timeout
	 */
	public boolean setWaitingMSRResponseTimeout(int timeoutValue) {
		boolean re = taskManager.setWaitingResponseTimeout(0, timeoutValue);
		return re;
	}
	
	private boolean setWaitingEMVResponseTimeout(int timeoutValue) {
		// Passes the same index 0 as setWaitingMSRResponseTimeout.
		boolean re = taskManager.setWaitingResponseTimeout(0, timeoutValue);
		return re;
	}

	/**
	 * Sets the EMV APDU exchange timeout in number of seconds (n).
	 * @param timeoutValue timeout in seconds
	 * @return result of setting the timeout
	 */
	public boolean setWaitingExchangeAPDUResponseTimeout(int timeoutValue) {
		boolean re = taskManager.setWaitingResponseTimeout(2, timeoutValue);
		return re;
	}

	/**
	 * Sets the EMV PIN timeout in number of seconds (n). After <number> seconds, if a PIN entry is not received, a time-out occurs.
	 * @param timeoutValue timeout in seconds
	 * @return result of setting the timeout
	 */
	public boolean setWaitingPINResponseTimeout(int timeoutValue) {
		boolean re = taskManager.setWaitingResponseTimeout(1, timeoutValue);
		return re;
	}
	
	/**
	 * Registers the EMV listener
	 * @param evl listener to register
     */
	public void setEMVListener(OnReceiverListener evl) {
		// The listener is registered with both Common and IOManager.
		Common.setEMVListener(evl);
		IOManager.setEMVListener(evl);
	}

	/**
	 * Get supported status of the reader type
	 * @param reader_type reader type to query
	 * @return support status of the reader type
     */
	public ReaderInfo.SupportStatus getSupportStatus(ReaderInfo.DEVICE_TYPE reader_type)
	{
		ReaderInfo.SupportStatus supportStatus = _umMan.getInfo_supportStatus(reader_type);
		return supportStatus;
	}
	
	private boolean executingUniPayEMV = false;
	private boolean encryptedUniPay = false;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;
	/**
	 * Static, so CDOL values are shared by every IDT_Device instance.
	 */
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;
	
	public Map<String, byte[]> getUniPayEncryptedTags() {
		return encryptedTags;
	}
	
	public Map<String, byte[]> getUniPayMaskedTags() {
		return maskedTags;
	}
	
	/**
	 * Must run before parseR_APDU meets a masked or encrypted tag, because both maps start out
	 * null.
	 */
	public void startUniPayEMV() {
		executingUniPayEMV = true;
		encryptedTags = new HashMap<String, byte[]>();
		maskedTags = new HashMap<String, byte[]>();
	}
	
	/**
	 * Leaves the maps already collected in place.
	 */
	public void completeUniPayEMV() {
		executingUniPayEMV = true;
	}
	
	public void endUniPayEMV() {
		executingUniPayEMV = false;
	}
	
	public void setEncryptedUniPay(boolean isEncrypted) {
		encryptedUniPay = isEncrypted;
	}
	
	private boolean isMicrophoneReady() {
		// While a swipe is running, this returns true without opening a recorder.
		if (!msr_isSwipeCardRunning()) {

			AudioRecord _recorder;
			
			int[] samplingRates = new int[]{48000, 44100, 32000, 24000, 22050, 16000};
			int audioSource = MediaRecorder.AudioSource.MIC;
			int channelConfig = AudioFormat.CHANNEL_IN_MONO;
			int encodingBit = AudioFormat.ENCODING_PCM_16BIT;
			int sampleRate = 44100;
			
			// The first rate that passes the check decides the result. Later rates are not tried
			// even if opening the recorder fails.
			for (int samplingRate : samplingRates) {
				int bufSize = AudioRecord.getMinBufferSize (samplingRate, channelConfig, encodingBit) * 4;
				if (bufSize != AudioRecord.ERROR_BAD_VALUE && bufSize != AudioRecord.ERROR) {
					sampleRate = samplingRate;

					try {
						_recorder = new AudioRecord (audioSource, sampleRate, channelConfig, encodingBit, bufSize);
					} catch (IllegalArgumentException e) {
						return false;
					}

					if (_recorder == null) {
						return false;
					}
					if (_recorder.getState () != AudioRecord.STATE_INITIALIZED) {
						return false;
					}

					int returnVal = -1;

					_recorder.startRecording ();
					returnVal = _recorder.getRecordingState ();

					if (returnVal == AudioRecord.RECORDSTATE_RECORDING) {
						_recorder.stop ();
					}

					_recorder.release ();
					
					return returnVal == AudioRecord.RECORDSTATE_RECORDING;
				}
			}
			
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Rebuilds a successful R-APDU as one 70 template holding only plain tags, sorting masked and
	 * encrypted tags into their maps. Anything that is not a success response, or is truncated, is
	 * returned unchanged as the same array.
	 */
	public byte[] parseR_APDU(byte[] source) {
		
		byte[] result = source;
		
		// Processing requires at least 3 bytes ending in status word 90 00.
		if (source.length >= 3 && (source[source.length - 2] & 0xff) == 0x90 && (source[source.length - 1] & 0xff) == 0x00) {

			byte[] target = new byte[1];
			
			String strOriginal = Common.getHexStringFromBytes(source);
			UMLog.i("EMV_KERNEL", "R-APDU Parse Original: " + strOriginal);

			Map<String, byte[]> plainTags = new HashMap<String, byte[]>();
			boolean tagError = false;
			int pos = 0;
			boolean more_data = true;
			
			byte[] tagBuf = new byte[10];
			
			while (more_data) {
				
				int numOfTagLen = 0;
				int I = pos;
				boolean catchTagID = true;
				
				// a zero byte where a tag is expected marks a tag error; it is skipped like an empty tag
				if (source[pos]==0) {
					catchTagID = false;
					tagError = true;
				} else {
					tagBuf[numOfTagLen++] = source[pos];
					pos++;
				}
				
				while (catchTagID) {
					
					// Tag IDs longer than 10 bytes, or running past the end, abort parsing and
					// return the source.
					if (pos >= source.length || numOfTagLen >= tagBuf.length) {
						return result;
					}
					
					// A first byte with low five bits all set continues the tag. Each later byte
					// continues it while its top bit is set.
					if (numOfTagLen == 1) {
						if ((tagBuf[0] & 0x1f)==0x1f) {
							tagBuf[numOfTagLen++] = source[pos];
							pos++;
						} else {
							catchTagID = false;
						}
					} else {
						if ((tagBuf[numOfTagLen-1] & 0x80)==0x80) {
							tagBuf[numOfTagLen++] = source[pos];
							pos++;
						} else {
							catchTagID = false;
						}
					}
				}
				
				// the length byte also carries the masked, encrypted and multi-byte length flags
				if (pos >= source.length) {
					return result;
				}
				byte lenByte = source[pos++];
				int valueLen = lenByte & 0xff;
				// Masked (0xA0 bits) is tested before encrypted (0xC0 bits), so a byte carrying
				// both sets of bits is treated as masked.
				boolean masked = (lenByte & 0xff & 0xa0) == 0xa0;
				boolean encrypted = (lenByte & 0xff & 0xc0) == 0xc0;
				boolean multiByteLen = (lenByte & 0xff & 0x80) == 0x80;
				
				// The low two bits give the count of length bytes. For example, 82 01 2C gives
				// 300. If those bits are 0, the length byte's own value is used.
				if (multiByteLen)
				{
					if (source.length - pos < (lenByte & 0xff & 0x03)) {
						return result;
					}
					switch(lenByte & 0xff & 0x03) {
					case 3:
						valueLen = ((source[pos++]) & 0xff)*65536+((source[pos++]) & 0xff)*256+((source[pos++]) & 0xff);
						break;
					case 2:
						valueLen = ((source[pos++]) & 0xff)*256+((source[pos++]) & 0xff);
						break;
					case 1:
						valueLen = (source[pos++]) & 0xff;
						break;
					default:
						break;
					}
				}
				
				if (valueLen > source.length - pos) {
					return result;
				}
				
				if (valueLen > 0) {
					byte[] tagVal = new byte[valueLen];
					for (int J=0; J<valueLen; J++) {
						tagVal[J] = source[pos+J];
					}
					byte[] tagName = new byte[numOfTagLen];
					for (int J=0; J<numOfTagLen; J++) {
						tagName[J] = tagBuf[J];
					}
					
					String strTagID = Common.getHexStringFromBytes(tagName);

					// CDOL1 and CDOL2 are captured whatever the masked or encrypted flags say.
					if (strTagID.toUpperCase().equals("8C")) {
						CDOL1 = tagVal;
					}
					if (strTagID.toUpperCase().equals("8D")) {
						CDOL2 = tagVal;
					}
					
					// target runs from this tag's first byte through the status word. It is
					// returned only when a tag error occurred.
					if (strTagID.equals("70")) {
						
						// keep the raw template; its content is parsed by the next iterations
						target = new byte[source.length - I];
						for (int J=0; J<source.length - I; J++) {
							target[J] = source[I+J];
						}
						
					} else {

						pos += valueLen;

						if (masked) {
							maskedTags.put(strTagID, tagVal);
						} else if (encrypted) {
							encryptedTags.put(strTagID, tagVal);
							
							// Plain output carries a fixed filler for these encrypted tags instead
							// of their value.
							if (strTagID.toUpperCase().equals("5A")) {
								plainTags.put(strTagID, Common.getBytesFromHexString("FFFFFFFFFFFFFFFFFFFF"));
							}
							if (strTagID.toUpperCase().equals("57")) {
								plainTags.put(strTagID, Common.getBytesFromHexString("00000000000000000000000000000000"));
							}
							if (strTagID.toUpperCase().equals("9F1F")) {
								plainTags.put(strTagID, Common.getBytesFromHexString("00000000000000000000000000000000"));
							}
							if (strTagID.toUpperCase().equals("9F20")) {
								plainTags.put(strTagID, Common.getBytesFromHexString("00000000000000000000000000000000"));
							}
						} else if (strTagID.toUpperCase().equals("DFEE12")) {
							encryptedTags.put(strTagID, tagVal);
						} else {
							plainTags.put(strTagID, tagVal);
						}
					}
				}
			
				// Stops when fewer than 3 bytes remain, leaving the trailing 90 00 unparsed.
				if (source.length - pos < 3) {
					more_data = false;
				}
			}
			
			// Without any 70 tag, target is still a single zero byte.
			if (tagError) {
				result = target.clone();
			} else {

				ByteArrayOutputStream _finalData = new ByteArrayOutputStream();
				DataOutputStream finalData = new DataOutputStream(_finalData);
				
				ByteArrayOutputStream _tagData = new ByteArrayOutputStream();
				DataOutputStream tagData = new DataOutputStream(_tagData);

				// HashMap order is unspecified, so tag order may differ from the input. A repeated
				// tag keeps only its last value. Zero-length tags were never stored and are
				// dropped.
				Set<String> set = plainTags.keySet();
				
				try {
					for (Iterator<String> iter = set.iterator(); iter.hasNext();) {
						String ts = (String)iter.next();
						byte[] td = (byte[])plainTags.get(ts);

						tagData.write(Common.getBytesFromHexString(ts));
						
						// BER lengths: up to 127 use one byte, up to 255 use 81 nn, up to 65535
						// use 82 hh ll, and larger use 83 plus three bytes. For example, 200 bytes
						// is written 81 C8.
						if (td.length > 65535) {
							tagData.write(0x83);
							tagData.write((byte)((td.length & 0xff0000) >> 16));
							tagData.write((byte)((td.length & 0XFF00) >> 8));
							tagData.write((byte)(td.length & 0XFF));
						} else if (td.length > 255) {
							tagData.write(0x82);
							tagData.write((byte)((td.length & 0XFF00) >> 8));
							tagData.write((byte)(td.length & 0XFF));
						} else if (td.length > 127) {
							tagData.write(0x81);
							tagData.write((byte)(td.length & 0XFF));
						} else {
							tagData.write(td.length);
						}
						tagData.write(td);
					}
					
					finalData.write(Common.getBytesFromHexString("70"));
					if (tagData.size() > 65535) {
						finalData.write(0x83);
						finalData.write((byte)((tagData.size() & 0xff0000) >> 16));
						finalData.write((byte)((tagData.size() & 0XFF00) >> 8));
						finalData.write((byte)(tagData.size() & 0XFF));
					} else if (tagData.size() > 255) {
						finalData.write(0x82);
						finalData.write((byte)((tagData.size() & 0XFF00) >> 8));
						finalData.write((byte)(tagData.size() & 0XFF));
					} else if (tagData.size() > 127) {
						finalData.write(0x81);
						finalData.write((byte)(tagData.size() & 0XFF));
					} else {
						finalData.write(tagData.size());
					}

					finalData.write(_tagData.toByteArray());
					// The success status word is appended after the rebuilt template.
					finalData.write(Common.getBytesFromHexString("9000"));
					
				} catch (IOException e) {
					e.printStackTrace();
					// On a write failure the original source is returned.
					return result;
				}
				
				byte[] fd = _finalData.toByteArray().clone();
				try {
					tagData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					_tagData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					finalData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					_finalData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				result = fd;
			}
		}
		
		return result;
	}

	private final TaskManager taskManager;
	
	/**
	 * Tries up to five times to set the music stream to maximum, waiting one second before each
	 * retry. Only the success path puts back the volume read at entry.
	 */
	private boolean isVolumeInControl() {
		int test_num = 0;
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		while (test_num < 5) {
			test_num++;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

			if (test_num > 1) {
				safeWait(1);
			}
			
			int checkVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (checkVolume == max) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
				return true;
			}
		}
		
		return false;
	}
	
	private boolean safeWait(double waitLen) {

		// Below 0.001 s this becomes 0 ms, and wait(0) blocks until notified.
		long waitLenMillis = (long)(waitLen * 1000);
		long time_start = System.currentTimeMillis();
		try {
			synchronized (_sleepMonitor) {
				_sleepMonitor.wait(waitLenMillis);
			}
		} catch (InterruptedException ex) {
		}
		long time_end = System.currentTimeMillis();
		// True only when a notify or an interrupt ended the wait before the full length.
		// Interrupts are swallowed.
		return (time_end - time_start) < waitLenMillis;
	}

	/**
	 * Static, so these flags are shared by all instances.
	 */
	public static boolean readyForCardSwipe = true;
	public static boolean isCommandRunning = false;
	private boolean readyForNextCommand;

	private ReaderInfo.DEVICE_TYPE connectedDevice;
	private final Object _sleepMonitor;
	private final CommManagerAudio _umMan;
	private Context context;
}
