package com.zallatia.device;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;

/**
 * The static flags, CDOL buffers and READ RECORD state are shared by every instance, so a value
 * set through one device object is seen by all of them.
 */
public class IDT_Device 
{
	public static boolean  _isTTK = false;
	public static boolean  _isThales = false;
	public static boolean  _isSRED = false;
	private static boolean wasReadRecord = false;
	private static byte [] CDOL1 = null;
	private static byte [] CDOL2 = null;
	
	static boolean foundBlocked = false;
	
	public static boolean readyForCardSwipe = true;
	private IDTechUsbHid _usb = null;
	private boolean executingUniPayEMV = false;
	private boolean encryptedUniPay = false;
	private boolean readyForNextCommand;

	
	public static boolean isCommandRunning = false;

	
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	private final TaskManager taskManager;
	
	
	public int icc_exchangeAPDU(byte[] dataAPDU, APDUResponseStruct response) {
		if (response == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			return 29696;
		}else if (!readyForCardSwipe)
		{
			return 29696;
		}
		
		if (!this.device_isConnected()) 
			return 1;
		
		
		if ((dataAPDU == null) || (dataAPDU.length > 2032))
			return 27392;
		
		// This passes when a selected ICC device other than Augusta is connected, or when none of
		// TTK, SRED or Thales is set. TTK is then refused on its own just below.
		if (!(((isICCDeviceSelected()) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
				|| (!_isTTK && !_isSRED && !_isThales))) {
			return 20;
		}
		
		if (_isTTK)
			return 20;
				
			
		TaskManager.TaskStartRet r = null;
		
		
		
		// Every path after this point must clear isCommandRunning before it returns.
		isCommandRunning = true;
		this.waitForNotification();
		

		ResDataStruct respData = new ResDataStruct();
		String uniPayCmd = "724641";
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB))
		{
			 uniPayCmd = "724661";
		}
			
		boolean isREAD_RECORD = false;
			
		// Only the encrypted UniPay EMV mode changes the prefix. A 5-byte 00 B2 (READ RECORD) uses
		// 72466401, and every other APDU keeps 72466400 unless it is a GENERATE AC.
		if(executingUniPayEMV && encryptedUniPay)
		{
			uniPayCmd = "72466400";
			
			if(dataAPDU.length == 5)
			{
				if(dataAPDU[0] == 0x00)
				{
					if(dataAPDU[1] == (byte)0xB2 )
					{
						uniPayCmd = "72466401";
						// CDOL1 and CDOL2 are cleared only on the first READ RECORD after a
						// different 5-byte command. A run of consecutive READ RECORDs keeps them
						// until the next run starts.
						if(!wasReadRecord)
						{
							CDOL1 = null;
							CDOL2 = null;
							
						}
						isREAD_RECORD = true;
						wasReadRecord = true;
						UMLog.i("EMV_KERNEL", "READ TAGS=====================");
						
					}
					else
					{
						wasReadRecord = false;
					}
				}
			}
			else
			{
				
				// 80 AE is GENERATE AC, and checkForCDOL chooses the prefix for it.
				if ( dataAPDU[0] == (byte)0x80 && dataAPDU[1] == (byte)0xAE)
				{
					uniPayCmd = checkForCDOL(uniPayCmd, dataAPDU);

				}
				
			}
		}
		
		
		// Only these device types send anything. For any other type r stays null and is handed
		// straight to returnACK.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)	{
					UMLog.i("EMV_KERNEL", 
							"C-APDU ICC Original Command: " + uniPayCmd + 
							 Common.getHexStringFromBytes(dataAPDU));
					
					r = sendCommand_helper(uniPayCmd + Common.getHexStringFromBytes(dataAPDU), 0, respData);
					
					String apdu = null;
					if (r == TaskManager.TaskStartRet.SUCCESS)
						apdu =Common.getHexStringFromBytes(respData.resData);
				
					
					UMLog.i("EMV_KERNEL", 
							"R-APDU ICC Original Response: " + apdu);
				}
		
		int ec = this.returnACK(r, respData);
		
		// Requiring at least 8 bytes guarantees buff[4] exists and len - 8 is not negative, so the
		// > 2 test below always holds.
		if ((ec == 0) && ((respData.resData == null) || (respData.resData.length < 8))) {
			isCommandRunning = false;
			return 7;
		}

		if (ec == 0) {
			byte buff[] = respData.resData;
			int len = respData.resData.length;

			//try following parser
			if(respData.resData.length >2){
				
				// SW1 and SW2 sit 5 and 4 bytes from the end. Here they only feed the 0x6283
				// check, because the 0x00/0x02 branch zeroes them and the 0x01 branch reads them
				// again.
				response.SW1 = respData.resData[respData.resData.length - 5];
				response.SW2 = respData.resData[respData.resData.length - 4];
				
				if((response.SW1 == (byte)0x62) && (response.SW2 == (byte)0x83))
				{
					UMLog.i("EMV_KERNEL", "BLOCKED APPLICATION FOUND");
					
					// foundBlocked is static, and this method only ever sets it.
					foundBlocked = true;
					
				}
			}
			
			// Plain layout: the flag is at 4, data runs from 5 and the last 3 bytes are dropped.
			// Example: len 12 copies buff[5..8], and the tail of that copy holds the status bytes
			// read above, while the struct fields are zeroed.
			if ((buff[4] == (byte) 0x00) || (buff[4] == (byte) 0x02)) {
				response.response = new byte[len - 8];
				for (int i = 5; i < len - 3; i++)
					response.response[i - 5] = buff[i];
				
				
				// For an encrypted READ RECORD, the copied data is replaced by what parseR_APDU
				// returns.
				if(executingUniPayEMV && encryptedUniPay && isREAD_RECORD)
				{

					byte[] theResponse = parseR_APDU(response.response);
							
					response.response = new byte[theResponse.length];
					for(int x = 0; x < theResponse.length; x++)
						response.response[x] = theResponse[x];
							
				}

				response.ksn = new byte[0];
				response.hasKSN = false;
				response.hasEncryption = false;
				response.SW1 = (byte) 0x00;
				response.SW2 = (byte) 0x00;
			}
			if (buff[4] == (byte) 0x01) {
				// Encrypted layout: buff[5] marks the KSN. With 0x0a, a 10-byte KSN sits at 6..15
				// and data starts at 16, followed by SW1, SW2 and 3 trailing bytes, so 21 is the
				// minimum. Example: len 29 gives 8 data bytes at 16..23 and SW at 24 and 25.
				if (len < ((buff[5] == (byte) 0x0a) ? 21 : 11)) {
					isCommandRunning = false;
					return 7;
				}
				response.hasKSN = false;
				response.hasEncryption = true;
				if (buff[5] == (byte) 0x0a) {
					response.hasKSN = true;
					response.ksn = new byte[10];
					for (int i = 6; i < 16; i++)
						response.ksn[i - 6] = buff[i];
					response.response = new byte[len - 16 - 3 - 2];
					for (int i = 0; i < len - 16 - 3 - 2; i++)
						response.response[i] = buff[i + 16];
					response.SW1 = buff[len - 5];
					response.SW2 = buff[len - 4];
					

					
				} else {
					response.ksn = new byte[0];
					// Without a KSN, data starts at 6 and 11 is the minimum. Example: len 15 gives
					// 4 data bytes at 6..9 and SW at 10 and 11.
					response.response = new byte[len - 6 - 3 - 2];
					for (int i = 0; i < len - 6 - 3 - 2; i++)
						response.response[i] = buff[i + 6];
					response.SW1 = buff[len - 5];
					response.SW2 = buff[len - 4];
					
				}
			}
		}
		isCommandRunning = false;
		return ec;

	}
	
	


	

	
	public int icc_exchangeAPDU(byte[] dataAPDU, ResDataStruct response) {
		if (response == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			response.statusCode = 29696;
			return 29696;
		}else if (!readyForCardSwipe)
		{
			response.statusCode = 29696;
			return 29696;
		}
		
		if (!isICCDeviceSelected()) {
			response.statusCode = 20;
			return 20;
		}
		
		if (!this.device_isConnected()) {
			response.statusCode = 1;
			return 1;
		}

		int APDU_LEN = (dataAPDU == null) ? 0 : dataAPDU.length;
		if ((APDU_LEN < 1) || (APDU_LEN > 2032)) {
			response.statusCode = 27392;
			return 27392;
		}

		// The APDU gets one 0x20 byte in front before it is wrapped in the 2C 13 command.
		byte[] apdu = new byte[APDU_LEN + 1];
		apdu[0] = 0x20;
		System.arraycopy(dataAPDU, 0, apdu, 1, APDU_LEN);

		byte[] out = null;
		int rt = 9;
		int cmd = 0;
		int ec;
		TaskManager.TaskStartRet r = null;

		isCommandRunning = true;
		this.waitForNotification();

		int loopNum = 0;
		// Because of loopNum < 1 the body runs exactly once. The rt/cmd condition only matters if
		// that bound is raised.
		do {
			out = Common.grsiP2Command((byte) 0x2c, (byte) 0x13, apdu);
			String cmdStr = Common.getHexStringFromBytes(out);
			r = sendCommand_helper(cmdStr, 0, response);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				
				// These two failures power the card off and return before convertIDG runs. Only
				// the normal path converts the response.
				if (response.resData == null) {
					response.statusCode = 21;
					this.icc_powerOffICCforAPDU();
					isCommandRunning = false;
					return 21;
				}
				if ((response.resData.length == 1) && (response.resData[0] == 0)) {
					response.statusCode = 3;
					this.icc_powerOffICCforAPDU();
					isCommandRunning = false;
					return 3;
				}

				rt = 9;
				// Byte 10 is read as the command and byte 11 as the status, and any nonzero status
				// is folded to 9.
				if (response.resData.length > 11) {
					rt = response.resData[11];
					cmd = response.resData[10];
					if (rt != 0)
						rt = 9;
				}
			}
		} while ((loopNum < 1) && ((rt != 0) || (cmd != 0x2c)));

		ec = returnACK(r, response);
		convertIDG(response, 0);
		isCommandRunning = false;
		response.statusCode = ec;
		return ec;
	}
	
	
	
	
	public int icc_exchangeEncryptedAPDU(byte[] dataAPDU,byte[] ksn, APDUResponseStruct response) {

		
		if (response == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			return 29696;
		}else if (!readyForCardSwipe)
		{
			return 29696;
		}
		
		if (!this.device_isConnected()) 
			return 1;
		
		
		if ((dataAPDU == null) || (dataAPDU.length > 2032))
			return 27392;
		
		if ((!isICCDeviceSelected()) || ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))			
		) {
			return 20;
		}
		
		// A KSN, when given, must be exactly 10 bytes; null passes this check.
		if(ksn!=null &&ksn.length!=10){
			return 27392;
		}
			
		TaskManager.TaskStartRet r = null;
		
		
		
		isCommandRunning = true;
		this.waitForNotification();
		
		String cmd="7246630A";
		ResDataStruct respData = new ResDataStruct();
		int ec;
		byte[] buff;
		int len;
		
		// UniPay sends no KSN. Its data is buff[4..len-4], which is len - 7 bytes with no flag,
		// and the SW fields are not set. Example: len 12 gives 5 bytes.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB ){
			cmd="724663";
			r = sendCommand_helper(cmd +  Common.getHexStringFromBytes(dataAPDU),0, respData);
			ec = this.returnACK(r, respData);
			if (ec == 0) {
				buff = respData.resData;
				len = respData.resData.length;
				if (len < 7) {
					isCommandRunning = false;
					return 7;
				}
				//try following parser
				response.response=new byte[len - 7];
				for(int i=0;i<len-7;i++)
					response.response[i]=buff[i+4];
			}
		}else{
			r = sendCommand_helper(cmd + Common.getHexStringFromBytes(ksn) + Common.getHexStringFromBytes(dataAPDU),0, respData);
			ec = this.returnACK(r, respData);
			if (ec == 0) {
				buff = respData.resData;
				len = respData.resData.length;
				
				if (len < 7) {
					isCommandRunning = false;
					return 7;
				}
				
				response.hasKSN = false;
				response.hasEncryption=false;
				
				// Flag 0x00 carries only SW1 and SW2 at 5 and 6, and response.response keeps
				// whatever the caller passed in.
				if(buff[4]==(byte)0x00){
					response.ksn=new byte[0];
					
					response.SW1=buff[5];
					response.SW2=buff[6];
				}
					
				if(buff[4]==1){
					// This uses the same KSN and no-KSN layouts and the same minimum lengths as
					// the plain-struct icc_exchangeAPDU.
					if(len < ((buff[5]==(byte)0x0a) ? 21 : 11)){
						isCommandRunning = false;
						return 7;
					}
					response.hasKSN = false;
					response.hasEncryption=true;
					if(buff[5]==(byte)0x0a){
						response.hasKSN = true;
						response.ksn = new byte[10];
						for(int i=6;i<16;i++)response.ksn[i-6]=buff[i];
						response.response = new byte[len - 16 - 3 - 2];
						for(int i=0;i<len - 16 - 3 - 2;i++)response.response[i]=buff[i+16];
						response.SW1=buff[len-5];
						response.SW2=buff[len-4];
					}else{
						response.ksn=new byte[0];
						response.response = new byte[len - 6 - 3 - 2];
						for(int i=0;i<len - 6 - 3 - 2;i++)response.response[i]=buff[i+6];
						response.SW1=buff[len-5];
						response.SW2=buff[len-4];
					}
				}
			}
		}
		
		
		isCommandRunning = false;
		return ec;

	}
	
	
	
	public int icc_exchangeMultiAPDU(byte[] dataAPDU, ResDataStruct respData)
	{
		int ec = 1;
		
		if (respData == null)
			return 27392;
		
		if (!readyForNextCommand ) {
			respData.statusCode = 29696; 
			return 29696;
		} else if (!readyForCardSwipe) {
			respData.statusCode = 29696; 
			return 29696;
		}
	
		ec = 1;
		if (!this.device_isConnected()) {
			respData.statusCode = ec;
			return ec;
		}
		
		ec = 4;
		// This method reports a bad length as 4, not 27392.
		if ((dataAPDU == null) || (dataAPDU.length == 0) || (dataAPDU.length > 2032)) {
			respData.statusCode = ec;
			return ec;
		}

		if ((!isICCDeviceSelected()) || ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))			
		) {
			ec = 20;
			respData.statusCode = ec;
			return ec;
		}
		
		//############################################################################
		// Send Command and wait for data
		//############################################################################
		isCommandRunning = true;
		this.waitForNotification();
		
		Common.beginTimeEachCmd = System.currentTimeMillis();
		
		String cmd = "7246a1";
		boolean isReadRecord = false;
		
		// READ RECORD (0xB2) is looked for at byte 3 here, not at byte 1. The result is passed on
		// to task_start_receive_synchro.
		if (dataAPDU[3] == (byte) 0xB2) {
			isReadRecord = true;
		}
		
		
		// Where the command is executed.		
		UMLog.i("EMV_KERNEL", "Multi APDU Command = " + cmd + Common.getHexStringFromBytes(dataAPDU));
		// Every single-APDU call passes 0 here, while this one passes 25.
		TaskManager.TaskStartRet r = sendCommand_helper(cmd +  Common.getHexStringFromBytes(dataAPDU),25, respData);
		
		ec = this.returnACK(r, respData);
		
		if(ec == 0)
		{

			UMLog.i("EMV_KERNEL", "Good Multi APDU - wait for response");
			// The method blocks for the response data only after an ACK. On failure resData is
			// cleared instead.
			taskManager.task_start_receive_synchro(respData, true, this, isReadRecord, _usb);
			UMLog.i("EMV_KERNEL", "Good Multi APDU - continue");

		} else
		{
			UMLog.i("EMV_KERNEL", "BAD Multi APDU - exit");
			respData.resData = null;
		}
		isCommandRunning = false;
		respData.statusCode = ec;
		return ec;
	}

	
	
	

	
	public int icc_getAPDU_KSN(ResDataStruct resKSN) {
		if (resKSN == null)
			return 27392;
		

		if (!readyForNextCommand )
		{
			resKSN.statusCode = 29696;
			return 29696;
		}else if (!readyForCardSwipe)
		{
			resKSN.statusCode = 29696;
			return 29696;
		}
		
		
		if (!this.device_isConnected()) {
			resKSN.statusCode = 1;
			return 1;
		}
		
		if ((!isICCDeviceSelected()) || ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))			
		) {
			resKSN.statusCode = 20;
			return 20;
		}
		

		isCommandRunning = true;
		this.waitForNotification();
		

		int ec;
		TaskManager.TaskStartRet r;

		ResDataStruct respData = new ResDataStruct();
		r = sendCommand_helper("724662",0,respData);


		ec = this.returnACK(r, respData);

		
		if (ec == 0) {
			byte buff[] = respData.resData;
			int len = respData.resData.length;
			resKSN.resData=new byte[10];
			// Exactly 17 bytes are accepted: the KSN sits at 4..13, between a 4-byte head and 3
			// trailing bytes. resData is allocated before this check, so on failure it stays as 10
			// zero bytes.
			if(len-7!=10){
				isCommandRunning = false;
				return 7;
			}
			for(int i=4;i<len-3;i++)
				resKSN.resData[i-4]=buff[i];
		}
		isCommandRunning = false;
		
		
		resKSN.statusCode = ec;
		
		return ec;

	}
	
	
	
	
	public int icc_getAPDU_KSN(byte KeyNameIndex, byte[] KeySlot, ResDataStruct resKSN) {
		if (resKSN == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			resKSN.statusCode = 29696;
			return 29696;
		}else if (!readyForCardSwipe)
		{
			resKSN.statusCode = 29696;
			return 29696;
		}
		
		
		
		
		if (!this.device_isConnected()) {
			resKSN.statusCode = 1;
			return 1;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			resKSN.statusCode = 20;
			return 20;
		}
		
		// KeySlot may be at most 2 bytes long.
		if (KeySlot != null && KeySlot.length > 2) {
			resKSN.statusCode = 4;
			return 4;
		}

		isCommandRunning = true;
		this.waitForNotification();
		

		int ec;
		TaskManager.TaskStartRet r;
		
		// The length field covers the 1-byte key name index, the 2-byte key length and the slot,
		// and both lengths are little-endian. Example: a 2-byte slot gives len 5, sent as 0500,
		// with keyLen sent as 0200.
		int len = 3 + KeySlot.length;
		byte[] dataLen = new byte[2];
		dataLen[0] = (byte) (len & 0xFF);
		dataLen[1] = (byte) ((len >> 8) & 0xFF);
		
		byte[] keyLen = new byte[2];
		keyLen[0] = (byte) (KeySlot.length & 0xFF);
		keyLen[1] = (byte) ((KeySlot.length >> 8) & 0xFF);
		
		String stt = "78463E" + Common.getHexStringFromBytes(dataLen)  
							  + String.format(Locale.US,
									  		  "%02X", KeyNameIndex)
							  + Common.getHexStringFromBytes(keyLen)  
							  + Common.getHexStringFromBytes(KeySlot);
		
		ResDataStruct respData = new ResDataStruct();		
		r = sendCommand_helper("78463E" + Common.getHexStringFromBytes(dataLen)  
										+ String.format(Locale.US,
												  		"%02X",
											  			 KeyNameIndex)
										+ Common.getHexStringFromBytes(keyLen)
										+ Common.getHexStringFromBytes(KeySlot)
							  , 0, respData);
		

		ec = this.returnACK(r, respData);

		
		if (ec == 0) {
			byte buff[] = respData.resData;
			len = respData.resData.length;
			resKSN.resData=new byte[10];
			if (len < 19) {
				isCommandRunning = false;
				resKSN.statusCode = 7;
				return 7;
			}
			// The KSN is taken from bytes 9..18, so at least 19 bytes are needed.
			System.arraycopy(buff, 9, resKSN.resData, 0, 10);
		}
		
		isCommandRunning = false;
		
		
		resKSN.statusCode = ec;
		
		return ec;

	}
	
	
	
	public int icc_setKeyTypeForICCDUKPT(byte encryption) {
		
		int ec;
		
		if (!readyForNextCommand )
		{
			ec = 29696;
			return ec;
		}else if (!readyForCardSwipe)
		{
			ec = 29696;
			return ec;
		}

		// Here the Augusta check comes before the connection check, the reverse of the APDU
		// methods.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			ec = 20;
			return ec;
		}
		
		if (!this.device_isConnected()) {
			ec = 1;
			return ec;
		}

		isCommandRunning = true;
		this.waitForNotification();
		
		TaskManager.TaskStartRet r;
		ResDataStruct respData = new ResDataStruct();
				
		// Only 0x00 sends 00; every other value sends 01.
		if (encryption == 0x00) {
			r = sendCommand_helper("785301020100", 0, respData);
		} else
			r = sendCommand_helper("785301020101", 0, respData);
		
		// isCommandRunning is cleared here before returnACK runs.
		isCommandRunning = false;
		ec = this.returnACK(r, respData);
		
		return ec;
		
	}
	
	
	
	public int icc_getKeyTypeForICCDUKPT(ResDataStruct respData) {
		
		if (respData == null)
			return 27392;
		
		if (!readyForNextCommand )
		{
			respData.statusCode = 29696;
			return 29696;
		}else if (!readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			respData.statusCode = 20;
			return 20;
		}
		
		if (!this.device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		isCommandRunning = true;
		this.waitForNotification();

		TaskManager.TaskStartRet r; 
		int ec = 1;
				
		r = sendCommand_helper("78520102", 0, respData);
		
		ec = this.returnACK(r, respData);
		// The response is converted before the key type is read from byte 4, which needs at least
		// 5 bytes.
		this.convertIDG(respData, 0);

		if (ec == 0) {
			
			byte buff[] = respData.resData; 
			
			if ((buff == null) || (buff.length < 5))
				ec = 7;
			else
				respData.keyType = buff[4];
			
		}
		
		isCommandRunning = false;
		
		
		respData.statusCode = ec;
		
		return ec;
		
	}
	
	
	
	public int icc_setKeyFormatForICCDUKPT(byte encryption) {
		
		int ec;
		
		if (!readyForNextCommand )
		{
			ec = 29696;
			return ec;
		}else if (!readyForCardSwipe)
		{
			ec = 29696;
			return ec;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			ec = 20;
			return ec;
		}
		
		if (!this.device_isConnected()) {
			ec = 1;
			return ec;
		}

		
		isCommandRunning = true;
		this.waitForNotification();
		
		TaskManager.TaskStartRet r;
		ResDataStruct respData = new ResDataStruct();
				
		// This matches the key type setter except that the subcommand byte is 03 instead of 02;
		// any nonzero value sends 01.
		if (encryption == 0x00) {
			r = sendCommand_helper("785301030100", 0, respData);
		} else
			r = sendCommand_helper("785301030101", 0, respData);
			
		
		isCommandRunning = false;
		
		ec = this.returnACK(r, respData);
		
		return ec;
		
	}
	
	
}
