package com.zallatia.device;

import android.annotation.SuppressLint;
import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The public static flags are shared by all instances, so a start in progress on one instance
 * makes starts on every other return 29696.
 */
public class IDT_Device {

	public static boolean isAutoPollOn = false;
	public static boolean isPassthroughModeOn = false;
	// set while a command is being sent to the reader
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	public static double emv_amount = 1.0;
	public static double emv_amtOther = 0;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	public static boolean _isFastEMV=false;
	private boolean readyForNextCommand;
	private int timeout;
	private boolean isDeviceTransaction;
	private byte fromOtherTransaction;
	private int cardSwipeErrorCode;
	private Handler handler;
	private boolean activateTransaction = false;
	private Runnable runnableStartMSRSwipe;
	private Map<String, String> emvTags;
	private byte transactionInterface = 0x04;
	private ReaderInfo.DEVICE_TYPE connectedDevice;

	/**
	 * <pre>
	 * Set postamble to be sent by reader when swiping card
	 * 
	 * - Connected Reader: [BTUni]
	 * 
	 * @param data -- the postamble data as hex; NULL data is sent as empty data
	 * @return 
	 * 		- 0: success
	 * 		- 1: no device connected
	 * 		- 20: command not supported by the connected reader
	 * 		- otherwise the error code of the command
	 * </pre>
	 */
	public int msr_setPostamble(String data) {
		int ret;

		// The reader type is checked before the connection, so any other reader gets 20 even while
		// disconnected.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
			return 20;

		if (device_isConnected() == false)
			return ret = 1;

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		if (data == null)
			data = "";

		// calculate sum & lrc
		List<String> checksums = Common.getSUM_And_LRC("53D30201" + data);
		String sumStr = checksums.get(0);

		// Frame: start byte 02, command 53D30201, data, end byte 03, then the sum, which covers
		// only the command and data.
		String cmd = "02" + "53D30201" + data + "03" + sumStr;

		retTask = sendCommand_helper(cmd, 0, respData);

		// transmission finished.
		isCommandRunning = false;

		ret = returnACK(retTask, respData);

		return ret;
	}

	public int msr_defaultAllSetting() {
		int ret;
		if (device_isConnected() == false)
			return ret = 1;

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG))
			return 20;

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			// The BTMag defaults are five commands sent in order. The chain stops at the first one
			// that fails to send, and returnACK sees only the last response.
			retTask = sendCommand_helper("025318034A", 0, respData);
			if (retTask == TaskManager.TaskStartRet.SUCCESS)
				retTask = sendCommand_helper("0253D20201020381", 0, respData);
			if (retTask == TaskManager.TaskStartRet.SUCCESS)
				retTask = sendCommand_helper("0253D30201030381", 0, respData);
			if (retTask == TaskManager.TaskStartRet.SUCCESS)
				retTask = sendCommand_helper("0253190135037F", 0, respData);
			if (retTask == TaskManager.TaskStartRet.SUCCESS)
				retTask = sendCommand_helper("025385013103E7", 0, respData);
		} else {
			retTask = sendCommand_helper("735300", 0, respData);
		}

		// transmission finished.
		isCommandRunning = false;

		ret = returnACK(retTask, respData);

		return ret;
	}

	/**
	 * Reads one UniPay setting. Only value[0] is written, taken from byte 8 of the response and
	 * only when the ACK check gives 0; IDs outside the eight listed return 4.
	 */
	public int msr_getSingleSetting(byte ID, byte[] value) {
		int ret;

		// A busy reader or a pending swipe gives 29696 before the connection is even checked.
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (device_isConnected() == false)
			return ret = 1;

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
			return 20;

		if (value == null || value.length < 1)
			return 4;

		if ((ID != (byte) 0x49) && (ID != (byte) 0x4A) && (ID != (byte) 0x4B) && (ID != (byte) 0x4C)
				&& (ID != (byte) 0x50) && (ID != (byte) 0x7E) && (ID != (byte) 0x84) && (ID != (byte) 0x86))
			return 4;

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();
		byte[] cmdID = new byte[1];
		cmdID[0] = ID;

		isCommandRunning = true;
		waitForNotification();

		String ID_hex = Common.getHexStringFromBytes(cmdID);

		retTask = sendCommand_helper("7352" + "01" + ID_hex, 0, respData);

		ret = returnACK(retTask, respData);
		if (ret == 0) {
			value[0] = respData.resData[8];
		}

		// transmission finished.
		isCommandRunning = false;

		return ret;
	}

	/**
	 * Writes one UniPay setting; the same eight IDs as msr_getSingleSetting are accepted, and
	 * anything else returns 4.
	 */
	public int msr_setSingleSetting(byte ID, byte value) {
		int ret;

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (device_isConnected() == false)
			return ret = 1;

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
			return 20;

		if ((ID != (byte) 0x49) && (ID != (byte) 0x4A) && (ID != (byte) 0x4B) && (ID != (byte) 0x4C)
				&& (ID != (byte) 0x50) && (ID != (byte) 0x7E) && (ID != (byte) 0x84) && (ID != (byte) 0x86))
			return 4;

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();
		byte[] cmdID = new byte[1];
		cmdID[0] = ID;
		byte[] cmdValue = new byte[1];
		cmdValue[0] = value;

		isCommandRunning = true;
		waitForNotification();

		String ID_hex = Common.getHexStringFromBytes(cmdID);
		String value_hex = Common.getHexStringFromBytes(cmdValue);

		retTask = sendCommand_helper("7353" + "01" + ID_hex + "01" + value_hex, 0, respData);

		// transmission finished.
		isCommandRunning = false;

		ret = returnACK(retTask, respData);

		return ret;
	}

	/**
	 * <pre>
	 * 
	 * Activate the contactless payment transaction.
	 * 
	 * @return 
	 *      - 0     : success
	 *      - 1     : no device connected
	 *      - 27137 : auto poll is on
	 *      - 29696 : not ready for a new command or card swipe
	 *      - otherwise the error code of the activation
	 *	</pre>
	 */
	public int ctls_startTransaction() {
		int ret;
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (device_isConnected() == false)
			return ret = 1;

		if (isAutoPollOn)
			return 27137;

		// This overload always uses a 30 second timeout and turns FastEMV off.
		_isFastEMV=false;
		timeout = 30;

		// init flags
		transactionInterface = 0x01;
		cardSwipeErrorCode = 0;

		isCommandRunning = true;
		readyForCardSwipe = false;

		waitForNotification();
		
		// UniMag readers only post the swipe runnable and return 0 at once, leaving
		// isCommandRunning true and readyForCardSwipe false.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)) {
			/*
			 * onScanStart: MSR
			 */
			handler.post(runnableStartMSRSwipe);
			return 0;
		} else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)) {

			activateTransaction = true;

			emvTags = new HashMap<String, String>();

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
			String currentDate = sdf.format(Calendar.getInstance().getTime());

			SimpleDateFormat stf = new SimpleDateFormat("HHmmss", Locale.US);
			String currentTime = stf.format(Calendar.getInstance().getTime());

			// A fixed amount of 1.00, in the same 12-digit BCD form that the parameterised
			// overload builds; the transaction type 9C is always 00 here.
			emvTags.put("9F02", "000000000100"); // Amount
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT))
				emvTags.put("DFEF37", "02");// setup transaction type
			else {
				emvTags.put("9A", currentDate); // date
				emvTags.put("9F21", currentTime); // time
			}
			emvTags.put("9C", "00"); // Transaction type

			new Thread(new Runnable() {
				public void run() {
					activateTransaction();
				}
			}).start();
				// Two readers get a 1500 ms window before the error code is read, all others 800
				// ms; an error set after the wait is not seen by this return.
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
				{
					try {
						Thread.sleep(1500);
					} catch (InterruptedException ex) {
					}					
				}else
				{
					try {
						Thread.sleep(800);
					} catch (InterruptedException ex) {
					}
				}
			
			ret = cardSwipeErrorCode;
			if (ret != 0) {
				readyForCardSwipe = true;
			}

			return ret;
		}

		TaskManager.TaskStartRet retTask;
		ResDataStruct respData = new ResDataStruct();

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			String cmd = "00";
			retTask = sendCommand_helper(cmd, 0, respData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			String cmd = "02" + "531A" + "01" + "31" + "03" + "78";
			retTask = sendCommand_helper(cmd, 0, respData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			// set reader parameter 0x1A
			String cmd = "7353" + "01" + "1A" + "01" + "32";
			retTask = sendCommand_helper(cmd, 0, respData);		
			if (retTask != TaskManager.TaskStartRet.SUCCESS) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnResult(retTask);
			}else {
				// No response maps to 59136 and a lone 0x00 byte maps to 3, the same mapping used
				// for the start command below.
				if (respData.resData == null) {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 59136;
				} else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 3;
				} else {
					int responesStatus;

					responesStatus = Common.Response.checkACK(respData.resData);
					if (1 == responesStatus) {
						//ret ACK continue
					}else if (0 == responesStatus) {
						// ACK Error
						isCommandRunning = false;
						readyForCardSwipe = true;
						return Common.Response.ErrorCode(respData.resData);
					} else {
						// Unknown
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 9;
					}
				}

			}
			// send command
			cmd = "7346" + "50" + "01" + "30";
			retTask = sendCommand_helper(cmd, 0, respData);
		} else {
			String cmd = "7346" + "51" + "30";
			retTask = sendCommand_helper(cmd, 0, respData);
		}

		// transmission finished.
		ret = 59136;

		if (retTask == TaskManager.TaskStartRet.SUCCESS) {
			
			if (respData.resData == null){
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 59136;
			}else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 3;
			} else {

				int responesStatus;

				// UniJack and BTMag replies are checked with checkUMACK, all others with checkACK.
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
					responesStatus = Common.Response.checkUMACK(respData.resData);
				}
				else {
					responesStatus = Common.Response.checkACK(respData.resData);
				}

				if (1 == responesStatus) {
					// On ACK the swipe runnable is posted and isCommandRunning stays true; only
					// failures release both flags.
					handler.post(runnableStartMSRSwipe);
					ret = 0;
				}
				else if (0 == responesStatus) {
					// ACK Error
					isCommandRunning = false;
					readyForCardSwipe = true;
					ret = Common.Response.ErrorCode(respData.resData);
				}
				else {
					// Unknown
					isCommandRunning = false;
					readyForCardSwipe = true;
					ret = 9;
				}
			}
			
		} else {
			isCommandRunning = false;
			readyForCardSwipe = true;
			ret = returnResult(retTask);
		}		
		return ret;
	}

	/**
	 * <pre>
	 * 
	 * Start the Magstripe transaction
	 *  
	 * @param amount -- Amount of transaction
	 * @param amtOther -- Some secondary amount (such as cash back)
	 * @param type -- 1-byte value which describes the type of transaction
	 * @param timeout -- Length of time to wait for response
	 * @param tags -- BER-TLV encoded tags to initialize configuration

	 * @return see ctls_startTransaction
	 * 
	 * </pre>
	 */
	public int msr_startTransaction(double amount, double amtOther, int type,
			int timeout, byte[] tags) {
		return msr_startTransaction(amount, amtOther, type, timeout, tags, false);
	}

	/**
	 * <pre>
	 * 
	 * Start the Magstripe transaction
	 *  
	 * @param amount -- Amount of transaction
	 * @param amtOther -- Some secondary amount (such as cash back)
	 * @param type -- 1-byte value which describes the type of transaction
	 * @param timeout -- Length of time to wait for response
	 * @param tags -- BER-TLV encoded tags to initialize configuration
	 * @param isFastEMV -- FastEMV transaction flag

	 * @return see ctls_startTransaction
	 * 
	 * </pre>
	 */
	public int msr_startTransaction(double amount, double amtOther, int type,
			int timeout, byte[] tags, boolean isFastEMV) {

		//reuse a transaction start
		fromOtherTransaction = 2;// other

		// The marker 2 set above is read and cleared at the start of the callee.
		return ctls_startTransaction(amount, amtOther, type, timeout, tags, isFastEMV);
	}

	/**
	 * 
	 * Start the ctls transaction
	 * 
	 * @param amount
	 *            -- Amount of transaction
	 * @param amtOther
	 *            -- Some secondary amount (such as cash back)
	 * @param type
	 *            -- 1-byte value which describes the type of transaction
	 * @param timeout
	 *            -- Length of time to wait for response
	 * @param tags
	 *            -- BER-TLV encoded tags to initialize configuration
	 * @return 0 on success, otherwise an error code
	 */
	@SuppressLint("SimpleDateFormat")
	public int ctls_startTransaction(double amount, double amtOther, int type,
			int timeout, byte[] tags) {
		return ctls_startTransaction(amount, amtOther, type, timeout, tags, false);
	}

	/**
	 * 
	 * Start the contactless transaction
	 * 
	 * @param amount
	 *            -- Amount of transaction
	 * @param amtOther
	 *            -- Some secondary amount (such as cash back)
	 * @param type
	 *            -- 1-byte value which describes the type of transaction
	 * @param timeout
	 *            -- Length of time to wait for response (<= 255, or <= 12216 on VP8800)
	 * @param tags
	 *            -- BER-TLV encoded tags to initialize configuration
	 * @param isFastEMV
	 *            -- FastEMV transaction flag
	 * @return 0 on success, otherwise an error code
	 */
	@SuppressLint("SimpleDateFormat")
	public int ctls_startTransaction(double amount, double amtOther, int type,
			int timeout, byte[] tags, boolean isFastEMV) {

		int ret;
		// Captured and cleared before any check, so the marker set by msr_startTransaction applies
		// to this one call only, even when the call returns early.
		byte fromOther = fromOtherTransaction;

		//reset it flag to normal
		fromOtherTransaction = 0;

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (device_isConnected() == false)
			return ret = 1;

		if (isAutoPollOn || isPassthroughModeOn)
			return 27137;

		boolean isNeoVP3310 = false;
		// The VP8800 accepts timeouts up to 12216; every other reader accepts up to 255, the range
		// of one byte.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			if (timeout < 0 || timeout > 12216) {
				return 27392;
			}
		}
		else
		{
			if (timeout < 0 || timeout > 255) {
				return 27392;
			}
			
			// The firmware query sends a command of its own before isCommandRunning is set; only a
			// successful reply containing VP3310 switches the interface to 0x06.
			if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB))
			{
				StringBuilder firmwareVer = new StringBuilder();
				int bRet = device_getFirmwareVersion(firmwareVer);
				if(bRet == 0)
				{
					if(firmwareVer.toString().contains("VP3310"))
					{
						isNeoVP3310 = true;
					}
				}
			}
		}
		
		if ((type < 0 || type > 255)) {
			return 27392;
		}

		// amount check
		if (amount > 9999999999.99 || amount < 0) {
			return 27392;
		}

		if (amtOther > 9999999999.99 || amtOther < 0) {
			return 27392;
		}

		// init flags
		cardSwipeErrorCode = 0;

		isCommandRunning = true;
		readyForCardSwipe = false;

		waitForNotification();

		// Keep the parameters for later use
		activateTransaction = true;
		this.timeout = timeout;
		_isFastEMV = isFastEMV;

		// A null tag list is treated as empty; more than 2032 bytes is rejected.
		if (tags == null) {
			tags = new byte[0];
		} else if (tags.length > 2032)
			return 27392;

		// 1 marks a device transaction (interface 0x06 on a VP3310-based NEO2, else 0x07), 2 comes
		// from msr_startTransaction (0x01), and anything else is plain contactless (0x02).
		if (fromOther == 0x01) {
			isDeviceTransaction = true;
			if(isNeoVP3310)
				transactionInterface = 0x06;
			else
				transactionInterface = 0x07;
		} else if (fromOther == 0x02) {
			// from msr_startTransaction
			isDeviceTransaction = false;
			transactionInterface = 0x01;
		} else {
			isDeviceTransaction = false;
			transactionInterface = 0x02;
		}
		

		// parse the caller's TLV tags
		Map<String, byte[]> unencryptedTags = null;
        Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
        if(TLVDict != null){
        	unencryptedTags = TLVDict.get("tags");
        }


		/* initialize emv tags */
		byte[] baTransactionType = null;
		byte[] baAmount = null;
		byte[] baDate = null;
		byte[] baTime = null;

		if (unencryptedTags != null) {
			baAmount = unencryptedTags.get("9F02");// amount
			baTransactionType = unencryptedTags.get("9C");// transaction type
			// Caller-supplied 9F02 and 9C win only with the lengths 6 and 1 bytes; any other
			// length is discarded and rebuilt from the parameters.
			if (baAmount != null && baAmount.length != 6)
				baAmount = null;
			if (baTransactionType != null && baTransactionType.length != 1)
				baTransactionType = null;
		}
	
		if (baAmount == null) {
			baAmount = new byte[6];
			// Calculate BCD encoded amount
			String _amount = String.format(Locale.US,"%.2f",amount);
			String[] array = _amount.split("\\.");
			// Worked example: 12.5 formats as "12.50", giving 1200 + 50 = 1250 minor units; the
			// loop below then fills baAmount as 00 00 00 00 12 50.
			long amount_valueLong = Long.valueOf(array[0])*100;
			if(array.length>1 && array[1]!=null){
				if(array[1].length()==1){
					amount_valueLong+=Long.valueOf(array[1])*10;
				} else if(array[1].length()==2){
					amount_valueLong+=Long.valueOf(array[1]);
				} else{
					amount_valueLong+=Long.valueOf(array[1].substring(0, 2));
				}
			}
			int i=5;
			while(i>=0){
				int leftValue=(int)(amount_valueLong%100);
				// Packs two decimal digits into one BCD byte, with the high digit in the upper
				// nibble: 50 becomes 0x50 and 7 becomes 0x07.
				byte bcd = (byte) ((leftValue%10)|((leftValue/10)<<4));
				baAmount[i--] = bcd;
				amount_valueLong/=100;
			}        	       
			unencryptedTags.put("9F02", baAmount);    	
		}//if (baAmount == null) 
		
		if(baTransactionType == null) {
			baTransactionType = new byte[1];
			baTransactionType[0] = (byte) type;
			unencryptedTags.put("9C",baTransactionType);
		}
		
		byte[] baNewOtherAmount = null;
		if (unencryptedTags != null) {
			baNewOtherAmount = unencryptedTags.get("9F03");// other amount
			// ensure tag-length is 6 bytes
			if (baNewOtherAmount != null && baNewOtherAmount.length != 6)
				baNewOtherAmount = null;
		}
		
		if (baNewOtherAmount == null) {
			baNewOtherAmount = new byte[6];			
			// Calculate BCD encoded amount
			String _amount = String.format(Locale.US,"%.2f",amtOther);
			String[] array = _amount.split("\\.");
			long amount_valueLong = Long.valueOf(array[0])*100;
			if(array.length>1 && array[1]!=null){
				if(array[1].length()==1){
					amount_valueLong+=Long.valueOf(array[1])*10;
				} else if(array[1].length()==2){
					amount_valueLong+=Long.valueOf(array[1]);
				} else{
					amount_valueLong+=Long.valueOf(array[1].substring(0, 2));
				}
			}
			int i=5;
			while(i>=0){
				int leftValue=(int)(amount_valueLong%100);
				byte bcd = (byte) ((leftValue%10)|((leftValue/10)<<4));
				baNewOtherAmount[i--] = bcd;
				amount_valueLong/=100;
			}        	       
			unencryptedTags.put("9F03", baNewOtherAmount);    	
		}//if (baNewOtherAmount == null) 
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
		SimpleDateFormat stf = new SimpleDateFormat("HHmmss", Locale.US);
		String currentDate = sdf.format(Calendar.getInstance().getTime());
		String currentTime = stf.format(Calendar.getInstance().getTime());
		
		// NEO2 readers get the interface in DFEF37 instead of date and time; a caller's one-byte
		// DFEF37 is kept as given.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT))
		{
			byte[] bInterface = unencryptedTags.get("DFEF37");// setup transaction type
			if ((bInterface == null) || (bInterface.length != 1)) {
				if (isDeviceTransaction) {
					if(isNeoVP3310)
						unencryptedTags.put("DFEF37", new byte[]{0x06});// setup transaction type
					else
						unencryptedTags.put("DFEF37", new byte[]{0x07});// setup transaction type
					bInterface = unencryptedTags.get("DFEF3C");
					if ((bInterface == null) || (bInterface.length == 0)) {
						unencryptedTags.put("DFEF3C", new byte[]{0x01, 0x00, 0x60});
					}
				} else {
					unencryptedTags.put("DFEF37", new byte[]{transactionInterface});
				}
			} else {
				// When the caller's interface byte has bit 0x04 set, DFEF3C gets the same default
				// as a device transaction unless it is already present.
				if((bInterface[0] & 0x04)==0x04)
				{
					bInterface = unencryptedTags.get("DFEF3C");
					if ((bInterface == null) || (bInterface.length == 0)) {
						unencryptedTags.put("DFEF3C", new byte[]{0x01, 0x00, 0x60});
					}
				}
			}

		} else {
			baDate = null;
			baTime = null;
			if (unencryptedTags != null) {
				baDate = unencryptedTags.get("9A");// date
				baTime = unencryptedTags.get("9F21");// time
				if (baDate != null && baDate.length != 3)
					baDate = null;
				if (baTime != null && baTime.length != 3)
					baTime = null;
			}

			if (baDate == null){
				// The six-digit date and time strings are read as hex, so each digit pair becomes
				// one BCD byte, giving the 3 bytes the length checks above expect.
				unencryptedTags.put("9A", Common.getBytesFromHexString(currentDate));
			}
			if (baTime == null){
				unencryptedTags.put("9F21", Common.getBytesFromHexString(currentTime));
			}
 		}
		

		// convert them back to <String, String>
		emvTags = new HashMap<String, String>();
		Common.convertMapByteToMapString(unencryptedTags, emvTags);

		// start a new thread
		 new Thread(new Runnable() 
		 { 
		 	public void run()
		        { 
		 					 		
		 		activateTransaction();
		 				 						 		
		 	} 
		 }).start();
		 
		 // The result is read after this fixed wait. cardSwipeErrorCode was reset to 0 above, so 0
		 // means the activation thread recorded no error within 1.5 seconds, not that the
		 // transaction completed.
		 try { 
	         Thread.sleep(1500); 
	     } catch(InterruptedException ex) { 
	     } 
		 				
			ret = cardSwipeErrorCode;
			// Reopens the reader for the next start only on failure; on 0 it stays closed while
			// the transaction runs.
			if (ret != 0) {
				readyForCardSwipe = true;
			}
			
			// On 61091 a device transaction is retried through emv_startTransaction, using the
			// static emv_* fields rather than this call's amount, type, timeout and tags.
			if(	(isDeviceTransaction==true) && (ret == 61091))
			{
				// retry as an EMV transaction
				ret = emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags, false , isFastEMV);
			}				
			return ret;

	}



}
