package com.zallatia.device;
import com.zallatia.device.audiojack.UMLog;

public class IDT_Device
{
	public static boolean _bypassCompletion = false;
	public static boolean _isTTK = false;

	private IDTEMVData checkBypassCompletion(IDTEMVData emvData)
	{
		if (_isTTK == true && _bypassCompletion == true) {
			
			emvData.encryptedTags = null;
			emvData.maskedTags = null;
			emvData.unencryptedTags = null;
			
			_bypassCompletion = false;
		}

		return emvData; 
	}
	
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	private OnReceiverListener m_recListener;
	private OnReceiverListenerPINRequest m_recListenerPINRequest;

	private void processLCDMessage(ResDataStruct resData) {
		byte[] display = new byte[resData.resData.length];
		System.arraycopy(resData.resData, 0, display, 0, resData.resData.length);

		int pos = 5;

		if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			pos = 14;
		}

		final byte mode = display[pos];

		int timeout = 30;

		if (mode == 0x01 || mode == 0x08) {
			timeout = (display[pos+3] & 0xFF) | ((display[pos+4] & 0xFF) << 8);
		}

		ResDataStruct toData = new ResDataStruct();
		String strApplication = Common.getDisplayMessage(display, toData);
		String[] theStrings = strApplication.split("\r\n");
		int langCnt = 0;

		// language selection: each entry is 4 bytes, language code at offset 2
		if (mode == 0x08) {
			int index;
			int msgLength = 0;
			if (display.length > pos + 10) {
				msgLength = ((display[pos+9] & 0xFF) | ((display[pos+10] & 0xFF) << 8));
			}
			langCnt = msgLength / 4;
			int maxLangCnt = Math.max(0, (display.length - pos - 10) / 4);
			if (langCnt > maxLangCnt) {
				langCnt = maxLangCnt;
			}
			theStrings = new String[langCnt];
			int[] langIndex = new int[langCnt];
			for (index = 0; index < langCnt; index++) {
				langIndex[index] = (display[pos+11+(index*4)] & 0xFF);
				if (display[pos+13+(index*4)] == 0x4E) {
					theStrings[index] = "" + (index+1) + ". English";
				} else if (display[pos+13+(index*4)] == 0x52) {
					theStrings[index] = "" + (index+1) + ". French";
				} else if (display[pos+13+(index*4)] == 0x53) {
					theStrings[index] = "" + (index+1) + ". Spanish";
				} else if (display[pos+13+(index*4)] == 0x48) {
					theStrings[index] = "" + (index+1) + ". Chinese";
				}
			}
		}

		UMLog.i("IDT_Device", "String = " + strApplication);
		UMLog.i("IDT_Device", "Number of Strings = " + theStrings.length);

        if ( theStrings.length > 0 )
		{
            for (int i = 0; i < theStrings.length; i++)
			{
                UMLog.i("IDT_Device", "Strings #" + theStrings.length + " = " + theStrings[i]);
            }
        }

		m_recListener.lcdDisplay(mode, theStrings, timeout);
		m_recListener.lcdDisplay(mode, theStrings, timeout, toData.resData, toData.settingValue);

	}

	private void processPINMessage(ResDataStruct resData) {
		byte[] rBytes = new byte[resData.resData.length];
		System.arraycopy(resData.resData, 0, rBytes, 0, resData.resData.length);

		int nIndex = 14;
		final byte bPINBlockFormat = rBytes[nIndex++];

		byte[] bKSN = null;
		byte[] bPAN = null;
		if (bPINBlockFormat == 0x00) {
			m_recListenerPINRequest.pinRequest(bPINBlockFormat, bKSN, bPAN, 0, 0, "");
		}
		else {
			if (bPINBlockFormat == 0x01 || bPINBlockFormat == 0x02) {
				int nLenL = (int)(rBytes[nIndex++]);
				int nLenH = (int)(rBytes[nIndex++]) * 256;
				int nLen = nLenL + nLenH;
				if (nLen > rBytes.length - nIndex - 2) {
					UMLog.i("IDT_Device", "Invalid KSN length = " + nLen);
					return;
				}
				if (nLen > 0) {
					bKSN = new byte[nLen];
					for (int i = 0; i < nLen; i++)
						bKSN[i] = rBytes[nIndex++];
				}
				nLenL = (int)(rBytes[nIndex++]);
				nLenH = (int)(rBytes[nIndex++]) * 256;
				nLen = nLenL + nLenH;
				if (nLen > rBytes.length - nIndex) {
					UMLog.i("IDT_Device", "Invalid PAN length = " + nLen);
					return;
				}
				if (nLen > 0) {
					bPAN = new byte[nLen];
					for (int i = 0; i < nLen; i++)
						bPAN[i] = rBytes[nIndex++];

				}
			}
			if (rBytes.length - nIndex < 10) {
				UMLog.i("IDT_Device", "Invalid PIN request length = " + rBytes.length);
				return;
			}
			nIndex += 2; // skip two bytes
			final int nTimeoutS = (int)(rBytes[nIndex++]);
			nIndex += 2; // skip two bytes
			final int nTimeoutM = (int)(rBytes[nIndex++]);
			nIndex += 2; // skip two bytes
			byte[] bLangId = new byte[2];
			bLangId[0] = rBytes[nIndex++];
			bLangId[1] = rBytes[nIndex++];
			String strLang = new String(bLangId);
			m_recListenerPINRequest.pinRequest(bPINBlockFormat, bKSN, bPAN, nTimeoutS, nTimeoutM, strLang);
		}
	}

}
