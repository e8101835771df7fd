package com.zallatia.device;

import static com.zallatia.device.ReaderInfo.DEVICE_TYPE.*;

import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.List;

public class IDT_Device {

	public static boolean emvCancelTransaction=false;

	private boolean readyForNextCommand;// ready to accept the next command

	/**
	 * Static, so one flag is shared by all instances. Each command method sets it before waiting
	 * and sending, and clears it on its normal and early returns after that.
	 */
	public static boolean isCommandRunning=false;   // State that a command is running, so the output need to waiting.

	public static boolean isCheckingNotification=false;   // State that a notification is being checked, so the output need to waiting.

	private ReaderInfo.DEVICE_TYPE connectedDevice; //Plugged or connected device
	public static boolean readyForCardSwipe=true; //Ready to response MSR card event

	private IDTechUsbHid _usb=null;

	/**
	 * Turn off device power
	 * @param respData response data structure
	 *@return int status code
	 */
	public int device_shutOffPower(ResDataStruct respData) {
		int sCode = 1;
		if(respData == null){
			sCode = 27392;
		}
		else {
			// When disconnected, this returns 1 before isCommandRunning is raised, so the flag is
			// left untouched.
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}

			// SMK keeps 0x00 unless the reply has at least 12 bytes.
			byte SM = 0x00, SMK = 0x00, p1 = 0x00, p2 = 0x00;

			p1 = (byte) 0xf0;
			p2 = 0x0f;
			int ST = 9;
			isCommandRunning = true;
			waitForNotification();
			// Only DEVICE_VP3300_AJ and DEVICE_UNIPAY_I_V call waitForVivo before the command is
			// sent.
			if(connectedDevice == DEVICE_VP3300_AJ||connectedDevice==DEVICE_UNIPAY_I_V){
				waitForVivo();
			}

			int cmdLoop = 0;
			TaskManager.TaskStartRet funRet;
			do {
				byte[] command = Common.grsiP2Command(p1, p2, new byte[0]);
				String hexCommand = Common.getHexStringFromBytes(command);
				funRet = sendCommand_helper(hexCommand, 0, respData);
				cmdLoop++;
				if (funRet == TaskManager.TaskStartRet.SUCCESS) {
					// A null reply ends the call with 21, and a reply of a single 0x00 byte ends
					// it with 3. Both clear isCommandRunning before returning.
					if (respData.resData == null) {
						isCommandRunning = false;
						ST = 21;
						respData.statusCode = ST;
						return ST;
					}
					if (respData.resData.length == 1) {
						if (respData.resData[0] == 0x00) {
							isCommandRunning = false;
							ST = 3;
							respData.statusCode = ST;
							return ST;
						}
					}

					int len = respData.resData.length;

					// Bytes 10 and 11 are read only when the reply has at least 12 bytes. A
					// shorter reply leaves ST at 9.
					if (len > 11) {
						SM = respData.resData[11];
						SMK = respData.resData[10];

						if (SM == 0x00) {
							ST = 0;

						} else {
							ST = 9;
						}
					} else {
						ST = 9;
					}
				}
			} while (cmdLoop < 1 && (ST != 0 || SMK != (byte) 0x60));
			isCommandRunning = false;


			sCode = returnACK(funRet, respData);
			respData.statusCode = sCode;
		}
		return sCode;

	}

	/**
	 * Review the current settings of all MSR functions
	 * @param msrSetting MSR setting structure
	 *@return int status code
	 */
	public int msr_reviewAllSetting(MSRSettingStruct msrSetting) {
		int sCode = 1;

		if(msrSetting == null){
			sCode = 27392;
			return sCode;
		}

		// Refused with no command sent while either readyForNextCommand or readyForCardSwipe is
		// false.
		if(!readyForNextCommand || !readyForCardSwipe){
			sCode = 29696;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		if(connectedDevice!=DEVICE_UNIPAY&&connectedDevice!=DEVICE_UNIPAY_USB
				&&connectedDevice!= DEVICE_BTPAY&&connectedDevice!= DEVICE_BTPAY_USB&&connectedDevice!= DEVICE_BTMAG&&connectedDevice!= DEVICE_AUGUSTA){
			sCode = 20;
			return sCode;
		}

		// A fresh ResDataStruct is used, and only the parsed setting bytes reach msrSetting.
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet funRet;
		// BTMAG is sent a framed command, and the other accepted readers the short form.
		if(connectedDevice==DEVICE_BTMAG)
			funRet=sendCommand_helper("02521F034C", 0, respData);
		else
		 	funRet = sendCommand_helper("735200", 0, respData);
		sCode=returnACK(funRet,respData);
		if(sCode == 0)
		{
			byte[] respbuff = respData.resData;
			int len = respData.resData.length;
			// Skips the first five and the last three bytes of the reply. On a tag match, i jumps
			// past tag and length to the one-byte value, and the loop's i++ then moves on.
			for (int i = 5; i < (len-3); i++)
			{
				/*TLV[i]:TAG,TLV[i+1]:LENGTH,TLV[i+2]:VALUE*/
				if (respbuff[i] == 0x49) { i+=2; msrSetting.prePANID = respbuff[i]; }
				if (respbuff[i] == 0x4A) { i+=2; msrSetting.postPANID = respbuff[i]; }
				if (respbuff[i] == 0x4B) { i+=2; msrSetting.maskCharID = respbuff[i]; }
				if (respbuff[i] == 0x4C) { i+=2; msrSetting.EncryptionType = respbuff[i]; }
				if (respbuff[i] == 0x50) { i+=2; msrSetting.dispExpDateID = respbuff[i]; }
				if (respbuff[i] == 0x7E) { i+=2; msrSetting.Security_LevelID = respbuff[i]; }
				if (respbuff[i] == (byte) 0x84) { i+=2; msrSetting.EnOptionID = respbuff[i]; }
				if (respbuff[i] == (byte) 0x86) { i+=2; msrSetting.MaskOptID = respbuff[i]; }

			}



		}
		isCommandRunning = false;

		return sCode;
	}

	//device_reviewAllSetting
	public int device_reviewAllSetting(ResDataStruct respData) {
		int sCode = 1;

		if(respData == null){
			sCode = 27392;
			return sCode;
		}

		// Here the busy and device-type checks come before the connection check, so an unsupported
		// type returns 20 even when disconnected.
		if(!readyForNextCommand || !readyForCardSwipe){
			sCode = 29696;
			respData.statusCode = sCode;
			return sCode;
		}

		if(connectedDevice!= DEVICE_VP3300_AJ&&connectedDevice!= DEVICE_VP3300_AJ_USB&&connectedDevice!= DEVICE_UNIPAY_I_V
				&&connectedDevice!= DEVICE_UNIPAY_I_V_USB&&connectedDevice!= DEVICE_KIOSK_III&&connectedDevice!= DEVICE_VENDI
				&&connectedDevice!= DEVICE_VP3300_USB&&connectedDevice!= DEVICE_VP3300_BT&&connectedDevice!= DEVICE_VP3300_BT_USB
				&&connectedDevice!= DEVICE_VP2000&&connectedDevice!= DEVICE_NEO2_USB&&connectedDevice!= DEVICE_NEO2_BT&&connectedDevice != DEVICE_VP8800){
			sCode = 20;
			respData.statusCode = sCode;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			respData.statusCode = sCode;
			return sCode;
		}

		byte SM = 0x00, SMK = 0x00, p1 = 0x00, p2 = 0x00;
		byte [] input = new byte [0];

		p1 = 0x03;
		p2 = 0x02;
		int ST = 9;
		isCommandRunning = true;
		// Polls isCheckingNotification every 30 ms until it clears. An interrupt is printed and
		// the polling goes on, since catching the exception leaves the thread's interrupt status
		// cleared.
		while(isCheckingNotification){
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if(connectedDevice == DEVICE_VP3300_AJ||connectedDevice==DEVICE_UNIPAY_I_V){
			waitForVivo();
		}

		int cmdLoop = 0;
		TaskManager.TaskStartRet funRet;
		do {

			byte[] command = Common.grsiP2Command(p1, p2, input);
			String hexCommand = Common.getHexStringFromBytes(command);
			// Kiosk III and Vendi are sent p2 0x07 instead of 0x02, so hexCommand built above is
			// not used for them. p2 keeps 0x07 from here on.
			if (connectedDevice== DEVICE_KIOSK_III || connectedDevice== DEVICE_VENDI) {
				p2 = 0x07;
				byte[] commandKiosk = Common.grsiP2Command(p1, p2, input);
				String hexCommandKiosk = Common.getHexStringFromBytes(commandKiosk);

				funRet = sendCommand_helper(hexCommandKiosk, 0, respData);
			} else {

				funRet = sendCommand_helper(hexCommand, 0, respData);
			}

			cmdLoop++;
			if (funRet == TaskManager.TaskStartRet.SUCCESS) {
				// Same early exits as in device_shutOffPower: 21 for a null reply, 3 for a lone
				// 0x00 byte.
				if (respData.resData == null) {
					isCommandRunning = false;
					ST = 21;
					respData.statusCode = ST;
					return ST;
				}
				if (respData.resData.length == 1) {
					if (respData.resData[0] == 0x00) {
						isCommandRunning = false;
						ST = 3;
						respData.statusCode = ST;
						return ST;
					}
				}

				int len = respData.resData.length;

				if (len > 11) {
					SM = respData.resData[11];
					SMK = respData.resData[10];

					if (SM == 0x00) {
						ST = 0;
					} else {
						ST = 9;
					}
				} else {
					ST = 9;
				}
			}
		} while (cmdLoop < 1 && (ST != 0 || SMK != (byte) 0x03));

		// For these connection types, further packets are read and appended to respData before
		// returnACK and convertIDG see it.
		if(connectedDevice == DEVICE_VP3300_AJ_USB||connectedDevice == DEVICE_UNIPAY_I_V_USB
				||connectedDevice == DEVICE_KIOSK_III||connectedDevice == DEVICE_VENDI
				||connectedDevice == DEVICE_VP3300_USB||connectedDevice == DEVICE_VP3300_BT_USB
				||connectedDevice == DEVICE_VP2000 ||connectedDevice == DEVICE_NEO2_USB
				||connectedDevice == DEVICE_VP8800)
		{

			ResDataStruct rxData_temp = new ResDataStruct();
			int packageCount = 1;
			int[] responseIdxes = new int[5];
			int respBuffLen = respData.resData.length;
			emvCancelTransaction = false;
			// read further packets until a single 0x00 byte arrives
			do {
				// Each read lands in rxData_temp. A reply of exactly one 0x00 byte ends the loop
				// and is not appended.
				_usb.readMessage(1, System.currentTimeMillis(), rxData_temp, true);
				if(rxData_temp.resData.length!=1 || rxData_temp.resData[0]!=0x00)
				{
					// Records where each appended packet starts in the combined buffer. Example:
					// after a 20-byte first reply, a 30-byte packet stores offset 20 and grows the
					// buffer to 50, and a next packet would start at 50. The array has room for
					// five offsets.
					responseIdxes[packageCount-1]=respBuffLen;
					packageCount++;
					respBuffLen+=rxData_temp.resData.length;

					// append this reception to respData
					byte[] temp = new byte[respBuffLen];
					System.arraycopy(respData.resData, 0, temp, 0, respData.resData.length);
					System.arraycopy(rxData_temp.resData, 0, temp, respData.resData.length, rxData_temp.resData.length);
					respData.resData = temp;
				}

			} while(rxData_temp.resData.length!=1 || rxData_temp.resData[0]!=0x00);

			if(packageCount>1){
				// Trims the offsets to the packets actually appended. If none were appended,
				// respData.responseIdxes is left as it was.
				int[] responseReturnIdxes=new int [packageCount-1];

				for(int i=0;i<packageCount-1;i++){
					responseReturnIdxes[i]=responseIdxes[i];
				}
				respData.responseIdxes=responseReturnIdxes;
			}
		}
		sCode=returnACK(funRet,respData);
		convertIDG(respData, 0);

		isCommandRunning = false;
		respData.statusCode = sCode;

		return sCode;
	}

	public int msr_reviewSecurityLevel(byte[] reviewInfo) {
		int sCode = 1;


		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		funRet= sendCommand_helper("02527E032D", 0, respData);
		sCode=returnACK(funRet,respData);
		if(sCode == 0)
		{
			byte[] respbuff = new byte[respData.resData.length];
			System.arraycopy(respData.resData, 0, respbuff, 0, respData.resData.length);

		}

		isCommandRunning = false;
		return sCode;
	}

	public int msr_setDecodingMethod(int method) {
		int sCode = 1;


		// The type check comes before the connection check, so a non-BTMAG connection returns 20
		// without asking device_isConnected.
		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}


		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (method) {
			case 1:
				funRet= sendCommand_helper("02531D0131037F", 0, respData);
				break;

			case 2:
				funRet= sendCommand_helper("02531D0133037D", 0, respData);
				break;
			case 3:
				funRet= sendCommand_helper("02531D0132037C", 0, respData);
				break;
			case 4:
				funRet= sendCommand_helper("02531D0130037E", 0, respData);
				break;
			case 5:
				funRet= sendCommand_helper("02531D0134037A", 0, respData);
				break;
			default:
				funRet= sendCommand_helper("02531D0131037F", 0, respData);  // default: method 1
				break;
		}

		// isCommandRunning is cleared before returnACK evaluates the reply, as in the other BTMAG
		// setters.
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setKeyManagement(boolean fixed) {
		int sCode = 1;


		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}


		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		if(fixed)
			funRet= sendCommand_helper("0253580130033B", 0, respData);
		else
			funRet= sendCommand_helper("0253580131033A", 0, respData);


		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_selectMagneticTrack(int trackmode) {
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}


		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (trackmode) {
			case 1:
				funRet= sendCommand_helper("02531301300370", 0, respData);
				break;
			case 2:
				funRet= sendCommand_helper("02531301310371", 0, respData);
				break;
			case 3:
				funRet= sendCommand_helper("02531301320372", 0, respData);
				break;
			case 4:
				funRet= sendCommand_helper("02531301330373", 0, respData);
				break;
			case 5:
				funRet= sendCommand_helper("02531301340374", 0, respData);
				break;
			case 6:
				funRet= sendCommand_helper("02531301350375", 0, respData);
				break;
			case 7:
				funRet= sendCommand_helper("02531301360376", 0, respData);
				break;
			case 8:
				funRet= sendCommand_helper("02531301370377", 0, respData);
				break;
			case 9:
				funRet= sendCommand_helper("02531301380378", 0, respData);
				break;
			case 10:
				funRet= sendCommand_helper("02531301390379", 0, respData);
				break;
			default:
				funRet= sendCommand_helper("02531301300370", 0, respData); // default: mode 1
				break;
		}
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setTrackSeparator(int separatortype,String data) {
		int sCode = 1;


		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}


		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (separatortype) {

			case 1:
				funRet= sendCommand_helper("025317010D0349", 0, respData);
				break;
			case 2:
				funRet= sendCommand_helper("02531701000344", 0, respData);
				break;
			case 3:
				if(data==null)
					data="";

				// The frame is 02, body, 03 and then the LRC, which is taken over the body only,
				// without the 02 and 03. A null data is sent as an empty value.
				List<String> result= Common.getSUM_And_LRC("531701"+data);
				String lrc=result.get(0);
				funRet= sendCommand_helper("02531701"+data+"03"+lrc, 0, respData);

				break;
			default:
				funRet= sendCommand_helper("025317010D0349", 0, respData);
				break;
		}
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setTerminator(int terminatortype,String data) {
		int sCode = 1;


		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (terminatortype) {

			case 1:
				funRet= sendCommand_helper("025321010D037F", 0, respData);
				break;
			case 2:
				funRet= sendCommand_helper("02532101000372", 0, respData);
				break;

			case 3:
				if(data==null)
					data="";

				// Same framing and LRC as case 3 of msr_setTrackSeparator, with null data sent as
				// empty.
				List<String> result= Common.getSUM_And_LRC("532101"+data);
				String lrc=result.get(0);
				funRet= sendCommand_helper("02532101"+data+"03"+lrc, 0, respData);
				break;
			default:
				funRet= sendCommand_helper("025321010D037F", 0, respData);
				break;
		}
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setTrackPrefix(int trackid,String data) {
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		if(data==null)
			data="";

		byte[] xxyy=new byte[2];

		// data is a hex string with two characters per byte, so this is its byte count. An odd
		// length drops the last character, and counts above 255 wrap in the byte cast. Example:
		// "2A2B" gives bytes 02 and 03, sent as xx ahead of the data.
		xxyy[0]=(byte)(data.length()/2);
		xxyy[1]=(byte)(xxyy[0]+1);

		String xx=Common.bytesToHex(xxyy);

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (trackid) {
			case 1:
				// The LRC covers command, length pair and data, without the 02 and 03 that frame
				// the sent string.
				List <String> result1 = Common.getSUM_And_LRC("5334"+xx+data);
				String lrc1=result1.get(0);
				funRet = sendCommand_helper("025334"+xx+data+"03"+lrc1, 0, respData);
				break;

			case 2:
				List <String> result2 = Common.getSUM_And_LRC("5335"+xx+data);
				String lrc2=result2.get(0);
				funRet = sendCommand_helper("025335"+xx+data+"03"+lrc2, 0, respData);
				break;

			case 3:
				List <String> result3 = Common.getSUM_And_LRC("5336"+xx+data);
				String lrc3=result3.get(0);
				funRet = sendCommand_helper("025336"+xx+data+"03"+lrc3, 0, respData);
				break;

			default:
				List <String> result4 = Common.getSUM_And_LRC("5334"+xx+data);
				String lrc4=result4.get(0);
				funRet = sendCommand_helper("025334"+xx+data+"03"+lrc4, 0, respData); //default Track 1
				break;
		}
		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_setTrackSuffix(int trackid,String data){
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		if(data==null)
			data="";

		byte[] xxyy=new byte[2];

		// Same length pair as in msr_setTrackPrefix: the byte count of the hex data, then that
		// count plus one. An empty string gives 00 and 01.
		xxyy[0]=(byte)(data.length()/2);
		xxyy[1]=(byte)(xxyy[0]+1);

		String xx=Common.bytesToHex(xxyy);

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (trackid) {
			case 1:
				List <String> result1 = Common.getSUM_And_LRC("5337"+xx+data);
				String lrc1=result1.get(0);
				funRet = sendCommand_helper("025337"+xx+data+"03"+lrc1, 0, respData);
				break;

			case 2:
				List <String> result2 = Common.getSUM_And_LRC("5338"+xx+data);
				String lrc2=result2.get(0);
				funRet = sendCommand_helper("025338"+xx+data+"03"+lrc2, 0, respData);
				break;

			case 3:
				List <String> result3 = Common.getSUM_And_LRC("5339"+xx+data);
				String lrc3=result3.get(0);

				funRet = sendCommand_helper("025339"+xx+data+"03"+lrc3, 0, respData);
				break;

			default:
				List <String> result4 = Common.getSUM_And_LRC("5337"+xx+data);
				String lrc4=result4.get(0);
				funRet = sendCommand_helper("025337"+xx+data+"03"+lrc4, 0, respData);   //default Track 1

				break;

		}

		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_showTrackPrefixMessage(int trackid) {
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet funRet;
		switch (trackid) {
			case 1:
				funRet= sendCommand_helper("0252340367", 0, respData);
				break;
			case 2:
				funRet= sendCommand_helper("0252350366", 0, respData);
				break;

			case 3:
				funRet= sendCommand_helper("0252360365", 0, respData);
				break;

			default:
				funRet= sendCommand_helper("0252340367", 0, respData);   //default Track 1
				break;

		}

		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_showTrackSuffixMessage(int trackid){
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();


		TaskManager.TaskStartRet funRet;
		switch (trackid) {
			case 1:
				funRet= sendCommand_helper("0252370364", 0, respData);
				break;

			case 2:
				funRet= sendCommand_helper("025238036B", 0, respData);
				break;

			case 3:
				funRet= sendCommand_helper("025239036A", 0, respData);
				break;

			default:
				funRet= sendCommand_helper("0252370364", 0, respData);   //default Track 1
				break;

		}

		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

	public int msr_changeToDefault(){
		return msr_defaultAllSetting();
	}

	public int msr_setPreamble(String preamble){
		int sCode = 1;

		if (connectedDevice != DEVICE_BTMAG) {
			sCode = 20;
			return sCode;
		}

		if (!device_isConnected()) {
			sCode = 1;
			return sCode;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		if(preamble==null)
			preamble="";

		// The LRC covers the body starting at 53D20201, without the 02 and 03 around it. A null
		// preamble is sent as empty.
		List <String> result1 = Common.getSUM_And_LRC("53D20201"+preamble);
		String lrc1=result1.get(0);

		TaskManager.TaskStartRet funRet = sendCommand_helper("0253D20201"+preamble+"03"+lrc1, 0, respData);


		isCommandRunning = false;

		sCode=returnACK(funRet,respData);

		return sCode;
	}

}
