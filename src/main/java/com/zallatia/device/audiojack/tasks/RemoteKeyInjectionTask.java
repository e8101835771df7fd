/*
 * Reads the reader's firmware version and serial number, then runs a staged exchange with a key
 * web service, passing each command from the server to the reader and each reply from the reader
 * back to the server. taskMain picks one of several ways to query the reader, based on the reader
 * type from _taskExport. The DEVICE_KIOSK_III type uses HTTP POSTs to SRKI_URL; every other
 * supported type uses HTTP GETs built on RKI_URL through submitRequest. Reader commands in the GET
 * flow go through sendCommand, after trimNGACommand removes the framing from each server command.
 * The task never calls the listener itself: it returns a Runnable that clears
 * IDT_Device.isCommandRunning and then reports either msgRKICompleted or timeout with a numeric
 * code.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_Device.TaskExport;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskType;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the transports and the two values read from the reader, fwVersion and deviceSn. The second
 * phase of taskMain reads these values, so they must be set before any server request is built.
 */
public class RemoteKeyInjectionTask extends Task {
	/**
	 * Gets exactly one outcome for each run: msgRKICompleted on success, or timeout with 257, 258,
	 * 259 or 260, depending on the stage where the run stopped.
	 */
	private OnReceiverListener _callback;
	
	/**
	 * Base for the GET flow. The segments authorize/, step1/, step2/ and step3/ are added right
	 * after the trailing slash, so the slash must stay.
	 */
	public static String RKI_URL							= "https://keyserver.example:8443/RKS_WebService/rest/rki/";
	/**
	 * Target of all three POSTs in the DEVICE_KIOSK_III flow. That flow never reads RKI_URL.
	 */
	public static String SRKI_URL 		= "http://symkeyserver.example/api/srki/process";

	/**
	 * Each constructor sets only one of _usb and _btle, so the other stays null. A branch that
	 * uses a transport only works if the task was built with the matching constructor.
	 */
	private IDTechUsbHid _usb;
	private IDTechBluetoothLE _btle;
	/**
	 * Its reader type is checked again in every branch of taskMain and sendCommand. The two
	 * methods must agree on which transport each type uses.
	 */
	private TaskExport _taskExport;

	/**
	 * Set by the first phase of taskMain as a hex string of the reply bytes. On the
	 * DEVICE_KIOSK_III path it holds only the reply payload, without the frame.
	 */
	private String fwVersion = null;
	/**
	 * Hex of the whole reply on most paths, in lowercase on the direct USB/BLE path. On the
	 * DEVICE_KIOSK_III path it is plain text from ten reply bytes. It is placed in URLs and POST
	 * bodies exactly as stored.
	 */
	private String deviceSn  = null;
	
	/**
	 * USB constructor: leaves _btle null, so this task can only serve reader types whose branches
	 * use _usb or the task manager.
	 */
	protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication umMan, OnReceiverListener callback, IDTechUsbHid usb, TaskExport taskExport) {
		super(taskManager, umMan);
		_callback = callback;
		_usb = usb;
		_taskExport = taskExport;
	}
	
	
	/**
	 * BLE constructor: leaves _usb null. It is meant for DEVICE_VP3300_BT and DEVICE_NEO2_BT, the
	 * only types that send through _btle.
	 */
	protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication umMan, OnReceiverListener callback, IDTechBluetoothLE btle, TaskExport taskExport) {
		super(taskManager, umMan);
		_callback = callback;
		_btle = btle;
		_taskExport = taskExport;
	}
	
	@Override 
	public TaskType getType() {
		return TaskType.RemoteKeyInjection;
	}
	
	@Override
	protected Runnable taskMain() {
		Runnable runnable = null;
		
		// This branch goes through the task manager's firmware command path, with the command hex
		// wrapped by makeCommand using the argument 200.
		if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) { // Uni-Pay
			final ResDataStruct fwResp = new ResDataStruct();
			final ResDataStruct snResp = new ResDataStruct();
			//get firmware revision and serial number
			TaskStartRet retFw = _taskManager.task_start_command_for_fw(Common.makeCommand("7831", 200), fwResp);
			TaskStartRet retSn = _taskManager.task_start_command_for_fw(Common.makeCommand("784602", 200), snResp);
			// Either command failing, or a serial reply shorter than 10 bytes, ends the task here
			// before any request goes to the server.
			if(retFw != TaskStartRet.SUCCESS || retSn != TaskStartRet.SUCCESS || snResp.resData.length < 10) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			// Byte 3 of each reply must be 0x06; any other value is reported as a NAK.
			if(fwResp.resData[3] != 0x06 || snResp.resData[3] != 0x06) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}
			UMLog.i(TAG,"Fw version, SN received successfully");
			// The whole reply, framing included, is hex-encoded, so the server receives the full
			// frame.
			fwVersion = Common.getHexStringFromBytes(fwResp.resData);
			deviceSn = Common.getHexStringFromBytes(snResp.resData);
					
		}
		else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ || _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			final ResDataStruct fwResp = new ResDataStruct();
			final ResDataStruct snResp = new ResDataStruct();
			//get serial number
			TaskStartRet retSn = _taskManager.task_start_command_for_fw(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[] {}), snResp);
			//get firmware version
			TaskStartRet retFw = _taskManager.task_start_command_for_fw(Common.grsiP2Command((byte)0x29, (byte)0x00, new byte[] {}), fwResp);
			if(retFw != TaskStartRet.SUCCESS || retSn != TaskStartRet.SUCCESS || snResp.resData.length < 10) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			// In these replies the status byte is at index 11, and 0x00 means success.
			if(fwResp.resData[11] != 0x00 || snResp.resData[11] != 0x00) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			fwVersion = Common.getHexStringFromBytes(fwResp.resData);
			deviceSn = Common.getHexStringFromBytes(snResp.resData);
			UMLog.i(TAG, "Fw version, SN received successfully: " + fwVersion + " / " + deviceSn);

		}
		else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VENDI
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP2000
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_USB		//	Neo II family
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_BT		//	Neo II family with BT
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP8800) {
			// These types skip the task manager and call the HID or BLE transport directly. Each
			// query waits up to 2 seconds.
			byte[] sn;
			byte[] fw;

			// Only these two types use _btle. Every other type in this group needs the USB
			// constructor.
			if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT
					|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
				//get serial number over BLE
				sn = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[] {})), 2); //2 seconds wait
				//get firmware version over BLE
				fw = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x29, (byte)0x00, new byte[] {})), 2); //2 seconds wait
			}
			else {
				//get serial number over USB
				sn = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[] {})), 2); //2 seconds wait
				//get firmware version over USB
				fw = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x29, (byte)0x00, new byte[] {})), 2); //2 seconds wait
			}
			// A null reply means nothing arrived within the wait. A reply of fewer than 10 bytes
			// is also rejected before index 11 is read.
			if(sn == null || fw == null ||  sn.length < 10 || fw.length < 10) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}
			if(fw[11] != 0x00 || sn[11] != 0x00) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}
			// The length check above 19 makes sure indexes 14 to 18 exist before they are read.
			// The replacement keeps the same length, so the hex string length is unchanged.
			if(fw != null && fw.length > 19
					&& fw[14] == 0x4B
					&& fw[15] == 0x69
					&& fw[16] == 0x6F
					&& fw[17] == 0x73
					&& fw[18] == 0x6B) {
				// "Kiosk" becomes "NEO" followed by two spaces
				fw[14] = 0x4E; 		// N
				fw[15] = 0x45; 		// E
				fw[16] = 0x4F; 		// O
				fw[17] = 0x20; 		// space
				fw[18] = 0x20; 		// space
			}

			fwVersion = Common.getHexStringFromBytes(fw);
			// Lowercased so that the prefix comparison below, which is written in lowercase hex,
			// can match.
			deviceSn = Common.getHexStringFromBytes(sn).toLowerCase();

			// remap this serial number prefix before it is sent to the server
			if(deviceSn.startsWith("5669564f7465636832001200000f")){
				deviceSn = "5669564f7465636832001200000a" + deviceSn.substring(28,52);
			}

			UMLog.i(TAG, "Fw version, SN received successfully: " + fwVersion + " / " + deviceSn);
			
		}
		else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III) { //Kiosk III		
			// The static flag IDT_Device._isK4 chooses between the two query sequences for this
			// reader type.
			if(IDT_Device._isK4) {//Kiosk IV
				//get device serial number
				byte[] sn = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[] {})), 2); //2 seconds wait
				if(sn == null || sn.length < 10) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Serial Number");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				if(sn[11] != 0x00) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				// Bytes 14 to 23 (ten bytes) are turned into text. Unlike the other branches,
				// deviceSn here is not hex.
				deviceSn = Common.byteToString( Arrays.copyOfRange(sn, 14, 24)); //acsii of serial number

				//get bridge firmware version
				byte[] response = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x90, (byte)0x22, new byte[] {})), 8);
				if(response == null || response.length < 16) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Certificates");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}

				// The payload length is big-endian in bytes 12 and 13. For example, bytes 0x01 and
				// 0x02 give 1*256+2 = 258, and 258 bytes are then copied from offset 14.
				int resLen = (response[12] & 0xFF) * 256 + (response[13] & 0xFF);
				byte[] res = new byte[resLen];
				System.arraycopy(response, 14, res, 0, resLen);
				// Only the payload becomes fwVersion. The frame header and the length bytes are
				// left out.
				fwVersion = Common.getHexStringFromBytes(res);

			}
			else {
				//get device serial number
				byte[] sn = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[] {})), 2); //2 seconds wait
				if(sn == null || sn.length < 10) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Serial Number");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				if(sn[11] != 0x00) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				deviceSn = Common.byteToString( Arrays.copyOfRange(sn, 14, 24)); //acsii of serial number

				//get bridge firmware version
				byte[] response = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x90, (byte)0x22, new byte[] {})), 8);
				if(response == null || response.length < 16 || response[11] != 0x00) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Certificates");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				int resLen = (response[12] & 0xFF) * 256 + (response[13] & 0xFF);
				byte[] res = new byte[resLen];
				System.arraycopy(response, 14, res, 0, resLen);
				fwVersion = Common.getHexStringFromBytes(res);
			}
		}
		else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_MINISMART_II 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_AUGUSTA) { // USB mode Uni-Pay
			// The firmware and serial queries run one after the other, each with a 5-second wait.
			// Each reply is checked before the next command is sent, and it must be longer than 7
			// bytes.
			byte[] fw= _usb.sendCommand("7831", 5); //5 seconds wait
			//get firmware revision
			if(fw == null || fw.length <= 7) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}
			// Byte 3 must equal 0x06, the same check as the first branch.
			if(fw[3] != (byte)0x06) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}
			fwVersion = Common.getHexStringFromBytes(fw);
			UMLog.i(TAG, "FW version: " + fwVersion);
			byte[] sn = _usb.sendCommand("784602", 5); //5 seconds wait
			if(sn == null || sn.length <= 7) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}
			if(sn[3] != (byte)0x06) {
				return new Runnable() {					
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}
			deviceSn = Common.getHexStringFromBytes(sn);
			UMLog.i(TAG, "Device SN: " + deviceSn);
			
		}
		else {
			// Reader types not matched above end the task right away with code 258, without
			// contacting any server.
			return new Runnable() {
				@Override
				public void run() {
					UMLog.i(TAG, "notify RKI failed: unsupported device");
					IDT_Device.isCommandRunning = false;
					_callback.timeout(258);
				}
			};
		}
		// Second phase. A JSONException from any getString call below is caught at the end and
		// reported with code 257.
		try {
			String urlResult = null;
			String authStr = null;
			String command = null;
			String command1 = null;
			String command2 = null;
			String command3 = null;
			String command4 = null;
			String command5 = null;
			String mac = null;
			String errorCode = null;
			JSONObject authObj = null;
			byte[] result = null;

			// POST flow. The failure codes follow the stage reached: 258 if the first server reply
			// fails, 259 for the first device reply or the second server reply, 260 for the second
			// device reply, and 257 if the third server reply fails.
			if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III) { //Kiosk III
				//Create HTTP Connection
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 35000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

				// The body is a plain concatenation of step tag, serial and firmware, not a JSON
				// document. The server checks only the reply's byte 9 and the characters after it.
				String requestText = "IDTECH01" + deviceSn + fwVersion;
				HttpPost httppost = new HttpPost(SRKI_URL);
				httppost.setHeader("Content-Type", "application/json; charset=utf-8");
				System.out.println("executing request" + httppost.getRequestLine());
				// The same buffer and the same HttpPost are reused for all three requests.
				// setLength(0) clears the buffer before each new body.
				StringBuffer requestBody = new StringBuffer (requestText);
				try {					
					HttpEntity entity = new StringEntity(requestBody.toString(), "UTF-8");
					httppost.setEntity(entity);

					// Execute HTTP Post Request
					HttpResponse res = httpclient.execute(httppost);
					HttpEntity r_entity = res.getEntity();
					res.getAllHeaders();
					if (r_entity != null) {
						// The array size comes from Content-Length, and readFully fills exactly
						// that many bytes. An entity that is not streaming leaves the array all
						// zeros, which then fails the 'Y' check.
						result = new byte[(int) r_entity.getContentLength()];
						if (r_entity.isStreaming()) {
	                         DataInputStream is = new DataInputStream(r_entity.getContent());
	                         is.readFully (result);
	                         EntityUtils.consume(r_entity); // release the connection for the next POST
	                     }
					}					
				} catch (Exception E) {
					System.out.println("Exception While Connecting: " + E.getMessage());
					E.printStackTrace();
				}
				String strData = Common.getAsciiFromByte(result);
				// The payload is read from characters 10 to 93: 84 hex characters, which decode to
				// 42 bytes for the reader.
				if (result != null && result.length > 9 && result[9] == 0x59){ //Y: for step 1
					byte[] data = Common.base16Decode(strData.substring(10, 94));

					// Sends the decoded server data to the reader with sub-command 0x23 and an
					// 8-second wait.
					byte[] response = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x90, (byte)0x23, data)), 8);
					if(response == null || response.length < 16) {
						httpclient.getConnectionManager().shutdown();
						return new Runnable() {
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to get Certificates");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(259);
							}
						};
					}

					// Status 0x00 means success. The payload is then read using the same
					// big-endian length in bytes 12 and 13 as the bridge query.
					if(response[11] == 0x00) {
						int resLen = (response[12] & 0xFF) * 256 + (response[13] & 0xFF);
						byte[] resp = new byte[resLen];
						System.arraycopy(response, 14, resp, 0, resLen);
						strData = Common.getHexStringFromBytes(resp);//returns Hex to web server		
						
						requestText = "IDTECH02" + deviceSn + strData;
						requestBody.setLength(0);
						requestBody.append(requestText);
						// Cleared so that the first reply cannot pass the step-2 'Y' check if this
						// request fails.
						result = null;
						try {							
							HttpEntity entity = new StringEntity(requestBody.toString(), "UTF-8");
							httppost.setEntity(entity);

							// Execute HTTP Post Request
							HttpResponse res = httpclient.execute(httppost);
							HttpEntity r_entity = res.getEntity();
							res.getAllHeaders();
							if (r_entity != null) {
								result = new byte[(int) r_entity.getContentLength()];
								if (r_entity.isStreaming()) {
									DataInputStream is = new DataInputStream(r_entity.getContent());
			                         is.readFully (result);				
			                         EntityUtils.consume(r_entity); // release the connection for the next POST
									
								}
							}
						}catch (Exception E) {
							System.out.println("Exception While Connecting: " + E.getMessage());
							E.printStackTrace();
						}
						if (result != null && result.length > 9 && result[9] == 0x59){ //Y: for step 2
							strData = Common.getAsciiFromByte(result);
							// Unlike step 1, the length here varies: everything from character 10
							// up to, but not including, the last character is decoded.
							data = Common.base16Decode(strData.substring(10, strData.length() - 1));

							// The step-2 data goes to the reader with sub-command 0x24, and the
							// reply is handled like the step-1 reply.
							response = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x90, (byte)0x24, data)), 8);
							if(response == null || response.length < 16) {
								httpclient.getConnectionManager().shutdown();
								return new Runnable() {
									@Override
									public void run() {
										UMLog.i(TAG, "notify failed to get Certificates");
										IDT_Device.isCommandRunning = false;
										_callback.timeout(260);
									}
								};
							}

							if(response[11] == 0x00) {
								resLen = (response[12] & 0xFF) * 256 + (response[13] & 0xFF);
								resp = new byte[resLen];
								System.arraycopy(response, 14, resp, 0, resLen);
								strData = Common.getHexStringFromBytes(resp);//returns Hex to web server

								requestText = "IDTECH03" + deviceSn + strData;
								requestBody.setLength(0);
								requestBody.append(requestText);
								result = null;
								try {									
									HttpEntity entity = new StringEntity(requestBody.toString(), "UTF-8");
									httppost.setEntity(entity);

									// Execute HTTP Post Request
									HttpResponse res = httpclient.execute(httppost);
									HttpEntity r_entity = res.getEntity();
									res.getAllHeaders();
									if (r_entity != null) {
										result = new byte[(int) r_entity.getContentLength()];
										if (r_entity.isStreaming()) {
											DataInputStream is = new DataInputStream(r_entity.getContent());
					                         is.readFully (result);
										}
									}
								}catch (Exception E) {
									System.out.println("Exception While Connecting: " + E.getMessage());
									E.printStackTrace();
								}
								
								// The client is shut down here and on every other exit from this
								// flow, because no later request reuses it.
								httpclient.getConnectionManager().shutdown();
								
								// Success in this flow passes the fixed string "00" to
								// msgRKICompleted, not a value from the server.
								if (result != null && result.length > 9 && result[9] == 0x59){
									
									Runnable runnable2 = new Runnable() {									
										@Override
										public void run() {
											UMLog.i(TAG, "notify RKI Success");
											IDT_Device.isCommandRunning = false;
											_callback.msgRKICompleted("00");
										}
									};														

									runnable = runnable2;
								}
								else{	
									Runnable runnable2 = new Runnable() {
										@Override
										public void run() {
											UMLog.i(TAG, "notify RKI timeout");
											IDT_Device.isCommandRunning = false;
											_callback.timeout(257);
										}
									};
									runnable = runnable2;
								}
							}
							else{
								
								httpclient.getConnectionManager().shutdown();
								Runnable runnable2 = new Runnable() {									
									@Override
									public void run() {
										UMLog.i(TAG, "notify failed to get Certificates");
										IDT_Device.isCommandRunning = false;
										_callback.timeout(260);
									}
								};
								
								runnable = runnable2;
							}
						}
						else{
							
							httpclient.getConnectionManager().shutdown();
							Runnable runnable2 = new Runnable() {									
								@Override
								public void run() {
									UMLog.i(TAG, "notify failed to parse data from server");
									IDT_Device.isCommandRunning = false;
									_callback.timeout(259);
								}
							};
							
							runnable = runnable2;
						}
					}
					else{
						
						httpclient.getConnectionManager().shutdown();
						Runnable runnable2 = new Runnable() {									
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to get Certificates");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(259);
							}
						};
						
						runnable = runnable2;
					}
				}
				else{
					
					httpclient.getConnectionManager().shutdown();
					Runnable runnable2 = new Runnable() {									
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to parse data from server");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
					
					runnable = runnable2;
				}
			}
			else{
				//Authorize
				command = RKI_URL + "authorize/" + deviceSn + "/" + fwVersion;
				// The JSON member read from each response is named after the stage: "Authorize",
				// "Step 1", "Step 2" or "Step 3". A missing member makes submitRequest return
				// null.
				authObj = submitRequest(command, "Authorize");
				UMLog.i(TAG, "URL: " + command);

				if(authObj == null) {
					Runnable runnable2 = new Runnable() {									
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to parse data from server");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
					
					runnable = runnable2;
				}
				else {
					// Result is compared without regard to case. "Success" continues, "Fail" reads
					// the error code, and any other value is reported as an unknown error.
					urlResult = authObj.getString("Result");
					if(urlResult.equalsIgnoreCase("Success")) {
						command1 = authObj.getString("Command");
						UMLog.i(TAG, "Success, next command: " + command1);

						// trimNGACommand returns null when the framing does not match, and that
						// case is handled by the null check that follows.
						if(command1 != null)
							command1 = trimNGACommand(command1);
						if(command1 == null){
							Runnable runnable2 = new Runnable() {									
								@Override
								public void run() {
									UMLog.i(TAG, "notify failed to authorize RKI");
									IDT_Device.isCommandRunning = false;
									_callback.timeout(258);
								}
							};
							
							runnable = runnable2;
						}
						else{
							// sendCommand returns the reader's reply as hex, or null if the reply
							// is missing or too short.
							authStr = sendCommand(command1); //get the result from device and pass it to server
							if(authStr == null){
								Runnable runnable2 = new Runnable() {									
									@Override
									public void run() {
										UMLog.i(TAG, "notify failed on Initialize RKI command");
										IDT_Device.isCommandRunning = false;
										_callback.timeout(257);
									}
								};
								
								runnable = runnable2;
							}								
							else{
								UMLog.i(TAG, "Authentication String 1: " + authStr);
								// Only the step-1 URL leaves out deviceSn. Steps 2 and 3 put the
								// serial before the reader's reply.
								command2 = RKI_URL + "step1/" + authStr;
								authObj = submitRequest(command2, "Step 1");
								if(authObj == null){
									Runnable runnable2 = new Runnable() {									
										@Override
										public void run() {
											UMLog.i(TAG, "notify failed to parse data from server");
											IDT_Device.isCommandRunning = false;
											_callback.timeout(259);
										}
									};
									
									runnable = runnable2;
								}
								else {
									urlResult = authObj.getString("Result");
									if(urlResult.equalsIgnoreCase("Success")) {
										command4 = authObj.getString("Command4");
										
										if(command4 == null) {
											Runnable runnable2 = new Runnable() {									
												@Override
												public void run() {
													UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
													IDT_Device.isCommandRunning = false;
													_callback.timeout(259);
												}
											};
											
											runnable = runnable2;
										}
										else {
											// The framing is removed before sending, in the same
											// way as for the authorize Command.
											command4 = trimNGACommand(command4);
											if(command4 == null){
												Runnable runnable2 = new Runnable() {									
													@Override
													public void run() {
														UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
														IDT_Device.isCommandRunning = false;
														_callback.timeout(259);
													}
												};
												
												runnable = runnable2;
											}
											else{
												authStr = sendCommand(command4); //get the result from deivce and pass it to server
												if(authStr == null){
													Runnable runnable2 = new Runnable() {									
														@Override
														public void run() {
															UMLog.i(TAG, "notify failed on RKI authentication");
															IDT_Device.isCommandRunning = false;
															_callback.timeout(257);
														}
													};
													
													runnable = runnable2;
												}
												else{
													// command3 is used for the step-2 URL and then again
													// for step 3.
													command3 = RKI_URL + "step2/" + deviceSn + "/" + authStr;
													authObj = submitRequest(command3, "Step 2");
													if(authObj == null){
														Runnable runnable2 = new Runnable() {									
															@Override
															public void run() {
																UMLog.i(TAG, "notify failed to parse data from server");
																IDT_Device.isCommandRunning = false;
																_callback.timeout(259);
															}
														};
														
														runnable = runnable2;
													}
													else {
														urlResult = authObj.getString("Result");
														if(urlResult.equalsIgnoreCase("Success")) {
															command5 = authObj.getString("Command5");
															
															if(command5 == null) {
																Runnable runnable2 = new Runnable() {									
																	@Override
																	public void run() {
																		UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
																		IDT_Device.isCommandRunning = false;
																		_callback.timeout(259);
																	}
																};
																
																runnable = runnable2;
															}
															else {
																command5 = trimNGACommand(command5);
																if(command5 == null){
																	Runnable runnable2 = new Runnable() {									
																		@Override
																		public void run() {
																			UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
																			IDT_Device.isCommandRunning = false;
																			_callback.timeout(257);
																		}
																	};
																	
																	runnable = runnable2;
																}
																else{
																	authStr = sendCommand(command5); //get the result from deivce and pass it to server
																	if(authStr == null){
																		Runnable runnable2 = new Runnable() {									
																			@Override
																			public void run() {
																				UMLog.i(TAG, "notify failed on RKI authentication");
																				IDT_Device.isCommandRunning = false;
																				_callback.timeout(257);
																			}
																		};
																		
																		runnable = runnable2;
																	}
																	else{
//Step 3
																		command3 = RKI_URL + "step3/" + deviceSn + "/" + authStr;
																		authObj = submitRequest(command3, "Step 3");
																		if(authObj == null){
																			Runnable runnable2 = new Runnable() {									
																				@Override
																				public void run() {
																					UMLog.i(TAG, "notify failed to parse data from server");
																					IDT_Device.isCommandRunning = false;
																					_callback.timeout(260);
																				}
																			};
																			
																			runnable = runnable2;
																		}
																		else {
																			urlResult = authObj.getString("Result");
																			if(urlResult.equalsIgnoreCase("Success")) {
																				// The value under "Mac Result" becomes the argument
																				// of msgRKICompleted, so the caller receives it as
																				// the completion value.
																				mac = authObj.getString("Mac Result");
																				if(mac != null) {
																					final String macValue2 = mac;
																					Runnable runnable2 = new Runnable() {									
																						@Override
																						public void run() {
																							UMLog.i(TAG, "notify RKI Success");
																							IDT_Device.isCommandRunning = false;
																							_callback.msgRKICompleted(macValue2);
																						}
																					};
																					
																					runnable = runnable2;
																				}
																				else {
																					Runnable runnable2 = new Runnable() {									
																						@Override
																						public void run() {
																							UMLog.i(TAG, "notify RKI timeout");
																							IDT_Device.isCommandRunning = false;
																							_callback.timeout(257);
																						}
																					};

																					runnable = runnable2;
																				}
																			}
																			else if (urlResult.equalsIgnoreCase("Fail")) {
																				// The key string includes the colon and trailing
																				// space exactly as written. The value is only
																				// logged.
																				errorCode = authObj.getString("Error Code: ");
																				final String errorCode2 = errorCode;
																				Runnable runnable2 = new Runnable() {									
																					@Override
																					public void run() {
																						UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode2);
																						IDT_Device.isCommandRunning = false;
																						_callback.timeout(260);
																					}
																				};
																				
																				runnable = runnable2;
																			}
																			else {
																				Runnable runnable2 = new Runnable() {									
																					@Override
																					public void run() {
																						UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
																						IDT_Device.isCommandRunning = false;
																						_callback.timeout(257);
																					}
																				};
																				
																				runnable = runnable2;
																			}
																		}
																	}
																}
															}
														}
														else if (urlResult.equalsIgnoreCase("Fail")) {
															errorCode = authObj.getString("Error Code: ");
															final String errorCode2 = errorCode;
															Runnable runnable2 = new Runnable() {									
																@Override
																public void run() {
																	UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode2);
																	IDT_Device.isCommandRunning = false;
																	_callback.timeout(259);
																}
															};
															
															runnable = runnable2;
														}
														else {
															Runnable runnable2 = new Runnable() {									
																@Override
																public void run() {
																	UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
																	IDT_Device.isCommandRunning = false;
																	_callback.timeout(259);
																}
															};
															
															runnable = runnable2;
														}
													}
												}
											}
										}
									}
									else if (urlResult.equalsIgnoreCase("Fail")) {
										errorCode = authObj.getString("Error Code: ");
										final String errorCode2 = errorCode;
										Runnable runnable2 = new Runnable() {									
											@Override
											public void run() {
												UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode2);
												IDT_Device.isCommandRunning = false;
												_callback.timeout(259);
											}
										};
										
										runnable = runnable2;
									}
									else {
										Runnable runnable2 = new Runnable() {									
											@Override
											public void run() {
												UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
												IDT_Device.isCommandRunning = false;
												_callback.timeout(259);
											}
										};
										
										runnable = runnable2;
									}
								}
							}
						}
					}
					else if (urlResult.equalsIgnoreCase("Fail")) {
						errorCode = authObj.getString("Error Code: ");
						final String errorCode2 = errorCode;
						Runnable runnable2 = new Runnable() {									
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode2);
								IDT_Device.isCommandRunning = false;
								_callback.timeout(258);
							}
						};
						
						runnable = runnable2;
					}
					else {
						Runnable runnable2 = new Runnable() {									
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(258);
							}
						};
						
						runnable = runnable2;
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			Runnable runnable2 = new Runnable() {									
				@Override
				public void run() {
					UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
					IDT_Device.isCommandRunning = false;
					_callback.timeout(257);
				}
			};
			
			runnable = runnable2;
		}		
		
		return runnable;
	}

	/**
	 * Sends a hex command to the reader over the path that matches the reader type, and returns
	 * the reply as hex. Any reader type not listed gives null, which taskMain treats as a device
	 * failure.
	 */
	private String sendCommand(String cmd) {
		String s = null;
		
		if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) { // Uni-Pay
			ResDataStruct resp = new ResDataStruct();
			// Same wrapping as the first-phase queries for this type, including the argument 200.
			TaskStartRet ret = _taskManager.task_start_command_for_fw(Common.makeCommand(cmd, 200), resp);
			if(ret == TaskStartRet.SUCCESS) {
				s = Common.getHexStringFromBytes(resp.resData);
			}
		}
		else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ || _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			ResDataStruct resp = new ResDataStruct();
			// Wrapped without the extra argument, unlike the branch above.
			TaskStartRet ret = _taskManager.task_start_command_for_fw(Common.makeCommand(cmd), resp);
			if(ret == TaskStartRet.SUCCESS) {
				s = Common.getHexStringFromBytes(resp.resData);
			}
		}
		else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_MINISMART_II 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VENDI
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_USB 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP2000 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_USB 
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP8800) { // USB readers
		
			// Uses the RKI-specific transport call with a 5-second wait. A reply shorter than 7
			// bytes is treated as no reply.
			byte[] resp = _usb.sendCommandForRKI(cmd, 5);
			if(resp != null && resp.length >= 7){
				s = Common.getHexStringFromBytes(resp);
			}

		}
		else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_BT) { // BLE readers
			// The BLE version of the call above, with the same 5-second wait and the same 7-byte
			// minimum.
			byte[] resp = _btle.sendCommandForRKI(cmd, 5);
			if(resp != null && resp.length >= 7){
				s = Common.getHexStringFromBytes(resp);
			}

		}
		
		return s;
	}
	
	/**
	 * For example, a command made of "020004", "11223344" and "AABB03" is 20 characters long,
	 * which is over 14, so the result is "11223344". A 14-character input gives null, so any
	 * accepted command leaves at least 3 characters.
	 */
	private String trimNGACommand(String command) {
		// strip the 3-byte header and the 3-byte trailer
		if(command.startsWith("02") && command.endsWith("03") && command.length() > 14)
			return command.substring(6, command.length() - 6);
		else
			return null;
	}
	
	/**
	 * Sends a GET to the URL and reads the whole body. It then fixes the known formatting
	 * problems, parses the body, and returns the member called objName. Any malformed URL, I/O
	 * failure or JSON failure gives null.
	 */
	private JSONObject submitRequest(String urlToRequest, String objName) {
        JSONObject jsonToReturn = null;
		try {
			// The whole URL is URL-decoded before use, so any '+' or %-escape in it is changed.
			// Hex segments contain neither, so they pass through unchanged.
			urlToRequest = URLDecoder.decode(urlToRequest, "UTF-8");
			URL url = new URL(urlToRequest);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder builder = new StringBuilder();
			String line;
	        // readLine drops the line breaks, so the joined text has no newlines. This is needed
	        // for the patterns below to match across what were separate lines.
	        while ((line = in.readLine()) != null) {
	        	builder.append(line);
	        }
	        
	        // For example, {"Step 1":{"Result":"Success",    }} becomes {"Step
	        // 1":{"Result":"Success"    }}, which the parser accepts. The pattern matches exactly
	        // four spaces.
	        String response = builder.toString().replace("},}", "}}").replace("\",    }", "\"    }"); //remove trailing commas from the server's JSON
	        JSONObject obj = new JSONObject(response);
	        // If the top-level object has no member with this name, getJSONObject throws. The
	        // catch below then leaves the result null.
	        jsonToReturn = obj.getJSONObject(objName);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonToReturn;
	}
}
