package com.zallatia.device;

import android.annotation.SuppressLint;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device
{
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	private boolean runEMVTransaction;
	private boolean runLEDControl;
	private boolean readyForNextCommand;
	
	public static boolean readyForCardSwipe = true;
	public static boolean isCommandRunning = false;
	static boolean _allowFallback = true;
	public static boolean _isTTK = false;
	
	private OnReceiverListener m_recListener;
	
	/**
	 * Returns 27392 without touching anything when respData is null. Otherwise the first failing
	 * check decides the status: readiness, then ICC selection, then connection, then length. The
	 * result is always copied into respData.statusCode.
	 */
	public int icc_setTerminalId(byte[] baTerminalId, ResDataStruct respData)
	{
		int rtnResult = 27392;

		if (respData != null)
		{
			// readyForNextCommand is cleared by the before-transaction LED stage and set again
			// only by the after-transaction stage, so this is rejected while a transaction is in
			// progress.
			if (!readyForNextCommand || !readyForCardSwipe)
			{
				respData.statusCode = 29696;
				return 29696;
			}
			
			if (!isICCDeviceSelected())
			{
				rtnResult = 20;
				respData.statusCode = rtnResult;
				return rtnResult;
			}
	
			if (!device_isConnected())
			{
				rtnResult = 1;
				respData.statusCode = rtnResult;
				return rtnResult;
			}

			// A null ID counts as length 0 and fails the 1..2032 range check.
			int iLength = (baTerminalId == null) ? 0 : baTerminalId.length;
			if (iLength < 1 || iLength > 2032)
			{
				rtnResult = 27392;
				respData.statusCode = rtnResult;
				return rtnResult;
			}

			String input = "72468703" + Common.bytesToHex(baTerminalId);
			
			isCommandRunning = true;
			waitForNotification();
			
			boolean setCmd = true;

			// these readers do not accept the set terminal ID command
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
			(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
			(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
			(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
			(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))
			{
				setCmd = false;
			}
			
			// The readers listed above send nothing and get status 20.
			if (setCmd) {
			
				TaskManager.TaskStartRet r = sendCommand_helper(input, 0, respData);
				isCommandRunning = false;
				rtnResult = returnACK(r, respData);
	
			} else
			{
				rtnResult = 20;
			}
			respData.statusCode = rtnResult;
		}
		return rtnResult;
	}
	
	/**
	 * Always returns true. cardSeated starts true, so in the middle stage, where no status is
	 * read, the loop below runs until a poll reports no card or runEMVTransaction is set.
	 */
	private boolean emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE transactionStage, int timeout){
		
		ResDataStruct respData = new ResDataStruct();

		ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
		int ack = 9;
		runLEDControl = true;
		iccStatus.cardSeated = true;

		try 
		{
			
			Thread.sleep(100);
		} catch (InterruptedException e) {}
		
		if (transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION)
			ack = icc_getICCReaderStatus_LEDControl(iccStatus, transactionStage);

		if (transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION)
		{
			if (transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION)
			{
				if (ack == 0 && iccStatus.cardSeated)
					sendCommand_helper("7246200201F4", 5, respData);
				
				// wait until the card is removed
				while (iccStatus.cardSeated)
				{
					try 
					{
						
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					icc_getICCReaderStatus_LEDControl(iccStatus, transactionStage);
				}

				try 
				{
					
					Thread.sleep(100);
				} catch (InterruptedException e) {}

				sendCommand_helper("7246200001F4", 5, respData);
				readyForNextCommand = true;
			}
			else
			{
				while (iccStatus.cardSeated && !runEMVTransaction)
				{
					try 
					{
						
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					icc_getICCReaderStatus_LEDControl(iccStatus, transactionStage);
				}

				try 
				{
					
					Thread.sleep(100);
				} catch (InterruptedException e) {}

				if (!runEMVTransaction)
					sendCommand_helper("7246200001F4", 5, respData);
			}
		}
		else // EMV_BEFORE_TRANSACTION
		{
			// Blocks icc_setTerminalId until the after-transaction stage runs.
			readyForNextCommand = false;
			if (ack == 0)
			{
				if (!iccStatus.cardSeated)
					sendCommand_helper("7246200201F4", 5, respData);
				else
				sendCommand_helper("724620010000", 5, respData);
			}
			else
				sendCommand_helper("724620010000", 5, respData);
		}
		runLEDControl = false;
		return true;
	}
	
	public static IDTEMVData checkCID82(IDTEMVData emvData) {
		
		// Returns the same object it was given. A null argument throws on this field access.
		Map unencryptedTags = emvData.unencryptedTags;
		
		return emvData;
	}
	
	private void emv_startTransaction_Augusta(String fallback, byte[] baTimeout, String strTags, int timeout) {
		ResDataStruct respData = new ResDataStruct();

		IDTEMVData emvData = new IDTEMVData();

		if (!emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION, timeout))
			isCommandRunning = false;
		else
		{
			String additionalStrings = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
			// The extra tag list is appended only in TTK mode.
			if(!_isTTK){
				additionalStrings = "";
			}
			strTags += additionalStrings;

			// The timeout bytes are sent twice, back to back.
			TaskManager.TaskStartRet r = sendCommand_helper("72460501" + fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + strTags, timeout, respData);
			
			// Each failure path notifies the listener first. It then waits in the
			// after-transaction LED stage for card removal, and only then clears isCommandRunning.
			if (respData.resData == null || respData.resData.length == 0){
				emvData.result = 20517;
				m_recListener.emvTransactionData(checkBypassCompletion(emvData));
				emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
				isCommandRunning = false;
			}
			else
			{
		
				byte[] tmp2 = respData.resData;
				if (respData.resData.length == 9 && tmp2[3] == 0x15)
				{
					emvData.result = 20517;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
				}
				else if (respData.resData.length == 3 && tmp2[0]== 0x15)
				{
					emvData.result = 20517;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
				}
				else if(respData.resData.length == 2 )
				{
					emvData.result = 20517;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
				
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
					
				}
				else if (r != TaskManager.TaskStartRet.SUCCESS) 
				{
					emvData.result = 20517;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
				
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
				}
				else if(respData.resData[0] == 0x15 && respData.resData[1] == (byte)0x81 && respData.resData[2] == 0x00 )
				{
					
					emvData.result = 8;
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					isCommandRunning = false;
				}
				else
					emv_secondResponse(timeout, 1, null);
			}
		}
	}

	public static void emv_allowFallback(boolean allowFallback)
	{
		_allowFallback = allowFallback;
	}
	
	/**
	 * Polls every 30 ms until isCommandRunning is cleared. An interrupt is printed and the wait
	 * continues.
	 */
	public void waitForOtherCommands() {
		while (isCommandRunning) {
			try {
				
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	@SuppressLint("SimpleDateFormat")
	public int emv_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean forceOnline) {
		// The extra trailing argument is always false from this overload.
		return emv_startTransaction(amount,amtOther,type,timeout,tags,forceOnline,false);
	}
	
}
