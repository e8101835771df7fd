package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

/**
 * Sends touch-screen commands to a VP8800 reader. Every command runs the same checks in the same
 * order. A null respData gives 0x6B00 before anything is written into it. Then come readiness
 * (0x7400), device type (0x0014), connection (0x0001) and argument ranges (0x6B00).
 */
public class  IDT_Device {
	private ReaderInfo.DEVICE_TYPE connectedDevice;
	/**
	 * Static, so one running command is visible across all instances. Each command sets it before
	 * sending and clears it on every return after that.
	 */
	public static boolean isCommandRunning = false;
	private boolean readyForNextCommand;
    /**
     * Static and shared. A command starts only when this and readyForNextCommand are both true.
     */
    public static boolean readyForCardSwipe = true;

	/**
	 * Builds one button request (0x83, 0x05): seven decimal fields, each ending in a zero byte,
	 * then the text, then two color triples. The return value is also stored in
	 * respData.statusCode, except when respData is null.
	 */
	public int lcd_displayButton(int xLocation, int yLocation, int width, int height, int fontDesignation, int fontID, int buttonID, String text, int textColor_Red, int textColor_Green, int textColor_Blue, int buttonColor_Red, int buttonColor_Green, int buttonColor_Blue, ResDataStruct respData){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if (respData == null) {
			return 0x6B00;
		}
		
		
		if(!(readyForNextCommand && readyForCardSwipe)){
			respData.statusCode = 0x7400;
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			respData.statusCode = status;
			return status;
		} 
		
        if(!device_isConnected()){
            respData.statusCode = 0x0001;
            return 0x0001;
        }

       // An empty text is allowed and sends only its terminator. Text longer than 31 characters is
       // rejected.
       if (text == null ) {
           status = 0x6B00;
           respData.statusCode = status;
           return status;
       }else if (text.length() > 31) {
           status = 0x6B00;
           respData.statusCode = status;
           return status;
       }

       // Width, height, font designation and button ID have no upper bound here, so each can take
       // up to 10 digits on the wire.
       if (xLocation <0 || xLocation > 271 ||  yLocation <0 || yLocation > 479 ||  fontDesignation <0 ||  fontID<0 ||  fontID>18 ||  width < 0 ||  height<0 ||  buttonID < 0
    		    ) {
           status = 0x6B00;
           respData.statusCode = status;
           return status;
       }
       
       // Each color part must fit one unsigned byte. The cast below keeps the bit pattern, so 255
       // goes out as 0xFF.
       if (textColor_Red <0 || textColor_Red > 255 ||  textColor_Green <0 ||  textColor_Green > 255 ||  textColor_Blue <0 ||  textColor_Blue > 255
    		 || buttonColor_Red <0 || buttonColor_Red > 255 || buttonColor_Green <0 ||  buttonColor_Green > 255 || buttonColor_Blue <0 ||  buttonColor_Blue > 255 ) {
           status = 0x6B00;
           respData.statusCode = status;
           return status;
   	}

       
       int loopNum = 0;
       int sw1 = 9;
       int sw2 = 0;
       
       // Numeric fields are sent as null-terminated decimal strings
       int index = 0;
       // Worst case without text: 4+4+11+11+11+3+11 bytes of numeric fields plus 9 bytes of
       // terminator and colors is 64, which fits within the 100 extra.
       byte[] tmpData = new byte[text.length() + 100];
       
       // Every value is checked non-negative above, so each string holds only digits with no minus
       // sign.
       String tmpString = Integer.toString(xLocation).toUpperCase(Locale.US);
       char[] tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(yLocation).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(width).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(height).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(fontDesignation).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00; 
       
       tmpString = Integer.toString(fontID).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00; 
       
       tmpString = Integer.toString(buttonID).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
             
       
       if (text.length() > 0) {
           tmp = text.toCharArray();
           System.arraycopy(tmp, 0, tmpData, index, tmp.length);
           index += tmp.length;
       }
       
       // Ends the text, then puts a zero byte before each color triple and one after the last.
       tmpData[index++] = 0x00;
       tmpData[index++] = (byte) textColor_Red;
       tmpData[index++] = (byte) textColor_Green;
       tmpData[index++] = (byte) textColor_Blue;
       tmpData[index++] = 0x00;
       tmpData[index++] = (byte) buttonColor_Red;
       tmpData[index++] = (byte) buttonColor_Green;
       tmpData[index++] = (byte) buttonColor_Blue;
       tmpData[index++] = 0x00;
       
       byte[] data = new byte[index];
       System.arraycopy(tmpData, 0, data, 0, index);
        
       // Raised before waiting and sending. The early returns inside the loop lower it again.
       isCommandRunning = true;
       waitForNotification();
       TaskManager.TaskStartRet r;
       do
       {

          // With NUM_OF_RETRY at 1 the body runs exactly once. A larger value resends the same
          // request until the status byte is zero and resData[10] is 0x83.
          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x05, data)), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
             
        	 // No response data gives 0x0015, and a lone zero byte gives 0x0003. Both return
        	 // before returnACK runs.
        	 if (respData.resData == null) {
        		 isCommandRunning = false;
        		 respData.statusCode = 0x0015;
        		 return 0x0015;
               }

             else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	 isCommandRunning = false;
            	 respData.statusCode = 0x0003;
                 return 0x0003;
            }

             // Reset on every pass so a status byte from an earlier response cannot end the loop.
             // Responses of 11 bytes or fewer leave it at 9.
             sw1 = 9;
             if(respData.resData.length > 11){
            	 sw1 = respData.resData[11];
            	 sw2 = respData.resData[10];
            	 // Any nonzero status byte is folded into 9, so the loop condition only needs to
            	 // test for zero.
            	 if(sw1 != 0x00)
        	 sw1 = 9;
             }
             }
         } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));
       
       status = returnACK(r, respData);      

       convertIDG(respData, 0);

       isCommandRunning = false;
       respData.statusCode = status;
       return status;
}

	/**
	 * Builds a list-creation request (0x83, 0x10): six decimal fields, each ending in a zero byte,
	 * then three zero bytes and one options byte.
	 */
	public int lcd_createList(int xLocation, int yLocation, int elementWidth, int elementHeight, int fontDesignation, int fontID, boolean showScroll, boolean outline, boolean scrollOutline, boolean selectionProhibited, boolean sound, ResDataStruct respData){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(respData == null){
			return 0x6B00;
		}

		if(!(readyForNextCommand && readyForCardSwipe)){
			respData.statusCode = 0x7400;
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			respData.statusCode = status;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            respData.statusCode = status;
            return status;
        }

        if (xLocation <0 || xLocation > 271 ||  yLocation <0 || yLocation > 479 ||  fontDesignation <0 ||  fontID<0 ||  fontID>18
     		   || elementWidth < 0 ||  elementHeight<0
     		   ) {
            status = 0x6B00;
            respData.statusCode = status;
            return status;
    	}
   
       // The options byte takes its bits from these parameters as mapped here, not from names that
       // look similar.
       boolean automaticScrolling = sound;
       boolean touchSensitive = selectionProhibited;
       boolean verticalScrollArrowsVisible = showScroll;
       boolean borderedListItems = outline;
       boolean borderedScrollArrows = scrollOutline;
       
       int loopNum = 0;
       int sw1 = 9;
       int sw2 = 0;
              
       // Pack the list flags into one options byte, automatic scrolling in the highest bit
       int displayOptions = 0;

       // Bits from high to low are sound, selectionProhibited, scrollOutline, outline, showScroll.
       // For example, sound and showScroll alone give binary 10001, which is 0x11.
       displayOptions = (displayOptions << 1) + (automaticScrolling?1:0);
       displayOptions = (displayOptions << 1) + (touchSensitive?1:0);
       displayOptions = (displayOptions << 1) + (borderedScrollArrows?1:0);
       displayOptions = (displayOptions << 1) + (borderedListItems?1:0);
       displayOptions = (displayOptions << 1) + (verticalScrollArrowsVisible?1:0);
       
       int index = 0;
       // Worst case is 4+4+11+11+11+3 bytes of fields plus 4 trailing bytes, 48 in all, so 64 is
       // enough.
       byte[] tmpData = new byte[64];
       
       String tmpString = Integer.toString(xLocation).toUpperCase(Locale.US);
       char[] tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(yLocation).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(elementWidth).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(elementHeight).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00;
       
       tmpString = Integer.toString(fontDesignation).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00; 
       
       tmpString = Integer.toString(fontID).toUpperCase(Locale.US);
       tmp = tmpString.toCharArray();
       System.arraycopy(tmp, 0, tmpData, index, tmp.length);
       index += tmp.length;
       tmpData[index++] = 0x00; 
       
       tmpData[index++] = 0x00;
       tmpData[index++] = 0x00;
       tmpData[index++] = 0x00;
       tmpData[index++] = (byte) displayOptions;
       
       
       byte[] data = new byte[index];
       System.arraycopy(tmpData, 0, data, 0, index);
      
       isCommandRunning = true;
       waitForNotification();
       TaskManager.TaskStartRet r;
       do
       {

          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x10, data)), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null) {
            	isCommandRunning = false;
            	respData.statusCode = 0x0015;
                return 0x0015;
              }

              else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0003;
                  return 0x0003;
              }

            sw1 = 9;
            int len = respData.resData.length;
            if(len > 11){
                sw1 = respData.resData[11];
                sw2 = respData.resData[10];
                if(sw1 != 0x00)
            sw1 = 9;
            }

          }
        } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      respData.statusCode = status;
      return status;
}
      
	/**
	 * Adds one list item (0x83, 0x11). No ResDataStruct is taken, so the caller gets only the
	 * returned status, never the response bytes.
	 */
	public int lcd_addItemToList(byte[] dataIn, String value, String displayModeCommand, boolean sound){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(!(readyForNextCommand && readyForCardSwipe)){
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            return status;
        }
		
		// The 4-byte dataIn goes first in the payload, unchanged.
		if((dataIn == null) || (dataIn.length !=4)){
      		 status = 0x6B00;
               return status;
      	}	
		if(value == null) {
      		 status = 0x6B00;
               return status;
      	}else if((value.length() < 1) || (value.length() >127)){
      		 status = 0x6B00;
               return status;
      	}

      	if((displayModeCommand == null) || (displayModeCommand.length() < 1) || (displayModeCommand.length() > 31) ){
      		 status = 0x6B00;
               return status;
      	}

      boolean automaticScrolling = sound;

      
      int loopNum = 0;
      int sw1 = 9;
      int sw2 = 0;
      ResDataStruct respData = new ResDataStruct();
      
      int index = 0;
      // Payload is 4 + (value + 1) + (command + 1) + 4 bytes, so 20 extra covers the fixed part.
      byte[] tmpData = new byte[value.length() + displayModeCommand.length() + 20];

      System.arraycopy(dataIn, 0, tmpData, index, dataIn.length);
      index += dataIn.length;
      
      char[] tmp = value.toCharArray();
      System.arraycopy(tmp, 0, tmpData, index, tmp.length);
      index += tmp.length;
      tmpData[index++] = 0x00;
      
      tmp = displayModeCommand.toCharArray();
      System.arraycopy(tmp, 0, tmpData, index, tmp.length);
      index += tmp.length;
      tmpData[index++] = 0x00;
       
      tmpData[index++] = 0x00;
      tmpData[index++] = 0x00;
      tmpData[index++] = 0x00;
      // Only the lowest bit of the last byte carries the sound flag. The three zero bytes before
      // it are fixed.
      tmpData[index++] = (byte) (automaticScrolling?1:0);
       
      byte[] data = new byte[index];
      System.arraycopy(tmpData, 0, data, 0, index);      
       
      isCommandRunning = true;
      waitForNotification();
      TaskManager.TaskStartRet r;
      do
      {

          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x11, data)), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null) {
        	  isCommandRunning = false;
        	  respData.statusCode = 0x0015;
                return 0x0015;
              }

              else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0003;
                  return 0x0003;
              }

            sw1 = 9;
            if(respData.resData.length > 11){
                sw1 = respData.resData[11];
                sw2 = respData.resData[10];
                if(sw1 != 0x00)
            sw1 = 9;
            }

          }
        } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      respData.statusCode = status;
      return status;
}
      
	/**
	 * Queries the selected item (0x83, 0x15) and sends dataIn as the whole payload. The 4-byte
	 * length check is the only shaping done.
	 */
	public int lcd_getSelectedListItem(byte[] dataIn, String deviceID, ResDataStruct respData){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(respData == null){
			return 0x6B00;
		}

		if(!(readyForNextCommand && readyForCardSwipe)){
			respData.statusCode = 0x7400;
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			respData.statusCode = status;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            respData.statusCode = status;
            return status;
        }
		
		if((dataIn == null) || (dataIn.length !=4)){
   		 status = 0x6B00;
            respData.statusCode = status;
            return status;
   	}	

      if((deviceID == null) || (deviceID.length() < 1) || (deviceID.length() > 31) ){
   		 status = 0x6B00;
            respData.statusCode = status;
            return status;
   	}

      int loopNum = 0;
      int sw1 = 9;
      int sw2 = 0;
      
      isCommandRunning = true;
      waitForNotification();
      TaskManager.TaskStartRet r;
      do
      {
          
          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x15, dataIn)), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
             
              if (respData.resData == null) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0015;
                  return 0x0015;
                }

                else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
              	  isCommandRunning = false;
              	  respData.statusCode = 0x0003;
                    return 0x0003;
                }

              sw1 = 9;
              if(respData.resData.length > 11){
                  sw1 = respData.resData[11];
                  sw2 = respData.resData[10];
                  if(sw1 != 0x00)
              sw1 = 9;
              }
            }
          } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      
      // Each response byte becomes one char from 0 to 255. A null or empty response leaves
      // stringArray unchanged.
      if(respData.resData != null && respData.resData.length > 0){
    	  respData.stringArray = new String[1];
    	  char[] ch = new char[respData.resData.length]; 
    	  for (int i = 0; i < ch.length; i++) {
    		  ch[i] = (char) (respData.resData[i] & 0xFF);
    	  }
    	  respData.stringArray[0] = new String(ch);
      }
      respData.statusCode = status;
      return status;
}

	/**
	 * Sends 0x83, 0x0C with an empty payload. It uses a local ResDataStruct, so only the status
	 * reaches the caller.
	 */
	public int lcd_clearEventQueue(){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(!(readyForNextCommand && readyForCardSwipe)){
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            return status;
        }
      
        int loopNum = 0;
        int sw1 = 9;
        int sw2 = 0;
        ResDataStruct respData = new ResDataStruct();
      
        isCommandRunning = true;
        waitForNotification();
        TaskManager.TaskStartRet r;
        do {          
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x0c, new byte[]{})), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null) {
            	isCommandRunning = false;
            	respData.statusCode = 0x0015;
                return 0x0015;
              }

              else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0003;
                  return 0x0003;
              }

            sw1 = 9;
            int len = respData.resData.length;
            if(len > 11){
                sw1 = respData.resData[11];
                sw2 = respData.resData[10];
                if(sw1 != 0x00)
            sw1 = 9;
            }

          }
        } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      respData.statusCode = status;
      return status;
}

	/**
	 * Waits up to timeout for a touch event (0x83, 0x06). respData.ret reports whether the last
	 * response carried a zero status byte.
	 */
	public int lcd_getInputEvent(int timeout, ResDataStruct respData){
		int status = 0;
		int NUM_OF_RETRY = 1;
		
		if(respData == null){
			return 0x6B00;
		}	

		if(!(readyForNextCommand && readyForCardSwipe)){
			respData.statusCode = 0x7400;
        	return 0x7400;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			status = 0x0014;
			respData.statusCode = status;
			return status;
		} 
		
        if(!device_isConnected()){
        	status = 0x0001;
            respData.statusCode = status;
            return status;
        }
		
		// The timeout travels as one unsigned byte, so it must be 0 to 255. The cast keeps the
		// bits, so 200 goes out as 0xC8.
		if(timeout < 0 || timeout > 255 ){
			status = 0x6B00;
			respData.statusCode = status;
			return status;
		}
      
      int loopNum = 0;
      int sw1 = 9;
      int sw2 = 0;
      
      isCommandRunning = true;
      waitForNotification();
      // Cleared before sending so a 1 from an earlier call is never reported. If the send fails,
      // sw1 stays 9 and this stays 0.
      respData.ret = 0;
      TaskManager.TaskStartRet r;
      do {
          r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                (byte) 0x83, (byte) 0x06, new byte[]{(byte)timeout})), 0, respData);
          loopNum++;
          if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null) {
            	isCommandRunning = false;
            	respData.statusCode = 0x0015;
                return 0x0015;
              }

              else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
            	  isCommandRunning = false;
            	  respData.statusCode = 0x0003;
                  return 0x0003;
              }

            sw1 = 9;
            if(respData.resData.length > 11){
                sw1 = respData.resData[11];
                sw2 = respData.resData[10];
                if(sw1 != 0x00)
            sw1 = 9;
            }

          }
        } while ((loopNum < NUM_OF_RETRY) && !(sw1 == 0x00 && sw2 == (byte) 0x83));

      // An input event was received
      if (sw1 == 0x00) {
          respData.ret = 1;
      }

      status = returnACK(r, respData);      

      convertIDG(respData, 0);

      isCommandRunning = false;
      respData.statusCode = status;
      return status;
}

}
