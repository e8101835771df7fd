package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;

public class IDT_Device
{
	private IDTechUsbHid _usb = null;
	private IDTechBluetoothLE _btle = null;
	private boolean readyForNextCommand;
	public static boolean isCommandRunning = false;
	private ReaderInfo.DEVICE_TYPE connectedDevice = null;
	public static boolean readyForCardSwipe = true;
	public int ctls_setGlobalConfiguration(byte[] TLV, ResDataStruct respData) {
		// With no response holder there is nowhere to store a status, so the code is only
		// returned.
		if (respData == null) {
			return 27392;
		}
		// The busy check comes first, so a busy reader reports 29696 even if it is unsupported or
		// disconnected.
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		// Allowed when an ICC device is selected and it is not a UniPay type, or when the device
		// is one of the listed types regardless of selection.
		if(!(this.isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)){
			respData.statusCode = 20;
			return 20;
		}
		if (!this.device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		// A null TLV counts as length 0 and is rejected, so TLV is non-null from here on. Accepted
		// lengths are 1 to 2032 bytes.
		int length = TLV != null ? TLV.length : 0;
		if (length <1 || length > 2032) {
			respData.statusCode = 27392;
			return 27392;
		}
		int ret;
		int loopNum = 0;
		byte[] tmp = new byte[TLV.length];
		System.arraycopy(TLV, 0, tmp, 0, tmp.length);
		// Set before waiting and cleared on every return path below. The flag is static, so it is
		// shared by all instances.
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		// loopNum is 1 after the first pass, so the body runs exactly once. The status test never
		// causes a resend.
		do
		{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0, tmp)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS)
			{
				// A successful send with no data returns 21. A single 0x00 byte returns 3.
				if(respData.resData == null)
				{
					IDT_Device.isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				else if(respData.resData.length == 1)
				{
					if(respData.resData[0] == 0x00)
					{
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
				}

				Status2 = 0x09;
				commandCode = 0x00;
				// Byte 10 is read as the command code and byte 11 as the status. Any nonzero
				// status becomes 0x09. Frames of 11 bytes or fewer keep 0x09 and code 0x00.
				if(respData.resData.length > 11)
				{
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00)
					{
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < 1 && (Status2 != 0x00 || commandCode != 0x04));
		// returnACK also handles a send that did not report SUCCESS.
		ret = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	public int ctls_getConfigurationGroup(int num, ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		if(!(this.isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
			respData.statusCode = 20;
			return 20;
		}
		if (!this.device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		// The range check keeps the group number exact when it is cast to one byte.
		if (num < 0 || num > 255) {
			respData.statusCode = 27392;
			return 27392;
		}
		int ret;
		int loopNum = 0;
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		// VP8800 and NEO2 readers take the DF EE 2D form of the group selector. Other readers take
		// the FF E4 form.
		byte[] tmp = {(byte)0xff, (byte)0xe4, (byte)0x01, (byte)num};
		byte[] tmpVP8800 = {(byte)0xdf, (byte)0xee, (byte)0x2d, (byte)0x01, (byte)num};
		do
		{
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x06, tmpVP8800)), 0, respData);
			}else {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x06, tmp)), 0, respData);
			}
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if(respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				else if(respData.resData.length == 1){
					if(respData.resData[0] == 0x00){
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
				}
				Status2 = 0x09;
				commandCode = 0x00;
				if(respData.resData.length > 11){
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00){
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < 1 && (Status2 != 0x00 || commandCode != 0x03));
		ret = returnACK(r, respData);
		// Converted after the status is taken, on both success and failure.
		convertIDG(respData,0);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	public int ctls_getAllConfigurationGroups(ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		if(!(this.isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)){
			respData.statusCode = 20;
			return 20;
		}
		if (!this.device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		int ret;
		int loopNum = 0;
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		// Only NEO2 readers can return this list over several frames.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
			do
			{
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x07, new byte[0])), 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if(respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					else if(respData.resData.length == 1){
						if(respData.resData[0] == 0x00){
							IDT_Device.isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					Status2 = 0x09;
					commandCode = 0x00;
					if(respData.resData.length > 11){
						Status2 = respData.resData[11];
						commandCode = respData.resData[10];
					}
				}
			}
			while (loopNum < 1 && (Status2 != 0x00 && Status2 != 0x63 || commandCode != 0x03));
			// The response array is copied so the following frames can be appended to this buffer.
			// Nothing here checks r, so resData must already be non-null by this point.
			byte[] tmpBuffer = new byte[respData.resData.length];
			System.arraycopy(respData.resData, 0, tmpBuffer, 0, tmpBuffer.length);
			int tlvLength = 0;
			if(tmpBuffer.length > 13)
			{
				// The data length is big-endian at bytes 12 and 13. For example, 0x01 0x2C gives
				// 1*256 + 44 = 300.
				tlvLength = ((tmpBuffer[12] & 0xFF) * 256) + (tmpBuffer[13] & 0xFF);
			}
			else
			{
				// A first frame of 13 bytes or fewer has no length field. Setting Status2 to 0x09
				// stops the append loop below from running.
				Status2 = 0x09;
			}
			// Status 0x63: further frames follow; append their data
			while(Status2 == 0x63)
			{
				long startTime = System.currentTimeMillis();
				if(this.isBluetoothLEDeviceSelected())
				{
					// The frame is read into respData, replacing resData, so the accumulated data
					// must be held in tmpBuffer.
					_btle.readMessage(1, startTime, respData, true);
				}else{
					_usb.readMessage(1, startTime, respData, true);
				}
				if(respData.resData.length > 14)
				{
					Status2 = respData.resData[11];
					int tlvReceive = ((respData.resData[12] & 0xFF) * 256) + (respData.resData[13] & 0xFF);
					// Stop if the frame declares more data than follows its 14-byte header. Also
					// stop if the held buffer is already longer than its header, declared data and
					// 2 trailing bytes.
					if(tlvReceive > respData.resData.length - 14 || tmpBuffer.length - 2 > tlvLength + 14)
					{
						break;
					}
					tlvLength += tlvReceive;
					tmpBuffer[11] = respData.resData[11];//Status
					tmpBuffer[12] = (byte)((tlvLength >> 8) & 0xFF);//Length
					tmpBuffer[13] = (byte)(tlvLength & 0xFF);
					// The new buffer holds the 14-byte header, the combined data and 2 trailing
					// bytes. For example, a held length of 100 (buffer 116) plus 50 received bytes
					// gives tlvLength 150 and a 166-byte buffer. The old 114 bytes are copied
					// first, then the new 50 bytes go at offset 114.
					byte[] tmpRes = new byte[tlvLength + 16];
					System.arraycopy(tmpBuffer, 0, tmpRes, 0, tmpBuffer.length - 2);
					System.arraycopy(respData.resData, 14, tmpRes, tmpBuffer.length - 2, tlvReceive);
					tmpBuffer = new byte[tmpRes.length];
					System.arraycopy(tmpRes, 0, tmpBuffer, 0, tmpRes.length);
					respData.resData = new byte[tmpBuffer.length];
					System.arraycopy(tmpBuffer, 0, respData.resData, 0, tmpBuffer.length);
				}
			}
		}else{
			do
			{
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x07, new byte[0])), 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if(respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					else if(respData.resData.length == 1){
						if(respData.resData[0] == 0x00){
							IDT_Device.isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					}
					Status2 = 0x09;
					commandCode = 0x00;
					if(respData.resData.length > 11){
						Status2 = respData.resData[11];
						commandCode = respData.resData[10];
						if(Status2 != 0x00){
							Status2 = 0x09;
						}
					}
				}
			}
			while (loopNum < 1 && (Status2 != 0x00 || commandCode != 0x03));
		}
		ret = returnACK(r, respData);
		convertIDG(respData,0);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}
	public int ctls_removeConfigurationGroup(int num) {
		// No response holder is exposed here, so the caller only gets the return code. The range
		// check runs before the connection check, unlike the methods above.
		int ret;
		if (!readyForNextCommand || !readyForCardSwipe) {
			ret = 29696;
			return ret;
		}
		if(!(this.isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
			ret = 20;
			return ret;
		}
		if (num < 0 || num > 255) {
			ret = 27392;
			return ret;
		}
		if (!this.device_isConnected()) {
			ret = 1;
			return ret;
		}
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		byte[] tmp = {(byte)0xff, (byte)0xe4, (byte)0x01, (byte)num};
		byte[] tmpVP8800 = {(byte)0xdf, (byte)0xee, (byte)0x2d, (byte)0x01, (byte)num};
		do
		{
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x05, tmpVP8800)), 0, respData);
			}else {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x05, tmp)), 0, respData);
			}
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if(respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					ret = 21;
					return ret;
				}
				else if(respData.resData.length == 1){
					if(respData.resData[0] == 0x00){
						IDT_Device.isCommandRunning = false;
						ret = 3;
						return ret;
					}
				}
				Status2 = 0x09;
				commandCode = 0x00;
				if(respData.resData.length > 11){
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00){
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < 1 && (Status2 != 0x00 || commandCode != 0x04));
		ret = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		return ret;
	}
	public int ctls_resetConfigurationGroup(int resetGroup) {
		int ret;
		if (!readyForNextCommand || !readyForCardSwipe) {
			ret = 29696;
			return ret;
		}
		// Only the VP8800 accepts this command.
		if(!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
			ret = 20;
			return ret;
		}
		if (resetGroup < 0 || resetGroup > 255) {
			ret = 27392;
			return ret;
		}
		if (!this.device_isConnected()) {
			ret = 1;
			return ret;
		}
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0x00;
		// The group index is sent as the final byte.
		byte[] tmpResetGroup = {(byte)0xDF, (byte)0xEE, (byte)0x2D, (byte)0x01, (byte)resetGroup};//DF EE 2D 01 [GroupIndex]
		do
		{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x10, tmpResetGroup)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if(respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					ret = 21;
					return ret;
				}
				else if(respData.resData.length == 1){
					if(respData.resData[0] == 0x00){
						IDT_Device.isCommandRunning = false;
						ret = 3;
						return ret;
					}
				}
				Status2 = 0x09;
				commandCode = 0x00;
				int dataLen = respData.resData.length;
				if(dataLen > 11){
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00){
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < 1 && (Status2 != 0x00 || commandCode != 0x04));
		ret = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		return ret;
	}
	public int ctls_displayOnlineAuthResult(boolean IsOK, byte[] TLV) {
		int ret;
		if (!readyForNextCommand || !readyForCardSwipe) {
			ret = 29696;
			return ret;
		}
		if(!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {
			ret = 20;
			return ret;
		}
		if (!this.device_isConnected()) {
			ret = 1;
			return ret;
		}
		int loopNum = 0;
		ResDataStruct respData = new ResDataStruct();
		IDT_Device.isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int Status2 = 0x09;
		int commandCode = 0;
		byte[] tmpResult = null;
		// The first byte is the result, 0x00 for approved and 0x01 otherwise. Any TLV data follows
		// it. A null or empty TLV sends the result byte alone.
		if(TLV != null && TLV.length > 0) {
			tmpResult = new byte[TLV.length + 1];
			System.arraycopy(TLV, 0, tmpResult, 1, TLV.length);
		}else {
			tmpResult = new byte[1];
		}
		if(IsOK) {
			tmpResult[0] = 0x00;//Result of online authorization
		}else {
			tmpResult[0] = 0x01;
		}
		do
		{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x03, tmpResult)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if(respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					ret = 21;
					return ret;
				}
				else if(respData.resData.length == 1){
					if(respData.resData[0] == 0x00){
						IDT_Device.isCommandRunning = false;
						ret = 3;
						return ret;
					}
				}
				Status2 = 0x09;
				commandCode = 0x00;
				int dataLen = respData.resData.length;
				if(dataLen > 11){
					Status2 = respData.resData[11];
					commandCode = respData.resData[10];
					if(Status2 != 0x00){
						Status2 = 0x09;
					}
				}
			}
		}
		while (loopNum < 1 && (Status2 != 0x00 || commandCode != 0x03));
		ret = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		return ret;
	}
}
