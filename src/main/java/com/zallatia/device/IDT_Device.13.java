package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

	/**
	 * Static, so every instance shares it. It is set before each device exchange here and cleared
	 * on each path that follows it.
	 */
	public static boolean isCommandRunning = false;

	public static boolean readyForCardSwipe = true;

	/**
	 * Starts false, so every command in this class returns 29696 until it is set to true.
	 */
	private boolean readyForNextCommand = false;

	private ReaderInfo.DEVICE_TYPE connectedDevice;

	/**
	 * Removes one particular CTLS application identified by its AID.
	 *
	 * @param aid
	 *            full or partial AID as a hex string (5 to 16 bytes)
	 * @param respData
	 *            Return bundle data if communication with device is successful. See {@link ResDataStruct} for field definitions.
	 * @return status code
	 */
	public int ctls_removeApplicationData(String aid, ResDataStruct respData) {
		// The outcomes are 29696 when not ready, 27392 for bad input, 20 for a device type outside
		// the list, 1 when not connected, and otherwise the send result.
		int resultCode;


		// Checked first because every later path writes respData.statusCode. A null bundle gets
		// 27392 and nothing is written.
		if (respData == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe) {
			if (aid != null && aid.length() != 0) {// aid and length are valid

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				{
					if (device_isConnected()) {

						byte[] partialAid = Common.getBytesFromHexString(aid);
						// Unparseable hex, or an AID outside 5..16 bytes, is rejected with 27392
						// before anything is sent.
						if (partialAid == null || partialAid.length < 5 || partialAid.length > 16) {
							respData.statusCode = 27392;
							return 27392;
						}

						// Wrapped as tag 9F06, then the length, then the AID bytes. For example,
						// the 7-byte AID A0000000031010 becomes 10 bytes: 9F 06 07 A0 00 00 00 03
						// 10 10.
						byte[] aidSet = new byte[partialAid.length + 3];
						aidSet[0] = (byte) 0x9F;
						aidSet[1] = 0x06;// Tag
						aidSet[2] = (byte) partialAid.length;// Len
						System.arraycopy(partialAid, 0, aidSet, 2 + 1,
								partialAid.length);

						if (aidSet.length < 1) {
							respData.statusCode = 27392;
							return 27392;
						} else {// aid is valid
							// Set before waitForNotification and cleared on every path after it,
							// including the early returns.
							isCommandRunning = true;
							waitForNotification();

							int loopNum = 0;

							TaskManager.TaskStartRet ret = null;

							int res_status = 9;
							int res_cmdCommand = 0;


							// remove AID: command 0x04, sub-command 0x04
							do {
								ret = sendCommand_helper(Common
												.getHexStringFromBytes(Common.grsiP2Command(
														(byte) 0x04, (byte) 0x04, aidSet)),
										0, respData);

								loopNum++;
								// A null reply gives 21 and a reply of a single 0x00 byte gives 3.
								// Both return at once after clearing isCommandRunning.
								if (ret == TaskManager.TaskStartRet.SUCCESS) {
									if(respData.resData == null) {
										isCommandRunning = false;
										respData.statusCode = 21;
										return 21;
									}

									if (respData.resData.length == 1 &&
											respData.resData[0] == 0x00) {

										isCommandRunning = false;
										respData.statusCode = 3;
										return 3;
									} else {
										// Only a reply longer than 11 bytes is inspected. Index 10
										// is compared with the command byte sent (4), and index 11
										// must be 0. Any nonzero status becomes 9, and a shorter
										// reply keeps 9.
										res_status = 9;
										if (respData.resData.length > 11) {
											res_status = respData.resData[11 ];
											res_cmdCommand = respData.resData[10];

											if (res_status != 0){
												res_status = 9;
											}
										}
									}
								}
							} while (loopNum < 1 && !(res_status == 0 && res_cmdCommand == 4));

								resultCode = returnACK(ret, respData);
								isCommandRunning = false;
								respData.statusCode = resultCode;

						} // end 'if' aid is valid to send to device

					} else {
						respData.statusCode = 1;
						resultCode = 1;
					}
				} else {
					respData.statusCode = 20;
					resultCode = 20;
				}
			} else {
				respData.statusCode = 27392;
				resultCode = 27392;

			}

		} else {
			respData.statusCode = 29696;
			resultCode = 29696;
		}
		return resultCode;
	}


	/**
	 * Removes one particular EMV application identified by its AID.
	 *
	 * @param aid
	 *            full or partial AID as a hex string
	 * @param respData
	 *            Return bundle data if communication with device is successful. See {@link ResDataStruct} for field definitions.
	 * @return status code
	 */
	public int emv_removeApplicationData(String aid, ResDataStruct respData)  {
		int resultCode;

		if(respData == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe) {
			// KIOSK_III and VENDI pass whatever isICCDeviceSelected() returns. UniPay and UniPay
			// USB never pass.
			if ((isICCDeviceSelected() &&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
					connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
				if (aid != null && aid.length() != 0) {

					if (device_isConnected()) {
							byte[] partalAIDSettingArray ;

							// Only these three types get the AID wrapped in a 9F06 TLV. Every
							// other type sends the parsed hex bytes unchanged.
							if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
									connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)||
									connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
								byte[] partialAid;
								partialAid = Common.getBytesFromHexString(aid);
								if (partialAid == null) {
									respData.statusCode = 27392;
									return 27392;
								}

								if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
									// Five extra bytes hold the VP8800 trailer written below. For
									// example, a 7-byte AID gives a 15-byte array.
									partalAIDSettingArray = new byte[partialAid.length + 8];
								} else {
									partalAIDSettingArray = new byte[partialAid.length + 3];
								}
								partalAIDSettingArray[0] = (byte) 0x9F;
								partalAIDSettingArray[1] = 0x06;// Tag
								partalAIDSettingArray[2] = (byte) partialAid.length;// Len
								System.arraycopy(partialAid, 0, partalAIDSettingArray, 2 + 1, partialAid.length);

								if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
									partalAIDSettingArray[partialAid.length + 3] = (byte) 0xDF;
									partalAIDSettingArray[partialAid.length + 4] = (byte) 0xEE;
									partalAIDSettingArray[partialAid.length + 5] = (byte) 0x4F;
									partalAIDSettingArray[partialAid.length + 6] = (byte) 0x01;
									partalAIDSettingArray[partialAid.length + 7] = (byte) 0x02;
								}
							} else {
								partalAIDSettingArray = Common.getBytesFromHexString(aid);
								if (partalAIDSettingArray == null) {
									respData.statusCode = 27392;
									resultCode = 27392;
								return 27392;
								}
							}

							// The wrapped arrays are at least 3 bytes long, so only the unwrapped
							// path can be empty here.
							if (partalAIDSettingArray.length < 1) {
								respData.statusCode = 27392;
								resultCode = 27392;
							} else {
								isCommandRunning = true;
								waitForNotification();
								TaskManager.TaskStartRet ret = null;
								// KIOSK_III and VENDI pass the device gate but land in the last
								// branch. There they send the 9F06-wrapped array behind the
								// 72468102 prefix.
								if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
									int res_cmdCommand = 0;
									int res_status = 9;

									// Only these two types call waitForVivo before the send.
									if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
										connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
										waitForVivo();
									}
									// command 0x60 (96), sub-command 0x02
									int loopNum = 0;

									do {
										ret = sendCommand_helper(Common
														.getHexStringFromBytes(Common.grsiP2Command(
																(byte) 0x60, (byte) 0x02, partalAIDSettingArray)),
												0, respData);

										loopNum++;
										if (ret == TaskManager.TaskStartRet.SUCCESS) {
											if(respData.resData == null) {
												isCommandRunning = false;
												respData.statusCode = 21;
												return 21;
											}

											if (respData.resData.length == 1 &&
													respData.resData[0] == 0x00) {

												isCommandRunning = false;
												respData.statusCode = 3;
												return 3;
											} else {
												res_status = 9;
												if (respData.resData.length > 11) {
													res_status = respData.resData[11];
													res_cmdCommand = respData.resData[10];

													if (res_status != 0) {
														respData.statusCode = 9;
														res_status = 9;
													}
												}
											}
										}
									} while (loopNum < 1 && !(res_status == 0 && res_cmdCommand == 96));


								} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {

									int res_cmdCommand = 0;
									int res_status = 9;

									int loopNum = 0;

									// remove AID: command 0x04, sub-command 0x04
									do {
										ret = sendCommand_helper(Common
														.getHexStringFromBytes(Common.grsiP2Command(
																(byte) 0x04, (byte) 0x04, partalAIDSettingArray)),
												0, respData);

										loopNum++;
										if (ret == TaskManager.TaskStartRet.SUCCESS) {

											if(respData.resData == null) {
												isCommandRunning = false;
												respData.statusCode = 21;
												return 21;
											}

											if (respData.resData.length == 1 &&
													respData.resData[0] == 0x00) {

												isCommandRunning = false;
												respData.statusCode = 3;
												return 3;
											} else {
												res_status = 9;
												if (respData.resData.length > 11) {
													res_status = respData.resData[11];
													res_cmdCommand = respData.resData[10];

													if (res_status != 0){
														res_status = 9;
														respData.statusCode = 9;
													}
												}
											}
										}
									} while (loopNum < 1 && !(res_status == 0 && res_cmdCommand == 4));


								} else {
									if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
											connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
										// For example, a 300-byte setting is prefixed 2C 01.
										byte[] reTemp = new byte[partalAIDSettingArray.length + 2];

										// two-byte length, low byte first
										reTemp[0] = (byte) (partalAIDSettingArray.length & 0xff);
										reTemp[1] = (byte) (partalAIDSettingArray.length >> 8);
										System.arraycopy(partalAIDSettingArray, 0, reTemp, 2, partalAIDSettingArray.length);
										ret = sendCommand_helper("72460102" + Common.bytesToHex(reTemp),
												0, respData);
									} else {
										// This is a one-byte length prefix, so a 9-byte setting is
										// prefixed 09. Only the low 8 bits of the length are kept.
										byte[] reTemp = new byte[partalAIDSettingArray.length + 1];
										reTemp[0] = (byte) partalAIDSettingArray.length;
										System.arraycopy(partalAIDSettingArray, 0, reTemp, 1, partalAIDSettingArray.length);
										ret = sendCommand_helper("72468102" + Common.bytesToHex(reTemp),
												0, respData);
									}
								}
								resultCode = returnACK(ret, respData);
								isCommandRunning = false;
								respData.statusCode = resultCode;
							} // end of 'if' aid setting byte array length invalid

					} else {
						respData.statusCode = 1;
						resultCode = 1;
					}
				} else {
					respData.statusCode = 27392;
					resultCode = 27392;
				}
			} else {
				respData.statusCode = 20;
				resultCode = 20;
			}
		} else {
			respData.statusCode = 29696;
			resultCode = 29696;
		}
		return resultCode;
	}


	/**
	 * Removes all CTLS applications from the device, one AID at a time.
	 *
	 * @return status code
	 */
	public int ctls_removeAllApplicationData()  {
		// stays 1 (device not connected) unless set below
		int returnCodeToCommController = 1;

		// Marks the device types this removal accepts. Any other type returns 20 and nothing is
		// sent.
		boolean isVP = false;

		if (readyForNextCommand && readyForCardSwipe) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				isVP = true;
			}


			if (!isVP) {
				returnCodeToCommController = 20;
			} else if (device_isConnected()) {

				ResDataStruct respData = new ResDataStruct();

				int returnCode;
				isCommandRunning = true;
				waitForNotification();

				ResDataStruct tempData = new ResDataStruct();
				// The AID list must be read with result 0 before anything is removed. Any other
				// code is returned as is.
				returnCode = ctls_retrieveAidList(tempData);
				if (returnCode == 0) {
					for (int count = 0; count < tempData.stringArray.length;count++) {
						// Each AID goes through ctls_removeApplicationData, which repeats the
						// ready, device and connection checks and sets and clears isCommandRunning
						// itself. The first nonzero result stops the loop and is returned.
						returnCode = ctls_removeApplicationData(tempData.stringArray[count],respData);
						if (returnCode != 0) {
							isCommandRunning = false;
							returnCodeToCommController = returnCode;
							return returnCodeToCommController;
						}

					}
				}
				returnCodeToCommController = returnCode;

				isCommandRunning = false;

			}
		} else {
			returnCodeToCommController = 29696;
		}

		return returnCodeToCommController;
	}


	/**
	 * Removes all EMV applications from the device.
	 *
	 * @return status code
	 */
	public int emv_removeAllApplicationData()  {
		int returnCode;

		if (readyForNextCommand && readyForCardSwipe) {
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
				if (device_isConnected()) {
					ResDataStruct emvDataStruct = new ResDataStruct();
					ResDataStruct respData1 = new ResDataStruct();

					// VP8800 removes the listed AIDs one at a time, while the other three types
					// clear everything with one command. An empty list leaves returnCode at 0.
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
						returnCode = emv_retrieveAidList(respData1);
							if (returnCode == 0) {
								if(respData1 != null && respData1.stringArray != null &&
										respData1.stringArray.length>0) {
									for (int i = 0; i < respData1.stringArray.length; i++) {
										returnCode = emv_removeApplicationData(respData1.stringArray[i], emvDataStruct);
										if (returnCode != 0) {
											// The first failing AID ends the loop, and AIDs after
											// it are not attempted.
											return returnCode;
										}
									}
								}
							}
					} else {
						isCommandRunning = true;
						waitForNotification();
						TaskManager.TaskStartRet ret = sendCommand_helper("72460104",0,respData1);
						returnCode = returnACK(ret, respData1);
						isCommandRunning = false;
					}

					respData1.statusCode = returnCode;

				} else {
					returnCode = 1;
				}
			} else {
				returnCode = 20;
			}
		} else {
			returnCode = 29696;
		}

		return returnCode;
	}

	/**
	 * Registers a CTLS application from its AID properties.
	 *
	 * @param tlv
	 *            detailed AID properties
	 * @param respData
	 *            Return bundle data if communication with device is successful. See {@link ResDataStruct} for field definitions.
	 * @return status code
	 */
	public int ctls_setApplicationData(byte[] tlv, ResDataStruct respData) {
		int resultCode;

		if(respData == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe ) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB  ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if (device_isConnected()) {
					// A null tlv counts as length 0 and gets the same 27392 as an over-long one.
					// Accepted lengths are 1..2032 bytes.
					int tlvLen = tlv == null ? 0 : tlv.length;

					if (tlvLen < 1 || tlvLen > 2032) {
						respData.statusCode = 27392;
						resultCode = 27392;
					} else { // TLV length valid
						int res_cmdCommand = 0;
						int res_status = 9;

						byte[] aidSetting = new byte[tlv.length];
						System.arraycopy(tlv, 0, aidSetting, 0, aidSetting.length);
						isCommandRunning = true;
						waitForNotification();

						int loopNum = 0;
						TaskManager.TaskStartRet ret = null;

						// set AID: command 0x04, sub-command 0x02
						do {
							ret = sendCommand_helper(Common
											.getHexStringFromBytes(Common.grsiP2Command(
													(byte) 0x04, (byte) 0x02, aidSetting)),
									0, respData);

							loopNum++;
							if (ret == TaskManager.TaskStartRet.SUCCESS) {
								if(respData.resData == null) {
									isCommandRunning = false;
									respData.statusCode = 21;
									return 21;
								}

								if (respData.resData.length == 1 &&
										respData.resData[0] == 0x00) {

									isCommandRunning = false;
									respData.statusCode = 3;
									return 3;
								} else {
									res_status = 9;
									if (respData.resData.length > 11) {
										res_status = respData.resData[11];
										res_cmdCommand = respData.resData[10];

										if (res_status != 0){
											res_status = 9 ;
										}
									}
								}
							}
						} while (loopNum < 1 && !(res_status == 0 && res_cmdCommand == 4));


						resultCode = returnACK(ret, respData);

						isCommandRunning = false;
						respData.statusCode = resultCode;

					} // End of else TLV length valid

				} else {
					respData.statusCode = 1;
					resultCode = 1;
				}

			} else {
				respData.statusCode = 20;
				resultCode = 20;
			}

		} else {
			respData.statusCode = 29696;
			resultCode = 29696;
		}

		return resultCode;
	}


	/**
	 * Injects one CTLS configuration group or terminal configuration.
	 *
	 * @param TLV
	 *            detailed configuration properties
	 * @param respData
	 *            Return bundle data if communication with device is successful. See {@link ResDataStruct} for field definitions.
	 * @return status code
	 */
	public int ctls_setConfigurationGroup(byte[] TLV, ResDataStruct respData) {
		int resultcode;

		if(respData == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe) {

			// VP3300_AJ_USB, VP3300_USB, VP2000, KIOSK_III and VENDI always pass. Other types,
			// UniPay excluded, pass only while isICCDeviceSelected() is true.
			if ((isICCDeviceSelected() &&
					((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
							connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))) ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
				if (device_isConnected()) {
					// The same 1..2032-byte range applies here, with null counted as length 0.
					int tlvLen = TLV == null ? 0 : TLV.length;

					if (tlvLen < 1 || tlvLen > 2032) {
						respData.statusCode = 27392;
						resultcode = 27392;
					} else { // TLV length valid

						int res_cmdCommand = 0;
						int res_status = 9;

						byte[] terminalConfig = new byte[TLV.length];
						System.arraycopy(TLV, 0, terminalConfig, 0, terminalConfig.length);

						isCommandRunning = true;
						waitForNotification();

						int loopNum = 0;
						TaskManager.TaskStartRet ret = null;
						// command 0x04, sub-command 0x03
						do {
							ret = sendCommand_helper(Common
											.getHexStringFromBytes(Common.grsiP2Command(
													(byte) 0x04, (byte) 0x03, terminalConfig)),
									0, respData);

							loopNum++;
							if (ret == TaskManager.TaskStartRet.SUCCESS) {
								if(respData.resData == null) {
									isCommandRunning = false;
									respData.statusCode = 21;
									return 21;
								}

								if (respData.resData.length == 1 &&
										respData.resData[0] == 0x00) {

									isCommandRunning = false;
									respData.statusCode = 3;
									return 3;
								} else {
									res_status = 9;
									if (respData.resData.length > 11) {
										res_status = respData.resData[11];
										res_cmdCommand = respData.resData[10];

										if (res_status != 0){
											res_status = 9;
										}
									}
								}
							}
						} while (loopNum < 1 && !(res_status == 0 && res_cmdCommand == 4));

						// Also taken when the first send did not return SUCCESS or the reply was
						// 11 bytes or shorter, because res_status keeps its starting value 9 in
						// those cases. The same configuration is then resent with sub-command
						// 0x00.
						if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB  &&
								res_status == 9) {

							// retry once with sub-command 0x00
							do {
								ret = sendCommand_helper(Common
												.getHexStringFromBytes(Common.grsiP2Command(
														(byte) 0x04, (byte) 0x00, terminalConfig)),
										0, respData);

								loopNum++;
								if (ret == TaskManager.TaskStartRet.SUCCESS) {
									if(respData.resData == null) {
										isCommandRunning = false;
										respData.statusCode = 21;
										return 21;
									}

									if (respData.resData.length == 1 &&
											respData.resData[0] == 0x00) {

										isCommandRunning = false;
										respData.statusCode = 3;
										return 3;
									} else {
										res_status = 9;
										if (respData.resData.length > 11) {
											res_status = respData.resData[11];
											res_cmdCommand = respData.resData[10];

											if (res_status != 0){
												res_status = 9;
											}
										}
									}
								}
							} while (loopNum < 1 && !(res_status == 0 && res_cmdCommand == 4));


						}

						resultcode = returnACK(ret, respData);

						isCommandRunning = false;
						respData.statusCode = resultcode;
					} // End of else TLV length valid

				} else {
					respData.statusCode = 1;
					resultcode = 1;
				}

			} else {
				respData.statusCode = 20;
				resultcode = 20;
			}
		} else {
			respData.statusCode = 29696;
			resultcode = 29696;
		}

		return resultcode;
	}

}
